/*
 * Shows the waypoints of one trail segment as a live list read from Firestore, and opens a detail
 * screen when one is tapped. onCreate reads the segment number and its length text from the
 * launching intent. setUpRecyclerView then builds an ordered query on that segment's Waypoints
 * collection and hands it, with the preferences and the length, to WaypointsAdapter. The adapter
 * must exist before onStart, because onStart and onStop start and stop its snapshot listening.
 */
package app.briravia.themstguide;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

public class WaypointsActivity extends BaseActivity {

    private static final String TAG = "WaypointsActivity";

    private FirebaseFirestore db = FirebaseFirestore.getInstance();
    private WaypointsAdapter adapter;
    FirebaseUser currentUser;
    private FirebaseAuth mAuth;
    private SharedPreferences sharedPreferences;
    private String segmentMiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waypoints);

        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();

        // Get the Shared Preferences
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(WaypointsActivity.this);

        // A missing Segment extra yields 0, which queries the document named Segment 0. The length
        // is kept as text; both the adapter and the click handler parse it as a double, so it must
        // hold a number.
        int segmentNum = getIntent().getIntExtra("Segment", 0);
        segmentMiles = getIntent().getStringExtra("Segment Miles");
        setUpRecyclerView(segmentNum);
    }

    private void setUpRecyclerView(final int segmentNum) {
        Log.d(TAG, "setUpRecyclerView: segmentNum = " + segmentNum);
        // For segmentNum 4 the collection read is segmentInfo / Segment 4 / Waypoints.
        String segment = "Segment " + segmentNum;
        CollectionReference collectionReference = db.collection("segmentInfo").document(segment).
                collection("Waypoints");
        Query query;

        // Get the Hiking Direction and order query accordingly
        String hikingDirection = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("HikingDirection", "CDJR");
        // The default direction CDJR sorts by ascending mile and JRCD sorts descending. This
        // matches the adapter, which under JRCD shows each mile counted from the other end of the
        // segment.
        if (hikingDirection.equalsIgnoreCase("JRCD")) {
            query = collectionReference.orderBy("Mile Number", Query.Direction.DESCENDING);
        } else {
            query = collectionReference.orderBy("Mile Number", Query.Direction.ASCENDING);
        }

        FirestoreRecyclerOptions<WaypointCard> options = new FirestoreRecyclerOptions.Builder<WaypointCard>().
                setQuery(query, WaypointCard.class).build();

        adapter = new WaypointsAdapter(options, sharedPreferences, segmentMiles);


        RecyclerView recyclerView = findViewById(R.id.waypointsRecycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new WaypointsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(DocumentSnapshot documentSnapshot, int position) {
                // The snapshot comes from the adapter's live list at the tapped position. It is
                // mapped again here to read the name, and its full document path lets the next
                // screen address the same waypoint.
                WaypointCard waypointCard = documentSnapshot.toObject(WaypointCard.class);
                String waypointName = waypointCard.getName();
                String path = documentSnapshot.getReference().getPath();

                Log.d(TAG, "onItemClick: path: " + path);

                // Put information for next activity
                Intent waypointIntent = new Intent(WaypointsActivity.this, ShowWaypointActivity.class);
                waypointIntent.putExtra("Waypoint Name", waypointName);
                waypointIntent.putExtra("Path", path);
                waypointIntent.putExtra("Segment", segmentNum);
                // Context labels this screen as the sender, and Segment Length is passed as a
                // parsed double rather than the raw text.
                waypointIntent.putExtra("Context", "WaypointsActivity");
                waypointIntent.putExtra("Segment Length", Double.parseDouble(segmentMiles));
                startActivity(waypointIntent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listening runs only between onStart and onStop, so the list receives Firestore updates
        // only while the screen is visible.
        adapter.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        adapter.stopListening();
    }
}
