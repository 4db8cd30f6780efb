/*
 * An activity opened from a link, themed from the "theme" preference. When the subclass recognizes
 * the URI as a track link, it loads the vehicle named by the URI's last path segment without
 * showing results here. It then restarts the app's launch activity with the requests and responses
 * as extras and finishes. Cancelling the load finishes the activity instead. Subclasses supply the
 * loader, the request factory and the URI test.
 */
package com.gallatec.transittracker.ui.track;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import com.gallatec.transittracker.track.MonitoringRequest;
import com.gallatec.transittracker.track.MonitoringRequestType;
import com.gallatec.transittracker.track.MonitoringResponse;
import com.gallatec.transittracker.track.VehicleMonitoringRequest;
import com.gallatec.utatracker.R;

import app.track.MonitoringRequestFactory;

import java.util.ArrayList;

public abstract class SiteUriHandler extends FragmentActivity {

	protected int getDarkThemeResId() {
		return R.style.TransitTrackerThemeTransparentDark;
	}

	protected int getLightThemeResId() {
		return R.style.TransitTrackerThemeTransparentLight;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String theme = preferences.getString("theme", "light");
		// Any stored value other than "light" selects the dark theme; setTheme is called before
		// super.onCreate so the theme applies when the activity is created.
		setTheme(theme.equals("light") ? getLightThemeResId() : getDarkThemeResId());
		super.onCreate(savedInstanceState);

		Uri data = getIntent().getData();
		if (isTrackUri(data)) {
			String vehicleNumber = data.getLastPathSegment();
			final VehicleMonitoringRequest request = getRequestFactory().createVehicleRequest(-1, vehicleNumber);
			MonitoringLoader loader = createLoader(this);
			loader.setListener(new MonitoringLoader.LoaderListener() {

				// Set when the load is cancelled, so results arriving afterwards do not relaunch
				// the app.
				boolean cancelled = false;

				public boolean isHandled() {
					// Returning false lets the loader show its no-results toast when no vehicle is
					// found.
					return false;
				}

				public void onResultsReady(MonitoringRequest request, ArrayList<MonitoringRequest> requests, ArrayList<MonitoringResponse> responses, boolean hasVehicles) {
					if (!cancelled) {
						Intent intent = getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
						intent.putExtra("com.gallatec.transittracker.ui.TransitTrackerActivity.EXTRA_INTENT_TYPE", "track");

						Bundle extras = new Bundle();
						extras.putParcelableArrayList("requests", requests);
						extras.putParcelableArrayList("responses", responses);
						intent.putExtra("com.gallatec.transittracker.ui.TransitTrackerActivity.EXTRA_ARGS", extras);
						// Clearing the task makes the launched activity start fresh, with nothing
						// from an earlier task behind it.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

						startActivity(intent);

						finish();
					}
				}

				public void requestCancelled() {
					cancelled = true;
					finish();
				}
			});
			// false keeps the loader from pushing a fragment into this activity; the results go
			// out through the intent instead.
			loader.load(MonitoringRequestType.Vehicles, request, false);
		}
	}

	protected abstract MonitoringLoader createLoader(FragmentActivity fragmentActivity);

	protected abstract MonitoringRequestFactory getRequestFactory();

	protected abstract boolean isTrackUri(Uri data);
}
