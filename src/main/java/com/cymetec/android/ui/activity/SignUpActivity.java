/*
 * Collects email, password, confirmation, name and optional location, checks them locally, and
 * registers the account through the user connection. Email, name and social type may arrive in the
 * launch extras, and onSaveInstanceState copies those extras so they survive recreation. On
 * success the user is saved. An email sign-up, with an empty social type, first shows a
 * confirmation alert whose GO_BACK code leads through onPositiveClick to the next screen, while a
 * social sign-up goes there at once.
 */
package com.cymetec.android.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.cymetec.android.R;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.http.impl.callback.UserLoginResponseHandler;
import com.cymetec.android.http.impl.client.UserConnection;
import com.cymetec.android.model.User;
import com.cymetec.android.ui.dialog.CustomAlert;
import com.cymetec.android.util.StringUtil;
import com.cymetec.android.util.Util;

public class SignUpActivity extends BaseActivity implements View.OnClickListener, CustomAlert.OnButtonClickListener {

	/**
	 * Request code for the email-confirm alert, and the only code onPositiveClick acts on.
	 */
	public static final int GO_BACK = 5;
	
	private ProgressDialog mProgressDialog;
	private UserConnection mUserConnection;
	private VehicleDb mVehicleDb;

	/**
	 * Holds the server's registration message so startMainActivity can forward it, even when it
	 * runs later from the alert.
	 */
	private String mMessage = "";
	/**
	 * Stays "" when there are no extras. It is sent with the registration and decides whether the
	 * confirm alert is shown.
	 */
	private String mSocialType = "";
	
