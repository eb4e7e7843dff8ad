/*
 * Maps latitude and longitude onto a rectangular image bounded by the fixed NORTH, SOUTH, EAST and
 * WEST edges, first as fractions of width and height, then as pixels for a given image size. Both
 * axes are linear in degrees, and y is flipped so the northern edge is 0. The constructor builds
 * mZooMapBounds from the same edges and logs one sample conversion.
 */
package org.ralrivo.app.util;

import android.graphics.Point;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class MapUtils {

    private static final String TAG = "MapUtils";

    // Singleton interface

    private static MapUtils mSingleton = null;
    synchronized public static MapUtils get() {
        if (mSingleton == null) {
            mSingleton = new MapUtils();
        }
        return mSingleton;
    }

    private final double NORTH = 37.735880;
    private final double SOUTH = 37.730450;
    private final double EAST = -122.498200;
    private final double WEST = -122.507190;

    /**
     * The map's size in degrees.
     */
    private final double ZOO_MAP_LNG_WIDTH = EAST - WEST;
    private final double ZOO_MAP_LAT_HEIGHT = NORTH - SOUTH;
    private final double ZOO_MAP_LNG_WIDTH_IN_WORLD = 6373.279144949986;
    private final double ZOO_MAP_SOUTH_RAD = Math.toRadians(SOUTH);
    private final double SIN_ZOO_MAP_SOUTH_RAD = Math.sin(ZOO_MAP_SOUTH_RAD);
    private final double ZOO_MAP_LAT_OFFSET =
        3186.639572474993*Math.log((1 + SIN_ZOO_MAP_SOUTH_RAD)/(1-SIN_ZOO_MAP_SOUTH_RAD));

    private MapUtils() {
        mZooMapBounds = new LatLngBounds(new LatLng(SOUTH, WEST), new LatLng(NORTH, EAST));

        Point pixel = pixelCoordinateOfLatLng(
            new LatLng(37.733588, -122.503799), new Point(2998, 2266)
        );

        Log.d(TAG, "x: " + pixel.x + " y: " + pixel.y);
    }

    public Point pixelCoordinateOfLatLng(LatLng imageLoc, Point imageSize) {
        PointD scalar = scalarCoordinateOfLatLng(imageLoc);
        // Scales by image size and truncates: fraction 0.5 on a 2998-wide image lands at x 1499.
        int x = (int) (scalar.x * imageSize.x);
        int y = (int) (scalar.y * imageSize.y);
        return new Point(x, y);
    }

    public PointD scalarCoordinateOfLatLng(LatLng imageLoc) {
        double x = (imageLoc.longitude - WEST) / ZOO_MAP_LNG_WIDTH;
        // Points outside the bounds give fractions below 0 or above 1; nothing is clamped.
        double y = 1 - (imageLoc.latitude - SOUTH) / ZOO_MAP_LAT_HEIGHT;
        return new PointD(x, y);
    }

    public LatLngBounds mZooMapBounds;

    class PointD {
        public double x;
        public double y;
        public PointD(double xValue, double yValue) { x = xValue; y = yValue; }
    }
}
