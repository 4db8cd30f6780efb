/*
 * Checks that one successful run of UtaLiteGetMessagesService leads to exactly one
 * MessagesUpdatedEvent on the default EventBus. The api_url preference points at the URL
 * TransitApiServer.start() returns, and a counting Subscriber is registered. The service's intent
 * is then handled and the main looper drained before the count is read.
 */
package com.gallatec.transittracker.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.gallatec.utatrackerfree.UtaLiteGetMessagesService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class MessagesUpdatedReceiverTest {
    public static class Subscriber {
        /**
         * Counting deliveries lets the test tell one event from none or from repeats.
         */
        int events;

        public void onEvent(MessagesUpdatedReceiver.MessagesUpdatedEvent event) {
            events++;
        }
    }

    @Test
    public void refreshedMessagesAreAnnouncedOnTheBus() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("api_url", standin.api.TransitApiServer.start()).commit();
        Subscriber subscriber = new Subscriber();
        EventBus.getDefault().register(subscriber);
        try {
            Robolectric.buildIntentService(UtaLiteGetMessagesService.class).handleIntent();
            // Idling lets any event posted through the main thread arrive before the count is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, subscriber.events);
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
    }
}
