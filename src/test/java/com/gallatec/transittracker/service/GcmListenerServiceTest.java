/*
 * Checks that GcmListenerService, started with a message extra, posts a notification on the
 * messages channel under its own id, read back as 576337323. A pushed broadcast is sent and the
 * looper drained first, so the check also covers a notification already being on screen. The
 * service is then created and given one start command, and the notification is read back from the
 * notification manager's shadow.
 */
package com.gallatec.transittracker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gallatec.transittracker.ui.TransitTrackerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmListenerServiceTest {

    @Test
    public void pushedMessageIsNotified() {
        Context app = RuntimeEnvironment.getApplication();
        // A message's notification is shown first.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", "{\"message\":\"Quarry Road stop moved\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        // The text arrives in the intent's message extra, which the notification's text must
        // match.
        Intent push = new Intent(app, GcmListenerService.class).putExtra("message", "Route 4 detour today");

        // create followed by startCommand runs the service lifecycle directly, with flags 0 and
        // start id 1.
        Robolectric.buildService(GcmListenerService.class, push).create().startCommand(0, 1);

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(576337323);
        assertEquals("Route 4 detour today", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("messages", notification.getChannelId());
        // Its tap opens the app as its own intent says, not as the message's notification does.
        assertNull(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(TransitTrackerActivity.EXTRA_INTENT_TYPE));
    }
}
