/*
 * Turns a pushed broadcast into a user-visible message. onReceive pulls the "message" field out of
 * the JSON carried in the "com.parse.Data" extra. When the "message_notification" preference is on
 * (default true), it builds a launch intent and hands it to showMessageNotification. Whether or
 * not a notification is shown, the text is then posted on the default EventBus, wrapped in the
 * inner Message type. A broadcast without the extra or without a "message" field is logged and
 * dropped before anything is shown or posted.
 */
package com.gallatec.transittracker.receiver;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.gallatec.utatracker.R;

import settings.NotificationSettings;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends BroadcastReceiver {
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showMessageNotification(final Context context, String message, long when,
                                         Intent intentToClick) {
        final Notification.Builder notificationBuilder = new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId("messages");
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means each new message reuses one PendingIntent
        // and overwrites its extras with the latest launch intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentToClick,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSmallIcon(R.drawable.notification);
        notificationBuilder.setContentTitle(context.getString(
                R.string.message_notification_title, context.getString(R.string.app_name)));
        notificationBuilder.setTicker(message);
        notificationBuilder.setContentText(context.getString(R.string.tap_this_notification_for_details_));
        notificationBuilder.setWhen(when);
        notificationBuilder.setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(context.getResources().getColor(R.color.color_primary));
        }

        final NotificationSettings settings = NotificationSettings.getInstance(
                context);

        notificationBuilder.setDefaults(settings.getDefaults());

        Uri sound = settings.getSoundUri();
        // An empty sound URI string means no custom sound is set, so the sound from the defaults
        // above is kept.
        if (sound.toString().length() > 0) {
            notificationBuilder.setSound(sound);
        }

        // The collapsed view shows the tap hint, while BigTextStyle shows the full message when
        // expanded.
        final Notification notification =
                new Notification.BigTextStyle(notificationBuilder).bigText(message).build();

        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 3 makes a new message replace the previous message notification instead of
        // stacking beside it.
        notificationManager.notify(3, notification);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long now = System.currentTimeMillis();
        String message;
        try {
            // A missing extra gives a null string, which the JSONObject constructor rejects; that
            // case and a missing "message" key both end in the catch below.
            JSONObject json = new JSONObject(intent.getStringExtra("com.parse.Data"));
            message = json.getString("message");
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            return;
        }

        boolean notificationsEnabled = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("message_notification", true);

        if (notificationsEnabled) {
            Intent intentToClick = context.getPackageManager().getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
            intentToClick.putExtra("com.gallatec.transittracker.ui.TransitTrackerActivity.EXTRA_INTENT_TYPE",
                    "message");
            intentToClick.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            showMessageNotification(context, message, now, intentToClick);
        }

        // Let any open screens know that there's a new message
        EventBus.getDefault().post(new Message(message));
    }

    public class Message {
        private String text;

        public Message(String text) {
            this.text = text;
        }
    }
}
