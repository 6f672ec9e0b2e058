/*
 * Exercises the comment screens for segment 1 and for its Clingmans Dome Tower waypoint as a
 * signed-in user, checking both the list shown and the Firestore documents written. signIn runs
 * before each test and keeps the uid that marks the user's own comments. texts lays out the list
 * and flattens its cards. add and post drive the dialog tagged "Comment", press long-presses a
 * card and fires a popup item, and confirm accepts the dialog tagged "Confirm". docs, doc and
 * fields read collections back through the Firestore API, so each UI action is checked against
 * what was stored.
 */
package app.briravia.themstguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Comments on a segment and on a waypoint, by a signed-in user "hiker" with a users document. */
public class CommentsTest extends AppTestBase {
    /**
     * Segment 1's comments collection; it is also the Reference extra that CommentsActivity
     * receives.
     */
    private static final String SEGMENT = "segmentInfo/Segment 1/Comments";
    /**
     * The tower waypoint document; its comments live in the Comments subcollection below it.
     */
    private static final String TOWER = "segmentInfo/Segment 1/Waypoints/Clingmans Dome Tower";
    private String uid;

    @Before
    public void signIn() {
        FirebaseUser user = signUp("hiker@example.com");
        // Builds the app's user manager for the new account and lets queued work run before the
        // uid is kept for matching the UID field of saved comments.
        new FirebaseUserManager(user);
        idle();
        uid = user.getUid();
    }

    /** The waypoint screen as the waypoints list opens it. */
    private ShowWaypointActivity tower() {
        // Uses the same extras the waypoints list sends, including Context "WaypointsActivity" and
        // the 32.21 length as a double.
        return launch(ShowWaypointActivity.class, new Intent(app, ShowWaypointActivity.class)
                .putExtra("Waypoint Name", "Clingmans Dome Tower").putExtra("Path", TOWER).putExtra("Segment", 1)
                .putExtra("Context", "WaypointsActivity").putExtra("Segment Length", 32.21));
    }

    /** Date, text and user of each card. */
    private static List<String> texts(AppCompatActivity activity) {
        // Lays the list out so its card views exist; each card becomes date, text and author
        // joined by "|".
        RecyclerView list = activity.findViewById(R.id.commentsRecycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) cards.add(String.join("|", texts(list.getChildAt(i))));
        return cards;
    }

    private static void add(AppCompatActivity activity, String comment) {
        activity.findViewById(R.id.addCommentFab).performClick();
        // An empty prefilled text shows that the add button opens a blank dialog, not one set up
        // for editing.
        assertEquals("", post(activity, comment));
    }

    /** Types into the open comment dialog and posts; returns the text it offered. */
    private static String post(AppCompatActivity activity, String comment) {
        idle();
        // requireView fails the test if the dialog tagged "Comment" is not showing.
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("Comment").requireView();
        EditText input = dialog.findViewById(R.id.commentInput);
        // Reads the prefilled text before replacing it, so the edit path can check that it offered
        // the old comment.
        String offered = input.getText().toString();
        input.setText(comment);
        dialog.findViewById(R.id.postText).performClick();
        idle();
        return offered;
    }

