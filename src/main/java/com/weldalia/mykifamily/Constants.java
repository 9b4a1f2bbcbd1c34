/*
 * Holds the app-wide shared values as static members of one class. These are string identifiers
 * for stored preferences, intent extras, notification types, actions and commands; integer
 * request, result and permission codes; device model codes; timeouts; and a few fixed flags, sizes
 * and vibration patterns. Other classes read these members directly, and no method here runs any
 * logic. The array fields are built when the class is initialized. Two of them, thoseNeedRefresh
 * and devicesThatCanBeAdded, are not final and are shared by every reader, so an assignment to
 * either is seen app-wide.
 */
package com.weldalia.mykifamily;

/**
 * Every member is static. Each static final primitive or String set from a constant expression is
 * a constant variable, so classes that read it take its value when they are compiled and must be
 * rebuilt to see a change. The arrays, the enums and the two non-final fields are read at run time
 * instead.
 */
public class Constants {
	public static final String EXTRA_LONG_DATE = "longDate";

	/**
	 * Declaration order fixes ordinal(): LOCATION is 0, HISTORY 1, SAFE_ZONES 2 and ALL_DEVICES 3.
	 * Inserting or moving a constant shifts the ordinal of every later one, and of anything stored
	 * or indexed by ordinal.
	 */
	public enum topButtonTypes { LOCATION, HISTORY, SAFE_ZONES, ALL_DEVICES };
	/**
	 * The same ordinal rule applies here: HOME 0, EVENT_LOG 1, CALL 2, CHAT 3, ACTIVITY 4.
	 * Renaming a constant also changes name(), and valueOf() on the old name then throws
	 * IllegalArgumentException.
	 */
	public enum homePages { HOME, EVENT_LOG, CALL, CHAT, ACTIVITY };

	public static final boolean SHOW_DEVICE_IMAGE_IN_HEADER = false;
	public static final int CARD_RADIUS = 50;

	/**
	 * This array is public and not final, so any class can replace it or overwrite its element; it
	 * starts with one entry, HOME. Because it is static, a change made in one place is seen by
	 * every later reader in the same process.
	 */
	public static homePages[] thoseNeedRefresh = new homePages[]{ homePages.HOME };

	/**
	 * The register and unregister endpoints differ only in their last path segment, so a change of
	 * host or base path has to be made on both lines.
	 */
	public static final String FCM_REGISTER_URL = "https://notifications.example/family/user/register";
	public static final String FCM_UNREGISTER_URL = "https://notifications.example/family/user/unregister";

	/**
	 * API_BASE_URL is declared further down, so a simple name here would be an illegal forward
	 * reference. The qualified Constants.API_BASE_URL is allowed, and because both fields are
	 * constant variables, this one holds the full base URL string rather than null. The two names
	 * therefore always hold the same string.
	 */
	public static final String BASE_DISPATCHER_URL = Constants.API_BASE_URL;
	public static final String LHC_LIVE_URL = "https://support-chat.example/livechat_1.php";

	/**
	 * The L suffix types the literal as long, so arithmetic with it is done in long rather than
	 * int.
	 */
	public static final long DEVICE_REFRESH_TIMEOUT = 10000L;

	/**
	 * This value has six characters and a hyphen, so it can never equal any of the five-character
	 * device codes that follow.
	 */
	public static final String DEVICE_ID_ENTER_IMEI_MANUALLY = "E-IMEI";

	/**
	 * Each device code in this group and the groups below, including MK000, M4EMU and GUESS, is
	 * exactly five characters, for example MKW02. All thirteen codes differ, which matters
	 * wherever a model is picked by comparing its code.
	 */
	public static final String DEVICE_CODE_MYKI_4_LITE = "MKW02";
	public static final String DEVICE_CODE_MYKI_WATCH = "MKW01";
	public static final String DEVICE_CODE_MYKI_JUNIOR = "MJUNR";
	public static final String DEVICE_CODE_MYKI_TOUCH = "MKT01";
	public static final String DEVICE_CODE_MYKI_ZEE_WATCH = "MKZEE";

	public static final String DEVICE_CODE_MYKI_4G_LT_06 = "MLT06";
	public static final String DEVICE_CODE_MYKI_4G_LT_08 = "MLT08";

	public static final String DEVICE_CODE_MYKI_UNKNOWN = "MK000";
	public static final String DEVICE_CODE_MYKI_4G_EMULATOR = "M4EMU"; // Emulated

	public static final String DEVICE_CODE_MYKI_4G_KEVIN = "M4GKV";
	public static final String DEVICE_CODE_MYKI_4G_ED_G3 = "M4GG3";
	public static final String DEVICE_CODE_MYKI_4G_ED_G5 = "M4GG5";

	public static final String DEVICE_CODE_GUESS = "GUESS";

