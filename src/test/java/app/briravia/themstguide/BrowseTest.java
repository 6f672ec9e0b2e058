/*
 * Drives the browsing screens under Robolectric. The launcher intent opens the segments list. A
 * segment button opens the segment screen, and that screen's buttons open the PDF viewer and the
 * waypoints, map, comments and purchase screens. Each test launches a screen with intent extras,
 * clicks views and checks the texts shown or the intents started. The expected strings are fixed
 * segment and waypoint data, so they change when that data does. Two private helpers lay out the
 * waypoints list and flatten each card into one string, so a single assertEquals checks name,
 * mile, card colour and text colour together.
 */
package app.briravia.themstguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The start, segments list, segment screen and waypoints list. */
public class BrowseTest extends AppTestBase {

    @Test
    public void appStartsOnTheSegmentsListWhichShowsEachNameInItalicsAndOpensItsSegment() {
        // Android starts the app from the launcher intent that the manifest declares.
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher entry names SegmentsActivity before launching with
        // that same intent, so a changed launcher activity fails here instead of the test quietly
        // driving another screen.
        assertEquals(SegmentsActivity.class.getName(), start.getComponent().getClassName());
        SegmentsActivity activity = launch(SegmentsActivity.class, start);

        // The button text is a Spanned on two lines, and the first StyleSpan found is taken to be
        // the italic one.
        Button button = activity.findViewById(R.id.segment18Btn);
        Spanned text = (Spanned) button.getText();
        assertEquals("Segment 18\nOregon Inlet to Jockey's Ridge", text.toString());
        StyleSpan italic = text.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals(Typeface.ITALIC, italic.getStyle());
        // The span's start and end must enclose exactly the route text, so a span that also
        // covered "Segment 18\n" would fail.
        assertEquals("Oregon Inlet to Jockey's Ridge", text.subSequence(text.getSpanStart(italic), text.getSpanEnd(italic)).toString());

        activity.findViewById(R.id.segment3Btn).performClick();
        // getIntExtra defaults to 0, so a missing Segment extra fails rather than matching by
        // chance.
        assertEquals(3, started(ShowSegmentActivity.class).getIntExtra("Segment", 0));
    }

    @Test
    public void segmentScreenShowsTheSegmentAndOpensItsScreens() {
        ShowSegmentActivity activity = launch(ShowSegmentActivity.class, new Intent(app, ShowSegmentActivity.class).putExtra("Segment", 1));

        // Each header line is a stored field with a fixed prefix or suffix; Segment 1 is 32.21
        // miles and Strenuous.
        assertEquals("Clingmans Dome to Waterrock Knob", text(activity, R.id.segmentTitleText));
        assertEquals("32.21 miles", text(activity, R.id.segmentMilesText));
        assertEquals("Difficulty: Strenuous", text(activity, R.id.segmentDifficultyText));
        assertEquals("Start: Clingmans Dome", text(activity, R.id.segmentStartText));
        assertEquals("End: Waterrock Knob", text(activity, R.id.segmentEndText));
        TextView description = activity.findViewById(R.id.descriptionText);
        // The description carries its link as a URLSpan, so the URL is read from the span and not
        // from the visible text.
        URLSpan link = ((Spanned) description.getText()).getSpans(0, description.length(), URLSpan.class)[0];
        assertTrue(link.getURL().startsWith("https://www.mst.example/"));

        LinearLayout images = activity.findViewById(R.id.imageLinearLayout);
        assertTrue(images.getChildCount() > 0);
        // Clicking the first thumbnail shows a PopupWindow, and that popup's own dismiss view must
        // close it.
        images.getChildAt(0).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.dismiss).performClick();
        assertFalse(popup.isShowing());

        activity.findViewById(R.id.pdfImgBtn).performClick();
        // The PDF button hands the link to any viewer through ACTION_VIEW instead of an app
        // screen, so the next started intent is inspected directly.
        Intent pdf = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertTrue(pdf.getDataString().endsWith(".pdf"));

        activity.findViewById(R.id.waypointImgBtn).performClick();
        Intent waypoints = started(WaypointsActivity.class);
        assertEquals(1, waypoints.getIntExtra("Segment", 0));
        // The miles travel as the string "32.21" here, while the waypoint screen later receives
        // the segment length as a double.
        assertEquals("32.21", waypoints.getStringExtra("Segment Miles"));

