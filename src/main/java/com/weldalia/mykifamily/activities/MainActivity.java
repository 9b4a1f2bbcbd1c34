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

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.weldalia.mykifamily.Constants;
import com.weldalia.mykifamily.Constants.topButtonTypes;
import com.weldalia.mykifamily.Preferences;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.account.AppSettingsActivity;
import com.weldalia.mykifamily.activities.account.LogInOrRegisterActivity;
import com.weldalia.mykifamily.activities.device.AudioSettingsActivity;
import com.weldalia.mykifamily.activities.device.ContactListActivity;
import com.weldalia.mykifamily.activities.device.DeviceDisplaySettingsActivity;
import com.weldalia.mykifamily.activities.device.DeviceSettingsActivity;
import com.weldalia.mykifamily.activities.device.OwnerInformationActivity;
import com.weldalia.mykifamily.adapters.DeviceListAdapter;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.adapters.RecentPhotosAdapter;
import com.weldalia.mykifamily.adapters.TopButtonsAdapter;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.firebase.FCMMessagingService;
import com.weldalia.mykifamily.fragments.ChatFragment;
import com.weldalia.mykifamily.fragments.FitnessFragment;
import com.weldalia.mykifamily.fragments.MapFragment;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.helpers.LockableViewPager;
import com.weldalia.mykifamily.helpers.MyKiGenericChatMessage;
import com.weldalia.mykifamily.helpers.MyKiGenericContact;
import com.weldalia.mykifamily.helpers.SafeZone;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;
import com.weldalia.mykifamily.volley.MyVolley;
import com.weldalia.tcpp.TCAndPP;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;
import com.yariksoffice.lingver.Lingver;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;

