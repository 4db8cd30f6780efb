/*
 * Tests two parts of MainActivity's base behaviour. Permission results are posted on the EventBus
 * as PermissionResultEvents tagged with the request id they were asked under. The help menu item
 * opens a dialog holding the active screen's help text. Results collects events, and the @After
 * step removes it from the shared default bus.
 */
package com.gallatec.transittracker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.gallatec.utatracker.R;
import com.gallatec.utatrackerfree.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class TransitTrackerActivityTest {
    private final Results results = new Results();

    public static class Results {
        final List<TransitTrackerActivity.PermissionResultEvent> events = new ArrayList<>();

        /**
         * EventBus finds this public onEvent by its event parameter type.
         */
        public void onEvent(TransitTrackerActivity.PermissionResultEvent event) {
            events.add(event);
        }
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(results);
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void permissionResultsArePostedWithTheirRequestId() {
        MainActivity activity = launch();
        // Registering after launch keeps events from start-up out of the list.
        EventBus.getDefault().register(results);

        activity.requestPermission(new TransitTrackerActivity.Permission(Manifest.permission.ACCESS_FINE_LOCATION, "why", "first"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The denial is fed back by hand with the recorded request code, since no dialog answers
        // during the test.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // The second request posts its result without any callback here, so granting the
        // permission first makes it post a granted event directly.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.requestPermission(new TransitTrackerActivity.Permission(Manifest.permission.ACCESS_FINE_LOCATION, "why", "second"));

        assertEquals(2, results.events.size());
        assertEquals("first", results.events.get(0).getRequestId());
        assertFalse(results.events.get(0).isGranted());
        assertEquals("second", results.events.get(1).getRequestId());
        assertTrue(results.events.get(1).isGranted());
    }

    @Test
    public void helpShowsTheActiveScreensText() {
        MainActivity activity = launch();

        shadowOf(activity).clickMenuItem(R.id.help);
        shadowOf(Looper.getMainLooper()).idle();

        // The latest dialog's standard message view holds the text, which must equal home_help
        // while the home screen is active.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.home_help), message.getText().toString());
    }
}
