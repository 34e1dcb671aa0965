/*
 * Holds either a PFSecurityError or a result of type T: whichever constructor is called sets one
 * field and leaves the other null.
 */
package com.zenrezo.pflockscreen.security;

public class PFResult<T> {

    public PFSecurityError mError = null;
    public T mResult = null;

    public PFResult(PFSecurityError e) {
        mError = e;
    }

    public PFResult(T result) {
        mResult = result;
    }

    public PFSecurityError getError() {
        return mError;
    }

    public T getResult() {
        return mResult;
    }
}
