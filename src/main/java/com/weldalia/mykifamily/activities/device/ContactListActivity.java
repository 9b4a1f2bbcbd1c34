/*
 * Shows one device's phone book split into four lists: pending friend requests, SOS, family and
 * friends. onCreate picks the device and wires the header, and onResume calls loadAndShowContacts,
 * which clears the adapters, fetches the phone book, then fills, sorts and attaches them and adds
 * swipe-to-delete to the family and friends lists. Approving or rejecting a request, and any edit
 * reported back from the editor, calls recreate(), so the screen is rebuilt and fetched again.
 * checkListVisibilities hides every list and header whose adapter is empty. An editor result of
 * 16645 for request 7786 is passed on to this activity's caller.
 */
package com.weldalia.mykifamily.activities.device;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import java.util.Iterator;

public class ContactListActivity extends BaseActivity {

    /**
     * Each section has a RecyclerView, a header TextView and an adapter, matched by suffix;
     * checkListVisibilities shows each view pair only while its adapter holds items.
     */
    private RecyclerView rPending, rSOS, rFamily, rFriends;
    private TextView tPending, tSOS, tFamily, tFriends;
    private GenericListAdapter aPending, aSOS, aFamily, aFriends;
    /**
     * Set once in onCreate and read by every callback: the ID goes into each API call and intent,
     * while the device object supplies the phone book, approve list, contact groups and bitmaps.
     */
    private GenericMyKiDevice currentDevice;
    private String currentDeviceID;
    /**
     * Bound to the main looper so the delayed bitmap retries in loadAndShowContacts run on the UI
     * thread and can touch adapters.
     */
    private Handler mHandler;

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler(Looper.getMainLooper());
        exitTransition = R.anim.slide_out_to_left;
        enterTransition = R.anim.slide_in_from_right;

        // An explicit "deviceID" extra takes priority; otherwise the current device is used. The
        // header text below calls currentDevice.getName() without a null check, so the lookup must
        // yield a device.
        if (getIntent().hasExtra("deviceID")) {
            currentDeviceID = getIntent().getStringExtra("deviceID");
            currentDevice = Utils.getDevice(currentDeviceID);
        } else {
            currentDeviceID = Utils.getCurrentDeviceID();
            currentDevice = Utils.getCurrentDevice();
        }

        setContentView(R.layout.activity_device_contacts);
        // The section container stays hidden until loadAndShowContacts has filled the lists, so
        // the empty headers are never shown while the fetch is running.
        findViewById(R.id.contactHoldersHolder).setVisibility(View.GONE);
        findViewById(R.id.mainHeader).setVisibility(View.VISIBLE);
        findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setVisibility(View.VISIBLE);
        findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setOnClickListener(view -> endMe());
        findViewById(R.id.mainHeader).findViewById(R.id.ivAddDevice).setVisibility(View.VISIBLE);
        // Opens the editor with contactID "new" to add a contact; it is not started for a result,
        // so the new contact shows up through the reload in onResume when the user comes back.
        findViewById(R.id.mainHeader).findViewById(R.id.ivAddDevice).setOnClickListener(view -> startThisActivity(new Intent(this, ContactEditActivity.class).setAction("actionEditContact").putExtra("deviceID", currentDeviceID).putExtra("contactID", "new")));
        ((TextView) findViewById(R.id.mainHeader).findViewById(R.id.deviceName)).setText(getString(R.string.label_Contacts_for__s, currentDevice.getName()));

        rPending = findViewById(R.id.contactRequests);
        rSOS = findViewById(R.id.sosContacts);
        rFamily = findViewById(R.id.contactsFamily);
        rFriends = findViewById(R.id.contactsFriends);

        tPending = findViewById(R.id.tvRequests);
        tSOS = findViewById(R.id.tvSOS);
        tFamily = findViewById(R.id.tvFamily);
        tFriends = findViewById(R.id.tvFriends);

