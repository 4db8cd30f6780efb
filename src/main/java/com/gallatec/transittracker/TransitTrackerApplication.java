/*
 * Keeps one card store for the process, created on first request by the subclass, and registers
 * the alerts and messages notification channels when the application starts.
 */
package com.gallatec.transittracker;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.gallatec.utatracker.R;

import app.history.CardStore;

/**
 * Holds the agency's card store for code without an activity, and creates the notification
 * channels the alerts and messages post on.
 */
public abstract class TransitTrackerApplication extends Application {
    private CardStore cardStore;

    public abstract CardStore createCardStore();

    public CardStore getCardStore() {
        // Created lazily, so the subclass's createCardStore runs only when some code first asks
        // for a store, and later calls share that instance.
        if (cardStore == null) {
            cardStore = createCardStore();
        }
        return cardStore;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26, so older versions skip this. Creating a
        // channel whose id already exists does not recreate it, so running this on every start is
        // harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel("alerts", getString(R.string.channel_alerts), NotificationManager.IMPORTANCE_HIGH));
            manager.createNotificationChannel(new NotificationChannel("messages", getString(R.string.channel_messages), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}
