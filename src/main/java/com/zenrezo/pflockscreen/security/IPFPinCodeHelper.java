package com.zenrezo.pflockscreen.security;

import android.content.Context;

import com.zenrezo.pflockscreen.security.callbacks.PFPinCodeHelperCallback;

/**
 * Encodes pin codes for storage and checks typed pins against them. Callbacks may be null.
 */
public interface IPFPinCodeHelper {

    /**
     * The resulting string is what checkPin later takes as encodedPin.
     */
    void encodePin(Context context, String pin, PFPinCodeHelperCallback<String> callBack);

    void checkPin(Context context, String encodedPin, String pin,
                  PFPinCodeHelperCallback<Boolean> callback);

    void delete(PFPinCodeHelperCallback<Boolean> callback);

    /**
     * Reports through the callback, not by return value.
     */
    void isPinCodeEncryptionKeyExist(PFPinCodeHelperCallback<Boolean> callback);
}
