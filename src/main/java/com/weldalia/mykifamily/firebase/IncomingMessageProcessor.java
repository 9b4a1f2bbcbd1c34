/*
 * Turns the data map of an incoming push message into app actions and a system notification.
 * process reads notifType and watchID and updates static flags of ChatFragment and MainActivity,
 * or sends broadcast commands to running screens. It then either returns early or continues to
 * sendNotification. sendNotification derives the id, target activity, channel, title, body and
 * icon from the same payload, creates the channel on Android O and later, and posts the
 * notification. Video-call signalling types return without any notification, and an incoming
 * videoCall reaches sendNotification only when the overlay permission is missing.
 */
package com.weldalia.mykifamily.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.weldalia.mykifamily.Constants;
import com.weldalia.mykifamily.Preferences;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.activities.VideoCallConnectingActivity;
import com.weldalia.mykifamily.activities.device.DeviceSharingActivity;
import com.weldalia.mykifamily.activities.device.EventLogActivity;
import com.weldalia.mykifamily.fragments.ChatFragment;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IncomingMessageProcessor
{
    /**
     * Context used for every broadcast, preference, string lookup, activity start and notification
     * in this class.
     */
    private final Context mContext;

    public IncomingMessageProcessor( Context context ) {
        mContext = context;
    }

    public void process( Map<String, String> data ) {

        Utils.logData( "!!!Message data payload: " + data );

        String type = data.get( "notifType" );
        String watchID = data.get( "watchID" );
        // Without notifType no screen is told anything, but the payload is still posted as a
        // notification below.
        if ( null != type ) {

            Utils.logData( "!!!Notification type: " + type );
            Intent intent;

            // Cases ending in break, and the default case, continue to sendNotification; cases
            // ending in return post nothing from here.
            switch ( type )
            {
              case "chat":
                if ( ChatFragment.initialised ) ChatFragment.chatLoaded = false;
                // An open chat screen is told to refresh and no notification is posted. Otherwise
                // MainActivity checks unread chats, or ChatFragment is marked to refresh on
                // resume, and the notification follows.
                if ( ChatFragment.isRunning ) {
                    Utils.sendBroadcastCommand( mContext, "cmdEventLogFragment", "cmdRefreshWhateverYouNeedToRefresh" );
                    return;
                }
                else {
                    if ( MainActivity.isRunning )
                        Utils.sendBroadcastCommand( mContext, "cmdMainActivity", "cmdCheckForUnreadChats" );
                    else
                        ChatFragment.refreshOnResume = true;

                    // The counter is raised in preferences first and then copied to the in-memory
                    // device. Any exception here is logged and does not stop the notification.
                    try {
                        //.increase unread messages
                        Preferences.increaseDeviceUnreadMessages( mContext, watchID );
                        GenericMyKiDevice dev = Utils.getDevice( watchID );
                        dev.setUnreadMessages( Preferences.getDeviceUnreadMessages( mContext, watchID ) );
                    } catch ( Exception e ) {
                        Utils.logData( "!!!.setUnreadMessages(.getUnreadMessages()) failed: " + e.getMessage() );
                        e.printStackTrace();
                    }
                }
                break;
              // Both types are forwarded unchanged as the command name to the video call screen,
              // with no notification.
              case "videoCallRejected":
              case "videoCallAbort":
                Utils.sendBroadcastCommand( mContext, "cmdVideoCallActivity", type );
                return;
              case "videoCallAccepted": {
                String msg = ( String ) data.get( "message" );
                if ( null != msg ) {
                    try {
                        // Escaped quotes are unescaped before parsing, so {\"uri\":\"x\"} becomes
                        // {"uri":"x"}.
                        JSONObject jMsg = ( new JSONObject( msg.replace( "\\\"", "\"" ) ) );
                        Utils.logData( "Here's your message! " + jMsg.toString( 2 ) );

                        // The call counts as ours when its caller_voipToken equals the stored
                        // fcmUUID, or its from field equals the stored username. Otherwise the
                        // videoCallAnsweredElsewhere command is sent.
                        if ( jMsg.optString( "caller_voipToken" )
                                 .equals( Preferences.getString( mContext, "fcmUUID", "" ) ) ||
                             jMsg.optString( "from", "" )
                                 .equals( Preferences.getString( mContext, "username", "" ) ) ) {
                            Utils.logData( "It appears to be our call that is being answered..." );

                            // Unlike the other commands, this one is a full Intent: it carries the
                            // uri from the parsed message and turn from the raw data map.
                            intent = new Intent( "cmdVideoCallActivity" );
                            intent.putExtra( "what", "videoCallAccepted" );
                            intent.putExtra( "uri", jMsg.optString( "uri" ) );
                            intent.putExtra( "turn", data.get( "turn" ) );
                            Utils.sendBroadcastCommand( mContext, intent );
                        } else {
                            Utils.sendBroadcastCommand( mContext, "cmdVideoCallActivity",
                                                        "videoCallAnsweredElsewhere" );
                        }
                    } catch ( JSONException ex ) {
                        ex.printStackTrace();
                        Utils.logData( "JSONException: " + ex.getMessage() );
                    }
                } else {
                    // A missing message is only logged; like every path in this case, it returns
                    // without a notification.
                    Utils.logData( "Failed to parse videoCallAccepted message: " + data );
                }
                return;
            }
              case "videoCall":
                intent = new Intent( mContext, VideoCallConnectingActivity.class );
                // NEW_TASK is needed because the context is not an activity, and together with
                // CLEAR_TASK it clears any existing task before the connecting screen starts.
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                intent.putExtra( "com.weldalia.mykifamily.videocall.CALL_TYPE", "voipIn" );
                intent.putExtra( "com.weldalia.mykifamily.videocall.DEVICE_ID", watchID );

                // without the overlay permission the call can only be offered as a notification
                if ( ! MainActivity.isRunning ) {
                    // Below Android M the overlay check is skipped and the activity is always
                    // started.
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                         ! Settings.canDrawOverlays( mContext ) )
                        sendNotification( new JSONObject( data ) );
                    else
                        mContext.startActivity( intent );
                }
                else
                    mContext.startActivity( intent );
                return;
              case "privilegesDenied":
              case "privilegesRevoked":
              case "privilegesGranted":
              case "privilegesModified": // NOTE!!! don't reload immediately here
                // Every privileges change first hides any open message dialog.
                Utils.hideMessageDialog();

                // A visible MainActivity reloads through a broadcast. A paused or stopped but
                // initialised one only gets reloadUserSettingsOnResume set. If it was never
                // initialised, nothing is reloaded. The notification follows in every case.
                if ( MainActivity.isRunning && ! MainActivity.isPaused ) {
                    Utils.logData( "MainActivity is running!!" );
                    Utils.sendBroadcastCommand( mContext, "cmdMainActivity",
                                                "cmdReloadUserSettingsFullInTwoSeconds" );
                } else if ( MainActivity.isInitialised ) {
                    Utils.logData( "MainActivity is running: " + MainActivity.isRunning +
                                   " or is paused: " + MainActivity.isPaused );
                    MainActivity.reloadUserSettingsOnResume = true;
                }
                break;
              case "make_friend":
                // Settings reload only while MainActivity is running; the notification below takes
                // its device from watch2ID.
                if ( MainActivity.isRunning )
                    Utils.sendBroadcastCommand( mContext, "cmdMainActivity", "cmdReloadUserSettings" );
                break;
              case "privilegesRequest":
                // The checks run in order, so a visible MainActivity wins over
                // DeviceSharingActivity, and the resume flag is the last resort.
                if ( MainActivity.isRunning && ! MainActivity.isPaused ) {
                    Utils.sendBroadcastCommand( mContext, "cmdMainActivity", "cmdReloadUserSettingsFull" );
                } else if ( DeviceSharingActivity.isRunning ) {
                    Utils.sendBroadcastCommand( mContext, "cmdDeviceSharingActivity", "cmdPermissionsRequested" );
                } else if ( MainActivity.isInitialised ) {
                    MainActivity.reloadUserSettingsOnResume = true;
                }
                break;
              default:
                // Unknown types ask whichever of MainActivity and EventLogActivity is running to
                // refresh; both may get the command.
                if ( MainActivity.isRunning )
                    Utils.sendBroadcastCommand( mContext, "cmdMainActivity", "cmdRefreshWhateverYouNeedToRefresh" );
                if ( EventLogActivity.isRunning )
                    Utils.sendBroadcastCommand( mContext, "cmdEventLog", "cmdRefreshWhateverYouNeedToRefresh" );
            }
        }

        // Reached for a null type and for every case that breaks. Errors while building the
        // notification are logged instead of being thrown to the messaging service.
        try {
            sendNotification( new JSONObject( data ) );
        } catch ( Exception e ) {
            Utils.logData( "!!!Error in .sendNotification( JSONObject ): " + e.getMessage() );
            e.printStackTrace();
        }
    }

    /**
     * Builds and posts one notification from the payload. optString turns missing keys into empty
     * strings, so the switches below never see null.
     */
    private void sendNotification( JSONObject data ) {

        String messageBody = data.optString( "body" );
        String bigText = "";

        String messageTitle = data.optString( "description" );
        String strNoficationId = data.optString( "notification_id" );
        // Example: notification_id "42" gives id 42. An empty value is replaced by the current
        // time in seconds, which the parse below then accepts.
        if ( 0 == strNoficationId.length() )
            strNoficationId = String.valueOf( System.currentTimeMillis() / 1000 );

        String notificationType = data.optString( "notifType" );
        String reason = data.optString( "reason" );
        // make_friend payloads name the device in watch2ID, and every other type uses watchID.
        String watchID = data.optString( "make_friend".equals( notificationType ) ? "watch2ID" : "watchID" );
        String watchNick = data.optString( "watchNick" );

        // Fallback when notification_id is not numeric, such as "abc": the parse throws and this
        // time-based id is kept.
        int notificationId = ( int ) ( System.currentTimeMillis() / 1000 );
        try { notificationId = Integer.parseInt( strNoficationId ); } catch( Exception ignored ) { }

        // Video calls open the connecting screen with direction 11 and the device ID; every other
        // type opens MainActivity.
        Intent intent = new Intent(
            this.mContext, "videoCall".equals( notificationType ) ?

                               VideoCallConnectingActivity.class : MainActivity.class );

        if ( "videoCall".equals( notificationType ) ) {
            intent.putExtra( "direction", 11 );
            intent.putExtra( "com.weldalia.mykifamily.videocall.DEVICE_ID", watchID );
            intent.putExtra( "com.weldalia.mykifamily.videocall.CALL_TYPE", "voipIn" );
        } else if ( ! MainActivity.isRunning ) {
            // Start the main Activity "from scratch", in its own task
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            // CLEAR_TOP drops activities above an existing instance. A running MainActivity gets
            // neither flag.
            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        }

        // These extras are added to the shared intent before the video-call actions are built, so
        // the accept, reject and delete intents carry them too.
        intent.putExtra( "intentType", "iTypeNotification" );
        intent.putExtra( "type", notificationType );
        intent.putExtra( "deviceID", watchID );
        intent.putExtra( "notificationData", data.toString() );

        Utils.logData( "!!!Notification intent ready: " + intent );

        Bitmap pNotificationIcon = null;
        // The large icon comes from the device's stored image, only when the device list check
        // passes and watchID is non-empty; otherwise no large icon is set.
        if ( Utils.checkDeviceList( this.mContext ) &&
             watchID.length() > 0 ) {
            GenericMyKiDevice dev = Utils.getDevice( watchID );
            if ( dev.hasImage() ) {
                pNotificationIcon =
                    Utils.getRoundedCornerBitmap( BitmapFactory.decodeFile( dev.getFullImagePath( mContext ) ), 0.0f );
            }
        }

        // The notification id doubles as request code, so notifications with distinct ids get
        // distinct PendingIntents. FLAG_IMMUTABLE exists from API 23, so older versions use
        // FLAG_ONE_SHOT alone. Because this is created before the accept and reject extras are
        // added, tapping the body carries neither.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            mContext, notificationId, intent,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT );

        Uri defaultSoundUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );

        // General-channel defaults; the type switch below may replace the channel id, its
        // user-visible name and whether it bypasses Do Not Disturb.
        String soundChannel = mContext.getString( R.string.label_Notification_category_general );

        String channelId = "myki_family_channel_default";

        boolean bypassDnd = true;

        NotificationCompat.Builder notificationBuilder;

        // The builder takes the default channel id now; the final channelId is applied later
        // through setChannelId.
        notificationBuilder = new NotificationCompat.Builder( mContext, channelId );

        switch ( notificationType )
        {
          case "videoCall":
            channelId = "myki_family_channel_video_call";

            soundChannel = mContext.getString( R.string.label_Notification_category_video_calls );

            // Accept, reject and delete use fixed request codes 1, 2 and 3 with
            // FLAG_UPDATE_CURRENT, so a newer call replaces the extras of the previous call's
            // pending intents.
            notificationBuilder.addAction(
                0, mContext.getString( R.string.button_Accept ),
                PendingIntent.getActivity(
                    mContext, 1, intent.putExtra( "accept", true ),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT ) );

            // The same intent object is reused, so accept is removed before reject is added; the
            // delete intent below still carries reject=true.
            intent.removeExtra( "accept" );
            notificationBuilder.addAction(
                0, mContext.getString( R.string.button_Reject ),
                PendingIntent.getActivity(
                    mContext, 2, intent.putExtra( "reject", true ),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT ) );

            notificationBuilder.setDeleteIntent(
                PendingIntent.getActivity(
                    mContext, 3, intent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT ) );

            notificationBuilder.setPriority( NotificationCompat.PRIORITY_HIGH );

            // The call notification is removed after 28 seconds. The future when value set next is
            // replaced later by setWhen(System.currentTimeMillis()).
            notificationBuilder.setTimeoutAfter( 28 * 1000 );
            notificationBuilder.setWhen( System.currentTimeMillis() + 28 * 1000 );
            notificationBuilder.setShowWhen( true );
            notificationBuilder.setUsesChronometer( true );
            // The full-screen intent reuses the body pendingIntent, which has no accept or reject
            // extra.
            notificationBuilder.setFullScreenIntent( pendingIntent, true );

            notificationBuilder.setVibrate( Constants.VIBRATION_INTENSIVE );

            // Stores the id the notification is posted with, including the time-based fallback.
            Preferences.put( mContext, "lastVCallNotificationID", notificationId );

            break;
          case "chat":
            channelId = "myki_family_channel_chat";

            soundChannel = mContext.getString( R.string.label_Notification_category_chat );

            // Chat types pic, emoji, text and audio get a localized body, some naming the watch;
            // any other type keeps the body from the payload.
            switch ( data.optString( "type" ) ) {
              case "pic": messageBody = mContext.getString( R.string.label_It_s_a_photo ); break;
              case "emoji": messageBody = mContext.getString( R.string.label_It_s_an_emoticon ); break;
              case "text": messageBody = mContext.getString( R.string.label__s_typed_a_message_with_an_external_keyboard___genius, watchNick ); break;
              case "audio": messageBody = mContext.getString( R.string.label__s_recorded_an_audio_message_for_you, watchNick ); break;
            }

            messageTitle = mContext.getString( R.string.label_s_Sent_you_a_new_chat_message, watchNick );
            // Chat and unrecognised types do not bypass Do Not Disturb; video call, SOS and reboot
            // notifications keep the true default.
            bypassDnd = false;
            break;
          case "sosAction":
            soundChannel = mContext.getString( R.string.label_Notification_category_sos );
            channelId = "myki_family_channel_sos";
            messageTitle = mContext.getString( R.string.label_SOS_Button_Pressed_ );
            messageBody = mContext.getString( R.string.label_SOS_pressed_on_device_s, watchNick );
            bigText = messageBody;
            break;
          case "deviceRebooting":
            soundChannel = mContext.getString( R.string.label_Notification_category_sos );
            channelId = "myki_family_channel_sos";
            messageTitle = mContext.getString( R.string.label__s_is_rebooting, watchNick );
            // Only powerButtonHeld gets its own body and big text, with duration from the payload
            // or 10 when absent; other reasons keep the payload body.
            switch ( reason ) {
              case "powerButtonHeld":
                messageBody = mContext.getString( R.string.label_Power_button_held );
                bigText = mContext.getString( R.string.label_Device_power_button_held_rebooting, watchNick,
                                              data.optInt( "duration", 10 ) );
                break;
            }
            break;
          default:
            if ( 0 == messageBody.length() )
                messageBody = "Unrecognised (YET) notification";
            // Debuggable builds expand the raw payload JSON as big text.
            if ( 0 != ( mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) )
                bigText = data.toString();
            bypassDnd = false;
            break;
        }

        Utils.logData(
            "!!!Notification channel: " + channelId + ", type: " + notificationType + ", title: " + messageTitle +
            ", urgent: " + bypassDnd );

        NotificationManager notificationManager =
            ( NotificationManager ) mContext.getSystemService( Context.NOTIFICATION_SERVICE );

        // Without a NotificationManager nothing is posted and no error is raised.
        if ( null != notificationManager ) {
            // On Android O and later the channel is created on every call. For an id that already
            // exists, Android updates only its name and description, so changes to vibration or Do
            // Not Disturb here reach only newly created channels.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                NotificationChannel channel =
                    new NotificationChannel( channelId, soundChannel, NotificationManager.IMPORTANCE_HIGH );
                channel.enableLights( true );
                channel.setLightColor( Color.BLUE );
                channel.setShowBadge( true );
                channel.enableVibration( true );
                channel.setLockscreenVisibility( Notification.VISIBILITY_PUBLIC );

                // Channels that bypass Do Not Disturb vibrate with the intensive pattern, and the
                // others with the normal one.
                channel.setVibrationPattern( bypassDnd ? Constants.VIBRATION_INTENSIVE : Constants.VIBRATION_NORMAL );

                channel.setBypassDnd( bypassDnd );

                channel.setImportance( NotificationManager.IMPORTANCE_HIGH );

                notificationManager.createNotificationChannel( channel );

                channelId = channel.getId();
                Utils.logData( "!!!Notification channel new: " + channelId );
            }

            // This setWhen replaces the future time set for video calls, and setChannelId replaces
            // the default id given to the builder.
            notificationBuilder.setShowWhen( true )
                .setWhen( System.currentTimeMillis() )

                .setChannelId( channelId )

                .setContentTitle( messageTitle )
                .setContentText( messageBody )

                .setAutoCancel( true )

                .setSound( defaultSoundUri )

                .setLargeIcon( pNotificationIcon )

                .setContentIntent( pendingIntent )

                .setSmallIcon( R.drawable.small_notification_icon );
            // Big text is used only when a case above filled bigText: SOS, power-button reboots,
            // or unknown types in debuggable builds.
            if ( bigText.length() > 0 ) {
                NotificationCompat.BigTextStyle bTS = new NotificationCompat.BigTextStyle();
                bTS.bigText( bigText );
                notificationBuilder.setStyle( bTS );
            }

            // Posting with an id that is already shown replaces that notification.
            notificationManager.notify( notificationId, notificationBuilder.build() );

            Utils.logData( "!!!Notification processed" );
        }
    }
}
