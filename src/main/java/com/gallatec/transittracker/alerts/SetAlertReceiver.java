/*
 * On each broadcast, loads every alert from the store the subclass supplies. For each enabled
 * alert it re-arms the repeating alarm through scheduleRepeating and then calls dispatchIfActive,
 * and it skips disabled alerts.
 */
package com.gallatec.transittracker.alerts;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public abstract class SetAlertReceiver extends BroadcastReceiver {
    protected abstract AlertDao getAlertStore(Context context);

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.i("Transit Tracker","Setting alarms for alerts...");
        List<AlertDefinition> alerts;
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        AlertDao alertStore = getAlertStore(context);
        // The store is closed in finally even if getAll throws, and a null list leaves everything
        // untouched.
        try {
            alerts = alertStore.getAll();
        } finally {
            alertStore.close();
        }
        if (alerts != null) {
            for (AlertDefinition alert : alerts) {
                if (alert.isEnabled()) {
                    alert.scheduleRepeating(context,alarmManager);
                    alert.dispatchIfActive(context);
                }
            }
        }
    }
}
