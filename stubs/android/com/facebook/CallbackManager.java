// Stand-in for Facebook's CallbackManager: hands the login screen's result to the login callback
// registered with LoginManager (see LoginManager.LoginCallbackManager).
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new LoginManager.LoginCallbackManager();
        }
    }
}
