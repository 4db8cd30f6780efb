package util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads and writes flags in the default preferences under keys given as string resources.
 */
public class AppPreferences {
    public static boolean getBoolean(int keyResId, boolean defaultValue, Context context) {
        // The key is a string resource id, resolved through the context on every call.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(keyResId), defaultValue);
    }

    public static void setBoolean(int keyResId, boolean value, Context context) {
        // commit() writes synchronously, so the flag is stored when this returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(keyResId), value).commit();
    }
}
