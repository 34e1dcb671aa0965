/*
 * Acts as the gate before the notes screen. onCreate asks Shared for a stored code: with none it
 * opens HomeMainActivity at once and finishes, otherwise it shows a six-digit PIN or fingerprint
 * fragment in authentication mode, given the stored code and mLoginListener. A successful PIN or
 * fingerprint routes through goToMainScreen to HomeMainActivity and finishes this activity.
 * Failures only show a toast, so the lock fragment stays on screen for another try.
 */
package com.rensarix.notebook;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrezo.pflockscreen.PFFLockScreenConfiguration;
import com.zenrezo.pflockscreen.fragments.PFLockScreenFragment;
import com.rensarix.notebook.shared.Shared;

public class LockActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before showLockScreenFragment runs, which reads the stored code through
     * it.
     */
    public Shared shared= null;

    public final PFLockScreenFragment.OnPFLockScreenLoginListener mLoginListener = new PFLockScreenFragment.OnPFLockScreenLoginListener() {

        @Override
        public void onCodeInputSuccessful() {
            // A correct PIN opens the main screen without a toast, unlike the fingerprint path
            // below.
            goToMainScreen(LockActivity.this);
        }

        @Override
        public void onFingerprintSuccessful() {
            Toast.makeText(LockActivity.this, "Fingerprint was successful",
                    Toast.LENGTH_SHORT).show();
            goToMainScreen(LockActivity.this);
        }

        @Override
        public void onPinLoginFailed() {
            // Only a message: the fragment is not replaced, so the user can enter the PIN again.
            Toast.makeText(LockActivity.this, "Pin failed",
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFingerprintLoginFailed() {
            Toast.makeText(LockActivity.this, "Fingerprint failed",
                    Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);

         shared=new Shared(this);
        // A null code means no PIN has been set, so there is nothing to unlock and the lock screen
        // is skipped.
        if (shared.getCode(this) == null) {
            Intent intent = new Intent(this, HomeMainActivity.class);
            startActivity(intent);
            // Finishing removes this activity from the back stack, so Back from the main screen
            // does not return to it.
            finish();
        } else {
            showLockScreenFragment();
        }

    }

    private void showLockScreenFragment() {
        final PFFLockScreenConfiguration.Builder builder = new PFFLockScreenConfiguration.Builder(this)
                .setTitle("Unlock with your pin code or fingerprint")
                .setCodeLength(6)
                .setNewCodeValidation(true)
                .setNewCodeValidationTitle("Please input code again")
                .setUseFingerprint(true);
        final PFLockScreenFragment lockScreenFragment = new PFLockScreenFragment();

        // 1: authentication mode
        builder.setMode(1);

        // The code is read from Shared again here rather than kept from the check in onCreate.
        lockScreenFragment.setEncodedPinCode(shared.getCode(this));
        lockScreenFragment.setLoginListener(mLoginListener);
        lockScreenFragment.setConfiguration(builder.build());
        // The fragment fills the R.id.parent container from activity_lock, replacing anything
        // already placed there.
        getSupportFragmentManager().beginTransaction().replace(R.id.parent, lockScreenFragment).commit();

    }
    public static void goToMainScreen(LockActivity activity) {
        activity.showMainFragment();
    }
    private void showMainFragment() {
        Intent intent = new Intent(this, HomeMainActivity.class);
        startActivity(intent);
        finish();
    }
}
