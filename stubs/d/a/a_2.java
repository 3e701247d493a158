// Stand-in: obfuscated outside static logging facade (printf-style b, throwable c and a), written
// from its callers; logs through android.util.Log.
package d.a;

import android.util.Log;

public final class a_2 {
    private static final String TAG = "a_2";

    private a_2() {
    }

    public static void b(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void c(Throwable throwable, String message) {
        Log.e(TAG, message, throwable);
    }

    public static void a(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