	/**
	 * This field is not final and is mutable, so the list can be replaced or edited at run time,
	 * and every reader sees the change. Each of the two entries is an eight-digit string.
	 */
	public static String[] devicesThatCanBeAdded = new String[] { "35204810", "35792942" };

	public static final String PREF_KEY_DEFAULT_APP_LANGUAGE = "en";

	public static final String PREF_KEY_HISTORY_MAGNETISED = "historyMagnetised";

	// API

	public static final String API_BASE_URL = "https://dispatch.example:8020/japi";

	public static final String API_REQUEST_PARAM_TOKEN = "sToken";

	public static final String CMD_SHOW_SPECIFIC_SETTING = "cmdShowSpecificSetting";
	public static final String CMD_REFRESH_DATA = "cmdRefreshWhateverYouNeedToRefresh";
	public static final String CMD_CLEAR_CACHED_DATA = "cmdClearWhateverYouHaveCached";
	public static final String CMD_PERMISSIONS_REQUESTED = "cmdPermissionsRequested";
	public static final String CMD_LOCATION_PERMISSION_GRANTED = "cmdLocationPermissionGranted";
	/**
	 * cmdReloadUserSettings is the start of both FULL variants below it. Matching commands with
	 * startsWith or contains instead of equals would therefore confuse the three; each CMD value
	 * is a distinct string only under exact comparison.
	 */
	public static final String CMD_RELOAD_USER_SETTINGS = "cmdReloadUserSettings";
	public static final String CMD_RELOAD_USER_SETTINGS_FULL = "cmdReloadUserSettingsFull";
	public static final String CMD_RELOAD_USER_SETTINGS_FULL_IN_2_SECONDS = "cmdReloadUserSettingsFullInTwoSeconds";
	public static final String CMD_CHECK_FOR_UNREAD_CHATS = "cmdCheckForUnreadChats";


	/**
	 * The keys below are the names under which values are saved. Changing a key's string means
	 * data already saved under the old string is no longer found through this constant. Each
	 * string must also differ from every other key kept in the same store, or two settings would
	 * overwrite each other.
	 */
	public static final String PREF_KEY_ALARMS = "alarms";
	/**
	 * appLanguage here and lang under PREF_KEY_LANGUAGE are different strings, as are
	 * enableNightMode and nightMode further down. Each pair therefore names two separate stored
	 * entries, and writing one leaves the other unchanged.
	 */
	public static final String PREF_KEY_APP_LANGUAGE = "appLanguage";
	public static final String PREF_KEY_API_URL = "apiUrl";
	/**
	 * This key ends in an underscore, like the entries marked Key prefix below, so it is the start
	 * of a key rather than a whole one. A full key is this string with a suffix appended, giving
	 * one stored entry per suffix.
	 */
	public static final String PREF_KEY_API_URL_PER_DEVICE = "apiUrl_device_";
	public static final String PREF_KEY_AUDIO_PROFILE = "audioProfile";
	public static final String PREF_KEY_AUTO_LIVE_LOCATION_MODE = "autoLiveMode";
	public static final String PREF_KEY_AUTO_POWER_OFF = "autoPowerOff";
	public static final String PREF_KEY_AUTO_REBOOT = "autoReboot";
	public static final String PREF_KEY_BATTERY_SAVE_MODE = "batterySaveMode";
	public static final String PREF_KEY_DEVICE_LIST = "deviceList";
	public static final String PREF_KEY_DEVICE_MOVING_FROM_CWA = "deviceMovingFromCWA_"; // Key prefix
	public static final String PREF_KEY_DEVICE_UNREAD_MESSAGES = "unread_"; // Key prefix
	public static final String PREF_KEY_DO_NOT_DISTURB = "dndTime";
	public static final String PREF_KEY_ENABLE_NIGHT_MODE = "enableNightMode";
	public static final String PREF_KEY_FAVOURITES = "favourites";
	public static final String PREF_KEY_FCM_TOKEN = "fcmToken";
	public static final String PREF_KEY_FCM_UUID = "fcmUUID";
	public static final String PREF_KEY_HIDE_DEVICE_SETUP_COMPLETION_DIALOG = "hideDeviceSetupGuide_"; // Key prefix
	public static final String PREF_KEY_HOUR_24 = "hour24";
	public static final String PREF_KEY_LANGUAGE = "lang";
	public static final String PREF_KEY_LAST_ACTIVITY_MODE = "lastActivityMode";
	public static final String PREF_KEY_LAST_LOCATION_LAT = "lastLocationLat";
	public static final String PREF_KEY_LAST_LOCATION_LON = "lastLocationLon";
	public static final String PREF_KEY_LAST_SELECTED_DEVICE = "lastSelectedDevice";
	public static final String PREF_KEY_LAST_VIDEO_CALL_NOTIFICATION_ID = "lastVCallNotificationID";
	public static final String PREF_KEY_LOCKED = "locked";
	public static final String PREF_KEY_LOCK_SCREEN_ENABLED = "lockScreenEnabled";
	public static final String PREF_KEY_MAP_SATELLITE = "mapSatellite";
	public static final String PREF_KEY_NAME = "name";
	public static final String PREF_KEY_NECKLACE_MODE = "necklace_mode";
	public static final String PREF_KEY_NIGHT_MODE = "nightMode";
	public static final String PREF_KEY_NO_OVERLAY_ASKING = "noOverlayAsking";
	public static final String PREF_KEY_PASSWORD = "password";
	public static final String PREF_KEY_PRIVILEGE_REQUESTS = "privRequests";
	public static final String PREF_KEY_PUSH_NOTIFICATIONS_MASK = "pushNotificationsMask";
	public static final String PREF_KEY_REFRESH_TOKEN = "refreshToken";
	public static final String PREF_KEY_REMEMBER_ME = "rememberMe";
	public static final String PREF_KEY_RINGTONE_VOICE = "ringtoneVoice";
	public static final String PREF_KEY_RINGTONE_VOLUME_VOICE = "volumeRing";
	public static final String PREF_KEY_SCREEN_BRIGHTNESS = "brightness";
	public static final String PREF_KEY_SCREEN_TIMEOUT = "screenTimeoutIndex";
	public static final String PREF_KEY_SKIP_NEW_DEVICE_TUTORIAL = "skipNewDeviceTutorial";
	public static final String PREF_KEY_SOS = "sos";
	public static final String PREF_KEY_STORAGE_DIRECTORY = "storageDir";
	public static final String PREF_KEY_SYSTEM_SETTINGS = "systemSettings";
	public static final String PREF_KEY_TOKEN = "authToken";
	public static final String PREF_KEY_TOKEN_EXPIRES = "tokenExpires";
	public static final String PREF_KEY_TOKEN_REQUESTED = "tokenRequested";
	public static final String PREF_KEY_TOKEN_REQUESTING = "tokenRequesting";
	public static final String PREF_KEY_TOKEN_TYPE = "tokenType";
	public static final String PREF_KEY_TOKEN_USER = "tokenUser";
	public static final String PREF_KEY_USERNAME = "username";
	public static final String PREF_KEY_USER_SETTINGS = "userSettings";
	public static final String PREF_KEY_WATCH_FACE = "watchFace";

