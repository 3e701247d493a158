// Stand-in: Google Maps SupportMapFragment (only AndroidX builds of maps are served, and they clash
// with the support library), as ContactFragment calls it: a support Fragment whose view is the
// stand-in GoogleMap's text view; callbacks get the map once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private boolean ready;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (ready) {
            callback.onMapReady(map);
        } else {
            pending.add(callback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is a centred TextView in this stub, where Google Maps' fragment shows a
        // MapView.
        TextView view = new TextView(inflater.getContext());
        view.setGravity(Gravity.CENTER);
        map.attach(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ready = true;
        for (OnMapReadyCallback callback : pending) {
            callback.onMapReady(map);
        }
        pending.clear();
    }

    @Override
    public void onDestroyView() {
        ready = false;
        super.onDestroyView();
    }
}
