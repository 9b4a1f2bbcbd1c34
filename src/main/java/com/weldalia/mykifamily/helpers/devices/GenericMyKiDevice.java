/*
 * Models one tracked device as two JSON objects: settings for persistent configuration and status
 * for live readings. Alongside them it keeps an in-memory phone book, favourite slots, safe zones,
 * event dates and child fitness figures. chooseDeviceByType picks a subclass from the device code,
 * falling back to a TAC lookup in the bundled device_config.json asset when the status is empty.
 * The constructor loads that config and passes the settings to setSettings, which normalises safe
 * zones, derives DND, child and goal values, and copies the per-model capability flags. Most
 * getters read settings or status with defaults, and setters change only the local objects.
 * Removal, chat, audio saving and the update check go through the API helper or MyVolley and
 * answer through Runnables, Response listeners or the registered event listeners.
 */
package com.weldalia.mykifamily.helpers.devices;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.weldalia.mykifamily.Preferences;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.device.AudioSettingsActivity;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.helpers.MyKiGenericAlarm;
import com.weldalia.mykifamily.helpers.MyKiGenericChatMessage;
import com.weldalia.mykifamily.helpers.MyKiGenericContact;
import com.weldalia.mykifamily.helpers.MyKiGenericDeviceEventListener;
import com.weldalia.mykifamily.helpers.SafeZone;
import com.weldalia.mykifamily.utils.Utils;
import com.weldalia.mykifamily.volley.MyVolley;
import com.android.volley.Request;
import com.android.volley.Response;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.threeten.bp.LocalDate;

/**
 * Serves as the fallback type for unrecognised device codes and as the dummy placeholder built by
 * the no-argument constructor; chooseDeviceByType returns one of four subclasses for the codes it
 * knows. Capability flags start from the field defaults declared below and are replaced from the
 * per-model device config each time setSettings runs.
 */
public class GenericMyKiDevice {

		/**
		 * Event type codes. The getEventType* methods near the end of the class return the same
		 * literals for the subset they cover, so a change here has to be mirrored there.
		 */
		public static final String EVENT_TYPE_CHAT             = "chat";
		public static final String EVENT_TYPE_CALL             = "call";
		public static final String EVENT_TYPE_REJECTED_SMS    = "uSMS";
		public static final String EVENT_TYPE_REJECTED_CALL   = "uCall";
		public static final String EVENT_TYPE_SOS              = "sos";
		public static final String EVENT_TYPE_BATTERY_STATUS   = "bat";
		public static final String EVENT_TYPE_SAFE_ZONE_MOVEMENT = "sz";
		public static final String EVENT_TYPE_LOCATION         = "loc";
		public static final String EVENT_TYPE_WRIST            = "wrist";
		public static final String EVENT_TYPE_PEDOMETER        = "pedo";
		public static final String EVENT_TYPE_REBOOT        = "reboot";

		/**
		 * Call direction codes, split into cellular and VoIP pairs, plus a no-op value.
		 */
		public static final String CALL_TYPE_VOICE_IN  = "cellIn";
		public static final String CALL_TYPE_VOICE_OUT = "cellOut";
		public static final String CALL_TYPE_VIDEO_IN  = "voipIn";
		public static final String CALL_TYPE_VIDEO_OUT = "voipOut";
		public static final String CALL_TYPE_NOOP      = "noop";

		/**
		 * Delivery report states for chat messages. sendChatMessage treats only MSG_DLR_RECEIVED
		 * as a successful send; every other dlr value reaching it goes to listeners as a failure
		 * reason.
		 */
		public static final String MSG_DLR_SENT      = "send";
		public static final String MSG_DLR_SENDING   = "sending";
		public static final String MSG_DLR_DELIVERED = "delivered";
		public static final String MSG_DLR_SEEN      = "seen";
		public static final String MSG_DLR_FAILED    = "failed";
		public static final String MSG_DLR_RECEIVED  = "received";

		/**
		 * Message kinds switched on by generateMessage; any value not matched there, including
		 * MSG_TYPE_TEXT, produces an outgoing text message.
		 */
		public static final String MSG_TYPE_TEXT  = "text";
		public static final String MSG_TYPE_PHOTO = "pic";
		public static final String MSG_TYPE_AUDIO = "audio";
		public static final String MSG_TYPE_EMOTE = "emoji";

		/**
		 * Device command strings, which are compared by exact spelling including case. The public
		 * getDevCmd* methods at the end return identical literals, so both places must change
		 * together.
		 */
		private static final String DEV_CMD_PLAY_SOUND         = "plaYsound";
		private static final String DEV_CMD_STOP_PLAYING_SOUND = "stopPlayingSound";
		private static final String DEV_CMD_REBOOT             = "rebOot";
		private static final String DEV_CMD_SHUT_DOWN          = "shuTdown";
		private static final String DEV_CMD_UNLOCK_DEVICE      = "unlocKdevice";
		private static final String DEV_CMD_LOCK_DEVICE        = "locKdevice";
		private static final String DEV_CMD_RESET_SETTINGS     = "factorYreset";
		private static final String DEV_CMD_START_LIVE_MODE    = "liveLocation";
		private static final String DEV_CMD_STOP_LIVE_MODE     = "stopLiveLocation";

		/**
		 * Observers notified by sendChatMessage; addDeviceEventListener keeps each listener at
		 * most once.
		 */
		private final List<MyKiGenericDeviceEventListener> myKiGenericDeviceEventListeners =
				new ArrayList<>();

		/**
		 * Selectable speed limits, shown as km/h labels by getSpeedLimitValues.
		 * getSelectedSpeedLimitIndex maps the speed-limit safe zone's speed to a position in this
		 * array.
		 */
		private static final int[] speedLimitValues = new int[]{10, 50, 70, 90, 100, 120};


		/**
		 * DND window kept as HHMM integers, for example 2200 for 22:00 and 700 for 07:00.
		 * dnd_today runs from Monday 0 to Sunday 6, and dnd_now uses the same HHMM form. Only
		 * initDnD writes these fields; isDndOn recomputes everything from the settings and does
		 * not read them.
		 */
		int dnd_hourStart = 2200, dnd_hourEnd = 700, dnd_today, dnd_now;
		/**
		 * One character per weekday, starting on Monday, where '1' means enabled.
		 */
		char[] dnd_daysEnabled = new char[]{'1', '1', '1', '1', '1', '1', '1'};
		boolean dnd_silentRing = true, dnd_rejectCalls = false, dnd_enabled = false;
		/**
		 * Cache of per-day event types. hasEventsOnDate fills it from Preferences whenever it is
		 * found empty.
		 */
		private JSONObject eventDateList = new JSONObject();

		/**
		 * Favourite slots keyed by position. Both constructors seed slots 1 and 2 with null so the
		 * keys exist before any contact is assigned.
		 */
		private final Map<Integer, MyKiGenericContact> favouriteContacts = new HashMap<>();

		/**
		 * Multiplier applied to the height-based stride in stepsToDistance and
		 * stepsToActiveCalories.
		 */
		public static final double METRIC_WALKING_FACTOR = 0.708;
		/**
		 * Language index getLanguage returns when settings has no lang key.
		 */
		public static final int DEFAULT_LANGUAGE_INDEX = 1;


		//Static method to create the proper mobile device depending on the deviceCode
		public static GenericMyKiDevice chooseDeviceByType (String deviceID, JSONObject status){

			// An empty status yields an empty code here, which the TAC lookup below replaces. A
			// status that has other keys but no deviceCode keeps the empty code and falls through
			// to the default branch.
			String t = status.optString("deviceCode","");
			//No status available, determine the device code from the TAC of the device ID
			if(status.length() == 0){
				// A throwaway instance is built only to load tacList from the device config; its
				// dummy id and name are discarded. An eight-digit prefix absent from tacList gives
				// MK000, which matches no case below and so yields the generic class.
				t = new GenericMyKiDevice().getDeviceCodeByTAC (deviceID);
			}

			GenericMyKiDevice mobileDevice;


			// Codes not listed here, including the fallback MK000, create the generic class. Its
			// capability flags then come from the device config entry for the deviceCode found in
			// its settings.
			switch (t) {
				case "MKW01":
					mobileDevice = new MyKiWatchDevice(deviceID, status);
					break;
				case "MKW02":
					mobileDevice = new MyKi4LiteDevice(deviceID, status);
					break;
				case "MKT01":
					mobileDevice = new MyKiTouchDevice(deviceID, status);
					break;
				case "MKZEE":
					mobileDevice = new MyKiCwaDevice(deviceID, status);
					break;

				default:
					mobileDevice = new GenericMyKiDevice(deviceID, status);
					break;

			}

			// Applied after construction, so the constructed class's settingNames mapping decides
			// which settings key receives the name.
			if(status.has("name")) {
					mobileDevice.setName(status.optString("name"));
			}

			Utils.logData("Device chosen for ("+deviceID+") "+t +": "+ mobileDevice.getClass().getName());
			return mobileDevice;
		}

	/**
	 * Default Constructor for a dummy device.
	 */
	public GenericMyKiDevice (){
		super();

		// Loads the config before the id and name are set. No settingNames are loaded on this
		// path, so setName writes the plain name key.
		initDeviceConfig();

		this.setId("DUMMY");
		this.setName("DUMMY");


		// Slots 1 and 2 exist with null values, so getFavouriteContact returns null, or a dummy
		// when asked, until a favourite is set.
		this.favouriteContacts.put(1, null);
		this.favouriteContacts.put(2, null);
	}

	public GenericMyKiDevice (String deviceID, JSONObject status){
		super();

		// An empty or missing deviceCode is stored as MJUNR by setDeviceCode. This write lands in
		// the initial settings object, which setSettings below replaces with the incoming object.
		this.setDeviceCode(status.optString("deviceCode"));

		initDeviceConfig();

		this.setId(deviceID);

		// Takes the image from the top level of status; setSettings may override it with an image
		// key found inside the settings.
		this.setImage(status.optString("image"));

		JSONObject tmpSettings = status.optJSONObject("settings");

		// Chooses which object becomes the settings. A nested settings object always wins. Without
		// one, a status carrying deviceCode is itself used as the settings, while a status with
		// neither leaves status null, so setSettings is skipped and the defaults remain.
		if(tmpSettings != null || !status.has("deviceCode")){
			status = tmpSettings;
		}

		if(status != null){

			this.setSettings(status);

		}


		this.favouriteContacts.put(1, null);
		this.favouriteContacts.put(2, null);

	}

	/**
	 * Loads the bundled device_config.json asset and its tacList. On any failure the error is
	 * logged and the earlier values stay; on first use these are the empty objects from the field
	 * initialisers. A config without tacList sets tacList to null, which getTacByDeviceType
	 * answers by reloading.
	 */
	protected void initDeviceConfig(){
			try {
				mDeviceConfig = new JSONObject(Utils.readJsonFromAssetFile("json/device_config.json"));
				tacList = mDeviceConfig.optJSONObject("tacList");
			}
			catch (Exception _p_e){
				Utils.logData("!!!Failed to initDeviceConfig(): "+ _p_e.getMessage() +" !!!");
				_p_e.printStackTrace();
			}
	}

	/**
	 * Main status of the object initializing the settings
	 */
	private JSONObject settings = new JSONObject();
	/**
	 * Cached view of settings.safeZones, refreshed by getSafeZones and replaced by setSafeZones.
	 */
	private  JSONObject safeZones = new JSONObject();
	/**
	 * Kept outside settings; setApproveList turns null into an empty object.
	 */
	private  JSONObject approveList = new JSONObject();
	/**
	 * Recreates an empty object if the field is null, so callers can chain put and opt calls
	 * without a null check.
	 */
	public JSONObject getSettings(){//returned the settings

		if (settings == null){
			settings = new JSONObject();
		}
		return settings;
	}

