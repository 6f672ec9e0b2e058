/*
 * Lets the signed-in user change the trail name and bio stored in their Firestore "users"
 * document. The FirebaseUserManager passed in the arguments under "fum" supplies the current
 * values as input hints, and it is updated in memory after each successful write. Pressing save
 * sends both fields through checkNewInfo, which validates each one on its own. A valid trail name
 * goes to checkForDuplicateTrailName, which writes it only when no user document already has that
 * "Display Name". A valid bio goes straight to setNewBio, and cancel pops the back stack without
 * saving.
 */
package app.briravia.themstguide;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

public class EditProfileFragment extends Fragment {

    private static final String TAG = "EditProfileFragment";

    private EditText editTrailName;
    private EditText editBio;
    private ImageButton cancelButton;
    private ImageButton saveButton;

    /**
     * Read in onViewCreated; its uid names the users document that both write paths update, so a
     * user must be signed in before saving.
     */
    private FirebaseUser currentUser;

    private FirebaseAuth mAuth;

    /**
     * Shared profile object from the arguments; stays null when there are no arguments or the
     * value has another type.
     */
    private FirebaseUserManager fum;

    public EditProfileFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                // Bundle.get returns Object; a value of another type throws ClassCastException,
                // which is caught and leaves fum null.
                fum = (FirebaseUserManager) bundle.get("fum");
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_edit_profile, container, false);
    }



    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        editTrailName = view.findViewById(R.id.editTrailName);
        editBio = view.findViewById(R.id.editBio);
        cancelButton = view.findViewById(R.id.cancelButton);
        saveButton = view.findViewById(R.id.saveButton);

        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
        // init attaches listeners to the views found above, so it must run after the findViewById
        // calls.
        init();
    }

    private void init() {
        try {
            // A null fum throws here and is caught, leaving the layout's own hint in place.
            editTrailName.setHint(fum.getDisplayName());
        } catch (NullPointerException e ) {
            e.printStackTrace();
        }

        try {
            // An empty stored bio, as written for new users, keeps the layout's default hint; a
            // null bio or fum throws and is caught.
            if (!fum.getBio().equals("")) {
                editBio.setHint(fum.getBio());
            }
        } catch (NullPointerException e ) {
            e.printStackTrace();
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The nulls remain only if getText returns null; otherwise both strings are
                // passed, empty when the field was left untouched.
                String newTrailName = null;
                String newBio = null;
                if (editTrailName.getText() != null) {
                    newTrailName = editTrailName.getText().toString();
                }

                if (editBio.getText() != null) {
                    newBio = editBio.getText().toString();
                }
                checkNewInfo(newTrailName, newBio);
            }

        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
    }

    private void checkNewInfo(String trailName, String bio) {
        // Only the trail name is trimmed; the bio is checked and saved with its surrounding
        // spaces.
        trailName = trailName.trim();
        // An empty name is skipped without a message, so the user can save just a bio; the bio
        // check below runs whatever happens here.
        if (!trailName.equals("")) {
            if (trailName.length() >= 3) {
                if (trailName.length() <= 30) {
                    char[] nameArray = trailName.toCharArray();
                    int spaceCounter = 0;
                    for (char c : nameArray) {
                        if (c == ' ') {
                            spaceCounter += 1;
                        }
                    }
                    // The limit uses integer division on the trimmed length: "a b c" has length 5
                    // and 2 spaces, 5/2 = 2 and 2 < 2 fails, so it is rejected; "ab cd" has 1
                    // space and passes.
                    if (spaceCounter < trailName.length()/2) {
                        //Check the name isn't taken, then write it to the database
                        checkForDuplicateTrailName(trailName);
                    } else {
                        Toast.makeText(getContext(), "Too many spaces in Trail Name, add more characters!",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), "Trail name must not exceed 30 characters!",
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), "Trail name must be at least 3 characters!",
                        Toast.LENGTH_SHORT).show();
            }
        }
        Log.d(TAG, "Bio: " + bio);
        // Same pattern as the name: empty means leave the bio unchanged, otherwise it must be 2 to
        // 1000 characters.
        if (!bio.equals("")) {
            if (bio.length() >= 2) {
                if (bio.length() <= 1000) {
                    //Save new Bio to Database
                    setNewBio(bio);
                } else {
                    Toast.makeText(getContext(), "Bio must not exceed 1000 characters!",
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), "Bio must be at least 2 characters!",
                        Toast.LENGTH_SHORT).show();
            }
        }

    }


    private void setNewBio(final String newBio) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // The answer may come after the user has left this screen, so its toast uses the app's
        // context.
        final Context context = requireContext().getApplicationContext();
        // update changes only the named field and fails if no document exists for this uid.
        DocumentReference userRef = db.collection("users").document(currentUser.getUid());
        userRef
                .update("Bio", newBio)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "New bio " + newBio + " saved!");
                        // The shared manager and the hint change only after Firestore confirms the
                        // write, so a failed save leaves both as they were.
                        fum.setBio(newBio);
                        editBio.setHint(newBio);
                        Toast.makeText(context, "Bio updated!", Toast.LENGTH_LONG).show();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "Error writing document", e);
                        Toast.makeText(context, "Error: Could not update bio", Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void checkForDuplicateTrailName(final String newTrailName) {
        final FirebaseFirestore db = FirebaseFirestore.getInstance();
        final Context context = requireContext().getApplicationContext();

        // Exact, case-sensitive equality on the trimmed name, so "Ridge" and "ridge" count as
        // different names.
        db.collection("users").whereEqualTo("Display Name", newTrailName)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        Log.d(TAG, "updateFirestoreDB: task.getresult= "
                                + (task.isSuccessful() ? String.valueOf(task.getResult()) : null));
                        if (task.isSuccessful()) {
                            boolean taken = false;
                            // Any matching document counts, including the user's own when they
                            // resubmit their current name.
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Log.d(TAG, document.getId() + " => " + document.getData());
                                taken = true;
                            }
                            if (taken == true) {
                                Toast.makeText(context, "Username already taken!",
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // The write targets the same document and field that the query
                                // above searched.
                                db.collection("users").document(currentUser.getUid())
                                        .update("Display Name", newTrailName)
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                Log.d(TAG, "New trail name " + newTrailName + " saved!");
                                                fum.setDisplayName(newTrailName);
                                                editTrailName.setHint(newTrailName);
                                                Toast.makeText(context, "Trail name updated!", Toast.LENGTH_LONG).show();
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                Log.w(TAG, "Error writing document", e);
                                                Toast.makeText(context, "Error: Could not change trail name", Toast.LENGTH_LONG).show();
                                            }
                                        });
                            }
                        } else {
                            // A failed query writes nothing and reports the same error as a failed
                            // write.
                            Toast.makeText(context, "Error: Could not change trail name", Toast.LENGTH_LONG).show();
                            Log.d(TAG, "Error: Could not access database", task.getException());
                        }
                    }
                });
    }

}
