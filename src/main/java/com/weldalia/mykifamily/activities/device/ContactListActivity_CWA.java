/*
 * Shows one device's contacts in three lists (SOS, phonebook, whitelist) and lets the user open,
 * delete or edit them. onCreate picks the device from the "deviceID" extra or the current device
 * and builds one adapter per list. Each resume calls loadAndShowContacts, which clears the lists,
 * fetches the phone book through MyKiCwaAPI, then builds rows from currentDevice's phone book,
 * adds placeholder rows, sorts, attaches the adapters and wires swipe-to-delete on the phonebook
 * list. Tapping a row opens the CWA edit screen, and finishing an edit in a whitelist field
 * uploads the whole whitelist.
 */
package com.weldalia.mykifamily.activities.device;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.Preferences;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.apis.MyKiCwaAPI;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.helpers.MyKiGenericContact;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactListActivity_CWA extends BaseActivity {

	/**
	 * Each list has its own RecyclerView, adapter and header text, matched by the SOS, Phonebook
	 * and Whitelist suffixes.
	 */
	private RecyclerView rSOS, rPhonebook, rWhitelist;
	private GenericListAdapter aSOS, aPhonebook, aWhitelist;
	private TextView tSOS, tPhonebook, tWhitelist;
	/**
	 * Set once in onCreate and read by every later callback, including the delayed ones.
	 */
	private String currentDeviceID;
	private GenericMyKiDevice currentDevice;
	/**
	 * Main-looper handler shared by the delayed loading indicator and the delayed contact-bitmap
	 * loads.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler(Looper.getMainLooper());
		exitTransition = R.anim.slide_out_to_left;
		enterTransition = R.anim.slide_in_from_right;

		// An explicit "deviceID" extra wins, and the current device is the fallback; currentDevice
		// must be non-null because its name is logged right after.
		if(getIntent().hasExtra("deviceID")) {
			currentDeviceID = getIntent().getStringExtra("deviceID");
			currentDevice = Utils.getDevice(currentDeviceID);
		} else {
			currentDeviceID = Utils.getCurrentDeviceID();
			currentDevice = Utils.getCurrentDevice();
		}
		Utils.logData("Current device: "+currentDeviceID + ", " + currentDevice.getName());

		setContentView(R.layout.activity_device_contacts_cwa);

		findViewById(R.id.mainHeader).setVisibility(View.VISIBLE);
		findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setVisibility(View.VISIBLE);
		findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setOnClickListener((v -> endMe()));
		findViewById(R.id.mainHeader).findViewById(R.id.ivAddDevice).setVisibility(View.INVISIBLE);

		tSOS = findViewById(R.id.tvSOS);
		rSOS = findViewById(R.id.sosContacts);
		// The adapters stay unattached until the fetch callback has filled them.
		aSOS = new GenericListAdapter(this);

		tPhonebook = findViewById(R.id.tvPhonebook);
		rPhonebook = findViewById(R.id.contactsPhonebook);
		aPhonebook = new GenericListAdapter(this);

		tWhitelist = findViewById(R.id.tvWhitelist);
		rWhitelist = findViewById(R.id.contactsWhitelist);
		aWhitelist = new GenericListAdapter(this);

	}

	@Override
	protected void onResume() {
		// Runs on every resume, so coming back from the edit screen rebuilds all three lists from
		// scratch.
		MyKiGenericAPI.init(this);

		super.onResume();


		loadAndShowContacts();
	}

	private void loadAndShowContacts() {
		tSOS.setText(R.string.label_SOS_numbers);
		tWhitelist.setText(R.string.label_Whitelist);
		// Clearing first keeps repeated resumes from stacking duplicate rows.
		aSOS.clear();
		aPhonebook.clear();
		aWhitelist.clear();
		// The loading indicator appears only if the fetch takes longer than 2000 ms; the callback
		// cancels it.
		mHandler.postDelayed(showLoadingRunnable, 2000);
		findViewById(R.id.contactHoldersHolder).setVisibility(View.GONE);
		Utils.logData("Fetching " + currentDeviceID + "'s contacts...");
		// The callback ignores res and builds rows from currentDevice's phone book.
		MyKiCwaAPI.getDevicePhoneBook(currentDeviceID, (res) -> {
			try{ mHandler.removeCallbacks(showLoadingRunnable); } catch (Exception ignore){}
			for(MyKiGenericContact contact : currentDevice.getPhoneBook().values()) {
				Utils.logData(contact.toShortString());

				Bitmap bitmap;
				// For example, an MKW02 contact with favourite 2 gets four_lite_contact_2, and
				// favourite 0 gets null; devices with other codes ask the device for the contact's
				// bitmap.
				switch (currentDevice.getDeviceCode()) {
					case "MKT01":
					case "MKW01":
						if(contact.getFavourite()==1)
							bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.touch_contact_1);
						else if(contact.getFavourite()==2)
							bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.touch_contact_2);
						else
							bitmap = null;
						break;
					case "MKW02":
						if(contact.getFavourite()==1)
							bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.four_lite_contact_1);
						else if(contact.getFavourite()==2)
							bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.four_lite_contact_2);
						else
							bitmap = null;
						break;
					default:
						bitmap = currentDevice.getContactBitmap(this, contact);
				}

				// Defaults: the title is the number, initials go only to Phonebook-group rows, and
				// valueInt is the contact index used by the sort below. Deleting is blocked for
				// contact ID "666", for the logged-in user's own contact, and for an SOS contact
				// on a device without multiple SOS numbers.
				GenericListItem item = new GenericListItem()
						.setType(GenericListItem.ItemType.CONTACT)
						.setTitle(contact.getMsisdn())
						.setBackupIconText("Phonebook".equals(contact.getGroup()) ? Utils.getInitialsFromString(contact.getName()) : "")
						.setBitmap(Utils.getRoundedCornerBitmap(bitmap, 0))
						.setValueInt(contact.getIndex())
						.setDeleteForbidden(
								"666".equals(contact.getContactID()) ||
							     (Utils.getUserName().equals(contact.getUsername())) ||
							     (!currentDevice.supportsMultipleSosNumbers() && contact.isSos()))
						.setSubIcon(0)
						.setIntent(new Intent(this, ContactEditActivity.class)
						.setAction("actionEditContact")
						.putExtra("deviceID", currentDeviceID)
						.putExtra("contactID", contact.getContactID()));

				if(contact.getGroup().equals("Phonebook")) {
					item.setTitle(contact.getName());
					item.setSubtitle(contact.getMsisdn());
				}

				// Whitelist rows become editable phone fields, and their edits reach
				// settingsItemEditableActionTriggered.
				if(contact.getGroup().equals("Whitelist")) {
					item.setType(GenericListItem.ItemType.TEXT_EDITABLE)
							.setEditableTextType(InputType.TYPE_CLASS_PHONE)
							.setEditableImeAction(EditorInfo.IME_ACTION_DONE);
				}

				// Runs after the defaults, so a nameless SOS contact always ends up as the
				// undeletable "?" prompt row.
				if(contact.isSos()&&contact.getName().length()==0) {
					item.setTitle(getString(R.string.label_Set_second_SOS_contact));
					item.setBackupIconText("?");
					item.setDeleteForbidden(true);
				}

				// With no bitmap, a contact that has an image gets one retry after 1500 ms, and
				// the item is already in its adapter when that runs; otherwise both bitmap and
				// icon are cleared.
				if(bitmap==null) {
					if (contact.hasImage()) {
						mHandler.postDelayed(() -> {
							Bitmap b = currentDevice.getContactBitmap(ContactListActivity_CWA.this, contact);
							if(b!=null) {
								item.setBitmap(Utils.getRoundedCornerBitmap(b, 0));
								item.getAdapter().notifyItemChanged(item.getAdapterPosition());
							}
						}, 1500);
					} else {
						item.setBitmap(null);
						item.setIcon(0);
					}
				}

				// SOS contacts reach the SOS list only when the device supports several SOS
				// numbers; otherwise they follow their group, and any group other than Phonebook
				// goes to the whitelist.
				if (currentDevice.supportsMultipleSosNumbers() && contact.isSos())
					aSOS.addItem(item);
				else if(contact.getGroup().equals("Phonebook"))
					aPhonebook.addItem(item);
				else
					aWhitelist.addItem(item);
			}

			// With, for example, a maximum of 2 and one SOS row, a blank contact "667" is saved to
			// the device, and only after that call returns is the prompt row added, after sorting
			// and attaching.
			if(aSOS.getItemCount()<currentDevice.getMaxSosNumbers()) {
				Utils.logData("SOS Count: " + aSOS.getItemCount()+", max: "+currentDevice.getMaxSosNumbers());
				MyKiGenericContact contact = currentDevice.createContact("", "", "", "Phonebook", new JSONObject(), 2, "667");
				MyKiCwaAPI.setPhoneBookContact(currentDeviceID, contact.getContactID(), contact.toJSON(), (result) -> {
					aSOS.addItem(new GenericListItem()
							.setType(GenericListItem.ItemType.CONTACT)
							.setBackupIconText("?")
							.setTitle(getString(R.string.label_Set_second_SOS_contact))
							.setValueInt(Integer.MAX_VALUE)
							.setDeleteForbidden(true)
							.setIntent(new Intent(this, ContactEditActivity.class)
									.setAction("actionEditContact")
									.putExtra("deviceID", currentDeviceID)
									.putExtra("contactID", "667")
							));
					// Appended as the last row, which matches its place below any real SOS row
					// given by its Integer.MAX_VALUE value.
					aSOS.notifyItemInserted(aSOS.getItemCount()-1);
				}, null);
			}

			// Counted before the "New contact" row is added, so the header counts only real
			// phonebook rows.
			tPhonebook.setText(getString(R.string.label_Phonebook__d_of_d, aPhonebook.getItemCount(), currentDevice.getMaxContactsInGroup("phonebook")-2));

			// For example, a limit of 10 with 7 phonebook and 2 SOS rows adds the row (9 < 10),
			// but 8 and 2 does not; Integer.MAX_VALUE sorts it last.
			if((aPhonebook.getItemCount()+aSOS.getItemCount()) < currentDevice.getMaxContactsInGroup("phonebook"))
				aPhonebook.addItem(new GenericListItem()
						.setType(GenericListItem.ItemType.CONTACT)
						.setBackupIconText("+")
						.setTitle(getString(R.string.label_New_contact))
						.setValueInt(Integer.MAX_VALUE)
						.setDeleteForbidden(true)
						.setIntent(new Intent(this, ContactEditActivity.class)
									.setAction("actionEditContact")
									.putExtra("deviceID", currentDeviceID)
									.putExtra("contactID", "new")
						));

			// False because the adapters are not attached yet, so no notify calls are needed.
			checkWhitelistLength(false);

			rSOS.setAdapter(aSOS);
			rPhonebook.setAdapter(aPhonebook);
			rWhitelist.setAdapter(aWhitelist);

			// Sorting by valueInt orders real contacts by index and puts MAX_VALUE placeholder
			// rows last.
			aSOS.sortItemsByIntValue();
			aPhonebook.sortItemsByIntValue();
			aWhitelist.sortItemsByIntValue();

			findViewById(R.id.contactHoldersHolder).setVisibility(View.VISIBLE);

			// The flag is saved before the dialog opens, so the intro is shown once per install.
			if(!Preferences.getBoolean(ContactListActivity_CWA.this, "contactsIntroShown", false)) {
				Preferences.put(ContactListActivity_CWA.this, "contactsIntroShown", true);
				Utils.showMessageDialog(this, getString(R.string.label_Contacts), getString(R.string.label_Contacts_add_swipe_intro), getString(R.string.button_OK), "", null, null, false);
			}

			// Only the phonebook list supports swipe-to-delete, and it is wired again on each
			// load.
			setupSwipeToDelete(aPhonebook, rPhonebook, R.string.label_Contact_deleted, R.string.label_Contact__s_can_not_be_deleted, new GenericListAdapter.ItemDeletedListener() {
				@Override
				public void itemWillBeDeleted(GenericListAdapter adapter, GenericListItem item) {
				}

				@Override
				public void itemDeleted(GenericListAdapter adapter, GenericListItem item) {
					// Only rows whose intent carries a non-empty contactID go on to the delete
					// checks.
					if(item.getIntent()==null||!item.getIntent().hasExtra("contactID")) return;
					final String contactID = item.getIntent().getStringExtra("contactID");
					if(contactID==null||contactID.length()==0) return;
					MyKiGenericContact c = currentDevice.getContactByID(contactID, true);
					// Repeats the "666" and own-user rule from the row defaults, this time with an
					// explanation dialog.
					if("666".equals(contactID)|| Utils.getUserName().equals(c.getUsername())) {
						Utils.showMessageDialog(ContactListActivity_CWA.this, getString(R.string.label_Delete_contact), getString(R.string.label_Contact__s_can_not_be_deleted, c.getName()), getString(R.string.button_OK), "", null, null);
						return;
					}
					// Only after the server call succeeds is the contact removed locally and the
					// cache rewritten as JSON indented by 2; a failed cache write is ignored.
					MyKiGenericAPI.deletePhoneBookContact(currentDeviceID, contactID, "", (res) -> {
						currentDevice.removeContact(contactID);
						try {
							Preferences.saveDeviceCachedData(ContactListActivity_CWA.this, currentDeviceID, "contacts", "contacts.json", currentDevice.getPhoneBookAsJSONObject().toString(2));
						} catch (Exception ignore) { }
					}, null);
				}

				@Override
				public void itemUnDeleted(GenericListAdapter adapter, GenericListItem item) {

				}
			});

		}, null, true);
	}

	// Pads the whitelist with empty editable slots up to the device's limit.
	private void checkWhitelistLength(boolean notifyAdapter) {
		// A limit of Integer.MAX_VALUE means no padding; without this return the loop would add
		// rows without end.
		if(currentDevice.getMaxContactsInGroup("whitelist") >= Integer.MAX_VALUE) return;
		while(aWhitelist.getItemCount()<currentDevice.getMaxContactsInGroup("whitelist")){
			Utils.logData("Adding an empty whitelist number at index "+aWhitelist.getItemCount());
			aWhitelist.addItem(new GenericListItem()
					.setType(GenericListItem.ItemType.TEXT_EDITABLE)
					.setTitle("")
					.setSubtitle(getString(R.string.label_Tap_to_enter_phone))
					.setEditableTextType(InputType.TYPE_CLASS_PHONE)
					.setEditableImeAction(EditorInfo.IME_ACTION_DONE)
					.setDeleteForbidden(true)
					.setValueInt(aWhitelist.getItemCount()+currentDevice.getMaxContactsInGroup("whitelist")));
			// True only when the adapter is already showing, so the new slot and the row before it
			// are redrawn.
			if(notifyAdapter) {
				aWhitelist.notifyItemInserted(aWhitelist.getItemCount()-1);
				if(aWhitelist.getItemCount()>1)
					aWhitelist.notifyItemChanged(aWhitelist.getItemCount()-2);
			}
		}
	}

	@Override
	public void settingsItemActivated(GenericListItem item, GenericListAdapter adapter) {
		Utils.logData("Item activated: "+item);
		// Only rows with an intent open the editor; its extras are copied into an intent for
		// ContactEditActivity_CWA, not the class stored in the row's intent.
		if(item.getIntent()!=null) {
			Utils.logIntentExtras(item.getIntent(), "item");
			startThisActivityForResult(new Intent(this, ContactEditActivity_CWA.class)
					.setAction("actionEditContact")
					.putExtras(item.getIntent())
				, 7786);
		}
	}

	@Override
	public void settingsItemToggled(GenericListItem item, GenericListAdapter adapter) {

	}

	@Override
	public void settingsItemEditableActionTriggered(GenericListItem item, GenericListAdapter adapter, int triggerType, EditText editText) {
		// Edits in the SOS or phonebook lists are ignored here.
		if(adapter.equals(aWhitelist)) {
			updateWhitelist();
		}
	}

	/**
	 * Sends the whole whitelist at once in adapter order, trimmed, with blank slots skipped;
	 * titles " 123 ", "" and "456" send ["123","456"].
	 */
	private void updateWhitelist() {
		JSONArray phones = new JSONArray();
		for(int i=0; i<aWhitelist.getItemCount(); i++) {
			GenericListItem item = aWhitelist.getItem(i);
			if(item!=null&&item.getTitle().trim().length()>0) {
				phones.put(item.getTitle().trim());
			}
		}
		Utils.logData("New whitelist: "+phones);
		MyKiCwaAPI.setWhitelist(currentDeviceID, phones, (res)->{
			Toast.makeText(ContactListActivity_CWA.this, "Whitelist updated", Toast.LENGTH_SHORT).show();
		}, null);
	}

	/**
	 * Kept as a single instance so that removeCallbacks cancels the exact runnable that was
	 * posted.
	 */
	private final Runnable showLoadingRunnable = ()-> Utils.showLoading(ContactListActivity_CWA.this);
}
