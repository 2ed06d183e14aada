/*
 * Collects an e-mail address, checks that it is non-empty and matches StringUtil's e-mail pattern,
 * then sends it through UserConnection.forgotpassword while a non-cancelable progress dialog is
 * shown. On success the handler shows an alert with request code GO_BACK, whose positive button
 * leaves the screen. On error it shows an alert under the server's message id, and onNegativeClick
 * resends the field's current text. The field is prefilled from the intent extras or from saved
 * state, which onSaveInstanceState fills with those same extras, and pending requests are
 * cancelled in onPause.
 */
package com.cymetec.android.ui.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.cymetec.android.R;
import com.cymetec.android.http.impl.callback.UserForgotPassResponseHandler;
import com.cymetec.android.http.impl.client.UserConnection;
import com.cymetec.android.ui.dialog.CustomAlert;
import com.cymetec.android.util.StringUtil;
import com.cymetec.android.util.Util;

import java.util.regex.Pattern;

/*
 * ForgotPasswordActivity lets the user request a password reset
 * for an e-mail address and shows the server's answer in an alert.
 */
public class ForgotPasswordActivity extends BaseActivity implements
		View.OnClickListener, CustomAlert.OnButtonClickListener {

	/**
	 * Request code for the success alert; onPositiveClick goes back only for this code.
	 */
	public static final int GO_BACK = 5;

	private EditText mEmailEt;

	private UserConnection mUserConnection;

	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		setupSubActivity(getString(R.string.text_change_password));

		// After recreation the saved state holds the copied intent extras, so both sources carry
		// the same "email" key.
		Bundle extras = savedInstanceState == null ? getIntent().getExtras()
				: savedInstanceState;

		String email = extras.getString(Util.getIntentName("email"));

		mEmailEt = (EditText) findViewById(R.id.et_email);

		Button submitBtn = (Button) findViewById(R.id.btn_submit);

		mEmailEt.setText(email);

		submitBtn.setOnClickListener(this);

		mUserConnection = new UserConnection(this, getClientToken(),
				getClientToken());

		mProgressDialog = new ProgressDialog(getActivity());

		mProgressDialog.setMessage(getString(R.string.text_sending));

		// Not cancelable, so the dialog stays until one of the handler callbacks calls
		// dismissProgressDialog.
		mProgressDialog.setCancelable(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			outState.putAll(extras);
		}
	}

	@Override
	public void onPause() {
		// Stops any request still in flight once the screen leaves the foreground.
		mUserConnection.cancelAllRequest(true);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (isNetworkOn(this) == false) {
			showSnackBar(mEmailEt, getString(R.string.text_network_problem));
		}
	}
	
	@Override
	public void onClick(View v) {
		hideKeyboard(mEmailEt);
		
		switch (v.getId()) {
		case R.id.btn_submit:
			// The empty check runs before the pattern check; either failure marks the til_username
			// layout, shows a snackbar and returns without sending a request.
			Pattern emailPattern = StringUtil.emailPattern();

			String input_email = mEmailEt.getText().toString();

			// Validate form
			if (input_email.equals("")) {							

				((TextInputLayout) findViewById(R.id.til_username))
				.setError(getString(R.string.text_no_empty));
				
				showSnackBar(mEmailEt,
						getString(R.string.text_incomplete_form));
				
				return;
				
			} else if (emailPattern.matcher(input_email).matches() == false) {
				
				((TextInputLayout) findViewById(R.id.til_username))
				.setError(getString(R.string.text_email_invalid));
				
				showSnackBar(mEmailEt, getString(R.string.text_email_invalid));
				
				return;
			}

			forgotPass(input_email);
			
			break;
		}
	}

	@Override
	public void onPositiveClick(int requestCode) {
		if (requestCode == GO_BACK) {
			back();
		}
	}

	@Override
	public void onNegativeClick(int requestCode) {
		// Retries with whatever the field holds now; this path runs none of onClick's checks.
		forgotPass(mEmailEt.getText().toString());
	}
	
	@Override
	protected void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	protected void showProgressDialog() {
		// Dismissing first means a retry reuses the same dialog instead of calling show on one
		// already showing.
		dismissProgressDialog();
		mProgressDialog.show();
	}

	/**
	 * Both handler callbacks dismiss the dialog before showing their alert, so the alert never
	 * sits under the spinner.
	 */
	private void forgotPass(String input_email) {

		showProgressDialog();

		mUserConnection.forgotpassword(input_email,
				new UserForgotPassResponseHandler() {

					@Override
					public void onOkResult(String status_id,
							String description, String message) {

						dismissProgressDialog();

						showAlert(GO_BACK, message, R.string.text_close,
								ForgotPasswordActivity.this);
					}

					@Override
					public void onError(int message_id, String message) {

						dismissProgressDialog();

						showAlert(message_id, message, R.string.text_try_again,
								R.string.text_close, ForgotPasswordActivity.this);
					}
				});
	}
}
