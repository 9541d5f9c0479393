package com.calravel.pra.registration.app;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Finds the user's Google account through the system account picker when the button is tapped and
 * hands its address to the callback. The account gives no names.
 */
public class GoogleSignInHelper {
    private final int mRequestCode;
    private final SignInHelperCallback mCallback;

    public GoogleSignInHelper(Activity activity, View signInButton, int requestCode,
                              SignInHelperCallback callback, boolean alwaysPromptForAccount) {
        mRequestCode = requestCode;
        mCallback = callback;
        signInButton.setOnClickListener(v -> activity.startActivityForResult(
                AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                        alwaysPromptForAccount, null, null, null, null),
                requestCode));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == mRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            mCallback.onUserFound(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME), null, null);
        }
    }
}
