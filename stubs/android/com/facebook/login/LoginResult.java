// Stand-in for a Facebook login result; the login's token is AccessToken.getCurrentAccessToken().
package com.facebook.login;

public class LoginResult {

    LoginResult() {
    }
}
