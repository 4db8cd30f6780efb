/*
 * Checks how a pushed message's notification takes its sound, vibration and lights from the
 * default preferences. pushMessage broadcasts a push intent to the app's own package, runs the
 * main looper so the receiver handles it, and returns the notification posted under id 3. The two
 * tests differ only in the preferences written before the push.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Notification pushMessage() {
        // setPackage limits delivery to this app's receivers. The data extra is a JSON object with
        // a message field.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", "{\"message\":\"Hello\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        // The result is null when no notification with id 3 has been posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
    }

    @Test
    public void untilASoundIsChosenTheDefaultsDecide() {
        Notification notification = pushMessage();
        // With no sound preference stored, all three default flags are set and no explicit sound
        // URI is given.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS,
                notification.defaults);
        assertEquals(null, notification.sound);
    }

    @Test
    public void chosenSoundAndSwitchesReplaceTheDefaults() {
        Uri chime = Uri.parse("content://media/internal/audio/media/7");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("notification_sound", chime.toString())
                .putBoolean("notification_vibrate", false).commit();
        Notification notification = pushMessage();
        // A chosen sound removes DEFAULT_SOUND, and vibrate=false removes DEFAULT_VIBRATE, leaving
        // only the lights flag.
        assertEquals(Notification.DEFAULT_LIGHTS, notification.defaults);
        assertEquals(chime, notification.sound);

        // "Silent" is stored as an empty sound: no sound at all.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("notification_sound", "").commit();
        // The new push reuses id 3, so the lookup returns the replacement notification.
        notification = pushMessage();
        assertEquals(Notification.DEFAULT_LIGHTS, notification.defaults);
        assertEquals(null, notification.sound);
    }
}
