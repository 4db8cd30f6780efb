/*
 * Tests MessageReceiver by sending it the push broadcast and watching two outputs: the Message
 * events it posts on the default EventBus and the notification read back under id 3. push()
 * registers a Subscriber around one broadcast, drains the main looper so delivery finishes, and
 * returns what was collected. The tests cover a notification whose tap opens MessagesFragment, the
 * message_notification preference turned off, and a broadcast with no payload.
 */
package com.gallatec.transittracker.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.gallatec.utatracker.R;
import com.gallatec.utatrackerfree.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import messages.MessagesFragment;

@RunWith(RobolectricTestRunner.class)
public class MessageReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    public static class Subscriber {
        final List<MessageReceiver.Message> messages = new ArrayList<>();

        /**
         * EventBus finds onEvent by its name and parameter type, so the method must stay public
         * with this signature for events to arrive.
         */
        public void onEvent(MessageReceiver.Message message) {
            messages.add(message);
        }
    }

    private List<MessageReceiver.Message> push(String data) {
        Subscriber subscriber = new Subscriber();
        EventBus.getDefault().register(subscriber);
        try {
            // setPackage keeps the broadcast inside this app, and the payload travels as a JSON
            // string in the com.parse.Data extra.
            app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                    .putExtra("com.parse.Data", data));
            // Idling the main looper delivers the broadcast and any events posted to the main
            // thread before the list is read.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Unregistering in finally keeps this subscriber off the shared default bus for later
            // tests, even when delivery throws.
            EventBus.getDefault().unregister(subscriber);
        }
        return subscriber.messages;
    }

    @Test
    public void pushedMessageIsNotifiedAndItsTapOpensMessages() {
        assertEquals(1, push("{\"message\":\"Route 4 detour today\"}").size());

        Notification notification = shadowOf(notifications).getNotification(3);
        assertEquals("Route 4 detour today", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("messages", notification.getChannelId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // A new task, which the clear-task flag needs.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                tap.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // Building MainActivity from the saved tap intent and idling shows which fragment that
        // intent selects.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MessagesFragment);
    }

    @Test
    public void turnedOffNotificationsStillPostTheEvent() {
        // commit writes synchronously, so the receiver sees the turned-off setting on this
        // broadcast.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("message_notification", false).commit();
        assertEquals(1, push("{\"message\":\"Quiet\"}").size());
        // The event still arrives while no notification is posted, so the preference gates only
        // the notification.
        assertNull(shadowOf(notifications).getNotification(3));
    }

    @Test
    public void broadcastWithoutPayloadIsDropped() {
        // A broadcast with a null com.parse.Data extra must yield neither an event nor a
        // notification.
        assertTrue(push(null).isEmpty());
        assertNull(shadowOf(notifications).getNotification(3));
    }
}
