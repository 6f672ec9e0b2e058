/*
 * Shows one trail segment on a map with waypoint markers, or the master trail when the Segment
 * extra is 0, and reports where the user is along it. The map is created only once location
 * permission is granted. onMapReady then loads the KML layers, from Firebase Storage or a bundled
 * resource for segment 0, places the camera and listens to the segment's Waypoints collection in
 * Firestore to draw markers. Parsing the segment KML flattens its line points into
 * mRunningLatLngList, which updateTrailPosition walks to find the nearest trail point and the
 * distance along the trail to it. A tracking button starts fused location updates that move the
 * camera and refresh the readouts, and tapping a marker's info window opens ShowWaypointActivity
 * with the distance between user and waypoint.
 */
package app.briravia.themstguide;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.maps.android.data.Geometry;
import com.google.maps.android.data.kml.KmlContainer;
import com.google.maps.android.data.kml.KmlLayer;
import com.google.maps.android.data.kml.KmlLineString;
import com.google.maps.android.data.kml.KmlPlacemark;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Receives the map through onMapReady once initMap has asked the map fragment for it, so all map
 * work starts from that callback.
 */
public class MapActivity extends AppCompatActivity implements OnMapReadyCallback{


    private static final String TAG = "MapActivity";
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult, so both places
     * must use this same value.
     */
    public static final int PERMISSION_REQUEST_CODE = 27278;
    private static final String FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    /**
     * Static, so it is shared by every instance. loadKml sets it to the segment KML's length in
     * unitsPref, and a waypoint tap passes it on as "Segment Length".
     */
    private static double segmentLength;
    /**
     * Formatted to two decimals by updateTrailPosition. setUserMileTextOn only parses it after
     * that formatting, so the "?" start value is never parsed.
     */
    public static String userDistanceOffTrail = "?";
    /**
     * Also in unitsPref with two decimals. A waypoint tap on a numbered segment parses it to work
     * out how far ahead or behind the waypoint is.
     */
    public static String userMileOnTrail = "?";
    /**
     * Set only by getPermissions or onRequestPermissionsResult. getDeviceLocation does nothing
     * while it is false.
     */
    private Boolean mPermissionGranted = false;
    private GoogleMap mMap;
    /**
     * Stays null until the first getDeviceLocation call, so stopLocationUpdates throws if it runs
     * before that call.
     */
    private FusedLocationProviderClient mFusedLocationProviderClient;
    private FirebaseAuth mAuth;
    /**
     * True between a tap that turns tracking on and the next tap or camera reset. onResume and
     * onPause use it to restart or stop updates.
     */
    boolean tracking = false;
    private String hikingDirectionPref;
    private String mapTypePref;
    private String unitsPref;
    private boolean showCoordinatesPref;
    private SharedPreferences sharedPreferences;
    private KmlLayer trail;
    private KmlLayer sidetrails;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    /**
     * The latest batch from locationCallback. The "Tracking" mode of getDeviceLocation reads its
     * last location to move the camera.
     */
    private LocationResult locationResult;
    /**
     * The last known fix from getDeviceLocation. It is null until a request succeeds with a
     * location, and it is the point that updateTrailPosition and waypoint taps measure from.
     */
    private Location mCurrentLocation;
    private TextView userMileText;
    private TextView userCoordinatesText;
    private String segmentName;
    private DocumentReference segmentRef;
    private CollectionReference waypointRef;
    private ListenerRegistration waypointsListener;
    /**
     * Latitude at index 0 and longitude at index 1, from the "Focus Points" extra. resetCamera
     * uses them once and then sets this to null.
     */
    private double[] focusPoints;
    private Handler handler = new Handler();
    //Do not change this value from zero!!! It is used from this activity to determine which trail master to use.
    private int segmentNum = 0;
    /**
     * Every vertex of the segment's line strings in file order. accessContainers fills it and the
     * length and position walks read it.
     */
    ArrayList<LatLng> mRunningLatLngList = new ArrayList<>();
    private FirebaseFirestore db = FirebaseFirestore.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings, the intent and the views are read here, while the map itself arrives later
        // through onMapReady.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);


        mAuth = FirebaseAuth.getInstance();
        // Starts the permission check, which calls initMap when both location permissions are
        // already held.
        getPermissions();
        createLocationRequest();

        ImageView trackingImage = findViewById(R.id.trackingImage);
        userMileText = findViewById(R.id.userMileText);
        userCoordinatesText = findViewById(R.id.userCoordinatesText);

