package app.briravia.themstguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

/** Sign-in, sign-out, profile and profile edits. */
public class AccountTest extends AppTestBase {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private EmailSignInActivity emailSignIn(String email, String password, int button) {
        EmailSignInActivity activity = launch(EmailSignInActivity.class);
        type(activity, R.id.emailField, email);
        type(activity, R.id.passwordField, password);
        activity.findViewById(button).performClick();
        idle();
        return activity;
    }

    private static Map<String, Object> userDocument(String uid) {
        DocumentSnapshot[] doc = new DocumentSnapshot[1];
        FirebaseFirestore.getInstance().document("users/" + uid).get().addOnSuccessListener(d -> doc[0] = d);
        idle();
        return doc[0].getData();
    }

    /** The result the account screen gives for an account with this id token. */
    private static Intent googleResult(String idToken) {
        Parcel parcel = Parcel.obtain();
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, 3);
        SafeParcelWriter.writeString(parcel, 3, idToken, false);
        SafeParcelWriter.writeString(parcel, 9, "g-1001", false);
        SafeParcelWriter.writeTypedList(parcel, 10, new ArrayList<Scope>(), false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        parcel.setDataPosition(0);
        GoogleSignInAccount account = GoogleSignInAccount.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return new Intent().putExtra("googleSignInAccount", account);
    }

