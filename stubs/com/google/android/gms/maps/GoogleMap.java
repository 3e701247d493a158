// Stand-in: Google Maps GoogleMap, as ContactFragment calls it (including its obfuscated a/b): a
// plain text view that shows the markers' positions and the camera target; no map tiles.
package com.google.android.gms.maps;

import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final List<MarkerOptions> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraUpdate camera;
    private TextView view;

    void attach(TextView view) {
        this.view = view;
        render();
    }

    /** Removes every marker. */
    public void a() {
        markers.clear();
        render();
    }

    /**
     * Returns nothing in this stub, unlike Google Maps, which returns the added Marker.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
        render();
    }

    /** Moves the camera. */
    public void a(CameraUpdate update) {
        camera = update;
        render();
    }

    public UiSettings b() {
        return uiSettings;
    }

    /**
     * Writes marker positions and the camera as text here, where Google Maps draws them on a map.
     */
    private void render() {
        if (view == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (MarkerOptions marker : markers) {
            text.append(marker.getPosition()).append('\n');
        }
        if (camera != null) {
            text.append("@ ").append(camera.target).append(" z").append(camera.zoom);
        }
        view.setText(text.toString().trim());
        MarkerOptions last = markers.isEmpty() ? null : markers.get(markers.size() - 1);
        view.setCompoundDrawablesWithIntrinsicBounds(null, last != null && last.getIcon() != null
                ? new BitmapDrawable(view.getResources(), last.getIcon().getBitmap()) : null, null, null);
    }
}
