/*
 * Hosts sign-in in a single fragment holder. On each resume it re-reads the current user, then
 * shows the sign-out fragment when someone is signed in and the sign-in choice fragment otherwise.
 * If the activity comes back after being stopped, it finishes instead of showing again.
 */
package app.briravia.themstguide;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class SignInActivity extends BaseActivity {
    private static final String TAG = "SignInActivity";

    //Holds the currentUser
    FirebaseUser currentUser;

    //Firebase auth instance
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, so a sign-in or sign-out completed in another screen selects
        // the right fragment.
        currentUser = mAuth.getCurrentUser();
        if(currentUser != null){
            Log.d(TAG, "onResume: called, user: " + currentUser.getDisplayName());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentHolder, new SignOutFragment());
            transaction.commit();
        } else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentHolder, new SelectSignInFragment());
            transaction.commit();
        }
    }

    /**
     * finishes the activity
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only on a return from the stopped state, so at that point the screen
        // closes rather than reappearing.
        finish();
    }
}
