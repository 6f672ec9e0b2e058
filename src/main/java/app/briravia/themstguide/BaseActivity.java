package app.briravia.themstguide;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseUser;

/**
 * Base of the app's screens: holds the signed-in user and the toolbar menu that leads to the
 * profile, settings, sign-in and error report screens.
 */
public class BaseActivity extends AppCompatActivity {

    //Holds the currentUser; each screen reads it from FirebaseAuth
    protected FirebaseUser currentUser;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;

        switch (item.getItemId()) {
            case R.id.account:
                i = new Intent(this, UserProfileActivity.class);
                startActivity(i);
                return true;
            case R.id.settings:
                i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                return true;
            case R.id.signIn:
                i = new Intent(this, SignInActivity.class);
                startActivity(i);
                return true;
            case R.id.reportError:
                i = new Intent(this, WebsiteActivity.class);
                i.putExtra("Url", "https://docs.google.com/forms/d/e/1FAIpQLSfp9SE_wg2-1xv-2RqcbfWPAK9ustmL40uwPBjfiWHFnx1y2g/viewform?usp=sf_link");
                startActivity(i);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
