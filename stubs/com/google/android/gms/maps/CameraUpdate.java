// Stand-in for the Google Maps Android API (a renderer needing a device's Play services): keeps only
// the members this app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A change of camera, made by CameraUpdateFactory and applied by GoogleMap.
 */
public abstract class CameraUpdate {
    CameraUpdate() {
    }

    /**
     * Returns the camera after this update, given the current camera and the map view's size in px.
     */
    abstract CameraPosition apply(CameraPosition camera, int width, int height);
}
