/*
 * Sells either one guide segment or all segments through Google Play in-app billing and records
 * each completed purchase in Firestore under the signed-in user. onCreate reads the segment number
 * and SKU from the launching intent, starts the billing connection, and fires two independent
 * Firestore reads: one counts the user's saved purchases to decide whether the buy-all row is
 * shown, the other fills the title, description and image preview from the product document.
 * Either purchase button queries SKU details, initProductAdapter launches the Play dialog, and the
 * result returns through onPurchasesUpdated to handlePurchase. handlePurchase writes the purchase
 * document, then acknowledges the purchase, and the acknowledgement callback flags that same
 * document.
 */
package app.briravia.themstguide;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the billing client's purchase listener, so the result of a purchase started
 * from either button arrives in onPurchasesUpdated.
 */
public class PurchaseActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * Built in startBillingClient during onCreate; both buttons check isReady before using it, so
     * taps made before the connection finishes only log.
     */
    private BillingClient billingClient;
    final String TAG = "PurchaseActivity";
    private FirebaseAuth mAuth;
    private TextView titleTextView;
    private TextView descriptionTextView;
    private TextView priceTextView;
    Button purchaseSegment;
    Button purchaseAllSegments;
    Button previewButton;
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Segment number from the "Segment" extra, 0 when absent; used for the button label and to
     * name the Firestore document of a single-segment purchase.
     */
    private int segmentNumber;
    /**
     * Play SKU for this segment from the "Sku" extra; it is also the ID of the managedProducts
     * document read by loadProductInfo.
     */
    private String segmentSku;
    /**
     * Row holding the buy-all button; setVisibility only ever makes it visible, so its starting
     * visibility comes from the layout.
     */
    LinearLayout purchaseAllSegmentsLL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        Intent intent = getIntent();
        segmentNumber = intent.getIntExtra("Segment", 0);
        segmentSku = intent.getStringExtra("Sku");

        mAuth = FirebaseAuth.getInstance();

        // The connection is asynchronous; the click listeners below check isReady instead of
        // waiting for setup to finish.
        startBillingClient();

        purchaseAllSegmentsLL = findViewById(R.id.purchaseAllSegmentsLL);
        // Needs mAuth, set above, and purchaseAllSegmentsLL, found on the previous line, because
        // the query callback uses both.
        countPurchasedSegments();

        titleTextView = findViewById(R.id.unlockSegmentTitle2);
        descriptionTextView = findViewById(R.id.unlockSegmentDescriptionText);
        priceTextView = findViewById(R.id.segmentPriceText);
        // The text views must be bound before this call because the Firestore callback writes into
        // them.
        loadProductInfo();

        purchaseSegment = findViewById(R.id.purchaseSegmentBtn);
        purchaseSegment.setText("Purchase Segment " + segmentNumber);
        purchaseSegment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onCreate: Btn OCL: button clicked");
                if (billingClient.isReady()) {
                    Log.d(TAG, "onCreate: onClick: billing client is ready");

                    // Queries details for this activity's segment SKU only; an OK response goes to
                    // initProductAdapter, which opens the purchase dialog.
                    SkuDetailsParams params = SkuDetailsParams.newBuilder()
                            .setSkusList(Arrays.asList(segmentSku))
                            .setType(BillingClient.SkuType.INAPP)
                            .build();
                    billingClient.querySkuDetailsAsync(params,
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(
                                        BillingResult billingResult,
                                        List<SkuDetails> skuDetailsList) {
                                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                                        initProductAdapter(skuDetailsList);
                                    }
                                    else {
                                        Log.d(TAG, "onCreate: Btn OCL: billing reponse code NOT OK.  Debug message: " + billingResult.getDebugMessage());
                                    }
                                }
                            }
                    );
                }
                else {
                    Log.d(TAG, "onCreate: Btn OCL: billing client is NOT ready");
                }

            }
        });

        purchaseAllSegments = findViewById(R.id.purchaseAllSegmentsBtn);
        purchaseAllSegments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onCreate: Btn OCL: purchaseAllSegments button clicked");
                if (billingClient.isReady()) {
                    Log.d(TAG, "onCreate: onClick: billing client is ready");

                    // Same flow as the single-segment button but for the fixed all-segments SKU;
                    // initProductAdapter finds no entry equal to segmentSku in this list, unless
                    // segmentSku is that same SKU, and so buys the first returned item.
                    SkuDetailsParams params = SkuDetailsParams.newBuilder()
                            .setSkusList(Arrays.asList("themstguide.allsegments"))
                            .setType(BillingClient.SkuType.INAPP)
                            .build();
                    billingClient.querySkuDetailsAsync(params,
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(
                                        BillingResult billingResult,
                                        List<SkuDetails> skuDetailsList) {
                                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                                        initProductAdapter(skuDetailsList);
                                    }
                                    else {
                                        Log.d(TAG, "onCreate: Btn OCL: billing reponse code NOT OK.  Debug message: " + billingResult.getDebugMessage());
                                    }
                                }
                            }
                    );
                }
                else {
                    Log.d(TAG, "onCreate: Btn OCL: billing client is NOT ready");
                }

            }
        });


    }

    /**
     * Reads managedProducts/{segmentSku} once and fills the title, the description (parsed as
     * HTML) and the preview button; a failed read or missing document only logs, leaving the
     * layout's text in place and the preview button without a click handler.
     */
    private void loadProductInfo() {

        db.collection("managedProducts").document(segmentSku)
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if (document.exists()) {
                                Log.d(TAG, "loadProductInfo: got product document");
                                // A null field caught here does not stop the preview setup below
                                // from running.
                                try {
                                    titleTextView.setText(document.getString("Title"));
                                    descriptionTextView.setText(Html.fromHtml(document.getString("Description")));
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // Read once now and captured as final for the click listener,
                                    // so a click uses the value from this read.
                                    final String imageUrl = document.getString("Preview URL");
                                    previewButton = findViewById(R.id.previewBtn);
                                    previewButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The popup view is inflated with no parent, so its
                                            // size comes from the WRAP_CONTENT values passed to
                                            // the PopupWindow below.
                                            LayoutInflater layoutInflater = (LayoutInflater)getBaseContext()
                                                    .getSystemService(LAYOUT_INFLATER_SERVICE);
                                            View popupView = layoutInflater.inflate(R.layout.image_popup, null);
                                            ImageView previewImage = popupView.findViewById(R.id.previewImage);
                                            // A null or malformed URL shows a toast, but the popup
                                            // still opens, just without the image; Glide fills the
                                            // image view asynchronously.
                                            try {
                                                Glide.with(getApplicationContext())
                                                        .load(new URL(imageUrl))
                                                        .into(previewImage);
                                            } catch (NullPointerException e) {
                                                e.printStackTrace();
                                                Toast.makeText(PurchaseActivity.this, "Sorry, preview could not be loaded.", Toast.LENGTH_SHORT).show();
                                            } catch (MalformedURLException e) {
                                                e.printStackTrace();
                                                Toast.makeText(PurchaseActivity.this, "Sorry, preview could not be loaded.", Toast.LENGTH_SHORT).show();
                                            }
                                            final PopupWindow popupWindow = new PopupWindow(popupView,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                                            Button btnDismiss = popupView.findViewById(R.id.dismiss);
                                            btnDismiss.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    popupWindow.dismiss();
                                                }
                                            });
                                            // Anchored to the window's decor view and centered
                                            // with zero offset.
                                            popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                                        }
                                    });

                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                Log.d(TAG, "No such document");}
                        } else {
                            Log.d(TAG, "get failed with ", task.getException());}
                    }
                });

    }

    /**
     * Counts the documents in users/{uid}/Purchased Segments and passes the number to
     * setVisibility. If no user is signed in, getUid throws, the catch logs, and the row keeps its
     * layout visibility.
     */
    private void countPurchasedSegments() {
        // One-element array so the anonymous listeners can write the count; the failure listener
        // passes its initial 0, which makes the row visible.
        final int[] count = new int[1];
        try {
            FirebaseUser currentUser = mAuth.getCurrentUser();
            db.collection("users")
                    .document(currentUser.getUid())
                    .collection("Purchased Segments")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            // Each saved purchase, one segment or All Segments, is one document,
                            // so three bought segments give a count of 3.
                            count[0] = task.getResult().size();
                            Log.d(TAG, "countPurchasedSegments: count: " + count[0]);
                            setVisibility(count[0]);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d(TAG, "countPurchasedSegments: OFL: failed to get collection");
                            setVisibility(count[0]);
                        }
                    });

        } catch (NullPointerException e) {
            Log.d(TAG, "countPurchasedSegments: error");
        }
    }

    /**
     * Shows the buy-all row when fewer than 7 purchase documents exist, so a count of 3 shows it;
     * at 7 or more nothing changes and the row keeps whatever visibility the layout gave it.
     */
    private void setVisibility(int count) {

        if (count < 7) {
            purchaseAllSegmentsLL.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the client with this activity as its purchase listener and pending purchases
     * enabled, then opens the connection; the setup and disconnect callbacks only build toasts.
     */
    private void startBillingClient() {
        Log.d(TAG, "startBillingClient: called");
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "startBillingClient: onBSF: billing setup finished");
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Toast.makeText(PurchaseActivity.this, "Billing connection success! Response code: " + billingResult.getResponseCode(), Toast.LENGTH_SHORT);
                }
                else {
                    Toast.makeText(PurchaseActivity.this, "Response Code: " + billingResult.getResponseCode(), Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Toast.makeText(PurchaseActivity.this, "startBillingClient: Disconnected from billing client.", Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Picks which SKU to buy and launches the Play purchase dialog; the outcome is delivered to
     * onPurchasesUpdated, not returned here.
     */
    private void initProductAdapter(List<SkuDetails> skuDetailsList) {
        Log.d(TAG, "initProductAdapter: called");

        // Defaults to the first entry, then the loop replaces it with any entry whose SKU equals
        // segmentSku; for a list holding only the all-segments SKU the default stays.
        SkuDetails skuDetails = skuDetailsList.get(0);
        for (SkuDetails details : skuDetailsList) {
            if (details.getSku().equals(segmentSku)) {
                skuDetails = details;
            }
        }
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        billingClient.launchBillingFlow(PurchaseActivity.this, billingFlowParams);
    }

    /**
     * Handles each purchase when the code is OK and the list is non-null; an OK code with a null
     * list falls through to the error branch, as does any code other than OK or USER_CANCELED.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated: called");
        if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) && (purchases != null)) {
            for (Purchase purchase: purchases) {
                Toast.makeText(this, "Purchase Successful", Toast.LENGTH_SHORT);
                handlePurchase(purchase);
            }
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(this, "Purchase Cancelled", Toast.LENGTH_SHORT);
        }
        else {
            Toast.makeText(this, "Error: Could not purchase item.", Toast.LENGTH_SHORT).show();
        }
    }

     /**
      * For a PURCHASED state, writes the purchase to users/{uid}/Purchased Segments and, if Play
      * has not yet acknowledged it, acknowledges it with its purchase token; the acknowledgement
      * callback then updates the same document. Other states write nothing and acknowledge
      * nothing.
      */
     private void handlePurchase(final Purchase purchase) {
         Log.d(TAG, "handlePurchase: called");

         // Built first but runs only after acknowledgePurchase below completes; it chooses the
         // document name the same way as the write below, so both reach one document.
         AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
             @Override
             public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                 Log.d(TAG, "handlePurchase:  onAckResListener: Purchase acknowledged");
                 // update Firestore database to reflect acknowledgement
                 try {
                     // Find the current signed-in user and create a reference to it
                     FirebaseUser currentUser = mAuth.getCurrentUser();
                     // A null user skips the update with no message.
                     if (currentUser != null) {
                         // Mark the saved purchase as acknowledged if current user is not null
                         Map<String, Object> purchaseInfoMap = new HashMap<>();
                         purchaseInfoMap.put("Purchased Acknowledged", true);
                         // Must match the name used when the purchase was written, because a
                         // Firestore update fails on a document that does not exist; for example
                         // segmentNumber 4 with a single-segment SKU gives "Segment 4".
                         String purchaseDocument = purchase.getSku().equalsIgnoreCase("themstguide.allsegments")
                                 ? "All Segments" : "Segment " + segmentNumber;
                         db.collection("users").document(currentUser.getUid())
                                 .collection("Purchased Segments").document(purchaseDocument)
                                 .update(purchaseInfoMap)
                                 .addOnSuccessListener(new OnSuccessListener<Void>() {
                                     @Override
                                     public void onSuccess(Void aVoid) {
                                         Log.d(TAG, "handlePurchase: onAcknowledgePurchaseResponse: " +
                                                 "Purchase acknowledgement saved in db, status: " + purchase.isAcknowledged());
                                     }
                                 })
                                 .addOnFailureListener(new OnFailureListener() {
                                     @Override
                                     public void onFailure(@NonNull Exception e) {
                                         Log.d(TAG, "handlePurchase: onAcknowledgePurchaseResponse: Purchase acknowledgement DID NOT SAVE in db");
                                     }
                                 });
                     }

                 } catch (NullPointerException e) {
                     e.printStackTrace();
                 }
             }
         };

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            // Update Firestore database to reflect purchase
            try {
                // Find the current signed-in user and create a reference to it
                FirebaseUser currentUser = mAuth.getCurrentUser();
                if (currentUser != null) {
                    Log.d(TAG, "handlePurchase: currentUser is not null, UID: " + currentUser.getUid());
                    // Add purchase to database if current user is not null
                    Map<String, Object> purchaseInfoMap = new HashMap<>();
                    // Server timestamp, filled in by Firestore when the write is applied rather
                    // than taken from the device clock.
                    purchaseInfoMap.put("Purchased On", FieldValue.serverTimestamp());
                    purchaseInfoMap.put("Token", purchase.getPurchaseToken());
                    purchaseInfoMap.put("Order ID", purchase.getOrderId());
                    purchaseInfoMap.put("JSON string", purchase.getOriginalJson());
                    purchaseInfoMap.put("SKU", purchase.getSku());

                    // The document name comes from segmentNumber, read from the intent, not from
                    // the purchased SKU; set replaces any earlier document with that name.
                    if (!purchase.getSku().equalsIgnoreCase("themstguide.allsegments")) {
                        db.collection("users").document(currentUser.getUid())
                                .collection("Purchased Segments").document("Segment " + segmentNumber)
                                .set(purchaseInfoMap)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        Log.d(TAG, "handlePurchase: Purchase saved in db!");
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Log.d(TAG, "handlePurchase: Purchase DID NOT save in db");
                                    }
                                });
                    }
                    else {
                        // Buying all segments is stored as one "All Segments" document, so it adds
                        // one to the count that setVisibility checks.
                        db.collection("users").document(currentUser.getUid())
                                .collection("Purchased Segments").document("All Segments")
                                .set(purchaseInfoMap)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        Log.d(TAG, "handlePurchase: All Segments Purchase saved in db!");
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Log.d(TAG, "handlePurchase: All Segments Purchase DID NOT save in db");
                                    }
                                });
                    }


                } else {
                    // Nothing is written without a signed-in user, but the acknowledgement below
                    // still runs.
                    Log.d(TAG, "handlePurchase: currentUser is NULL");
                    Toast.makeText(this, "User not signed in!  Could not save purchase.", Toast.LENGTH_SHORT).show();
                }

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // An already-acknowledged purchase skips this, so its callback never runs and the
            // acknowledged flag is not written again.
            if (!purchase.isAcknowledged()) {
                Log.d(TAG, "handlePurchase:  Acknowledging Purchase");
                // initialize an AcknowledgePurchase object to be used with the code below
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        }
        else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
        }
    }




}
