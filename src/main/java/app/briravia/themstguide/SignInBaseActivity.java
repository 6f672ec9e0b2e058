package app.briravia.themstguide;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base for sign-in screens; the progress bar is optional and each method does nothing while it is
 * unset.
 */
public class SignInBaseActivity extends AppCompatActivity {
    public ProgressBar mProgressBar;

    /**
     * Must be called with a view id in the current layout before the bar can be shown.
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
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);

        if(inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onStop() {
        // Hides the bar on stop so it is not still showing when the user comes back.
        super.onStop();
        hideProgressBar();
    }
}
