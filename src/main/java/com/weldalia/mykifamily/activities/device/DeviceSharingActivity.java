/*
 * Shows who a device is shared with, and lets the owner change or revoke each person's privileges
 * or create a new share code. onCreate resolves the device from the "deviceID" extra or the
 * current device, wires the header buttons and calls loadUsers. loadUsers fetches the privileged
 * users, builds one list item per user and swaps a placeholder adapter for the real one. Tapping
 * an item arrives in settingsItemActivated, which opens a privilege selector; saving or revoking
 * calls the API and, on success, reloads the list or deletes the row. A broadcast receiver,
 * registered between onResume and onPause, closes the message dialog when permissions have been
 * requested.
 */
package com.weldalia.mykifamily.activities.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.helpers.MyKiGenericContact;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;
import com.weldalia.mykifamily.volley.MyVolley;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;

public class DeviceSharingActivity extends BaseActivity {

    /**
     * Resolved once in onCreate and read by the callbacks below, which use both the ID and the
     * device object for API calls and labels.
     */
    private GenericMyKiDevice currentDevice;
    private String currentDeviceID;
    private RecyclerView privilegedUsersList;
    /**
     * Holds the real user rows; it is cleared at the start of each loadUsers call and attached to
     * the list only once the response has been parsed.
     */
    private GenericListAdapter privilegedUsersAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout, header and list are set up only when an intent is present.
        if(getIntent() != null){
            // An explicit "deviceID" extra wins; otherwise the app's current device is shown.
            if(getIntent().hasExtra("deviceID")){
                currentDeviceID = getIntent().getStringExtra("deviceID");
                currentDevice = Utils.getDevice(currentDeviceID);
            }else{
                currentDeviceID = Utils.getCurrentDeviceID();
                currentDevice = Utils.getCurrentDevice();
            }
            Utils.logData("Current device: " + currentDeviceID + ", " + currentDevice.getName());

            setContentView(R.layout.activity_device_sharing_list);

            ((TextView)findViewById(R.id.mainHeader).findViewById(R.id.deviceName)).setText(getString(R.string.label__s_sharing, currentDevice.getName()));
            // The header's add button is reused here to start a new share.
            findViewById(R.id.mainHeader).findViewById(R.id.ivAddDevice).setVisibility(View.VISIBLE);
            findViewById(R.id.mainHeader).findViewById(R.id.ivAddDevice).setOnClickListener(v->{
                addNewShare();
            });
            findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setOnClickListener(v->{
                onBackPressed();
            });

            privilegedUsersList = findViewById(R.id.deviceUserList);
            // The string set here is the text used for deleted items, so rows removed after a
            // revoke read as revoked permissions.
            privilegedUsersAdapter = new GenericListAdapter(this).setItemDeletedStringResource(R.string.label_Permissions_revoked);

            loadUsers();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Receives only broadcasts with the "cmdDeviceSharingActivity" action, and only while the
        // activity is in the foreground.
        registerReceiver(mBroadcastReceiver, new IntentFilter("cmdDeviceSharingActivity"));
    }

    @Override
    protected void onPause() {
        try{
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, and the empty catch absorbs it.
            unregisterReceiver(mBroadcastReceiver);
        }catch(Exception e){}
        super.onPause();
    }

