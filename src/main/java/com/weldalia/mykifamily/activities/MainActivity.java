/*
 * Main home screen: it holds references to the map, status header, calendar, bottom sheet,
 * safe-zone editor and navigation widgets, plus the static flags and caches that other screens
 * read or set. Outside commands reach it through the broadcast receiver, which either recreates
 * the activity or, depending on the "what" extra, refreshes the selected device, checks for unread
 * chats or reloads user settings. Map taps and marker taps first close any open overlays (bottom
 * sheet, full calendar, rear calendar) and only then act on the map. History circles and history
 * markers share indices, so a tapped marker can reveal the matching circle.
 */
package com.weldalia.mykifamily.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.Constants;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.adapters.TopButtonsAdapter;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.fragments.ChatFragment;
import com.weldalia.mykifamily.fragments.FitnessFragment;
import com.weldalia.mykifamily.helpers.LockableViewPager;
import com.weldalia.mykifamily.helpers.SafeZone;
import com.weldalia.mykifamily.utils.Utils;
import com.weldalia.tcpp.TCAndPP;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /** HANDLERS & VARIABLES */

    //UI

    //Layouts
    private View mainStatusAndButtonsHolder;
    private View mainHeader;
    private View mapButtonSafeZoneEditorOpener;
    private View mapButtonsSafeZones;
    private View mapButtonsHistory;
    private View mapButtonsLocation;
    private View mapButtonsSeeAll;
    private View mapButtonStartLiveLocation;
    private View rCalendarHolder;
    private View rBottomSheet;
    private View rDeviceStatus;
    private ConstraintLayout clNamePlaceHolder;
    private View safeZoneEditorHolder;
    private RelativeLayout rlCustomMarker;
    private View customMarkerHistory;

    //Navigation Drawer
    private ImageView drawerAudioProfile;
    private TextView drawerAudioProfileText;
    private ImageView drawerDnd;
    private ImageView drawerFindMe;

    //Main status holder
    private TextView tvDeviceName;
    private ImageView ivDeviceIcon;
    private ImageView ivHeaderDeviceShared;
    private ImageView ivDeviceChevron;

    //Rear status holder
    private MaterialCalendarView rCalendarWeek;
    private ImageView rCalendarChevron;
    private ImageView rLocationType;
    private TextView rSpeed;
    private ImageView rAudioProfile;
    private ImageView rDndStatus;
    private TextView rSignalText;
    private ImageView rSignalStrength;
    private ImageView rOnlineStatus;
    private ImageView rBatteryLevel;
    private ImageView rBatteryLevelCritical;
    private ImageView rBatterySaveMode;
    private ImageView rNightMode;
    private ImageView rFriendRequests;
    private TextView tvBatteryLevel;

    //Map buttons
    private ImageView bHistorySpeed1;
    private ImageView bHistorySpeed2;
    private ImageView bHistorySpeed3;
    private ImageView bSpeedIcon_HIDDEN;
    private TextView bSpeedText_HIDDEN;

    //Safe zone editor
    private TextView safeZoneSaveButton;
    private TextView safeZoneRadiusDisplay;
    private EditText safeZoneEditorName;
    private SeekBar safeZoneRadius;
    private ImageView safeZoneEditorColour;
    private ImageView safeZoneEditorApGeneral;
    private ImageView safeZoneEditorApSilent;
    private ImageView safeZoneEditorApVibrate;

    //Markers (stored in hash map)
    private ImageView ivMarkerForeground;
    private ImageView ivMarkerMask;
    private ImageView ivMarkerLocationType;
    private TextView tvMarkerText;
    private TextView tvNamePlaceholder;
    public static Bitmap deviceNamePlaceholder;
    /**
     * Static and final, so one map of Bitmaps keyed by String is shared by every instance of this
     * activity and outlives recreation.
     */
    public static final Map<String, Bitmap> deviceBitmapList = new HashMap<>();

    private int allDevicesDownloading = 0;

    //Map
    public static String packageName;
    public static String userAgent;
    public static boolean mapHasSatelliteView = false;
    public GoogleMap daMap;
    private Handler mHandler;
    private boolean mapHasToRelocateToMarker = true;
    private boolean justStarted = true;
    public static boolean isRunning = false;
    public static boolean isPaused = false;

    private boolean historyIsMagnetised = false;
    private boolean historyShouldNotBeMovedOnNextRefresh = false;

    private SafeZone currentlyEditedSafeZone;
    private Circle safeZoneCircle;
    double safeZoneRadiusValue;
    private final float safeZoneRadiusSliderMax = 1000;
    private final float safeZoneRadiusMinValue = 50; //meters, set the min value
    private final float safeZoneRadiusMaxValue = 5000;

    private boolean fullCalendarShown = false;
    private boolean skipThisPagerChange = false;

    //Markers
    private Marker lastCurrentLocationMarker;
    private Marker lastLocationHistoryMarker;
    /**
     * Starts at latitude 0, longitude 0 until a real position is stored.
     */
    private LatLng lastPosition = new LatLng(0, 0);

    //Adapters
    private RecyclerView topButtons;
    private GenericListAdapter safeZoneAdapter;
    private RecyclerView recentPhotos;
    private TopButtonsAdapter topButtonsAdapter;
    //history necessities
    private final List<Circle> historyCircles = new ArrayList<>();
    private JSONArray locationHistory;
    private boolean historyAnimationPaused = false;
    private boolean historyAnimationCancelled = false;
    private int currentLocationHistoryPosition = 0;
    private int animationFramePause = 1;

    private final List<Marker> allDevicesMarkers = new ArrayList<>();

    //Viewpager
    private LockableViewPager mViewPager;

    private FitnessFragment mFitnessFragment;
    private ChatFragment mChatFragment;

    //Bottom navigation
    private BottomNavigationView bottomNavigationView;
    /**
     * Static with a default of 1, so the chosen bottom navigation position is kept across
     * recreation of the activity.
     */
    public static int bottomNavigationSelectedItemPosition = 1;
    private int moveToNavigationPageWhenReady = -1;

    //Bottom sheet
    private BottomSheetBehavior<View> bottomSheetBehavior;

    private boolean backPressedOnce = false;
    private boolean justLoggedIn = false;
    private boolean skipThisCheckForOTA = false;
    public static boolean locationPermissionGranted = false;
    public static boolean locationPermissionDenied = false;

    public static int screenWidth;
    public static int screenHeight;

    private JSONObject currentUserSettings;

    private Dialog setupCompletionDialog;
    private Dialog dialogChooseDevice;

    private String lastErrorLoadingDeviceID = "";
    private boolean isCheckPrivilegeRequestsRunning = false;

    public static boolean goToSafeZonesOnResume = false;
    public static boolean reloadUserSettingsOnResume = false;
    public static boolean activityGoalsChanged = false;
    public static boolean nightModeChanged = false;
    public static boolean deviceListChanged = false;
    public static boolean deviceImageChanged = false;
    private Constants.homePages currentNavigationItem = Constants.homePages.HOME;
    /**
     * Color.parseColor reads "#AARRGGBB", so the leading 66 is the alpha: 0x66 = 102 of 255, about
     * 40% opacity, over the given blue.
     */
    int blueTransparentColour = Color.parseColor("#662A85C0"); //transparent blue fill
    /**
     * Same 0x66 alpha (about 40% opacity) as the blue fill, over a green.
     */
    int greenTransparentColour = Color.parseColor("#66008800"); //transparent green fill
    private final TypedValue buttonSelectedTextColour = new TypedValue();
    private final TypedValue buttonNormalTextColour = new TypedValue();
    private final TypedValue markerTooltipBackgroundColour = new TypedValue(); //marker background colour
    private final TypedValue statusBarColour = new TypedValue();
    private final TypedValue calendarMarkColour = new TypedValue();
    private final TypedValue rStatusIconTint = new TypedValue();

    //refreshes the selected device's info
    private final Runnable refreshDevice = () -> getSelectedDeviceInfo(false);

    /**
     * Tag object attached to history markers so that a click can recover the marker's position in
     * the location history.
     */
    private static class MarkerInformation {
        private int historyIndex;
        public int getHistoryIndex() {
            return historyIndex;
        }
        /**
         * Returns this so that creation and setting can be chained in a single expression.
         */
        public MarkerInformation setHistoryIndex(int historyIndex) {
            this.historyIndex = historyIndex;
            return this;
        }
    }

    private final TCAndPP tcAndPP = new TCAndPP();
    private boolean tcAndPPLoaded = false;
    /**
     * Handles two actions: "HUP" rebuilds the activity through recreate(), and "cmdMainActivity"
     * dispatches on its "what" extra. Other actions, and "what" values not listed, are ignored.
     */
    private final BroadcastReceiver mainActivityCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                switch (intent.getAction()) {
                    case "HUP":
                        recreate();
                        break;
                    case "cmdMainActivity":
                        // Each settings-reload command first stops the device refresh, so a
                        // periodic refresh doesn't run alongside the reload.
                        switch (intent.getStringExtra("what")) {
                            case "cmdRefreshWhateverYouNeedToRefresh":
                                getSelectedDeviceInfo();
                                break;
                            case "cmdCheckForUnreadChats":
                                checkUnreadChat();
                                break;
                            case "cmdReloadUserSettingsFull":
                                stopRefreshingDevice();
                                checkUserSettings();
                                break;
                            case "cmdReloadUserSettingsFullInTwoSeconds":
                                stopRefreshingDevice();
                                Utils.showLoading(MainActivity.this);
                                // The reload runs 2000 ms later on mHandler while a loading
                                // indicator is shown, so mHandler must already be set when this
                                // broadcast arrives.
                                mHandler.postDelayed(() -> checkUserSettings(), 2000);
                                break;
                            case "cmdReloadUserSettings":
                                stopRefreshingDevice();
                                // Only reloads the settings with no error callback and logs on
                                // success; unlike the full variants, checkUserSettings is not
                                // called.
                                MyKiGenericAPI.getUserSettings(
                                        response -> Utils.logData("!!!User settings reloaded"),
                                        null,//error response
                                        false
                                );
                                break;
                        }
                        break;
                }
            }
        }
    };

    /** MAP ON CLICK AND ON CLICK MARKER*****************************************/

    public void onMapClicked(LatLng clickedPoint) {
        Utils.logData("Map clicked at " + clickedPoint);
        // Stays true only if this click closed nothing; any overlay closed below sets it to false,
        // so a single tap never both closes an overlay and toggles the controls.
        boolean controlsStateChange = true;
        //when the bottom sheet is open, it covers nearly 100% of screen, so any click will close it
        if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED && topButtonsAdapter.getSelectedType() != Constants.topButtonTypes.SAFE_ZONES) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            controlsStateChange = false;
        }
        //If fullcalendar shown, click on map removes it
        if(fullCalendarShown) {
            showFullCalendar(null);
            controlsStateChange = false;
        }
        // The rear calendar is checked separately from the full calendar, so one tap can close
        // both, and each one clears controlsStateChange.
        if(rCalendarHolder.getVisibility() == View.VISIBLE) {
            toggleCalendar(null);
            controlsStateChange = false;
        }
        // Passing -1 hides every history circle, because no loop index equals -1. Any map tap
        // therefore hides all of them.
        showHistoryCircle(-1);
        // For example, with no sheet, calendar or overlay open, a tap hides the main status holder
        // if it is visible and fades it back in otherwise.
        if(controlsStateChange) { //nothing else was closed by this click, so toggle the controls
            if(mainStatusAndButtonsHolder.getVisibility() == View.VISIBLE)
                Utils.hideElementWithAnimation(mainStatusAndButtonsHolder, R.anim.fade_out);
            else
                Utils.showElementWithAnimation(mainStatusAndButtonsHolder, R.anim.fade_in, true);
        }
    }

    //History markers carry their index as a MarkerInformation tag, used on click
    public boolean onMapMarkerClicked(Marker marker) {

        Utils.logData("!!!Marker clicked at " + marker.getPosition() + ", "+ marker.getTitle());
        // Unlike onMapClicked, a marker tap collapses the sheet even in safe-zones mode, and it
        // never toggles the main controls.
        if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        //If fullcalendar shown, click on map removes it
        if(fullCalendarShown) showFullCalendar(null);
        if(rCalendarHolder.getVisibility() == View.VISIBLE) toggleCalendar(null);

        // Only the HISTORY and ALL_DEVICES selections react further; any other selected type just
        // gets the overlay closing above.
        switch(topButtonsAdapter.getSelectedType()) {
            case HISTORY:
                MarkerInformation mi = (MarkerInformation) marker.getTag();
                // A marker with no MarkerInformation tag falls back to -1, which hides all circles
                // instead of throwing.
                showHistoryCircle(mi != null ? mi.getHistoryIndex() : -1);
                break;
            case ALL_DEVICES:
                //bring the clicked device's marker to the front
                for(Marker m : allDevicesMarkers) {
                    m.setZIndex(1);
                }
                marker.setZIndex(2);
                break;
        }

        // Returning false reports the click as not consumed. For a GoogleMap marker-click
        // listener, that lets the map's default reaction (camera move and info window) still
        // happen.
        return false;
    }
    /****************************************************************************
     * HISTORY CIRCLES */

    private void showHistoryCircle (int circleIndex) {
        // Makes exactly one circle visible. For example, circleIndex 2 with 5 circles shows only
        // circle 2; an index outside 0..size-1 hides them all.
        for(int i = 0; i< historyCircles.size();i++) {
            historyCircles.get(i).setVisible((circleIndex == i));
        }
    }

    /**
     * The fitness fragment hands itself to the activity here; mFitnessFragment stays null until
     * this is called.
     */
    public void setFitnessFragment(FitnessFragment fitnessFragment) {
        this.mFitnessFragment = fitnessFragment;
    }

    /**
     * The chat fragment hands itself to the activity here; mChatFragment stays null until this is
     * called.
     */
    public void setChatFragment(ChatFragment chatFragment) {
        this.mChatFragment = chatFragment;
    }
}
