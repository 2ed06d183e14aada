/*
 * Sends user feedback. The subject and message fields must both be non-empty.
 * UserConnection.feedback is then called with them, and the progress dialog stays open until the
 * server answers. On success the server's message is toasted and the screen closes; on error only
 * the error text is shown.
 */
package com.cymetec.android.ui.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.cymetec.android.R;
import com.cymetec.android.http.impl.callback.LocationDeleteResponseHandler;
import com.cymetec.android.http.impl.client.UserConnection;

public class FeedbackActivity extends BaseActivity {
    private EditText mSubjectEt;
    private EditText mMessageEt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setupSubActivity(getString(R.string.text_feedback));
        mSubjectEt = findViewById(R.id.et_subject);
        mMessageEt = findViewById(R.id.et_message);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_send) {
            submitData();
        }

        // The super result is returned whether or not send was pressed.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void submitData(){
        // The keyboard is hidden before validation, so it also closes when the form is incomplete.
        hideKeyboard(mMessageEt);
        String subject = mSubjectEt.getText().toString();
        String message = mMessageEt.getText().toString();

        if(!subject.equals("") && !message.equals("")){
            send(subject, message);
        }
        else {
            // Both fields are checked separately, so two empty fields each get their own inline
            // error.
            if (subject.equals("")) {
                ((TextInputLayout) findViewById(R.id.til_subject)).setError(getString(R.string.text_no_empty));
                showSnackBar(mSubjectEt, getString(R.string.text_incomplete_form));
            }
            if (message.equals("")) {
                ((TextInputLayout) findViewById(R.id.til_message)).setError(getString(R.string.text_no_empty));
                showSnackBar(mMessageEt, getString(R.string.text_incomplete_form));
            }
        }
    }

    private void send(String subject, String message){
        showProgressDialog();
        UserConnection connection = new UserConnection(
            this, getClientToken(), getUserToken());
        // Each callback closes the progress dialog. Only success leaves the screen, so after an
        // error the typed text stays for another try.
        connection.feedback(subject, message, new LocationDeleteResponseHandler() {
            @Override
            public void onError(int errorCode, String error) {
                dismissProgressDialog();
                showToast(error);
            }

            @Override
            public void onSuccess(String msg) {
                dismissProgressDialog();
                showToast(msg);
                back();
            }
        });
    }
}
