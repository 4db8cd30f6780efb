/*
 * Shows live vehicle positions for one or more monitoring requests on a Google Maps MapView and
 * refreshes them on a per-second countdown. Each request is wrapped in a MonitoringState that
 * holds its latest response, its vehicle markers keyed by vehicle number, its route polyline and
 * its colour. onActivityCreated builds these states from the fragment arguments or from saved
 * state and wires up the controls. CountdownHandler then ticks once a second until refreshInterval
 * reaches zero and starts one staggered track call per state. Every reply goes through
 * handleResponse, which counts pendingRequests down; when the last reply arrives it redraws the
 * detail panels, the filter spinner and the markers, then restarts the countdown. Stops, route
 * shapes and route ids come from cached lookups, or from background tasks that open the cached
 * database. Subclasses supply the detail panels, the filter items and the state creation.
 */
package trackmap;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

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
import com.google.android.gms.maps.model.PolylineOptions;
import com.gallatec.transittracker.alerts.AlertDefinition;
import com.gallatec.transittracker.api.Api;
import com.gallatec.transittracker.model.ScheduleStops;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.model.api.Stop;
import com.gallatec.transittracker.model.api.TrackResponse;
import com.gallatec.transittracker.model.api.Vehicle;
import com.gallatec.transittracker.schedule.ScheduleRequester;
import com.gallatec.transittracker.track.MonitoringRequest;
import com.gallatec.transittracker.track.MonitoringResponse;
import com.gallatec.transittracker.track.RouteMonitoringRequest;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.transittracker.ui.track.MonitoringState;
import com.gallatec.transittracker.ui.track.StopMonitoringDialog;
import com.gallatec.transittracker.ui.view.MapControlSpinner;
import com.gallatec.transittracker.ui.view.TouchableMapFrameLayout;
import com.gallatec.transittrackerfree.ui.AdTransitTrackerActivity;
import com.gallatec.utatracker.R;

import app.actions.ActionItems;
import app.actions.ActionMenuCallbacks;
import app.actions.ActivityAction;
import app.alerts.EditAlertFragment;
import app.history.LocationPermissions;
import app.schedule.ScheduleFragment;
import app.track.MonitoringRequestFactory;
import app.ui.BaseFragment;
import de.greenrobot.event.EventBus;
import app.net.ApiCallback;
import detail.VehicleDetailFragment;
import app.geo.GeoPoint;
import gtfs.GtfsDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Subclasses implement the abstract hooks for the detail panels, the filter items and state
 * creation. The constructor flag decides whether the track-stop action is offered. Everything
 * else, including the refresh cycle, marker drawing and camera handling, lives here.
 */
@SuppressLint("UseSparseArrays")
public abstract class MonitoringFragment extends BaseFragment implements TransitTrackerActivity.HelpProvider, ActionMenuCallbacks {
    /**
     * Every route colour uses alpha 200 out of 255, so the route lines and the recoloured arrows
     * drawn with it are about 78% opaque.
     */
    protected static final int colorBlue = Color.argb(200, 0, 0, 210);
    protected static final int colorMaroon = Color.argb(200, 128, 0, 0);
    protected static final int colorGreen = Color.argb(200, 0, 128, 0);
    protected static final int colorOrange = Color.argb(200, 200, 100, 0);
    protected static final int colorPurple = Color.argb(200, 170, 0, 200);
    protected static final int colorBlack = Color.argb(200, 0, 0, 0);

    /**
     * The order of this array is the order in which colours are handed out. With the default
     * pickColor, the seventh state (index 6, and 6 % 6 = 0) gets colorBlue again.
     */
    private static final int[] routeColors = {colorBlue, colorMaroon, colorGreen, colorOrange, colorPurple, colorBlack};

