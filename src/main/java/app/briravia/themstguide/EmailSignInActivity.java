package app.briravia.themstguide;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Signs in, or creates an account, with an e-mail address and a password.
 */
public class EmailSignInActivity extends SignInBaseActivity {

    private EditText emailField;
    private EditText passwordField;
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_sign_in);
        setProgressBar(R.id.progressBar);

        mAuth = FirebaseAuth.getInstance();
        emailField = findViewById(R.id.emailField);
        passwordField = findViewById(R.id.passwordField);
        Button signInButton = findViewById(R.id.signInButton);
        Button createAccountButton = findViewById(R.id.createAccountButton);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                if (validateForm()) {
                    showProgressBar();
                    onSignInComplete(mAuth.signInWithEmailAndPassword(getEmail(), getPassword()));
                }
            }
        });

        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                if (validateForm()) {
                    showProgressBar();
                    onSignInComplete(mAuth.createUserWithEmailAndPassword(getEmail(), getPassword()));
                }
            }
        });
    }

    private String getEmail() {
        return emailField.getText().toString().trim();
    }

    private String getPassword() {
        return passwordField.getText().toString();
    }

    /**
     * An empty field is refused with a message on it.
     */
    private boolean validateForm() {
        boolean valid = true;
        if (getEmail().equals("")) {
            emailField.setError("E-mail is required.");
            valid = false;
        }
        if (getPassword().equals("")) {
            passwordField.setError("Password is required.");
            valid = false;
        }
        return valid;
    }
}
