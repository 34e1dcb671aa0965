/*
 * Implements the lock screen library's pin helper with no real key: the key check always answers
 * true, a pin is encoded by appending a fixed suffix, and checkPin appends it again and compares
 * strings.
 */
package com.rensarix.notebook

import android.content.Context
import com.zenrezo.pflockscreen.security.IPFPinCodeHelper
import com.zenrezo.pflockscreen.security.PFResult
import com.zenrezo.pflockscreen.security.callbacks.PFPinCodeHelperCallback

internal class TestPFPinCodeHelperImpl : IPFPinCodeHelper {
    override fun isPinCodeEncryptionKeyExist(callback: PFPinCodeHelperCallback<Boolean>) {
        callback.onResult(PFResult(true))
    }

    override fun encodePin(context: Context?, pin: String, callBack: PFPinCodeHelperCallback<String?>?) {
        // A null callback gets no result and nothing else happens.
        if (callBack == null) return
        callBack.onResult(PFResult(pin + "1111"))
    }

    override fun checkPin(context: Context?, encodedPin: String, pin: String, callback: PFPinCodeHelperCallback<Boolean?>?) {
        if (callback == null) {
            return
        }
        callback.onResult(PFResult(encodedPin == pin + "1111"))
    }

    /**
     * Calls no callback, so a caller waiting on this result gets none.
     */
    override fun delete(callback: PFPinCodeHelperCallback<Boolean?>?) {}
}
