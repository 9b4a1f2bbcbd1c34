/*
 * Receives Firebase Cloud Messaging callbacks. A new or explicitly fetched registration token is
 * saved under "fcmToken" before MyVolley.registerFCM runs. Each message with a data payload goes
 * to a fresh IncomingMessageProcessor built on the application context.
 */
package com.weldalia.mykifamily.firebase;

import android.content.Context;

import com.weldalia.mykifamily.Preferences;
import com.weldalia.mykifamily.volley.MyVolley;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMMessagingService extends FirebaseMessagingService
{
    public static final String VENDOR_NAME = "google";

    public static void getToken_2( Context context ) {
        // The token arrives asynchronously, and only a success listener is attached, so a failed
        // fetch stores and registers nothing.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener( token -> {
                Preferences.put( context, "fcmToken", token );
                MyVolley.registerFCM();
        });
    }

    @Override
    public void onNewToken( String token ) {
        Preferences.put( getApplicationContext(), "fcmToken", token );
        MyVolley.registerFCM();

        super.onNewToken( token );
    }

    @Override
    public void onMessageReceived( RemoteMessage remoteMessage ) {
        // Messages whose data map is empty, such as notification-only ones, are ignored here.
        if ( remoteMessage.getData().size() > 0 )
            new IncomingMessageProcessor( getApplicationContext() ).process( remoteMessage.getData() );
    }
}
