/*
 * Shows one schedule's services on a map: a spinner picks one of today's services, and for it the
 * fragment places a marker per stop, draws the route shapes and zooms to fit the stops. Each
 * stop's departure times are parsed on a background task. When a task finishes, a marker is added
 * and recorded in three maps keyed by that marker, which the click listeners read to open a times
 * dialog or to remember the selected stop. The selected stop feeds the action items for creating
 * an alert or tracking the stop. Lifecycle callbacks forward to the MapView, fade the overlay
 * controls after inactivity, and start or stop location updates once the activity posts the
 * fine-location permission result on the event bus.
 */
package app.schedule;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.gallatec.transittracker.alerts.AlertDefinition;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.model.api.Service;
import com.gallatec.transittracker.model.api.Stop;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.transittracker.ui.track.StopMonitoringDialog;
import com.gallatec.transittracker.ui.view.MapControlSpinner;
import com.gallatec.transittrackerfree.ui.AdTransitTrackerActivity;
import com.gallatec.utatracker.R;
import app.alerts.EditAlertFragment;
import app.history.LocationPermissions;
import app.ui.BaseFragment;
import app.geo.GeoPoint;
import gtfs.GtfsDatabaseHelper;
import de.greenrobot.event.EventBus;
import app.actions.ActionItems;
import app.actions.ActionMenuCallbacks;
import app.actions.ActivityAction;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ScheduleMapFragment extends BaseFragment implements ActionMenuCallbacks {
    private MapView mapView;
    /**
     * Departure times per stop marker, sorted ascending. Its key set is also the set of stop
     * markers on the map: refreshStopMarkers removes them from it, and hideOverlappingMarkers
     * walks it.
     */
    private HashMap<Marker, ArrayList<Date>> stopDepartures;
    /**
     * Stop behind each marker, filled alongside stopDepartures. The click listeners look markers
     * up here, so a marker with no entry, such as the user marker, yields null.
     */
    private HashMap<Marker, Stop> stopsByMarker;
    /**
     * Index of the next departure in that marker's time list, or -1. It is passed to the times
     * dialog as its starting position.
     */
    private HashMap<Marker, Integer> stopIndexByMarker;
    private Service service;
    private Schedule schedule;
    private ArrayAdapter<String> serviceAdapter;
    /**
     * Installed on the map in onActivityCreated and put back by zoomToStops after its retry, so
     * each camera move reruns the overlap check.
     */
    private GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            hideOverlappingMarkers();
        }
    };
    /**
     * Turns schedule strings into a time of day. Because onActivityCreated sets its zone to GMT,
     * the parsed millis equal the offset from midnight.
     */
    private SimpleDateFormat timeParser = new SimpleDateFormat("HH:mm");
    private DateFormat timeFormat;
    private Resources resources;
    private boolean lightTheme;
    private ViewGroup controlsLayout;
    private ControlsFadeHandler controlsHandler;
    private MapControlSpinner serviceSpinner;
    private ViewGroup serviceSpinnerLayout;
    private SharedPreferences preferences;
    private boolean stopsSupported;
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Number and position of the last tapped stop that has a number. It stays null until such a
     * tap, and while it is null no action items are offered.
     */
    private String selectedStopNumber;
    private double selectedStopLat;
    private double selectedStopLng;
    private Marker userMarker;
    /**
     * Route lines currently on the map, kept so that a redraw can remove them before adding new
     * ones.
     */
    private List<Polyline> routePolylines;
    /**
     * Once false, this stays false for the fragment's lifetime: onResume only ANDs further
     * conditions into it, and the permission handler can only clear it.
     */
    private boolean locationEnabled = true;
    private String agency;
    /**
     * Set when this fragment's permission result arrives. From then on, each onResume removes the
     * user marker, so the next location fix adds a fresh one.
     */
    private boolean permissionRequested = false;

    /**
     * Moves the camera to show the stops. With two or more stops it fits a bounds box padded by 50
     * pixels. With one stop it centres on it and keeps the current zoom. With none it leaves the
     * camera alone.
     */
    private void zoomToStops(List<LatLng> stops) {
        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    mapView.invalidate();
                    if (googleMap != null && stops.size() > 0) {
                        if (stops.size() > 1) {
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            for (LatLng stop : stops) {
                                if (stop != null) {
                                    builder.include(stop);
                                }
                            }
                            final LatLngBounds bounds = builder.build();
                            try {
                                // newLatLngBounds throws IllegalStateException when the map view
                                // has not been laid out yet.
                                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                            } catch (IllegalStateException e) {
                                // bounds can't be applied yet, so retry on the next camera change
                                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                                    @Override
                                    public void onCameraChange(CameraPosition cameraPosition) {
                                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                                        // Hand the camera listener back to the overlap check, so
                                        // the retry happens only once.
                                        googleMap.setOnCameraChangeListener(cameraChangeListener);
                                    }
                                });
                            }
                        } else {
                            googleMap.animateCamera(CameraUpdateFactory.newLatLng(stops.get(0)));
                        }
                    }
                }
            });
        }
    }

    /**
     * Finds the first departure still ahead of now with a linear scan, so the list must already be
     * sorted, as getDepartureTimes leaves it. It returns -1 when the service does not run on
     * today's weekday or every departure has passed. For example, at 18:00 with [07:30, 17:45,
     * 19:10] it returns 2.
     */
    private int nextDepartureIndex(List<Date> times) {
        if (isServiceRunningToday()) {
            Date now = Calendar.getInstance().getTime();
            for (int i = 0; i < times.size(); i++) {
                if (times.get(i).after(now)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Builds one stop's marker. The times are parsed off the main thread; then the marker is added
     * and registered in the three marker maps on the main thread. refreshStopMarkers starts one of
     * these per stop of the selected service.
     */
    private class StopTimesTask extends AsyncTask<Stop, Void, Void> {
        private Stop stop;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on
         * the main thread.
         */
        ArrayList<Date> departures;

        @Override
        protected Void doInBackground(Stop... params) {
            stop = params[0];
            departures = getDepartureTimes(stop);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mapView != null) {
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        if (googleMap != null) {
                            String snippet;
                            // The snippet shows the next departure when there is one and otherwise
                            // just invites a tap. The index is stored so the times dialog can
                            // start at that departure.
                            int index = nextDepartureIndex(departures);
                            if (index != -1) {
                                Date date = departures.get(index);
                                snippet = "next vehicle: " + timeFormat.format(date) + " (tap for more times)";
                            } else {
                                snippet = "tap to show times";
                            }
                            Marker marker = googleMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(stop.getLatitude(), stop.getLongitude()))
                                    .icon(BitmapDescriptorFactory.fromResource(
                                            lightTheme ? R.drawable.stop_light : R.drawable.stop_dark))
                                    .title(stop.getName() + " (" + stop.getNumber() + ")")
                                    .snippet(snippet));
                            stopDepartures.put(marker, departures);
                            stopsByMarker.put(marker, stop);
                            stopIndexByMarker.put(marker, index);
                        }
                    }
                });
            }
        }
    }

    /**
     * Turns a stop's time strings into dates for today, sorted ascending. A service with per-trip
     * stop times contributes every list it returns for the stop; otherwise the stop's own list is
     * used. Empty strings are skipped, and unparsable ones are printed and dropped.
     */
    private ArrayList<Date> getDepartureTimes(Stop stop) {
        List<List<String>> allTimes = new ArrayList<>();
        ArrayList<Date> departures = new ArrayList<>();
        if (service.hasStopTimes()) {
            allTimes.addAll(service.getStopTimes(stop).values());
        } else {
            allTimes.add(stop.getTimes());
        }
        Calendar today = Calendar.getInstance();
        Calendar current = Calendar.getInstance();
        for (List<String> times : allTimes) {
            for (String time : times) {
                if (time.length() > 0) {
                    try {
                        // Reset to today's local midnight on every pass, because the previous pass
                        // moved it forward.
                        current.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                                today.get(Calendar.DATE), 0, 0, 0);
                        // Parsed in GMT, "07:30" gives 27,000,000 ms, so 27,000 s are added to
                        // local midnight. The parser is lenient by default, so "25:10" gives
                        // 90,600 s and lands at 01:10 the next day. The cast applies to the millis
                        // before dividing; this fits in an int for any time below about 596 hours.
                        current.add(Calendar.SECOND, (int) timeParser.parse(time).getTime() / 1000);
                        departures.add(current.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Sorting merges the lists from several trips into one timeline, which nextDepartureIndex
        // depends on.
        Collections.sort(departures);
        return departures;
    }

    /**
     * Packs the schedule, whether stop tracking is offered and the agency name as arguments.
     * onActivityCreated reads them back under the same keys.
     */
    public static ScheduleMapFragment newInstance(Schedule schedule, boolean stopsSupported, String agency) {
        ScheduleMapFragment instance = new ScheduleMapFragment();
        Bundle args = new Bundle();
        args.putParcelable("schedule", schedule);
        args.putBoolean("stops_supported", stopsSupported);
        args.putString("agency", agency);
        instance.setArguments(args);
        return instance;
    }

    @SuppressLint("HandlerLeak")
    private class ControlsFadeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    controlsLayout.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            controlsLayout.startAnimation(fadeOut);
        }
    }

    /**
     * Shows the controls and restarts the 5 second fade. Removing a pending message 2 first means
     * each tap pushes the fade back instead of queuing several fades. Nothing happens before
     * onActivityCreated has set both the layout and the handler.
     */
    private void showControls() {
        if (controlsLayout != null && controlsHandler != null) {
            controlsLayout.setVisibility(View.VISIBLE);
            controlsHandler.removeMessages(2);
            Message m = new Message();
            m.what = 2;
            controlsHandler.sendMessageDelayed(m, 5000);
        }
    }

    /**
     * Maps the current weekday to the service's day flags, so a Saturday-only service reports
     * false on a Tuesday.
     */
    private boolean isServiceRunningToday() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        switch (day) {
            case Calendar.SUNDAY:
                return service.getDays().isSunday();
            case Calendar.MONDAY:
                return service.getDays().isMonday();
            case Calendar.TUESDAY:
                return service.getDays().isTuesday();
            case Calendar.WEDNESDAY:
                return service.getDays().isWednesday();
            case Calendar.THURSDAY:
                return service.getDays().isThursday();
            case Calendar.FRIDAY:
                return service.getDays().isFriday();
            case Calendar.SATURDAY:
                return service.getDays().isSaturday();
        }
        return false;
    }

    // dirty hack to hide map marker widgets when they overlap
    @SuppressWarnings("deprecation")
    private void hideOverlappingMarkers() {
        // Hides a stop marker whose screen position lies within one marker bitmap's width and
        // height of the current reference marker, walking the markers in the map's key order.
        // After a hidden marker, the next marker becomes the reference without being checked.
        // Markers that become the reference this way, including the first one, keep whatever
        // visibility they already had. The size is taken from the light stop icon in either theme.
        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if (googleMap != null && stopDepartures != null) {
                        BitmapDrawable stopImage = (BitmapDrawable) getResources()
                                .getDrawable(R.drawable.stop_light);
                        Bitmap stopBitmap = stopImage.getBitmap();
                        int markerWidth = stopBitmap.getWidth();
                        int markerHeight = stopBitmap.getHeight();
                        Marker lastMarker = null;
                        for (Marker marker : stopDepartures.keySet()) {
                            if (lastMarker != null) {
                                // The projection converts positions to screen pixels, so the
                                // result depends on the current zoom; this is why the check reruns
                                // on camera changes.
                                Point lastLocation = googleMap
                                        .getProjection().toScreenLocation(lastMarker.getPosition());
                                Point thisLocation = googleMap
                                        .getProjection().toScreenLocation(marker.getPosition());
                                if (Math.abs(lastLocation.x - thisLocation.x) < markerWidth
                                        && Math.abs(lastLocation.y - thisLocation.y) < markerHeight) {
                                    marker.setVisible(false);
                                    lastMarker = null;
                                    continue;
                                }
                                marker.setVisible(true);
                            }
                            lastMarker = marker;
                        }
                    }
                }
            });
        }
    }

    /**
     * Opens the live tracking dialog for the last tapped stop. It is reached only through action
     * item 1, which exists only after a stop has been selected.
     */
    private void showTrackDialog() {
        StopMonitoringDialog.newInstance(selectedStopNumber).show(getFragmentManager(), "dialog");
    }

    /**
     * Fallback for when no cached shapes exist: it reads the service's polylines from the cached
     * GTFS database off the main thread and then draws them. Any exception is printed and yields
     * null, which leaves the existing lines untouched. The database is closed in either case.
     */
    private class RouteLoadTask extends AsyncTask<Service, Void, List<List<LatLng>>> {
        @Override
        protected List<List<LatLng>> doInBackground(Service... params) {
            GtfsDatabaseHelper database = null;
            List<List<LatLng>> polylines = null;
            try {
                database = getDataModel().loadCachedData(getActivity());
                polylines = database.getServicePolylines(schedule, params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (database != null) {
                    database.close();
                }
            }
            return polylines;
        }

        @Override
        protected void onPostExecute(final List<List<LatLng>> polylines) {
            if (mapView != null) {
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        if (googleMap != null && polylines != null) {
                            // Remove the previous service's lines first, so switching services
                            // does not stack routes.
                            if (routePolylines != null) {
                                for (Polyline polyline : routePolylines) {
                                    polyline.remove();
                                }
                            }
                            routePolylines = new ArrayList<>();
                            for (List<LatLng> polyline : polylines) {
                                PolylineOptions options = new PolylineOptions().color(Color.BLUE);
                                for (LatLng position : polyline) {
                                    options.add(position);
                                }
                                routePolylines.add(googleMap.addPolyline(options));
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Draws the selected service's route in blue. When the in-memory shape cache has an entry, it
     * draws that right away; otherwise it starts RouteLoadTask. With no service selected it does
     * nothing.
     */
    private void drawRoutes() {
        if (service != null && mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    List<List<LatLng>> serviceShapes = GtfsDatabaseHelper.getCachedServiceShapes(schedule, service);
                    if (serviceShapes != null) {
                        if (routePolylines != null) {
                            for (Polyline polyline : routePolylines) {
                                polyline.remove();
                            }
                        }
                        routePolylines = new ArrayList<>();
                        for (List<LatLng> polyline : serviceShapes) {
                            PolylineOptions options = new PolylineOptions().color(Color.BLUE);
                            for (LatLng position : polyline) {
                                options.add(position);
                            }
                            routePolylines.add(googleMap.addPolyline(options));
                        }
                    } else {
                        new RouteLoadTask().execute(service);
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the stop markers for the selected service. It resets the marker maps, removes the
     * old markers, starts one StopTimesTask per stop and zooms to all stops. Markers appear later
     * as the tasks finish, so the overlap check at the end can see fewer markers than will exist;
     * later camera changes run it again.
     */
    private void refreshStopMarkers() {
        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if (googleMap != null) {
                        // These two maps are replaced with new ones. stopDepartures is cleared in
                        // place only after its keys have been used to remove the old markers.
                        stopsByMarker = new HashMap<>();
                        stopIndexByMarker = new HashMap<>();
                        if (stopDepartures != null) {
                            for (Marker marker : stopDepartures.keySet()) {
                                marker.remove();
                            }
                            stopDepartures.clear();
                        } else {
                            stopDepartures = new HashMap<>();
                        }
                        if (service != null) {
                            List<LatLng> stops = new ArrayList<>();
                            for (Stop stop : service.getStops()) {
                                stops.add(new LatLng(stop.getLatitude(), stop.getLongitude()));
                                // Only under the ad-supported activity is each stop also reported
                                // through trackStop, with the agency and schedule name.
                                if (getActivity() instanceof AdTransitTrackerActivity) {
                                    ((TransitTrackerActivity) getActivity())
                                            .trackStop(agency, getDataModel().getScheduleName(schedule),
                                                    stop.getId());
                                }
                                // run schedule processing as a background task so UI isn't blocked
                                new StopTimesTask().execute(stop);
                            }
                            zoomToStops(stops);
                        }
                    }
                }
            });
        }
        hideOverlappingMarkers();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        stopsSupported = getArguments().getBoolean("stops_supported");
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        lightTheme = preferences.getString("theme", "light")
                .equals("light");

        // With GMT, a parsed "HH:mm" value is a plain offset from midnight, which
        // getDepartureTimes adds to local midnight.
        timeParser.setTimeZone(TimeZone.getTimeZone("GMT"));
        resources = getResources();
        schedule = getArguments().getParcelable("schedule");
        agency = getArguments().getString("agency");
        // Services are merged by date only when the first service today has no per-trip stop
        // times. The spinner entries below are built from the merged list.
        List<Service> servicesToday = schedule.getServicesForDate(new Date());
        // The preference defaults to true. After merging, the list is recomputed from the new
        // schedule, and every later getServicesForDate call, including the spinner's, uses the
        // merged schedule.
        if (preferences.getBoolean("combine_services", true)
                && servicesToday.size() > 0 && !servicesToday.get(0).hasStopTimes()) {
            schedule = schedule.mergeByDate(new Date());
            servicesToday = schedule.getServicesForDate(new Date());
        }
        mapView = getView().findViewById(R.id.map);
        // The MapView needs its lifecycle calls forwarded; onResume, onPause, onLowMemory,
        // onSaveInstanceState and onDestroy below forward the rest.
        mapView.onCreate(savedInstanceState);
        MapsInitializer.initialize(getActivity(), MapsInitializer.Renderer.LATEST, null);

        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if (googleMap != null) {
                        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                // The user marker has no entry here, so tapping it only shows the
                                // controls.
                                Stop stop = stopsByMarker.get(marker);
                                if (stop != null && stop.getNumber() != null) {
                                    selectedStopNumber = stop.getNumber();
                                    selectedStopLat = stop.getLatitude();
                                    selectedStopLng = stop.getLongitude();
                                    // Rebuilds the options menu so addActionItems can offer items
                                    // for this stop.
                                    getActivity().invalidateOptionsMenu();
                                }
                                showControls();
                                // Returning false keeps the map's default marker behaviour of
                                // centring on the marker and opening its info window.
                                return false;
                            }
                        });
                        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latLng) {
                                showControls();
                            }
                        });
                        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick(Marker marker) {
                                showControls();
                                // Tapping the info window opens the full list of times, starting
                                // at the stored next-departure index.
                                Stop stop = stopsByMarker.get(marker);
                                StopTimesDialogFragment.newInstance(schedule.getName(),
                                        stop.getName(), stopDepartures.get(marker),
                                        stopIndexByMarker.get(marker)).
                                        show(getFragmentManager(), null);
                            }
                        });
                        googleMap.setOnCameraChangeListener(cameraChangeListener);
                    }
                }
            });
        }

        controlsLayout = (RelativeLayout) getView().findViewById(R.id.controls_layout);
        getView().findViewById(R.id.zoom_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapView != null) {
                    mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            if (googleMap != null) {
                                googleMap.animateCamera(CameraUpdateFactory.zoomIn());
                                showControls();
                            }
                        }
                    });
                }
            }
        });
        getView().findViewById(R.id.zoom_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapView != null) {
                    mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            if (googleMap != null) {
                                googleMap.animateCamera(CameraUpdateFactory.zoomOut());
                                showControls();
                            }
                        }
                    });
                }
            }
        });
        // Created after the layout lookups; showControls does nothing until both this handler and
        // controlsLayout exist.
        controlsHandler = new ControlsFadeHandler();

        serviceSpinnerLayout = (LinearLayout) getView().findViewById(R.id.service_spinner_layout);
        serviceSpinner = getView().findViewById(R.id.service_spinner);
        serviceAdapter = new ArrayAdapter<>(getActivity(),
                lightTheme ? R.layout.multiline_spinner_text_light : R.layout.multiline_spinner_text_dark);
        serviceAdapter.setDropDownViewResource(lightTheme ? R.layout.multiline_dropdown_item_light :
                R.layout.multiline_dropdown_item_dark);
        serviceSpinner.setAdapter(serviceAdapter);
        // One multiline entry per service running today: the name, then the direction unless the
        // name itself is Inbound or Outbound in any letter case, then the day description. For
        // example, "Red Line" with direction 0 reads Red Line, outbound, then its days.
        for (Service service : servicesToday) {
            String serviceName = service.getName() + "\n";
            if (!service.getName().matches("(?i)(In|Out)bound")) {
                serviceName += (service.getInboundOutbound() == 0 ? "outbound" : "inbound") + "\n";
            }
            serviceName += service.getDays().getDescription(getActivity());
            serviceAdapter.add(serviceName);
        }
        serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes a freshly recomputed list, which relies on that list having
                // the same order as the one the spinner entries were built from.
                service = schedule.getServicesForDate(new Date()).get(position);
                refreshStopMarkers();
                drawRoutes();
                showControls();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                showControls();
            }
        });

        timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        // Starts on the first service running today; with none, no markers or routes are drawn.
        service = servicesToday.size() > 0 ? servicesToday.get(0) : null;
        refreshStopMarkers();
        drawRoutes();

        // location tracking
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // The first fix adds the user marker once the map is ready, and later fixes move it. Every
        // fix is also passed to the activity.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                if (userMarker == null) {
                    if (mapView != null) {
                        mapView.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                if (googleMap != null) {
                                    LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());
                                    userMarker = googleMap.addMarker(new MarkerOptions()
                                            .icon(BitmapDescriptorFactory.fromResource(
                                                    lightTheme ? R.drawable.user_light : R.drawable.user_dark))
                                            .position(pos));
                                }
                            }
                        });
                    }
                } else {
                    userMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                }
                ((TransitTrackerActivity) getActivity()).onLocationUpdated(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        // Light or dark drawables follow the theme preference read above.
        ImageButton zoomIn = getView().findViewById(R.id.zoom_in);
        zoomIn.setImageDrawable(resources.getDrawable(lightTheme ? R.drawable.plus_light : R.drawable.plus_dark));
        zoomIn.setBackgroundResource(lightTheme ? R.drawable.button_selector_light : R.drawable.button_selector_dark);
        ImageButton zoomOut = getView().findViewById(R.id.zoom_out);
        zoomOut.setImageDrawable(resources.getDrawable(lightTheme ? R.drawable.minus_light : R.drawable.minus_dark));
        zoomOut.setBackgroundResource(lightTheme ? R.drawable.button_selector_light : R.drawable.button_selector_dark);
        serviceSpinnerLayout.setBackgroundResource(lightTheme ?
                R.drawable.map_control_background_light : R.drawable.map_control_background_dark);
        getView().findViewById(R.id.zoom_button_layout).setBackgroundResource(lightTheme ?
                R.drawable.map_control_background_light : R.drawable.map_control_background_dark);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for the permission results handled in onEvent; onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.schedule_map_fragment, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handles the permission result the activity posts on the event bus, using only results for
     * this fragment's request ID. If permission is granted and held, updates start from each
     * enabled GPS or network provider with no minimum time or distance. Otherwise location stays
     * off for this fragment.
     */
    public void onEvent(final TransitTrackerActivity.PermissionResultEvent event) {
        if (event.getRequestId().equals("SCHEDULE_MAP_FRAGMENT_ACCESS_FINE_LOCATION")) {
            // This is set even on denial; a denial also turns location off, so onResume does not ask
            // again.
            permissionRequested = true;
            if (!event.isGranted() ||
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED) {
                locationEnabled = false;
            } else {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                }
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                }
            }
        }
    }

    @Override
    public void onLowMemory() {
        if (mapView != null) {
            mapView.onLowMemory();
        }
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
        if (locationEnabled) {
            // Updates are removed only while location is on, matching when onResume asks for them
            // again.
            locationManager.removeUpdates(locationListener);
        }
        // Drops a pending fade so the handler does not animate a paused view; onResume shows the
        // controls again.
        controlsHandler.removeMessages(2);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((TransitTrackerActivity) getActivity()).setActivityAction(ActivityAction.SCHEDULES);

        if (mapView != null) {
            mapView.onResume();
        }
        if (controlsLayout != null) {
            controlsLayout.setVisibility(View.VISIBLE);
        }

        if (locationManager != null) {
            // Narrowed by the current permission and the show_my_location preference. Because it
            // never becomes true again, turning the preference back on does not restore location
            // in this instance.
            locationEnabled = locationEnabled &&
                    LocationPermissions.hasLocationPermission(getActivity()) &&
                    preferences.getBoolean("show_my_location", true);
            // The marker is removed after any earlier permission result or while location is off,
            // so a resumed map does not keep an old position; the next fix re-creates it.
            if (permissionRequested || !locationEnabled) {
                if (userMarker != null) {
                    userMarker.remove();
                    userMarker = null;
                }
            }
            // Asked on every resume while location is on: with the permission held, the granted
            // event starts the updates that onPause removed.
            if (locationEnabled) {
                ((TransitTrackerActivity) getActivity()).requestPermission(new TransitTrackerActivity.Permission(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        getString(R.string.permission_access_location),
                        "SCHEDULE_MAP_FRAGMENT_ACCESS_FINE_LOCATION"));
            }
        }
        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if (googleMap != null) {
                        // Map type and traffic are read from preferences on every resume, so
                        // changed settings take effect on return.
                        googleMap.setMapType(preferences.getBoolean("satellite", false) ?
                                GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
                        googleMap.setTrafficEnabled(preferences.getBoolean("traffic", false));
                    }
                }
            });
        }
        // Starts the 5 second fade timer afresh.
        showControls();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    /**
     * Starts a new alert, prefilled with the selected stop's number and position when a stop has
     * been tapped. The editor slides in over fragment_container with a back-stack entry, so Back
     * returns to the map.
     */
    protected void openAlertCreator() {
        AlertDefinition definition = getDataModel().createAlertDefinition();
        if (selectedStopNumber != null) {
            definition.setStopNumber(selectedStopNumber);
            definition.setLocation(new GeoPoint(selectedStopLat, selectedStopLng));
        }
        EditAlertFragment editor = getTransitActivity().getFragmentFactory().createEditAlertFragment(definition);
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down)
                .replace(R.id.fragment_container, editor).addToBackStack(null).commit();
    }

    @Override
    public void onActionItemSelected(int index) {
        // The index follows the order of addActionItems: 0 creates an alert and 1 tracks the stop.
        // Item 1 exists only when stops are supported.
        switch (index) {
            case 0:
                openAlertCreator();
                break;
            case 1:
                showTrackDialog();
                break;
        }
    }

    @Override
    public void addActionItems(List<Map<String, ActionItems.ActionItem>> actionItems) {
        // No items until a stop with a number is tapped. The alert item comes first so that its
        // index is 0, matching onActionItemSelected.
        if (selectedStopNumber != null) {
            actionItems.add(ActionItems.createItem(getString(R.string.create_stop_alert_item, selectedStopNumber)));
            if (stopsSupported) {
                actionItems.add(ActionItems.createItem(getString(R.string.track_stop_item, selectedStopNumber)));
            }
        }
    }
}
