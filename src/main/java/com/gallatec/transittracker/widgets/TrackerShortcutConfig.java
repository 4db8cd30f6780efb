/*
 * Produces a home-screen shortcut for a chosen card. onCreate sets a cancelled result and starts
 * the app's own launch activity, asking it to choose a card. When that returns, onActivityResult
 * reads the card id, looks up the card's title through the subclass's CardStore, and returns a
 * shortcut intent that opens the app on that card. Subclasses supply only getCardSource.
 */
package com.gallatec.transittracker.widgets;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;

import com.gallatec.utatracker.R;

import app.history.CardStore;

/**
 * Configures home screen shortcut
 *
 */
public abstract class TrackerShortcutConfig extends Activity {

    protected abstract CardStore getCardSource();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result, as when the chooser is backed out of, keeps the cancelled result from
        // onCreate and just finishes.
        if (data != null) {
            // -1 is used when no card_id extra is present; that id is still queried and put into
            // the shortcut.
            long cardId = data.getLongExtra("card_id", -1);

            String title;
            Cursor cursor = null;
            try {
                cursor = getCardSource().queryById(this, cardId);
                if (cursor.moveToFirst()) {
                    title = getCardSource().readTitle(cursor);
                } else {
                    // When no row matches the id, the shortcut gets a fixed label.
                    title = "shortcut";
                }
            } finally {
                // Closed in the finally block so the cursor is released even if reading the title
                // throws.
                if (cursor != null) {
                    cursor.close();
                }
            }

            Intent shortcutIntent = getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
            shortcutIntent.putExtra("com.gallatec.transittracker.ui.TransitTrackerActivity.EXTRA_CARD_ID", cardId);
            // CLEAR_TOP together with CLEAR_TASK starts the app in a fresh task instead of on top
            // of whatever it had open.
            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
            Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.mipmap.ic_launcher);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that any exit before a card is chosen reports cancellation back to the
        // launcher.
        setResult(RESULT_CANCELED);

        Intent intent = getPackageManager().
                getLaunchIntentForPackage(getApplication().getPackageName());
        intent.putExtra("com.gallatec.transittracker.ui.TransitTrackerActivity.EXTRA_INTENT_TYPE", "choose_card");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // onActivityResult does not check request code 1; any returned result is taken as the card
        // choice.
        startActivityForResult(intent, 1);
    }
}
