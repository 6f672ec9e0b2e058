/*
 * Shared base for sign-in screens. A subclass registers its progress bar by resource id and shows
 * it while sign-in runs. It then passes the sign-in task to onSignInComplete, which hides the bar
 * and either closes the screen on success or shows the error. Showing and hiding the bar do
 * nothing until setProgressBar has been called.
 */
package app.briravia.themstguide;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;

public class SignInBaseActivity extends AppCompatActivity {
    public ProgressBar mProgressBar;

    /**
     * Call after setContentView; before that, findViewById finds nothing and the bar stays unset.
     */
    public void setProgressBar(int resource) {
        mProgressBar = findViewById(resource);
    }

    public void showProgressBar() {
        if(mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar() {
        if(mProgressBar != null) {
            // INVISIBLE keeps the bar's space in the layout, so the content does not shift.
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);

        // getSystemService may return null, so the manager is checked before use.
        if(inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * On success makes sure the user's document exists (FirebaseUserManager creates it when missing)
     * and leaves the screen; a failure shows its reason.
     */
    public void onSignInComplete(Task<AuthResult> signInTask) {
        signInTask.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                hideProgressBar();
                if (task.isSuccessful()) {
                    // Constructed only for its side effect; the instance is not kept.
                    new FirebaseUserManager(task.getResult().getUser());
                    finish();
                } else {
                    // A failed task carries its exception, and that exception's message is what
                    // the user sees.
                    Toast.makeText(SignInBaseActivity.this, "Sign-in failed: " + task.getException().getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the bar when the screen leaves view, so it is not still showing on return.
        hideProgressBar();
    }
}
