/*
 * Exercises UtaLiteSiteUriHandler with web links. A vehicle link makes the handler finish and
 * start the app again with arguments that include the fetched response. The relaunch intent is
 * parcelled and rebuilt, then used to open MainActivity, which must show that vehicle's live map.
 * A link to the bare site address starts nothing.
 */
package com.gallatec.utatrackerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.gallatec.transittracker.track.MonitoringResponse;
import com.gallatec.utatracker.R;

import app.track.uta.UtaTrackFragment;
import app.schedule.ScheduleRun;
import trackmap.TrackRun;

@RunWith(RobolectricTestRunner.class)
public class UtaLiteSiteUriHandlerTest {
    @Test
    public void aVehicleLinkOpensTheAppOnThatVehiclesLiveMap() throws Exception {
        // The app is launched once before the link arrives.
        TrackRun.launch();
        // The link path /v/1702 names vehicle 1702.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-site.example/v/1702"));

        UtaLiteSiteUriHandler handler = Robolectric.buildActivity(UtaLiteSiteUriHandler.class, link).setup().get();
        // The handler finishes only after it has started the relaunch.
        TrackRun.waitUntil("relaunch", handler::isFinishing);

        // The relaunch reaches the app's task in a parcel, as on a device.
        Parcel parcel = Parcel.obtain();
        shadowOf(handler).getNextStartedActivity().writeToParcel(parcel, 0);
        // The parcel is rewound so that Intent.CREATOR reads the intent back from its start.
        parcel.setDataPosition(0);
        Intent relaunch = Intent.CREATOR.createFromParcel(parcel);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
        TrackRun.waitUntil("live map", () -> ScheduleRun.shown(activity) instanceof UtaTrackFragment);
        assertEquals("1702", TrackRun.text(ScheduleRun.shown(activity), R.id.number));
        // The response that the handler fetched travels in the EXTRA_ARGS bundle under
        // "responses", and its first vehicle already has a GPS fix.
        MonitoringResponse response = relaunch.getBundleExtra("com.gallatec.transittracker.ui.TransitTrackerActivity.EXTRA_ARGS")
                .<MonitoringResponse>getParcelableArrayList("responses").get(0);
        assertNotNull(response.getVehicle(0).getLastGpsFix());
    }

    @Test
    public void theBareSiteAddressIsNoTrackLink() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-site.example/"));
        UtaLiteSiteUriHandler handler = Robolectric.buildActivity(UtaLiteSiteUriHandler.class, link).setup().get();
        // A link with no vehicle path starts no activity.
        assertNull(shadowOf(handler).getNextStartedActivity());
    }
}
