package settings;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * The user's notification sound, vibrate and light settings (keys in xml/preferences). Until a
 * sound is chosen the defaults include the system's sound; a chosen "Silent" is stored as "".
 */
public class NotificationSettings {
    private final SharedPreferences preferences;

    private NotificationSettings(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static NotificationSettings getInstance(Context context) {
        return new NotificationSettings(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public int getDefaults() {
        int defaults = 0;
        // Only an unset key adds the system sound. "" (Silent) and a chosen sound both leave
        // DEFAULT_SOUND out.
        if (preferences.getString("notification_sound", null) == null) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        // Vibrate and lights stay on until the user turns them off.
        if (preferences.getBoolean("notification_vibrate", true)) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (preferences.getBoolean("notification_light", true)) {
            defaults |= Notification.DEFAULT_LIGHTS;
        }
        return defaults;
    }

    /**
     * Never null: Uri.EMPTY when no sound or "Silent" is chosen.
     */
    public Uri getSoundUri() {
        // Unset and "" both give Uri.EMPTY, and only getDefaults tells the two apart.
        String sound = preferences.getString("notification_sound", "");
        return sound.isEmpty() ? Uri.EMPTY : Uri.parse(sound);
    }
}