    /**
     * Broadcast receiver
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if(intent!=null){
                // A broadcast with no action makes the string switch throw NullPointerException; a
                // missing "what" extra becomes the text "null" and matches no case.
                switch(intent.getAction()) {
                    case "cmdDeviceSharingActivity":
                        switch(String.valueOf(intent.getStringExtra("what"))){
                            case "cmdPermissionsRequested": //permissions were asked! close the message dialog
                                Utils.hideMessageDialog();
                                break;
                        }
                        break;
                }
            }
        }
    };

    /**
     * Load users list from API and show them
     */
    private void loadUsers(){
        // A separate one-row adapter shows the loading text while the request runs, so
        // privilegedUsersAdapter can be cleared and refilled without a half-built list being
        // shown.
        GenericListAdapter loadingListAdapter = new GenericListAdapter(this);
        loadingListAdapter.addItem(new GenericListItem().setTitle(getString(R.string.label_Loading_please_wait_)));
        privilegedUsersAdapter.clear();
        privilegedUsersList.setAdapter(loadingListAdapter);
        // The response is a JSON object keyed by username; each user value is read for "name", an
        // optional "privileges" object and an optional "image" object.
        MyKiGenericAPI.getPrivilegedUsersForDevice(currentDeviceID, Utils.getUserName(), response->{
            Utils.logData("Privileged users: " + response);

            Iterator<String> users = response.keys();
            GenericListItem userItem;
            String username;
            JSONObject userObject;
            String imageFileName;
            while(users.hasNext()){
                username = users.next();
                Utils.logData("Processing user: " + username);
                // Keys whose value is not a JSON object are skipped and add no row.
                if((userObject = response.optJSONObject(username)) != null){
                    // The row's intent carries the user's JSON as text under "j" and the username
                    // under "e"; settingsItemActivated reads both back.
                    userItem = new GenericListItem()
                            .setType(GenericListItem.ItemType.CONTACT)
                            .setIntent(new Intent("actionShowDeviceShareDetails")
                                    .putExtra("j", userObject.toString())
                                    .putExtra("e", username))
                            .setTitle(userObject.optString("name"))
                            .setBackupIconText(Utils.getInitialsFromString(userObject.optString("name")));

                    JSONObject permissions = userObject.optJSONObject("privileges");
                    if(permissions!=null){
                        // The subtitle counts the privileges granted: the keys in "privileges"
                        // whose values are true.
                        int permCount = 0;
                        for (Iterator<String> keys = permissions.keys(); keys.hasNext(); ) if (permissions.optBoolean(keys.next())) permCount++;
                        // For example, {"chat":true,"call":true,"video":false} counts 2 and uses
                        // the plural label; exactly one true value uses the singular label.
                        userItem.setSubtitle(permCount == 1 ? getString(R.string.label_One_privilege) : getString(R.string.label__d_privileges, permCount));
                    }

                    JSONObject image = userObject.optJSONObject("image");
                    if(image != null){
                        String imageURL = image.optString("url", "");
                        if(imageURL.length() > 0){
                            // The mtime, or the current time in seconds if it is absent, is
                            // appended as a query parameter, so different mtimes give different
                            // download URLs.
                            imageURL += "?_=" + image.optString("mtime", String.valueOf(System.currentTimeMillis() / 1000));
                            // The local name uses only the last path segment of the bare URL: url
                            // ".../p/face.jpg", user "ann" and device "D7" give
                            // <filesDir>/shares/D7/ann_face.jpg, with no query string in it.
                            imageFileName = getFilesDir() + "/shares/" + currentDeviceID + "/" + username + "_" + new File(image.optString("url")).getName();
                            Utils.logData("File to download to " + imageFileName);
                            // When the file exists it is decoded right away; otherwise the row is
                            // added without a bitmap and filled in by the download callback.
                            if (!new File(imageFileName).exists()) {
                                // A separate final reference is needed because userItem is
                                // reassigned on each loop pass, and a lambda may only capture an
                                // effectively final variable.
                                GenericListItem finalUserItem = userItem;
                                MyVolley.downloadImage(imageURL, imageFileName, file -> {
                                    finalUserItem.setBitmap(Utils.getRoundedCornerBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()), 0f));
                                    // The position is looked up when the download completes,
                                    // because the item is added to the adapter only after this
                                    // request has started.
                                    privilegedUsersAdapter.notifyItemChanged(finalUserItem.getAdapterPosition());
                                }, null);
                            }else{
                                userItem.setBitmap(Utils.getRoundedCornerBitmap(BitmapFactory.decodeFile(imageFileName), 0f));
                            }
                        }
                    }
                    privilegedUsersAdapter.addItem(userItem);
                }
            }

            // An empty response, or one whose entries are all skipped, leaves the adapter empty;
            // the no-shares text then replaces the list, and the placeholder adapter stays
            // attached.
            if(privilegedUsersAdapter.getItemCount() > 0) {
                privilegedUsersList.setAdapter(privilegedUsersAdapter);
                privilegedUsersList.setVisibility(View.VISIBLE);
                findViewById(R.id.tvNoShares).setVisibility(View.GONE);
            }else{
                privilegedUsersList.setVisibility(View.GONE);
                findViewById(R.id.tvNoShares).setVisibility(View.VISIBLE);
            }
        }, ()->{
            // If the request fails, the activity closes.
            endMe();
        });
    }

    @Override
    public void settingsItemActivated(GenericListItem item, GenericListAdapter adapter) {
        // Only rows built by loadUsers carry this action; any other action falls through the
        // switch.
        switch(item.getIntent().getAction()){
            case "actionShowDeviceShareDetails":
                try {
                    if (item.getIntent().getAction().equals("actionShowDeviceShareDetails")) {
                        String uname = item.getIntent().getStringExtra("e");
                        JSONObject udata = new JSONObject(item.getIntent().getStringExtra("j"));
                        JSONObject uperms = udata.optJSONObject("privileges");
                        JSONObject image = udata.optJSONObject("image");

                        // Labels and keys are read as parallel arrays, with label i shown for key
                        // i and checkedPermissions filled in the same order, so both arrays must
                        // match in length and order.
                        String[] possiblePermissions = currentDevice.getPermissionLabels(getApplicationContext());
                        String[] possiblePermissionKeys = currentDevice.getPermissionValues(getApplicationContext());
                        String dialogDescription = getString(R.string.label_Privileges_details, item.getTitle(), uname, currentDevice.getName());
                        boolean[] checkedPermissions = new boolean[possiblePermissions.length];
                        // Without a "privileges" object, every box starts unchecked.
                        if (uperms != null) {
                            Utils.logData("User privileges: " + uperms);
                            for (int i = 0; i < possiblePermissions.length; i++) {
                                checkedPermissions[i] = uperms.optBoolean(possiblePermissionKeys[i]);
                            }
                        }

                        // A non-null contact ID means the user already has a phonebook entry on
                        // the device; the save callback uses it to decide whether to add or delete
                        // one.
                        String recordContactId = currentDevice.findContactID(uname);
                        Utils.showMultiItemSelectorDialog(this,
                                getString(R.string.label_Device_sharing),
                                dialogDescription,
                                item.getBitmap(),
                                possiblePermissions,
                                checkedPermissions,
                                null,
                                getString(R.string.button_Save),
                                getString(R.string.button_Revoke),
                                (selected)->{
                                    // Only selected permissions are written, each as true, so
                                    // deselected keys are absent from the object sent to the
                                    // server.
                                    String[] possiblePermiss = currentDevice.getPermissionValues(getApplicationContext());
                                    Utils.logData("!!!Permissions to allow to " + currentDevice.getId() + ": " + Arrays.toString(selected));
                                    JSONObject allowedPermissions = new JSONObject();
                                    boolean chatRequired = false;
                                    for(int i=0; i<selected.length; i++){
                                        try {
                                            if (selected[i]) {
                                                allowedPermissions.put(possiblePermiss[i], true);
                                            }
                                            if ("chat".equals(possiblePermiss[i]) && selected[i])
                                                chatRequired = true;
                                        }catch(Exception e){}
                                    }
                                    // When the new object's JSON text equals the stored
                                    // privileges, the callback returns without any API call.
                                    if(uperms!=null && allowedPermissions.toString().equals(uperms.toString())){
                                        Utils.logData("!!!!!!!!!!!!!!!Privileges are the same!!!!!!!!");
                                        return;
                                    }
                                    Utils.logData("Contact: " + recordContactId);
                                    Utils.logData("Privileges to set: " + allowedPermissions);
                                    // The phonebook entry follows the chat privilege: it is
                                    // deleted when chat is off and an entry exists, and created
                                    // when chat is on and none exists; the other combinations
                                    // leave it as is.
                                    if(!chatRequired) {
                                        if(recordContactId != null) {
                                            MyKiGenericAPI.deletePhoneBookContact(currentDeviceID, "", uname, x -> {
                                            }, null);
                                        }
                                    }else {
                                        //Add/update contact
                                        if(recordContactId == null){
                                            // The new contact's ID is the current time in whole
                                            // seconds, and it goes into the device's friends group
                                            // with index 1000; missing image data gives an empty
                                            // URL and time 0.
                                            MyKiGenericContact c = new MyKiGenericContact()
                                                    .setContactID(String.valueOf(System.currentTimeMillis()/1000))
                                                    .setUsername(uname)
                                                    .setName(udata.optString("name"))
                                                    .setMsisdn(udata.optString("phone"))
                                                    .setGroup(currentDevice.getContactGroupFriends())
                                                    .setIndex(1000)
                                                    .setImageUrl(image != null ? image.optString("url"):"")
                                                    .setImageTime(image != null ? image.optInt("mtime"):0);
                                            MyKiGenericAPI.setPhoneBookContact(currentDeviceID, c.getContactID(), c.toJSON(), x->{}, null);
                                        }
                                    }
                                    // Privileges are sent right after the contact calls are
                                    // started, without waiting for them; only this call's success
                                    // shows the toast and reloads the list.
                                    MyKiGenericAPI.setPrivilegesForDevice(currentDeviceID, uname, allowedPermissions, x->{
                                        Toast.makeText(getApplicationContext(), getString(R.string.label_Permissons_granted, udata.optString("name")), Toast.LENGTH_SHORT).show();
                                        loadUsers();
                                    }, null);
                                },
                                ()->{
                                    // Revoke asks for confirmation first, and choosing No does
                                    // nothing.
                                    Utils.showMessageDialog(this,
                                            getString(R.string.label_Device_sharing),
                                            getString(R.string.label_Confirm_revoke_privileges, uname),
                                            getString(R.string.button_Yes),
                                            getString(R.string.button_No),
                                            ()->{
                                                Utils.logData("!!!REVOKING ALL PERMISSIONS FOR DEVICE " + currentDevice.getId());
                                                // Revoking sends an empty privileges object; only
                                                // after that succeeds is the contact removed and the
                                                // row deleted, with undo offered by the adapter.
                                                MyKiGenericAPI.setPrivilegesForDevice(currentDevice.getId(), uname, new JSONObject(), (x)->{
                                                    MyKiGenericAPI.deletePhoneBookContact(currentDeviceID, "", uname, y->{}, null);
                                                    Toast.makeText(getApplicationContext(), R.string.label_Permissions_revoked, Toast.LENGTH_SHORT).show();
                                                    adapter.deleteItemUndoable(item.getAdapterPosition());
                                                }, null);
                                            },
                                            null, false);
                                },
                                false);
                    }
                }catch(Exception e){}
                break;
        }
    }

    @Override
    public void settingsItemEditableActionTriggered(GenericListItem item, GenericListAdapter adapter, int i, EditText text) {

    }

    @Override
    public void settingsItemToggled(GenericListItem item, GenericListAdapter adapter) {

    }

    /**
     * Create new QR code for sharing this device
     */
    private void addNewShare(){
        // Nothing is created unless the user confirms.
        Utils.showMessageDialog(this, getString(R.string.label_Device_sharing), getString(R.string.label_Device_new_share_description), getString(R.string.button_Yes), getString(R.string.button_No), ()->{
            Utils.showLoading(this);
            // The code is "ADP:", the device ID, a colon and 32 random characters, so device "D7"
            // gives "ADP:D7:" followed by the random part.
            String code = "ADP:" + currentDeviceID + ":" + Utils.randomString(32);
            Utils.logData("Device sharing code generated");
            // The code is registered with the server before it is shown; the loading indicator is
            // hidden first thing on success and by the failure callback on failure.
            MyKiGenericAPI.shareDevice(currentDeviceID, code, response->{
                Utils.hideLoading();
                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                try {
                    // The same text that was sent to the server is encoded as a 512 by 512 QR code
                    // for the other user to scan.
                    Bitmap bitmap = barcodeEncoder.createBitmap(barcodeEncoder.encode(code, BarcodeFormat.QR_CODE, 512, 512));
                    Utils.showMessageDialog(this,
                            getString(R.string.label_Device_sharing),
                            getString(R.string.label_Device_new_share_scan_code, currentDevice.getDeviceCodeName(getApplicationContext())),
                            getString(R.string.button_OK),
                            "",
                            bitmap,
                            true, null, null, false);
                } catch (Exception e) {
                    Utils.logData("!!!Error generating and showing bitmap from sharing code: " + e.getMessage());
                    e.printStackTrace();
                }
            }, Utils::hideLoading);
        }, ()->{
        }, true);
    }
}