	private EditText mEmailEt;
	private EditText mPasswordEt;
	private EditText mConfirmPasswordEt;
	private EditText mNameEt;
	private EditText mLocationEt;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);
		
		setupSubActivity(getString(R.string.text_sign_up));
		enableDatabase();
		mVehicleDb = new VehicleDb(getDatabase());

		// INITIALIZE
		mEmailEt = (EditText) findViewById(R.id.et_username);
		mPasswordEt = (EditText) findViewById(R.id.et_password);
		mConfirmPasswordEt = (EditText) findViewById(R.id.et_confirm_password);
		mNameEt = (EditText) findViewById(R.id.et_name);
		mLocationEt = (EditText) findViewById(R.id.et_location);
		Button registerBtn = (Button) findViewById(R.id.btn_register);

		// SET LISTENER
		registerBtn.setOnClickListener(this);

		// A fresh start reads the launch extras, and a recreated instance reads the copy saved in
		// onSaveInstanceState.
		if (savedInstanceState == null) {
			savedInstanceState = getIntent().getExtras();
		}
		
		if(savedInstanceState != null){
			String email = savedInstanceState.getString(Util.getIntentName("email"));
			String name = savedInstanceState.getString(Util.getIntentName("name"));
			mSocialType = savedInstanceState.getString(Util.getIntentName("social"));
			
			// The name is prefilled only when a non-empty email came along.
			if(email != null && (!email.equals(""))){
				mEmailEt.setText(email);
				mNameEt.setText(name);
			}
		}
		
		// INITIALIZE CONNECTIONS
		mUserConnection = new UserConnection(this, getClientToken(), getClientToken());

		// INITIALIZE PROGRESS DIALOG
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getString(R.string.text_registering));
		mProgressDialog.setCancelable(false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebinds the vehicle table used by startMainActivity to decide on vehicle setup.
		mVehicleDb.reload(getDatabase());
	}
	
	@Override
	public void onPause() {
		mUserConnection.cancelAllRequest(true);
		super.onPause();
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
	public void onClick(View v) {
		if (v.getId() == R.id.btn_register) {
			String email = mEmailEt.getText().toString();
			String password = mPasswordEt.getText().toString();
			String confirmPassword = mConfirmPasswordEt.getText().toString();
			String name = mNameEt.getText().toString();
			String location = mLocationEt.getText().toString();
			// The four required fields are checked together so that each empty one gets its own
			// error, and location may stay empty. Example: with email and name empty, two layout
			// errors and one snackbar appear and no request is sent.
			if (email.equals("") || password.equals("") || confirmPassword.equals("") || name.equals("")) {
				if (email.equals("")) {
					TextInputLayout emailLayout = (TextInputLayout) findViewById(R.id.til_username);
					emailLayout.setError(getString(R.string.text_no_empty));
				}

				if (password.equals("")) {
					TextInputLayout passwordLayout = (TextInputLayout) findViewById(R.id.til_password);
					passwordLayout.setError(getString(R.string.text_no_empty));
				}

				if (confirmPassword.equals("")) {
					TextInputLayout confirmPasswordLayout = (TextInputLayout) findViewById(R.id.til_confirm_password);
					confirmPasswordLayout.setError(getString(R.string.text_no_empty));
				}

				if (name.equals("")) {
					TextInputLayout nameLayout = (TextInputLayout) findViewById(R.id.til_name);
					nameLayout.setError(getString(R.string.text_no_empty));
				}
				showSnackBar(mEmailEt, getString(R.string.text_incomplete_form));
			} else if (!StringUtil.emailPattern().matcher(email).matches()) {
				TextInputLayout emailLayout = (TextInputLayout) findViewById(R.id.til_username);
				emailLayout.setError(getString(R.string.text_email_invalid));
				showSnackBar(mEmailEt, getString(R.string.text_email_invalid));
			} else if (!password.equals(confirmPassword)) {
				TextInputLayout confirmPasswordLayout = (TextInputLayout) findViewById(R.id.til_password);
				confirmPasswordLayout.setError(getString(R.string.text_password_mismatch));
				showSnackBar(mEmailEt, getString(R.string.text_password_mismatch));
			} else {
				// Reached only after every local check passes, and the social type is forwarded
				// unchanged.
				register(email, password, name, location, mSocialType);
			}
		}
	}

	@Override
	public void onPositiveClick(int requestCode) {
		// Error alerts from register reuse this listener with their error code, so they do nothing
		// here.
		if (requestCode == GO_BACK) {
			startMainActivity();
		}
	}

	@Override
	public void onNegativeClick(int requestCode) {

	}

	@Override
	protected void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	protected void showProgressDialog() {
		dismissProgressDialog();
		mProgressDialog.show();
	}
	
	private void startMainActivity() {
		Intent intent;
		// getCurrentUser depends on saveUser in onOkResult having already run.
		if (!mVehicleDb.hasRow(getCurrentUser().id) && shouldRegisterVehicle()) {
			intent = new Intent(getActivity(), AddVehicleActivity.class);
			intent.putExtra(Util.getIntentName("launch"), true);
			intent.putExtra(Util.getIntentName("edit"), false);
			intent.putExtra(Util.getIntentName("skip"), true);
			startActivity(intent);
		} else {
			intent = new Intent(getActivity(), MainActivity.class);
			// Forwards the registration message, where the sign-in screen passes "".
			intent.putExtra(Util.getIntentName("message"), mMessage);
			startActivity(intent);
		}
		setResult(RESULT_OK);
		finish();
	}

	private void register(String email, String password, String name, String location, String socialType) {
		showProgressDialog();
		mUserConnection.register(getFcmToken(), email, name, password, location, socialType, new UserLoginResponseHandler() {
			
			@Override
			public void onOkResult(User user, String msg) {
				mMessage = msg;
				dismissProgressDialog();
				// The user is saved before either branch so the current user is set whenever
				// startMainActivity runs.
				saveUser(user);
				// Example: a sign-up started from SignInSocialActivity carries social "", so it
				// takes the confirm-alert path.
				if (mSocialType.equals("")) {
					showAlert(SignUpActivity.GO_BACK, getActivity().getString(R.string.text_email_confirm), R.string.text_next, SignUpActivity.this);
				} else {
					startMainActivity();
				}
			}

			@Override
			public void onError(int errorCode, String msg) {
				dismissProgressDialog();
				showAlert(errorCode, msg, R.string.text_try_again, R.string.text_close, SignUpActivity.this);
			}
		});
	}
}
