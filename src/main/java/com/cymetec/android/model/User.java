/*
 * Account record with identity fields, tokens, social ids and names, a verified int and an
 * optional Sync payload.
 */
package com.cymetec.android.model;

public class User {
    public String id;

    public String name;

    public String email;

    public String photo;

    public String location;

    public String accessToken;

    public String accessTokenSecret;

    public String facebookId;

    public String googleId;

    public String facebookName;

    public String googleName;

    public int verified;

    public String lastUpdate;

    public Sync sync;

    /**
     * Defaults for a fresh object: a password is set and the login is not social.
     */
    public boolean hasSetPassword = true;
    public boolean loginSocial = false;
    /**
     * String codes for the social providers, compared with equals.
     */
    public static class Social{
        public static final String FACEBOOK="fb";
        public static final String GOOGLE_PLUS="gplus";
    }

}
