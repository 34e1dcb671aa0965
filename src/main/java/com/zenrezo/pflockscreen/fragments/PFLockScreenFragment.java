/*
 * Builds a pin pad lock screen in code and turns digit taps into either a new encoded code or a
 * login check. Each digit tap goes through onDigit into mCode; once mCode holds getCodeLength()
 * digits, mode 0 goes to onCodeCreateInput and any other mode goes to onLoginInput, and both hand
 * the digits to the pin code helper from PFSecurityManager. The results go back to the two
 * listener interfaces. setConfiguration must be called before the view is created, or a default
 * configuration is used. An optional fingerprint path reports to the same login listener, and
 * onPause cancels it.
 */
package com.zenrezo.pflockscreen.fragments;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenrezo.pflockscreen.PFFLockScreenConfiguration;
import com.zenrezo.pflockscreen.security.PFResult;
import com.zenrezo.pflockscreen.security.PFSecurityManager;
import com.zenrezo.pflockscreen.security.callbacks.PFPinCodeHelperCallback;

/**
 * Pin pad lock screen. In mode 0 it creates a code, in mode 1 it checks one. The view is built
 * in code; its views carry tags: "pf_title", "pf_code", "pf_key_0".."pf_key_9", "pf_delete",
 * "pf_left" and "pf_fingerprint".
 */
public class PFLockScreenFragment extends Fragment {

    /**
     * Compared with getMode(); any other value, including the default of 1, takes the login path.
     */
    private static final int MODE_CREATE = 0;
    /**
     * Appended once per typed digit, so the code field shows how many digits are in, not which
     * ones.
     */
    private static final String DOT = "\u25CF";

    private PFFLockScreenConfiguration mConfiguration;
    /**
     * Left null in create mode; in login mode a null value makes every complete entry fail.
     */
    private String mEncodedPinCode;
    private OnPFLockScreenLoginListener mLoginListener;
    private OnPFLockScreenCodeCreateListener mCodeCreateListener;
    private View.OnClickListener mOnLeftButtonClickListener;

    /**
     * Holds the digits typed so far; onDigit never lets it grow past the configured code length.
     */
    private final StringBuilder mCode = new StringBuilder();
    /** First entry of a new code while waiting for its confirmation; null otherwise. */
    private String mFirstCode;
    /**
     * Non-null only while a fingerprint authentication started here may still be running, so
     * onPause and the next start can cancel it.
     */
    private CancellationSignal mCancellationSignal;

    private TextView mTitleView;
    private TextView mCodeView;
    private Button mLeftButton;

    public void setConfiguration(PFFLockScreenConfiguration configuration) {
        mConfiguration = configuration;
    }

    /**
     * @param encodedPinCode Code that typed pins are checked against in mode 1
     */
    public void setEncodedPinCode(String encodedPinCode) {
        mEncodedPinCode = encodedPinCode;
    }

    public void setLoginListener(OnPFLockScreenLoginListener listener) {
        mLoginListener = listener;
    }

    public void setCodeCreateListener(OnPFLockScreenCodeCreateListener listener) {
        mCodeCreateListener = listener;
    }

