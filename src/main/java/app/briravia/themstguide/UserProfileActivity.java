/*
 * Profile screen that shows either the profile fragment or the sign-in choice fragment, chosen on
 * each resume from the current user. The toolbar menu sets its header and sign-in title from the
 * user state and hides the account item. A return from the stopped state recreates the whole
 * activity, so that state and the menu are rebuilt. Fragments can ask it through inflateFragment
 * to replace the shown fragment, optionally passing a FirebaseUserManager as an argument, with the
 * change added to the back stack.
 */
package app.briravia.themstguide;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class UserProfileActivity extends AppCompatActivity implements UserProfileInterface {
    private static final String TAG = "UserProfileActivity";

    //Holds the currentUser
    FirebaseUser currentUser;

    //Firebase auth instance
    private FirebaseAuth mAuth;

    TextView headerText;

    MenuItem signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.toolbar_menu, menu);

        // The header lives in the activity layout. It is looked up here because setToolbarText
        // needs both it and the menu item.
        headerText = findViewById(R.id.headerText);
        signInButton = menu.findItem(R.id.signIn);

        // The labels follow whichever currentUser value was read most recently.
        setToolbarText();

        // Guards against a menu with no account item, where findItem returns null.
        try {
            menu.findItem(R.id.account).setVisible(false);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent i;

        // Both the "Sign In" and "Sign Out" titles open SignInActivity, which decides what to
        // show.
        switch(id) {
            case R.id.settings:
                i = new Intent(UserProfileActivity.this, SettingsActivity.class);
                startActivity(i);
                return true;
            case R.id.signIn:
                i = new Intent(UserProfileActivity.this, SignInActivity.class);
                startActivity(i);
                return true;
            case R.id.reportError:
                // Passes a fixed web address for WebsiteActivity to open.
                i = new Intent(UserProfileActivity.this, WebsiteActivity.class);
                i.putExtra("Url", "https://docs.google.com/forms/d/e/1FAIpQLSfp9SE_wg2-1xv-2RqcbfWPAK9ustmL40uwPBjfiWHFnx1y2g/viewform?usp=sf_link");
                startActivity(i);
                return true;
        }
        // Items not handled here, such as the up button, go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: called");
        currentUser = mAuth.getCurrentUser();
        // Checked on every resume, so signing in or out elsewhere swaps the fragment shown.
        if(currentUser != null){
            Log.d(TAG, "onResume: user: " + currentUser.getDisplayName());

            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentHolder, new ProfileFragment()).commit();
        }else {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentHolder, new SelectSignInFragment()).commit();
        }
    }

    /**
     * Recreates the activity
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart: called");
        // recreate rebuilds the activity, so onCreate reads the user again and the menu labels are
        // set anew.
        recreate();
    }

    private void setToolbarText() {
        if(currentUser != null) {
            headerText.setText("Your Profile");
            signInButton.setTitle("Sign Out");
        } else {
            headerText.setText("Profile");
            signInButton.setTitle("Sign In");
        }
    }

    /**
     * This method inflates the given Fragment into the fragmentHolder
     */
    private void doFragmentTransaction(Fragment fragment, String transaction, boolean addToBackStack, FirebaseUserManager fum) {
        Log.d(TAG, "doFragmentTransaction: called");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The manager is stored under the key "fum", which requires it to be Parcelable. Any
        // arguments the fragment already had are overwritten.
        if (fum != null) { //If a FirebaseUserManager was given
            Bundle extras = new Bundle();
            extras.putParcelable("fum", fum);
            fragment.setArguments(extras);
        }



        // Matching ignores case. "add" stacks the fragment in the holder; any other value,
        // including "replace", replaces what is there.
        switch(transaction.toLowerCase()) {
            case "add":
                fragmentTransaction.add(R.id.fragmentHolder, fragment);
                break;
            default: case "replace":
            fragmentTransaction.replace(R.id.fragmentHolder, fragment);
            break;
        }

        if(addToBackStack){
            // With the back stack, pressing back undoes this transaction and restores the previous
            // fragment.
            fragmentTransaction.addToBackStack(TAG);
        }
        fragmentTransaction.commit();
    }

    /**
     * Callback for UserProfileInterface
     * inflates a fragment
     * @param fragment
     */
    @Override
    public void inflateFragment(Fragment fragment, FirebaseUserManager fum) {
        Log.d(TAG, "inflateFragment: called");
        // Fragment requests always replace the shown fragment and can be undone with back.
        doFragmentTransaction(fragment, "replace", true, fum);
    }
}
