/*
 * Shows one waypoint's details from a Firestore document whose path arrives in the launching
 * Intent, lets a user near the waypoint check in, and hosts a live list of the waypoint's comments
 * with add, edit, delete and report. onCreate reads the intent extras and preferences. It then
 * calls loadInfo, which assigns infoRef and commentsRef at once and fetches the document
 * asynchronously, and then setupRecyclerView, which builds its query from commentsRef, so that
 * call order must hold. When the fetch succeeds, the views are filled, the check-in button is
 * wired from the user's check-in history, and a snapshot listener keeps the check-in count
 * current. A long press on a comment stores it in commentRef and the chosen menu action in action,
 * and the dialog callbacks (the sendInput overloads) read both later.
 */
package app.briravia.themstguide;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the callback target for both dialog types. CommentDialog results arrive through the
 * one-string and two-string sendInput overloads, and ConfirmDialog results through the Boolean
 * overload. The dialogs do not say which comment they refer to. Edit, delete and report act on
 * commentRef, which the most recent long press on a comment set.
 */
public class ShowWaypointActivity extends BaseActivity implements CommentDialog.OnInputListener, ConfirmDialog.OnInputListener {

    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Reference to the waypoint document. loadInfo sets it before the fetch starts, and the
     * check-in click handlers later use it to increment the waypoint's "Check-ins" field.
     */
    private DocumentReference infoRef;
    /**
     * The comment most recently long-pressed in the list. editComment and handleAction act on it,
     * so it must be set before the edit or confirm dialog reports back. While it is still null, an
     * edit falls back to saving a new comment.
     */
    private DocumentReference commentRef;
    /**
     * Set from the fetched document's Coordinates field. The focused map-button listener reads it
     * only when clicked, which can happen only after the fetch has succeeded and installed that
     * listener.
     */
    private GeoPoint waypointGeoPoint;
    /**
     * The waypoint's Comments subcollection. setupRecyclerView queries it and saveComment adds to
     * it, so loadInfo has to assign it before either runs.
     */
    private CollectionReference commentsRef;
    private static final String TAG = "ShowWaypointActivity";
    /**
     * Each KEY_ constant is a Firestore field name on a waypoint or user document. Renaming one
     * changes which stored field is read or written, not just a label.
     */
    private static final String KEY_NAME = "Name";
    private static final String KEY_MILE = "Mile";
    private static final String KEY_MILE_NUMBER = "Mile Number";
    private static final String KEY_DISTANCE_OFF_TRAIL = "Distance Off Trail";
    /**
     * Counter field on the waypoint document. Each check-in increments it, and setCheckInsText
     * displays it.
     */
    private static final String KEY_CHECK_INS = "Check-ins";
    /**
     * Subcollection under the user's document. It holds one record per waypoint, keyed by the
     * waypoint's document id.
     */
    private static final String KEY_CHECK_IN_HISTORY = "Check-in History";
    /**
     * Counter on the user document. Every check-in increments it, first-time or repeat.
     */
    private static final String KEY_WAYPOINT_CHECK_INS = "Waypoint Check-Ins";
    /**
     * Counter on the user document. It is incremented only when the user has no earlier history
     * record for the waypoint.
     */
    private static final String KEY_UNIQUE_WAYPOINT_CHECK_INS = "Unique Check-Ins";
    private static final String KEY_DESCRIPTION = "Description";
    private static final String KEY_IMAGE_URLS = "Image URLs";
    private static final String KEY_IMAGE_URL = "Image URL";
    private static final String KEY_TYPES = "Types";
    private static final String KEY_COORDINATES = "Coordinates";
    private TextView descriptionText;
    private TextView waypointNameText;
    private LinearLayout imagesLL;
    private FirebaseAuth mAuth;
    private String incomingActivity;
    private TextView mileText;
    private TextView distanceOffTrailText;
    private TextView milesAwayText;
    private TextView checkInsText;
    private ImageView waypointImage;
    private LinearLayout iconLinearLayout;
    private ImageView waypointType;

    private CommentsAdapter adapter;

    private Button viewOnMapButton;

