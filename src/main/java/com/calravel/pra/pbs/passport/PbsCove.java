package com.calravel.pra.pbs.passport;

import android.content.Context;

/**
 * Stand-in for the PBS COVE client: the PBS service is not reached, so no Passport account is ever
 * signed in.
 */
public class PbsCove {

    public PbsCove(Context ctx) {
    }

    public boolean isSignedIn() {
        return false;
    }
}
