/*
 * Checks the waypoint screen for Mingus Mill in segment 1, opened with either the extras the
 * waypoints list passes or the ones the map passes. The list tests read the shown texts, toasts,
 * images and icons, and follow live changes to the waypoint's Firestore document. They also check
 * how hiking direction and units change the mile. The map tests place the user a given number of
 * degrees north of the waypoint, which sets the straight-line distance and whether the check-in
 * button shows. Check-in counts are read back from the waypoint document and the user's document
 * after idling the main looper.
 */
package app.briravia.themstguide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/** Waypoint screen: from the list and from the map, miles away and check-ins. */
public class WaypointTest extends AppTestBase {
    private static final String MILL = "segmentInfo/Segment 1/Waypoints/Mingus Mill";
    /**
     * The waypoint's coordinates as the map is expected to receive them; fromMap places the user
     * relative to them.
     */
    private static final double LAT = 35.5205, LON = -83.3095;

    /** Opens the waypoint with the extras the waypoints list passes (BrowseTest checks them). */
    private ShowWaypointActivity fromList(String name) {
        return launch(ShowWaypointActivity.class, listed(name));
    }

    /**
     * The segment length 32.21 is in miles; the mile and kilometer totals in the tests derive from
     * it.
     */
    private Intent listed(String name) {
        return new Intent(app, ShowWaypointActivity.class)
                .putExtra("Waypoint Name", name).putExtra("Path", "segmentInfo/Segment 1/Waypoints/" + name)
                .putExtra("Segment", 1).putExtra("Context", "WaypointsActivity").putExtra("Segment Length", 32.21);
    }

    /** Opens Mingus Mill with the extras the map passes, the user the given degrees north of it. */
    private ShowWaypointActivity fromMap(double milesAway, double north) {
        // Only latitude moves, and one degree is about 69 miles. So 0.001 is about 0.069 miles,
        // shown as 0.07, and 0.0004 is about 0.028, shown as 0.03.
        Location here = new Location("gps");
        here.setLatitude(LAT + north);
        here.setLongitude(LON);
        return launch(ShowWaypointActivity.class, new Intent(app, ShowWaypointActivity.class)
                .putExtra("Waypoint Name", "Mingus Mill").putExtra("Path", MILL).putExtra("Miles Away", milesAway)
                .putExtra("User Location", here).putExtra("Segment Length", 32.21));
    }

    private static Object field(String path, String field) {
        Task<DocumentSnapshot> read = FirebaseFirestore.getInstance().document(path).get();
        idle();
        return read.getResult().get(field);
    }

    /**
     * Firestore hands back whole numbers as Long, so the value goes through Number.
     */
    private static int number(String path, String field) {
        return ((Number) field(path, field)).intValue();
    }

    /** Taps the check-in button; returns whether it showed, and its text before and after. */
    private static String checkIn(ShowWaypointActivity activity) {
        Button button = activity.findViewById(R.id.checkInBtn);
        // A hidden button gets the prefix, giving strings such as hidden Check in > Check in.
        String before = (button.isShown() ? "" : "hidden ") + button.getText();
        button.performClick();
        idle();
        return before + " > " + button.getText();
    }

    /** The waypoint's Check-ins, then the user's Unique Check-Ins and Waypoint Check-Ins. */
    private static String counts(String me) {
        return number(MILL, "Check-ins") + " " + number(me, "Unique Check-Ins") + " " + number(me, "Waypoint Check-Ins");
    }

    private static String clicked(ShowWaypointActivity activity, int id) {
        activity.findViewById(id).performClick();
        return toast();
    }

    @Test
    public void waypointFromTheListShowsItsInfoAndOpensTheMapOnIt() {
        ShowWaypointActivity activity = fromList("Mingus Mill");

        // These are the first six texts under the root in layout order, so moving a view changes
        // this list.
        assertEquals(Arrays.asList("Mingus Mill", "Mile: 17.03", "0.15 miles off trail", "Check-ins: 8",
                "Working 1886 grist mill a short walk from the trail.\n\n", "View on map"), texts(activity.findViewById(R.id.waypointNameText).getRootView()).subList(0, 6));
        assertEquals("Mile 17.03 of 32.21", clicked(activity, R.id.waypointMileText));

        LinearLayout images = activity.findViewById(R.id.imageLinearLayout);
        assertEquals(2, images.getChildCount());
        images.getChildAt(1).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.dismiss).performClick();
        assertFalse(popup.isShowing());