    private Button checkInButton;
    /**
     * Location handed over by the caller. Every distance to the waypoint is measured from this
     * fixed value rather than a live fix. A null value makes the distance calls throw, and each
     * caller catches that.
     */
    private Location userLocation;
    /**
     * Segment number from the intent, 0 when absent. It is passed on to the map screen when the
     * waypoint was opened from WaypointsActivity.
     */
    private int segmentNumber;
    private FloatingActionButton addCommentFab;
    private SharedPreferences sharedPreferences;
    /**
     * Read once in onCreate, defaulting to "CDJR". loadInfo tests for "CDJR" and
     * makeMilesAwayString tests for "JRCD", each ignoring case.
     */
    private String hikingDirectionPref;
    /**
     * Read once in onCreate, defaulting to "Miles". Only "Kilometers" (ignoring case) switches to
     * kilometers. The raw value is also printed inside the miles-away strings.
     */
    private String unitsPref;
    /**
     * Pending menu action, either "delete" or "report". It is set just before the ConfirmDialog is
     * shown and read by handleAction when the user confirms.
     */
    private String action;
    /**
     * Kept so onDestroy can detach the check-in count listener. It stays null when the document
     * never loaded.
     */
    private ListenerRegistration checkInsListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_waypoint);
        Intent incomingIntent = getIntent();
        // Absent extras give a segment number of 0 and a null path, context and waypoint name.
        segmentNumber = incomingIntent.getIntExtra("Segment", 0);
        String path = incomingIntent.getStringExtra("Path");
        incomingActivity = incomingIntent.getStringExtra("Context");
        // When the extra is absent, the default is this exact odd value. loadInfo compares
        // milesAway against the same literal to hide the miles-away text, so a real distance equal
        // to it would also be hidden.
        Double milesAway = incomingIntent.getDoubleExtra("Miles Away",  -0.587587);
        // A missing segment length becomes 0. Reverse-direction mile text is then computed as 0
        // minus the mile number.
        Double segmentMileLength = incomingIntent.getDoubleExtra("Segment Length", 0);
        String waypointName = incomingIntent.getStringExtra("Waypoint Name");
        // May be null when the caller sent no location. The distance code then throws
        // NullPointerException, which its callers catch, and the check-in button stays hidden.
        userLocation = incomingIntent.getParcelableExtra("User Location");
        viewOnMapButton = findViewById(R.id.viewOnMapBtn);
        checkInButton = findViewById(R.id.checkInBtn);
        waypointNameText = findViewById(R.id.waypointNameText);
        mileText = findViewById(R.id.waypointMileText);
        distanceOffTrailText = findViewById(R.id.distanceOffTrailText);
        milesAwayText = findViewById(R.id.waypointMilesAwayText);
        descriptionText = findViewById(R.id.descriptionText);
        checkInsText = findViewById(R.id.checkInsText);
        waypointImage = findViewById(R.id.waypointImage);
        waypointType = findViewById(R.id.waypointType);
        iconLinearLayout = findViewById(R.id.iconLinearLayout);
        imagesLL = findViewById(R.id.imageLinearLayout);

        Log.d(TAG, "onCreate: segment length: " + segmentMileLength);
        Log.d(TAG, "onCreate: segment number: " + segmentNumber);
        Log.d(TAG, "onCreate: waypoint path: " + path);
        // Both preferences are read once per screen. A change made elsewhere takes effect only the
        // next time this screen is created.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        hikingDirectionPref = sharedPreferences.getString("HikingDirection", "CDJR");
        unitsPref = sharedPreferences.getString("Units", "Miles");

        // Must run before setupRecyclerView because it assigns commentsRef synchronously. The
        // document fetch it starts completes later on the main thread, after onCreate has
        // returned.
        loadInfo(path, waypointName, milesAway, segmentMileLength);

        mAuth = FirebaseAuth.getInstance();
        // Null when nobody is signed in. The comment and check-in handlers check or use this value
        // captured at creation.
        currentUser = mAuth.getCurrentUser();
        setupRecyclerView();
        // setupLayout installs a generic map listener here. If the waypoint came from
        // WaypointsActivity, the later fetch callback replaces it with one that focuses the map on
        // the waypoint.
        setupLayout();
    }

    /**
     * Shows the passed name at once and fills every other view from the fetched document. Each
     * field is handled in its own try block, so a missing or malformed field leaves just that view
     * at its layout default. milesAway carries the caller's along-trail distance, and
     * segmentLength carries the segment length in miles for the mile text.
     */
    protected void loadInfo(final String pathName, String wpName, final double milesAway, Double segmentLength) {

        // Unboxed once here so the anonymous callback can capture a final primitive.
        final double segmentMileLength = segmentLength;

        waypointNameText.setText(wpName);

        Log.d(TAG, "loadInfo: firestore path: " + pathName);
        try {
            // The path must name a document, that is, alternating collection and document ids. The
            // comments collection then hangs directly beneath it.
            infoRef = db.document(pathName);
            commentsRef = infoRef.collection("Comments");
            Log.d(TAG, "loadInfo: comments path: " + commentsRef.getPath());
            infoRef.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                @Override
                public void onSuccess(DocumentSnapshot documentSnapshot) {
                    //if document exists
                    if (documentSnapshot.exists()) {

                        // Null when the document has no Coordinates field. The distance calls that
                        // use it later throw inside their try blocks.
                        waypointGeoPoint = documentSnapshot.getGeoPoint(KEY_COORDINATES);

                        //set mile or km text
                        try {
                            final String mile = documentSnapshot.getString(KEY_MILE);
                            // getDouble returns a boxed value. A missing Mile Number unboxes to
                            // NullPointerException, which the catch below absorbs, and that skips
                            // both the miles-away text and the mile text.
                            final double mileNumber = documentSnapshot.getDouble(KEY_MILE_NUMBER);
                            // Only the exact default value from onCreate hides the text. Zero and
                            // every other value go through makeMilesAwayString.
                            if (milesAway != -0.587587) {
                                milesAwayText.setText(makeMilesAwayString(milesAway, waypointGeoPoint));
                            }
                            else milesAwayText.setVisibility(View.INVISIBLE);
                            //set mile text and on click toast
                            if (hikingDirectionPref.equalsIgnoreCase("CDJR")) {
                                if (unitsPref.equalsIgnoreCase("Kilometers")) {
                                    // Forward kilometers example: segment 10.0 miles and mile
                                    // number 3.25 give "Km: 5.23" and a toast of "Km 5.23 of
                                    // 16.09".
                                    double segmentMileLengthInKilometers = convertToKilometers(segmentMileLength);
                                    double mileNumberInKilometers = convertToKilometers(mileNumber);
                                    mileText.setText("Km: " + String.format("%.2f", mileNumberInKilometers));
                                    setTextViewToast(mileText, String.format("Km %.2f of %.2f", mileNumberInKilometers, segmentMileLengthInKilometers));
                                }
                                else {
                                    mileText.setText("Mile: " + mile);
                                    setTextViewToast(mileText, String.format("Mile %.2f of %.2f", mileNumber, segmentMileLength));
                                }
                            }
                            else {
                                if (unitsPref.equalsIgnoreCase("Kilometers")) {
                                    double segmentMileLengthInKilometers = convertToKilometers(segmentMileLength);
                                    double mileNumberInKilometers = convertToKilometers(mileNumber);
                                    // Reverse kilometers example: 16.09344 − 5.230368 = 10.863072,
                                    // shown as "Km: 10.86" with the toast "Km 10.86 of 16.09".
                                    double remainingLengthInKilometers = segmentMileLengthInKilometers - mileNumberInKilometers;
                                    mileText.setText("Km: " + String.format("%.2f", remainingLengthInKilometers));
                                    setTextViewToast(mileText, String.format("Km %.2f of %.2f",remainingLengthInKilometers, segmentMileLengthInKilometers));
                                }
                                else {
                                    // Reverse miles example: segment 10.0 and mile number 3.25
                                    // give "Mile: 6.75" and the toast "Mile 6.75 of 10.00".
                                    double remainingLength = segmentMileLength - mileNumber;
                                    mileText.setText("Mile: " + String.format("%.2f", remainingLength));
                                    setTextViewToast(mileText, String.format("Mile %.2f of %.2f", remainingLength, segmentMileLength));
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        //set check-in button
                        checkInButtonClickHandler(infoRef, documentSnapshot);

                        //set distance off trail text
                        try {
                            final String distanceOffTrail = documentSnapshot.getString(KEY_DISTANCE_OFF_TRAIL);
                            Log.d(TAG, "loadInfo: Distance off trail: " + distanceOffTrail);
                            // Distances of 0.027 miles or less, about 43 m, leave the off-trail
                            // text hidden. The stored value is a string: a missing or non-numeric
                            // value throws, which is caught and leaves the text hidden.
                            if (Double.parseDouble(distanceOffTrail) > 0.027) {
                                if (unitsPref.equalsIgnoreCase("Kilometers")) {
                                    // The stored value is miles. For example, "0.5" becomes "0.80
                                    // kilometers off trail", while the miles branch prints the
                                    // stored string without reformatting.
                                    double  distanceOffTrailInKilometers = convertToKilometers(Double.parseDouble(distanceOffTrail));
                                    distanceOffTrailText.setText(String.format("%.2f kilometers off trail", distanceOffTrailInKilometers));
                                }
                                else {
                                    distanceOffTrailText.setText(distanceOffTrail + " miles off trail");
                                }
                                distanceOffTrailText.setVisibility(View.VISIBLE);
                                setTextViewToast(distanceOffTrailText, "Distance off trail is calculated in a straight line from the closest point on the MST.  Actual distance may be longer depending on the road or side trail.");
                            }
                        } catch (NullPointerException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                        // set images if any are available
                        try {
                            // A missing field yields null and is skipped. A value that is not a
                            // list throws ClassCastException, which is caught below.
                            ArrayList<String> imageURLs = (ArrayList<String>) documentSnapshot.get(KEY_IMAGE_URLS);
                            if (imageURLs != null) {
                                setImages(imageURLs);
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } catch (ClassCastException e) {
                            e.printStackTrace();
                        }
                        //set type icons if any are available
                        ArrayList<String> types = (ArrayList<String>) documentSnapshot.get(KEY_TYPES);
                        if (types != null) {
                            setTypes(types);
                        }
                        try {
                            String description = documentSnapshot.getString(KEY_DESCRIPTION);

                            // The description is stored as HTML. LinkMovementMethod makes its
                            // links respond to taps.
                            descriptionText.setText(Html.fromHtml(description));
                            descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        // Attached only for a document that exists. It fires once right away with
                        // the current value and again on every change.
                        setCheckInsText(infoRef);
                        Log.d(TAG, "loadInfo: info loaded");
                    }
                    else Toast.makeText(ShowWaypointActivity.this, "Document does not exist",
                            Toast.LENGTH_SHORT).show();

                    try {
                        Log.d(TAG, "Incoming Activity: " + incomingActivity);
                        // A null Context extra throws here, and the catch below leaves the generic
                        // map listener from setupLayout in place.
                        if (incomingActivity.equals("WaypointsActivity")) {
                            viewOnMapButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent mapIntent = new Intent(ShowWaypointActivity.this, MapActivity.class);
                                    // The map receives the waypoint as a two-element [latitude,
                                    // longitude] array together with the segment number.
                                    double[] focusLocation = new double[] {waypointGeoPoint.getLatitude(), waypointGeoPoint.getLongitude()};
                                    mapIntent.putExtra("Focus Points", focusLocation);
                                    mapIntent.putExtra("Segment", segmentNumber);
                                    startActivity(mapIntent);
                                }
                            });
                            viewOnMapButton.setVisibility(View.VISIBLE);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // On a failed fetch, no view beyond the name is filled and the check-in button
                    // stays as the layout left it.
                    Toast.makeText(ShowWaypointActivity.this, "Error",
                            Toast.LENGTH_SHORT).show();
                    Log.d(TAG, e.toString());
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Keeps checkInsText in step with the waypoint's "Check-ins" count. The count is only written
     * when it is non-zero, so zero or missing leaves the layout text unchanged. The listener is
     * removed in onDestroy.
     */
    private void setCheckInsText(DocumentReference docRef) {
        // Firestore delivers these events on the main thread, so the view can be updated directly.
        checkInsListener = docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot,
                                @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e);
                    return;
                }

                // A snapshot with pending writes reflects a local change not yet confirmed by the
                // server. The increment from a check-in tap therefore shows up immediately, marked
                // "Local" in the log.
                String source = snapshot != null && snapshot.getMetadata().hasPendingWrites()
                        ? "Local" : "Server";

                if (snapshot != null && snapshot.exists()) {
                    Log.d(TAG, source + " data: " + snapshot.getData());
                    try {
                        // A missing Check-ins field unboxes to NullPointerException. It is caught,
                        // and the text is left unchanged.
                        final double checkIns = snapshot.getDouble(KEY_CHECK_INS);
                        if (checkIns != 0) {
                            // "%.0f" drops the fraction, so a stored 12 shows as "Check-ins: 12".
                            checkInsText.setText("Check-ins: " + String.format("%.0f", checkIns));
                        }
                    } catch (NullPointerException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    Log.d(TAG, source + " data: null");
                }
            }
        });
    }

    /**
     * Decides whether the check-in button appears and what a tap does. The proximity is computed
     * once from the passed-in location. Within the threshold, the user's history record for this
     * waypoint decides the outcome. A check-in earlier today disables the button, and otherwise
     * the tap installed here increments the waypoint count, records the check-in, and bumps the
     * user's counters.
     */
    private void checkInButtonClickHandler(final DocumentReference waypointDocRef, final DocumentSnapshot waypointSnapshot) {
        final GeoPoint waypointGeoPoint = waypointSnapshot.getGeoPoint(KEY_COORDINATES);
        try {
            // Returned in the unit set by unitsPref, so the 0.06 threshold below means 0.06 miles
            // or 0.06 kilometers depending on that preference.
            final double waypointProximity = distance(userLocation.getLatitude(), userLocation.getLongitude(), waypointGeoPoint.getLatitude(), waypointGeoPoint.getLongitude(),unitsPref);
            if (waypointProximity < 0.06) {
                Log.d(TAG, "checkInButtonClickHandler: waypointProximity: " + waypointProximity + " is < .06 ");
                // Uses the signed-in user's id as the document id. When nobody is signed in,
                // getUid throws, the outer catch absorbs it, and the button stays hidden.
                final DocumentReference checkInDocRef = db.collection("users").document(currentUser.getUid());
                final CollectionReference checkInsRef = checkInDocRef.collection(KEY_CHECK_IN_HISTORY);
                //check to see if the user has checked in here before
                checkInsRef.document(waypointSnapshot.getId()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        //if there is a document
                        if (task.isSuccessful() && task.getResult().exists()) {
                            try {
                                DocumentSnapshot document = task.getResult();
                                Log.d(TAG, "DocSnap: " + document.toString());
                                Date lastcheckIn = document.getDate("Time");
                                Date today = new Date();

                                // Formats in the device's default time zone. Two check-ins compare
                                // equal when they fall on the same local calendar day, whatever
                                // their hour.
                                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");

                                String todaysDateFormatted = fmt.format(today);
                                String lastcheckInFormatted = fmt. format(lastcheckIn);

                                Log.d(TAG, "checkInButtonClickHandler: lastcheckIn: " + lastcheckIn + " Today's date:" + today);
                                Log.d(TAG, "checkInButtonClickHandler: lastcheckInFormatted: " + lastcheckInFormatted + " Today's Date Formatted: " + todaysDateFormatted);

                                //if the last check in date equals today's date, set check in button to checked in and make unclickable
                                if (lastcheckInFormatted.equals(todaysDateFormatted)) {
                                    checkInButton.setText("Checked in \u2714");
                                    checkInButton.setClickable(false);
                                }
                                //treat it like a new check in
                                else {
                                    //check in just like a new waypoint was available
                                    checkInButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            try {
                                                // FieldValue.increment is applied atomically on the
                                                // server, so simultaneous check-ins by different
                                                // users are all counted. The button changes before
                                                // any write is confirmed.
                                                infoRef.update(KEY_CHECK_INS, FieldValue.increment(1));
                                                checkInButton.setText("Checked in \u2714");
                                                checkInButton.setClickable(false);
                                            } catch (NullPointerException e) {
                                                e.printStackTrace();
                                            }
                                            checkInDocRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                    if (task.isSuccessful()) {
                                                        DocumentSnapshot document = task.getResult();
                                                        if (document.exists()) {
                                                            Map<String, Object> checkIn = new HashMap<>();
                                                            checkIn.put("Waypoint Name", waypointSnapshot.get(KEY_NAME));
                                                            checkIn.put("Waypoint ID", waypointSnapshot.getId());
                                                            checkIn.put("Time", new Timestamp(new Date()));
                                                            // Stored in the unit set by unitsPref at the time of
                                                            // check-in.
                                                            checkIn.put("Distance Away", waypointProximity);
                                                            checkInsRef.document(waypointSnapshot.getId()).set(checkIn).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                @Override
                                                                public void onSuccess(Void o) {
                                                                    Toast.makeText(ShowWaypointActivity.this, "Check-in saved!", Toast.LENGTH_SHORT).show();
                                                                }
                                                            }).addOnFailureListener(new OnFailureListener() {
                                                                @Override
                                                                public void onFailure(@NonNull Exception e) {
                                                                    Toast.makeText(ShowWaypointActivity.this, "Check-in did not save :(", Toast.LENGTH_SHORT).show();
                                                                }
                                                            });
                                                        } else {
                                                            Log.d(TAG, "User document does not exist");
                                                        }
                                                        // A repeat check-in on a later day adds to the total
                                                        // count only. The unique count stays as it was.
                                                        checkInDocRef.update(KEY_WAYPOINT_CHECK_INS, FieldValue.increment(1));
                                                    } else {
                                                        Log.d(TAG, "Task failed with: ", task.getException());
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                Toast.makeText(ShowWaypointActivity.this, "Error getting previous check-in info.  Please contact support to check in here again.", Toast.LENGTH_LONG).show();
                            }
                        }
                        //if there isn't a document
                        else {
                            // Used when the user has never checked in here, or when the history
                            // read failed.
                            checkInButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        infoRef.update(KEY_CHECK_INS, FieldValue.increment(1));
                                        checkInButton.setText("Checked in \u2714");
                                        checkInButton.setClickable(false);
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                    checkInDocRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                            if (task.isSuccessful()) {
                                                DocumentSnapshot document = task.getResult();
                                                if (document.exists()) {
                                                    final Map<String, Object> checkIn = new HashMap<>();
                                                    checkIn.put("Waypoint Name", waypointSnapshot.get(KEY_NAME));
                                                    checkIn.put("Waypoint ID", waypointSnapshot.getId());
                                                    checkIn.put("Time", new Timestamp(new Date()));
                                                    checkIn.put("Distance Away", waypointProximity);
                                                    checkInsRef.document(waypointSnapshot.getId()).set(checkIn).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                        @Override
                                                        public void onSuccess(Void o) {
                                                            Toast.makeText(ShowWaypointActivity.this, "Check-in saved!", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }).addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(@NonNull Exception e) {
                                                            Toast.makeText(ShowWaypointActivity.this, "Check-in did not save :(", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                } else {
                                                    Log.d(TAG, "User document does not exist");
                                                }
                                                // A first check-in adds 1 to both user counters. A
                                                // return on a later day adds 1 only to Waypoint
                                                // Check-Ins, through the other branch.
                                                checkInDocRef.update(KEY_UNIQUE_WAYPOINT_CHECK_INS, FieldValue.increment(1));
                                                checkInDocRef.update(KEY_WAYPOINT_CHECK_INS, FieldValue.increment(1));
                                            } else {
                                                Log.d(TAG, "Task failed with: ", task.getException());
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
                // Shown only within the threshold. Farther away, the button keeps whatever
                // visibility the layout gives it.
                checkInButton.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the caller's along-trail distance into the label and tap message. Zero means the
     * caller had no along-trail figure, so the straight-line distance from userLocation is shown
     * instead. Otherwise the sign and the hiking direction choose "ahead" or "behind". A null
     * location or coordinates leave the error string.
     */
    private String makeMilesAwayString(double milesAway, GeoPoint coordinates) {
        //a missing user location or waypoint coordinates falls back to an error string
        String milesAwayString;
        try {
            // Example: the user is 0.004 units away, giving "You are here!". At 0.42 units, the
            // label reads "0.42 Miles from You" when unitsPref is "Miles".
            if (milesAway == 0) {
                double distanceToPoint = distance(userLocation.getLatitude(), userLocation.getLongitude(), coordinates.getLatitude(), coordinates.getLongitude(), unitsPref);
                if (distanceToPoint < .01) {
                    milesAwayString = "You are here!";
                    setTextViewToast(milesAwayText, "You are within .01 " + unitsPref + " of this waypoint.");
                }
                else {
                    milesAwayString = String.format("%.2f " + unitsPref + " from You", distanceToPoint);
                    setTextViewToast(milesAwayText, String.format("This waypoint is %.2f " + unitsPref + " away from you (in a straight line).", distanceToPoint));
                }
            }
            else if (milesAway > 0) {
                if (hikingDirectionPref.equalsIgnoreCase("JRCD")) {
                    milesAwayString = String.format("%.2f " + unitsPref + " behind", milesAway);
                    setTextViewToast(milesAwayText, String.format("This waypoint is %.2f " + unitsPref + " behind your closest point to this segment of the MST.  This does not include it's distance off trail (if applicable).", milesAway));

                }
                else {
                    milesAwayString = String.format("%.2f " + unitsPref + " ahead", milesAway);
                    setTextViewToast(milesAwayText, String.format("This waypoint is %.2f " + unitsPref + " ahead of your closest point to this segment of the MST.  This does not include it's distance off trail (if applicable).", milesAway));

                }
            }
            else {
                if (hikingDirectionPref.equalsIgnoreCase("JRCD")) {
                    milesAwayString = String.format("%.2f " + unitsPref + " ahead", Math.abs(milesAway));
                    setTextViewToast(milesAwayText, String.format("This waypoint is %.2f " + unitsPref + " ahead of your closest point to this segment of the MST.  This does not include it's distance off trail (if applicable).", Math.abs(milesAway)));
                }
                else {
                    milesAwayString = String.format("%.2f " + unitsPref + " behind", Math.abs(milesAway));
                    setTextViewToast(milesAwayText, String.format("This waypoint is %.2f " + unitsPref + " behind your closest point to this segment of the MST.  This does not include it's distance off trail (if applicable).", Math.abs(milesAway)));
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            milesAwayString = "Miles Away Error";
        }

        return milesAwayString;
    }

    /**
     * Replaces any earlier click listener on the view, so the last call for a given view decides
     * the message it shows.
     */
    private void setTextViewToast(final TextView textView, final String text) {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "setTextViewToast: OCL: " + textView.getText() + " Clicked.");
                Toast.makeText(ShowWaypointActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Adds one fixed-size thumbnail per URL to imagesLL, in list order. Tapping a thumbnail opens
     * a centered popup with a larger copy of the same image.
     */
    private void setImages(ArrayList<String> imageURLs) {
        //adds an image view for each image URL
        Log.d(TAG, "setImages: trying to add images");
        final ImageView[] arrayOfImages = new ImageView[imageURLs.size()];
        LayoutInflater layoutInflater = (LayoutInflater) ShowWaypointActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < imageURLs.size(); i++) {
            try {
                // Inflated with no parent, so the layout's own size attributes are dropped and the
                // 600 by 600 pixel params below set the size.
                arrayOfImages[i] = (ImageView) layoutInflater.inflate(R.layout.image_show_waypoint, null);
                arrayOfImages[i].setLayoutParams(new android.view.ViewGroup.LayoutParams(600, 600));
                //change padding of images
                arrayOfImages[i].setPadding(10, 0, 10, 0);
                // The view ids are the list indices 0 to n−1.
                arrayOfImages[i].setId(i);
                // Added before the URL is parsed. A malformed URL throws on the next line, leaving
                // this view in the layout with no image and no click listener.
                imagesLL.addView(arrayOfImages[i]);
                Log.d(TAG, "setImages: adding image: " + imageURLs.get(i));
                final String imageUrl = imageURLs.get(i);
                // Glide fetches and decodes off the main thread, then sets the image on the view
                // when it is ready.
                Glide.with(ShowWaypointActivity.this).load(new URL(imageUrl)).into(arrayOfImages[i]);

                arrayOfImages[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LayoutInflater layoutInflater
                                = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                        // A fresh popup view is inflated on each tap, so repeated taps each create
                        // their own window.
                        final View popupView = layoutInflater.inflate(R.layout.image_popup, null);
                        ImageView imageView = popupView.findViewById(R.id.previewImage);
                        try {
                            // Loads into the popup with the application context, so the request is
                            // not tied to this activity's lifecycle.
                            Glide.with(getApplicationContext()).load(new URL(imageUrl)).into(imageView);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Sorry, image could not be loaded.", Toast.LENGTH_SHORT).show();
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Sorry, image could not be loaded.", Toast.LENGTH_SHORT).show();
                        }
                        // Sized to its content and closed through its dismiss button.
                        final PopupWindow popupWindow = new PopupWindow(
                                popupView,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);

                        Button btnDismiss = popupView.findViewById(R.id.dismiss);
                        btnDismiss.setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popupWindow.dismiss();
                            }
                        });
                        // Anchored to the window's decor view and centered on the screen.
                        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                    }
                });

            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * The first type's icon goes into the existing waypointType view, and each later type gets a
     * new ImageView copying that view's layout params and maximum size. Every icon shows its type
     * name in a toast when tapped.
     */
    private void setTypes(ArrayList<String> types) {
        for (final String type : types) {

            // Compares by value, so a later entry equal to the first also lands in waypointType
            // instead of a new view. For example, ["Water","Bridge","Water"] sets the water icon
            // twice and adds only one bridge icon.
            if (type.equals(types.get(0))) {
                waypointType.setImageResource(getIcon(type));
                setIconTypeToast(type, waypointType);
            }
            else {
                ImageView icon = new ImageView(this);
                icon.setLayoutParams(waypointType.getLayoutParams());
                icon.setMaxHeight(waypointType.getMaxHeight());
                icon.setMaxWidth(waypointType.getMaxWidth());
                icon.setImageResource(getIcon(type));
                iconLinearLayout.addView(icon);
                setIconTypeToast(type, icon);
            }
        }
    }

    private void setIconTypeToast(final String type, ImageView imageView) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(ShowWaypointActivity.this, type, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Maps a type name to a drawable id by exact, case-sensitive match. A name with no case
     * returns 0. Grouped cases such as "Dirt Road" and "Gravel Road", "Hotel" and "Lodging", and
     * "Lake" and "Pond" share an icon.
     */
    private int getIcon(String type) {
        int waypointIcon = 0;

        switch (type) {
            case "Paddle":
                waypointIcon = R.drawable.paddle;
                break;
            case "Art":
                waypointIcon = R.drawable.art;
                break;
            case "Bad Water":
                waypointIcon = R.drawable.badwater;
                break;
            case "Bike":
                waypointIcon = R.drawable.bike;
                break;
            case "Bridge":
                waypointIcon = R.drawable.bridge;
                break;
            case "Bus":
                waypointIcon = R.drawable.bus;
                break;
            case "Cabin":
                waypointIcon = R.drawable.cabin;
                break;
            case "Campground":
                waypointIcon = R.drawable.campground;
                break;
            case "Campsite":
                waypointIcon = R.drawable.camping;
                break;
            case "Cemetary":
                waypointIcon = R.drawable.cemetary;
                break;
            case "Church":
                waypointIcon = R.drawable.church;
                break;
            case "Climbing":
                waypointIcon = R.drawable.climbing;
                break;
            case "Dirt Road":
            case "Gravel Road":
                waypointIcon = R.drawable.gravelroad;
                break;
            case "Drink":
                waypointIcon = R.drawable.drink;
                break;
            case "Ferry":
                waypointIcon = R.drawable.ferry;
                break;
            case "Fishing":
                waypointIcon = R.drawable.fishing;
                break;
            case "Geocache":
                waypointIcon = R.drawable.geocache;
                break;
            case "Grocery Store":
                waypointIcon = R.drawable.grocery;
                break;
            case "Highway":
                waypointIcon = R.drawable.highway;
                break;
            case "Historic":
                waypointIcon = R.drawable.monument;
                break;
            case "Hospital":
                waypointIcon = R.drawable.hospital;
                break;
            case "Hotel":
            case "Lodging":
                waypointIcon = R.drawable.lodging;
                break;
            case "Library":
                waypointIcon = R.drawable.library;
                break;
            case "Alert":
                waypointIcon = R.drawable.alert;
                break;
            case "Lake":
            case "Pond":
                waypointIcon = R.drawable.lake;
                break;
            case "Laundry":
                waypointIcon = R.drawable.laundry;
                break;
            case "Boating":
                waypointIcon = R.drawable.boating;
                break;
            case "Mountain":
                waypointIcon = R.drawable.mountain;
                break;
            case "Music":
                waypointIcon = R.drawable.music;
                break;
            case "Park Office":
                waypointIcon = R.drawable.parkoffice;
                break;
            case "Park Ranger":
                waypointIcon = R.drawable.parkranger;
                break;
            case "Parking":
                waypointIcon = R.drawable.parking;
                break;
            case "Paved Road":
                waypointIcon = R.drawable.pavedroad;
                break;
            case "Pet":
                waypointIcon = R.drawable.pet;
                break;
            case "Picnic":
                waypointIcon = R.drawable.picnic;
                break;
            case "POI":
                waypointIcon = R.drawable.poi;
                break;
            case "Post Office":
                waypointIcon = R.drawable.postoffice;
                break;
            case "Privy":
                waypointIcon = R.drawable.outhouse;
                break;
            case "Railroad":
                waypointIcon = R.drawable.railroad;
                break;
            case "Restaurant":
                waypointIcon = R.drawable.restaurant;
                break;
            case "Restrooms":
                waypointIcon = R.drawable.restrooms;
                break;
            case "River":
                waypointIcon = R.drawable.river;
                break;
            case "RV Camping":
                waypointIcon = R.drawable.rvcamp;
                break;
            case "Seasonal Water":
                waypointIcon = R.drawable.seasonalwater;
                break;
            case "Shelter":
                waypointIcon = R.drawable.shelter;
                break;
            case "Shower":
                waypointIcon = R.drawable.shower;
                break;
            case "Stile":
                waypointIcon = R.drawable.stile;
                break;
            case "Store":
                waypointIcon = R.drawable.store;
                break;
            case "Swimming":
                waypointIcon = R.drawable.swimming;
                break;
            case "Trail Angel":
                waypointIcon = R.drawable.trailangel;
                break;
            case "Trail Xing":
                waypointIcon = R.drawable.trailxing;
                break;
            case "Tunnel":
                waypointIcon = R.drawable.tunnel;
                break;
            case "View":
                waypointIcon = R.drawable.view;
                break;
            case "Visitor's Center":
                waypointIcon = R.drawable.visitorcenter;
                break;
            case "Warning":
                waypointIcon = R.drawable.warning;
                break;
            case "Water":
                waypointIcon = R.drawable.water;
                break;
            case "Waterfall":
                waypointIcon = R.drawable.waterfall;
                break;
            case "Winery":
                waypointIcon = R.drawable.winery;
                break;
            case "Group Campsite":
                waypointIcon = R.drawable.groupcamping;
                break;
        }
        return waypointIcon;
    }

    /**
     * Wires the add-comment button and the generic map button. The map button opens the map with
     * no extras, and loadInfo may replace this listener later.
     */
    private void setupLayout(){
        Log.d(TAG, "setupLayout: called");
        addCommentFab = findViewById(R.id.addCommentFab);
        // mAuth is set in onCreate just before this call, so this check never fails. A signed-out
        // user is only told so, as a comment is saved under the user's id.
        if (mAuth != null) {
            addCommentFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (currentUser == null) {
                        Toast.makeText(ShowWaypointActivity.this, "User not signed in!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    CommentDialog commentDialog = new CommentDialog();
                    commentDialog.show(getSupportFragmentManager(), "Comment");

                }
            });
        }
        viewOnMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(ShowWaypointActivity.this, "Loading map...", Toast.LENGTH_LONG).show();
                Intent viewOnMapIntent = new Intent(ShowWaypointActivity.this, MapActivity.class);
                startActivity(viewOnMapIntent);
            }
        });
    }

    /**
     * Lists the waypoint's comments newest first, ordered by the Time field in descending order.
     * FirestoreRecyclerOptions maps each document to CommentCard. The adapter receives updates
     * only between onStart and onStop.
     */
    private void setupRecyclerView(){
        Log.d(TAG, "setUpRecyclerView: started");
        Query query = commentsRef.orderBy("Time", Query.Direction.DESCENDING);

        final FirestoreRecyclerOptions<CommentCard> options = new FirestoreRecyclerOptions.Builder<CommentCard>()
                .setQuery(query, CommentCard.class).build();

        adapter = new CommentsAdapter(options);

        final RecyclerView recyclerView = findViewById(R.id.commentsRecycler);
        // False because the list grows and shrinks as comments are added or removed.
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        
        adapter.setOnItemLongClickListener(new CommentsAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(final DocumentSnapshot documentSnapshot, int position, View v) {
                Log.d(TAG, "setUpRecyclerView: Comment Long Clicked");
                // Every menu item acts as the signed-in user, so with none only a toast shows.
                if (currentUser == null) {
                    Toast.makeText(ShowWaypointActivity.this, "User not signed in!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The author's id, compared with the signed-in user to choose which menu items
                // show.
                final String authorID = documentSnapshot.getString("UID");
                // Remembered for the dialogs that open from the menu. Each new long press replaces
                // it.
                commentRef = documentSnapshot.getReference();
                PopupMenu popupMenu = new PopupMenu(getApplicationContext(), v);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Log.d(TAG, "onMenuItemCLick: " + item.toString() + " clicked");
                        final String currentComment = documentSnapshot.getString("Comment");
                        switch (item.getItemId()) {
                            case R.id.editComment:
                                // A check on the author as well as on the hidden menu item. For
                                // anyone else, the click is consumed and nothing happens.
                                if (authorID.equals(currentUser.getUid())) {
                                    //open the dialog box with the prior comment
                                    CommentDialog commentDialog = new CommentDialog(currentComment);
                                    commentDialog.show(getSupportFragmentManager(), "Comment");
                                }
                                return true;
                            case R.id.deleteComment:
                                if (authorID.equals(currentUser.getUid())) {
                                    action = "delete";
                                    ConfirmDialog confirmDialog = new ConfirmDialog (action);
                                    confirmDialog.show(getSupportFragmentManager(), "Confirm");
                                }
                                return true;
                            // Only other users' comments offer this item, because the author's own
                            // menu hides it.
                            case R.id.reportComment:
                                action = "report";
                                ConfirmDialog confirmDialog = new ConfirmDialog (action);
                                confirmDialog.show(getSupportFragmentManager(), "Confirm");
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                // setForceShowIcon exists only from API 29, so older devices show the menu with
                // their default placement and no icons.
                if (Build.VERSION.SDK_INT >= 29) {
                    popupMenu.setGravity(Gravity.END);
                    popupMenu.setForceShowIcon(true);
                }
                // The menu items exist only after inflation, so their visibility is adjusted here,
                // before the menu is shown.
                popupMenu.inflate(R.menu.comment_popup_menu);
                MenuItem menuItemEdit = popupMenu.getMenu().findItem(R.id.editComment);
                MenuItem menuItemDelete = popupMenu.getMenu().findItem(R.id.deleteComment);
                MenuItem menuItemReport = popupMenu.getMenu().findItem(R.id.reportComment);
                // The author sees Edit and Delete, and everyone else sees Report.
                if (authorID.equals(currentUser.getUid())) {
                    menuItemReport.setVisible(false);
                }
                else {
                    menuItemEdit.setVisible(false);
                    menuItemDelete.setVisible(false);
                }
                popupMenu.show();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the Firestore listener that fills the list. It needs the adapter built in
        // onCreate.
        adapter.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the list listener while the screen is not visible. It restarts on the next
        // onStart.
        adapter.stopListening();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the waypoint document never loaded, because setCheckInsText was never called.
        if (checkInsListener != null) {
            checkInsListener.remove();
        }
    }

    @Override
    public void sendInput(String inputText) {
        // A single string from CommentDialog is a new comment.
        saveComment(inputText);
    }

    @Override
    public void sendInput(String comment, String originalComment) {
        // Two strings from CommentDialog are an edit, applied to commentRef.
        editComment(comment, originalComment);
    }

    /**
     * Adds a comment under the waypoint, tagged with the user's display name. A copy marked "New"
     * is also queued in commentsReview. The user's comment counter is incremented once the comment
     * is saved.
     */
    private void saveComment(final String comment) {
        DocumentReference userRef = db.collection("users").document(currentUser.getUid());
        userRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        String displayName = document.getString("Display Name");
                        Map<String, Object> commentCard = new HashMap<>();
                        commentCard.put("Comment", comment);
                        commentCard.put("UID", currentUser.getUid());
                        commentCard.put("User", displayName);
                        commentCard.put("Time", new Timestamp(new Date()));

                        // add() creates a new document with a generated id in the Comments
                        // subcollection.
                        commentsRef.add(commentCard).addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                            @Override
                            public void onSuccess(DocumentReference documentReference) {
                                Toast.makeText(ShowWaypointActivity.this, "Comment saved.", Toast.LENGTH_SHORT).show();
                                // Counted only after the comment has actually been saved.
                                userRef.update("Comments", FieldValue.increment(1));
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Toast.makeText(ShowWaypointActivity.this, "Comment did not save :(", Toast.LENGTH_SHORT).show();
                            }
                        });

                        // The review entry's Reference is the path of the Comments collection. For
                        // edits, it is the path of the edited comment document.
                        commentCard.put("Type", "New");
                        commentCard.put("Reference", commentsRef.getPath());
                        submitCommentForReview(commentCard);

                    } else {
                        Log.d(TAG, "User document does not exist");
                    }

                } else {
                    Log.d(TAG, "Task failed with: ", task.getException());
                }
            }
        });
    }

    /**
     * Overwrites the text of commentRef and stamps "Last Updated", then queues the change for
     * review. The Time field is left alone, so an edited comment keeps its place in the
     * newest-first list.
     */
    private void editComment(final String comment, String originalComment) {
        Log.d(TAG, "editComment: editing comment");

        DocumentReference userRef = db.collection("users").document(currentUser.getUid());

        if (commentRef != null) {

            final Map<String, Object> editedComment = new HashMap<>();
            editedComment.put("Comment", comment);
            editedComment.put("Last Updated", new Timestamp(new Date()));
            commentRef.update(editedComment).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Toast.makeText(ShowWaypointActivity.this, "Comment updated.", Toast.LENGTH_SHORT).show();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Toast.makeText(ShowWaypointActivity.this, "Comment did not update :(", Toast.LENGTH_SHORT).show();
                }
            });
            // The review copy is marked "Update" and points at the edited comment document.
            editedComment.put("Type", "Update");
            editedComment.put("Reference", commentRef.getPath());
            submitCommentForReview(editedComment);
        } else {
            saveComment(comment);
        }
    }

    /**
     * Appends one entry to the commentsReview collection. Its success or failure is only logged,
     * so the user never sees this step fail.
     */
    private void submitCommentForReview(final Map<String, Object> comment) {
        CollectionReference commentReviewRef = db.collection("commentsReview");
        commentReviewRef.add(comment).addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
            @Override
            public void onSuccess(DocumentReference documentReference) {
                Log.d(TAG, "submitCommentForReview: comment submitted for review");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d(TAG, "submitCommentForReview: comment failed to submit for review");
            }
        });
    }

    @Override
    public void sendInput(Boolean confirmEntered) {
        // A decline does nothing, and the pending action stays set until the next menu choice.
        if (confirmEntered) {
            handleAction();
        }
    }

    private void handleAction() {
        // With no action, as after a restart, the default branch answers.
        switch (String.valueOf(action)) {
            case "report":
                final Map<String, Object> reportedComment = new HashMap<>();
                reportedComment.put("Type", "Report");
                // A report carries only the comment's document path, the report time and the
                // reporter's uid, not the comment text.
                reportedComment.put("Reference", commentRef.getPath());
                reportedComment.put("Reported On", new Timestamp(new Date()));
                reportedComment.put("Reported By", currentUser.getUid());

                submitCommentForReview(reportedComment);

                Toast.makeText(this, "Comment Reported!", Toast.LENGTH_SHORT).show();
                break;
            case "delete":
                // Starts the delete without waiting for it to finish. The toast appears whether or
                // not the delete succeeds.
                commentRef.delete();
                Toast.makeText(this, "Comment Deleted", Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(this, "Error, could not perform action.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Great-circle distance by the spherical law of cosines. The central angle in degrees is
     * converted to miles, and to kilometers when requested. Example: one degree of latitude at the
     * same longitude gives 1 × 60 × 1.1515 = 69.09 miles, or about 111.19 kilometers.
     */
    private static double distance(double lat1, double lon1, double lat2, double lon2, String units) {
        // Identical points return 0 before acos is reached.
        if ((lat1 == lat2) && (lon1 == lon2)) {
            return 0;
        }
        else {
            double theta = lon1 - lon2;
            double dist = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(theta));
            dist = Math.acos(dist);
            dist = Math.toDegrees(dist);
            dist = dist * 60 * 1.1515;
            // Rounding can push the cosine slightly above 1 for very close points. acos then gives
            // NaN, which is reported as 0.
            if (Double.isNaN(dist)) return 0;
            if (units.equalsIgnoreCase("Kilometers")) {
                return dist * 1.609344;
            }
            else return dist;
        }
    }

    /**
     * 1.609344 is the exact number of kilometers in an international mile. For example, 2 miles
     * gives 3.218688 kilometers.
     */
    private double convertToKilometers(double miles) {
        return miles * 1.609344;
    }
}
