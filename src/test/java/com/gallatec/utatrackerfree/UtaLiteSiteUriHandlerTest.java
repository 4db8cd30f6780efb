package com.gallatec.utatrackerfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.gallatec.utatracker.R;

import app.track.uta.UtaTrackFragment;
import app.schedule.ScheduleRun;
import trackmap.TrackRun;

@RunWith(RobolectricTestRunner.class)
public class UtaLiteSiteUriHandlerTest {
    @Test
    public void aVehicleLinkOpensTheAppOnThatVehiclesLiveMap() throws Exception {
        TrackRun.launch();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-site.example/v/1702"));

        UtaLiteSiteUriHandler handler = Robolectric.buildActivity(UtaLiteSiteUriHandler.class, link).setup().get();
        TrackRun.waitUntil("relaunch", handler::isFinishing);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(handler).getNextStartedActivity()).setup().get();
        TrackRun.waitUntil("live map", () -> ScheduleRun.shown(activity) instanceof UtaTrackFragment);
        assertEquals("1702", TrackRun.text(ScheduleRun.shown(activity), R.id.number));
    }
}