	/**
	 * Whole parsed device config; setSettings reads the per-model block from it, keyed by device
	 * code.
	 */
	private JSONObject mDeviceConfig = new JSONObject();
	//get every single setting from settings according to the corresponding model
	public void setSettings(JSONObject settings){

		// The passed object is kept by reference, so later setters on this device write into the
		// caller's JSON as well.
		this.settings = settings;

		// Keeps the current image when the new settings has no image key.
		setImage(settings.optString("image", getImage()));

		JSONObject mSafeZones = getSettings().optJSONObject("safeZones");  // get safezones from settings

		try{
			if(mSafeZones != null){

				for(Iterator<String> iter = mSafeZones.keys(); iter.hasNext(); ) {
					String sz = iter.next();
					// Each stored zone is rebuilt through SafeZone with its id taken from the map
					// key, so a zone under key "3" carries id 3. A key that is not a number
					// throws; the catch below then skips the remaining zones and the write-back.
					mSafeZones.put(sz, new SafeZone(mSafeZones.optJSONObject(sz)).setId(Integer.parseInt(sz)).toJSONObject());
				}

			}

			// Stores the normalised zones back. When settings had no safeZones this puts null,
			// which org.json treats as removing the key.
			getSettings().put("safeZones", mSafeZones);

		}

		catch (Exception e){
			e.printStackTrace();
		}

		//Gets and sets the time for DND
		JSONObject dnd = settings.optJSONObject("dndTime");

		// initDnD copies values only when dndTime exists and is enabled, but it always refreshes
		// dnd_today and dnd_now.
		initDnD(dnd);

		//The rest of the parameters of the child in settings
		setChildIsMale(settings.optInt("gender", 0) == 0);//taking the gender from settings, 0 for male by default
		// Order matters here. setChildIsMale above fixes heightToStepLength before setChildHeight
		// computes oneStepLength, and setGoalDistance below needs oneStepLength to derive goal
		// steps and calories. A missing height or weight keeps the current value.
		setChildHeight(settings.optInt("height", childHeight));
		setChildWeight(settings.optInt("weight", childWeight));
		// A missing birth key keeps the current birthDay, initially 01.01.2019, and still
		// recomputes the age from it.
		setBirthDay(settings.optString("birth", birthDay));
		// Recomputes goal steps and calories as well. With height 120 cm, male and distance_goal
		// 2000, the stride is about 0.3526 m, which gives 5672 steps and 199 calories.
		setGoalDistance(settings.optInt("distance_goal"));
		// time_goal is multiplied by 60, so a stored 30 becomes 1800.
		setGoalActiveTime(settings.optInt("time_goal") * 60);

		logChildMetrics();

		if (mDeviceConfig!=null) {
			
			// The per-model block is chosen by the deviceCode inside the new settings, defaulting
			// to M4GKV when that key is absent. Each read below falls back to the field's current
			// value, so a key missing from the block leaves the declared default, or a value from
			// an earlier call, in place.
			JSONObject deviceSettings = mDeviceConfig.optJSONObject(settings.optString("deviceCode", "M4GKV"));
			
			if(deviceSettings!=null) {

				sosNumbersComeFromGroup             = deviceSettings.optString("sosNumbersComeFromGroup",   sosNumbersComeFromGroup);
				maxSosNumbers                       = deviceSettings.optInt("maxSosNumbers",                maxSosNumbers);
				alarmLimit                          = deviceSettings.optInt("alarmLimit",                   alarmLimit);

				textMessageMaxLength                = deviceSettings.optInt("textMessageMaxLength",         textMessageMaxLength);

				//audio settings
				vibrateAudioProfile                 = deviceSettings.optInt("muteAudioProfile",             vibrateAudioProfile);
				unMuteAudioProfile                  = deviceSettings.optInt("unMuteAudioProfile",           unMuteAudioProfile);
				silentAudioProfile                  = deviceSettings.optInt("silentAudioProfile",           silentAudioProfile);
				maxAudioVolume                      = deviceSettings.optInt("maxAudioVolume",               maxAudioVolume);

				appDefinesContactGroup              = deviceSettings.optBoolean("appDefinesContactGroup",   appDefinesContactGroup);
				canBeLocked                         = deviceSettings.optBoolean("canBeLocked",              canBeLocked);
				canBeShared                         = deviceSettings.optBoolean("canBeShared",              canBeShared);
				canReceiveEmoji                     = deviceSettings.optBoolean("canReceiveEmoji",          canReceiveEmoji);
				canReceiveImages                    = deviceSettings.optBoolean("canReceiveImages",         canReceiveImages);
				canCallWithVideo                    = deviceSettings.optBoolean("canCallWithVideo",         canCallWithVideo);
				canStopFindMeFunction               = deviceSettings.optBoolean("canStopFindMeFunction",    canStopFindMeFunction);

				extendedDND                         = deviceSettings.optBoolean("extendedDND",              extendedDND);
				dndNoWeekends                       = deviceSettings.optBoolean("dndNoWeekends",            dndNoWeekends);
				hasProximitySensor                  = deviceSettings.optBoolean("hasProximitySensor",       hasProximitySensor);
				// The config key read for this flag is messageSeenWhenDelivered.
				messageCanBeSeen                    = deviceSettings.optBoolean("messageSeenWhenDelivered", messageCanBeSeen);
				sendImeiOnRegister                  = deviceSettings.optBoolean("sendImeiOnRegister",       sendImeiOnRegister);

				supportsAudioSettings               = deviceSettings.optBoolean("supportsAudioSettings",            supportsAudioSettings);
				supportsAudioSettingsAlarms         = deviceSettings.optBoolean("supportsAudioSettingsAlarms",      supportsAudioSettingsAlarms);
				supportsAudioSettingsChat           = deviceSettings.optBoolean("supportsAudioSettingsChat",        supportsAudioSettingsChat);
				supportsAudioSettingsChangeRingtone = deviceSettings.optBoolean("supportsAudioSettingsChangeRingtone", supportsAudioSettingsChangeRingtone);
				supportsAudioSettingsChangeVibration= deviceSettings.optBoolean("supportsAudioSettingsChangeVibration", supportsAudioSettingsChangeVibration);
				supportsAutoPowerOff                = deviceSettings.optBoolean("supportsAutoPowerOff",             supportsAutoPowerOff);
				supportsAutoPowerOffAndOn           = deviceSettings.optBoolean("supportsAutoPowerOffAndOn",        supportsAutoPowerOffAndOn);
				supportsAutoReboot                  = deviceSettings.optBoolean("supportsAutoReboot",               supportsAutoReboot);
				supportsContactPhotos               = deviceSettings.optBoolean("supportsContactPhotos",            supportsContactPhotos);
				supportsDisplaySettings             = deviceSettings.optBoolean("supportsDisplaySettings",          supportsDisplaySettings);
				supportsFaceChange                  = deviceSettings.optBoolean("supportsFaceChange",               supportsFaceChange);
				supportsFavourites                  = deviceSettings.optBoolean("supportsFavourites",               supportsFavourites);
				supportsFitnessActiveTime           = deviceSettings.optBoolean("supportsFitnessActiveTime",        supportsFitnessActiveTime);
				supportsLocationLiveMode            = deviceSettings.optBoolean("supportsLocationLiveMode",         supportsLocationLiveMode);
				supportsLockScreen                  = deviceSettings.optBoolean("supportsLockScreen",               supportsLockScreen);
				supportsMultipleSosNumbers          = deviceSettings.optBoolean("supportsMultipleSosNumbers",       supportsMultipleSosNumbers);
				supportsNameMyDevice                = deviceSettings.optBoolean("supportsNameMyDevice",             supportsNameMyDevice);
				supportsNecklaceMode                = deviceSettings.optBoolean("supportsNecklaceMode",             supportsNecklaceMode);
				supportsNightMode                   = deviceSettings.optBoolean("supportsNightMode",                supportsNightMode);
				supportsScreenTimeout               = deviceSettings.optBoolean("supportsScreenTimeout",            supportsScreenTimeout);
				supportsSosActions                  = deviceSettings.optBoolean("supportsSosActions",               supportsSosActions);
				supportsWallpapers                  = deviceSettings.optBoolean("supportsWallpapers",               supportsWallpapers);


				toggleAudio                         = deviceSettings.optBoolean("toggleAudio",              toggleAudio);

				// These four containers are replaced wholesale rather than merged. An absent key
				// becomes an empty container, so later lookups need no null checks.
				maxContactsInGroup                  = deviceSettings.optJSONObject("maxContactsInGroup");
				if(maxContactsInGroup == null) maxContactsInGroup = new JSONObject();

				predefinedContactGroups             = deviceSettings.optJSONArray("predefinedContactGroups");
				if(predefinedContactGroups == null) predefinedContactGroups = new JSONArray();

				settingNames                        = deviceSettings.optJSONObject("settingNames");
				if(settingNames == null) settingNames = new JSONObject();

				languagesArray                      = deviceSettings.optJSONArray("languagesArray");
				if(languagesArray == null) languagesArray = new JSONArray();

				Utils.logData(this.getClass().getName()+ " LANGUAGES: " + languagesArray.toString());


			}

		}
	}

	/**
	 * Skips a listener already registered, as judged by List.contains.
	 */
	public void addDeviceEventListener(MyKiGenericDeviceEventListener _p_myKiDeviceEventListener){
		if(! myKiGenericDeviceEventListeners.contains(_p_myKiDeviceEventListener))
			myKiGenericDeviceEventListeners.add(_p_myKiDeviceEventListener);
	}

	/**
	 * Removes one occurrence; a listener that was never added is ignored.
	 */
	public void removeDeviceEventListener(MyKiGenericDeviceEventListener _p_myKiDeviceEventListener){
		myKiGenericDeviceEventListeners.remove(_p_myKiDeviceEventListener);
	}

		/**
		 * The device identifier used in API calls, file paths and the isDummy check.
		 */
		private String                          id            = "";
		private String                          image         = "";
		/**
		 * Default birthday, which isSetupStepCompleted treats as not yet set.
		 */
		private String                          birthDay      = "01.01.2019";
		/**
		 * Overwritten per model from the config's alarmLimit.
		 */
		private int                             alarmLimit    = 10;

		private int friendRequests = 0;

		private boolean appDefinesContactGroup          = false;
		/**
		 * Serial counters that are only stored and returned; nothing in this class compares them.
		 */
		private int phoneBookSerial                     = 0;
		private int settingsSerial                      = 0;

		/**
		 * Derived by setBirthDay, not read from settings.
		 */
		private int       childAgeYears   = 0;
		private int       childAgeMonths  = 0;
		private int       childHeight     = 0;
		private int       childWeight     = 0;
		/**
		 * goalActiveTime holds time_goal times 60, while goalSteps and goalCalories are derived by
		 * setGoalDistance rather than read from settings.
		 */
		private int goalDistance          = 0;
		private int goalActiveTime        = 0;
		private int goalSteps             = 0;
		private int goalCalories          = 0;

		/**
		 * Capability flags. setSettings overwrites each one from the per-model config and keeps
		 * these defaults for keys the config leaves out.
		 */
		private boolean    hasProximitySensor;
		private boolean    childIsMale                         = true;
		private boolean    canBeLocked                         = true;
		private boolean    canBeShared                         = true;
		private boolean    canReceiveEmoji                     = true;
		private boolean    canReceiveImages                    = true;
		private boolean    canCallWithVideo                    = true;
		private boolean    canStopFindMeFunction               = true;
		private boolean    extendedDND                         = true;
		private boolean    dndNoWeekends                       = false;
		private boolean    messageCanBeSeen                    = false;
		private boolean    supportsAudioSettings               = true;
		private boolean    supportsAudioSettingsAlarms         = true;
		private boolean    supportsAudioSettingsChat           = true;
		private boolean    supportsAudioSettingsChangeRingtone = true;
		private boolean    supportsAudioSettingsChangeVibration= true;
		private boolean    supportsAutoPowerOff                = true;
		private boolean    supportsAutoPowerOffAndOn           = false;
		private boolean    supportsAutoReboot                  = true;
		private boolean    supportsContactPhotos               = true;
		private boolean    supportsDisplaySettings             = true;
		private boolean    supportsFaceChange                  = true;
		private boolean    supportsFavourites                  = true;
		private boolean    supportsFitnessActiveTime           = true;
		private boolean    supportsLocationLiveMode            = true;
		private boolean    supportsLockScreen                  = true;
		private boolean    supportsMultipleSosNumbers          = true;
		private boolean    supportsNameMyDevice                = true;
		private boolean    supportsNecklaceMode                = false;
		private boolean    supportsNightMode                   = true;
		private boolean    supportsScreenTimeout               = true;
		private boolean    supportsSosActions                  = true;
		private boolean    supportsWallpapers                  = true;
		private boolean    sendImeiOnRegister                  = false;

		private int    maxSosNumbers                           = 0;
		/**
		 * Counter changed by addPrivilegedUser; isSharedByMe is true only while it is above zero.
		 */
		private int    privilegedUsersCount                    = 0;
		/**
		 * Audio profile ids for this model, overwritten from the config. They are separate from
		 * the fixed 0, 1 and 2 returned by getAudioProfileGeneralID and its siblings.
		 */
		private int    vibrateAudioProfile                     = 3;
		private int    unMuteAudioProfile                      = 2;
		private int    silentAudioProfile                      = 1;
		private int    textMessageMaxLength                    = 0;
		private int    maxAudioVolume                          = 10;
		private String sosNumbersComeFromGroup                 = "";
		private boolean    toggleAudio                             = false;

		private int                             unreadMessages  = 0;
		private String                          photoContent    = "";


			/**
			 * heightToStepLength is set by setChildIsMale to 0.415 or 0.413. oneStepLength is the
			 * one-step distance in meters, recomputed by setChildHeight.
			 */
			private double              heightToStepLength  = 0;
			private double              oneStepLength       = 0;



		/**
		 * Null until setBirthDay or getBirthDayCalendar creates it.
		 */
		private Calendar birthDayCalendar;

		/**
		 * Live readings such as location, battery and online state, kept apart from the persistent
		 * settings.
		 */
		private JSONObject              status              = new JSONObject();
		/**
		 * Maps logical setting names to the keys this model uses; see getSettingName.
		 */
		private JSONObject              settingNames        = new JSONObject();
		/**
		 * Privileges of the current account on this device; an empty object means they are not
		 * loaded yet, as accountPrivilegesAreLoaded checks.
		 */
		private JSONObject              accountPrivileges   = new JSONObject();
		private JSONObject              maxContactsInGroup  = new JSONObject();
		private JSONObject              privilegedUsers     = new JSONObject();
		/**
		 * Privilege value to label map, built lazily by getPrivilegeStrings.
		 */
		private JSONObject              privilegeStrings    = new JSONObject();
		/**
		 * TAC prefix to device code map, taken from the device config.
		 */
		private JSONObject              tacList             = new JSONObject();


		/**
		 * Contacts keyed by contact id. setPhoneBook replaces the map, while saveContact and
		 * removeContact edit it in place.
		 */
		private Map<String,  MyKiGenericContact> phoneBook              = new HashMap<>();
		private JSONArray   locationHistory = new JSONArray();
		private JSONArray   eventHistory    = new JSONArray();
		private JSONArray                       predefinedContactGroups = new JSONArray();

		private JSONArray languagesArray                                = new JSONArray();

	/**
	 * Days that have at least one event, plus the date bounds that setEventDates widens.
	 */
	private HashSet<CalendarDay> eventDates = new HashSet<>();
	/**
	 * Lower bound used before any event data arrives. setEventDates resets it to today and then
	 * moves it back to the earliest parsed day.
	 */
	private CalendarDay       eventsMinDate       = CalendarDay.from(2020, 1, 1);
	private CalendarDay       eventsMaxDate       = CalendarDay.today();

	/**
	 * Serialises the id, name, image and the live settings reference. An exception during a put
	 * leaves only the fields added before it. The name also appears inside settings, under the key
	 * chosen by getSettingName.
	 */
	public JSONObject toJSONObject (){
		JSONObject d = new JSONObject();
		try{
			d.put("id",         getId());
			d.put("name",       getName());
			d.put("image",      getImage());
			d.put("settings",   getSettings());
		}
		catch(Exception e){

		}

		return d;
	}

	public String toString(){
		return toJSONObject().toString();
	}

    public String getId(){return this.id;}

    public GenericMyKiDevice setId(String i){this.id = i;return this;}
	/**
	 * Stores the IMEI and re-derives the device code from its first eight digits through tacList,
	 * so a prefix not in the list sets MK000. Exceptions are swallowed, and whatever was written
	 * before one stays.
	 */
	public GenericMyKiDevice setIMEI(String imei){
		try{
			this.getSettings().put("imei", imei);
			setDeviceCode(getDeviceCodeByTAC(imei));
		}
		catch (Exception ignored){}
		
		return this;
	}
	/**
	 * Empty when no imei is stored; getIMEI further down falls back to the device id instead.
	 */
	public String getImei(){
		return getSettings().optString("imei");
	}

