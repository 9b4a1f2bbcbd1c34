/*
 * Serves as the common base for the app's screens: it applies the saved language and night mode
 * when each screen is created, starts other screens with shared transitions, and sends each
 * activity result and permission answer through one switch keyed by request code. Adding a device
 * runs as a chain: selectDeviceToAdd checks the stored user details and may show a tutorial, the
 * barcode scanner opens, and processBarcodeScanResult decodes the scan and either registers the
 * device through the server APIs or hands it to an information screen. Photo picking keeps its
 * target file and URIs in fields from chooseFileOrTakePicture through the picker result to the
 * crop result, and clears them once cropping ends. Permission checks park listeners in a list
 * until onRequestPermissionsResult answers their request code. Several static flags are shared by
 * all instances, so one screen's lifecycle changes what the others read.
 */
package com.weldalia.mykifamily.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.Preferences;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.account.AccountInfoActivity;
import com.weldalia.mykifamily.activities.account.AskForAccountPasswordActivity;
import com.weldalia.mykifamily.activities.account.ChangePasswordActivity;
import com.weldalia.mykifamily.activities.account.LogInOrRegisterActivity;
import com.weldalia.mykifamily.activities.add_device.AddDeviceTutorialWatch;
import com.weldalia.mykifamily.activities.add_device.ChooseDeviceToAdd;
import com.weldalia.mykifamily.activities.add_device.NewDeviceEnterInformation;
import com.weldalia.mykifamily.activities.device.AlarmListActivity;
import com.weldalia.mykifamily.activities.device.AudioSettingsActivity;
import com.weldalia.mykifamily.activities.device.ContactEditActivity;
import com.weldalia.mykifamily.activities.device.ContactListActivity;
import com.weldalia.mykifamily.activities.device.ContactListActivity_CWA;
import com.weldalia.mykifamily.activities.device.DeviceSettingsActivity;
import com.weldalia.mykifamily.activities.device.DoNotDisturbActivity;
import com.weldalia.mykifamily.activities.device.EventLogActivity;
import com.weldalia.mykifamily.activities.device.OwnerInformationActivity;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.apis.MyKiCwaAPI;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.helpers.GenericFileProvider;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.helpers.GenericListItemTouchHelper;
import com.weldalia.mykifamily.helpers.LocaleHelper;
import com.weldalia.mykifamily.helpers.MyKiGenericContact;
import com.weldalia.mykifamily.helpers.OnLanguageChangedListener;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;
import com.weldalia.mykifamily.volley.MyVolley;
import com.google.zxing.integration.android.IntentIntegrator;
import com.soundcloud.android.crop.Crop;
import com.yariksoffice.lingver.Lingver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Abstract: every screen extending it must implement the three settings-item callbacks. All other
 * behaviour here is inherited and shared by those screens.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Listeners waiting for a runtime permission answer. checkPermissions adds one only when it
     * actually asks the system, and onRequestPermissionsResult removes every listener of the
     * answered type at once. A listener added twice before the answer is called twice.
     */
    private final List<OnPermissionGrantedListener> onPermissionGrantedListeners = new ArrayList<>();
    public static int volleyRequestTimeout = 32000;
    /**
     * Static flag that the first screen to resume after it is set consumes. onResume clears it
     * before calling recreate(), so only that one screen is rebuilt and the rebuilt instance does
     * not recreate again.
     */
    public static boolean recreateOnResume = false;
    /**
     * Animation resources used by the start helpers (enter) and endMe (exit). They belong to the
     * instance, so changing them, as initiateVideoCall does, affects only this screen's later
     * transitions.
     */
    public int enterTransition = R.anim.slide_in_from_right, exitTransition = R.anim.slide_out_to_left;

    /**
     * Callback for the current photo flow. chooseFileOrTakePicture sets it, and the crop result
     * hands it the final file.
     */
    private OnPhotoSelectedOrTakenListener onPhotoSelectedOrTakenListener;

    /**
     * Static and shared by all screens. The system pauses the old screen before it resumes the new
     * one, so switching screens leaves the flag true.
     */
    public static boolean isRunning = false; // True while an activity is resumed

    /**
     * Main-thread handler created in onCreate. doRegisterDevice uses it to wait one second before
     * it reads the user settings again.
     */
    private Handler mHandler;
    /**
     * Kept in a field because the item-click callback in selectLanguage runs after the dialog
     * exists. That callback must find the dialog's title, message and buttons to relabel them.
     */
    private Dialog languageSelectorDialog;

    /**
     * These three fields hold the photo flow's state between chooseFileOrTakePicture, the picker
     * result (7820) and the crop result (7780): the file the image ends up in, the URI crop reads
     * from and the URI crop writes to. All three are reset to null after the crop result, so every
     * new flow must start with chooseFileOrTakePicture.
     */
    private Uri mCapturedImageURI;
    private Uri mTargetImageURI; // The URI the cropped image is written to
    private File mCapturedImageFile;

    /**
     * Static flag, true from the end of any screen's onCreate until any screen's onDestroy.
     * Destroying one screen therefore clears it even while other screens are still alive.
     */
    public static boolean isInitialised = false;
    /**
     * Set in onCreate from the dayOrNight string as it resolves under the active configuration. It
     * is true only when that string is "night".
     */
    public static boolean isNight = false;

    /**
     * Set in onCreate from the FLAG_DEBUGGABLE bit of the application info. It decides whether the
     * saved night-mode preference is honoured.
     */
    public static boolean isDebuggable = false;

    /**
     * Set when the tutorial returns 16640, and cleared each time the barcode scanner opens. While
     * it is true, selectDeviceToAdd skips the tutorial for the next scan-type device.
     */
    public boolean newDeviceTutorialShown = false;

    /**
     * Inputs for the continue button. initPasswordField sets passwordValid and passwordsMatch,
     * this class never sets emailValid, and the button is enabled only when all three are true.
     */
    public boolean emailValid = false, passwordValid = false, passwordsMatch = false;

    /**
     * Only the latest askForUserAccountPassword caller is remembered. A second request made before
     * the first returns replaces it.
     */
    private OnAskForUserAccountPasswordResult onAskForUserAccountPasswordResult;

    /**
     * Fetched in onCreate, so it is null until onCreate has run.
     */
    public InputMethodManager inputMethodManager;

    /**
     * Night mode must be set before super.onCreate so that the delegate creates the screen with
     * it. Debuggable builds follow the enableNightMode preference ("on", "off" or "system", with
     * "system" as default), and any other value leaves the mode unchanged; release builds are
     * always forced to day mode. isNight is read after super.onCreate, once the resources reflect
     * the chosen mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mHandler = new Handler(getMainLooper());
        inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        isDebuggable = ( 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) );
        if (isDebuggable){
            switch(Preferences.getString(this, "enableNightMode", "system")){
                case "on":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                case "off":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case "system":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    break;
            }
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        super.onCreate(savedInstanceState);
        isNight = "night".equals(getString(R.string.dayOrNight));
        isInitialised = true;
    }

    /**
     * Marks the app as being in the foreground and performs any pending recreate. The flag is
     * cleared first; otherwise the recreated screen would still see it set and recreate again.
     */
    @Override
    protected void onResume(){
        super.onResume();
        isRunning = true;
        if (recreateOnResume) {
            Utils.logData("!!!recreate() requested!!!");
            recreateOnResume = false;
            recreate();
        }
    }

    /**
     * Clears the static running flag. A screen that resumes right after this sets it back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isRunning = false;
    }

    /**
     * Clears the shared isInitialised flag before the system teardown runs.
     */
    @Override
    protected void onDestroy(){
        isInitialised = false;
        Utils.logData("!!!onDestroy( "+getClass().getName()+" )");
        super.onDestroy();
    }

    /**
     * Back navigation goes through endMe, as the header back button does, so the loading indicator
     * is hidden and the exit animation plays.
     */
    @Override
    public void onBackPressed() {
        endMe();
    }

    public BaseActivity() {
        super();
    }

    /**
     * Wraps the base context in the saved app language before anything reads resources, so every
     * string of this screen resolves in that language. With no saved value the device language is
     * used, and an empty saved value leaves the context unwrapped. Example: appLanguage "de" gives
     * a context that LocaleHelper has wrapped for "de".
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        String sLang = Preferences.getString(newBase, "appLanguage", Locale.getDefault().getLanguage());
        if (!sLang.isEmpty()) {
            Utils.logData("Attaching baseContext for locale "+sLang);
            super.attachBaseContext(LocaleHelper.wrap(newBase, sLang));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    /**
     * Common exit path. It hides any loading indicator left over from a request, finishes the
     * screen, and plays exitTransition with no enter animation for the screen below.
     */
    protected void endMe(){
        Utils.hideLoading();
        finish();
        overridePendingTransition(0, exitTransition);
    }

    /**
     * Click handler for a header back view. It exits the same way as the system back key.
     */
    public void headerBackButtonPressed(View v){
        Utils.logData("!!!headerBackButtonPressed()");
        endMe();
    }

    /**
     * Maps an action name to a screen, and every intent carries FLAG_ACTIVITY_NEW_TASK with the
     * name as its action. Settings, audio settings and do-not-disturb are started for result with
     * 7837, 7833 and 7835; the other screens are started plainly. A null name throws at the
     * switch, and any other unmatched name opens the log-in or register screen.
     */
    public void startThisActivity(String intentName){
        Intent intent;
        switch (intentName){
            case "actionShowOwnerInformation":
                intent = new Intent(this, OwnerInformationActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction(intentName);
                startActivity(intent);
                break;
            // Returns before the transition below, because startAddingNewDevice goes through
            // startThisActivityForResult, which already applies it.
            case "actionStartAddingNewDevice":
                startAddingNewDevice();
                return;
            case "actionShowDeviceContacts":
                intent = new Intent(this, ContactListActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction(intentName);
                startActivity(intent);
                break;
            case "actionShowDeviceContactsCWA":
                intent = new Intent(this, ContactListActivity_CWA.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction(intentName);
                startActivity(intent);
                break;
            case "actionShowDeviceSettings":
                intent = new Intent(this, DeviceSettingsActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction(intentName);
                startThisActivityForResult(intent, 7837);
                break;
            case "actionShowDeviceAudioSettings":
                intent = new Intent(this, AudioSettingsActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction(intentName);
                startThisActivityForResult(intent, 7833);
                break;
            case "actionShowDeviceAlarms":
                intent = new Intent(this, AlarmListActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction(intentName);
                startActivity(intent);
                break;
            case "actionShowDeviceDND":
                intent = new Intent(this, DoNotDisturbActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction(intentName);
                startThisActivityForResult(intent, 7835);
                break;
            case "actionShowEventLog":
                intent = new Intent(this, EventLogActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction(intentName);
                startActivity(intent);
                break;
            case "actionShowChangePassword":
                intent = new Intent(this, ChangePasswordActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction(intentName);
                startActivity(intent);
                break;
            default:
                intent = new Intent(this, LogInOrRegisterActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction(intentName);
                startActivity(intent);
                break;
        }
        overridePendingTransition(enterTransition, R.anim.fade_out);
    }

    /**
     * Redirects two actions to explicit screens and copies the extras, but not the flags or data,
     * of the given intent. Any other intent, or one with no action, is started unchanged. Example:
     * an intent with action actionEditContact and a contact extra becomes an intent for
     * ContactEditActivity with the same action and extra.
     */
    public void startThisActivity(Intent intent){
        if (intent.getAction() != null){
            switch (intent.getAction()){
                case "actionShowDeviceContacts":
                    intent = new Intent(this, ContactListActivity.class)
                            .setAction(intent.getAction()).putExtras(intent);
                    break;
                case "actionEditContact":
                    intent = new Intent(this, ContactEditActivity.class)
                            .setAction(intent.getAction()).putExtras(intent);
                    break;
            }
        }
        startActivity(intent);
        overridePendingTransition(enterTransition, R.anim.fade_out);
    }

    /**
     * Logs the request, then starts the screen for result with the enter transition. The request
     * code comes back through onActivityResult, whose switch handles some codes before passing
     * every result on to super.
     */
    public void startThisActivityForResult(Intent intent, int requestCode){
        Utils.logData("!!!Starting a "+intent+" for result "+requestCode);

        startActivityForResult(intent, requestCode);
        overridePendingTransition(enterTransition, R.anim.fade_out);
    }

    /**
     * Hides the status and navigation bars with sticky immersive flags and lets the layout extend
     * under them. On Android P and newer it also draws into the short-edge display cutout.
     * exitFullScreen undoes each of these changes.
     */
    public void goFullScreen(){
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    }

    /**
     * Restores the normal system bars. The status bar colour is read again from the theme's
     * colorPrimary, so it matches the current theme rather than keeping whatever full-screen mode
     * left.
     */
    public void exitFullScreen(){
        getWindow().getDecorView().setSystemUiVisibility(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        TypedValue windowStatusBarColor = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, windowStatusBarColor, true);
        getWindow().setStatusBarColor(windowStatusBarColor.data);
    }

    /**
     * Each subclass must implement these three callbacks for actions on generic settings list
     * items. They receive both the item and its adapter, so the subclass can update the list.
     */
    public abstract void settingsItemEditableActionTriggered(GenericListItem settingsItem, GenericListAdapter listAdapter, int actionId, EditText editText);
    public abstract void settingsItemToggled(GenericListItem settingsItem, GenericListAdapter listAdapter);
    public abstract void settingsItemActivated(GenericListItem settingsItem, GenericListAdapter listAdapter);

    /**
     * Shows a single-choice language dialog that preselects the saved language, or English when
     * the saved language is not in app_languages. On OK with a new choice, the preference is
     * saved, Lingver switches the app locale and the listener is told. Unless languageNotChanged
     * is true, the screen is also flagged and recreated so that attachBaseContext applies the new
     * language. Choosing the same language only logs it.
     */
    public void selectLanguage(OnLanguageChangedListener onLanguageChangedListener, boolean languageNotChanged){
        final String[] appLanguages = getResources().getStringArray(R.array.app_languages);
        String[] appLanguageNames = getResources().getStringArray(R.array.app_language_names);
        String sAppLanguage = Preferences.getString(this, "appLanguage", Locale.getDefault().getLanguage());
        if (!Arrays.asList(appLanguages).contains(sAppLanguage)){
            // Fall back to English for unsupported languages
            sAppLanguage = "en";
        }
        final String currentLanguage = sAppLanguage;
        Utils.logData("Current language: "+currentLanguage);
        int selectedItem = Arrays.asList(appLanguages).indexOf(currentLanguage);
        languageSelectorDialog = Utils.showDialogWithASingleListItemSelector(
                this,
                getString(R.string.label_Application_language),
                getString(R.string.label_Choose_language_to_view_application_in),
                appLanguageNames,
                selectedItem,
                0,
                getString(R.string.button_OK),
                getString(R.string.button_Cancel),
                () -> {
                    // A negative index means nothing was selected, and then nothing changes.
                    int selectedLanguageIndex = Utils.getSingleListSelectedItemIndex();
                    if (selectedLanguageIndex >= 0) {
                        String selectedLanguage = appLanguages[selectedLanguageIndex];
                        if (!selectedLanguage.equals(currentLanguage)) {
                            Utils.logData("Language selected: " + selectedLanguage);

                            Preferences.put(this, "appLanguage", selectedLanguage);
                            Lingver.getInstance().setLocale(getApplicationContext(), new Locale(selectedLanguage));
                            if (onLanguageChangedListener != null) {
                                onLanguageChangedListener.languageChanged(selectedLanguage);
                            }
                            if (!languageNotChanged) {
                                Utils.setLanguageChanged(true);
                                recreate();
                            }
                        } else {
                            Utils.logData("Language " + selectedLanguage + " unchanged");
                        }
                    }
                },
                null,
                checkedItemPosition -> {
                    // Show the dialog texts in the clicked language
                    Utils.logData("Language clicked: "+checkedItemPosition);
                    // The click position indexes the codes array, while the dialog shows names, so
                    // app_languages and app_language_names must be aligned by index. The four
                    // views are looked up in the stored dialog on every click.
                    String checkedLanguage = appLanguages[checkedItemPosition];

                    ((TextView)languageSelectorDialog.findViewById(R.id.title)).setText(Utils.getLocalisedString(BaseActivity.this, R.string.label_Application_language, checkedLanguage));
                    ((TextView)languageSelectorDialog.findViewById(R.id.message)).setText(Utils.getLocalisedString(BaseActivity.this, R.string.label_Choose_language_to_view_application_in, checkedLanguage));
                    ((TextView)languageSelectorDialog.findViewById(R.id.btn_cancel)).setText(Utils.getLocalisedString(BaseActivity.this, R.string.button_Cancel, checkedLanguage));
                    ((TextView)languageSelectorDialog.findViewById(R.id.btn_ok)).setText(Utils.getLocalisedString(BaseActivity.this, R.string.button_OK, checkedLanguage));
                },
                true);
    }

    /**
     * Returns true only when every result is granted and at least one result exists. Example:
     * {GRANTED, DENIED} returns false at the second entry. An empty array, as happens when the
     * request is interrupted, also returns false.
     */
    private boolean isPermissionGranted(int[] grantResults){
        for (int result : grantResults) {
            // check if all are granted
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return grantResults.length > 0;
    }

    /**
     * Starts the call-connecting screen for an outgoing call to the current device.
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance forward rather than stacking a
     * new one. The transitions on this instance are changed first, so the call screen appears
     * without a slide-in, and every later transition from this screen uses them too.
     */
    public void initiateVideoCall(){
        Intent videoCallConnectingActivity = new Intent(this, VideoCallConnectingActivity.class);
        videoCallConnectingActivity.setAction("actionStartVideoCall");
        videoCallConnectingActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        videoCallConnectingActivity.putExtra("com.weldalia.mykifamily.videocall.DEVICE_ID", Utils.getCurrentDeviceID());
        videoCallConnectingActivity.putExtra("com.weldalia.mykifamily.videocall.CALL_TYPE", "voipOut");
        enterTransition = 0;
        exitTransition = R.anim.fade_out;
        startThisActivity(videoCallConnectingActivity);
    }

    /**
     * Opens the device-type chooser for result 7775. That code has no case in this class's switch
     * and goes straight to super.
     */
    public void startAddingNewDevice() {
        startThisActivityForResult(new Intent(this, ChooseDeviceToAdd.class), 7775);
    }

    /**
     * Entry point once a device type is known. Without a stored name and phone in userSettings, it
     * first opens the account details screen (7845) and passes type and barcode as dt and bc, so
     * that a 16729 result can call this method again with them. MKT01 and MKW01 always get the
     * tutorial, and unknown types only produce a message.
     */
    public void selectDeviceToAdd(String sDeviceType, String sBarcodeContents){
        JSONObject accountInfo = Preferences.getJSONObject(getApplicationContext(), "userSettings");
        if (accountInfo.optString("name", "").length() > 0 && accountInfo.optString("phone", "").length() > 0) {
            // Filled information about the user is present
            switch (sDeviceType){
                case "MLT06":
                case "MKW02":
                case "M4GKV":
                case "MLT08":
                case "MJUNR":
                case "M4GG3":
                case "M4GG5":
                    Utils.logData("UserSettings: " + accountInfo);
                    // The tutorial was just completed or is turned off. A barcode already at hand
                    // is processed directly instead of scanning again.
                    if (newDeviceTutorialShown ||
                            Preferences.getBoolean(getApplicationContext(), "skipNewDeviceTutorial", false)) {
                        if (sBarcodeContents != null && sBarcodeContents.length() > 0) {
                            processBarcodeScanResult(sBarcodeContents);
                        } else {
                            openBarcodeScanner();
                        }
                    } else {
                        // The tutorial receives the barcode and type as b and d. Its result
                        // arrives under 7760, the same code as a scan, and is read as a scan
                        // result.
                        startThisActivityForResult(
                                new Intent(this, AddDeviceTutorialWatch.class).putExtra("b", sBarcodeContents).putExtra("d", sDeviceType),
                                7760);
                    }
                    break;
                case "MKT01":
                case "MKW01":
                    startThisActivityForResult(
                            new Intent(this, AddDeviceTutorialWatch.class).putExtra("b", sBarcodeContents).putExtra("d", sDeviceType),
                            7760);
                    break;
                default:
                    Utils.showMessageDialog(this, "Add device","Don't know what to do with device type "+sDeviceType, "OK", "", null, null, true);
                    break;
            }
        } else {
            Utils.logData("User details incomplete....");
            startThisActivityForResult(new Intent(this, AccountInfoActivity.class).setAction("actionShowEnterUserDetails").putExtra("dt", sDeviceType).putExtra("bc", sBarcodeContents), 7845);
        }
    }

    /**
     * Returns the thumbnails in the photo directory's .thumbs folder whose full-size image, with
     * the same name, still exists next to that folder. Example: .thumbs/a.jpg is kept only if the
     * photo directory holds a.jpg. With no user name it returns an empty list without touching
     * storage. A missing or unreadable folder also gives an empty list, and the returned list can
     * be modified.
     */
    public List<File> getRecentPhotosForUsername() {
        if (Utils.getUserName().length() == 0){
            return new ArrayList<>();
        }
        // Only .png, .jpg and .jpeg names pass. parentFile is .thumbs, so parentFile.getParent()
        // is the photo directory itself.
        File[] recentPhotos = new File(determineImageStorageDirectory().getAbsolutePath(), ".thumbs").listFiles(file -> {
            File parentFile = file.getParentFile();
            return (file.getName().endsWith(".png") || file.getName().endsWith(".jpg") || file.getName().endsWith(".jpeg")) && parentFile != null && new File(parentFile.getParent(), file.getName()).exists();
        });
        return recentPhotos != null ? new ArrayList<>(Arrays.asList(recentPhotos)) : new ArrayList<>();
    }

    public File determineImageStorageDirectory(){
        return determineStorageDirectory("MyKiPhotos");
    }
    /**
     * Resolves a writable per-user folder in three steps. First it tries the saved storageDir,
     * when a user is logged in and the path contains the user name. Next it tries the first
     * writable external media directory, creating <user>/<sDirectory> under it and saving that as
     * storageDir. Last comes the app's private files directory, which is not saved. Each call also
     * ensures a .thumbs subfolder with a .nomedia marker and removes any .nomedia from the folder
     * itself, so media scanners index the photos but not the thumbnails.
     */
    public File determineStorageDirectory(String sDirectory){
        // First try the account-specific dir -- perhaps we were logged in the last time and we have a preference
        File thisFolder = null;
        if (Utils.getUserName().length() > 0) {
            if (Preferences.contains(this, "storageDir")) {
                String sDir = Preferences.getString(this, "storageDir", "/");
                // The user-name check stops a folder saved for another account from being reused
                // after the user changes.
                if (sDir.contains(Utils.getUserName())) {
                    thisFolder = new File(sDir);
                }
            }
        }
        // Reached when no saved folder applies or the saved folder has become unwritable.
        if (thisFolder == null || !thisFolder.canWrite()){
            Utils.logData(thisFolder+" cannot be written into. Trying to determine a new storage directory...");
            File[] storageDirs = getApplicationContext().getExternalMediaDirs();
            for (File thisStorageDir : storageDirs){
                Utils.logData("externalMediaDir: " + thisStorageDir.getAbsolutePath());
                if (thisStorageDir.canWrite()){
                    Utils.logData("This directory is writable, using it");
                    // Example: user name user1 and sDirectory MyKiPhotos give
                    // <mediaDir>/user1/MyKiPhotos.
                    thisFolder = new File(thisStorageDir, Utils.getUserName() + '/' + sDirectory);
                    if (!thisFolder.exists()) {
                        thisFolder.mkdirs();
                    }
                    Preferences.put(this, "storageDir", thisFolder.getAbsolutePath());
                    break;
                }
            }
        }
        if (thisFolder == null || !thisFolder.canWrite()){
            // Last resort. Internal storage is not remembered, so the next call tries the external
            // directories again.
            thisFolder = getFilesDir();
        }

        File thumbsSubDir = new File(thisFolder.getAbsoluteFile(), ".thumbs");
        if (!thumbsSubDir.exists()){
            thumbsSubDir.mkdirs();
        }
        Utils.logData("Using external files dir: "+ thisFolder);
        File noMedia = new File(thisFolder, ".nomedia");
        if (noMedia.exists()){
            noMedia.delete();
        }
        File noMedia2 = new File(thumbsSubDir.getAbsolutePath(), ".nomedia");
        // A failure to create the marker is ignored; the thumbnails then stay visible to media
        // scanners.
        try {
            if (!noMedia2.exists()){
                noMedia2.createNewFile();
            }
        } catch (Exception ignored) {
        }

        return thisFolder;
    }
    /**
     * Prepares the output file <photo dir>/<imageFilename>, stores the listener, and opens a
     * chooser that offers content pickers plus the camera. The camera writes straight into the
     * pre-created file through a FileProvider URI, while a picked file is copied into it later in
     * onActivityResult. If the directory cannot be created, the method returns without opening
     * anything and without storing the listener.
     */
    public void chooseFileOrTakePicture(String imageFilename, OnPhotoSelectedOrTakenListener onPhotoSelectedOrTakenListener){
        File externalFilesDir = determineImageStorageDirectory();

        if(externalFilesDir.getParentFile() != null && !externalFilesDir.exists()){
            Utils.logData("Attempting to create "+externalFilesDir.getAbsolutePath()+": "+ externalFilesDir.mkdirs());
        }
        Utils.logData("Attempting to access "+externalFilesDir.getAbsolutePath());
        if (!externalFilesDir.exists()){
            Utils.logData("It does not exist...");
            if (!externalFilesDir.mkdirs()) {
                Utils.logData("Failed to create directory "+externalFilesDir.getAbsolutePath()+" !!!!");
                return;
            } else {
                Utils.logData("Directory created");
            }
        } else {
            Utils.logData("Directory already exists");
        }

        mCapturedImageFile = new File(externalFilesDir.getAbsolutePath(), imageFilename);
        if (!mCapturedImageFile.exists()) {
            Utils.logData(mCapturedImageFile.getAbsolutePath()+" does not exist, naturally.");
            try {
                if (mCapturedImageFile.getParentFile() != null && !mCapturedImageFile.getParentFile().exists()) {
                    mCapturedImageFile.getParentFile().mkdirs();
                }
                mCapturedImageFile.createNewFile();
                Utils.logData(mCapturedImageFile.getAbsolutePath()+" created!");
            } catch (IOException exception) {
                Utils.logData("Could not pre-create image file. Resulting image will be of a unusable resolution");
                exception.printStackTrace();
            }
        }
        // Removes any .nomedia marker from the photo's folder, so the result stays visible to
        // media scanners.
        File noMedia = new File(mCapturedImageFile.getParentFile(), ".nomedia");
        if (noMedia.exists()){
            noMedia.delete();
        }

        this.onPhotoSelectedOrTakenListener = onPhotoSelectedOrTakenListener;

        // The same provider URI also serves as the crop output, so the cropped square overwrites
        // the captured or copied image in place. The authority must match the one the FileProvider
        // is registered under, <package>.fileProvider.
        mCapturedImageURI = GenericFileProvider.getUriForFile(getApplicationContext(), getPackageName()+".fileProvider",  mCapturedImageFile);
        mTargetImageURI = mCapturedImageURI;

        Intent takeImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takeImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

        Intent chooseImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
        chooseImageIntent.addCategory(Intent.CATEGORY_OPENABLE);
        chooseImageIntent.setType("image/*");

        // GET_CONTENT is the chooser's main intent, and the capture intent is added through
        // EXTRA_INITIAL_INTENTS, so camera apps appear in the same list as the pickers.
        Intent chooserIntent = Intent.createChooser(chooseImageIntent, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{takeImageIntent});

        startActivityForResult(chooserIntent, 7820);
    }

    /**
     * Handles the request codes that this class starts itself, then calls super so that fragments
     * still receive the result. Only code 7761, the cancelled branch of 7760 and a failed copy in
     * 7820 return before super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent requestIntent) {
        Utils.logData("!!!onActivityResult( requestCode "+requestCode+", resultCode "+resultCode+", requestIntent "+requestIntent+" )");
        Utils.logIntentExtras(requestIntent, "!!!BaseActivity::onActivityResult");
        switch (requestCode){
            // The new-device information screen has closed. Whatever its result, this screen
            // reports 16660 to its own caller and closes.
            case 7761:
                setResult(16660);
                endMe();
                return;
            // A scan or the tutorial has returned. Any returned intent is treated as a scan and
            // its SCAN_RESULT is processed. No intent means the user cancelled, and a screen that
            // was opened only to add a device then closes.
            case 7760:
                if (requestIntent != null){
                    processBarcodeScanResult(requestIntent.getStringExtra("SCAN_RESULT"));
                } else {
                    if (getIntent() != null && "actionStartAddingNewDevice".equals(getIntent().getAction())){
                        endMe();
                        return;
                    }
                }
                break;
            // Result 16640 marks the tutorial as shown. With the manual extra set, a code built
            // from the d extra by getTacByDeviceType is processed as if it had been scanned;
            // otherwise the scanner opens.
            case 7831:
                if (resultCode == 16640) {
                    newDeviceTutorialShown = true;
                    if (requestIntent != null && requestIntent.hasExtra("manual") && requestIntent.getBooleanExtra("manual", false)) {
                        processBarcodeScanResult(new GenericMyKiDevice().getTacByDeviceType(requestIntent.getStringExtra("d") + "E-IMEI_"));
                    } else {
                        openBarcodeScanner();
                    }
                }
                break;
            // Reports success to the stored callback only when the password screen returned 16635.
            // Any other result, cancel included, reports false.
            case 7765:
                if (onAskForUserAccountPasswordResult != null) {
                    onAskForUserAccountPasswordResult.passwordEntered(resultCode == 16635);
                }
                break;
            // Account details were completed with result 16729, so adding resumes with the dt and
            // bc extras. If no intent came back, it goes straight to the scanner.
            case 7845:
                if (resultCode == 16729) {
                    if (requestIntent != null) {
                        selectDeviceToAdd(requestIntent.getStringExtra("dt"), requestIntent.getStringExtra("bc"));
                    } else {
                        openBarcodeScanner();
                    }
                }
                break;
            // Photo chooser result. A returned data URI means a file was picked; otherwise the
            // camera wrote into mCapturedImageFile. If the user cancelled, the pre-created file is
            // deleted.
            case 7820:
                if (resultCode == RESULT_OK) {
                    // Image taken or selected
                    if (requestIntent != null && requestIntent.getData() != null) {
                        // The picked content is copied into the pre-created file in 2048-byte
                        // chunks and rotated, and its file URI becomes the crop input. Crop then
                        // writes to mTargetImageURI, which still points at the same file. An empty
                        // stream (the first read returns 0 or -1) shows a toast and skips
                        // cropping.
                        mCapturedImageURI = requestIntent.getData();
                        Utils.logData("!!!A file was selected!! "+mCapturedImageURI.toString());
                        // Try-with-resources closes both streams even when copying fails. Any
                        // exception logs and returns before super.
                        try (InputStream inputStream = getContentResolver().openInputStream(mCapturedImageURI)) {
                            if (inputStream != null) {
                                try (OutputStream outputStream = new FileOutputStream(mCapturedImageFile)) {
                                // write the inputStream to the File
                                byte[] bytes = new byte[2048];
                                int read = inputStream.read(bytes);
                                if (read > 0) {
                                    do {
                                        outputStream.write(bytes, 0, read);
                                    } while ((read = inputStream.read(bytes)) != -1);
                                    mCapturedImageFile = new File(mCapturedImageFile.getAbsolutePath());
                                    Utils.rotateBitmap(mCapturedImageFile);
                                    mCapturedImageURI = Uri.fromFile(mCapturedImageFile);

                                    Utils.logData("!!!Converted uri: "+mCapturedImageURI.toString());
                                    doCrop();
                                } else {
                                    Utils.logData("!!!Failed to read from inputStream!!!");
                                    Toast.makeText(this,"This file can not be used. Please try another.", Toast.LENGTH_SHORT).show();
                                }
                                }
                            } else {
                                Utils.logData("!!!Failed to open inputStream from URI "+mCapturedImageURI.toString());
                            }
                        } catch (Exception ex) {
                            Utils.logData("!!!Failed parsing input file: "+ex.getMessage());
                            ex.printStackTrace();
                            return;
                        }
                    } else {
                        Utils.logData("A picture was taken");
                        // Camera path. A non-empty file means an image was written, so the file is
                        // rotated, content observers are told of the change and cropping starts. A
                        // zero-length file means nothing was captured, so it is removed. A bare
                        // name without a slash is treated as an app-private file and removed
                        // through deleteFile.
                        if (mCapturedImageFile == null){
                            Utils.logData("!!!mCapturedImageFile IS NULL!!! WTF??!?!?!!");
                        } else if (mCapturedImageFile.length() > 0L){
                            Utils.rotateBitmap(mCapturedImageFile);
                            getContentResolver().notifyChange(mCapturedImageURI, null);
                            doCrop();
                        } else {
                            Utils.logData("mCapturedImageFile is 0");
                            if (!mCapturedImageFile.getAbsolutePath().contains("/")) {
                                deleteFile(mCapturedImageFile.getAbsolutePath());
                            } else {
                                mCapturedImageFile.delete();
                            }
                        }
                    }
                } else {
                    if (mCapturedImageFile != null && mCapturedImageFile.exists()) {
                        Utils.logData("Deleting "+mCapturedImageFile.getAbsolutePath()+": "+mCapturedImageFile.delete());
                    }
                }
                break;
            // Crop result. On success the cropped file is size-limited, a 100x100 PNG thumbnail
            // with the same file name is saved under .thumbs, and the listener gets the file. On
            // cancel or error the file is deleted. Either way the three photo fields are cleared,
            // which ends the flow.
            case 7780:
                // Image cropped
                if (resultCode == RESULT_OK) {
                    Utils.logData("Image cropped: "+mCapturedImageFile);
                    if (mCapturedImageFile != null) {
                        Utils.resizeBitMapIfNecessary(mCapturedImageFile);
                        Utils.logData("Image file size after cropping and resizing: "+mCapturedImageFile.length()+" b");
                        Bitmap bmScaled = Utils.resizeBitmap(BitmapFactory.decodeFile(mCapturedImageFile.getAbsolutePath()), 100, 100);
                        // The thumbnail keeps the photo's name, for example photo.jpg, even though
                        // it holds PNG data. getRecentPhotosForUsername relies on that matching
                        // name to pair it with the full image.
                        Utils.saveBitmapAsFile(new File(determineImageStorageDirectory().getAbsolutePath(), "/.thumbs/" + mCapturedImageFile.getName()), bmScaled, Bitmap.CompressFormat.PNG, 100);
                        if (onPhotoSelectedOrTakenListener != null) {
                            onPhotoSelectedOrTakenListener.photoTaken(mCapturedImageFile);
                        }
                    }
                } else {
                    if (mCapturedImageFile != null && mCapturedImageFile.exists()) {
                        Utils.logData("Deleting "+mCapturedImageFile.getAbsolutePath()+": "+mCapturedImageFile.delete());
                    }
                }
                mCapturedImageFile = null;
                mCapturedImageURI = null;
                mTargetImageURI = null;
                break;
        }

        super.onActivityResult(requestCode, resultCode, requestIntent);
    }
    /**
     * Starts the Crop library with a square aspect, and its result comes back as 7780. Both photo
     * URIs must be set, and the 7820 branches set them before calling.
     */
    private void doCrop() {
        Utils.logData("Cropping image at "+mCapturedImageURI.getPath());
        Crop.of(mCapturedImageURI, mTargetImageURI)
                .asSquare()
                .start(this, 7780);
    }


    /**
     * Opens device settings for the given ID with request code 7837, the same code the named
     * action in startThisActivity uses, so both return through one result code.
     */
    public void openDeviceSettings(String deviceID){
        startThisActivityForResult(
                new Intent(this, DeviceSettingsActivity.class).putExtra("deviceID", deviceID),
                7837
        );
    }

    /**
     * Decodes scanned text in two formats. The first is three colon-separated parts with prefix
     * NDP or ADP, carrying a device ID and a PIN: "NDP:1234567890:0000" splits into NDP,
     * 1234567890 and 0000. The second is a 10-character device ID or a 15-character IMEI, accepted
     * for three device types. Any other input, prefix or type ends in the unknown-device message.
     * A device already in the account only gets a notice, and a new one must pass the disclaimer
     * first.
     */
    public void processBarcodeScanResult(String sBarcodeContent){
        Utils.logData("Adding a new device:" + sBarcodeContent);
        String[] sData = sBarcodeContent.split(":");
        if (sData.length == 3){
            switch (sData[0]){
                case "NDP":
                case "ADP":
                    String sDeviceID = sData[1];
                    String sPinCode = sData[2];
                    // A non-dummy device for this ID is treated as already being in the account.
                    if (!Utils.getDevice(sDeviceID).isDummy()) {
                        Utils.logData("DEVICE ALREADY IN ACCOUNT!! HA HA HA!!");
                        Utils.showMessageDialog(
                                BaseActivity.this,
                                getString(R.string.label_Add_new_device),
                                getString(R.string.label_Device_already_in_your_account),
                                getString(R.string.button_OK),
                                "",
                                null,
                                null
                        );
                        return;
                    } else {
                        addDeviceDisclaimer(() -> {
                            Utils.logData("Adding a MyKi 4G/Junior DEVICE " + sDeviceID + " !!!!");
                            // Add the new device to all devices, register, get user settings
                            Utils.logData("OK");
                            Utils.showLoading(BaseActivity.this);
                            GenericMyKiDevice thisDevice = new GenericMyKiDevice();
                            thisDevice.setId(sDeviceID);
                            thisDevice.setIMEI(sDeviceID);
                            // The first eight characters of the ID are passed as the TAC to choose
                            // the device code, so the ID needs at least eight characters. The name
                            // defaults to the device-code index.
                            thisDevice.setDeviceCode(thisDevice.getDeviceCodeByTAC(sDeviceID.substring(0, 8)));
                            thisDevice.setName(thisDevice.getDeviceCodeIndex());
                            // ADP requests privileges for the device with its PIN, while NDP
                            // registers the device itself. The ADP path ends in a dialog whose
                            // buttons close this screen.
                            if ("ADP".equals(sData[0])) {
                                Utils.logData("Requesting privileges for device: " + thisDevice);
                                MyKiGenericAPI.requestPrivilegesForDevice(sDeviceID, sPinCode, Utils.getUserName(),
                                        response -> {
                                            Utils.logData("Privileges requested");
                                            // The response supplies the name shown in the dialog
                                            // and an optional image path. The image is saved as
                                            // files/devices/<id>_<last path segment>: an image
                                            // path a/b/w.png for device 1234567890 gives
                                            // devices/1234567890_w.png.
                                            String sDeviceName = response.optString("name", "-Unknown-");
                                            String sImage = response.optString("image", "");
                                            File imageTarget = new File(getFilesDir() + "/devices/" + sDeviceID + "_" + (new File(sImage).getName()));
                                            // The file-name part comes from the server response,
                                            // so isInsideFolder checks that the resolved target
                                            // really lies in files/devices. If it does not, or if
                                            // there is no image, the dialog shows without a
                                            // picture.
                                            if (sImage.length() > 0 && isInsideFolder(new File(getFilesDir(), "devices"), imageTarget)) {
                                                // Download the image and save it at the right place
                                                String sImageTarget = imageTarget.getPath();
                                                Utils.logData("Downloading image from " + sImage);
                                                Utils.logData("To " + sImageTarget);
                                                // Both download outcomes show the same
                                                // access-requested dialog, with the image only on
                                                // success, and both of its buttons close this
                                                // screen.
                                                MyVolley.downloadImage(
                                                        sImage,
                                                        sImageTarget,
                                                        target -> {
                                                            Utils.hideLoading();
                                                            Utils.showMessageDialog(BaseActivity.this,
                                                                    sDeviceName,
                                                                    getString(R.string.label_Device_access_requested),
                                                                    "OK",
                                                                    "",
                                                                    BitmapFactory.decodeFile(target.getAbsolutePath()),
                                                                    false,
                                                                    this::endMe,
                                                                    this::endMe, false);
                                                        },
                                                        error -> {
                                                            Utils.hideLoading();
                                                            Utils.showMessageDialog(BaseActivity.this,
                                                                    sDeviceName,
                                                                    getString(R.string.label_Device_access_requested),
                                                                    "OK",
                                                                    "",
                                                                    this::endMe,
                                                                    this::endMe);
                                                        }
                                                );
                                            } else {
                                                Utils.showMessageDialog(BaseActivity.this,
                                                        sDeviceName,
                                                        getString(R.string.label_Device_access_requested),
                                                        "OK",
                                                        "",
                                                        this::endMe,
                                                        this::endMe);
                                                Utils.hideLoading();
                                            }
                                        },
                                        Utils::hideLoading
                                );
                            } else {
                                Utils.logData("Registering device: " + thisDevice);
                                // NDP chain: register, fetch fresh user settings and, if the
                                // device now exists locally, make it current. It then writes the
                                // first contact from the user's name and phone, pushes whichever
                                // SOS and favourite settings the device supports, and finally
                                // opens the owner information screen. Each step starts only from
                                // the success callback of the step before it.
                                MyKiGenericAPI.registerDevice(sDeviceID, sPinCode, thisDevice.getName(), registerResponse -> {
                                    MyKiGenericAPI.getUserSettings(userSettings -> {
                                        Utils.logData("New user settings: " + userSettings);
                                        Utils.logData("Current user devices: " + Utils.getAllDevicesAsJSON());
                                        GenericMyKiDevice currentDevice = Utils.getDevice(sDeviceID);
                                        Utils.logData("Device after registration: " + currentDevice);
                                        if (!currentDevice.isDummy()) {
                                            Utils.setCurrentDeviceID(sDeviceID);
                                            Preferences.put(getApplicationContext(), "lastSelectedDevice", sDeviceID);
                            /* In addition to the registration process, perform some auto-settings:
                             1) Create first contact: name, phone from user settings, image, etc. etc.
                             2) Upload one or more settings to the device
                             */
                                            // -- #1 --
                                            JSONObject oImage = userSettings.optJSONObject("image");
                                            if (oImage == null) {
                                                oImage = new JSONObject();
                                            }
                                            String sUserName = userSettings.optString("name");
                                            // Falls back to the login user name when the settings
                                            // have no display name.
                                            if (sUserName.length() == 0) {
                                                sUserName = Utils.getUserName();
                                            }
                                            String sPhone = userSettings.optString("phone");
                                            MyKiGenericContact myDad = Utils.getCurrentDevice().createContact(sUserName, Utils.getUserName(), sPhone, Utils.getCurrentDevice().getContactGroupFamily(), oImage, 1, "666"); // Contact into Family group
                                            MyKiGenericAPI.setPhoneBookContact(sDeviceID, myDad.getContactID(), myDad.toJSON(), saveContactResponse -> {
                                                Utils.logData("First contact updated!!");
                                                // -- #2 --
                                                JSONObject updatedSettings = new JSONObject();
                                                // SOS is set only when the settings hold a non-empty
                                                // phone and the device supports SOS actions, and
                                                // favourites slot 1 points to the new contact. With
                                                // neither, no settings request is sent and the owner
                                                // screen opens directly. An exception while the JSON
                                                // is built skips both.
                                                try {
                                                    // -- #2.1 --
                                                    if (userSettings.has("phone") && userSettings.optString("phone").length() > 0 && currentDevice.supportsSosActions()) { // Set phone and enable it
                                                        updatedSettings.put(currentDevice.getSettingName("sos"), currentDevice.formatSosAction(userSettings.optString("phone")));
                                                    }
                                                    // -- #2.2 --
                                                    if (currentDevice.supportsFavourites()) { // Set speed dial to the first contact
                                                        updatedSettings.put(currentDevice.getSettingName("favourites"), new JSONObject().put("1", myDad.getContactID()));
                                                    }
                                                    if (updatedSettings.length() > 0) {
                                                        MyKiGenericAPI.setDeviceSettings(sDeviceID, updatedSettings, saveDeviceSettingsResponse -> deviceAddedShowOwnerInformation(), null);
                                                    } else {
                                                        deviceAddedShowOwnerInformation();
                                                    }
                                                } catch (Exception ignored) {
                                                }
                                            }, null);
                                        }
                                    }, null);
                                }, null);
                            }
                        });
                    }
                    return;
            }
        } else if (sBarcodeContent.length() == 10 || sBarcodeContent.length() == 15) { // 10 characters: a device ID, 15: an IMEI
            // The TAC is always taken from the first eight scanned characters. For a 10-character
            // ID, a lookup result whose isok is true replaces both the type and the content with
            // the code and IMEI it found.
            GenericMyKiDevice deviceToAdd = new GenericMyKiDevice();
            String sDeviceType = deviceToAdd.getDeviceCodeByTAC(sBarcodeContent.substring(0, 8));
            if (sBarcodeContent.length() == 10) {
                JSONObject jcontRes = Utils.determineImeiFromDeviceID(sBarcodeContent);
                if (jcontRes.optBoolean("isok")) {
                    sDeviceType = jcontRes.optString("code");
                    sBarcodeContent = jcontRes.optString("imei");
                }
            }
            Utils.logData("!!!Device to add: " + sDeviceType + ", IMEI: " + sBarcodeContent);
            // The device ID is taken as characters 4 to 13 of the IMEI, or is the scanned ID
            // itself when no IMEI was found.
            final String sDeviceID = sBarcodeContent.length() == 10 ? sBarcodeContent : sBarcodeContent.substring(4, 14);
            final String sIMEI = sBarcodeContent;
            // Only these three types go on; any other type leaves the switch and ends in the
            // unknown-device message.
            switch (sDeviceType) {
                case "MKT01":
                case "MKW01":
                case "MKW02":
                    if (!Utils.getDevice(sDeviceID).isDummy()) {
                        Utils.logData("DEVICE ALREADY IN ACCOUNT!! HA HA HA!!");
                        Utils.showMessageDialog(
                                BaseActivity.this,
                                getString(R.string.label_Add_new_device),
                                getString(R.string.label_Device_already_in_your_account),
                                getString(R.string.button_OK),
                                "",
                                null,
                                null
                        );
                    } else {
                        final String thisSDeviceType = sDeviceType;
                        // Once the user accepts, the device is added locally before it is
                        // registered, and the information screen asks for the PIN. That screen's
                        // result, 7761, closes this screen.
                        addDeviceDisclaimer(() -> {
                            Utils.logData("Pin set, showing device info window...");
                            deviceToAdd.setId(sDeviceID);
                            deviceToAdd.setIMEI(sIMEI);
                            deviceToAdd.setDeviceCode(thisSDeviceType);
                            deviceToAdd.setName(deviceToAdd.getDeviceCodeIndex());
                            Utils.addDevice(deviceToAdd);
                            startThisActivityForResult(new Intent(this, NewDeviceEnterInformation.class)
                                    .putExtra("deviceID", sDeviceID)
                                    .putExtra("deviceCode", thisSDeviceType)
                                    .putExtra("IMEI", sIMEI)
                                    .putExtra("needPinCodeToRegister", true)
                                    .putExtra("name", deviceToAdd.getName())
                                    .putExtra("focus", "pin"), 7761);
                        });
                    }
                    return;
            }
        }
        Utils.showMessageDialog(
                BaseActivity.this,
                getString(R.string.label_Error),
                getString(R.string.label_Scanned_unknown_device),
                getString(R.string.button_OK),
                "",
                null,
                null,
                true);
    }

    /**
     * Reports how doRegisterDevice ended: true with the device as now stored, or false with the
     * device that was passed in.
     */
    public interface OnDeviceRegistrationResultListener {
        void deviceRegistered(boolean success, GenericMyKiDevice device);
    }
    /**
     * Registers a device through the Cwa API and writes its IMEI, device code and phone as
     * settings. After waiting one second on the main thread, it reloads the user settings, makes
     * the device current and stores two initial contacts. The phone book is first written in one
     * request; if that fails, the two contacts are saved one at a time. The listener hears true
     * only at the end of either path, and false only when registration fails.
     */
    public void doRegisterDevice(GenericMyKiDevice newDevice, String sPin, OnDeviceRegistrationResultListener onDeviceRegistrationResultListener){
        Utils.showLoading(this);

        final String sDeviceID = newDevice.getId();
        MyKiCwaAPI.registerDevice(sDeviceID, sPin, newDevice.getName(), Utils.getUserName(), registerResponse -> {
            // Set the IMEI and device code before proceeding
            Utils.logData("!!!Device "+sDeviceID+" registered. Setting IMEI and deviceCode ("+newDevice.getIMEI()+":"+newDevice.getDeviceCode()+")...");

            // A JSON error here is ignored, and the settings request still goes out with whatever
            // was already put.
            JSONObject setSettings = new JSONObject();
            try {
                setSettings.put("imei", newDevice.getIMEI());
                setSettings.put("deviceCode", newDevice.getDeviceCode());
                setSettings.put("msisdn", newDevice.getPhone());
            } catch (Exception ignored) {
            }

            MyKiCwaAPI.setDeviceSettings(sDeviceID, setSettings, setIMEIresponse -> {
                Utils.logData("!!!IMEI and deviceCode saved. Re-getting user settings...");
                // Re-get the user settings after a short delay
                mHandler.postDelayed(() -> MyKiCwaAPI.getUserSettings(userSettings -> {
                    Utils.logData("!!!User settings are here. Devices: "+userSettings.optJSONObject("devices")+". Moving on to first contact...");
                    // The device must be current before the contacts are built, because
                    // createContact, the family group and the phone-book serial are all read from
                    // Utils.getCurrentDevice().
                    Utils.setCurrentDeviceID(sDeviceID);
                    JSONObject oImage = userSettings.optJSONObject("image");
                    if (oImage == null) {
                        oImage = new JSONObject();
                    }
                    // The first contact uses the account's name and phone in the family group at
                    // index 0, and the second is an empty phone-book entry at index 1. Both have
                    // SOS set.
                    MyKiGenericContact myDad = Utils.getCurrentDevice().createContact(userSettings.optString("name"), Utils.getUserName(), userSettings.optString("phone"), Utils.getCurrentDevice().getContactGroupFamily(), oImage, 1, "666") // Contact into Family group
                            .setSos(true)
                            .setIndex(0);
                    MyKiGenericContact yourMom = Utils.getCurrentDevice().createContact("", "", "", "Phonebook", new JSONObject(), 2, "667") // Contact into Phonebook group
                            .setSos(true)
                            .setIndex(1);
                    try {
                        JSONObject contact1 = myDad.toJSON();
                        JSONObject contact2 = yourMom.toJSON();
                        JSONObject newContacts = new JSONObject()
                                .put(myDad.getContactID(), contact1)
                                .put(yourMom.getContactID(), contact2);
                        // The serial sent is the device's current phone-book serial plus one, for
                        // example 4 when the device holds 3.
                        MyKiCwaAPI.setPhoneBook(sDeviceID, Utils.getCurrentDevice().getPhoneBookSerial() + 1, newContacts, saveContactResponse -> {
                            Utils.logData("!!!Contacts saved. Device registration finished!");
                            if (onDeviceRegistrationResultListener != null){
                                onDeviceRegistrationResultListener.deviceRegistered(true, Utils.getDevice(sDeviceID));
                            }
                        }, () -> {
                            Utils.logData("Failed to save multiple contacts at once. Trying one by one");
                            MyKiCwaAPI.setPhoneBookContact(sDeviceID, myDad.getContactID(), myDad.toJSON(), saveContactResponse2 -> {
                                Utils.logData("Okay, yourFather saved");
                                MyKiCwaAPI.setPhoneBookContact(sDeviceID, yourMom.getContactID(), yourMom.toJSON(), saveContactResponse1 -> {
                                    Utils.logData("yourMother saved as well!! Device registration finished!!");
                                    if (onDeviceRegistrationResultListener != null){
                                        onDeviceRegistrationResultListener.deviceRegistered(true, Utils.getDevice(sDeviceID));
                                    }
                                }, null);
                            }, null);
                        });
                    } catch (Exception ignored) {
                    }
                }, null), 1000L);
            }, null);
        }, () -> {
            Utils.hideLoading();
            if (onDeviceRegistrationResultListener != null){
                onDeviceRegistrationResultListener.deviceRegistered(false, newDevice);
            }
        });
    }

    /**
     * Compares canonical paths, so .. segments and links are resolved first. The separator is
     * appended so that a sibling such as devicesX does not count as inside devices. Example: base
     * files/devices and target files/devices/../x.png resolve to different prefixes and give
     * false. An I/O error also gives false.
     */
    private static boolean isInsideFolder(File baseFolder, File target) {
        try {
            String sBase = baseFolder.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(sBase);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Shows the adding disclaimer. onAccepted runs only on Accept; Reject passes no action.
     */
    private void addDeviceDisclaimer(Runnable onAccepted){
        Utils.showMessageDialog(
                BaseActivity.this,
                getString(R.string.label_Add_new_device),
                getString(R.string.label_Adding_device_disclaimer),
                getString(R.string.button_Accept),
                getString(R.string.button_Reject),
                onAccepted,
                null,
                false
        );
    }

    /**
     * Final step of NDP adding. It opens the owner information screen marked justAdded with focus
     * on the name (result 7838), then hides the loading indicator left from the registration
     * chain.
     */
    public void deviceAddedShowOwnerInformation(){
        Utils.logData("ADDING DEVICE COMPLETED!!!!!!!");
        try {
            Intent ownerInfoIntent = new Intent(this, OwnerInformationActivity.class);
            ownerInfoIntent.setAction("actionShowOwnerInformation");
            ownerInfoIntent.putExtra("justAdded", true);
            ownerInfoIntent.putExtra("focus", "name");

            startThisActivityForResult(ownerInfoIntent, 7838);
            Utils.hideLoading();
        } catch (Exception e) {
            Utils.logData("Error starting LogInOrRegisterActivity: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Default scan for adding a device, using a prompt from resources and request code 7760, whose
     * result goes to processBarcodeScanResult.
     */
    public void openBarcodeScanner(){
        openBarcodeScanner(getString(R.string.label_Scan_code_from_watch_screen), 7760, null);
    }

    /**
     * Opens the ZXing scanner through the camera-permission callback. That callback runs at once
     * when permission is already held, or later from onRequestPermissionsResult with code 667. The
     * tutorial flag is reset, so the next device add may show the tutorial again. The prompt gets
     * two trailing newlines, camera id 0 is used, no beep sounds and the scanned image is kept.
     * The result arrives in onActivityResult under requestCode.
     */
    public void openBarcodeScanner(String sPrompt, int requestCode, String sScanFormat){
        // Check camera permissions
        checkPermissions(667, (OnCameraPermissionsGrantedListener) cameraPermissionGranted -> {
            newDeviceTutorialShown = false;
            IntentIntegrator barcodeScanner = new IntentIntegrator(BaseActivity.this);
            barcodeScanner.setPrompt(sPrompt + "\n\n");
            barcodeScanner.setRequestCode(requestCode);
            barcodeScanner.setCameraId(0);
            barcodeScanner.setBeepEnabled(false);
            barcodeScanner.setBarcodeImageEnabled(true);
            Utils.logData(String.format(Locale.ENGLISH,"Opening barcode scanner for request %d and formats %s", requestCode, sScanFormat));

            barcodeScanner.initiateScan();
        });

    }

    /**
     * Wires live validation and visibility toggles for a password field and its confirmation. When
     * etPassword and ivTogglePassword are given, etPasswordConfirm, the strength views, the
     * mismatch label and btnContinue must be non-null too, because the watchers use them. Each
     * keystroke in either field recomputes passwordsMatch and enables btnContinue only when
     * emailValid, passwordValid and passwordsMatch are all true.
     */
    public void initPasswordField(EditText etPassword,
                                  ImageView ivTogglePassword,
                                  EditText etPasswordConfirm,
                                  ImageView ivTogglePasswordConfirm,
                                  View viewStrengthIndicator,
                                  TextView tvPasswordStrength,
                                  TextView tvPasswordsDontMatch,
                                  View btnContinue) {
        // One TypedValue is shared by both toggle handlers, and each resolves its colour into it
        // right before tinting.
        final TypedValue newColour = new TypedValue();
        if (etPassword != null && ivTogglePassword != null) {
            etPassword.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Strength 0 marks the password invalid, while 1 and 2 mark it valid. Any
                    // other return value leaves passwordValid as it was, but the match state below
                    // is still updated.
                    switch (Utils.checkPasswordStrength(s.toString())) {
                        case 0:
                            viewStrengthIndicator.setBackgroundColor(getResources().getColor(R.color.passwordStrengthWeak));
                            tvPasswordStrength.setTextColor(getResources().getColor(R.color.passwordStrengthWeak));
                            tvPasswordStrength.setText(R.string.label_Password_strength__weak);
                            passwordValid = false;
                            break;
                        case 1:
                            viewStrengthIndicator.setBackgroundColor(getResources().getColor(R.color.passwordStrengthOkay));
                            tvPasswordStrength.setTextColor(getResources().getColor(R.color.passwordStrengthOkay));
                            tvPasswordStrength.setText(R.string.label_Password_strength__okay);
                            passwordValid = true;
                            break;
                        case 2:
                            viewStrengthIndicator.setBackgroundColor(getResources().getColor(R.color.passwordStrengthGood));
                            tvPasswordStrength.setTextColor(getResources().getColor(R.color.passwordStrengthGood));
                            tvPasswordStrength.setText(R.string.label_Password_strength__good);
                            passwordValid = true;
                            break;
                    }
                    // The match is checked here too, so editing the first field after the
                    // confirmation can switch the mismatch label.
                    passwordsMatch = s.toString().equals(etPasswordConfirm.getText().toString());
                    tvPasswordsDontMatch.setVisibility(passwordsMatch ? View.GONE : View.VISIBLE);
                    btnContinue.setEnabled(emailValid && passwordValid && passwordsMatch);
                }
            });

            etPasswordConfirm.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    passwordsMatch = s.toString().equals(etPassword.getText().toString());
                    tvPasswordsDontMatch.setVisibility(passwordsMatch ? View.GONE : View.VISIBLE);
                    btnContinue.setEnabled(emailValid && passwordValid && passwordsMatch);
                }
            });

            // Compares the input type with 524289 to choose the direction. On a match it switches
            // to the masked password type with the normal colour and the default typeface;
            // otherwise it switches to visible text without suggestions and the focused colour.
            // The text is set again after the type change, and the icon is tinted with the
            // resolved colour.
            ivTogglePassword.setOnClickListener(v -> {
                Utils.logData("etPassword's type is "+etPassword.getInputType());
                String sPasswordWas = etPassword.getText().toString();
                if (etPassword.getInputType() == 524289){ // hide
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    getTheme().resolveAttribute(R.attr.inputFieldTextColourNormal, newColour, true);
                    etPassword.setTypeface(Typeface.DEFAULT);
                } else {
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    getTheme().resolveAttribute(R.attr.inputFieldTextColourFocused, newColour, true);
                }
                etPassword.setText(sPasswordWas);
                ivTogglePassword.getDrawable().setTint(newColour.data);
            });

            // The toggle icon is shown only while the field has focus.
            etPassword.setOnFocusChangeListener((v, hasFocus) -> ivTogglePassword.setVisibility(hasFocus ? View.VISIBLE : View.GONE));
        }

        if (etPasswordConfirm != null && ivTogglePasswordConfirm != null) {
            ivTogglePasswordConfirm.setOnClickListener(v -> {
                Utils.logData("etPasswordConfirm's type is "+etPasswordConfirm.getInputType());
                String sPasswordWas = etPasswordConfirm.getText().toString();
                if (etPasswordConfirm.getInputType() == 524289){ // hide
                    etPasswordConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    getTheme().resolveAttribute(R.attr.inputFieldTextColourNormal, newColour, true);
                    etPasswordConfirm.setTypeface(Typeface.DEFAULT);
                } else {
                    etPasswordConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    getTheme().resolveAttribute(R.attr.inputFieldTextColourFocused, newColour, true);
                }
                etPasswordConfirm.setText(sPasswordWas);
                ivTogglePasswordConfirm.getDrawable().setTint(newColour.data);
            });

            etPasswordConfirm.setOnFocusChangeListener((v, hasFocus) -> ivTogglePasswordConfirm.setVisibility(hasFocus ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * Configures the adapter's delete messages and listener before attaching the swipe helper, so
     * the first swipe after attaching already has them.
     */
    public void setupSwipeToDelete(GenericListAdapter genericListAdapter, RecyclerView recyclerView, int itemDeletedStringResource, int cannotDeleteStringResource, GenericListAdapter.ItemDeletedListener itemDeletedListener){
        genericListAdapter.setCannotDeleteStringResource(cannotDeleteStringResource);
        genericListAdapter.setItemDeletedStringResource(itemDeletedStringResource);
        genericListAdapter.setItemDeletedListener(itemDeletedListener);

        new ItemTouchHelper(new GenericListItemTouchHelper(genericListAdapter)).attachToRecyclerView(recyclerView);
    }

    /**
     * Makes every occurrence of find in the text clickable, each running the same action. Example:
     * "a or a" with find "a" gets spans at 0 to 1 and at 5 to 6. When find does not occur, the
     * text is returned with no spans. The TextView showing the result needs a link movement method
     * for the spans to react to taps.
     */
    public SpannableStringBuilder addClickablePart(String str2parse, String find, Runnable action) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(str2parse);
        int idx1 = str2parse.indexOf(find);
        int idx2 = idx1+find.length();
        while (idx1 != -1){
            ssb.setSpan(
                    new ClickableSpan() {
                        @Override public void onClick(View widget) {
                            action.run();
                        }
                    },
                    idx1,idx2,
                    0);
            // The search resumes at the end of the previous match, so overlapping matches are not
            // marked. When no match remains, idx1 becomes -1 and the loop ends.
            idx1 = str2parse.indexOf(find, idx2);
            idx2 = idx1 + find.length();
        }
        return ssb;
    }

    public interface OnAskForUserAccountPasswordResult{
        void passwordEntered(boolean success);
    }
    /**
     * Opens the password screen with the prompt and button text as msg and btn, and keeps the
     * callback for the 7765 result.
     */
    public void askForUserAccountPassword(String sPrompt, String sButtonText, OnAskForUserAccountPasswordResult onAskForUserAccountPasswordResult){
        this.onAskForUserAccountPasswordResult = onAskForUserAccountPasswordResult;
        startThisActivityForResult(
                new Intent(this, AskForAccountPasswordActivity.class).putExtra("msg", sPrompt).putExtra("btn", sButtonText),
                7765);
    }

    /**
     * Receives the cropped image file once cropping succeeds. It is not called when the user
     * cancels.
     */
    public interface OnPhotoSelectedOrTakenListener {
        void photoTaken(File imageFile);
    }

    /**
     * A marker type; onRequestPermissionsResult hands each answer to the stored listeners of the
     * interface that matches its request code.
     */
    public interface OnPermissionGrantedListener{

    }

    /**
     * Each sub-interface pairs with one request code in checkPermissions: call 666, microphone
     * 670, camera and microphone 671, drawing over other apps 668, camera 667 and location 669.
     * The listener passed in must implement the interface for its code, or the cast in
     * checkPermissions fails.
     */
    public interface OnCallPermissionGrantedListener extends OnPermissionGrantedListener {
        void callPermissionGranted(boolean granted);
    }

    public interface OnMicrophonePermissionGrantedListener extends OnPermissionGrantedListener {
        void microphonePermissionGranted(boolean granted);
    }

    public interface OnCameraAndMicrophonePermissionGrantedListener extends OnPermissionGrantedListener {
        void cameraAndMicrophonePermissionGranted(boolean granted);
    }

    public interface OnDrawOverOtherAppsPermissionGrantedListener extends OnPermissionGrantedListener {
        void drawOverOtherAppsPermissionGranted(boolean granted);
    }

    public interface OnCameraPermissionsGrantedListener extends OnPermissionGrantedListener {
        void cameraPermissionGranted(boolean granted);
    }

    public interface OnLocationPermissionGrantedListener extends OnPermissionGrantedListener {
        void locationPermissionGranted(boolean granted);
    }

    /**
     * Delivers a permission answer to the stored listeners of the matching type. Code 668 never
     * goes through the system dialog, so it has no case here, and any unlisted code leaves the
     * list unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // This method is called when the user responds to a permission request dialog
        Utils.logData("!!!onRequestPermissionsResult( "+ requestCode +", "+ Arrays.toString(permissions) +", "+ Arrays.toString(grantResults)+" )");
        // Listeners are called in the loop and removed afterwards with removeIf, because removing
        // them inside the for-each loop would throw ConcurrentModificationException.
        switch (requestCode){
            case 667:
                // Every listener of this code's type gets the same result and leaves the list; the
                // others wait for the answer to their own request.
                for (OnPermissionGrantedListener onPermissionGrantedListener : onPermissionGrantedListeners) {
                    if (onPermissionGrantedListener instanceof OnCameraPermissionsGrantedListener) ((OnCameraPermissionsGrantedListener) onPermissionGrantedListener).cameraPermissionGranted(isPermissionGranted(grantResults));
                }
                onPermissionGrantedListeners.removeIf(l -> l instanceof OnCameraPermissionsGrantedListener);
                break;
            case 666:
                for (OnPermissionGrantedListener onPermissionGrantedListener : onPermissionGrantedListeners) {
                    if (onPermissionGrantedListener instanceof OnCallPermissionGrantedListener) ((OnCallPermissionGrantedListener) onPermissionGrantedListener).callPermissionGranted(isPermissionGranted(grantResults));
                }
                onPermissionGrantedListeners.removeIf(l -> l instanceof OnCallPermissionGrantedListener);
                break;
            case 669:
                for (OnPermissionGrantedListener onPermissionGrantedListener : onPermissionGrantedListeners) {
                    if (onPermissionGrantedListener instanceof OnLocationPermissionGrantedListener) ((OnLocationPermissionGrantedListener) onPermissionGrantedListener).locationPermissionGranted(isPermissionGranted(grantResults));
                }
                onPermissionGrantedListeners.removeIf(l -> l instanceof OnLocationPermissionGrantedListener);
                break;
            case 670:
                for (OnPermissionGrantedListener onPermissionGrantedListener : onPermissionGrantedListeners) {
                    if (onPermissionGrantedListener instanceof OnMicrophonePermissionGrantedListener) ((OnMicrophonePermissionGrantedListener) onPermissionGrantedListener).microphonePermissionGranted(isPermissionGranted(grantResults));
                }
                onPermissionGrantedListeners.removeIf(l -> l instanceof OnMicrophonePermissionGrantedListener);
                break;
            case 671:
                for (OnPermissionGrantedListener onPermissionGrantedListener : onPermissionGrantedListeners) {
                    if (onPermissionGrantedListener instanceof OnCameraAndMicrophonePermissionGrantedListener) ((OnCameraAndMicrophonePermissionGrantedListener) onPermissionGrantedListener).cameraAndMicrophonePermissionGranted(isPermissionGranted(grantResults));
                }
                onPermissionGrantedListeners.removeIf(l -> l instanceof OnCameraAndMicrophonePermissionGrantedListener);
                break;
        }
    }
    /**
     * Calls the listener at once with true when the permission is already held. Otherwise it
     * stores the listener and asks the system, and the answer comes through
     * onRequestPermissionsResult. The listener must implement the interface for requestCode, or
     * the cast throws ClassCastException. An unknown code does nothing.
     */
    public void checkPermissions(int requestCode, OnPermissionGrantedListener onPermissionGrantedListener) {
        switch (requestCode){
            case 667:
                // Check for permission to access the camera
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    onPermissionGrantedListeners.add(onPermissionGrantedListener);
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA}, requestCode);
                    return;
                } else {
                    ((OnCameraPermissionsGrantedListener) onPermissionGrantedListener).cameraPermissionGranted(true);
                }
                break;
            case 671:
                // Both camera and microphone are requested when either one is missing. The
                // listener gets true only if every requested permission is granted.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    onPermissionGrantedListeners.add(onPermissionGrantedListener);
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, requestCode);
                } else {
                    ((OnCameraAndMicrophonePermissionGrantedListener) onPermissionGrantedListener).cameraAndMicrophonePermissionGranted(true);
                }
                break;
            case 666:
                // Check for permission to make phone calls
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    onPermissionGrantedListeners.add(onPermissionGrantedListener);
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CALL_PHONE}, requestCode);
                } else {
                    ((OnCallPermissionGrantedListener) onPermissionGrantedListener).callPermissionGranted(true);
                }
                break;
            case 669:
                // Only fine location is checked, but fine and coarse location are requested
                // together.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    onPermissionGrantedListeners.add(onPermissionGrantedListener);
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
                } else {
                    ((OnLocationPermissionGrantedListener) onPermissionGrantedListener).locationPermissionGranted(true);
                }
                break;
            case 668:
                // Below Android M, drawing overlays needs no runtime grant, so the listener gets
                // true at once. From M on, it gets true when the app can already draw overlays or
                // the user earlier declined and noOverlayAsking is stored. Otherwise a dialog
                // offers the system overlay settings, and choosing No stores noOverlayAsking so
                // the question is not asked again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(getApplicationContext()) || Preferences.getBoolean(getApplicationContext(), "noOverlayAsking", false)){
                        ((OnDrawOverOtherAppsPermissionGrantedListener) onPermissionGrantedListener).drawOverOtherAppsPermissionGranted(true);
                        return;
                    }
                    Utils.showMessageDialog(this,
                            getString(R.string.label_Video_call),
                            getString(R.string.label_On_top_permission_description, getString(R.string.app_name)),
                            getString(R.string.button_Yes),
                            getString(R.string.button_No),
                            () -> {
                                Intent drawOverIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getPackageName()));
                                startActivity(drawOverIntent);
                            },
                            () -> {
                                Preferences.put(getApplicationContext(), "noOverlayAsking", true);
                            }, false);
                } else {
                    ((OnDrawOverOtherAppsPermissionGrantedListener) onPermissionGrantedListener).drawOverOtherAppsPermissionGranted(true);
                }
                break;
            case 670:
                // Check for permission to record audio
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    onPermissionGrantedListeners.add(onPermissionGrantedListener);
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
                } else {
                    ((OnMicrophonePermissionGrantedListener) onPermissionGrantedListener).microphonePermissionGranted(true);
                }
                break;
        }
    }

}
