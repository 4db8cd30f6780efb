/*
 * Lets the user set the point of a close-stops search on a map and saves that search through the
 * data model. The map view is created in onCreateView and must receive the fragment's resume,
 * pause and destroy calls. The search button asks the map again for its camera target, so the
 * point at the centre when it is pressed becomes the request's latitude and longitude. The count
 * and route filter come from the arguments.
 */
package app.closestops;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.gallatec.utatracker.R;

import app.request.CloseStopsRequest;
import app.ui.BaseFragment;

/**
 * Picks the point of a close-stops search on a map: the point under the centre crosshair, which a
 * tap on the map moves to; "search" then requests the stops around it with the count and route
 * filter chosen on the form.
 */
public class StopFilterFragment extends BaseFragment {
    private MapView mapView;
    private StopsLoader stopsLoader;

    /**
     * The count and route filter travel in the arguments so they survive the fragment being
     * recreated; requestStops reads them back under the same keys.
     */
    public static StopFilterFragment newInstance(int count, String routeFilter) {
        StopFilterFragment fragment = new StopFilterFragment();
        Bundle args = new Bundle();
        args.putInt("count", count);
        args.putString("route_filter", routeFilter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.close_stops_filter, container, false);
        mapView = (MapView) view.findViewById(R.id.map);
        // MapView needs onCreate with the saved state before getMapAsync; the onResume, onPause
        // and onDestroyView overrides forward the rest of the lifecycle to it for the same reason.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                // Starts on the agency's default location, zoomed to a few streets around it.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(getDataModel().getDefaultLocation(), 14));
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        // Recentering on the tapped point is what moves the search point, since
                        // the search reads the camera target and not the tap.
                        googleMap.animateCamera(CameraUpdateFactory.newLatLng(point));
                    }
                });
            }
        });
        view.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map is requested again because the first callback's GoogleMap is not kept in
                // a field; the callback reads the centre as it is at the moment of the press.
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        requestStops(googleMap.getCameraPosition().target);
                    }
                });
            }
        });
        return view;
    }

    private void requestStops(LatLng point) {
        // A new loader is made for each search, and the field keeps only the latest so onPause can
        // close its dialog. The address is passed as null, so the saved card's title is the
        // point's coordinates.
        stopsLoader = new StopsLoader(getTransitActivity());
        stopsLoader.setListener(new StopsLoader.StopsListener() {
            @Override
            public void onResult(CloseStopsRequest request) {
                getDataModel().saveCloseStopsRequest(getActivity(), request);
            }

            @Override
            public void requestCancelled() {
            }
        });
        stopsLoader.fetchStops(new CloseStopsRequest(null, point.latitude, point.longitude,
                getArguments().getInt("count"), getArguments().getString("route_filter")));
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        if (stopsLoader != null) {
            stopsLoader.dismissDialog();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
    }
}