    /**
     * Index i in this list must match index i in detailGroups and the index that a refresh round
     * passes to handleResponse. Keep all three in the same order whenever states are added or
     * removed.
     */
    protected ArrayList<MonitoringState> monitoringStates;
    /**
     * Rebuilt from scratch on every refreshMarkers pass. The marker click listener uses it to tell
     * a tapped vehicle marker from a stop marker and to find the state that owns it.
     */
    protected HashMap<Marker, MonitoringState> stateByMarker;
    /**
     * Created lazily, together with stopMarkers, on the first updateStopMarkers call. After that
     * it is cleared and refilled each time the stop markers are rebuilt.
     */
    protected HashMap<Marker, Stop> stopByMarker;
    /**
     * The state whose selected vehicle drives the camera, the track and step buttons, the filter
     * spinner, stop loading and the action items.
     */
    protected MonitoringState selectedState;
    /**
     * Set by tapping a stop marker and cleared by tapping the map or a vehicle marker. When set,
     * alerts are pre-filled with this stop and the track-stop action is offered.
     */
    protected Stop selectedStop;
    protected MapView mapView;
    private ProgressBar progressBar;
    private TextView countdownText;
    /**
     * True only for a fresh start with no saved state. onResume uses it to place the camera at the
     * default location. The first refreshMarkers pass then fits the camera to the vehicles and
     * clears it.
     */
    private boolean initialLoad;
    private boolean lightTheme;
    private ControlsFadeHandler controlsHandler;
    /**
     * Set when the user steps to another vehicle or taps a vehicle marker. Cleared by the user
     * button, a track spinner change, a stop tap, or when the selected vehicle leaves the visible
     * region. After each round it is passed to refreshMap as focusVehicle, so the camera keeps
     * following the vehicle only while this stays true.
     */
    private boolean autoCenter = false;
    /**
     * Seconds left before the next refresh round. CountdownHandler decrements it once per tick.
     * Setting it to 0 makes the next tick start a round, because the decrement gives -1, which is
     * not above zero.
     */
    private int refreshInterval;
    private boolean refreshing;
    private boolean resumed;
    /**
     * Number of track replies still expected in the current round. It is set to
     * monitoringStates.size() before any call starts and decremented once per handled reply.
     */
    private int pendingRequests;
    /**
     * Holds the Retrofit calls started in the current round. A new list replaces it at the start
     * of each round.
     */
    private ArrayList<Call> pendingCalls;
    private ImageButton trackButton;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private MapControlSpinner routeSpinner;
    private MapControlSpinner trackSpinner;
    private RelativeLayout controlsLayout;
    private ArrayList<ViewGroup> detailGroups;
    /**
     * Camera target and zoom. They are captured in onPause or read back from saved state, and
     * onResume moves the camera back to them.
     */
    private LatLng lastLatLng;
    private float lastZoom;
    private SharedPreferences preferences;
    private boolean showStopActions;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private MonitoringRequestFactory requestFactory;
    private Marker userMarker;
    private boolean showLocation = true;
    protected Resources resources;
    private ViewGroup filterLayout;
    private MapControlSpinner filterSpinner;
    private ArrayAdapter<FilterItem> filterAdapter;
    /**
     * Set true before the first updateFilterSpinner call. That keeps the selection event the
     * spinner fires after its adapter is attached from resetting the countdown and redrawing the
     * map. The listener clears the flag after any event, so only one event is swallowed.
     */
    private boolean suppressSpinnerEvent;
    private AdapterView.OnItemSelectedListener filterListener;
    /**
     * A null value means no filtering. Otherwise isFilteredOut is asked, per vehicle, whether to
     * drop it, both in handleResponse and when markers are drawn.
     */
    private String directionFilter;
    private CountdownHandler countdownHandler;
    private List<Stop> stops;
    /**
     * Key of the selected vehicle whose stops were last requested. Stops are reloaded only when
     * the selected state's vehicle key differs from this value.
     */
    private String lastVehicleKey;
    private List<Marker> stopMarkers;
    private View userButtonLayout;
    private ScheduleRequester scheduleRequester;
    /**
     * The default camera listener. The one-shot listeners installed by moveCameraToPoints and
     * refreshMarkers put this listener back after they run once.
     */
    private GoogleMap.OnCameraChangeListener cameraChangeListener =
            new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(final CameraPosition cameraPosition) {
                    // turn off auto-centering if the selected vehicle is not visible
                    final MonitoringState monitoringState = selectedState;
                    if (monitoringState != null && monitoringState.getSelectedVehicle() != null) {
                        final LatLng vehicleLatLng = new LatLng(selectedState.getSelectedVehicle().getLatitude(),
                                selectedState.getSelectedVehicle().getLongitude());
                        // The vehicle position is captured before the asynchronous call. The
                        // visibility test therefore uses the position from the moment the camera
                        // changed, even if the selection changes before the map callback runs.
                        if (mapView != null) mapView.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                final LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                                // This listener can only switch auto-centring off. A pan that
                                // keeps the vehicle on screen leaves autoCenter as it was.
                                if (!bounds.contains(vehicleLatLng))
                                    autoCenter = false;
                            }
                        });
                    }

                    // update stop icons based on new camera position
                    hideOverlappingStops();
                }
            };

    /**
     * Replaces every stop marker with one marker per entry in stops. When stops is null, the old
     * markers are removed and none are added. The work happens inside getMapAsync, so callers see
     * the new markers only after the map callback has run.
     */
    private void updateStopMarkers() {
        if (mapView != null) mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (googleMap != null) {
                    if (stopMarkers != null) {
                        for (Marker marker : stopMarkers)
                            marker.remove();
                        stopMarkers.clear();
                        stopByMarker.clear();
                    } else {
                        stopMarkers = new ArrayList<Marker>();
                        stopByMarker = new HashMap<Marker, Stop>();
                    }

                    if (stops != null) {
                        // Icon choice: with contrast_stops off, the light theme uses stop_light
                        // and the dark theme uses stop_dark; turning contrast_stops on swaps the
                        // two.
                        boolean contrastStops = preferences.getBoolean("contrast_stops", false);
                        int busResource = lightTheme ? (contrastStops ? R.drawable.stop_dark : R.drawable.stop_light)
                                : (contrastStops ? R.drawable.stop_light : R.drawable.stop_dark);

                        for (Stop stop : stops) {
                            Marker marker = googleMap.
                                    addMarker(new MarkerOptions().position(
                                            new LatLng(stop.getLatitude(), stop.getLongitude())).
                                            icon(BitmapDescriptorFactory.fromResource(busResource)).
                                            title(stop.getName()).
                                            snippet(stop.getNumber()));

                            // stopMarkers keeps the order of stops. hideOverlappingStops relies on
                            // that order because it compares each marker only with the one before
                            // it.
                            stopMarkers.add(marker);
                            stopByMarker.put(marker, stop);
                        }
                    }
                }
            }
        });

        // Thins out overlapping stop icons for the current camera position. It also goes through
        // getMapAsync.
        hideOverlappingStops();
    }

    /**
     * Syncs the controls with whether the selected state is in single-result mode. In that mode
     * the track button shows the multiple-vehicles icon, because pressing it calls stopTracking,
     * and previous/next are disabled. Otherwise it shows the single-vehicle icon, because pressing
     * it calls startTracking. Needs selectedState, the buttons and the view to exist.
     */
    private void refreshVehicleButtons() {
        if (selectedState.isSingleResult()) {
            trackButton.setImageDrawable(resources.getDrawable(lightTheme ? R.drawable.multiple_vehicles_light : R.drawable.multiple_vehicles_dark));

            // The track spinner only makes sense while one vehicle is followed and the user's
            // location is shown. Without location, the whole spinner row is hidden.
            if (showLocation) {
                getView().findViewById(R.id.spinner_layout).setVisibility(View.VISIBLE);
                trackSpinner.setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.spinner_layout).setVisibility(View.GONE);
            }
        } else {
            trackButton.setImageDrawable(resources.getDrawable(lightTheme ? R.drawable.single_vehicle_light : R.drawable.single_vehicle_dark));
            trackSpinner.setVisibility(View.GONE);

            // With several states, the spinner row stays visible because it still holds the route
            // spinner.
            if (monitoringStates.size() == 1) {
                getView().findViewById(R.id.spinner_layout).setVisibility(View.GONE);
            }
        }

        previousButton.setEnabled(!selectedState.isSingleResult());
        nextButton.setEnabled(!selectedState.isSingleResult());
    }

    /**
     * Moves the camera to cover the given points. An empty list does nothing. A single point is
     * centred without changing zoom. Two or more points are fitted into bounds with 50 px of
     * padding, and null entries are left out of the bounds.
     */
    private void moveCameraToPoints(final List<LatLng> points) {
        if (mapView != null) mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                mapView.invalidate();
                if (googleMap != null && points.size() > 0) {
                    if (points.size() > 1) {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();

                        for (LatLng point : points)
                            if (point != null) builder.include(point);

                        final LatLngBounds bounds = builder.build();

                        // newLatLngBounds without an explicit size throws IllegalStateException
                        // while the map has not been laid out yet. In that case the same bounds
                        // are retried once from the next camera change, and the default listener
                        // is then restored.
                        try {
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                        } catch (IllegalStateException e) {
                            // retry on the next camera change
                            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                                @Override
                                public void onCameraChange(CameraPosition cameraPosition) {
                                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                                    googleMap.setOnCameraChangeListener(cameraChangeListener);
                                }
                            });
                        }
                    } else {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLng(points.get(0)));
                    }
                }
            }
        });
    }

    /**
     * Stacks the route lines: active, non-selected states with a polyline get z-indices 0, 1, 2
     * and so on in list order, and the selected state gets the next value, so its line is drawn on
     * top. Example: three active states with the second one selected gives first=0, third=1,
     * selected=2. Inactive states keep their previous z-index.
     */
    private void updateZIndices() {
        int index = 0;

        for (MonitoringState otherState : monitoringStates)
            if (otherState.isActive() && !otherState.equals(selectedState) && otherState.getPolyline() != null)
                otherState.getPolyline().setZIndex(index++);

        if (selectedState.getPolyline() != null)
            selectedState.getPolyline().setZIndex(index++);
    }

    /**
     * Shows the map controls and schedules them to fade 5 seconds later. Pending fade messages are
     * removed first, so each tap restarts the 5-second timer instead of queueing another fade.
     */
    private void showControls() {
        controlsLayout.setVisibility(View.VISIBLE);
        controlsHandler.removeMessages(0);
        Message controlsMessage = new Message();
        controlsMessage.what = 0;
        controlsHandler.sendMessageDelayed(controlsMessage, 5000);
    }

    /**
     * Queues one countdown tick one second from now. Removing any pending tick first keeps at most
     * one tick in the queue, so calls from onResume and handleResponse do not make the countdown
     * run twice as fast.
     */
    private void startCountdown() {
        countdownHandler.removeMessages(0);
        Message refreshMessage = new Message();
        refreshMessage.what = 0;
        countdownHandler.sendMessageDelayed(refreshMessage, 1000);
    }

    /**
     * Leaves single-vehicle mode: the state calls revertRequest, the track spinner returns to
     * vehicle mode and refreshInterval 0 makes the next tick fetch again. The map is redrawn at
     * once with the current data.
     */
    private void stopTracking() {
        selectedState.revertRequest();
        refreshInterval = 0;
        trackSpinner.setSelection(1);

        showControls();
        refreshMap(false, true);
    }

    /**
     * Hides stop icons that would overlap on screen. Each marker is compared with the last
     * reference marker using screen pixels; if the distance is below one icon width and one icon
     * height, the marker is hidden. After a hidden marker, the following marker becomes the new
     * reference without being compared or having its visibility set. Only neighbours in list order
     * are compared.
     */
    private void hideOverlappingStops() {
        if (mapView != null) mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (isVisible() && googleMap != null && stopMarkers != null) {
                    // The icon size is taken from stop_light. Both stop drawables are assumed to
                    // have the same pixel size, which is what the overlap test uses.
                    Drawable drawable = getResources().
                            getDrawable(R.drawable.stop_light);

                    Bitmap iconBitmap = ((BitmapDrawable) drawable).
                            getBitmap();

                    int iconWidth = iconBitmap.getWidth();
                    int iconHeight = iconBitmap.getHeight();
                    Marker lastMarker = null;

                    for (Marker marker : stopMarkers) {
                        if (lastMarker != null) {
                            Point lastPosition = googleMap.getProjection().toScreenLocation(lastMarker.getPosition());
                            Point currentPosition = googleMap.getProjection().toScreenLocation(marker.getPosition());

                            if (Math.abs(lastPosition.x - currentPosition.x) < iconWidth &&
                                    Math.abs(lastPosition.y - currentPosition.y) < iconHeight) {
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

    protected abstract void updateDetailHeader(MonitoringState detailState, boolean selected, ViewGroup detailGroup);
    protected abstract void updateVehicleDetails(MonitoringState detailState, ViewGroup detailGroup, boolean selected, Vehicle activeVehicle);

    protected abstract void clearVehicleDetails(ViewGroup detailGroup);

    /**
     * Switches the selected state to follow one vehicle. A vehicle request is built from the
     * vehicle number with every run of non-digits removed, so "Bus 12-A" becomes "12". Index 0 is
     * selected because the new result holds that single vehicle, and refreshInterval 0 makes the
     * next tick fetch it.
     */
    private void startTracking(Vehicle activeVehicle) {
        selectedState.setSelectedIndex(0);
        selectedState.setCurrentRequest(requestFactory.createVehicleRequest(-1, activeVehicle.getNumber().replaceAll("\\D+","")));
        trackSpinner.setSelection(1);
        refreshInterval = 0;
    }

    @Override
    public int getHelpTextId() {
        return R.string.track_map_help;
    }

    /**
     * showStopActions controls whether addActionItems offers the track-stop item when a stop is
     * selected.
     */
    protected MonitoringFragment(boolean showStopActions) {
        this.showStopActions = showStopActions;
    }

    /**
     * Requires selectedStop to be non-null. It is reached only through action 3, which
     * addActionItems adds only when a stop is selected.
     */
    private void showStopDialog() {
        StopMonitoringDialog
                .newInstance(selectedStop.getNumber())
                .show(getFragmentManager(), "dialog");
    }

    /**
     * The action ids are the positions of the items added by addActionItems: 0 alert, 1 schedule,
     * 2 vehicle, and 3 stop, which is present only when a stop is selected. Changing the order in
     * one method means changing it in the other.
     */
    @Override
    public void onActionItemSelected(int actionId) {
        switch (actionId) {
            case 0:
                createAlert();
                break;

            case 1:
                // request the schedule
                scheduleRequester.request(selectedState.getSelectedRoute(),true,true);
                break;

            case 2:
                // show vehicle details
                VehicleDetailFragment detailFragment = getTransitActivity().getFragmentFactory().createVehicleDetail(selectedState.getSelectedVehicle().getNumber());

                // The detail screen replaces this fragment and goes on the back stack, so Back
                // returns to the map. While it is shown, onPause stops the countdown and the
                // location updates.
                getFragmentManager().
                        beginTransaction().
                        setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down).
                        replace(R.id.fragment_container, detailFragment).
                        addToBackStack("fragment").
                        commit();
                break;

            case 3:
                showStopDialog();
                break;
        }
    }

    @Override
    public void addActionItems(List<Map<String, ActionItems.ActionItem>> generalItems) {
        final String route = selectedState.getSelectedRoute();

        generalItems.add(ActionItems.createItem(selectedStop != null ? getString(R.string.create_route_stop_alert_item, route, selectedStop.getNumber()) : getString(R.string.create_route_alert_item, route)));
        generalItems.add(ActionItems.createItem(getString(R.string.view_schedule_item, route)));
        generalItems.add(ActionItems.createItem(getString(R.string.share_vehicle, selectedState.getSelectedVehicle().getNumber())));

        if (showStopActions && selectedStop != null)
            generalItems.add(ActionItems.createItem(getString(R.string.track_stop_item, selectedStop.getNumber())));
    }

    protected abstract FilterItem createFilterItem(Vehicle vehicle);

    protected abstract MonitoringState createMonitoringState(MonitoringRequest request);

    /**
     * Builds an alert definition for the selected route. When a stop is selected, the stop number
     * and position are filled in as well. The definition then opens in the edit screen on the back
     * stack.
     */
    protected void createAlert() {
        final AlertDefinition alertDef = getDataModel().createAlertDefinition();

        alertDef.setRouteNumber(selectedState.getSelectedRoute());

        if (selectedStop != null) {
            alertDef.setStopNumber(selectedStop.getNumber());
            alertDef.setLocation(new GeoPoint(selectedStop.getLatitude(), selectedStop.getLongitude()));
        }

        EditAlertFragment fragment = getTransitActivity().getFragmentFactory().createEditAlertFragment(alertDef);

        getFragmentManager().
                beginTransaction().
                setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down).
                replace(R.id.fragment_container, fragment).
                addToBackStack("fragment").
                commit();
    }

    @SuppressLint("HandlerLeak")
    private class ControlsFadeHandler extends Handler {
        public void handleMessage(Message msg) {
            if (resumed) {
                Animation controlsAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

                controlsAnimation.setAnimationListener(new Animation.AnimationListener() {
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

                controlsLayout.setAnimation(controlsAnimation);
            }
        }
    }

    /**
     * Default direction filter: a vehicle is dropped unless its direction equals the filter string
     * exactly. A vehicle with a null direction is always dropped while a filter is set, because
     * equals(null) returns false.
     */
    protected boolean isFilteredOut(Vehicle vehicle, String filter) {
        return !filter.equals(vehicle.getDirection());
    }

    /**
     * Returns a new, changeable list on every call, so an override of pickColor may reorder or
     * remove entries without touching routeColors.
     */
    protected List<Integer> routeColorList() {
        List<Integer> colorList = new ArrayList<Integer>();

        for (int color : routeColors)
            colorList.add(color);

        return colorList;
    }

    /**
     * Default colour choice: cycle through the list by state index. With six colours, index 7
     * gives 7 % 6 = 1, which is colorMaroon. responseState is not used here but lets subclasses
     * choose by state. An empty list throws ArithmeticException from the modulo.
     */
    protected int pickColor(int responseIndex, MonitoringState responseState, List<Integer> colorList) {
        return colorList.get(responseIndex % colorList.size());
    }

    @SuppressLint("HandlerLeak")
    private class CountdownHandler extends Handler {
        /**
         * Pairs a track call with the index of its state, so the reply can be matched to the same
         * entry in monitoringStates.
         */
        class RefreshRunnable implements Runnable {
            final Handler handler;
            final Call call;
            final int index;

            RefreshRunnable(Handler handler, Call call, int index) {
                this.handler = handler;
                this.call = call;
                this.index = index;
            }

            @Override
            public void run() {
                // Retrofit runs the call off the main thread and, on Android, delivers the
                // callback on the main thread. That lets handleResponse touch views and counters
                // directly.
                call.enqueue(new TrackResponseCallback(this));
            }

            class TrackResponseCallback extends ApiCallback<TrackResponse> {
                final RefreshRunnable runnable;

                TrackResponseCallback(RefreshRunnable runnable) {
                    this.runnable =runnable;
                }

                @Override
                public void onResponse(Call<TrackResponse> call, Response<TrackResponse> response) {
                    TrackResponse trackResponse = response != null ? response.body() : null;

                    // An unsuccessful or missing body counts as an empty response.
                    if (trackResponse != null && trackResponse.getSuccess()) {
                        MonitoringResponse monitoringResponse = new MonitoringResponse();

                        // Only vehicles accepted by the state's current request are kept, so a
                        // reply that contains other vehicles does not add them to this state.
                        for (Vehicle vehicle : trackResponse.getVehicles())
                            if (monitoringStates.get(runnable.index).getCurrentRequest().accepts(vehicle))
                                monitoringResponse.addVehicle(vehicle);

                        handleResponse(monitoringResponse, runnable.index);
                    } else {
                        handleResponse(new MonitoringResponse(), runnable.index);
                    }
                }
            }
        }

        /**
         * Each tick refreshes the vehicle buttons and decrements refreshInterval. Example: after
         * handleResponse sets 10, the ticks show 9, 8, ... 1, and the tick that reaches 0 starts a
         * round, about 10 seconds after the previous round ended. Ticks during a pause are dropped
         * without rescheduling; onResume restarts them.
         */
        public void handleMessage(Message msg) {
            if (resumed) {
                refreshVehicleButtons();

                int interval = --refreshInterval;

                if (interval > 0) {
                    countdownText.setText(Integer.toString(interval));
                    startCountdown();
                } else {
                    countdownText.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    refreshing = true;

                    int index = 0;
                    int delay = 0;
                    // pendingRequests is set to the full count before any call is started, so a
                    // reply that arrives early still counts down from the total.
                    pendingCalls = new ArrayList<Call>();
                    pendingRequests = monitoringStates.size();

                    for (MonitoringState monitoringState : monitoringStates) {
                        // One call per state, built from the type and value of its current
                        // request. If the count is zero, no call is made and pendingRequests stays
                        // 0, so handleResponse never runs.
                        final Call trackCall = Api.getTrack(getActivity(), monitoringState.getCurrentRequest().getType().getApiType(), monitoringState.getCurrentRequest().getValue());

                        pendingCalls.add(trackCall);

                        // stagger the requests
                        // Calls are started 300 ms apart (0, 300, 600 ms...) so several routes are
                        // not requested at the same instant.
                        new Handler().postDelayed(new RefreshRunnable(this, trackCall, index), delay);

                        delay += 300;
                        index++;
                    }
                }
            }
        }
    }

    /**
     * The direction filter is offered only for a single state whose request is a
     * RouteMonitoringRequest with an initial count above 1; otherwise the filter is cleared and
     * hidden. The items are rebuilt on each call: first a catch-all entry with direction "*", then
     * one item per distinct toString among the selected state's vehicles. The previous selection
     * is restored when an equal item is found, else position 0.
     */
    private void updateFilterSpinner() {
        if (monitoringStates.size() != 1 || !(selectedState.getCurrentRequest() instanceof RouteMonitoringRequest) || selectedState.getInitialCount() <= 1) {
            directionFilter = null;
            filterLayout.setVisibility(View.GONE);
        } else {
            // The adapter and listener are created once and reused. Later calls only clear and
            // refill the items.
            if (filterAdapter == null) {
                filterAdapter = new ArrayAdapter<FilterItem>(getActivity(),
                        lightTheme ? R.layout.tracking_spinner_text_light : R.layout.spinner_text_dark);

                filterAdapter.setDropDownViewResource(lightTheme ? R.layout.spinner_dropdown_item_light : R.layout.spinner_dropdown_item_dark);

                filterListener = new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        if (!suppressSpinnerEvent) {
                            // Position 0 is the catch-all entry, so choosing it sets
                            // directionFilter to null and shows every vehicle.
                            directionFilter = i == 0 ? null :
                                    ((FilterItem) filterSpinner.getSelectedItem()).getDirection();

                            // Changing the filter sets refreshInterval to 0, so the next tick
                            // fetches again and the new filter is applied to the reply.
                            refreshInterval = 0;
                            trackSpinner.setSelection(1);

                            showControls();
                            refreshMap(false, true);
                        }

                        suppressSpinnerEvent = false;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                };
            }

            if (filterSpinner.getAdapter() == null) {
                filterSpinner.setAdapter(filterAdapter);
                filterSpinner.setOnItemSelectedListener(filterListener);
            }

            FilterItem selectedFilterItem = (FilterItem) filterSpinner.getSelectedItem();
            int newIndex = 0;

            filterAdapter.clear();
            // The catch-all item is always the first entry, which is why position 0 maps to no
            // filter.
            filterAdapter.add(new FilterItem(noDirectionFilterLabel(), "*"));

            HashSet<String> foundFilterItems = new HashSet<String>();

            for (Vehicle vehicle : selectedState.getResponse()) {
                FilterItem filterItem = createFilterItem(vehicle);

                // Items are de-duplicated by their toString value, so two vehicles with the same
                // label add one entry. A null item from createFilterItem is skipped.
                if (filterItem != null && !foundFilterItems.contains(filterItem.toString())) {
                    foundFilterItems.add(filterItem.toString());

                    filterAdapter.add(filterItem);

                    if (selectedFilterItem != null && selectedFilterItem.equals(filterItem))
                        newIndex = filterAdapter.getCount() - 1;
                }
            }

            filterSpinner.setSelection(newIndex);

            if (foundFilterItems.size() > 0) {
                filterLayout.setVisibility(View.VISIBLE);
            } else {
                directionFilter = null;
                filterLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the track spinner mode, but only when the selected state follows a single result,
     * location is shown and the user marker exists. Position 0 centres on the user, 1 on the
     * selected vehicle, and 2 fits both. Position 3, which a stop tap selects, moves nothing, so
     * the camera stays on the tapped stop.
     */
    private void moveCameraToSelection() {
        if (mapView != null) mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                MonitoringState displayState = selectedState;

                if (displayState != null && displayState.isSingleResult() && showLocation && userMarker != null) {
                    switch (trackSpinner.getSelectedItemPosition()) {
                        case 0:
                            if (googleMap != null)
                                googleMap.animateCamera(CameraUpdateFactory.newLatLng(userMarker.getPosition()));
                            break;

                        case 1:
                            Vehicle vehicle = selectedState.getSelectedVehicle();

                            if (vehicle != null && googleMap != null)
                                googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(vehicle.getLatitude(), vehicle.getLongitude())));

                            break;

                        case 2:
                            List<LatLng> latLngList = new ArrayList<LatLng>();
                            latLngList.add(userMarker.getPosition());

                            Vehicle currentVehicle = selectedState.getSelectedVehicle();

                            if (currentVehicle != null)
                                latLngList.add(new LatLng(currentVehicle.getLatitude(), currentVehicle.getLongitude()));

                            moveCameraToPoints(latLngList);
                            break;
                    }
                }
            }
        });
    }

    /**
     * For every state with a selected vehicle, the old polyline is removed and redrawn from the
     * cached shape, or fetched in the background. The line is drawn only while the state is active
     * and the "shape" preference is on. Stops are handled only for the selected state, and the
     * route id is looked up for showing route messages.
     */
    private void updateRoutes() {
        if (mapView != null) mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (googleMap != null) {
                    for (MonitoringState state : monitoringStates) {
                        // The color field holds the route colour picked in onActivityCreated, so
                        // it is used directly as the line colour.
                        int color = state.getColor();
                        Vehicle selectedVehicle = state.getSelectedVehicle();

                        if (selectedVehicle != null) {
                            String vehicleKey = GtfsDatabaseHelper.vehicleKey(selectedVehicle);

                            if (state.getPolyline() != null) {
                                Log.i("TransitTracker", "removing polyline");
                                state.getPolyline().remove();
                            }

                            if (state.isActive() && preferences.getBoolean("shape", true)) {
                                List<LatLng> points = GtfsDatabaseHelper.getCachedVehiclePolyline(selectedVehicle);

                                if (points != null) {
                                    PolylineOptions line = new PolylineOptions().color(color);

                                    for (LatLng point : points)
                                        line.add(point);

                                    state.setPolyline(googleMap.addPolyline(line));
                                } else {
                                    new FetchShapeTask(getActivity(), state).execute(selectedVehicle);
                                }
                            }

                            // With the stops preference off, any stop markers are removed on every
                            // update.
                            if (!preferences.getBoolean("stops", true)) {
                                stops = null;
                                updateStopMarkers();
                            } else if (selectedState.equals(state) && !vehicleKey.equals(lastVehicleKey)) {
                                // The key is recorded before the fetch finishes. If the fetch
                                // fails, it is not retried until a different vehicle is selected.
                                lastVehicleKey = vehicleKey;

                                List<Stop> vehicleStops = GtfsDatabaseHelper.getCachedVehicleStops(selectedVehicle);

                                if (vehicleStops == null) {
                                    new FetchStopsTask(getActivity()).execute(selectedVehicle);
                                } else {
                                    stops = vehicleStops;
                                    updateStopMarkers();
                                }
                            }

                            String routeId = GtfsDatabaseHelper.getCachedRouteId(selectedVehicle);

                            // Route messages and schedules are shown only when the host is an
                            // AdTransitTrackerActivity. A missing cached route id is looked up in
                            // the background, and the same calls are made when it arrives.
                            if (routeId != null) {
                                if (getActivity() instanceof AdTransitTrackerActivity) {
                                    ((TransitTrackerActivity) getActivity()).showRouteMessages(getDataModel().getSourceTag(), routeId, null);
                                    ((TransitTrackerActivity) getActivity()).showRouteSchedule(getDataModel().getSourceTag(), routeId, null);
                                }
                            } else {
                                new FetchVehicleNameTask(getActivity()).execute(selectedVehicle);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Draws the coloured direction arrow over the base vehicle icon. color holds a route colour;
     * every non-transparent arrow pixel is replaced with it.
     */
    protected Bitmap buildVehicleIcon(Vehicle vehicle, boolean lightTheme, int color, float mapOrientation) {
        // The base icon is drawn onto a new bitmap, so the arrow can be painted over it without
        // changing the decoded resource.
        Bitmap baseIconSource = BitmapFactory.decodeResource(resources, lightTheme ? R.drawable.vehicle_light : R.drawable.vehicle_dark);
        Bitmap baseIcon = Bitmap.createBitmap(baseIconSource.getWidth(), baseIconSource.getHeight(), baseIconSource.getConfig());

        Canvas canvas = new Canvas(baseIcon);
        Matrix matrix = new Matrix();

        canvas.drawBitmap(baseIconSource, matrix, null);

        int resource = -1;

        // a bearing of -1 means the bearing is unknown
        if (vehicle.getBearing() == -1.0f) {
            // Without a bearing, several states get a coloured square so routes can still be told
            // apart. A single state returns the plain base icon, because no colour is needed.
            if (monitoringStates.size() > 1)
                resource = R.drawable.vehicle_square;
            else
                return baseIconSource;
        } else {
            // calculate adjusted bearing based on map orientation
            float bearing = vehicle.getBearing() - mapOrientation;

            // Bearing is relative to the rotated map. Example: a vehicle heading 30° on a map
            // rotated to 350° gives 30 - 350 = -320, plus 360 = 40, which falls in the north-east
            // sector.
            if (bearing < 0) bearing += 360;

            // determine resource from bearing direction
            if ((360 >= bearing && bearing >= (337.5)) || (0 <= bearing && bearing <= (22.5)))
                resource = R.drawable.arrow_n;
            else if (bearing > 22.5 && bearing < 67.5)
                resource = R.drawable.arrow_ne;
            else if (bearing >= 67.5 && bearing <= 112.5)
                resource = R.drawable.arrow_e;
            else if (bearing > 112.5 && bearing < 157.5)
                resource = R.drawable.arrow_se;
            else if (bearing >= 157.5 && bearing <= 202.5)
                resource = R.drawable.arrow_s;
            else if (bearing > 202.5 && bearing < 247.5)
                resource = R.drawable.arrow_sw;
            else if (bearing >= 247.5 && bearing <= 292.5)
                resource = R.drawable.arrow_w;
            else if (bearing > 292.5 && bearing < 337.5)
                resource = R.drawable.arrow_nw;
        }

        Bitmap arrowIcon = BitmapFactory.decodeResource(resources, resource);
        // Bitmaps decoded from resources are immutable by default. The copy is made mutable so
        // setPixels can recolour it.
        arrowIcon = arrowIcon.copy(Bitmap.Config.ARGB_8888, true);

        matrix = new Matrix();

        int[] allPixels = new int[arrowIcon.getHeight() * arrowIcon.getWidth()];
        arrowIcon.getPixels(allPixels, 0, arrowIcon.getWidth(), 0, 0, arrowIcon.getWidth(), arrowIcon.getHeight());

        for (int i = 0; i < arrowIcon.getHeight() * arrowIcon.getWidth(); i++) {
            // Every pixel that is not fully transparent black (value 0) becomes exactly the route
            // colour, including its alpha 200. Half-transparent edge pixels are therefore replaced
            // too.
            if (allPixels[i] != 0) allPixels[i] = color;
        }

        arrowIcon.setPixels(allPixels, 0, arrowIcon.getWidth(), 0, 0, arrowIcon.getWidth(), arrowIcon.getHeight());
        canvas.drawBitmap(arrowIcon, matrix, null);

        return baseIcon;
    }

    /**
     * Label for the catch-all filter entry at position 0. Subclasses may override it.
     */
    protected String noDirectionFilterLabel() {
        return "no direction filter";
    }

    /**
     * Handles one reply for the state at the given index. The response is filtered, stored in that
     * state and counted. Only when the last reply of the round arrives does the map redraw once
     * and the countdown restart. Replies that arrive while the fragment is not visible are dropped
     * entirely.
     */
    protected void handleResponse(MonitoringResponse monitoringResponse, int index) {
        if (isVisible()) {
            // Walks backwards so removing vehicle i does not shift the indices still to be
            // visited. isFilteredOut returns true for vehicles to drop, i.e. those whose direction
            // differs from the filter.
            if (directionFilter != null)
                for (int i = monitoringResponse.getCount() - 1; i >= 0; i--)
                    if (isFilteredOut(monitoringResponse.getVehicle(i),directionFilter))
                        monitoringResponse.removeVehicle(i);

            monitoringStates.get(index).updateResponse(getActivity(), monitoringResponse);

            // One decrement per response; when all responses of this round have arrived the map is
            // redrawn once. A failed or unsuccessful call arrives as an empty response.
            pendingRequests--;

            if (pendingRequests == 0) {
                boolean foundResult = false;

                for (MonitoringState state : monitoringStates)
                    if (state.getResponse() != null && state.getResponse().getCount() > 0)
                        foundResult = true;

                // When no state holds any vehicle after the round, a toast is shown and the
                // activity is finished.
                if (!foundResult) {
                    Toast.makeText(getActivity(), R.string.no_results, Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                } else {
                    // Redraw order: detail panels and camera first, then the filter items from the
                    // new responses, then the vehicle markers.
                    refreshMap(true, autoCenter);
                    updateFilterSpinner();
                    refreshMarkers();

                    progressBar.setVisibility(View.GONE);
                    countdownText.setVisibility(View.VISIBLE);

                    // The interval preference is read each round, so a changed setting applies
                    // from the next countdown. The value must parse as an int, or
                    // NumberFormatException is thrown.
                    int interval = Integer.parseInt(preferences.getString("interval", "10"));

                    refreshInterval = interval;
                    countdownText.setText(Integer.toString(interval));
                    startCountdown();
                    refreshing = false;
                }
            }
        }
    }

    /**
     * Updates each state's detail panel (header, then vehicle details or a cleared panel) and
     * moves the camera. With focusVehicle set and a selected vehicle, the camera pans to that
     * vehicle's marker and opens its info window; otherwise the track spinner mode decides.
     * refreshRoutes also redraws lines and stops. Any exception shows a toast and finishes the
     * activity.
     */
    protected void refreshMap(boolean refreshRoutes, boolean focusVehicle) {
        try {
            for (int i = 0; i < monitoringStates.size(); i++) {
                MonitoringState state = monitoringStates.get(i);

                if (state != null) {
                    ViewGroup detailGroup = detailGroups.get(i);
                    boolean activeDetail = selectedState.equals(state);

                    updateDetailHeader(state, activeDetail, detailGroup);

                    Vehicle activeVehicle = state.getSelectedVehicle();

                    if (activeVehicle != null) {
                        updateVehicleDetails(state, detailGroup, activeDetail, activeVehicle);
                    } else {
                        clearVehicleDetails(detailGroup);
                    }
                }
            }

            if (!focusVehicle || selectedState.getSelectedVehicle() == null) {
                moveCameraToSelection();
            } else {
                // Markers are keyed by vehicle number and built by refreshMarkers. Until a marker
                // exists for the vehicle, the camera does not move here.
                HashMap<String, Marker> markers = selectedState.getMarkers();

                if (markers.containsKey(selectedState.getSelectedVehicle().getNumber())) {
                    final Marker marker = markers.get(selectedState.getSelectedVehicle().getNumber());

                    marker.showInfoWindow();

                    if (mapView != null) mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(final GoogleMap googleMap) {
                            if (googleMap != null)
                                googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                        }
                    });
                }
            }

            if (refreshRoutes)
                updateRoutes();
        } catch (Exception err) {
            Toast.makeText(getActivity(), "Failed to update map.  Please make your request again.", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    /**
     * Rebuilds the vehicle markers of every active state. Each vehicle that passes the filter gets
     * a new marker with an icon drawn for the current map bearing, and then its old marker is
     * removed. Markers of vehicles that disappeared are dropped. Inactive states lose all markers
     * and their line is hidden. Called on each map touch, so the arrows keep up with map rotation.
     */
    protected void refreshMarkers() {
        if (mapView != null) mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (googleMap != null && monitoringStates != null) {
                    List<LatLng> points = new ArrayList<LatLng>();
                    stateByMarker = new HashMap<Marker, MonitoringState>();

                    for (MonitoringState monitoringState : monitoringStates) {
                        if (monitoringState.isActive() && monitoringState.getResponse() != null) {
                            HashMap<String, Marker> markers = monitoringState.getMarkers();

                            // A snapshot of the current markers. Each matched vehicle removes its
                            // entry, so what remains afterwards belongs to vehicles that are gone
                            // or filtered out.
                            List<Marker> oldMarkers = new ArrayList<Marker>();

                            for (Marker marker : markers.values())
                                oldMarkers.add(marker);

                            for (Vehicle vehicle : monitoringState.getResponse()) {
                                String vehicleNumber = vehicle.getNumber();

                                if (directionFilter == null || !isFilteredOut(vehicle, directionFilter)) {
                                    Bitmap iconBitmap = buildVehicleIcon(vehicle, lightTheme, monitoringState.getColor(), googleMap.getCameraPosition().bearing);

                                    // The info window state is read before the old marker is
                                    // removed, so an open window moves to the new marker.
                                    boolean showInfo = markers.containsKey(vehicleNumber) && markers.get(vehicleNumber).isInfoWindowShown();

                                    Marker marker = googleMap.
                                            addMarker(new MarkerOptions().position(new LatLng(vehicle.getLatitude(), vehicle.getLongitude())).icon(BitmapDescriptorFactory.fromBitmap(iconBitmap)).
                                                    title(vehicle.getNumber()));

                                    // Vehicles are raised above stop markers, which keep the
                                    // default z-index, so they stay tappable where the two
                                    // overlap.
                                    marker.setZIndex(100);

                                    oldMarkers.remove(markers.get(vehicleNumber));

                                    if (markers.containsKey(vehicleNumber))
                                        markers.get(vehicleNumber).remove();

                                    markers.put(vehicleNumber, marker);

                                    if (showInfo)
                                        marker.showInfoWindow();

                                    stateByMarker.put(marker, monitoringState);
                                    points.add(new LatLng(vehicle.getLatitude(), vehicle.getLongitude()));
                                }
                            }

                            for (Marker marker : oldMarkers) {
                                // The map key equals the marker title, which is the vehicle number
                                // given when the marker was created.
                                markers.remove(marker.getTitle());
                                marker.remove();
                            }

                            if (monitoringState.getPolyline() != null)
                                monitoringState.getPolyline().setVisible(true);
                        } else {
                            HashMap<String, Marker> markers = monitoringState.getMarkers();

                            for (Marker marker : markers.values())
                                marker.remove();

                            markers.clear();

                            if (monitoringState.getPolyline() != null)
                                monitoringState.getPolyline().setVisible(false);
                        }
                    }

                    // Runs once, after the first marker pass. With fit_vehicles on, the camera is
                    // fitted to all vehicle positions. Otherwise the next camera change zooms to
                    // initial_zoom_level plus 10 (the default "4" gives 14) and centres on the
                    // first vehicle, then restores the default listener.
                    if (initialLoad) {
                        initialLoad = false;

                        if (preferences.getBoolean("fit_vehicles", true)) {
                            try {
                                moveCameraToPoints(points);

                                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().tilt(0).build()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                                @Override
                                public void onCameraChange(CameraPosition cameraPosition) {
                                    int zoomLevel = Integer.parseInt(preferences.getString("initial_zoom_level", "4"));
                                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel + 10));
                                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(points.get(0)));
                                    googleMap.setOnCameraChangeListener(cameraChangeListener);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds the screen in an order that later steps rely on. Preferences and the map view come
     * first, then the states, either new ones from the arguments or saved ones. One detail panel
     * per state follows, then the buttons and spinners, the handlers, the map listeners and the
     * schedule requester. refreshMap and refreshVehicleButtons need the states, panels and buttons
     * to exist already.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        resources = getResources();
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        lightTheme = preferences.getString("theme", "light").equals("light");

        // A new map view has no user marker yet; the first fix makes one.
        userMarker = null;
        mapView = (MapView) getView().findViewById(R.id.map);
        // MapView needs its lifecycle calls forwarded. Its own state is kept in a nested bundle
        // under "map_view_saved_state", written by onSaveInstanceState.
        mapView.onCreate(savedInstanceState != null ? savedInstanceState.getBundle("map_view_saved_state") : null);

        MapsInitializer.initialize(getActivity(), MapsInitializer.Renderer.LATEST, null);

        progressBar = (ProgressBar) getView().findViewById(R.id.progress);
        countdownText = (TextView) getView().findViewById(R.id.countdown);

        getView().findViewById(R.id.user_button).
            setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mapView != null) mapView.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                if (googleMap != null) {
                                    autoCenter = false;
                                    // userMarker is set by the first location fix, and the user
                                    // button layout is made visible only by onLocationChanged.
                                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(userMarker.getPosition()));
                                }
                            }
                        });
                    }
                });

        getView().findViewById(R.id.zoom_in).
                setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mapView != null) mapView.getMapAsync(new OnMapReadyCallback() {
                                    @Override
                                    public void onMapReady(GoogleMap googleMap) {
                                        if (googleMap != null) {
                                            googleMap.animateCamera(CameraUpdateFactory.zoomIn());
                                            showControls();
                                        }
                                    }
                                });
                            }
                        });

        getView().findViewById(R.id.zoom_out).
                setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mapView != null) mapView.getMapAsync(new OnMapReadyCallback() {
                                    @Override
                                    public void onMapReady(GoogleMap googleMap) {
                                        if (googleMap != null) {
                                            googleMap.animateCamera(CameraUpdateFactory.zoomOut());
                                            showControls();
                                        }
                                    }
                                });
                            }
                        });

        // With no saved bundle but states already in the fields, as when the view is rebuilt after
        // returning from the back stack, the existing states and selection are kept.
        if (savedInstanceState == null) {
            if (selectedState == null) {
                initialLoad = true;

                // "requests" and "responses" are parallel lists: response i belongs to request i.
                // The responses list must therefore be at least as long as the requests list.
                ArrayList<MonitoringRequest> requests = getArguments().getParcelableArrayList("requests");
                ArrayList<MonitoringResponse> responses = getArguments().getParcelableArrayList("responses");

                monitoringStates = new ArrayList<MonitoringState>();

                for (int i = 0; i < requests.size(); i++) {
                    MonitoringState responseState = createMonitoringState(requests.get(i));

                    responseState.updateResponse(getActivity(), responses.get(i));
                    responseState.setRefreshInterval(i);
                    monitoringStates.add(responseState);
                }

                // The selection starts at the first state that has a selected vehicle, otherwise
                // at the first state. An empty list leaves selectedState null.
                for (MonitoringState monitoringState : monitoringStates) {
                    if (monitoringState.getSelectedVehicle() != null) {
                        selectedState = monitoringState;
                        break;
                    }
                }

                if (selectedState == null && monitoringStates.size() > 0)
                    selectedState = monitoringStates.get(0);
            }
        } else {
            lastLatLng = savedInstanceState.getParcelable("last_latlng");
            lastZoom = savedInstanceState.getFloat("last_zoom");
            monitoringStates = savedInstanceState.getParcelableArrayList("monitoring_states");
            selectedState = savedInstanceState.getParcelable("monitoring_state");
        }

        detailGroups = new ArrayList<ViewGroup>();

        LinearLayout detailLayouts = (LinearLayout) getView().findViewById(R.id.details_layouts);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Bottom margin only, so the stacked panels are separated by details_spacing.
        params.setMargins(0, 0, 0, resources.getDimensionPixelSize(R.dimen.details_spacing));

        List<Integer> colorList = routeColorList();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Each state's colour is stored in its color field and reused by vehicle arrows and route
        // lines.
        for (int i = 0; i < monitoringStates.size(); i++) {
            // Colours are assigned by state position, so saved states get the same colours when
            // this runs again.
            int color = pickColor(i, monitoringStates.get(i), colorList);

            monitoringStates.get(i).setColor(color);

            ViewGroup detailGroup = (ViewGroup) inflater.inflate(R.layout.route_detail_layout, null);

            // The colour strip identifies a route only when several are shown, so it is hidden for
            // a single state.
            if (monitoringStates.size() > 1)
                detailGroup.findViewById(R.id.side_color).setBackgroundColor(color);
            else
                detailGroup.findViewById(R.id.side_color).setVisibility(View.GONE);

            detailGroup.findViewById(R.id.stale_data_indicator).
                    setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Toast.makeText(getActivity(), R.string.last_request_returned_no_results, Toast.LENGTH_SHORT).show();
                                }
                            });

            detailLayouts.addView(detailGroup,params);

            detailGroups.add(detailGroup);
        }

        controlsLayout = (RelativeLayout) getView().findViewById(R.id.controls_layout);

        previousButton = (ImageButton) getView().findViewById(R.id.previous_button);
        previousButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedState.selectPrevious();
                        autoCenter = true;
                        // Stepping enables auto-centring, and refreshMap(true, true) both pans to
                        // the newly selected vehicle and reloads its line and stops.
                        refreshMap(true, true);

                        showControls();
                    }
                });

        trackButton = (ImageButton) getView().findViewById(R.id.track_button);
        trackButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (selectedState.isSingleResult()) {
                            stopTracking();
                        } else {
                            Vehicle activeVehicle = selectedState.getSelectedVehicle();

                            if (activeVehicle != null)
                                startTracking(activeVehicle);
                        }

                        refreshVehicleButtons();
                        showControls();
                    }
                }
        );

        nextButton = (ImageButton) getView().findViewById(R.id.next_button);
        nextButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedState.selectNext();
                        autoCenter = true;
                        refreshMap(true, true);

                        showControls();
                    }
                });

        routeSpinner = (MapControlSpinner) getView().findViewById(R.id.route_spinner);
        trackSpinner = (MapControlSpinner) getView().findViewById(R.id.track_spinner);

        // The order of tracking_types must match the positions used by moveCameraToSelection: 0
        // user, 1 vehicle, 2 both. The marker click listener also selects position 3 for a tapped
        // stop.
        ArrayAdapter<String> trackAdapter = new ArrayAdapter<String>(getActivity(),
                lightTheme ? R.layout.tracking_spinner_text_light : R.layout.spinner_text_dark,
                resources.getStringArray(R.array.tracking_types));

        trackAdapter.setDropDownViewResource(lightTheme ? R.layout.spinner_dropdown_item_light : R.layout.spinner_dropdown_item_dark);
        trackSpinner.setAdapter(trackAdapter);
        trackSpinner.setOnItemSelectedListener(
                new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        autoCenter = false;
                        showControls();
                        moveCameraToSelection();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });

        filterLayout = (ViewGroup) getView().findViewById(R.id.filter_layout);
        filterSpinner = (MapControlSpinner) getView().findViewById(R.id.filter_spinner);

        // With several states, route spinner position 0 ("all routes") activates every state.
        // Position i shows only state i-1 and selects it; for example, position 2 selects
        // monitoringStates.get(1). Each change redraws markers, details, line order and buttons.
        if (monitoringStates.size() > 1) {
            ArrayAdapter<String> routeAdapter = new ArrayAdapter<String>(getActivity(), lightTheme ? R.layout.tracking_spinner_text_light : R.layout.spinner_text_dark);

            routeAdapter.setDropDownViewResource(lightTheme ? R.layout.spinner_dropdown_item_light : R.layout.spinner_dropdown_item_dark);
            routeSpinner.setAdapter(routeAdapter);
            routeAdapter.add("all routes");

            for (MonitoringState monitoringState : monitoringStates)
                routeAdapter.add("route " + (monitoringState.getSelectedRoute() != null
                        ? monitoringState.getSelectedRoute() : monitoringState.getCurrentRequest().getValue()));

            routeSpinner.setOnItemSelectedListener(
                    new OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            if (i == 0) {
                                for (MonitoringState monitoringState : monitoringStates)
                                    monitoringState.setActive(true);
                            } else {
                                for (MonitoringState monitoringState : monitoringStates)
                                    monitoringState.setActive(false);

                                selectedState = monitoringStates.get(i - 1);
                                selectedState.setActive(true);
                            }

                            refreshMarkers();
                            refreshMap(true, true);
                            updateZIndices();
                            refreshVehicleButtons();

                            previousButton.setEnabled(!selectedState.isSingleResult());
                            nextButton.setEnabled(!selectedState.isSingleResult());
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
        } else {
            // A single state starts in vehicle-following mode, and the route spinner is hidden.
            trackSpinner.setSelection(1);
            getView().findViewById(R.id.route_spinner).setVisibility(View.GONE);
        }

        suppressSpinnerEvent = true;
        updateFilterSpinner();

        controlsHandler = new ControlsFadeHandler();
        countdownHandler = new CountdownHandler();

        // The first round starts after a full interval, because the initial states already hold
        // the responses passed in the arguments.
        refreshInterval = Integer.parseInt(preferences.getString("interval", "10"));

        trackButton.setImageDrawable(resources.getDrawable(lightTheme ? R.drawable.single_vehicle_light : R.drawable.single_vehicle_dark));
        trackButton.setBackgroundResource(lightTheme ? R.drawable.button_selector_light : R.drawable.button_selector_dark);

        previousButton.setImageDrawable(resources.getDrawable(lightTheme ? R.drawable.left_light : R.drawable.left_dark));
        previousButton.setBackgroundResource(lightTheme ? R.drawable.button_selector_light : R.drawable.button_selector_dark);

        nextButton.setImageDrawable(resources.getDrawable(lightTheme ? R.drawable.right_light : R.drawable.right_dark));
        nextButton.setBackgroundResource(lightTheme ? R.drawable.button_selector_light : R.drawable.button_selector_dark);

        refreshVehicleButtons();

        for (ViewGroup detailGroup : detailGroups)
            detailGroup.setBackgroundResource(lightTheme ? R.drawable.map_control_background_light : R.drawable.map_control_background_dark);

        getView().findViewById(R.id.track_button_layout).
                setBackgroundResource(lightTheme ? R.drawable.map_control_background_light : R.drawable.map_control_background_dark);

        getView().findViewById(R.id.zoom_button_layout).
                setBackgroundResource(lightTheme ? R.drawable.map_control_background_light : R.drawable.map_control_background_dark);

        getView().findViewById(R.id.spinner_layout).
                setBackgroundResource(lightTheme ? R.drawable.map_control_background_light : R.drawable.map_control_background_dark);

        getView().findViewById(R.id.progress_layout).
                setBackgroundResource(lightTheme ? R.drawable.map_control_background_light : R.drawable.map_control_background_dark);

        getView().findViewById(R.id.filter_layout).
                setBackgroundResource(lightTheme ? R.drawable.map_control_background_light : R.drawable.map_control_background_dark);

        userButtonLayout = getView().findViewById(R.id.user_button_layout);
        userButtonLayout.
                setBackgroundResource(lightTheme ? R.drawable.map_control_background_light : R.drawable.map_control_background_dark);

        ImageButton zoomInButton = (ImageButton) getView().findViewById(R.id.zoom_in);
        zoomInButton.setImageDrawable(resources.getDrawable(lightTheme ? R.drawable.plus_light : R.drawable.plus_dark));
        zoomInButton.setBackgroundResource(lightTheme ? R.drawable.button_selector_light : R.drawable.button_selector_dark);

        ImageButton zoomOutButton = (ImageButton) getView().findViewById(R.id.zoom_out);
        zoomOutButton.setImageDrawable(resources.getDrawable(lightTheme ? R.drawable.minus_light : R.drawable.minus_dark));
        zoomOutButton.setBackgroundResource(lightTheme ? R.drawable.button_selector_light : R.drawable.button_selector_dark);

        ImageButton userButton = (ImageButton) getView().findViewById(R.id.user_button);
        userButton.setImageDrawable(resources.getDrawable(lightTheme ? R.drawable.user_light : R.drawable.user_dark));
        userButton.setBackgroundResource(lightTheme ? R.drawable.button_selector_light : R.drawable.button_selector_dark);

        if (mapView != null) mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (googleMap != null) {
                    // Returning false keeps the map's default marker behaviour, which opens the
                    // info window and centres the marker. A vehicle tap selects that vehicle
                    // through the marker title, switches the track mode to the vehicle and
                    // redraws. A stop tap records the stop and sets track position 3, so the
                    // camera is left alone.
                    googleMap.setOnMarkerClickListener(
                            new GoogleMap.OnMarkerClickListener() {
                                @Override
                                public boolean onMarkerClick(Marker marker) {
                                    showControls();

                                    if (stateByMarker.containsKey(marker)) {
                                        selectedStop = null;

                                        selectedState = stateByMarker.get(marker);
                                        selectedState.selectVehicle(marker.getTitle());
                                        autoCenter = true;
                                        trackSpinner.setSelection(1);
                                        refreshMap(true, true);

                                        showControls();

                                        updateZIndices();
                                        refreshMarkers();
                                        refreshVehicleButtons();

                                        previousButton.setEnabled(!selectedState.isSingleResult());
                                        nextButton.setEnabled(!selectedState.isSingleResult());
                                    } else if (stopByMarker.containsKey(marker)) {
                                        autoCenter = false;
                                        trackSpinner.setSelection(3);

                                        marker.showInfoWindow();

                                        selectedStop = stopByMarker.get(marker);

                                        // The route for a tapped stop is taken from the selected
                                        // vehicle's cached route id, so messages and schedules
                                        // refer to that route at the chosen stop.
                                        String routeId = GtfsDatabaseHelper.getCachedRouteId(selectedState.getSelectedVehicle());

                                        if (routeId != null && getActivity() instanceof AdTransitTrackerActivity) {
                                            ((TransitTrackerActivity) getActivity()).showRouteMessages(getDataModel().getSourceTag(), routeId, selectedStop.getId());
                                            ((TransitTrackerActivity) getActivity()).showRouteSchedule(getDataModel().getSourceTag(), routeId, selectedStop.getId());
                                        }
                                    }

                                    return false;
                                }
                            });

                    // Tapping empty map clears the selected stop, which removes the stop from
                    // alerts and the stop action.
                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            showControls();
                            selectedStop = null;
                        }
                    });

                    googleMap.setOnCameraChangeListener(cameraChangeListener);
                }
            }
        });

        // The requester's listener opens a ScheduleFragment for a non-null schedule and shows the
        // failure reason in a dialog. A cancelled request or a null schedule does nothing.
        scheduleRequester = getDataModel().createScheduleRequester(getActivity());

        scheduleRequester.setScheduleRequestListener(
            new ScheduleRequester.ScheduleRequestListener() {
                @Override
                public void requestCancelled() {

                }

                @Override
                public void requestCompleted(Schedule response) {
                    if (response != null) {
                        ScheduleFragment fragment = ScheduleFragment.newInstance(new ScheduleStops(response.getId(), response.getNumber(), response.getName(), preferences.getBoolean("combine_services", true), null, null, null, null));
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                        transaction.replace(R.id.fragment_container, fragment, "fragment");
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                }

                @Override
                public void requestFailed(String reason) {
                    new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.route_download_failed, reason)).setPositiveButton(R.string.ok, null).show();
                }
            });

        ((TouchableMapFrameLayout) getView().findViewById(R.id.touchable_map_layout))
                .setOnMapTouchListener(
                        new TouchableMapFrameLayout.OnMapTouchListener() {
                            @Override
                            public void onMapTouch() {
                                // Redrawing on touch rebuilds the arrows with the map's current
                                // bearing, so they stay correct while the user rotates the map.
                                refreshMarkers();
                            }
                        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The factory is used by startTracking to build single-vehicle requests.
        requestFactory = getDataModel().createMonitoringRequestFactory();

        // Registration lets onEvent receive permission results. It is undone in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // A new map shows no stops yet, so the next update loads them again.
        lastVehicleKey = null;
        return inflater.inflate(R.layout.track_map, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mapView != null) {
            mapView.onDestroy();
        }

        (getActivity()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Unregistering here matches the registration in onCreate, so no events reach a destroyed
        // fragment.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Receives the result of the location permission request made in onResume, matched by its
     * request id. If permission is denied, location stays off for this fragment and the track
     * spinner is hidden. If it is granted, fixes are requested from every enabled GPS and network
     * provider with no minimum time or distance, so each fix is delivered.
     */
    public void onEvent(TransitTrackerActivity.PermissionResultEvent event) {
        if (event.getRequestId().equals("TRACK_MAP_FRAGMENT_ACCESS_FINE_LOCATION")) {
            if (!event.isGranted() || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                showLocation = false;

                trackSpinner.setVisibility(View.GONE);

                moveCameraToSelection();
            } else {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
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

        if (mapView != null)
            mapView.onPause();

        // Clearing resumed makes queued countdown and fade messages do nothing. The countdown then
        // stays stopped until onResume calls startCountdown.
        resumed = false;

        // The updates requested after the permission result are removed here and requested again
        // through the permission flow on the next resume.
        if (showLocation)
            locationManager.removeUpdates(locationListener);

        controlsHandler.removeMessages(0);

        if (mapView != null) mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (googleMap != null) {
                    // The camera position is read asynchronously and is used by onResume to
                    // restore the view.
                    lastLatLng = googleMap.getCameraPosition().target;
                    lastZoom = googleMap.getCameraPosition().zoom;
                }
            }
        });
    }

    /**
     * Applies the current settings and restarts everything that onPause stopped: the map view,
     * location updates via the permission flow, the map type and camera, the markers, the
     * countdown and the controls fade.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((TransitTrackerActivity) getActivity()).setActivityAction(ActivityAction.TRACK);

        if (mapView != null)
            mapView.onResume();

        // A shorter interval set while paused takes effect at once. For example, 25 seconds left
        // with the setting now 10 resumes at 10.
        refreshInterval = Math.min(refreshInterval, Integer.parseInt(preferences.getString("interval", "10")));
        resumed = true;

        // showLocation only ever goes from true to false: it is initialised true and later only
        // combined with AND here or set false in onEvent. Once location is turned off, it stays
        // off for the fragment's lifetime.
        showLocation = showLocation && LocationPermissions.hasLocationPermission(getActivity()) && preferences.getBoolean("show_my_location", true);
        if (showLocation) {
            if (locationManager == null) {
                locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(final Location location) {
                        if (userMarker == null) {
                            if (mapView != null) mapView.getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(GoogleMap googleMap) {
                                    if (googleMap != null) {
                                        userMarker = googleMap.
                                                addMarker(new MarkerOptions().
                                                        icon(BitmapDescriptorFactory.fromResource(lightTheme ? R.drawable.user_light : R.drawable.user_dark)).
                                                        position(new LatLng(location.getLatitude(), location.getLongitude())));
                                    }
                                }
                            });
                        } else {
                            userMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));

                            if (getActivity() != null)
                                ((TransitTrackerActivity) getActivity()).onLocationUpdated(location);
                        }

                        // Every fix reapplies the track spinner mode, so in user or both mode the
                        // camera follows the user.
                        moveCameraToSelection();

                        userButtonLayout.setVisibility(View.VISIBLE);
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
            }

            // Updates are requested from onEvent once the permission result arrives, so it is
            // asked for on every resume, as onPause removes them.
            ((TransitTrackerActivity) getActivity()).
                        requestPermission(new TransitTrackerActivity.Permission(
                                        Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.permission_access_location), "TRACK_MAP_FRAGMENT_ACCESS_FINE_LOCATION"));
        } else {
            // With location off, the user marker and its button are removed.
            if (userMarker != null) {
                userMarker.remove();
                userMarker = null;

                userButtonLayout.setVisibility(View.GONE);
            }
        }

        if (mapView != null) mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (googleMap != null) {
                    boolean useSatellite = preferences.getBoolean("satellite", false);
                    googleMap.setMapType(useSatellite ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);

                    googleMap.setTrafficEnabled(preferences.getBoolean("traffic", false));
                    googleMap.getUiSettings().setRotateGesturesEnabled(!preferences.getBoolean("rotation", false));

                    // A fresh start centres on the data model's default location. Otherwise the
                    // camera returns to the last saved position, or stays put when none was
                    // recorded.
                    if (initialLoad)
                        googleMap.moveCamera(CameraUpdateFactory.newLatLng(getDataModel().getDefaultLocation()));
                    else if (lastLatLng == null) return;
                    else
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, lastZoom));
                }
            }
        });

        // Redraws immediately with the stored responses, without moving the camera to the vehicle,
        // before the countdown fetches new data.
        refreshMap(true, false);
        refreshMarkers();
        startCountdown();
        showControls();

        getView().findViewById(R.id.details_layouts).setVisibility(preferences.getBoolean("show_information_panels", true) ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.progress_layout).setVisibility(preferences.getBoolean("show_countdown", true) ? View.VISIBLE : View.GONE);

        if (preferences.getBoolean("screen_on", false)) {
            (getActivity()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            (getActivity()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        if (mapView != null) {
            // The map view gets its own bundle, started as a copy of outState, and is stored under
            // the key that onActivityCreated reads back.
            Bundle mapViewBundle = new Bundle(outState);

            mapView.onSaveInstanceState(mapViewBundle);

            outState.putBundle("map_view_saved_state", mapViewBundle);

            mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            if (googleMap != null) {
                                outState.putParcelable("last_latlng", googleMap.getCameraPosition().target);
                                outState.putFloat("last_zoom", googleMap.getCameraPosition().zoom);
                            }
                        }
                    });
        }

        // States and the selection are parcelled so onActivityCreated can restore them without new
        // requests.
        outState.putParcelableArrayList("monitoring_states", monitoringStates);
        outState.putParcelable("monitoring_state", selectedState);

        super.onSaveInstanceState(outState);
    }

    /**
     * Loads the stops of a vehicle from the cached database in the background. Only the first
     * vehicle argument is used. The helper is closed even on failure. An exception is printed and
     * yields null, which leaves the current stop markers unchanged.
     */
    class FetchStopsTask extends AsyncTask<Vehicle, Void, List<Stop>> {
        private Context context;

        public FetchStopsTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<Stop> doInBackground(Vehicle... vehicles) {
            GtfsDatabaseHelper gtfsDatabaseHelper = null;
            List<Stop> stops = null;

            try {
                gtfsDatabaseHelper = getDataModel().loadCachedData(context);
                stops = gtfsDatabaseHelper.getVehicleStops(vehicles[0]);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (gtfsDatabaseHelper != null)
                    gtfsDatabaseHelper.close();
            }

            return stops;
        }

        @Override
        protected void onPostExecute(List<Stop> result) {
            if (result != null) {
                stops = result;
                updateStopMarkers();
            }
        }
    }

    /**
     * Loads a vehicle's route shape in the background and draws it as the given state's polyline
     * in that state's colour. Any line the state already has is replaced. A null result leaves the
     * existing line as it is.
     */
    class FetchShapeTask extends AsyncTask<Vehicle, Void, List<LatLng>> {
        private Context context;
        private MonitoringState state;

        public FetchShapeTask(Context context, MonitoringState state) {
            this.context = context;
            this.state = state;
        }

        @Override
        protected List<LatLng> doInBackground(Vehicle... vehicles) {
            GtfsDatabaseHelper gtfsDatabaseHelper = null;
            List<LatLng> points = null;

            try {
                gtfsDatabaseHelper = getDataModel().loadCachedData(context);
                points = gtfsDatabaseHelper.getVehiclePolyline(vehicles[0]);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (gtfsDatabaseHelper != null)
                    gtfsDatabaseHelper.close();
            }

            return points;
        }

        @Override
        protected void onPostExecute(final List<LatLng> result) {
            if (mapView != null) mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if (googleMap != null && result != null) {
                        if (state.getPolyline() != null) {
                            state.getPolyline().remove();
                        }

                        PolylineOptions line = new PolylineOptions().color(state.getColor());

                        for (LatLng point : result)
                            line.add(point);

                        state.setPolyline(googleMap.addPolyline(line));
                    }
                }
            });
        }
    }

    /**
     * Looks up a vehicle's route id in the cached database in the background. When the host is an
     * AdTransitTrackerActivity, it then shows the route's messages and schedule with no stop
     * selected. A null id from a failed lookup shows nothing.
     */
    class FetchVehicleNameTask extends AsyncTask<Vehicle, Void, String> {
        private Context context;

        public FetchVehicleNameTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Vehicle... vehicles) {
            GtfsDatabaseHelper gtfsDatabaseHelper = null;
            String routeId = null;

            try {
                gtfsDatabaseHelper = getDataModel().loadCachedData(context);
                routeId = gtfsDatabaseHelper.lookupRouteId(vehicles[0]);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (gtfsDatabaseHelper != null)
                    gtfsDatabaseHelper.close();
            }

            return routeId;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null && getActivity() instanceof AdTransitTrackerActivity) {
                ((TransitTrackerActivity) getActivity()).showRouteMessages(getDataModel().getSourceTag(), result, null);
                ((TransitTrackerActivity) getActivity()).showRouteSchedule(getDataModel().getSourceTag(), result, null);
            }
        }
    }
}
