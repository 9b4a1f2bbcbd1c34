package com.weldalia.mykifamily.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.weldalia.mykifamily.Constants;
import com.weldalia.mykifamily.Preferences;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.device.AudioSettingsActivity;
import com.weldalia.mykifamily.activities.device.ContactListActivity;
import com.weldalia.mykifamily.activities.device.DeviceDisplaySettingsActivity;
import com.weldalia.mykifamily.activities.device.OwnerInformationActivity;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.adapters.TopButtonsAdapter;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.fragments.ChatFragment;
import com.weldalia.mykifamily.fragments.FitnessFragment;
import com.weldalia.mykifamily.fragments.MapFragment;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.helpers.MyKiGenericChatMessage;
import com.weldalia.mykifamily.helpers.SafeZone;
import com.weldalia.mykifamily.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    private TopButtonsAdapter topButtonsAdapter;
    private BottomNavigationView bottomNavigationView;

    private View rBottomSheet;
    private BottomSheetBehavior<View> bottomSheetBehavior;

    private View safeZoneEditorHolder;
    private EditText safeZoneEditorName;
    private ImageView safeZoneEditorColour;
    private ImageView safeZoneEditorApGeneral;
    private ImageView safeZoneEditorApVibrate;
    private ImageView safeZoneEditorApSilent;
    private SeekBar safeZoneRadius;

    private TextView safeZoneRadiusDisplay;

    private SafeZone currentlyEditedSafeZone;
    private Circle safeZoneCircle;
    double safeZoneRadiusValue;

    private boolean justStarted = true;
    private boolean justLoggedIn = false;
    private Constants.homePages currentNavigationItem = Constants.homePages.HOME;
    public GoogleMap daMap;
    private Dialog setupCompletionDialog;

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new ChatFragment(MainActivity.this);
                case 2:
                    return new FitnessFragment(MainActivity.this);
                default:
                    return MapFragment.getInstance(MainActivity.this);
            }
        }

        @Override
        public int getCount() {
            return 3;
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

    private static class MarkerInformation {
        private int historyIndex;

        public int getHistoryIndex() {
            return historyIndex;
        }

        public MarkerInformation setHistoryIndex(int historyIndex) {
            this.historyIndex = historyIndex;
            return this;
        }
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
