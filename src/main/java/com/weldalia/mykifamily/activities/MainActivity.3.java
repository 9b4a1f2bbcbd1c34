/*
 * Runs the app's main home screen: the map, the bottom navigation, the safe-zone list and editor,
 * the chat fragment and the periodic reload of the selected device. Child screens report back
 * through onActivityResult, and notification intents arrive through onNewIntent and processIntent.
 * Most of these paths end in checkUserSettings, which loads the user's settings and then either
 * selects a device through deviceSelected or shows the no-devices state. Static one-shot flags set
 * elsewhere are consumed in onResume. refreshDevice is posted on mHandler by
 * queueNextDeviceRefresh and removed in onPause.
 */
package com.weldalia.mykifamily.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.Constants;
import com.weldalia.mykifamily.Preferences;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.account.LogInOrRegisterActivity;
import com.weldalia.mykifamily.activities.device.DeviceSettingsActivity;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.adapters.RecentPhotosAdapter;
import com.weldalia.mykifamily.adapters.TopButtonsAdapter;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.firebase.FCMMessagingService;
import com.weldalia.mykifamily.fragments.ChatFragment;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.helpers.LockableViewPager;
import com.weldalia.mykifamily.helpers.SafeZone;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;
import com.weldalia.tcpp.TCAndPP;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.yariksoffice.lingver.Lingver;

import java.io.File;
import java.util.Locale;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    /**
     * Loaded from the "mapSatellite" preference in checkMapSettings; static, so it is shared by
     * every instance of this activity.
     */
    public static boolean mapHasSatelliteView;

    /**
     * isRunning is cleared in onDestroy. isPaused is set in onPause, then read and cleared in
     * onResume to decide whether the device info should be re-fetched.
     */
    public static boolean isRunning = false, isPaused = false;
    /**
     * Set elsewhere to force checkUserSettings on the next onResume, which clears it so the reload
     * happens once.
     */
    public static boolean reloadUserSettingsOnResume = false;
    /**
     * When set, the next onResume clears it and reselects the current device, if any.
     */
    public static boolean deviceListChanged = false;
    /**
     * When set, the next onResume clears it and switches the top buttons to SAFE_ZONES.
     */
    public static boolean goToSafeZonesOnResume = false;
    private Handler mHandler;
    /**
     * backPressedOnce is reset when the exit toast hides, or after 3000 ms before API R.
     * justStarted is set back to true when a child screen returns 16710 for request code 7830.
     */
    private boolean backPressedOnce = false, justStarted = true, historyIsMagnetised = false, fullCalendarShown = false, justLoggedIn = false;
    private boolean tcAndPPLoaded = false;

    /**
     * -1 means no pending page. processIntent stores R.id.mmChat here when the notification's
     * device is not loaded yet.
     */
    private int
        moveToNavigationPageWhenReady = -1;

    private BottomNavigationView bottomNavigationView;
    /**
     * Index of the bottom navigation item whose icon updateBottomNavigationMenuIcons draws at
     * 32dp; all other items are drawn at 24dp.
     */
    public static int bottomNavigationSelectedItemPosition = 1;

    private ImageView drawerDnd, drawerAudioProfile, ivDeviceChevron, ivDeviceIcon, bHistorySpeed1;

    private TextView tvDeviceName;
    private RecyclerView recentPhotos;

    private View rCalendarHolder, safeZoneEditorHolder;

    private LockableViewPager mViewPager;

    private BottomSheetBehavior<View> bottomSheetBehavior;

    private TopButtonsAdapter topButtonsAdapter;

    private ChatFragment mChatFragment;

    /**
     * Stays null until mapLoaded runs. It is nulled again in onDestroy and before recreate() on
     * result 16700, so callers must null-check it.
     */
    public GoogleMap daMap;
    private Dialog
        dialogChooseDevice,
        setupCompletionDialog;

    /**
     * Holds the last JSON object received by checkUserSettings.
     */
    private JSONObject currentUserSettings;
    /**
     * Non-null while a safe zone is being edited. The camera-move listener and onBackPressed both
     * rely on it.
     */
    private SafeZone currentlyEditedSafeZone;
    private Circle safeZoneCircle;
    private final TCAndPP tcAndPP;
    /**
     * One shared Runnable instance, so removeCallbacks in stopRefreshingDevice and
     * queueNextDeviceRefresh can find and cancel the pending post.
     */
    private final Runnable refreshDevice = () -> getSelectedDeviceInfo(false);

    private Constants.homePages currentNavigationItem = Constants.homePages.HOME;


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
     * notification types fall through and select the notification's device. Intents without
     * "intentType" are ignored.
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
                    // deviceSelected call sees the new id.
                    if (!Utils.getCurrentDeviceID().equals(deviceId)) {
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

    /**
     * Registered in onResume and unregistered in onPause.
     */
    private final BroadcastReceiver mainActivityCommandReceiver;

    private void getSelectedDeviceInfo() {
        getSelectedDeviceInfo(false);
    }

}
