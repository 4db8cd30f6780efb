/*
 * Redraws widgets in the background: onHandleIntent takes the widget_ids array sent by
 * TrackerWidget.onUpdate, skips ids not marked configured in default preferences, and applies the
 * views from buildRemoteViews. That static builder is also called directly by the widget and
 * configuration classes. It reads the card id stored for the widget, picks a layout by the card's
 * type, fills in the title and subtitle, and sets a click action that opens the app on that card.
 */
package com.gallatec.transittracker.widgets;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.gallatec.utatracker.R;

import app.history.CardStore;

/**
 * Handles updating the UI of widgets
 *
 */
public abstract class TrackerWidgetService extends IntentService {

    public TrackerWidgetService() {
        // IntentService uses this name for its worker thread.
        super("TrackerWidgetService");
    }

    protected abstract CardStore getCardSource();

    public static RemoteViews buildRemoteViews(Context context, CardStore store, int id) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 when no card has been stored for this widget.
        long cardId = sp.getLong(String.format("tracker_widget_card_id_%d", id), -1);
        RemoteViews views;

        Cursor cursor = null;
        try {
            cursor = store.queryById(context, cardId);
            // No row for the card id returns null; the finally block still closes the cursor.
            if (!cursor.moveToFirst()) {
                return null;
            }

            String type = store.readType(cursor);
            // Each of the four known card types has its own widget layout, and each must contain
            // the title, subtitle and layout ids set below.
            if (type.equals("monitoring_request")) {
                views = new RemoteViews(context.getPackageName(), R.layout.tracker_widget_monitoring_request);
            } else if (type.equals("schedule")) {
                views = new RemoteViews(context.getPackageName(), R.layout.tracker_widget_schedule);
            } else if (type.equals("schedule_stops")) {
                views = new RemoteViews(context.getPackageName(), R.layout.tracker_widget_schedule_stops);
            } else if (type.equals("close_stops_request")) {
                views = new RemoteViews(context.getPackageName(), R.layout.tracker_widget_close_stops_request);
            } else {
                views = null;
            }

            views.setTextViewText(R.id.title, store.readTitle(cursor));
            views.setTextViewText(R.id.subtitle, store.readSubtitle(cursor));

            Intent intent = context.getPackageManager().
                    getLaunchIntentForPackage(context.getPackageName());
            Uri data = Uri.parse(String.format("transit_tracker://widget/id/%d#%s", id, context.getPackageName()));
            intent.setData(data);
            intent.putExtra("com.gallatec.transittracker.ui.TransitTrackerActivity.EXTRA_CARD_ID", cardId);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Every widget uses request code 0, so only the data Uri above tells their
            // PendingIntents apart; FLAG_IMMUTABLE stops the launcher from filling in the intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_IMMUTABLE);

            views.setOnClickPendingIntent(R.id.layout, pendingIntent);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return views;
    }

    @Override
    public void onHandleIntent(Intent intent) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());

        // The intent must carry the widget_ids array that TrackerWidget.onUpdate puts there.
        int[] appWidgetIds = intent.getIntArrayExtra("widget_ids");
        AppWidgetManager appWidgetManager = AppWidgetManager.
                getInstance(this);

        for (int i = 0; i < appWidgetIds.length; i++) {
            boolean configured = sp.getBoolean(String.format("tracker_widget_configured_%d",
                    appWidgetIds[i]), false);
            // Unconfigured widgets are skipped, such as one just placed whose configuration
            // activity has not yet stored a card.
            if (configured) {
                RemoteViews views = buildRemoteViews(this, getCardSource(), appWidgetIds[i]);

                appWidgetManager.updateAppWidget(appWidgetIds[i], views);
            }
        }
    }
}
