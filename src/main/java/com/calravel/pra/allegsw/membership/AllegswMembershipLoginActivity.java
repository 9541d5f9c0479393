package com.calravel.pra.allegsw.membership;

import android.os.Bundle;

import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.helpers.NavigationHelper;

/**
 * Stand-in for the membership sign-in: the service is not reached, so the user stays signed out.
 */
public class AllegswMembershipLoginActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationHelper.showTitleScreen(this, R.string.menu_membership_login, getString(R.string.sign_in_unavailable));
    }
}