        // Created once and reused: loadAndShowContacts clears them instead of creating new ones,
        // and attaches them to the RecyclerViews only after filling.
        aPending = new GenericListAdapter(ContactListActivity.this);
        aSOS = new GenericListAdapter(ContactListActivity.this);
        aFamily = new GenericListAdapter(ContactListActivity.this);
        aFriends = new GenericListAdapter(ContactListActivity.this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including after recreate(), so the lists always come
        // from a fresh fetch.
        loadAndShowContacts();
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void settingsItemToggled(GenericListItem item, GenericListAdapter adapter) {
        // Captured before the dialog because the confirm callback runs later; on means approve the
        // request, off means reject it. Only pending items with action "actionApproveContact" are
        // handled here.
        final boolean isOn = item.isOn();

        if (item.getIntent() != null) {
            switch (item.getIntent().getAction()) {
                case "actionApproveContact": {
                    final String contactID = item.getIntent().getStringExtra("contactID");
                    final String name = item.getIntent().getStringExtra("name");
                    // A missing or empty contactID is silently ignored, and no dialog is shown.
                    if ((contactID != null) && (contactID.length() > 0)) {
                        // The dialog text names both the requester and the device; all server work
                        // happens only in the Yes callback.
                        Utils.showMessageDialog(this, getString(R.string.label_Pending_friend_requests), getString(isOn ? R.string.label_Confirm_approve_friend : R.string.label_Confirm_reject_friend, name, currentDevice.getName()),
                                getString(R.string.button_Yes), getString(R.string.button_No), () -> {
                                    if (isOn) {
                                        // approved
                                        Utils.logData("Approving friendship of " + currentDeviceID + " and " + contactID);

                                        // Built from the approve-list entry the same way as the
                                        // pending items in loadAndShowContacts, with the ID as
                                        // username and the friends group, so an approved request
                                        // is stored as a friend.
                                        MyKiGenericContact newContact = new MyKiGenericContact(contactID, currentDevice.getApproveList().optJSONObject(contactID));
                                        newContact.setUsername(contactID);
                                        newContact.setGroup(currentDevice.getContactGroupFriends());

                                        Utils.showLoading(this);
                                        MyKiGenericAPI.setPhoneBookContact(currentDeviceID, contactID,
                                                newContact.toJSON(), response -> {
                                                    // Lowers the local request counter by one, because
                                                    // the screen is rebuilt through recreate() rather
                                                    // than by reading the count again from the server.
                                                    currentDevice.setFriendRequests(currentDevice.getFriendRequests() - 1);
                                                    Utils.hideLoading();
                                                    recreate();
                                                }, null);

                                    } else {
                                        // rejected
                                        Utils.logData("Rejecting friendship of " + currentDeviceID + " and " + contactID);
                                        Utils.showLoading(this);

                                        // A rejection puts the request's ID in the third argument
                                        // and leaves the second empty, the reverse of the
                                        // swipe-delete calls below, which put a stored contact's
                                        // ID second.
                                        MyKiGenericAPI.deletePhoneBookContact(currentDeviceID, "", contactID, response -> {
                                            currentDevice.setFriendRequests(currentDevice.getFriendRequests() - 1);
                                            Utils.hideLoading();
                                            recreate();
                                        }, null);
                                    }
                                }, null, false);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void settingsItemEditableActionTriggered(GenericListItem item, GenericListAdapter adapter, int resID, EditText et) {
    }

    @Override
    public void settingsItemActivated(GenericListItem item, GenericListAdapter adapter) {
        // Tapping a pending item does nothing, since it is handled by its toggle. Tapping a
        // contact opens the editor for a result with code 7786 and passes on the item's deviceID
        // and contactID extras.
        if (item.getIntent() != null) {
            switch (item.getIntent().getAction()) {
                case "actionApproveContact":
                    break;

                case "actionEditContact":
                    startThisActivityForResult(new Intent(this, ContactEditActivity.class).setAction("actionEditContact").putExtras(item.getIntent()), 7786);
                    break;
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result 16645 for request 7786 is handled here; any other pair goes to the base
        // class. The same result is set on this activity so its own caller also learns of the
        // change, then recreate() reloads the lists.
        if ((requestCode != 7786) || (resultCode != 16645)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            setResult(16645);
            recreate();
        }
    }


    @SuppressLint({"NotifyDataSetChanged", "InflateParams"})
    private void loadAndShowContacts() {
        // Emptying and hiding all sections before the fetch stops a reload from duplicating items
        // and removes sections that would otherwise go stale.
        aPending.clear();
        aSOS.clear();
        aFamily.clear();
        aFriends.clear();
        checkListVisibilities();

        // The success callback ignores its response argument and reads the phone book and approve
        // list from currentDevice. If the fetch fails, the activity is closed through endMe().
        MyKiGenericAPI.getDevicePhoneBook(currentDeviceID,
                response -> {
                    Utils.logData("Contacts arrived for " + currentDeviceID + ". Size: " + currentDevice.getPhoneBook().size());

                    // First fill the pending requests list
                    Iterator<String> iterator = currentDevice.getApproveList().keys();
                    // Each approve-list key is the requester's contact ID. It is stored in the
                    // item's intent together with deviceID and name, which settingsItemToggled
                    // reads back.
                    while (iterator.hasNext()) {
                        final String key = iterator.next();
                        MyKiGenericContact personToApprove = new MyKiGenericContact(key, currentDevice.getApproveList().optJSONObject(key));
                        personToApprove.setUsername(key);
                        personToApprove.setGroup(currentDevice.getContactGroupFriends());

                        GenericListItem item = new GenericListItem()
                                .setType(GenericListItem.ItemType.CONTACT_PENDING)
                                .setTitle(personToApprove.getName())
                                .setTitleTextColour(Color.parseColor("#ffffff"))
                                .setSubtitle(personToApprove.getGroup())
                                .setSubTitleTextColour(Color.parseColor("#ffffff"))
                                .setIntent(new Intent(ContactListActivity.this, ContactEditActivity.class).setAction("actionApproveContact").putExtra("deviceID", currentDeviceID).putExtra("contactID", key).putExtra("name", personToApprove.getName()))
                                .setBackupIconText(Utils.getInitialsFromString(personToApprove.getName()));


                        if (personToApprove.hasImage()) {
                            // The image time is part of the file name, so a changed image gets a
                            // new file. For example, device "d1", key "42" and time 1000 give
                            // filesDir/contacts/d1/42_1000.png.
                            final String fileName = getFilesDir() + "/contacts/" + currentDeviceID + "/" + key + "_" + personToApprove.getImageTime() + ".png";
                            final File imgFile = new File(fileName);
                            if (!imgFile.exists()) {
                                // image needs to be downloaded
                                MyVolley.downloadImage(currentDevice.getContactFullImageURL(personToApprove), fileName,
                                        file -> {

                                            // The item is looked up again by action and contactID
                                            // instead of being captured, because its adapter
                                            // position is only known after adding and sorting. If
                                            // a reload has cleared the list in the meantime,
                                            // nothing is updated.
                                            GenericListItem itemForUpdating = aPending.findItem("actionApproveContact", "contactID", key);
                                            if (itemForUpdating != null) {
                                                itemForUpdating.setBitmap(Utils.getRoundedCornerBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()), 0));
                                                aPending.notifyItemChanged(itemForUpdating.getAdapterPosition());
                                            }
                                        }, null);
                            } else {
                                // image file is already there, so just get the bitmap
                                item.setBitmap(Utils.getRoundedCornerBitmap(currentDevice.getContactBitmap(ContactListActivity.this, personToApprove), 0));
                            }
                        }
                        // Pending items are added whether or not an image exists or is still
                        // downloading.
                        aPending.addItem(item);
                    }

                    // Then the phone book contacts
                    for (MyKiGenericContact contact : currentDevice.getPhoneBook().values()) {
                        Utils.logData(contact.toString());
                        Bitmap bitmap = currentDevice.getContactBitmap(this, contact);

                        // An empty msisdn is shown as "--". The contact's index is stored as the
                        // int value, so sortItemsByIntValue later orders each list by that index.
                        GenericListItem item = new GenericListItem()
                                .setType(GenericListItem.ItemType.CONTACT)
                                .setTitle(contact.getName())
                                .setSubtitle(contact.getMsisdn().length() > 0 ? contact.getMsisdn() : "--")
                                .setBackupIconText(Utils.getInitialsFromString(contact.getName()))
                                .setBitmap(Utils.getRoundedCornerBitmap(bitmap, 0))
                                .setValueInt(contact.getIndex())
                                .setDeleteForbidden(("666".equals(contact.getContactID()) || Utils.getUserName().equals(contact.getUsername()) || (!currentDevice.supportsMultipleSosNumbers() && contact.isSos())))
                                .setSubIcon(contact.isSos()?R.drawable.sos:0)
                                .setIntent(new Intent(ContactListActivity.this, ContactEditActivity.class).setAction("actionEditContact").putExtra("deviceID", currentDeviceID).putExtra("contactID", contact.getContactID()));

                        // Only one retry is scheduled for a contact whose image is not yet cached.
                        // If the bitmap is still missing after 1500 ms, the item stays without one
                        // until the next reload. Contacts without an image get an explicit null
                        // bitmap and icon 0.
                        if (bitmap == null) {
                            if (contact.hasImage()) {
                                mHandler.postDelayed(() -> { // wait for the download, then try to get the image again...
                                    Bitmap b = currentDevice.getContactBitmap(ContactListActivity.this, contact);
                                    if (b != null) {
                                        item.setBitmap(Utils.getRoundedCornerBitmap(b, 0));
                                        // By the time this runs, the item has been added to its
                                        // adapter, so getAdapter() returns the list it ended up
                                        // in.
                                        item.getAdapter().notifyItemChanged(item.getAdapterPosition());
                                    }
                                }, 1500);
                            } else {
                                item.setBitmap(null);
                                item.setIcon(0);
                            }
                        }

                        // The SOS section is used only on devices that support several SOS
                        // numbers. Otherwise SOS contacts are sorted by group like everyone else,
                        // and any group other than the family group, not just friends, goes to the
                        // friends list.
                        if (currentDevice.supportsMultipleSosNumbers() && contact.isSos()) {
                            aSOS.addItem(item);
                        } else {
                            // Normal Contacts
                            if (contact.getGroup().equals(currentDevice.getContactGroupFamily())) {
                                aFamily.addItem(item);
                            } else {
                                aFriends.addItem(item);
                            }
                        }
                    }

                    // done creating the lists, show them
                    rPending.setAdapter(aPending);
                    // The adapters are attached before sorting. Pending items never get an int
                    // value, so their order depends on how sortItemsByIntValue treats equal
                    // values.
                    rSOS.setAdapter(aSOS);
                    rFamily.setAdapter(aFamily);
                    rFriends.setAdapter(aFriends);

                    aPending.sortItemsByIntValue();
                    aSOS.sortItemsByIntValue();
                    aFamily.sortItemsByIntValue();
                    aFriends.sortItemsByIntValue();
                    // Visibility is checked again now that the lists are filled, and only then is
                    // the container shown.
                    checkListVisibilities();
                    findViewById(R.id.contactHoldersHolder).setVisibility(View.VISIBLE);


                    // The flag is saved before the dialog is shown, so the intro appears at most
                    // once even if the dialog is dismissed without OK.
                    if (!Preferences.getBoolean(ContactListActivity.this, "contactsIntroShown", false)) {
                        Preferences.put(ContactListActivity.this, "contactsIntroShown", true);
                        Utils.showMessageDialog(ContactListActivity.this, getString(R.string.label_Contacts),
                                getString(R.string.label_Contacts_add_swipe_intro),
                                getString(R.string.button_OK), "", null, null, false);
                    }

                    // Swipe-to-delete is set up only for family and friends; pending and SOS items
                    // cannot be swiped away here.
                    setupSwipeToDelete(aFamily, rFamily, R.string.label_Contact_deleted, R.string.label_Contact__s_can_not_be_deleted, new GenericListAdapter.ItemDeletedListener() {
                        @Override
                        public void itemDeleted(GenericListAdapter adapter, GenericListItem item) {
                            if ((item.getIntent() != null) && (item.getIntent().hasExtra("contactID"))) {
                                final String deletedContactID = item.getIntent().getStringExtra("contactID");
                                if ((deletedContactID != null) && (deletedContactID.length() > 0)) {
                                    // The guard repeats the "666" and own-username rules from
                                    // deleteForbidden; a blocked contact gets a dialog naming it,
                                    // and no server call is made.
                                    MyKiGenericContact contact = currentDevice.getContactByID(deletedContactID, true);
                                    if ("666".equals(deletedContactID) || Utils.getUserName().equals(contact.getUsername())) {
                                        Utils.showMessageDialog(ContactListActivity.this, getString(R.string.label_Delete_contact), getString(R.string.label_Contact__s_can_not_be_deleted, contact.getName()), getString(R.string.button_OK), "", null, null);
                                    } else {
                                        // After the server confirms, the contact is removed from
                                        // memory and contacts.json is rewritten from the updated
                                        // phone book with an indent of 2. Errors while writing the
                                        // file are swallowed, but the in-memory removal has
                                        // already happened.
                                        MyKiGenericAPI.deletePhoneBookContact(currentDeviceID, deletedContactID, "", response -> {
                                            currentDevice.removeContact(deletedContactID);
                                            try {
                                                Preferences.saveDeviceCachedData(ContactListActivity.this, currentDeviceID, "contacts", "contacts.json", currentDevice.getPhoneBookAsJSONObject().toString(2));
                                            } catch (Exception ignore) {
                                            }

                                            // Hides the family section once its last item is gone.
                                            checkListVisibilities();
                                        }, null);
                                    }
                                }
                            }
                        }

                        // Undoing a swipe can bring an emptied section back, so visibility is
                        // checked again.
                        @Override
                        public void itemUnDeleted(GenericListAdapter adapter, GenericListItem item) {
                            checkListVisibilities();
                        }

                        // Runs before the removal is final, so the section is hidden as soon as
                        // its last item is swiped away.
                        @Override
                        public void itemWillBeDeleted(GenericListAdapter adapter, GenericListItem item) {
                            checkListVisibilities();
                        }
                    });

                    // Same handling as the family list above, applied to friends; the two
                    // listeners must be kept in step when the delete rules change.
                    setupSwipeToDelete(aFriends, rFriends, R.string.label_Contact_deleted, R.string.label_Contact__s_can_not_be_deleted, new GenericListAdapter.ItemDeletedListener() {
                        @Override
                        public void itemDeleted(GenericListAdapter adapter, GenericListItem item) {
                            if ((item.getIntent() != null) && (item.getIntent().hasExtra("contactID"))) {
                                final String deletedContactID = item.getIntent().getStringExtra("contactID");
                                if ((deletedContactID != null) && (deletedContactID.length() > 0)) {
                                    // Same guard as for family: "666" and the logged-in user's own
                                    // contact cannot be deleted.
                                    MyKiGenericContact contact = currentDevice.getContactByID(deletedContactID, true);
                                    if ("666".equals(deletedContactID) || Utils.getUserName().equals(contact.getUsername())) {
                                        Utils.showMessageDialog(ContactListActivity.this, getString(R.string.label_Delete_contact), getString(R.string.label_Contact__s_can_not_be_deleted, contact.getName()), getString(R.string.button_OK), "", null, null);
                                    } else {
                                        // On success, the local removal and the cache rewrite
                                        // match the family handler; a failed save is ignored.
                                        MyKiGenericAPI.deletePhoneBookContact(currentDeviceID, deletedContactID, "", response -> {
                                            currentDevice.removeContact(deletedContactID);
                                            try {
                                                Preferences.saveDeviceCachedData(ContactListActivity.this, currentDeviceID, "contacts", "contacts.json", currentDevice.getPhoneBookAsJSONObject().toString(2));
                                            } catch (Exception ignore) {
                                            }

                                            checkListVisibilities();
                                        }, null);
                                    }
                                }
                            }
                        }

                        @Override
                        public void itemUnDeleted(GenericListAdapter adapter, GenericListItem item) {
                            checkListVisibilities();
                        }

                        @Override
                        public void itemWillBeDeleted(GenericListAdapter adapter, GenericListItem item) {
                            checkListVisibilities();
                        }
                    });

                }, () -> ContactListActivity.this.endMe(), true);
    }


    /**
     * Called before the fetch, after the lists are filled, and after every swipe, delete or undo,
     * so an empty section never shows a bare header.
     */
    private void checkListVisibilities() {
        rPending.setVisibility(aPending.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        tPending.setVisibility(aPending.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        rSOS.setVisibility(aSOS.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        tSOS.setVisibility(aSOS.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        rFamily.setVisibility(aFamily.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        tFamily.setVisibility(aFamily.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        rFriends.setVisibility(aFriends.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        tFriends.setVisibility(aFriends.getItemCount() > 0 ? View.VISIBLE : View.GONE);
    }

}
