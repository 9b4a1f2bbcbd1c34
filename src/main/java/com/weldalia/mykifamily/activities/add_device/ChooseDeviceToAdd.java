/*
 * Lets the user choose a device type to add, either from a list or by scanning an IMEI barcode,
 * and routes the results that come back. onCreate fills the list from two parallel arrays and
 * wires up the privacy-policy link and the scan button; a tap on a list row goes through
 * settingsItemActivated. onActivityResult switches on the request code: 7760 handles results that
 * carry a device code in "d" and a code in "b", 7775 decodes a scanned IMEI, and 7761 and 7838
 * pass a finished add back to the caller. Both the list and the 7775 branch end in
 * selectDeviceToAdd.
 */
package com.weldalia.mykifamily.activities.add_device;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.activities.account.AppSettingsActivity;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;
import com.weldalia.tcpp.TCAndPP;

import java.util.Locale;

import org.json.JSONObject;

public class ChooseDeviceToAdd extends BaseActivity {
  /**
   * Paired by index with deviceIconsToAdd; the loop runs over this array and reads the icons with
   * the same i, so the two arrays need the same length and order.
   */
  private final String[] deviceCodesToAdd   = new String[]{
      "M4GKV",
      "MKW02",
      "MKT01",
      "MKW01"
  };

  private final int[] deviceIconsToAdd      = new int[]{
      R.drawable.myki_4_kevin,
      R.drawable.myki_4_lite,
      R.drawable.myki_touch,
      R.drawable.myki_watch
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_add_device_choose_device);

    TextView deviceName   = findViewById(R.id.deviceName);

    deviceName.setText(R.string.label_Choose_your_device);

    findViewById(R.id.ivAddDevice).setVisibility(View.INVISIBLE);

    RecyclerView wList    = findViewById(R.id.watchToAddList);
    GenericListAdapter adapter = new GenericListAdapter(this);

    TextView disclaimerText = findViewById(R.id.disclaimer);

    // LinkMovementMethod lets the clickable privacy-policy span receive taps.
    disclaimerText.setMovementMethod(LinkMovementMethod.getInstance());
    disclaimerText.setText(
        addClickablePart(
            getString(R.string.label_Choose_device_disclaimer,
                      getString(R.string.label_Privacy_policy)),
            getString(R.string.label_Privacy_policy),
            () -> {
              Utils.logData("!!!!!!!!!!!!!!!!!!!!");
              // The loading indicator shown here is cleared in onResume.
              Utils.showLoading(ChooseDeviceToAdd.this);
              new TCAndPP().readPP(ChooseDeviceToAdd.this, Utils.getUserName(), Locale.getDefault().getLanguage());
            }
        ),
        TextView.BufferType.SPANNABLE
    );

    adapter.setItemLayout(R.layout.list_item_choose_device_to_add);

    for (int i = 0; i < deviceCodesToAdd.length; i++) {
      adapter.addItem(
          new GenericListItem()
              .setType(GenericListItem.ItemType.CHOOSE_DEVICE)
              .setTitle(new GenericMyKiDevice().setDeviceCode(deviceCodesToAdd[i]).getDeviceCodeIndex())
              .setIcon(deviceIconsToAdd[i])
              .setIconRounded(true)
              .setIntent(
                  new Intent("actionStartAddingNewDevice")
                      .putExtra("deviceType", deviceCodesToAdd[i])
              )
      );
    }

    wList.setAdapter(adapter);

