/*
 * Drives the toolbar menu and the settings screen under Robolectric and checks where each choice
 * leads. The menu test reads the four item titles in order and fires each item by id. After each
 * one it checks the screen that item started, and it feeds the report item's Url extra into a new
 * website screen to see that the WebView loads it. The settings test reads three list preferences
 * and a switch from the settings fragment. It then lays out the list so rows exist, taps each row
 * and picks a choice, and reads the stored values back from the default SharedPreferences.
 */
package app.briravia.themstguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.Arrays;

/** The toolbar menu from the segments screen, the settings screen and the website screen. */
public class MenuSettingsTest extends AppTestBase {

    /**
     * The segments screen's toolbar carries the appcompat action_bar id, while the profile screen
     * uses R.id.toolbar, so callers pass the id.
     */
    private static Menu menu(Activity activity, int toolbar) {
        return ((Toolbar) activity.findViewById(toolbar)).getMenu();
    }

    /**
     * Robolectric's WebView renders nothing, so the shadow's record of the last URL given to it is
     * what the tests compare.
     */
    private static String loaded(WebsiteActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void menuFromTheSegmentsScreenReachesEachScreen() {
        SegmentsActivity activity = launch(SegmentsActivity.class);
        Menu menu = menu(activity, androidx.appcompat.R.id.action_bar);
        // Titles are compared by position, so reordering the menu fails this test even with every
        // item present.
        String[] titles = {"Profile", "Settings", "Sign In", "Report an error"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], menu.getItem(i).getTitle().toString());
        }

        // performIdentifierAction runs the item's action as a tap would, and flags 0 asks for
        // nothing extra; each following check reads the screen that action started.
        menu.performIdentifierAction(R.id.account, 0);
        assertEquals("Profile", text(follow(UserProfileActivity.class), R.id.headerText));
        menu.performIdentifierAction(R.id.settings, 0);
        assertTrue(follow(SettingsActivity.class).findViewById(R.id.recycler_view).isShown());
        menu.performIdentifierAction(R.id.signIn, 0);
        assertTrue(follow(SignInActivity.class).findViewById(R.id.emailButton).isShown());
        menu.performIdentifierAction(R.id.reportError, 0);
        Intent report = started(WebsiteActivity.class);
        String form = report.getStringExtra("Url");
        // Relaunching with the started intent checks the whole path: the report form URL the menu
        // puts in the extra is the one the WebView loads.
        assertEquals(form, loaded(launch(WebsiteActivity.class, report)));

        UserProfileActivity profile = launch(UserProfileActivity.class);
        // The profile screen's own toolbar must send the same report form URL as the segments
        // screen.
        menu(profile, R.id.toolbar).performIdentifierAction(R.id.reportError, 0);
        assertEquals(form, started(WebsiteActivity.class).getStringExtra("Url"));
    }

    @Test
    public void websiteLoadsTheUrlExtraOrTheDefaultPage() {
        assertEquals("https://hikingapp.example", loaded(launch(WebsiteActivity.class)));
        assertEquals("https://www.mst.example/", loaded(launch(WebsiteActivity.class,
                new Intent(app, WebsiteActivity.class).putExtra("Url", "https://www.mst.example/"))));
    }

    /** Taps the preference row and, for a list, the given choice in its dialog. */
    private static void choose(SettingsActivity activity, RecyclerView list, int row, int choice) {
        list.getChildAt(row).performClick();
        // The preference dialog is shown through a fragment transaction, which runs only once the
        // main looper idles; before that the lookup below finds nothing.
        idle();
        // A negative choice is for the switch row, which toggles on the tap itself and opens no
        // dialog.
        if (choice >= 0) {
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
            ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, choice, choice);
            idle();
        }
    }

    @Test
    public void settingsHoldTheFourPreferencesAndStoreTheChoices() {
        SettingsActivity activity = launch(SettingsActivity.class);
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        String[][] lists = {
                {"HikingDirection", "Clingmans Dome to Jockey's Ridge", "[Clingmans Dome to Jockey's Ridge, Jockey's Ridge to Clingmans Dome]"},
                {"Units", "Miles", "[Miles, Kilometers]"},
                {"MapType", "Default", "[Default, Satellite, Topographic]"}};
        for (String[] row : lists) {
            ListPreference list = settings.findPreference(row[0]);
            assertEquals(row[1], list.getSummary().toString());
            assertEquals(row[2], Arrays.toString(list.getEntries()));
        }
        assertFalse(((SwitchPreferenceCompat) settings.findPreference("ShowCoordinates")).isChecked());

        RecyclerView list = settings.getListView();
        // Measuring and laying out at 1000 by 5000 makes the RecyclerView create its rows; without
        // it, getChildAt in choose returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        choose(activity, list, 0, 1);
        choose(activity, list, 1, 1);
        choose(activity, list, 2, 2);
        choose(activity, list, 3, -1);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // The stored value is the entry's value, not its label: picking Jockey's Ridge to
        // Clingmans Dome stores JRCD, and Topographic stores topographic.
        assertEquals("JRCD", preferences.getString("HikingDirection", null));
        assertEquals("Kilometers", preferences.getString("Units", null));
        assertEquals("topographic", preferences.getString("MapType", null));
        assertTrue(preferences.getBoolean("ShowCoordinates", false));
    }
}