    /** A token "header.payload.signature" whose payload holds these claims. */
    private static String jwt(String claims) {
        return "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    /** Plays the account screen answering the sign-in Intent the screen started. */
    private GoogleSignInActivity googleSignIn(int resultCode, Intent data) {
        GoogleSignInActivity activity = launch(GoogleSignInActivity.class);
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        shadowOf(activity).receiveResult(signIn, resultCode, data);
        idle();
        return activity;
    }

    @Test
    public void emailSignUpSignOutAndSignInAgain() {
        launch(SignInActivity.class).findViewById(R.id.emailButton).performClick();
        started(EmailSignInActivity.class);

        EmailSignInActivity signUp = emailSignIn("jane.hikes@example.org", "trail42", R.id.createAccountButton);
        assertTrue(signUp.isFinishing());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("jane.hikes", userDocument(uid).get("Display Name"));

        SignInActivity signedIn = launch(SignInActivity.class);
        assertEquals("Signed in as jane.hikes@example.org", text(signedIn, R.id.signedInText));
        signedIn.findViewById(R.id.signOutButton).performClick();
        assertTrue(signedIn.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        assertTrue(emailSignIn("jane.hikes@example.org", "trail42", R.id.signInButton).isFinishing());
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    @Test
    public void googleSignInWithTheAccountsIdToken() {
        launch(SignInActivity.class).findViewById(R.id.googleButton).performClick();
        started(GoogleSignInActivity.class);

        GoogleSignInActivity activity = googleSignIn(Activity.RESULT_OK,
                googleResult(jwt("{\"sub\":\"g-1001\",\"email\":\"sam@example.org\",\"name\":\"Sam Rivers\"}")));
        assertTrue(activity.isFinishing());
        assertEquals("g-1001", FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals("Sam Rivers", userDocument("g-1001").get("Display Name"));
    }

    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void profileShowsTheSignedInUserAndTheToolbarFollowsSignIn() {
        UserProfileActivity signedOut = launch(UserProfileActivity.class);
        assertEquals("Profile", text(signedOut, R.id.headerText));
        assertEquals("Sign In", menu(signedOut).findItem(R.id.signIn).getTitle().toString());
        assertTrue(signedOut.findViewById(R.id.emailButton).isShown());

        googleSignIn(Activity.RESULT_OK, googleResult(jwt("{\"sub\":\"uid-fern-walker\",\"name\":\"Fern W\"}")));
        UserProfileActivity activity = launch(UserProfileActivity.class);
        assertEquals("Your Profile", text(activity, R.id.headerText));
        assertEquals("Sign Out", menu(activity).findItem(R.id.signIn).getTitle().toString());
        assertFalse(menu(activity).findItem(R.id.account).isVisible());
        assertEquals("[FernWalker, Hiker, Section hiking the MST one weekend at a time., Comments: 2, Check-ins: 3, Edit profile]",
                texts(activity.findViewById(R.id.fragmentHolder)).toString());
    }

    /** Signs up, opens the profile's edit screen and returns the activity. */
    private UserProfileActivity editProfile() {
        signUp("river.otter@example.org");
        UserProfileActivity activity = launch(UserProfileActivity.class);
        assertEquals("[river.otter, Hiker, , Comments: 0, Check-ins: 0, Edit profile]",
                texts(activity.findViewById(R.id.fragmentHolder)).toString());
        activity.findViewById(R.id.editProfileButton).performClick();
        idle();
        return activity;
    }

    private static void save(Activity activity, String trailName, String bio) {
        ShadowToast.reset();
        type(activity, R.id.editTrailName, trailName);
        type(activity, R.id.editBio, bio);
        activity.findViewById(R.id.saveButton).performClick();
        idle();
    }

    @Test
    public void newUsersProfileAndItsEdit() {
        UserProfileActivity activity = editProfile();
        assertEquals("river.otter", ((EditText) activity.findViewById(R.id.editTrailName)).getHint().toString());

        save(activity, "Blue Ridge Rambler", "Out for the whole trail.");
        assertTrue(ShadowToast.showedToast("Trail name updated!"));
        assertTrue(ShadowToast.showedToast("Bio updated!"));
        activity.findViewById(R.id.cancelButton).performClick();
        idle();
        assertEquals("Blue Ridge Rambler", text(activity, R.id.trailNameText));
        assertEquals("Out for the whole trail.", text(activity, R.id.bioText));

        // Leaving before the writes finish: they still end in their toasts.
        activity.findViewById(R.id.editProfileButton).performClick();
        idle();
        ShadowToast.reset();
        type(activity, R.id.editTrailName, "Otter Slide");
        type(activity, R.id.editBio, "Back soon.");
        activity.findViewById(R.id.saveButton).performClick();
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(ShadowToast.showedToast("Trail name updated!"));
        assertTrue(ShadowToast.showedToast("Bio updated!"));
    }

    @Test
    public void trailNameAndBioRules() {
        UserProfileActivity activity = editProfile();
        String[][] refused = {
                {"ab", "", "Trail name must be at least 3 characters!"},
                {"Thirty-one characters long name", "", "Trail name must not exceed 30 characters!"},
                {"a b c d", "", "Too many spaces in Trail Name, add more characters!"},
                {"FernWalker", "", "Username already taken!"},
                {"", "x", "Bio must be at least 2 characters!"},
                {"", new String(new char[1001]).replace('\0', 'x'), "Bio must not exceed 1000 characters!"}};
        for (String[] edit : refused) {
            save(activity, edit[0], edit[1]);
            assertEquals(edit[0] + edit[1].length(), edit[2], toast());
            assertEquals(1, ShadowToast.shownToastCount());
        }
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("river.otter", userDocument(uid).get("Display Name"));
        assertEquals("", userDocument(uid).get("Bio"));

        String longest = "ab" + new String(new char[14]).replace("\0", " a");
        String[][] accepted = {{"Abe", "ok"}, {"  " + longest + "  ", new String(new char[1000]).replace('\0', 'x')}};
        for (String[] edit : accepted) {
            save(activity, edit[0], edit[1]);
            Map<String, Object> doc = userDocument(uid);
            assertEquals(edit[0].trim(), doc.get("Display Name"));
            assertEquals(edit[1], doc.get("Bio"));
        }
    }

    @Test
    public void signInErrors() {
        EmailSignInActivity empty = emailSignIn(" ", "", R.id.signInButton);
        assertEquals("E-mail is required.", ((TextView) empty.findViewById(R.id.emailField)).getError().toString());
        assertEquals("Password is required.", ((TextView) empty.findViewById(R.id.passwordField)).getError().toString());
        assertNull(toast());
        assertFalse(empty.isFinishing());

        signUp("jane.hikes@example.org");
        FirebaseAuth.getInstance().signOut();
        EmailSignInActivity wrong = emailSignIn("jane.hikes@example.org", "guess", R.id.signInButton);
        assertEquals("Sign-in failed: The password is invalid.", toast());
        assertFalse(wrong.isFinishing());
        assertEquals(View.INVISIBLE, wrong.findViewById(R.id.progressBar).getVisibility());
        emailSignIn("Jane.Hikes@example.org", "other1", R.id.createAccountButton);
        assertEquals("Sign-in failed: The email address is already in use by another account.", toast());

        GoogleSignInActivity cancelled = googleSignIn(Activity.RESULT_CANCELED, new Intent());
        assertTrue(toast().startsWith("Google sign-in failed: "));
        assertTrue(cancelled.isFinishing());
        GoogleSignInActivity badToken = googleSignIn(Activity.RESULT_OK, googleResult(jwt("{\"email\":\"sam@example.org\"}")));
        assertEquals("Sign-in failed: The supplied auth credential is malformed or has expired.", toast());
        assertFalse(badToken.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
