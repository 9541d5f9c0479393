package com.calravel.pra.pbs.passport;

/**
 * PBS Passport access to a video.
 */
public final class PbsPassportManager {

    private PbsPassportManager() {
    }

    public enum AccessState {
        LOGIN_REQUIRED,
        ACCESS_DENIED,
        ACCESS_GRANTED;

        /**
         * Content that needs no sign-in is open to everyone; other content needs a signed-in
         * Passport account.
         */
        public static AccessState resolve(PbsCove cove, boolean requireSignIn) {
            return !requireSignIn || cove.isSignedIn() ? ACCESS_GRANTED : LOGIN_REQUIRED;
        }
    }
}
