/*
 * Shows a segment's comments, read live from a Firestore collection whose path comes in the
 * intent, and lets a signed-in user add, edit, delete or report them. A long press stores that
 * comment's reference in commentRef and opens a popup. The chosen item opens CommentDialog or
 * ConfirmDialog, which call back into the sendInput methods. New comments and edits are written to
 * the segment collection, and a copy tagged with a type and the comment's path goes to the
 * commentsReview collection, as do reports. The adapter listens for changes only between onStart
 * and onStop, and the buttons open the waypoints and map screens for the same segment.
 */
package app.briravia.themstguide;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements both dialogs' listener interfaces so they can hand their results back. ConfirmDialog
 * casts its host activity to its listener in onAttach and calls the Boolean sendInput, while
 * CommentDialog's results arrive through the two String overloads.
 */
public class CommentsActivity extends BaseActivity implements CommentDialog.OnInputListener, PopupMenu.OnMenuItemClickListener, ConfirmDialog.OnInputListener  {
    private static final String TAG = "CommentsActivity";

    /**
     * Taken once at construction; every read and write in this activity goes through this default
     * instance.
     */
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    private FirebaseAuth mAuth;
    /**
     * Built in onCreate from the intent's "Reference" path. The adapter's query and saveComment
     * both use it, so new comments land in the same collection that is displayed.
     */
    private CollectionReference commentsRef;
    String segmentSku;
    private String segmentMiles;
    private int segmentNum;
    private String segmentName;
    FloatingActionButton addCommentFab;
    ImageButton viewPdfButton;
    ImageButton commentsButton;
    private CommentsAdapter adapter;
    /**
     * Set on each long press to the pressed comment and read later by editComment and handleAction
     * once a dialog returns, so it names the most recently pressed comment. Null until the first
     * long press.
     */
    private DocumentReference commentRef;
    /**
     * Set to "delete" or "report" by the popup before ConfirmDialog opens; handleAction reads it
     * after confirmation.
     */
    private String action;
    /**
     * Read once in onCreate, so a sign-in or sign-out while this screen is open is not picked up.
     */
    private FirebaseUser currentUser;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();

        //Sets up recycler view
        try {
            Intent intent = getIntent();
            String reference = intent.getStringExtra("Reference");
            // db.collection throws on a null or malformed path, for example when the extra is
            // missing. The catch prints the stack trace and the recycler is then not set up.
            commentsRef = db.collection(reference);
            setUpRecyclerView();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Get the segment number, name, miles and sku from intent
        segmentNum = getIntent().getIntExtra("Segment", 0);
        segmentName = "Segment " + segmentNum;
        // Null when the extra is absent; the waypoints button checks for this.
        segmentMiles = getIntent().getStringExtra("Segment Miles");
        segmentSku = getIntent().getStringExtra("Sku");

        //Logs whether a user is signed in and sets up the layout
        checkUserAccess(segmentNum, segmentName);

    }

    //Shows a toast if no user is signed in; the layout is set up either way
    private void checkUserAccess(int segmentNum, String segmentName) {

        try {
            //If Current User = null, user is not logged in and shows toast
            if(currentUser != null) {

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
            // Even when the check itself throws, the buttons are still set up.
            setupLayout(segmentNum);
        }
    }

    //Setting up layout for PDF Button, Waypoints Button, Map Button and Comments FAB
    private void setupLayout(int segmentNum) {
        Log.d(TAG, "setupLayout: called");
        //Initialize and set layout for map button
        LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // One params object is shared by the map, comments and waypoints buttons, so all three get
        // weight 33 and split the row's spare width equally. The PDF button is GONE and takes no
        // space.
        buttonLayout.weight = 33;

        ImageButton mapImgBtn = findViewById(R.id.mapImgBtn);
        mapImgBtn.setLayoutParams(buttonLayout);

        //Hides PDF button
        viewPdfButton = findViewById(R.id.pdfImgBtn);
        viewPdfButton.setVisibility(View.GONE);

        //Sets up comments button
        commentsButton = findViewById(R.id.commentImgBtn);
        commentsButton.setLayoutParams(buttonLayout);

        //Sets up the add comment FAB and its functionality
        addCommentFab = findViewById(R.id.addCommentFab);

        // mAuth is always non-null here after onCreate, so the FAB is always wired. With no
        // signed-in user it only says so, as a comment is saved under the user's id.
        if(mAuth != null) {
            addCommentFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentUser == null) {
                        Toast.makeText(CommentsActivity.this, "User not signed in!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    CommentDialog dialog = new CommentDialog();
                    dialog.show(getSupportFragmentManager(), "Comment");
                }
            });
        }

