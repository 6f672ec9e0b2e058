package app.briravia.themstguide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Shows the signed-in user's profile from their users document, and opens the edit screen.
 */
public class ProfileFragment extends Fragment {

    private FirebaseUserManager fum;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        final TextView trailNameText = view.findViewById(R.id.trailNameText);
        final TextView userLevelText = view.findViewById(R.id.userLevelText);
        final TextView bioText = view.findViewById(R.id.bioText);
        final TextView commentsText = view.findViewById(R.id.commentsText);
        final TextView checkInsText = view.findViewById(R.id.checkInsText);
        final ImageView profileImage = view.findViewById(R.id.profileImage);
        Button editProfileButton = view.findViewById(R.id.editProfileButton);

        // Reads the user's document, creating it when missing
        fum = new FirebaseUserManager(FirebaseAuth.getInstance().getCurrentUser());
        fum.initListener.observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean initialized) {
                if (initialized) {
                    trailNameText.setText(fum.getDisplayName());
                    userLevelText.setText(fum.getUserLevel());
                    bioText.setText(fum.getBio());
                    commentsText.setText(String.format("Comments: %.0f", fum.getComments()));
                    checkInsText.setText(String.format("Check-ins: %.0f", fum.getWaypointCheckIns()));
                    if (fum.getUserImageUrl() != null) {
                        Glide.with(ProfileFragment.this).load(fum.getUserImageUrl()).into(profileImage);
                    }
                }
            }
        });

        editProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UserProfileInterface) getActivity()).inflateFragment(new EditProfileFragment(), fum);
            }
        });
    }
}
