/*
 * Walks the user through device setup one screen per step, then hands its launching intent back as
 * the activity result. onCreate picks an image array and two text arrays based on the device code
 * in extra "d", hides unused step indicators and shows the first step. Each Next press calls
 * setTutorialStep, which moves forward one step and finishes once past the last. Skip and Enter
 * manually finish early; when no code was passed in, they add "manual" and a "b" value built from
 * the device type. The three arrays are read with the same step counter, so they must stay equal
 * in length.
 */
package com.weldalia.mykifamily.activities.add_device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;

public class AddDeviceTutorialWatch extends BaseActivity {
  private TextView stepTitle;
  private TextView stepDescription;
  private ImageView stepImage;
  private ImageView stepIndicator1;
  private ImageView stepIndicator2;
  private ImageView stepIndicator3;
  private ImageView stepIndicator4;
  private TextView btnNext;
  private TextView btnSkip;
  private TextView btnEnterManually;

  /**
   * Index of the step on screen; onCreate sets it to -1 so that the first setTutorialStep call
   * lands on 0.
   */
  private int tutorialStep = 0;
  /**
   * Set only for MKW02, MKT01 and MKW01; it lets the Enter manually button appear on the last
   * step.
   */
  private boolean showManualButton = false;
  /**
   * True only when extra "b" holds a non-empty string; a code passed in skips the scan prompt and
   * is left unchanged by Skip.
   */
  private boolean alreadyScanned = false;
  private GenericMyKiDevice mDevice;

  /**
   * Default three-step sequence, kept when "d" matches none of the cases in onCreate; images,
   * strings1 and strings2 are read at the same index, so a step added to one needs an entry in the
   * other two.
   */
  private int[] images          = new int[]{
      R.drawable.charge_4g,
      R.drawable.insert_sim_4g,
      R.drawable.scan_qr_code_4g
  };

  private int[] strings1        = new int[]{
      R.string.label_Charge_your_device,
      R.string.label_Insert_SIM_Card,
      R.string.label_Scan_the_QR_Code
  };

  private int[] strings2        = new int[]{
      R.string.label_Use_cable_to_charge,
      R.string.label_Insert_nanoSIM_card_as_shown,
      R.string.label_Press_button_and_scan_code
  };

