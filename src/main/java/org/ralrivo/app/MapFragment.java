/*
 * Shows a map page whose imagery comes only from bundled tile images, with the camera held to a
 * fixed area and to zooms 15 to 20, plus category markers and a scavenger hunt drawn over it. Map
 * setup is asynchronous, so every map-touching path waits on mMap, which is set in the ready
 * callback; onMapReady then installs the camera listener and the tile overlay, restores discovered
 * hunt markers and resets the camera. GPS updates run only between onResume and onPause; they move
 * a "You are here" marker and are forwarded to ScavengerHuntManager. That manager calls back here
 * to show hints, discoveries and completion. The sliding panel's start, progress and content views
 * are faded in and out in chained animations.
 */
package org.ralrivo.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.SphericalUtil;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.ralrivo.app.audio.AudioManager;
import org.ralrivo.app.model.DatabaseManager;
import org.ralrivo.app.model.MapData;
import org.ralrivo.app.scavengerhunt.HuntNode;
import org.ralrivo.app.scavengerhunt.ScavengerHunt;
import org.ralrivo.app.scavengerhunt.ScavengerHuntCompleteDialogFragment;
import org.ralrivo.app.scavengerhunt.ScavengerHuntDialogListener;
import org.ralrivo.app.scavengerhunt.ScavengerHuntListener;
import org.ralrivo.app.scavengerhunt.ScavengerHuntManager;
import org.ralrivo.app.scavengerhunt.ScavengerHuntPanelSlideListener;
import org.ralrivo.app.scavengerhunt.ScavengerHuntStartDialogFragment;
import org.ralrivo.app.util.FileUtils;
import org.ralrivo.app.util.MapUtils;

public class MapFragment extends Fragment implements ScavengerHuntListener, ScavengerHuntDialogListener {
    private static final String TAG = "MapFragment";
    private GoogleMap mMap;
    /**
     * Allowed map area; the camera listener pushes the view back whenever it drifts completely
     * outside these bounds.
     */
    private final LatLngBounds BOUNDS = MapUtils.get().mZooMapBounds;
    private ArrayList<Marker> mCurrentMarkers = new ArrayList<Marker>();
    /**
     * Category currently shown; the empty string means none, so no category button is selected.
     */
    private String mCurrentMarkerIdentifier = "";
    /**
     * Set by resetCamera and cleared once a camera position passes both the zoom and bounds
     * checks; while set, any correction becomes another full reset instead of a nudge.
     */
    private boolean mResettingCamera = false;
    private SlidingUpPanelLayout slidingUpPanelLayout;
    private ScavengerHuntPanelSlideListener panelSlideListener;
    private Button startScavengerHuntButton;
    private LocationManager mTrackingLocation = null;
	/**
	 * Markers for discovered hunt nodes, in the order they were added; cleared when a completed
	 * hunt is acknowledged.
	 */
	private ArrayList<Marker> scavengerHuntMarkers;
    /**
     * Overrides the hunt button: while true, markers stay hidden whatever the button state. It
     * starts true, becomes false when a hunt is started and becomes true again after the
     * completion dialog's OK.
     */
    private boolean forceHideScavengerMarkers = true;

    private Circle scavengerHuntHintCircle;
    private Timer scavengerHuntHintTimer;
    /**
     * The hint circle fades linearly from its start alphas to zero over this many milliseconds and
     * is then hidden.
     */
    private static final long NODE_HINT_DURATION = 5000;
    /**
     * Gives a timer period of 1000 / 40 = 25 ms.
     */
    private static final int NODE_HINT_FPS = 40;
    /**
     * Metres. It is larger than the largest random hint offset of 135 m, so the hidden node always
     * lies inside the circle.
     */
    private static final float NODE_HINT_RADIUS = 150;
    private static final int NODE_HINT_START_FILL_ALPHA = 63;
    private static final int NODE_HINT_START_STROKE_ALPHA = 127;
    /**
     * Elapsed fade time and the last tick's wall-clock time; both are read and written only inside
     * the UI-thread runnable and reset by showNodeHint.
     */
    private long currentNodeHintDuration;
    private long lastNodeHintUpdate;

