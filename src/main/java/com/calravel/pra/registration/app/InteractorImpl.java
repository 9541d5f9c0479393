/*
 * Builds a new API client on each call and turns a false result from signIn into
 * SignInFailedException, so callers can tell a refused login from other failures, which propagate
 * unchanged.
 */
package com.calravel.pra.registration.app;

import com.calravel.model.rbm.impl.RbmApiFactory;
import com.calravel.pra.registration.Registration;

import java.io.IOException;

/**
 * Signs in or registers a listener through the feed's account API.
 */
public class InteractorImpl implements Registration.Interactor {

    @Override
    public void loginOrRegister(String login, String password, String name, int stationId)
            throws Registration.SignInFailedException, IOException {
        if (!new RbmApiFactory().create().signIn(login, password, name, stationId)) {
            throw new Registration.SignInFailedException("Sign-in refused for " + login);
        }
    }
}
