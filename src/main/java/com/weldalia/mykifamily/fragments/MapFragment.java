/*
 * Hosts a Google map inside a child SupportMapFragment and hands the ready map to the owning
 * MainActivity. A static instance field keeps one shared fragment: newInstance replaces it,
 * getInstance creates it only when absent, and onDestroy clears it. onCreateView inflates the
 * layout and finds the child map fragment. onResume then starts asynchronous map setup if the
 * activity has no map yet, and the setup callback restores the last camera position, applies day
 * or night styling and wires tap listeners back to the activity. A broadcast receiver, registered
 * in onResume and removed in onPause, turns on the my-location layer once a permission command
 * arrives.
 */
package com.weldalia.mykifamily.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.weldalia.mykifamily.Preferences;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

/**
 * Fragment hosting the Google Play Services map view
 */
public class MapFragment extends Fragment {
    /**
     * Shared across the process; getInstance keeps returning it until onDestroy sets it back to
     * null.
     */
    private static MapFragment instance;
    private View mView;
    private MainActivity mActivity;     //  Context
    /**
     * Set only inside the getMapAsync callback, so it stays null until the map is ready, and
     * checkAndEnableMapMyLocation relies on that.
     */
    private GoogleMap googleMap;
    private SupportMapFragment mapView;

    public MapFragment() {
        // Before the fragment is attached, getActivity() returns null, so this usually leaves
        // mActivity null and onCreateView fills it in later.
        mActivity = (MainActivity) getActivity();
    }

    public MapFragment(MainActivity activity) {
        mActivity = activity;
    }

    public static MapFragment newInstance(MainActivity activity) {
        instance = new MapFragment(activity);
        return instance;
    }

    public static MapFragment getInstance(MainActivity activity) {
        if (instance == null)
            newInstance(activity);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Utils.logData("onCreateView( " + inflater + ", " + container + ", " + savedInstanceState + ")");
        // Fallback for instances built through the no-argument constructor, where mActivity could
        // not be set yet.
        if (mActivity == null)
            mActivity = (MainActivity) getActivity();

        // get the view
        mView = inflater.inflate(R.layout.fragment_map_google, container, false);

        // get the map object
        mapView = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapView);

        return mView;
    }

    private void initMap() {
        // Without the child map fragment found in onCreateView, or without an owning activity, no
        // map is requested and mapLoaded is never called.
        if (mapView != null && mActivity != null) {
            mapView.getMapAsync(googleMap -> {
                Utils.logData("MAP READY!!");
                this.googleMap = googleMap;

                /*
                  Move camera back to last location
                 */
                float lat = Preferences.getFloat(mActivity, "lastLocationLat", 0f);
                float lon = Preferences.getFloat(mActivity, "lastLocationLon", 0f);

                // Zero in both coordinates is read as nothing stored, because 0f is the default
                // passed to Preferences. For example, lat 51.5 with lon 0 still moves the camera,
                // since lat is non-zero.
                if (lat != 0 || lon != 0) {   // a last location was stored
                    Utils.logData("Moving camera to " + lat + "," + lon);
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                            .target(new LatLng(lat, lon)).zoom(17).tilt(45).build()));
                }

                /*
                 Change map style depending on day/night
                 */
                googleMap.setMapStyle(new MapStyleOptions(Utils.readJsonFromAssetFile("json/map_" + (MainActivity.isNight ? "night" : "light") + ".json")));
                // Buildings are drawn only in day mode; with MainActivity.isNight true, the style
                // comes from json/map_night.json and buildings are off.
                googleMap.setBuildingsEnabled(!MainActivity.isNight);

                googleMap.setMapType(MainActivity.mapHasSatelliteView ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
                googleMap.getUiSettings().setCompassEnabled(false);
                // Map taps and marker taps go straight to the activity's handlers, so the
                // responses to them live in MainActivity, not here.
                googleMap.setOnMapClickListener(mActivity::onMapClicked);
                googleMap.setOnMarkerClickListener(mActivity::onMapMarkerClicked);

                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);

                // enable the map to show our location
                checkAndEnableMapMyLocation();

                // done
                mActivity.mapLoaded(googleMap);
            });
        }
    }


    @Override
    public void onResume() {
        Utils.logData("onResume()");

        if (mActivity != null) {
            // A non-null daMap skips setup, so later resumes do not request a second map once the
            // activity already holds one.
            if (mActivity.daMap == null)
                initMap();     //  only while the activity has no map yet
        } else {
            Utils.logData("mActivity IS NULL!!!!!");
        }
        // Registered on every resume and removed in onPause, so commands are handled only while
        // the fragment is resumed; senders must use the action "cmdMap".
        mActivity.registerReceiver(mapCommandReceiver, new IntentFilter("cmdMap"));     //  listen to map events
        super.onResume();
    }

    @Override
    public void onPause() {
        mActivity.unregisterReceiver(mapCommandReceiver);
        Utils.logData("onPause()");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Lets the next getInstance call build a fresh fragment instead of returning the destroyed
        // one.
        instance = null;
        Utils.logData("onDestroy()");
        super.onDestroy();
    }


    //  Listen to local map events
    private final BroadcastReceiver mapCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the permission-granted command has an effect; every other "what" value is
            // ignored.
            if (intent != null) {
                Utils.logData("Received command to " + intent.getStringExtra("what"));
                // A missing "what" extra becomes the text "null", which falls to the default case.
                switch (String.valueOf(intent.getStringExtra("what"))) {
                    case "cmdLocationPermissionGranted":     // a location permission was granted
                        //  enable "my location" if we have permission
                        checkAndEnableMapMyLocation();
                        break;
                    default:
                        break;
                }
            }
        }
    };


    private void checkAndEnableMapMyLocation() {
        // Called from both the map-ready callback and the permission broadcast, so whichever comes
        // last turns the layer on; before the map exists, or while the fragment is detached, it
        // does nothing.
        if (googleMap != null && getActivity() != null) {
            //  Enable 'my location' if permissions granted
            if (ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)
                googleMap.setMyLocationEnabled(true);
        }
    }

    //  Hide / Show the map (set visibility)
    public void hideMap() {
        // INVISIBLE keeps the map's space in the layout, unlike GONE; before onCreateView runs,
        // mView is null and nothing happens.
        if (mView != null) {
            mView.findViewById(R.id.mapView).setVisibility(View.INVISIBLE);
        }
    }

    public void unHideMap() {
        if (mView != null) {
            mView.findViewById(R.id.mapView).setVisibility(View.VISIBLE);
        }
    }
}
