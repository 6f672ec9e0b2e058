package app.briravia.themstguide;

import androidx.fragment.app.Fragment;

/**
 * Lets fragments ask their host activity to show another fragment.
 */
public interface UserProfileInterface {

    /**
     * This callback is implemented in the UserProfileActivity
     * it will inflate the given fragment into the fragmentHolder
     * @param fragment
     */
    void inflateFragment(Fragment fragment, FirebaseUserManager fum);
}
