/*
 * Edits a device's owner profile and daily goals: name, phone, photo, gender, birth date, height,
 * weight, distance goal and active-time goal. onCreate fills the widgets from the device and wires
 * pickers and label taps. All edits stay in the widgets and fields until the save button runs
 * doSaveOwnerInformation. That method chains up to three requests: the profile settings, then name
 * and photo if either changed, then a user-settings refresh when the server returns a new image
 * path. finishDeviceUpdate ends the chain. It returns result code 16660 with the device ID so the
 * caller can reload that device.
 */
package com.weldalia.mykifamily.activities.device;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.weldalia.mykifamily.Preferences;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class OwnerInformationActivity extends BaseActivity {

    /**
     * Main-looper handler used to delay focus and keyboard requests after dialogs or layout.
     */
    private Handler mHandler;
    private GenericMyKiDevice currentDevice;
    private String currentDeviceID;

    /**
     * Hours and minutes of the stored active-time goal, set once in onCreate. They seed the time
     * picker every time it opens, so reopening starts from the loaded goal, not from a value
     * picked earlier.
     */
    private int activeHours = 0;
    private int activeMinutes = 0;
    private Calendar userSettingsBirthday;
    private TextView tvBirthDay;
    private EditText etChildWeight;
    private EditText etChildHeight;
    private EditText goalEditDistance;
    private RadioButton childIsGirl;
    private TextView tvGoalActiveTime;

    private EditText etDeviceName;
    private EditText etDevicePhone;

    /**
     * Photos picked in this session, newest first. Only index 0 is read at save time, and a
     * non-empty list alone is enough to trigger the name-and-image request.
     */
    private final List<File> b64Data = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mHandler = new Handler(Looper.getMainLooper());

        if (getIntent() == null) {
            return;
        }

        if (getIntent().hasExtra("deviceID")) {
            currentDeviceID = getIntent().getStringExtra("deviceID");
            currentDevice = Utils.getDevice(currentDeviceID);
        } else {
            currentDeviceID = Utils.getCurrentDeviceID();
            currentDevice = Utils.getCurrentDevice();
        }

        setContentView(R.layout.activity_device_owner_information);

        findViewById(R.id.mainHeader).setVisibility(View.VISIBLE);
        findViewById(R.id.mainHeader).findViewById(R.id.ivSettings).setVisibility(View.INVISIBLE);
        findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setVisibility(View.VISIBLE);
        findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setOnClickListener((view) -> {
            endMe();
        });

        ((TextView) findViewById(R.id.mainHeader).findViewById(R.id.deviceName)).setText(getString(R.string.label_Owner_information, currentDevice.getName()));

        findViewById(R.id.tvDeviceAdded).setVisibility(View.VISIBLE);
        // True only when the intent carries "justAdded" set to true. A missing extra or false
        // selects the "enter user information" prompt instead.
        boolean justAdded = !(getIntent() == null || !getIntent().hasExtra("justAdded") || !getIntent().getBooleanExtra("justAdded", false));
        ((TextView) findViewById(R.id.tvDeviceAdded)).setText(justAdded ? R.string.label_Device_just_added : R.string.label_Enter_user_information_and_daily_goals);

        etDevicePhone = findViewById(R.id.etDevicePhone);
        etDeviceName = findViewById(R.id.etDeviceName);
        ImageView ownerPhoto = findViewById(R.id.ownerPhoto);

        Utils.logData("Setting device photo");
        if (currentDevice.hasImage()) {
            Utils.logData("Custom image: " + currentDevice.getFullImagePath(this));
            Bitmap bmp = BitmapFactory.decodeFile(currentDevice.getFullImagePath(this));
            ownerPhoto.setImageBitmap(Utils.getRoundedCornerBitmap(bmp, 0.0F));
        } else if (MainActivity.deviceNamePlaceholder != null) {
            ownerPhoto.setImageBitmap(MainActivity.deviceNamePlaceholder);
        } else {
            Utils.logData("Default image!");
            ownerPhoto.setImageResource(R.drawable.device_icon_placeholder);
        }

        // Request code 667 is passed to checkPermissions. The picker runs only when the camera
        // permission is granted, and the chosen file is named after the device ID.
        ownerPhoto.setOnClickListener(view -> checkPermissions(667, (BaseActivity.OnCameraPermissionsGrantedListener) granted -> {
            if (granted) {
                chooseFileOrTakePicture("imgFor" + currentDeviceID + ".png", file -> {

                    // Insert at the front so the latest pick wins at save time. The photo preview
                    // is updated now, but nothing is uploaded until save.
                    b64Data.add(0, file);
                    Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                    ownerPhoto.setImageBitmap(Utils.getRoundedCornerBitmap(bmp, 0.0F));
                });
            }
        }));

        // Passing false only fills the name and phone fields. No editor or focus listeners are
        // attached, so these values are sent only by the save button, as part of the settings and
        // name requests.
        setDeviceNameAndNumber(false);

        findViewById(R.id.activityDetailsHolder).setVisibility(View.VISIBLE);

        // The active-time goal is stored in seconds. It is formatted directly as a clock time to
        // split into hours and minutes. For example, 5400 s gives 01:30, so
        // activeHours = 1 and activeMinutes = 30.
        int distanceGoal = currentDevice.getGoalDistance();
        int activeTimeGoal = currentDevice.getGoalActiveTime();

        String tmp = String.format(Locale.ENGLISH, "%02d:%02d", (activeTimeGoal / 3600) % 24, (activeTimeGoal / 60) % 60);
        String[] tmpParts = tmp.split(":");
        int hrsTmp = 0;
        int minutesTmp;
        // If the hour fails to parse, both values stay 0. If only the minute fails, the hour is
        // kept and minutes become 0.
        try {
            hrsTmp = Integer.parseInt(tmpParts[0]);
            minutesTmp = Integer.parseInt(tmpParts[1]);
        } catch (Exception e) {
            minutesTmp = 0;
        }
        activeHours = hrsTmp;
        activeMinutes = minutesTmp;

        RadioButton childIsBoy = findViewById(R.id.childIsABoy);
        childIsGirl = findViewById(R.id.childIsAGirl);
        childIsBoy.setChecked(currentDevice.isChildMale());
        childIsGirl.setChecked(!currentDevice.isChildMale());

        // The date picker writes its choice into this Calendar, and save formats it as dd.MM.yyyy
        // for the "birth" field.
        userSettingsBirthday = currentDevice.getBirthDayCalendar();
        tvBirthDay = findViewById(R.id.tvBirthDay);
        tvBirthDay.setText(currentDevice.getDisplayAge(this, userSettingsBirthday));
        tvBirthDay.setOnClickListener(view -> {

            // The first tap shows a notice instead of the picker. Choosing Yes stores the flag and
            // re-clicks, so the picker opens right away. Choosing No leaves the flag unset, so the
            // notice shows again next time.
            if (!Preferences.getBoolean(getApplicationContext(), "birthDayNoticeShown", false)) {

                Utils.showMessageDialog(this, getString(R.string.label_Date_of_birth), getString(R.string.label_Date_of_birth_notice), getString(R.string.button_Yes), getString(R.string.button_No), () -> {
                    Preferences.put(getApplicationContext(), "birthDayNoticeShown", true);
                    tvBirthDay.performClick();
                }, null);

                return;
            }

            DatePickerDialog datePickerDialog1 = new DatePickerDialog(OwnerInformationActivity.this, (view1, year, month, dayOfMonth) -> {
                userSettingsBirthday.set(Calendar.YEAR, year);
                userSettingsBirthday.set(Calendar.MONTH, month);
                userSettingsBirthday.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                tvBirthDay.setText(currentDevice.getDisplayAge(this, userSettingsBirthday));
            },
                    userSettingsBirthday.get(Calendar.YEAR),
                    userSettingsBirthday.get(Calendar.MONTH),
                    userSettingsBirthday.get(Calendar.DAY_OF_MONTH));

            datePickerDialog1.getDatePicker().setFirstDayOfWeek(Calendar.MONDAY);
            datePickerDialog1.show();
        });

        etChildWeight = findViewById(R.id.etChildWeight);
        etChildHeight = findViewById(R.id.etChildHeight);
        goalEditDistance = findViewById(R.id.etGoalDistance);
        etChildWeight.setText(String.valueOf(currentDevice.getChildWeight()));
        etChildHeight.setText(String.valueOf(currentDevice.getChildHeight()));
        goalEditDistance.setText(String.valueOf(distanceGoal));

        tvGoalActiveTime = findViewById(R.id.tvActiveTimeGoal);
        tvGoalActiveTime.setText(String.format(Locale.ENGLISH, "%02d:%02d", activeHours, activeMinutes));
        tvGoalActiveTime.setOnClickListener(view -> {

            TimePickerDialog timePickerDialog = new TimePickerDialog(OwnerInformationActivity.this, (view12, hourOfDay, minute) -> {
                Utils.logData(String.format(Locale.ENGLISH, "!!!New time: %02d:%02d", hourOfDay, minute));
                tvGoalActiveTime.setText(String.format(Locale.ENGLISH, "%02d:%02d", hourOfDay, minute));
            }, activeHours, activeMinutes, true);

            timePickerDialog.show();
        });

        // The labels and unit texts around each field forward taps to the field: they focus it or
        // open its picker, which enlarges the tap target.
        findViewById(R.id.birthDayLabel).setOnClickListener(view -> tvBirthDay.performClick());

        findViewById(R.id.childWeightLabel).setOnClickListener(view -> {
            etChildWeight.requestFocus();
            inputMethodManager.showSoftInput(etChildWeight, InputMethodManager.SHOW_IMPLICIT);
        });

        findViewById(R.id.childWeightMetric).setOnClickListener(view -> {
            etChildWeight.requestFocus();
            inputMethodManager.showSoftInput(etChildWeight, InputMethodManager.SHOW_IMPLICIT);
        });

        findViewById(R.id.childHeightLabel).setOnClickListener(view -> {
            etChildHeight.requestFocus();
            inputMethodManager.showSoftInput(etChildHeight, InputMethodManager.SHOW_IMPLICIT);
        });

        findViewById(R.id.childHeightMetric).setOnClickListener(view -> {
            etChildHeight.requestFocus();
            inputMethodManager.showSoftInput(etChildHeight, InputMethodManager.SHOW_IMPLICIT);
        });

        findViewById(R.id.etGoalDistanceL).setOnClickListener(view -> {
            goalEditDistance.requestFocus();
            inputMethodManager.showSoftInput(goalEditDistance, InputMethodManager.SHOW_IMPLICIT);
        });

        findViewById(R.id.etGoalDistanceM).setOnClickListener(view -> {
            goalEditDistance.requestFocus();
            inputMethodManager.showSoftInput(goalEditDistance, InputMethodManager.SHOW_IMPLICIT);
        });

        findViewById(R.id.etGoalDistanceI).setOnClickListener(view -> {
            goalEditDistance.requestFocus();
            inputMethodManager.showSoftInput(goalEditDistance, InputMethodManager.SHOW_IMPLICIT);
        });

        // The active-time row is hidden for devices without support. Save still reads its label
        // and sends time_goal either way.
        findViewById(R.id.llActiveTimeHolder).setVisibility(currentDevice.supportsFitnessActiveTime() ? View.VISIBLE : View.GONE);
        findViewById(R.id.activeTimeImage).setVisibility(currentDevice.supportsFitnessActiveTime() ? View.VISIBLE : View.GONE);

        findViewById(R.id.activeTimeLabel).setOnClickListener(view -> tvGoalActiveTime.performClick());
        findViewById(R.id.activeTimeLabel).setOnClickListener(view -> tvGoalActiveTime.performClick());
        findViewById(R.id.activeTimeImage).setOnClickListener(view -> tvGoalActiveTime.performClick());

        findViewById(R.id.btnSaveGoals).setOnClickListener(view -> {
            doSaveOwnerInformation();
        });

        // An optional "focus" extra ("phone" or "name") moves the keyboard to that field. When a
        // "nag" message is also present, the same focus is applied again after the message is
        // dismissed with OK.
        if (getIntent().hasExtra("focus")) {
            focusEditText(getIntent().getStringExtra("focus"));
        }

        if (getIntent().hasExtra("nag")) {
            Utils.showMessageDialog(OwnerInformationActivity.this, getString(R.string.label_Message), getIntent().getStringExtra("nag"), "OK", "", () -> {

                if (getIntent().hasExtra("focus")) {
                    focusEditText(getIntent().getStringExtra("focus"));
                }
            }, null);
        }
    }

    /**
     * Every successful path of the save chain ends here. It hides the loader, shows a toast and
     * closes with the device ID attached.
     */
    private void finishDeviceUpdate() {
        Utils.hideLoading();
        Toast.makeText(OwnerInformationActivity.this, R.string.label_Settings_updated, Toast.LENGTH_SHORT).show();
        setResult(16660, new Intent().putExtra("deviceID", currentDeviceID));
        endMe();
    }

    /**
     * Runs the save chain: first it validates the name, then parses the widgets into numbers and
     * JSON. It updates and stores the local device only after the server accepts the settings,
     * then decides whether a second request for name and photo is needed.
     */
    private void doSaveOwnerInformation() {

        // Save everything to the db and make a remote update >>>
        String distanceGoalTmp = goalEditDistance.getText().toString().trim();
        String childHeightTmp = etChildHeight.getText().toString().trim();
        String childWeightTmp = etChildWeight.getText().toString().trim();
        // Despite its name, this holds the birth date as dd.MM.yyyy text, taken from the Calendar
        // the date picker edits.
        String timeGoalTmp = Utils.formatDate(userSettingsBirthday.getTimeInMillis(), "dd.MM.yyyy");
        String timeGoalTmp2 = tvGoalActiveTime.getText().toString();
        String deviceNameValue = etDeviceName.getText().toString().trim();
        String devicePhone = etDevicePhone.getText().toString().trim();

        // An empty name stops the save before any request. OK refocuses the name field and opens
        // the keyboard after 250 ms.
        if (deviceNameValue.length() == 0) {

            Utils.showMessageDialog(OwnerInformationActivity.this, getString(R.string.label_Error),
                    getString(R.string.label_Please_enter_device_name),
                    getString(R.string.button_OK),
                    "", () -> {
                        // positive button action

                        etDeviceName.requestFocus();
                        mHandler.postDelayed(() -> inputMethodManager.showSoftInput(etDeviceName, InputMethodManager.SHOW_IMPLICIT), 250);
                    },
                    null, false);

            return;
        }

        // An empty field is sent as 0 rather than left out of the settings.
        int distanceGoal = Integer.parseInt(distanceGoalTmp.length() > 0 ? distanceGoalTmp : "0");
        int height = Integer.parseInt(childHeightTmp.length() > 0 ? childHeightTmp : "0");
        int weight = Integer.parseInt(childWeightTmp.length() > 0 ? childWeightTmp : "0");
        // Converts the "HH:mm" label to total minutes. For example, "01:30" gives 30 + 60 × 1 =
        // 90. Later the local copy is stored as 90 × 60 = 5400 seconds, which matches how onCreate
        // reads it.
        int min = Integer.parseInt(timeGoalTmp2.split(":")[1]) + (60 * Integer.parseInt(timeGoalTmp2.split(":")[0]));    // just time spent in activity in mins
        // 1 means girl and 0 means boy. The local device later stores this as
        // setChildIsMale(gender == 0).
        int gender = childIsGirl.isChecked() ? 1 : 0;

        JSONObject settings = new JSONObject();
        try {
            settings.put("time_goal", min);
            settings.put("distance_goal", distanceGoal);
            settings.put("height", height);
            settings.put("weight", weight);
            settings.put("gender", gender);
            settings.put("birth", timeGoalTmp);
            settings.put("msisdn", devicePhone);

        } catch (Exception e) {
        }

        // Clears focus from the measurement fields before the loading overlay appears.
        etChildWeight.clearFocus();
        etChildHeight.clearFocus();
        goalEditDistance.clearFocus();

        Utils.showLoading(OwnerInformationActivity.this);
        // The failure callback closes the screen, and the local device is not updated. The local
        // fields below change only after the server accepts the settings.
        MyKiGenericAPI.setDeviceSettings(currentDeviceID, settings, (generalSetMessageResponse) -> {

            currentDevice.setChildIsMale(gender == 0);
            currentDevice.setChildHeight(height);
            currentDevice.setChildWeight(weight);
            currentDevice.setBirthDay(timeGoalTmp);
            currentDevice.setGoalDistance(distanceGoal);
            currentDevice.setGoalActiveTime(min * 60);
            currentDevice.setPhone(devicePhone);

            // Stores the updated device locally before any name or photo request, so the goals are
            // kept even if that later request fails.
            Utils.addDevice(currentDevice);

            // Handle the name & image
            File tmpFile = new File("/");
            // Stays empty unless a photo was picked and its file has a parent directory, so a bare
            // root path is never encoded.
            String b64Str = "";
            if (b64Data.size() > 0) {
                tmpFile = b64Data.get(0);
                if (tmpFile.getParentFile() != null) {
                    b64Str = Utils.fileToBase64(tmpFile);
                }
            }

            // Now save new device photo >>>
            if ((currentDevice.supportsNameMyDevice() && !deviceNameValue.equals(currentDevice.getName())) ||
                    b64Str.length() > 0 ||
                    b64Data.size() > 0) {

                File finalTmpFile = tmpFile;
                // A failure here only hides the loader and keeps the screen open. The goals are
                // already saved, so the user can retry the name or photo.
                MyKiGenericAPI.setDeviceNameAndImage(currentDeviceID, deviceNameValue, b64Str, (deviceUpdateResponse) -> {

                    currentDevice.setName(deviceNameValue);
                    Toast.makeText(OwnerInformationActivity.this, R.string.label_Settings_updated, Toast.LENGTH_SHORT).show();
                    MainActivity.activityGoalsChanged = true;

                    // A non-empty "image" in the response means the server stored the photo. Its
                    // file name is reused for the local copy under
                    // files/devices/<deviceID>_<name>.
                    if (deviceUpdateResponse.optString("image").length() > 0) {

                        currentDevice.setImage(deviceUpdateResponse.optString("image"));

                        // Store the new image here! <<<
                        File destFile = new File(this.getFilesDir() + "/devices/" + currentDeviceID + "_" + new File(deviceUpdateResponse.optString("image")).getName());
                        Utils.logData("Saving new image (1) as " + destFile.getAbsolutePath());

                        // Re-encodes the picked file as a PNG at that path. The bitmap cache below
                        // is then filled from the saved copy.
                        Utils.saveBitmapAsFile(destFile, BitmapFactory.decodeFile(finalTmpFile.getAbsolutePath()), Bitmap.CompressFormat.PNG, 100);

                        // <<< Store the new image here!
                        MainActivity.deviceBitmapList.put(currentDeviceID, BitmapFactory.decodeFile(destFile.getAbsolutePath()));

                        // Refresh the user settings, then finish
                        MyKiGenericAPI.getUserSettings((deviceUpdateResponse2) -> {

                            Utils.hideLoading();
                            Toast.makeText(OwnerInformationActivity.this, R.string.label_Settings_updated, Toast.LENGTH_SHORT).show();

                            finishDeviceUpdate();
                        }, this::finishDeviceUpdate);

                    } else {
                        Utils.hideLoading();
                        Toast.makeText(OwnerInformationActivity.this, R.string.label_Settings_updated, Toast.LENGTH_SHORT).show();

                        finishDeviceUpdate();
                    }

                }, Utils::hideLoading);

            } else {
                Toast.makeText(OwnerInformationActivity.this, R.string.label_Settings_updated, Toast.LENGTH_SHORT).show();
                MainActivity.activityGoalsChanged = true;
                Utils.hideLoading();
                finishDeviceUpdate();
            }

            // <<< Now save new device photo

        }, this::endMe);
    }

    /**
     * Back is blocked while the name field is empty. It refocuses the field and shows a hint,
     * which keeps a device from being left unnamed.
     */
    @Override
    public void onBackPressed() {

        // Do nothing for now, at least until they've come up with a name >>>
        if (etDeviceName != null && etDeviceName.getText().toString().isEmpty()) {
            etDeviceName.requestFocus();
            inputMethodManager.showSoftInput(etDeviceName, InputMethodManager.SHOW_IMPLICIT);
            Toast.makeText(OwnerInformationActivity.this, R.string.label_Please_enter_device_name, Toast.LENGTH_SHORT).show();
            return;
        }
        // <<< Do nothing for now, at least until they've come up with a name

        endMe();
    }

    @Override
    protected void onDestroy() {
        Utils.logData("!!!onDestroy()");
        super.onDestroy();
    }

    /**
     * Only "phone" and "name" are handled, and any other value does nothing. The request is posted
     * 500 ms later on the main looper instead of running immediately.
     */
    private void focusEditText(String focusTo) {

        switch (focusTo) {
            case "phone":
                if (etDevicePhone != null) {
                    mHandler.postDelayed(() -> {
                        etDevicePhone.requestFocus();
                        inputMethodManager.showSoftInput(etDevicePhone, InputMethodManager.SHOW_IMPLICIT);
                    }, 500);
                }
                break;
            case "name":
                if (etDeviceName != null) {
                    mHandler.postDelayed(() -> {
                        etDeviceName.requestFocus();
                        inputMethodManager.showSoftInput(etDeviceName, InputMethodManager.SHOW_IMPLICIT);
                    }, 500);
                }
                break;
        }
    }

    private void setDeviceNameAndNumber(boolean withListeners) {

        final GenericMyKiDevice finalCurrentDevice = currentDevice;

        if (etDeviceName != null) {
            // A stored name of "_UNKNOWN" is shown as empty. That then triggers the empty-name
            // checks in save and in onBackPressed.
            etDeviceName.setText(finalCurrentDevice.getName().equals("_UNKNOWN") ? "" : finalCurrentDevice.getName());

            if (withListeners) {

                // Reacts only to the Done action. A request is sent only when the trimmed text
                // differs from the device's name, and true is returned only in that case.
                etDeviceName.setOnEditorActionListener((v, actionId, event) -> {
                    if (actionId != EditorInfo.IME_ACTION_DONE) {
                        return false;
                    }

                    String deviceNameTmp = ((EditText) v).getText().toString().trim();

                    etDeviceName.clearFocus();

                    if (!deviceNameTmp.equals(finalCurrentDevice.getName())) {
                        Utils.showLoading(OwnerInformationActivity.this);
                        MyKiGenericAPI.setDeviceNameAndImage(finalCurrentDevice.getId(), deviceNameTmp, null, (response) -> {

                            Utils.hideLoading();
                            currentDevice.setName(deviceNameTmp);
                            Toast.makeText(OwnerInformationActivity.this, R.string.label_Device_name_updated, Toast.LENGTH_SHORT).show();

                        }, () -> {

                            // On failure, the field is reset to the device's current name so the
                            // shown name matches what is stored.
                            etDeviceName.setText(finalCurrentDevice.getName());
                            Utils.hideLoading();
                        });

                        return true;
                    }

                    return false;
                });

                // Losing focus fires Done, so leaving the field commits a changed name just like
                // pressing Done.
                etDeviceName.setOnFocusChangeListener((v, hasFocus) -> {

                    if (!hasFocus) {
                        etDeviceName.onEditorAction(EditorInfo.IME_ACTION_DONE);
                    }
                });
            }

        } else {
            Utils.logData("etDeviceName is NULL!!!!");
        }

        if (etDevicePhone != null) {
            etDevicePhone.setText(finalCurrentDevice.getPhone());

            if (withListeners) {

                // Works like the name listener, but sends the number as the "msisdn" setting and
                // restores the old number if the request fails.
                etDevicePhone.setOnEditorActionListener((v, actionId, event) -> {

                    if (actionId != EditorInfo.IME_ACTION_DONE) {
                        return false;
                    }

                    String phoneTmp = ((EditText) v).getText().toString().trim();

                    etDevicePhone.clearFocus();

                    if (!phoneTmp.equals(finalCurrentDevice.getPhone())) {

                        Utils.showLoading(OwnerInformationActivity.this);
                        MyKiGenericAPI.setSetting(finalCurrentDevice.getId(), "msisdn", phoneTmp, false, response -> {

                            Utils.hideLoading();

                            currentDevice.setPhone(phoneTmp);
                            Toast.makeText(OwnerInformationActivity.this, R.string.label_Device_phone_updated, Toast.LENGTH_SHORT).show();


                        }, () -> {
                            etDevicePhone.setText(finalCurrentDevice.getPhone());
                            Utils.hideLoading();
                        });

                        return true;
                    }



                    return false;
                });

                // Losing focus fires Done here too, so moving away from the phone field sends a
                // changed number.
                etDevicePhone.setOnFocusChangeListener((v, hasFocus) -> {

                    if (!hasFocus) {
                        etDevicePhone.onEditorAction(EditorInfo.IME_ACTION_DONE);
                    }
                });
            }
        } else {
            Utils.logData("etDevicePhone is NULL!!!!");
        }
    }

    // BaseActivity implementation >>>

    @Override
    public void settingsItemToggled(GenericListItem item, GenericListAdapter adapter) {

    }

    @Override
    public void settingsItemActivated(GenericListItem item, GenericListAdapter adapter) {

    }

    @Override
    public void settingsItemEditableActionTriggered(GenericListItem item, GenericListAdapter adapter, int actionID, EditText editText) {

    }

    // BaseActivity implementation end <<<
}
