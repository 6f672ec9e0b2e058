/*
 * Holds one user's profile fields, loaded from their document in the Firestore "users" collection,
 * whose id is the FirebaseUser uid. The constructor starts an asynchronous read in initUser. When
 * the document exists and has a "User Level" field, its values are copied into the fields and
 * initListener is set to true. Otherwise createNewUserDocument writes default values and initUser
 * runs again to load them. Until initListener fires, the getters return null or 0. Parcelable
 * support copies the loaded fields, so the object can be placed in a Bundle, as
 * EditProfileFragment receives it.
 */
package app.briravia.themstguide;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FirebaseUserManager implements Parcelable {

    private static final String TAG = "FirebaseUserManager";

    /**
     * Field initializers run before either constructor body, so usersCollection is ready when the
     * user constructor builds userRef.
     */
    private FirebaseFirestore db = FirebaseFirestore.getInstance();
    private final CollectionReference usersCollection = db.collection("users");
    /**
     * Set only by the user constructor; the Parcel constructor leaves it null.
     */
    private DocumentReference userRef;

    private FirebaseUser user;

    private ArrayList<String> badges;
    private String bio;
    /**
     * Counts are held as double, while initUser reads them from Firestore as long values that
     * widen on the setter call.
     */
    private double comments;
    private Timestamp date;
    private String displayName;
    private double friendCount;
    private ArrayList<String> friends;
    private GeoPoint mostRecentLocation;
    private String userImageUrl;
    private String userLevel;
    private double waypointCheckIns;

    /**
     * Public so screens can observe the load; it is set to true only after a successful read and
     * is never set on any failure path.
     */
    public MutableLiveData<Boolean> initListener = new MutableLiveData<>();


    FirebaseUserManager(FirebaseUser user) {
        this.user = user;
        // The document id is the auth uid, the same key EditProfileFragment writes to.
        userRef = usersCollection.document(user.getUid());
        try {
            initUser();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void initUser() {
        userRef.get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot userDoc = task.getResult();
                            if (userDoc.exists()) {
                                // A document without "User Level" is treated like a missing one;
                                // createNewUserDocument then uses set(), which replaces any fields
                                // already in it with the defaults.
                                if(userDoc.contains("User Level")) {
                                    Map<String, Object> map = userDoc.getData();
                                    //This for loop goes through the whole user document data from Firestore
                                    //and initialize the user with them
                                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                                        // The try sits inside the loop, so a value of an
                                        // unexpected type makes only that one field's cast fail
                                        // and be skipped.
                                        try {
                                            // Keys are Firestore field names; unknown keys reach
                                            // the empty default and are ignored.
                                            switch (entry.getKey()) {
                                                case "Badges" :
                                                    FirebaseUserManager.this.setBadges((ArrayList<String>) entry.getValue());
                                                    break;
                                                case "Bio" :
                                                    FirebaseUserManager.this.setBio((String) entry.getValue());
                                                    break;
                                                case "Comments" :
                                                    // Firestore returns whole numbers as Long, hence the
                                                    // cast to long; a value stored as a fractional
                                                    // number arrives as Double and this cast throws.
                                                    FirebaseUserManager.this.setComments((long) entry.getValue());
                                                    break;
                                                case "Created On" :
                                                    FirebaseUserManager.this.setDate((Timestamp) entry.getValue());
                                                    break;
                                                case "Display Name" :
                                                    FirebaseUserManager.this.setDisplayName((String) entry.getValue());
                                                    break;
                                                case "Friend Count" :
                                                    FirebaseUserManager.this.setFriendCount((long) entry.getValue());
                                                    break;
                                                case "Friends" :
                                                    FirebaseUserManager.this.setFriends((ArrayList<String>) entry.getValue());
                                                    break;
                                                case "Most Recent Location" :
                                                    FirebaseUserManager.this.setMostRecentLocation((GeoPoint) entry.getValue());
                                                    break;
                                                case "User Image URL" :
                                                    FirebaseUserManager.this.setUserImageUrl((String) entry.getValue());
                                                    break;
                                                case "User Level" :
                                                    FirebaseUserManager.this.setUserLevel((String) entry.getValue());
                                                    break;
                                                case "Waypoint Check-Ins" :
                                                    FirebaseUserManager.this.setWaypointCheckIns((long) entry.getValue());
                                                default:
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    Log.d(TAG, "initUser: finshed, setting subject value to true");
                                    // Task listeners added without an executor run on the main
                                    // thread, which MutableLiveData.setValue requires.
                                    initListener.setValue(true);
                                } else {
                                    Log.d(TAG, "checkDisplayName: User does not have a userLevel, creating user document");
                                    createNewUserDocument(user);
                                }
                            } else {
                                Log.d(TAG, "checkDisplayName: User document does not exist, creating user document");
                                createNewUserDocument(user);
                            }
                        } else {
                            // A failed read is only logged; the fields stay unset and initListener
                            // receives no value.
                            Log.d(TAG, "initUser: Failed with: ", task.getException());
                        }
                    }
                });
    }

    private void createNewUserDocument(FirebaseUser user) {
        Map<String, Object> userData = new HashMap<>();
        userData.put("Badges", Arrays.asList("Hiker"));
        userData.put("Bio", "");
        // Written as the integer 0, which Firestore stores as an integer, so initUser's long casts
        // accept it on the next read.
        userData.put("Comments", 0);
        userData.put("Created On", new Timestamp(new Date()));
        if (user.getDisplayName() != null) {
            userData.put("Display Name", user.getDisplayName());
        } else {
            // Fall back to the part of the e-mail address before the '@'
            StringBuilder name = new StringBuilder(user.getEmail());
            // Keeps the characters before the first '@'; for an address whose local part is
            // "trail" the name becomes "trail".
            userData.put("Display Name", name.substring(0, name.indexOf("@")));
        }
        userData.put("Friend Count", 0);
        // Friends starts as a one-element list holding an empty string, not as an empty list.
        userData.put("Friends", Arrays.asList(""));
        try {
            // When the user has no photo, getPhotoUrl returns null, the NullPointerException is
            // caught, and the document is written without a "User Image URL" field.
            userData.put("User Image URL", user.getPhotoUrl().toString());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        userData.put("User Level", "Hiker");
        userData.put("Waypoint Check-Ins", 0);

        // On success initUser reads the document back; because "User Level" is now present, that
        // second pass loads the values instead of creating the document again.
        userRef.set(userData)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "createNewUserDocument: new user successfully written!");
                        initUser();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Nothing retries after a failed write, so initListener is never set.
                        Log.w(TAG, "Error writing new user document", e);
                    }
                });

    }


    public ArrayList<String> getBadges() {
        return badges;
    }

    public void setBadges(ArrayList<String> badges) {
        this.badges = badges;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public double getComments() {
        return comments;
    }

    public void setComments(double comments) {
        this.comments = comments;
    }

    public Timestamp getDate() {
        return date;
    }

    public void setDate(Timestamp date) {
        this.date = date;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public double getFriendCount() {
        return friendCount;
    }

    public void setFriendCount(double friendCount) {
        this.friendCount = friendCount;
    }

    public ArrayList<String> getFriends() {
        return friends;
    }

    public void setFriends(ArrayList<String> friends) {
        this.friends = friends;
    }

    public GeoPoint getMostRecentLocation() {
        return mostRecentLocation;
    }

    public void setMostRecentLocation(GeoPoint mostRecentLocation) {
        this.mostRecentLocation = mostRecentLocation;
    }

    public String getUserImageUrl() {
        return userImageUrl;
    }

    public void setUserImageUrl(String userImageUrl) {
        this.userImageUrl = userImageUrl;
    }

    public String getUserLevel() {
        return userLevel;
    }

    public void setUserLevel(String userLevel) {
        this.userLevel = userLevel;
    }

    public double getWaypointCheckIns() {
        return waypointCheckIns;
    }

    public void setWaypointCheckIns(double waypointCheckIns) {
        this.waypointCheckIns = waypointCheckIns;
    }

    /**
     * Reads the values in exactly the order writeToParcel writes them, so a change to one must be
     * mirrored in the other. mostRecentLocation is not in the parcel and stays null, and initUser
     * is not called.
     */
    protected FirebaseUserManager(Parcel in) {
        user = in.readParcelable(FirebaseUser.class.getClassLoader());
        badges = in.createStringArrayList();
        bio = in.readString();
        comments = in.readDouble();
        date = in.readParcelable(Timestamp.class.getClassLoader());
        displayName = in.readString();
        friendCount = in.readDouble();
        friends = in.createStringArrayList();
        userImageUrl = in.readString();
        userLevel = in.readString();
        waypointCheckIns = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor above.
        dest.writeParcelable(user, flags);
        dest.writeStringList(badges);
        dest.writeString(bio);
        dest.writeDouble(comments);
        dest.writeParcelable(date, flags);
        dest.writeString(displayName);
        dest.writeDouble(friendCount);
        dest.writeStringList(friends);
        dest.writeString(userImageUrl);
        dest.writeString(userLevel);
        dest.writeDouble(waypointCheckIns);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel, for example when a Bundle holding
     * one is restored.
     */
    public static final Creator<FirebaseUserManager> CREATOR = new Creator<FirebaseUserManager>() {
        @Override
        public FirebaseUserManager createFromParcel(Parcel in) {
            return new FirebaseUserManager(in);
        }

        @Override
        public FirebaseUserManager[] newArray(int size) {
            return new FirebaseUserManager[size];
        }
    };
}