        //Sets up the waypoints button
        ImageButton wayptImgBtn = findViewById(R.id.waypointImgBtn);
        wayptImgBtn.setLayoutParams(buttonLayout);
        wayptImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing "Segment Miles" extra leaves this null, and a toast shows instead of
                // opening the waypoints screen.
                if (segmentMiles != null) {
                    Intent intent = new Intent(CommentsActivity.this, WaypointsActivity.class);
                    intent.putExtra("Segment", segmentNum);
                    intent.putExtra("Segment Miles", segmentMiles);
                    startActivity(intent);
                } else {
                    Toast.makeText(CommentsActivity.this, "Segment Info must load before going to waypoints!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //Sets onClick functionality for MapImgBtn
        mapImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(CommentsActivity.this, "Loading map...", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(CommentsActivity.this, MapActivity.class);
                intent.putExtra("Segment", segmentNum);
                startActivity(intent);
            }
        });

        // SRC_ATOP draws black only over the icon's opaque pixels and leaves transparent areas as
        // they are.
        commentsButton.getDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);


    }

    //Sets up the Recycler View to hold comments from the segment
    private void setUpRecyclerView() {
        Log.d(TAG, "setUpRecyclerView: started");

        // Oldest first. Firestore's orderBy leaves out documents that lack a "Time" field, and
        // saveComment always writes one.
        Query query = commentsRef.orderBy("Time", Query.Direction.ASCENDING);

        FirestoreRecyclerOptions<CommentCard> options = new FirestoreRecyclerOptions.Builder<CommentCard>()
                .setQuery(query, CommentCard.class)
                .build();

        adapter = new CommentsAdapter(options);

        RecyclerView commentRecycler = findViewById(R.id.commentsRecycler);
        // The list's own size does not depend on how many comments it holds, so item changes need
        // not re-measure the RecyclerView.
        commentRecycler.setHasFixedSize(true);
        commentRecycler.setLayoutManager(new LinearLayoutManager(this));

        commentRecycler.setAdapter(adapter);

        adapter.setOnItemLongClickListener(new CommentsAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(DocumentSnapshot documentSnapshot, int position, View v) {
                Log.d(TAG, "setUpRecyclerView: Comment Long Clicked");
                // Every menu item acts as the signed-in user, so with none only a toast shows.
                if (currentUser == null) {
                    Toast.makeText(CommentsActivity.this, "User not signed in!", Toast.LENGTH_SHORT).show();
                    return;
                }

                final String authorID = documentSnapshot.getString("UID");
                // Stored before the menu shows. If a second comment is pressed before a dialog
                // returns, the later press wins.
                commentRef = documentSnapshot.getReference();
                PopupMenu popupMenu = new PopupMenu(getApplicationContext(), v);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        Log.d(TAG, "onMenuItemCLick: " + item.toString() + " clicked");
                        // The text as of the long press; it is passed to CommentDialog's edit
                        // constructor.
                        String previousComment = documentSnapshot.getString("Comment");

                        switch (item.getItemId()) {
                            case R.id.editComment:
                                // Ownership is checked again here even though the menu already
                                // hides edit and delete for others. A comment with no "UID" makes
                                // authorID null and this call throws.
                                if (authorID.equals(currentUser.getUid())) {
                                    CommentDialog dialog = new CommentDialog(previousComment);
                                    dialog.show(getSupportFragmentManager(), "Comment");
                                }
                                return true;
                            case R.id.deleteComment:
                                if (authorID.equals(currentUser.getUid())) {
                                    action = "delete";
                                    ConfirmDialog dialog = new ConfirmDialog(action);
                                    dialog.show(getSupportFragmentManager(), "Confirm");
                                }
                                return true;
                            case R.id.reportComment:
                                // Reporting has no ownership check, so any signed-in user can
                                // report a comment.
                                action = "report";
                                ConfirmDialog confirmDialog = new ConfirmDialog(action);
                                confirmDialog.show(getSupportFragmentManager(), "Confirm");
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                // setForceShowIcon exists from API 29, the first level above P, so on older
                // devices both calls are skipped and the menu keeps its default gravity and icons.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    popupMenu.setGravity(Gravity.END);
                    popupMenu.setForceShowIcon(true);
                }
                // Inflated before show() so the visibility changes below act on the inflated
                // items.
                popupMenu.inflate(R.menu.comment_popup_menu);
                MenuItem editComment = popupMenu.getMenu().findItem(R.id.editComment);
                MenuItem deleteComment = popupMenu.getMenu().findItem(R.id.deleteComment);
                MenuItem reportComment = popupMenu.getMenu().findItem(R.id.reportComment);
                // Owners see edit and delete. Everyone else sees only report.
                if(authorID.equals(currentUser.getUid())) {
                    reportComment.setVisible(false);
                } else {
                    editComment.setVisible(false);
                    deleteComment.setVisible(false);
                }
                popupMenu.show();
            }
        });

    }

    //Starts listening for comments on startup
    @Override
    protected void onStart() {
        super.onStart();
        // Attaches the Firestore snapshot listener, so rows appear and change while the screen is
        // visible.
        adapter.startListening();
    }

    //Stops listening for comments when the activity stops
    @Override
    protected void onStop() {
        super.onStop();
        // Detaches the listener so no updates arrive while the activity is stopped.
        adapter.stopListening();
    }

    //Once a comment is submitted in CommentDialog, sends the comment to saveComment
    @Override
    public void sendInput(String comment) {
        // Called by CommentDialog with the text of a new comment.
        saveComment(comment);
    }

    /**
     * The two-argument form comes from CommentDialog after an edit and passes both texts on to
     * editComment.
     */
    @Override
    public void sendInput(String comment, String previousComment) {
        editComment(comment, previousComment);
    }

    //Saves comment to Firestore Database
    private void saveComment(String comment) {

        //Looks up the user's display name, then saves the comment with a timestamp
        final DocumentReference userRef = db.collection("users").document(currentUser.getUid());
        // Needs currentUser to be non-null, which the FAB listener checks. The users/{uid}
        // document is read first to get "Display Name". If it is missing or the read fails,
        // nothing is saved and only a log line is written.
        userRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {

                        // A missing display-name field gives null, and the comment is then saved
                        // with a null "User".
                        String displayName = document.getString("Display Name");
                        Map<String, Object> commentMap = new HashMap<>();
                        commentMap.put("Comment", comment);
                        commentMap.put("UID", currentUser.getUid());
                        commentMap.put("User", displayName);
                        // The device's clock at save time; this value sets the comment's place in
                        // the list.
                        commentMap.put("Time", new Timestamp(new Date()));
                        // add() creates a document with a generated ID in the displayed
                        // collection, and the snapshot listener shows it without a manual refresh.
                        commentsRef.add(commentMap)
                                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                    @Override
                                    public void onSuccess(DocumentReference documentReference) {
                                        Toast.makeText(CommentsActivity.this, "Comment saved.", Toast.LENGTH_SHORT).show();
                                        // The user's comment counter counts saved comments only.
                                        userRef.update("Comments", FieldValue.increment(1L));
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Toast.makeText(CommentsActivity.this, "Comment did not save :(", Toast.LENGTH_SHORT).show();
                                    }
                                });
                        // commentMap is changed after add() has been called. This relies on add
                        // having already read the map, so "Type" and "Reference" go only to the
                        // review copy.
                        commentMap.put("Type", "New");
                        commentMap.put("Reference", commentsRef.getPath());
                        // The review copy is sent right away, without waiting for the save's
                        // result.
                        submitCommentForReview(commentMap);
                    } else {
                        Log.d(TAG, "User document does not exist");
                    }
                } else {
                    Log.d(TAG, "Task failed with: ", task.getException());
                }
            }
        });
    }

    private void editComment(String newComment, String previousComment) {
        Log.d(TAG, "editComment: editing comment");
        DocumentReference userRef = db.collection("users").document(currentUser.getUid());

        // commentRef is null only if no comment has been long-pressed yet; the new text is then
        // saved as a new comment instead.
        if (commentRef != null) {

            final Map<String, Object> comment = new HashMap<>();
            comment.put("Comment", newComment);
            comment.put("Last Updated", new Timestamp(new Date()));
            // update() changes only "Comment" and "Last Updated", so UID, User and Time stay and
            // the comment keeps its place in the time-ordered list.
            commentRef.update(comment)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Toast.makeText(CommentsActivity.this, "Comment updated.", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Toast.makeText(CommentsActivity.this, "Comment did not update :(", Toast.LENGTH_SHORT).show();
                        }
                    });
            // As in saveComment, these keys are added after update() was called and go only into
            // the review copy.
            comment.put("Type", "Update");
            comment.put("Reference", commentRef.getPath());
            submitCommentForReview(comment);
        } else {
            saveComment(newComment);
        }
    }

    private void submitCommentForReview(Map<String, Object> comment) {
        // A top-level collection shared by all segments, where "Reference" in each entry holds the
        // path back to the comment. Results only reach the log, so the user sees nothing either
        // way.
        db.collection("commentsReview").add(comment)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        Log.d(TAG, "submitCommentForReview: comment submitted for review");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d(TAG, "submitCommentForReview: comment failed to submit for review");
                    }
                });
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning false reports the item as not handled.
        return false;
    }

    @Override
    public void sendInput(Boolean confirmed) {
        // Cancel sends false, which does nothing. Auto-unboxing means a null here would throw.
        if (confirmed) {
            handleAction();
        }
    }

    private void handleAction() {
        // action is null if no popup choice was made, as after a restart; that takes the default.
        switch (String.valueOf(action)) {
            case "delete":
                // The toast shows at once, without waiting for the delete to finish; the snapshot
                // listener removes the row once it does.
                commentRef.delete();
                Toast.makeText(this, "Comment Deleted", Toast.LENGTH_SHORT).show();
                break;
            case "report":
                Map<String, Object> commentReport = new HashMap<>();
                // A report only adds an entry to commentsReview; the comment itself is unchanged
                // and stays visible.
                commentReport.put("Type", "Report");
                commentReport.put("Reference", commentRef.getPath());
                commentReport.put("Reported On", new Timestamp(new Date()));
                // currentUser is non-null here because the long-press handler returns early when
                // no user is signed in.
                commentReport.put("Reported By", currentUser.getUid());
                submitCommentForReview(commentReport);
                Toast.makeText(this, "Comment Reported!", Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(this, "Error, could not perform action.", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
