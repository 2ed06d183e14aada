// Stand-in for Facebook login: no Facebook screen or server is reached. Logging in starts the
// login request for a result like the real SDK; when that result reaches the CallbackManager, the
// login succeeds with the profile handed in beforehand with setProfile (as a test does) or, with
// none, is cancelled.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Map;

public class LoginManager {

    /** Request code of the login screen's result, as in the real SDK. */
    public static final int LOGIN_REQUEST_CODE = 64206;

    private static final LoginManager INSTANCE = new LoginManager();
    private static Map<String, String> sProfile;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * The Graph API profile (keys such as id, first_name, last_name, email) the user logs in with;
     * null makes the login cancelled.
     */
    public static void setProfile(Map<String, String> profile) {
        sProfile = profile;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((LoginCallbackManager) callbackManager).mLoginCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent("com.facebook.LOGIN").setPackage(activity.getPackageName()), LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** The CallbackManager that CallbackManager.Factory makes: it ends the login on its result. */
    public static final class LoginCallbackManager implements CallbackManager {

        private FacebookCallback<LoginResult> mLoginCallback;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != LOGIN_REQUEST_CODE) {
                return false;
            }
            if (mLoginCallback != null) {
                if (resultCode == Activity.RESULT_OK && sProfile != null) {
                    AccessToken.setCurrentAccessToken(new AccessToken(sProfile));
                    mLoginCallback.onSuccess(new LoginResult());
                } else {
                    mLoginCallback.onCancel();
                }
            }
            return true;
        }
    }
}
