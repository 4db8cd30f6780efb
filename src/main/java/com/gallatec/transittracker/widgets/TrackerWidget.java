/*
 * Keeps two values per widget id in default SharedPreferences, a configured flag and the card it
 * shows, under keys formatted with that id, and removes both when widgets are deleted.
 * configureWidget writes the keys and then draws the widget at once with
 * TrackerWidgetService.buildRemoteViews, while onUpdate hands the ids to a service the subclass
 * creates. These key strings must match the ones TrackerWidgetService reads.
 */
package com.gallatec.transittracker.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import app.history.CardStore;

/**
 * Provides a widget which can display a summary for transit card data
 *
 */
public abstract class TrackerWidget extends AppWidgetProvider {

    protected abstract Intent createServiceIntent(Context context);

    public static void configureWidget(Context context, CardStore store, int id, long cardId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(String.format("tracker_widget_configured_%d",id), true);
        editor.putLong(String.format("tracker_widget_card_id_%d", id), cardId);
        // commit() writes synchronously, so the card id is stored before buildRemoteViews reads it
        // back just below.
        editor.commit();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = TrackerWidgetService.buildRemoteViews(context, store, id);
        appWidgetManager.updateAppWidget(id, views);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        // Both keys are removed for every deleted id in a single edit.
        for (int i = 0; i < appWidgetIds.length; i++) {
            editor.remove(String.format("tracker_widget_configured_%d", appWidgetIds[i]));
            editor.remove(String.format("tracker_widget_card_id_%d", appWidgetIds[i]));
        }
        editor.commit();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent intent = createServiceIntent(context);
        // The whole id array goes to the service under widget_ids, which onHandleIntent loops
        // over.
        intent.putExtra("widget_ids", appWidgetIds);
        context.startService(intent);
    }
}
