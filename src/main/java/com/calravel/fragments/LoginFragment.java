package com.calravel.fragments;

import com.calravel.R;

/**
 * Stand-in for the sign-in to authenticated content: the service is not reached, so the user stays
 * signed out.
 */
public class LoginFragment extends TitleFragment {

    public LoginFragment() {
        super(R.string.menu_login);
    }

    @Override
    protected CharSequence getText() {
        return getString(R.string.sign_in_unavailable);
    }
}
