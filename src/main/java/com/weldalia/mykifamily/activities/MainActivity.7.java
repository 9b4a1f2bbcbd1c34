/*
 * Drives the home map screen: it reveals or hides the overlays around the map, draws device and
 * history markers with accuracy circles, and manages the map buttons, the calendar and the
 * safe-zone list panel. Every marker icon is made by filling one shared off-screen layout and
 * rendering it to a bitmap, so markers are built one after another and each build overwrites the
 * last one's views. The map toggles (satellite view, history magnet) are stored in Preferences,
 * and most actions end by calling getSelectedDeviceInfo to reload the selected device. The
 * safe-zone panel, its adapter and its save button are shared by the device chooser and the
 * safe-zone list, and each opener sets them up again. The first call to showMapOverlays also plays
 * a one-time bottom sheet demo before asking for the location permission.
 */
package com.weldalia.mykifamily.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.ColorUtils;

import com.weldalia.mykifamily.Constants;
import com.weldalia.mykifamily.Preferences;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.helpers.LockableViewPager;
import com.weldalia.mykifamily.helpers.SafeZone;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends BaseActivity {

    /**
     * False means the calendar shows weeks; showFullCalendar flips it and switches to months when
     * it becomes true.
     */
    private boolean fullCalendarShown = false;
    /**
     * These three flags are static, so every instance of this activity in the process shares them;
     * once locationPermissionDenied is set, askForMapMyLocationPermission stops asking.
     */
    public static boolean locationPermissionGranted;
    public static boolean locationPermissionDenied;
    public static boolean mapHasSatelliteView;
    /**
     * showMapOverlays shows the status holder and bottom navigation only while this is HOME.
     */
    private Constants.homePages currentNavigationItem = Constants.homePages.HOME;
    public GoogleMap daMap;

    /**
     * Every addDeviceMarker call overwrites this with the marker it just added.
     */
    private Marker lastCurrentLocationMarker;

    /**
     * Runs the delayed steps of the first-run bottom sheet demo, so it must be set before
     * showMapOverlays runs.
     */
    private Handler mHandler;

    /**
     * addNewSafeZone sets this to null before opening the editor for a new draft.
     */
    private Circle safeZoneCircle;
    private SafeZone currentlyEditedSafeZone;


    private View mainHeader;
    private View rCalendarHolder;
    private LockableViewPager mViewPager;
    private View mainStatusAndButtonsHolder;
    private View rBottomSheet;

    /**
     * Views inside the shared custom marker layout; createMarkerFromThese changes them and then
     * renders rlCustomMarker.
     */
    private ConstraintLayout clNamePlaceHolder;
    private ImageView ivMarkerForeground;
    private ImageView ivMarkerMask;
    private ImageView ivMarkerLocationType;
    private TextView tvNamePlaceholder;
    private TextView tvMarkerText;
    private RelativeLayout rlCustomMarker;

    private View customMarkerHistory;


    private TextView safeZoneSaveButton;
    private GenericListAdapter safeZoneAdapter;

    private BottomNavigationView bottomNavigationView;

    private BottomSheetBehavior<View> bottomSheetBehavior;


    /**
     * The alpha written here does not reach the map, because addDeviceMarker sets a new alpha with
     * setAlphaComponent.
     */
    int blueTransparentColour = Color.parseColor("#662A85C0");
    int greenTransparentColour = Color.parseColor("#66008800");

    /**
     * markMapButtonAsSelected reads .data as a colour int, so these must be filled in before the
     * first button is marked.
     */
    private final TypedValue buttonSelectedTextColour = new TypedValue();
    private final TypedValue buttonNormalTextColour = new TypedValue();
    private MaterialCalendarView rCalendarWeek;
    private ImageView rCalendarChevron;
    /**
     * Stored under the "historyMagnetised" preference by toggleMagnet.
     */
    private boolean historyIsMagnetised = false;
    private boolean historyShouldNotBeMovedOnNextRefresh = false;

    public void showMapOverlays() {

        Utils.showElementWithAnimation(mViewPager, R.anim.fade_in, true);
        Utils.showElementWithAnimation(mainHeader, R.anim.slide_in_from_top, true);

        // An empty current device ID takes the else branch, which hides the navigation, the bottom
        // sheet and the status holder instead.
        if (Utils.getCurrentDeviceID().length() > 0) {

            if (currentNavigationItem == Constants.homePages.HOME) {
                Utils.showElementWithAnimation(mainStatusAndButtonsHolder, R.anim.fade_in, true);
                // While the safe-zone editor is visible, the bottom navigation stays hidden and
                // the menu and sheet are not refreshed.
                if (findViewById(R.id.safeZoneEditorHolder).getVisibility() != View.VISIBLE) {
                    Utils.showElementWithAnimation(bottomNavigationView, R.anim.slide_in_from_bottom, true);
                    updateBottomNavigationMenuIcons();
                    updateBottomSheetInformation();
                }
            }

            // On first run the sheet half-expands after 1.5 s and collapses 1.5 s later, and only
            // then is the flag stored and the permission asked for, so the request comes about 3 s
            // after this call.
            if (!Preferences.contains(getApplicationContext(), "bottomSheetPresented")) {
                mHandler.postDelayed(() -> {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                    mHandler.postDelayed(() -> {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        Preferences.put(getApplicationContext(), "bottomSheetPresented", true);
                        askForMapMyLocationPermission();
                    }, 1500);
                }, 1500);
            } else {
                askForMapMyLocationPermission();
            }
        } else {
            Utils.hideElementWithAnimation(bottomNavigationView, R.anim.slide_out_to_bottom);
            Utils.hideElementWithAnimation(rBottomSheet, R.anim.slide_out_to_bottom);
            Utils.hideElementWithAnimation(mainStatusAndButtonsHolder, R.anim.slide_out_to_top);
        }
    }

    public void hideSplash() {
        Utils.hideElementWithAnimation(findViewById(R.id.mSplash), R.anim.fade_out);
    }

    private void askForMapMyLocationPermission() {
        // The flag is static and is never cleared here, so after one refusal the app does not ask
        // again for the rest of the process.
        if (locationPermissionDenied) return;

        checkPermissions(669, (OnLocationPermissionGrantedListener) granted -> {
            locationPermissionGranted = granted;
            // If the map is not ready yet, daMap is null and the my-location layer is not turned
            // on by this callback.
            if (granted && daMap != null) daMap.setMyLocationEnabled(true);
            if (!granted) locationPermissionDenied = true;
        });
    }

    private void checkDrawOverOtherAppsPermission() {
        // Only devices that can call with video trigger the check, and the result is only logged.
        if (Utils.getCurrentDevice().canCallWithVideo()) {
            Utils.logData("!!!CHECKING APPEAR ON TOP...");

            checkPermissions(668, (OnDrawOverOtherAppsPermissionGrantedListener) allowDrawingOverApps -> {
                Utils.logData("!!!APPEAR ON TOP " + (allowDrawingOverApps ? "" : "NOT ") + "ALLOWED!!!");
            });
        }
    }

    private void hideMapOverlays() {
        Utils.hideElementWithAnimation(mainStatusAndButtonsHolder, R.anim.fade_out);
    }

    private Marker addDeviceMarker(GenericMyKiDevice device, String infoTitle, boolean shouldDrawCircle) {
        Bitmap img = null;
        // The device's own accuracy is the circle radius unless the location type is WIFI, which
        // sets it to 35.
        int wifiAccuracy = device.getLocationAccuracy();
        int locationTypeImg = 0;

        // An empty path skips decoding, and img stays null; a null img makes createMarkerFromThese
        // draw the name initials instead.
        if (device.getFullImagePath(getApplicationContext()).length() > 0) {
            img = BitmapFactory.decodeFile(device.getFullImagePath(getApplicationContext()));
        }

        // setup location icon
        if (device.hasLocation()) {
            // Any type other than GPRS, GPS or WIFI, or a device with no location, leaves
            // locationTypeImg at 0, and that 0 is passed on as the icon resource.
            switch (device.getLocationType().toUpperCase()) {
                case "GPRS":
                    locationTypeImg = R.drawable.location_type_gprs;
                    break;
                case "GPS":
                    locationTypeImg = R.drawable.location_type_gps;
                    break;
                case "WIFI":
                    locationTypeImg = R.drawable.location_type_wifi;
                    wifiAccuracy = 35;

                    break;

            }
        }
        // The coordinates are read even when hasLocation is false.
        LatLng markerCoords = new LatLng(device.getLatitude(), device.getLongitude());

        MarkerOptions markerOptions = createMarkerFromThese(img, device.isOnline() ? R.drawable.marker_online : R.drawable.marker_offline, locationTypeImg, infoTitle, Utils.getInitialsFromString(device.getName())).position(markerCoords);

        lastCurrentLocationMarker = daMap.addMarker(markerOptions);

        if (shouldDrawCircle) {
            // Inside the WiFi zone the circle is green, 4 wide and dashed (dash 10, gap 8);
            // otherwise it is blue, 2 wide, and its pattern is a single dash with no gap.
            int circleColour = (device.isInWiFiSaFeZoNe() ? greenTransparentColour : blueTransparentColour);

            List<PatternItem> pattern = new ArrayList<>();
            pattern.add(new Dash(10));
            if (device.isInWiFiSaFeZoNe()) pattern.add(new Gap(8));

            daMap.addCircle(new CircleOptions()
                    .center(markerCoords)
                    .radius(wifiAccuracy)
                    .strokeWidth(device.isInWiFiSaFeZoNe() ? 4 : 2)
                    .strokePattern(pattern)
                    .fillColor(ColorUtils.setAlphaComponent(circleColour, 64))
                    .strokeColor(ColorUtils.setAlphaComponent(circleColour, 128)));

        }
        // The same marker is also kept in lastCurrentLocationMarker.
        return lastCurrentLocationMarker;
    }

    /**
     * Only widens a bounds that is too short, and keeps its longitudes: for latitudes 42.00 to
     * 42.01 with minimum 0.05, the centre 42.005 gives a new span of 41.98 to 42.03.
     */
    private LatLngBounds adjustBoundsForMinimumLatitudeDegrees(LatLngBounds bounds, double minimum) {
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;

        if (Math.abs(sw.latitude - ne.latitude) < minimum) {
            LatLng latLngCenter = bounds.getCenter();

            sw = new LatLng(latLngCenter.latitude - minimum / 2, sw.longitude);
            ne = new LatLng(latLngCenter.latitude + minimum / 2, ne.longitude);

            bounds = new LatLngBounds(sw, ne);
        }
        return bounds;
    }


    /**
     * The options hold only the icon, so callers must set the position; because it changes shared
     * views, a call must finish before the next one starts.
     */
    private MarkerOptions createMarkerFromThese(Bitmap locationImg, int markerForegroundImgSource, int locationTypeImgSource, String info, String requiredImageStubText) {
        tvNamePlaceholder.setText(requiredImageStubText);

        if (locationImg != null) {
            // A radius of half the width gives a round crop when the photo is square.
            ivMarkerForeground.setImageBitmap(Utils.getRoundedCornerBitmap(locationImg, locationImg.getWidth() / 2f));
        } else {
            // With no photo, the initials set above are rendered from clNamePlaceHolder and
            // rounded with a radius of width / 1.5.
            Bitmap icon = Utils.createDrawableFromView(this, clNamePlaceHolder);
            ivMarkerForeground.setImageBitmap(Utils.getRoundedCornerBitmap(icon, icon.getWidth() / 1.5f));
        }
        ivMarkerLocationType.setImageResource(locationTypeImgSource);
        ivMarkerMask.setImageResource(markerForegroundImgSource);

        // A null or empty info sets the label to GONE, so it takes no space in the rendered
        // bitmap.
        if (info != null && info.length() > 0) {
            tvMarkerText.setVisibility(View.VISIBLE);
            tvMarkerText.setText(info);
        } else {
            tvMarkerText.setVisibility(View.GONE);
        }

        // Rendering happens after all child views have been set, so the bitmap shows this marker's
        // photo, mask, type icon and label.
        return new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(Utils.createDrawableFromView(this, rlCustomMarker)));
    }


    private MarkerOptions createHistoryMarker(String locationType) {
        int locationTypeImg;

        // GPRS and any unknown type both fall to the default GPRS history icon.
        switch (locationType.toUpperCase()) {
            case "GPS":
                locationTypeImg = R.drawable.history_location_gps;
                break;
            case "WIFI":
                locationTypeImg = R.drawable.history_location_wifi;
                break;
            default:
                locationTypeImg = R.drawable.history_location_gprs;
                break;
        }
        // initCustomMarkerHistory runs before customMarkerHistory is used, so the findViewById on
        // the next line has a view to search.
        initCustomMarkerHistory();
        ((ImageView) customMarkerHistory.findViewById(R.id.marker_foreground)).setImageResource(locationTypeImg);
        return new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(Utils.createDrawableFromView(this, customMarkerHistory)));

    }

    private void updateBottomSheetTextFromMarker(Marker marker) {
        if (marker != null && marker.getTitle() != null) {
            int titleIcon = R.drawable.location_type_gprs;
            // The first word of the title picks the icon, and anything that is not GPS or WIFI
            // keeps the GPRS icon.
            if (marker.getTitle().toUpperCase().startsWith("GPS"))
                titleIcon = R.drawable.location_type_gps;
            else if (marker.getTitle().toUpperCase().startsWith("WIFI"))
                titleIcon = R.drawable.location_type_wifi;


            // Drops the first word: "GPS 12:30 Main St" shows "12:30 Main St"; a title with no
            // space gives indexOf -1, and substring(0) keeps the whole title.
            String title = marker.getTitle().substring(marker.getTitle().indexOf(" ") + 1);

            showBottomSheetStatusIconAndText(titleIcon, title);
        } else {
            // A missing marker or title shows the no-data text with no icon.
            showBottomSheetStatusIconAndText(0, getString(R.string.label_No_data));
        }
    }

    public void toggleMapSatelliteView(View view) {
        Utils.logData("Will show map type selector!!!");

        // The new state is stored under "mapSatellite" before the map type and the button are
        // updated.
        mapHasSatelliteView = !mapHasSatelliteView;

        Preferences.put(getApplicationContext(), "mapSatellite", mapHasSatelliteView);


        daMap.setMapType(mapHasSatelliteView ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);

        markMapButtonAsSelected((ImageView) findViewById(R.id.mapButtonLocation_mapType), mapHasSatelliteView);
    }

    public void refreshMap(View view) {
        Utils.showLoading(this);
        // The clicked view must be an ImageView; it is marked selected and a loading indicator is
        // shown before the device info is reloaded.
        this.markMapButtonAsSelected((ImageView) view, true);
        getSelectedDeviceInfo(false);
    }


    public void showWiFiList(View view) {
        // show WiFi List dialog
        if (!Utils.getCurrentDevice().isOnline()) {
            Utils.showMessageDialog(this, getString(R.string.label_Set_WiFi_Safe_Zone), getString(R.string.label_Device_offline_no_wifi_safe_zone), "OK", "", null, null);
        } else if (Utils.getCurrentDevice().isInWiFiSaFeZoNe()) {
            // The settings are fetched first so that the dialog shows the SSID that is set now;
            // choosing Disable deletes the zone and reloads with true.
            MyKiGenericAPI.getDeviceSettings(Utils.getCurrentDeviceID(), settings -> {
                Utils.logData(Utils.getCurrentDevice().getSettings().toString());
                Utils.showMessageDialog(MainActivity.this, getString(R.string.label_Set_WiFi_Safe_Zone), getString(R.string.label_Currently_selected_WiFi_Safe_zone_is__s, Utils.getCurrentDevice().getWiFiSafeZone().getSSID()), getString(R.string.button_Disable), getString(R.string.button_Cancel),
                        () -> MyKiGenericAPI.deleteSafeZone(Utils.getCurrentDeviceID(), Utils.getCurrentDevice().getWiFiSafeZoneID(),
                                wifiZoneDeleted -> {
                                    getSelectedDeviceInfo(true);
                                }, null), null, true); // disable wifi safe zone
            }, null);
        } else {
            String[] wifiList = Utils.getCurrentDevice().getVisibleWiFiNetworks();
            Utils.logData("WiFi List: " + Arrays.toString(wifiList));
            String currentSSID = Utils.getCurrentDevice().getWiFiSafeZone().getSSID();
            // List.indexOf returns -1 when the current SSID is not among the visible networks.
            int selectedIndex = Arrays.asList(wifiList).indexOf(currentSSID);
            Utils.showDialogWithASingleListItemSelector(MainActivity.this, getString(R.string.label_Set_WiFi_Safe_Zone), getString(R.string.label_WiFi_Safe_Zone_description), Utils.getCurrentDevice().getVisibleWiFiNetworks(), selectedIndex, 0, getString(R.string.button_Select), getString(R.string.button_Cancel),
                    () -> {

                        // An empty selection does nothing.
                        if (Utils.getSingleListSelectedItem().length() > 0) {

                            // The zone reuses the device's WiFi safe-zone ID, so saving replaces
                            // that slot instead of adding a new one.
                            SafeZone sz = new SafeZone(this, Utils.getCurrentDevice().getWiFiSafeZoneID());
                            sz.setSSID(Utils.getSingleListSelectedItem());
                            sz.setEnabled(true);

                            Utils.logData("Setting WiFi Safe zone: " + sz);

                            MyKiGenericAPI.setSafeZone(Utils.getCurrentDeviceID(), Utils.getCurrentDevice().getWiFiSafeZoneID(), sz,
                                    result -> {
                                        // The local copy is updated only after the server accepts;
                                        // both success and failure reload the device.
                                        Utils.getCurrentDevice().setSafeZone(Utils.getCurrentDevice().getWiFiSafeZoneID(),
                                                sz);
                                        Utils.showMessageDialog(MainActivity.this, getString(R.string.label_Set_WiFi_Safe_Zone), getString(R.string.label_Wifi_will_be_safe_zone_s, Utils.getSingleListSelectedItem()), "OK", "", null, null);
                                        getSelectedDeviceInfo(false);
                                    }, () -> {
                                        Utils.showMessageDialog(MainActivity.this, getString(R.string.label_Set_WiFi_Safe_Zone), getString(R.string.label_Error_setting_WiFi_safe_zone), "OK", "", null, null);
                                        getSelectedDeviceInfo(false);
                                    });
                        }
                    }, null);
        }
    }

    public void showFullCalendar(View view) {
        // Week mode uses 26 dp tiles and slides in from below; month mode uses 30 dp tiles and
        // slides in from above.
        fullCalendarShown = !fullCalendarShown;
        if (!fullCalendarShown) {
            rCalendarChevron.setImageResource(R.drawable.chevron_down);

            rCalendarWeek.state().edit()
                    .setCalendarDisplayMode(CalendarMode.WEEKS)
                    .commit();
            rCalendarWeek.setTileHeightDp(26);

            rCalendarWeek.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom));
        } else {
            rCalendarChevron.setImageResource(R.drawable.chevron_up);

            rCalendarWeek.state().edit()
                    .setCalendarDisplayMode(CalendarMode.MONTHS)
                    .commit();
            rCalendarWeek.setTileHeightDp(30);

            rCalendarWeek.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_from_top));
        }
    }

    public void toggleMagnet(View view) {
        historyIsMagnetised = !historyIsMagnetised;
        // The flag is set before the reload that this method triggers.
        historyShouldNotBeMovedOnNextRefresh = true;
        Preferences.put(getApplicationContext(), "historyMagnetised", historyIsMagnetised);
        markMapButtonAsSelected((ImageView) findViewById(R.id.mapButtonHistory_magnet), historyIsMagnetised);
        getSelectedDeviceInfo();
    }

    public void toggleCalendar(View view) {
        // The new state is the opposite of the current visibility, and the calendar button is
        // marked to match it.
        boolean calendarShown = rCalendarHolder.getVisibility() != View.VISIBLE;
        if (calendarShown) {
            Utils.showElementWithAnimation(rCalendarHolder, R.anim.slide_in_from_left, true);
        } else {
            Utils.hideElementWithAnimation(rCalendarHolder, R.anim.slide_out_to_left);
        }
        markMapButtonAsSelected((ImageView) findViewById(R.id.mapButtonHistory_calendar), calendarShown);

    }

    /**
     * Looks up the button by ID, and a missing view is ignored by the ImageView overload.
     */
    private void markMapButtonAsSelected(int buttonid, boolean isSelected) {
        markMapButtonAsSelected((ImageView) findViewById(buttonid), isSelected);
    }

    private void markMapButtonAsSelected(ImageView button, boolean isSelected) {
        if (button != null) {
            button.setBackgroundResource(isSelected ? R.drawable.map_icon_circle_background_selected : R.drawable.map_icon_circle_background);
            // The background and the icon tint change together, so a button always shows either
            // both selected styles or neither.
            button.setImageTintList(ColorStateList.valueOf(isSelected ? buttonSelectedTextColour.data : buttonNormalTextColour.data));
        }
    }

    public void eventLogClicked(View view) {
        Utils.logData("Event log clicked!!");
        // Opens the event log only for a device this user may track; the alarms below need modify
        // rights instead.
        if (Utils.getCurrentDevice().canBeTrackedByMe())
            startThisActivity("actionShowEventLog");
    }

    public void alarmsClicked(View view) {
        if (Utils.getCurrentDevice().canBeModifiedByMe())
            startThisActivity("actionShowDeviceAlarms");
    }

    /**
     * Each device is listed as switched on unless its ID is in the hidden-from-see-all list, with
     * the ID shown as the subtitle.
     */
    public void showChooseDevicesToSeeAll(View view) {

        // fill up adapter
        safeZoneAdapter.clear();

        List<String> hiddenDevices = Preferences.getDevicesHiddenFromSeeAll(this);
        for (GenericMyKiDevice device : Utils.getDevicesAsArray()) {
            safeZoneAdapter.addItem(new GenericListItem()
                    .setType(GenericListItem.ItemType.SAFE_ZONE)
                    .setOn(!hiddenDevices.contains(device.getId()))
                    .setTitle(device.getName())
                    .setSubtitle(device.getId())
                    .setIconTint(0)
                    .setIntent(new Intent("actionHideDeviceFromSeeAll")));
        }

        safeZoneSaveButton.setText(R.string.button_Save);
        safeZoneSaveButton.setVisibility(View.VISIBLE);
        // Save reloads the device info and then closes the panel.
        safeZoneSaveButton.setOnClickListener(view1 -> {
            getSelectedDeviceInfo();
            hideSafeZoneList();
        });

        findViewById(R.id.newSafeZoneSeparator).setVisibility(View.VISIBLE);

        Utils.showElementWithAnimation(findViewById(R.id.safeZoneListHolder), R.anim.slide_in_from_right, true);
        Utils.showElementWithAnimation(findViewById(R.id.historyButtonsBackground), R.anim.fade_in, true);
        // Tapping the dimmed background behind the panel also closes it.
        findViewById(R.id.historyButtonsBackground).setOnClickListener(view1 -> hideSafeZoneList());
    }

    public void showSafeZoneList(View view) {

        // fill up adapter
        safeZoneAdapter.clear();
        // Lists each editable zone with its enabled state and its colour as the icon tint.
        for (SafeZone safeZone : Utils.getCurrentDevice().getEditableSafeZones()) {
            Utils.logData("SafeZone: " + safeZone);
            safeZoneAdapter.addItem(new GenericListItem()
                    .setType(GenericListItem.ItemType.SAFE_ZONE)
                    .setOn(safeZone.isEnabled())
                    .setTitle(safeZone.getName())
                    .setId(safeZone.getId())
                    .setIconTint(Color.parseColor(safeZone.getColour()))
                    .setIntent(new Intent("actionSetSafeZoneEnabled")));
        }

        safeZoneSaveButton.setText(R.string.button_Add_new_safe_zone);
        // Both the add button and its separator are shown only while there are fewer than 5
        // editable zones; with 5 zones they are GONE.
        safeZoneSaveButton.setVisibility(Utils.getCurrentDevice().getEditableSafeZones().size() < 5 ? View.VISIBLE : View.GONE);
        safeZoneSaveButton.setOnClickListener(view1 -> addNewSafeZone());

        findViewById(R.id.newSafeZoneSeparator).setVisibility(Utils.getCurrentDevice().getEditableSafeZones().size() < 5 ? View.VISIBLE : View.GONE);

        Utils.showElementWithAnimation(findViewById(R.id.safeZoneListHolder), R.anim.slide_in_from_right, true);
        Utils.showElementWithAnimation(findViewById(R.id.historyButtonsBackground), R.anim.fade_in, true);
        findViewById(R.id.historyButtonsBackground).setOnClickListener(view1 -> hideSafeZoneList());
    }

    public void addNewSafeZone() {

        // A result of 0 or less means no free safe-zone slot is left.
        int newSafezoneID = Utils.getCurrentDevice().getNextFreeSafeZoneId();

        if (newSafezoneID > 0) { // a free safe zone slot is still available

            Utils.logData("New safeZone ID: " + newSafezoneID);

            // create the draft safe zone
            currentlyEditedSafeZone = new SafeZone();
            currentlyEditedSafeZone.setId(newSafezoneID);
            // The draft is centred on the current map camera target, with radius 50, switched on,
            // and using the device's general audio profile.
            currentlyEditedSafeZone.setCenter(daMap.getCameraPosition().target.latitude, daMap.getCameraPosition().target.longitude);
            currentlyEditedSafeZone.setRadius(50);
            currentlyEditedSafeZone.setEnabled(true);
            currentlyEditedSafeZone.setSoundProfile(Utils.getCurrentDevice().getAudioProfileGeneralID());
            // Drops the reference to any earlier circle before the editor opens for this draft.
            safeZoneCircle = null;

            openSafeZoneEditor(currentlyEditedSafeZone, false);
        } else {
            Utils.logData("No space left for safeZones");
        }

    }

}
