/*
 * Shows a list of transit stops on a Google map, lets the user pick one, and can switch to a view
 * of the routes serving that stop, with each route's stops and line. The stops and a search point
 * arrive as fragment arguments. onCreateView builds the controls, onActivityCreated creates the
 * map and its listeners, and onResume redraws the search marker, the user marker and every stop.
 * Tapping an info window runs RouteLoadTask against the cached GTFS data, and the spinner then
 * swaps routeStops and the polyline. Map work runs in getMapAsync callbacks that share routeStops,
 * stopMarkers, markerStops and selectedStop, and a handler fades the controls out five seconds
 * after the last touch.
 */
package app.closestops;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.gallatec.transittracker.alerts.AlertDefinition;
import com.gallatec.transittracker.model.ScheduleStops;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.model.api.Stop;
import com.gallatec.transittracker.schedule.ScheduleRequester;
import com.gallatec.transittracker.track.MonitoringRequestType;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.transittracker.ui.track.MonitoringLoader;
import com.gallatec.transittracker.ui.track.StopMonitoringDialog;
import com.gallatec.transittracker.ui.view.MapControlSpinner;
import com.gallatec.utatracker.R;

import app.actions.ActionItems;
import app.actions.ActionMenuCallbacks;
import app.actions.ActivityAction;
import app.alerts.EditAlertFragment;
import de.greenrobot.event.EventBus;
import app.geo.GeoPoint;
import app.history.LocationPermissions;
import app.schedule.ScheduleFragment;
import app.track.MonitoringRequestFactory;
import app.ui.BaseFragment;
import gtfs.GtfsDatabaseHelper;
import trackmap.RouteDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The action menu it offers depends on whether a route is shown (routeCode set) and on which stop
 * was selected last.
 */
public class CloseStopsMapFragment extends BaseFragment implements TransitTrackerActivity.HelpProvider, ActionMenuCallbacks {

  private MapView mapView;
  private MapControlSpinner routeSpinner;
  private ArrayAdapter<RouteDetail> routeAdapter;
  private ScheduleRequester scheduleRequester;

  /**
   * The full stop list from the arguments; saved state refers to a stop by its index in this list.
   */
  private List<Stop> allStops;
  /**
   * Stops currently drawn as markers: either allStops or the stops of the chosen route.
   */
  private List<Stop> routeStops;
  private List<RouteDetail> routes;
  private Stop selectedStop;
  /**
   * The stop whose routes were loaded; unlike selectedStop it doesn't change when another marker
   * is tapped, so onSaveInstanceState records this one.
   */
  private Stop routesStop;
  /**
   * Set from the moment a route load starts until the user returns to all stops or the load finds
   * no routes; while set, showAllStops and info-window taps do nothing.
   */
  private boolean showingSearchResults;
  /**
   * Null whenever all stops are shown; addActionItems and openAlertEditor use it to tell the route
   * view from the stop view.
   */
  private String routeCode;
  private String routeName;
  /**
   * Copied from the stop last passed to selectStop, for alert pre-filling and menu labels.
   */
  private String selectedStopNumber;
  private double selectedStopLatitude;
  private double selectedStopLongitude;

  /**
   * Kept in the order markers were added, which follows routeStops; updateMarkerVisibility
   * compares each marker with the one before it in this list.
   */
  private List<Marker> stopMarkers;
  /**
   * Maps each drawn marker back to its stop for the marker-click listener; rebuilt whenever the
   * markers are.
   */
  private HashMap<Marker, Stop> markerStops;
  private Polyline routePolyline;
  private Marker userMarker;
  private Marker searchMarker;
  /**
   * Also tells onPause whether location updates may be active and must be removed.
   */
  private boolean showMyLocation = true;
  private boolean showSearchLocation;
  private boolean lightTheme;
  private LocationManager locationManager;
  private LocationListener locationListener;
  private Resources resources;
  private SharedPreferences preferences;

  private RelativeLayout controlsLayout;
  private RelativeLayout routeSpinnerLayout;

