// Stand-in for Google Maps' SupportMapFragment: an androidx Fragment whose view is a plain FrameLayout and whose map is the GoogleMap stand-in.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;
    private final List<OnMapReadyCallback> waitingForView = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout mapView = new FrameLayout(inflater.getContext());
        map = new GoogleMap(mapView);
        return mapView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : waitingForView) {
            postMapReady(callback);
        }
        waitingForView.clear();
    }

    /** The callback runs on the main thread, after this call, once the fragment has its view. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() == null) {
            waitingForView.add(callback);
        } else {
            postMapReady(callback);
        }
    }

    private void postMapReady(OnMapReadyCallback callback) {
        GoogleMap readyMap = map;
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(readyMap));
    }
}
