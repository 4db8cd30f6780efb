/*
 * Round-trips a UtaMonitoringState through a Parcel and checks which parts survive. The current
 * request and the selected index are kept. The response vehicles are not kept, so the count comes
 * back as zero. The stop request that was replaced can still be restored with revertRequest, along
 * with its description.
 */
package com.gallatec.transittracker.ui.track;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.gallatec.transittracker.model.api.Vehicle;
import com.gallatec.transittracker.track.MonitoringResponse;
import com.gallatec.transittracker.track.StopMonitoringRequest;
import com.gallatec.utatracker.ui.track.UtaMonitoringState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import utatrack.UtaMonitoringRequestFactory;

@RunWith(RobolectricTestRunner.class)
public class MonitoringStateTest {
    @Test
    public void aParcelledStateKeepsItsRequestsAndResponse() {
        UtaMonitoringRequestFactory factory = new UtaMonitoringRequestFactory();
        // The stop argument "20103|Central Transfer" together with route filter "4" later yields
        // the description "Central Transfer | route filter: 4".
        MonitoringState state = new UtaMonitoringState(factory.createStopRequest(-1, "20103|Central Transfer", 30, "4"));
        MonitoringResponse response = new MonitoringResponse();
        for (String number : new String[] {"4101", "1701"}) {
            Vehicle vehicle = new Vehicle();
            vehicle.setNumber(number);
            // The route is the number minus its last two characters: "4101" gives "41" and "1701"
            // gives "17".
            vehicle.setRoute(number.substring(0, number.length() - 2));
            response.addVehicle(vehicle);
        }
        state.updateResponse(RuntimeEnvironment.getApplication(), response);
        // Moves the selection from index 0 to 1, and the copy must keep that index.
        state.selectNext();
        // Replacing the stop request with a vehicle request keeps the stop request available for
        // revertRequest after unparcelling.
        state.setCurrentRequest(factory.createVehicleRequest(-1, "1701"));

        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // The parcel position is rewound so that reading starts at the first value written.
        parcel.setDataPosition(0);
        MonitoringState copy = UtaMonitoringState.CREATOR.createFromParcel(parcel);

        assertEquals(factory.createVehicleRequest(-1, "1701"), copy.getCurrentRequest());
        assertEquals(1, copy.getSelectedIndex());
        // Two vehicles were added before parcelling, yet the copy reports no responses.
        assertEquals(0, copy.getResponseCount());
        copy.revertRequest();
        assertEquals("Central Transfer | route filter: 4", ((StopMonitoringRequest) copy.getCurrentRequest()).getDescription());
    }
}
