/*
 * Collects what is needed to register a new device (an ID or IMEI, a name, a phone number, an
 * optional photo and, when the intent asks for it, a PIN) and submits it. Typed IDs and barcode
 * scans both go through checkDeviceID, which derives a 15-character IMEI and a 10-character ID and
 * enables the send button. When a PIN is needed, startRegisteringDevice calls
 * setPreRegistrationPin. If that call reports the device as not present or unreachable, a polling
 * loop starts on mHandler, running checkIfDeviceNeedsToMove and queueStartDeviceRegistration 20 s
 * apart and steered by the DEVICE_MOVING and DEVICE_MOVED flags. completeDeviceRegistration then
 * registers the device, uploads the photo where supported, reloads user settings and ends with the
 * device ID as the result.
 */
package com.weldalia.mykifamily.activities.add_device;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.apis.MyKiCwaAPI;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class NewDeviceEnterInformation extends BaseActivity {

    /**
     * The 10-character ID, taken from the intent and replaced by checkDeviceID with characters 4
     * to 13 of the derived IMEI; the API calls use this value.
     */
    private String currentDeviceID;
    private String deviceIMEI;
    /**
     * Looked up from the starting ID; checkDeviceID changes its id, IMEI and name, and a
     * successful registration replaces it with the device the server returns.
     */
    private GenericMyKiDevice currentDevice;

    private EditText etDeviceName;
    private EditText etDevicePhone;
    private EditText etDeviceCode;
    private EditText etDeviceIMEI;
    /**
     * Taken from the needPinCodeToRegister extra; it decides whether the send button requests a
     * PIN first and whether completeDeviceRegistration insists on a 4-character code.
     */
    private boolean pinRequired;
    /**
     * Set when the starting ID ends with the "E-IMEI" suffix; only then is the manual ID row shown
     * and the send button disabled until checkDeviceID accepts an ID.
     */
    private boolean manuallyEnterIMEI;

    private TextView btnSendCodeToDevice;
    private TextView tvImeiStart;
    private TextView tvImeiEnd;

    /**
     * Photos picked for the device, newest first; completeDeviceRegistration only reads index 0.
     */
    private final List<File> b64Data = new ArrayList<>();
    private Handler mHandler;

    /**
     * The "device is updating" dialog opened by the first status-1 poll; startRegisteringDevice
     * dismisses it when it runs again.
     */
    private Dialog deviceUpdatingDialog;

    /**
     * True from the first status-1 poll until a status-3 result or a retry from the failure
     * dialog; while true, unexpected poll results count toward CHECK_MOVE_LIMIT instead of showing
     * the offline dialog.
     */
    private boolean DEVICE_MOVING = false;
    /**
     * Set by a status-4 poll during a move; after that, a not-present or unreachable failure
     * requeues registration directly instead of polling again.
     */
    private boolean DEVICE_MOVED = false;
    private int checkMoveRetries = 0;
    /**
     * Milliseconds between queued polls and registration retries. With CHECK_MOVE_LIMIT at 10,
     * unexpected results alone give up after about 10 × 20 s = 200 s. Status-1 results never count
     * toward the limit.
     */
    private final int CHECK_MOVE_INTERVAL = 20000;
    private final int CHECK_MOVE_LIMIT = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if( getIntent() != null ){

            // Main-thread handler shared by the delayed keyboard calls, the resend timeout and
            // both polling runnables.
            mHandler = new Handler(Looper.getMainLooper());

            setContentView(R.layout.activity_device_registered_initial_info);

            currentDeviceID = getIntent().getStringExtra("deviceID");

            // Called on the extra without a null check, so this screen needs a deviceID extra to
            // start.
            manuallyEnterIMEI = currentDeviceID.endsWith("E-IMEI");

            findViewById(R.id.manualImeiHolder).setVisibility( manuallyEnterIMEI ? View.VISIBLE : View.GONE );
            findViewById(R.id.imeiSeparator).setVisibility( manuallyEnterIMEI ? View.VISIBLE : View.GONE );

            deviceIMEI = getIntent().getStringExtra("IMEI");
            btnSendCodeToDevice = (TextView) findViewById(R.id.btnSendCodeToDevice);

            tvImeiStart = findViewById(R.id.tvImeiStart);
            tvImeiEnd = findViewById(R.id.tvImeiEnd);

            currentDevice = Utils.getDevice(currentDeviceID);

            etDeviceIMEI = (EditText) findViewById(R.id.etDeviceIMEI);
            // At most 10 characters can be typed, so typed input can only take the 10-character
            // branch of checkDeviceID; 15-character IMEIs only arrive through the scanner.
            etDeviceIMEI.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            etDeviceIMEI.addTextChangedListener(idTextWatcher);
            if( manuallyEnterIMEI ){

                // The first 4 characters of the stored IMEI become the prefix that checkDeviceID
                // puts in front of a typed ID when the lookup fails.
                tvImeiStart.setText(currentDevice.getIMEI().substring(0, 4));
                tvImeiEnd.setText("-");

                btnSendCodeToDevice.setEnabled(false);
            }

            etDeviceCode = (EditText) findViewById(R.id.etDeviceCode);
            // PIN codes are 4 characters and forced to upper case, matching the length check and
            // toUpperCase in completeDeviceRegistration.
            etDeviceCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4), new InputFilter.AllCaps()});
            etDeviceName = (EditText) findViewById(R.id.etDeviceName);
            etDevicePhone = (EditText) findViewById(R.id.etDevicePhone);

            ImageView btnTakePhoto = findViewById(R.id.ivDevicePhoto);
            btnTakePhoto.setOnClickListener( view -> {
                // Camera permission is requested with code 667; the picker runs only when it is
                // granted.
                checkPermissions( 667, (BaseActivity.OnCameraPermissionsGrantedListener) (gotCameraPermissions) -> {
                    if( gotCameraPermissions ){
                        chooseFileOrTakePicture("imgFor" + currentDeviceID + ".png", (File resultFile) -> {
                            // Inserted at index 0 so that the latest pick is the one uploaded;
                            // older picks stay in the list but are ignored.
                            b64Data.add(0, resultFile);
                            btnTakePhoto.setImageBitmap(Utils.getRoundedCornerBitmap(BitmapFactory.decodeFile(resultFile.getAbsolutePath()), 0));
                        });
                    }
                } );

            });

            Utils.logData("DEVICE TO ADD: " + currentDevice.toString());

            pinRequired = getIntent().getBooleanExtra("needPinCodeToRegister", false);

            ((TextView) findViewById(R.id.mainHeader).findViewById(R.id.deviceName)).setText(R.string.label_Device_information);
            etDeviceName.setText(getIntent().getStringExtra("name"));

            ( manuallyEnterIMEI ? etDeviceIMEI : etDeviceName).requestFocus();
            mHandler.postDelayed(()->{
                inputMethodManager.showSoftInput((manuallyEnterIMEI ? etDeviceIMEI : etDeviceName), InputMethodManager.SHOW_IMPLICIT);
            }, 350);

            findViewById(R.id.imeiIcon).setOnClickListener( (View v) -> {
                openBarcodeScanner();
            });

            tvImeiStart.setOnClickListener((View v) ->{
                openBarcodeScanner();
            });

            findViewById(R.id.btnSendCodeToDevice).setOnClickListener((View v) -> {
                // Each tap starts a fresh move-retry count, so an earlier failed move does not
                // shorten the next attempt.
                checkMoveRetries = 0;

                // Only the manual-entry mode can reach this point with an empty ID; the dialog's
                // OK action puts focus and the keyboard back on the ID field.
                if( manuallyEnterIMEI && etDeviceIMEI.getText().toString().trim().length() == 0 ){
                    Utils.showMessageDialog(this, getString(R.string.label_Error), getString(R.string.error_Enter_ID_or_IMEI), "OK", "", ()->{
                        etDeviceIMEI.requestFocus();
                        mHandler.postDelayed(()->{
                            inputMethodManager.showSoftInput((etDeviceIMEI), InputMethodManager.SHOW_IMPLICIT);
                        }, 350);
                    }, null );
                }
                else {
                    // With a PIN, the PIN request comes first and completion waits for
                    // btnDoRegisterDevice; without one, registration happens at once.
                    if (pinRequired) {
                        startRegisteringDevice();
                    } else {
                        completeDeviceRegistration();
                    }
                }
            });

            findViewById(R.id.btnDoRegisterDevice).setOnClickListener((View v) -> {
                completeDeviceRegistration();
            });

            Utils.removeDeviceFromList(currentDeviceID);
        }
        else {
            endMe();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent requestIntent) {
        Utils.logData("!!!onActivityResult( requestCode " + requestCode + ", resultCode " + resultCode + ", requestIntent " + requestIntent + " )");
        // Request codes not handled here go to the superclass, so its own results, such as the
        // photo picker's, still arrive there.
        switch (requestCode){
            // barcode scanner result
            case 7760:
                // A cancelled scan, or one without a SCAN_RESULT string, changes nothing.
                if (resultCode == RESULT_OK && requestIntent != null) {
                    String scannedString = requestIntent.getStringExtra("SCAN_RESULT");
                    if( scannedString != null ){
                        Utils.logData("!!!SCANNED " + scannedString);
                        checkDeviceID(scannedString);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, requestIntent);
                break;
        }
    }

    /**
     * Sorts raw input into three cases. A colon-separated "ADP" code with 3 parts goes to
     * processBarcodeScanResult. A length of 10 or 15 sets the IMEI, ID, name, fields and send
     * button. Any other length shows "-" as the last IMEI digit and disables sending. Called on
     * every edit of the ID field and on each scan.
     */
    private void checkDeviceID( String text ){
        String[] components = text.split(":");
        if( components.length == 3 && "ADP".equals(components[0]) ){
            processBarcodeScanResult(text);
        }
        else {
            // Example: a 15-character scan "123456789012345" is used as the IMEI as is, giving the
            // ID "5678901234", the prefix "1234" and the last digit "5". A 10-character entry
            // needs the lookup or the Luhn step first.
            if (text.length() == 10 || text.length() == 15) {
                if (text.length() == 10) {
                    org.json.JSONObject findIMEI = Utils.determineImeiFromDeviceID(text);
                    Utils.logData("Passed string may be an ID: " + findIMEI);
                    if (findIMEI.optBoolean("isok")) {
                        deviceIMEI = findIMEI.optString("imei");
                    } else {
                        // If the lookup fails, the 4-character prefix shown on screen is joined
                        // with the typed 10 characters, and calculateLuhnCheckDigit produces the
                        // value the following lines slice as a full IMEI.
                        deviceIMEI = Utils.calculateLuhnCheckDigit(tvImeiStart.getText().toString() + text, true);
                    }
                } else {
                    Utils.logData("Passed string may be an IMEI");
                    deviceIMEI = text;
                }

                currentDeviceID = deviceIMEI.substring(4, 14);

                currentDevice.setId(currentDeviceID);
                currentDevice.setIMEI(deviceIMEI);

                // The name is reset from the device's code index on each accepted ID, which
                // overwrites anything typed in the name field.
                currentDevice.setName(currentDevice.getDeviceCodeIndex());
                etDeviceName.setText(currentDevice.getName());

                // The watcher is removed while the field is rewritten; otherwise setText would
                // fire afterTextChanged and call this method again from inside itself.
                etDeviceIMEI.removeTextChangedListener(idTextWatcher);
                etDeviceIMEI.setText(currentDeviceID);
                etDeviceIMEI.addTextChangedListener(idTextWatcher);

                tvImeiStart.setText(deviceIMEI.substring(0, 4));
                tvImeiEnd.setText(deviceIMEI.substring(14, 15));

                btnSendCodeToDevice.setEnabled(true);

                Utils.logData("!!!Device is now " + currentDevice.toString());
            } else {
                tvImeiEnd.setText("-");
                btnSendCodeToDevice.setEnabled(false);
            }
        }
    }

    /**
     * Trims and checks the ID on every change, so the send button follows the current text after
     * each keystroke.
     */
    private final TextWatcher idTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        public void afterTextChanged(Editable s) {
            String deviceID = s.toString().trim();
            checkDeviceID(deviceID);
        }
    };

    private void startRegisteringDevice() {

        Utils.logData("Will register device with IMEI " + deviceIMEI + " and ID "  + currentDeviceID + ": " + currentDevice.toString());

        // When this runs again after a poll or a retry, the updating dialog from an earlier move
        // is closed first.
        if( deviceUpdatingDialog != null && deviceUpdatingDialog.isShowing() ){
            deviceUpdatingDialog.dismiss();
        }

        // Undoes the keep-screen-on flag that a status-1 poll sets for the length of a move.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Utils.showLoading(this);
        // Success switches the screen to PIN entry. Failure is sorted by the text of
        // lastApiResponse: "already registered" or "Permission denied" end the flow, "not present"
        // or "unreachable" go to move polling, and anything else shows the offline dialog.
        MyKiCwaAPI.setPreRegistrationPin(currentDeviceID, Utils.getUserName(), result -> {

            Utils.hideLoading();

            EditText bufEtDeviceCode = findViewById(R.id.etDeviceCode);

            ((TextView) findViewById(R.id.tvDeviceCode)).setText(getString(R.string.label_We_sent_code_enter_here, deviceIMEI));

            findViewById(R.id.btnResendCode).setEnabled(false);
            // The first resend is allowed after 10 s; later resends use the 30-second default. The
            // click listener is set again on each successful request and replaces the previous
            // one.
            setEnableResendCodeTimeout( 10000 );
            findViewById(R.id.btnResendCode).setOnClickListener((View view) -> {
                Utils.showLoading(NewDeviceEnterInformation.this);
                MyKiCwaAPI.setPreRegistrationPin(currentDeviceID, Utils.getUserName(), resendResult -> {
                    Utils.hideLoading();
                    findViewById(R.id.btnResendCode).setEnabled(false);
                    setEnableResendCodeTimeout();
                    bufEtDeviceCode.requestFocus();
                    mHandler.postDelayed(()->{
                        inputMethodManager.showSoftInput(bufEtDeviceCode, InputMethodManager.SHOW_IMPLICIT);
                    }, 350);
                }, () -> {
                    Utils.hideLoading();
                    Utils.showMessageDialog(NewDeviceEnterInformation.this, getString(R.string.label_Add_new_device), getString(R.string.label_Error_connecting_check_device_online), getString(R.string.button_OK), "", null, null, false);
                });
            });

            Utils.hideElementWithAnimation(findViewById(R.id.ivDevicePhoto), R.anim.slide_out_to_top);
            Utils.hideElementWithAnimation(findViewById(R.id.ivDevicePhotoSubIcon), R.anim.slide_out_to_top);

            Utils.hideElementWithAnimation(findViewById(R.id.accountInformationHolderHolder), R.anim.fade_out);
            // The photo and account fields are hidden and the PIN panel is faded in, which changes
            // the screen to the code-entry step.
            Utils.showElementWithAnimation(findViewById(R.id.networkCheckHolder), R.anim.fade_in, true);

            focusEditText("pin");

        }, ()-> {
            if( MyKiCwaAPI.lastApiResponse.contains("Permission denied") || MyKiCwaAPI.lastApiResponse.contains("Device already registered") ){
                showDeviceAlreadyRegistered();
            }
            else {
                if( MyKiCwaAPI.lastApiResponse.toLowerCase(Locale.ROOT).contains("cwa is not present") || MyKiCwaAPI.lastApiResponse.toLowerCase(Locale.ROOT).contains("device unreachable") ){
                    // A move already confirmed by a status-4 poll only needs registration retried
                    // after the interval; otherwise the server is asked whether the device has to
                    // move.
                    if( DEVICE_MOVING && DEVICE_MOVED ){
                        queueStartDeviceRegistration();
                    }
                    else {
                        checkIfDeviceNeedsToMove();
                    }
                }
                else{
                    showDeviceOffline();
                }
            }
        });
    }

    /**
     * Kept in one field so that removeCallbacks can find it; a new method reference made at each
     * post would not match an earlier one.
     */
    private final Runnable mQueueDeviceMovedCheck = this::checkIfDeviceNeedsToMove;

    private void checkIfDeviceNeedsToMove() {
        MyKiCwaAPI.checkIfDeviceIsOnCWA(currentDeviceID, Utils.getUserName(), true, (Integer device_status_code) -> {
            Utils.logData("CWA CHECK RESULT: " + device_status_code);
            // 1 - keep polling while the device moves, 2 - already registered,
            // 3 - device is bound to the old watch app, 4 - retry the registration
            switch (device_status_code) {
                case 1:
                    // Every status-1 result queues another check, but the keep-screen-on flag and
                    // the updating dialog are set up only on the first one.
                    queueDeviceMovedCheck();
                    if( !DEVICE_MOVING ) {
                        DEVICE_MOVING = true;
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        deviceUpdatingDialog = Utils.showLoadingDialog(NewDeviceEnterInformation.this, getString(R.string.label_Add_new_device), getString(R.string.label_Device_is_updating_please_wait_3_min));
                    }
                    break;
                case 2:
                    showDeviceAlreadyRegistered();
                    break;
                case 3:
                    DEVICE_MOVED = false;
                    DEVICE_MOVING = false;

                    // The message, the button label and the button's action all depend on whether
                    // the other app's launcher activity is installed. Both buttons end this
                    // screen.
                    boolean watchIsInstalled = Utils.isPackageInstalled( getApplicationContext(), "com.alterco.safewatch_kiddo", "com.alterco.safewatch_kiddo.activities.MainActivity");

                    Utils.logData("MyKi Watch is installed: " + watchIsInstalled);

                    Utils.showMessageDialog( NewDeviceEnterInformation.this, getString(R.string.label_Add_new_device), String.format("%s\n\n%s", getString(watchIsInstalled ? R.string.label_Watch_working_with_old_app_open : R.string.label_Watch_working_with_old_app), getString(R.string.label_To_use_here_delete_there)), getString((watchIsInstalled ? R.string.button_Open : R.string.button_Download)), getString(R.string.button_Cancel), R.drawable.myki_watch_app_icon, ()->{
                        startActivity(watchIsInstalled ?
                                new Intent(Intent.ACTION_MAIN)
                                        .setComponent( new ComponentName("com.alterco.safewatch_kiddo", "com.alterco.safewatch_kiddo.activities.MainActivity"))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                : new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.alterco.safewatch_kiddo"))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        endMe();
                    }, NewDeviceEnterInformation.this::endMe, false, false);

                    Utils.hideLoading();

                    break;
                case 4:
                    // Marking the move as done makes a later not-present or unreachable failure in
                    // startRegisteringDevice requeue registration instead of polling again.
                    if( DEVICE_MOVING ){
                        DEVICE_MOVED = true;
                    }
                    queueStartDeviceRegistration();
                    break;
                default:
                    // Outside a move, any other status shows the offline dialog at once. During a
                    // move it counts as a retry, and the tenth one shows the move-failed dialog.
                    if( DEVICE_MOVING ){
                        checkMoveRetries++;
                        if( checkMoveRetries >= CHECK_MOVE_LIMIT ){
                            showDeviceMovingFailed();
                        }
                        else {
                            queueDeviceMovedCheck();
                        }
                    }
                    else {
                        showDeviceOffline();
                    }
                    break;
            }
        }, this::showDeviceOffline);
    }

    private void queueDeviceMovedCheck(){
        try {
            // Removing any pending copy first means at most one check is waiting, even when
            // several results queue one close together.
            mHandler.removeCallbacks(mQueueDeviceMovedCheck);
        }catch (Exception ignored){}
        Utils.logData("Queueing checkIfDeviceNeedsToMove( " + CHECK_MOVE_INTERVAL + " )", Log.DEBUG);
        mHandler.postDelayed(mQueueDeviceMovedCheck, CHECK_MOVE_INTERVAL);
    }

    /**
     * Kept in one field for the same reason as mQueueDeviceMovedCheck, so that removeCallbacks
     * matches it.
     */
    private final Runnable mQueueStartDeviceRegistration = this::startRegisteringDevice;

    private void queueStartDeviceRegistration(){
        try {
            mHandler.removeCallbacks(mQueueStartDeviceRegistration);
        }catch (Exception ignored){}
        Utils.logData("Queueing startRegisteringDevice( " + CHECK_MOVE_INTERVAL + " )", Log.DEBUG);
        mHandler.postDelayed(mQueueStartDeviceRegistration, CHECK_MOVE_INTERVAL);
    }

    @Override
    protected void onDestroy() {
        // Pending polls and registration retries are dropped, so they cannot run after the
        // activity is gone.
        if( mHandler != null ){
            mHandler.removeCallbacks(mQueueDeviceMovedCheck);
            mHandler.removeCallbacks(mQueueStartDeviceRegistration);
        }
        super.onDestroy();
    }

    private void showDeviceOffline() {
        // Retry runs the whole PIN request again; the move flags stay as they are.
        Utils.showMessageDialog(this, getString(R.string.label_Add_new_device), getString(R.string.label_Error_connecting_check_device_online), getString(R.string.button_Retry), getString(R.string.button_Cancel), this::startRegisteringDevice, this::endMe, false);
    }

    private void showDeviceMovingFailed() {
        Utils.showMessageDialog(this, getString(R.string.label_Add_new_device), getString(R.string.error_Device_moving_failed), getString(R.string.button_Retry), getString(R.string.button_Cancel), () -> {
            // Clearing the count and the moving flag lets the next not-present or unreachable
            // failure start a new move check with a full retry allowance.
            checkMoveRetries = 0;
            DEVICE_MOVING = false;
            startRegisteringDevice();
        }, this::endMe, false);
    }

    private void showDeviceAlreadyRegistered(){
        Utils.logData("!!! DEVICE ALREADY REGISTERED !!!");
        Utils.showMessageDialog(this, getString(R.string.label_Add_new_device), getString(R.string.label_Cannot_register_already_registered_device), getString(R.string.button_OK), "", this::endMe, this::endMe, false);
    }

    private void setEnableResendCodeTimeout(){
        // The 30-second delay used for every resend after the first.
        setEnableResendCodeTimeout( 30 * 1000 );
    }

    private void setEnableResendCodeTimeout(int delay){
        mHandler.postDelayed(() -> {
            findViewById(R.id.btnResendCode).setEnabled(true);
        }, delay);
    }

    private void completeDeviceRegistration() {
        // Upper-cased again because the AllCaps filter does not apply to text set from code.
        String deviceCode = etDeviceCode.getText().toString().trim().toUpperCase();

        // A short PIN toasts and refocuses the PIN field. An empty name only refocuses the name
        // field, with no message.
        if (pinRequired && deviceCode.length() < 4) {
            Toast.makeText(this, R.string.label_Enter_pin_code_from_device, Toast.LENGTH_SHORT).show();
            focusEditText("pin");
            return;
        }

        String deviceName = etDeviceName.getText().toString().trim();
        if( deviceName.length() == 0 ){
            focusEditText("name");
            return;
        }

        currentDevice.setName(deviceName);
        currentDevice.setPhone(etDevicePhone.getText().toString().trim());
        // The success callback replaces currentDevice with the device doRegisterDevice returns,
        // then copies the IMEI and device code from the intent extras when present, overriding the
        // returned values.
        doRegisterDevice(currentDevice, deviceCode, (boolean isSuccess, GenericMyKiDevice thisDevice) -> {
            if( isSuccess ){
                currentDevice = thisDevice;
                if( getIntent().hasExtra("IMEI") ){
                    currentDevice.setIMEI(getIntent().getStringExtra("IMEI"));
                }
                if( getIntent().hasExtra("deviceCode") ){
                    currentDevice.setDeviceCode(getIntent().getStringExtra("deviceCode"));
                }
                // A photo is uploaded only when the device supports a name and image and a picked
                // file turned into a non-empty Base64 string; every branch ends in
                // finishDeviceUpdate.
                if( currentDevice.supportsNameMyDevice() ) {

                    // Placeholder so that bufImg is always assigned; it is replaced whenever a
                    // photo was picked.
                    File bufImg = new File("/");
                    String toBase64 = "";
                    if( b64Data.size() > 0 ) {
                        bufImg = b64Data.get(0);
                        if( bufImg.getParentFile() != null ){
                            toBase64 = Utils.fileToBase64(bufImg);
                        }
                    }
                    if( toBase64.length() > 0 ) {

                        String deviceName1 = etDeviceName.getText().toString().trim();

                        File bufFile = bufImg;
                        MyKiGenericAPI.setDeviceNameAndImage(currentDeviceID, deviceName1, toBase64, (JSONObject result) -> {

                            Utils.logData("Device image set");

                            // When the response names an image, the picked file is saved as a
                            // local PNG called "<id>_<image file name>" under files/devices, and
                            // the decoded copy is put in MainActivity.deviceBitmapList under the
                            // device ID.
                            if (result.optString("image").length() > 0) {

                                currentDevice.setImage(result.optString("image"));

                                File devImgFile = new File(getFilesDir() + "/devices/" + currentDeviceID + "_" + new File(result.optString("image")).getName());

                                Utils.logData("Saving new image (1) as " + devImgFile.getAbsolutePath());

                                Utils.saveBitmapAsFile(devImgFile, BitmapFactory.decodeFile(bufFile.getAbsolutePath()), Bitmap.CompressFormat.PNG, 100);

                                MainActivity.deviceBitmapList.put(currentDeviceID, BitmapFactory.decodeFile(devImgFile.getAbsolutePath()));
                            }

                            finishDeviceUpdate();
                        }, null);
                    } else {
                        finishDeviceUpdate();
                    }
                } else {
                    finishDeviceUpdate();
                }
            }
            else {
                String errorMessage = getString(R.string.label_Error_connecting_check_device_online);
                // A "Wrong pin" response gets its own message; any other failure shows the generic
                // connection error. The screen stays open for another attempt.
                if( MyKiGenericAPI.lastApiResponse.contains("Wrong pin") ){
                    errorMessage = getString(R.string.error_Wrong_code_from_device);
                }
                Utils.showMessageDialog(NewDeviceEnterInformation.this, getString(R.string.label_Error), errorMessage, getString(R.string.button_OK), "", null, null);
            }
        });
    }

    /**
     * Accepts "pin", "name" or "phone"; any other value does nothing. The 500 ms delay lets an
     * animation or dialog that is closing finish before focus and the keyboard move.
     */
    private void focusEditText( String which ){
        switch( which ){
            case "pin":
                if( etDeviceCode != null ){
                    mHandler.postDelayed( () -> {
                        etDeviceCode.requestFocus();
                        inputMethodManager.showSoftInput(etDeviceCode, InputMethodManager.SHOW_IMPLICIT);
                    }, 500);
                }
                break;
            case "name":
                if( etDeviceName != null ){
                    mHandler.postDelayed( () -> {
                        etDeviceName.requestFocus();
                        inputMethodManager.showSoftInput(etDeviceName, InputMethodManager.SHOW_IMPLICIT);
                    }, 500);
                }
                break;
            case "phone":
                if( etDevicePhone != null ){
                    mHandler.postDelayed( () -> {
                        etDevicePhone.requestFocus();
                        inputMethodManager.showSoftInput(etDevicePhone, InputMethodManager.SHOW_IMPLICIT);
                    }, 500);
                }
                break;
        }
    }

    private void finishDeviceUpdate(){
        // Runs only after registration, and after the image upload when there is one. The loading
        // indicator is hidden when the settings arrive.
        MyKiGenericAPI.getUserSettings((JSONObject settingsUpdate) -> {
            Utils.hideLoading();

            Toast.makeText(NewDeviceEnterInformation.this, R.string.label_Settings_updated, Toast.LENGTH_SHORT).show();
            // The result code 16660 and the deviceID extra carry the final ID back to the calling
            // activity.
            setResult(16660, new Intent().putExtra("deviceID", currentDeviceID));
            endMe();
        }, null);
    }

    /**
     * The three list callbacks below are declared by BaseActivity and left empty, so list events
     * are ignored on this screen.
     */
    @Override
    public void settingsItemActivated(GenericListItem genericListItem, GenericListAdapter genericListAdapter) {

    }

    @Override
    public void settingsItemToggled(GenericListItem genericListItem, GenericListAdapter genericListAdapter) {

    }

    @Override
    public void settingsItemEditableActionTriggered(GenericListItem setting, GenericListAdapter adapter, int action, EditText etEditable) {

    }
}
