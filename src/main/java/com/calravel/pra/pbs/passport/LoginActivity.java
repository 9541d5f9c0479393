package com.calravel.pra.pbs.passport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.helpers.NavigationHelper;

/**
 * Stand-in for the PBS Passport sign-in: the service is not reached, so the user stays signed out.
 */
public class LoginActivity extends BaseActivity {

    /**
     * @param finishOnSignIn whether the screen closes once signed in; the stand-in never signs in
     */
    public static void start(Context ctx, boolean finishOnSignIn) {
        Intent intent = new Intent(ctx, LoginActivity.class);
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationHelper.showTitleScreen(this, R.string.menu_pbs_passport, getString(R.string.sign_in_unavailable));
    }
}
