/*
 * Configuration activity for a newly placed widget: it reads the widget id from its launching
 * intent, asks the app's launch activity to choose a card, then stores that card for the widget,
 * draws the widget and returns the id with RESULT_OK. Finishing at any earlier point leaves
 * RESULT_CANCELED.
 */
package com.gallatec.transittracker.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import app.history.CardStore;

/**
 * Configuration screen for widgets
 *
 */
public abstract class TrackerWidgetConfig extends Activity {

    /**
     * Starts at 0 and is set from EXTRA_APPWIDGET_ID in onCreate; INVALID_APPWIDGET_ID is 0, so a
     * missing extras bundle is caught by the same check.
     */
    private int appWidgetId;

    protected abstract CardStore getCardSource();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            long cardId = data.getLongExtra("card_id", -1);

            // The card id is saved for this widget first, because buildRemoteViews reads it back
            // from preferences.
            TrackerWidget.configureWidget(this, getCardSource(), appWidgetId, cardId);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            RemoteViews views = TrackerWidgetService.buildRemoteViews(this, getCardSource(), appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that backing out of configuration cancels placing the widget.
        setResult(RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        Intent intent = getPackageManager().
                getLaunchIntentForPackage(getApplication().getPackageName());
        intent.putExtra("com.gallatec.transittracker.ui.TransitTrackerActivity.EXTRA_INTENT_TYPE", "choose_card");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityForResult(intent, 1);
    }
}
