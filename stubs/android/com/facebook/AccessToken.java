// Stand-in for a Facebook access token: made on the device by a stand-in login, it stands for the
// profile the user logged in with, which the stand-in GraphRequest answers from.
package com.facebook;

import java.util.Map;

public final class AccessToken {

    private static AccessToken sCurrent;

    final Map<String, String> mProfile;

    public AccessToken(Map<String, String> profile) {
        mProfile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrent = accessToken;
    }
}
