/*
 * Tests RegistrationIntentService two ways: through the registration MainActivity asks for on
 * start, and through a direct run against an unreachable api_url. startAppAndRegister builds the
 * activity, skips other started services until the registration one, and handles that intent
 * synchronously. The preferences_gcm_token_sent flag records success, and the
 * com.google.android.gms.iid preferences show whether a token was asked for.
 */
package com.gallatec.transittracker.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.gallatec.utatracker.R;
import com.gallatec.utatrackerfree.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the registration that starting the app asks for. */
    private void startAppAndRegister() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent service;
        // Started services are taken in order until the registration one; if the queue runs out
        // first, the null result ends the test with an exception.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(RegistrationIntentService.class.getName()));
        Robolectric.buildIntentService(RegistrationIntentService.class, service).handleIntent();
    }

    @Test
    public void startRegistersTheTokenOnceAndLaterStartsSkipIt() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("api_url", standin.api.TransitApiServer.start()).commit();
        startAppAndRegister();
        assertTrue(AppPreferences.getBoolean(R.string.preferences_gcm_token_sent, false, app));

        // A later start asks for no token: the push service's store stays empty.
        app.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE).edit().clear().commit();
        startAppAndRegister();
        // The store stays empty after the second start because the flag set by the first run means
        // no token is requested.
        assertTrue(app.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void failedRegistrationLeavesTheFlagUnset() {
        // Nothing listens on port 1, so the registration fails.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_url", "http://127.0.0.1:1").commit();
        // The service is built with no intent, since this path does not go through the activity.
        Robolectric.buildIntentService(RegistrationIntentService.class).handleIntent();
        // With a default of false, an unset flag and a false flag both fail to show success.
        assertFalse(AppPreferences.getBoolean(R.string.preferences_gcm_token_sent, false, app));
    }
}
