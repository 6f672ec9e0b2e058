/*
 * Binds each comment document from a Firestore query to a card that shows its date, text and
 * author, and updates as the query's results change. A long press on a card looks up that row's
 * snapshot and passes it, with the position and view, to the single listener set through
 * setOnItemLongClickListener.
 */
package app.briravia.themstguide;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;

import java.text.DateFormat;
import java.util.Date;

public class CommentsAdapter extends FirestoreRecyclerAdapter<CommentCard, CommentsAdapter.CommentHolder> {
    private static final String TAG = "CommentsAdapter";

    private String color = "#FFFFFF";

    public CommentsAdapter(FirestoreRecyclerOptions<CommentCard> options) {
        super(options);
    }

    @Override
    protected void onBindViewHolder(CommentHolder holder, int position, CommentCard model) {

        try {
            // A null Time makes format throw NullPointerException, which the catch prints so that
            // binding does not crash the list.
            Date date = model.getTime();
            // Shows the date only, in the default style of the device locale; the time of day is
            // left out.
            String dateString = DateFormat.getDateInstance().format(date);
            holder.timeText.setText(dateString);
            holder.commentText.setText(model.getComment());
            // For example, User "hiker" shows as "-hiker".
            holder.userText.setText("-" + model.getUser());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onError(FirebaseFirestoreException e) {
        super.onError(e);
        Log.d(TAG, "error: " + e);
    }

    @NonNull
    @Override
    public CommentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_card, parent, false);
        return new CommentHolder(v);
    }

    public class CommentHolder extends RecyclerView.ViewHolder {
        TextView timeText;
        TextView commentText;
        TextView userText;
        CardView commentCard;

        public CommentHolder(View itemView) {
            super(itemView);

            timeText = itemView.findViewById(R.id.timeText);
            commentText = itemView.findViewById(R.id.commentText);
            userText = itemView.findViewById(R.id.userText);
            commentCard = itemView.findViewById(R.id.commentCard);

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Log.d(TAG, "itemView.setOnLongClickListener: Comment Long Clicked");
                    // NO_POSITION comes back while the item is being removed or is not yet laid
                    // out. The press is then ignored, as it is when no listener is set.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && listener != null) {
                        listener.onItemLongClick(getSnapshots().getSnapshot(position), position, v);
                    }
                    // Returning false leaves the long click unconsumed.
                    return false;
                }
            });

        }


    }

    public interface OnItemLongClickListener {
        void onItemLongClick(DocumentSnapshot documentSnapshot, int position, View v);
    }

    /**
     * Only one listener is kept; a later call replaces it.
     */
    private OnItemLongClickListener listener;

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.listener = listener;
    }

}
