/*
 * Lets the user choose email or Google sign-in, each handled by its own activity. On creation it
 * builds a Google sign-in client that requests an ID token for the app's web client ID and the
 * email address, then signs that client out. The client is used for nothing else here.
 */
package app.briravia.themstguide;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public class SelectSignInFragment extends Fragment {
    private static final String TAG = "SelectSignInFragment";

    private Button emailButton;
    private Button googleButton;
    private GoogleSignInClient mGoogleSignInClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Configure Google Sign-In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // getActivity is non-null here because onCreate runs only after the fragment is attached.
        mGoogleSignInClient =GoogleSignIn.getClient(getActivity(), gso);

        // Sign out of Google so no user is signed in by default
        // (if user was previously signed in with Google)
        mGoogleSignInClient.signOut();

    }

    /**
     * Only inflates the layout; the button listeners are set in onViewCreated, once the view
     * exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this Fragment
        return inflater.inflate(R.layout.fragment_select_sign_in, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Each button only starts its activity; sign-in happens there, and nothing is returned to
        // this fragment.
        emailButton = view.findViewById(R.id.emailButton);
        googleButton = view.findViewById(R.id.googleButton);

// Open sign-in activity for email sign-in
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), EmailSignInActivity.class);
                startActivity(intent);
            }
        });

// Open sign-in activity for Google sign-in
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), GoogleSignInActivity.class);
                startActivity(intent);
            }
        });

    }
}
