// Stand-in: Google Maps UiSettings, as ContactFragment calls it (its obfuscated setters a..f keep
// their flags).
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * Only stored here; Google Maps applies these settings to the map.
     */
    private final boolean[] flags = {true, true, true, true, true, true};

    public void a(boolean value) {
        flags[0] = value;
    }

    public void b(boolean value) {
        flags[1] = value;
    }

    public void c(boolean value) {
        flags[2] = value;
    }

    public void d(boolean value) {
        flags[3] = value;
    }

    public void e(boolean value) {
        flags[4] = value;
    }

    public void f(boolean value) {
        flags[5] = value;
    }
}
