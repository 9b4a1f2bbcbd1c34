/*
 * Sets up the app's main screen. onCreate first applies the saved language and the app UUID,
 * initialises the shared Utils, MyKiGenericAPI and MyVolley helpers, and stores the screen size,
 * package name and user agent in static fields; only then does it call the base onCreate and
 * inflate the layout. It links a swipe-locked three-page ViewPager (chat, map, fitness) to the
 * bottom navigation so that each follows the other, and skipThisPagerChange stops one programmatic
 * page change from being handled twice. Most other listeners act on Utils.getCurrentDevice() and
 * send settings or commands through MyKiGenericAPI.
 */
package com.weldalia.mykifamily.activities;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.weldalia.mykifamily.Constants;
import com.weldalia.mykifamily.Preferences;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.account.AppSettingsActivity;
import com.weldalia.mykifamily.activities.device.DeviceSettingsActivity;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.adapters.TopButtonsAdapter;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.fragments.ChatFragment;
import com.weldalia.mykifamily.fragments.FitnessFragment;
import com.weldalia.mykifamily.fragments.MapFragment;
import com.weldalia.mykifamily.helpers.LockableViewPager;
import com.weldalia.mykifamily.helpers.SafeZone;
import com.weldalia.mykifamily.utils.Utils;
import com.weldalia.mykifamily.volley.MyVolley;
import com.weldalia.tcpp.TCAndPP;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.Circle;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;
import java.util.Locale;
import java.util.UUID;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;

/**
 * Views found in onCreate are kept in fields so that the many listeners registered there can still
 * reach them after setup has finished.
 */
public class MainActivity extends BaseActivity {

    /**
     * Becomes true only as the very last step of onCreate, so it stays false if any earlier setup
     * step throws.
     */
    public static boolean isRunning;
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
     * Pixel sizes filled once per onCreate from the display; the two branches there can measure
     * differently, see below.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Holds a page number taken from a menu item's numeric shortcut; 1 is the home/map page, and
     * the navigation listener overwrites it on every selection.
     */
    public static int bottomNavigationSelectedItemPosition = 1;

    /**
     * Not assigned in onCreate; the radius seek bar dereferences it only when safeZoneCircle is
     * non-null.
     */
    public        GoogleMap daMap;
    /**
     * Swipe-locked, so pages change only through setCurrentItem calls driven by the bottom
     * navigation.
     */
    private       LockableViewPager mViewPager;
    private       BottomNavigationView bottomNavigationView;
    private       ChatFragment mChatFragment;

    private       View mainHeader;
    private       ImageView ivHeaderDeviceShared;
    private       TextView tvDeviceName, tvBatteryLevel;
    private       TextView bSpeedText_HIDDEN, rSpeed;
    private       ImageView bSpeedIcon_HIDDEN;
    private       ImageView ivDeviceIcon, ivDeviceChevron;
    private       ImageView bHistorySpeed1, bHistorySpeed2, bHistorySpeed3;

    private       View rBottomSheet;
    /**
     * Created near the end of onCreate, after the sheet's click listener; that listener reads the
     * field only when tapped, by which time the assignment has happened.
     */
    private       BottomSheetBehavior<View> bottomSheetBehavior;
    private       RecyclerView recentPhotos;

    // The home page currently selected in the Bottom Navigation
    private Constants.homePages currentNavigationItem= Constants.homePages.HOME;

    // Whether the map has to move to the device marker
    private       boolean mapHasToRelocateToMarker  = true;

    private       View rDeviceStatus;
    private       ImageView rBatteryLevel, rBatteryLevelCritical, rBatterySaveMode, rDndStatus, rSignalStrength, rAudioProfile,
            rOnlineStatus, rNightMode, rLocationType, rFriendRequests;
    private       TextView rSignalText;

    private       View rCalendarHolder;
    private       ImageView rCalendarChevron;
    private       MaterialCalendarView rCalendarWeek;

    // Navigation drawer controls
    private       ImageView drawerAudioProfile, drawerDnd, drawerFindMe;
    private       TextView drawerAudioProfileText;

    private       View mainStatusAndButtonsHolder;
    private       View mapButtonsLocation, mapButtonsHistory, mapButtonsSafeZones, mapButtonsSeeAll;
    private       View mapButtonSafeZoneEditorOpener, mapButtonStartLiveLocation;

    // Safe zone editor
    private       View safeZoneEditorHolder;
    private       EditText safeZoneEditorName;
    private       ImageView safeZoneEditorColour, safeZoneEditorApGeneral, safeZoneEditorApVibrate, safeZoneEditorApSilent;
    private       SeekBar safeZoneRadius;
    private       TextView safeZoneRadiusDisplay;
    /**
     * Radius in metres as last computed by the seek bar, between 50 and 5,000.
     */
    double        safeZoneRadiusValue;
    /**
     * The seek bar and the colour picker write straight into this zone; the colour button reads
     * its colour without a null check, so a zone has to be set before that button is used.
     */
    private       SafeZone currentlyEditedSafeZone;
    /**
     * Map preview of the edited zone; radius and colour changes are mirrored onto it as they
     * happen.
     */
    private       Circle safeZoneCircle;
    private       GenericListAdapter safeZoneAdapter;
    private       TextView safeZoneSaveButton;

    private       RecyclerView topButtons;
    private       TopButtonsAdapter topButtonsAdapter;

    // Theme colours
    private final TypedValue buttonSelectedTextColour = new TypedValue();
    private final TypedValue buttonNormalTextColour = new TypedValue();
    private final TypedValue markerTooltipBackgroundColour = new TypedValue();
    private final TypedValue statusBarColour = new TypedValue();
    private final TypedValue calendarMarkColour = new TypedValue();
    private final TypedValue rStatusIconTint = new TypedValue();

    private Handler mHandler;

    // This blocks onPageSelected() processing whenever the viewPager has been changed programmatically
    private boolean      skipThisPagerChange          = false;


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

}
