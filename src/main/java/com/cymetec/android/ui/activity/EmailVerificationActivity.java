/*
 * Handles a verification link opened in the app. It checks the link's host, first path segment and
 * query, takes the code from the query, and sends it to the server. While the request runs, a
 * progress bar is shown. On error, the message and a retry button replace the progress bar, and
 * retry sends the same code again. On success, an alert shows the server message. Closing the
 * alert writes 1 under the uverified preference key when the returned email matches the current
 * user's, then reopens the splash screen.
 */
package com.cymetec.android.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cymetec.android.R;
import com.cymetec.android.http.impl.callback.UserChangePassResponseHandler;
import com.cymetec.android.http.impl.client.UserConnection;
import com.cymetec.android.ui.dialog.CustomAlert;

public class EmailVerificationActivity extends BaseActivity {
    private View mRetryBtn, mProgressBar;
    private TextView mMessageTv;
    /**
     * Set once in handleIntent before the first verify call. Later retries reuse it.
     */
    private String mCode = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_verification);
        setupSubActivity(getString(R.string.text_email_verification));
        mProgressBar = findViewById(R.id.pb_loading);
        mRetryBtn = findViewById(R.id.btn_retry);
        mMessageTv = findViewById(R.id.tv_message);
        mRetryBtn.setOnClickListener(v -> verify());
        handleIntent(getIntent());
    }

    /**
     * The link must have a query and at least one path segment. Missing data, a missing query or
     * an empty path closes the screen. Query "code=abc" gives "abc", but "code=abc&x=1" gives "abc&x".
     */
    private void handleIntent(Intent intent){
        Uri data = intent.getData();
        if (data == null || data.getQuery() == null || data.getPathSegments().isEmpty()) {
            finish();
            return;
        }
        String query = data.getQuery();
        String host = data.getHost();
        String[] splitQuery = query.split("=");
        String path = data.getPathSegments().get(0);

        // The link must have the exact expected host and a first path segment of "verify".
        // Anything else closes the screen without a request.
        if(splitQuery.length < 2 || !path.equals("verify") || !host.equals("cymetec.com")) {
            finish();
            return;
        }

        mCode = splitQuery[1];
        verify();
    }

    /**
     * Called only on error. It replaces the progress bar with the error message and the retry
     * button.
     */
    private void hideProgress(String message){
        mProgressBar.setVisibility(View.GONE);
        mMessageTv.setText(message);
        mRetryBtn.setVisibility(View.VISIBLE);
    }

    private void showProgress(){
        mProgressBar.setVisibility(View.VISIBLE);
        mMessageTv.setText(getString(R.string.text_verifikasi_email));
        mRetryBtn.setVisibility(View.GONE);
    }

    private void verify(){
        showProgress();
        UserConnection connection = new UserConnection(this, getClientToken(), getClientToken());
        connection.verify(mCode, new UserChangePassResponseHandler() {
            @Override
            public void onOkResult(String email, String id, final String messages) {
                showAlert(0, messages, R.string.text_close, new CustomAlert.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick(int requestCode) {
                        // The email comparison is exact and case-sensitive. A link for another
                        // account still reaches startMainActivity, but it leaves the stored flag
                        // unchanged.
                        if(getCurrentUser().email.equals(email)) {
                            // Change verified data into 1
                            SharedPreferences.Editor editor = getSharedPreferences().edit();
                            editor.putInt("uverified", 1);
                            editor.apply();
                        }
                        startMainActivity();
                    }

                    @Override
                    public void onNegativeClick(int requestCode) {

                    }
                });

            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                hideProgress(errorMessage);
            }
        });
    }

    private void startMainActivity(){
        Intent intent = new Intent(getActivity(), SplashScreenActivity.class);
        // CLEAR_TOP removes any activities above an existing splash screen instance. finish closes
        // this screen in either case.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