	public static final String PREF_KEY_ALARMS_INTRO_SHOWN = "alarmsIntroShown";
	public static final String PREF_KEY_BIRTHDAY_NOTICE_SHOWN = "birthDayNoticeShown";
	public static final String PREF_KEY_CONTACTS_INTRO_SHOWN = "contactsIntroShown";

	public static final String PREF_KEY_WALLPAPER = "wallpaper";

	public static final String PREF_KEY_BOTTOM_SHEET_PRESENTED = "bottomSheetPresented";

	/**
	 * Each activity metric has two identifiers, one plain and one ending in Background, for
	 * example DONUT_STEPS and DONUT_STEPS_BACKGROUND. All eight values are distinct strings.
	 */
	public static final String DONUT_DISTANCE = "donutDistance";
	public static final String DONUT_DISTANCE_BACKGROUND = "donutDistanceTimeBackground";
	public static final String DONUT_STEPS = "donutSteps";
	public static final String DONUT_STEPS_BACKGROUND = "donutStepsBackground";
	public static final String DONUT_ACTIVE_TIME = "donutActiveTime";
	public static final String DONUT_ACTIVE_TIME_BACKGROUND = "donutActiveTimeBackground";
	public static final String DONUT_CALORIES = "donutCalories";
	public static final String DONUT_CALORIES_BACKGROUND = "donutCaloriesBackground";

	// Video Calling parameters
	public static final String VIDEO_CALL_INTENT_ACTION = "com.weldalia.mykifamily.videocall.AUTOHANDLE";
	/**
	 * These intent extras carry the app package as a prefix, following the platform convention
	 * that keeps them from clashing with extras other code puts in the same Intent. The sender and
	 * the receiver must use the same constant.
	 */
	public static final String VIDEO_CALL_INTENT_EXTRA_DEVICE_ID = "com.weldalia.mykifamily.videocall.DEVICE_ID";
	public static final String VIDEO_CALL_INTENT_EXTRA_TYPE = "com.weldalia.mykifamily.videocall.CALL_TYPE";
	public static final String VIDEO_CALL_INTENT_EXTRA_ICE_LIST = "com.weldalia.mykifamily.videocall.ICELIST";

	public static final String VIDEO_CALL_INTENT_EXTRA_ENABLE_SPEAKER = "com.weldalia.mykifamily.videocall.SPEAKER_ENABLED";
	public static final String VIDEO_CALL_INTENT_EXTRA_MUTE_MIC = "com.weldalia.mykifamily.videocall.MIC_MUTED";

