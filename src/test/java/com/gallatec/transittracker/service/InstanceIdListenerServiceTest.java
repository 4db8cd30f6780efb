/*
 * Checks the token refresh path. Starting InstanceIdListenerService clears the
 * preferences_gcm_token_sent flag and starts RegistrationIntentService, and running that service
 * sets the flag again. The api_url preference points at the URL TransitApiServer.start() returns,
 * so the registration has a server to reach.
 */
package com.gallatec.transittracker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.gallatec.utatracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class InstanceIdListenerServiceTest {

    @Test
    public void tokenRefreshClearsTheFlagAndRegistersAgain() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("api_url", standin.api.TransitApiServer.start()).commit();
        // The flag starts true so the test can see the refresh clear it.
        AppPreferences.setBoolean(R.string.preferences_gcm_token_sent, true, app);

        Robolectric.buildService(InstanceIdListenerService.class).create().startCommand(0, 1);

        // Reading with a default of true means a false result comes from a stored value, not from
        // a missing key.
        assertFalse(AppPreferences.getBoolean(R.string.preferences_gcm_token_sent, true, app));
        // The first service start the shadow recorded must be the registration service.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        // The recorded intent is handled synchronously; reading with a default of false then shows
        // the flag was written true.
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).handleIntent();
        assertTrue(AppPreferences.getBoolean(R.string.preferences_gcm_token_sent, false, app));
    }
}