        LinearLayout icons = activity.findViewById(R.id.iconLinearLayout);
        assertEquals(2, icons.getChildCount());
        int[] drawables = {R.drawable.monument, R.drawable.restrooms};
        for (int i = 0; i < 2; i++) {
            ImageView icon = (ImageView) icons.getChildAt(i);
            assertEquals(drawables[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            icon.performClick();
            assertEquals(i == 0 ? "Historic" : "Restrooms", toast());
        }

        FirebaseFirestore.getInstance().document(MILL).update("Check-ins", 11);
        idle();
        // The screen follows the document, so an update shows without reopening it.
        assertEquals("Check-ins: 11", text(activity, R.id.checkInsText));
        // A screen that is gone no longer follows the count.
        ActivityController<ShowWaypointActivity> gone = Robolectric.buildActivity(ShowWaypointActivity.class, listed("Mingus Mill")).setup();
        idle();
        gone.pause().stop().destroy();
        FirebaseFirestore.getInstance().document(MILL).update("Check-ins", 12);
        idle();
        // The count is still 11 after the update to 12, so destroying the screen stopped it from
        // following the document.
        assertEquals("Check-ins: 11", text(gone.get(), R.id.checkInsText));

        activity.findViewById(R.id.viewOnMapBtn).performClick();
        Intent map = started(MapActivity.class);
        // Focus Points holds latitude then longitude, compared within 1e-9.
        assertArrayEquals(new double[] {LAT, LON}, map.getDoubleArrayExtra("Focus Points"), 1e-9);
        assertEquals(1, map.getIntExtra("Segment", 0));
    }

    @Test
    public void mileByDirectionAndUnitsAndDistanceOffTrailAboveTheLimit() {
        setPreference("HikingDirection", "JRCD");
        ShowWaypointActivity activity = fromList("Mingus Mill");
        // Against the CDJR direction the mile is counted from the other end: 32.21 - 17.03 =
        // 15.18.
        assertEquals("Mile 15.18 of 32.21", clicked(activity, R.id.waypointMileText));

        setPreference("Units", "Kilometers");
        activity = fromList("Mingus Mill");
        // One mile is 1.609344 km, so 15.18 gives 24.43 and 32.21 gives 51.84; the JRCD direction
        // set above still holds.
        assertEquals("Km 24.43 of 51.84", clicked(activity, R.id.waypointMileText));
        // 0.15 miles times 1.609344 is 0.2414, shown as 0.24.
        assertEquals("0.24 kilometers off trail", text(activity, R.id.distanceOffTrailText));

        setPreference("HikingDirection", "CDJR");
        activity = fromList("Clingmans Dome Parking");
        assertEquals("Km 0.69 of 51.84", clicked(activity, R.id.waypointMileText));
        // The off-trail row is not shown for this waypoint.
        assertFalse(activity.findViewById(R.id.distanceOffTrailText).isShown());

        FirebaseFirestore.getInstance().document(MILL).update("Distance Off Trail", "n/a");
        idle();
        activity = fromList("Mingus Mill");
        // A non-numeric distance such as n/a hides the row rather than breaking the screen.
        assertFalse(activity.findViewById(R.id.distanceOffTrailText).isShown());
        assertEquals("Check-ins: 8", text(activity, R.id.checkInsText));
    }

    @Test
    public void milesAwayFromTheMapBySignDirectionAndPlace() {
        // A positive Miles Away reads as ahead when hiking CDJR and behind for JRCD, and a
        // negative sign flips both; the value prints with two decimals.
        String[][] cases = {{"CDJR", "2.5", "2.50 Miles ahead"}, {"CDJR", "-1.25", "1.25 Miles behind"},
                {"JRCD", "2.5", "2.50 Miles behind"}, {"JRCD", "-1.25", "1.25 Miles ahead"}};
        for (String[] c : cases) {
            setPreference("HikingDirection", c[0]);
            // The user sits a degree north, but with a nonzero Miles Away the text comes from the
            // extra.
            assertEquals(c[2], text(fromMap(Double.parseDouble(c[1]), 1), R.id.waypointMilesAwayText));
        }
        // 0: the straight line from the user; the check-in button shows within 0.06.
        ShowWaypointActivity activity = fromMap(0, 0.001);
        assertEquals("0.07 Miles from You", text(activity, R.id.waypointMilesAwayText));
        // At 0.07 miles the button is hidden, and tapping it changes nothing.
        assertEquals("hidden Check in > Check in", checkIn(activity));
        // 0.0001 degrees is about 0.007 miles, close enough for You are here!
        assertEquals("You are here!", text(fromMap(0, 0.0001), R.id.waypointMilesAwayText));
    }

    @Test
    public void checkInFirstThenSameDayThenALaterDay() {
        FirebaseUser user = signUp("hiker@example.com");
        // Only the constructor runs and the object is not kept; idling follows so any work it
        // posted completes.
        new FirebaseUserManager(user);
        idle();
        String me = "users/" + user.getUid();

        // 0.0004 degrees is about 0.03 miles, inside 0.06, so the button shows.
        ShowWaypointActivity activity = fromMap(0, 0.0004);
        assertEquals("0.03 Miles from You", text(activity, R.id.waypointMilesAwayText));
        assertEquals("Check in > Checked in \u2714", checkIn(activity));
        assertEquals("Check-in saved!", toast());
        assertEquals("Check-ins: 9", text(activity, R.id.checkInsText));
        // 8 check-ins before plus this one gives 9, and the user has 1 unique waypoint and 1
        // waypoint check-in.
        assertEquals("9 1 1", counts(me));
        assertEquals("Mingus Mill", field(me + "/Check-in History/Mingus Mill", "Waypoint Name"));

        // Reopened the same day, the button already reads Checked in, and the counts stay 9 1 1.
        assertEquals("Checked in \u2714 > Checked in \u2714", checkIn(fromMap(0, 0)));
        assertEquals("9 1 1", counts(me));

        // 86400000 ms is one day, so the history entry is moved three days back.
        FirebaseFirestore.getInstance().document(me + "/Check-in History/Mingus Mill").set(Collections.singletonMap(
                "Time", (Object) new Timestamp(new Date(System.currentTimeMillis() - 3 * 86400000L))));
        idle();
        assertEquals("Check in > Checked in \u2714", checkIn(fromMap(0, 0)));
        // A later day counts again: the waypoint goes from 9 to 10 and Waypoint Check-Ins from 1
        // to 2, while Unique Check-Ins stays 1 for the same waypoint.
        assertEquals("10 1 2", counts(me));
    }
}
