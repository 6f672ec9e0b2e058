/*
 * Tests the map screen under Robolectric. Each test grants or withholds the two location
 * permissions and feeds device locations through the shadow LocationManager. It then reads back
 * the map's KML layers, camera, map type and markers, and clicks info windows to check the intent
 * sent to ShowWaypointActivity. The fixes counter gives each simulated location a later time, and
 * shown waits for text the app posts from another thread. Many assertions check derived numbers,
 * such as a mile on the trail, its kilometre form, or the signed distance to a waypoint. Units,
 * map type and coordinate display come from preferences set before a screen opens.
 */
package app.briravia.themstguide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The map: permissions, trail layers, camera, markers, tracking and offline use. */
public class MapTest extends AppTestBase {
    /**
     * Both permissions are requested together and granted together in these tests.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Same values as PackageManager's granted and denied results, used to build permission
     * callbacks by hand.
     */
    private static final int GRANTED = 0, DENIED = -1;
    /**
     * Counts simulated locations within the current test, so each one gets a later timestamp.
     */
    private int fixes;

    private MapActivity open(Intent intent) {
        return launch(MapActivity.class, intent);
    }

    private MapActivity open(int segment) {
        return open(new Intent(app, MapActivity.class).putExtra("Segment", segment));
    }

    private static GoogleMap map(MapActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static Marker marker(GoogleMap map, String title) {
        // findFirst().get() throws when no marker has that title, which fails the test.
        return map.getMarkers().stream().filter(m -> m.getTitle().equals(title)).findFirst().get();
    }

    private static void assertCamera(GoogleMap map, double lat, double lng, float zoom) {
        assertEquals(new LatLng(lat, lng), map.getCameraTarget());
        // Zoom must match exactly, with a delta of 0.
        assertEquals(zoom, map.getCameraZoom(), 0);
    }

    /** A GPS fix from the device, 10 s after the one before. */
    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        fixes++;
        // Wall-clock time and elapsed nanos both move 10 s per location (10_000_000_000 ns), so
        // each reading is newer than the one before.
        location.setTime(1_780_000_000_000L + fixes * 10_000L);
        location.setElapsedRealtimeNanos(fixes * 10_000_000_000L);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
    }

    /** The text once the app's worker thread has posted it (waits up to 5 s for the expected one). */
    private static String shown(MapActivity activity, int id, String expected) throws InterruptedException {
        // Polls up to 500 times at 10 ms, calling idle() each time, then returns the current text
        // so a mismatch reports the real value.
        for (int i = 0; i < 500 && !expected.equals(text(activity, id)); i++) {
            Thread.sleep(10);
            idle();
        }
        return text(activity, id);
    }

    private static void track(MapActivity activity) {
        activity.findViewById(R.id.trackingImage).performClick();
        idle();
    }

