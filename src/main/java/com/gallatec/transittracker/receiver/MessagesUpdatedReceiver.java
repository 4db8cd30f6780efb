/*
 * Relays every broadcast it receives, whatever the intent holds, as a new empty
 * MessagesUpdatedEvent posted on the default EventBus.
 */
package com.gallatec.transittracker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;

public class MessagesUpdatedReceiver extends BroadcastReceiver {
    public class MessagesUpdatedEvent {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new MessagesUpdatedEvent());
    }
}
