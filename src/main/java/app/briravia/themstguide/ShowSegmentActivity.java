/*
 * Displays one numbered trail segment using a Firestore document. onCreate reads the segment
 * number from the launching intent and builds the reference to that segment's document in
 * segmentInfo. It then hands off to checkUserAccess, which sets up the layout whether or not a
 * user is signed in. setupLayout binds the views, starts the asynchronous load and wires the
 * buttons. When the document arrives, loadInfo fills in the text, the difficulty color, the image
 * row and the PDF button. The fields segmentMiles and segmentSku are set only by that load, so the
 * waypoint and purchase buttons check them for null and ask the user to wait.
 */
package app.briravia.themstguide;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * This activity shows the segment info
 * that gets loaded from firestore
 */
public class ShowSegmentActivity extends BaseActivity {
    private static final String TAG = "ShowSegmentActivity";

    /**
     * Field names in the segment document. Each must match the Firestore field exactly, spaces and
     * case included, or getString returns null for it.
     */
    private static final String KEY_NAME = "Segment Name";
    private static final String KEY_MILES = "Miles";
    private static final String KEY_DIFFICULTY = "Difficulty";
    private static final String KEY_START = "Start";
    private static final String KEY_END = "End";
    private static final String KEY_DESCRIPTION = "Description";
    private static final String KEY_IMAGE_URL = "Image URL";
    private static final String KEY_IMAGE_URLS = "Image URLs";
    private static final String KEY_PDF_URL = "PDF URL";
    private static final String KEY_SEGMENT_SKU = "Sku";

    /**
     * Firestore instance taken when the activity object is constructed, before onCreate runs.
     */
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    /**
     * Points at the "Segment N" document in segmentInfo. It is set in onCreate and read by
     * loadInfo, so loadInfo has to run after onCreate.
     */
    private DocumentReference infoRef;

    private FirebaseAuth mAuth;

    /**
     * Signed-in user, captured once in onCreate; it is null when nobody is signed in.
     */
    private FirebaseUser currentUser;

    private TextView segmentNameText, segmentMilesText, segmentDifficultyText, segmentStartText,
            segmentEndText, descriptionText;

    /**
     * Label built as "Segment N" in onCreate. The title shown on screen comes instead from the
     * document's name field.
     */
    private String segmentName;
    /**
     * Miles text from the document. It stays null until a successful load of a document that has
     * this field, and is passed on to the waypoints and comments screens.
     */
    private String segmentMiles;

    /**
     * Purchase identifier from the document. It is null until the load succeeds, which the
     * purchase button checks before opening the purchase screen.
     */
    private String segmentSku;

    /**
     * Segment number from the intent; it is 0 when the extra is absent.
     */
    private int segmentNum;

    private ImageButton viewPdfButton, commentsButton;

    /**
     * Horizontal row that setImages appends one image view to per URL.
     */
    private LinearLayout imagesLL;


    /**
     * Sets the content view and initializes the fields such as:
     * current user and
     * references
     * Checks the user access level and sets up the layout
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_segment);

        mAuth = FirebaseAuth.getInstance();

        currentUser = mAuth.getCurrentUser();





        Intent i = getIntent();

        // A missing "Segment" extra gives 0, so the screen then asks for the document "Segment 0".
        segmentNum = i.getIntExtra("Segment", 0);
        segmentName = "Segment " + segmentNum;

        // The document id repeats the "Segment N" format, so segment 3 reads segmentInfo/Segment
        // 3. The comments path built in setupLayout uses the same format.
        infoRef = db.collection("segmentInfo").document("Segment " + segmentNum);

        checkUserAccess(segmentNum, segmentName);
    }

    /**
     * This method checks if the user is logged in
     * and sets up the layout either way
     *
     * @param segmentNum
     * @param segmentName
     */
    private void checkUserAccess(final int segmentNum, String segmentName) {
        try {
            // Every branch, the catch included, ends in setupLayout, so guests get the same screen
            // as signed-in users. Only the log line and the guest toast differ.
            if (currentUser != null) {
                Log.d(TAG, "checkUserAccess: currentUser is not null, UID: " + currentUser.getUid());
                setupLayout(segmentNum);
            } else {
                Log.d(TAG, "checkUserAccess: currentUser is NULL");
                Toast.makeText(this, "User not signed in!", Toast.LENGTH_SHORT).show();
                setupLayout(segmentNum);
            }
        } catch (Exception e) {
            Log.d(TAG, "checkUserAccess: failed");
            e.printStackTrace();
            setupLayout(segmentNum);
        }
    }

