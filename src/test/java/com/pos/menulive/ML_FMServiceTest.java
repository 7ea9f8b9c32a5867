/*
 * Robolectric tests that call ML_FMService's onMessageReceived and onNewToken directly, then
 * inspect the shadow notification manager and shared preferences. One test checks that a data-only
 * message posts nothing, while a message with notification keys posts one with its title, text,
 * icon and channel. The other test checks where a new token is stored.
 */
package com.pos.menulive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** The push jobs: the tests call the service as the Firebase SDK would. */
@RunWith(RobolectricTestRunner.class)
public class ML_FMServiceTest {

    /**
     * JUnit makes a new test instance per test, so each test gets a freshly set-up service.
     */
    private final ML_FMService service = Robolectric.setupService(ML_FMService.class);

    @Test
    public void showsAMessageWithANotificationPartOnItsChannel() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        Bundle dataOnly = new Bundle();
        dataOnly.putString("orderId", "42");
        service.onMessageReceived(new RemoteMessage(dataOnly));
        // A bundle holding only a data key is expected to post no notification.
        assertTrue(notifications.getAllNotifications().isEmpty());

        Bundle message = new Bundle();
        // The Firebase SDK takes gcm.n.e set to "1" as marking a notification part, whose title
        // and body come from gcm.n.title and gcm.n.body.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "New order");
        message.putString("gcm.n.body", "Order 42 is waiting");
        service.onMessageReceived(new RemoteMessage(message));

        // Index 0 is this message's notification, since the data-only message added none.
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("New order", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Order 42 is waiting", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.logo, notification.getSmallIcon().getResId());
        assertEquals("menulive_pos", notification.getChannelId());
        // The channel must exist in the manager, not only be named on the notification.
        assertNotNull(manager.getNotificationChannel("menulive_pos"));
    }

    @Test
    public void keepsANewToken() {
        service.onNewToken("token-1");

        // The token is expected under MainActivity's preferences file and its FBTOKEN key.
        assertEquals("token-1", service.getSharedPreferences(MainActivity.SHARED_PREFS, Context.MODE_PRIVATE)
                .getString(MainActivity.FBTOKEN, null));
    }
}