	/**
	 * Both accessors go through getSettingName, so the actual key depends on the model's
	 * settingNames.
	 */
	public String getName() {return getSettings().optString(getSettingName("name"));}
	public GenericMyKiDevice setName(String n){
		try {
			getSettings().put(getSettingName("name"), n);
		}
		catch (Exception ignored){}
		return this;
	}

	public String getImage() {return this.image;}
	public GenericMyKiDevice setImage(String i){this.image = i;return this;}
	/**
	 * An empty image string means no image.
	 */
	public boolean hasImage(){return getImage().length()>0;}

	/**
	 * Get image path on disk
	 * @param _p_ctx context used to locate the files directory
	 * @return the path of the stored image, or an empty string if it does not exist
	 */
	public String getFullImagePath(Context _p_ctx){
		// Builds <files dir>/devices/<id>_<last path segment of image>, so only the file name part
		// of the image value is used. The result is emptied again when that file is not on disk.
		String res = "";
		if(getImage().length() > 0){
			res = _p_ctx.getFilesDir()+"/devices/" + getId() + "_" + new File(getImage()).getName();
		}

		if(res.length() > 0 && ! new File(res).exists()){
			res = "";
		}

		return res;
	}

	/**
	 * Counts the keys visited before the current profile in the drawer icon map's iteration order.
	 * A profile that is not in the map runs the loop out and returns the map size, 3.
	 */
	public int getAudioProfileIndex (){
		int index = 0;
		for (int t : getAudioProfileIconsForDrawer().keySet()){
			if(t == getAudioProfile())
				break;
			index++;
		}

		return index;
	}

	/**
	 * Inverse of getAudioProfileIndex over the same iteration order; an index outside the map's
	 * three keys returns 0.
	 */
	public int getAudioProfileForIndex (int index){
		int result = 0;
		int i = 0;

		for (int t : getAudioProfileIconsForDrawer().keySet()){

			if(i == index) {
				result = t;
				break;
			}
			i++;
		}

		return result;
	}

	/**
	 * Falls back to getDefaultAudioProfile, which is 0, when no profile is stored.
	 */
	public int getAudioProfile(){ return getSettings().optInt("audioProfile", getDefaultAudioProfile()); }
	public void setAudioProfile (int audioProfile){

		try {
			getSettings().put("audioProfile", audioProfile);
		}catch (Exception e){

		}

	}

	//set and get volume method
	//Sound
	public void     setVolumeForVoiceCalls(int volumeRing)         {try{ getSettings().put("volumeRing", volumeRing);  } catch(Exception ignored){}}
	/**
	 * The volume getters default to 5 and the ringtone getters to 0 when their key is missing.
	 */
	public int      getVolumeForVoiceCalls()                       {return     getSettings().optInt("volumeRing", 5);}
	public int      getVolumeNotification()                        {return     getSettings().optInt("volumeNotif", 5);}
	public int      getVolumeAlarm()                               {return     getSettings().optInt("volumeAlarm", 5);}
	public int      getRingtoneForVoiceCalls()                     {return     getSettings().optInt("ringtoneVoice");}
	public int      getRingtoneForNotifications()                  {return     getSettings().optInt("ringtoneNotif");}
	public int      getRingtoneForAlarms()                         {return     getSettings().optInt("ringtoneAlarm");}
	public int      getMaxAudioVolume()                            {return     maxAudioVolume;}


	public Class<?> getAudioSettingsActivity(){
		return AudioSettingsActivity.class;
	}

	/**
	 * Each ringtone kind has a label array here and a separate file-name array among the *Files
	 * getters below.
	 */
	public String[] getRingtoneListForVoiceCalls(Context _p_ctx){
		return _p_ctx.getResources().getStringArray(R.array.ringtone_list_junior_voice);
	}

	public String[] getRingtoneListForNotifications(Context _p_ctx){
		return _p_ctx.getResources().getStringArray(R.array.ringtone_list_junior_notification);
	}

	public String[] getRingtoneListForAlarms(Context _p_ctx){

		return _p_ctx.getResources().getStringArray(R.array.ringtone_list_junior_alarm);
	}

	public String[] getRingtoneFilesForVoiceCalls(Context _p_ctx){
		return _p_ctx.getResources().getStringArray(R.array.ringtone_list_junior_voice_files);
	}

	public String[] getRingtoneFilesForNotifications(Context _p_ctx){
		return _p_ctx.getResources().getStringArray(R.array.ringtone_list_junior_notification_files);
	}

	public String[] getRingtoneFilesForAlarms(Context _p_ctx){

		return _p_ctx.getResources().getStringArray(R.array.ringtone_list_junior_alarm_files);
	}

	/**
	 * A missing key counts as enabled; otherwise a true value or the integer 1 enables vibration.
	 * A stored vibrationRing of 0 gives false, while an absent one gives true.
	 */
	public boolean  isVibrationRingEnabled()                       {
		return !getSettings().has("vibrationRing")
				|| getSettings().optBoolean("vibrationRing")
				|| getSettings().optInt("vibrationRing") == 1
				;
	}

	public boolean  isVibrationNotificationEnabled()               {
		return !getSettings().has("vibrationNotif") 
				|| getSettings().optBoolean("vibrationNotif")
				|| getSettings().optInt("vibrationNotif") == 1
				;
	}
	public boolean  isVibrationAlarmEnabled()                      {
		return !getSettings().has("vibrationAlarm") 
				|| getSettings().optBoolean("vibrationAlarm")
				|| getSettings().optInt("vibrationAlarm") == 1
				;
	}

	/**
	 * Status will contain only the live status of the device
	 *
	 @return this.status
	 */
    public JSONObject getStatus() {
		// Never returns null; a null status is replaced by an empty object.
		if(status == null){status = new JSONObject();}
		return this.status;
	}

	/**
	 * Replaces the status by reference. Null is tolerated because getStatus recreates it.
	 */
	public void setStatus(JSONObject status){
		this.status = status;
	}

	/**
	 * Each of these returns a flag loaded by setSettings from the model config;
	 * supportsWatchFaceChange reads the supportsFaceChange field.
	 */
	public boolean supportsAutoPowerOff(){return this.supportsAutoPowerOff;}
	public boolean supportsAutoPowerOffAndOn(){return this.supportsAutoPowerOffAndOn;}
	public boolean supportsAutoReboot(){return this.supportsAutoReboot;}
	public boolean supportsContactPhotos(){return this.supportsContactPhotos;}
	public boolean supportsScreenTimeout(){return this.supportsScreenTimeout;}
	public boolean supportsSosActions(){return this.supportsSosActions;}
	public boolean supportsWatchFaceChange(){return this.supportsFaceChange;}
	public boolean supportsWallpapers(){return this.supportsWallpapers;}
	public boolean supportsFavourites(){return this.supportsFavourites;}
	public boolean supportsLockScreen(){return this.supportsLockScreen;}
	public boolean supportsMultipleSosNumbers(){return this.supportsMultipleSosNumbers;}
	public boolean supportsNameMyDevice(){return this.supportsNameMyDevice;}
	public boolean supportsFitnessActiveTime(){return this.supportsFitnessActiveTime;}
	public boolean supportsNecklaceMode(){return this.supportsNecklaceMode;}
	public boolean supportsNightMode(){ return supportsNightMode;}
	public boolean supportsAudioSettings(){return supportsAudioSettings;}
	public boolean supportsAudioSettingsAlarms(){return supportsAudioSettingsAlarms;}
	public boolean supportsAudioSettingsChangeRingtone(){return supportsAudioSettingsChangeRingtone;}
	public boolean supportsAudioSettingsChangeVibration(){return supportsAudioSettingsChangeVibration;}
	public boolean supportsAudioSettingsChat(){return supportsAudioSettingsChat;}
	public boolean canToggleAudio(){return toggleAudio;}
	public boolean supportsDisplaySettings(){return supportsDisplaySettings;}
	public boolean supportsLocationLiveMode(){return supportsLocationLiveMode;}
	public boolean messageCanBeSeen(){return messageCanBeSeen;}
	
	public boolean hasProximitySensor(){return hasProximitySensor;}


	/**
	 * WallPaper resources list
	 * @param _p_ctx context used to obtain the resources
	 * @return TypedArray
	 */
	public TypedArray getWallpaperResources(Context _p_ctx){
		TypedArray res = null;
		// Only the listed codes have a wallpaper array; any other code gets null. The caller owns
		// a returned TypedArray and needs to recycle it.
		switch(getDeviceCode()){
			case "M4GG3":
			case "M4GG5":
			case "M4GKV":
			case "MLT06":
			case "M4EMU":
			case "MLT08":
				res = _p_ctx.getResources().obtainTypedArray(R.array.wallpaper_4g);
				break;
			default:
				break;
		}
		return res;
	}

	/**
	 * Watch Faces resources list
	 * @param _p_ctx context used to obtain the resources
	 * @return TypedArray
	 */
	public TypedArray getWatchFaceResources(Context _p_ctx){
		TypedArray res = null;
		// Same code set as the wallpaper lookup; any other code gets null.
		switch(getDeviceCode()){
			case "M4GG3":
			case "M4GG5":
			case "M4GKV":
			case "MLT06":
			case "M4EMU":
			case "MLT08":
				res = _p_ctx.getResources().obtainTypedArray(R.array.watch_faces_4g);
				break;
			default:
				break;
		}
		return res;
	}

	/**
	 * Both index getters default to 1 when the mapped key is absent.
	 */
	public int getWatchFace(){ return this.getSettings().optInt(getSettingName("watchFace"),       1); }
	public void setWatchFace(int index){
		try {
			getSettings().put(getSettingName("watchFace"), index);
		} catch (Exception ignored){}
	}

	public int getWallpaper(){ return this.getSettings().optInt(getSettingName("wallpaper"),       1); }
	public void   setWallpaper            (int index)          { try {getSettings().put(getSettingName("wallpaper"), index);}catch(Exception ignored){}   }


	/**
	 * Getter and setter for option enable lock screen
	 */
	public boolean isLockScreenEnabled()             { return getSettings().optBoolean(getSettingName("lockScreenEnabled"), true);}
	/**
	 * The getter above defaults to enabled when the key is absent.
	 */
	public void	setLockScreenEnabled(boolean lockEnabled)         { try {getSettings().put(getSettingName("lockScreenEnabled"), lockEnabled);}catch(Exception ignored){} }

	/**
	 * Whether the device shows the time in 24 hour format
	 */
	public boolean        showsNormalTime()                  { return getSettings().optInt(getSettingName("hour24"), 1)==1;                           }
	/**
	 * Stored as 1 or 0; the getter above treats a missing key as 1.
	 */
	public void           setShowNormalTime(boolean b)       { try {getSettings().put(getSettingName("hour24"), b?1:0);}catch(Exception ignored){}    }

	/**
	 * Only the no-argument constructor sets this id.
	 */
	public boolean isDummy() {
		return "DUMMY".equals(this.getId());
	}

	/**
	 * Requires both the loc key and an object value. Otherwise getLocation returns an empty
	 * object, so the coordinates read as NaN through optDouble and the accuracy reads as -1.
	 */
	public boolean        hasLocation()                      { return getStatus().has("loc") && getStatus().optJSONObject("loc") != null;             }
	public JSONObject  getLocation()                      { return hasLocation() ? getStatus().optJSONObject("loc") : new JSONObject();            }
	public String getLocationType()                  { return getLocation().optString("type");                                                   }
	public int       getLocationAccuracy()              { return getLocation().optInt("acc", -1);                                                   }
	/**
	 * loc.time is stored in seconds and scaled to milliseconds; a missing time gives 0.
	 */
	public long        getLocationTime()                  { return 1000L *getLocation().optLong("time");                                             }
	public double  getLatitude()                      { return getLocation().optDouble("lat");                                                    }
	public double  getLongitude()                     { return getLocation().optDouble("lon");                                                    }
	public boolean        isOnline()                         { return getStatus().optBoolean("online");                                                }
	public void setOnline(boolean _p_iOnline){
		try {
			getStatus().put("online", _p_iOnline);
		}
		catch (Exception ignored){}
	}

	public boolean appDefinesContactGroup(){return appDefinesContactGroup;}
	/**
	 * False when the config supplied no predefined groups.
	 */
	public boolean hasPredefinedContactGroups(){return predefinedContactGroups != null && predefinedContactGroups.length() > 0;}
	/**
	 * Positions outside the array return -Unknown-.
	 */
	public String predefinedContactGroup(int p_position){
		return predefinedContactGroups.optString(p_position, "-Unknown-");
	}
	public JSONArray getLanguagesArray(){
		return languagesArray;
	}
	/**
	 * Maps the four known group names to localised labels; any other value, or an out-of-range
	 * position, gets the unknown-group label.
	 */
	public String predefinedContactGroupTranslated(Context p_ctx, int p_position){
		String res = "";

		switch(predefinedContactGroups.optString(p_position,"")){
			case "Phonebook":
				res = p_ctx.getString(R.string.label_Phonebook);
				break;
			case "Friends":
				res = p_ctx.getString(R.string.label_Friends);
				break;
			case "Family":
				res = p_ctx.getString(R.string.label_Family);
				break;
			case "Whitelist":
				res = p_ctx.getString(R.string.label_Whitelist);
				break;
			default:
				res = p_ctx.getString(R.string.label_Unknown_contact_group);
				break;
		}


		return res;
	}
	public JSONArray getPredefinedContactGroups(){
		return predefinedContactGroups;
	}
	/**
	 * Returns 0 for groups absent from the config's maxContactsInGroup.
	 */
	public int getMaxContactsInGroup(String _p_sGroupName){
		return maxContactsInGroup.optInt(_p_sGroupName, 0);
	}

	public JSONObject getAccountPrivileges(){
		return accountPrivileges;
	}