    /**
     * This method finds the necessary views
     * and adds click listeners to them
     *
     * @param segmentNum
     */
    private void setupLayout(final int segmentNum) {
        Log.d(TAG, "setupLayout: called");

        // The views are looked up before loadInfo starts, because its callback writes into these
        // fields.
        segmentNameText = findViewById(R.id.segmentTitleText);
        segmentMilesText = findViewById(R.id.segmentMilesText);
        segmentDifficultyText = findViewById(R.id.segmentDifficultyText);
        segmentStartText = findViewById(R.id.segmentStartText);
        segmentEndText = findViewById(R.id.segmentEndText);
        descriptionText = findViewById(R.id.descriptionText);
        ImageButton mapButton = findViewById(R.id.mapImgBtn);
        viewPdfButton = findViewById(R.id.pdfImgBtn);
        commentsButton = findViewById(R.id.commentImgBtn);
        imagesLL = findViewById(R.id.imageLinearLayout);




        // loadInfo returns at once. Its callback fills the views later, so the buttons wired below
        // can be pressed before any data exists.
        loadInfo(segmentNum);


        /*
            Defines the waypoints button
            and sets the click listener
         */
        ImageButton waypointButton = findViewById(R.id.waypointImgBtn);
        waypointButton.setImageResource(R.drawable.ic_location);
        waypointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // segmentMiles serves as the loaded flag: it stays null until loadInfo's success
                // callback sets it from a document with a Miles field.
                if(segmentMiles != null){
                    Intent i = new Intent(ShowSegmentActivity.this, WaypointsActivity.class);
                    i.putExtra("Segment", segmentNum);
                    i.putExtra("Segment Miles", segmentMiles);
                    startActivity(i);
                }else{
                    Toast.makeText(ShowSegmentActivity.this, "Segment Info must load before going to waypoints!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        /*
            Sets the click listener
            of the map button
         */
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(ShowSegmentActivity.this, "Loading map...", Toast.LENGTH_LONG).show();
                // The map screen needs only the segment number, so this button works before the
                // document has loaded.
                Intent i = new Intent(ShowSegmentActivity.this, MapActivity.class);
                i.putExtra("Segment", segmentNum);
                startActivity(i);
            }
        });