	public static final String NOTIFICATION_REASON_POWER_BUTTON_HELD = "powerButtonHeld";

	/**
	 * Notification type values mix styles. Most are camelCase, but make_friend, watch_off and
	 * watch_on use underscores, and sosAction and videoCallAbort do not match their constant names
	 * word for word. Copy the exact string whenever another side must send or match one of them.
	 */
	public static final String NOTIFICATION_TYPE_CHAT = "chat";
	public static final String NOTIFICATION_TYPE_FRIEND_REQUEST = "make_friend";
	public static final String NOTIFICATION_TYPE_PRIVILEGES_DENIED = "privilegesDenied";
	public static final String NOTIFICATION_TYPE_PRIVILEGES_GRANTED = "privilegesGranted";
	public static final String NOTIFICATION_TYPE_PRIVILEGES_MODIFIED = "privilegesModified";
	public static final String NOTIFICATION_TYPE_PRIVILEGES_REQUEST = "privilegesRequest";
	public static final String NOTIFICATION_TYPE_PRIVILEGES_REVOKED = "privilegesRevoked";
	public static final String NOTIFICATION_TYPE_REBOOTING = "deviceRebooting";

	public static final String NOTIFICATION_TYPE_SOS = "sosAction";

	/**
	 * videoCall is also the start of the four values below it, so a startsWith test on this value
	 * would match every video call notification. Telling them apart needs an exact comparison.
	 */
	public static final String NOTIFICATION_TYPE_VIDEO_CALL = "videoCall";
	public static final String NOTIFICATION_TYPE_VIDEO_CALL_ACCEPTED = "videoCallAccepted";
	public static final String NOTIFICATION_TYPE_VIDEO_CALL_ABORTED = "videoCallAbort";
	public static final String NOTIFICATION_TYPE_VIDEO_CALL_REJECTED = "videoCallRejected";
	public static final String NOTIFICATION_TYPE_VIDEO_CALL_ANSWERED_ELSEWHERE = "videoCallAnsweredElsewhere";

	public static final String NOTIFICATION_TYPE_WATCH_OFF_WRIST = "watch_off";
	public static final String NOTIFICATION_TYPE_WATCH_ON_WRIST = "watch_on";

	/**
	 * VOLLEY_CONNECT_TIMEOUT below is 32000, which is 4000 more than this 28000. Both are int,
	 * unlike DEVICE_REFRESH_TIMEOUT, which is long.
	 */
	public static final int VIDEO_CALL_WAIT_TIMEOUT = 28000;
	public static final int VOLLEY_CONNECT_TIMEOUT = 32000;
	/**
	 * The value is zero, so if it is given as a retry limit, a failed request is sent once and not
	 * repeated.
	 */
	public static final int VOLLEY_CONNECT_RETRY_LIMIT = 0;

	/**
	 * Action values do not follow one pattern. They start with cmd, action, a or c, or have no
	 * prefix at all, like HUP, so a value cannot be worked out from its constant name; always
	 * refer to the constant. Each value must stay unique among actions that reach the same
	 * receiver.
	 */
	public static final String ACTION_ACTIVITY_FRAGMENT_COMMAND = "cmdActivityFragment";
	public static final String ACTION_APPROVE_CONTACT = "actionApproveContact";
	public static final String ACTION_CMD_HUP = "HUP";
	public static final String ACTION_APP_LANGUAGE = "aAppLanguage";
	public static final String ACTION_ASK_TO_CALL_NUMBER = "actionAskToCallNumber";
	public static final String ACTION_CALL_FRAGMENT_COMMAND = "cmdCallFragment";
	public static final String ACTION_CHAT_FRAGMENT_COMMAND = "cmdEventLogFragment";

	public static final String ACTION_CHOOSE_DEVICE_LANGUAGE = "actionChooseDeviceLanguage";
    public static final String ACTION_DARK_MODE = "aDarkMode";

    public static final String ACTION_DELETE_ACCOUNT = "aDeleteAccount";
	public static final String ACTION_DEVICE_OTA_UPDATE = "cDeviceOtaUpdate";
	public static final String ACTION_DEVICE_PLAY_SOUND = "cDevicePlaySound";
	public static final String ACTION_DEVICE_REBOOT = "cDeviceReboot";
	public static final String ACTION_DEVICE_REMOVE = "cDeviceRemove";
	public static final String ACTION_DEVICE_RESET = "cDeviceReset";
	public static final String ACTION_DEVICE_SHARING_ACTIVITY_COMMAND = "cmdDeviceSharingActivity";
	public static final String ACTION_DEVICE_SHUT_DOWN = "cDeviceShutDown";
	public static final String ACTION_DEVICE_LOCK = "cDeviceLock";
	public static final String ACTION_DEVICE_UNLOCK = "cDeviceUnlock";

