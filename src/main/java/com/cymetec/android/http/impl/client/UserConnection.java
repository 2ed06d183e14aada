/*
 * Wraps the user account endpoints: login, social login, registration, profile update, lookup,
 * password reset and change, social link and unlink, feedback, email resend and verification. Each
 * method fills an HttpParams and appends a fixed path to FirebaseConfig.getApiUrl(). It then calls
 * post or get on HttpConnection, passing the stored Context for some calls and not for others. The
 * third-from-last argument is false for calls made before an account session exists and true for
 * those acting on the current user. Every KAuthException becomes onFailure on the caller's
 * handler.
 */
package com.cymetec.android.http.impl.client;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cymetec.android.http.client.HttpConnection;
import com.cymetec.android.http.kauth.KAuthException;
import com.cymetec.android.http.kauth.KAuthToken;
import com.cymetec.android.http.params.HttpParams;
import com.cymetec.android.http.params.HttpValues;
import com.cymetec.android.util.FirebaseConfig;

public class UserConnection extends HttpConnection {
    /**
     * Constants nested in a static class, so they are read as UserConnection.ErrorType.NAME
     * without an instance. Nothing in this class uses them.
     */
    public static class ErrorType {
        public static final int ACCOUNT_NOT_CONNECTED = 23;
        public static final int EMAIL_NOT_REGISTERED = 24;
        public static final int INCORRECT_PASSWORD = 26;
    }

    /**
     * Set once in the constructor and passed to the post overload that takes a Context.
     * loginSocial, update and info use the overload without it.
     */
    private Context mContext;

    public UserConnection(Context context, KAuthToken consumerToken, KAuthToken authToken) {
        super(consumerToken, authToken);
        mContext = context;
    }

    /**
     * Sent with the flag false, since no user session exists yet. regId is sent as fcm_reg_id
     * alongside the credentials.
     */
    public void login(String regId, String email, String password, AsyncHttpResponseHandler responseHandler) {
        HttpParams params = new HttpParams();
        params.put("email", new HttpValues(email));
        params.put("password", new HttpValues(password));
        params.put("fcm_reg_id", new HttpValues(regId));

        String url = FirebaseConfig.getApiUrl() + "/user/login.json";
        try {
            // A KAuthException is printed and reported to responseHandler as a failure.
            this.post(mContext, url, params, false, responseHandler);
        } catch (KAuthException e) {
            e.printStackTrace();
            responseHandler.onFailure(0, null, null, e);
        }
    }

    public void loginSocial(String regId, String email, String name, String location, String social, String photo, String socialId, AsyncHttpResponseHandler responseHandler) {
        // social is compared case-sensitively and must not be null, or equals throws. For example,
        // social "fb" with socialId "42" sends fb_id "42" and gplus_id "". Any value other than
        // "fb" or "gplus" leaves both ids empty.
        String fbId = social.equals("fb") ? socialId : "";
        String gplusId = social.equals("gplus") ? socialId : "";

        HttpParams params = new HttpParams();
        params.put("email", new HttpValues(email));
        params.put("name", new HttpValues(name));
        params.put("location", new HttpValues(location));
        params.put("photo", new HttpValues(photo));
        params.put("social", new HttpValues(social));
        params.put("fb_id", new HttpValues(fbId));
        params.put("gplus_id", new HttpValues(gplusId));
        params.put("fcm_reg_id", new HttpValues(regId));

        String url = FirebaseConfig.getApiUrl() + "/user/loginsocial.json";
        try {
            // This call does not pass mContext, unlike login and register.
            this.post(url, params, false, responseHandler);
        } catch (KAuthException e) {
            e.printStackTrace();
            responseHandler.onFailure(0, null, null, e);
        }
    }

    /**
     * Like login, this is sent with the flag false because the account does not exist yet. social
     * is passed through as given, with no fb_id or gplus_id.
     */
    public void register(String regId, String email, String name, String password, String location, String social, AsyncHttpResponseHandler responseHandler) {
        HttpParams params = new HttpParams();
        params.put("email", new HttpValues(email));
        params.put("password", new HttpValues(password));
        params.put("name", new HttpValues(name));
        params.put("location", new HttpValues(location));
        params.put("social", new HttpValues(social));
        params.put("fcm_reg_id", new HttpValues(regId));

        String url = FirebaseConfig.getApiUrl() + "/user/register.json";
        try {
            this.post(mContext, url, params, false, responseHandler);
        } catch (KAuthException e) {
            e.printStackTrace();
            responseHandler.onFailure(0, null, null, e);
        }
    }

    /**
     * Acts on the current user, so the flag is true. email is sent as a field next to name,
     * location and photo.
     */
    public void update(String email, String name, String location, String photo, AsyncHttpResponseHandler responseHandler) {
        HttpParams params = new HttpParams();
        params.put("email", new HttpValues(email));
        params.put("name", new HttpValues(name));
        params.put("location", new HttpValues(location));
        params.put("photo", new HttpValues(photo));

        String url = FirebaseConfig.getApiUrl() + "/user/update.json";
        try {
            this.post(url, params, true, responseHandler);
        } catch (KAuthException e) {
            e.printStackTrace();
            responseHandler.onFailure(0, null, null, e);
        }
    }

