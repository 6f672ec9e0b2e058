package app.briravia.themstguide;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog for writing a new comment, or editing one when it is given the previous comment. The text
 * goes back through the hosting activity's OnInputListener.
 */
public class CommentDialog extends DialogFragment {
    private TextView headerText;
    private EditText commentInput;
    private TextView postText;
    private TextView cancelText;
    public OnInputListener onInputListener;

    //null for a new comment
    private String previousComment;

    public CommentDialog() {
    }

    public CommentDialog(String previousComment) {
        this.previousComment = previousComment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.comment_dialog, container, false);

        headerText = v.findViewById(R.id.headerText);
        commentInput = v.findViewById(R.id.commentInput);
        postText = v.findViewById(R.id.postText);
        cancelText = v.findViewById(R.id.cancelText);

        if (previousComment != null) {
            headerText.setText("Edit your comment");
            commentInput.setText(previousComment);
        }

        postText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = commentInput.getText().toString().trim();
                if (comment.equals("")) {
                    Toast.makeText(getActivity(), "Comment cannot be empty!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (previousComment != null) {
                    onInputListener.sendInput(comment, previousComment);
                } else {
                    onInputListener.sendInput(comment);
                }
                getDialog().dismiss();
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        return v;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // The host must be an activity implementing OnInputListener.
            onInputListener = (OnInputListener) getActivity();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    public interface OnInputListener {
        void sendInput(String comment);

        void sendInput(String comment, String previousComment);
    }
}