	public static final String ACTION_EDIT_CONTACT = "actionEditContact";
	public static final String ACTION_EVENT_LOG_COMMAND = "cmdEventLog";
	public static final String ACTION_HIDE_DEVICE_FROM_SEE_ALL = "actionHideDeviceFromSeeAll";
	public static final String ACTION_LOGGED_OUT = "aLoggedOut";
	public static final String ACTION_LOG_OUT = "aLogOut";
	public static final String ACTION_MAP_FRAGMENT_COMMAND = "cmdMap";
	public static final String ACTION_MAIN_ACTIVITY_COMMAND = "cmdMainActivity";

	public static final String ACTION_SET_ACCOUNT_PHONE = "actionSetAccountPhone";
	public static final String ACTION_SET_ACCOUNT_USERNAME = "actionSetAccountUsername";

	public static final String ACTION_SHOW_ABOUT_DEVICE = "actionShowAboutDevice";
	public static final String ACTION_SHOW_ACCOUNT_INFORMATION = "actionShowAccountInformation";
	public static final String ACTION_SHOW_APP_SETTINGS = "actionShowAppSettings";
	public static final String ACTION_SHOW_CHANGE_PASSWORD = "actionShowChangePassword";
	public static final String ACTION_SHOW_CREATE_ACCOUNT = "actionShowCreateAccount";
	public static final String ACTION_SHOW_DELETE_ACCOUNT = "actionShowDeleteAccount";
	public static final String ACTION_SHOW_DEVICE_ALARMS = "actionShowDeviceAlarms";
	public static final String ACTION_SHOW_DEVICE_ALL_SETTINGS = "actionShowDeviceAllSettings";
	public static final String ACTION_SHOW_DEVICE_AUDIO_SETTINGS = "actionShowDeviceAudioSettings";
	public static final String ACTION_SHOW_DEVICE_AUTO_POWER_OFF = "actionShowDeviceAutoPowerOff";
	public static final String ACTION_SHOW_DEVICE_AUTO_REBOOT = "actionShowDeviceAutoReboot";
	public static final String ACTION_SHOW_DEVICE_BATTERY_SAVE = "actionShowDeviceBatterySave";
	public static final String ACTION_SHOW_DEVICE_CONTACTS = "actionShowDeviceContacts";
	public static final String ACTION_SHOW_DEVICE_DISPLAY_SETTINGS = "actionShowDeviceDisplaySettings";
	public static final String ACTION_SHOW_DEVICE_DND = "actionShowDeviceDND";
	public static final String ACTION_SHOW_DEVICE_INFORMATION = "actionShowDeviceInformation";
	public static final String ACTION_SHOW_DEVICE_NECKLACE_MODE = "actionShowDeviceNecklaceMode";
	public static final String ACTION_SHOW_DEVICE_NIGHT_MODE = "actionShowDeviceNightMode";
	public static final String ACTION_SHOW_DEVICE_SETTINGS = "actionShowDeviceSettings";
	public static final String ACTION_SHOW_DEVICE_CONTACTS_CWA = "actionShowDeviceContactsCWA";
	public static final String ACTION_SHOW_DEVICE_SETUP_GUIDE = "actionShowDeviceSetupGuide";
	public static final String ACTION_SHOW_DEVICE_SHARE_DETAILS = "actionShowDeviceShareDetails";
	public static final String ACTION_SHOW_DEVICE_SHARING_INFORMATION = "actionShowDeviceSharingInformation";
	public static final String ACTION_SHOW_DEVICE_TOGGLE_SOUND = "actionToggleDeviceSound";
	public static final String ACTION_SHOW_DIRECT_MARKETING_POPUP = "actionShowDirectMarketingPopup";
	public static final String ACTION_SHOW_EVENT_LOG = "actionShowEventLog";
	public static final String ACTION_SHOW_HELP_CHAT = "actionShowHelpChat";
	public static final String ACTION_SHOW_INTRO_SCREEN = "actionShowInitialStartupScreen";
	public static final String ACTION_SHOW_LOG_IN = "actionShowLogIn";
	public static final String ACTION_SHOW_NOTIFICATIONS = "actionShowNotifications";
	public static final String ACTION_SHOW_OWNER_INFORMATION = "actionShowOwnerInformation";
	public static final String ACTION_SHOW_PRIVACY_POLICY = "actionShowPrivacyPolicy";
	public static final String ACTION_SHOW_REGISTRATION = "actionShowRegistration";
	public static final String ACTION_SHOW_SAFE_ZONE_PAGE = "actionShowSafeZonePage";
	public static final String ACTION_SHOW_SMS_CONTENT = "actionShowSmsContent";

	public static final String ACTION_START_ADDING_NEW_DEVICE = "actionStartAddingNewDevice";

	public static final String ACTION_SHOW_TERMS_AND_CONDITIONS = "actionShowTermsAndConditions";

