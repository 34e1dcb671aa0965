/*
 * Lets the user create a six-digit PIN by showing the lock fragment in code creation mode. When
 * Shared already holds a code, the fragment also receives that code and mLoginListener. When the
 * fragment reports a created code, mCodeCreateListener saves it through Shared.saveToPref and
 * finishes. A validation failure and every login callback only show a toast, so none of them saves
 * or navigates.
 */
package com.rensarix.notebook;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrezo.pflockscreen.PFFLockScreenConfiguration;
import com.zenrezo.pflockscreen.fragments.PFLockScreenFragment;
import com.rensarix.notebook.shared.Shared;

public class SetCodeActivity extends AppCompatActivity {
    /**
     * Set in onCreate before the fragment is shown; both showLockScreenFragment and onCodeCreated
     * depend on it being non-null.
     */
    public Shared shared=null;
    public final PFLockScreenFragment.OnPFLockScreenCodeCreateListener mCodeCreateListener =
            new PFLockScreenFragment.OnPFLockScreenCodeCreateListener() {
                @Override
                public void onCodeCreated(String encodedCode) {
                    Toast.makeText(SetCodeActivity.this, "Code created",
                            Toast.LENGTH_SHORT).show();
                    // The code is saved before finish(), so it is stored even though the activity
                    // then closes and control returns to whatever started it.
                    shared.saveToPref(SetCodeActivity.this,encodedCode);
                    finish();
                }

                @Override
                public void onNewCodeValidationFailed() {
                    // Nothing is saved and the activity stays open, leaving the fragment up so the
                    // code can be entered again.
                    Toast.makeText(SetCodeActivity.this, "Code validation error",
                            Toast.LENGTH_SHORT).show();
                }
            };

    public final PFLockScreenFragment.OnPFLockScreenLoginListener mLoginListener = new PFLockScreenFragment.OnPFLockScreenLoginListener() {

        @Override
        public void onCodeInputSuccessful() {
            // These callbacks only report the outcome; unlike LockActivity they neither save
            // anything nor leave this screen.
            Toast.makeText(SetCodeActivity.this, "Code was successful",
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFingerprintSuccessful() {
            Toast.makeText(SetCodeActivity.this, "Fingerprint was successful",
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPinLoginFailed() {
            Toast.makeText(SetCodeActivity.this, "Pin failed",
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFingerprintLoginFailed() {
            Toast.makeText(SetCodeActivity.this, "Fingerprint failed",
                    Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_code);
        shared=new Shared(this);
        showLockScreenFragment();
    }

    private void showLockScreenFragment() {
        // For example, on a first run getCode returns null, so bAuth is false and the fragment
        // gets neither a stored code nor a login listener.
        showLockScreenFragment(shared.getCode(this) != null);
    }

    /**
     * @param bAuth True to also pass the stored code and the login listener to the fragment
     */
    private void showLockScreenFragment(final boolean bAuth) {
        final PFFLockScreenConfiguration.Builder builder = new PFFLockScreenConfiguration.Builder(this)
                .setTitle("Create Code")
                .setCodeLength(6)
                .setNewCodeValidation(true)
                .setNewCodeValidationTitle("Please input code again")
                .setUseFingerprint(true);
        final PFLockScreenFragment lockScreenFragment = new PFLockScreenFragment();

        lockScreenFragment.setOnLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left button only shows a long toast; it does not close the screen or change
                // the code.
                Toast.makeText(SetCodeActivity.this, "Left button pressed", Toast.LENGTH_LONG).show();
            }
        });

        // 0: code creation mode
        builder.setMode(0);
        // With bAuth false the stored code and login listener are left unset, while the create
        // listener below is attached in both cases.
        if (bAuth) {
            lockScreenFragment.setEncodedPinCode(shared.getCode(this));
            lockScreenFragment.setLoginListener(mLoginListener);
        }
        lockScreenFragment.setConfiguration(builder.build());
        lockScreenFragment.setCodeCreateListener(mCodeCreateListener);


        // The fragment takes the R.id.parent container of activity_set_code.
        getSupportFragmentManager().beginTransaction().replace(R.id.parent, lockScreenFragment).commit();
    }


}
