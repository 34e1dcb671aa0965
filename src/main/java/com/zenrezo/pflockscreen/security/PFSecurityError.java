/*
 * Pairs a failure message with an Integer code; both fields are final, so an error cannot change
 * after it is built.
 */
package com.zenrezo.pflockscreen.security;

public class PFSecurityError {

    public final String mMessage;
    public final Integer mCode;

    public PFSecurityError(String message, Integer code) {
        mMessage = message;
        mCode = code;
    }

    public Integer getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