	public static final String ACTION_SET_DEVICE_24H_MODE = "actionSetDevice24hMode";
	public static final String ACTION_SET_DEVICE_AUDIO_PROFILE = "actionSetDeviceAudioProfile";
	public static final String ACTION_SET_DEVICE_AUTO_LIVE_LOCATION = "actionSetDeviceAutoLiveLocation";
	public static final String ACTION_SET_DEVICE_FAVOURITE_CONTACT = "actionSetDeviceFavouriteContact";
	public static final String ACTION_SET_DEVICE_LOCK_SCREEN_ENABLED = "actionSetDeviceLockScreenEnabled";
	public static final String ACTION_SET_DEVICE_SCREEN_BRIGHTNESS = "actionSetDeviceScreenBrightness";
	public static final String ACTION_SET_DEVICE_SCREEN_TIMEOUT = "actionSetDeviceScreenTimeout";
	public static final String ACTION_SET_DEVICE_SPEED_LIMIT = "actionSetDeviceSpeedLimit";

	public static final String ACTION_SET_SAFE_ZONE_ENABLED = "actionSetSafeZoneEnabled";

	public static final String ACTION_UPDATE_ALARM = "actionUpdateAlarm";

	public static final String ACTION_VIDEO_CALL_ACTIVITY_COMMAND = "cmdVideoCallActivity";
	public static final String ACTION_VIDEO_CALL_ENDED = "actionVideoCallEnded";

	public static final String ACTION_START_VIDEO_CALL = "actionStartVideoCall";

	/**
	 * Activity request codes run from 7760 to 7850 and all differ, so each request can be told
	 * apart by its code. When passed through an androidx FragmentActivity, request codes must fit
	 * in the low 16 bits (at most 65535); the largest here, 7850, does. A new code needs a value
	 * not already used anywhere in this block.
	 */
	public static final int REQUEST_ADD_NEW_DEVICE = 7760;
	public static final int REQUEST_ADD_NEW_DEVICE_ENTER_INFO_FIRST = 7761;
	public static final int REQUEST_ASK_FOR_USER_ACCOUNT_PASSWORD = 7765;
	public static final int REQUEST_CALL_DEVICE = 7770;
	public static final int REQUEST_CHOOSE_DEVICE_TO_ADD = 7775;
	public static final int REQUEST_CROP_IMAGE = 7780;
	public static final int REQUEST_DELETE_ACCOUNT = 7781;
	public static final int REQUEST_EDIT_ALARM = 7782;
	public static final int REQUEST_EDIT_AUDIO_VOLUME = 7783;
	public static final int REQUEST_EDIT_AUTO_POWER_OFF = 7784;
	public static final int REQUEST_EDIT_AUTO_REBOOT = 7785;
	/**
	 * 7788 sits out of numeric order, between 7785 and 7786, though it is still unique. When
	 * adding a code, check the whole block for clashes rather than taking the next number after
	 * the line above.
	 */
	public static final int REQUEST_EDIT_NIGHT_MODE = 7788;
	public static final int REQUEST_EDIT_CONTACT = 7786;
	public static final int REQUEST_EDIT_DND = 7787;

	public static final int REQUEST_INTRO = 7790;
	public static final int REQUEST_LOGIN = 7800;
	public static final int REQUEST_REGISTER = 7810;
	public static final int REQUEST_SELECT_IMAGE = 7820;
	public static final int REQUEST_SETTINGS = 7830;

	public static final int REQUEST_SHOW_4G_TUTORIAL = 7831;
	public static final int REQUEST_SHOW_ACCOUNT_INFORMATION = 7832;
	public static final int REQUEST_SHOW_DEVICE_AUDIO_SETTINGS = 7833;
	public static final int REQUEST_SHOW_DEVICE_CONTACTS = 7834;
	public static final int REQUEST_SHOW_DEVICE_DND = 7835;
	public static final int REQUEST_SHOW_DEVICE_OWNER_INFORMATION = 7836;
	public static final int REQUEST_SHOW_DEVICE_SETTINGS = 7837;
	public static final int REQUEST_SHOW_DEVICE_SETTINGS_AFTER_REGISTRATION = 7838;

	public static final int REQUEST_SHOW_MY_LOCATION_ON_MAP = 7840;
	public static final int REQUEST_SHOW_ENTER_USER_DETAILS = 7845;

	public static final int REQUEST_START_VIDEO_CALL = 7850;

	/**
	 * Result codes start at 16630, clear of the platform's RESULT_CANCELED (0), RESULT_OK (-1) and
	 * RESULT_FIRST_USER (1). They are also above every request code here, so a result code never
	 * equals a request code.
	 */
	public static final int RESULT_ACCOUNT_DELETED = 16630;
	public static final int RESULT_ACCOUNT_PASSWORD_ENTERED = 16635;
	public static final int RESULT_ADD_DEVICE_TUTORIAL_COMPLETED = 16640;
	public static final int RESULT_ALARMS_UPDATED = 16641;
	public static final int RESULT_AUTO_POWER_OFF_UPDATED = 16642;
	public static final int RESULT_AUTO_REBOOT_UPDATED = 16643;