        activity.findViewById(R.id.mapImgBtn).performClick();
        assertEquals(1, started(MapActivity.class).getIntExtra("Segment", 0));

        activity.findViewById(R.id.commentImgBtn).performClick();
        // Comments are addressed by their Firestore collection path, built from the segment
        // number.
        assertEquals("segmentInfo/Segment 1/Comments", started(CommentsActivity.class).getStringExtra("Reference"));

        activity.findViewById(R.id.purchaseBtn).performClick();
        Intent purchase = started(PurchaseActivity.class);
        assertEquals(1, purchase.getIntExtra("Segment", 0));
        // The SKU is a fixed prefix plus the segment number, so Segment 1 gives
        // themstguide.segment1.
        assertEquals("themstguide.segment1", purchase.getStringExtra("Sku"));
    }

    @Test
    public void imagesLoadThroughGlideWithTheAppsModule() throws InterruptedException {
        ShowSegmentActivity activity = launch(ShowSegmentActivity.class, new Intent(app, ShowSegmentActivity.class).putExtra("Segment", 1));
        ImageView image = (ImageView) ((LinearLayout) activity.findViewById(R.id.imageLinearLayout)).getChildAt(0);
        // Loads a bundled drawable into the first thumbnail, so at least one load can finish
        // without the network.
        Glide.with(activity).load(R.drawable.poi).into(image);
        // TheMSTGlideModule turns on Glide's verbose logging: the debug line of a finished load shows.
        String failed = "Load failed for [https://images.mst.example/segment1-1.jpg]";
        // Polls up to 250 times with 20 ms sleeps, about 5 s, until both the success line and the
        // failure line for the segment's own image URL have been logged, calling idle() each round
        // so posted callbacks can run.
        for (int i = 0; i < 250 && (glideLog("Finished loading") == null || glideLog(failed) == null); i++) {
            Thread.sleep(20);
            idle();
        }
        // The drawable must finish as a BitmapDrawable and the remote URL must fail, so both loads
        // are shown to have gone through Glide's logged pipeline.
        assertTrue(glideLog("Finished loading").startsWith("Finished loading BitmapDrawable"));
        assertTrue(glideLog(failed) != null);
    }

    /**
     * Returns the first Glide-tagged message that begins with start, or null; the polling loop
     * above treats null as "not logged yet".
     */
    private static String glideLog(String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Glide")) {
            if (item.msg.startsWith(start)) {
                return item.msg;
            }
        }
        return null;
    }

    @Test
    public void segmentButtonsWaitForTheSegmentToLoad() {
        // Only create() runs, so the screen exists but the segment's data has not been shown yet,
        // which is the state the guarded buttons must handle.
        ShowSegmentActivity activity = org.robolectric.Robolectric.buildActivity(ShowSegmentActivity.class,
                new Intent(app, ShowSegmentActivity.class).putExtra("Segment", 2)).create().get();

        // Both clicks happen before idle(), so they reach the unloaded screen; three toasts are
        // counted, though only these two messages are checked by text.
        activity.findViewById(R.id.waypointImgBtn).performClick();
        activity.findViewById(R.id.purchaseBtn).performClick();
        idle();
        assertEquals(3, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("Segment Info must load before going to waypoints!"));
        assertTrue(ShadowToast.showedToast("Segment Info must load before purchasing!"));
        // A null next intent proves neither guarded button started an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void difficultyColoursUnitsAndMissingPdf() {
        // Pairs of segment number and expected ARGB difficulty colour; segments 5 and 8 expect the
        // same colour.
        int[][] colours = {{1, 0xffff0000}, {3, 0xffff7f2a}, {5, 0xffffff00}, {8, 0xffffff00}, {10, 0xff27cc00}};
        for (int[] segment : colours) {
            ShowSegmentActivity activity = launch(ShowSegmentActivity.class, new Intent(app, ShowSegmentActivity.class).putExtra("Segment", segment[0]));
            // The assertion message names the segment, so a failing pair can be identified.
            assertEquals("segment " + segment[0], segment[1], ((TextView) activity.findViewById(R.id.segmentDifficultyText)).getCurrentTextColor());
        }

        // With Kilometers chosen, the length is shown with a Km suffix instead of "miles".
        setPreference("Units", "Kilometers");
        ShowSegmentActivity activity = launch(ShowSegmentActivity.class, new Intent(app, ShowSegmentActivity.class).putExtra("Segment", 16));
        assertEquals("22.85 Km", text(activity, R.id.segmentMilesText));
        activity.findViewById(R.id.pdfImgBtn).performClick();
        // Segment 16 has no PDF link, so the button only shows a toast.
        assertEquals("PDF link does not exist :(", toast());

        // Empties segment 17's Image URLs array in Firestore first, so its next launch must render
        // zero thumbnails and still open that segment's PDF link.
        FirebaseFirestore.getInstance().document("segmentInfo/Segment 17").update("Image URLs", new ArrayList<>());
        idle();
        activity = launch(ShowSegmentActivity.class, new Intent(app, ShowSegmentActivity.class).putExtra("Segment", 17));
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.imageLinearLayout)).getChildCount());
        activity.findViewById(R.id.pdfImgBtn).performClick();
        assertEquals("https://guides.mst.example/pdf/segment17.pdf", shadowOf(app).getNextStartedActivity().getDataString());
    }

    private RecyclerView waypoints() {
        // Opens segment 1's list with the same two extras the segment screen sends.
        WaypointsActivity activity = launch(WaypointsActivity.class, new Intent(app, WaypointsActivity.class)
                .putExtra("Segment", 1).putExtra("Segment Miles", "32.21"));
        RecyclerView list = activity.findViewById(R.id.waypointsRecycler);
        // A RecyclerView creates child views only during layout, so measuring and laying it out at
        // 1000 by 5000 px lets the eight cards be bound and counted.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return list;
    }

    /** Name, mile text, card colour and text colour of each card. */
    private static List<String> cards(RecyclerView list) {
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            CardView card = (CardView) list.getChildAt(i);
            TextView name = card.findViewById(R.id.waypointNameText);
            TextView mile = card.findViewById(R.id.waypointMilesAwayText);
            // Masking with 0xffffff drops the alpha byte, so each colour prints as six hex digits,
            // such as #4f7300 for the tower card.
            cards.add(String.format("%s|%s|#%06x|#%06x", name.getText(), mile.getText(),
                    card.getCardBackgroundColor().getDefaultColor() & 0xffffff, mile.getCurrentTextColor() & 0xffffff));
        }
        return cards;
    }

    @Test
    public void waypointsListInHikingOrderWithTypeColoursAndOpensTheWaypoint() {
        RecyclerView list = waypoints();
        List<String> cards = cards(list);
        assertEquals(8, cards.size());
        // Cards run in hiking order from mile 0.00, and the card colour follows the waypoint type
        // while the mile text keeps #ffffff.
        assertEquals("Clingmans Dome Tower|0.00|#4f7300|#ffffff", cards.get(0));
        assertEquals("Clingmans Dome Parking|0.43|#0040ff|#ffffff", cards.get(1));
        assertEquals("Soco Gap|29.53|#454545|#ffffff", cards.get(7));

        // The second card opens its waypoint with its Firestore path and the segment length as a
        // double parsed from the "32.21" extra.
        list.getChildAt(1).performClick();
        Intent waypoint = started(ShowWaypointActivity.class);
        assertEquals("Clingmans Dome Parking", waypoint.getStringExtra("Waypoint Name"));
        assertEquals("segmentInfo/Segment 1/Waypoints/Clingmans Dome Parking", waypoint.getStringExtra("Path"));
        assertEquals(32.21, waypoint.getDoubleExtra("Segment Length", 0), 1e-9);
    }

    @Test
    public void waypointsListFollowsDirectionAndUnits() {
        // The reversed direction measures from the other end: Soco Gap at 29.53 becomes 32.21 −
        // 29.53 = 2.68 and comes first, and the tower ends at 32.21.
        setPreference("HikingDirection", "JRCD");
        List<String> cards = cards(waypoints());
        assertEquals("Soco Gap|2.68|#454545|#ffffff", cards.get(0));
        assertEquals("Clingmans Dome Tower|32.21|#4f7300|#ffffff", cards.get(7));

        // The direction is set back to CDJR before units change, so parking's 0.43 miles becomes
        // 0.43 × 1.609344 ≈ 0.69 km.
        setPreference("HikingDirection", "CDJR");
        setPreference("Units", "Kilometers");
        assertEquals("Clingmans Dome Parking|0.69|#0040ff|#ffffff", cards(waypoints()).get(1));
    }
}