        // Opens the purchase screen with the segment's Sku, which is known once the segment has loaded
        Button purchaseButton = findViewById(R.id.purchaseBtn);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (segmentSku != null) {
                    Intent i = new Intent(ShowSegmentActivity.this, PurchaseActivity.class);
                    i.putExtra("Segment", segmentNum);
                    i.putExtra("Sku", segmentSku);
                    startActivity(i);
                } else {
                    Toast.makeText(ShowSegmentActivity.this, "Segment Info must load before purchasing!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        commentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ShowSegmentActivity.this, CommentsActivity.class);
                // Firestore path of the segment's Comments subcollection, for example
                // segmentInfo/Segment 3/Comments. Miles and Sku are passed without a check, so
                // they arrive as null if the load has not finished.
                i.putExtra("Reference", "segmentInfo/" + "Segment " + segmentNum + "/Comments");
                i.putExtra("Segment", segmentNum);
                i.putExtra("Segment Miles", segmentMiles);
                i.putExtra("Sku", segmentSku);
                startActivity(i);
            }
        });

    }

    /**
     * Gets the info document for the segment
     * and sets it to the views
     *
     * @param segmentNum
     */
    public void loadInfo(int segmentNum) {

        Log.d(TAG, "loadInfo: about to get info");

        // A single get() fetch. Its success and failure listeners run on the main thread, so they
        // can update views directly.
        infoRef.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                // A missing document still reaches onSuccess, with exists() false. That case only
                // shows a toast and leaves segmentMiles and segmentSku null.
                if (documentSnapshot.exists()) {
                    // Absent fields come back as null, and string concatenation below turns them
                    // into the text "null".
                    final String segmentName = documentSnapshot.getString(KEY_NAME);
                    segmentMiles = documentSnapshot.getString(KEY_MILES);
                    String segmentDifficulty = documentSnapshot.getString(KEY_DIFFICULTY);
                    String segmentStart = documentSnapshot.getString(KEY_START);
                    String segmentEnd = documentSnapshot.getString(KEY_END);
                    String description = documentSnapshot.getString(KEY_DESCRIPTION);
                    final String pdfUrl = documentSnapshot.getString(KEY_PDF_URL);
                    segmentSku = documentSnapshot.getString(KEY_SEGMENT_SKU);

                    /* Sets the textviews */
                    segmentNameText.setText(segmentName);

                    // Units preference, defaulting to "Miles". Only "Kilometers", in any letter
                    // case, switches the display to the converted value.
                    String metric = PreferenceManager.getDefaultSharedPreferences(ShowSegmentActivity.this).getString("Units", "Miles");

                    if(metric.equalsIgnoreCase("Kilometers")){
                        // Missing or non-numeric miles leave the layout's text.
                        try {
                            // Example: "10" miles gives 16.09344 km, which is shown as "16.09 Km".
                            segmentMilesText.setText(convertToKilometers(segmentMiles) + " Km");
                        } catch (NullPointerException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }else{
                        segmentMilesText.setText(segmentMiles + " miles");
                    }

                    segmentDifficultyText.setText("Difficulty: " + segmentDifficulty);

                    /*
                    Sets the color of the text according to the difficulty; none keeps the default
                     */
                    switch(String.valueOf(segmentDifficulty)){
                        case "Easy":
                            segmentDifficultyText.setTextColor(Color.parseColor("#27CC00"));
                            break;
                        // "Easy to Moderate" falls through and shares Moderate's yellow.
                        case "Easy to Moderate":
                        case "Moderate":
                            segmentDifficultyText.setTextColor(Color.parseColor("#ffff00"));
                            break;
                        case "Moderate to Strenuous":
                            segmentDifficultyText.setTextColor(Color.parseColor("#ff7f2a"));
                            break;
                        case "Strenuous":
                            segmentDifficultyText.setTextColor(Color.parseColor("#ff0000"));
                            break;
                    }



                    segmentStartText.setText("Start: " + segmentStart);
                    segmentEndText.setText("End: " + segmentEnd);
                    // The description is stored as HTML and rendered into styled text here, which
                    // is why links can exist in it.
                    descriptionText.setText(Html.fromHtml(description));
                    descriptionText.setMovementMethod(LinkMovementMethod.getInstance()); //This makes the link clickable

                    //Images
                    try {
                        // A missing field gives null, which throws and is caught below; an
                        // empty list or a first entry of "" or "null" means no images and skips them.
                        ArrayList<String> imageURLs = (ArrayList<String>) documentSnapshot.get(KEY_IMAGE_URLS);
                        if (!imageURLs.isEmpty() && !imageURLs.get(0).equals("") && !imageURLs.get(0).equals("null")) {
                            setImages(imageURLs);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (ClassCastException e) {
                        // A field that is not a list throws ClassCastException at the cast, and
                        // the image row is skipped.
                        e.printStackTrace();
                    }

                    // This listener is attached only after a successful load of an existing
                    // document, and it captures that document's pdfUrl.
                    viewPdfButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // A null pdfUrl makes Uri.parse throw, and a device with no app
                                // for the link makes startActivity throw. Both cases end in the
                                // toast.
                                Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(pdfUrl));
                                startActivity(viewIntent);
                            } catch (Exception e) {
                                Toast.makeText(ShowSegmentActivity.this, "PDF link does not exist :(", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    });

                    Log.d(TAG, "loadInfo: info loaded");
                } else {
                    Toast.makeText(ShowSegmentActivity.this, "Document does not exist", Toast.LENGTH_SHORT).show();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Reached on errors such as no network or denied access, not on a missing
                // document.
                Toast.makeText(ShowSegmentActivity.this, "Error", Toast.LENGTH_SHORT).show();
                Log.d(TAG, e.toString());
            }
        });
    }


    /**
     * converts miles to kilometers
     *
     * @param segmentMiles
     */
    private String convertToKilometers(String segmentMiles) {
        // Throws NumberFormatException for non-numeric text and NullPointerException for null; the
        // caller catches both.
        double miles = Double.parseDouble(segmentMiles);
        // 1.609344 is the exact number of kilometers in one mile.
        double kilometers = (miles * 1.609344);
        // %.2f rounds to two decimals using the default locale, so the decimal separator can be a
        // comma.
        return String.format("%.2f", kilometers);
    }


    /**
     * This makes a row of image views
     * and sets them to the given ArrayList of image strings
     *
     * @param imageURLs
     */
    private void setImages(final ArrayList<String> imageURLs) {

            Log.d(TAG, "setImages: trying to add images");
            // One view slot per URL, filled in order by the loop.
            final ImageView[] images = new ImageView[imageURLs.size()];
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int a = 0; a < imageURLs.size(); a++) {
                try {
                    // Each image is its own inflated layout, cast to ImageView. With a null parent
                    // no layout params come from XML, so they are set on the next line.
                    images[a] = (ImageView) inflater.inflate(R.layout.image_show_waypoint, null);
                    // Sizes and padding are raw pixels, not dp, so on-screen size varies with
                    // screen density.
                    images[a].setLayoutParams(new ViewGroup.LayoutParams(300, 300));
                    images[a].setPadding(10, 0, 10, 0);
                    // The list index becomes the view's id.
                    images[a].setId(a);

                    //Add image to linear layout
                    imagesLL.addView(images[a]);

                    /* Load images */

                    Log.d(TAG, "setImages: adding image: " + imageURLs.get(a));
                    // Copied into a final local so that this iteration's click listener keeps its
                    // own URL.
                    final String imageUrl = imageURLs.get(a);

                    // new URL throws MalformedURLException for a bad string. The catch is per
                    // image, so one bad entry does not stop the rest, but its view has already
                    // been added and stays blank.
                    Glide.with(this)
                            .load(new URL(imageUrl))
                            .into(images[a]);

                    /* Shows the image in a popup when clicked */
                    images[a].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // The popup layout is inflated fresh on every click, so each tap
                            // builds a new window.
                            View popupView = inflater.inflate(R.layout.image_popup, null);

                            final ImageView previewImage = popupView.findViewById(R.id.previewImage);


                            try { //Load the image again into the popup image view
                                Glide.with(getApplicationContext())
                                        .load(new URL(imageUrl))
                                        .into(previewImage);
                            } catch (NullPointerException nullPointerException) {
                                nullPointerException.printStackTrace();
                                Toast.makeText(getApplicationContext(), "Sorry, image could not be loaded.", Toast.LENGTH_SHORT).show();
                            } catch (MalformedURLException malformedURLException) {
                                malformedURLException.printStackTrace();
                                Toast.makeText(getApplicationContext(), "Sorry, image could not be loaded.", Toast.LENGTH_SHORT).show();
                            }

                            // create the popup window
                            int width = LinearLayout.LayoutParams.WRAP_CONTENT;
                            int height = LinearLayout.LayoutParams.WRAP_CONTENT;
                            final PopupWindow popupWindow = new PopupWindow(popupView, width, height);


                            // The popup is closed through its dismiss button.
                            Button dismissBtn = popupView.findViewById(R.id.dismiss);
                            dismissBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    popupWindow.dismiss();
                                }
                            });

                            // show the popup window
                            popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                        }
                    });
                } catch (NullPointerException nullPointerException) {
                    // Catching per iteration lets the loop continue with the next URL.
                    nullPointerException.printStackTrace();
                } catch (MalformedURLException malformedURLException) {
                    malformedURLException.printStackTrace();
                }

        }
    }
}