	public static final int RESULT_CONTACT_UPDATED = 16645;
	public static final int RESULT_DEVICE_DELETED = 16650;
	public static final int RESULT_DEVICE_UPDATED = 16660;
	public static final int RESULT_DND_UPDATED = 16662;
	/**
	 * 16671 is listed before 16670 (RESULT_LOGIN_SUCCESSFUL) because the block is not kept in
	 * numeric order. Check every value before choosing a new one.
	 */
	public static final int RESULT_LOGIN_CANCELED_REGISTER = 16671;

	public static final int RESULT_LOGIN_SUCCESSFUL = 16670;
	public static final int RESULT_NIGHT_MODE_UPDATED = 16672;

	public static final int RESULT_NO_LOG_IN_NO_REGISTER = 16680;
	public static final int RESULT_REGISTRATION_CANCELED_LOG_IN = 16689;
	public static final int RESULT_REGISTRATION_SUCCESSFUL = 16690;
	public static final int RESULT_SETTINGS_LANGUAGE_CHANGED = 16700;
	public static final int RESULT_SETTINGS_LOGGED_OUT = 16710;
	public static final int RESULT_SETTINGS_NIGHT_MODE_CHANGED = 16720;

	public static final int RESULT_USER_DETAILS_UPDATED = 16729;

	public static final int RESULT_VIDEO_CALL_ABORTED = 16730;
	public static final int RESULT_VIDEO_CALL_ENDED = 16740;
	public static final int RESULT_VIDEO_CALL_BAD_INTENT = 16750;
	public static final int RESULT_VIDEO_CALL_BAD_URI = 16760;


	/**
	 * Permission request codes run from 666 through 671 with no gaps, so the next free value is
	 * 672. All of them fit in 16 bits, as androidx requires for permission request codes.
	 */
	public static final int PERMISSION_REQUEST_TYPE_CALL = 666;

	public static final int PERMISSION_REQUEST_TYPE_CAMERA = 667;
	public static final int PERMISSION_REQUEST_TYPE_DRAW_OVER_OTHER_APPS = 668;
	public static final int PERMISSION_REQUEST_TYPE_LOCATION = 669;
	public static final int PERMISSION_REQUEST_TYPE_MICROPHONE = 670;
	public static final int PERMISSION_REQUEST_TYPE_MICROPHONE_AND_CAMERA = 671;

	// ================================================= //
	//             HISTORY TAB CONSTANTS                 //
	// ================================================= //

	public static final int INITIAL_LOCATION_HISTORY_ANIMATION_FRAME_PAUSE = 1;

	// ------------------------------------------------- //
	//           CUSTOM DIALOG TAG CONSTANTS             //
	// ------------------------------------------------- //

	public static final int CUSTOM_DIALOG_TAG_GENERIC = 1;
	/**
	 * Dialog tags are 1 and 2, with GENERIC being 1 above. A new dialog kind needs a value not
	 * used by either.
	 */
	public static final int CUSTOM_DIALOG_TAG_SINGLE_LIST_ITEM_SELECTOR = 2;

	// ---------------------------------------------- //
	//             Map Control Constants              //
	// ---------------------------------------------- //

	public static final int MAP_PADDING = 50;

	// ======================================================== //
	//                      IMAGE CONSTANTS                     //
	// ======================================================== //

	public static final int HISTORY_PIN_SIZE = 64;

	/**
	 * Both image limits are 512, but they are separate constants, so the message-image limit can
	 * change without touching the general one.
	 */
	public static final int MAX_IMAGE_DIMENSION = 512;
	public static final int MAX_MESSAGE_IMAGE_DIMENSION = 512;

	// =========================================================== //
	//                    PASSWORD CONSTANTS                       //
	// =========================================================== //

	public static final int PASSWORD_STRENGTH_WEAK = 0;
	/**
	 * Strength levels ascend from WEAK at 0 (just above) through OKAY at 1 to GOOD at 2. A numeric
	 * test such as strength >= PASSWORD_STRENGTH_OKAY therefore accepts OKAY and GOOD but not
	 * WEAK, and a new level must keep that order.
	 */
	public static final int PASSWORD_STRENGTH_OKAY = 1;
	public static final int PASSWORD_STRENGTH_GOOD = 2;

	// =========================================================== //
	//                      SETTINGS CONSTANTS                     //
	// =========================================================== //

