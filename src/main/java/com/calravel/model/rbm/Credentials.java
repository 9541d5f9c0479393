package com.calravel.model.rbm;

/**
 * A listener's account at the feed: the login (an email) and its password.
 */
public class Credentials {
    public final String username;
    public final String password;

    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
