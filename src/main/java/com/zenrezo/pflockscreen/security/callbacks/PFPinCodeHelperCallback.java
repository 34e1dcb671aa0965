package com.zenrezo.pflockscreen.security.callbacks;

import com.zenrezo.pflockscreen.security.PFResult;

/**
 * Receives the outcome of an IPFPinCodeHelper call.
 */
public interface PFPinCodeHelperCallback<T> {

    /**
     * The default helper calls this before its method returns.
     */
    void onResult(PFResult<T> result);
}