	public static final int AUDIO_PROFILE_GENERAL = 0;
	/**
	 * Audio profiles are 0, 1 and 2, with GENERAL at 0 above. Being contiguous from 0, they can
	 * double as positions in a three-entry list, and a fourth profile would take 3.
	 */
	public static final int AUDIO_PROFILE_VIBRATE = 1;
	public static final int AUDIO_PROFILE_SILENT = 2;

	// ================================================ //
	//                CALL RECORD CONSTANTS             //
	// ================================================ //

	public static final int CALL_TYPE_VOICE_INCOMING = 1;
	public static final int CALL_TYPE_VOICE_OUTGOING = 2;
	public static final int CALL_TYPE_VOICE_MISSED = 3;

	/**
	 * Voice call types are 1 to 3 (INCOMING is 1 above), and video types are 11 to 16. Incoming,
	 * outgoing and missed video are the voice values plus 10: 1 becomes 11, 2 becomes 12, 3
	 * becomes 13. Reject, abort and accept exist only for video, and the two families never
	 * overlap.
	 */
	public static final int CALL_TYPE_VIDEO_INCOMING = 11;
	public static final int CALL_TYPE_VIDEO_OUTGOING = 12;
	public static final int CALL_TYPE_VIDEO_MISSED = 13;
	public static final int CALL_TYPE_VIDEO_REJECT = 14;
	public static final int CALL_TYPE_VIDEO_ABORT = 15;

	public static final int CALL_TYPE_VIDEO_ACCEPT = 16;

	public static final String MYKI_DEFAULT_BIRTHDAY = "01.01.2019";

	public static final boolean DEBUG = false;

	public static final String TC_AND_PP_SLUG = "myki";

	public static final String MYKI_WATCH_OLD_PACKAGE = "com.alterco.safewatch_kiddo";
		public static final String GOOGLE_TEST_USERNAME = "test@google.com";

	// Vendor codes
	public static final String VENDOR_HUAWEI = "huawei";
	/**
	 * Both vendor strings are lowercase. Comparing them against a value that may use capitals has
	 * to ignore case, for example with equalsIgnoreCase, or the match fails.
	 */
	public static final String VENDOR_GOOGLE = "google";

	public static final String ACTION_SHOW_USER_DETAILS_FOR_FIRST_DEVICE = "actionShowEnterUserDetails";
	public static final String INTENT_TYPE_NOTIFICATION = "iTypeNotification";

	// CWA device check states
	public static final int CWA_CHECK_DEVICE_NOT_FOUND = 0;
	/**
	 * Check states run from 0 to 4, with NOT_FOUND at 0 (declared just above). An int field or
	 * array slot that was never assigned also reads 0, so an unset state looks the same as
	 * NOT_FOUND unless it is tracked separately.
	 */
	public static final int CWA_CHECK_DEVICE_ONLINE_FREE_TO_MOVE = 1;
	public static final int CWA_CHECK_DEVICE_REGISTERED = 2;
	public static final int CWA_CHECK_DEVICE_REGISTERED_ON_CWA = 3;
	public static final int CWA_CHECK_DEVICE_ONLINE_READY = 4;

	/**
	 * The five SETUP_COMPLETION values share the prefix accountCompletion and are all distinct.
	 * Each step can be told apart by its exact string while the group stays recognisable.
	 */
	public static final String SETUP_COMPLETION_CONTACTS = "accountCompletionContacts";
	public static final String SETUP_COMPLETION_SAFE_ZONES = "accountCompletionSafeZones";

	public static final String SETUP_COMPLETION_SOUNDS = "accountCompletionSounds";
	public static final String SETUP_COMPLETION_OWNER_INFORMATION = "accountCompletionOwnerInformation";
	public static final String SETUP_COMPLETION_DISPLAY = "accountCompletionDisplay";
	public static final String PREF_DEFAULT_ENABLE_NIGHT_MODE = "system";
	public static final String ACTION_DEVICE_INFORMATION = "aDeviceInformation";

	public static final boolean ACTIVITY_COUNT_PASSIVE_BURNT_CALORIES = true;

	// Vibration patterns
	public static final long[] VIBRATION_NORMAL = new long[] { 100L, 200L, 100L, 100L, 200L, 100L };
	/**
	 * Read as a platform Vibrator pattern, entries alternate wait and vibrate durations, starting
	 * with a wait. NORMAL above has 6 entries totalling 800. This one repeats the group 100, 100,
	 * 500, 100 six times, 24 entries totalling 4800, so each group gives a wait of 100, a buzz of
	 * 100, a wait of 500 and a buzz of 100. Both lengths are even, so each pattern ends on a
	 * vibrate slot.
	 */
	public static final long[] VIBRATION_INTENSIVE = new long[] { 100L, 100L, 500L, 100L, 100L, 100L, 500L, 100L, 100L, 100L, 500L,
			100L, 100L, 100L, 500L, 100L, 100L, 100L, 500L, 100L, 100L, 100L, 500L, 100L };


}
