// Stand-in for the Google Maps Android API (a renderer needing a device's Play services): keeps only
// the members this app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition camera, int width, int height) {
                return new CameraPosition(target, zoom, camera.tilt, camera.bearing);
            }
        };
    }

    /**
     * Centres the bounds (in Mercator) at the largest zoom that fits them inside the view, less
     * padding px on each side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition camera, int width, int height) {
                double west = Projection.x(bounds.southwest.longitude);
                double east = Projection.x(bounds.northeast.longitude);
                double north = Projection.y(bounds.northeast.latitude);
                double south = Projection.y(bounds.southwest.latitude);
                LatLng target = new LatLng(Projection.latitude((north + south) / 2),
                        Projection.longitude((west + east) / 2));
                double fitWidth = Math.max(1, width - 2 * padding) / (256 * (east - west));
                double fitHeight = Math.max(1, height - 2 * padding) / (256 * (south - north));
                float zoom = (float) (Math.log(Math.min(fitWidth, fitHeight)) / Math.log(2));
                // Keeps the current tilt and bearing, unlike the Maps API, whose bounds update
                // sets both to 0.
                return new CameraPosition(target, zoom, camera.tilt, camera.bearing);
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition camera, int width, int height) {
                return new CameraPosition(camera.target, zoom, camera.tilt, camera.bearing);
            }
        };
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition camera, int width, int height) {
                return position;
            }
        };
    }
}
