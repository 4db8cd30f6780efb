/*
 * Shows each pushed message as a notification. The "message" value from the data bundle becomes
 * both the text and the ticker, and tapping the notification opens the app's launch activity.
 * Every notification uses the same fixed id, so a new one replaces the last.
 */
package com.gallatec.transittracker.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.gallatec.utatracker.R;

public class GcmListenerService extends com.google.android.gms.gcm.GcmListenerService {
    private static final int NOTIFICATION_ID = 576337323;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);

        // The "messages" channel id takes effect on Android O and later; older versions ignore it.
        final NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "messages");

        // The fixed id doubles as the request code; with only FLAG_IMMUTABLE, an existing matching
        // PendingIntent is reused as it is.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID,
                getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName()),
                PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSmallIcon(R.drawable.notification);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(data.getString("message"));
        notificationBuilder.setTicker(data.getString("message"));
        notificationBuilder.setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(getResources().getColor(R.color.color_primary));
        }

        final NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }
}
