package com.zenrezo.pflockscreen;

import android.content.Context;

/**
 * Settings for PFLockScreenFragment. Instances are made with {@link Builder}.
 */
public class PFFLockScreenConfiguration {

    /**
     * All fields are final and copied from the builder, so changing the builder later does not
     * change a configuration already built.
     */
    private final String mTitle;
    private final int mCodeLength;
    private final boolean mNewCodeValidation;
    private final String mNewCodeValidationTitle;
    private final boolean mUseFingerprint;
    private final int mMode;

    private PFFLockScreenConfiguration(Builder builder) {
        mTitle = builder.mTitle;
        mCodeLength = builder.mCodeLength;
        mNewCodeValidation = builder.mNewCodeValidation;
        mNewCodeValidationTitle = builder.mNewCodeValidationTitle;
        mUseFingerprint = builder.mUseFingerprint;
        mMode = builder.mMode;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getCodeLength() {
        return mCodeLength;
    }

    public boolean isNewCodeValidation() {
        return mNewCodeValidation;
    }

    public String getNewCodeValidationTitle() {
        return mNewCodeValidationTitle;
    }

    public boolean isUseFingerprint() {
        return mUseFingerprint;
    }

    /**
     * @return 0 to create a code, 1 to unlock with an existing one
     */
    public int getMode() {
        return mMode;
    }

    public static class Builder {

        private String mTitle = "";
        private int mCodeLength = 4;
        private boolean mNewCodeValidation = false;
        private String mNewCodeValidationTitle = "";
        private boolean mUseFingerprint = false;
        /**
         * Defaults: unlock mode, four digits, no fingerprint, no second entry, empty titles.
         */
        private int mMode = 1;

        /**
         * The context is not kept; it is accepted for callers that pass one.
         */
        public Builder(Context context) {
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setCodeLength(int codeLength) {
            // Not checked. With zero or less, the fragment accepts no digit at all.
            mCodeLength = codeLength;
            return this;
        }

        /**
         * @param newCodeValidation True to ask for a new code twice in creation mode
         */
        public Builder setNewCodeValidation(boolean newCodeValidation) {
            mNewCodeValidation = newCodeValidation;
            return this;
        }

        public Builder setNewCodeValidationTitle(String newCodeValidationTitle) {
            mNewCodeValidationTitle = newCodeValidationTitle;
            return this;
        }

        public Builder setUseFingerprint(boolean useFingerprint) {
            mUseFingerprint = useFingerprint;
            return this;
        }

        /**
         * @param mode 0 to create a code, 1 to unlock
         */
        public Builder setMode(int mode) {
            // The fragment compares only against 0, so any other value means unlock.
            mMode = mode;
            return this;
        }

        public PFFLockScreenConfiguration build() {
            // Each call gives a new instance with the builder's current values.
            return new PFFLockScreenConfiguration(this);
        }
    }
}
