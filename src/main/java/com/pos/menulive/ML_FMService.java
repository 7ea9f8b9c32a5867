/*
 * Receives push messages from Firebase Cloud Messaging and shows each one's notification title and
 * body as a high-priority system notification, with the default ringtone, on the "menulive_pos"
 * channel. When Firebase issues a new registration token, it saves the token in private shared
 * preferences for other code to read. Any error while building the notification is logged and
 * dropped.
 */
package com.pos.menulive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class ML_FMService extends FirebaseMessagingService {

    /**
     * onNewToken writes the token to this preferences file under the FBTOKEN key.
     */
    private String SHARED_PREFS = "MERCHANT_INFO";
    private String FBTOKEN = "FBTOKEN";
    private SharedPreferences sharedpreferences;
    private String merchantCode;
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        try{
            super.onMessageReceived(remoteMessage);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // On Android 8 and later, the notification needs its "menulive_pos" channel.
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not add a second channel, so calling
            // this on every message is harmless.
            nm.createNotificationChannel(new NotificationChannel("menulive_pos", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ML_FMService.this,"menulive_pos");
            // For data-only messages getNotification() returns null, and the resulting exception
            // skips to the catch, so no notification is shown.
            builder.setContentTitle(remoteMessage.getNotification().getTitle())
                    .setContentText(remoteMessage.getNotification().getBody())
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setStyle(new NotificationCompat.BigTextStyle()).setSound(soundUri)
                    .setSmallIcon(R.drawable.logo)
                    .setAutoCancel(true);
            // Reusing id 0 makes each new message replace the previous notification instead of
            // adding another.
            nm.notify(0,builder.build());
        }
        catch (Exception ex){
            // String.valueOf turns a null exception message into the text "null" before logging.
            Log.e("nfs", String.valueOf(ex.getMessage()));
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        SharedPreferences sharedpreferences;

        sharedpreferences = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // A newer token overwrites the stored one, and apply() writes to disk in the background.
        sharedpreferences.edit().putString(FBTOKEN, token).apply();

        Log.e("newToken", token);
    }
}
