/*
 * Runs the home-screen shortcut configuration activity. The activity starts the card picker for a
 * result, and the test answers it through TrackerWidgetConfigTest.chooseCard with the Central
 * Transfer card. The test then checks that the returned shortcut is named after that card and that
 * launching its intent opens CloseStopsMapFragment.
 */
package com.gallatec.transittracker.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.gallatec.utatrackerfree.UtaLiteTrackerShortcutConfig;

import app.closestops.CloseStopsMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TrackerShortcutConfigTest {

    @Test
    public void shortcutOfTheChosenCardOpensIt() throws Exception {
        // The api_url preference is written before the activity is built, so every call goes to
        // the address returned by TransitApiServer.start().
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("api_url", standin.api.TransitApiServer.start()).commit();
        Activity config = Robolectric.buildActivity(UtaLiteTrackerShortcutConfig.class).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(config).getNextStartedActivityForResult();
        // chooseCard plays the picker in a separate MainActivity, and its result intent is fed
        // back as the reply to the config activity's request.
        shadowOf(config).receiveResult(picker.intent, Activity.RESULT_OK, TrackerWidgetConfigTest.chooseCard(picker.intent, "Central Transfer"));

        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        Intent result = shadowOf(config).getResultIntent();
        assertEquals("Central Transfer", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // openApp polls until the app leaves the home screen, then returns whatever fragment is
        // showing.
        Fragment opened = TrackerWidgetConfigTest.openApp(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
        // The message prints the opened fragment, which is null or home if the wait ran out.
        assertTrue(String.valueOf(opened), opened instanceof CloseStopsMapFragment);
    }
}