    @Test
    public void mapDrawsSegmentWaypointsOpensThemAndTracksTheUser() throws Exception {
        // Grants permission and sets a device location before opening, so the screen starts with a
        // known position at mile 3.22.
        shadowOf(app).grantPermissions(LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ShowCoordinates", true).commit();
        fix(35.5855, -83.4615); // Fork Ridge Trailhead, mile 3.22
        MapActivity activity = open(1);
        GoogleMap map = map(activity);

        // Segment 1 draws three KML layers, opens on its fixed view at zoom 10 and places eight
        // markers.
        assertEquals(3, map.getKmlLayers().size());
        assertCamera(map, 35.523, -83.3194, 10);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertTrue(map.isMyLocationEnabled());
        assertEquals(8, map.getMarkers().size());
        Marker parking = marker(map, "Clingmans Dome Parking");
        // Snippets carry the waypoint's mile, and icons follow the waypoint type.
        assertEquals("Mile: 0.43", parking.getSnippet());
        assertEquals(R.drawable.parking, parking.getIcon().getResourceId());
        assertEquals(R.drawable.monument, marker(map, "Mingus Mill").getIcon().getResourceId());

        map.clickInfoWindow(parking);
        idle();
        Intent waypoint = started(ShowWaypointActivity.class);
        assertEquals("Clingmans Dome Parking", waypoint.getStringExtra("Waypoint Name"));
        assertEquals("segmentInfo/Segment 1/Waypoints/Clingmans Dome Parking", waypoint.getStringExtra("Path"));
        // Miles Away is signed: parking at mile 0.43 minus the user at 3.22 gives −2.79.
        assertEquals(0.43 - 3.22, waypoint.getDoubleExtra("Miles Away", 0), 1e-9);
        assertEquals(-83.4615, ((Location) waypoint.getParcelableExtra("User Location")).getLongitude(), 0);
        assertEquals(32.21, waypoint.getDoubleExtra("Segment Length", 0), 0.005);

        // Turning tracking on centres the camera on the last location at zoom 15, and each later
        // location moves it again.
        track(activity);
        assertCamera(map, 35.5855, -83.4615, 15);
        fix(35.4946, -83.163); // Soco Gap
        assertEquals("Mile 29.53", shown(activity, R.id.userMileText, "Mile 29.53"));
        // ShowCoordinates, set above, shows the coordinate line, with the hemisphere written as N
        // or W instead of a sign.
        assertEquals("35.4946 N, 83.163 W", shown(activity, R.id.userCoordinatesText, "35.4946 N, 83.163 W"));
        assertTrue(activity.findViewById(R.id.userCoordinatesText).isShown());
        assertCamera(map, 35.4946, -83.163, 15);

        // A second click turns tracking off. Both texts switch to tracking_off and keep their last
        // values, and later locations leave the camera alone.
        track(activity);
        int grey = ContextCompat.getColor(app, R.color.tracking_off);
        assertEquals(grey, ((TextView) activity.findViewById(R.id.userMileText)).getCurrentTextColor());
        assertEquals(grey, ((TextView) activity.findViewById(R.id.userCoordinatesText)).getCurrentTextColor());
        assertEquals("Mile 29.53", text(activity, R.id.userMileText));
        fix(35.5725, -83.4375);
        assertCamera(map, 35.4946, -83.163, 15);
    }

    @Test
    public void mileOnTrailDistanceOffTrailAndLengthInMilesAndKilometres() throws Exception {
        shadowOf(app).grantPermissions(LOCATION);
        MapActivity miles = open(1);
        track(miles);
        // A position off the trail reports the nearest vertex's mile and the gap, instead of a
        // mile number.
        fix(35.5205, -83.3095); // Mingus Mill, 0.15 mi off the vertex at mile 17.03
        String off = "Closest Trail Point: 17.03\nDistance off Trail: 0.15 Miles";
        assertEquals(off, shown(miles, R.id.userMileText, off));
        fix(35.56283, -83.49848); // first vertex
        assertEquals("Mile 0.00", shown(miles, R.id.userMileText, "Mile 0.00"));
        fix(35.4606, -83.1404); // last vertex
        assertEquals("Mile 32.21", shown(miles, R.id.userMileText, "Mile 32.21"));
        // ShowCoordinates is not set in this test, so the coordinate line stays hidden.
        assertFalse(miles.findViewById(R.id.userCoordinatesText).isShown());
        track(miles);

        setPreference("Units", "Kilometers");
        MapActivity km = open(1);
        GoogleMap map = map(km);
        // 0.43 mi × 1.609344 ≈ 0.69 km.
        assertEquals("Km: 0.69", marker(map, "Clingmans Dome Parking").getSnippet());
        track(km);
        fix(35.4946, -83.163); // Soco Gap, mile 29.53
        // The label keeps the word Mile while the number is in km: 29.53 × 1.609344 ≈ 47.52.
        assertEquals("Mile 47.52", shown(km, R.id.userMileText, "Mile 47.52"));
        map.clickInfoWindow(marker(map, "Soco Gap"));
        idle();
        Intent waypoint = started(ShowWaypointActivity.class);
        // The segment length of 32.21 mi becomes about 51.84 km.
        assertEquals(51.84, waypoint.getDoubleExtra("Segment Length", 0), 0.005);
        // Zero because the user stands at Soco Gap, and both terms of the subtraction are in the
        // same unit.
        assertEquals(0, waypoint.getDoubleExtra("Miles Away", 1), 0.01); // both in km
        track(km);

        // Segment 2's trail lies in two sibling folders, both measured; a comma-decimal locale.
        Locale locale = Locale.getDefault();
        // German formatting uses decimal commas, yet the expected text keeps a dot; the finally
        // block restores the default locale for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            MapActivity two = open(2);
            track(two);
            fix(35.404, -82.7535); // last vertex
            // Kilometres are still selected: 29.05 mi × 1.609344 ≈ 46.75 km, measured across both
            // folders.
            assertEquals("Mile 46.75", shown(two, R.id.userMileText, "Mile 46.75")); // 29.05 mi
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** The master trail measures no miles, so its waypoints open measured in a straight line. */
    @Test
    public void masterTrailWaypointOpensAndMarkersStopWithTheScreen() {
        shadowOf(app).grantPermissions(LOCATION);
        fix(35.5855, -83.4615);
        Map<String, Object> gap = new HashMap<>();
        gap.put("Name", "Soco Gap");
        gap.put("Mile Number", 141.2);
        gap.put("Coordinates", new GeoPoint(35.4946, -83.163));
        DocumentReference doc = FirebaseFirestore.getInstance().document("segmentInfo/Segment 0/Waypoints/Soco Gap");
        // Stores a waypoint in the master trail's collection before opening the screen with no
        // Segment extra.
        doc.set(gap);
        // The field is static, so it would otherwise keep a value that an earlier screen in this
        // process set.
        MapActivity.userMileOnTrail = "?"; // as after a fresh start
        ActivityController<MapActivity> screen = Robolectric.buildActivity(MapActivity.class, new Intent(app, MapActivity.class)).setup();
        idle();
        GoogleMap map = map(screen.get());
        map.clickInfoWindow(marker(map, "Soco Gap"));
        idle();
        Intent waypoint = started(ShowWaypointActivity.class);
        assertEquals("segmentInfo/Segment 0/Waypoints/Soco Gap", waypoint.getStringExtra("Path"));
        // The opened waypoint's Miles Away is exactly 0.
        assertEquals(0, waypoint.getDoubleExtra("Miles Away", 1), 0);

        // Once the screen is destroyed, a change to the waypoint document leaves the marker count
        // at one.
        screen.pause().stop().destroy();
        doc.update("Mile", "141.2");
        idle();
        assertEquals(1, map.getMarkers().size());
    }

    @Test
    public void cameraGoesToFocusPointThenSegmentViewElseDefaultAndMapTypeFollowsSettings() {
        shadowOf(app).grantPermissions(LOCATION);
        setPreference("MapType", "satellite");
        // Focus Points holds a latitude and longitude; when present, the camera opens there at
        // zoom 15 instead of on the segment view.
        MapActivity focused = open(new Intent(app, MapActivity.class).putExtra("Segment", 2)
                .putExtra("Focus Points", new double[] {35.3, -82.9}));
        GoogleMap map = map(focused);
        assertCamera(map, 35.3, -82.9, 15);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        // The NC button returns to segment 2's own view at zoom 10.
        focused.findViewById(R.id.ncImage).performClick();
        idle();
        assertCamera(map, 35.3828, -82.947, 10);

        setPreference("MapType", "topographic");
        MapActivity master = open(0);
        map = map(master);
        // Segment 0 opens on the wide view at zoom 5 with one KML layer and no markers, and hides
        // the mile text.
        assertCamera(map, 35.41638889, -79.48027778, 5);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());
        assertEquals(1, map.getKmlLayers().size());
        assertTrue(map.getMarkers().isEmpty());
        assertEquals(View.INVISIBLE, master.findViewById(R.id.userMileText).getVisibility());

        setPreference("MapType", "default");
        // An unknown segment falls back to that wide view and draws no trail.
        map = map(open(19)); // no such segment
        assertCamera(map, 35.41638889, -79.48027778, 5);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertTrue(map.getKmlLayers().isEmpty());
    }

    @Test
    public void mapWaitsForBothPermissionsAndDrawsSavedFilesOffline() {
        MapActivity activity = open(1);
        // Opening without permissions requests both with the screen's own request code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(LOCATION, request.requestedPermissions);
        assertEquals(MapActivity.PERMISSION_REQUEST_CODE, request.requestCode);
        GoogleMap map = map(activity);
        // A partial grant and an empty result array, which Android delivers when the request is
        // interrupted, both leave the map blank.
        activity.onRequestPermissionsResult(request.requestCode, LOCATION, new int[] {GRANTED, DENIED});
        activity.onRequestPermissionsResult(request.requestCode, LOCATION, new int[0]);
        idle();
        assertNull(map.getCameraTarget());
        assertTrue(map.getMarkers().isEmpty());

        // The map fills only once both permissions are really granted and the callback arrives
        // again.
        shadowOf(app).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, LOCATION, new int[] {GRANTED, GRANTED});
        idle();
        assertEquals(3, map.getKmlLayers().size());
        assertEquals(8, map.getMarkers().size());
        assertTrue(map.isMyLocationEnabled());
        // The device knows no location yet.
        track(activity);
        // With no device location known, both tracking and opening a waypoint end in a toast.
        assertEquals("Could not get your current location!", toast());
        map.clickInfoWindow(marker(map, "Soco Gap"));
        idle();
        assertEquals("Waypoint Error: Could not open.", toast());

        // Clearing the active network makes the next screen announce offline mode and still draw
        // three layers from saved files.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MapActivity offline = open(1);
        assertEquals("No internet connection, trying to load saved files.", toast());
        assertEquals(3, map(offline).getKmlLayers().size());
    }
}