    public void info(String email, AsyncHttpResponseHandler responseHandler) {
        HttpParams params = new HttpParams();
        params.put("email", new HttpValues(email));

        String url = FirebaseConfig.getApiUrl() + "/user/info.json";
        try {
            // Unlike the other calls, this one uses a GET, and with the flag false. Any email can
            // be looked up without a session.
            this.get(url, params, false, responseHandler);
        } catch (KAuthException e) {
            e.printStackTrace();
            responseHandler.onFailure(0, null, null, e);
        }
    }

    /**
     * The flag is false because the user cannot sign in yet. Only the email is sent.
     */
    public void forgotpassword(String email, AsyncHttpResponseHandler responseHandler) {
        HttpParams params = new HttpParams();
        params.put("email", new HttpValues(email));

        String url = FirebaseConfig.getApiUrl() + "/user/forgotpassword.json";
        try {
            this.post(mContext, url, params, false, responseHandler);
        } catch (KAuthException e) {
            e.printStackTrace();
            responseHandler.onFailure(0, null, null, e);
        }
    }

    /**
     * key and password are sent together, without a session. The key is the only link to the
     * account here.
     */
    public void resetPassword(String key, String password, AsyncHttpResponseHandler responseHandler) {
        HttpParams params = new HttpParams();
        params.put("key", new HttpValues(key));
        params.put("password", new HttpValues(password));

        String url = FirebaseConfig.getApiUrl() + "/user/resetpassword.json";
        try {
            this.post(mContext, url, params, false, responseHandler);
        } catch (KAuthException e) {
            e.printStackTrace();
            responseHandler.onFailure(0, null, null, e);
        }
    }

    /**
     * Only the new password is sent. The flag is true, so this relies on the tokens identifying
     * the user.
     */
    public void changePassword(String password, AsyncHttpResponseHandler responseHandler) {
        HttpParams params = new HttpParams();
        params.put("password", new HttpValues(password));

        String url = FirebaseConfig.getApiUrl() + "/user/changepassword.json";
        try {
            this.post(mContext, url, params, true, responseHandler);
        } catch (KAuthException e) {
            e.printStackTrace();
            responseHandler.onFailure(0, null, null, e);
        }
    }

    /**
     * social names which link to remove. The flag is true, so a signed-in user is required.
     */
    public void disconnectSocial(String social, AsyncHttpResponseHandler responseHandler) {
        HttpParams params = new HttpParams();
        params.put("social", new HttpValues(social));

        String url = FirebaseConfig.getApiUrl() + "/user/disconnectsocial.json";
        try {
            this.post(mContext, url, params, true, responseHandler);
        } catch (KAuthException e) {
            e.printStackTrace();
            responseHandler.onFailure(0, null, null, e);
        }
    }

    /**
     * social, accountId and accountName are all sent. This is unlike loginSocial, which splits the
     * id into fb_id or gplus_id.
     */
    public void connectSocial(String social, String accountId, String accountName, AsyncHttpResponseHandler responseHandler) {
        HttpParams params = new HttpParams();
        params.put("social", new HttpValues(social));
        params.put("account_id", new HttpValues(accountId));
        params.put("account_name", new HttpValues(accountName));

        String url = FirebaseConfig.getApiUrl() + "/user/connectsocial.json";
        try {
            this.post(mContext, url, params, true, responseHandler);
        } catch (KAuthException e) {
            e.printStackTrace();
            responseHandler.onFailure(0, null, null, e);
        }
    }

    public void feedback(String subject, String message, AsyncHttpResponseHandler responseHandler) {
        HttpParams params = new HttpParams();
        params.put("subject", new HttpValues(subject));
        params.put("message", new HttpValues(message));

        String url = FirebaseConfig.getApiUrl() + "/user/feedback.json";
        try {
            this.post(mContext, url, params, true, responseHandler);
        } catch (KAuthException e) {
            e.printStackTrace();
            responseHandler.onFailure(0, null, null, e);
        }
    }

    /**
     * Sends an empty HttpParams. The user is identified only through the tokens used for the
     * request.
     */
    public void resendEmail(AsyncHttpResponseHandler responseHandler) {
        HttpParams params = new HttpParams();

        String url = FirebaseConfig.getApiUrl() + "/user/resendemail.json";
        try {
            this.post(mContext, url, params, true, responseHandler);
        } catch (KAuthException e) {
            e.printStackTrace();
            responseHandler.onFailure(0, null, null, e);
        }
    }

    /**
     * The flag is false, so verification can run before any session exists. Only the code is sent.
     */
    public void verify(String code, AsyncHttpResponseHandler responseHandler) {
        HttpParams params = new HttpParams();
        params.put("code", new HttpValues(code));

        String url = FirebaseConfig.getApiUrl() + "/user/verify.json";
        try {
            this.post(mContext, url, params, false, responseHandler);
        } catch (KAuthException e) {
            e.printStackTrace();
            responseHandler.onFailure(0, null, null, e);
        }
    }
}
