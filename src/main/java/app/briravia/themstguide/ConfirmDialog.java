/*
 * Asks the user to confirm a delete or report, with header and button texts chosen by the action
 * string. It reports true or false to the host activity through OnInputListener and then dismisses
 * itself.
 */
package app.briravia.themstguide;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class ConfirmDialog extends DialogFragment {
    private static final String TAG = "ConfirmDialog";

    private TextView headerText;
    private TextView confirmText;
    private TextView cancelText;
    public OnInputListener onInputListener;
    private String commentMode = "New Comment";

    /**
     * Static, so every instance reads the action from the latest constructor call, including one
     * the framework recreates through the no-arg constructor.
     */
    private static String action;

    public ConfirmDialog() {
    }

    public ConfirmDialog(String action) {
        ConfirmDialog.action = action;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.confirm_dialog, container, false);

        headerText = v.findViewById(R.id.headerText);
        cancelText = v.findViewById(R.id.cancelText);
        confirmText = v.findViewById(R.id.confirmText);

        // Any other action, or none as after a restart, leaves the layout's default texts.
        switch (String.valueOf(action)) {
            case "delete":
                headerText.setText("Are you sure you want to " + action + " this comment?  This action cannot be undone.");
                // For example, "delete" labels the button "DELETE".
                confirmText.setText(action.toUpperCase());
                break;
            case "report":
                headerText.setText("Are you sure you want to " + action + " this comment?");
                confirmText.setText(action.toUpperCase());
                break;
            default:
                break;
        }
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so the host acts on the choice while the
                // dialog is still showing.
                onInputListener.sendInput(true);
                getDialog().dismiss();
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInputListener.sendInput(false);
                getDialog().dismiss();
            }
        });

        return v;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement OnInputListener. If it does not, the exception is
            // only printed and the listener stays null.
            onInputListener = (OnInputListener) getActivity();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    public interface OnInputListener {
        void sendInput(Boolean confirmed);
    }
}
