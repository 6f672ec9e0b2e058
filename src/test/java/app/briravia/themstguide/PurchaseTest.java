/*
 * Checks the purchase screen for segment 1 against the test build's billing client and the
 * Firestore data the app writes. Each test signs a user up and opens the screen with the segment
 * number and SKU extras. When a flow should end in a purchase, it arms the billing test hook
 * first, then taps a buy button. It then idles the main looper so the posted billing callbacks and
 * the writes run. Results are read back from the user's Purchased Segments collection.
 */
package app.briravia.themstguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Purchase screen and billing. */
public class PurchaseTest extends AppTestBase {

    private PurchaseActivity openSegment1() {
        return launch(PurchaseActivity.class, new Intent(app, PurchaseActivity.class)
                .putExtra("Segment", 1).putExtra("Sku", "themstguide.segment1"));
    }

    /**
     * get returns at once; idling lets the read finish, since getResult on an unfinished task
     * throws IllegalStateException.
     */
    private QuerySnapshot purchased(String uid) {
        Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection("users/" + uid + "/Purchased Segments").get();
        idle();
        return task.getResult();
    }

    @Test
    public void buyingASegmentRecordsAndAcknowledgesThePurchase() throws Exception {
        String uid = signUp("buyer@example.com").getUid();
        PurchaseActivity activity = openSegment1();

        assertEquals("Segment 1: Clingmans Dome to Waterrock Knob", text(activity, R.id.unlockSegmentTitle2));
        assertTrue(text(activity, R.id.unlockSegmentDescriptionText).startsWith("Full guide to segment 1"));
        assertEquals("Purchase Segment 1", text(activity, R.id.purchaseSegmentBtn));
        // The preview opens in a PopupWindow, which Robolectric records as the latest popup.
        activity.findViewById(R.id.previewBtn).performClick();
        PopupWindow preview = shadowOf(app).getLatestPopupWindow();
        assertTrue(preview.isShowing());
        preview.getContentView().findViewById(R.id.dismiss).performClick();
        assertFalse(preview.isShowing());

        // The hook arms only the next flow, so it has to come before the tap that starts it.
        BillingClient.completeNextFlowWithPurchaseForTests();
        activity.findViewById(R.id.purchaseSegmentBtn).performClick();
        idle();

        DocumentSnapshot purchase = purchased(uid).iterator().next();
        assertEquals("Segment 1", purchase.getId());
        assertEquals("themstguide.segment1", purchase.getString("SKU"));
        // The stored token must equal the purchaseToken inside the stored JSON, so both fields
        // come from the same purchase.
        assertEquals(purchase.getString("Token"), new JSONObject(purchase.getString("JSON string")).getString("purchaseToken"));
        // The GPA. prefix comes from the order id the billing client generates.
        assertTrue(purchase.getString("Order ID").startsWith("GPA."));
        assertTrue(purchase.get("Purchased On") instanceof Timestamp);
        // True here shows the acknowledgement went through the billing client and was recorded.
        assertEquals(true, purchase.get("Purchased Acknowledged"));
    }

    @Test
    public void unpaidAllSegmentsAndSignedOutBranches() {
        // Unpaid, as every flow is unless a test asks otherwise: the flow ends cancelled, nothing is saved.
        String uid = signUp("looker@example.com").getUid();
        PurchaseActivity activity = openSegment1();
        activity.findViewById(R.id.purchaseSegmentBtn).performClick();
        idle();
        // A cancelled flow writes nothing, so the collection stays empty.
        assertEquals(0, purchased(uid).size());

        // Under 7 purchased segments the all-segments row shows, and buys the all-segments product.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.purchaseAllSegmentsLL).getVisibility());
        BillingClient.completeNextFlowWithPurchaseForTests();
        activity.findViewById(R.id.purchaseAllSegmentsBtn).performClick();
        idle();
        DocumentSnapshot all = purchased(uid).iterator().next();
        assertEquals("All Segments", all.getId());
        assertEquals("themstguide.allsegments", all.getString("SKU"));

        // With 7 purchased the row stays hidden.
        for (int i = 2; i <= 7; i++) {
            // These six documents plus All Segments make 7, the count at which the row is hidden.
            FirebaseFirestore.getInstance().document("users/" + uid + "/Purchased Segments/Segment " + i)
                    .set(Collections.<String, Object>singletonMap("SKU", "themstguide.segment" + i));
        }
        assertEquals(View.GONE, openSegment1().findViewById(R.id.purchaseAllSegmentsLL).getVisibility());

        // Signed out, a purchase is not saved and the user is told.
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut();
        activity = openSegment1();
        BillingClient.completeNextFlowWithPurchaseForTests();
        activity.findViewById(R.id.purchaseSegmentBtn).performClick();
        idle();
        assertTrue(ShadowToast.showedToast("User not signed in!  Could not save purchase."));
        // Still the 7 documents written above: the signed-out purchase added none.
        assertEquals(7, purchased(uid).size());
    }
}