    /**
     * The left button is shown only while this listener is non-null.
     */
    public void setOnLeftButtonClickListener(View.OnClickListener listener) {
        // Before onCreateView, or after onDestroyView, there is no button yet, so only the field
        // is stored and onCreateView applies it later.
        mOnLeftButtonClickListener = listener;
        if (mLeftButton != null) {
            updateLeftButton();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        // A null configuration would make resetInput and onDigit throw, so a default from the
        // Builder is used: code length 4, login mode, no fingerprint.
        if (mConfiguration == null) {
            // E.g. after the system recreated the fragment without its configuration.
            mConfiguration = new PFFLockScreenConfiguration.Builder(context).build();
        }

        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);

        mTitleView = new TextView(context);
        mTitleView.setTag("pf_title");
        mTitleView.setGravity(Gravity.CENTER);
        root.addView(mTitleView);

        mCodeView = new TextView(context);
        mCodeView.setTag("pf_code");
        mCodeView.setGravity(Gravity.CENTER);
        root.addView(mCodeView);

        // Rows 0 to 2 carry digits row * 3 + column, so row 0 gives 1, 2, 3 and row 2 gives 7, 8,
        // 9; 0 sits in the last row between the left and delete buttons.
        for (int row = 0; row < 3; row++) {
            final LinearLayout keys = newRow(context, root);
            for (int column = 1; column <= 3; column++) {
                addDigitButton(context, keys, row * 3 + column);
            }
        }
        final LinearLayout lastRow = newRow(context, root);
        mLeftButton = newButton(context, lastRow, "Left", "pf_left");
        addDigitButton(context, lastRow, 0);
        newButton(context, lastRow, "Delete", "pf_delete").setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Delete on an empty entry does nothing, and it removes typed digits only,
                        // never a pending first entry.
                        if (mCode.length() > 0) {
                            mCode.setLength(mCode.length() - 1);
                            updateCodeView();
                        }
                    }
                });

        // Added to root, not to a key row, so it sits below the pad.
        final Button fingerprintButton = newButton(context, root, "Fingerprint", "pf_fingerprint");
        fingerprintButton.setVisibility(isFingerprintAvailable(context) ? View.VISIBLE : View.GONE);
        fingerprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFingerprintAuthentication();
            }
        });

        // Both calls need the views made above; resetInput also sets the title and clears any
        // input kept from an earlier view.
        updateLeftButton();
        resetInput();
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the sensor listening while the fragment is not in front; a new tap on the
        // fingerprint button starts it again.
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these lets the old view hierarchy go, and the null checks in
        // setOnLeftButtonClickListener and loginFailed rely on them being null.
        mTitleView = null;
        mCodeView = null;
        mLeftButton = null;
    }

    private static LinearLayout newRow(Context context, LinearLayout parent) {
        final LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        parent.addView(row);
        return row;
    }

    private static Button newButton(Context context, LinearLayout parent, String text, String tag) {
        final Button button = new Button(context);
        button.setText(text);
        button.setTag(tag);
        parent.addView(button);
        return button;
    }

    private void addDigitButton(Context context, LinearLayout parent, final int digit) {
        newButton(context, parent, String.valueOf(digit), "pf_key_" + digit).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDigit(digit);
                    }
                });
    }

    private void updateLeftButton() {
        // Passing a null listener also clears the earlier one from the button, besides hiding it.
        mLeftButton.setOnClickListener(mOnLeftButtonClickListener);
        mLeftButton.setVisibility(mOnLeftButtonClickListener != null ? View.VISIBLE : View.GONE);
    }

    private void updateCodeView() {
        final StringBuilder dots = new StringBuilder();
        for (int i = 0; i < mCode.length(); i++) {
            dots.append(DOT);
        }
        // For an empty mCode the field gets empty text, which clears the dots.
        mCodeView.setText(dots);
    }

    /**
     * Clears the typed digits and any pending first entry, and restores the title.
     */
    private void resetInput() {
        // Dropping mFirstCode means a new code has to be typed twice from the start again.
        mFirstCode = null;
        mCode.setLength(0);
        mTitleView.setText(mConfiguration.getTitle());
        updateCodeView();
    }

    private void onDigit(int digit) {
        // Taps after the code is full are ignored; after a successful login mCode is not cleared,
        // so the pad stays full and later taps do nothing.
        if (mCode.length() >= mConfiguration.getCodeLength()) {
            return;
        }
        mCode.append(digit);
        updateCodeView();
        // The code is handled only at the exact length, so with length 4 the fourth tap starts the
        // check and a fifth tap never reaches here.
        if (mCode.length() == mConfiguration.getCodeLength()) {
            final String code = mCode.toString();
            if (mConfiguration.getMode() == MODE_CREATE) {
                onCodeCreateInput(code);
            } else {
                onLoginInput(code);
            }
        }
    }

    private void onCodeCreateInput(String code) {
        if (mConfiguration.isNewCodeValidation()) {
            // First full entry: keep it, empty the field and show the confirmation title. For
            // example, 1234 is stored here; typing 1235 next fails the check below, and typing
            // 1234 again goes on to encoding.
            if (mFirstCode == null) {
                mFirstCode = code;
                mCode.setLength(0);
                updateCodeView();
                mTitleView.setText(mConfiguration.getNewCodeValidationTitle());
                return;
            }
            if (!mFirstCode.equals(code)) {
                // Starts over from the first entry with the normal title before the listener hears
                // of the mismatch.
                resetInput();
                if (mCodeCreateListener != null) {
                    mCodeCreateListener.onNewCodeValidationFailed();
                }
                return;
            }
        }
        // Input is cleared before encoding, so the pad is empty whatever the helper reports.
        resetInput();
        PFSecurityManager.getInstance().getPinCodeHelper().encodePin(getContext(), code,
                new PFPinCodeHelperCallback<String>() {
                    @Override
                    public void onResult(PFResult<String> result) {
                        final String encoded = result.getResult();
                        // A result without a value, such as an error, reaches no listener at all.
                        if (encoded != null && mCodeCreateListener != null) {
                            mCodeCreateListener.onCodeCreated(encoded);
                        }
                    }
                });
    }

    private void onLoginInput(String code) {
        if (mEncodedPinCode == null) {
            loginFailed();
            return;
        }
        PFSecurityManager.getInstance().getPinCodeHelper().checkPin(getContext(), mEncodedPinCode,
                code, new PFPinCodeHelperCallback<Boolean>() {
                    @Override
                    public void onResult(PFResult<Boolean> result) {
                        // Boolean.TRUE.equals treats a null result, as an error gives, the same as
                        // a wrong pin.
                        if (Boolean.TRUE.equals(result.getResult())) {
                            if (mLoginListener != null) {
                                mLoginListener.onCodeInputSuccessful();
                            }
                        } else {
                            loginFailed();
                        }
                    }
                });
    }

    private void loginFailed() {
        // The result may come after onDestroyView cleared the views, and resetInput would then
        // touch null views, so only the listener is told.
        if (mCodeView != null) {
            resetInput();
        }
        if (mLoginListener != null) {
            mLoginListener.onPinLoginFailed();
        }
    }

    private FingerprintManager getFingerprintManager(Context context) {
        // FingerprintManager exists only from API 23 (M), so older devices never show or start
        // fingerprint login.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    private boolean isFingerprintAvailable(Context context) {
        // The configuration is checked first, so the system service is not even asked for when
        // fingerprints are turned off.
        if (!mConfiguration.isUseFingerprint()) {
            return false;
        }
        final FingerprintManager manager = getFingerprintManager(context);
        try {
            // Both checks must pass: a device with a sensor but no enrolled finger hides the
            // button.
            return manager != null && manager.isHardwareDetected()
                    && manager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            // The app lacks the fingerprint permission.
            return false;
        }
    }

    private void startFingerprintAuthentication() {
        final FingerprintManager manager = getFingerprintManager(getContext());
        if (manager == null) {
            return;
        }
        if (mCancellationSignal != null) {
            // Stops any earlier authentication, so at most one runs at a time.
            mCancellationSignal.cancel();
        }
        mCancellationSignal = new CancellationSignal();
        try {
            manager.authenticate(null, mCancellationSignal, 0,
                    new FingerprintManager.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(
                                FingerprintManager.AuthenticationResult result) {
                            if (mLoginListener != null) {
                                mLoginListener.onFingerprintSuccessful();
                            }
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            // Called for a finger that is read but not matched; the authentication
                            // goes on, so the user may try again.
                            if (mLoginListener != null) {
                                mLoginListener.onFingerprintLoginFailed();
                            }
                        }
                    }, null);
        } catch (SecurityException e) {
            // Without the permission nothing started, so there is nothing for onPause to cancel.
            mCancellationSignal = null;
        }
    }

    public interface OnPFLockScreenLoginListener {

        void onCodeInputSuccessful();

        void onFingerprintSuccessful();

        void onPinLoginFailed();

        void onFingerprintLoginFailed();
    }

    public interface OnPFLockScreenCodeCreateListener {

        /**
         * @param encodedCode The new code as encoded by the pin code helper
         */
        void onCodeCreated(String encodedCode);

        void onNewCodeValidationFailed();
    }
}
