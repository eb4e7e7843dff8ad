/*
 * Robolectric tests for the map page. Each test starts the app against a nonexistent content
 * folder and opens the map from the bar. It then reads the map object's private fields (markers,
 * camera, map type, tile overlays) by reflection through TestApp.field to see what the page did.
 * GPS input goes through the shadow LocationManager. openMap, fix and camera are public and static
 * because the scavenger hunt tests drive the same page with them.
 */
package org.ralrivo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileProvider;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /** Opens the Map page from the bar and returns its stand-in map once ready. */
    public static GoogleMap openMap(MainActivity activity) throws Exception {
        // RunApp.run advances the main looper in 50 ms steps with a short real sleep between them,
        // so 500 ms is ten steps. This gives the fragment switch and the map setup time to finish
        // before the field is read.
        activity.findViewById(R.id.mapButton).performClick();
        RunApp.run(500);
        // Reads the map held in the mMap field of the page now in R.id.content. A rename of that
        // field breaks every caller of openMap, including the scavenger hunt tests.
        return TestApp.field(activity.getSupportFragmentManager().findFragmentById(R.id.content), "mMap");
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Delivers a GPS fix, then lets 5 s pass: the least time between the fixes the map asks for. */
    public static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is stamped with the Robolectric clock, which the idle below moves 5 s on, so
        // each later fix carries a later time than the one before.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow hands the fix to the listeners the app has registered with the
        // LocationManager.
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
    }

    /**
     * Reads the map's camera field directly, so tests see the last position the page set.
     */
    public static CameraPosition camera(GoogleMap map) throws Exception {
        return TestApp.field(map, "camera");
    }

    @Test
    public void categoryButtonsShowToggleAndSwapMarkers() throws Exception {
        MainActivity activity = TestApp.start("file:/nonexistent/").get();
        GoogleMap map = openMap(activity);
        // The list is read once and reused, so each size check below sees the markers as they are
        // after every click.
        List<Marker> markers = TestApp.field(map, "markers");
        View birds = activity.findViewById(R.id.mapBirdsButton);
        View events = activity.findViewById(R.id.mapEventsButton);

        // Clicking Birds shows three markers and selects the button; a second click clears them
        // and deselects it.
        birds.performClick();
        RunApp.run(100);
        assertEquals(3, markers.size());
        assertTrue(birds.isSelected());
        birds.performClick();
        RunApp.run(100);
        assertEquals(0, markers.size());
        assertFalse(birds.isSelected());

        // Birds and then Events are clicked with no run between them. Events replaces Birds: only
        // one category stays selected, and it shows its single marker.
        birds.performClick();
        events.performClick();
        RunApp.run(100);
        assertEquals(1, markers.size());
        assertFalse(birds.isSelected());
        assertTrue(events.isSelected());
        // A single marker gets a box about 200 m across: a zoom near 17.8 on this 320 px view.
        assertEquals(markers.get(0).getPosition().latitude, camera(map).target.latitude, 1e-4);
        assertEquals(17.8, camera(map).zoom, 0.2);
    }

    @Test
    public void tilesAndCameraStayOnThePark() throws Exception {
        GoogleMap map = openMap(TestApp.start("file:/nonexistent/").get());
        // MAP_TYPE_NONE turns the base map off, so only the park's tile overlay is drawn.
        assertEquals(GoogleMap.MAP_TYPE_NONE, (int) TestApp.field(map, "mapType"));
        // Without any input the camera starts on this point at zoom 17.
        assertEquals(new LatLng(37.733262, -122.503266), camera(map).target);
        assertEquals(17, camera(map).zoom, 0);
        List<Object> overlays = TestApp.field(map, "tileOverlays");
        TileProvider tiles = TestApp.field(overlays.get(0), "tileProvider");
        // Row 50681 from the top is file 80390 counted from the bottom at zoom 17.
        assertNotNull(tiles.getTile(20933, 50681, 17));
        // A column in the same row with no tile file gives null rather than an empty tile.
        assertNull(tiles.getTile(20940, 50681, 17));
        // Robolectric's asset manager keeps a file of its own open for each tile: no more stay open.
        int open = TestApp.openFiles();
        for (int i = 0; i < 10; i++) {
            tiles.getTile(20933, 50681, 17);
        }
        // Ten reads with an allowance of ten allow at most the asset manager's one file per read.
        assertTrue(TestApp.openFiles() <= open + 10);

        // Zoom 12 is asked for, but the camera is held at 15, the smallest zoom it keeps.
        map.moveCamera(CameraUpdateFactory.zoomTo(12));
        RunApp.run(100);
        assertEquals(15, camera(map).zoom, 0);
        // Off the park to the north-east: pulled back until a quarter of the view overlaps it.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.76, -122.45), 17));
        RunApp.run(100);
        LatLngBounds view = map.getProjection().getVisibleRegion().latLngBounds;
        // The south edge should sit one quarter of the view's height below 37.73588, the park edge
        // latitude used here, within a tenth of that quarter. The west edge must lie west of
        // -122.49820.
        double quarter = (view.northeast.latitude - view.southwest.latitude) / 4;
        assertEquals(37.73588 - quarter, view.southwest.latitude, quarter / 10);
        assertTrue(view.southwest.longitude < -122.49820);

        // A target inside the park at zoom 16 is inside the limits, so the camera keeps it
        // unchanged.
        LatLng inside = new LatLng(37.7320, -122.5040);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(inside, 16));
        RunApp.run(100);
        assertEquals(inside, camera(map).target);
        assertEquals(16, camera(map).zoom, 0);
    }

    @Test
    public void gpsFixPlacesAndMovesYouAreHere() throws Exception {
        // The controller is kept so that the activity can be paused at the end.
        ActivityController<MainActivity> app = TestApp.start("file:/nonexistent/");
        List<Marker> markers = TestApp.field(openMap(app.get()), "markers");
        // The first fix adds one marker titled "You are here".
        fix(37.7330, -122.5030);
        assertEquals(1, markers.size());
        Marker here = markers.get(0);
        assertEquals("You are here", TestApp.field(here, "title"));
        // A second fix moves that same marker instead of adding another: the count stays at one,
        // and the reference taken earlier shows the new position.
        fix(37.7340, -122.5010);
        assertEquals(1, markers.size());
        assertEquals(new LatLng(37.7340, -122.5010), here.getPosition());

        // Pausing the activity must remove every location listener it registered.
        app.pause();
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }
}
