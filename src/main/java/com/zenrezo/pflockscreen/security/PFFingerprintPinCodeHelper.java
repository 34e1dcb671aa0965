/*
 * Encodes pins with no key store and checks typed pins against what it encoded. encodePin draws a
 * fresh random salt, hashes salt and pin through hash(), and returns Base64 of the salt followed
 * by the hash. checkPin splits the decoded bytes back into salt and stored hash, hashes the typed
 * pin with that salt and compares. Each method answers on the caller's thread before it returns,
 * and a null callback makes it do nothing.
 */
package com.zenrezo.pflockscreen.security;

import android.content.Context;
import android.util.Base64;

import com.zenrezo.pflockscreen.security.callbacks.PFPinCodeHelperCallback;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Default helper. A pin is encoded as Base64 of a random salt followed by the iterated SHA-256
 * of salt and pin, so no key store is needed and the salt travels inside the encoded string.
 * Results are delivered synchronously.
 */
public class PFFingerprintPinCodeHelper implements IPFPinCodeHelper {

    /**
     * The encoded form is always 16 + 32 = 48 bytes, which Base64 writes as exactly 64 characters
     * with no padding.
     */
    private static final int SALT_LENGTH = 16;
    private static final int HASH_LENGTH = 32;
    private static final int ITERATIONS = 1000;

    /**
     * Created when the class loads and shared by every caller, with one SecureRandom.
     */
    private static final PFFingerprintPinCodeHelper ourInstance = new PFFingerprintPinCodeHelper();

    public static PFFingerprintPinCodeHelper getInstance() {
        return ourInstance;
    }

    private final SecureRandom mRandom = new SecureRandom();

    private PFFingerprintPinCodeHelper() {
    }

    @Override
    public void encodePin(Context context, String pin, PFPinCodeHelperCallback<String> callBack) {
        if (callBack == null) {
            return;
        }
        if (pin == null) {
            callBack.onResult(new PFResult<String>(new PFSecurityError("Pin is null", null)));
            return;
        }
        final byte[] salt = new byte[SALT_LENGTH];
        // A new salt on each call means the same pin encodes to a different string each time, so
        // encoded strings are checked with checkPin and never compared with each other.
        mRandom.nextBytes(salt);
        final byte[] hash;
        try {
            hash = hash(salt, pin);
        } catch (NoSuchAlgorithmException e) {
            callBack.onResult(new PFResult<String>(new PFSecurityError(e.getMessage(), null)));
            return;
        }
        final byte[] encoded = new byte[SALT_LENGTH + HASH_LENGTH];
        System.arraycopy(salt, 0, encoded, 0, SALT_LENGTH);
        System.arraycopy(hash, 0, encoded, SALT_LENGTH, HASH_LENGTH);
        // NO_WRAP keeps line breaks out of the string; checkPin decodes with the same flag.
        callBack.onResult(new PFResult<String>(Base64.encodeToString(encoded, Base64.NO_WRAP)));
    }

    /**
     * Reports false, not an error, when the encoded pin is null or malformed.
     */
    @Override
    public void checkPin(Context context, String encodedPin, String pin,
                         PFPinCodeHelperCallback<Boolean> callback) {
        if (callback == null) {
            return;
        }
        if (encodedPin == null || pin == null) {
            callback.onResult(new PFResult<Boolean>(false));
            return;
        }
        final byte[] encoded;
        try {
            // Base64.decode throws IllegalArgumentException on bad input, which is reported as a
            // wrong pin.
            encoded = Base64.decode(encodedPin, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            callback.onResult(new PFResult<Boolean>(false));
            return;
        }
        // The length check keeps the copies below inside the array, so a short or long string
        // fails here.
        if (encoded.length != SALT_LENGTH + HASH_LENGTH) {
            callback.onResult(new PFResult<Boolean>(false));
            return;
        }
        final byte[] salt = new byte[SALT_LENGTH];
        final byte[] stored = new byte[HASH_LENGTH];
        System.arraycopy(encoded, 0, salt, 0, SALT_LENGTH);
        System.arraycopy(encoded, SALT_LENGTH, stored, 0, HASH_LENGTH);
        try {
            // MessageDigest.isEqual returns false on any difference in length or content.
            callback.onResult(new PFResult<Boolean>(MessageDigest.isEqual(stored, hash(salt, pin))));
        } catch (NoSuchAlgorithmException e) {
            callback.onResult(new PFResult<Boolean>(new PFSecurityError(e.getMessage(), null)));
        }
    }

    /**
     * No key is stored, so there is nothing to remove and this always succeeds.
     */
    @Override
    public void delete(PFPinCodeHelperCallback<Boolean> callback) {
        if (callback != null) {
            callback.onResult(new PFResult<Boolean>(true));
        }
    }

    /**
     * Always true: encoding needs no key.
     */
    @Override
    public void isPinCodeEncryptionKeyExist(PFPinCodeHelperCallback<Boolean> callback) {
        if (callback != null) {
            callback.onResult(new PFResult<Boolean>(true));
        }
    }

    /**
     * Round one hashes salt plus the pin's UTF-8 bytes; each of the next 999 rounds hashes salt
     * plus the previous result, 1000 rounds in all. digest() resets the MessageDigest, so each
     * round starts with the salt again.
     */
    private static byte[] hash(byte[] salt, String pin) throws NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(salt);
        byte[] result = digest.digest(pin.getBytes(StandardCharsets.UTF_8));
        for (int i = 1; i < ITERATIONS; i++) {
            digest.update(salt);
            result = digest.digest(result);
        }
        return result;
    }
}
