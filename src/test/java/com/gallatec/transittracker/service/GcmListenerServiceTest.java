package com.gallatec.transittracker.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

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
        Intent push = new Intent(app, GcmListenerService.class).putExtra("message", "Route 4 detour today");

        Robolectric.buildService(GcmListenerService.class, push).create().startCommand(0, 1);

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(576337323);
        assertEquals("Route 4 detour today", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("messages", notification.getChannelId());
    }
}
