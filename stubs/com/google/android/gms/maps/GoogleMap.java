// Stand-in for the Google Maps Android API (a renderer needing a device's Play services): keeps only
// the members this app calls.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what is on the map and where the camera is; draws nothing.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    static final int MAP_TYPE_NORMAL = 1;
    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;

    final Handler handler = new Handler(Looper.getMainLooper());
    final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<Marker>();
    final List<Circle> circles = new ArrayList<Circle>();
    final List<TileOverlayOptions> tileOverlays = new ArrayList<TileOverlayOptions>();
    /**
     * The view the map is drawn in, which gives its size; set by SupportMapFragment.
     */
    View view;
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    OnCameraChangeListener listener;
    int mapType = MAP_TYPE_NORMAL;
    boolean buildingsEnabled = true;
    boolean indoorEnabled = true;
    boolean trafficEnabled;
    boolean myLocationEnabled;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    GoogleMap(View view) {
        this.view = view;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.listener = listener;
    }

    public void addTileOverlay(TileOverlayOptions options) {
        tileOverlays.add(options);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    /**
     * Applies the update at once; the listener hears of it in a later main-looper message, as a
     * real map reports after the frame.
     */
    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(camera, width(), height());
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        final CameraPosition position = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        camera = position;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCameraChange(position);
                }
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height());
    }

    /**
     * The view's size in px, or 256x256 while it has none.
     */
    int width() {
        return hasSize() ? view.getWidth() : 256;
    }

    int height() {
        return hasSize() ? view.getHeight() : 256;
    }

    private boolean hasSize() {
        return view != null && view.getWidth() > 0 && view.getHeight() > 0;
    }
}