    /** Long-presses the author's card and picks the item; returns the items the menu showed. */
    private static String press(AppCompatActivity activity, String author, int item) {
        List<String> cards = texts(activity);
        for (int i = 0; i < cards.size(); i++) {
            // Matches the "-author" suffix and long-presses every matching card, so the latest
            // popup belongs to the last match.
            if (cards.get(i).endsWith("-" + author)) ((RecyclerView) activity.findViewById(R.id.commentsRecycler)).getChildAt(i).performLongClick();
        }
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        String shown = "";
        // Joins only the visible item titles, so the author's menu reads "EditDelete" and anyone
        // else's reads "Report".
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) shown += menu.getItem(i).getTitle();
        // Calls the popup's listener directly with the chosen item instead of clicking a displayed
        // menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(item));
        idle();
        return shown;
    }

    /** Confirms the open ConfirmDialog; returns its question. */
    private static String confirm(AppCompatActivity activity) {
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("Confirm").requireView();
        dialog.findViewById(R.id.confirmText).performClick();
        idle();
        return ((TextView) dialog.findViewById(R.id.headerText)).getText().toString();
    }

    /** The documents of the collection whose field has the value, read through the app's API. */
    private static List<DocumentSnapshot> docs(String collection, String field, Object value) {
        // Reads the whole collection and filters locally; a document without the field yields
        // null, which never equals value.
        Task<QuerySnapshot> read = FirebaseFirestore.getInstance().collection(collection).get();
        idle();
        List<DocumentSnapshot> found = new ArrayList<>();
        for (QueryDocumentSnapshot d : read.getResult()) if (value.equals(d.get(field))) found.add(d);
        return found;
    }

    private static String fields(DocumentSnapshot doc, String... names) {
        // String.valueOf turns an absent field into "null", so an absent field is asserted as the
        // text null.
        return Arrays.stream(names).map(name -> String.valueOf(doc.get(name))).collect(Collectors.joining("|"));
    }

    private static DocumentSnapshot doc(String collection, String field, Object value) {
        List<DocumentSnapshot> found = docs(collection, field, value);
        // Exactly one match is required, so a duplicate write or a leftover document fails the
        // test.
        assertEquals(1, found.size());
        return found.get(0);
    }

    @Test
    public void segmentCommentsOldestFirstAndTheirWaypointsAndMapButtons() {
        // Goes through the segment screen's comment button, so the Reference extra checked below
        // is the one the app built.
        launch(ShowSegmentActivity.class, new Intent(app, ShowSegmentActivity.class).putExtra("Segment", 1))
                .findViewById(R.id.commentImgBtn).performClick();
        CommentsActivity activity = follow(CommentsActivity.class);
        assertEquals(Arrays.asList(
                "Mar 14, 2026|Deep Creek crossings were knee deep after the rain. Bring sandals.|-FernWalker",
                "May 2, 2026|Blowdowns cleared on Sunkota Ridge this week.|-MarcusOnTheMST",
                "Sep 20, 2026|Clingmans Dome Road opened again, parking was full by 10am.|-JoBlueRidge"), texts(activity));

        activity.findViewById(R.id.waypointImgBtn).performClick();
        Intent waypoints = started(WaypointsActivity.class);
        assertEquals(1, waypoints.getIntExtra("Segment", 0));
        assertEquals("32.21", waypoints.getStringExtra("Segment Miles"));
        activity.findViewById(R.id.mapImgBtn).performClick();
        assertEquals(1, started(MapActivity.class).getIntExtra("Segment", 0));
    }

    /** Waypoint screen (newest first), then segment screen: add, then the menu on one's own and another's comment. */
    @Test
    public void addThenAuthorMayEditAndDeleteOthersMayOnlyReport() {
        // Runs one flow on the waypoint comments, then on the segment comments; the users document
        // carries over between the two passes.
        for (String collection : new String[] {TOWER + "/Comments", SEGMENT}) {
            boolean segment = collection.equals(SEGMENT);
            AppCompatActivity activity = segment ? launch(CommentsActivity.class,
                    new Intent(app, CommentsActivity.class).putExtra("Reference", SEGMENT).putExtra("Segment", 1)) : tower();
            add(activity, " First try. ");
            // Input is trimmed. The comment lands first in the newest-first waypoint list, and at
            // index 3 after the three older segment comments.
            assertTrue(texts(activity).get(segment ? 3 : 0).endsWith("|First try.|-hiker"));
            assertEquals("Comment saved.", toast());
            DocumentSnapshot saved = doc(collection, "UID", uid);
            // A new comment stores no Type field, while its commentsReview entry is typed New and
            // refers to the collection path.
            assertEquals("First try.|hiker|null", fields(saved, "Comment", "User", "Type"));
            assertTrue(saved.get("Time") instanceof Timestamp);
            assertEquals("New|First try.|hiker", fields(doc("commentsReview", "Reference", collection), "Type", "Comment", "User"));
            // The Comments count rises once per add, and the delete ending the first pass does not
            // lower it, so it reads 1 and then 2.
            assertEquals(segment ? 2 : 1, doc("users", "Display Name", "hiker").getDouble("Comments"), 0);
            String mine = saved.getReference().getPath();

            assertEquals("EditDelete", press(activity, "hiker", R.id.editComment));
            assertEquals("First try.", post(activity, "Second try."));
            DocumentSnapshot edited = doc(collection, "UID", uid);
            assertEquals("Second try.", edited.getString("Comment"));
            assertTrue(edited.get("Last Updated") instanceof Timestamp);
            // An edit stamps Last Updated and files an Update entry keyed by the comment's own
            // document path, not the collection path.
            assertEquals("Update|Second try.", fields(doc("commentsReview", "Reference", mine), "Type", "Comment"));

            // Another user's comment offers only Report, and confirming it stores the reporter's
            // uid.
            assertEquals("Report", press(activity, "FernWalker", R.id.reportComment));
            assertEquals("Are you sure you want to report this comment?", confirm(activity));
            assertEquals("Comment Reported!", toast());
            String fern = doc(collection, "User", "FernWalker").getReference().getPath();
            assertEquals("Report|" + uid, fields(doc("commentsReview", "Reference", fern), "Type", "Reported By"));

            // Delete asks for confirmation, then removes the user's document from Firestore and
            // the card from the list.
            assertEquals("EditDelete", press(activity, "hiker", R.id.deleteComment));
            assertEquals("Are you sure you want to delete this comment?  This action cannot be undone.", confirm(activity));
            assertTrue(docs(collection, "UID", uid).isEmpty());
            assertFalse(texts(activity).toString().contains("-hiker"));
        }
    }

    /** Signed out, on both comment screens: a long-press or the add button only says so. */
    @Test
    public void signedOutUserIsToldInsteadOfCommenting() {
        FirebaseAuth.getInstance().signOut();
        for (AppCompatActivity activity : new AppCompatActivity[] {tower(), launch(CommentsActivity.class,
                new Intent(app, CommentsActivity.class).putExtra("Reference", SEGMENT).putExtra("Segment", 1))}) {
            // Lays out the list and remembers the latest popup, so an unchanged popup afterwards
            // shows that the long-press opened no menu.
            texts(activity);
            PopupMenu shown = ShadowPopupMenu.getLatestPopupMenu();
            // Clears toasts from launching, so the count covers only the two actions below.
            ShadowToast.reset();
            ((RecyclerView) activity.findViewById(R.id.commentsRecycler)).getChildAt(0).performLongClick();
            activity.findViewById(R.id.addCommentFab).performClick();
            idle();
            assertEquals(shown, ShadowPopupMenu.getLatestPopupMenu());
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("Comment"));
            // Exactly one toast for each refused action: the long-press and the add button.
            assertEquals(2, ShadowToast.shownToastCount());
            assertTrue(ShadowToast.showedToast("User not signed in!"));
        }
    }
}