    findViewById(R.id.scanImei).setOnClickListener(view -> {
      Utils.logData("Scanning IMEI");
      // The scan comes back through the 7775 branch of onActivityResult.
      this.openBarcodeScanner(getString(R.string.label_Scan_imei_barcode), 7775, null);
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent requestIntent) {
    Utils.logData("!!!onActivityResult( requestCode " + requestCode + ", resultCode " + resultCode + ", requestIntent " + requestIntent + " )");
    Utils.logIntentExtras(requestIntent,"ChooseDeviceToAdd::onActivityResult");
    // A null result intent goes straight to the base class with null.
    if (requestIntent != null) {
      switch (requestCode) {
        // tutorial finished: process the scanned code or open the scanner
        case 7760:
          if (requestIntent.hasExtra("d")) {
            int qrTitleTextResId = R.string.label_Scan_the_QR_Code_on_watch_screen;

            // Codes in the first group need a QR scan unless "b" already holds a real code. A "b"
            // containing E-IMEI, as AddDeviceTutorialWatch builds when nothing was scanned, opens
            // the QR scanner again under 7760.
            switch (requestIntent.getStringExtra("d")) {
              case "M4GG3":
              case "M4GG5":
              case "M4GKV":
              case "MLT06":
              case "MLT08":
                if (requestIntent.getStringExtra("b") != null && ! requestIntent.getStringExtra("b").contains("E-IMEI")) {
                  processBarcodeScanResult(requestIntent.getStringExtra("b"));
                }
                else {
                  this.openBarcodeScanner(
                      getString(qrTitleTextResId),
                      7760,
                      "QR_CODE"
                  );
                }
                break;

              case "MKT01":
              case "MKW01":
              case "MKW02":
                // A manual result is processed as it is, even when "b" holds the E-IMEI value.
                if (requestIntent.getBooleanExtra("manual", false)) {
                  processBarcodeScanResult(requestIntent.getStringExtra("b"));
                }
                else if (requestIntent.getStringExtra("b") != null) {
                  // process the scanned barcode
                  if (requestIntent.getStringExtra("b").length() < 15) {
                    // For example, a 10-character ID brings up this dialog, and Retry reopens the
                    // scanner under 7760; codes of 15 or more characters go on to processing.
                    Utils.showMessageDialog(this, getString(R.string.label_Add_new_device),
                                            getString(R.string.label_You_scanned_id_we_need_imei),
                                            getString(R.string.button_Retry), getString(R.string.button_Cancel),
                                            () -> {
                                              this.openBarcodeScanner(getString(R.string.label_Scan_imei_barcode), 7760, null);
                                            },
                                            null,
                                            true);
                  }
                  else {
                    processBarcodeScanResult(requestIntent.getStringExtra("b"));
                  }

                }
                else { // start barcode scan
                  // MKW02 asks for the QR code on the watch screen, while MKT01 and MKW01 accept
                  // an IMEI or ID barcode.
                  this.openBarcodeScanner(
                      getString(
                          ! requestIntent.getStringExtra("d").equals("MKW02") ?
                          R.string.label_Scan_imei_or_id_barcode :
                          qrTitleTextResId
                      ),
                      7760,
                      null
                  );
                }
                break;
            }
          }
          else if (requestIntent.hasExtra("SCAN_RESULT")) {
            super.onActivityResult(requestCode, resultCode, requestIntent);
          }
          else {
            Toast.makeText(this, "HOUSTON!!!", Toast.LENGTH_SHORT).show();
          }

          break;

        case 7761:
        case 7838:
          // Only result code 16660 counts as a device added. It marks the MainActivity device list
          // as changed and, if the settings screen is running, asks it to rebuild when it resumes.
          if (resultCode == 16660) {
            MainActivity.deviceListChanged = true;
            if (AppSettingsActivity.isRunning) {
              AppSettingsActivity.recreateOnResume = true;
            }
            if (requestIntent.hasExtra("deviceID")) {
              String newID = requestIntent.getStringExtra("deviceID");

              if (newID != null && newID.length() > 0) {
                // select the newly added device right away
                Utils.setCurrentDeviceID(newID);
              }
            }

            // The same intent is passed up, so the caller also receives "deviceID".
            setResult(16660, requestIntent);
            endMe();
          }
          else {
            // Any other result code is forwarded without data.
            setResult(resultCode);
            endMe();
          }
          break;

        case 7775:
          // we've received the IMEI Code
          GenericMyKiDevice tDevice = new GenericMyKiDevice();
          // A missing scan result counts as empty, and a scan shorter than 8 characters gives an
          // empty TAC. The first 8 digits of an IMEI form its TAC.
          String imei   = requestIntent.getStringExtra("SCAN_RESULT");
          if (imei == null) imei = "";
          // For example, "123456789012345" gives the TAC "12345678".
          String tac    = imei.length() >= 8 ? imei.substring(0,8) : "";
          String dCode  = tDevice.getDeviceCodeByTAC(tac);

          Utils.logData("Barcode scanned: " + imei);

          // Prefixed scans are checked first. With exactly three colon-separated parts, the TAC is
          // the first 8 characters of the middle part, so "ADP:12345678ABC:x" gives "12345678";
          // any other part count keeps the first 8 characters of the whole string.
          if (imei.startsWith("ADP:") || imei.startsWith("NDP:")) {
            String[] tacParts = imei.split(":");

            if (tacParts.length == 3) {
              tac  = tacParts[1].substring(0, 8);
              dCode = tDevice.getDeviceCodeByTAC(tac);
            }
          }
          else if (imei.length() == 10) {
            // try to resolve IMEI Code from the scanned ID Code
            JSONObject imeiResult = Utils.determineImeiFromDeviceID(imei);

            // If the lookup fails, the TAC taken from the first 8 characters and its device code
            // still stand.
            if (imeiResult.optBoolean("isok")) {
              dCode = imeiResult.optString("code");
              imei  = imeiResult.optString("imei");
              tac   = imeiResult.optString("tac");
            }
          }
          else if (imei.length() < 15) {
            // Clearing both values makes the final check fail, so only the retry dialog acts;
            // Retry reopens the scanner under 7775 and this branch runs again.
            dCode = "";
            tac   = "";
            Utils.showMessageDialog(this, getString(R.string.label_Add_new_device),
                                    getString(R.string.label_You_scanned_id_we_need_imei),
                                    getString(R.string.button_Retry), getString(R.string.button_Cancel),
                                    () -> {
                                      this.openBarcodeScanner(getString(R.string.label_Scan_imei_barcode), 7775, null);
                                    },
                                    null,
                                    true);
          }

          // Both values must be non-empty. A scan shorter than 15 characters with no ADP: or NDP:
          // prefix reaches this point with a TAC only when it is exactly 10 characters long.
          if (tac.length() > 0 && dCode.length() > 0) {
            Utils.logData("TAC: " + tac + ", CODE: " + dCode + ", IMEI: " + imei);
            selectDeviceToAdd(dCode, imei);
          }

          break;
        default:
          super.onActivityResult(requestCode,resultCode,requestIntent);
      }
    }
    else {
      super.onActivityResult(requestCode,resultCode,null);
    }
  }

  /**
   * Required by BaseActivity; rows here use only activation, so the toggle and editable callbacks
   * do nothing.
   */
  @Override
  public void settingsItemToggled(GenericListItem item, GenericListAdapter adapter) {

  }

  @Override
  public void settingsItemActivated(GenericListItem item, GenericListAdapter adapter) {
    // start add device wizard
    Utils.logData("Device chosen to add: " + item.getIntent().getStringExtra("deviceType"));

    // A tap on a list row passes no IMEI, unlike the 7775 branch, which passes the scanned or
    // looked-up one.
    selectDeviceToAdd(item.getIntent().getStringExtra("deviceType"), null);
  }

  @Override
  protected void onResume() {
    // Clears the loading indicator shown by the privacy-policy link once this activity is back in
    // front.
    Utils.hideLoading();

    super.onResume();
  }

  @Override
  public void settingsItemEditableActionTriggered(GenericListItem item, GenericListAdapter adapter, int keyCode, EditText settingItemValue) {

  }
}