	//Removes the device from the account, loading the account privileges first if needed
	public void determineHowToRemove(final Runnable _p_onSuccess, final Runnable _p_onFailure){
		// The privileges are fetched only when absent. The fetch callback stores them before
		// determineHowToRemovePart2 runs.
		if(! this.accountPrivilegesAreLoaded()){
			MyKiGenericAPI.getPrivilegesForDevice(this.getId(), Utils.getUserName(), new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					GenericMyKiDevice.this.setAccountPrivileges(response);
					GenericMyKiDevice.this.determineHowToRemovePart2(_p_onSuccess, _p_onFailure);
				}
			}, _p_onFailure);
		}
		else{
			this.determineHowToRemovePart2(_p_onSuccess, _p_onFailure);
		}
	}

	/**
	 * Owners unregister the device with its id alone, while other accounts remove it with the id
	 * and the current user name. The success Runnable runs for any response, and the failure
	 * Runnable is passed through for errors.
	 */
	public void determineHowToRemovePart2(final Runnable _p_onSuccess, final Runnable _p_onFailure){
		if(this.isOwnedByMe()){
			Utils.logData("!!!WILL BE REMOVED VIA unregisterDevice!!!");
			MyKiGenericAPI.unregisterDevice(this.getId(), new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					_p_onSuccess.run();
				}
			}, _p_onFailure);
		}
		else{
			Utils.logData("!!!WILL BE REMOVED VIA removeDevice!!!");
			MyKiGenericAPI.removeDeviceFromAccount(this.getId(), Utils.getUserName(), new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					_p_onSuccess.run();
				}
			}, _p_onFailure);
		}
	}

	/**
	 * An empty object counts as not loaded, so an empty privilege response leads to another fetch
	 * the next time.
	 */
	public boolean accountPrivilegesAreLoaded(){
		return this.accountPrivileges != null && this.accountPrivileges.length() > 0;
	}

	public void setAccountPrivileges(JSONObject _p_accountPrivileges){
		accountPrivileges = _p_accountPrivileges;
	}

	/**
	 * Null becomes an empty object.
	 */
	public void setPrivilegedUsers(JSONObject _p_privilegedUsers){
		privilegedUsers =_p_privilegedUsers != null? _p_privilegedUsers : new JSONObject();
	}

	public JSONObject getPrivilegedUsers(){return this.privilegedUsers;}

	public String[] getPermissionValues(Context _p_ctx){
		return _p_ctx.getResources().getStringArray(R.array.privileges_4g);
	}
	public String[] getPermissionLabels(Context _p_ctx){
		return _p_ctx.getResources().getStringArray(R.array.privilege_requests_4g);
	}

	/**
	 * Builds the value-to-label map once, pairing two string arrays by index; while it stays
	 * empty, it is rebuilt on each call. If labels is shorter than values, the put for each extra
	 * value throws and is skipped by the catch.
	 */
	public JSONObject getPrivilegeStrings(Context _p_ctx){
		if(privilegeStrings == null || privilegeStrings.length()==0){
			String[] labels = this.getPermissionLabels(_p_ctx);
			String[] values = this.getPermissionValues(_p_ctx);

			for(int i=0; i<values.length; i++){
				try{privilegeStrings.put(values[i], labels[i]);}catch(Exception ignored){}
			}
		}

		return privilegeStrings;
	}

	//gets the display name of a privilege
	public String getPrivilegeName(Context _p_ctx, String _p_iPrivilege){
		// Empty string for privileges without a label.
		return this.getPrivilegeStrings(_p_ctx).optString(_p_iPrivilege);
	}

	public boolean isSharedByMe(){
		return this.privilegedUsersCount > 0;
	}

	/**
	 * Adds a signed delta such as +1 or -1 and returns the new count; the count is not bounded
	 * below.
	 */
	public int addPrivilegedUser(int _p_iChange){
		this.privilegedUsersCount += _p_iChange;
		return this.privilegedUsersCount;
	}

	public int getPrivilegedUsersCount(){return this.privilegedUsersCount;}
	public void setPrivilegedUsersCount(int _p_iCount){this.privilegedUsersCount = _p_iCount;}

	/**
	 * True only when the key exists and its value reads as true.
	 */
	public boolean accountHasPrivilegeTo(String _p_sPrivilege){
		return  this.accountPrivileges != null
				&& this.accountPrivileges.has(_p_sPrivilege)
				&& this.accountPrivileges.optBoolean(_p_sPrivilege);
	}

	/**
	 * The owner flag alone also grants chat, track and modify in the checks below.
	 */
	public boolean isOwnedByMe(){
		return this.accountHasPrivilegeTo("owner");
	}

	public boolean canChatWithMe(){
		return this.isOwnedByMe() || this.accountHasPrivilegeTo("chat");
	}

	public boolean shouldSendImeiOnRegister(){return this.sendImeiOnRegister;}
	public boolean canCallWithVideo(){return this.canCallWithVideo;}
	public boolean canBeLocked(){return this.canBeLocked;}
	public boolean canBeShared(){return this.canBeShared;}
	public boolean canStopFindMeFunction(){return this.canStopFindMeFunction;}

	public boolean canBeTrackedByMe(){
		return this.isOwnedByMe() || this.accountHasPrivilegeTo("track");
	}

	public boolean canBeModifiedByMe(){
		return this.isOwnedByMe() || this.accountHasPrivilegeTo("modify");
	}

	public int getMaxSosNumbers(){ return this.maxSosNumbers; }
	public boolean canReceiveImages(){ return this.canReceiveImages; }
	public boolean canReceiveEmoji(){ return this.canReceiveEmoji; }
	public int getTextMessageMaxLength(){ return this.textMessageMaxLength; }
	public int getAlarmLimit(){ return this.alarmLimit; }

	/**
	 * Uses the first eight characters, the type allocation code of an IMEI, as the lookup key;
	 * shorter input is used whole. MK000 is returned when tacList is null or has no entry.
	 */
	public String getDeviceCodeByTAC(String _p_sImei){

		if(_p_sImei.length() > 8){
			_p_sImei = _p_sImei.substring(0,8);
		}

		String res = "MK000";
		if(tacList != null) {
			res = tacList.optString(_p_sImei, "MK000");
		}

		Utils.logData("Searching for TAC "+ _p_sImei + " result: " + res);

		return res;
	}

	public JSONObject getTacList () {
		return tacList;
	}

	/**
	 * Reverse lookup of tacList that returns the first TAC, in key order, whose code matches. It
	 * returns 00000000 when the config cannot be loaded and an empty string when no TAC matches.
	 */
	public String getTacByDeviceType(String _p_deviceType){

		if(tacList == null){
			initDeviceConfig();
			if (tacList == null){
				return "00000000";
			}
		}

		for(Iterator<String> iter = tacList.keys(); iter.hasNext(); ) {
			String tac = iter.next();
			if(tacList.optString(tac, "").equals(_p_deviceType)){
				return tac;
			}
		}

		return "";
	}

	/**
	 * Same content as getAudioSettings; saveAudioSettings sends getAudioSettings directly.
	 */
	public JSONObject getAudioSettingsToSendToServer(){
		return this.getAudioSettings();
	}

	/**
	 * Collects the ten audio keys through their getters, so missing values appear with the getter
	 * defaults, for example volumes of 5 and vibration true.
	 */
	public JSONObject getAudioSettings(){
		JSONObject res = new JSONObject();

		try {
			res.put("audioProfile",  this.getAudioProfile())
					.put("volumeRing",     this.getVolumeForVoiceCalls())
					.put("volumeNotif",    this.getVolumeNotification())
					.put("volumeAlarm",    this.getVolumeAlarm())
					.put("ringtoneVoice",  this.getRingtoneForVoiceCalls())
					.put("ringtoneNotif",  this.getRingtoneForNotifications())
					.put("ringtoneAlarm",  this.getRingtoneForAlarms())
					.put("vibrationRing",  this.isVibrationRingEnabled())
					.put("vibrationNotif", this.isVibrationNotificationEnabled())
					.put("vibrationAlarm", this.isVibrationAlarmEnabled());
		}
		catch (Exception ignored){}

		return res;
	}

	/**
	 * Merges a partial object: each key falls back to its current value, so only keys present
	 * change. Every one of the ten keys is then written explicitly, including those that were only
	 * defaulted before.
	 */
	public void setAudioSettings(JSONObject _p_audioSettings){
		try {
			getSettings().put("audioProfile",  _p_audioSettings.optInt("audioProfile", this.getAudioProfile()))
					.put("volumeRing",     _p_audioSettings.optInt("volumeRing", this.getVolumeForVoiceCalls()))
					.put("volumeNotif",    _p_audioSettings.optInt("volumeNotif", this.getVolumeNotification()))
					.put("volumeAlarm",    _p_audioSettings.optInt("volumeAlarm", this.getVolumeAlarm()))
					.put("ringtoneVoice",  _p_audioSettings.optInt("ringtoneVoice", this.getRingtoneForVoiceCalls()))
					.put("ringtoneNotif",  _p_audioSettings.optInt("ringtoneNotif", this.getRingtoneForNotifications()))
					.put("ringtoneAlarm",  _p_audioSettings.optInt("ringtoneAlarm", this.getRingtoneForAlarms()))
					.put("vibrationRing",  _p_audioSettings.optBoolean("vibrationRing", this.isVibrationRingEnabled()))
					.put("vibrationNotif", _p_audioSettings.optBoolean("vibrationNotif", this.isVibrationNotificationEnabled()))
					.put("vibrationAlarm", _p_audioSettings.optBoolean("vibrationAlarm", this.isVibrationAlarmEnabled()));
		}
		catch (Exception ignored){}
	}

	public void setAudioSettings (int audioProfile, int volumeRing, int volumeNotif, int volumeAlarm,
	                              int ringtoneVoice, int ringtoneNotif, int ringtoneAlarm,  boolean vibrationRing,
	                              boolean vibrationNotif, boolean vibrationAlarm ){
		try {
			getSettings().put("audioProfile",  audioProfile ).put("volumeRing", volumeRing ).put("volumeNotif",    volumeNotif).put("volumeAlarm",    volumeAlarm)
					.put("ringtoneVoice",  ringtoneVoice).put("ringtoneNotif", ringtoneNotif).put("ringtoneAlarm",  ringtoneAlarm)
					.put("vibrationRing", vibrationRing).put("vibrationNotif", vibrationNotif).put("vibrationAlarm", vibrationAlarm);
		}
		catch (Exception ignored){}
	}

	/**
	 * Read straight from settings, 0 when absent; setSettings maps 0 to male for childIsMale.
	 */
	public int 		getChildGender()			    {return getSettings().optInt("gender", 0);}
	public int 		getChildHeight()				{return this.childHeight;}
	/**
	 * Recomputes the one-step length from the new height, using the ratio set earlier by
	 * setChildIsMale.
	 */
	public void 	setChildHeight(int _p_height)	{this.childHeight = _p_height;this.oneStepLength = this.stepsToDistance(1);}
	public int 		getChildWeight()				{return this.childWeight;}
	public void 	setChildWeight(int _p_weight)	{this.childWeight = _p_weight;}
	public JSONArray getLocationHistory()    {return this.locationHistory;}
	public void setLocationHistory(JSONArray _p_array){
		this.locationHistory = _p_array;
	}

	/**
	 * The phone number is kept under the msisdn key.
	 */
	public String getPhone() {return getSettings().optString("msisdn");}
	public void setPhone(String phone) {
		try {
			getSettings().put("msisdn", phone);
		}
		catch (Exception ignored){}
	}

	public String                getSerialNumber()      		{return getSettings().optString("serialNumber");}
	/**
	 * Falls back to the device id when no imei is stored.
	 */
	public String                getIMEI()                    {return getSettings().optString("imei", getId());}
	public String                getIMSI()                    {return getSettings().optString("simImsi");}
	public String                getFirmwareVersion()         {return getSettings().optString("fwVersion", "0");}
	public String                getSystemMenuPIN()           {return getSettings().optString("parentPin");}
	public String                getMobileOperator()          {return getSettings().optString("mop");}
	/**
	 * Same status field as getNetworkType, but empty rather than N/A when absent.
	 */
	public String                getMobileBand()         	    {return getStatus().optString("mode");}
	public long                  getLastBootTime()      {return getSettings().optLong("lastBootTime");}

	public int                  getBatteryUnpluggedAt()      {return getSettings().optInt( "batteryUnpluggedAt", 0);}
	public long                  getLastBatteryUnplugTime()      {return getSettings().optLong( "lastBatteryUnplug");}
	/**
	 * timeStamp is stored in seconds and scaled to milliseconds.
	 */
	public long                  getLastStatusTimeStamp()         {return 1000L * getStatus().optLong("timeStamp");}
	/**
	 * Any positive charging value counts as charging.
	 */
	public boolean                  isCharging()         {return getStatus().optInt("charging") > 0;}
	public int                   getBatteryChargingCycles()   {return getSettings().optInt("batteryChargingCycles", 0);}
	public int                   getBatteryLevel()            {return getStatus().optInt("bat");}
	public int                   getBatteryFullCycles()       {return getSettings().optInt("batteryFullCycles", 0);}

	/**
	 * Names are trimmed and blank ones dropped; a missing wifis array gives an empty result.
	 */
	public String[] getVisibleWiFiNetworks(){
		JSONArray wifis = getStatus().optJSONArray("wifis");
		List<String> result = new ArrayList<>();
		if(wifis != null) {
			for (int i = 0; i < wifis.length(); i++) {
				String wifiName = wifis.optString(i).trim();
				if (wifiName.length() > 0)
					result.add(wifiName);
			}
		}

		return  result.toArray(new String[0]);
	}

	/**
	 * True as soon as any element of inSafeZones equals 1; a missing or empty list gives false.
	 */
	public boolean        isInWiFiSaFeZoNe()                 {
		JSONArray igzList = getStatus().optJSONArray("inSafeZones");
		boolean  res = false;
		if (igzList != null) {
			for (int i = 0; i < igzList.length(); i++) {
				res = igzList.optInt(i) == 1;
				if (res) break;
			}
		}
		return res;
	}
	public SafeZone getWiFiSafeZone (){ return getSafeZone (getWiFiSafeZoneID()); }
	/**
	 * Refreshes the cached field from settings on each call and returns the live object, so puts
	 * on it change settings directly. When the key is absent, a new empty object is returned
	 * without being stored.
	 */
	public JSONObject  getSafeZones()                 {if ((safeZones=getSettings().optJSONObject("safeZones")) == null) safeZones = new JSONObject();return safeZones;}
	/**
	 * Null becomes an empty object, which is also written into settings.
	 */
	public GenericMyKiDevice            setSafeZones(JSONObject p_szs)     {safeZones = p_szs != null ? p_szs : new JSONObject(); try{ getSettings().put("safeZones", safeZones); }catch (Exception ignored){}return this;}

	public List<SafeZone> getEditableSafeZones(){

		//The WiFi and speed limit safe zones are not returned in the list of editable safe zones
		JSONObject szList = this.getSafeZones();
		List<SafeZone> results = new ArrayList<>();


		for (Iterator<String> i = szList.keys(); i.hasNext(); ) {
			String szID = i.next();
			// Ids 1 and 4 are the ones returned by getWiFiSafeZoneID and getSpeedLimitSafeZoneID.
			if(! "4".equals(szID) && ! "1".equals(szID)) {
				results.add(new SafeZone(szList.optJSONObject(szID)));
			}
		}
		return results;
	}

	public void setSafeZone(int _p_id, SafeZone _p_safeZone){

		try {
			// This writes through the object held in settings and stores it back, so a missing
			// "safeZones" object is created in settings.
			this.setSafeZones(this.getSafeZones().put(String.valueOf(_p_id), _p_safeZone.toJSONObject()));
		}
		catch (Exception ignored){}

	}

	/**
	 * A non-numeric id makes parseInt throw NumberFormatException.
	 */
	public SafeZone          getSafeZone          (String _p_id)                 {
		return getSafeZone(Integer.parseInt(_p_id));
	}

	/**
	 * Always returns a SafeZone, built from null when the id is absent.
	 */
	public SafeZone          getSafeZone          (int _p_id)                 {
		JSONObject sz = getSafeZones().optJSONObject(String.valueOf(_p_id));
		return new SafeZone(sz);
	}

	public SafeZone getSpeedLimitSafeZone (){ return getSafeZone (getSpeedLimitSafeZoneID()); }

	/**
	 * Fills ids 2 and 3 first, then searches upward from 5, so 4 is never handed out. Keys {1,4}
	 * give 2, {1,2,4} give 3, and {1,2,3,4,5} give 6. Only the presence of 2 and 3 decides the
	 * early cases, so keys {3} alone give 2.
	 */
	public int getNextFreeSafeZoneId(){

		JSONObject szList = this.getSafeZones();
		int next;

		if(szList.has("2")){
			if(szList.has("3")){
				next = 5;

				//Skip ids that are already taken
				while(szList.has(String.valueOf(next))){
					next++;
				}
			}
			else{
				next = 3;
			}
		}
		else{
			next = 2;
		}

		return next;
	}

	/**
	 * Read from the enabled state of safe zone 4.
	 */
	public boolean    isSpeedLimitEnabled  ()                 {
		return getSpeedLimitSafeZone ().isEnabled();
	}
	/**
	 * One label per speedLimitValues entry, formatted through label_d_km_h.
	 */
	public String[]  getSpeedLimitValues  (Context _p_ctx){
		String[] res = new String[speedLimitValues.length];

		for(int i=0; i<speedLimitValues.length; i++){
			res[i] = _p_ctx.getString(R.string.label_d_km_h, speedLimitValues [i]);
		}

		return res;
	}
	/**
	 * Returns the shared static array itself, so a write to it affects every device instance.
	 */
	public int[]     getSpeedLimits       (){ return speedLimitValues;
	}
	/**
	 * Defaults to position 0 when the zone's speed is not one of the listed values; a speed of 90
	 * gives 3.
	 */
	public int getSelectedSpeedLimitIndex(){
		int res = 0;
		SafeZone sz = getSafeZone(getSpeedLimitSafeZoneID());

		for(int i=0; i<speedLimitValues.length; i++){
			if(speedLimitValues [i]==sz.getSpeed()) {
				res = i;
				break;
			}
		}
		return res;
	}

	public int     getWiFiSafeZoneID (){ return 1; }
	public int     getSpeedLimitSafeZoneID (){ return 4; }
	public boolean isAutoLiveLocationModeEnabled()             {return getSettings().optBoolean("autoLiveMode", false);}
	public GenericMyKiDevice setAutoLiveLocationModeEnabled(boolean p_bOnOff){ try {getSettings().put("autoLiveMode", p_bOnOff);}catch(Exception ignored){} return this; }

	public boolean        isNecklaceModeEnabled()             {return false;}
	public void setNecklaceModeEnabled (boolean p_bOn){}

	/**
	 * Returns the stored autoPowerOff object with time 20:00 and enabled false filled in where
	 * missing. When the object exists, those defaults are written into settings too; when it is
	 * absent, the new object is stored only once a setter puts it.
	 */
	public JSONObject getAutoPowerOffSetting(){
		JSONObject res = getSettings().optJSONObject("autoPowerOff");
		if(res == null){
			res = new JSONObject();
		}

		try {
			if(! res.has("time")){   res.put("time",    "20:00"); }
			if(! res.has("enabled")){res.put("enabled", false);   }
		}
		catch (Exception ignored){}

		return res;
	}
	public boolean isAutoPowerOffEnabled      ()                 {return getAutoPowerOffSetting().optBoolean("enabled");}
	/**
	 * Checks the raw stored object, not the defaulted one, and requires a five-character time
	 * containing a colon such as 07:30, so defaults that were never saved do not count.
	 */
	public boolean isAutoPowerOffSetUp        ()                 {
		JSONObject dnd = getSettings().optJSONObject("autoPowerOff");
		return dnd != null && dnd.has("time") && dnd.optString("time").length()==5 && dnd.optString("time").contains(":");

	}
	/**
	 * Writes the defaulted object back, which also stores any time that was filled in.
	 */
	public GenericMyKiDevice setAutoPowerOffEnabled   (boolean p_bOnOff)         {
		JSONObject aps = getAutoPowerOffSetting();
		try{
			aps.put("enabled", p_bOnOff);
			getSettings().put("autoPowerOff", aps);
		}
		catch (Exception ignored){}

		return this;
	}
	public GenericMyKiDevice setAutoPowerOffTime      (String p_sTime)           {  JSONObject aps = getAutoPowerOffSetting();try{ aps.put("time", p_sTime);getSettings().put("autoPowerOff", aps);}catch(Exception ignored){}return this;}
	public String getAutoPowerOffTime      ()                 {return  getAutoPowerOffSetting().optString("time", "20:00");}

	/**
	 * Same default-filling pattern as the auto power-off setting, under the autoReboot key.
	 */
	public JSONObject getAutoRebootSetting(){
		JSONObject res = getSettings().optJSONObject("autoReboot");
		if(res == null){
			res = new JSONObject();
		}

		try {
			if(! res.has("time")){   res.put("time",    "20:00"); }
			if(! res.has("enabled")){res.put("enabled", false);   }
		}
		catch (Exception ignored){}

		return res;
	}
	public boolean isAutoRebootEnabled      ()               {return getAutoRebootSetting().optBoolean("enabled");}
	public boolean isAutoRebootSetUp        ()               {
		JSONObject dnd = getSettings().optJSONObject("autoReboot");
		return dnd != null && dnd.has("time") && dnd.optString("time").length()==5 && dnd.optString("time").contains(":");

	}
	public GenericMyKiDevice setAutoRebootEnabled   (boolean p_bOnOff)      {
		JSONObject aps = getAutoRebootSetting();
		try{
			aps.put("enabled", p_bOnOff);
			getSettings().put("autoReboot", aps);
		}
		catch (Exception ignored){}

		return this;
	}

	public GenericMyKiDevice setAutoRebootTime      (String p_sTime)        {
		JSONObject aps = getAutoRebootSetting();
		try{
			aps.put("time", p_sTime);
			getSettings().put("autoReboot", aps);
		}
		catch (Exception ignored){}

		return this;
	}

	public String getAutoRebootTime      ()               {return  getAutoRebootSetting().optString("time", "20:00");}

	public JSONArray getEventHistory      ()                 {return this.eventHistory;}
	/**
	 * Null becomes an empty array.
	 */
	public GenericMyKiDevice setEventHistory      (JSONArray e)      {this.eventHistory = e!=null?e:new JSONArray();return this;}

	/**
	 * Also records the slot number on the contact itself; passing null clears the slot.
	 */
	public void setFavouriteContact(int _p_id, MyKiGenericContact _p_c){
		if(_p_c != null){
			_p_c.setFavourite(_p_id);
		}

		favouriteContacts.put(_p_id, _p_c);
	}
	/**
	 * Returns the stored contact; otherwise a new empty contact when _p_bGetDummy is true, or
	 * null.
	 */
	public MyKiGenericContact getFavouriteContact(int _p_id, boolean _p_bGetDummy){

		return favouriteContacts.get(_p_id)!=null ? favouriteContacts.get(_p_id) : (_p_bGetDummy?new MyKiGenericContact():null)  ;
	}

	/**
	 * Only slots 1 and 2 are exported, each as a contact id under its slot key; empty slots are
	 * left out.
	 */
	public JSONObject          getFavourites      (){
		JSONObject res = new JSONObject();
		try {
			if (this.getFavouriteContact(1, false) != null) {
				res.put("1", this.getFavouriteContact(1, false).getContactID());
			}
			if (this.getFavouriteContact(2, false) != null) {
				res.put("2", this.getFavouriteContact(2, false).getContactID());
			}
		}
		catch (Exception ignored) {}

		return res;
	}
	/**
	 * Keys are contact ids and values are each contact's own JSON; a failing entry is skipped.
	 */
	public JSONObject getPhoneBookAsJSONObject(){
		JSONObject result = new JSONObject();

		for(MyKiGenericContact kc : phoneBook.values()){
			try{
				result.put(kc.getContactID(), kc.toJSON());
			}
			catch (Exception ignored){}
		}

		return result;
	}

	public Map<String, MyKiGenericContact> getPhoneBook(){return this.phoneBook;}
	/**
	 * Each contact object gets its key written into id, which changes the passed JSON. Contacts
	 * with a favourite position above zero fill that slot first. parseFavourites then reapplies
	 * the favourites stored in settings, which take precedence for any slot they name.
	 */
	public GenericMyKiDevice setPhoneBook(JSONObject pb){
		this.phoneBook = new HashMap<>();

		if(pb != null) {
			Iterator<String> contacts = pb.keys();
			while (contacts.hasNext()) {
				String k = contacts.next();
				JSONObject c = pb.optJSONObject(k);
				if(c!=null) {
					try {
						c.put("id", k);
						MyKiGenericContact contact = new MyKiGenericContact(k, c);
						if (contact.getFavourite() > 0) {
							this.setFavouriteContact(contact.getFavourite(), contact);
						}

						this.phoneBook.put(k, contact);
					} catch (Exception ignored) {
					}
				}
			}
		}


		this.parseFavourites();
		return this;
	}

	/**
	 * For each slot in the settings' favourites object, looks up the contact id. An id missing
	 * from the phone book sets the slot to null, while an empty id leaves the slot as it was. Slot
	 * keys must be numeric for parseInt.
	 */
	public void parseFavourites(){
		JSONObject favourites = this.getSettings().optJSONObject(getSettingName("favourites"));

		if(favourites != null) {
			Iterator<String> fs = favourites.keys();
			while (fs.hasNext()) {
				String position = fs.next();
				String contactId = favourites.optString(position);

				if(contactId.length() > 0) {
					MyKiGenericContact contact = this.getContactByID(contactId, false);
					this.setFavouriteContact(Integer.parseInt(position), contact);
				}
			}
		}
	}

	public MyKiGenericContact getContactByID(String _p_id, boolean _p_bGetDummyContact){
		if(! this.phoneBook.containsKey(_p_id)){
			return _p_bGetDummyContact ? new MyKiGenericContact() : null;
		}

		return this.phoneBook.get(_p_id);
	}

	/**
	 * Favourites are re-parsed, so a slot that pointed to the removed contact becomes null.
	 */
	public Map<String, MyKiGenericContact> removeContact(String _p_id){
		this.phoneBook.remove(_p_id);
		this.parseFavourites();

		return this.phoneBook;
	}

	public Map<String, MyKiGenericContact> saveContact(String _p_id, MyKiGenericContact _p_contact){
		this.phoneBook.put(_p_id, _p_contact);

		return this.phoneBook;
	}

	/**
	 * Returns the first contact whose name, msisdn or username equals the argument, in HashMap
	 * iteration order, or null.
	 */
	public MyKiGenericContact findContact(String _p_sUserName){
		for(MyKiGenericContact c: this.phoneBook.values()){
			if( _p_sUserName.equals(c.getName()) || _p_sUserName.equals(c.getMsisdn()) || _p_sUserName.equals(c.getUsername())){
				return c;
			}
		}

		return null;
	}

	/**
	 * Same matching as findContact, but returns the key and skips null entries.
	 */
	public String findContactID(String _p_sUserName){
		for(String contactID: this.phoneBook.keySet()){
			MyKiGenericContact c = this.phoneBook.get(contactID);
			if(
					c != null
							&& (
							_p_sUserName.equals(c.getName()) || _p_sUserName.equals(c.getMsisdn()) || _p_sUserName.equals(c.getUsername())
					)
			){
				return contactID;
			}
		}

		return null;
	}
	/**
	 * Unknown ids get the placeholder drawable.
	 */
	public Bitmap getContactBitmap(Context _p_ctx, String _p_contactId){
		if(this.phoneBook.containsKey(_p_contactId)){
			return getContactBitmap(_p_ctx, this.phoneBook.get(_p_contactId));
		}
		else{
			return BitmapFactory.decodeResource(_p_ctx.getResources(), R.drawable.device_icon_placeholder);
		}
	}

	/**
	 * Decodes the cached file named by getContactImagePath, or the placeholder when that file is
	 * not on disk; decodeFile itself returns null for a file it cannot decode.
	 */
	public Bitmap getContactBitmap(Context _p_ctx, MyKiGenericContact _p_contact){
		Bitmap res;
		String path = this.getContactImagePath(_p_ctx, _p_contact);
		File f = new File(path);

		Utils.logData("Searching for file "+ f.getAbsolutePath() + " ... "+ f.exists());

		if (f.exists()){
			res = BitmapFactory.decodeFile(f.getAbsolutePath());
		}
		else{
			res = BitmapFactory.decodeResource(_p_ctx.getResources(), R.drawable.device_icon_placeholder);
		}

		return res;
	}

	/**
	 * Appends the image time as a query value, so a newer image time yields a different URL;
	 * contacts without an image get an empty string.
	 */
	public String getContactFullImageURL(MyKiGenericContact _p_contact){
		String url = "";
		if(_p_contact.hasImage()){
			url = _p_contact.getImageUrl()+"?_="+_p_contact.getImageTime();
		}

		return url;
	}

	/**
	 * The path holds the device id and the image time, as
	 * files/contacts/<device>/<contact>_<time>.png, so a new image time points at a new file.
	 */
	public String getContactImagePath(Context _p_ctx, MyKiGenericContact _p_contact){
		return _p_ctx.getFilesDir()+"/contacts/"+this.getId()+"/"+_p_contact.getContactID()+"_"+_p_contact.getImageTime()+".png";
	}

	/**
	 * With an empty _p_sID the id becomes the current epoch time in seconds, so two contacts
	 * created within the same second get the same id. _p_image supplies the url and time and must
	 * not be null.
	 */
	public MyKiGenericContact createContact(String _p_sName, String _p_sUserName, String _p_sMsisdn, String _p_sGroup, JSONObject _p_image, int _p_iFav, String _p_sID){
        return new MyKiGenericContact()
				.setName(_p_sName)
				.setUsername(_p_sUserName)
				.setImageUrl(_p_image.optString("url"))
				.setImageTime(_p_image.optLong("time"))
				.setMsisdn(_p_sMsisdn)
				.setFavourite(_p_iFav)
				.setGroup(_p_sGroup)
				.setContactID(_p_sID.length()>0 ? _p_sID : String.valueOf(System.currentTimeMillis()/1000));
	}

	public int getPhoneBookSerial(){return this.phoneBookSerial;}
	public void setPhoneBookSerial(int _p_serial){this.phoneBookSerial=_p_serial;}

	public int getSettingsSerial(){return this.settingsSerial;}
	public void setSettingsSerial(int _p_serial){this.settingsSerial=_p_serial;}

	public int getScreenTimeoutIndex()                 {return getSettings().optInt(getSettingName("screenTimeoutIndex"),       0); }
	public void setScreenTimeoutIndex(int index)       {try {getSettings().put(getSettingName("screenTimeoutIndex"), index);}catch(Exception ignored){}}
	public int getScreenBrightness()                   {return getSettings().optInt(getSettingName("brightness"),         5); }
	public void setScreenBrightness(int brightness)    {try {getSettings().put(getSettingName("brightness"), brightness);}catch(Exception ignored){}}

	/**
	 * MJUNR is assumed when no code is stored; setDeviceCode also turns an empty code into MJUNR.
	 */
	public String getDeviceCode                 ()                          {return getSettings().optString("deviceCode", "MJUNR");    }
	public GenericMyKiDevice setDeviceCode(String _p_sCode){
		if(_p_sCode.length()==0){_p_sCode = "MJUNR";}
		try{
			getSettings().put("deviceCode", _p_sCode);
		}catch(Exception _p_e){}

		return this;
	}

	/**
	 * Codes without a display name in getDeviceCodeIndex, such as MK000, get the unknown-device
	 * label.
	 */
	public String getDeviceCodeName                 (Context _p_ctx){
		return getDeviceCodeIndex().length()>0 ? _p_ctx.getString(R.string.label_Device_type__s_watch, getDeviceCodeIndex()) : _p_ctx.getString(R.string.label_Unknown_device);
	}
	public String getDeviceCodeIndex                 (){
		String result = "";
		switch(getDeviceCode()){
			case "MJUNR": result = "MyKi Junior";   break;
			case "M4GKV": result = "MyKi 4";        break;
			case "M4GG5":
			case "M4GG3": result = "MyKi 4x";       break;
			case "MKW02": result = "MyKi 4 LITE";   break;
			case "MKW01": result = "MyKi Watch";    break;
			case "M4EMU": result = "Android Emulator"; break;
			case "MKT01": result = "MyKi Touch";    break;
			case "MLT06": result = "MyKi 4e";       break;
			case "MLT08": result = "MyKi 4f";       break;
			default:      result = "";              break;
		}
		return result;
	}

	/**
	 * The message is addressed to this device's id, and the third argument is stored as its
	 * sender. Emoji content must be a decimal index such as 3, or parseInt throws; unmatched types
	 * become outgoing text.
	 */
	public MyKiGenericChatMessage generateMessage(String type, String content, String to){
		MyKiGenericChatMessage message = new MyKiGenericChatMessage();

		message.setContent(content);
		message.setTo(this.getId());
		message.setFrom(to);

		switch (type){
			case MSG_TYPE_AUDIO:    message.setType(MyKiGenericChatMessage.MessageType.OUTGOING_AUDIO); break;
			case MSG_TYPE_PHOTO:    message.setType(MyKiGenericChatMessage.MessageType.OUTGOING_PHOTO); break;
			case MSG_TYPE_EMOTE:    message.setType(MyKiGenericChatMessage.MessageType.OUTGOING_EMOTE); message.setEmoIndex(Integer.parseInt(content));break;
			case MSG_TYPE_TEXT:
			default:          message.setType(MyKiGenericChatMessage.MessageType.OUTGOING_TEXT);

		}

		return message;
	}

	/**
	 * The listener list is read when the callback fires, so the listeners registered at reply time
	 * are the ones notified. The dlr value is stored on the message before any listener sees it.
	 */
	public void sendChatMessage(final MyKiGenericChatMessage ncm){
		MyKiGenericAPI.sendChatMessage(ncm, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Utils.logData("Message sent: "+ response);

				ncm.setStatus(response.optString("dlr"));

				for(MyKiGenericDeviceEventListener l : myKiGenericDeviceEventListeners){
					// Only the received state counts as sent; a dlr of failed, or an empty dlr,
					// reaches onChatMessageFailed with that value as the reason.
					if(MSG_DLR_RECEIVED.equals(ncm.getStatus())){
						l.onChatMessageSent(ncm);
					}
					else{
						l.onChatMessageFailed(ncm, ncm.getStatus());
					}
				}

			}
		}, new Runnable() {
			@Override
			public void run() {
				Utils.logData("Failed to send message "+ ncm);

				// A network failure reports the fixed reason Network error to every listener.
				for(MyKiGenericDeviceEventListener l : myKiGenericDeviceEventListeners){
					l.onChatMessageFailed(ncm, "Network error");
				}
			}
		});
	}

	public HashSet<CalendarDay> getEventDates(){
		return eventDates;
	}

	/**
	 * Rebuilds the set from entries with a positive count and a non-empty ISO yyyy-MM-dd date. The
	 * minimum resets to today and moves back to the earliest day, while the maximum is never
	 * reset, only raised. An empty array clears the set and keeps both bounds. Unparseable dates
	 * are logged and skipped.
	 */
	public void setEventDates(JSONArray _p_dates){
		eventDates = new HashSet<>();
		if(_p_dates.length() > 0){
			eventsMinDate = CalendarDay.today();

			for(int i = 0; i < _p_dates.length(); i++){
				JSONObject d = _p_dates.optJSONObject(i);

				if(d != null && d.optInt("count") > 0 && d.optString("date").length() > 0){
					try{
						CalendarDay day = CalendarDay.from(LocalDate.parse(d.optString("date")));

						if(day.isBefore(eventsMinDate)) eventsMinDate = day;
						if(day.isAfter(eventsMaxDate))  eventsMaxDate = day;

						eventDates.add(day);
					}

					catch (Exception _p_e){
						Utils.logData("Failed to parse String["+d.optString("date")+"] to CalendarDay");
					}
				}
			}
		}
	}

	public CalendarDay getEventsMinDate(){
		return eventsMinDate;
	}

	public void setEventsMinDate(CalendarDay _p_minDate){
		eventsMinDate = _p_minDate;
	}

	/**
	 * Starts as the day the instance was created and only moves later through setEventDates.
	 */
	public CalendarDay getEventsMaxDate(){
		return eventsMaxDate;
	}

	public long getRegistrationTimestamp(){
		return getSettings().optLong("regTS");
	}

	/**
	 * regTS is in seconds; multiplying by 1000 and dividing by the milliseconds per day gives the
	 * epoch day, so 259200 gives day 3. Without a timestamp, today is returned.
	 */
	public CalendarDay getRegistrationDate(){
		CalendarDay res = CalendarDay.today();

		long ts = getRegistrationTimestamp();
		if(ts > 0) {
			res = CalendarDay.from(LocalDate.ofEpochDay(1000L * ts / (1000L * 60L * 60L * 24L)));
		}

		return res;
	}

	/**
	 * Only an enabled dndTime overwrites the dnd_ fields. The HH and MM parts are joined as text,
	 * so 22:00 becomes 2200 and 07:30 becomes 730. A time without a colon makes dndFrom[1] throw.
	 */
	private void initDnD (JSONObject dnd){

		if(dnd != null && dnd.optBoolean("enabled")){

			String[] dndFrom = dnd.optString("from", "22:00").split(":");
			String[] dndTo = dnd.optString("to", "08:00").split(":");

			dnd_hourStart   = Integer.parseInt(dndFrom[0]+""+dndFrom[1]);
			dnd_hourEnd     = Integer.parseInt(dndTo[0]+""+dndTo[1]);
			dnd_daysEnabled = dnd.optString("dow", "1111111").toCharArray();

			dnd_silentRing  = dnd.optBoolean("silentRing", true);
			dnd_rejectCalls = dnd.optBoolean("rejectCalls", false);
			dnd_enabled     = dnd.optBoolean("enabled", false);
		}

		Calendar calendar = Calendar.getInstance();
		// DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so subtracting 2 gives Monday 0 and Sunday
		// -1, which the next step moves to 6.
		dnd_today = calendar.get(Calendar.DAY_OF_WEEK) - 2;//Calendar.MONDAY = 2

		if(dnd_today== -1) {
			dnd_today = 6;
		}

		// Current local time as HHMM, so 21:05 gives 2105.
		dnd_now = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);
	}

	/**
	 * Without time_offset, the device's own isInDND status is used. Otherwise the device's local
	 * clock is rebuilt by shifting now by the difference between the phone's and the device's UTC
	 * offsets. The day flag and time window are then checked against that clock.
	 */
	public boolean isDndOn(){
		boolean res = isDndSupported() && getDndSetting().optBoolean("enabled");

		if(res){
			if(! getSettings().has("time_offset")){ res = getStatus().optBoolean("isInDND"); }
			else {

				long siOffset = getSettings().optLong("time_offset", TimeZone.getDefault().getOffset(System.currentTimeMillis()));
				long myOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
				// A phone at UTC+2 (7200000 ms) and a device at UTC+0 give changeSi 7200000, so
				// two hours are taken off before reading the hour and minute.
				long changeSi = myOffset - siOffset;

				Calendar cal = Calendar.getInstance();

				cal.setTimeInMillis(System.currentTimeMillis() - changeSi);

				int now = cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE);
				int today = cal.get(Calendar.DAY_OF_WEEK) - 2;//Calendar.MONDAY = 2
				if (today == -1) {
					today = 6;
				}

				// Picks today's character from the Monday-first dow string; a 0 ends the check
				// with false.
				res = !getDndDays().split("")[today].equals("0");

				if (res) {

					long dndFrom = getDndTimeFromInt();
					long dndTo = getDndTimeToInt();

					// A window crossing midnight, such as 2200 to 800, is on when now is at least
					// 2200 or below 800, so 2330 and 0700 are on and 1200 is off. A same-day
					// window needs now to lie between the two ends.
					if (dndFrom > dndTo) {
						res = dndFrom <= now || now < dndTo;
					} else {
						res = dndFrom <= now && now < dndTo;
					}
				}
			}
		}

		return res;
	}

	/**
	 * Replaces the whole batterySaveMode object with one that holds only enabled.
	 */
	public GenericMyKiDevice setBatterySaveModeEnabled(boolean _p_bEnabled  ){try {getSettings().put("batterySaveMode", new JSONObject().put("enabled", _p_bEnabled));}catch(Exception ignored){}                                                                                      return  this;}
	/**
	 * Live state from status, distinct from the configured flag below.
	 */
	public boolean                           isInBatterySaveMode()     {return getStatus()  .optBoolean("batterySaveMode");}
	public boolean                           isBatterySaveModeEnabled(){final JSONObject s=getSettings().optJSONObject("batterySaveMode");return s!=null&&s.optBoolean("enabled");}

	/**
	 * The cache is loaded from Preferences while it is empty, so a device with no cached data
	 * reads Preferences on every call. The day key comes from Utils.formatDate, applied to the
	 * calendar day's epoch milliseconds at midnight UTC.
	 */
	public boolean hasEventsOnDate(Context _p_ctx, CalendarDay _p_date, String _p_type){
		boolean res = false;

		if(eventDateList.length() == 0){
			eventDateList = Preferences.getDeviceCachedData_JSONObject(_p_ctx, getId(), "devices", "eventDates");
		}

		String day = Utils.formatDate(_p_date.getDate().toEpochDay() * 86400000);

		JSONObject events = eventDateList.optJSONObject(day);
		if(events != null){
			JSONArray types = events.optJSONArray("events");
			if(types != null){
				for(int i=0; i<types.length(); i++){
					if(_p_type.equals(types.optString(i))){
						res = true;
						break;
					}
				}
			}
		}

		return res;
	}

	/**
	 * Codes not listed, including those reaching the default label placed at the head of its
	 * group, use the 4g flag array. The index comes from getIndexOfRealLanguage on the stored
	 * language, with flag_uk as the fallback resource. The TypedArray is recycled before
	 * returning.
	 */
	public int getCurrentLanguageIcon(Resources _p_res){
		int res = 0;
		TypedArray  flagIcons;
		switch (getDeviceCode()){
			case "MJUNR":
				flagIcons = _p_res.obtainTypedArray(R.array.language_list_junior_flags);
				break;
			case "MKW01":
				flagIcons = _p_res.obtainTypedArray(R.array.language_list_watch_flags);
				break;
			case "MKW02":
				flagIcons = _p_res.obtainTypedArray(R.array.language_list_4lite_flags);
				break;
			case "MKT01":
				flagIcons = _p_res.obtainTypedArray(R.array.language_list_touch_flags);
				break;
			default:
			case "M4GG3":
			case "MLT06":
			case "MLT08":
			case "M4GKV":
				flagIcons = _p_res.obtainTypedArray(R.array.language_list_4g_flags);
				break;
		}
		res = flagIcons.getResourceId(this.getIndexOfRealLanguage(this.getLanguage()), R.drawable.flag_uk);
		flagIcons.recycle();
		return res;
	}

	/**
	 * Same device-code grouping as getCurrentLanguageIcon.
	 */
	public String[] getLanguagesArray(Resources _p_res){
		String[] res = new String[]{};
		switch (getDeviceCode()){
			case "MJUNR":
				res = _p_res.getStringArray(R.array.language_list_junior);
				break;
			case "MKW01":
				res = _p_res.getStringArray(R.array.language_list_watch);
				break;
			case "MKW02":
				res = _p_res.getStringArray(R.array.language_list_4lite);
				break;
			case "MKT01":
				res = _p_res.getStringArray(R.array.language_list_touch);
				break;
			default:
			case "M4GG3":
			case "MLT06":
			case "MLT08":
			case "M4GKV":
				res = _p_res.getStringArray(R.array.language_list_4g);
				break;
		}
		return res;
	}

	/**
	 * Mappings between a list position and the device's language id; in this class both directions
	 * return their argument unchanged.
	 */
	public int getRealLanguageIndex(int _p_iLangIndex){
		return _p_iLangIndex;
	}
	public int getIndexOfRealLanguage(int _p_iAppLanguageID){
		return _p_iAppLanguageID;
	}

	/**
	 * Returns the model's key for a logical setting, or the name itself when unmapped. With
	 * settingNames {"name": "label"}, getName would read the label key.
	 */
	public String getSettingName(String _p_sSettingName){
		return this.settingNames.optString(_p_sSettingName, _p_sSettingName);
	}

	public boolean isExtendedDND(){return this.extendedDND;}
	public boolean isDndNoWeekends(){return this.dndNoWeekends;}
	/**
	 * Always true in this class, so isDndOn goes on to check the enabled flag.
	 */
	public boolean isDndSupported(){return true;}

	/**
	 * Appends "from - to" and then a day summary read Monday first, so 0000011 means Saturday and
	 * Sunday. The four fixed patterns get a single label. Any other pattern lists each short name
	 * from the comma-separated label_week_days_short whose character is 1.
	 */
	public String getDndSummary(Context _p_ctx){
		StringBuilder res = new StringBuilder();
		String[] weekDaysFull = _p_ctx.getString(R.string.label_week_days_short).split(",");

		res.append(this.getDndTimeFrom());
		res.append(" - ");
		res.append(this.getDndTimeTo());

		if("0000000".equals(this.getDndDays())){
			res.append(", ").append(_p_ctx.getString(R.string.label_Never));
		}
		else if("1111111".equals(this.getDndDays())){
			res.append(", ").append(_p_ctx.getString(R.string.label_Every_day));
		}
		else if("0000011".equals(this.getDndDays())){
			res.append(", ").append(_p_ctx.getString(R.string.label_Weekends));
		}
		else if("1111100".equals(this.getDndDays())){
			res.append(", ").append(_p_ctx.getString(R.string.label_Mon_Fri));
		}
		else{
			for(int idx = 0; idx < weekDaysFull.length; idx++){
				boolean active = "1".equals(this.getDndDays().substring(idx, idx+1));

				if(active){
					res.append(", ").append(weekDaysFull[idx]);
				}
			}
		}

		return res.toString();
	}

	/**
	 * A stored object with fewer than six keys is replaced by defaults: 22:00 to 08:00, no days,
	 * disabled, silent ring on. These defaults are not stored until a setter saves them.
	 */
	public JSONObject getDndSetting(){
		JSONObject res = getSettings().optJSONObject("dndTime");

		if(res == null || res.length() < 6){
			res = new JSONObject();
			try{
				res.put("from", "22:00").put("to", "08:00").put("dow", "0000000").put("enabled", false).put("silentRing", true).put("rejectCalls", false);
			}
			catch (Exception ignored){}
		}

		return res;
	}

	public String getDndTimeFrom(){return getDndSetting().optString("from", "22:00");}
	/**
	 * Converts HH:MM to HHMM, so 07:30 gives 730.
	 */
	public int getDndTimeFromInt(){
		String dndFrom = getDndTimeFrom();
		String[] tf = dndFrom.split(":");
		return Integer.parseInt(tf[0])*100+Integer.parseInt(tf[1]);
	}
	/**
	 * Both ends are written together and saved back into settings.
	 */
	public void setDndTimes       (String p_sFrom, String p_sTo){JSONObject dnd=getDndSetting();try{dnd.put("from", p_sFrom);dnd.put("to", p_sTo);getSettings().put("dndTime", dnd);}catch(Exception ignored){}}

	public String getDndTimeTo(){return getDndSetting().optString("to", "08:00");}
	public int getDndTimeToInt(){
		String dndTo = getDndTimeTo();
		String[] tf = dndTo.split(":");
		return Integer.parseInt(tf[0])*100+Integer.parseInt(tf[1]);
	}

	/**
	 * Anything other than seven characters reads as all days off.
	 */
	public String getDndDays(){
		String res = getDndSetting().optString("dow", "0000000");
		return res.length() == 7 ? res : ("0000000");
	}
	public void           setDndDays            (String p_sDays)          {JSONObject dnd=getDndSetting();try{dnd.put("dow", p_sDays);getSettings().put("dndTime", dnd);}catch(Exception ignored){}}

	/**
	 * A live status dnd value of 1 also counts as silent ringing.
	 */
	public boolean isDndSilentRinging       ()            {return getStatus() .optInt("dnd")==1 || getDndSetting().optBoolean("silentRing" ); }
	/**
	 * Silent ringing and call rejection are kept opposite: setting one flag writes the inverse
	 * into the other.
	 */
	public void           setDndSilentRinging   (boolean p_bOnOff)        {JSONObject dnd=getDndSetting();try{dnd.put("silentRing", p_bOnOff);dnd.put("rejectCalls", !p_bOnOff);getSettings().put("dndTime", dnd);}catch(Exception ignored){}}

	/**
	 * A live status dnd value of 2 also counts as rejecting calls.
	 */
	public boolean isDndRejectingCalls      ()            {return getStatus() .optInt("dnd")==2 || getDndSetting().optBoolean("rejectCalls");      }
	public void           setDndRejectCalls     (boolean p_bOnOff)        {JSONObject dnd=getDndSetting();try{dnd.put("rejectCalls", p_bOnOff);dnd.put("silentRing", !p_bOnOff);getSettings().put("dndTime", dnd);}catch(Exception ignored){}}

	public boolean isDndEnabled             ()            {return getDndSetting().optBoolean("enabled");                                  }
	public void           setDndEnabled         (boolean p_bOnOff)        {JSONObject dnd=getDndSetting();try{dnd.put("enabled", p_bOnOff);getSettings().put("dndTime", dnd);}catch(Exception ignored){}}


	/**
	 * A stored object with fewer than three keys falls back to 22:00 to 08:00, disabled; the
	 * fallback is stored only when a setter runs.
	 */
	public JSONObject getNightModeSetting(){
		JSONObject res = getSettings().optJSONObject("nightMode");
		try{
		if(res == null || res.length() < 3){
			res = new JSONObject().put("from", "22:00").put("to", "08:00").put("enabled", false);
		}}catch(Exception ignored){}

		return res;
	}

	public boolean isInNightMode      ()                 {return getStatus().optBoolean("isInNightMode", false);}
	public boolean isNightModeEnabled ()                 {return getNightModeSetting().optBoolean("enabled");   }
	/**
	 * Requires both times in five-character HH:MM form in the stored object itself.
	 */
	public boolean isNightModeSetUp   ()                 {
		JSONObject nm = getSettings().optJSONObject("nightMode");
		return  nm!=null && nm.optString("from", "").length() == 5 && nm.optString("from", "").contains(":")
		        && nm.optString("to", "").length() == 5 && nm.optString("to",   "").contains(":");
	}
	public String       getNightModeTimeFrom (){return getNightModeSetting().optString("from",     "22:00");}
	public String       getNightModeTimeTo   (){return getNightModeSetting().optString("to",       "08:00");}
	public String       getNightModeSummary  (){return String.format(Locale.ENGLISH, "%s - %s", getNightModeTimeFrom(), getNightModeTimeTo());}

	public void setNightModeTimes       (String p_sFrom, String p_sTo){
		JSONObject nm = getNightModeSetting();
		try{nm.put("from", p_sFrom).put("to", p_sTo);getSettings().put("nightMode", nm);}catch(Exception ignored){}
	}

	public void setNightModeEnabled     (boolean p_bOnOff)            {
		JSONObject nm = getNightModeSetting();
		try{nm.put("enabled", p_bOnOff);getSettings().put("nightMode", nm);}catch(Exception ignored){}

	}

	/**
	 * Generic write of any key into settings; put errors, such as a non-finite number, are
	 * ignored.
	 */
	public void setSetting(String _p_sSetting, Object _p_value){
		try {
			getSettings().put(_p_sSetting, _p_value);
		}
		catch (Exception ignored){}

	}

    public int getChildAgeYears() {
        return this.childAgeYears;
    }

	public void setChildAgeYears(int childAgeYears) {
		this.childAgeYears = childAgeYears;
	}

	public int getChildAgeMonths() {
		return this.childAgeMonths;
	}

	public void setChildAgeMonths (int childAgeMonths){
		this.childAgeMonths = childAgeMonths;
	}

	public int getGoalDistance() {
		return this.goalDistance;
	}

	/**
	 * Derives goal steps by dividing by oneStepLength, giving 0 when no stride is known, then goal
	 * calories from those steps. A distance of 2000 with a 0.3526 m stride gives 5672 steps.
	 */
	public void setGoalDistance(int goalDistance) {
		this.goalDistance = goalDistance;
		this.setGoalSteps(this.oneStepLength > 0?(int)(this.goalDistance / this.oneStepLength):0);
		this.setGoalCalories((int)this.stepsToActiveCalories(this.getGoalSteps()));
	}

	public int getGoalActiveTime() {

		return this.goalActiveTime;
	}

	public void setGoalActiveTime(int goalActiveTime) {
		this.goalActiveTime = goalActiveTime;
	}

	public boolean isChildMale() {
		return this.childIsMale;
	}

	/**
	 * Sets the stride ratio to 0.415 for male or 0.413 for female but does not refresh
	 * oneStepLength; setChildHeight has to run afterwards for the new ratio to take effect.
	 */
	public void setChildIsMale(boolean childIsMale) {
        this.childIsMale = childIsMale;
        this.heightToStepLength = this.childIsMale ? 0.415 : 0.413;
		this.logChildMetrics();
    }

	private void logChildMetrics(){
		Utils.logData("Child is " + (this.childIsMale ? "Male" : "Female") + ", " + (this.childIsMale ? "he" : "she") + " is " + this.childHeight + "cm tall, weighs " + this.childWeight
				+ "kg and is " + this.childAgeYears + " years and " + this.childAgeMonths + " months old. " + (this.childIsMale ? "His" : "Her") + " step is " + this.oneStepLength + " meters long");
	}

	public String getBirthDay() {
		return this.birthDay;
	}

	/**
	 * Parses dd.MM.yyyy; a string that fails to parse leaves the calendar at now, giving age 0.
	 * The age uses 365-day years and 30-day months, so 800 days gives 2 years and (800 - 730) / 30
	 * = 2 months.
	 */
	public void setBirthDay(String birthDay) {
		this.birthDay = birthDay;

		Date bday = null;
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);

		try {
			bday = df.parse(birthDay);
		}
		catch (Exception ignored){}

		this.birthDayCalendar = Calendar.getInstance();
		if(bday != null){
			this.birthDayCalendar.setTimeInMillis(bday.getTime());
			// Pins the time of day to 01:00:00.000 on the birth date.
			this.birthDayCalendar.set(Calendar.HOUR_OF_DAY, 1);
			this.birthDayCalendar.set(Calendar.MINUTE, 0);
			this.birthDayCalendar.set(Calendar.SECOND, 0);
			this.birthDayCalendar.set(Calendar.MILLISECOND, 0);
		}

        long days = (System.currentTimeMillis() - this.birthDayCalendar.getTimeInMillis()) / (1000  * 60 * 60 * 24);
		Utils.logData("Child age: "+days +" days");
		int childAgeYears = (int)(days / 365);
		int childAgeMonths = (int)((days - (childAgeYears * 365)) / 30);

		this.setChildAgeYears(childAgeYears);
		this.setChildAgeMonths(childAgeMonths);
	}

	public Calendar getBirthDayCalendar(){
		if(this.birthDayCalendar == null){
			this.birthDayCalendar = Calendar.getInstance();
		}

		return this.birthDayCalendar;
	}

	public String getDisplayAge(Context _p_ctx){
		String tmpl = _p_ctx.getString(R.string.label_age_short);
        tmpl = String.format(Locale.ENGLISH, tmpl, this.getChildAgeYears(), this.getChildAgeMonths());

		return tmpl;
	}

	/**
	 * Same 365-day and 30-day arithmetic as setBirthDay, applied to any calendar; null gives 0
	 * years and 0 months.
	 */
	public String getDisplayAge(Context _p_ctx, Calendar _p_calendar){
		String tmpl = _p_ctx.getString(R.string.label_age_short);

		if(_p_calendar == null){
			return String.format(Locale.ENGLISH, tmpl, 0, 0);
		}

		long days = (System.currentTimeMillis() - _p_calendar.getTimeInMillis()) / (1000  * 60 * 60 * 24);
		int childAgeYears = (int)(days / 365);
		int childAgeMonths = (int)((days - (childAgeYears * 365)) / 30);

		tmpl = String.format(Locale.ENGLISH, tmpl, childAgeYears, childAgeMonths);

		return tmpl;
	}

	public double getStepLength(){
		return this.oneStepLength;
	}

	/**
	 * Meters for a number of steps: height in cm times the stride ratio times steps times 0.708,
	 * divided by 100. For 120 cm, male and 1 step, that is 120 × 0.415 × 0.708 / 100 ≈ 0.3526 m. A
	 * height of 0 or below gives 0.
	 */
	public double stepsToDistance(int _p_steps){
		if(childHeight <= 0){
			return 0;
		}
        else return getChildHeight() * this.heightToStepLength * (_p_steps * METRIC_WALKING_FACTOR) / 100; //result should be in meters
	}

	/**
	 * The stride in hundredths of a cm is truncated to an int first. If that product is 4980, then
	 * 1000 steps give 1000 × 0.708 × 4980 / 100000 ≈ 35.26.
	 */
	public double stepsToActiveCalories(int _p_steps){
		if(childHeight <= 0){
			return 0;
		}
		else{
			return _p_steps * METRIC_WALKING_FACTOR * (int)(childHeight * this.heightToStepLength * 100.0) / 100000.0;
		}
	}

	public boolean isInLiveLocationMode(){
		return this.getStatus().optBoolean("locationLiveMode");
	}

	public int getGoalSteps() {
		return this.goalSteps;
	}

	public void setGoalSteps(int goalSteps) {
		this.goalSteps = goalSteps;
	}

	public int getGoalCalories() {
		return this.goalCalories;
	}

	public void setGoalCalories(int goalCalories) {
		this.goalCalories = goalCalories;
	}

	/**
	 * Read from the mapped sos key; formatSosAction turns a number into a tel: URI.
	 */
	public String getSosAction(){
			return getSettings().optString(getSettingName("sos"));
		}


	public boolean isLocked(){
				return getSettings().optBoolean("locked");
			}

	/**
	 * Same key that isLocked and setLocked use.
	 */
	public String getPreferencesKeyLocked(){ return "locked"; }
	public void setLocked(boolean _p_bLocked){ try {getSettings().put("locked", _p_bLocked);}catch(Exception ex){} }


	public String formatSosAction (String _p_sNumber){return "tel:"+_p_sNumber;}

	/**
	 * Case-insensitive username match that returns the first hit in HashMap order, or null.
	 */
	public MyKiGenericContact findContactForUsername(String _p_username){
		MyKiGenericContact res = null;

		for(MyKiGenericContact c : phoneBook.values()){
			if(_p_username.equalsIgnoreCase(c.getUsername())){
				res = c;
				break;
			}
		}

		return res;
	}

	/**
	 * Same status field as getMobileBand, but N/A when absent.
	 */
	public String getNetworkType(){
		return getStatus().optString("mode", "N/A");
	}

	/**
	 * Sends a GET with an empty parameter object to a path built from the device id and code. The
	 * listener receives only the data object, and only when the reply has one. With no error
	 * listener, a failed request never calls back.
	 */
	public void checkForOTAUpdate(final Response.Listener<JSONObject> _p_listener){
		String url = "https://ota.vendor.example/api/latestZip/"+this.getId()+ "/" + this.getDeviceCode();

		JSONObject params = new JSONObject();

		MyVolley.sendRequest(
				Request.Method.GET,
				url,
				params,
				response -> {
					Utils.logData("OTA Response from "+url+": "+response.toString());

					JSONObject data = response.optJSONObject("data");
					if(data != null) _p_listener.onResponse(data);
				},
				null);
	}

	/**
	 * Builds a new list on each call, so callers may modify it.
	 */
	public List<Integer> getHiddenNotificationPermissions(){
		List<Integer> res = new ArrayList<>();
		res.add(2);
		res.add(3);

		return res;
	}


	/**
	 * Stored under lang, 1 when absent.
	 */
	public int getLanguage(){
		return getSettings().optInt("lang", GenericMyKiDevice.DEFAULT_LANGUAGE_INDEX);
	}

	/**
	 * Sets the language of the device
	 * @param _p_language index of the language
	 * @return this
	 */
	public GenericMyKiDevice setLanguage(int _p_language){
		try {
			getSettings().put("lang", _p_language);
		}
		catch (Exception ignored){}
		return this;
	}

	public String getPhotoContent(){
		return photoContent;
	}

	public GenericMyKiDevice setPhotoContent(String photoContent) {
		this.photoContent = photoContent;
		return this;
	}

	/**
	 * Contacts needs more than one phone book entry. Owner information needs height, weight, both
	 * goals and a birthday other than the 01.01.2019 default. Display counts any change from the
	 * defaults (wallpaper or face 1, lock screen on, brightness 5, timeout index 0) or a contact
	 * in favourite slot 2. Safe zones needs any stored zone, and unknown steps are false.
	 */
	public boolean isSetupStepCompleted (String _p_step){
		boolean res = false;

		switch (_p_step){
			case "accountCompletionContacts":
				res = this.getPhoneBook().size() > 1;
				break;

			case "accountCompletionOwnerInformation":
				res = this.getChildHeight() > 0 && this.getChildWeight() > 0
						&& this.getBirthDay().length() > 0
						&& !"01.01.2019".equals(this.getBirthDay())
						&& this.getGoalActiveTime() > 0
						&& this.getGoalDistance() > 0;
				break;

			case "accountCompletionDisplay":
				res = this.getWallpaper()!=1 || this.getWatchFace() != 1 || !this.isLockScreenEnabled()
						|| this.getFavouriteContact(2, false) != null
						|| this.getScreenBrightness() != 5 || this.getScreenTimeoutIndex() != 0;
				break;

			case "accountCompletionSounds":
				// The ringtones are compared with 1, and a missing ringtone key is read as 1, so
				// it does not mark this step as done.
				res = this.getVolumeForVoiceCalls()!=5 || this.getVolumeAlarm()!=5 || this.getVolumeNotification()!=5
						|| this.getAudioProfile()!=0
						|| getSettings().optInt("ringtoneAlarm", 1)!=1 || getSettings().optInt("ringtoneNotif", 1)!=1 || getSettings().optInt("ringtoneVoice", 1)!=1;
				break;

			case "accountCompletionSafeZones":
				res = this.getSafeZones().length() > 0;
				break;

			default:
				break;
		}

		return res;
	}

	/**
	 * Each completed step adds 100 / steps + 1 points, so with five steps each is worth 21. Four
	 * completed steps give 84, and all five give 105, capped to 100. A step list with no entries
	 * returns -1.
	 */
	public int setupCompletion (){
		if(setupCompletionSteps().length == 0){
			return -1;
		}

		int score = 100 / setupCompletionSteps().length + 1;
		int res = 0;

		for (String step : setupCompletionSteps()){
			if(isSetupStepCompleted(step)){
				res += score;
			}
		}

		return Math.min(res, 100);
	}

	public String[] setupCompletionSteps(){

		return new String[]{"accountCompletionContacts", "accountCompletionOwnerInformation", "accountCompletionDisplay", "accountCompletionSounds", "accountCompletionSafeZones"};
	}

	/**
	 * Action names for each completion step; unknown steps get an empty string.
	 */
	public String getSetupCompletionIntentAction(String _p_step){
		String res = "";

		switch (_p_step){
			case "accountCompletionContacts":
				res = "actionShowDeviceContacts";
				break;

			case "accountCompletionOwnerInformation":
				res = "actionShowOwnerInformation";
				break;

			case "accountCompletionDisplay":
				res = "actionShowDeviceDisplaySettings";
				break;

			case "accountCompletionSounds":
				res = "actionShowDeviceAudioSettings";
				break;

			case "accountCompletionSafeZones":
				res = "actionShowSafeZonePage";
				break;

			default:
				break;
		}

		return res;
	}

	public String getSetupCompletionStepName(Context _p_ctx, String _p_step){
		String res = "";

		switch (_p_step){
			case "accountCompletionContacts":
				res = _p_ctx.getString(R.string.label_Add_contacts);
				break;

			case "accountCompletionOwnerInformation":
				res = _p_ctx.getString(R.string.label_Set_child_information);
				break;

			case "accountCompletionDisplay":
				res = _p_ctx.getString(R.string.label_Change_device_looks);
				break;

			case "accountCompletionSounds":
				res = _p_ctx.getString(R.string.label_Customise_sounds);
				break;

			case "accountCompletionSafeZones":
				res = _p_ctx.getString(R.string.label_Add_safe_zones);
				break;

			default:
				break;
		}

		return res;
	}

	public int getUnreadMessages() {
		return this.unreadMessages;
	}

	public GenericMyKiDevice setUnreadMessages(int unreadMessages) {
		this.unreadMessages = unreadMessages;
		Utils.logData("Unread messages for device "+this.getId()+" are now "+this.unreadMessages);
		return this;
	}

	public JSONObject getApproveList() {
		return this.approveList;
	}
	public GenericMyKiDevice setApproveList(JSONObject p_pal){this.approveList = p_pal != null ? p_pal : new JSONObject();return this;}

	public int getFriendRequests() {return this.friendRequests;}
	public GenericMyKiDevice setFriendRequests(int friendRequests) {this.friendRequests = friendRequests;return this;}

	/**
	 * A missing alarms array returns a new empty one, which is not stored.
	 */
	public JSONArray getAlarms(){JSONArray res=getSettings().optJSONArray(getSettingName("alarms"));return res != null ? res : new JSONArray();}
	public GenericMyKiDevice setAlarms(JSONArray p_aa){
		try {getSettings().put(getSettingName("alarms"), p_aa);}catch(Exception ignored){}
		return this;}
	/**
	 * Returns the first alarm whose id string matches, or null; non-object entries are skipped.
	 */
	public MyKiGenericAlarm getAlarmById(String _p_iAlarmId){
		MyKiGenericAlarm res = null;

		JSONArray as = getAlarms();
		for(int idx = 0; idx < as.length(); idx++){
			JSONObject a = as.optJSONObject(idx);

			if(a != null){
				if(_p_iAlarmId.equals(a.optString("id"))){
					res = new MyKiGenericAlarm(a);
					break;
				}
			}
		}

		return res;
	}

	/**
	 * Rebuilds the list without matching ids, also dropping non-object entries, and stores it even
	 * when nothing matched.
	 */
	public JSONArray deleteAlarmById(String _p_iAlarmId){
		JSONArray as = getAlarms();
		JSONArray updated = new JSONArray();
		for(int idx = 0; idx < as.length(); idx++) {
			JSONObject a = as.optJSONObject(idx);

			if(a != null){
				if(! a.optString("id").equals(_p_iAlarmId)){
					updated.put(a);
				}
			}
		}

		try {
			getSettings().put(getSettingName("alarms"), updated);
		}
		catch (Exception ignored){}

		return updated;
	}

	/**
	 * Three profiles, 0 to 2, matching the keys of the drawer and settings icon maps.
	 */
	public int[] getAudioProfiles(){
		return new int[]{0,1,2};
	}

	/**
	 * Cycles 0, 1, 2, 0; an out-of-range stored profile such as 5 also wraps to 0.
	 */
	public int shiftAudioProfile(){
		int next = this.getAudioProfile() + 1;
		if(next >= this.getAudioProfiles().length){
			next = 0;
		}
		this.setAudioProfile(next);
		return next;
	}

	/**
	 * true reads the live audioProfileSetting from status, false reads the configured profile. 1
	 * maps to vibrate, 2 to silent, and any other value to general.
	 */
	public int getAudioProfileIconForStatusBar (boolean _p_status){
		int res = 0;

		switch (_p_status ? getStatus().optInt("audioProfileSetting", 0) : getAudioProfile()){
			case 1:
				res = R.drawable.ap_vibrate;
				break;
			case 2:
				res = R.drawable.ap_silent;
				break;
			default:
				res = R.drawable.ap_general;
		}

		return res;
	}

	public Map<Integer, Integer> getAudioProfileIconsForDrawer(){
		Map<Integer, Integer> imageSet = new HashMap<>();

		imageSet.put(0, R.drawable.drawer_ap_general);
		imageSet.put(1, R.drawable.drawer_ap_vibrate);
		imageSet.put(2,  R.drawable.drawer_ap_silent);

		return imageSet;
	}

	public Map<Integer, Integer> getAudioProfileIconsForSettings(){
		Map<Integer, Integer> imageSet = new HashMap<>();

		imageSet.put(0, R.drawable.ap_general);
		imageSet.put(1, R.drawable.ap_vibrate);
		imageSet.put(2,  R.drawable.ap_silent);

		return imageSet;
	}

	/**
	 * An unknown profile falls back to the default, so the unboxing get below never receives null.
	 */
	public int getAudioProfileIconForStatusBar (){
		int res = 0;
		int status = getAudioProfile();

		Map<Integer, Integer> imageSet = getAudioProfileIconsForDrawer();

		if(! imageSet.containsKey(status)){
			status = getDefaultAudioProfile();
		}

		res = imageSet.get(status);

		return res;
	}

	public boolean isSoundEnabled(){
		return getAudioProfile()==0;
	}

	public int setSoundEnabled (boolean _p_enable){
		int res = 0;

		setAudioProfile(0);

		return res;
	}

	public int getDefaultAudioProfile(){return 0;}
	public int getAudioProfileGeneralID(){return 0;}

	public int getAudioProfileVibrateID(){return 1;}

	public int getAudioProfileSilentID(){return 2;}

	public int getVibrateAudioProfile () {return this.vibrateAudioProfile;}

	public int getUnMuteAudioProfile () {return this.unMuteAudioProfile;}

	public int getSilentAudioProfile () {return this.silentAudioProfile;}

	/**
	 * Pushes getAudioSettings to the server; the reply does not change the local settings here.
	 */
	public void saveAudioSettings(Response.Listener<JSONObject> _p_listener, Runnable _p_oErrorListener){
		MyKiGenericAPI.setDeviceSettings(this.getId(), getAudioSettings(), _p_listener, _p_oErrorListener);
	}

	/**
	 * Switching from the drawer is offered when full audio settings or simple toggling is
	 * supported.
	 */
	public boolean canChangeAudioProfileFromDrawer(){return supportsAudioSettings() || canToggleAudio();}

	public boolean canChangeAudioProfile(){return true;}

	public String getContactGroupFamily(){ return "Family"; }
	public String getContactGroupFriends(){ return "Friends"; }

	/**
	 * Each returns the same literal as the matching EVENT_TYPE constant at the top.
	 */
	public String getEventTypeSos                (){return  "sos"; }
	public String getEventTypeLocation           (){return  "loc"; }
	public String getEventTypeCall               (){return "call"; }
	public String getEventTypeBatteryStatus      (){return  "bat"; }
	public String getEventTypeChat               (){return "chat"; }
	public String getEventTypeSafeZoneMovement   (){return   "sz"; }
	public String getEventTypePedometer          (){return "pedo"; }

	/**
	 * Each returns the same literal as the matching private DEV_CMD constant at the top, with the
	 * same letter case.
	 */
	public String getDevCmdLockDevice            (){return  "locKdevice"; }
	public String getDevCmdStartLiveMode         (){return  "liveLocation"; }
	public String getDevCmdUnlockDevice          (){return "unlocKdevice"; }
	public String getDevCmdStopLiveMode          (){return "stopLiveLocation"; }
	public String getDevCmdPlaySound             (){return "plaYsound"; }
	public String getDevCmdStopPlayingSound      (){return "stopPlayingSound"; }
	public String getDevCmdReboot                (){return     "rebOot"; }
	public String getDevCmdShutDown              (){return  "shuTdown"; }
	public String getDevCmdResetSettings         (){return "factorYreset"; }

}
