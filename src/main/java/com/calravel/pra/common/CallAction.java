package com.calravel.pra.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens the dialer with the phone number; the user places the call, so no permission is needed. */
public class CallAction {
    private final String mPhoneNumber;

    public CallAction(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public void perform(Context context) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", mPhoneNumber, null));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
