/*
 * Drives the home screen for the currently selected device. Choosing a device loads its
 * privileges, then its settings, phone book and event dates in a chain. It then goes through
 * processTopButtonChanged into getSelectedDeviceInfo, which fetches data for the active bottom
 * navigation page and top button. The current device ID lives in Utils, the chosen top button in
 * topButtonsAdapter and the page in currentNavigationItem, and every fetch branch reads all three.
 * In location mode the status callbacks call queueNextDeviceRefresh, so stopRefreshingDevice runs
 * before each new fetch and while the device selector is open.
 */
package com.weldalia.mykifamily.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.Constants;
import com.weldalia.mykifamily.Constants.topButtonTypes;
import com.weldalia.mykifamily.Preferences;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.device.DeviceSettingsActivity;
import com.weldalia.mykifamily.adapters.DeviceListAdapter;
import com.weldalia.mykifamily.adapters.TopButtonsAdapter;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.fragments.ChatFragment;
import com.weldalia.mykifamily.fragments.FitnessFragment;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;
import com.android.volley.Response;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.threeten.bp.LocalDate;

public class MainActivity extends BaseActivity {

	/**
	 * Set back to true on every top-button change and every device selection.
	 */
	private boolean mapHasToRelocateToMarker = true;
	/**
	 * Set back to true when no device can be loaded at all.
	 */
	private boolean justStarted = true;
	/**
	 * While true, processTopButtonChanged calls showFullCalendar(null) to close the full calendar.
	 */
	private boolean fullCalendarShown = false;
	/**
	 * Static, so it is shared by every instance; while true, getSelectedDeviceInfo returns before
	 * any request and processTopButtonChanged skips the fetch.
	 */
	public static boolean isPaused = false;
	/**
	 * One-shot flag: when true, the next device selection skips the OTA check and resets it to
	 * false.
	 */
	private boolean skipThisCheckForOTA = false;
	/**
	 * Only the success path of a location fetch checks this flag; the failure callback of
	 * getDeviceStatus calls queueNextDeviceRefresh whatever its value.
	 */
	private boolean tcAndPPLoaded = false; // this is used to prevent 'automatically' device location refreshing BEFORE the terms & conditions and privacy policies are loaded

	private ChatFragment mChatFragment;
	private FitnessFragment mFitnessFragment;

	/**
	 * Counts outstanding status requests in ALL_DEVICES mode, and both the success and the failure
	 * callbacks decrement it. With three visible devices it starts at 3, and the third reply
	 * brings it to 0, which fires handleFavoritePlaces.
	 */
	private int allDevicesDownloading = 0;
	/**
	 * -1 means no pending page; a value of 0 or more is a menu item ID that is applied once the
	 * device's phone book has loaded, then reset to -1.
	 */
	private int moveToNavigationPageWhenReady = -1;

	/**
	 * May be null, so every clear() call is guarded.
	 */
	public GoogleMap daMap;

	/**
	 * Static and shared; handed to DeviceListAdapter when the device selector is built.
	 */
	public static final Map<String, Bitmap> deviceBitmapList = new HashMap<>();
	/**
	 * Rebuilt on each real device selection from the initials placeholder view.
	 */
	public static Bitmap deviceNamePlaceholder;
	/**
	 * In the ACTIVITY page, a true value makes the fitness calendar reset once, and the flag is
	 * then cleared.
	 */
	public static boolean deviceImageChanged = false;

	private ConstraintLayout clNamePlaceHolder;
	private TextView tvNamePlaceholder;
	private RelativeLayout rlCustomMarker;
	private View customMarkerHistory;
	private ImageView ivMarkerForeground;
	private ImageView ivMarkerMask;
	private ImageView ivMarkerLocationType;
	private TextView tvMarkerText;
	private ImageView ivDeviceIcon;

	private View rBottomSheet;
	private View rDeviceStatus;
	private View rCalendarHolder;

	private ImageView rAudioProfile;
	private ImageView bSpeedIcon_HIDDEN;
	private TextView bSpeedText_HIDDEN;
	private BottomSheetBehavior<View> bottomSheetBehavior;
	private RecyclerView topButtons;
	private TopButtonsAdapter topButtonsAdapter;

	private TextView tvDeviceName;
	private ImageView ivDeviceChevron;
	private ImageView ivHeaderDeviceShared;

