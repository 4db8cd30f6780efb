/*
 * Turns each alert broadcast into a job for the subclass's service, carrying across the data URI
 * and extras that identify the alert.
 */
package com.gallatec.transittracker.alerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

public abstract class AlertReceiver extends BroadcastReceiver {
    protected abstract Class<?> getServiceClass();

    @Override
    public void onReceive(Context context, Intent intent) {
        Class<?> cls = getServiceClass();

        Intent svcIntent = new Intent(context, cls);
        svcIntent.setData(intent.getData());
        svcIntent.putExtras(intent);

        JobIntentService.enqueueWork(context, cls, AlertService.jobId, svcIntent);
    }
}
