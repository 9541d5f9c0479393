/*
 * Callback through which sign-in helpers report a found account's email and names, any of which
 * may be null.
 */
package com.calravel.pra.registration.app;

import androidx.annotation.Nullable;

public interface SignInHelperCallback {
    void onUserFound(@Nullable String email, @Nullable String fname, @Nullable String lname);
}