    private ScavengerHuntCompleteDialogFragment scavengerHuntCompletedDialog;
    private ScavengerHuntStartDialogFragment scavengerHuntStartDialog;

    /**
     * Zoom limits enforced in mCameraChangeListener by moving the camera back, not through the
     * map's own zoom preferences.
     */
    private static final float MIN_ZOOM = 15;
    private static final float MAX_ZOOM = 20;
    private Marker mMarker;

    public static MapFragment newInstance() {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public MapFragment() {
        // required empty constructor
        MapUtils.get();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // createMapView must run after inflation because the map fragment is found by id among
        // this fragment's child fragments.
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);

        ((TextView) rootView.findViewById(R.id.pageTitle)).setText(R.string.page_title_map);

        createMapView();

        slidingUpPanelLayout = (SlidingUpPanelLayout)rootView.findViewById(R.id.sliding_layout);
        panelSlideListener = new ScavengerHuntPanelSlideListener();
        slidingUpPanelLayout.addPanelSlideListener(panelSlideListener);

        scavengerHuntMarkers = new ArrayList<>();

        // The hunt marker button starts selected, but markers remain hidden until a hunt is
        // started because forceHideScavengerMarkers begins true.
        rootView.findViewById(R.id.mapScavengerHuntButton).setSelected(true);

        // Gives the manager the panel's node list and progress bar to fill, and registers this
        // fragment for the hint, discovery and completion callbacks.
        ScavengerHuntManager.getInstance().init(getContext(),
                (LinearLayout) rootView.findViewById(R.id.scavenger_hunt_nodes),
                (LinearLayout) rootView.findViewById(R.id.scavenger_hunt_progressbar),
                this);

        startScavengerHuntButton = (Button) slidingUpPanelLayout.findViewById(R.id.scavenger_hunt_start);
        startScavengerHuntButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickStartScavengerHunt();
            }
        });

        // Labels the button "resume" when a hunt is in progress. If the lookup throws
        // NullPointerException, for example because getCurrentHunt returns null, the label falls
        // back to "start".
        try {
            startScavengerHuntButton.setText(ScavengerHuntManager.getInstance().getCurrentHunt().isNewHunt() ?
                    R.string.scavenger_hunt_start : R.string.scavenger_hunt_resume);
        } catch (NullPointerException e) {
            startScavengerHuntButton.setText(R.string.scavenger_hunt_start);
        }

        return rootView;
    }

    @Override
    public void onPause() {
        // Location updates are stopped while the page is hidden, and the hunt is paused with them;
        // onResume restarts both.
        stopTrackingLocation();
        ScavengerHuntManager.getInstance().pauseHunt();
        super.onPause();
    }

    /**
     * A fading hint's Timer stops with the page, before its thread would find getActivity() null.
     */
    @Override
    public void onDestroyView() {
        if (scavengerHuntHintTimer != null) {
            scavengerHuntHintTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        startTrackingLocation();
        ScavengerHuntManager.getInstance().refresh();
        // Reports how many hunt markers exist so far; the list is created in onCreateView, before
        // the first resume.
        Log.d(ScavengerHuntManager.TAG, "Scavenger hunt markers: " + scavengerHuntMarkers.size());
    }

    private void startTrackingLocation() {
        // The non-null manager marks an active subscription, so repeated resumes never register
        // the listener twice.
        if (mTrackingLocation == null) {
            LocationManager lm = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                try {
                    // GPS only, with updates at most every 5000 ms and only after moving at least
                    // 1 m.
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 1, mLocationListener);
                    mTrackingLocation = lm;
                } catch (Exception e) {
                    Log.e(TAG, "Can't track location", e);
                }
            }
        }
    }

    private void stopTrackingLocation() {
        if (mTrackingLocation != null) {
            // Clearing the reference lets startTrackingLocation subscribe again later.
            mTrackingLocation.removeUpdates(mLocationListener);
            mTrackingLocation = null;
        }
    }

    private LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // Fixes that arrive before the map is ready are dropped entirely, including for the
            // hunt manager.
            if (mMap == null) {
                return;
            }
            LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());

            // The hunt manager gets the fix first; it may call back into onNodeDiscovered or
            // showNodeHint.
            ScavengerHuntManager.getInstance().onLocationChanged(ll);

            
        	// One marker is created on the first fix and moved on later fixes. It is separate from
        	// mCurrentMarkers, so category changes never remove it.
        	if (mMarker == null)
        		mMarker = mMap.addMarker(new MarkerOptions().position(ll)
        			.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
        			.title("You are here"));
        	else
        		mMarker.setPosition(ll);
        	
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

	private void toggleScavengerHuntMarkers(boolean visible) {
                // The button shows the requested state, while each marker is visible only when it
                // is requested and not overridden. For example, with visible true and the override
                // still true, the button is selected but every marker stays hidden.
                View button = getActivity().findViewById(R.id.mapScavengerHuntButton);
                button.setSelected(visible);
		for (Marker marker : scavengerHuntMarkers) {
			marker.setVisible(!forceHideScavengerMarkers && visible);
		}
	}

    
    private void createMapView() {
        try
		{
            // The map lives in a nested SupportMapFragment. If it is missing, the resulting
            // NullPointerException is only logged and mMap stays null.
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapView);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
				public void onMapReady(GoogleMap googleMap) {
                   // Stored before the fragment's onMapReady runs, since every setup step there
                   // uses mMap.
                   mMap = googleMap;
                  MapFragment.this.onMapReady();
				}
			});
		}
		catch (NullPointerException exception)
		{
			Log.e(TAG, "", exception);
		}

	}
    
    private void onMapReady() {
        
        // MAP_TYPE_NONE removes the base map, so only the bundled tile overlay below is drawn.
        mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        mMap.setBuildingsEnabled(false);
        mMap.setIndoorEnabled(false);
        mMap.setTrafficEnabled(false);

        UiSettings ui = mMap.getUiSettings();
        ui.setRotateGesturesEnabled(false);
        ui.setCompassEnabled(false);
        ui.setMapToolbarEnabled(false);
        ui.setTiltGesturesEnabled(false);
      
		
        // The built-in location dot is disabled because mLocationListener draws its own marker.
        mMap.setMyLocationEnabled(false);

        mMap.setOnCameraChangeListener(mCameraChangeListener);
        
    	// The overlay sits at z-index 0, under the hint circle at z-index 1.
    	mMap.addTileOverlay(new TileOverlayOptions().tileProvider(mTileProvider).fadeIn(false).zIndex(0));

        //We need to print the previously completed markers on screen
        //get the hunt, see what has been discovered
        ScavengerHunt currentHunt = ScavengerHuntManager.getInstance().getCurrentHunt();
        if (currentHunt != null) {
            HuntNode[] nodes = currentHunt.getNodes();
            // Restores markers for discovered nodes in order and stops at the first node that is
            // neither discovered nor revealed. For example, with node 0 discovered, node 1
            // revealed but not discovered and node 2 unrevealed, only node 0 gets a marker.
            for (int i=0; i<currentHunt.getNodeCount(); i++) {
                if (nodes[i].isDiscovered()) {
                    addScavengerHuntMarker(nodes[i]);
                } else if (!nodes[i].isRevealed()) {
                    break;
                }
            }
            // They follow the button and stay hidden until a hunt is started, as later ones do.
            toggleScavengerHuntMarkers(getActivity().findViewById(R.id.mapScavengerHuntButton).isSelected());
        }

        // Always the last step of setup, so the first camera callback runs with mResettingCamera
        // set.
        resetCamera();
    }
  
    private void resetCamera() {
        // Sets the flag before moving so the camera callback from this move knows a reset is under
        // way.
        mResettingCamera = true;
        // A fixed start point at zoom 17, inside the 15 to 20 range that the camera listener
        // allows.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(37.733262, -122.503266), 17.0f);
        mMap.moveCamera(cameraUpdate);
    }
    
    /**
     * Returns a latitude and longitude offset that moves a view lying completely outside BOUNDS
     * back, so that a quarter of the view's span overlaps the bounds; (0, 0) means no correction.
     * For example, with bounds north edge 37.74 and a view from 37.75 to 37.76, the span is 0.01
     * and latAdj is 37.74 − 37.75 − 0.0025 = −0.0125, giving a view from 37.7375 to 37.7475.
     */
    private LatLng getLatLngCorrection(LatLngBounds cameraBounds) {
        double latAdj = 0;
        double lngAdj = 0;
        
        double latCorrection = Math.abs(cameraBounds.southwest.latitude - cameraBounds.northeast.latitude)*0.25;
        double lngCorrection = Math.abs(cameraBounds.southwest.longitude - cameraBounds.northeast.longitude)*0.25;
        
        // Each test fires only when the whole view is past one edge. A view that partly overlaps
        // the bounds gives no correction.
        if (cameraBounds.southwest.latitude > BOUNDS.northeast.latitude) {
            //top
            latAdj = BOUNDS.northeast.latitude - cameraBounds.southwest.latitude - latCorrection;
        }
        if (cameraBounds.southwest.longitude > BOUNDS.northeast.longitude) {
            //right
            lngAdj = BOUNDS.northeast.longitude - cameraBounds.southwest.longitude - lngCorrection;
        }
        // Checked after the top case, so if both apply this value replaces the earlier latitude
        // adjustment; the same holds for left over right.
        if (cameraBounds.northeast.latitude < BOUNDS.southwest.latitude) {
            //bottom
            latAdj = BOUNDS.southwest.latitude - cameraBounds.northeast.latitude + latCorrection;
        }
        if (cameraBounds.northeast.longitude < BOUNDS.southwest.longitude) {
            //left
            lngAdj = BOUNDS.southwest.longitude - cameraBounds.northeast.longitude + lngCorrection;
        }
        
        return new LatLng(latAdj, lngAdj);
        
    }

    private GoogleMap.OnCameraChangeListener mCameraChangeListener = new GoogleMap.OnCameraChangeListener() {

        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            // Clamps the zoom into the allowed range. For example, 21 becomes 20 and 14 becomes
            // 15.
            float zoom = cameraPosition.zoom;
            if (cameraPosition.zoom > MAX_ZOOM) {
                zoom = MAX_ZOOM;
            } else if (cameraPosition.zoom < MIN_ZOOM) {
                zoom = MIN_ZOOM;
            }
            
            // An out-of-range zoom is handled on its own and the method returns. The move fires
            // this listener again, and the bounds are checked on that next callback.
            if (zoom != cameraPosition.zoom) {
                if (mResettingCamera) {
                    resetCamera();
                } else {
                    mMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
                }
                return;
            }
            
            // Uses the projection's visible region instead of the camera target, because the
            // correction depends on the view's actual edges.
            VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();
            LatLngBounds cameraBounds = visibleRegion.latLngBounds;

            LatLng latLngCorrection = getLatLngCorrection(cameraBounds);
            
            // The 0.00001-degree threshold ignores tiny offsets, so a finished correction does not
            // keep moving the camera.
            if (zoom != cameraPosition.zoom ||
                    Math.abs(latLngCorrection.latitude) > 0.00001 || 
                    Math.abs(latLngCorrection.longitude) > 0.00001) {
                if (mResettingCamera) {
                    resetCamera();
                    return;
                }
                // Shifts only the target and keeps tilt and bearing, so the view lands a quarter
                // of its span inside the bounds.
                double aLat = cameraPosition.target.latitude + latLngCorrection.latitude;
                double aLng = cameraPosition.target.longitude + latLngCorrection.longitude;
                CameraPosition correctedPosition = new CameraPosition(
                        new LatLng(aLat, aLng), zoom, cameraPosition.tilt, cameraPosition.bearing);
                CameraUpdate cu = CameraUpdateFactory.newCameraPosition(correctedPosition);
                mMap.moveCamera(cu);
                return;
            } else {
                // Reached only when both zoom and bounds are in range, which ends any reset in
                // progress.
                mResettingCamera = false;
            }
        }
    };
    
    /**
     * Tile provider that loads images from assets/tiles/<zoom>/<x>/<y>.jpg, with y counted from the bottom
     */
    private TileProvider mTileProvider = new TileProvider() {
        @Override
        public Tile getTile(int x, int y, int zoom) {
            // Flips the row index within the 2^zoom rows at that zoom level. For example, at zoom
            // 2 row y = 1 loads file 3 − 1 = 2.
            String path = "tiles/" + zoom + "/" + x + "/" + ((1 << zoom) - 1 - y) + ".jpg";
            Tile tile = null;
            try {
                byte[] data = FileUtils.get().loadAssetAsBytes(path);
                // Tiles are 256×256 pixels; the asset bytes are passed as they are loaded.
                tile = new Tile(256, 256, data);
            } catch (IOException e) {
            }
            // When the asset cannot be read, the IOException is swallowed and null is returned.
            return tile;
        }
    };

    public void show(String identifier) {
        AudioManager.get().onTapBackwards();
        // Existing category markers are removed on every call, so tapping the active category
        // clears the map and deselects it.
        for (Marker m : mCurrentMarkers) {
            m.remove();
        }
        mCurrentMarkers.clear();
        
        // A new identifier shows that category, while the same identifier, or any identifier
        // before the map is ready, leaves the selection empty.
        if (!identifier.equals(mCurrentMarkerIdentifier) && mMap != null) {
            mCurrentMarkerIdentifier = identifier;
            ArrayList<MapData.POI> pois = DatabaseManager.get().getPOIsByIdentifier(identifier);
            if (pois != null) {
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                for (MapData.POI poi : pois) {
                    MarkerOptions options = new MarkerOptions();
                    options.draggable(false);
                    options.position(new LatLng(poi.latitude, poi.longitude));
                    Marker marker = mMap.addMarker(options);
                    mCurrentMarkers.add(marker);
                    boundsBuilder.include(marker.getPosition());
                }
                
                // With one marker the bounds would collapse to a point. Adding points 100 m away
                // at 45° and 225° makes a box about 141 m on each side, and the camera fits it
                // with 32 px of padding.
                if (mCurrentMarkers.size() == 1) {
                    boundsBuilder.include(SphericalUtil.computeOffset(mCurrentMarkers.get(0).getPosition(), 100, 45));
                    boundsBuilder.include(SphericalUtil.computeOffset(mCurrentMarkers.get(0).getPosition(), 100, 225));
                }

                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 32);
                mMap.animateCamera(cu);
            }
        } else {
            mCurrentMarkerIdentifier = "";
        }

        // update our fancy selected icons
        getActivity().findViewById(R.id.mapAmphibiansButton).setSelected(mCurrentMarkerIdentifier.equals("amphibians"));
        // Each button is selected only when the current identifier equals its category string, so
        // at most one stays selected.
        getActivity().findViewById(R.id.mapBirdsButton).setSelected(mCurrentMarkerIdentifier.equals("birds"));
        getActivity().findViewById(R.id.mapSpidersButton).setSelected(mCurrentMarkerIdentifier.equals("insects"));
        getActivity().findViewById(R.id.mapPrimatesButton).setSelected(mCurrentMarkerIdentifier.equals("primates"));
        getActivity().findViewById(R.id.mapShopsButton).setSelected(mCurrentMarkerIdentifier.equals("shops"));
        getActivity().findViewById(R.id.mapCatsButton).setSelected(mCurrentMarkerIdentifier.equals("cats"));
        getActivity().findViewById(R.id.mapEventsButton).setSelected(mCurrentMarkerIdentifier.equals("events"));
        getActivity().findViewById(R.id.mapBearsButton).setSelected(mCurrentMarkerIdentifier.equals("mammals"));
        getActivity().findViewById(R.id.mapBathroomsButton).setSelected(mCurrentMarkerIdentifier.equals("bathrooms"));
    }

    
    public void showScavengerHunt() {
        AudioManager.get().onTapBackwards();
    	// Reverses the hunt-button state, but only while attached, since the button is found
    	// through the activity.
    	if (isAdded()) {
			View button = getActivity().findViewById(R.id.mapScavengerHuntButton);
			toggleScavengerHuntMarkers(!button.isSelected());
    	}
    }


    @Override
    public void onScavengerHuntCompleted(ScavengerHunt hunt) {

        // Score and node count are read now and stored on the dialog before it is shown.
        int score = hunt.getScore();
        int nodeCount = hunt.getNodeCount();

        // One completion dialog is created lazily and reused. It is shown only when not already
        // visible, after a 1000 ms delay posted through a Handler on the calling thread's looper.
        if (scavengerHuntCompletedDialog == null) {
            // Create dialog
            scavengerHuntCompletedDialog = new ScavengerHuntCompleteDialogFragment();
        }
        if (!scavengerHuntCompletedDialog.isVisible()) {
            scavengerHuntCompletedDialog.setListener(MapFragment.this);
            scavengerHuntCompletedDialog.setTargetFragment(MapFragment.this, 0);
            scavengerHuntCompletedDialog.setScore(score, nodeCount);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scavengerHuntCompletedDialog.show(getFragmentManager(), "sh_score");
                }
            }, 1000);
        }

    }

    @Override
    public void showNodeHint(LatLng location) {
        // Find an appropriate location nearby
        double distance = 30 + 105 * Math.random(); // distance for hint is between 30m and 135m
        double heading = 360 * Math.random(); // any direction will work
        LatLng offsetLocation = SphericalUtil.computeOffset(location, distance, heading);

        // One circle is created and then reused. Later hints only move it, and the fade timer
        // restores its colours on its first tick.
        if (scavengerHuntHintCircle == null) {
            // Create circle
            CircleOptions circleOptions = new CircleOptions()
                .radius(NODE_HINT_RADIUS)
                .fillColor(Color.argb(NODE_HINT_START_FILL_ALPHA, 255, 0, 0))
                .strokeColor(Color.argb(NODE_HINT_START_STROKE_ALPHA, 255, 0, 0))
                .strokeWidth(5)
                .zIndex(1)
                .center(offsetLocation);

            scavengerHuntHintCircle = mMap.addCircle(circleOptions);
        } else {
            scavengerHuntHintCircle.setCenter(offsetLocation);
        }

        // Show the circle
        scavengerHuntHintCircle.setVisible(true);

        // Collapse the panel if the panel is open
        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        // Focus camera around the circle
        LatLng cameraSWCorner = SphericalUtil.computeOffset(offsetLocation, NODE_HINT_RADIUS*Math.sqrt(2), 225);
        // Corners √2·150 ≈ 212 m away at 225° and 45° span about 300 m in each direction, the
        // square that encloses the circle.
        LatLng cameraNECorner = SphericalUtil.computeOffset(offsetLocation, NODE_HINT_RADIUS*Math.sqrt(2), 45);
        LatLngBounds cameraBounds = new LatLngBounds(cameraSWCorner, cameraNECorner);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(cameraBounds, 32);
        mMap.animateCamera(cameraUpdate);

        // Start a timer
        if (scavengerHuntHintTimer != null) {
            scavengerHuntHintTimer.cancel();
        }
        scavengerHuntHintTimer = new Timer();
        currentNodeHintDuration = 0;
        lastNodeHintUpdate = System.currentTimeMillis();
        TimerTask nodeHintTimerTask = new TimerTask() {
            @Override
            public void run() {
                updateNodeHint();
            }
        };
        // Runs immediately and then every 25 ms on the Timer's own thread; updateNodeHint moves
        // the work onto the UI thread.
        scavengerHuntHintTimer.schedule(nodeHintTimerTask, 0, 1000/NODE_HINT_FPS);

    }

    @Override
    public void onNodeDiscovered(HuntNode discoveredNode) {
        // Vibrates for 500 ms only on devices that have a vibrator.
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator.hasVibrator()) {
            vibrator.vibrate(500);
        }

        // Makes the hunt markers visible, which still depends on forceHideScavengerMarkers.
        toggleScavengerHuntMarkers(true);

        // Add marker to the map
        addScavengerHuntMarker(discoveredNode);

        // Focus camera on the marker
        LatLng location = new LatLng(discoveredNode.getLatitude(), discoveredNode.getLongitude());
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 17.5f));

        // An open panel is refreshed now. Otherwise the panel listener is asked to refresh once
        // expansion finishes, and then the panel is expanded.
        if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            ScavengerHuntManager.getInstance().refresh();
        } else {
            panelSlideListener.requestRefreshOnExpand();
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }

    }

    private void addScavengerHuntMarker(HuntNode node) {
        ScavengerHunt hunt = ScavengerHuntManager.getInstance().getCurrentHunt();
        // Requires a current hunt. The title uses a 1-based position, so the node at index 0
        // becomes "1: " followed by its name.
        int nodeIndex = hunt.getNodeIndex(node.getNodeId());
        LatLng location = new LatLng(node.getLatitude(), node.getLongitude());
        scavengerHuntMarkers.add(mMap.addMarker(new MarkerOptions()
                .position(location)
                .title((nodeIndex + 1) + ": " + node.getName())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.sh_map_star))));
    }

    private void updateNodeHint() {
        // Called from the Timer thread; the map circle is changed only inside this UI-thread
        // runnable.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                // Adds the real time between ticks rather than a fixed 25 ms, so late ticks do not
                // stretch the fade beyond 5000 ms.
                currentNodeHintDuration += currentTime - lastNodeHintUpdate;
                lastNodeHintUpdate = currentTime;

                // Linear fade clamped at zero. For example, at 2500 ms brightness is 0.5, which
                // gives fill alpha 31 and stroke alpha 63.
                float brightness = Math.max(0.0f, 1.0f - (float) (currentNodeHintDuration / (double) NODE_HINT_DURATION));
                int fillAlpha = (int) (NODE_HINT_START_FILL_ALPHA * brightness);
                int strokeAlpha = (int) (NODE_HINT_START_STROKE_ALPHA * brightness);
                scavengerHuntHintCircle.setFillColor(Color.argb(fillAlpha, 255, 0, 0));
                scavengerHuntHintCircle.setStrokeColor(Color.argb(strokeAlpha, 255, 0, 0));

                // When the fade ends, the timer stops and the circle is hidden until the next
                // hint.
                if (brightness <= 0) {
                    scavengerHuntHintTimer.cancel();
                    scavengerHuntHintCircle.setVisible(false);
                }
            }
        });
    }

    @Override
    public void onScavengerHuntCompleteClickOk(DialogFragment dialog) {
        // Re-arms the override before hiding, so no old marker can reappear before the list is
        // cleared.
        forceHideScavengerMarkers = true;
        toggleScavengerHuntMarkers(false);
        startScavengerHuntButton.setText(R.string.scavenger_hunt_start);
        int animDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        final View progressbar = slidingUpPanelLayout.findViewById(R.id.scavenger_hunt_progressbar);
        progressbar.animate().alpha(0.0f).setDuration(animDuration);
        final View historyCtr = slidingUpPanelLayout.findViewById(R.id.scavenger_hunt_content);
        // The content view's listener does the follow-up work. It hides both views and shows the
        // intro only after the fade ends, and the progress bar's fade has the same duration.
        historyCtr.animate().alpha(0.0f).setDuration(animDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                progressbar.setVisibility(View.GONE);
                historyCtr.setVisibility(View.GONE);
                showScavengerHuntIntro();

                // Also scroll the scroll view back to the beginning.
                final HorizontalScrollView scrollView = (HorizontalScrollView) historyCtr.findViewById(R.id.scavenger_hunt_nodes).getParent();
                scrollView.scrollTo(0, 0);

            }
        });


        // Markers are removed from the map and dropped from the list right away, while the panel
        // is still fading.
        for (Marker marker : scavengerHuntMarkers) {
            marker.remove();
        }
        scavengerHuntMarkers.clear();
    }

    void showScavengerHuntIntro() {
        int animDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        final View startCtr = slidingUpPanelLayout.findViewById(R.id.scavenger_hunt_start_ctr);
        try {
            // The same start or resume labelling as in onCreateView, refreshed because the hunt
            // may have changed since.
            startScavengerHuntButton.setText(ScavengerHuntManager.getInstance().getCurrentHunt().isNewHunt() ?
                    R.string.scavenger_hunt_start : R.string.scavenger_hunt_resume);
        } catch (NullPointerException e) {
            startScavengerHuntButton.setText(R.string.scavenger_hunt_start);
        }
        // The start container may still be faded out by earlier animations. It is made visible and
        // faded back in.
        startCtr.clearAnimation();
        startCtr.setVisibility(View.VISIBLE);
        // The listener is cleared because the view's animator keeps the earlier listener that
        // hides this container when an animation ends; left in place, the fade-in would end by
        // hiding it again.
        startCtr.animate().alpha(1.0f).setDuration(animDuration).setListener(null);
    }

    void onClickStartScavengerHunt() {
        // Lifts the override and then applies the current button state, so markers appear only if
        // the button is selected.
        forceHideScavengerMarkers = false;
		if (isAdded()) {
			View button = getActivity().findViewById(R.id.mapScavengerHuntButton);
			toggleScavengerHuntMarkers(button.isSelected());
    	}
        int animDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        final View startCtr = slidingUpPanelLayout.findViewById(R.id.scavenger_hunt_start_ctr);
        try {
            // If no hunt can be resumed, an exception is expected here and the catch shows the "no
            // hunts left" message instead.
            ScavengerHuntManager.getInstance().resumeHunt();
            final View progressBar = slidingUpPanelLayout.findViewById(R.id.scavenger_hunt_progressbar);
            // The progress bar becomes visible at zero alpha, so showNewScavengerHunt can fade it
            // in.
            progressBar.setAlpha(0.0f);
            progressBar.setVisibility(View.VISIBLE);
            startCtr.animate().alpha(0.0f).setDuration(animDuration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    startCtr.setVisibility(View.GONE);
                    showNewScavengerHunt();

                }
            });
        } catch (Exception e) {
            // No hunt could be resumed, so show a message that none are left
            final ImageView img = (ImageView) startCtr.findViewById(R.id.scavenger_hunt_start_img);
            img.animate().alpha(0.0f).setDuration(animDuration);
            final Button btn = (Button) startCtr.findViewById(R.id.scavenger_hunt_start);
            btn.animate().alpha(0.0f).setDuration(animDuration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Disables the button as well as hiding it, so no further start taps are
                    // possible.
                    btn.setEnabled(false);
                    btn.setVisibility(View.GONE);
                    img.setVisibility(View.GONE);
                    showNoScavengerHuntsLeft();
                }
            });

        }

    }

    void showNoScavengerHuntsLeft() {
        View nohunts = slidingUpPanelLayout.findViewById(R.id.scavenger_hunt_start_none);
        nohunts.setVisibility(View.VISIBLE);
        // Fades the message in from its current alpha; it is only made visible here.
        nohunts.animate().alpha(1.0f).setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }

    void showNewScavengerHunt() {
        int animDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        final View progressBar = slidingUpPanelLayout.findViewById(R.id.scavenger_hunt_progressbar);
        progressBar.animate().alpha(1.0f).setDuration(animDuration);
        final View historyCtr = slidingUpPanelLayout.findViewById(R.id.scavenger_hunt_content);
        // Starts the content transparent and visible so the fade-in shows.
        historyCtr.setAlpha(0.0f);
        historyCtr.setVisibility(View.VISIBLE);
        historyCtr.animate().alpha(1.0f).setDuration(animDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Runs after the fade, so the node list is on screen before it is scrolled to the
                // current node and before the start dialog opens.
                ScavengerHuntManager.getInstance().scrollToCurrentNode();
                showScavengerHuntStartDialog();
            }
        });
    }

    void showScavengerHuntStartDialog() {
        // One start dialog is created lazily and reused; it is shown only if not already visible.
        if (scavengerHuntStartDialog == null) {
            scavengerHuntStartDialog = new ScavengerHuntStartDialogFragment();
        }
        if (!scavengerHuntStartDialog.isVisible()) {
            scavengerHuntStartDialog.show(getFragmentManager(), "sh_start");
        }
    }
}
