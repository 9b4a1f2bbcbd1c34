/*
 * Shows and saves one phonebook contact with just a name, a number and, where the device allows
 * it, a photo; every contact saved here goes into the "Phonebook" group. onCreate picks the device
 * from the "deviceID" extra or the current device, loads the contact named by "contactID" or
 * builds a blank one, and chooses the photo by device code. It then focuses the name field and
 * shows the keyboard after a delay. Save validates the form, writes it into the contact and calls
 * setPhoneBookContact. On success it optionally uploads a picked photo, then updates the device,
 * the cached phonebook and the favourite slot, and finishes with result 16645; on failure it hides
 * the loading indicator and closes.
 */
package com.weldalia.mykifamily.activities.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class ContactEditActivity_CWA extends BaseActivity {

    /**
     * Device whose phonebook is edited; set once in onCreate and read later by the Save callbacks.
     */
    private GenericMyKiDevice currentDevice;
    /**
     * ID used for every API call and the cache write; it comes from the same source as
     * currentDevice.
     */
    private String currentDeviceID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Main-thread handler, used only to delay showing the keyboard after the name field takes
        // focus.
        final Handler someHandler = new Handler(Looper.getMainLooper());

        if (this.getIntent()!=null) {

            // An explicit "deviceID" extra wins; without it the app's current device is edited.
            if (this.getIntent().hasExtra("deviceID")) {
                currentDeviceID = this.getIntent().getStringExtra("deviceID");
                currentDevice = Utils.getDevice(currentDeviceID);
            } else {
                currentDeviceID = Utils.getCurrentDeviceID();
                currentDevice = Utils.getCurrentDevice();
            }

            setContentView(R.layout.activity_device_edit_contact_cwa);

            findViewById(R.id.mainHeader).setVisibility(View.VISIBLE);
            findViewById(R.id.mainHeader).findViewById(R.id.ivSettings).setVisibility(View.INVISIBLE);
            findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setVisibility(View.VISIBLE);
            findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setOnClickListener(v -> endMe());

            // Both validation messages start hidden and are shown only by the Save handler.
            findViewById(R.id.tvNoName).setVisibility(View.GONE);
            findViewById(R.id.tvNoPhone).setVisibility(View.GONE);

            // Without a "contactID" extra no fields are filled and Save gets no listener.
            if (this.getIntent()!=null && this.getIntent().hasExtra("contactID")) {

                String contactID = this.getIntent().getStringExtra("contactID");
                Utils.logData("Editing contact " + contactID);

                ((TextView) findViewById(R.id.mainHeader).findViewById(R.id.deviceName)).setText(getString(R.string.label_Contact_in__s, currentDevice.getName()));

                final ImageView photo = findViewById(R.id.contactPhoto);
                final TextView initials = findViewById(R.id.contactInitials);
                final EditText name = findViewById(R.id.contactName);
                final EditText phone = findViewById(R.id.contactPhone);

                // The literal "new" marks a contact still to be created.
                final boolean isNew = "new".equals(contactID);

                MyKiGenericContact curContact;

                // An ID that is not found on the device is handled like a new contact and gets a
                // fresh ID. isNew stays false, though, so the favourite rules for new contacts are
                // skipped.
                if (!isNew && currentDevice.getContactByID(contactID, false)!=null) {

                    curContact = currentDevice.getContactByID(contactID, false);

                    Utils.logData(curContact.toPrettyString());

                    // An empty name shows "?" instead of initials.
                    initials.setText(curContact.getName().length()>0?Utils.getInitialsFromString(curContact.getName()):"?");

                    // The device code chooses the picture. The listed codes show a fixed drawable
                    // for favourite slot 1 or 2, show none otherwise, and hide the sub photo; all
                    // other codes load the contact's own image.
                    switch(currentDevice.getDeviceCode()) {
                        case "MKT01":
                        case "MKW01":
                            //set drawable of the photo
                            if (curContact.getFavourite()==1) {
                                photo.setImageResource(R.drawable.touch_contact_1);
                            } else if (curContact.getFavourite()==2) {
                                photo.setImageResource(R.drawable.touch_contact_2);
                            } else {
                                photo.setImageResource(0);
                            }
                            findViewById(R.id.contactSubPhoto).setVisibility(View.GONE);
                            break;
                        case "MKW02":
                            if (curContact.getFavourite()==1) {
                                photo.setImageResource(R.drawable.four_lite_contact_1);
                            } else if (curContact.getFavourite()==2) {
                                photo.setImageResource(R.drawable.four_lite_contact_2);
                            } else {
                                photo.setImageResource(0);
                            }
                            findViewById(R.id.contactSubPhoto).setVisibility(View.GONE);
                            break;
                        default:
                            if (curContact.hasImage()) {
                                Bitmap curBitmap = currentDevice.getContactBitmap(this, contactID);
                                if (curBitmap!=null) {
                                    photo.setImageBitmap(Utils.getRoundedCornerBitmap(curBitmap, 0));
                                } else {
                                    //volley download!
                                    Utils.logData("Maybe photo is still downloading?");
                                    // When no cached bitmap exists, the image is downloaded to the
                                    // contact's image path and read back from there, with a
                                    // placeholder shown on failure.
                                    MyVolley.downloadImage(currentDevice.getContactFullImageURL(curContact), currentDevice.getContactImagePath(this, curContact), response -> photo.setImageBitmap(currentDevice.getContactBitmap(this, curContact)), error -> photo.setImageResource(R.drawable.device_icon_placeholder));
                                }
                            } else {
                                photo.setImageResource(0);
                            }
                            break;
                    }
                } else {
                    // A blank contact gets an ID from the current time in seconds, and that ID is
                    // sent to the server on Save.
                    String fakeContactID = String.valueOf(System.currentTimeMillis()/1000);
                    contactID = fakeContactID;
                    curContact = currentDevice.createContact("", "", "", currentDevice.getContactGroupFriends(), new JSONObject(), 0, fakeContactID);
                    photo.setImageResource(0);
                    initials.setText("?");
                }

                final MyKiGenericContact contact = curContact;

                name.setText(contact.getName());
                phone.setText(contact.getMsisdn());

                // The picked or taken file is named after the contact's cached image file,
                // computed once here.
                final String fixedPhotoName = new File(currentDevice.getContactImagePath(this, contact)).getName();

                // Photo picking is wired up only when the device supports contact photos;
                // otherwise the sub photo is hidden and tapping the photo does nothing.
                if (currentDevice.supportsContactPhotos()) {
                    photo.setOnClickListener(view -> checkPermissions(667, (BaseActivity.OnCameraPermissionsGrantedListener) isGranted -> {
                        if (isGranted) {
                            chooseFileOrTakePicture(fixedPhotoName, file -> {
                                Utils.logData("Photo taken or selected: " + file.getAbsolutePath());

                                //track file path and content string
                                contact.setPhotoContent(file.getAbsolutePath() + ":" + Utils.fileToBase64(file));

                                photo.setImageBitmap(Utils.getRoundedCornerBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()), 0));
                            });
                        }
                    }));
                } else {
                    findViewById(R.id.contactSubPhoto).setVisibility(View.GONE);
                }

                name.requestFocus();
                // The keyboard is requested 500 ms after focus; SHOW_IMPLICIT asks for it without
                // forcing it.
                someHandler.postDelayed(() -> inputMethodManager.showSoftInput(name, InputMethodManager.SHOW_IMPLICIT), 500);

                // contactID may have been reassigned, so this effectively final copy carries the
                // ID used in the requests.
                final String savedContactID = contactID;

                findViewById(R.id.btnSaveContact).setOnClickListener(view -> {
                    // Before validating, the keyboard is closed from whichever field holds focus.
                    if (name.hasFocus()) {
                        inputMethodManager.hideSoftInputFromWindow(name.getWindowToken(), 0);
                    }
                    if (phone.hasFocus()) {
                        inputMethodManager.hideSoftInputFromWindow(phone.getWindowToken(), 0);
                    }
                    //save this contact
                    //check if all data present and correct, save if yes and exit or stay on screen if something is wrong
                    boolean doExit = true;
                    // Both checks run before the method returns, so both messages can show
                    // together.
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

                    findViewById(R.id.tvNoName).setVisibility(View.GONE);
                    findViewById(R.id.tvNoPhone).setVisibility(View.GONE);

                    Utils.showLoading(this);

                    contact.setName(name.getText().toString().trim());

                    contact.setMsisdn(phone.getText().toString().trim());

                    // Any group the contact had before is replaced on every save.
                    contact.setGroup("Phonebook");

                    // Counted before saveContact runs, so a size of 1 means one contact existed
                    // when Save was pressed.
                    if (isNew && currentDevice.getPhoneBook().size()==1) {
                        contact.setFavourite(2);
                    }

                    Utils.logData("Saving contact " + contact);
                    // All follow-up steps wait for this call to succeed.
                    MyKiGenericAPI.setPhoneBookContact(currentDeviceID, savedContactID, contact.toJSON(), response -> {
                        // With a picked photo, the finishing steps wait for the upload reply;
                        // without one they run at once.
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
                                    byte[] buf = new byte[1024];
                                    int len;
                                    // Copies in 1024-byte chunks until read reports end of file.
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
                    }, () -> {
                        Utils.hideLoading();
                        endMe();
                    });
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
            // The whole phonebook is cached as JSON indented by 2; a
            // failed write is ignored.
            Preferences.saveDeviceCachedData(this, currentDeviceID, "contacts", "contacts.json", currentDevice.getPhoneBookAsJSONObject().toString(2));
        } catch (Exception ignored) {
        }
        // The favourite slot is set only on the local device object; no
        // favourites setting is sent here.
        if (currentDevice.getPhoneBook().size()==2 && isNew) {
            currentDevice.setFavouriteContact(2, contact);
        }
        Toast.makeText(ContactEditActivity_CWA.this, R.string.label_Contact_updated, Toast.LENGTH_SHORT).show();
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
