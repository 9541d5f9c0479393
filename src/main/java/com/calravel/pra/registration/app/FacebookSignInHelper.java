/*
 * The constructor registers a login callback on the shared LoginManager through this helper's
 * CallbackManager, then sets the button to start a read-permission login. The hosting activity
 * must forward its onActivityResult here, or the login result never reaches that callback. On
 * success, a Graph "me" request fetches the profile asynchronously, and the callback fires when it
 * answers.
 */
package com.calravel.pra.registration.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * Logs in with Facebook when the button is tapped and hands the account's email and names to the
 * callback; a failed login or an account without email gives a null email.
 */
public class FacebookSignInHelper {
    /**
     * Each helper has its own manager, so each helper gets only the results forwarded to its
     * onActivityResult.
     */
    private final CallbackManager mCallbackManager = CallbackManager.Factory.create();

    public FacebookSignInHelper(View loginButton, SignInHelperCallback callback) {
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // json is null when the Graph request fails, so every field falls back to null;
                // optString with a null default also gives null for a field the profile lacks.
                GraphRequest request = GraphRequest.newMeRequest(result.getAccessToken(), (json, response) ->
                        callback.onUserFound(json == null ? null : json.optString("email", null),
                                json == null ? null : json.optString("first_name", null),
                                json == null ? null : json.optString("last_name", null)));
                Bundle parameters = new Bundle();
                // Asks only for the three fields that the callback reads.
                parameters.putString("fields", "email,first_name,last_name");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                callback.onUserFound(null, null, null);
            }
        });
        // The button's context must be an Activity, or the cast throws ClassCastException.
        loginButton.setOnClickListener(v -> LoginManager.getInstance()
                .logInWithReadPermissions((Activity) v.getContext(), Arrays.asList("email", "public_profile")));
    }

    /** Results that are not Facebook's are left alone. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