        // Runs on the main looper given in startLocationUpdates, so UI updates from here need no
        // thread switch.
        locationCallback = new LocationCallback(){
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                MapActivity.this.locationResult = locationResult;
                getDeviceLocation("Tracking");
            }
        };


        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults apply when the preference was never saved. For example, units count as "Miles"
        // and the coordinate readout stays hidden.
        hikingDirectionPref = sharedPreferences.getString("HikingDirection", "CDJR");
        mapTypePref = sharedPreferences.getString("MapType", "default");
        unitsPref = sharedPreferences.getString("Units", "Miles");
        showCoordinatesPref = sharedPreferences.getBoolean("ShowCoordinates", false);
        // Visibility is decided once here. Later calls to setUserCoordinatesTextOn change only the
        // text and its colour.
        if (showCoordinatesPref){
            userCoordinatesText.setVisibility(View.VISIBLE);
        } else {
            userCoordinatesText.setVisibility(View.INVISIBLE);
        }

        Intent intent = getIntent();
        // A missing extra gives 0, which selects the master trail in addTrailLayer, resetCamera
        // and updateTrailPosition.
        segmentNum = intent.getIntExtra("Segment",0);
        segmentName = "Segment " + segmentNum;
        focusPoints = intent.getDoubleArrayExtra("Focus Points");
    }


    /**
     * Sets up the map, trail layers, camera and waypoints, then wires the tracking and reset
     * buttons. It depends on segmentNum and the preferences read in onCreate.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        Log.d(TAG, "onMapReady: Map is ready here");
        mMap = googleMap;

        //Set up map settings
        UiSettings mUiSettings = mMap.getUiSettings();
        mUiSettings.setZoomControlsEnabled(true);
        //A custom button is used for the location, so hide the Google one.
        mUiSettings.setMyLocationButtonEnabled(false);
        // Insets the map's controls and camera centre by 150 pixels from the top edge.
        mMap.setPadding(0,150,0,0);

        // Any other value, including the default "default", keeps the normal map type.
        switch (mapTypePref){
            case "satellite": mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case "topographic": mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
        }

        //set up db references for the rest of the page
        Log.d(TAG, "onMapReady: segmentNum = " + segmentNum);

        Log.d(TAG, "onMapReady: File Path: KML files/segment" + segmentNum + ".kml");
        // Starts the KML loads. Numbered segments download asynchronously, so mRunningLatLngList
        // may still be empty when the camera and waypoints are set up below.
        addTrailLayer(segmentNum);

        // Must be set before resetCamera, which reads this document for the segment's centre point
        // and zoom.
        segmentRef = db.collection("segmentInfo").document("Segment "+ segmentNum);

        //Put the camera in its default place.
        resetCamera();

        //fill the map with waypoints
        populateWaypoints();

        //Do the following actions if the permissions are in place.
        if (mPermissionGranted) {

            getDeviceLocation("null");

            // setMyLocationEnabled needs a granted location permission, so it is checked again
            // right before the call.
            if (ActivityCompat.checkSelfPermission(this, FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                return;
            }
            mMap.setMyLocationEnabled(true);
        }

        ImageView trackingImage = findViewById(R.id.trackingImage);


        //Onclick listener for the trackingImage button.
        trackingImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Turning tracking on first fetches the last location and zooms to it, then starts
                // periodic updates.
                if (!tracking) {
                    trackingImage.setImageResource(R.drawable.tracking_on_foreground);
                    tracking = true;
                    // This call also creates mFusedLocationProviderClient, which
                    // startLocationUpdates on the next line needs.
                    getDeviceLocation("Initial");
                    startLocationUpdates();

                } else {
                    // Turning tracking off stops updates and greys out both readouts, leaving
                    // their last text in place.
                    trackingImage.setImageResource(R.drawable.tracking_off_foreground);
                    tracking = false;
                    stopLocationUpdates();
                    setUserMileTextOn(false);
                    setUserCoordinatesTextOn(false);
                }
            }
        });

        //Onclick listener for the NC button.
        ImageView resetCamera = findViewById(R.id.ncImage);
        // Resets the icon here because resetCamera itself sets tracking to false and stops
        // updates.
        resetCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackingImage.setImageResource(R.drawable.tracking_off_foreground);
                resetCamera();
                setUserMileTextOn(false);
                setUserCoordinatesTextOn(false);
            }
        });

    }


    /**
     * Colours the mile readout and, when it is on, fills it from the two static strings. Only
     * updateTrailPosition passes true, after it has set those strings.
     */
    private void setUserMileTextOn(boolean b) {
        Log.d(TAG, "setUserMileTextOn: called, on: " + b);
        if (b) {
            userMileText.setTextColor(getResources().getColor(R.color.tracking_on));

            // The thread only posts the text update back to the UI thread, so the text changes on
            // a later pass of the main loop.
            Thread mileTextThread = new Thread() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The strings have two decimals, so any value from 0.05 up shows both
                            // lines. For example, "0.05" shows the nearest point and the distance
                            // off trail, while "0.04" shows only "Mile" and the number.
                            if (Double.parseDouble(userDistanceOffTrail) > 0.049){
                                Log.d(TAG, "setUserMileTextOn: setting user distance off trail and trail miles");
                                userMileText.setText("Closest Trail Point: " + userMileOnTrail + "\nDistance off Trail: " + userDistanceOffTrail + " " + unitsPref);
                            } else {
                                Log.d(TAG, "setUserMileTextOn: setting trail mile");
                                userMileText.setText("Mile " + userMileOnTrail);
                            }
                        }
                    });
                }
            };
            mileTextThread.start();
        } else {
            userMileText.setTextColor(getResources().getColor(R.color.tracking_off));
        }
    }

    /**
     * Sets the info-window tap handler first, then subscribes to the Waypoints collection of the
     * current segment and adds a marker for each document.
     */
    private void populateWaypoints() {

        // waypointRef is set further down in this method, before any info window can be tapped, so
        // the handler can read it.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {

                try {
                    Log.d(TAG, "populateWaypoints: marker title: " + marker.getTitle());
                    Log.d(TAG, "populateWaypoints: marker position: " + marker.getPosition().toString());

                    // The query below matches on exact equality, so it finds the document only
                    // because the marker was placed from that document's own GeoPoint.
                    GeoPoint geoPoint = new GeoPoint(marker.getPosition().latitude, marker.getPosition().longitude);
                    Log.d(TAG, "Geopoint: " + geoPoint);

                    waypointRef.whereEqualTo("Coordinates", geoPoint)
                            .get()
                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<QuerySnapshot> task) {

                                    Log.d(TAG, "onComplete: task complete");

                                    // Each matching document opens the waypoint screen, so two
                                    // waypoints stored at the same coordinates would open it
                                    // twice.
                                    if (task.isSuccessful()) {
                                        for (QueryDocumentSnapshot document : task.getResult()) {
                                            Log.d(TAG, document.getId() + " => " + document.getData());

                                            try {

                                                String waypointName = document.getId();
                                                String markerTitle = marker.getTitle();
                                                // The Firestore path of the waypoint document, for
                                                // ShowWaypointActivity to load.
                                                String path = waypointRef.document(waypointName).getPath();
                                                // Recomputes userMileOnTrail from mCurrentLocation
                                                // so the difference below uses the current position.
                                                // With no fix yet on a numbered segment this throws
                                                // NullPointerException, which is caught below.
                                                updateTrailPosition();

                                                // The master trail measures no miles, so there the
                                                // difference is 0, which the waypoint screen measures
                                                // in a straight line.
                                                double userMile = segmentNum == 0 ? 0 : Double.parseDouble(userMileOnTrail);

                                                // Unboxing throws NullPointerException when the
                                                // document has no "Mile Number", which the catch
                                                // below turns into a toast.
                                                double waypointMile = document.getDouble("Mile Number");
                                                // userMile is in unitsPref, so the waypoint's mile is too.
                                                if (unitsPref.equalsIgnoreCase("Kilometers")) {
                                                    waypointMile = milesToKilometers(waypointMile);
                                                }
                                                // Worked example in miles: a waypoint at 5.00 with
                                                // the user at 3.46 gives 1.54, which is positive
                                                // (ahead). A waypoint at 2.00 gives -1.46 (behind).
                                                double mileDifference = segmentNum == 0 ? 0 : waypointMile - userMile;

                                                if (mileDifference == 0) {
                                                    double difference = distance(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), marker.getPosition().latitude, marker.getPosition().longitude, unitsPref);

                                                    if (difference < 0.01) {
                                                    } else if (difference == 0.01) {
                                                    } else {
                                                    }
                                                } else if (mileDifference > 0) {
                                                    //ahead of user
                                                    String.format("%.2f " + unitsPref + " ahead", mileDifference);
                                                } else {
                                                    //behind user
                                                    String.format("%.2f " + unitsPref + " behind", Math.abs(mileDifference));
                                                }


                                                Log.d(TAG, "onItemClick: path: " + path);
                                                // The waypoint screen gets the marker title, the
                                                // document path, the signed difference, the Location
                                                // object and the segment length.
                                                Intent intent = new Intent(MapActivity.this, ShowWaypointActivity.class);
                                                intent.putExtra("Waypoint Name", markerTitle);
                                                intent.putExtra("Path", path);
                                                intent.putExtra("Miles Away", mileDifference);
                                                intent.putExtra("User Location", mCurrentLocation);
                                                intent.putExtra("Segment Length", segmentLength);
                                                startActivity(intent);

                                            } catch (NullPointerException e) {
                                                // Reached when there is no location fix yet or a
                                                // field is missing. The user sees a toast instead of
                                                // a crash.
                                                e.printStackTrace();
                                                Toast.makeText(MapActivity.this, "Waypoint Error: Could not open.", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    } else {
                                        // A failed query opens nothing and is only logged.
                                        Log.d(TAG, "Error getting documents: ", task.getException());
                                    }
                                }
                            });
                } catch (NullPointerException e) {

                    e.printStackTrace();
                }
            }
        });

        // Built from the same "Segment N" document id as segmentRef.
        waypointRef = db.collection("segmentInfo").document("Segment " + segmentNum).collection("Waypoints");

        // The listener fires again on every change to the collection and adds markers each time
        // without removing the earlier ones. It is removed in onDestroy.
        waypointsListener = waypointRef.addSnapshotListener(new EventListener<QuerySnapshot>() {

            @Override
            public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException e) {
                // On a listen error there is no snapshot, so the method returns before the loop.
                if (e != null) {
                    Log.w(TAG, "onMapReady: Listen failed.", e);
                    return;
                }
                // Each snapshot holds the whole collection, so each document gets a marker every
                // time the listener fires.
                for (QueryDocumentSnapshot document : value) {

                    //document will be the waypoint document
                    Log.d(TAG, "onMapReady: got document: " + document.getString("Name"));
                    // Documents without "Coordinates" get no marker and cannot be opened from the
                    // map.
                    if (document.get("Coordinates") != null) {

                        GeoPoint loc = document.getGeoPoint("Coordinates");
                        String title = document.getString("Name");
                        // The snippet uses the "Mile" string, while a tap reads the numeric "Mile
                        // Number" field, so the two can differ.
                        String mileNum = document.getString("Mile");
                        // Assumes the field is stored as an array. If it is null or empty, the
                        // default marker is kept.
                        ArrayList<String> types = (ArrayList<String>) document.get("Types");

                        LatLng location = new LatLng(loc.getLatitude(), loc.getLongitude());

                        //create custom marker

                        BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker();

                        //only the first type decides the marker icon
                        if (types != null && !types.isEmpty()){
                            // Several types share an icon, for example Dirt Road and Gravel Road,
                            // Hotel and Lodging, Pond and Lake.
                            switch (types.get(0)) {

                                case "Paddle":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.paddle);
                                    break;
                                case "Parking":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.parking);
                                    break;
                                case "Restrooms":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.restrooms);
                                    break;
                                case "Fishing":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.fishing);
                                    break;
                                case "River":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.river);
                                    break;
                                case "Trail Angel":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.trailangel);
                                    break;
                                case "Grocery Store":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.grocery);
                                    break;
                                case "Boating":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.boating);
                                    break;
                                case "Lake":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.lake);
                                    break;
                                case "Music":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.music);
                                    break;
                                case "Swimming":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.swimming);
                                    break;
                                case "Stile":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.stile);
                                    break;
                                case "Climbing":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.climbing);
                                    break;
                                case "Campground":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.campground);
                                    break;
                                case "Picnic":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.picnic);
                                    break;
                                case "Store":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.store);
                                    break;
                                case "Dirt Road":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.gravelroad);
                                    break;
                                case "Paved Road":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.pavedroad);
                                    break;
                                case "Gravel Road":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.gravelroad);
                                    break;
                                case "Highway":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.highway);
                                    break;
                                case "Bike":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.bike);
                                    break;
                                case "Pet":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.pet);
                                    break;
                                case "Water":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.water);
                                    break;
                                case "Seasonal Water":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.seasonalwater);
                                    break;
                                case "Bad Water":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.badwater);
                                    break;
                                case "Waterfall":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.waterfall);
                                    break;
                                case "Restaurant":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.restaurant);
                                    break;
                                case "Campsite":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.camping);
                                    break;
                                case "Group Campsite":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.groupcamping);
                                    break;
                                case "RV Camping":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.rvcamp);
                                    break;
                                case "Library":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.library);
                                    break;
                                case "Shelter":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.shelter);
                                    break;
                                case "Drink":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.drink);
                                    break;
                                case "Winery":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.winery);
                                    break;
                                case "Hotel":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.lodging);
                                    break;
                                case "Hospital":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.hospital);
                                    break;
                                case "Post Office":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.postoffice);
                                    break;
                                case "Bus":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.bus);
                                    break;
                                case "Railroad":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.railroad);
                                    break;
                                case "Tunnel":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.tunnel);
                                    break;
                                case "Ferry":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.ferry);
                                    break;
                                case "Warning":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.warning);
                                    break;
                                case "Church":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.church);
                                    break;
                                case "Cemetary":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.cemetary);
                                    break;
                                case "Historic":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.monument);
                                    break;
                                case "POI":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.poi);
                                    break;
                                case "Park Ranger":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.parkranger);
                                    break;
                                case "Park Office":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.parkoffice);
                                    break;
                                case "Laundry":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.laundry);
                                    break;
                                case "Privy":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.outhouse);
                                    break;
                                case "Bridge":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.bridge);
                                    break;
                                case "Visitor's Center":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.visitorcenter);
                                    break;
                                case "Cabin":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.cabin);
                                    break;
                                case "Shower":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.shower);
                                    break;
                                case "Pond":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.lake);
                                    break;
                                case "Lodging":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.lodging);
                                    break;
                                case "Alert":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.alert);
                                    break;
                                case "Geocache":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.geocache);
                                    break;
                                case "Trail Xing":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.trailxing);
                                    break;
                                case "View":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.view);
                                    break;
                                case "Mountain":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.mountain);
                                    break;
                                case "Art":
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.art);
                                    break;
                                // Type names are matched exactly, so any spelling not listed here
                                // gets the default pin.
                                default:
                                    icon = BitmapDescriptorFactory.defaultMarker();
                                    break;
                            }
                        }
                        

                        //Sets the title of the marker to the Name and the snippet to the Mile of the waypoint document.
                        if (unitsPref.equals("Miles")) {
                            // Any units value other than exactly "Miles" takes the kilometre
                            // branch below.
                            mMap.addMarker(new MarkerOptions().position(location).title(title).icon(icon).snippet("Mile: " + mileNum));
                        } else {
                            // Converted for the snippet, for example "10" becomes 16.09. A missing
                            // "Mile" shows as null, as it does in miles.
                            String kmMarker = mileNum == null ? null : String.format("%.2f", milesToKilometers(new Double(mileNum)));
                            mMap.addMarker(new MarkerOptions().position(location).title(title).icon(icon).snippet("Km: " + kmMarker));
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.getString("", "");
    }

    @Override
    protected void onResume() {
        // Updates resume only if tracking was on when the activity paused.
        super.onResume();
        if (tracking) {
            startLocationUpdates();
        }
    }

    @Override
    protected void onPause() {
        // Stops updates while the activity is not in the foreground. tracking stays true so that
        // onResume can restart them.
        super.onPause();
        if (tracking) {
            stopLocationUpdates();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the snapshot listener so it no longer adds markers once the activity is
        // destroyed.
        super.onDestroy();
        if (waypointsListener != null) {
            waypointsListener.remove();
        }
    }

    /**
     * Fetches the last known location into mCurrentLocation, then acts on the mode. "Tracking"
     * follows an update, "Initial" zooms in, and any other string, such as "null", only caches the
     * fix.
     */
    private void getDeviceLocation(String mode) {

        Log.d(TAG, "getDeviceLocation: Called. Getting current location.");

        // A client is created again on every call, and startLocationUpdates and
        // stopLocationUpdates use whichever was created last.
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        try {
            if (mPermissionGranted) {

                Log.d(TAG, "getDeviceLocation: mPermissionGranted==true");

                // The last known location can be null even when the task succeeds. That case
                // reaches the catch in "Initial" or throws in the "Tracking" branch.
                final Task location = mFusedLocationProviderClient.getLastLocation();
                location.addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(@NonNull Task task) {
                        if (task.isSuccessful()) {

                            Log.d(TAG, "getDeviceLocation: found location!");
                            mCurrentLocation = (Location) task.getResult();

                            switch (mode) {
                                case "Tracking":

                                    // Moves to the position delivered with the update and keeps
                                    // the current zoom, then refreshes the trail readouts from
                                    // mCurrentLocation.
                                    moveCamera(locationResult.getLastLocation());
                                    updateTrailPosition();
                                    break;
                                case "Initial":

                                    try {

                                        // Zoom 15 is the same level used for focus points.
                                        moveCamera(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()), 15f);

                                    } catch (NullPointerException e) {

                                        e.printStackTrace();
                                        Toast.makeText(MapActivity.this, "Could not get your current location!", Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                            }
                        } else {
                            // A failed task leaves mCurrentLocation unchanged.
                            Log.d(TAG, "onComplete: current location is null");
                            Toast.makeText(MapActivity.this, "Cannot Get Location", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } catch (SecurityException e) {
            // Thrown if permission was revoked after mPermissionGranted was set.
            Log.e(TAG, "getDeviceLocation: Security Exception: " + e.getMessage());
        }

        Log.d(TAG, "getDeviceLocation: end of method");
    }

    /**
     * Picks the camera position from the segment, then turns tracking off.
     */
    private void resetCamera() {
        Log.d(TAG, "resetCamera: segmentNum == " + segmentNum);

        Log.d(TAG, "resetCamera: segmentNum == " + segmentNum);
        // The master trail always uses the fixed wide view at zoom 5.
        if (segmentNum == 0) {
            defaultCamera();
        } else {

            // Focus points apply only to the first reset. For example, a screen opened with focus
            // points zooms to them, and pressing reset later moves to the segment's stored centre.
            if (focusPoints != null){
                //If camera is being focused on points
                moveCamera(new LatLng(focusPoints[0], focusPoints[1]), 15f);
                focusPoints = null;
            } else {
                //default behavior of camera if no focus points are provided.
                segmentRef.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        // Reads "Center Point" as a GeoPoint and "Zoom" as a string holding a
                        // number.
                        if (documentSnapshot.exists()) {
                            try {

                                GeoPoint centerPoint = documentSnapshot.getGeoPoint("Center Point");
                                LatLng location = new LatLng(centerPoint.getLatitude(), centerPoint.getLongitude());
                                // A missing "Zoom" makes parseFloat throw NullPointerException, as
                                // a missing "Center Point" does one line up. Both reach the catch
                                // below.
                                float zoom = Float.parseFloat(documentSnapshot.getString("Zoom"));
                                moveCamera(location, zoom);

                            } catch (NullPointerException e) {

                                // The camera stays where it was when a field is missing.
                                e.printStackTrace();
                            }
                        } else {

                            // A segment without a document falls back to the fixed wide view.
                            defaultCamera();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                        // A failed read also falls back to the fixed wide view.
                        defaultCamera();
                    }
                });
            }


        }
        // The camera reset ends tracking, and the reset button's listener resets the icon to
        // match.
        tracking = false;
        // On the first call from onMapReady, getDeviceLocation has not yet run, so the client is
        // null and the NullPointerException is expected here.
        try{
            stopLocationUpdates();
        } catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Recentres without changing the zoom, so a user's zoom level holds while tracking.
     */
    private void moveCamera(Location location) {
        Log.d(TAG, "moveCamera: fired off");
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    /**
     * Recentres and sets the zoom level in one move, with no animation.
     */
    private void moveCamera(LatLng latLng, float zoom) {

        Log.d(TAG, "moveCamera: Moving the camera to Lat: " + latLng.latitude + " Lng: " + latLng.longitude);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
    }

    /**
     * Zoom 5 is a wide regional view.
     */
    private void defaultCamera(){
        LatLng latLng = new LatLng(35.41638889, -79.48027778);
        Log.d(TAG, "defaultCamera: Moving the camera to Lat: " + latLng.latitude + " Lng: " + latLng.longitude);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 5));
    }

    /**
     * Needs mFusedLocationProviderClient to have been created by getDeviceLocation.
     */
    private void startLocationUpdates(){

        Log.d(TAG, "startLocationUpdates: Starting");

        try {
            // Delivers results on the main looper, so locationCallback runs on the UI thread.
            mFusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        } catch (SecurityException e){
            e.printStackTrace();
        }

    }

    /**
     * Throws NullPointerException if no client has been created yet, which resetCamera catches.
     */
    private void stopLocationUpdates(){

        Log.d(TAG, "stopLocationUpdates: Stop tracking");
        mFusedLocationProviderClient.removeLocationUpdates(locationCallback);

    }

    /**
     * Asks the fragment for the map. onMapReady runs once the map is available.
     */
    private void initMap() {

        Log.d(TAG, "initMap: Initializing map");
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

    }

    /**
     * Asks for both permissions together unless both are already held. Only the held case calls
     * initMap directly.
     */
    private void getPermissions(){

        String[] permissions = {FINE_LOCATION, COARSE_LOCATION};

        if (ContextCompat.checkSelfPermission(getApplicationContext(), FINE_LOCATION)== PackageManager.PERMISSION_GRANTED){

            if (ContextCompat.checkSelfPermission(getApplicationContext(), COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED){

                Log.d(TAG, "getPermissions: Permissions granted.");
                mPermissionGranted = true;
                initMap();
            } else{
                // The answer comes back in onRequestPermissionsResult under
                // PERMISSION_REQUEST_CODE.
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
            }

        } else{
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Creates the map only if every requested permission was granted. Otherwise the map is never
     * initialized.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        Log.d(TAG, "onRequestPermissionsResult: Checking for permissions granted");

        switch(requestCode){
            case PERMISSION_REQUEST_CODE:{
                // An empty result, as when the request is interrupted, changes nothing.
                if (grantResults.length > 0){
                    for (int i = 0; i < grantResults.length; i++){
                        // A single denial, for example coarse granted but fine denied, is enough
                        // to keep the map from being created.
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                            mPermissionGranted = false;
                            return;
                        }
                    }
                    // Reached only when every entry was granted.
                    mPermissionGranted = true;
                    //initialize the map
                    initMap();
                }
            }
        }
    }


    /**
     * Defines the update rate for tracking, used when updates start.
     */
    protected void createLocationRequest() {

        locationRequest = new LocationRequest();
        // Asks for an update every 10 seconds and accepts them as often as every 5 seconds, with
        // high accuracy.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    }

    /**
     * On a numbered segment, finds the trail vertex nearest the user and sums the trail length up
     * to it. The results are stored as two-decimal strings and shown in the readouts.
     */
    private void updateTrailPosition() {

        if (segmentNum == 0) {
            // The readout needs a fix, which a waypoint tap may come before.
            if (showCoordinatesPref && mCurrentLocation != null){
                setUserCoordinatesTextOn(true);
            }
        } else {

            // With an empty list, as before the segment KML has loaded, closestDistance stays
            // Double.MAX_VALUE, closestLatLng stays null and the mile stays 0.
            double closestDistance = Double.MAX_VALUE;
            LatLng closestLatLng = null;
            double distanceFromUserToTrail = 0;
            Log.d(TAG, "updateTrailPosition: mCurrentLocation: " + mCurrentLocation.toString());
            LatLng userLocation = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
            //Step 1: find closest point to user's location
            for (LatLng tempLatLng : mRunningLatLngList) {
                // A straight-line distance to each vertex, in unitsPref, so nearness is measured
                // to vertices rather than to the lines between them.
                distanceFromUserToTrail = distance(userLocation.latitude, userLocation.longitude, tempLatLng.latitude, tempLatLng.longitude, unitsPref);

                // The strict comparison keeps the first of two equally close vertices.
                if (distanceFromUserToTrail < closestDistance) {
                    closestLatLng = tempLatLng;
                    closestDistance = distanceFromUserToTrail;
                }
            }
            Log.d(TAG, "updateTrailPosition: Closest Trailpoint: " + closestLatLng + " at " + closestDistance + " " + unitsPref + " away!");

            // Step 2: go through the list and add distance between points until you have the mile number, stop adding if you get to the location
            double userMile = 0;
            // Example: for vertices A, B, C, D with C closest, the loop adds AB and BC, then stops
            // when the previous point is C. With A closest, the mile is 0.
            for (int i = 1; i < mRunningLatLngList.size(); i++) {

                LatLng point = mRunningLatLngList.get(i);
                LatLng lastPoint = mRunningLatLngList.get(i - 1);
                //Stop adding distances if you've reached the closest trail point
                if (lastPoint == closestLatLng) {

                    break;

                } else {
                    //keep adding the distance
                    userMile = userMile + (distance(point.latitude, point.longitude, lastPoint.latitude, lastPoint.longitude, unitsPref));

                }

            }
            // The result is in the units chosen in settings, since distance converts each leg.
            Log.d(TAG, "updateTrailPosition: User Location (Segment Mile): " + userMile);

            // Two decimals in unitsPref, so 3.456 becomes "3.46". The point is kept in every locale,
            // as both are read back with Double.parseDouble.
            userMileOnTrail = String.format(Locale.US, "%.2f", userMile);
            // Stores the straight-line gap to the nearest vertex, which decides whether the
            // readout shows the distance-off-trail line.
            userDistanceOffTrail = String.format(Locale.US, "%.2f", closestDistance);
            // Turned on only after both strings are formatted, since the readout parses
            // userDistanceOffTrail.
            setUserMileTextOn(true);
            // The text is updated even when the setting hides the view. The visibility set in
            // onCreate decides whether it is seen.
            setUserCoordinatesTextOn(true);
        }
    }

    /**
     * Mirrors setUserMileTextOn for the coordinates. Passing true requires mCurrentLocation to be
     * set.
     */
    private void setUserCoordinatesTextOn(boolean b) {
        Log.d(TAG, "setUserCoordinatesTextOn: called, on: " + b);
        if (b) {
            userCoordinatesText.setTextColor(getResources().getColor(R.color.tracking_on));

            // As with the mile readout, the thread only posts the update to the UI thread.
            Thread coordinatesTextThread = new Thread() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // West is named by the suffix, so the longitude drops its minus sign.
                            userCoordinatesText.setText(mCurrentLocation.getLatitude() + " N, " + Math.abs(mCurrentLocation.getLongitude()) + " W");
                        }
                    });
                }
            };
            coordinatesTextThread.start();

        } else {
            userCoordinatesText.setTextColor(getResources().getColor(R.color.tracking_off));
        }

    }

    /**
     * Collects the layer's line points into mRunningLatLngList and returns the sum of the
     * distances between consecutive points, in unitsPref.
     */
    public double calculateLength(KmlLayer kmlLayer) {
        Log.d(TAG, "calculateLength: fired off");
        double length = 0;

        // Only points under containers are collected. Placemarks at the top level of the layer are
        // not read.
        if (kmlLayer.hasContainers()) {
            Log.d(TAG, "calculateLength: layer passed has containers");
            accessContainers(kmlLayer.getContainers());
            Log.d(TAG, "calculateLength: received back: " + mRunningLatLngList);
        }

        // The list is appended to and not cleared, so the sum covers every point collected so far.
        // resetMRunningLatLngList empties it.
        if (!mRunningLatLngList.isEmpty()) {
            Log.d(TAG, "calculateLength: mRunningLatLngList is not empty!");

            // Example: three points in a row, each 1 mile from the next, give 2 miles.
            for (int i = 1; i < mRunningLatLngList.size(); i++) {
                LatLng point = mRunningLatLngList.get(i);
                LatLng lastPoint = mRunningLatLngList.get(i - 1);
                length = length + (distance(point.latitude, point.longitude, lastPoint.latitude, lastPoint.longitude, unitsPref));
            }
            Log.d(TAG, "calculateLength: Total length of layer: " + length);
        }

        return length;

    }


    /**
     * Walks containers depth first and appends their line points to mRunningLatLngList.
     */
    public void accessContainers(Iterable<KmlContainer> kmlContainerIterable) {

        Log.d(TAG, "accessContainers: fired off");
        ArrayList<LatLng> returnLatLngList = new ArrayList<>();

        for (KmlContainer kmlContainer : kmlContainerIterable) {

            if (kmlContainer != null) {
                // A container with child containers is walked into, and its own placemarks are
                // then skipped.
                if (kmlContainer.hasContainers()) {
                    Log.d(TAG, "accessContainers: container has containers");
                    accessContainers(kmlContainer.getContainers());
                } else if (kmlContainer.hasPlacemarks()) {
                    Log.d(TAG, "accessContainers: container has placemarks");
                    returnLatLngList.addAll(accessPlacemarks(kmlContainer.getPlacemarks()));
                }
            }
        }
        Log.d(TAG, "accessContainers: is adding this to mRunningLatLngList: " + returnLatLngList);
        // Nested containers append their points during the recursive call, so they land before
        // this level's placemark points.
        mRunningLatLngList.addAll(returnLatLngList);
    }

    /**
     * Returns the points of each LineString placemark and of each member of a MultiGeometry. Other
     * geometry types add nothing.
     */
    private ArrayList<LatLng> accessPlacemarks(Iterable<KmlPlacemark> kmlPlacemarks) {

        Log.d(TAG, "accessPlacemarks: fired off");
        ArrayList<LatLng> newLatLngList = new ArrayList<>();

        for (KmlPlacemark kmlPlacemark : kmlPlacemarks) {
            if (kmlPlacemark != null) {

                Geometry geometry = kmlPlacemark.getGeometry();

                // Null placemarks are skipped above, but the geometry itself is assumed to be
                // present.
                if (geometry.getGeometryType().equals("LineString")) {

                    KmlLineString kmlLineString = (KmlLineString) geometry;
                    newLatLngList.addAll(kmlLineString.getGeometryObject());
                    Log.d(TAG, "accessPlacemarks: KmlLineString added to mLatLngList");

                } else if (geometry.getGeometryType().equals("MultiGeometry")) {
                    Log.d(TAG, "accessPlacemarks: else if: geometry type MultiGeometry confirmed");

                    // Each member is cast to a LineString, so this branch expects multigeometries
                    // made only of lines.
                    ArrayList<Geometry> geometryList = (ArrayList<Geometry>) geometry.getGeometryObject();

                    for (Geometry geometryValue : geometryList) {

                        KmlLineString kmlLineString = (KmlLineString) geometryValue;
                        newLatLngList.addAll(kmlLineString.getGeometryObject());
                        Log.d(TAG, "accessPlacemarks: for loop: KmlLineString added to mLatLngList");
                    }
                }
            }
        }
        return newLatLngList;
    }


    /**
     * Uses the exact factor for the international mile. For example, 10 miles gives 16.09344 km.
     */
    private static double milesToKilometers(double mi) {

        return mi * 1.609344;

    }


    /**
     * Great-circle distance by the spherical law of cosines, returned in miles unless units is
     * "Kilometers" in any case.
     */
    private static double distance(double lat1, double lon1, double lat2, double lon2, String units) {
        // Identical points return 0 directly, without going through acos.
        if ((lat1 == lat2) && (lon1 == lon2)) {
            return 0;
        } else {
            double theta = lon1 - lon2;
            double dist = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) + Math.cos(Math.toRadians(lat1))
                    * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(theta));
            // Rounding can push the cosine just past 1 for very close points, which makes acos
            // return NaN.
            dist = Math.acos(dist);
            dist = Math.toDegrees(dist);
            // Degrees of arc times 60 nautical miles times 1.1515 statute miles per nautical mile.
            // For example, one degree of latitude gives 69.09 miles.
            dist = dist * 60 * 1.1515;

            // The NaN from near-identical points becomes 0.
            if (Double.isNaN(dist)) {
                return 0;
            }
            // The conversion happens after the NaN check, so a result of 0 is never converted.
            if (units.equalsIgnoreCase("Kilometers")) {
                dist = milesToKilometers(dist);
            }
            return (dist);
        }
    }

    /**
     * Empties the vertex list, so the next calculateLength starts from no points.
     */
    public void resetMRunningLatLngList() {
        mRunningLatLngList.clear();
    }


    /**
     * Loads the bundled master trail for 0. For other numbers, it loads the segment, alternates
     * and side-trails files from the "KML files/" folder in storage.
     */
    private void addTrailLayer(Integer integer) {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference ref = storage.getInstance().getReference();
        StorageReference kmlSegmentReference;
        StorageReference kmlAlternateReference;
        StorageReference kmlSidetrailReference;
        String segmentFileName;
        String alternateFileName;
        String sidetrailFileName;


        String layerObjectAlternate = "alternates";
        String layerObjectSegment = "segment";
        String layerObjectSidetrails = "trails";

        try {
            // The bundled layer is drawn but never measured, so mRunningLatLngList stays empty and
            // the trail mile is not used for segment 0.
            if (integer == 0) {

                Log.d(TAG, "addTrailLayer: adding MST master");
                trail = new KmlLayer(mMap, R.raw.mst, getApplicationContext());
                trail.addLayerToMap();


            } else {

                // The mile readout is shown only on numbered segments.
                userMileText.setVisibility(View.VISIBLE);
                // This local string hides the segmentNum field within this block.
                String segmentNum = Integer.toString(integer);
                // For segment 3 the names are segment3.kml, segment3alternates.kml and
                // segment3sidetrails.kml.
                segmentFileName = "segment" + segmentNum + ".kml";
                alternateFileName = "segment" + segmentNum + "alternates.kml";
                sidetrailFileName = "segment" + segmentNum + "sidetrails.kml";

                kmlSegmentReference = ref.child("KML files/" + segmentFileName);
                kmlAlternateReference = ref.child("KML files/" + alternateFileName);
                kmlSidetrailReference = ref.child("KML files/" + sidetrailFileName);


                // The three loads run independently, so they can finish in any order. Only the
                // "segment" one fills the trail, its vertices and the length.
                loadKmlFile(segmentFileName, kmlSegmentReference, layerObjectSegment);
                loadKmlFile(alternateFileName, kmlAlternateReference, layerObjectAlternate);
                loadKmlFile(sidetrailFileName, kmlSidetrailReference, layerObjectSidetrails);


            }
        } catch (XmlPullParserException e) {
            // These catches cover the bundled parse. Numbered segments handle their errors inside
            // loadKml.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Downloads the file into the app's files directory when online and parses it once the
     * download succeeds. Offline, it parses whatever copy a past download left there.
     */
    private void loadKmlFile(String kmlFileName, StorageReference kmlReference, String layerObject) {

        // Downloaded into the app's files directory, which openFileInput reads in loadKml.
        File kmlFile = new File(getFilesDir(), kmlFileName);

        // Whether a network is up decides between a fresh download and the saved copy.
        if (isOnline()) {
            // Parsing waits for the download to finish, so the layer appears after this method
            // returns.
            kmlReference.getFile(kmlFile)
                    .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {

                            Log.d(TAG, "Absolute File path:" + kmlFile.getAbsolutePath());
                            loadKml(kmlFileName, layerObject);

                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    // A failed download is only logged. The saved copy is not tried in this case.
                    Log.d(TAG, "Could not get " + layerObject + " KML from database.");
                }
            });
        } else {
            // The toast appears once for each of the three files when offline.
            Toast.makeText(this, "No internet connection, trying to load saved files.", Toast.LENGTH_LONG).show();
            //If network is not connected try and open the saved file.
            Log.d(TAG, "loadInfo: not online, trying to load cached " + layerObject + " KML file.");
            // If no earlier download left a file, openFileInput fails and loadKml logs the error.
            loadKml(kmlFileName, layerObject);
        }


    }



    /**
     * Parses a saved KML file from the files directory and adds it to the map. For the "segment"
     * layer, it also fills the vertex list and the segment length.
     */
    private void loadKml(String kmlFileName, String layerObject) {
        // The stream is closed however the parse ends.
        try (InputStream inputStream = openFileInput(kmlFileName)) {
            // Compared ignoring case, while every other layer value goes to the side-trail branch.
            if (layerObject.equalsIgnoreCase("segment")) {
                trail = new KmlLayer(mMap, inputStream, getApplicationContext());
                trail.addLayerToMap();

                // calculateLength also fills mRunningLatLngList, which updateTrailPosition needs
                // for a numbered segment.
                segmentLength = calculateLength(trail);
            } else {
                //alternates and side trails both go on the side trail layer
                sidetrails = new KmlLayer(mMap, inputStream, getApplicationContext());
                // Alternates and side trails each add their own layer, and this field keeps only
                // whichever one finished parsing last.
                sidetrails.addLayerToMap();
            }

        } catch (XmlPullParserException e) {
            // A malformed file leaves its layer off the map and, for the segment, leaves the
            // length and vertex list unchanged.
            e.printStackTrace();
        } catch (IOException e) {
            // Covers a missing saved file, since the exception openFileInput throws for it is an
            // IOException.
            e.printStackTrace();
        }


    }

    /**
     * Treats the device as online whenever the system reports an active network, without checking
     * that the network is connected.
     */
    private boolean isOnline() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        // A missing ConnectivityManager counts as offline.
        boolean b = netInfo != null;
        Log.d(TAG, "isOnline: " + b);

        return b;

    }


}