  /**
   * The launching intent, reused as the result intent so that its extras, including "d", go back
   * to the caller along with any added here.
   */
  private Intent mIntent;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_add_device_tutorial_4g);

    stepTitle         = (TextView)  findViewById(R.id.stepTitle);
    stepDescription   = (TextView)  findViewById(R.id.stepDescription);
    stepImage         = (ImageView) findViewById(R.id.stepImage);
    stepIndicator1    = (ImageView) findViewById(R.id.indicatorStep1);
    stepIndicator2    = (ImageView) findViewById(R.id.indicatorStep2);
    stepIndicator3    = (ImageView) findViewById(R.id.indicatorStep3);
    stepIndicator4    = (ImageView) findViewById(R.id.indicatorStep4);

    btnEnterManually  = (TextView)  findViewById(R.id.btnEnterManually);
    btnNext           = (TextView)  findViewById(R.id.btnNextStep);

    // setTutorialStep both advances and finishes, so pressing Next on the last step ends the
    // activity.
    btnNext.setOnClickListener(view -> setTutorialStep());

    btnSkip           = (TextView)  findViewById(R.id.btnSkip);

    mIntent           = getIntent();
    mDevice           = new GenericMyKiDevice();

    alreadyScanned    = mIntent.hasExtra("b") &&
                        mIntent.getStringExtra("b") != null &&
                        mIntent.getStringExtra("b").length() > 0;

    // With no code passed in, "b" becomes the TAC the device helper gives for type "d" followed by
    // E-IMEI_; ChooseDeviceToAdd checks "b" for E-IMEI when deciding whether to open the QR
    // scanner.
    final String imeiValue = alreadyScanned ? mIntent.getStringExtra("b") : mDevice.getTacByDeviceType(mIntent.getStringExtra("d")) + "E-IMEI_";

    btnSkip.setOnClickListener(view -> {
      // A code passed in stays in "b" and no manual flag is added.
      if (!alreadyScanned) {
        mIntent.putExtra("manual", true).putExtra("b", imeiValue);
      }

      setResult(16640, mIntent);
      endMe();
    });

    btnEnterManually.setOnClickListener(view -> {
      // Unlike Skip, this always marks the result manual; the button only shows on the last step
      // when no code was passed in.
      setResult(16640, mIntent.putExtra("manual", true).putExtra("b", imeiValue));
      endMe();
    });

    TextView deviceName = findViewById(R.id.deviceName);

    deviceName.setText(R.string.label_Add_new_device);

    // Any other code, such as M4GKV, keeps the default three-step arrays with the manual button
    // off.
    if (mIntent != null && mIntent.hasExtra("d")) {
      String dCode = mIntent.getStringExtra("d");
      switch (dCode) {
        case "MKW02":
          images = new int[]{
              R.drawable.charge_4g,
              R.drawable.insert_sim_4lite,
              R.drawable.navigate_to_qr_4lite,
              R.drawable.scan_qr_code_4lite
          };

          strings1 = new int[]{
              R.string.label_Charge_your_device,
              R.string.label_Insert_SIM_Card,
              R.string.label_Navigate_menu,
              R.string.label_Scan_the_QR_Code
          };

          strings2 = new int[]{
              R.string.label_Use_cable_to_charge,
              R.string.label_Insert_microSIM_card_as_shown,
              R.string.label_Find_QR_code_menu_and_open_QR,
              R.string.label_Scan_code_from_watch_screen
          };
          showManualButton = true;
          break;

        case "MKT01":
          images = new int[]{
              R.drawable.charge_touch,
              R.drawable.insert_sim_touch,
              R.drawable.navigate_to_qr_touch,
              R.drawable.scan_qr_code_touch
          };

          strings1 = new int[]{
              R.string.label_Charge_your_device,
              R.string.label_Insert_SIM_Card,
              R.string.label_Navigate_menu,
              R.string.label_Scan_the_QR_Code
          };

          strings2 = new int[]{
              R.string.label_Use_cable_to_charge_normal_usb,
              R.string.label_Insert_microSIM_card_as_shown_touch,
              R.string.label_Find_QR_code_menu_and_open_QR_touch,
              R.string.label_Scan_code_from_watch_screen_or_box
          };
          showManualButton = true;
          break;

        case "MKW01":
          images = new int[]{
              R.drawable.charge_touch,
              R.drawable.insert_sim_watch,
              R.drawable.scan_qr_code_watch
          };

          strings1 = new int[]{
              R.string.label_Charge_your_device,
              R.string.label_Insert_SIM_Card,
              R.string.label_Scan_code
          };

          strings2 = new int[]{
              R.string.label_Use_cable_to_charge_normal_usb,
              R.string.label_Insert_microSIM_card_as_shown_watch,
              R.string.label_Scan_imei_or_id_barcode
          };
          showManualButton = true;
          break;
      }
    }

    // show only the step indicators the tutorial needs
    stepIndicator4.setVisibility(images.length < 4 ? View.GONE : View.VISIBLE);
    // With three images, indicator 4 is GONE and indicator 3 VISIBLE; with four, both show, and
    // indicators 1 and 2 always stay.
    stepIndicator3.setVisibility(images.length < 3 ? View.GONE : View.VISIBLE);

    // Starting at -1 lets the increment in setTutorialStep bring up step 0, so the first screen
    // uses the same path as every later one.
    tutorialStep  = -1;

    setTutorialStep();
  }

  /**
   * Moves forward one step and redraws it, or returns the result and finishes once past the last
   * index. With four images, presses show steps 0, 1, 2 and 3, and the next press gives 4 >= 4,
   * which ends the activity.
   */
  private void setTutorialStep() {
    tutorialStep++;

    if (tutorialStep >= images.length) {
      setResult(16640, mIntent);
      endMe();
    }
    else {
      // force scan code
      btnEnterManually.setVisibility(tutorialStep == images.length - 1 && showManualButton && ! alreadyScanned ? View.VISIBLE : View.GONE);
      btnNext.setText(tutorialStep == images.length - 1 && ! alreadyScanned ? R.string.label_Scan_code : R.string.button_Next);
      // Skip is hidden on the last step, so ending there goes through Next, which adds no extras,
      // or through Enter manually.
      btnSkip.setVisibility(tutorialStep == images.length - 1 ? View.GONE : View.VISIBLE);

      stepTitle.setText(strings1[tutorialStep]);
      stepDescription.setText(strings2[tutorialStep]);

      stepImage.setImageResource(images[tutorialStep]);

      // Highlights the indicator for the current step; no sequence has more than four entries, so
      // cases 0 to 3 cover every step, and marking a hidden indicator has no visible effect.
      switch (tutorialStep) {
        case 0:
          stepIndicator1.setImageResource(R.drawable.tutorial_circle_current);
          stepIndicator2.setImageResource(R.drawable.tutorial_circle_normal);
          stepIndicator3.setImageResource(R.drawable.tutorial_circle_normal);
          stepIndicator4.setImageResource(R.drawable.tutorial_circle_normal);
          break;

        case 1:
          stepIndicator1.setImageResource(R.drawable.tutorial_circle_normal);
          stepIndicator2.setImageResource(R.drawable.tutorial_circle_current);
          stepIndicator3.setImageResource(R.drawable.tutorial_circle_normal);
          stepIndicator4.setImageResource(R.drawable.tutorial_circle_normal);
          break;

        case 2:
          stepIndicator1.setImageResource(R.drawable.tutorial_circle_normal);
          stepIndicator2.setImageResource(R.drawable.tutorial_circle_normal);
          stepIndicator3.setImageResource(R.drawable.tutorial_circle_current);
          stepIndicator4.setImageResource(R.drawable.tutorial_circle_normal);
          break;

        case 3:
          stepIndicator1.setImageResource(R.drawable.tutorial_circle_normal);
          stepIndicator2.setImageResource(R.drawable.tutorial_circle_normal);
          stepIndicator3.setImageResource(R.drawable.tutorial_circle_normal);
          stepIndicator4.setImageResource(R.drawable.tutorial_circle_current);
          break;
      }
    }
  }

  /**
   * Required by BaseActivity; this screen has no settings list, so the callbacks do nothing.
   */
  @Override
  public void settingsItemToggled(GenericListItem item, GenericListAdapter adapter) {

  }

  @Override
  public void settingsItemActivated(GenericListItem item, GenericListAdapter adapter) {

  }

  @Override
  public void settingsItemEditableActionTriggered(GenericListItem item, GenericListAdapter adapter, int keyCode, EditText settingItemValue) {

  }
}