/**
 * Views found in onCreate are kept in fields so that the many listeners registered there can still
 * reach them after setup has finished.
 */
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
    /**
     * Views inside the shared custom marker layout; createMarkerFromThese changes them and then
     * renders rlCustomMarker.
     */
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
	/**
	 * Rebuilt on each real device selection from the initials placeholder view.
	 */
    public static Bitmap deviceNamePlaceholder;
	/**
	 * Static and shared; handed to DeviceListAdapter when the device selector is built.
	 */
    /**
     * Static and final, so one map of Bitmaps keyed by String is shared by every instance of this
     * activity and outlives recreation.
     */
    public static final Map<String, Bitmap> deviceBitmapList = new HashMap<>();

	/**
	 * Counts outstanding status requests in ALL_DEVICES mode, and both the success and the failure
	 * callbacks decrement it. With three visible devices it starts at 3, and the third reply
	 * brings it to 0, which fires handleFavoritePlaces.
	 */
    private int allDevicesDownloading = 0;

    //Map
    /**
     * Filled from getPackageName() during onCreate and null before that.
     */
    public static String packageName;
    /**
     * Built during onCreate before the base onCreate runs; it carries the Android release, the SDK
     * level and DEBUG or RELEASE, depending on isDebuggable.
     */
    public static String userAgent;
    /**
     * Loaded from the "mapSatellite" preference in checkMapSettings; static, so it is shared by
     * every instance of this activity.
     */
    /**
     * Static, so the satellite choice is shared by every instance; the night-time marker dimming
     * (alpha 0.75) is applied only while this is false.
     */
	/**
	 * Static, so every instance reads the same value; animateLocationHistory uses it with isNight
	 * to pick a marker's alpha.
	 */
    public static boolean mapHasSatelliteView = false;
    /**
     * Not assigned in onCreate; the radius seek bar dereferences it only when safeZoneCircle is
     * non-null.
     */
    /**
     * Stays null until mapLoaded runs. It is nulled again in onDestroy and before recreate() on
     * result 16700, so callers must null-check it.
     */
	/**
	 * May be null; getSelectedDeviceInfo and deviceSelected guard their clear() calls, other
	 * callers do not.
	 */
    /**
     * May be null until the map is ready; the refresh then skips every map mode and only updates
     * the permission-dependent views and buttons.
     */
	/**
	 * Several methods call clear() on this map, which removes every marker and circle at once,
	 * whether it belongs to safe zones or to history.
	 */
    public GoogleMap daMap;
    /**
     * Runs the delayed steps of the first-run bottom sheet demo, so it must be set before
     * showMapOverlays runs.
     */
    private Handler mHandler;
	/**
	 * Set back to true on every top-button change and every device selection.
	 */
    /**
     * Starts true so the first live-location pass always recentres the camera, and is reset after
     * a marker is drawn. Because the condition short-circuits, lastPosition is never read while it
     * is still unset.
     */
    private boolean mapHasToRelocateToMarker = true;
	/**
	 * Set back to true when no device can be loaded at all.
	 */
    /**
     * One-shot flag: the first completed refresh shows the map overlays and hides the splash, then
     * clears it.
     */
    private boolean justStarted = true;
    /**
     * Becomes true only as the very last step of onCreate, so it stays false if any earlier setup
     * step throws.
     */
    /**
     * isRunning is cleared in onDestroy. isPaused is set in onPause, then read and cleared in
     * onResume to decide whether the device info should be re-fetched.
     */
    public static boolean isRunning = false;
	/**
	 * Static, so it is shared by every instance; while true, getSelectedDeviceInfo returns before
	 * any request and processTopButtonChanged skips the fetch.
	 */
    public static boolean isPaused = false;

    /**
     * When set, the history list goes through filterCloseLocations before any markers or bounds
     * are built from it.
     */
    /**
     * Stored under the "historyMagnetised" preference by toggleMagnet.
     */
    private boolean historyIsMagnetised = false;
    /**
     * One-shot flag for the history view: when set, the next history redraw keeps the current
     * camera, and the redraw always clears it again afterwards.
     */
    private boolean historyShouldNotBeMovedOnNextRefresh = false;

    /**
     * The seek bar and the colour picker write straight into this zone; the colour button reads
     * its colour without a null check, so a zone has to be set before that button is used.
     */
    /**
     * Non-null while a safe zone is being edited. The camera-move listener and onBackPressed both
     * rely on it.
     */
    private SafeZone currentlyEditedSafeZone;
    /**
     * Map preview of the edited zone; radius and colour changes are mirrored onto it as they
     * happen.
     */
    /**
     * addNewSafeZone sets this to null before opening the editor for a new draft.
     */
    private Circle safeZoneCircle;
    /**
     * Radius in metres as last computed by the seek bar, between 50 and 5,000.
     */
    double safeZoneRadiusValue;
    private final float safeZoneRadiusSliderMax = 1000;
    private final float safeZoneRadiusMinValue = 50; //meters, set the min value
    private final float safeZoneRadiusMaxValue = 5000;

	/**
	 * While true, processTopButtonChanged calls showFullCalendar(null) to close the full calendar.
	 */
    /**
     * False means the calendar shows weeks; showFullCalendar flips it and switches to months when
     * it becomes true.
     */
    private boolean fullCalendarShown = false;
    private boolean skipThisPagerChange = false;

    //Markers
    /**
     * Every addDeviceMarker call overwrites this with the marker it just added.
     */
    private Marker lastCurrentLocationMarker;
    private Marker lastLocationHistoryMarker;
    /**
     * Position of the previous live-location pass, compared with the new one to decide whether the
     * camera must move.
     */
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
    /**
     * Circles drawn for the history view; emptied at the start of each history redraw.
     */
	/**
	 * Holds one hidden circle per animated history step, in drawing order;
	 * resetLocationHistoryAnimation empties it.
	 */
    private final List<Circle> historyCircles = new ArrayList<>();
	/**
	 * Read by index currentLocationHistoryPosition; entries use the keys lat, lon, time (seconds),
	 * type, acc and speed.
	 */
    private JSONArray locationHistory;
    private boolean historyAnimationPaused = false;
	/**
	 * Set to true on every top-button change.
	 */
    private boolean historyAnimationCancelled = false;
	/**
	 * currentLocationHistoryPosition is the next index to draw, and -1 makes
	 * animateLocationHistory end at once. animationFramePause is the delay in ms between steps; 1
	 * means no per-step info window, and 0 or less means no delay.
	 */
    private int currentLocationHistoryPosition = 0;
    private int animationFramePause = 1;

    /**
     * Markers placed in the all-devices view, rebuilt from scratch on every pass of that mode.
     */
    private final List<Marker> allDevicesMarkers = new ArrayList<>();

    //Viewpager
    /**
     * Swipe-locked, so pages change only through setCurrentItem calls driven by the bottom
     * navigation.
     */
    private LockableViewPager mViewPager;

    private FitnessFragment mFitnessFragment;
    private ChatFragment mChatFragment;

    //Bottom navigation
    private BottomNavigationView bottomNavigationView;
    /**
     * Holds a page number taken from a menu item's numeric shortcut; 1 is the home/map page, and
     * the navigation listener overwrites it on every selection.
     */
    /**
     * Index of the bottom navigation item whose icon updateBottomNavigationMenuIcons draws at
     * 32dp; all other items are drawn at 24dp.
     */
    /**
     * Static with a default of 1, so the chosen bottom navigation position is kept across
     * recreation of the activity.
     */
    public static int bottomNavigationSelectedItemPosition = 1;
    /**
     * -1 means no pending page. processIntent stores R.id.mmChat here when the notification's
     * device is not loaded yet.
     */
	/**
	 * -1 means no pending page; a value of 0 or more is a menu item ID that is applied once the
	 * device's phone book has loaded, then reset to -1.
	 */
    private int moveToNavigationPageWhenReady = -1;

    //Bottom sheet
    /**
     * Created near the end of onCreate, after the sheet's click listener; that listener reads the
     * field only when tapped, by which time the assignment has happened.
     */
    private BottomSheetBehavior<View> bottomSheetBehavior;

    /**
     * backPressedOnce is reset when the exit toast hides, or after 3000 ms before API R.
     * justStarted is set back to true when a child screen returns 16710 for request code 7830.
     */
    private boolean backPressedOnce = false;
    private boolean justLoggedIn = false;
	/**
	 * One-shot flag: when true, the next device selection skips the OTA check and resets it to
	 * false.
	 */
    private boolean skipThisCheckForOTA = false;
    /**
     * These three flags are static, so every instance of this activity in the process shares them;
     * once locationPermissionDenied is set, askForMapMyLocationPermission stops asking.
     */
    public static boolean locationPermissionGranted = false;
    public static boolean locationPermissionDenied = false;

    /**
     * Pixel sizes filled once per onCreate from the display; the two branches there can measure
     * differently, see below.
     */
    /**
     * Static and read when choosing camera padding: widths above 320 get 200 (history) or 100 (all
     * devices) as padding, anything else gets 0.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Holds the last JSON object received by checkUserSettings.
     */
    private JSONObject currentUserSettings;

    private Dialog setupCompletionDialog;
    private Dialog dialogChooseDevice;

	/**
	 * Remembers the last device that failed to load, so a repeat failure of the same ID does not
	 * call checkUserSettings again.
	 */
    private String lastErrorLoadingDeviceID = "";
	/**
	 * Keeps a second request dialog from opening while one is still waiting for an answer or a
	 * server reply.
	 */
    private boolean isCheckPrivilegeRequestsRunning = false;

    /**
     * When set, the next onResume clears it and switches the top buttons to SAFE_ZONES.
     */
    public static boolean goToSafeZonesOnResume = false;
    /**
     * Set elsewhere to force checkUserSettings on the next onResume, which clears it so the reload
     * happens once.
     */
    public static boolean reloadUserSettingsOnResume = false;
    public static boolean activityGoalsChanged = false;
    public static boolean nightModeChanged = false;
    /**
     * When set, the next onResume clears it and reselects the current device, if any.
     */
    public static boolean deviceListChanged = false;
	/**
	 * In the ACTIVITY page, a true value makes the fitness calendar reset once, and the flag is
	 * then cleared.
	 */
    public static boolean deviceImageChanged = false;
	/**
	 * Chooses which branch of getSelectedDeviceInfo runs; it starts on HOME.
	 */
    /**
     * The page being shown; it picks the top-level branch of the refresh and starts on HOME.
     */
	/**
	 * The safe zone circle click listener only opens the editor while this is HOME.
	 */
    /**
     * showMapOverlays shows the status holder and bottom navigation only while this is HOME.
     */
    private Constants.homePages currentNavigationItem = Constants.homePages.HOME;
    /**
     * addDeviceMarker replaces the alpha written here with setAlphaComponent; the history
     * circles use it as is.
     */
    /**
     * Color.parseColor reads "#AARRGGBB", so the leading 66 is the alpha: 0x66 = 102 of 255, about
     * 40% opacity, over the given blue.
     */
    int blueTransparentColour = Color.parseColor("#662A85C0"); //transparent blue fill
    /**
     * Same 0x66 alpha (about 40% opacity) as the blue fill, over a green.
     */
    int greenTransparentColour = Color.parseColor("#66008800"); //transparent green fill
    /**
     * markMapButtonAsSelected reads .data as a colour int, so these must be filled in before the
     * first button is marked.
     */
    private final TypedValue buttonSelectedTextColour = new TypedValue();
    private final TypedValue buttonNormalTextColour = new TypedValue();
    private final TypedValue markerTooltipBackgroundColour = new TypedValue(); //marker background colour
    private final TypedValue statusBarColour = new TypedValue();
    private final TypedValue calendarMarkColour = new TypedValue();
    private final TypedValue rStatusIconTint = new TypedValue();

    //refreshes the selected device's info
    /**
     * One shared Runnable instance, so removeCallbacks in stopRefreshingDevice and
     * queueNextDeviceRefresh can find and cancel the pending post.
     */
	/**
	 * A silent refresh with no loading indicator, run when the device selector is cancelled.
	 */
    private final Runnable refreshDevice = () -> getSelectedDeviceInfo(false);

	/**
	 * Tag set on each history marker so the marker's history index can be read back later.
	 */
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
	/**
	 * Only the success path of a location fetch checks this flag; the failure callback of
	 * getDeviceStatus calls queueNextDeviceRefresh whatever its value.
	 */
    /**
     * Guards tcAndPP.startOnLogin so it runs only on the first refresh that reaches the end of
     * setInformationForPage.
     */
    private boolean tcAndPPLoaded = false; // this is used to prevent 'automatically' device location refreshing BEFORE the terms & conditions and privacy policies are loaded
    /**
     * Registered in onResume and unregistered in onPause.
     */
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
                        switch (String.valueOf(intent.getStringExtra("what"))) {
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

    /*
     * Sets up the app's main screen. onCreate first applies the saved language and the app UUID,
     * initialises the shared Utils, MyKiGenericAPI and MyVolley helpers, and stores the screen size,
     * package name and user agent in static fields; only then does it call the base onCreate and
     * inflate the layout. It links a swipe-locked three-page ViewPager (chat, map, fitness) to the
     * bottom navigation so that each follows the other, and skipThisPagerChange stops one programmatic
     * page change from being handled twice. Most other listeners act on Utils.getCurrentDevice() and
     * send settings or commands through MyKiGenericAPI.
     */

    /**
     * Supplies the three pages, and each fragment gets this activity in its constructor; with
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // Position 0 is chat and 2 is fitness; 1 and any other position fall through to the
            // map, which comes from MapFragment.getInstance instead of a new object.
            switch(position){
                case 0:
                    fragment    = new ChatFragment(MainActivity.this);
                    break;
                case 2:
                    fragment    = new FitnessFragment(MainActivity.this);
                    break;
                case 1:
                default:
                    fragment    = MapFragment.getInstance(MainActivity.this);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must stay in step with the cases above and with the page numbers in the bottom
            // navigation's numeric shortcuts.
            return 3;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A Handler on the main looper, created before anything else in onCreate.
        mHandler = new Handler( getMainLooper() );

        // +++ This block must be run FIRST
        // Set the language for the app, if stored in the preferences
        if(Preferences.contains(this, "appLanguage"))
            Utils.changeLanguage(this, Preferences.getString(this, "appLanguage", Locale.getDefault().getLanguage()));

        // Generate UUID for the app (if it's not ready yet)
        if( !Preferences.contains(this, "fcmUUID") || Preferences.getString(MainActivity.this, "fcmUUID", "").equals(UUID.nameUUIDFromBytes(getPackageName().getBytes()).toString()) )
            Preferences.put(MainActivity.this, "fcmUUID", UUID.randomUUID().toString());

        // Initialize Utils
        Utils.init(this);
        // The fcmUUID preference was replaced just above by a random UUID when it was missing or
        // equal to the name-based UUID of the package name bytes, a value that is the same on
        // every install; so Utils receives a per-install value here.
        Utils.setUUID( Preferences.getString(this.getApplicationContext(), "fcmUUID", "") );

        // Initialize MyKi API
        MyKiGenericAPI.init(this);

        // Initialize MyVolley
        MyVolley.init(getApplicationContext());
        // ---

        // Figure out the screen resolution
        Point size = new Point();
        // On API R and later getRealSize gives the full display size; the older getSize path
        // leaves out system decorations such as the navigation bar, so the height can come out
        // smaller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getDisplay().getRealSize(size);
        } else {
            getWindowManager().getDefaultDisplay().getSize(size);
        }

        screenWidth = size.x;
        screenHeight = size.y;

        // Point out the package name, which is often needed later on
        packageName = getPackageName();

        // Define the custom user agent we will use when working with the Web
        userAgent = "MyKiFamily/220906.03@9b95457-master/Android-" + Build.VERSION.RELEASE + "/SDK-" + Build.VERSION.SDK_INT + "/" + (isDebuggable ? "DEBUG" : "RELEASE");


        // The base onCreate runs only after the language, UUID, helpers and static fields above
        // are in place, so they are ready when it executes.
        super.onCreate(savedInstanceState);

        // Initialize TC API
        TCAndPP.setSlug(this, "myki");
        // The TC library gets its slug and has debugging turned off before the layout is inflated.
        TCAndPP.setDebuggable(false);

        // Request the latest maps renderer
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, renderer -> Utils.logData("MapsRenderer ready: " + renderer));

        // Right after inflation the splash is visible and the status/buttons holder is gone, so
        // the screen opens on the splash.
        setContentView(R.layout.activity_main);
        findViewById(R.id.mSplash).setVisibility(View.VISIBLE);
        findViewById(R.id.mainStatusAndButtonsHolder).setVisibility(View.GONE);

        // Load the original colours for the map buttons ...
        getTheme().resolveAttribute(R.attr.topButtonsTextSelectedColour, buttonSelectedTextColour, true);
        // resolveAttribute with resolveRefs true follows attribute references, so each
        // TypedValue's data holds the final colour; calendarMarkColour.data is later passed as a
        // colour to the calendar's DotSpan.
        getTheme().resolveAttribute(R.attr.topButtonsTextNormalColour, buttonNormalTextColour, true);

        // Get the colour for the marker tooltip background
        getTheme().resolveAttribute(R.attr.markerTooltipBackgroundColour, markerTooltipBackgroundColour, true);

        // Get the generic status bar colour
        getTheme().resolveAttribute(R.attr.colorPrimary, statusBarColour, true);

        // Get the calendar marker colour
        getTheme().resolveAttribute(R.attr.calendarMarkColour, calendarMarkColour, true);

        // Get the balloon tint colour
        getTheme().resolveAttribute(R.attr.balloonIconTint, rStatusIconTint, true);

        Utils.logData("!!!onCreate(), isNight = " + isNight + ", screenSize: " + screenWidth + "x" + screenHeight + ", SDK " + Build.VERSION.SDK_INT + ", VERSION 220906.03@9b95457-master");
        // Keep the screen on while this activity is active
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Top Header
        this.mainHeader                   = findViewById(R.id.mainHeader);
        // The header starts hidden and is faded in by animateElement at the end of onCreate.
        this.mainHeader.setVisibility( View.GONE );
        this.ivHeaderDeviceShared         = mainHeader.findViewById(R.id.ivSharedWithMe);

        // Settings
        findViewById(R.id.ivSettings).setOnClickListener(view -> startThisActivityForResult( new Intent(this, AppSettingsActivity.class), 7830) );

        // rDeviceStatus-holder (the device bar, opens the device settings)
        this.rDeviceStatus                = findViewById(R.id.rDeviceStatus);
        // Opens the device settings for the current device ID; request codes 7830 (app settings)
        // and 7837 tell the two activity results apart.
        this.rDeviceStatus.setOnClickListener(view -> startThisActivityForResult( new Intent(getApplicationContext(), DeviceSettingsActivity.class)
                .putExtra("deviceID", Utils.getCurrentDeviceID()), 7837));

        // Bottom sheet
        this.rBottomSheet                 = findViewById(R.id.bottom_sheet);
        // Only expands a collapsed sheet; a tap on an expanded sheet does nothing here, and
        // collapsing is done by reselecting a navigation item.
        this.rBottomSheet.setOnClickListener(view -> {
            if ( bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED )
                bottomSheetBehavior.setState( BottomSheetBehavior.STATE_EXPANDED );
        });

        // Navigation drawer controls
        // Audio Profile
        // - click on the icon flips through the audio profiles and saves the new one
        // - click on the text below opens the Audio Settings
        this.drawerAudioProfile           = findViewById(R.id.drawerAP);
        this.drawerAudioProfile.setOnClickListener(view -> {
            // Dummy devices are ignored, so no profile is shifted and nothing is sent.
            if (Utils.getCurrentDevice().isDummy()) return;
            // shiftAudioProfile changes the device's profile locally and returns the new value;
            // the icon is updated from it at once, before the cloud has confirmed anything.
            int newAP = Utils.getCurrentDevice().shiftAudioProfile();

            Utils.logData("New audio profile: " + newAP);
            this.drawerAudioProfile.setImageResource( Utils.getCurrentDevice().getAudioProfileIconForStatusBar() );

            // Add the new audioProfile to the status string
            try {
                // Writes the new value into the device's status object so the status icons show it
                // before the next refresh; if this throws, the refresh queueing and icon update
                // are skipped but the setting is still sent below.
                Utils.getCurrentDevice().getStatus().put("audioProfileSetting", newAP);
                queueNextDeviceRefresh();
                updateAudioStatusIcon();
            }
            catch(Exception e) {
            }

            // The error callback is null, so if the request fails nothing here reverts the locally
            // shifted profile; on success the icon is set again and a refresh is queued with 10L.
            MyKiGenericAPI.setSetting(Utils.getCurrentDeviceID(), Utils.getCurrentDevice().getSettingName("audioProfile"),
                    newAP, false, response -> {
                        Utils.logData("Audio profile saved: " + Utils.getCurrentDevice().getAudioProfile());
                        this.drawerAudioProfile.setImageResource( Utils.getCurrentDevice().getAudioProfileIconForStatusBar() );
                        // Wait before refreshing the status
                        queueNextDeviceRefresh(10L);
                    }, null );
        });
        this.drawerAudioProfileText       = findViewById(R.id.drawerAPText);
        // The text opens the audio settings only for devices that report supportsAudioSettings();
        // otherwise the tap is ignored.
        this.drawerAudioProfileText.setOnClickListener(view -> {
            if( Utils.getCurrentDevice().supportsAudioSettings() )
                startThisActivity("actionShowDeviceAudioSettings");
        });

        // DND
        // - click on the icon reverses the DND setting and saves it
        // - click on the text below opens the DND Settings
        this.drawerDnd                    = findViewById(R.id.drawerDND);
        // The device's DND flag is flipped before the request is sent, while the icon changes only
        // in the success callback; getDndSetting() is read after the flip, so it carries the new
        // state.
        this.drawerDnd.setOnClickListener(view -> {

            // REVERSE dnd setting and send it to the cloud
            Utils.getCurrentDevice().setDndEnabled(!Utils.getCurrentDevice().isDndEnabled());

            MyKiGenericAPI.setSetting(Utils.getCurrentDeviceID(), Utils.getCurrentDevice().getSettingName("dndTime"),
                    Utils.getCurrentDevice().getDndSetting(), false, response -> {
                        Utils.logData("DND " + (Utils.getCurrentDevice().isDndEnabled() ? "en" : "dis") + "abled!");
                        this.drawerDnd.setImageResource( Utils.getCurrentDevice().isDndEnabled() ? R.drawable.drawer_dnd_on : R.drawable.drawer_dnd_off );
                    }, null );
        });
        findViewById(R.id.drawerDNDText).setOnClickListener(view -> startThisActivity("actionShowDeviceDND"));

        // Find Me (find-me-toggle)
        this.drawerFindMe                 = findViewById(R.id.drawerFindMe);
        // Always starts in the off state; it switches on only while a find-me request is in
        // progress.
        this.drawerFindMe.setImageResource( R.drawable.drawer_find_me_off );
        // Two-step flow: a confirmation dialog, then the play-sound command, then a second dialog
        // whose buttons both turn the icon off, and the second button also sends the stop-sound
        // command.
        this.drawerFindMe.setOnClickListener(view -> {
            Utils.showMessageDialog(this, getString(R.string.label_Locate_the_device),
                    getString(R.string.confirm_Locate_the_device), getString(R.string.button_Yes),
                    getString(R.string.button_No), () -> {
                        this.drawerFindMe.setImageResource( R.drawable.drawer_find_me_on );
                        MyKiGenericAPI.sendDevCmdToDevice(Utils.getCurrentDeviceID(), Utils.getCurrentDevice().getDevCmdPlaySound(), "", null, response -> {
                            // When the device cannot stop the find-me sound, the second button
                            // label is an empty string.
                            Utils.showMessageDialog(this, getString(R.string.label_Locate_the_device),
                                    getString(R.string.label__s_is_ringing, Utils.getCurrentDevice().getName()), getString(R.string.button_OK),
                                    (Utils.getCurrentDevice().canStopFindMeFunction() ? getString(R.string.button_Stop_playing_sound) : ""),
                                    () -> this.drawerFindMe.setImageResource( R.drawable.drawer_find_me_off ),
                                    () -> {
                                        this.drawerFindMe.setImageResource( R.drawable.drawer_find_me_off );
                                        MyKiGenericAPI.sendDevCmdToDevice(Utils.getCurrentDeviceID(), Utils.getCurrentDevice().getDevCmdStopPlayingSound(), "", null, stopResponse -> {}, null);
                                    });
                        }, null);
                    }, null);
        });
        // The label delegates to the icon's click, so it goes through the same confirmation
        // dialog.
        findViewById(R.id.drawerFindMeText).setOnClickListener(view -> this.drawerFindMe.performClick());

        // Swipe through the Map/Chat Fragments
        // The ViewPager's adapter
        SectionsPagerAdapter pagerAdapter   = new SectionsPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // The ViewPager that will host the section contents.
        mViewPager                = findViewById(R.id.pager);
        // With swiping locked, the user can reach pages only through the bottom navigation, which
        // calls setCurrentItem.
        mViewPager.setSwipeLocked( true );
        // A limit of 3 with three pages keeps every page alive once it has been created.
        mViewPager.setOffscreenPageLimit( 3 );    // Keep all three (map, chat and fitness) in memory
        // Set up the ViewPager with the sections adapter.
        mViewPager.setAdapter( pagerAdapter );

        // Start in the Map section (section 1)
        mViewPager.setCurrentItem(1, true);

        // Registered after the initial setCurrentItem(1), so that first selection does not pass
        // through this listener.
        mViewPager.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {

                // Skip this once when the ViewPager's position has been changed programmatically
                if( skipThisPagerChange ) {
                    // The flag is cleared here, so it suppresses exactly one onPageSelected call.
                    skipThisPagerChange = false;
                    return;
                }

                // setSelectedItemId is called only when the item differs, because calling it on
                // the selected item would fire the reselected listener; a new selection runs the
                // item listener, which finds the pager already on this page and does not move it
                // again.
                switch( position ){
                    case 0:
                        // Chat is also a destination in the Bottom Navigation
                        if( bottomNavigationView.getSelectedItemId() != R.id.mmChat )
                            bottomNavigationView.setSelectedItemId( R.id.mmChat );
                        break;
                    case 1:
                        // Map is also a destination in the Bottom Navigation
                        if( bottomNavigationView.getSelectedItemId() != R.id.mmHome )
                            bottomNavigationView.setSelectedItemId( R.id.mmHome );
                        break;
                    case 2:
                        // Fitness is also a destination in the Bottom Navigation
                        if( bottomNavigationView.getSelectedItemId() != R.id.mmActivity )
                            bottomNavigationView.setSelectedItemId( R.id.mmActivity );
                }
                // Runs after every page change that was not skipped, including those started from
                // the navigation bar, which also call getSelectedDeviceInfo(false) themselves.
                getSelectedDeviceInfo();
            }
            @Override
            public void onPageScrollStateChanged(int state) { }
        });


        // rDeviceStatus
        this.rBatteryLevel                = findViewById(R.id.rBatteryLevel);
        this.rBatteryLevelCritical        = findViewById(R.id.rBatteryLevelCritical);
        this.rBatterySaveMode             = findViewById(R.id.rBatterySaveMode);
        this.rDndStatus                   = findViewById(R.id.rDndType);
        this.rOnlineStatus                = findViewById(R.id.rOnlineStatus);
        this.rNightMode                   = findViewById(R.id.rMoon);
        this.rLocationType                = findViewById(R.id.rLocationType);
        this.rSpeed                       = findViewById(R.id.rSpeed);
        this.rAudioProfile                = findViewById(R.id.rAudioProfile);
        this.rSignalStrength              = findViewById(R.id.rSignalStrength);
        this.rSignalText                  = findViewById(R.id.rSignalText);
        this.rFriendRequests              = findViewById(R.id.rFriendRequests);

        // Quick status change widgets
        // Opens device settings for ...
        this.rBatterySaveMode.setOnClickListener(view -> startThisActivity("actionShowDeviceSettings"));
        this.rDndStatus.setOnClickListener(view -> startThisActivity("actionShowDeviceSettings"));
        this.rAudioProfile.setOnClickListener(view -> startThisActivity("actionShowDeviceSettings"));

        // Calendar in the header holder
        this.rCalendarHolder              = findViewById(R.id.rCalendarHolder);
        // The calendar holder starts hidden.
        this.rCalendarHolder.setVisibility( View.GONE );

        // This holder contains both rStatusHolder and rButtonsHolder
        this.mainStatusAndButtonsHolder   = findViewById(R.id.mainStatusAndButtonsHolder);

        // map buttons holders
        this.mapButtonsLocation           = findViewById(R.id.mapButtonsLocation);
        this.mapButtonsHistory            = findViewById(R.id.mapButtonsHistory);
        this.mapButtonsSafeZones          = findViewById(R.id.mapButtonsSafeZones);
        this.mapButtonsSeeAll             = findViewById(R.id.mapButtonsSeeAll);

        // mapButtonSafeZones - opens safe zone edit bar
        this.mapButtonSafeZoneEditorOpener= findViewById(R.id.mapButtonSafeZones_list);

        // mapButtonStartLiveLocation - starts or stops the Live mode
        this.mapButtonStartLiveLocation   = findViewById(R.id.mapButtonLocation_liveMode);

        // Safe Zone Editor Holder
        this.safeZoneEditorHolder         = findViewById(R.id.safeZoneEditorHolder);
        this.safeZoneEditorName           = this.safeZoneEditorHolder.findViewById(R.id.safeZoneEditorName);
        this.safeZoneEditorColour         = this.safeZoneEditorHolder.findViewById(R.id.safeZoneEditorColour);
        this.safeZoneEditorApGeneral      = this.safeZoneEditorHolder.findViewById(R.id.safeZoneEditorApGeneral);
        this.safeZoneEditorApVibrate      = this.safeZoneEditorHolder.findViewById(R.id.safeZoneEditorApVibrate);
        this.safeZoneEditorApSilent       = this.safeZoneEditorHolder.findViewById(R.id.safeZoneEditorApSilent);

        // Safe Zone Editor Holder Buttons
        this.safeZoneEditorHolder.findViewById(R.id.btnSaveSafeZone).setOnClickListener(view -> saveSafeZone());
        this.safeZoneEditorHolder.findViewById(R.id.btnDeleteSafeZone).setOnClickListener(view -> deleteSafeZone());
        this.safeZoneEditorHolder.findViewById(R.id.btnCancelSafeZoneEditing).setOnClickListener(view -> closeSafeZoneEditor(true));

        // Safe Zone Editor - Radius
        this.safeZoneRadiusDisplay        = this.safeZoneEditorHolder.findViewById(R.id.safeZoneEditorRadiusDisplay);
        this.safeZoneRadius               = this.safeZoneEditorHolder.findViewById(R.id.safeZoneEditorRadius);
        // Radius values are from 0 to 1,000, squared into 50 .. 5,000 meters
        this.safeZoneRadius.setMax( 1_000 );
        this.safeZoneRadius.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    // Example: progress 500 gives 500*500/1,000,000 = 0.25, times 4,950 = 1,237.5,
                    // plus 50 = 1,287.5 m, shown as 1287 m; progress 0 gives 50 m and 1,000 gives
                    // 5,000 m. The squared curve gives finer steps at small radii, and the int
                    // product peaks at 1,000,000, well within int range.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Transform the progress into a square function
                        safeZoneRadiusValue = (progress * progress / 1_000_000f) *  4_950 + 50;
                        // The map circle takes the exact double, while the zone keeps the value
                        // cut down to an int, the same number that is displayed.
                        if( safeZoneCircle != null )
                            safeZoneCircle.setRadius(safeZoneRadiusValue);
                        if( currentlyEditedSafeZone != null )
                            currentlyEditedSafeZone.setRadius((int)safeZoneRadiusValue);
                        safeZoneRadiusDisplay.setText( getString(R.string.label_Radius__d_m, (int)safeZoneRadiusValue) );
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The camera moves only when dragging ends, not on every progress step, to
                        // frame the circle at the zoom from getCircleZoomLevel.
                        if( safeZoneCircle != null )
                            daMap.animateCamera( CameraUpdateFactory.newLatLngZoom( safeZoneCircle.getCenter(), getCircleZoomLevel(safeZoneCircle) ) );
                    }
                }
        );

        // Safe Zone Editor - Colour picker
        this.safeZoneEditorColour.setOnClickListener(view -> ColorPickerDialogBuilder
                .with(this)
                .initialColor( ColorUtils.setAlphaComponent( Color.parseColor(currentlyEditedSafeZone.getColour()) , 255 ) )
                .wheelType( ColorPickerView.WHEEL_TYPE.FLOWER )
                .density( 12 )
                .lightnessSliderOnly()
                .setOnColorSelectedListener( selectedColour -> Utils.logData("onColourSelected: 0x" + Integer.toHexString(selectedColour)) )
                .setPositiveButton("ok", (dialog, selectedColour, allColours) -> {
                    Utils.logData("Selected colour: #" + Integer.toHexString(selectedColour) );
                    // The picked ARGB int becomes a hex string without its first two characters,
                    // the alpha byte: 0xFF3366CC gives "ff3366cc", stored as "#3366cc".
                    currentlyEditedSafeZone.setColour( "#" + Integer.toHexString(selectedColour).substring(2) );
                    // The circle fill uses alpha 128, roughly half transparent, and the stroke
                    // uses the opaque colour.
                    safeZoneCircle.setFillColor( ColorUtils.setAlphaComponent( selectedColour, 128 ) );
                    safeZoneCircle.setStrokeColor( ColorUtils.setAlphaComponent( selectedColour, 255 ) );
                    // Tints the colour button with the picked colour, so the editor shows the
                    // current choice.
                    this.safeZoneEditorColour.setImageTintList( ColorStateList.valueOf(selectedColour) );
                } )
                .setNegativeButton("cancel", (dialog, button) -> {})
                .build()
                .show());


        // Calendar view
        this.rCalendarChevron             = findViewById(R.id.calendarChevron);
        this.rCalendarWeek                = findViewById(R.id.calendarWeek);
        // Selected and current dates both start at today, so the week strip opens on the current
        // week.
        this.rCalendarWeek.setSelectedDate( LocalDate.now() );
        this.rCalendarWeek.setCurrentDate( LocalDate.now() );
        // Date picks matter only while the HISTORY top button is selected; then a month view is
        // closed through showFullCalendar(null), and history for the new date is requested with
        // getSelectedDeviceInfo(true).
        this.rCalendarWeek.setOnDateChangedListener((widget, date, selected) -> {
            // Only get data from the cloud when displaying HISTORY on the map
            if( topButtonsAdapter.getSelectedType() != Constants.topButtonTypes.HISTORY )
                return;
            // Hide the expanded/full calendar
            if( rCalendarWeek.getCalendarMode() == CalendarMode.MONTHS )
                showFullCalendar(null);
            // Now let's talk to the cloud
            getSelectedDeviceInfo(true);
        });
        this.rCalendarWeek.setDynamicHeightEnabled( false );
        // Weeks start on Monday, and the maximum date is today, so future days cannot be picked.
        this.rCalendarWeek.state().edit()
                .setFirstDayOfWeek( DayOfWeek.MONDAY )
                .setMaximumDate( LocalDate.now() )
                .commit();
        // Draws the semi-transparent oval behind today's date only.
        this.rCalendarWeek.addDecorator(new DayViewDecorator() {

            @Override
            public boolean shouldDecorate(CalendarDay day) {
                // Circle on today's date
                return CalendarDay.today().equals(day);
            }

            @Override
            public void decorate(DayViewFacade view) {
                view.setBackgroundDrawable( getTheme().getDrawable(R.drawable.oval_primary_semi_transparent) );
            }

        });
        // shouldDecorate runs per calendar day and queries the current device for location events
        // on that day, so the dots follow whichever device is current when the calendar is
        // decorated.
        this.rCalendarWeek.addDecorator(new DayViewDecorator() {

            @Override
            public boolean shouldDecorate(CalendarDay day) {
                // Dot on the dates with location events
                return Utils.getCurrentDevice().hasEventsOnDate( MainActivity.this, day, Utils.getCurrentDevice().getEventTypeLocation() );
            }

            @Override
            public void decorate(DayViewFacade view) {
                // A dot with radius 5 in the theme's calendar mark colour, taken from the resolved
                // TypedValue's data.
                view.addSpan( new DotSpan(5, calendarMarkColour.data) );
            }

        });

        // Month and weekday names come from comma-separated string resources, so each translation
        // has to list its names in order, separated by commas.
        this.rCalendarWeek.setTitleMonths( getString(R.string.label_month_names_full).split(",") );
        this.rCalendarWeek.setWeekDayLabels( getString(R.string.label_week_days_short).split(",") );

        // A title click passes the view to showFullCalendar, while the date listener above calls
        // it with null to leave month mode.
        this.rCalendarWeek.setOnTitleClickListener( this::showFullCalendar );


        // ------------------------------------------------------------------------------------------------
        // Advanced buttons (top of the map)
        this.topButtons                   = findViewById(R.id.topButtons);
        // Horizontal row of top buttons; the adapter's selected type decides whether the
        // calendar's date changes are acted on.
        this.topButtons.setLayoutManager( new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) );
        this.topButtonsAdapter            = new TopButtonsAdapter(this);
        this.topButtons.setAdapter( this.topButtonsAdapter );

        // Recent chat photos (in the Bottom Sheet)
        this.recentPhotos                   = findViewById(R.id.recentPhotos);
        this.recentPhotos.setLayoutManager( new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) );

        // History replay speed buttons
        this.bHistorySpeed1               = findViewById(R.id.mapButtonHistory_replay_x1);
        this.bHistorySpeed2               = findViewById(R.id.mapButtonHistory_replay_x2);
        this.bHistorySpeed3               = findViewById(R.id.mapButtonHistory_replay_x3);

        // ===== BottomNavigation
        // The menu items' numeric shortcuts hold the page numbers - 0-chat, 1-home, 2-activity, 3-events
        this.bSpeedIcon_HIDDEN            = findViewById(R.id.bSpeedIcon);
        this.bSpeedText_HIDDEN            = findViewById(R.id.bSpeedText);
        this.bottomNavigationView         = findViewById(R.id.bottomNavigation);

        // A null insets listener stops the bottom navigation from applying window insets itself.
        this.bottomNavigationView.setOnApplyWindowInsetsListener( null );

        // Start on Home page
        this.bottomNavigationView.setSelectedItemId( R.id.mmHome );
        // Registered after the initial setSelectedItemId(mmHome), so the startup selection runs
        // none of this handler.
        this.bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            // Get the menu item's ID - the ID is in the item's shortcut key
            bottomNavigationSelectedItemPosition = Integer.parseInt( String.valueOf(item.getNumericShortcut()) );
            Utils.logData( "Navigation item selected: " + item.getNumericShortcut() + " (" + bottomNavigationSelectedItemPosition + ")");

            updateBottomNavigationMenuIcons();

            // Sync the ViewPager with the selected item
            int currentFragmentID = Integer.parseInt( String.valueOf(item.getNumericShortcut()) );
            if( mViewPager.getCurrentItem() != currentFragmentID ) {
                // The flag is set only when the page really changes, since ViewPager reports no
                // selection for its current item; a flag set without a change would swallow the
                // next genuine page selection.
                skipThisPagerChange = true;
                mViewPager.setCurrentItem( currentFragmentID, false);
            }

            // Switch fragment
            Constants.homePages previousItem = currentNavigationItem;
            // The home case shows the map overlays and asks the map to recenter on the device
            // marker; every other page hides the overlays and stops the device refresh.
            switch (item.getNumericShortcut()) {

                case '1':
                    currentNavigationItem = Constants.homePages.HOME;
                    mapHasToRelocateToMarker = true;
                    showMapOverlays();
                    break;
                case '2':
                    currentNavigationItem = Constants.homePages.ACTIVITY;
                    hideMapOverlays();
                    stopRefreshingDevice();
                    break;
                case '3':
                    currentNavigationItem = Constants.homePages.EVENT_LOG;
                    hideMapOverlays();
                    stopRefreshingDevice();
                    break;
                // Entering chat also requests microphone permission with request code 670; the
                // granted callback only logs.
                case '0':
                    currentNavigationItem = Constants.homePages.CHAT;
                    hideMapOverlays();
                    stopRefreshingDevice();
                    // Request microphone permissions at this time
                    checkPermissions(670, (OnMicrophonePermissionGrantedListener) isGranted -> Utils.logData("!!!MIC PERM GRANTED!!!"));
                    break;
                default:
                    break;
            }

            // When leaving the chat, scroll it to the bottom
            if( this.currentNavigationItem != Constants.homePages.CHAT && previousItem == Constants.homePages.CHAT )
                mChatFragment.scrollChatToBottom();

            // Runs for every selection, after the page and overlays have been switched, to update
            // the sheet and fetch device information without the history flag.
            updateBottomSheetInformation();
            getSelectedDeviceInfo(false);

            return true;
        });
        // Reselecting home while another top button is active switches back to LOCATION; then an
        // open sheet collapses, or a collapsed sheet expands when the current page is CALL.
        this.bottomNavigationView.setOnNavigationItemReselectedListener(item -> {
            Utils.logData( "Navigation item RE-selected: " + item.getNumericShortcut() + " (" + bottomNavigationSelectedItemPosition + ")");
            // Main (MAP) screen selected:
            // As soon as the user clicks the main screen hot-key and the LOCATION tab wasn't selected ...
            if( this.bottomNavigationView.getSelectedItemId() == R.id.mmHome && this.topButtonsAdapter.getSelectedType() != Constants.topButtonTypes.LOCATION) {
                this.topButtonsAdapter.setSelectedType( Constants.topButtonTypes.LOCATION );
                this.processTopButtonChanged();
            }
            if ( this.bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED )
                this.bottomSheetBehavior.setState( BottomSheetBehavior.STATE_COLLAPSED );
            else if( this.currentNavigationItem == Constants.homePages.CALL )
                this.bottomSheetBehavior.setState( BottomSheetBehavior.STATE_EXPANDED );

            updateBottomNavigationMenuIcons();
        });

        // Bottom Sheet - under the MAP screen
        this.rBottomSheet.setVisibility( View.GONE );

        // Device Name, Icon and Battery Level - shown over the Map
        this.tvDeviceName                 = findViewById(R.id.deviceName);
        this.ivDeviceChevron              = findViewById(R.id.ivDeviceChevron);
        this.tvBatteryLevel               = findViewById(R.id.rBatteryLevelText);

        this.ivDeviceIcon                 = findViewById(R.id.devicePhoto);
        // Round the device's image
        Utils.roundThisView(this.ivDeviceIcon);

        // Add a click on the Device image to open Device Select
        this.ivDeviceIcon.setOnClickListener( view -> showDeviceSelector() );
        // The device photo, its name and the chevron all open the device selector.
        this.tvDeviceName.setOnClickListener( view -> showDeviceSelector() );
        this.ivDeviceChevron.setOnClickListener( view -> showDeviceSelector() );


        // Custom marker
        initCustomMarker();

        // ===== Bottom Sheet
        this.bottomSheetBehavior = BottomSheetBehavior.from( this.rBottomSheet );
        // Once the sheet collapses on the activity page, it is slid out completely instead of
        // staying as a collapsed strip.
        this.bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheetView, int newState) {
                // hide the sheet ..
                if ( newState == BottomSheetBehavior.STATE_COLLAPSED && bottomNavigationView.getSelectedItemId() == R.id.mmActivity )
                    Utils.hideElementWithAnimation(rBottomSheet, R.anim.slide_out_to_bottom);
            }
            @Override
            public void onSlide(View bottomSheetView, float slideOffset) { }
        });
        // fitToContents makes the expanded sheet only as tall as its content.
        this.bottomSheetBehavior.setFitToContents( true );

        // modify the listeners for the buttons in the map buttons holders
        // 1. location management:
        this.findViewById(R.id.mapButtonLocation_refresh).setOnTouchListener( new View.OnTouchListener() {
            // Stays 0 until the first ACTION_DOWN, so an ACTION_UP that arrives without a recorded
            // press is ignored.
            long touchStart;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch( motionEvent.getAction() ) {
                    case MotionEvent.ACTION_DOWN:
                        touchStart = System.currentTimeMillis();
                        break;
                    // Example: a press at t and release at t+3,500 ms sends the "locate" command
                    // and shows a toast on success; a release at t+2,000 ms sends nothing.
                    case MotionEvent.ACTION_UP:
                        // hold for 3 seconds and ask the device to locate itself
                        if (touchStart > 0 && System.currentTimeMillis() - touchStart > 3_000) {
                            Utils.logData("Refresh button held for more than 3 seconds...");
                            MyKiGenericAPI.sendCommandToDevice( Utils.getCurrentDeviceID(), "locate", "", null, response -> Toast.makeText(MainActivity.this, getString(R.string.label_Locating_device_up_to_one_minute), Toast.LENGTH_LONG).show(), null);
                        }
                        break;
                }
                // Returning false leaves the event to the view's own handling, so the click
                // listener below, refreshMap, still runs after both short taps and long holds.
                return false;
            }
        });
        this.findViewById(R.id.mapButtonLocation_refresh).setOnClickListener(this::refreshMap);
        // The dialog text and button wording depend on whether the device is already in live mode,
        // and confirming sends either the stop or the start command.
        this.mapButtonStartLiveLocation.setOnClickListener(view -> {
            // describe what live mode is ...
            Utils.showMessageDialog(MainActivity.this, getString(R.string.label_Live_mode),
                    getString(Utils.getCurrentDevice().isInLiveLocationMode() ? R.string.label_Live_mode_description_disable : R.string.label_Live_mode_description_enable),
                    getString(Utils.getCurrentDevice().isInLiveLocationMode() ? R.string.button_Disable : R.string.button_Continue), getString(R.string.button_Cancel),
                    () -> {     // Send the command to start (or stop!) the Live mode
                        MyKiGenericAPI.sendDevCmdToDevice( Utils.getCurrentDeviceID(), Utils.getCurrentDevice().isInLiveLocationMode() ? Utils.getCurrentDevice().getDevCmdStopLiveMode() : Utils.getCurrentDevice().getDevCmdStartLiveMode(), "", null, response -> {
                            // The button is marked with the negation of isInLiveLocationMode() as
                            // read when the response arrives.
                            markMapButtonAsSelected(R.id.mapButtonLocation_liveMode, !Utils.getCurrentDevice().isInLiveLocationMode());
                        }, null);
                    }, null);

        });
        // 2. safe zone list
        RecyclerView safeZoneList = findViewById(R.id.safeZoneList);
        // The safe zone list uses a GenericListAdapter set to SAFE_ZONE_LIST mode.
        this.safeZoneAdapter = new GenericListAdapter(this);
        this.safeZoneAdapter.setAdapterType( GenericListAdapter.AdapterType.SAFE_ZONE_LIST );
        safeZoneList.setAdapter( this.safeZoneAdapter );
        this.safeZoneSaveButton = findViewById(R.id.btnNewSafeZone);

        // Map settings are checked before the sign-in state is decided.
        checkMapSettings();

        // A notification tapped while the app was closed started it: its device and page wait for
        // the device list.
        processIntent(getIntent());

        // Did the user check REMEMBER ME when signing-in / registering?
        if( Preferences.getBoolean(this, "rememberMe", false) ) {
            // Get user settings
            if( Utils.hasAccessToken() )
                checkUserSettings();
            else
                setIntroLayout();
        }
        else {
            // Wipe access token
            if ( Utils.hasAccessToken() )
                Utils.logOut();     // Remove the access token
            // Without remember-me, any stored access token is removed through Utils.logOut before
            // the intro layout is shown, so a new start without it begins signed out.
            setIntroLayout();
        }

        Utils.logData("MainActivity ready!!");

        // Show the header
        Utils.animateElement( mainHeader, R.anim.fade_in_fake);

        // Overlays are hidden at the end of setup even though home is selected, because the
        // initial selection did not pass through the navigation listener's home case, which is
        // what shows them.
        hideMapOverlays();

        // Marks the activity as running only after every setup step above has completed.
        isRunning = true;

    } // End of onCreate()

    /*
     * Runs the app's main home screen: the map, the bottom navigation, the safe-zone list and editor,
     * the chat fragment and the periodic reload of the selected device. Child screens report back
     * through onActivityResult, and notification intents reach processIntent from onCreate and onNewIntent.
     * Most of these paths end in checkUserSettings, which loads the user's settings and then either
     * selects a device through deviceSelected or shows the no-devices state. Static one-shot flags set
     * elsewhere are consumed in onResume. refreshDevice is posted on mHandler by
     * queueNextDeviceRefresh and removed in onPause.
     */

    /**
     * Stores the map once it is ready and attaches the camera-move listener used while a safe zone
     * is being edited.
     */
    public void mapLoaded(GoogleMap googleMap) {
        daMap = googleMap;

        // setPadding takes pixels, so this insets the map's controls and camera target by 50 px on
        // every side regardless of screen density.
        daMap.setPadding(50, 50, 50, 50);

        // While a safe zone is being edited, its circle and stored center follow the camera
        // target. The user pans the map under a fixed center point, and that point becomes the new
        // zone center.
        daMap.setOnCameraMoveListener(() -> {
            if (null == currentlyEditedSafeZone) {
                return;
            }

            if (null != safeZoneCircle) {
                safeZoneCircle.setCenter(daMap.getCameraPosition().target);
            }

            if (null != currentlyEditedSafeZone) {
                currentlyEditedSafeZone.setCenter(daMap.getCameraPosition().target.latitude, daMap.getCameraPosition().target.longitude);
            }
        });

        Utils.logData("M A P   L O A D E D ! ! !");

    }

    /**
     * Resizes each bottom navigation icon so the selected position stands out.
     */
    private void updateBottomNavigationMenuIcons() {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);

        for (int i = 0; i < menuView.getChildCount(); i++) {
            boolean isSelected = i == bottomNavigationSelectedItemPosition;
            // applyDimension converts dp to pixels. At a density of 2.0, 32dp becomes 64 px and
            // 24dp becomes 48 px.
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            View iconView = menuView.getChildAt(i).findViewById(R.id.icon);
            if (null == iconView) {
                // Falls back to the Material library's item icon id when the item has no view with
                // R.id.icon. Items with neither id are left unchanged.
                iconView = menuView.getChildAt(i).findViewById(com.google.android.material.R.id.navigation_bar_item_icon_view);
            }
            if (null != iconView) {
                ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
                layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isSelected ? 32 : 24, displayMetrics);
                layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isSelected ? 32 : 24, displayMetrics);
                iconView.setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    public void settingsItemToggled(GenericListItem thisItem, GenericListAdapter settingsAdapter) {
        Utils.logData("Item toggled: " + thisItem);
        switch (settingsAdapter.getAdapterType()) {
            case SAFE_ZONE_LIST:
                switch (thisItem.getIntent().getAction()) {
                    case "actionSetSafeZoneEnabled":
                        SafeZone thisSafeZone = Utils.getCurrentDevice().getSafeZone(thisItem.getId());
                        thisSafeZone.setEnabled(thisItem.isOn());

                        MyKiGenericAPI.setSafeZoneEnabled(Utils.getCurrentDeviceID(), thisSafeZone.getId(), thisItem.isOn(), response -> {
                            Utils.logData("SafeZone " + thisSafeZone.getName() + " " + (thisItem.isOn() ? "enabled" : "disabled"));
                            Utils.getCurrentDevice().setSafeZone(thisItem.getId(), thisSafeZone);
                            drawSafeZoneCircles(false, 128);
                            addDeviceMarker(Utils.getCurrentDevice(), "", false);
                        }, () -> {
                            // Failure callback: undoes the switch change on screen so the list
                            // matches the unchanged server state.
                            thisItem.setOn(!thisItem.isOn());
                            settingsAdapter.notifyItemChanged(thisItem.getAdapterPosition());
                        });
                        break;
                    case "actionHideDeviceFromSeeAll":
                        // Passes !isOn, so the device is hidden from "see all" when the switch is
                        // off.
                        Preferences.hideDeviceFromSeeAll(this, thisItem.getSubtitle(), !thisItem.isOn());
                        break;
                }
                break;
        }
    }

    @Override
    public void settingsItemActivated(GenericListItem thisItem, GenericListAdapter settingsAdapter) {
        Utils.logData("Item activated: " + thisItem);
        switch (settingsAdapter.getAdapterType()) {
            case SAFE_ZONE_LIST:
                switch (thisItem.getIntent().getAction()) {
                    case "actionSetSafeZoneEnabled":
                        editThisSafeZone(thisItem.getId());
                        break;
                    case "actionHideDeviceFromSeeAll":
                        thisItem.setOn(!thisItem.isOn());
                        settingsAdapter.notifyItemChanged(thisItem.getAdapterPosition());
                        settingsItemToggled(thisItem, settingsAdapter);
                        break;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Utils.logData("onBackPressed()");

        if (mChatFragment.canGoBack()) {
            // the back button was handled by the ChatFragment and shouldn't propagate up
            Utils.logData("ChatFragment consumed the back button");
        } else if (currentNavigationItem != Constants.homePages.HOME) {
            bottomNavigationView.setSelectedItemId(R.id.mmHome);
        } else if (rCalendarHolder.getVisibility() == View.VISIBLE) {
            toggleCalendar(null);
        } else if (findViewById(R.id.safeZoneListHolder).getVisibility() == View.VISIBLE) {
            hideSafeZoneList();
        } else if (safeZoneEditorHolder.getVisibility() == View.VISIBLE || currentlyEditedSafeZone != null) {
            closeSafeZoneEditor(true);
        } else if (null != bottomSheetBehavior && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (bHistorySpeed1.getVisibility() == View.VISIBLE) {
            hideHistorySpeedButtons();
        } else if (fullCalendarShown) {
            showFullCalendar(null);
        } else if (null != topButtonsAdapter && topButtonsAdapter.getSelectedType() != Constants.topButtonTypes.LOCATION) {
            topButtonsAdapter.setSelectedType(Constants.topButtonTypes.LOCATION);
            topButtonPressed(Constants.topButtonTypes.LOCATION, topButtonsAdapter.getSelectedType());
        } else {
            // A second press while the toast's window is still open finishes the activity. The
            // first press only arms backPressedOnce.
            if (backPressedOnce) {
                finish();
                overridePendingTransition(R.anim.slide_in_from_top_full, R.anim.slide_out_to_bottom);
                super.onBackPressed();
                return;
            }

            this.backPressedOnce = true;
            Toast toast = Toast.makeText(getApplicationContext(), R.string.label_Press_back_again_to_exit, Toast.LENGTH_SHORT);
            // From API R the toast reports when it hides, which resets the flag. Older versions
            // use a fixed 3000 ms delay instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                toast.addCallback(new Toast.Callback() {
                    @Override
                    public void onToastHidden() {
                        backPressedOnce = false;
                        super.onToastHidden();
                    }
                });
            } else {
                mHandler.postDelayed(() -> backPressedOnce = false, 3000);
            }
            toast.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent requestIntent) {
        Utils.logData("!!!onActivityResult( requestCode " + requestCode + ", resultCode " + resultCode + ", requestIntent " + requestIntent + " )");
        Utils.logIntentExtras(requestIntent, "!!!MainActivity::onActivityResult");
        switch (requestCode) {
            case 7790:
                switch (resultCode) {
                    // For 7790, result 16670 marks justLoggedIn and reloads the settings. 16690
                    // shows a dialog whose OK button runs checkUserSettings. Any other result ends
                    // the activity through endMe.
                    case 16670:
                        justLoggedIn = true;

                        checkUserSettings();
                        break;
                    case 16690:
                        Utils.hideLoading();
                        Utils.showMessageDialog(this, getString(R.string.button_Register), getString(R.string.label_Registration_successful_), getString(R.string.button_OK), "", this::checkUserSettings, null);
                        break;
                    default:
                        endMe();
                        break;
                }
                break;
            case 7800:
                // For 7800, only 16670 continues. Any other result finishes the activity.
                if (16670 == resultCode) {
                    checkUserSettings();
                } else {
                    finish();
                }
                break;
            case 7838:
                deviceSelected(Utils.getCurrentDeviceID());
                break;
            case 7830:
                switch (resultCode) {
                    case 16700:
                        // Nulls the map reference before recreate() so nothing draws on the old
                        // map during the rebuild.
                        daMap = null;
                        goHome();
                        recreate();
                        break;
                    case 16710:
                        // 16710 resets the screen to its empty state and reopens the intro screen
                        // through setIntroLayout. That screen reports back under request code
                        // 7790, so the flow restarts from the top.
                        if (daMap != null) {
                            daMap.clear();
                        }
                        ivDeviceChevron.setVisibility(View.GONE);
                        ivDeviceIcon.setVisibility(View.GONE);
                        topButtonsAdapter.setSelectedType(Constants.topButtonTypes.LOCATION);
                        tvDeviceName.setText(R.string.label_Loading_your_devices_);
                        mChatFragment.clearChat();
                        ChatFragment.chatLoaded = false;
                        showAppropriateMapButtons();
                        checkMapSettings();
                        setIntroLayout();
                        justStarted = true;
                        hideMapOverlays();
                        break;
                    case 16650:
                        deviceSelected(Utils.getCurrentDeviceID());
                        return;
                    default:
                        // The bottom navigation is shown again only when a current device id is
                        // set.
                        if (Utils.getCurrentDeviceID().length() > 0) {
                            Utils.showElementWithAnimation(bottomNavigationView, R.anim.slide_in_from_bottom, true);
                        }
                        Utils.hideLoading();
                        hideSplash();
                        break;
                }
                break;
            case 7837:
                switch (resultCode) {
                    case 16650:
                        Utils.logData("!!!Device was deleted!!! New deviceID: " + Utils.getCurrentDeviceID());
                        checkUserSettings();
                        break;
                    case 16660:
                        deviceSelected(Utils.getCurrentDeviceID());
                        return;
                }
                break;
            case 7835:
                // 7835 and 7833 refresh the drawer's status icons from the current device's
                // updated state.
                drawerDnd.setImageResource(Utils.getCurrentDevice().isDndEnabled() ? R.drawable.drawer_dnd_on : R.drawable.drawer_dnd_off);
                break;
            case 7833:
                drawerAudioProfile.setImageResource(Utils.getCurrentDevice().getAudioProfileIconForStatusBar());
                break;
        }
        super.onActivityResult(requestCode, resultCode, requestIntent);
    }

    @Override
    protected void onDestroy() {
        Utils.logData("!!!onDestroy()");
        mHandler.removeCallbacksAndMessages(null);
        daMap = null;
        isRunning = false;
        // Logs the user out when the activity is destroyed, unless "rememberMe" is set or no
        // access token exists.
        if (!Preferences.getBoolean(this, "rememberMe", false) && Utils.hasAccessToken()) {
            Utils.logOut();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stops the device refresh and unregisters the receiver that onResume registers. These two
        // calls must stay paired with onResume, or the receiver would be registered twice or
        // unregistered when not registered.
        Utils.logData("!!!onPause();");
        isPaused = true;
        stopRefreshingDevice();
        unregisterReceiver(mainActivityCommandReceiver);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent thisIntent) {
        Utils.logData("!!!onNewIntent!: " + thisIntent);
        if (!processIntent(thisIntent)) {
            super.onNewIntent(thisIntent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        final boolean wasPaused = isPaused;
        isPaused = false;

        Utils.logData("!!!onResume(); wasPaused: " + wasPaused + ", reloadUserSettings: " + reloadUserSettingsOnResume);
        Utils.logIntentExtras(getIntent(), "MainActivity::onResume()");

        // Utils and MyKiGenericAPI are re-initialised on every resume before any call below uses
        // them.
        Utils.init(this);
        MyKiGenericAPI.init(this);

        if (null != dialogChooseDevice && dialogChooseDevice.isShowing()) {
            dialogChooseDevice.dismiss();
        }

        GenericMyKiDevice curDev = Utils.getCurrentDevice();

        // A dummy device means no real device is selected yet, so the name and map overlays are
        // left as they are.
        if (!curDev.isDummy()) {
            tvDeviceName.setText(curDev.getName());
            showMapOverlays();
        }


        // Listens for the "HUP" and "cmdMainActivity" actions only while the activity is resumed;
        // onPause unregisters the receiver.
        IntentFilter intentFilters = new IntentFilter("HUP");
        intentFilters.addAction("cmdMainActivity");

        registerReceiver(mainActivityCommandReceiver, intentFilters);

        if (bottomNavigationView.getSelectedItemId() == R.id.mmHome && Utils.getCurrentDeviceID().length() > 0) {
            updateRecentPhotos();
            // The screen is kept on only on the home tab with LOCATION selected; onPause always
            // clears the flag.
            if (topButtonsAdapter.getSelectedType() == Constants.topButtonTypes.LOCATION) {
                // keep the screen on only while the location is shown
                Utils.logData("Keeping screen ON");
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        // At most one of these one-shot flags is handled per resume, in this order. The first two
        // return early, which also skips the setup-dialog check below.
        if (reloadUserSettingsOnResume) {
            reloadUserSettingsOnResume = false;
            checkUserSettings();
            return;
        } else if (deviceListChanged) {
            Utils.logData("!!!!!!The device list has changed!!!");
            deviceListChanged = false;
            if (Utils.getCurrentDeviceID().length() > 0) {
                deviceSelected(Utils.getCurrentDeviceID());
            }
            return;
        } else if (goToSafeZonesOnResume) {
            goToSafeZonesOnResume = false;
            topButtonsAdapter.setSelectedType(Constants.topButtonTypes.SAFE_ZONES);
            processTopButtonChanged();
        } else if (wasPaused) {
            getSelectedDeviceInfo(false);
        }

        // A setup dialog still open on resume is replaced by the setup guide for the current
        // device.
        if (null != setupCompletionDialog && setupCompletionDialog.isShowing()) {
            setupCompletionDialog.dismiss();
            showSetupGuide(Utils.getCurrentDeviceID());
        }
    }

    /**
     * Selects the device only when the file exists and is non-empty. Nothing happens otherwise.
     */
    private void deviceSelectedWhenFileReady(GenericMyKiDevice thisDevice, File adFile) {
        if (adFile.exists() && adFile.length() > 0) {
            deviceSelected(thisDevice.getId());
        }
    }

    private void updateRecentPhotos() {
        // Builds a new adapter on each call, so the list always reflects the current user's
        // photos.
        RecentPhotosAdapter recentPhotosAdapter = new RecentPhotosAdapter(this, getRecentPhotosForUsername());
        recentPhotos.setAdapter(recentPhotosAdapter);
    }

    /**
     * Returns true only for a chat notification whose device is already loaded, and for
     * make_friend. Privilege notifications reload the settings and return false. Other
     * notification types fall through and select the notification's device, or keep it for the
     * start to select when it is not loaded yet. Intents without "intentType" are ignored.
     */
    private boolean processIntent(@Nullable Intent thisIntent) {
        if (null != thisIntent && null != thisIntent.getExtras() && thisIntent.hasExtra("intentType")) {
            Utils.logData("!!!Processing intent " + thisIntent);
            Utils.logIntentExtras(thisIntent, "!!!processIntent");
            switch (thisIntent.getStringExtra("intentType")) {
                case "iTypeNotification":
                    Utils.logData("!!!Intent came from a notification!");
                    String deviceId = thisIntent.getStringExtra("deviceID");
                    GenericMyKiDevice currentDevice = Utils.getDevice(deviceId);

                    switch (thisIntent.getStringExtra("type")) {
                        case "chat":
                            ChatFragment.chatLoaded = false;

                            Utils.logData("!!!Notification deviceID: " + deviceId);

                            // When the device is not loaded yet, the chat page is deferred through
                            // moveToNavigationPageWhenReady. The break then falls through to the
                            // device switch below.
                            if (currentDevice.isDummy()) {
                                Utils.logData("Notification device " + deviceId + " is not here yet");
                                moveToNavigationPageWhenReady = R.id.mmChat;
                            } else {
                                Utils.logData("!!!Notification device: " + currentDevice);
                                bottomNavigationView.setSelectedItemId(R.id.mmChat);
                                if (!deviceId.equals(Utils.getCurrentDeviceID())) {
                                    deviceSelected(deviceId);
                                }
                                return true;
                            }
                            break;
                        case "make_friend":
                            startActivity(new Intent(this, DeviceSettingsActivity.class).putExtra("cmdShowSpecificSetting", "actionShowDeviceContacts").putExtra("deviceID", deviceId));
                            return true;
                        case "privilegesRequest":
                        case "privilegesGranted":
                        case "privilegesModified":
                        case "privilegesRevoked":
                        case "privilegesDenied":
                            checkUserSettings();
                            return false;
                    }

                    // Sets the notification's device as current before selecting it, so a later
                    // deviceSelected call sees the new id. A device not here yet (the tap started
                    // the app) becomes the last selected one, which the start selects when its
                    // device list arrives.
                    if (currentDevice.isDummy()) {
                        Preferences.put(getApplicationContext(), "lastSelectedDevice", deviceId);
                    } else if (!Utils.getCurrentDeviceID().equals(deviceId)) {
                        Utils.setCurrentDeviceID(deviceId);
                        deviceSelected(deviceId);
                    }
                    Utils.showElementWithAnimation(bottomNavigationView, R.anim.slide_in_from_bottom, true);
                    break;
            }
        }
        return false;
    }

    private void setIntroLayout() {
        // The intro screen reports back under request code 7790, which onActivityResult handles.
        startThisActivityForResult(new Intent(this, LogInOrRegisterActivity.class).setAction("actionShowInitialStartupScreen"), 7790);
    }

    private void checkMapSettings() {
        // Both map toggles start off when their preferences are missing.
        historyIsMagnetised = Preferences.getBoolean(getApplicationContext(), "historyMagnetised", false);
        markMapButtonAsSelected((ImageView) findViewById(R.id.mapButtonHistory_magnet), historyIsMagnetised);
        mapHasSatelliteView = Preferences.getBoolean(getApplicationContext(), "mapSatellite", false);
        markMapButtonAsSelected((ImageView) findViewById(R.id.mapButtonLocation_mapType), mapHasSatelliteView);
    }

    /**
     * Fetches the user's settings and sets the request timeout from them. A language different
     * from the stored one makes the activity restart in that language. Otherwise the last selected
     * or first device is chosen, or the no-devices state is shown. On failure the user is logged
     * out and the intro screen is shown.
     */
    public void checkUserSettings() {
        MyKiGenericAPI.getUserSettings(receivedUserSettings -> {
            MainActivity.this.currentUserSettings = receivedUserSettings;

            Utils.logData("User Settings: " + receivedUserSettings);
            // Uses 32000 when the settings have no "tokenStoreTimeout".
            volleyRequestTimeout = receivedUserSettings.optInt("tokenStoreTimeout", 32000);
            Utils.logData("VOLLEY REQUEST TIMEOUT SET TO " + volleyRequestTimeout + "!!");

            Utils.showElementWithAnimation(mViewPager, R.anim.fade_in, true);

            // The stored language defaults to "en". If the server says "de" and nothing is stored,
            // the app switches to "de" and recreates. The return defers the rest of the work to
            // the next pass through checkUserSettings.
            if (receivedUserSettings.has("lang")
                    && !receivedUserSettings.optString("lang").equals(Preferences.getString(MainActivity.this, "appLanguage", "en"))) {
                Utils.showLoading(MainActivity.this);
                final String
                        newLanguage = receivedUserSettings.optString("lang", "en");
                Preferences.put(MainActivity.this, "appLanguage", newLanguage);
                Utils.logData("!!!Different language (" + newLanguage + ") found in user settings...");
                Lingver.getInstance().setLocale(getApplicationContext(), new Locale(newLanguage));
                Utils.hideLoading();
                recreate();
                return;
            }

            if (Utils.getDeviceCount() > 0) {
                Utils.logData("User has " + Utils.getDeviceCount() + " device(s)");
                // Prefers the "lastSelectedDevice" preference and falls back to the first device's
                // id.
                deviceSelected(Preferences.getString(MainActivity.this, "lastSelectedDevice", Utils.getFirstDeviceID()));
                checkPrivilegeRequests();
            } else {
                tvDeviceName.setText(R.string.label_You_have_no_devices);
                findViewById(R.id.noPermissions).setVisibility(View.GONE);
                findViewById(R.id.ivSharedWithMe).setVisibility(View.GONE);
                showMapOverlays();
                hideSplash();

                // tcAndPPLoaded ensures startOnLogin runs at most once per activity instance, even
                // if the settings are reloaded.
                if (!tcAndPPLoaded) {
                    tcAndPPLoaded = true;
                    tcAndPP.startOnLogin(this, Utils.getUserName(), Locale.getDefault().getLanguage());
                }

                showNoDevicesDialog();
            }
            FCMMessagingService.getToken_2(MainActivity.this);
        }, () -> {
            Utils.logOut();
            setIntroLayout();
        });
    }

    private void stopRefreshingDevice() {
        // Any exception from removeCallbacks is swallowed, so calling this is harmless even when
        // nothing is queued.
        try {
            mHandler.removeCallbacks(refreshDevice);
        } catch (Exception ignored) {
        }
    }

    private void queueNextDeviceRefresh() {
        queueNextDeviceRefresh(10000L);
    }

    /**
     * Removing before posting keeps at most one refresh pending. Calling it twice with the default
     * 10000 ms leaves a single refresh 10 s after the second call.
     */
    private void queueNextDeviceRefresh(long nextRefreshDelay) {
        try {
            mHandler.removeCallbacks(refreshDevice);
        } catch (Exception ignored) {
        }
        mHandler.postDelayed(refreshDevice, nextRefreshDelay);
        Utils.logData("Next device refresh queued for " + nextRefreshDelay + "ms later");
    }


    private void getSelectedDeviceInfo() {
        getSelectedDeviceInfo(false);
    }

	/*
	 * Drives the home screen for the currently selected device. Choosing a device loads its
	 * privileges, then its settings, phone book and event dates in a chain. It then goes through
	 * processTopButtonChanged into getSelectedDeviceInfo, which fetches data for the active bottom
	 * navigation page and top button. The current device ID lives in Utils, the chosen top button in
	 * topButtonsAdapter and the page in currentNavigationItem, and every fetch branch reads all three.
	 * In location mode the status callbacks call queueNextDeviceRefresh, so stopRefreshingDevice runs
	 * before each new fetch and while the device selector is open.
	 */

	/**
	 * Fetches data for the current device according to the page and top button, then updates the
	 * page through setInformationForPage. Pass showLoading as true to show the loading indicator
	 * first.
	 */
	private void getSelectedDeviceInfo(final boolean showLoading) {
		// With no device selected it clears the map and splash and returns before stopping any
		// refresh.
		if (Utils.getCurrentDeviceID().length() == 0) {
			Utils.logData("No device selected for getSelectedDeviceInfo()!!!!!!!!!!!!!!!");
			if (daMap != null) {
				daMap.clear();
			}
			hideSplash();
			return;
		}

		// This runs before the pause check, so even a paused call cancels the refresh cycle.
		stopRefreshingDevice();

		if (isPaused) {
			Utils.logData("!!!Oops! We are paused!! What the...");
			return;
		}

		if (showLoading) {
			Utils.showLoading(this);
		}

		if (!Utils.hasAccessToken()) {
			return;
		}

		Utils.logData("Downloading device info for " + Utils.getCurrentDeviceID());

		// This is the shared completion for the HOME fetches, and it ignores the response body. It
		// queues another refresh only for HOME with LOCATION selected, after terms and policies
		// have loaded, so the history and all-devices views update only once.
		final Response.Listener<JSONObject> handleFavoritePlaces = response -> {
			mChatFragment.checkDeviceOnline(false);

			setInformationForPage();

			if (currentNavigationItem == Constants.homePages.HOME && topButtonsAdapter.getSelectedType() == topButtonTypes.LOCATION && tcAndPPLoaded) {
			    queueNextDeviceRefresh();
            }
		};

		// The screen-on flag is always cleared first and added back only for a trackable device on
		// LOCATION, so every other view lets the screen sleep.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		switch (currentNavigationItem) {
			case HOME: {
				if (Utils.getCurrentDevice().canBeTrackedByMe()) {
					if (topButtonsAdapter.getSelectedType() == topButtonTypes.LOCATION) {
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}

					switch (topButtonsAdapter.getSelectedType()) {
                        case HISTORY:
                            // Requests history for the local midnight of the day selected in the
                            // week calendar.
                            MyKiGenericAPI.getDeviceLocationHistory(Utils.getCurrentDeviceID(), getBottomCalendarDate(), handleFavoritePlaces, null);
                            break;
                        case ALL_DEVICES:
                            // The counter is reset so leftover counts from an earlier run do not
                            // carry over.
                            allDevicesDownloading = 0;

                            List<String> hiddenDevices = Preferences.getDevicesHiddenFromSeeAll(this);

                            for (GenericMyKiDevice d: Utils.getDevicesAsArray()) {
                                // Hidden devices are neither requested nor counted.
                                if (hiddenDevices.contains(d.getId())) {
                                    Utils.logData("Device " + d.getId() + " hidden from See All!");
                                    continue;
                                }

                                allDevicesDownloading++;
                                Utils.logData("Getting status for device " + d.toJSONObject());
                                MyKiGenericAPI.getDeviceStatus(d.getId(), responseForThisDevice -> {
                                    allDevicesDownloading--;
                                    Utils.logData("Device " + d.getId() + "'s status: " + responseForThisDevice);
                                    Utils.logData("Device(s) remaining to download: " + allDevicesDownloading);
                                    if (allDevicesDownloading <= 0) {
                                        handleFavoritePlaces.onResponse(null);
                                    }
                                }, () -> {
                                    allDevicesDownloading--;
                                    Utils.logData("Device status failed to download for device: " + d.getId());
                                    Utils.logData("Device(s) remaining to download: " + allDevicesDownloading);
                                    if (allDevicesDownloading <= 0) {
                                        handleFavoritePlaces.onResponse(null);
                                    }
                                });
                            }

                            Utils.logData(allDevicesDownloading + " device(s) queued for downloading...");

                            // When every device is hidden or none exist, no request is made. The
                            // page is then set directly, with no online check and no queued
                            // refresh.
                            if (allDevicesDownloading <= 0) {
                                setInformationForPage();
                            }
                            break;
                        case LOCATION:
                        case SAFE_ZONES:
                            // The failure callback is queueNextDeviceRefresh, so polling goes on
                            // after a failed status request. Success goes through
                            // handleFavoritePlaces and its conditions.
                            MyKiGenericAPI.getDeviceStatus(Utils.getCurrentDeviceID(), handleFavoritePlaces, this::queueNextDeviceRefresh);
                            break;
                        default:
                            // Other top buttons need no fetch; the page is refreshed from the data
                            // already held.
                            Utils.hideLoading();
                            setInformationForPage();
                            break;
                    }
				} else {
					Utils.logData("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! This user can NOT track this device!!");
					Utils.hideLoading();

					setInformationForPage();
				}

				break;
			}
			case CHAT: {
				if (Utils.getCurrentDevice().canChatWithMe()) {

					findViewById(R.id.noPermissions).setVisibility(View.GONE);

					// When the chat fragment is not running, it is flagged to refresh on resume;
					// otherwise a broadcast asks it to refresh now.
					if (!ChatFragment.isRunning) {
						ChatFragment.refreshOnResume = true;
						break;
					}

					Utils.sendBroadcastCommand(this, "cmdEventLogFragment", "cmdRefreshWhateverYouNeedToRefresh");
				} else {
					findViewById(R.id.noPermissions).setVisibility(View.VISIBLE);

					Utils.logData("!!!!!!!!!! This user can not chat with this device!!");
				}
				break;
			}
			case ACTIVITY: {
				if (Utils.getCurrentDevice().canBeTrackedByMe()) {
					findViewById(R.id.noPermissions).setVisibility(View.GONE);

					// Mirrors the chat case: an uninitialised fitness fragment is flagged to
					// refresh on resume instead of loading now.
					if (FitnessFragment.initialised) {
						if (deviceImageChanged) {
							mFitnessFragment.resetCalendar();

							deviceImageChanged = false;
						}

						mFitnessFragment.loadActivityData();
					} else {
						Utils.logData("!!!Activity fragment is NOT RUNNING!!!!!");
						FitnessFragment.refreshOnResume = true;
					}
				} else {
					Utils.logData("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! This user can NOT track this device!!");
					findViewById(R.id.noPermissions).setVisibility(View.VISIBLE);
				}

				break;
			}
			default:
				break;
		}
	}

	/**
	 * Shows "---" only when there is no icon and the text is empty. (0, "") gives "---", while (0,
	 * "5 km/h") shows the text.
	 */
	public void showBottomSheetStatusIconAndText(int resourceId, String text) {
		bSpeedIcon_HIDDEN.setImageResource(resourceId);
		bSpeedText_HIDDEN.setText(resourceId <= 0 && text.length() == 0 ? "---" : text);
	}

	/**
	 * Returns the start of the selected day in the default time zone, using today when nothing is
	 * selected. CalendarDay months run from 1 to 12 and Calendar.MONTH from 0 to 11, so March (3)
	 * becomes index 2.
	 */
	public long getBottomCalendarDate() {
		CalendarDay cDay = rCalendarWeek.getSelectedDate();
		if (cDay == null) {
			cDay = CalendarDay.today();
		}

		Calendar actDate = Calendar.getInstance();

		actDate.set(Calendar.YEAR, cDay.getYear());
		actDate.set(Calendar.MONTH, cDay.getMonth() - 1);
		actDate.set(Calendar.DAY_OF_MONTH, cDay.getDay());
		// Zeroing the time fields makes the result midnight rather than the current time of day on
		// that date.
		actDate.set(Calendar.HOUR_OF_DAY, 0);
		actDate.set(Calendar.MINUTE, 0);
		actDate.set(Calendar.SECOND, 0);
		actDate.set(Calendar.MILLISECOND, 0);

		return actDate.getTimeInMillis();
	}

	/**
	 * Inflates the marker and name placeholder layouts with no parent and keeps references to
	 * their child views.
	 */
	private void initCustomMarker() {
		// init custom marker
		rlCustomMarker = (RelativeLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_marker, null).findViewById(R.id.custom_marker);
		// These child references let marker content be changed without further lookups.
		ivMarkerForeground = rlCustomMarker.findViewById(R.id.marker_foreground);
		ivMarkerMask = rlCustomMarker.findViewById(R.id.marker_mask);
		ivMarkerLocationType = rlCustomMarker.findViewById(R.id.iv_signal);
		tvMarkerText = rlCustomMarker.findViewById(R.id.marker_title);

		// name placeholders
		clNamePlaceHolder = (ConstraintLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.device_name_placeholder, null).findViewById(R.id.name_placeholder_holder);
		// deviceSelected sets the initials here before rendering the holder into a bitmap.
		tvNamePlaceholder = clNamePlaceHolder.findViewById(R.id.name_placeholder);
	}

	/**
	 * Inflates the history marker layout once, with no parent, and keeps it for reuse.
	 */
	private void initCustomMarkerHistory() {
		// init custom marker
		customMarkerHistory = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_marker_history, null);
	}

	/**
	 * Handles a top-button tap. Leaving SAFE_ZONES clears the last current-location info before
	 * the shared change handling runs.
	 */
	public void topButtonPressed(topButtonTypes buttonType, final topButtonTypes previousButtonType) {
		Utils.logData("Top button clicked at " + buttonType + ". Was at " + previousButtonType);

		mapHasToRelocateToMarker = true;

		Utils.showLoading(this);

		if (previousButtonType == topButtonTypes.SAFE_ZONES) {
			clearLastCurrentLocationInfo();
		}

		processTopButtonChanged();
	}

	// updates the map UI for the currently selected top button and reloads the device info
	private void processTopButtonChanged() {
		// Scrolls the button strip so the selected button is visible.
		topButtons.scrollToPosition(topButtonsAdapter.getSelectedTypePosition());

		historyAnimationCancelled = true;

		// see if the bottom sheet is opened
		if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
			// The bottom sheet is collapsed and both calendars are closed, so no panel from the
			// previous mode stays open.
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		}

		// close calendar
		if (fullCalendarShown) {
			showFullCalendar(null);
		}

		// see if the calendar is opened
		if (rCalendarHolder.getVisibility() == View.VISIBLE) {

			// close calendar
			toggleCalendar(null);
		}

		// show/hide device status
		switch (topButtonsAdapter.getSelectedType()) {
			// Only LOCATION shows the device status panel; all other modes fade it out.
			case LOCATION:
				Utils.showElementWithAnimation(rDeviceStatus, R.anim.fade_in, true);
				markMapButtonAsSelected((ImageView) findViewById(R.id.mapButtonHistory_calendar), false);
				break;
			default:
				Utils.hideElementWithAnimation(rDeviceStatus, R.anim.fade_out);
				break;
		}

		// While paused, the UI still resets but no fetch starts.
		if (!isPaused) {
			getSelectedDeviceInfo(false);
		}
	}

	/**
	 * For a trackable device the bottom sheet collapses and shows only on HOME and EVENT_LOG.
	 * Pages not listed leave its visibility unchanged, and an untrackable device always hides it.
	 */
	private void updateBottomSheetInformation() {
		if (Utils.getCurrentDevice().canBeTrackedByMe()) {
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

			switch (currentNavigationItem) {
				case HOME:
				case EVENT_LOG:
					Utils.showElementWithAnimation(rBottomSheet, R.anim.slide_in_from_bottom, true);
					break;
				case CHAT:
				case ACTIVITY:
				case CALL:
					Utils.hideElementWithAnimation(rBottomSheet, R.anim.slide_out_to_bottom);
					break;
			}
		} else {
			Utils.logData("!!! CANNOT TRACK, HIDING BOTTOM SHEET !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			Utils.hideElementWithAnimation(rBottomSheet, R.anim.slide_out_to_bottom);
		}
	}


	/**
	 * Makes a device current and loads its data. A dummy device makes the method try another ID or
	 * switch to a no-devices state.
	 */
	private void deviceSelected(final String deviceID) {
		Utils.logData("!!!deviceSelected( " + deviceID + " )", Log.DEBUG);

		GenericMyKiDevice device = Utils.getDevice(deviceID);
		ivHeaderDeviceShared.setVisibility(View.GONE);

		// Each device in the selection chain is looked up again by ID through Utils.
		if (!device.isDummy()) {

			// Load device permissions if not loaded
			if (!Utils.getDevice(deviceID).accountPrivilegesAreLoaded()) {
				Utils.logData("!!!Privileges not initialised for device " + deviceID + " ...");
				MyKiGenericAPI.getPrivilegesForDevice(deviceID, Utils.getUserName(), o -> deviceSelected(deviceID), null);
				return;
			}

			Utils.logData("!!!Selected device privileges: " + Utils.getDevice(deviceID).getAccountPrivileges());

			// save last selected device
			Preferences.put(getApplicationContext(), "lastSelectedDevice", deviceID);

			// This must come before the Utils.getCurrentDevice() calls below, which read the ID
			// set here.
			Utils.setCurrentDeviceID(deviceID);

			ivHeaderDeviceShared.setVisibility(Utils.getCurrentDevice().isOwnedByMe() ? View.GONE : View.VISIBLE);

			// The initials view is rendered to a bitmap and rounded with a radius of half its
			// width. A square view 120 px wide gets radius 60 and becomes a circle.
			tvNamePlaceholder.setText(Utils.getInitialsFromString(device.getName()));

			final Bitmap placeholder = Utils.createDrawableFromView(this, clNamePlaceHolder);
			deviceNamePlaceholder = Utils.getRoundedCornerBitmap(placeholder, placeholder.getWidth() / 2.0f);

			// The safe-zone editor and live-location buttons appear only when the user may modify
			// the device.
			mapButtonSafeZoneEditorOpener.setVisibility(Utils.getCurrentDevice().canBeModifiedByMe() ? View.VISIBLE : View.GONE);
			mapButtonStartLiveLocation.setVisibility(Utils.getCurrentDevice().canBeModifiedByMe() ? View.VISIBLE : View.GONE);

			// reset calendar highlights
			if (FitnessFragment.initialised) {
				mFitnessFragment.setUpCalendar();
			}

			// reset loaded chat data
			if (ChatFragment.initialised) {
				mChatFragment.clearChat();
			}

			// load cached chat conversation for this device
			if (ChatFragment.initialised) {
				mChatFragment.loadChatCache(null);
			}

			// this loads the settings and **sets the device name to the bottom bar**
			MyKiGenericAPI.getDeviceSettings(deviceID, responseToGetDeviceSettings -> MyKiGenericAPI.getDevicePhoneBook(deviceID, responseToGetDevicePhoneBook -> {
				// Each step starts only after the previous one succeeds. A settings failure goes
				// to deviceFailedToBeSelected, and a phone-book failure shows an error dialog.
				MyKiGenericAPI.getEventDates(deviceID, new JSONArray(), response -> {
					Utils.logData("Calendar dates loaded!");
					setCalendarDateRange();
				}, () -> {
					Utils.logData("Old server, apparently..");

					// The timestamp is treated as seconds: 86400 becomes 86,400,000 ms, and
					// dividing by ms per day gives epoch day 1. A value of 0 or less leaves the
					// minimum date unchanged.
					long registrationTimestamp = Utils.getCurrentDevice().getRegistrationTimestamp();
					if (registrationTimestamp > 0) {
						registrationTimestamp *= 1000L;

						Utils.logData("!!!Setting minimum eventDate to " + Utils.formatDate(registrationTimestamp));
						Utils.getCurrentDevice().setEventsMinDate(CalendarDay.from(LocalDate.ofEpochDay(registrationTimestamp / 24 / 60 / 60 / 1000)));
					}

					setCalendarDateRange();
				});

				checkUnreadChat();

				checkDrawOverOtherAppsPermission();

				Utils.logData("Device phoneBook: " + Utils.getCurrentDevice().getPhoneBook());

				int setupCompletion = device.setupCompletion();

				Utils.logData("!!!Device setupCompletion: " + setupCompletion + "%!!!");

				// The setup guide opens while setup is below 100%, unless the per-device
				// preference to hide it is set.
				if (setupCompletion < 100 && !Preferences.getBoolean(this, "hideDeviceSetupGuide_" + deviceID, false)) {
					showSetupGuide(deviceID);
				}

				// request online status
				mChatFragment.checkDeviceOnline();

				// prepare back to today for calendar
				rCalendarWeek.setCurrentDate(LocalDate.now());
				// The week calendar returns to today, so history requests for the new device start
				// from the current day.
				rCalendarWeek.setSelectedDate(LocalDate.now());

				// relocate to marker when you choose new device
				mapHasToRelocateToMarker = true;

				if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
					bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
				}

				tvDeviceName.setText(device.getName());
				ivDeviceChevron.setVisibility(View.VISIBLE);

				// A page requested before the device was ready is shown now, and then the request
				// is cleared.
				if (moveToNavigationPageWhenReady >= 0) {
					showMapOverlays();

					bottomNavigationView.setSelectedItemId(moveToNavigationPageWhenReady);
					moveToNavigationPageWhenReady = -1;
				}

				// This is the step that calls getSelectedDeviceInfo for the newly selected device.
				processTopButtonChanged();

				// The else branch also runs when only Google testing is true, and it resets the
				// skip flag in that case too.
				if (!Utils.isGoogleTesting() && !skipThisCheckForOTA) {
					// check for OTA update
					Utils.getCurrentDevice().checkForOTAUpdate(query -> {
						Utils.logData("OTA Version: " + query.optLong("version"));
						Utils.logData("DEV version: " + Utils.getCurrentDevice().getFirmwareVersion());

						// An update is offered when the firmware version is not empty and is
						// numerically lower than "version". optLong returns 0 when the key is
						// missing, so no update is offered then. Firmware "120" against version
						// 125 shows the dialog.
						boolean updateAvailable = Utils.getCurrentDevice().getFirmwareVersion().length() > 0 && Long.parseLong(Utils.getCurrentDevice().getFirmwareVersion()) < query.optLong("version") ;

						if (updateAvailable) {
							// Yes opens DeviceSettingsActivity with the OTA response passed as
							// "otaData".
							Utils.showMessageDialog(this,
									getString(R.string.label_Firmware_update_available),
									getString(R.string.label_Firmware_update_available_description),
									getString(R.string.button_Yes),
									getString(R.string.button_No),
									() -> startThisActivity(new Intent(MainActivity.this, DeviceSettingsActivity.class).setAction("actionShowDeviceSettings").putExtra("otaData", query.toString())),
									null,
									true
							);
						}
					});
				} else {
					Utils.logData("!!!SKIPPING THIS OTA CHECK!!");

					skipThisCheckForOTA = false;
				}

			}, () -> Utils.showMessageDialog(this, "Error", "Failed to load device " + deviceID + "'s phone book\nThis is a bug 2!", "OK", "", null, null), true), () -> deviceFailedToBeSelected(deviceID));

		} else {
			Utils.logData("!!!Device " + deviceID + " loading failed...");

			// check if we have another possibility
			for (String deviceID2 : Utils.getAllDeviceIDs()) {
				// The first other non-empty ID is tried, and the method returns so this pass does
				// nothing more.
				if (deviceID2.length() > 0 && !deviceID2.equals(deviceID)) {
					Utils.logData("!!!Trying " + deviceID2);
					deviceSelected(deviceID2);

					return;
				}
			}

			// no other devices to load... Set bottom information to "no devices"
			bottomNavigationView.setSelectedItemId(R.id.mmHome);
			// With no alternative left, the screen switches to the no-devices state.
			ivDeviceChevron.setVisibility(View.GONE);
			ivDeviceIcon.setVisibility(View.GONE);
			tvDeviceName.setText(R.string.label_You_have_no_devices);

			// clear any remaining data
			if (mChatFragment != null) {
				// The chat is cleared and marked unloaded, so no chat from a previous device stays
				// visible.
				mChatFragment.clearChat();
			}

			ChatFragment.chatLoaded = false;

			showAppropriateMapButtons();

			checkMapSettings();

			justStarted = true;

			// hide enything we've loaded on the map
			if (daMap != null) {
				// The map is cleared, its overlays are hidden, and the navigation bar and bottom
				// sheet disappear.
				daMap.clear();
			}

			hideMapOverlays();

			bottomNavigationView.setVisibility(View.GONE);
			rBottomSheet.setVisibility(View.GONE);

			Utils.hideLoading();
		}

		// Runs on every path that does not return early: after the settings chain has started, not
		// after it finishes.
		updateRecentPhotos();
	}

	/**
	 * The stored last selection is removed, so it is not restored on its own. checkUserSettings
	 * runs only once for each ID that fails in a row.
	 */
	private void deviceFailedToBeSelected(String deviceID) {
		// this one failed loading
		Utils.logData("!!!There was an error loading device " + Utils.getCurrentDeviceID() + ". Trying another one.");

		// remove the last selected device
		Preferences.deleteKey(getApplicationContext(), "lastSelectedDevice");

		// Passing the same ID twice in a row only logs a message.
		if (Objects.equals(lastErrorLoadingDeviceID, deviceID)) {
			Utils.logData("!!!Actually not...");
		} else {
			lastErrorLoadingDeviceID = deviceID;
			checkUserSettings();
		}
	}

	private void setCalendarDateRange() {
		// Applies the device's event date bounds to the week calendar and redraws its decorators.
		rCalendarWeek.state().edit()
				.setMaximumDate(Utils.getCurrentDevice().getEventsMaxDate())
				.setMinimumDate(Utils.getCurrentDevice().getEventsMinDate())
				.commit();
		rCalendarWeek.invalidateDecorators();

		// The fitness calendar is reset so it matches the new bounds.
		mFitnessFragment.resetCalendar();

		Utils.logData("Min/Max dates set: " + rCalendarWeek.getMinimumDate() + " / " + rCalendarWeek.getMaximumDate());

		// Loading is hidden here only when the Activity tab is selected.
		if (bottomNavigationView.getSelectedItemId() == R.id.mmActivity) {
			Utils.hideLoading();
		}
	}

	/**
	 * Shows the current device's audio profile icon in the status bar area.
	 */
	private void updateAudioStatusIcon() {
		rAudioProfile.setImageResource(Utils.getCurrentDevice().getAudioProfileIconForStatusBar(true));
	}

	/**
	 * Opens a device chooser at the top of the screen, first dismissing any open one. No dialog
	 * appears when there are no devices.
	 */
	private void showDeviceSelector() {
		// if there is a dialog opened, close it
		if (dialogChooseDevice != null && dialogChooseDevice.isShowing()) {
			dialogChooseDevice.dismiss();
		}

		// show dialog only if ever there are devices to choose from
		if (Utils.getDeviceCount() > 0) {
			// The start time feeds both timing logs, one after setup and one when the dialog is
			// shown.
			final long startDialogCreation = System.currentTimeMillis();

			dialogChooseDevice = new Dialog(this);

			//Set the screen content from a layout resource
			dialogChooseDevice.setContentView(R.layout.custom_dialog_device_selector);

			dialogChooseDevice.getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

			// The transparent window background lets the list's 15-unit rounded corners show.
			dialogChooseDevice.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			ListView lvDevices = dialogChooseDevice.findViewById(R.id.deviceSelector);
			// Item positions are mapped to Utils.getDevicesAsArray(), so the adapter must list
			// devices in that same order.
			DeviceListAdapter mDeviceListAdapter = new DeviceListAdapter(this, R.layout.popup_device_item).setBitmapList(deviceBitmapList);

			lvDevices.setAdapter(mDeviceListAdapter);

			Utils.roundThisView(lvDevices, 15.0f);

			lvDevices.setOnItemClickListener((parent, view, position, id) -> {
                // dismiss() does not trigger the cancel listener, so a pick goes through
                // deviceSelected and not through refreshDevice.
                dialogChooseDevice.dismiss();

                Utils.showLoading(MainActivity.this);

                deviceSelected(Utils.getDevicesAsArray().get(position).getId());
            });

			// Refreshing stops while the chooser is open. Cancelling it by back or an outside
			// touch restarts the refresh through refreshDevice.
			stopRefreshingDevice();

			dialogChooseDevice.setOnCancelListener(dialog -> refreshDevice.run());
			dialogChooseDevice.setCanceledOnTouchOutside(true);

			Utils.logData("!!!deviceListDialog processed in " + (System.currentTimeMillis() - startDialogCreation) + " ms");

			dialogChooseDevice.setOnShowListener(dialog -> Utils.logData("!!!deviceListDialog shown after " + (System.currentTimeMillis() - startDialogCreation) + " ms"));

			//Display the dialog!
			dialogChooseDevice.show();
		}
	}

    /*
     * Refreshes the main screen for the currently selected device and page, using
     * setInformationForPage as the single entry point each time the data or the selection changes. On
     * the home page it checks tracking permission first. It then fills the status bar, bottom sheet
     * and map for one of four modes: live location, location history, all devices, or safe zones.
     * Per-instance flags carry state between refreshes, such as whether the camera must recentre,
     * whether history should be filtered or left unmoved, and whether startup steps have already run.
     * The last steps of a pass hide the splash once, adjust the map buttons and start TCAndPP once.
     */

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
                                            // initial history animation starts all the same.
                                            Utils.logData("After showing history map's zoom is " + daMap.getCameraPosition().zoom);
                                        } catch (Exception e) {
                                        }
                                        startInitialLocationHistoryAnimation();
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

	/*
	 * Runs the main map screen: it shows pending access requests from the user's settings as dialogs,
	 * draws a device's safe zones as circles, replays location history on the map, and shows the
	 * button group for the selected top tab. Access requests go one at a time. checkPrivilegeRequests
	 * sets isCheckPrivilegeRequestsRunning and opens one dialog, and the server callbacks clear the
	 * flag and call it again for the next request. The history replay is a chain of
	 * animateLocationHistory calls posted on mHandler. The chain shares
	 * currentLocationHistoryPosition, animationFramePause, historyAnimationPaused,
	 * historyAnimationCancelled and historyCircles with the start, pause and reset methods.
	 */

	/**
	 * Asks the user which permissions to grant one requester on theDevice, then sends the choice
	 * to the server. The labels come from getPermissionLabels; the matching keys sent to the
	 * server come from getPermissionValues at the same indexes.
	 */
	private void showPrivilegeRequestDialog(GenericMyKiDevice theDevice, String requesterWid, String requesterName, String requesterTel, JSONObject image, Bitmap bitmap) {
		String[] optionsToChoose = theDevice.getPermissionLabels(getApplicationContext());
		// Every option starts checked, so pressing Allow without changes grants everything.
		boolean[] optionsChosen = new boolean[optionsToChoose.length];
		for (int i = 0; i < optionsToChoose.length; i++) {
			optionsChosen[i] = true;
		}

		Utils.showMultiItemSelectorDialog(
			this,
			getString(R.string.label_New_access_request),
			getString(R.string.label_New_access_request_details,
			          requesterName,
			          requesterWid,
			          theDevice.getName()),
			Utils.getRoundedCornerBitmap(bitmap, 0),
			optionsToChoose,
			optionsChosen,
			new ArrayList<>(),
			getString(R.string.button_Allow),
			getString(R.string.button_Deny_all),
			(chosenArray) -> {
				Utils.logData("!!!Permissions to allow to " + theDevice.getId() + ": " + Arrays.toString(chosenArray));

				JSONObject privilegesSettings = new JSONObject();
				// chosenArray[i] is stored under valuesToChoose[i]. If the two arrays differ in
				// length, the out-of-range put throws, is caught, and that entry is left out.
				String[] valuesToChoose = theDevice.getPermissionValues(getApplicationContext());
				boolean isChat_0 = false;
				for (int i = 0; i < chosenArray.length; i++) {
					try {
						privilegesSettings.put(valuesToChoose[i], chosenArray[i]);
						// Granting the "chat" key also adds the requester as a phone book contact
						// in the callback below.
						if ("chat".equals(valuesToChoose[i]) && chosenArray[i]) {
							isChat_0 = true;
						}
					}
					catch (Exception e) {}
				}
				// Copied into a final local so the server callback lambda can capture it.
				final boolean isChat = isChat_0;

				MyKiGenericAPI.setPrivilegesForDevice(theDevice.getId(),
				                                      requesterWid,
				                                      privilegesSettings,
				                                      serverResponseJSON_5 -> {
					                                      // With chat granted, the next request is only
					                                      // checked after the phone book contact is saved;
					                                      // otherwise it is checked as the toast shows.
					                                      if (isChat) {
						                                      // Create contact in the friends group
						                                      MyKiGenericContact contactData = new MyKiGenericContact()
																	.setName(requesterName)
																	.setUsername(requesterWid)
																	.setGroup(theDevice.getContactGroupFriends())
																	.setContactID(String.valueOf(System.currentTimeMillis() / 1000))
																	.setMsisdn(requesterTel)
																	.setIndex(1000);
						                                      if (image != null && image.has("url")) {
							                                      contactData.setImageUrl(image.optString("url"));
							                                      // The image time is the server's mtime when it is
							                                      // positive, else the current time in seconds.
							                                      if (image.has("mtime") && image.optLong("mtime") > 0) {
								                                      contactData.setImageTime(image.optLong("mtime"));
							                                      }
							                                      else {
								                                      contactData.setImageTime(System.currentTimeMillis() / 1000);
							                                      }
						                                      }
						
						                                      MyKiGenericAPI.setPhoneBookContact(theDevice.getId(),
						                                                                         contactData.getContactID(),
						                                                                         contactData.toJSON(),
						                                                                         serverResponseJSON_2 -> {
							                                                                         // Clearing the flag before calling
							                                                                         // checkPrivilegeRequests lets that call move on to
							                                                                         // the next queued request instead of returning
							                                                                         // early.
							                                                                         isCheckPrivilegeRequestsRunning = false;
							                                                                         checkPrivilegeRequests();
							                                                                         Toast.makeText(getApplicationContext(), getString(R.string.label_Permissons_granted, requesterName), Toast.LENGTH_SHORT)
									                                                                         .show();
						                                                                         },
						                                                                         () -> isCheckPrivilegeRequestsRunning = false);
					                                      }
					                                      else {
						                                      isCheckPrivilegeRequestsRunning = false;
						                                      checkPrivilegeRequests();
						                                      Toast.makeText(getApplicationContext(), getString(R.string.label_Permissons_granted, requesterName), Toast.LENGTH_SHORT)
								                                      .show();
					                                      }
					                                      // Runs after every successful allow response, in
					                                      // both branches. It acts on theDevice, the
					                                      // device the request was made for.
					                                      theDevice.addPrivilegedUser(1);
				                                      },
				                                      () -> isCheckPrivilegeRequestsRunning = false);
			},
			() -> {
				Utils.logData("!!!DENYING ALL PERMISSIONS FOR DEVICE " + theDevice.getId());
				// An empty privileges object is sent, so no permission is granted to the
				// requester.
				MyKiGenericAPI.setPrivilegesForDevice(theDevice.getId(),
				                                      requesterWid,
				                                      new JSONObject(),
				                                      serverResponseJSON -> {
					                                      Toast.makeText(getApplicationContext(), R.string.label_Permissions_denied, Toast.LENGTH_SHORT)
					                                           .show();
					                                      isCheckPrivilegeRequestsRunning = false;
					                                      checkPrivilegeRequests();
				                                      },
				                                      () -> isCheckPrivilegeRequestsRunning = false);
			},
			false);
	}

	/**
	 * Takes the first usable entry of privRequests, removes it from currentUserSettings, and shows
	 * its dialog, downloading the avatar first when there is one. It handles at most one request
	 * per call. The dialog callbacks call this method again for the following entry.
	 */
	private void checkPrivilegeRequests()
	{
		// Returns while a dialog or its server call is still pending.
		if (isCheckPrivilegeRequestsRunning) {return;}

		if (currentUserSettings == null || !currentUserSettings.has("privRequests")) {
			return;
		}

		JSONArray privRequests = currentUserSettings.optJSONArray("privRequests");
		if (privRequests == null) {
			return;
		}

		for (int i = 0; i < privRequests.length(); i++) {
			JSONObject res = privRequests.optJSONObject(i);
			if (res == null) {
				continue;
			}

			final JSONObject profileImageURIInSettings = res.optJSONObject("rImage");
			final String WIDWhichWantsAccessToDevice = res.optString("wid");
			final String requesterWidUsername = res.optString("rWid");
			final String requesterName = res.optString("rName");
			final String requesterTel = res.optString("rPhone");

			// The isDummy check below relies on getDevice giving a dummy device, not null, for a
			// wid this user doesn't have.
			GenericMyKiDevice theDevice = Utils.getDevice(WIDWhichWantsAccessToDevice);

			// Ensure we actually have this device
			if (!theDevice.isDummy()) {
				// Set only once an entry for a device this user has is found.
				isCheckPrivilegeRequestsRunning = true;
				// First, delete it from the current settings, so we don't process it
				// the next time
				try {
					// Removing index i is only done because the method returns right after, so the
					// loop never goes on over the shifted array.
					currentUserSettings.optJSONArray("privRequests").remove(i);
				}
				catch (Exception e) {}

				// Find his profile image, if any

				if (profileImageURIInSettings != null && profileImageURIInSettings.has("url")) {
					// The query adds mtime, or the current seconds when mtime is absent, to the
					// URL. For example, ".../p.jpg" with mtime 1700 becomes ".../p.jpg?_=1700".
					String tmp = profileImageURIInSettings.optString("url") +
					             "?_=" +
					             res.optString("mtime", String.valueOf(System.currentTimeMillis() / 1000));
					Utils.logData("!!!Downloading image from " + tmp);
					// The file is named after the last path segment of the URL, so ".../img/p.jpg"
					// is saved as getFilesDir()/p.jpg, and a later download with the same name
					// replaces it.
					String targetPath = getFilesDir() + "/" + (new File(profileImageURIInSettings.optString("url"))).getName();
					MyVolley.downloadImage(tmp,
					                       targetPath,
					                       response -> {
						                       Bitmap requesterAvatar = BitmapFactory.decodeFile(response.getAbsolutePath());
						                       showPrivilegeRequestDialog(theDevice,
						                                                  requesterWidUsername,
						                                                  requesterName,
						                                                  requesterTel,
						                                                  profileImageURIInSettings,
						                                                  requesterAvatar);
					                       },
					                       error -> {
						                       // A failed download still shows the dialog, just
						                       // without an avatar.
						                       showPrivilegeRequestDialog(theDevice,
						                                                  requesterWidUsername,
						                                                  requesterName,
						                                                  requesterTel,
						                                                  profileImageURIInSettings,
						                                                  null);
					                       });
				}
				else {
					showPrivilegeRequestDialog(theDevice, requesterWidUsername, requesterName, requesterTel, profileImageURIInSettings, null);
				}
				// Stops after the first device this user has, so only one dialog is ever opened
				// per call.
				return;
			}
		}
	}

	/**
	 * Called by PrivilegeRequestErrorListener when the requester's image cannot be downloaded: the
	 * request dialog is still shown, without the picture.
	 */
	public void handlePrivilegeRequestError(GenericMyKiDevice theDevice, String requesterWid, String requesterName, String requesterTel, JSONObject image, VolleyError error) {
		showPrivilegeRequestDialog(theDevice, requesterWid, requesterName, requesterTel, image, null);
	}

	/**
	 * Linear scan that returns true as soon as any stored location is within 30 of the given one,
	 * as measured by Utils.distanceBetween.
	 */
	private boolean aReallyCloseByLocationAlreadyExists(List<LatLng> locations, LatLng location) {
		for (LatLng iterLoc : locations) {
			if (Utils.distanceBetween(iterLoc.latitude, iterLoc.longitude, location.latitude, location.longitude) <= 30) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears the map and draws each enabled safe zone of the current device in its own colour.
	 * transparency is the fill alpha (0-255), and the stroke uses twice that, capped at 255. For
	 * example, 100 gives a stroke of 200, and 150 gives 300, which is capped to 255.
	 */
	private void drawSafeZoneCircles(boolean moveCamera, int transparency) {
		int transparencyFill = transparency;
		int transparencyStroke = transparencyFill * 2;

		if (transparencyStroke > 255) {transparencyStroke = 255;}

		// Clearing first removes any history or location markers, so only safe zones remain.
		daMap.clear();
		int i = 0;

		LatLngBounds.Builder builder = LatLngBounds.builder();
		LatLng centerCircleOnPosition;
		Circle c;
		for (SafeZone iterSafeZone : Utils.getCurrentDevice().getEditableSafeZones()) {
			if (!iterSafeZone.isEnabled()) {
				continue;
			}

			centerCircleOnPosition = new LatLng(iterSafeZone.getLat(), iterSafeZone.getLon());
			builder.include(centerCircleOnPosition);

			// The pre-increment gives each circle a rising zIndex, so later zones draw on top. It
			// also leaves i equal to the number of zones drawn, which the camera step below uses.
			c = daMap.addCircle(new CircleOptions().radius(iterSafeZone.getRadius())
			                                       .center(centerCircleOnPosition)
			                                       .fillColor(ColorUtils.setAlphaComponent(Color.parseColor(iterSafeZone.getColour()),
			                                                                               transparencyFill))
			                                       .strokeColor(ColorUtils.setAlphaComponent(Color.parseColor(iterSafeZone.getColour()),
			                                                                                 transparencyStroke))
			                                       .strokeWidth(2)
			                                       .clickable(true)
			                                       .zIndex(++i));
			// The zone id is stored as the tag; the click listener casts it back to Integer.
			c.setTag(iterSafeZone.getId());
			// Keeps the circle of the zone being edited so it can be reached after a redraw.
			if (currentlyEditedSafeZone != null && currentlyEditedSafeZone.getId() == iterSafeZone.getId()) {
				safeZoneCircle = c;
			}
			// The map holds one click listener, so setting it on each pass just replaces the last
			// one. It is only set when at least one enabled zone exists.
			daMap.setOnCircleClickListener((theCircle) -> {
				if (currentNavigationItem == Constants.homePages.HOME && topButtonsAdapter.getSelectedType() == Constants.topButtonTypes.SAFE_ZONES && theCircle.getTag() != null) {
					int safeZoneID = (Integer) theCircle.getTag();
					editThisSafeZone(safeZoneID);
				}
			});
		}
		// With several zones, the camera fits all centres with 100 px padding; with one zone, it
		// centres on it at zoom 17. A failed camera move is ignored and the circles stay drawn.
		if (moveCamera && i > 0) {
			try {
				daMap.moveCamera(i > 1 ? CameraUpdateFactory.newLatLngBounds(builder.build(), 100) :
				                 CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(builder.build().getCenter())
				                                                                                   .zoom(17)
				                                                                                   .tilt(0)
				                                                                                   .build()));
			}
			catch (Exception ex) {}
		}
	}

	/**
	 * Resetting the marker reference along with clearing the map means the next current location
	 * draw starts from no marker.
	 */
	private void clearLastCurrentLocationInfo() {
		lastCurrentLocationMarker = null;
		if (daMap != null) {
			daMap.clear();
		}
	}


	/**
	 * Button 1's visibility stands for the whole speed group, so one click shows or hides all
	 * three.
	 */
	public void showHistoryAnimationSpeedButtons(View view) {
		if (bHistorySpeed1.getVisibility() != View.VISIBLE) {
			showHistorySpeedButtons();
		}
		else {
			hideHistorySpeedButtons();
		}
	}

	/**
	 * First replay after entering the history tab; it keeps the current animationFramePause. At
	 * the end it fills the bottom sheet from the last marker, opens its info window, and shows
	 * only the last accuracy circle.
	 */
	private void startInitialLocationHistoryAnimation() {
		if (topButtonsAdapter.getSelectedType() != Constants.topButtonTypes.HISTORY) {
			Utils.logData("It seems we navigated out of history tab. Not animating location history.");
			return;
		}

		historyAnimationCancelled = false;

		animateLocationHistory(() -> {
			Utils.logData("History animation ended. Circles: " + historyCircles.size());
			if (lastLocationHistoryMarker != null) {
				updateBottomSheetTextFromMarker(lastLocationHistoryMarker);

				lastLocationHistoryMarker.showInfoWindow();

				// Only the final step's circle is made visible; the earlier ones stay hidden.
				if (historyCircles.size() > 0 && historyCircles.get(historyCircles.size() - 1) != null) {
					historyCircles.get(historyCircles.size() - 1).setVisible(true);
				}
			}
		});
	}

	/**
	 * Maps the clicked button's tag to a frame delay: "3" to 250 ms, "2" to 500 ms, and "1" or
	 * anything else to 1000 ms. The tag must be a non-null String, or the cast or the switch
	 * throws.
	 */
	public void startLocationHistoryAnimation(View theClickedAnimationSpeedButton) {
		if (theClickedAnimationSpeedButton == null) {
			return;
		}

		int myFramePause;
		switch ((String) theClickedAnimationSpeedButton.getTag()) {
			case "3":
				myFramePause = 250;
				break;
			case "2":
				myFramePause = 500;
				break;
			case "1":
				myFramePause = 1000;
				break;
			default:
				myFramePause = 1000;
		}
		markMapButtonAsSelected((ImageView) theClickedAnimationSpeedButton, true);

		// Start the animation with this speed
		startLocationHistoryAnimation(myFramePause);

		hideHistorySpeedButtons();
	}

	/**
	 * Sets the speed and resumes from currentLocationHistoryPosition. The map is only cleared when
	 * starting from the beginning, so resuming after a pause keeps the markers already drawn.
	 */
	public void startLocationHistoryAnimation(int p_framePause) {
		animationFramePause = p_framePause;
		historyAnimationPaused = false;

		findViewById(R.id.mapButtonHistory_replay).setVisibility(View.GONE);
		findViewById(R.id.mapButtonHistory_pause).setVisibility(View.VISIBLE);

		if (currentLocationHistoryPosition <= 0) {
			daMap.clear();
			historyCircles.clear();
		}

		// After a full replay the state is reset, so the next start begins at index 0.
		animateLocationHistory(() -> {
			if (lastLocationHistoryMarker != null) {
				lastLocationHistoryMarker.showInfoWindow();
			}

			List<Circle> drawnCircles = new ArrayList<>(historyCircles);
			resetLocationHistoryAnimation();
			historyCircles.addAll(drawnCircles);
		});
	}

	/**
	 * Only sets the flag. The pending animateLocationHistory step sees it, returns without
	 * advancing or scheduling the next step, and so stops the chain.
	 */
	public void pauseLocationHistoryAnimation(View view) {
		historyAnimationPaused = true;

		findViewById(R.id.mapButtonHistory_pause).setVisibility(View.GONE);
		findViewById(R.id.mapButtonHistory_replay).setVisibility(View.VISIBLE);

		markMapButtonAsSelected(bHistorySpeed1, false);
		markMapButtonAsSelected(bHistorySpeed2, false);
		markMapButtonAsSelected(bHistorySpeed3, false);
	}

	/**
	 * Puts the replay back to its start: index 0, frame pause 1 (no per-step info windows), no
	 * flags, and no stored circles.
	 */
	private void resetLocationHistoryAnimation() {
		findViewById(R.id.mapButtonHistory_pause).setVisibility(View.GONE);
		findViewById(R.id.mapButtonHistory_replay).setVisibility(View.VISIBLE);

		markMapButtonAsSelected(bHistorySpeed1, false);
		markMapButtonAsSelected(bHistorySpeed2, false);
		markMapButtonAsSelected(bHistorySpeed3, false);

		historyAnimationCancelled = false;
		historyAnimationPaused = false;
		currentLocationHistoryPosition = 0;
		animationFramePause = 1;
		historyCircles.clear();
	}

	/**
	 * Closes the calendar first so it and the speed buttons aren't open together; tapping the
	 * background hides the buttons again.
	 */
	private void showHistorySpeedButtons() {
		if (rCalendarHolder.getVisibility() == View.VISIBLE) {
			toggleCalendar(null);
		}

		Utils.showElementWithAnimation(bHistorySpeed1, R.anim.fade_in, true);
		Utils.showElementWithAnimation(bHistorySpeed2, R.anim.fade_in, true);
		Utils.showElementWithAnimation(bHistorySpeed3, R.anim.fade_in, true);

		Utils.showElementWithAnimation(findViewById(R.id.historyButtonsBackground), R.anim.fade_in, true);
		findViewById(R.id.historyButtonsBackground).setOnClickListener((view) -> {
			hideHistorySpeedButtons();
		});
	}

	private void hideHistorySpeedButtons() {
		Utils.hideElementWithAnimation(bHistorySpeed1, R.anim.fade_out);
		Utils.hideElementWithAnimation(bHistorySpeed2, R.anim.fade_out);
		Utils.hideElementWithAnimation(bHistorySpeed3, R.anim.fade_out);

		Utils.hideElementWithAnimation(findViewById(R.id.historyButtonsBackground), R.anim.fade_out);
	}

	/**
	 * Draws one history step per call and then calls itself, either after animationFramePause ms
	 * through mHandler or at once. It ends when the index runs past the data, and then runs
	 * animationEndedAction. It stops quietly on pause, and on cancel or a tab change it resets
	 * without running the action.
	 */
	private void animateLocationHistory(Runnable animationEndedAction) {
		if (currentLocationHistoryPosition == -1) {
			if (animationEndedAction != null) {
				animationEndedAction.run();
			}
			return;
		}

		// A cancel or a tab change resets all replay state and skips animationEndedAction.
		if (historyAnimationCancelled || topButtonsAdapter.getSelectedType() != Constants.topButtonTypes.HISTORY) {
			Utils.logData("Location history animation CANCELLED!!!");
			resetLocationHistoryAnimation();
			return;
		}

		// optJSONObject gives null past the end of the array, which sends control to the
		// end-of-replay branch below.
		JSONObject locationHistoryItem = locationHistory.optJSONObject(currentLocationHistoryPosition);

		if (locationHistoryItem != null && locationHistoryItem.has("lat") && locationHistoryItem.has("lon")) {
			// Returns before advancing the index, so a resume redraws this same step.
			if (historyAnimationPaused) {
				// The animation is paused
				return;
			}
			LatLng historyPosition = new LatLng(locationHistoryItem.optDouble("lat"), locationHistoryItem.optDouble("lon"));
			Calendar tempHistoryCal = Calendar.getInstance();
			tempHistoryCal.setTimeInMillis(locationHistoryItem.optLong("time") * 1000);

			// Add a circle and a marker on that place
			int cColor = getResources().getColor(R.color.transparent);
			// GPS points get the green circle and WIFI points the blue one; every other type gets
			// a transparent circle.
			if ("GPS".equalsIgnoreCase(locationHistoryItem.optString("type"))) {
				cColor = greenTransparentColour;
			}
			else if ("WIFI".equalsIgnoreCase(locationHistoryItem.optString("type"))) {
				cColor = blueTransparentColour;
			}

			MarkerOptions lhMarker = createHistoryMarker(locationHistoryItem.optString("type"));
			lhMarker.position(historyPosition);
			lhMarker.anchor(0.5f, 1);

			lastLocationHistoryMarker = daMap.addMarker(lhMarker);
			if (lastLocationHistoryMarker != null) {
				lastLocationHistoryMarker.setTag(new MarkerInformation().setHistoryIndex(currentLocationHistoryPosition));
			}

			Circle c = daMap.addCircle(new CircleOptions().center(historyPosition)
			                                              .fillColor(cColor)
			                                              .strokeColor(cColor)
			                                              .strokeWidth(1)
			                                              .radius(locationHistoryItem.optDouble("acc", 0)));
			// Circles are added hidden; startInitialLocationHistoryAnimation later shows only the
			// last one.
			c.setVisible(false);
			historyCircles.add(c);

			// For example, type "GPS" at 14:05 with no speed in a non-debug build gives the title
			// "GPS, 14:05". Debug builds add seconds to the time and add the accuracy in metres.
			String snippet = Utils.formatDate(locationHistoryItem.optLong("time") * 1000, "HH:mm" + (isDebuggable ? ":ss" : ""));
			snippet = locationHistoryItem.optString("type") +
			          ", " +
			          snippet +
			          (locationHistoryItem.has("speed") ?
			           " — " + String.format(Locale.ENGLISH, getString(R.string.label_f_km_h), locationHistoryItem.optDouble("speed")) :
			           "") +
			          (isDebuggable ?
			           (String.format(Locale.ENGLISH, " — %.01f" + getString(R.string.label_meters_short), locationHistoryItem.optDouble("acc"))) :
			           "");
			lastLocationHistoryMarker.setTitle(snippet);
			// Markers are drawn at 0.75 alpha at night unless the satellite view is on.
			lastLocationHistoryMarker.setAlpha((isNight && !mapHasSatelliteView) ? .75f : 1f);

			currentLocationHistoryPosition += 1;
			// At the value 1 that reset sets, info windows are not opened step by step; any chosen
			// speed opens one per step.
			if (animationFramePause != 1) {
				lastLocationHistoryMarker.showInfoWindow();
			}

			// A pause of 0 or less draws the next step right away within the same call.
			if (animationFramePause > 0) {
				mHandler.postDelayed(() -> animateLocationHistory(animationEndedAction), animationFramePause);
			}
			else {
				animateLocationHistory(animationEndedAction);
			}
		}
		else if (!historyAnimationPaused) {
			// The end of the data resets the index to 0 so the next start replays from the
			// beginning. A paused replay that has reached the end does nothing.
			currentLocationHistoryPosition = 0;

			if (animationEndedAction != null) {
				animationEndedAction.run();
			}

			Utils.logData("History animation ends here");
		}
	}

	/**
	 * Thins out a location list by comparing each record with the one before it in the input, not
	 * with the last record kept. The first and last records are always kept. A GPS record is kept
	 * when its latitude or longitude moved more than 0.0005 degrees, and a GPRS record when it
	 * moved more than 0.005 degrees; any other type is dropped. For example, GPS latitudes 42.0000
	 * then 42.0003 with the same longitude differ by only 0.0003, so the second record is skipped.
	 */
	private JSONArray filterCloseLocations(JSONArray array) {
		final double minPossibleDistanceDegrees = 0.0005;
		final double minGprsPossibleDistanceDegrees = 0.005;

		int addedLocationsCount = 0;
		int skippedLocationsCount = 0;

		JSONArray filteredLocations = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			if (filteredLocations.length() == 0 || i == array.length() - 1) {
				// If the array is empty, just add the first location
				// Add also the last location
				filteredLocations.put(array.optJSONObject(i));
				continue;
			}

			JSONObject currentLocation = array.optJSONObject(i);
			JSONObject prevLocation = array.optJSONObject(i - 1);

			// If we can't find either the current one or the previous one, skip the iteration
			if (currentLocation == null || prevLocation == null) {
				continue;
			}

			// Skip records that are too close to the previous one
			float latDiff = (float) Math.abs(currentLocation.optDouble("lat") - prevLocation.optDouble("lat"));
			float lonDiff = (float) Math.abs(currentLocation.optDouble("lon") - prevLocation.optDouble("lon"));

			if ((latDiff > minPossibleDistanceDegrees || lonDiff > minPossibleDistanceDegrees) && currentLocation.optString("type")
			                                                                                                    .equalsIgnoreCase("GPS")) {
				filteredLocations.put(currentLocation);
				addedLocationsCount++;
			}
			else if ((latDiff > minGprsPossibleDistanceDegrees || lonDiff > minGprsPossibleDistanceDegrees) && currentLocation.optString(
					"type").equalsIgnoreCase("GPRS")) {
				filteredLocations.put(currentLocation);
				addedLocationsCount++;
			}
			else {
				// This record will be skipped
				skippedLocationsCount++;
			}
		}

		// The added count leaves out the first and last records, which are kept without being
		// counted.
		Utils.logData("Locations filter: added " + addedLocationsCount + ", skipped " + skippedLocationsCount);

		return filteredLocations;
	}

	/**
	 * Slides in the button group for the selected top tab and slides out the others; any other tab
	 * hides all four. The map-type button is hidden when Utils.isHuawei() is true.
	 * checkMapSettings runs last.
	 */
	private void showAppropriateMapButtons() {
		switch (topButtonsAdapter.getSelectedType()) {
			case LOCATION:
				Utils.hideElementWithAnimation(mapButtonsHistory, R.anim.slide_out_to_right);
				Utils.hideElementWithAnimation(mapButtonsSafeZones, R.anim.slide_out_to_right);
				Utils.hideElementWithAnimation(mapButtonsSeeAll, R.anim.slide_out_to_right);
				Utils.showElementWithAnimation(mapButtonsLocation, R.anim.slide_in_from_right, true);
				break;
			case HISTORY:
				Utils.hideElementWithAnimation(mapButtonsLocation, R.anim.slide_out_to_right);
				Utils.hideElementWithAnimation(mapButtonsSafeZones, R.anim.slide_out_to_right);
				Utils.hideElementWithAnimation(mapButtonsSeeAll, R.anim.slide_out_to_right);
				Utils.showElementWithAnimation(mapButtonsHistory, R.anim.slide_in_from_right, true);
				break;
			case SAFE_ZONES:
				Utils.hideElementWithAnimation(mapButtonsLocation, R.anim.slide_out_to_right);
				Utils.hideElementWithAnimation(mapButtonsHistory, R.anim.slide_out_to_right);
				Utils.hideElementWithAnimation(mapButtonsSeeAll, R.anim.slide_out_to_right);
				Utils.showElementWithAnimation(mapButtonsSafeZones, R.anim.slide_in_from_right, true);
				break;
			case ALL_DEVICES:
				Utils.hideElementWithAnimation(mapButtonsLocation, R.anim.slide_out_to_right);
				Utils.hideElementWithAnimation(mapButtonsHistory, R.anim.slide_out_to_right);
				Utils.hideElementWithAnimation(mapButtonsSafeZones, R.anim.slide_out_to_right);
				Utils.showElementWithAnimation(mapButtonsSeeAll, R.anim.slide_in_from_right, true);
				break;
			default:
				Utils.hideElementWithAnimation(mapButtonsHistory, R.anim.slide_out_to_right);
				Utils.hideElementWithAnimation(mapButtonsSafeZones, R.anim.slide_out_to_right);
				Utils.hideElementWithAnimation(mapButtonsLocation, R.anim.slide_out_to_right);
				Utils.hideElementWithAnimation(mapButtonsSeeAll, R.anim.slide_out_to_right);
				break;
		}

		if (Utils.isHuawei()) {
			findViewById(R.id.mapButtonLocation_mapType).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.mapButtonLocation_mapType).setVisibility(View.VISIBLE);
		}

		checkMapSettings();
	}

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

    private void openSafeZoneEditor(SafeZone safeZone, boolean isExisting) {
        currentlyEditedSafeZone = safeZone;

        safeZoneEditorHolder.findViewById(R.id.btnDeleteSafeZone).setVisibility(isExisting ? View.VISIBLE : View.GONE);
        safeZoneEditorHolder.findViewById(R.id.btnSeparator1).setVisibility(isExisting ? View.VISIBLE : View.GONE);

        hideSafeZoneList();

        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        daMap.clear();
        drawSafeZoneCircles(false, 32);

        daMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder()
                        .target(new LatLng(currentlyEditedSafeZone.getLat(), currentlyEditedSafeZone.getLon()))
                        .zoom(daMap.getCameraPosition().zoom)
                        .tilt(0)
                        .bearing(daMap.getCameraPosition().bearing)
                        .build()
        ));

        safeZoneEditorApGeneral.setBackgroundResource(Utils.getCurrentDevice().getAudioProfileGeneralID() == currentlyEditedSafeZone.getSoundProfile() ? R.drawable.rect_primary_colour : 0);
        safeZoneEditorApVibrate.setBackgroundResource(Utils.getCurrentDevice().getAudioProfileVibrateID() == currentlyEditedSafeZone.getSoundProfile() ? R.drawable.rect_primary_colour : 0);
        safeZoneEditorApSilent.setBackgroundResource(Utils.getCurrentDevice().getAudioProfileSilentID() == currentlyEditedSafeZone.getSoundProfile() ? R.drawable.rect_primary_colour : 0);

        safeZoneRadiusValue = currentlyEditedSafeZone.getRadius();

        if (safeZoneCircle == null) {
            safeZoneCircle = daMap.addCircle(
                    new CircleOptions()
                            .center(daMap.getCameraPosition().target)
                            .radius(safeZoneRadiusValue)
                            .fillColor(ColorUtils.setAlphaComponent(Color.parseColor(currentlyEditedSafeZone.getColour()), 128))
                            .strokeColor(ColorUtils.setAlphaComponent(Color.parseColor(currentlyEditedSafeZone.getColour()), 255))
                            .strokeWidth(2)
                            .clickable(false)
            );
        }

        safeZoneRadius.setProgress(calculateSliderPositionForRadius(safeZoneRadiusValue));
        safeZoneRadiusDisplay.setText(getString(R.string.label_Radius__d_m, (int) safeZoneRadiusValue));

        safeZoneEditorApGeneral.setTag(Utils.getCurrentDevice().getAudioProfileGeneralID());
        safeZoneEditorApGeneral.setVisibility(Utils.getCurrentDevice().getAudioProfileGeneralID() >= 0 ? View.VISIBLE : View.GONE);

        safeZoneEditorApVibrate.setTag(Utils.getCurrentDevice().getAudioProfileVibrateID());
        safeZoneEditorApVibrate.setVisibility(Utils.getCurrentDevice().getAudioProfileVibrateID() >= 0 ? View.VISIBLE : View.GONE);

        safeZoneEditorApSilent.setTag(Utils.getCurrentDevice().getAudioProfileSilentID());
        safeZoneEditorApSilent.setVisibility(Utils.getCurrentDevice().getAudioProfileSilentID() >= 0 ? View.VISIBLE : View.GONE);

        safeZoneEditorName.setText(currentlyEditedSafeZone.getName());
        safeZoneEditorColour.setImageTintList(ColorStateList.valueOf(Color.parseColor(currentlyEditedSafeZone.getColour())));

        daMap.moveCamera(CameraUpdateFactory.newLatLngZoom(safeZoneCircle.getCenter(), getCircleZoomLevel(safeZoneCircle)));
        addDeviceMarker(Utils.getCurrentDevice(), "", false);

        Utils.hideElementWithAnimation(rBottomSheet, R.anim.slide_out_to_bottom);
        Utils.hideElementWithAnimation(bottomNavigationView, R.anim.slide_out_to_bottom);

        Utils.showElementWithAnimation(safeZoneEditorHolder, R.anim.slide_in_from_left, true);
    }

    private void closeSafeZoneEditor() {
        closeSafeZoneEditor(false);
    }

    private void closeSafeZoneEditor(boolean refreshPage) {
        Utils.showLoading(MainActivity.this);

        currentlyEditedSafeZone = null;
        safeZoneCircle = null;

        safeZoneEditorName.clearFocus();

        Utils.hideElementWithAnimation(safeZoneEditorHolder, R.anim.slide_out_to_right, () -> {
            inputMethodManager.hideSoftInputFromWindow(safeZoneEditorName.getWindowToken(), 0);
            Utils.showElementWithAnimation(rBottomSheet, R.anim.slide_in_from_bottom, true);
            Utils.showElementWithAnimation(bottomNavigationView, R.anim.slide_in_from_bottom, false, () -> {
                if (refreshPage) {
                    setInformationForPage();
                }
            });
        });

        Utils.hideLoading();
    }

    private void editThisSafeZone(int safeZoneID) {
        openSafeZoneEditor(Utils.getCurrentDevice().getSafeZone(safeZoneID), true);
    }

    // Maps a radius of 50..5000 m onto the slider on a square-root scale
    private int calculateSliderPositionForRadius(double radius) {
        return (int) Math.round(Math.sqrt(((radius - 50) / 4950) * 1000000));
    }

    public void updateSafeZoneAudioProfile(View view) {
        int selectedAudioProfile = (int) view.getTag();
        Utils.logData("Tag clicked: " + selectedAudioProfile);
        safeZoneEditorApGeneral.setBackgroundResource(selectedAudioProfile == Utils.getCurrentDevice().getAudioProfileGeneralID() ? R.drawable.rect_primary_colour : 0);
        safeZoneEditorApVibrate.setBackgroundResource(selectedAudioProfile == Utils.getCurrentDevice().getAudioProfileVibrateID() ? R.drawable.rect_primary_colour : 0);
        safeZoneEditorApSilent.setBackgroundResource(selectedAudioProfile == Utils.getCurrentDevice().getAudioProfileSilentID() ? R.drawable.rect_primary_colour : 0);

        if (currentlyEditedSafeZone != null) {
            currentlyEditedSafeZone.setSoundProfile(selectedAudioProfile);
        }
    }

    private void saveSafeZone() {
        Utils.showLoading(this);

        String safeZoneName = safeZoneEditorName.getText().toString().trim();

        if (safeZoneName.length() == 0) {
            safeZoneName = getString(R.string.label_New_safe_zone_template, currentlyEditedSafeZone.getId());
        }

        currentlyEditedSafeZone.setName(safeZoneName);
        safeZoneEditorName.clearFocus();

        Utils.logData("Saving safeZone: " + currentlyEditedSafeZone);

        MyKiGenericAPI.setSafeZone(Utils.getCurrentDeviceID(), currentlyEditedSafeZone.getId(), currentlyEditedSafeZone,
                successResponse1 -> {
            Utils.logData("Safe Zone " + currentlyEditedSafeZone.getName() + " saved!");
            MyKiGenericAPI.getDeviceSettings(Utils.getCurrentDeviceID(),
                    successResponse2 -> {
                        Utils.getCurrentDevice().setSafeZone(currentlyEditedSafeZone.getId(), currentlyEditedSafeZone);
                        MainActivity.this.onBackPressed();
                        Utils.hideLoading();
                    },
                    Utils::hideLoading);
        }, Utils::hideLoading);
    }

    private void deleteSafeZone() {
        Utils.showMessageDialog(this, getString(R.string.label_Delete_Safe_Zone), getString(R.string.label_Delete_Safe_Zone_confirmation, currentlyEditedSafeZone.getName()), getString(R.string.button_Yes), getString(R.string.button_Cancel),
                () -> MyKiGenericAPI.setSafeZone(Utils.getCurrentDeviceID(), currentlyEditedSafeZone.getId(), null,
                        successResponse -> {
                            Utils.getCurrentDevice().getSafeZones().remove(String.valueOf(currentlyEditedSafeZone.getId()));
                            MainActivity.this.onBackPressed();
                        }, null), null
        );
    }

    public void hideSafeZoneList() {
        Utils.hideElementWithAnimation(findViewById(R.id.safeZoneListHolder), R.anim.slide_out_to_right);
        Utils.hideElementWithAnimation(findViewById(R.id.historyButtonsBackground), R.anim.fade_out);
    }

    private int getCircleZoomLevel(Circle circle) {
        return circle != null ? (int) (16 - Math.log((circle.getRadius() + circle.getRadius() / 2) / 500) / Math.log(2)) : 11;
    }

    public void goHome() {
        bottomNavigationView.setSelectedItemId(R.id.mmHome);
    }

    public Constants.homePages getCurrentNavigationItem() {
        return currentNavigationItem;
    }

    public void checkUnreadChat() {
        if (Utils.getCurrentDevice().canChatWithMe()) {
            MyKiGenericAPI.getDeviceChatHistory(Utils.getCurrentDeviceID(), Utils.getUserName(), Utils.getCurrentDevice().isOwnedByMe(), (s) -> {
                BadgeDrawable textBadge = bottomNavigationView.getOrCreateBadge(R.id.mmChat);
                MyKiGenericChatMessage message;
                int unreadMessages = 0;

                for (int i = 0; i < s.length(); i++) {
                    JSONObject o = s.optJSONObject(i);

                    if (o != null && o.has("msgid") && o.has("data")) {
                        message = new MyKiGenericChatMessage(o);
                        if (!message.isSeparator() && message.isIncoming() && !message.isSeen()) {
                            unreadMessages++;
                        }
                    }
                }

                if (unreadMessages > 0) {
                    textBadge.setNumber(unreadMessages);
                    textBadge.setVisible(true);
                } else {
                    textBadge.setVisible(false);
                }

                Preferences.setDeviceUnreadMessages(this, Utils.getCurrentDeviceID(), unreadMessages);
            }, null);
        }
    }

    public void decreaseChatBadgeNumber() {
        BadgeDrawable textBadge = bottomNavigationView.getOrCreateBadge(R.id.mmChat);
        textBadge.setNumber(textBadge.getNumber() - 1);
        textBadge.setVisible(textBadge.getNumber() > 0);

        if (textBadge.getNumber() <= 0) {
            textBadge.setNumber(0);
            textBadge.setVisible(false);
        }

        Utils.getCurrentDevice().setUnreadMessages(textBadge.getNumber());
        Preferences.setDeviceUnreadMessages(this, Utils.getCurrentDeviceID(), textBadge.getNumber());
    }

    public void resetChatBadgeNumber() {
        bottomNavigationView.getOrCreateBadge(R.id.mmChat).setNumber(0);
        bottomNavigationView.getOrCreateBadge(R.id.mmChat).setVisible(false);

        Preferences.setDeviceUnreadMessages(this, Utils.getCurrentDeviceID(), 0);
    }

    private void showSetupGuide(String deviceID) {
        if (justLoggedIn) {
            Utils.logData("We have just logged in. Not nagging user with the stupid setup guide!!");
            justLoggedIn = false;
            return;
        }

        if (justStarted) {
            Utils.logData("The app has just started. Not nagging user with the stupid setup guide!!");
            return;
        }

        setupCompletionDialog = Utils.showSetupCompletionDialog(this, deviceID, currentItem -> {
            String action = Utils.getCurrentDevice().getSetupCompletionIntentAction(Utils.getCurrentDevice().setupCompletionSteps()[currentItem]);
            switch (action) {
                case "actionShowOwnerInformation":
                    startThisActivity(
                            new Intent(this, OwnerInformationActivity.class)
                                    .setAction(action)
                                    .putExtra("deviceID", deviceID)
                    );
                    break;
                case "actionShowDeviceContacts":
                    startThisActivity(
                            new Intent(this, ContactListActivity.class)
                                    .setAction(action)
                                    .putExtra("deviceID", deviceID)
                    );
                    break;
                case "actionShowDeviceAudioSettings":
                    startThisActivity(
                            new Intent(this, AudioSettingsActivity.class)
                                    .setAction(action)
                                    .putExtra("deviceID", deviceID)
                    );
                    break;
                case "actionShowDeviceDisplaySettings":
                    startThisActivity(
                            new Intent(this, DeviceDisplaySettingsActivity.class)
                                    .setAction(action)
                                    .putExtra("deviceID", deviceID)
                    );
                    break;
                case "actionShowSafeZonePage":
                    Utils.dismissCustomDialog();
                    topButtonsAdapter.setSelectedType(Constants.topButtonTypes.SAFE_ZONES);
                    processTopButtonChanged();
                    break;
                default:
                    startThisActivity(action);
                    break;
            }
        });
    }

    private void showNoDevicesDialog() {
        Utils.showMessageDialog(this, getString(R.string.label_You_have_no_devices), getString(R.string.label_You_have_no_devices_description), getString(R.string.button_Yes), getString(R.string.button_No),
                () -> startThisActivity("actionStartAddingNewDevice"), null);
    }

    @Override
    public void settingsItemEditableActionTriggered(GenericListItem item, GenericListAdapter listAdapter, int adapterPosition, EditText editText) {
    }
}
