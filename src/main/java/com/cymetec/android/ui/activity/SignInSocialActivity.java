/*
 * Asks for the password of an account whose email came from a social profile, signs in with it,
 * and sends the user to the next screen. onCreate reads name, email, photo and social type from
 * the saved state or the launch extras, fills the views, and builds the connection and progress
 * dialog. The login button calls login, whose callback either passes the user to updateUserData or
 * shows an alert that can come back through onNegativeClick. updateUserData writes any sync data
 * on a background task, then saves the user and opens the next screen.
 */
package com.cymetec.android.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cymetec.android.R;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.http.impl.callback.UserLoginResponseHandler;
import com.cymetec.android.http.impl.client.UserConnection;
import com.cymetec.android.model.User;
import com.cymetec.android.ui.dialog.CustomAlert;
import com.cymetec.android.ui.widget.CircleTransform;
import com.cymetec.android.util.Util;

import java.net.URL;

public class SignInSocialActivity extends BaseActivity implements View.OnClickListener,
		CustomAlert.OnButtonClickListener {

	/**
	 * Request code used when startSignupActivity launches the sign-up screen for a result.
	 */
	private static final int RC_SIGN_UP = 1000;

	private EditText mPasswordEt;

	/**
	 * The profile email is the login user name here, and it is passed on to the forgot-password
	 * and sign-up screens.
	 */
	private String mEmail = "";
	private String mName = "";

	/**
	 * Counts incorrect-password errors for this instance and is never reset. From the third
	 * failure on, the alert offers the forgot-password action.
	 */
	private int mPasswordRetry = 0;

	private ProgressDialog mProgressDialog;
	private UserConnection mUserConnection;
	private VehicleDb mVehicleDb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signin_social);
		setupSubActivity(getString(R.string.text_login));

		enableDatabase();

		// The launch extras are read in place of the saved state on a first start.
		// onSaveInstanceState copies those same extras, so both bundles hold the same keys. One of
		// them must be present, because the bundle is read below without a null check.
		if (savedInstanceState == null) {
			savedInstanceState = getIntent().getExtras();
		}

		mVehicleDb = new VehicleDb(getDatabase());

		// PROFILE EXTRA
		mName = savedInstanceState.getString(Util.getIntentName("name"));
		mEmail = savedInstanceState.getString(Util.getIntentName("email"));
		String photoUrl = savedInstanceState.getString(Util.getIntentName("photo"));
		String social = savedInstanceState.getString(Util.getIntentName("social"));

		// SET THE MESSAGE
		String fbMessage = getString(R.string.text_acc_exist_fb);
		String gplusMessage = getString(R.string.text_acc_exist_gplus);

		// INITIALIZE VIEWS
		TextView messageTv = (TextView) findViewById(R.id.tv_message2);
		TextView userNameTv = (TextView) findViewById(R.id.tv_user_name);
		TextView emailTv = (TextView) findViewById(R.id.tv_email);
		ImageView photoIv = (ImageView) findViewById(R.id.iv_photo);
		TextView forgotPasswordTv = (TextView) findViewById(R.id.tv_forgot_password);
		mPasswordEt = (EditText) findViewById(R.id.et_password);
		Button loginBtn = (Button) findViewById(R.id.btn_login);

		// SET INITIAL DATA
		loginBtn.setOnClickListener(this);
		forgotPasswordTv.setOnClickListener(this);
		// Any social value other than "fb", including null, selects the Google+ message.
		messageTv.setText(("fb".equals(social)) ? fbMessage : gplusMessage);
		userNameTv.setText(mName);
		emailTv.setText(mEmail);
		// The photo loads only for a non-empty URL. default_user shows while it loads and on
		// error, and the image passes through CircleTransform.
		if (photoUrl != null && (!photoUrl.equals(""))) {
			Glide.with(getActivity())
					.load(photoUrl)
					.placeholder(R.drawable.default_user)
					.error(R.drawable.default_user)
					.diskCacheStrategy(DiskCacheStrategy.DATA)
					.transform(new CircleTransform(getActivity()))
					.into(photoIv);
		}

		// INITIALIZE CONNECTIONS
		mUserConnection = new UserConnection(this, getClientToken(), getClientToken());

		// INITIALIZE PROGRESS DIALOG
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getString(R.string.text_loggin_in));
		// Not cancelable, so it stays up until a login callback dismisses it.
		mProgressDialog.setCancelable(false);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the launch extras are saved, so onCreate finds the same profile keys after
		// recreation. The typed password is not part of them.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			outState.putAll(bundle);
		}
	}
	
	@Override
	public void onPause() {
		mUserConnection.cancelAllRequest(true);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinds the vehicle table to the current database on each resume, because
		// startMainActivity queries it.
		mVehicleDb.reload(getDatabase());

		// WARNING IF NETWORK IS NOT ON
		if (!isNetworkOn(this)) {
			showSnackBar(mPasswordEt, getString(R.string.text_network_problem));
		}
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden for either clicked view before the branch.
		hideKeyboard(mPasswordEt);
		if (v.getId() == R.id.btn_login) {
			// Only the password is typed on this screen, and the profile email serves as the user
			// name.
			String userName = mEmail;
			String password = mPasswordEt.getText().toString();
			// An empty password is flagged on the field and no request is sent.
			if (password.equals("")) {
				mPasswordEt.setError(getString(R.string.text_no_empty));
			} else {
				login(userName, password);
			}
		} else if (v.getId() == R.id.tv_forgot_password) {
			startForgotPasswordActivity();
		}
	}

	@Override
	public void onPositiveClick(int requestCode) {

	}

	@Override
	public void onNegativeClick(int requestCode) {
		// The request code is the error code that login's onError passed to showAlert.
		// INCORRECT_PASSWORD leads to password recovery and EMAIL_NOT_REGISTERED to sign-up. Any
		// other code repeats the login with the email and the current password text.
		if (requestCode == UserConnection.ErrorType.INCORRECT_PASSWORD) {
			startForgotPasswordActivity();
		} else if (requestCode == UserConnection.ErrorType.EMAIL_NOT_REGISTERED) {
			startSignupActivity();
		} else {
			String userName = mEmail;
			login(userName, mPasswordEt.getText().toString());
		}
	}

	/**
	 * Passes the email so the forgot-password screen has the account.
	 */
	private void startForgotPasswordActivity() {
		Intent intent = new Intent(getActivity(), ForgotPasswordActivity.class);
		intent.putExtra(Util.getIntentName("email"), mEmail);
		startActivity(intent);
	}

	/**
	 * Social is sent as "", which SignUpActivity treats as a plain email sign-up and answers with
	 * its email-confirm alert.
	 */
	private void startSignupActivity() {
		Intent intent = new Intent(getActivity(), SignUpActivity.class);
		intent.putExtra(Util.getIntentName("email"), mEmail);
		intent.putExtra(Util.getIntentName("name"), mName);
		intent.putExtra(Util.getIntentName("social"), "");
		startActivityForResult(intent, RC_SIGN_UP);
	}

	/**
	 * Chooses between vehicle setup and the main screen, then finishes with RESULT_OK.
	 * MainActivity receives an empty message from this path.
	 */
	private void startMainActivity() {
		Intent intent;
		// A user with no vehicle row goes to add one, when shouldRegisterVehicle allows it.
		// getCurrentUser() must already hold the logged-in user, so saveUser has to run before this.
		if (!mVehicleDb.hasRow(getCurrentUser().id) && shouldRegisterVehicle()) {
			intent = new Intent(getActivity(), AddVehicleActivity.class);
			intent.putExtra(Util.getIntentName("launch"), true);
			intent.putExtra(Util.getIntentName("edit"), false);
			intent.putExtra(Util.getIntentName("skip"), true);
			startActivity(intent);
		} else {
			intent = new Intent(getActivity(), MainActivity.class);
			intent.putExtra(Util.getIntentName("message"), "");
			startActivity(intent);
		}
		// RESULT_OK is set before finish so a caller that started this screen for a result sees
		// the login succeeded.
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * A user with sync data is saved only after UpdateTask has written it, while a user without
	 * sync data is saved and routed at once. On both paths saveUser runs before startMainActivity.
	 */
	private void updateUserData(User user) {
		if (user.sync != null) {
			new UpdateTask(user).execute();
		} else {
			saveUser(user);
			startMainActivity();
		}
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

	/**
	 * Sends the FCM token with the credentials. Both callbacks dismiss the progress dialog before
	 * doing anything else.
	 */
	private void login(String username, String password) {
		showProgressDialog();
		mUserConnection.login(getFcmToken(), username, password, new UserLoginResponseHandler() {

			@Override
			public void onOkResult(User user, String msg) {
				dismissProgressDialog();
				showToast(msg);
				updateUserData(user);
			}

			@Override
			public void onError(int errorCode, String msg) {
				dismissProgressDialog();
				if (errorCode == UserConnection.ErrorType.INCORRECT_PASSWORD) {
					// Example: on the third wrong password the count reaches 3, which is greater
					// than 2, so the alert carries the forgot-password button and this listener.
					// The first two failures show a plain close alert with no listener, so
					// onNegativeClick is not reached for them.
					mPasswordRetry++;
					if (mPasswordRetry > 2) {
						showAlert(errorCode, msg, R.string.text_forgot_password, R.string.text_close, SignInSocialActivity.this);
					} else {
						showAlert(msg, R.string.text_close);
					}
				} else if (errorCode == UserConnection.ErrorType.EMAIL_NOT_REGISTERED) {
					showAlert(errorCode, msg, R.string.text_sign_up, R.string.text_close, SignInSocialActivity.this);
				} else {
					// The try-again alert passes its error code, which lands in onNegativeClick's
					// last branch and repeats the login.
					showAlert(errorCode, msg, R.string.text_try_again, R.string.text_close, SignInSocialActivity.this);
				}
			}
		});
	}

	/**
	 * Writes the user's sync payload to the local database off the main thread behind a
	 * non-cancelable dialog. It then saves the user and moves on from the main thread. It is
	 * executed with no parameters.
	 */
	public class UpdateTask extends AsyncTask<URL, Integer, Long> {

		ProgressDialog progressDialog;
		SyncDb mSyncDb;
		User mUser;

		public UpdateTask(User user) {
			mUser = user;
			mSyncDb = new SyncDb(getActivity(), getDatabase());
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.text_updating_database));
		}

		@Override
		protected void onCancelled() {
			// When the task is cancelled, AsyncTask skips onPostExecute, so the user is not saved
			// and no screen opens.
			progressDialog.cancel();
		}

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected Long doInBackground(URL... arg0) {
			// Runs on the background thread. updateUserData only starts this task when sync is
			// non-null.
			mSyncDb.update(mUser.sync);
			return 0l;
		}

		@Override
		protected void onPostExecute(Long result) {
			progressDialog.dismiss();
			// Runs on the main thread after the write, and saves the user before startMainActivity
			// reads the current user.
			saveUser(mUser);
			startMainActivity();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	}
}
