/*
 * One static PFSecurityManager instance holds the IPFPinCodeHelper in use. It starts as
 * PFFingerprintPinCodeHelper's instance, and setPinCodeHelper replaces it for every later
 * getPinCodeHelper call.
 */
package com.zenrezo.pflockscreen.security;

public class PFSecurityManager {

    public static final PFSecurityManager ourInstance = new PFSecurityManager();

    public static PFSecurityManager getInstance() {
        return ourInstance;
    }

    public IPFPinCodeHelper mPinCodeHelper = PFFingerprintPinCodeHelper.getInstance();

    public IPFPinCodeHelper getPinCodeHelper() {
        return mPinCodeHelper;
    }

    public void setPinCodeHelper(IPFPinCodeHelper pinCodeHelper) {
        mPinCodeHelper = pinCodeHelper;
    }
}
