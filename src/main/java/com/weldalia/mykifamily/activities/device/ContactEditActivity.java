/*
 * Shows and saves one phonebook contact of a device. onCreate picks the device from the "deviceID"
 * extra or the current device, then loads the contact named by the "contactID" extra, or builds a
 * blank one when that extra is "new". The name and phone fields, the group radios and the SOS
 * switch are filled from the contact, and the Save button writes them back into that same contact
 * object and sends it with setPhoneBookContact. Only after that call succeeds does it chain the
 * optional SOS setting, the photo upload, the local saveContact, the cached phonebook JSON and the
 * favourites setting, finishing with result 16645. A picked photo travels from the photo click
 * handler to Save inside the contact as "path:base64" text.
 */
package com.weldalia.mykifamily.activities.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.weldalia.mykifamily.Preferences;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.helpers.MyKiGenericContact;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;
import com.weldalia.mykifamily.volley.MyVolley;
import com.github.angads25.toggle.widget.LabeledSwitch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class ContactEditActivity extends BaseActivity {

    /**
     * Device whose phonebook is edited; set once in onCreate and read later by the Save callbacks,
     * which run after onCreate has returned.
     */
    private GenericMyKiDevice currentDevice;
    /**
     * ID used for every API call and for the cache write; it comes from the same source as
     * currentDevice, so both refer to one device.
     */
    private String currentDeviceID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.getIntent()!=null) {

            // An explicit "deviceID" extra wins; without it the app's current device is edited.
            if (this.getIntent().hasExtra("deviceID")) {
                currentDeviceID = this.getIntent().getStringExtra("deviceID");
                currentDevice = Utils.getDevice(currentDeviceID);
            } else {
                currentDeviceID = Utils.getCurrentDeviceID();
                currentDevice = Utils.getCurrentDevice();
            }

            setContentView(R.layout.activity_device_edit_contact);

            findViewById(R.id.mainHeader).setVisibility(View.VISIBLE);
            findViewById(R.id.mainHeader).findViewById(R.id.ivSettings).setVisibility(View.INVISIBLE);
            findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setVisibility(View.VISIBLE);
            // Back leaves without saving; nothing typed reaches the contact object until Save is
            // pressed.
            findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setOnClickListener(v -> endMe());

            // Both validation messages start hidden and are shown only by the Save handler.
            findViewById(R.id.tvNoName).setVisibility(View.GONE);
            findViewById(R.id.tvNoPhone).setVisibility(View.GONE);

            // Without a "contactID" extra the layout stays on screen, but no fields are filled and
            // Save gets no listener.
            if (this.getIntent()!=null && this.getIntent().hasExtra("contactID")) {

                String contactID = this.getIntent().getStringExtra("contactID");
                Utils.logData("Editing contact " + contactID);

                ((TextView) findViewById(R.id.mainHeader).findViewById(R.id.deviceName)).setText(getString(R.string.label_Contact_in__s, currentDevice.getName()));

                final ImageView photo = findViewById(R.id.contactPhoto);
                final TextView initials = findViewById(R.id.contactInitials);
                final EditText name = findViewById(R.id.contactName);
                final EditText phone = findViewById(R.id.contactPhone);

                final RadioButton rFamily = findViewById(R.id.rFamily);
                final RadioButton rFriends = findViewById(R.id.rFriends);

                final LabeledSwitch sos = findViewById(R.id.lsSOS);

                findViewById(R.id.llSosHolder).setVisibility(View.VISIBLE);
                findViewById(R.id.llSosSeparator).setVisibility(View.VISIBLE);
                // Tapping the label forwards the tap to the switch, so the label and the switch
                // toggle the same state.
                findViewById(R.id.tvSOS).setOnClickListener(v->sos.performClick());

                // The literal "new" marks a contact still to be created; any other value is looked
                // up on the device.
                final boolean isNew = "new".equals(contactID);

                MyKiGenericContact curContact;

                if (!isNew) {

                    curContact = currentDevice.getContactByID(contactID, false);

                    // Any group other than the device's family group shows as Friends, so exactly
                    // one radio is checked.
                    rFamily.setChecked(curContact.getGroup().equals(currentDevice.getContactGroupFamily()));
                    rFriends.setChecked(!curContact.getGroup().equals(currentDevice.getContactGroupFamily()));

                    // Devices with a per-contact SOS flag show that flag directly; other devices
                    // hold a single SOS action, which is compared by number below.
                    if (currentDevice.supportsMultipleSosNumbers()) {
                        sos.setOn(curContact.isSos());
                    } else {
                        sos.setOn(false); //default value
                        //find the number, alredy set as SOS, as a suggestion for the current contact
                        String currentSosSettings = currentDevice.getSosAction();
                        Utils.logData("Device SOS Setting: " + currentSosSettings);
                        // Only a "tel:" action longer than 10 characters is compared; anything
                        // shorter leaves the switch off. Example: "tel:00359888123456" yields
                        // "00359888123456", the loop strips it to "359888123456", and a contact
                        // number "888123456" matches because the device number ends with it.
                        if (currentSosSettings.startsWith("tel:") && currentSosSettings.length()>10) {
                            // split(":")[1] keeps only the text between the first colon and a
                            // second one, if there is a second.
                            String deviceSosNumber = currentSosSettings.split(":")[1];
                            // Leading zeros are dropped so a 00 international prefix does not
                            // block the suffix match.
                            while (deviceSosNumber.startsWith("0")) {
                                deviceSosNumber = deviceSosNumber.substring(1);
                            }
                            Utils.logData("Device SOS Number: " + deviceSosNumber);
                            Utils.logData("CurContact Number: " + curContact.getMsisdn());
                            // Matching in either direction lets a number stored with or without a
                            // country code still match. A contact with an empty number never
                            // matches.
                            if (!curContact.getMsisdn().isEmpty() && (deviceSosNumber.endsWith(curContact.getMsisdn()) || curContact.getMsisdn().endsWith(deviceSosNumber))) {
                                sos.setOn(true);
                            }
                        }
                    }

                    Utils.logData("This contact is an SOS contact: " + sos.isOn());

                    initials.setText(Utils.getInitialsFromString(curContact.getName()));
                    // A cached bitmap is used when present; otherwise the full image is downloaded
                    // into the contact's image path and read back from there, with a placeholder
                    // shown on failure.
                    if (curContact.hasImage()) {
                        Bitmap curBitmap = currentDevice.getContactBitmap(this, contactID);
                        if (curBitmap!=null) {
                            photo.setImageBitmap(Utils.getRoundedCornerBitmap(curBitmap, 0));
                        } else {
                            //volley download!
                            Utils.logData("Maybe photo is still downloading?");
                            MyVolley.downloadImage(currentDevice.getContactFullImageURL(curContact), currentDevice.getContactImagePath(this, curContact), response -> photo.setImageBitmap(currentDevice.getContactBitmap(this, curContact)), error -> photo.setImageResource(R.drawable.device_icon_placeholder));
                        }
                    } else {
                        // Resource 0 clears the image so that only the initials show.
                        photo.setImageResource(0);
                    }

                } else {
                    // A new contact gets an ID from the current time in seconds, and that ID is
                    // used both locally and in the request to the server.
                    String fakeContactID = String.valueOf(System.currentTimeMillis()/1000);
                    contactID = fakeContactID;
                    // The blank contact starts in the Friends group while the radios below start
                    // on Family; the group actually saved is read from the radios on Save.
                    curContact = currentDevice.createContact("", "", "", currentDevice.getContactGroupFriends(), new JSONObject(), 0, fakeContactID);
                    rFamily.setChecked(true);
                    rFriends.setChecked(false);
                    photo.setImageResource(0);
                    initials.setText("?");
                }

                // Final copies let the lambdas below use the contact. wasSos records the switch
                // state before any edit, so Save can tell whether SOS was switched on during this
                // session.
                final MyKiGenericContact contact = curContact;
                final boolean wasSos = sos.isOn();

                name.setText(contact.getName());
                phone.setText(contact.getMsisdn());

                // The picked or taken file is named after the contact's cached image file,
                // computed once here from the contact as it was when the screen opened.
                final String fixedPhotoName = new File(currentDevice.getContactImagePath(this, contact)).getName();

                // Request code 667 is passed to checkPermissions, and the picker opens only when
                // the callback reports the permission as granted.
                photo.setOnClickListener(view -> checkPermissions(667, (BaseActivity.OnCameraPermissionsGrantedListener) isGranted -> {
                    if (isGranted) {
                        chooseFileOrTakePicture(fixedPhotoName, file->{
                            Utils.logData("Photo taken or selected: " + file.getAbsolutePath());

                            //track file path and content string
                            contact.setPhotoContent(file.getAbsolutePath() + ":" + Utils.fileToBase64(file));

                            // The preview shows the picked file at once; nothing is uploaded until
                            // Save.
                            photo.setImageBitmap(Utils.getRoundedCornerBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()), 0));
                        });
                    }
                }));

                // contactID is reassigned for new contacts, so it is not effectively final and
                // cannot be used in a lambda; this copy holds the ID that is sent to the server.
                final String savedContactID = contactID;

                findViewById(R.id.btnSaveContact).setOnClickListener(view -> {
                    //save this contact
                    //check if all data present and correct, save if yes and exit or stay on screen if something is wrong
                    boolean doExit = true;
                    // Both checks run before the method returns, so a missing name and a missing
                    // number are reported together.
                    if (name.getText().toString().trim().length()==0) {
                        findViewById(R.id.tvNoName).setVisibility(View.VISIBLE);
                        doExit = false;
                    }
                    // The phone number may be blank only when the contact has a username.
                    if (phone.getText().toString().trim().length()==0 && contact.getUsername().length()==0) {
                        findViewById(R.id.tvNoPhone).setVisibility(View.VISIBLE);
                        doExit = false;
                    }

                    if (!doExit) return;

                    // Reached only with valid input, so any message left over from an earlier
                    // failed attempt is hidden.
                    findViewById(R.id.tvNoName).setVisibility(View.GONE);
                    findViewById(R.id.tvNoPhone).setVisibility(View.GONE);

                    Utils.showLoading(this);

                    contact.setName(name.getText().toString().trim());

                    contact.setMsisdn(phone.getText().toString().trim());

                    contact.setGroup(rFamily.isChecked()?currentDevice.getContactGroupFamily():currentDevice.getContactGroupFriends());
                    // The per-contact flag is set only on devices that support several SOS
                    // numbers; single-SOS devices store the number in a device setting after the
                    // save.
                    contact.setSos(currentDevice.supportsMultipleSosNumbers() && sos.isOn());

                    // The phonebook is counted before saveContact runs, so a size of 1 means the
                    // device had one contact when Save was pressed; the new contact then gets
                    // favourite 2.
                    if (isNew && currentDevice.getPhoneBook().size()==1) {
                        contact.setFavourite(2);
                    }

                    Utils.logData("Saving contact " + contact);
                    // Every follow-up step waits for this call to succeed; on failure the screen
                    // closes through endMe.
                    MyKiGenericAPI.setPhoneBookContact(currentDeviceID, savedContactID, contact.toJSON(), response -> {
                        // Only a switch turned on during this edit writes the device setting;
                        // turning it off, or leaving it on, sends nothing. That request is not
                        // awaited, so the screen may close before it completes.
                        if (sos.isOn() && !wasSos) {
                            //SOS contact! Save to the corresponding setting
                            if (!currentDevice.supportsMultipleSosNumbers()) {
                                MyKiGenericAPI.setSetting(currentDeviceID, currentDevice.getSettingName("sos"), currentDevice.formatSosAction(contact.getMsisdn()), false, sosResponse -> Utils.logData("SOS Action saved!"), null);
                            } else {
                                Utils.logData("Device supports multiple SOS numbers");
                            }
                        }



                        // With a picked photo, the local save and the finish wait for the upload
                        // reply; without one they run at once in the else branch.
                        if (contact.hasPhotoContent()) {
                            //save photo!
                            //cut the photo up and upload
                            String[] splitPhotoData = contact.getPhotoContent().split(":", 2);
                            final File sourcePhotoFile = new File(splitPhotoData[0]);
                            String photoContent = splitPhotoData[1];
                            MyKiGenericAPI.uploadContactPhoto(currentDeviceID, savedContactID, photoContent, response12 -> {
                                try {
                                    Utils.logData("Photo uploaded: " + response12);
                                    //expecting mtime here
                                    contact.setImageTime(response12.optLong("mtime"));

                                    //make a copy of the original file for future reference
                                    File destinationPhotoFile = new File(currentDevice.getContactImagePath(this, contact));
                                    if (!destinationPhotoFile.exists()) {
                                        destinationPhotoFile.createNewFile();
                                    }
                                    Utils.logData("Saving photo as " + destinationPhotoFile.getAbsolutePath());
                                    OutputStream out = new FileOutputStream(destinationPhotoFile);
                                    InputStream in = new FileInputStream(sourcePhotoFile);
                                    // Copies the file in 1024-byte chunks and stops when read
                                    // reports end of file.
                                    byte[] buf = new byte[1024];
                                    int len;
                                    while ((len = in.read(buf)) > 0) {
                                        out.write(buf, 0, len);
                                    }
                                    out.flush();
                                    out.close();
                                    in.close();
                                    photo.setImageBitmap(Utils.getRoundedCornerBitmap(BitmapFactory.decodeFile(destinationPhotoFile.getAbsolutePath()), 0));
                                    Utils.logData("Photo saved!");
                                } catch (Exception e) {
                                    //problems with making a copy of the photo are ignored
                                }
                                contactSaved(contact, isNew);
                            },
                            // The contact itself is on the server, so its save is finished
                            // even when the photo did not upload.
                            () -> contactSaved(contact, isNew));
                        } else {
                            // There is no photo to upload, so the save is finished at once.
                            contactSaved(contact, isNew);
                        }
                    }, this::endMe);
                });

            } else {
                Utils.logData("Don't know which contact to edit!");
            }

        } else {
            endMe();
        }
    }

    /**
     * Finishes a save once the contact is on the server: the device's phone book and its cache,
     * favourite 2 for a new second contact, and result 16645 for the caller.
     */
    private void contactSaved(MyKiGenericContact contact, boolean isNew) {
        // The device's phonebook is updated first so that the cache
        // written next includes this contact.
        currentDevice.saveContact(contact.getContactID(), contact);
        //update this contact in the cache
        try {
            // The whole phonebook is written as JSON indented by 2 under
            // "contacts" and "contacts.json"; a failed write is ignored.
            Preferences.saveDeviceCachedData(this, currentDeviceID, "contacts", "contacts.json", currentDevice.getPhoneBookAsJSONObject().toString(2));
        } catch (Exception ignored) {
        }
        // Checked after saveContact and only for new contacts. When the
        // size is then 2, the contact becomes favourite 2 and the whole
        // favourites value is sent to the device without waiting for the
        // reply.
        if (currentDevice.getPhoneBook().size()==2 && isNew) {
            currentDevice.setFavouriteContact(2, contact);
            //save new favourites
            MyKiGenericAPI.setSetting(currentDeviceID, currentDevice.getSettingName("favourites"), currentDevice.getFavourites(), false, response1 -> {}, null);
        }
        Toast.makeText(ContactEditActivity.this, R.string.label_Contact_updated, Toast.LENGTH_SHORT).show();
        Utils.hideLoading();
        // The caller receives result 16645 only after a successful save.
        setResult(16645);
        endMe();
    }

    /**
     * Required list-item callbacks from BaseActivity; this screen has no settings list, so they do
     * nothing.
     */
    @Override
    public void settingsItemToggled(GenericListItem item, GenericListAdapter adapter) {

    }

    @Override
    public void settingsItemEditableActionTriggered(GenericListItem item, GenericListAdapter adapter, int selectedActionID, EditText editableView) {

    }

    @Override
    public void settingsItemActivated(GenericListItem item, GenericListAdapter adapter) {

    }
}
