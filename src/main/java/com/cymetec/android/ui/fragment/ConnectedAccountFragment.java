/*
 * Preference screen that links or unlinks the signed-in user's Google and Facebook accounts.
 * onCreate builds the preferences, an HTTP connection from the activity's tokens, and both sign-in
 * clients. A click on either preference either starts that provider's sign-in or shows an alert
 * that leads to disconnect. Google results come back through onActivityResult to
 * handleGoogleSigninResult, and Facebook results go through the callback manager to onSuccess and
 * then a Graph profile request; both end in connect. connect and disconnect write the provider id
 * to the activity's shared preferences and redraw with updateView, and one shared progress dialog
 * covers sign-in and the server calls.
 */
package com.cymetec.android.ui.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import androidx.core.app.ActivityCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.cymetec.android.R;
import com.cymetec.android.http.impl.callback.LocationDeleteResponseHandler;
import com.cymetec.android.http.impl.client.UserConnection;
import com.cymetec.android.model.User;
import com.cymetec.android.ui.activity.BaseActivity;
import com.cymetec.android.ui.dialog.CustomAlert;
import com.cymetec.android.util.PermissionUtil;
import com.cymetec.android.util.Util;

import java.util.Arrays;

public class ConnectedAccountFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener,
        CustomAlert.OnButtonClickListener, ActivityCompat.OnRequestPermissionsResultCallback, FacebookCallback<LoginResult> {

    /**
     * Request code for the Google sign-in intent; onActivityResult sends every other code to the
     * Facebook callback manager.
     */
    private static final int RC_GOOGLE_SIGN_IN = 1000;
    /**
     * Alert request codes, told apart in onNegativeClick to choose which provider to disconnect.
     */
    private static final int ALERT_SIGNOUT_GOOGLE = 1003;
    private static final int ALERT_SIGNOUT_FACEBOOK = 1004;

    private BaseActivity mBaseActivity;
    /**
     * Shared by every flow; signinWithFacebook changes its message to the sign-in text, and that
     * message stays for later calls such as disconnect.
     */
    private ProgressDialog mProgressDialog;
    private UserConnection mUserConnection;

    private GoogleSignInClient mGoogleSignInClient;
    private CallbackManager mCallbackManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_connected_account);
        mBaseActivity = (BaseActivity) getActivity();
        // Built once from the activity's client and user tokens; connect and disconnect both reuse
        // it.
        mUserConnection = new UserConnection(mBaseActivity, mBaseActivity.getClientToken(), mBaseActivity.getUserToken());
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.text_sending_data));
        mProgressDialog.setCancelable(false);

        // updateView must run after addPreferencesFromResource, as it looks up both preferences by
        // key. setupFacebookSignin registers this fragment as the login callback, which
        // onActivityResult relies on for every non-Google code.
        updateView();
        setupGoogleSignIn();
        setupFacebookSignin();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Google's result is read straight from the returned intent; any other code, including the
        // Facebook login code, goes to mCallbackManager, which then calls onSuccess, onCancel or
        // onError.
        if (requestCode == RC_GOOGLE_SIGN_IN)
            handleGoogleSigninResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        else
            mCallbackManager.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // RC_GET_ACCOUNT is the request code used in signInWithGoogle. An empty result, as when the
        // request is interrupted, counts as denied, and only the first grant is checked. The else
        // belongs to the inner if, so other request codes are ignored silently.
        if (requestCode == PermissionUtil.RC_GET_ACCOUNT)
            if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                signInWithGoogle();
            else
                mBaseActivity.showToast(getString(R.string.text_req_permission_denied));
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final BaseActivity activity = (BaseActivity) getActivity();
        final User user = activity.getCurrentUser();

        // Without a password, a click on the only linked provider is ignored, so the sole login
        // can't be removed here. Linking a provider is always allowed.
        final boolean googleClicked = preference.getKey().equals(getString(R.string.text_google));
        // Any key other than the Google one is treated as Facebook here. Example: no password,
        // googleId set, facebookId empty, Google clicked; the test is true and the click is
        // consumed without action.
        if (!user.hasSetPassword && (googleClicked
                ? !user.googleId.equals("") && user.facebookId.equals("")
                : !user.facebookId.equals("") && user.googleId.equals("")))
            return true;

        // Checked before any sign-in or alert, so an offline click only shows a toast.
        if (!activity.isNetworkOn(getActivity())) {
            activity.showToast(getString(R.string.text_network_problem));
            return true;
        }

        // An empty id means not linked, so sign in to link it; otherwise ask before unlinking, and
        // the answer comes back through onNegativeClick with the alert code.
        if (preference.getKey().equals(getString(R.string.text_facebook))) {
            if (user.facebookId.equals("")) {
                //connect w/ fb
                signinWithFacebook();
            } else
                activity.showAlert(ALERT_SIGNOUT_FACEBOOK, getString(R.string.text_disconnect_facebook), R.string.text_yes, R.string.text_no, this);
        } else if (preference.getKey().equals(getString(R.string.text_google))) {
            if (user.googleId.equals(""))
                signInWithGoogle();
            else
                activity.showAlert(ALERT_SIGNOUT_GOOGLE, getString(R.string.text_disconnect_google), R.string.text_yes, R.string.text_no, this);
        }

        // Every path reports the click as handled.
        return true;
    }

    @Override
    public void onPositiveClick(int requestCode) {
    }

    @Override
    public void onNegativeClick(int requestCode) {
        // The provider strings here match those passed to connect, and disconnect maps them back
        // to shared preference keys.
        if (requestCode == ALERT_SIGNOUT_GOOGLE)
            disconnect("gplus");
        else if (requestCode == ALERT_SIGNOUT_FACEBOOK)
            disconnect("fb");
    }


    //FACEBOOK SIGN IN //////////////////////////////////////////////////

    @Override
    public void onSuccess(LoginResult loginResult) {
        // The dialog is dismissed before the profile request, so connect later runs with no dialog
        // shown and its own dismiss does nothing.
        dismissProgressDialog();
        getFacebookProfile();
    }

    @Override
    public void onCancel() {
        dismissProgressDialog();
    }

    @Override
    public void onError(FacebookException e) {
        dismissProgressDialog();
        // The exception message becomes the alert text.
        mBaseActivity.showAlert(e.getMessage(), getString(R.string.text_try_again));
    }
    //END FACEBOOK SIGN IN//////////////////////////////////////////////////

    /**
     * Update ui
     */
    private void updateView() {
        final String googlePrefKeyword = getString(R.string.text_google);
        final String facebookPrefKeyword = getString(R.string.text_facebook);

        final PreferenceScreen googlePref = (PreferenceScreen) findPreference(googlePrefKeyword);
        final PreferenceScreen facebookPref = (PreferenceScreen) findPreference(facebookPrefKeyword);
        // The user is read again on each call, so calling this after connect or disconnect redraws
        // from the current user data.
        final User user = ((BaseActivity) getActivity()).getCurrentUser();

        String summary;
        String defaultSummary;

        //facebook
        if (!user.facebookId.equals("")) {
            summary = getString(R.string.text_connected_current) + " Facebook: " + user.facebookName;
            facebookPref.setIcon(Util.getDrawableId("logo_facebook_rounded"));
            facebookPref.setSummary(summary);

        } else {
            defaultSummary = getString(R.string.text_facebook_desc);
            facebookPref.setIcon(Util.getDrawableId("logo_facebook_rounded_disabled"));
            facebookPref.setSummary(defaultSummary);
        }

        //google
        if (!user.googleId.equals("")) {
            summary = getString(R.string.text_connected_current) + " Google: " + user.googleName;
            googlePref.setIcon(Util.getDrawableId("logo_google_rounded"));
            googlePref.setSummary(summary);

        } else {
            defaultSummary = getString(R.string.text_google_desc);
            googlePref.setIcon(Util.getDrawableId("logo_google_rounded_disabled"));

            googlePref.setSummary(defaultSummary);
        }

        // Listeners are set on each redraw; setting them again replaces the same listener.
        googlePref.setOnPreferenceClickListener(this);
        facebookPref.setOnPreferenceClickListener(this);
    }

    private void dismissProgressDialog() {
        // The null and showing checks let callers dismiss at any time, including from callbacks
        // after the dialog has already closed.
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    private void showProgressDialog() {
        // Dismissing first keeps a second show from stacking on a dialog that is already showing.
        dismissProgressDialog();
        mProgressDialog.show();
    }

    /**
     * GOOGLE SIGN IN
     * ===============================================
     * ===============================================
     * ===============================================
     * ===============================================
     */

    private void setupGoogleSignIn() {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_client_id))
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(mBaseActivity, gso);
    }

    /**
     * init google sign in
     */
    private void signInWithGoogle() {
        // The request code must match the RC_GET_ACCOUNT checked in onRequestPermissionsResult, which calls
        // this method again once permission is granted.
        if (!PermissionUtil.hasPermissionsGranted(getActivity(), PermissionUtil.ACCOUNT_PERMISSIONS)) {
            PermissionUtil.requestPermission(getActivity(), PermissionUtil.ACCOUNT_PERMISSIONS,
                    PermissionUtil.RC_GET_ACCOUNT, getString(R.string.account_permission_request));
            return;
        }

        // Any cached Google account is signed out before the sign-in intent is launched.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mBaseActivity);
        if (account != null)
            mGoogleSignInClient.signOut();

        // The dialog stays up until handleGoogleSigninResult dismisses it.
        showProgressDialog();
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
    }

    private void handleGoogleSigninResult(Task<GoogleSignInAccount> completedTask) {
        // Dismissed first so both the success and the failure path leave no dialog; connect's
        // network call then runs without one.
        dismissProgressDialog();

        try {
            // Google Sign In was successful, authenticate with your server
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            mBaseActivity.debug("Google sign in success, id: " + account.getId());
            mBaseActivity.debug("Google sign in success, name:  " + account.getDisplayName());
            mBaseActivity.debug("Google sign in success, photo: " + account.getPhotoUrl());
            mBaseActivity.debug("Google sign in success, email: " + account.getEmail());
            // The Google account id and display name become the linked id and name that connect
            // stores.
            connect("gplus", account.getId(), account.getDisplayName());

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            mBaseActivity.debug("signInResult:failed code=" + e.getStatusCode());
            //status code 12501 is thrown when user cancels signin, so do nothing in that case
            if (e.getStatusCode() != 12501)
                mBaseActivity.showToast(getString(R.string.text_google_signin_failed));
        }
    }

    /**
     * FACEBOOK SIGN IN
     * ===============================================
     * ===============================================
     * ===============================================
     * ===============================================
     */

    private void setupFacebookSignin() {
        // Must exist before onActivityResult can forward Facebook results to it.
        mCallbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(mCallbackManager, this);
    }

    /**
     * init facebook sign in
     */
    private void signinWithFacebook() {
        mProgressDialog.setMessage(getString(R.string.text_signin_in));
        showProgressDialog();

        // Asks for profile and email read permissions; the result arrives through onActivityResult
        // and this fragment's callback methods.
        LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "email"));
    }

    private void getFacebookProfile() {
        // Uses the token set by the login that just finished. Email is optional. If the reply has
        // no object or lacks another field read below, connect is not called and an alert is shown.
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                (object, response) -> {
                    try {
                        mBaseActivity.debug(response.getRawResponse());
                        String firstName = object.getString("first_name");
                        String lastName = object.getString("last_name");
                        String id = object.getString("id");
                        String name = firstName + " " + lastName;
                        String email = object.optString("email");

                        mBaseActivity.debug("Facebook login success: " + id);
                        mBaseActivity.debug("Facebook login success: " + name);
                        mBaseActivity.debug("Facebook login success: " + email);
                        connect("fb", id, name);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mBaseActivity.showAlert(e.getMessage(), getString(R.string.text_try_again));
                    }
                });
        Bundle parameters = new Bundle();
        // More fields are requested than the callback reads, and the name is rebuilt from the
        // first and last name.
        parameters.putString("fields", "id,first_name,last_name,name,email,gender,picture");
        request.setParameters(parameters);
        // Sends the request without blocking; the callback above handles the reply.
        request.executeAsync();
    }

    /**
     * Disconnects user's google or facebook account
     */
    private void disconnect(final String social) {
        showProgressDialog();
        mUserConnection.disconnectSocial(social, new LocationDeleteResponseHandler() {
            @Override
            public void onError(int errCode, String errStr) {
                dismissProgressDialog();
                mBaseActivity.showToast(errStr);
            }

            @Override
            public void onSuccess(String successMsg) {
                dismissProgressDialog();
                mBaseActivity.showToast(successMsg);
                
                // Any provider other than gplus maps to the Facebook key. Only the id is cleared;
                // the stored name remains, but updateView ignores it once the id is empty.
                String key = social.equals("gplus") ? "googleid" : "facebookid";
                mBaseActivity.getSharedPreferences().edit().putString(key, "").apply();
                updateView();
            }
        });
    }

    /**
     * Connects user's google or facebook account
     */
    private void connect(final String social, final String accountId, final String accountName) {
        mUserConnection.connectSocial(social, accountId, accountName, new LocationDeleteResponseHandler() {
            @Override
            public void onError(int errCode, String errStr) {
                dismissProgressDialog();
                mBaseActivity.showToast(errStr);
            }

            @Override
            public void onSuccess(String successMsg) {
                dismissProgressDialog();
                mBaseActivity.showToast(successMsg);

                // Same mapping as disconnect: gplus gives googleid and googlename, and anything
                // else gives the Facebook keys.
                String key = social.equals("gplus") ? "googleid" : "facebookid";
                String nkey = social.equals("gplus") ? "googlename" : "facebookname";
                // The id and the name are written in two separate apply calls.
                mBaseActivity.getSharedPreferences().edit().putString(key, accountId).apply();
                mBaseActivity.getSharedPreferences().edit().putString(nkey, accountName).apply();
                
                updateView();
            }
        });
    }
}
