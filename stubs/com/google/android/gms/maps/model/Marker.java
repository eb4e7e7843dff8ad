// Stand-in for the Google Maps Android API (a renderer needing a device's Play services): keeps only
// the members this app calls.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    /**
     * The map's list of markers, which remove() takes this one off.
     */
    final List<Marker> markers;
    LatLng position;
    String title;
    boolean visible = true;

    /**
     * For GoogleMap.addMarker, which then adds the marker to markers.
     */
    public Marker(List<Marker> markers, MarkerOptions options) {
        this.markers = markers;
        position = options.position;
        title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        markers.remove(this);
    }
}