	private BottomNavigationView bottomNavigationView;
	private MaterialCalendarView rCalendarWeek;

	private Dialog dialogChooseDevice;

	private View mapButtonSafeZoneEditorOpener;
	private View mapButtonStartLiveLocation;

	/**
	 * Set to true on every top-button change.
	 */
	private boolean historyAnimationCancelled;

	/**
	 * A silent refresh with no loading indicator, run when the device selector is cancelled.
	 */
	private final Runnable refreshDevice = () -> getSelectedDeviceInfo(false);
	/**
	 * Chooses which branch of getSelectedDeviceInfo runs; it starts on HOME.
	 */
	private Constants.homePages currentNavigationItem = Constants.homePages.HOME;

	/**
	 * Fetches data for the current device according to the page and top button, then updates the
	 * page through setInformationForPage. Pass showLoading as true to show the loading indicator
	 * first.
	 */
	private void getSelectedDeviceInfo(final boolean showLoading) {
		// With no device selected it clears the map and splash and returns before stopping any
		// refresh.
		if (Utils.getCurrentDeviceID().length() == 0) {
			Utils.logData("No device selected for getSelectedDeviceInfo()!!!!!!!!!!!!!!!");
			if (daMap != null) {
				daMap.clear();
			}
			hideSplash();
			return;
		}

		// This runs before the pause check, so even a paused call cancels the refresh cycle.
		stopRefreshingDevice();

		if (isPaused) {
			Utils.logData("!!!Oops! We are paused!! What the...");
			return;
		}

		if (showLoading) {
			Utils.showLoading(this);
		}

		if (!Utils.hasAccessToken()) {
			return;
		}

		Utils.logData("Downloading device info for " + Utils.getCurrentDeviceID());

		// This is the shared completion for the HOME fetches, and it ignores the response body. It
		// queues another refresh only for HOME with LOCATION selected, after terms and policies
		// have loaded, so the history and all-devices views update only once.
		final Response.Listener<JSONObject> handleFavoritePlaces = response -> {
			mChatFragment.checkDeviceOnline(false);

			setInformationForPage();

			if (currentNavigationItem == Constants.homePages.HOME && topButtonsAdapter.getSelectedType() == topButtonTypes.LOCATION && tcAndPPLoaded) {
			    queueNextDeviceRefresh();
            }
		};

		// The screen-on flag is always cleared first and added back only for a trackable device on
		// LOCATION, so every other view lets the screen sleep.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		switch (currentNavigationItem) {
			case HOME: {
				if (Utils.getCurrentDevice().canBeTrackedByMe()) {
					if (topButtonsAdapter.getSelectedType() == topButtonTypes.LOCATION) {
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}

					switch (topButtonsAdapter.getSelectedType()) {
                        case HISTORY:
                            // Requests history for the local midnight of the day selected in the
                            // week calendar.
                            MyKiGenericAPI.getDeviceLocationHistory(Utils.getCurrentDeviceID(), getBottomCalendarDate(), handleFavoritePlaces, null);
                            break;
                        case ALL_DEVICES:
                            // The counter is reset so leftover counts from an earlier run do not
                            // carry over.
                            allDevicesDownloading = 0;

                            List<String> hiddenDevices = Preferences.getDevicesHiddenFromSeeAll(this);

                            for (GenericMyKiDevice d: Utils.getDevicesAsArray()) {
                                // Hidden devices are neither requested nor counted.
                                if (hiddenDevices.contains(d.getId())) {
                                    Utils.logData("Device " + d.getId() + " hidden from See All!");
                                    continue;
                                }

                                allDevicesDownloading++;
                                Utils.logData("Getting status for device " + d.toJSONObject());
                                MyKiGenericAPI.getDeviceStatus(d.getId(), responseForThisDevice -> {
                                    allDevicesDownloading--;
                                    Utils.logData("Device " + d.getId() + "'s status: " + responseForThisDevice);
                                    Utils.logData("Device(s) remaining to download: " + allDevicesDownloading);
                                    if (allDevicesDownloading <= 0) {
                                        handleFavoritePlaces.onResponse(null);
                                    }
                                }, () -> {
                                    allDevicesDownloading--;
                                    Utils.logData("Device status failed to download for device: " + d.getId());
                                    Utils.logData("Device(s) remaining to download: " + allDevicesDownloading);
                                    if (allDevicesDownloading <= 0) {
                                        handleFavoritePlaces.onResponse(null);
                                    }
                                });
                            }

                            Utils.logData(allDevicesDownloading + " device(s) queued for downloading...");

                            // When every device is hidden or none exist, no request is made. The
                            // page is then set directly, with no online check and no queued
                            // refresh.
                            if (allDevicesDownloading <= 0) {
                                setInformationForPage();
                            }
                            break;
                        case LOCATION:
                        case SAFE_ZONES:
                            // The failure callback is queueNextDeviceRefresh, so polling goes on
                            // after a failed status request. Success goes through
                            // handleFavoritePlaces and its conditions.
                            MyKiGenericAPI.getDeviceStatus(Utils.getCurrentDeviceID(), handleFavoritePlaces, this::queueNextDeviceRefresh);
                            break;
                        default:
                            // Other top buttons need no fetch; the page is refreshed from the data
                            // already held.
                            Utils.hideLoading();
                            setInformationForPage();
                            break;
                    }
				} else {
					Utils.logData("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! This user can NOT track this device!!");
					Utils.hideLoading();

					setInformationForPage();
				}

				break;
			}
			case CHAT: {
				if (Utils.getCurrentDevice().canChatWithMe()) {

					findViewById(R.id.noPermissions).setVisibility(View.GONE);

					// When the chat fragment is not running, it is flagged to refresh on resume;
					// otherwise a broadcast asks it to refresh now.
					if (!ChatFragment.isRunning) {
						ChatFragment.refreshOnResume = true;
						break;
					}

					Utils.sendBroadcastCommand(this, "cmdEventLogFragment", "cmdRefreshWhateverYouNeedToRefresh");
				} else {
					findViewById(R.id.noPermissions).setVisibility(View.VISIBLE);

					Utils.logData("!!!!!!!!!! This user can not chat with this device!!");
				}
				break;
			}
			case ACTIVITY: {
				if (Utils.getCurrentDevice().canBeTrackedByMe()) {
					findViewById(R.id.noPermissions).setVisibility(View.GONE);

					// Mirrors the chat case: an uninitialised fitness fragment is flagged to
					// refresh on resume instead of loading now.
					if (FitnessFragment.initialised) {
						if (deviceImageChanged) {
							mFitnessFragment.resetCalendar();

							deviceImageChanged = false;
						}

						mFitnessFragment.loadActivityData();
					} else {
						Utils.logData("!!!Activity fragment is NOT RUNNING!!!!!");
						FitnessFragment.refreshOnResume = true;
					}
				} else {
					Utils.logData("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! This user can NOT track this device!!");
					findViewById(R.id.noPermissions).setVisibility(View.VISIBLE);
				}

				break;
			}
			default:
				break;
		}
	}

	/**
	 * Shows "---" only when there is no icon and the text is empty. (0, "") gives "---", while (0,
	 * "5 km/h") shows the text.
	 */
	public void showBottomSheetStatusIconAndText(int resourceId, String text) {
		bSpeedIcon_HIDDEN.setImageResource(resourceId);
		bSpeedText_HIDDEN.setText(resourceId <= 0 && text.length() == 0 ? "---" : text);
	}

	/**
	 * Returns the start of the selected day in the default time zone, using today when nothing is
	 * selected. CalendarDay months run from 1 to 12 and Calendar.MONTH from 0 to 11, so March (3)
	 * becomes index 2.
	 */
	public long getBottomCalendarDate() {
		CalendarDay cDay = rCalendarWeek.getSelectedDate();
		if (cDay == null) {
			cDay = CalendarDay.today();
		}

		Calendar actDate = Calendar.getInstance();

		actDate.set(Calendar.YEAR, cDay.getYear());
		actDate.set(Calendar.MONTH, cDay.getMonth() - 1);
		actDate.set(Calendar.DAY_OF_MONTH, cDay.getDay());
		// Zeroing the time fields makes the result midnight rather than the current time of day on
		// that date.
		actDate.set(Calendar.HOUR_OF_DAY, 0);
		actDate.set(Calendar.MINUTE, 0);
		actDate.set(Calendar.SECOND, 0);
		actDate.set(Calendar.MILLISECOND, 0);

		return actDate.getTimeInMillis();
	}

	/**
	 * Inflates the marker and name placeholder layouts with no parent and keeps references to
	 * their child views.
	 */
	private void initCustomMarker() {
		// init custom marker
		rlCustomMarker = (RelativeLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_marker, null).findViewById(R.id.custom_marker);
		// These child references let marker content be changed without further lookups.
		ivMarkerForeground = rlCustomMarker.findViewById(R.id.marker_foreground);
		ivMarkerMask = rlCustomMarker.findViewById(R.id.marker_mask);
		ivMarkerLocationType = rlCustomMarker.findViewById(R.id.iv_signal);
		tvMarkerText = rlCustomMarker.findViewById(R.id.marker_title);

		// name placeholders
		clNamePlaceHolder = (ConstraintLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.device_name_placeholder, null).findViewById(R.id.name_placeholder_holder);
		// deviceSelected sets the initials here before rendering the holder into a bitmap.
		tvNamePlaceholder = clNamePlaceHolder.findViewById(R.id.name_placeholder);
	}

	/**
	 * Inflates the history marker layout once, with no parent, and keeps it for reuse.
	 */
	private void initCustomMarkerHistory() {
		// init custom marker
		customMarkerHistory = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_marker_history, null);
	}

	/**
	 * Handles a top-button tap. Leaving SAFE_ZONES clears the last current-location info before
	 * the shared change handling runs.
	 */
	public void topButtonPressed(topButtonTypes buttonType, final topButtonTypes previousButtonType) {
		Utils.logData("Top button clicked at " + buttonType + ". Was at " + previousButtonType);

		mapHasToRelocateToMarker = true;

		Utils.showLoading(this);

		if (previousButtonType == topButtonTypes.SAFE_ZONES) {
			clearLastCurrentLocationInfo();
		}

		processTopButtonChanged();
	}

	// updates the map UI for the currently selected top button and reloads the device info
	private void processTopButtonChanged() {
		// Scrolls the button strip so the selected button is visible.
		topButtons.scrollToPosition(topButtonsAdapter.getSelectedTypePosition());

		historyAnimationCancelled = true;

		// see if the bottom sheet is opened
		if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
			// The bottom sheet is collapsed and both calendars are closed, so no panel from the
			// previous mode stays open.
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		}

		// close calendar
		if (fullCalendarShown) {
			showFullCalendar(null);
		}

		// see if the calendar is opened
		if (rCalendarHolder.getVisibility() == View.VISIBLE) {

			// close calendar
			toggleCalendar(null);
		}

		// show/hide device status
		switch (topButtonsAdapter.getSelectedType()) {
			// Only LOCATION shows the device status panel; all other modes fade it out.
			case LOCATION:
				Utils.showElementWithAnimation(rDeviceStatus, R.anim.fade_in, true);
				markMapButtonAsSelected((ImageView) findViewById(R.id.mapButtonHistory_calendar), false);
				break;
			default:
				Utils.hideElementWithAnimation(rDeviceStatus, R.anim.fade_out);
				break;
		}

		// While paused, the UI still resets but no fetch starts.
		if (!isPaused) {
			getSelectedDeviceInfo(false);
		}
	}

	/**
	 * For a trackable device the bottom sheet collapses and shows only on HOME and EVENT_LOG.
	 * Pages not listed leave its visibility unchanged, and an untrackable device always hides it.
	 */
	private void updateBottomSheetInformation() {
		if (Utils.getCurrentDevice().canBeTrackedByMe()) {
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

			switch (currentNavigationItem) {
				case HOME:
				case EVENT_LOG:
					Utils.showElementWithAnimation(rBottomSheet, R.anim.slide_in_from_bottom, true);
					break;
				case CHAT:
				case ACTIVITY:
				case CALL:
					Utils.hideElementWithAnimation(rBottomSheet, R.anim.slide_out_to_bottom);
					break;
			}
		} else {
			Utils.logData("!!! CANNOT TRACK, HIDING BOTTOM SHEET !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			Utils.hideElementWithAnimation(rBottomSheet, R.anim.slide_out_to_bottom);
		}
	}

	/**
	 * Remembers the last device that failed to load, so a repeat failure of the same ID does not
	 * call checkUserSettings again.
	 */
	private String lastErrorLoadingDeviceID;

	/**
	 * Makes a device current and loads its data. A dummy device makes the method try another ID or
	 * switch to a no-devices state.
	 */
	private void deviceSelected(final String deviceID) {
		Utils.logData("!!!deviceSelected( " + deviceID + " )", Log.DEBUG);

		GenericMyKiDevice device = Utils.getDevice(deviceID);
		ivHeaderDeviceShared.setVisibility(View.GONE);

		// Each device in the selection chain is looked up again by ID through Utils.
		if (!device.isDummy()) {

			// Load device permissions if not loaded
			if (!Utils.getDevice(deviceID).accountPrivilegesAreLoaded()) {
				Utils.logData("!!!Privileges not initialised for device " + deviceID + " ...");
				MyKiGenericAPI.getPrivilegesForDevice(deviceID, Utils.getUserName(), o -> deviceSelected(deviceID), null);
				return;
			}

			Utils.logData("!!!Selected device privileges: " + Utils.getDevice(deviceID).getAccountPrivileges());

			// save last selected device
			Preferences.put(getApplicationContext(), "lastSelectedDevice", deviceID);

			// This must come before the Utils.getCurrentDevice() calls below, which read the ID
			// set here.
			Utils.setCurrentDeviceID(deviceID);

			ivHeaderDeviceShared.setVisibility(Utils.getCurrentDevice().isOwnedByMe() ? View.GONE : View.VISIBLE);

			// The initials view is rendered to a bitmap and rounded with a radius of half its
			// width. A square view 120 px wide gets radius 60 and becomes a circle.
			tvNamePlaceholder.setText(Utils.getInitialsFromString(device.getName()));

			final Bitmap placeholder = Utils.createDrawableFromView(this, clNamePlaceHolder);
			deviceNamePlaceholder = Utils.getRoundedCornerBitmap(placeholder, placeholder.getWidth() / 2.0f);

			// The safe-zone editor and live-location buttons appear only when the user may modify
			// the device.
			mapButtonSafeZoneEditorOpener.setVisibility(Utils.getCurrentDevice().canBeModifiedByMe() ? View.VISIBLE : View.GONE);
			mapButtonStartLiveLocation.setVisibility(Utils.getCurrentDevice().canBeModifiedByMe() ? View.VISIBLE : View.GONE);

			// reset calendar highlights
			if (FitnessFragment.initialised) {
				mFitnessFragment.setUpCalendar();
			}

			// reset loaded chat data
			if (ChatFragment.initialised) {
				mChatFragment.clearChat();
			}

			// load cached chat conversation for this device
			if (ChatFragment.initialised) {
				mChatFragment.loadChatCache(null);
			}

			// this loads the settings and **sets the device name to the bottom bar**
			MyKiGenericAPI.getDeviceSettings(deviceID, responseToGetDeviceSettings -> MyKiGenericAPI.getDevicePhoneBook(deviceID, responseToGetDevicePhoneBook -> {
				// Each step starts only after the previous one succeeds. A settings failure goes
				// to deviceFailedToBeSelected, and a phone-book failure shows an error dialog.
				MyKiGenericAPI.getEventDates(deviceID, new JSONArray(), response -> {
					Utils.logData("Calendar dates loaded!");
					setCalendarDateRange();
				}, () -> {
					Utils.logData("Old server, apparently..");

					// The timestamp is treated as seconds: 86400 becomes 86,400,000 ms, and
					// dividing by ms per day gives epoch day 1. A value of 0 or less leaves the
					// minimum date unchanged.
					long registrationTimestamp = Utils.getCurrentDevice().getRegistrationTimestamp();
					if (registrationTimestamp > 0) {
						registrationTimestamp *= 1000L;

						Utils.logData("!!!Setting minimum eventDate to " + Utils.formatDate(registrationTimestamp));
						Utils.getCurrentDevice().setEventsMinDate(CalendarDay.from(LocalDate.ofEpochDay(registrationTimestamp / 24 / 60 / 60 / 1000)));
					}

					setCalendarDateRange();
				});

				checkUnreadChat();

				checkDrawOverOtherAppsPermission();

				Utils.logData("Device phoneBook: " + Utils.getCurrentDevice().getPhoneBook());

				int setupCompletion = device.setupCompletion();

				Utils.logData("!!!Device setupCompletion: " + setupCompletion + "%!!!");

				// The setup guide opens while setup is below 100%, unless the per-device
				// preference to hide it is set.
				if (setupCompletion < 100 && !Preferences.getBoolean(this, "hideDeviceSetupGuide_" + deviceID, false)) {
					showSetupGuide(deviceID);
				}

				// request online status
				mChatFragment.checkDeviceOnline();

				// prepare back to today for calendar
				rCalendarWeek.setCurrentDate(LocalDate.now());
				// The week calendar returns to today, so history requests for the new device start
				// from the current day.
				rCalendarWeek.setSelectedDate(LocalDate.now());

				// relocate to marker when you choose new device
				mapHasToRelocateToMarker = true;

				if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
					bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
				}

				tvDeviceName.setText(device.getName());
				ivDeviceChevron.setVisibility(View.VISIBLE);

				// A page requested before the device was ready is shown now, and then the request
				// is cleared.
				if (moveToNavigationPageWhenReady >= 0) {
					showMapOverlays();

					bottomNavigationView.setSelectedItemId(moveToNavigationPageWhenReady);
					moveToNavigationPageWhenReady = -1;
				}

				// This is the step that calls getSelectedDeviceInfo for the newly selected device.
				processTopButtonChanged();

				// The else branch also runs when only Google testing is true, and it resets the
				// skip flag in that case too.
				if (!Utils.isGoogleTesting() && !skipThisCheckForOTA) {
					// check for OTA update
					Utils.getCurrentDevice().checkForOTAUpdate(query -> {
						Utils.logData("OTA Version: " + query.optLong("version"));
						Utils.logData("DEV version: " + Utils.getCurrentDevice().getFirmwareVersion());

						// An update is offered when the firmware version is not empty and is
						// numerically lower than "version". optLong returns 0 when the key is
						// missing, so no update is offered then. Firmware "120" against version
						// 125 shows the dialog.
						boolean updateAvailable = Utils.getCurrentDevice().getFirmwareVersion().length() > 0 && Long.parseLong(Utils.getCurrentDevice().getFirmwareVersion()) < query.optLong("version") ;

						if (updateAvailable) {
							// Yes opens DeviceSettingsActivity with the OTA response passed as
							// "otaData".
							Utils.showMessageDialog(this,
									getString(R.string.label_Firmware_update_available),
									getString(R.string.label_Firmware_update_available_description),
									getString(R.string.button_Yes),
									getString(R.string.button_No),
									() -> startThisActivity(new Intent(MainActivity.this, DeviceSettingsActivity.class).setAction("actionShowDeviceSettings").putExtra("otaData", query.toString())),
									null,
									true
							);
						}
					});
				} else {
					Utils.logData("!!!SKIPPING THIS OTA CHECK!!");

					skipThisCheckForOTA = false;
				}

			}, () -> Utils.showMessageDialog(this, "Error", "Failed to load device " + deviceID + "'s phone book\nThis is a bug 2!", "OK", "", null, null), true), () -> deviceFailedToBeSelected(deviceID));

		} else {
			Utils.logData("!!!Device " + deviceID + " loading failed...");

			// check if we have another possibility
			for (String deviceID2 : Utils.getAllDeviceIDs()) {
				// The first other non-empty ID is tried, and the method returns so this pass does
				// nothing more.
				if (deviceID2.length() > 0 && !deviceID2.equals(deviceID)) {
					Utils.logData("!!!Trying " + deviceID2);
					deviceSelected(deviceID2);

					return;
				}
			}

			// no other devices to load... Set bottom information to "no devices"
			bottomNavigationView.setSelectedItemId(R.id.mmHome);
			// With no alternative left, the screen switches to the no-devices state.
			ivDeviceChevron.setVisibility(View.GONE);
			ivDeviceIcon.setVisibility(View.GONE);
			tvDeviceName.setText(R.string.label_You_have_no_devices);

			// clear any remaining data
			if (mChatFragment != null) {
				// The chat is cleared and marked unloaded, so no chat from a previous device stays
				// visible.
				mChatFragment.clearChat();
			}

			ChatFragment.chatLoaded = false;

			showAppropriateMapButtons();

			checkMapSettings();

			justStarted = true;

			// hide enything we've loaded on the map
			if (daMap != null) {
				// The map is cleared, its overlays are hidden, and the navigation bar and bottom
				// sheet disappear.
				daMap.clear();
			}

			hideMapOverlays();

			bottomNavigationView.setVisibility(View.GONE);
			rBottomSheet.setVisibility(View.GONE);

			Utils.hideLoading();
		}

		// Runs on every path that does not return early: after the settings chain has started, not
		// after it finishes.
		updateRecentPhotos();
	}

	/**
	 * The stored last selection is removed, so it is not restored on its own. checkUserSettings
	 * runs only once for each ID that fails in a row.
	 */
	private void deviceFailedToBeSelected(String deviceID) {
		// this one failed loading
		Utils.logData("!!!There was an error loading device " + Utils.getCurrentDeviceID() + ". Trying another one.");

		// remove the last selected device
		Preferences.deleteKey(getApplicationContext(), "lastSelectedDevice");

		// Passing the same ID twice in a row only logs a message.
		if (Objects.equals(lastErrorLoadingDeviceID, deviceID)) {
			Utils.logData("!!!Actually not...");
		} else {
			lastErrorLoadingDeviceID = deviceID;
			checkUserSettings();
		}
	}

	private void setCalendarDateRange() {
		// Applies the device's event date bounds to the week calendar and redraws its decorators.
		rCalendarWeek.state().edit()
				.setMaximumDate(Utils.getCurrentDevice().getEventsMaxDate())
				.setMinimumDate(Utils.getCurrentDevice().getEventsMinDate())
				.commit();
		rCalendarWeek.invalidateDecorators();

		// The fitness calendar is reset so it matches the new bounds.
		mFitnessFragment.resetCalendar();

		Utils.logData("Min/Max dates set: " + rCalendarWeek.getMinimumDate() + " / " + rCalendarWeek.getMaximumDate());

		// Loading is hidden here only when the Activity tab is selected.
		if (bottomNavigationView.getSelectedItemId() == R.id.mmActivity) {
			Utils.hideLoading();
		}
	}

	/**
	 * Shows the current device's audio profile icon in the status bar area.
	 */
	private void updateAudioStatusIcon() {
		rAudioProfile.setImageResource(Utils.getCurrentDevice().getAudioProfileIconForStatusBar(true));
	}

	/**
	 * Opens a device chooser at the top of the screen, first dismissing any open one. No dialog
	 * appears when there are no devices.
	 */
	private void showDeviceSelector() {
		// if there is a dialog opened, close it
		if (dialogChooseDevice != null && dialogChooseDevice.isShowing()) {
			dialogChooseDevice.dismiss();
		}

		// show dialog only if ever there are devices to choose from
		if (Utils.getDeviceCount() > 0) {
			// The start time feeds both timing logs, one after setup and one when the dialog is
			// shown.
			final long startDialogCreation = System.currentTimeMillis();

			dialogChooseDevice = new Dialog(this);

			//Set the screen content from a layout resource
			dialogChooseDevice.setContentView(R.layout.custom_dialog_device_selector);

			dialogChooseDevice.getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

			// The transparent window background lets the list's 15-unit rounded corners show.
			dialogChooseDevice.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			ListView lvDevices = dialogChooseDevice.findViewById(R.id.deviceSelector);
			// Item positions are mapped to Utils.getDevicesAsArray(), so the adapter must list
			// devices in that same order.
			DeviceListAdapter mDeviceListAdapter = new DeviceListAdapter(this, R.layout.popup_device_item).setBitmapList(deviceBitmapList);

			lvDevices.setAdapter(mDeviceListAdapter);

			Utils.roundThisView(lvDevices, 15.0f);

			lvDevices.setOnItemClickListener((parent, view, position, id) -> {
                // dismiss() does not trigger the cancel listener, so a pick goes through
                // deviceSelected and not through refreshDevice.
                dialogChooseDevice.dismiss();

                Utils.showLoading(MainActivity.this);

                deviceSelected(Utils.getDevicesAsArray().get(position).getId());
            });

			// Refreshing stops while the chooser is open. Cancelling it by back or an outside
			// touch restarts the refresh through refreshDevice.
			stopRefreshingDevice();

			dialogChooseDevice.setOnCancelListener(dialog -> refreshDevice.run());
			dialogChooseDevice.setCanceledOnTouchOutside(true);

			Utils.logData("!!!deviceListDialog processed in " + (System.currentTimeMillis() - startDialogCreation) + " ms");

			dialogChooseDevice.setOnShowListener(dialog -> Utils.logData("!!!deviceListDialog shown after " + (System.currentTimeMillis() - startDialogCreation) + " ms"));

			//Display the dialog!
			dialogChooseDevice.show();
		}
	}

}
