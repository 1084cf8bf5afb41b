/*
 * Checks that the Firebase messaging service posts a system notification only for a message
 * carrying title and body keys, and never for a data-only one. It also checks that the posted
 * notification clears itself when tapped and opens Start. Robolectric builds and creates the
 * service, and the shadow of its notification manager records every posted notification, so the
 * count after each message shows which message posted one.
 */
package net.solralix.wouldyourather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceJobsTest {

    @Test
    public void aNotificationPayloadPostsANotificationThatOpensStartADataOnlyMessageNone() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));

        Bundle data = new Bundle();
        data.putString("chat", "1");
        // A bundle holding only the "chat" data key must post nothing, and this count of 0 is the
        // baseline for the count of 1 checked below.
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(0, notifications.size());

        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "New message");
        message.putString("gcm.n.body", "bob shared a question");
        service.onMessageReceived(new RemoteMessage(message));

        assertEquals(1, notifications.size());
        Notification posted = notifications.getNotification(0);
        assertEquals("New message", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("bob shared a question", posted.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // A PendingIntent does not hand back the intent it wraps, so the saved intent is read
        // through its Robolectric shadow.
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Start.class.getName(), opens.getComponent().getClassName());
    }
}
