// Stand-in for com.google.android.gms.gcm.GcmListenerService (Google Cloud Messaging, served by no
// registry). A push message is delivered as an intent to this service, as the push service would:
// the intent's extras are the message data and its "from" extra the sender.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle data = intent.getExtras();
            onMessageReceived(intent.getStringExtra("from"), data != null ? data : new Bundle());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}
