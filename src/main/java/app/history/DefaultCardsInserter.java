/*
 * Fills an empty card store with subclass-defined default cards at most once while a preference
 * flag stays set. The flag is checked on the calling thread; the emptiness check and insertion run
 * on an AsyncTask background thread.
 */
package app.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

public abstract class DefaultCardsInserter {

    protected Context context;

    protected DefaultCardsInserter(Context context) {
        this.context = context;
    }

    public void insertDefaultCardsIfNeeded() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A set flag returns at once without starting a task.
        if (prefs.getBoolean("default_cards_inserted", false)) {
            return;
        }

        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                boolean needsInsert;
                Cursor cursor = null;
                try {
                    cursor = getCardStore().queryAll(context);
                    // A null or empty cursor means the store has no cards yet.
                    needsInsert = (cursor == null || !cursor.moveToFirst());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // If cards already exist, the flag stays unset and the check repeats on later
                // calls.
                if (needsInsert) {
                    insertDefaultCards();

                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("default_cards_inserted", true);
                    // commit writes synchronously, which is acceptable here because this runs off
                    // the main thread.
                    editor.commit();
                }
                return null;
            }
        }.execute();
    }

    protected abstract CardStore getCardStore();

    protected abstract void insertDefaultCards();
}
