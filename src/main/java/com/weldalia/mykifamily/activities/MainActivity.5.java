/*
 * Refreshes the main screen for the currently selected device and page, using
 * setInformationForPage as the single entry point each time the data or the selection changes. On
 * the home page it checks tracking permission first. It then fills the status bar, bottom sheet
 * and map for one of four modes: live location, location history, all devices, or safe zones.
 * Per-instance flags carry state between refreshes, such as whether the camera must recentre,
 * whether history should be filtered or left unmoved, and whether startup steps have already run.
 * The last steps of a pass hide the splash once, adjust the map buttons and start TCAndPP once.
 */
package com.weldalia.mykifamily.activities;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldalia.mykifamily.Constants;
import com.weldalia.mykifamily.Preferences;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.device.ContactListActivity;
import com.weldalia.mykifamily.adapters.TopButtonsAdapter;
import com.weldalia.mykifamily.fragments.MapFragment;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;
import com.weldalia.tcpp.TCAndPP;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Static, so the satellite choice is shared by every instance; the night-time marker dimming
     * (alpha 0.75) is applied only while this is false.
     */
    public static boolean mapHasSatelliteView = false;

    /**
     * Static and read when choosing camera padding: widths above 320 get 200 (history) or 100 (all
     * devices) as padding, anything else gets 0.
     */
    public static int screenWidth;

    /**
     * May be null until the map is ready; the refresh then skips every map mode and only updates
     * the permission-dependent views and buttons.
     */
    public GoogleMap daMap;

    private Marker lastCurrentLocationMarker;
    private Marker lastLocationHistoryMarker;
    private JSONArray locationHistory;
    /**
     * Position of the previous live-location pass, compared with the new one to decide whether the
     * camera must move.
     */
    private LatLng lastPosition;

    /**
     * Starts true so the first live-location pass always recentres the camera, and is reset after
     * a marker is drawn. Because the condition short-circuits, lastPosition is never read while it
     * is still unset.
     */
    private boolean mapHasToRelocateToMarker = true;
    /**
     * One-shot flag: the first completed refresh shows the map overlays and hides the splash, then
     * clears it.
     */
    private boolean justStarted = true;
    /**
     * When set, the history list goes through filterCloseLocations before any markers or bounds
     * are built from it.
     */
    private boolean historyIsMagnetised = false;
    /**
     * One-shot flag for the history view: when set, the next history redraw keeps the current
     * camera, and the redraw always clears it again afterwards.
     */
    private boolean historyShouldNotBeMovedOnNextRefresh = false;
    /**
     * Guards tcAndPP.startOnLogin so it runs only on the first refresh that reaches the end of
     * setInformationForPage.
     */
    private boolean tcAndPPLoaded = false;

    private BottomSheetBehavior<View> bottomSheetBehavior;

    private TextView tvDeviceName;
    private TextView tvBatteryLevel;

    private ImageView rOnlineStatus;
    private ImageView rBatteryLevel;
    private ImageView rBatteryLevelCritical;
    private ImageView rBatterySaveMode;
    private ImageView rLocationType;
    private ImageView rSignalStrength;
    private TextView rSignalText;
    private ImageView rNightMode;
    private TextView rSpeed;
    private ImageView rFriendRequests;
    private ImageView rDndStatus;

    private ImageView ivMarkerLocationType;
    private ImageView ivMarkerForeground;

    private ImageView drawerAudioProfile;
    private ImageView drawerDnd;
    private TextView drawerAudioProfileText;

    /**
     * Circles drawn for the history view; emptied at the start of each history redraw.
     */
    private final List<Circle> historyCircles;
    /**
     * Markers placed in the all-devices view, rebuilt from scratch on every pass of that mode.
     */
    private final List<Marker> allDevicesMarkers;

    private TopButtonsAdapter topButtonsAdapter;

    /**
     * The page being shown; it picks the top-level branch of the refresh and starts on HOME.
     */
    private Constants.homePages currentNavigationItem = Constants.homePages.HOME;

    private final TCAndPP tcAndPP;

    ///////////////////////////////////////////////////////////////////////////////////////
    // METHODS                                                                           //
    ///////////////////////////////////////////////////////////////////////////////////////

    private void setInformationForPage() {
        // Read once for the name and the live and history branches; several other checks fetch the
        // current device again.
        final GenericMyKiDevice currentDevice = Utils.getCurrentDevice();
        tvDeviceName.setText(currentDevice.getName());
        // HOME draws the map content. EVENT_LOG and any other page only clear the live-location
        // info and the safe zone editor, then hide the loading indicator.
        switch (currentNavigationItem) {
            case HOME:
                MapFragment.getInstance(this).unHideMap();
                // Without tracking permission the else branch clears the map, hides the bottom
                // sheet and overlays, and shows the noPermissions view instead.
                if (Utils.getCurrentDevice().canBeTrackedByMe()) {
                    findViewById(R.id.noPermissions).setVisibility(View.GONE);
                    // drawer audio profile
                    if (Utils.getCurrentDevice().canChangeAudioProfileFromDrawer()) {
                        drawerAudioProfile.setImageResource(Utils.getCurrentDevice().getAudioProfileIconForStatusBar());
                    } else {
                        drawerAudioProfile.setVisibility(View.GONE);
                        drawerAudioProfileText.setVisibility(View.GONE);
                    }
                    // drawer dnd
                    drawerDnd.setImageResource(Utils.getCurrentDevice().isDndEnabled() ? R.drawable.drawer_dnd_on : R.drawable.drawer_dnd_off);
                    // The status JSON feeds every status icon. When it is null the method returns
                    // at once and skips the startup, map button and TCAndPP steps at the end, so
                    // these wait for a later refresh that has a status.
                    final JSONObject deviceStatus = currentDevice.getStatus();
                    if (deviceStatus == null) {
                        Utils.logData("deviceStatus is null!");
                        return;
                    }
                    // The WiFi list button is shown as selected while the device reports being in
                    // a WiFi safe zone, whatever map mode is active.
                    markMapButtonAsSelected((ImageView) findViewById(R.id.mapButtonLocation_WiFiList), currentDevice.isInWiFiSaFeZoNe());
                    // One builder collects points for the history or all-devices camera fit; each
                    // pass creates a new one, so no points carry over between refreshes.
                    final LatLngBounds.Builder latLngBuilder = LatLngBounds.builder();
                    if (daMap != null) {
                        // Padding of 50 on every side is the default for all modes; the
                        // all-devices mode replaces it with top-only padding of 100.
                        daMap.setPadding(50, 50, 50, 50);
                        // The top button adapter picks the map mode, and each mode clears or
                        // redraws the map on its own terms.
                        switch (topButtonsAdapter.getSelectedType()) {
                            case LOCATION:
                                closeSafeZoneEditor();
                                Utils.logData("-------------------");
                                Utils.logData("- DEVICE LOCATION -");
                                Utils.logData("-------------------");

                                // A missing "online" key reads as false, so the offline icon is
                                // shown.
                                rOnlineStatus.setImageResource(deviceStatus.optBoolean("online") ?
                                        R.drawable.status_online :
                                        R.drawable.status_offline);
                                // Missing "bat" or "charging" keys read as 0, which means not
                                // charging and a critical battery level.
                                final int batLevel = deviceStatus.optInt("bat");
                                final boolean isBatCharging = deviceStatus.optInt("charging") > 0;
                                int drawable;
                                // Charging always wins the icon. Otherwise the level is bucketed
                                // by strict thresholds: 76 to 100 gives battery_100, 51 to 75
                                // battery_075, 26 to 50 battery_050, and 25 or less battery_025.
                                // For example, 60 gives battery_075.
                                if (isBatCharging) {
                                    drawable = R.drawable.battery_charging;
                                } else if (batLevel > 75) {
                                    drawable = R.drawable.battery_100;
                                } else if (batLevel > 50) {
                                    drawable = R.drawable.battery_075;
                                } else if (batLevel > 25) {
                                    drawable = R.drawable.battery_050;
                                } else {
                                    drawable = R.drawable.battery_025;
                                }

                                // At 10 or below while not charging, the normal icon is swapped
                                // for a strobing critical icon. For example, 8 strobes while 20
                                // shows battery_025 without the strobe. The else branch clears the
                                // animation, so the strobe stops once the level recovers or
                                // charging starts.
                                if (batLevel <= 10 && !isBatCharging) {
                                    rBatteryLevel.setVisibility(View.GONE);
                                    rBatteryLevelCritical.setVisibility(View.VISIBLE);
                                    rBatteryLevelCritical.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.strobe));
                                } else {
                                    rBatteryLevelCritical.clearAnimation();
                                    rBatteryLevelCritical.setVisibility(View.GONE);
                                    rBatteryLevel.setVisibility(View.VISIBLE);
                                }
                                rBatteryLevel.setImageResource(drawable);
                                // Locale.ENGLISH keeps the digits in ASCII, so a level of 60 shows
                                // as "60%".
                                tvBatteryLevel.setText(String.format(Locale.ENGLISH, "%d%%", batLevel));
                                // battery save mode
                                if (currentDevice.isInBatterySaveMode()) {
                                    rBatterySaveMode.setVisibility(View.VISIBLE);
                                } else {
                                    rBatterySaveMode.setVisibility(View.GONE);
                                }
                                // night mode
                                rNightMode.setVisibility(currentDevice.isInNightMode() ?
                                        View.VISIBLE :
                                        View.GONE
                                );
                                // friend requests
                                rFriendRequests.setVisibility(currentDevice.getApproveList().length() > 0 ?
                                        View.VISIBLE :
                                        View.GONE
                                );
                                // The listener is bound again on every refresh and captures the id
                                // of the device current at that moment, so the contact list opens
                                // for that device.
                                rFriendRequests.setOnClickListener(view -> startThisActivity(new Intent(this, ContactListActivity.class)
                                        .setAction("actionShowDeviceContacts")
                                        .putExtra("deviceID", currentDevice.getId())
                                ));
                                // audio profile
                                updateAudioStatusIcon();
                                // live mode
                                if (currentDevice.supportsLocationLiveMode() &&
                                        currentDevice.canBeModifiedByMe()) {
                                    markMapButtonAsSelected(R.id.mapButtonLocation_liveMode, Utils.getCurrentDevice().isInLiveLocationMode());
                                    findViewById(R.id.mapButtonLocation_liveMode).setVisibility(View.VISIBLE);
                                } else {
                                    findViewById(R.id.mapButtonLocation_liveMode).setVisibility(View.GONE);
                                }
                                // do not disturb mode
                                if (currentDevice.isDndSupported() && currentDevice.isDndOn()) {
                                    rDndStatus.setVisibility(View.VISIBLE);
                                    if (currentDevice.isDndSilentRinging()) {
                                        rDndStatus.setImageResource(R.drawable.dnd_silent_ring);
                                    } else {
                                        rDndStatus.setImageResource(R.drawable.dnd_reject_calls);
                                    }
                                } else {
                                    rDndStatus.setVisibility(View.GONE);
                                }

                                // signal strength and network type
                                final int sigPerc = deviceStatus.optInt("sigPerc");
                                // Buckets use strict thresholds, and only 0 or below maps to
                                // signal_strength_000. For example, 26 gives signal_strength_050
                                // and 1 gives signal_strength_025.
                                drawable = sigPerc > 75 ? R.drawable.signal_strength_100 :
                                        (sigPerc > 50 ? R.drawable.signal_strength_075 :
                                                (sigPerc > 25 ? R.drawable.signal_strength_050 :
                                                        (sigPerc > 0 ? R.drawable.signal_strength_025 : R.drawable.signal_strength_000)));
                                rSignalStrength.setImageResource(drawable);
                                // The network type is upper-cased before display, so a value such
                                // as "lte" shows as "LTE".
                                final String netName = currentDevice.getNetworkType().toUpperCase();
                                rSignalText.setText(String.format(Locale.ENGLISH, "%s", netName));

                                // these models have a non-clickable signal indicator
                                switch (currentDevice.getDeviceCode()) {
                                    case "M4EMU":
                                    case "M4GG3":
                                    case "M4GG5":
                                    case "M4GKV":
                                    case "MLT06":
                                    case "MLT08":
                                        rSignalText.setTextColor(tvBatteryLevel.getTextColors().getDefaultColor());
                                        rSignalText.setOnClickListener(null);
                                        rSignalStrength.setOnClickListener(null);
                                        rSignalText.setClickable(false);
                                        rSignalStrength.setClickable(false);
                                        break;
                                }
                                // Leaves the live-location branch without drawing circles or
                                // markers when no map exists.
                                if (daMap == null) {
                                    break;
                                }
                                // The live view calls drawSafeZoneCircles with false and 32; the
                                // safe zone view calls it with true and 128.
                                drawSafeZoneCircles(false, 32);
                                // In the live view the whole info window is the custom layout with
                                // only the marker title set, so the map draws no default bubble
                                // around it.
                                daMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                                    @Override
                                    public View getInfoWindow(Marker arg0) {
                                        @SuppressLint("InflateParams") final View v = getLayoutInflater().inflate(R.layout.custom_marker_info_window, null);
                                        ((TextView) v.findViewById(R.id.markerTitleText)).setText(arg0.getTitle());
                                        return v;
                                    }

                                    @Override
                                    public View getInfoContents(Marker arg0) {
                                        return null;
                                    }
                                });

                                // The rest of the live view needs a "loc" object. Without one, no
                                // marker is drawn, the camera stays put and the relocate flag
                                // stays set.
                                JSONObject location = deviceStatus.optJSONObject("loc");
                                if (location != null) {
                                    // A missing type defaults to "NONE", which falls into the
                                    // default case and shows the GPRS icon, as does any type other
                                    // than GPS or WIFI.
                                    final String locType = location.optString("type", "NONE").toUpperCase();
                                    double speed = location.optDouble("speed", 0);
                                    // m/s to km/h
                                    speed *= 3.6;
                                    switch (locType) {
                                        case "GPS":
                                            rLocationType.setImageResource(R.drawable.location_type_gps);
                                            ivMarkerLocationType.setImageResource(R.drawable.location_type_gps);
                                            break;
                                        case "WIFI":
                                            rLocationType.setImageResource(R.drawable.location_type_wifi);
                                            ivMarkerLocationType.setImageResource(R.drawable.location_type_wifi);
                                            break;
                                        default:
                                            rLocationType.setImageResource(R.drawable.location_type_gprs);
                                            ivMarkerLocationType.setImageResource(R.drawable.location_type_gprs);
                                            break;
                                    }
                                    // A moving device always shows its speed. A stationary one
                                    // shows 0 only for GPS fixes and hides the label for other
                                    // location types.
                                    if (speed > 0) {
                                        rSpeed.setText(getString(R.string.label_f_km_h, speed));
                                        rSpeed.setVisibility(View.VISIBLE);
                                    } else {
                                        rSpeed.setText(getString(R.string.label_f_km_h, 0f));
                                        rSpeed.setVisibility("GPS".equals(locType) ? View.VISIBLE : View.GONE);
                                    }
                                    // The bottom sheet always gets the speed with one decimal, for
                                    // example "18.0 km/h", even when the status bar label is
                                    // hidden.
                                    showBottomSheetStatusIconAndText(0, String.format(Locale.ENGLISH, "%.01f km/h", speed));
                                    final LatLng lc = new LatLng(location.optDouble("lat"), location.optDouble("lon"));
                                    // The last location is saved as floats with 0 as the fallback.
                                    // A float keeps about seven significant digits, so the saved
                                    // value is coarser than lc.
                                    Preferences.put(getApplicationContext(), "lastLocationLat", (float) location.optDouble("lat", 0));
                                    Preferences.put(getApplicationContext(), "lastLocationLon", (float) location.optDouble("lon", 0));
                                    // A new device marker is created on every live refresh and
                                    // kept as lastCurrentLocationMarker; its position is set only
                                    // after this call.
                                    lastCurrentLocationMarker = addDeviceMarker(currentDevice, null, true);
                                    lastCurrentLocationMarker.setAlpha(isNight && !mapHasSatelliteView ? 0.75f : 1f);
                                    lastCurrentLocationMarker.setPosition(lc);
                                    // The camera moves when a recentre is forced, when the point
                                    // is outside the visible region, or when the coordinates
                                    // differ from the previous pass. An unchanged point that is
                                    // still visible leaves the camera where the user put it.
                                    if (mapHasToRelocateToMarker || !daMap.getProjection().getVisibleRegion().latLngBounds.contains(lc) ||
                                            lc.longitude != lastPosition.longitude || lc.latitude != lastPosition.latitude) {
                                        // The target is 0.0008 degrees of latitude north of the
                                        // device, roughly 90 m. Since the marker is anchored at
                                        // its bottom centre, this places the pin below the screen
                                        // centre, leaving room for its info window.
                                        LatLng newCamera = new LatLng(lc.latitude + 0.0008, lc.longitude);
                                        final CameraPosition cameraPosition = new CameraPosition.Builder()
                                                .target(newCamera)
                                                .zoom(17f)
                                                .tilt(45f)
                                                .build();
                                        final CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                                        daMap.moveCamera(cameraUpdate);
                                    }
                                    lastPosition = lc;
                                    // The device time is in seconds and is turned into
                                    // milliseconds here. A missing "time" gives 0, which is the
                                    // epoch.
                                    final long ccTime = location.optLong("time") * 1000;
                                    final Calendar lastDate = Calendar.getInstance();
                                    final Calendar currentDate = Calendar.getInstance();
                                    lastDate.setTimeInMillis(ccTime);
                                    // The fix counts as today only when day of month, month and
                                    // year all match the device clock.
                                    final boolean sameDay = (lastDate.get(Calendar.DATE)) == (currentDate.get(Calendar.DATE)) &&
                                            (lastDate.get(Calendar.YEAR)) == (currentDate.get(Calendar.YEAR)) &&
                                            (lastDate.get(Calendar.MONTH)) == (currentDate.get(Calendar.MONTH));
                                    // A fix from today is titled "HH:mm" and an older one
                                    // "yyyy-MM-dd HH:mm"; debuggable builds add ":ss".
                                    lastCurrentLocationMarker.setTitle(Utils.formatDate(ccTime, (!sameDay ? "yyyy-MM-dd " : "") + "HH:mm" + (isDebuggable ? ":ss" : "")));
                                    lastCurrentLocationMarker.setAnchor(0.5f, 1f);

                                    // The info window opens straight away, so the live view always
                                    // shows the fix time without a tap.
                                    lastCurrentLocationMarker.showInfoWindow();
                                    mapHasToRelocateToMarker = false;
                                }
                                Utils.hideLoading();

                                break;
                            case HISTORY:
                                // Entering history drops the live-location info and wipes the map
                                // before any history drawing.
                                clearLastCurrentLocationInfo();
                                Utils.logData("------------------");
                                Utils.logData("- DEVICE HISTORY -");
                                Utils.logData("------------------");
                                daMap.clear();
                                resetLocationHistoryAnimation();
                                closeSafeZoneEditor();
                                // A null history leaves the map empty and only hides the loading
                                // indicator.
                                locationHistory = currentDevice.getLocationHistory();
                                if (locationHistory != null) {
                                    if (historyIsMagnetised) {
                                        locationHistory = filterCloseLocations(locationHistory);
                                    }
                                    historyCircles.clear();
                                    Utils.logData("Location history length: " + locationHistory.length());
                                    lastLocationHistoryMarker = daMap.addMarker(new MarkerOptions().position(new LatLng(0, 0)));
                                    daMap.clear();
                                    // Setting resource 0 clears both marker overlay images, so no
                                    // live-location icon stays visible over the history view.
                                    ivMarkerForeground.setImageResource(0);
                                    ivMarkerLocationType.setImageResource(0);
                                    int shouldIncludeFirstFiewOnHistory = 0;
                                    // Entries that aren't JSON objects, or that lack lat or lon,
                                    // are skipped; only complete entries count toward the camera
                                    // fit.
                                    for (int i = 0; i < locationHistory.length(); i++) {
                                        final JSONObject entry = locationHistory.optJSONObject(i);
                                        if (entry != null) {
                                            if (entry.has("lat") && entry.has("lon")) {
                                                Utils.logData("LOC_HIS: " + Utils.formatDate(entry.optLong("time") * 1000, "MM-dd HH:mm:ss") + ", type: " + entry.optString("type", "N/A") + ", acc: " + entry.optInt("acc"));
                                                latLngBuilder.include(new LatLng(entry.optDouble("lat"), entry.optDouble("lon")));
                                                shouldIncludeFirstFiewOnHistory++;
                                            }
                                        }
                                    }
                                    // LatLngBounds.Builder.build throws if no point was included,
                                    // so the camera is fitted only when at least one complete
                                    // entry exists and the one-shot "don't move" flag is clear.
                                    // Otherwise the animation starts without moving the camera.
                                    if (shouldIncludeFirstFiewOnHistory > 0 && !historyShouldNotBeMovedOnNextRefresh) {
                                        try {
                                            // adjustBoundsForMinimumLatitudeDegrees is given 0.003
                                            // degrees, and the result is then fitted with padding
                                            // chosen by screen width.
                                            LatLngBounds bounds = adjustBoundsForMinimumLatitudeDegrees(latLngBuilder.build(), 0.003d);
                                            daMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, screenWidth > 320 ? 200 : 0));
                                            // Any exception from building or fitting the bounds is
                                            // dropped. The camera then stays where it was, and the
                                            // initial history animation doesn't start on that
                                            // path.
                                            startInitialLocationHistoryAnimation();
                                            Utils.logData("After showing history map's zoom is " + daMap.getCameraPosition().zoom);
                                        } catch (Exception e) {
                                        }
                                    } else {
                                        startInitialLocationHistoryAnimation();
                                    }
                                    historyShouldNotBeMovedOnNextRefresh = false;
                                    daMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                                        @Override
                                        public View getInfoWindow(Marker arg0) {
                                            // Asking for this info window also updates the bottom
                                            // sheet, so tapping any history marker refreshes the
                                            // sheet text even if no window is drawn.
                                            updateBottomSheetTextFromMarker(arg0);
                                            // A blank or missing title returns null from both
                                            // methods, so the map falls back to its default info
                                            // window. A non-blank title gets the custom layout
                                            // coloured for night or day.
                                            if (arg0.getTitle() != null && arg0.getTitle().trim().length() != 0) {
                                                @SuppressLint("InflateParams") final View v = getLayoutInflater().inflate(R.layout.custom_marker_info_window, null);
                                                TextView title = v.findViewById(R.id.markerTitleText);
                                                title.setBackgroundColor(getResources().getColor(isNight ? R.color.secondaryDarkColourVariant : R.color.primaryColourVariant));
                                                title.setTextColor(getResources().getColor(R.color.white));
                                                // The title is split at its first comma only. For
                                                // "GPS, label" the window shows "label" in compact
                                                // normal 12-size text with rounded corners; a title
                                                // without a comma keeps its full text in the default
                                                // style.
                                                String[] thisD = arg0.getTitle().split(",", 2);
                                                if (thisD.length > 1) {
                                                    title.setText(thisD[1].trim());
                                                    title.setPadding(10, 5, 10, 5);
                                                    title.setTypeface(null, Typeface.NORMAL);
                                                    title.setTextSize(12);
                                                    Utils.roundThisView(v);
                                                }
                                                return v;
                                            }
                                            return null;
                                        }

                                        @Override
                                        public View getInfoContents(Marker arg0) {
                                            return null;
                                        }
                                    });
                                }
                                Utils.hideLoading();

                                break;
                            case ALL_DEVICES:
                                clearLastCurrentLocationInfo();
                                // Top-only padding of 100 replaces the 50-per-side padding set
                                // earlier for every mode.
                                daMap.setPadding(0, 100, 0, 0);
                                Utils.logData("---------------");
                                Utils.logData("- ALL DEVICES -");
                                Utils.logData("---------------");
                                daMap.clear();
                                closeSafeZoneEditor();
                                List<LatLng> usedLocations = new ArrayList<>();
                                allDevicesMarkers.clear();
                                int atLeastOneDevice = 0;
                                boolean anyDeviceIsOnline = false;
                                boolean hasToUpdate = false;

                                // Devices the user hid from the all-devices view are skipped
                                // before any marker is made for them.
                                List<String> ignoreDevices = Preferences.getDevicesHiddenFromSeeAll(this);

                                for (GenericMyKiDevice deviceToPlace : Utils.getDevicesAsArray()) {
                                    if (ignoreDevices.contains(deviceToPlace.getId())) {
                                        continue;
                                    }
                                    // Only devices that have a location and a location time above
                                    // 1000 get a marker; the rest are just logged.
                                    if (deviceToPlace.hasLocation() && deviceToPlace.getLocationTime() > 1000) {
                                        Marker markerOfDevice = addDeviceMarker(deviceToPlace, deviceToPlace.getName() + " - " + deviceToPlace.getBatteryLevel() + "%", false);
                                        markerOfDevice.setAnchor(0.5f, 1f);
                                        // The title starts with the location type, then a comma,
                                        // so a tapped marker carries the same type-first shape as
                                        // the other views.
                                        markerOfDevice.setTitle(deviceToPlace.getLocationType() + ", " + deviceToPlace.getName() + ", " + Utils.formatDate(deviceToPlace.getLocationTime(), "yyyy-MM-dd HH:mm:ss"));
                                        // Check for conflicts on the map
                                        boolean moveWest = true;
                                        // Each clash with a position already placed moves the
                                        // marker 0.0008 east. Latitude alternates between -0.0004
                                        // and +0.0004, so after two nudges the latitude is back
                                        // where it began and the longitude is 0.0016 greater. The
                                        // loop ends once no earlier position is too close.
                                        while (aReallyCloseByLocationAlreadyExists(usedLocations, markerOfDevice.getPosition())) {
                                            markerOfDevice.setPosition(new LatLng(markerOfDevice.getPosition().latitude + (moveWest ? (-0.0004f) : (0.0004f)), markerOfDevice.getPosition().longitude + 0.0008f));
                                            moveWest = !moveWest;
                                            hasToUpdate = true;
                                        }
                                        // The adjusted position is recorded, so later devices are
                                        // checked against where this marker really ended up.
                                        usedLocations.add(markerOfDevice.getPosition());
                                        latLngBuilder.include(markerOfDevice.getPosition());
                                        atLeastOneDevice++;
                                        markerOfDevice.setAlpha(isNight && !mapHasSatelliteView ? 0.75f : 1f);
                                        allDevicesMarkers.add(markerOfDevice);
                                        if (deviceToPlace.isOnline()) {
                                            anyDeviceIsOnline = true;
                                        }
                                    } else {
                                        Utils.logData("DEVICE " + deviceToPlace.getId() + " HAS NO LOCATION!!!!!!");
                                    }
                                }
                                // With no placed device the info window adapter and camera stay as
                                // they were, and no refresh is queued.
                                if (usedLocations.size() > 0) {
                                    daMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                                        @Override
                                        public View getInfoWindow(Marker arg0) {
                                            updateBottomSheetTextFromMarker(arg0);
                                            // An empty TextView makes the info window invisible
                                            // while still updating the bottom sheet for the tapped
                                            // marker.
                                            return new TextView(MainActivity.this);
                                        }

                                        @Override
                                        public View getInfoContents(Marker arg0) {
                                            return null;
                                        }
                                    });
                                    if (atLeastOneDevice > 0) {
                                        try {
                                            LatLngBounds bounds = adjustBoundsForMinimumLatitudeDegrees(latLngBuilder.build(), 0.003d);
                                            // Any exception from building or fitting the bounds is
                                            // dropped, and the camera keeps its previous position
                                            // before the northward shift below.
                                            daMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, screenWidth > 320 ? 100 : 0));
                                        } catch (Exception e) {
                                        }
                                    }
                                    // shift the camera slightly north
                                    final LatLng cameraTarget = daMap.getCameraPosition().target;
                                    // Moving the target 0.0004 degrees north uses the camera
                                    // position after the fit, so it applies even when the fit
                                    // failed.
                                    daMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(cameraTarget.latitude + 0.0004d, cameraTarget.longitude)));

                                    Utils.hideLoading();
                                    if (hasToUpdate) {
                                        // The toast appears only when at least one marker had to
                                        // be nudged away from another.
                                        Toast.makeText(this, R.string.label_Overlapping_markers_moved, Toast.LENGTH_SHORT).show();
                                    }
                                    if (anyDeviceIsOnline) {
                                        // Another refresh is queued only while some placed device
                                        // is online, so this view keeps polling until all shown
                                        // devices are offline.
                                        queueNextDeviceRefresh(20000L);
                                    }
                                }

                                Utils.hideLoading();

                                break;
                            case SAFE_ZONES:
                                clearLastCurrentLocationInfo();
                                Utils.logData("---------------------");
                                Utils.logData("- DEVICE SAFE ZONES -");
                                Utils.logData("---------------------");
                                drawSafeZoneCircles(true, 128);
                                // The device's current position is drawn with the history-style
                                // marker for its location type, on top of the safe zone circles.
                                MarkerOptions options = createHistoryMarker(currentDevice.getLocationType());
                                options.position(new LatLng(currentDevice.getLatitude(), currentDevice.getLongitude()));
                                daMap.addMarker(options);
                                daMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                                    @Override
                                    public View getInfoWindow(Marker arg0) {
                                        // An empty TextView stands in for the info window, so
                                        // tapping the marker shows no visible bubble here.
                                        return new TextView(MainActivity.this);
                                    }

                                    @Override
                                    public View getInfoContents(Marker arg0) {
                                        return null;
                                    }
                                });
                                Utils.hideLoading();

                                break;
                            default:
                                break;
                        }
                    }
                    // Both refresh buttons are unselected after every map pass, including passes
                    // where the map was null.
                    markMapButtonAsSelected((ImageView) findViewById(R.id.mapButtonLocation_refresh), false);
                    markMapButtonAsSelected((ImageView) findViewById(R.id.mapButtonSeeAll_refresh), false);
                } else {
                    if (daMap != null) {
                        daMap.clear();
                    }
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    hideMapOverlays();
                    findViewById(R.id.noPermissions).setVisibility(View.VISIBLE);
                }
                break;
            case EVENT_LOG:
                // No break here: the event log page falls into the default branch and gets the
                // same cleanup.
                Utils.logData("EVENT LOG!!!");
            default:
                clearLastCurrentLocationInfo();
                closeSafeZoneEditor();
                Utils.hideLoading();
                break;
        }
        // Runs on the first refresh that gets this far. If an early return happened, the splash
        // stays up until a later refresh finishes.
        if (justStarted) {
            Utils.logData("Just started! Yayy!");
            justStarted = false;
            showMapOverlays();
            hideSplash();
        }
        showAppropriateMapButtons();
        // TCAndPP is started once per activity instance, with the user name and the device's
        // language code.
        if (!tcAndPPLoaded) {
            tcAndPPLoaded = true;
            tcAndPP.startOnLogin(this, Utils.getUserName(), Locale.getDefault().getLanguage());
        }
    }
}
