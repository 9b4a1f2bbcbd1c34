/*
 * Runs the main map screen: it shows pending access requests from the user's settings as dialogs,
 * draws a device's safe zones as circles, replays location history on the map, and shows the
 * button group for the selected top tab. Access requests go one at a time. checkPrivilegeRequests
 * sets isCheckPrivilegeRequestsRunning and opens one dialog, and the server callbacks clear the
 * flag and call it again for the next request. The history replay is a chain of
 * animateLocationHistory calls posted on mHandler. The chain shares
 * currentLocationHistoryPosition, animationFramePause, historyAnimationPaused,
 * historyAnimationCancelled and historyCircles with the start, pause and reset methods.
 */
package com.weldalia.mykifamily.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.core.graphics.ColorUtils;

import com.weldalia.mykifamily.Constants;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.adapters.TopButtonsAdapter;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.helpers.MyKiGenericContact;
import com.weldalia.mykifamily.helpers.SafeZone;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;
import com.weldalia.mykifamily.volley.MyVolley;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
	/**
	 * Static, so every instance reads the same value; animateLocationHistory uses it with isNight
	 * to pick a marker's alpha.
	 */
	public static boolean mapHasSatelliteView;

	/**
	 * Several methods call clear() on this map, which removes every marker and circle at once,
	 * whether it belongs to safe zones or to history.
	 */
	public GoogleMap daMap;
	private Handler mHandler;
	private Marker lastLocationHistoryMarker;
	private Marker lastCurrentLocationMarker;
	private SafeZone currentlyEditedSafeZone;
	private Circle safeZoneCircle;

	private TopButtonsAdapter topButtonsAdapter;
	/**
	 * The safe zone circle click listener only opens the editor while this is HOME.
	 */
	private Constants.homePages currentNavigationItem = Constants.homePages.HOME;

	int blueTransparentColour = Color.parseColor("#662A85C0");
	int greenTransparentColour = Color.parseColor("#66008800");

	/**
	 * Read by index currentLocationHistoryPosition; entries use the keys lat, lon, time (seconds),
	 * type, acc and speed.
	 */
	private JSONArray locationHistory;
	/**
	 * Holds one hidden circle per animated history step, in drawing order;
	 * resetLocationHistoryAnimation empties it.
	 */
	private final List<Circle> historyCircles;
	private boolean historyAnimationCancelled, historyAnimationPaused;
	/**
	 * currentLocationHistoryPosition is the next index to draw, and -1 makes
	 * animateLocationHistory end at once. animationFramePause is the delay in ms between steps; 1
	 * means no per-step info window, and 0 or less means no delay.
	 */
	private int currentLocationHistoryPosition, animationFramePause;

	private View rCalendarHolder, mapButtonsLocation, mapButtonsHistory, mapButtonsSafeZones, mapButtonsSeeAll;
	private ImageView bHistorySpeed1, bHistorySpeed2, bHistorySpeed3;

	/**
	 * Keeps a second request dialog from opening while one is still waiting for an answer or a
	 * server reply.
	 */
	private boolean isCheckPrivilegeRequestsRunning;
	private JSONObject currentUserSettings;

	/**
	 * Asks the user which permissions to grant one requester on theDevice, then sends the choice
	 * to the server. The labels come from getPermissionLabels; the matching keys sent to the
	 * server come from getPermissionValues at the same indexes.
	 */
	private void showPrivilegeRequestDialog(GenericMyKiDevice theDevice, String requesterWid, String requesterName, String requesterTel, JSONObject image, Bitmap bitmap) {
		String[] optionsToChoose = theDevice.getPermissionLabels(getApplicationContext());
		// Every option starts checked, so pressing Allow without changes grants everything.
		boolean[] optionsChosen = new boolean[optionsToChoose.length];
		for (int i = 0; i < optionsToChoose.length; i++) {
			optionsChosen[i] = true;
		}

		Utils.showMultiItemSelectorDialog(
			this,
			getString(R.string.label_New_access_request),
			getString(R.string.label_New_access_request_details,
			          requesterName,
			          requesterWid,
			          theDevice.getName()),
			Utils.getRoundedCornerBitmap(bitmap, 0),
			optionsToChoose,
			optionsChosen,
			new ArrayList<>(),
			getString(R.string.button_Allow),
			getString(R.string.button_Deny_all),
			(chosenArray) -> {
				Utils.logData("!!!Permissions to allow to " + theDevice.getId() + ": " + Arrays.toString(chosenArray));

				JSONObject privilegesSettings = new JSONObject();
				// chosenArray[i] is stored under valuesToChoose[i]. If the two arrays differ in
				// length, the out-of-range put throws, is caught, and that entry is left out.
				String[] valuesToChoose = theDevice.getPermissionValues(getApplicationContext());
				boolean isChat_0 = false;
				for (int i = 0; i < chosenArray.length; i++) {
					try {
						privilegesSettings.put(valuesToChoose[i], chosenArray[i]);
						// Granting the "chat" key also adds the requester as a phone book contact
						// in the callback below.
						if ("chat".equals(valuesToChoose[i]) && chosenArray[i]) {
							isChat_0 = true;
						}
					}
					catch (Exception e) {}
				}
				// Copied into a final local so the server callback lambda can capture it.
				final boolean isChat = isChat_0;

				MyKiGenericAPI.setPrivilegesForDevice(theDevice.getId(),
				                                      requesterWid,
				                                      privilegesSettings,
				                                      serverResponseJSON_5 -> {
					                                      // With chat granted, the next request is only
					                                      // checked after the phone book contact is saved;
					                                      // otherwise the toast is shown directly.
					                                      if (isChat) {
						                                      // Create contact in the friends group
						                                      MyKiGenericContact contactData = new MyKiGenericContact()
																	.setName(requesterName)
																	.setUsername(requesterWid)
																	.setGroup(theDevice.getContactGroupFriends())
																	.setContactID(String.valueOf(System.currentTimeMillis() / 1000))
																	.setMsisdn(requesterTel)
																	.setIndex(1000);
						                                      if (image != null && image.has("url")) {
							                                      contactData.setImageUrl(image.optString("url"));
							                                      // The image time is the server's mtime when it is
							                                      // positive, else the current time in seconds.
							                                      if (image.has("mtime") && image.optLong("mtime") > 0) {
								                                      contactData.setImageTime(image.optLong("mtime"));
							                                      }
							                                      else {
								                                      contactData.setImageTime(System.currentTimeMillis() / 1000);
							                                      }
						                                      }
						
						                                      MyKiGenericAPI.setPhoneBookContact(theDevice.getId(),
						                                                                         contactData.getContactID(),
						                                                                         contactData.toJSON(),
						                                                                         serverResponseJSON_2 -> {
							                                                                         // Clearing the flag before calling
							                                                                         // checkPrivilegeRequests lets that call move on to
							                                                                         // the next queued request instead of returning
							                                                                         // early.
							                                                                         isCheckPrivilegeRequestsRunning = false;
							                                                                         checkPrivilegeRequests();
							                                                                         Toast.makeText(getApplicationContext(), getString(R.string.label_Permissons_granted, requesterName), Toast.LENGTH_SHORT)
									                                                                         .show();
						                                                                         },
						                                                                         null);
					                                      }
					                                      else {
						                                      Toast.makeText(getApplicationContext(), getString(R.string.label_Permissons_granted, requesterName), Toast.LENGTH_SHORT)
								                                      .show();
					                                      }
					                                      // Runs after every successful allow response, in
					                                      // both branches. It acts on
					                                      // Utils.getCurrentDevice(), not on theDevice.
					                                      Utils.getCurrentDevice().addPrivilegedUser(1);
				                                      },
				                                      null);
			},
			() -> {
				Utils.logData("!!!DENYING ALL PERMISSIONS FOR DEVICE " + theDevice.getId());
				// An empty privileges object is sent, so no permission is granted to the
				// requester.
				MyKiGenericAPI.setPrivilegesForDevice(theDevice.getId(),
				                                      requesterWid,
				                                      new JSONObject(),
				                                      serverResponseJSON -> {
					                                      Toast.makeText(getApplicationContext(), R.string.label_Permissions_denied, Toast.LENGTH_SHORT)
					                                           .show();
					                                      isCheckPrivilegeRequestsRunning = false;
					                                      checkPrivilegeRequests();
				                                      },
				                                      null);
			},
			false);
	}

	/**
	 * Takes the first usable entry of privRequests, removes it from currentUserSettings, and shows
	 * its dialog, downloading the avatar first when there is one. It handles at most one request
	 * per call. The dialog callbacks call this method again for the following entry.
	 */
	private void checkPrivilegeRequests()
	{
		// Returns while a dialog or its server call is still pending.
		if (isCheckPrivilegeRequestsRunning) {return;}

		if (currentUserSettings == null || !currentUserSettings.has("privRequests")) {
			return;
		}

		JSONArray privRequests = currentUserSettings.optJSONArray("privRequests");
		if (privRequests == null) {
			return;
		}

		for (int i = 0; i < privRequests.length(); i++) {
			JSONObject res = privRequests.optJSONObject(i);
			if (res == null) {
				continue;
			}
			// Set as soon as a non-null entry is found, before the device check below.
			isCheckPrivilegeRequestsRunning = true;

			final JSONObject profileImageURIInSettings = res.optJSONObject("rImage");
			final String WIDWhichWantsAccessToDevice = res.optString("wid");
			final String requesterWidUsername = res.optString("rWid");
			final String requesterName = res.optString("rName");
			final String requesterTel = res.optString("rPhone");

			// The isDummy check below relies on getDevice giving a dummy device, not null, for a
			// wid this user doesn't have.
			GenericMyKiDevice theDevice = Utils.getDevice(WIDWhichWantsAccessToDevice);

			// Ensure we actually have this device
			if (!theDevice.isDummy()) {
				// First, delete it from the current settings, so we don't process it
				// the next time
				try {
					// Removing index i is only done because the method returns right after, so the
					// loop never goes on over the shifted array.
					currentUserSettings.optJSONArray("privRequests").remove(i);
				}
				catch (Exception e) {}

				// Find his profile image, if any

				if (profileImageURIInSettings != null && profileImageURIInSettings.has("url")) {
					// The query adds mtime, or the current seconds when mtime is absent, to the
					// URL. For example, ".../p.jpg" with mtime 1700 becomes ".../p.jpg?_=1700".
					String tmp = profileImageURIInSettings.optString("url") +
					             "?_=" +
					             res.optString("mtime", String.valueOf(System.currentTimeMillis() / 1000));
					Utils.logData("!!!Downloading image from " + tmp);
					// The file is named after the last path segment of the URL, so ".../img/p.jpg"
					// is saved as getFilesDir()/p.jpg, and a later download with the same name
					// replaces it.
					String targetPath = getFilesDir() + "/" + (new File(profileImageURIInSettings.optString("url"))).getName();
					MyVolley.downloadImage(tmp,
					                       targetPath,
					                       response -> {
						                       Bitmap requesterAvatar = BitmapFactory.decodeFile(response.getAbsolutePath());
						                       showPrivilegeRequestDialog(theDevice,
						                                                  requesterWidUsername,
						                                                  requesterName,
						                                                  requesterTel,
						                                                  profileImageURIInSettings,
						                                                  requesterAvatar);
					                       },
					                       error -> {
						                       // A failed download still shows the dialog, just
						                       // without an avatar.
						                       showPrivilegeRequestDialog(theDevice,
						                                                  requesterWidUsername,
						                                                  requesterName,
						                                                  requesterTel,
						                                                  profileImageURIInSettings,
						                                                  null);
					                       });
				}
				else {
					showPrivilegeRequestDialog(theDevice, requesterWidUsername, requesterName, requesterTel, profileImageURIInSettings, null);
				}
				// Stops after the first device this user has, so only one dialog is ever opened
				// per call.
				return;
			}
		}
	}

	/**
	 * Linear scan that returns true as soon as any stored location is within 30 of the given one,
	 * as measured by Utils.distanceBetween.
	 */
	private boolean aReallyCloseByLocationAlreadyExists(List<LatLng> locations, LatLng location) {
		for (LatLng iterLoc : locations) {
			if (Utils.distanceBetween(iterLoc.latitude, iterLoc.longitude, location.latitude, location.longitude) <= 30) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears the map and draws each enabled safe zone of the current device in its own colour.
	 * transparency is the fill alpha (0-255), and the stroke uses twice that, capped at 255. For
	 * example, 100 gives a stroke of 200, and 150 gives 300, which is capped to 255.
	 */
	private void drawSafeZoneCircles(boolean moveCamera, int transparency) {
		int transparencyFill = transparency;
		int transparencyStroke = transparencyFill * 2;

		if (transparencyStroke > 255) {transparencyStroke = 255;}

		// Clearing first removes any history or location markers, so only safe zones remain.
		daMap.clear();
		int i = 0;

		LatLngBounds.Builder builder = LatLngBounds.builder();
		LatLng centerCircleOnPosition;
		Circle c;
		for (SafeZone iterSafeZone : Utils.getCurrentDevice().getEditableSafeZones()) {
			if (!iterSafeZone.isEnabled()) {
				continue;
			}

			centerCircleOnPosition = new LatLng(iterSafeZone.getLat(), iterSafeZone.getLon());
			builder.include(centerCircleOnPosition);

			// The pre-increment gives each circle a rising zIndex, so later zones draw on top. It
			// also leaves i equal to the number of zones drawn, which the camera step below uses.
			c = daMap.addCircle(new CircleOptions().radius(iterSafeZone.getRadius())
			                                       .center(centerCircleOnPosition)
			                                       .fillColor(ColorUtils.setAlphaComponent(Color.parseColor(iterSafeZone.getColour()),
			                                                                               transparencyFill))
			                                       .strokeColor(ColorUtils.setAlphaComponent(Color.parseColor(iterSafeZone.getColour()),
			                                                                                 transparencyStroke))
			                                       .strokeWidth(2)
			                                       .clickable(true)
			                                       .zIndex(++i));
			// The zone id is stored as the tag; the click listener casts it back to Integer.
			c.setTag(iterSafeZone.getId());
			// Keeps the circle of the zone being edited so it can be reached after a redraw.
			if (currentlyEditedSafeZone != null && currentlyEditedSafeZone.getId() == iterSafeZone.getId()) {
				safeZoneCircle = c;
			}
			// The map holds one click listener, so setting it on each pass just replaces the last
			// one. It is only set when at least one enabled zone exists.
			daMap.setOnCircleClickListener((theCircle) -> {
				if (currentNavigationItem == Constants.homePages.HOME && topButtonsAdapter.getSelectedType() == Constants.topButtonTypes.SAFE_ZONES && theCircle.getTag() != null) {
					int safeZoneID = (Integer) theCircle.getTag();
					editThisSafeZone(safeZoneID);
				}
			});
		}
		// With several zones, the camera fits all centres with 100 px padding; with one zone, it
		// centres on it at zoom 17. A failed camera move is ignored and the circles stay drawn.
		if (moveCamera && i > 0) {
			try {
				daMap.moveCamera(i > 1 ? CameraUpdateFactory.newLatLngBounds(builder.build(), 100) :
				                 CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(builder.build().getCenter())
				                                                                                   .zoom(17)
				                                                                                   .tilt(0)
				                                                                                   .build()));
			}
			catch (Exception ex) {}
		}
	}

	/**
	 * Resetting the marker reference along with clearing the map means the next current location
	 * draw starts from no marker.
	 */
	private void clearLastCurrentLocationInfo() {
		lastCurrentLocationMarker = null;
		daMap.clear();
	}

	/**
	 * Tag set on each history marker so the marker's history index can be read back later.
	 */
	private static class MarkerInformation
	{
		private int historyIndex;

		public int getHistoryIndex() {
			return historyIndex;
		}

		public MarkerInformation setHistoryIndex(int p) {
			historyIndex = p;
			return this;
		}
	}

	/**
	 * Button 1's visibility stands for the whole speed group, so one click shows or hides all
	 * three.
	 */
	public void showHistoryAnimationSpeedButtons(View view) {
		if (bHistorySpeed1.getVisibility() != View.VISIBLE) {
			showHistorySpeedButtons();
		}
		else {
			hideHistorySpeedButtons();
		}
	}

	/**
	 * First replay after entering the history tab; it keeps the current animationFramePause. At
	 * the end it fills the bottom sheet from the last marker, opens its info window, and shows
	 * only the last accuracy circle.
	 */
	private void startInitialLocationHistoryAnimation() {
		if (topButtonsAdapter.getSelectedType() != Constants.topButtonTypes.HISTORY) {
			Utils.logData("It seems we navigated out of history tab. Not animating location history.");
			return;
		}

		historyAnimationCancelled = false;

		animateLocationHistory(() -> {
			Utils.logData("History animation ended. Circles: " + historyCircles.size());
			if (lastLocationHistoryMarker != null) {
				updateBottomSheetTextFromMarker(lastLocationHistoryMarker);

				lastLocationHistoryMarker.showInfoWindow();

				// Only the final step's circle is made visible; the earlier ones stay hidden.
				if (historyCircles.size() > 0 && historyCircles.get(historyCircles.size() - 1) != null) {
					historyCircles.get(historyCircles.size() - 1).setVisible(true);
				}
			}
		});
	}

	/**
	 * Maps the clicked button's tag to a frame delay: "3" to 250 ms, "2" to 500 ms, and "1" or
	 * anything else to 1000 ms. The tag must be a non-null String, or the cast or the switch
	 * throws.
	 */
	public void startLocationHistoryAnimation(View theClickedAnimationSpeedButton) {
		if (theClickedAnimationSpeedButton == null) {
			return;
		}

		int myFramePause;
		switch ((String) theClickedAnimationSpeedButton.getTag()) {
			case "3":
				myFramePause = 250;
				break;
			case "2":
				myFramePause = 500;
				break;
			case "1":
				myFramePause = 1000;
				break;
			default:
				myFramePause = 1000;
		}
		markMapButtonAsSelected((ImageView) theClickedAnimationSpeedButton, true);

		// Start the animation with this speed
		startLocationHistoryAnimation(myFramePause);

		hideHistorySpeedButtons();
	}

	/**
	 * Sets the speed and resumes from currentLocationHistoryPosition. The map is only cleared when
	 * starting from the beginning, so resuming after a pause keeps the markers already drawn.
	 */
	public void startLocationHistoryAnimation(int p_framePause) {
		animationFramePause = p_framePause;
		historyAnimationPaused = false;

		findViewById(R.id.mapButtonHistory_replay).setVisibility(View.GONE);
		findViewById(R.id.mapButtonHistory_pause).setVisibility(View.VISIBLE);

		if (currentLocationHistoryPosition <= 0) {
			daMap.clear();
		}

		// After a full replay the state is reset, so the next start begins at index 0.
		animateLocationHistory(() -> {
			if (lastLocationHistoryMarker != null) {
				lastLocationHistoryMarker.showInfoWindow();
			}

			resetLocationHistoryAnimation();
		});
	}

	/**
	 * Only sets the flag. The pending animateLocationHistory step sees it, returns without
	 * advancing or scheduling the next step, and so stops the chain.
	 */
	public void pauseLocationHistoryAnimation(View view) {
		historyAnimationPaused = true;

		findViewById(R.id.mapButtonHistory_pause).setVisibility(View.GONE);
		findViewById(R.id.mapButtonHistory_replay).setVisibility(View.VISIBLE);

		markMapButtonAsSelected(bHistorySpeed1, false);
		markMapButtonAsSelected(bHistorySpeed2, false);
		markMapButtonAsSelected(bHistorySpeed3, false);
	}

	/**
	 * Puts the replay back to its start: index 0, frame pause 1 (no per-step info windows), no
	 * flags, and no stored circles.
	 */
	private void resetLocationHistoryAnimation() {
		findViewById(R.id.mapButtonHistory_pause).setVisibility(View.GONE);
		findViewById(R.id.mapButtonHistory_replay).setVisibility(View.VISIBLE);

		markMapButtonAsSelected(bHistorySpeed1, false);
		markMapButtonAsSelected(bHistorySpeed2, false);
		markMapButtonAsSelected(bHistorySpeed3, false);

		historyAnimationCancelled = false;
		historyAnimationPaused = false;
		currentLocationHistoryPosition = 0;
		animationFramePause = 1;
		historyCircles.clear();
	}

	/**
	 * Closes the calendar first so it and the speed buttons aren't open together; tapping the
	 * background hides the buttons again.
	 */
	private void showHistorySpeedButtons() {
		if (rCalendarHolder.getVisibility() == View.VISIBLE) {
			toggleCalendar(null);
		}

		Utils.showElementWithAnimation(bHistorySpeed1, R.anim.fade_in, true);
		Utils.showElementWithAnimation(bHistorySpeed2, R.anim.fade_in, true);
		Utils.showElementWithAnimation(bHistorySpeed3, R.anim.fade_in, true);

		Utils.showElementWithAnimation(findViewById(R.id.historyButtonsBackground), R.anim.fade_in, true);
		findViewById(R.id.historyButtonsBackground).setOnClickListener((view) -> {
			hideHistorySpeedButtons();
		});
	}

	private void hideHistorySpeedButtons() {
		Utils.hideElementWithAnimation(bHistorySpeed1, R.anim.fade_out);
		Utils.hideElementWithAnimation(bHistorySpeed2, R.anim.fade_out);
		Utils.hideElementWithAnimation(bHistorySpeed3, R.anim.fade_out);

		Utils.hideElementWithAnimation(findViewById(R.id.historyButtonsBackground), R.anim.fade_out);
	}

	/**
	 * Draws one history step per call and then calls itself, either after animationFramePause ms
	 * through mHandler or at once. It ends when the index runs past the data, and then runs
	 * animationEndedAction. It stops quietly on pause, and on cancel or a tab change it resets
	 * without running the action.
	 */
	private void animateLocationHistory(Runnable animationEndedAction) {
		if (currentLocationHistoryPosition == -1) {
			if (animationEndedAction != null) {
				animationEndedAction.run();
			}
			return;
		}

		// A cancel or a tab change resets all replay state and skips animationEndedAction.
		if (historyAnimationCancelled || topButtonsAdapter.getSelectedType() != Constants.topButtonTypes.HISTORY) {
			Utils.logData("Location history animation CANCELLED!!!");
			resetLocationHistoryAnimation();
			return;
		}

		// optJSONObject gives null past the end of the array, which sends control to the
		// end-of-replay branch below.
		JSONObject locationHistoryItem = locationHistory.optJSONObject(currentLocationHistoryPosition);

		if (locationHistoryItem != null && locationHistoryItem.has("lat") && locationHistoryItem.has("lon")) {
			// Returns before advancing the index, so a resume redraws this same step.
			if (historyAnimationPaused) {
				// The animation is paused
				return;
			}
			LatLng historyPosition = new LatLng(locationHistoryItem.optDouble("lat"), locationHistoryItem.optDouble("lon"));
			Calendar tempHistoryCal = Calendar.getInstance();
			tempHistoryCal.setTimeInMillis(locationHistoryItem.optLong("time") * 1000);

			// Add a circle and a marker on that place
			int cColor = getResources().getColor(R.color.transparent);
			// GPS points get the green circle and WIFI points the blue one; every other type gets
			// a transparent circle.
			if ("GPS".equalsIgnoreCase(locationHistoryItem.optString("type"))) {
				cColor = greenTransparentColour;
			}
			else if ("WIFI".equalsIgnoreCase(locationHistoryItem.optString("type"))) {
				cColor = blueTransparentColour;
			}

			MarkerOptions lhMarker = createHistoryMarker(locationHistoryItem.optString("type"));
			lhMarker.position(historyPosition);
			lhMarker.anchor(0.5f, 1);

			lastLocationHistoryMarker = daMap.addMarker(lhMarker);
			if (lastLocationHistoryMarker != null) {
				lastLocationHistoryMarker.setTag(new MarkerInformation().setHistoryIndex(currentLocationHistoryPosition));
			}

			Circle c = daMap.addCircle(new CircleOptions().center(historyPosition)
			                                              .fillColor(cColor)
			                                              .strokeColor(cColor)
			                                              .strokeWidth(1)
			                                              .radius(locationHistoryItem.optDouble("acc", 0)));
			// Circles are added hidden; startInitialLocationHistoryAnimation later shows only the
			// last one.
			c.setVisible(false);
			historyCircles.add(c);

			// For example, type "GPS" at 14:05 with no speed in a non-debug build gives the title
			// "GPS, 14:05". Debug builds add seconds to the time and add the accuracy in metres.
			String snippet = Utils.formatDate(locationHistoryItem.optLong("time") * 1000, "HH:mm" + (isDebuggable ? ":ss" : ""));
			snippet = locationHistoryItem.optString("type") +
			          ", " +
			          snippet +
			          (locationHistoryItem.has("speed") ?
			           " — " + String.format(Locale.ENGLISH, getString(R.string.label_f_km_h), locationHistoryItem.optDouble("speed")) :
			           "") +
			          (isDebuggable ?
			           (String.format(Locale.ENGLISH, " — %.01f" + getString(R.string.label_meters_short), locationHistoryItem.optDouble("acc"))) :
			           "");
			lastLocationHistoryMarker.setTitle(snippet);
			// Markers are drawn at 0.75 alpha at night unless the satellite view is on.
			lastLocationHistoryMarker.setAlpha((isNight && !mapHasSatelliteView) ? .75f : 1f);

			currentLocationHistoryPosition += 1;
			// At the value 1 that reset sets, info windows are not opened step by step; any chosen
			// speed opens one per step.
			if (animationFramePause != 1) {
				lastLocationHistoryMarker.showInfoWindow();
			}

			// A pause of 0 or less draws the next step right away within the same call.
			if (animationFramePause > 0) {
				mHandler.postDelayed(() -> animateLocationHistory(animationEndedAction), animationFramePause);
			}
			else {
				animateLocationHistory(animationEndedAction);
			}
		}
		else if (!historyAnimationPaused) {
			// The end of the data resets the index to 0 so the next start replays from the
			// beginning. A paused replay that has reached the end does nothing.
			currentLocationHistoryPosition = 0;

			if (animationEndedAction != null) {
				animationEndedAction.run();
			}

			Utils.logData("History animation ends here");
		}
	}

	/**
	 * Thins out a location list by comparing each record with the one before it in the input, not
	 * with the last record kept. The first and last records are always kept. A GPS record is kept
	 * when its latitude or longitude moved more than 0.0005 degrees, and a GPRS record when it
	 * moved more than 0.005 degrees; any other type is dropped. For example, GPS latitudes 42.0000
	 * then 42.0003 with the same longitude differ by only 0.0003, so the second record is skipped.
	 */
	private JSONArray filterCloseLocations(JSONArray array) {
		final double minPossibleDistanceDegrees = 0.0005;
		final double minGprsPossibleDistanceDegrees = 0.005;

		int addedLocationsCount = 0;
		int skippedLocationsCount = 0;

		JSONArray filteredLocations = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			if (filteredLocations.length() == 0 || i == array.length() - 1) {
				// If the array is empty, just add the first location
				// Add also the last location
				filteredLocations.put(array.optJSONObject(i));
				continue;
			}

			JSONObject currentLocation = array.optJSONObject(i);
			JSONObject prevLocation = array.optJSONObject(i - 1);

			// If we can't find either the current one or the previous one, skip the iteration
			if (currentLocation == null || prevLocation == null) {
				continue;
			}

			// Skip records that are too close to the previous one
			float latDiff = (float) Math.abs(currentLocation.optDouble("lat") - prevLocation.optDouble("lat"));
			float lonDiff = (float) Math.abs(currentLocation.optDouble("lon") - prevLocation.optDouble("lon"));

			if ((latDiff > minPossibleDistanceDegrees || lonDiff > minPossibleDistanceDegrees) && currentLocation.optString("type")
			                                                                                                    .equalsIgnoreCase("GPS")) {
				filteredLocations.put(currentLocation);
				addedLocationsCount++;
			}
			else if ((latDiff > minGprsPossibleDistanceDegrees || lonDiff > minGprsPossibleDistanceDegrees) && currentLocation.optString(
					"type").equalsIgnoreCase("GPRS")) {
				filteredLocations.put(currentLocation);
				addedLocationsCount++;
			}
			else {
				// This record will be skipped
				skippedLocationsCount++;
			}
		}

		// The added count leaves out the first and last records, which are kept without being
		// counted.
		Utils.logData("Locations filter: added " + addedLocationsCount + ", skipped " + skippedLocationsCount);

		return filteredLocations;
	}

	/**
	 * Slides in the button group for the selected top tab and slides out the others; any other tab
	 * hides all four. The map-type button is hidden when Utils.isHuawei() is true.
	 * checkMapSettings runs last.
	 */
	private void showAppropriateMapButtons() {
		switch (topButtonsAdapter.getSelectedType()) {
			case LOCATION:
				Utils.hideElementWithAnimation(mapButtonsHistory, R.anim.slide_out_to_right);
				Utils.hideElementWithAnimation(mapButtonsSafeZones, R.anim.slide_out_to_right);
				Utils.hideElementWithAnimation(mapButtonsSeeAll, R.anim.slide_out_to_right);
				Utils.showElementWithAnimation(mapButtonsLocation, R.anim.slide_in_from_right, true);
				break;
			case HISTORY:
				Utils.hideElementWithAnimation(mapButtonsLocation, R.anim.slide_out_to_right);
				Utils.hideElementWithAnimation(mapButtonsSafeZones, R.anim.slide_out_to_right);
				Utils.hideElementWithAnimation(mapButtonsSeeAll, R.anim.slide_out_to_right);
				Utils.showElementWithAnimation(mapButtonsHistory, R.anim.slide_in_from_right, true);
				break;
			case SAFE_ZONES:
				Utils.hideElementWithAnimation(mapButtonsLocation, R.anim.slide_out_to_right);
				Utils.hideElementWithAnimation(mapButtonsHistory, R.anim.slide_out_to_right);
				Utils.hideElementWithAnimation(mapButtonsSeeAll, R.anim.slide_out_to_right);
				Utils.showElementWithAnimation(mapButtonsSafeZones, R.anim.slide_in_from_right, true);
				break;
			case ALL_DEVICES:
				Utils.hideElementWithAnimation(mapButtonsLocation, R.anim.slide_out_to_right);
				Utils.hideElementWithAnimation(mapButtonsHistory, R.anim.slide_out_to_right);
				Utils.hideElementWithAnimation(mapButtonsSafeZones, R.anim.slide_out_to_right);
				Utils.showElementWithAnimation(mapButtonsSeeAll, R.anim.slide_in_from_right, true);
				break;
			default:
				Utils.hideElementWithAnimation(mapButtonsHistory, R.anim.slide_out_to_right);
				Utils.hideElementWithAnimation(mapButtonsSafeZones, R.anim.slide_out_to_right);
				Utils.hideElementWithAnimation(mapButtonsLocation, R.anim.slide_out_to_right);
				Utils.hideElementWithAnimation(mapButtonsSeeAll, R.anim.slide_out_to_right);
				break;
		}

		if (Utils.isHuawei()) {
			findViewById(R.id.mapButtonLocation_mapType).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.mapButtonLocation_mapType).setVisibility(View.VISIBLE);
		}

		checkMapSettings();
	}
}