  private HideControlsHandler hideHandler;

  /**
   * Held in a field so the one-shot listener in fitCameraToBounds can put it back after use.
   */
  private GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
    @Override
    public void onCameraChange(CameraPosition position) {
      updateMarkerVisibility();
    }
  };

  /**
   * Set once a permission result for this fragment arrives; after that, onResume asks again only
   * while the permission is held.
   */
  private boolean permissionRequested = false;

  /**
   * Frames the camera on the points with 50 pixels of padding; a single point is only centred at
   * the current zoom, and an empty list leaves the camera alone. newLatLngBounds throws
   * IllegalStateException before the map has a size, so in that case the move waits for the first
   * camera change and then the normal listener is put back.
   */
  private void fitCameraToBounds(final List<LatLng> points) {
    if (mapView != null) {
      mapView.getMapAsync(new OnMapReadyCallback() {
        @Override
        public void onMapReady(final GoogleMap googleMap) {
          mapView.invalidate();
          if ((googleMap != null) && (points.size() > 0)) {
            // With two or more points a bounding box is built, skipping null entries.
            if (points.size() > 1) {
              LatLngBounds.Builder builder = new LatLngBounds.Builder();
              for (LatLng point : points) {
                if (point != null) {
                  builder.include(point);
                }
              }
              final LatLngBounds bounds = builder.build();
              try {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
              }
              catch (IllegalStateException e) {
                // map is not laid out yet, move camera when it lays out
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                  @Override
                  public void onCameraChange(CameraPosition cameraPosition) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                    googleMap.setOnCameraChangeListener(cameraChangeListener);
                  }
                });
              }
            }
            else {
              googleMap.animateCamera(CameraUpdateFactory.newLatLng(points.get(0)));
            }
          }
        }
      });
    }
  }

  /**
   * Stores the search point and the stops as arguments; onCreateView reads "stops" and onResume
   * reads "latitude" and "longitude".
   */
  public static CloseStopsMapFragment newInstance(double latitude, double longitude, ArrayList<Stop> stops) {
    CloseStopsMapFragment fragment = new CloseStopsMapFragment();
    Bundle args = new Bundle();
    args.putDouble("latitude", latitude);
    args.putDouble("longitude", longitude);
    args.putParcelableArrayList("stops", stops);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Shows the controls and restarts the five-second hide timer; any pending hide message (what 2)
   * is dropped first, so only the latest touch counts.
   */
  private void scheduleControlsHide() {
    controlsLayout.setVisibility(View.VISIBLE);
    hideHandler.removeMessages(2);
    Message message = new Message();
    message.what = 2;
    hideHandler.sendMessageDelayed(message, 5000);
  }

  /**
   * Enters the route view for a stop. The flag is set before the background load so further
   * info-window taps are ignored, and the route at spinnerIndex is shown once the load finishes.
   */
  private void loadRoutes(Stop stop, int spinnerIndex) {
    showingSearchResults = true;
    selectedStop = stop;
    routesStop = stop;
    RouteLoadTask loadTask = new RouteLoadTask(getActivity(), selectedStop.getNumber(), spinnerIndex);
    loadTask.execute();
    scheduleControlsHide();
  }

  /**
   * Fades the controls out on any message and makes them invisible when the animation ends, so
   * they stay hidden while still taking layout space.
   */
  @SuppressLint("HandlerLeak")
  private class HideControlsHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
      animation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          controlsLayout.setVisibility(View.INVISIBLE);
        }
      });
      controlsLayout.startAnimation(animation);
    }
  }

  /**
   * Loads the routes serving one stop off the main thread, then on the main thread fills the
   * spinner and shows the route at routeIndex.
   */
  class RouteLoadTask extends AsyncTask<Void, Void, List<RouteDetail>> {
    private Context context;
    private String stopNumber;
    private int routeIndex;

    public RouteLoadTask(Context contxt, String stopNum, int routeIdx) {
      context = contxt;
      stopNumber = stopNum;
      routeIndex = routeIdx;
    }

    /**
     * Opens the cached GTFS database, asks for the stop's routes and closes the database in every
     * case; any exception is printed and yields null, which onPostExecute treats like no routes.
     */
    @Override
    protected List<RouteDetail> doInBackground(Void... voids) {
      List<RouteDetail> stopRoutes = null;
      GtfsDatabaseHelper gtfsDatabaseHelper = null;
      try {
        gtfsDatabaseHelper = getDataModel().loadCachedData(getActivity());
        stopRoutes = gtfsDatabaseHelper.getRoutesForStop(stopNumber);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      finally {
        if (gtfsDatabaseHelper != null) {
          gtfsDatabaseHelper.close();
        }
      }
      return stopRoutes;
    }

    @Override
    protected void onPostExecute(List<RouteDetail> stopRoutes) {
      // routeIndex indexes the loaded list directly, so it must be a valid position; restored
      // state passes the old spinner position here.
      if ((stopRoutes != null) && (stopRoutes.size() > 0)) {
        routes = stopRoutes;

        routeAdapter.clear();
        for (RouteDetail route : routes) {
          routeAdapter.add(route);
        }

        // The chosen route's code and name feed the action menu, alerts and tracking requests.
        routeCode = routes.get(routeIndex).getRouteCode();
        routeName = routes.get(routeIndex).getRouteName();

        routeSpinner.setSelection(routeIndex);

        routeStops = routes.get(routeIndex).getStops();
        // Route stops are drawn with plain titles and the stop number in the snippet.
        populateMarkers(false);
        drawRoute(routes.get(routeIndex).getPolyline());

        // The spinner panel slides into view only once there is a route to choose.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_up);
        routeSpinnerLayout.setVisibility(View.VISIBLE);
        routeSpinnerLayout.startAnimation(animation);
      }
      else {
        // With no routes the flag is cleared, so the stop view stays usable and another tap can
        // start a new load.
        showingSearchResults = false;
        Toast.makeText(context, getString(R.string.no_service, stopNumber), Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Hides markers that would overlap on screen, using the stop_light icon size as the overlap box,
   * and runs on each camera change because screen distances change with zoom. Each marker is
   * compared with the previous marker if that one is shown. With 20x30 px icons and markers at x
   * 100, 110 and 115 on the same row, the second is 10 px from the first and is hidden, while the
   * third has nothing to compare with and shows.
   */
  private void updateMarkerVisibility() {
    if (mapView != null) {
      mapView.getMapAsync(new OnMapReadyCallback() {
        @Override
        public void onMapReady(final GoogleMap googleMap) {
          if ((googleMap != null) && (stopMarkers != null)) {
            Bitmap stopBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.stop_light)).getBitmap();
            int stopWidth = stopBitmap.getWidth();
            int stopHeight = stopBitmap.getHeight();

            // hide markers that would overlap the preceding marker on screen
            Marker lastMarker = null;
            for (Marker marker : stopMarkers) {
              if (lastMarker != null) {
                Point lastPoint = googleMap.getProjection().toScreenLocation(lastMarker.getPosition());
                Point thisPoint = googleMap.getProjection().toScreenLocation(marker.getPosition());
                if ((Math.abs(lastPoint.x - thisPoint.x) < stopWidth) && (Math.abs(lastPoint.y - thisPoint.y) < stopHeight)) {
                  marker.setVisible(false);
                  lastMarker = null;
                  continue;
                }
                else {
                  marker.setVisible(true);
                }
              }
              else {
                // The first marker and the one after a hidden marker always show, whatever an
                // earlier camera position hid.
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
   * Returns to the all-stops view unless a route view is active. It draws every stop with names,
   * removes the route line, selects the first stop without moving the camera and then frames all
   * stops, so allStops must hold at least one stop.
   */
  private void showAllStops() {
    if (!showingSearchResults) {
      routeCode = null;
      routeStops = allStops;
      selectedStop = routeStops.get(0);
      populateMarkers(true);
      if (routePolyline != null) {
        routePolyline.remove();
      }
      List<LatLng> points = new ArrayList<>();
      for (int i = 0; i < routeStops.size(); i++) {
        points.add(new LatLng(routeStops.get(i).getLatitude(), routeStops.get(i).getLongitude()));
      }
      selectStop(selectedStop, false);
      fitCameraToBounds(points);
    }
  }

  /**
   * Opens the monitoring dialog for the last selected stop number.
   */
  private void showStopInfoDialog() {
    StopMonitoringDialog dialog = StopMonitoringDialog.newInstance(selectedStopNumber);
    dialog.show(getFragmentManager(), "dialog");
  }

  /**
   * Replaces any earlier route line with a half-transparent blue polyline (alpha 128 of 255)
   * through the given points.
   */
  private void drawRoute(final List<LatLng> points) {
    if (mapView != null) {
      mapView.getMapAsync(new OnMapReadyCallback() {
        @Override
        public void onMapReady(final GoogleMap googleMap) {
          if (googleMap != null) {
            if (routePolyline != null) {
              routePolyline.remove();
            }
            PolylineOptions polylineOptions = new PolylineOptions().color(Color.argb(128, 0, 0, 255));
            for (LatLng point : points) {
              polylineOptions.add(point);
            }
            routePolyline = googleMap.addPolyline(polylineOptions);
          }
        }
      });
    }
  }

  /**
   * Records the stop for alerts and menu labels and writes its number and name into the details
   * panel, so the fragment's view must exist. With animate set, the camera pans to the stop at the
   * current zoom. A null stop changes nothing.
   */
  private void selectStop(final Stop stop, boolean animate) {
    if (stop != null) {
      selectedStopNumber = stop.getNumber();
      selectedStopLatitude = stop.getLatitude();
      selectedStopLongitude = stop.getLongitude();

      TextView numberTextView = (TextView) getView().findViewById(R.id.number);
      numberTextView.setText(stop.getNumber());

      TextView nameTextView = (TextView) getView().findViewById(R.id.name);
      nameTextView.setText(stop.getName());

      if (animate && (mapView != null)) {
        mapView.getMapAsync(new OnMapReadyCallback() {
          @Override
          public void onMapReady(final GoogleMap googleMap) {
            if (googleMap != null) {
              googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(stop.getLatitude(), stop.getLongitude())));
            }
          }
        });
      }
    }
  }

  /**
   * Removes all stop markers and draws one per entry in routeStops, rebuilding markerStops to
   * match. With showNames the title is "name (number)" and the snippet invites a tap; otherwise
   * the title is the name and the snippet the number. Nothing is drawn while mapView is null.
   */
  private void populateMarkers(final boolean showNames) {
    if (mapView != null) {
      mapView.getMapAsync(new OnMapReadyCallback() {
        @Override
        public void onMapReady(final GoogleMap googleMap) {
          if (googleMap != null) {
            markerStops = new HashMap<>();
            if (stopMarkers != null) {
              for (Marker marker : stopMarkers) {
                marker.remove();
              }
              stopMarkers.clear();
            }
            else {
              stopMarkers = new ArrayList<>();
            }
            if (routeStops != null) {
              // The marker icon follows the theme read in onActivityCreated.
              int resource = (lightTheme ? R.drawable.stop_light : R.drawable.stop_dark);
              for (Stop routeStop : routeStops) {
                Marker marker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(routeStop.getLatitude(), routeStop.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(resource))
                    .title(showNames ? routeStop.getName() + " (" + routeStop.getNumber() + ")" : routeStop.getName())
                    .snippet(showNames ? "tap to show routes" : routeStop.getNumber()));
                stopMarkers.add(marker);
                markerStops.put(marker, routeStop);
              }
            }
          }
        }
      });
    }
    // Overlap hiding is queued as its own map callback after the drawing one.
    updateMarkerVisibility();
  }

  @Override
  public int getHelpTextId() {
    return R.string.close_stops_map_help;
  }

  /**
   * Opens the alert editor filled in with the shown route, if any, and the selected stop with its
   * location. It slides in vertically and goes on the back stack, so Back returns to the map.
   */
  protected void openAlertEditor() {
    AlertDefinition definition = getDataModel().createAlertDefinition();
    if (routeCode != null) {
      definition.setRouteNumber(routeCode);
    }
    if (selectedStopNumber != null) {
      definition.setStopNumber(selectedStopNumber);
      definition.setLocation(new GeoPoint(selectedStopLatitude, selectedStopLongitude));
    }

    EditAlertFragment fragment = getTransitActivity().getFragmentFactory().createEditAlertFragment(definition);
    getFragmentManager().beginTransaction()
        .setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down)
        .replace(R.id.fragment_container, fragment)
        .addToBackStack(null)
        .commit();
  }

  @Override
  public void onActionItemSelected(int offset) {
    // Offsets follow the order in which addActionItems adds entries.
    switch(offset) {
      case 0:
        showStopInfoDialog();
        break;
      case 1:
        openAlertEditor();
        break;
      // Tracks the whole shown route; this entry is offered only while routeCode is set.
      case 2:
        MonitoringLoader loader = getDataModel().createMonitoringLoader(getTransitActivity());
        MonitoringRequestFactory requestFactory = getDataModel().createMonitoringRequestFactory();
        loader.load(
            MonitoringRequestType.Routes,
            requestFactory.createRouteRequest(-1, routeCode, routeName),
            true);
        break;
      // Requests the shown route's schedule; the listener set in onActivityCreated opens the
      // result.
      case 3:
        scheduleRequester.request(routeCode, true, true);
        break;
    }
  }

  /**
   * Without a route two items are added, so only offsets 0 and 1 occur; with a route four are
   * added, in the order onActionItemSelected expects.
   */
  @Override
  public void addActionItems(List<Map<String, ActionItems.ActionItem>> actionItems) {
    String scheduleAction;
    if (routeCode != null) {
      actionItems.add(ActionItems.createItem(getString(R.string.track_stop_item, selectedStopNumber)));
      actionItems.add(ActionItems.createItem(getString(R.string.create_route_stop_alert_item, routeCode, selectedStopNumber)));
      actionItems.add(ActionItems.createItem(getString(R.string.track_route_item, routeCode)));
      scheduleAction = getString(R.string.view_schedule_item, routeCode);
    }
    else {
      actionItems.add(ActionItems.createItem(getString(R.string.track_stop_item, selectedStopNumber)));
      // In the stop view the second item is labelled as a stop alert, which offset 1 opens.
      scheduleAction = getString(R.string.create_stop_alert_item, selectedStopNumber);
    }
    actionItems.add(ActionItems.createItem(scheduleAction));
  }

  /**
   * Reads the theme, builds the location listener, creates the map view from the inflated layout
   * and wires its listeners, restores a saved route view and prepares the schedule requester. It
   * runs after onCreateView, so the controls, routeSpinner and allStops already exist here.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    resources = getResources();

    preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    lightTheme = preferences.getString("theme", "light").equals("light");

    locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    // The first fix only places the user marker; later fixes move it and pass the location on to
    // the activity.
    locationListener = new LocationListener() {
      @Override
      public void onLocationChanged(final Location location) {
        if (userMarker == null) {
          if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
              @Override
              public void onMapReady(final GoogleMap googleMap) {
                if (googleMap != null) {
                  LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
                  userMarker = googleMap.addMarker(new MarkerOptions()
                      .icon(BitmapDescriptorFactory.fromResource(lightTheme ? R.drawable.user_light : R.drawable.user_dark))
                      .position(point));
                }
              }
            });
          }
        }
        else {
          userMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
          ((TransitTrackerActivity) getActivity()).onLocationUpdated(location);
        }
      }

      @Override
      public void onStatusChanged(String s, int i, Bundle bundle) {
      }

      @Override
      public void onProviderEnabled(String s) {
      }

      @Override
      public void onProviderDisabled(String s) {
      }
    };

    // A new map view has no user marker yet; the first fix makes one.
    userMarker = null;
    mapView = (MapView) getView().findViewById(R.id.map);
    mapView.onCreate(savedInstanceState);

    // Asks the Maps SDK for its latest renderer before any map callbacks run.
    MapsInitializer.initialize(getActivity(), MapsInitializer.Renderer.LATEST, null);

    if (mapView != null) {
      mapView.getMapAsync(new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
          if (googleMap != null) {
            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
              @Override
              public boolean onMarkerClick(Marker marker) {
                // Returning false keeps the map's default marker handling, which opens the info
                // window.
                selectedStop = markerStops.get(marker);
                selectStop(selectedStop, true);
                scheduleControlsHide();
                return false;
              }
            });
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
              @Override
              public void onMapClick(LatLng latLng) {
                scheduleControlsHide();
              }
            });
            googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
              @Override
              public void onInfoWindowClick(Marker marker) {
                // In the stop view, a tap on an info window loads that stop's routes and shows the
                // first one.
                if (!showingSearchResults) {
                  loadRoutes(selectedStop, 0);
                }
                scheduleControlsHide();
              }
            });
            googleMap.setOnCameraChangeListener(cameraChangeListener);
          }
        }
      });
    }

    // Restores the stop whose routes were shown by its index in allStops, once the view and map
    // exist, and reloads its routes with the saved spinner position.
    if ((savedInstanceState != null) && savedInstanceState.getBoolean("stop_selected")) {
      Stop stop = allStops.get(savedInstanceState.getInt("stop_index"));
      loadRoutes(stop, savedInstanceState.getInt("stop_route_spinner"));
      selectStop(stop, false);
    }

    // A finished schedule opens a ScheduleFragment sliding in from the right; a failure shows the
    // error message in a dialog.
    scheduleRequester = getDataModel().createScheduleRequester(getActivity());
    scheduleRequester.setScheduleRequestListener(new ScheduleRequester.ScheduleRequestListener() {
      @Override
      public void requestCancelled() {
      }

      @Override
      public void requestCompleted(Schedule schedule) {
        if (schedule != null) {
          // The combine_services preference defaults to true.
          ScheduleFragment fragment = ScheduleFragment.newInstance(new ScheduleStops(schedule.getId(), schedule.getNumber(), schedule.getName(),
              preferences.getBoolean("combine_services", true), null, null, null, null));
          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
          transaction.replace(R.id.fragment_container, fragment, "fragment");
          transaction.addToBackStack(null);
          transaction.commit();
        }
      }

      @Override
      public void requestFailed(String errorMessage) {
        new AlertDialog.Builder(getActivity())
            .setMessage(getString(R.string.route_download_failed, errorMessage))
            .setPositiveButton(R.string.ok, null).show();
      }
    });
  }

  /**
   * Registers for EventBus events here and unregisters in onDestroy, so permission results reach
   * onEvent for the fragment's whole life, even while it has no view.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(true);

    EventBus.getDefault().register(this);
  }

  /**
   * Inflates the menu only when no help item is present yet, which avoids duplicate entries when
   * the menu is rebuilt.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    if (menu.findItem(R.id.help) == null) {
      inflater.inflate(R.menu.close_stops_map, menu);
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {

    // A local copy of the theme flag, because the field is only set later, in onActivityCreated.
    boolean lightTheme = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("theme", "light").equals("light");

    // Inflated without a parent; the fragment manager attaches it.
    View layout = inflater.inflate(R.layout.close_stops_map, null);

    resources = getResources();

    // A new view shows no route: routeStops starts as the full list, and onResume's showAllStops
    // rebuilds every stop on the new map.
    allStops = getArguments().getParcelableArrayList("stops");
    routeStops = allStops;
    showingSearchResults = false;

    populateMarkers(true);

    controlsLayout = (RelativeLayout) layout.findViewById(R.id.controls_layout);

    final ImageButton zoomInButton = (ImageButton) layout.findViewById(R.id.zoom_in);
    zoomInButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mapView != null) {
          mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
              if (googleMap != null) {
                googleMap.animateCamera(CameraUpdateFactory.zoomIn());
                scheduleControlsHide();
              }
            }
          });
        }
      }
    });

    final ImageButton zoomOutButton = (ImageButton) layout.findViewById(R.id.zoom_out);
    zoomOutButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mapView != null) {
          mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
              if (googleMap != null) {
                googleMap.animateCamera(CameraUpdateFactory.zoomOut());
                scheduleControlsHide();
              }
            }
          });
        }
      }
    });

    routeSpinnerLayout = (RelativeLayout) layout.findViewById(R.id.route_spinner_layout);

    routeSpinner = (MapControlSpinner) layout.findViewById(R.id.route_spinner);

    // Needs routes to be loaded; picking a route swaps the drawn stops and the route line.
    routeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int spinnerIndex, long l) {
        routeCode = routes.get(spinnerIndex).getRouteCode();
        routeName = routes.get(spinnerIndex).getRouteName();
        routeStops = routes.get(spinnerIndex).getStops();
        populateMarkers(false);
        drawRoute(routes.get(spinnerIndex).getPolyline());
        scheduleControlsHide();
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
        scheduleControlsHide();
      }
    });

    // Leaves the route view. The flag is cleared at once, the spinner panel slides down, and
    // showAllStops runs only after the animation, so the panel is gone first.
    Button showAllButton = (Button) layout.findViewById(R.id.show_search_results);
    showAllButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (showingSearchResults) {
          showingSearchResults = false;
          Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
          animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
              routeSpinnerLayout.setVisibility(View.GONE);
              showAllStops();
            }
          });
          routeSpinnerLayout.startAnimation(animation);

          controlsLayout.setVisibility(View.VISIBLE);
          scheduleControlsHide();
        }
      }
    });
    showAllButton.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(lightTheme ? R.drawable.crosshairs : R.drawable.crosshairs_dark), null, null, null);

    routeAdapter = new ArrayAdapter<RouteDetail>(getActivity(), (lightTheme ? R.layout.tracking_spinner_text_light : R.layout.tracking_spinner_text_dark));
    routeAdapter.setDropDownViewResource(lightTheme ? R.layout.spinner_dropdown_item_light : R.layout.spinner_dropdown_item_dark);
    routeSpinner.setAdapter(routeAdapter);

    // Created for each view; onPause cancels its pending message.
    hideHandler = new HideControlsHandler();

    zoomInButton.setImageDrawable(resources.getDrawable(lightTheme ? R.drawable.plus_light : R.drawable.plus_dark));
    zoomInButton.setBackgroundResource(lightTheme ? R.drawable.button_selector_light : R.drawable.button_selector_dark);

    zoomOutButton.setImageDrawable(resources.getDrawable(lightTheme ? R.drawable.minus_light : R.drawable.minus_dark));
    zoomOutButton.setBackgroundResource(lightTheme ? R.drawable.button_selector_light : R.drawable.button_selector_dark);

    routeSpinnerLayout.setBackgroundResource(lightTheme ? R.drawable.map_control_background_light : R.drawable.map_control_background_dark);
    layout.findViewById(R.id.details_layout).setBackgroundResource(lightTheme ? R.drawable.map_control_background_light : R.drawable.map_control_background_dark);
    layout.findViewById(R.id.zoom_button_layout).setBackgroundResource(lightTheme ? R.drawable.map_control_background_light : R.drawable.map_control_background_dark);

    return layout;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Each view's map was created in onActivityCreated, so each is destroyed with its view.
    if (mapView != null) {
      mapView.onDestroy();
    }
  }

  /**
   * Ends the event subscription made in onCreate.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  /**
   * Handles only this fragment's location request. A grant is checked again against the actual
   * permission, then updates are requested from whichever of the GPS and network providers are
   * enabled, with zero minimum time and distance so every fix arrives. A refusal clears
   * showMyLocation, so onPause won't remove updates.
   */
  public void onEvent(TransitTrackerActivity.PermissionResultEvent event) {
    if (event.getRequestId().equals("CLOSE_STOPS_MAP_FRAGMENT_ACCESS_FINE_LOCATION")) {
      permissionRequested = true;
      if (event.isGranted() && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
          locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
          locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        }
      }
      else {
        showMyLocation = false;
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

  /**
   * Forwards the pause to the map, stops location updates when they may be active, and cancels the
   * pending hide so it can't fire while paused.
   */
  @Override
  public void onPause() {
    super.onPause();
    if (mapView != null) {
      mapView.onPause();
    }
    if (showMyLocation) {
      locationManager.removeUpdates(locationListener);
    }
    hideHandler.removeMessages(2);
  }

  /**
   * Applies the preferences again on every resume: search marker, user location, map type, traffic
   * and the full stop set.
   */
  @Override
  public void onResume() {
    super.onResume();

    ((TransitTrackerActivity) getActivity()).setActivityAction(ActivityAction.CLOSE_STOPS);

    if (mapView != null) {
      mapView.onResume();
    }

    controlsLayout.setVisibility(View.VISIBLE);

    showSearchLocation = preferences.getBoolean("show_search_location", true);
    if (showSearchLocation) {
      if (mapView != null) {
        mapView.getMapAsync(new OnMapReadyCallback() {
          @Override
          public void onMapReady(GoogleMap googleMap) {
            if (googleMap != null) {
              // A coordinate of exactly -1 counts as no search point, so no crosshair is drawn.
              double latitude = getArguments().getDouble("latitude", -1);
              double longitude = getArguments().getDouble("longitude", -1);
              if ((latitude != -1) && (longitude != -1)) {
                // The marker from an earlier resume is replaced, not doubled.
                if (searchMarker != null) {
                  searchMarker.remove();
                }
                searchMarker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(latitude, longitude))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.crosshairs)));
              }
            }
          }
        });
      }
    }
    else if (searchMarker != null) {
      searchMarker.remove();
    }

    // The user's location is shown only when the search location is shown, location services are
    // on and the preference allows it.
    showMyLocation = showSearchLocation && LocationPermissions.isLocationEnabled(getActivity()) && preferences.getBoolean("show_my_location", true);
    // The permission is asked for only once per fragment instance, and updates asked for again
    // on each resume while it is held; otherwise any existing user marker is removed.
    if ((!permissionRequested || LocationPermissions.hasLocationPermission(getActivity())) && showMyLocation) {
      ((TransitTrackerActivity) getActivity()).requestPermission(new TransitTrackerActivity.Permission(
          Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.permission_access_location), "CLOSE_STOPS_MAP_FRAGMENT_ACCESS_FINE_LOCATION"));
    }
    else if (userMarker != null) {
      userMarker.remove();
      userMarker = null;
    }

    if (mapView != null) {
      mapView.getMapAsync(new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
          if (googleMap != null) {
            googleMap.setMapType(preferences.getBoolean("satellite", false) ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
            googleMap.setTrafficEnabled(preferences.getBoolean("traffic", false));
          }
        }
      });
    }

    // Does nothing while a route view is active, so a restored route stays on screen.
    showAllStops();
    scheduleControlsHide();
  }

  /**
   * The map view saves its own state into the same bundle that onActivityCreated passes back to
   * mapView.onCreate.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (mapView != null) {
      mapView.onSaveInstanceState(outState);
    }
    // Only a route view is saved; the stop whose routes are shown is stored by its index in allStops
    // and the route by its spinner position.
    outState.putBoolean("stop_selected", showingSearchResults);
    if (showingSearchResults) {
      outState.putInt("stop_index", allStops.indexOf(routesStop));
      outState.putInt("stop_route_spinner", routeSpinner.getSelectedItemPosition());
    }
  }
}
