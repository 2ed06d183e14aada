/*
 * Signs a user in by email and password, by Facebook or by Google, then routes to the app's next
 * screen. The two social paths store the profile in the mSocial* fields, download the profile
 * photo to a local file with SavePhotoTask, upload it with uploadPhoto, and then call loginSocial
 * with the uploaded URL. Every successful server login goes through updateUserData. That method
 * either runs UpdateTask to apply the returned sync data or saves the user at once. Both then end
 * in startMainActivity, which opens vehicle registration, an interstitial ad or MainActivity. The
 * shared progress dialog is shown at the start of each network step and dismissed by whichever
 * callback ends it.
 */
package com.cymetec.android.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.cymetec.android.R;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.http.impl.callback.PhotoUploadResponseHandler;
import com.cymetec.android.http.impl.callback.UserInfoResponseHandler;
import com.cymetec.android.http.impl.callback.UserLoginResponseHandler;
import com.cymetec.android.http.impl.client.PhotoConnection;
import com.cymetec.android.http.impl.client.UserConnection;
import com.cymetec.android.model.User;
import com.cymetec.android.ui.dialog.CustomAlert;
import com.cymetec.android.util.Debug;
import com.cymetec.android.util.ImageUtil;
import com.cymetec.android.util.StringUtil;
import com.cymetec.android.util.Util;

import java.net.URL;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Implements the Facebook callback itself, so Facebook login results arrive in onSuccess, onCancel
 * and onError once onActivityResult forwards them through the CallbackManager.
 */
public class SignInActivity extends BaseActivity implements View.OnClickListener, CustomAlert.OnButtonClickListener,
		ActivityCompat.OnRequestPermissionsResultCallback, FacebookCallback<LoginResult> {
	
	/**
	 * Built in setupGoogleSignIn; used to sign out a cached account and to get the sign-in intent.
	 */
	private GoogleSignInClient mGoogleSignInClient;
	
	/**
	 * Receives the activity results that are not Google or sign-up results; without this
	 * forwarding the Facebook callbacks would not fire.
	 */
	private CallbackManager mCallbackManager;
	
	/**
	 * Queried in startMainActivity to see whether the current user already has a vehicle row.
	 */
	private VehicleDb mVehicleDb;
	
	private UserConnection mUserConnection;
	
	private EditText mEmailEt;
	
	/**
	 * Stays null until an ad loads, and is set back to null when loading fails or once the ad has
	 * been shown; startMainActivity chooses between the ad and MainActivity by this null check.
	 */
	private InterstitialAd mInterstitialAd;
	
	private ProgressDialog mProgressDialog;
	
	private EditText mPasswordEt;
	
	/**
	 * Holds the typed email after loginWithEmail, or the social profile email; it is passed to the
	 * forgot-password and sign-up screens so they open prefilled with the last attempt.
	 */
	private String mSocialEmail = "";

	private String mSocialName = "";

	private String mSocialType = "";
	
	/**
	 * Set from the Google or Facebook account id; SavePhotoTask uses it to name the photo file, so
	 * it must be set before that task is constructed.
	 */
	private String mSocialId = "";

	/**
	 * Written by the SavePhotoTask constructor and read after the download to choose which file
	 * uploadPhoto sends.
	 */
	private String mSocialPhotoPath = "";

	/**
	 * Counts INCORRECT_PASSWORD errors for the life of this activity and is never reset here; from
	 * the third failure the alert offers the forgot-password action.
	 */
	private int mPasswordRetry = 0;
	
	private static final int RC_GOOGLE_SIGN_IN = 1000;

	/**
	 * Used by both the sign-up and the social sign-in screens, so a RESULT_OK from either of them
	 * closes this screen.
	 */
	private static final int RC_SIGN_UP = 1002;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);

		// setup database
		enableDatabase();
		// enableDatabase must run before this line, because the VehicleDb wraps the handle that
		// getDatabase returns.
		mVehicleDb = new VehicleDb(getDatabase());
		
		// init views
		mEmailEt = (EditText) findViewById(R.id.et_username);
		mPasswordEt = (EditText) findViewById(R.id.et_password);
		Button loginBtn = (Button) findViewById(R.id.btn_login);
		Button fbLoginBtn = (Button) findViewById(R.id.btn_facebook);
		Button gLoginBtn = (Button) findViewById(R.id.btn_google);
		TextView forgotPassword = (TextView) findViewById(R.id.tv_forgot_password);
		TextView signUp = (TextView) findViewById(R.id.tv_sign_up);
		
		// set listener
		loginBtn.setOnClickListener(this);
		fbLoginBtn.setOnClickListener(this);
		gLoginBtn.setOnClickListener(this);
		forgotPassword.setOnClickListener(this);
		signUp.setOnClickListener(this);

		// set facebook and google sign in with callbacks
		setupFacebookSignin();
		setupGoogleSignIn();
		
		// get user connection
		mUserConnection = new UserConnection(this, getClientToken(), getClientToken());
		
		// init progress dialog
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getString(R.string.text_loggin_in));
		mProgressDialog.setCancelable(false);
		
		// get the intent data and extras
		Bundle extras = savedInstanceState;
		if (extras == null) {
		    extras = getIntent().getExtras();
		}
		if (extras != null) {
			String email = extras.getString(Util.getIntentName("email"));
			if (email != null) {
				mEmailEt.setText(email);
			}
		}
		
		// setup ad
		setupInterstitialAd();
	}
	
	@Override
	public void onPause() {
		// Pending user requests are cancelled before the superclass pause.
		mUserConnection.cancelAllRequest(true);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Binds the vehicle table again to the current database handle each time the screen
		// returns to the foreground.
		mVehicleDb.reload(getDatabase());
		// check internet connection
		if (!isNetworkOn(this)) {
			showSnackBar(mEmailEt, getString(R.string.text_network_problem));
		}
	}
	
    @Override
    public void onSaveInstanceState(Bundle bundle) {
    	super.onSaveInstanceState(bundle);
 	   	// Copies the original extras, including the email key, into the saved bundle that onCreate
 	   	// reads first.
 	   	Bundle extras = getIntent().getExtras();
 	   	if (extras != null)
 	   		bundle.putAll(getIntent().getExtras());
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A Google result is handled whatever its resultCode, and a sign-up result only when it is
    	// OK; every other result goes to the Facebook CallbackManager.
    	if (requestCode == RC_GOOGLE_SIGN_IN) {
			handleGoogleSigninResult(GoogleSignIn.getSignedInAccountFromIntent(data));
		} else if (requestCode == RC_SIGN_UP && resultCode == Activity.RESULT_OK) {
			finish();
		} else {
			mCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
    	super.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
	public void onClick(View v) {
		// The keyboard is hidden before any of the click actions runs.
		hideKeyboard(mPasswordEt);
		switch(v.getId()) {
		case R.id.btn_login:
			loginWithEmail();
			break;
		case R.id.btn_facebook:
			signinWithFacebook();
			break;
		case R.id.btn_google:
			signInWithGoogle();
			break;
		case R.id.tv_forgot_password:
			startForgotPasswordActivity();
			break;
		case R.id.tv_sign_up:
			startSignUpActivity();
			break;
		}
	}
    
    @Override
	public void onNegativeClick(int id) {
    	// The id is the error code that login's onError passed to showAlert, so each branch
    	// matches its alert: incorrect password opens forgot-password, an unregistered email opens
    	// sign-up, and any other code retries with the current field values.
    	if (id == UserConnection.ErrorType.INCORRECT_PASSWORD) {
    		startForgotPasswordActivity();
    	} else if (id == UserConnection.ErrorType.EMAIL_NOT_REGISTERED) {
    		startSignUpActivity();
    	} else {
    		login(mEmailEt.getText().toString(), mPasswordEt.getText().toString());
    	}
	}
    
    @Override
    public void onSuccess(LoginResult result) {
    	dismissProgressDialog();
    	getFacebookProfile();
    }
    
    @Override
    public void onCancel() {
    	dismissProgressDialog();
    }
    
    @Override
    public void onError(FacebookException error) {
    	dismissProgressDialog();
    	showAlert(error.getMessage(), getString(R.string.text_try_again));
    }
	
	@Override
	protected void dismissProgressDialog() {
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}
	
	@Override
	protected void showProgressDialog() {
		// Dismissing first lets callers show the dialog without checking whether it is already
		// showing.
		dismissProgressDialog();
		mProgressDialog.show();
	}
	
	private void loginWithEmail() {
		Pattern emailPattern = StringUtil.emailPattern();
		String email = mEmailEt.getText().toString();
		String password = mPasswordEt.getText().toString();
		// Stored before validation, so the forgot-password and sign-up screens receive the typed
		// email even when validation fails.
		mSocialEmail = email;
		
		// check internet connection
		if (!isNetworkOn(this)) {
			showSnackBar(mEmailEt, getString(R.string.text_network_problem));
		}
		
		// The checks run in order: a non-empty email that fails the pattern gets a format error;
		// if both fields are filled, login runs; otherwise each empty field is marked. For
		// example, an empty email with password "x" skips the first branch, fails the second, and
		// marks only the username field.
		if (!email.equals("") && !emailPattern.matcher(email).matches()) {
			((TextInputLayout) findViewById(R.id.til_username))
				.setError(getString(R.string.text_email_invalid));
			showSnackBar(mEmailEt, getString(R.string.text_email_invalid));
		} else if (!email.equals("") && !password.equals("")) {
			login(email, password);
		} else {
			if (email.equals("")) {
				((TextInputLayout) findViewById(R.id.til_username))
					.setError(getString(R.string.text_no_empty));
				showSnackBar(mEmailEt, getString(R.string.text_incomplete_form));
			} 
			if (password.equals("")) {
				((TextInputLayout) findViewById(R.id.til_password))
					.setError(getString(R.string.text_no_empty));
				showSnackBar(mEmailEt, getString(R.string.text_incomplete_form));
			}
		}
	}
    
	private void startForgotPasswordActivity() {
		Intent forgotIntent = new Intent(getActivity(), ForgotPasswordActivity.class);
		forgotIntent.putExtra(Util.getIntentName("email"), mSocialEmail);
		startActivity(forgotIntent);
	}
	
	private void startSignUpActivity() {
		Intent signupIntent = new Intent(getActivity(), SignUpActivity.class);
		signupIntent.putExtra(Util.getIntentName("email"), mSocialEmail);
		signupIntent.putExtra(Util.getIntentName("name"), mSocialName);
		signupIntent.putExtra(Util.getIntentName("photo"), "");
		signupIntent.putExtra(Util.getIntentName("social"), "");
		startActivityForResult(signupIntent, RC_SIGN_UP);
	}
	
	private void startSigInSocialActivity(String email, String name, String photo) {
		Intent socialLoginIntent = new Intent(getActivity(), SignInSocialActivity.class);
		socialLoginIntent.putExtra(Util.getIntentName("email"), email);
		socialLoginIntent.putExtra(Util.getIntentName("name"), name);
		socialLoginIntent.putExtra(Util.getIntentName("photo"), photo);
		socialLoginIntent.putExtra(Util.getIntentName("social"), mSocialType);
		startActivityForResult(socialLoginIntent, RC_SIGN_UP);
	}
	
	private void startMainActivity() {
		// A user with no vehicle row is sent to registration when shouldRegisterVehicle allows it;
		// otherwise a loaded ad is shown, and its callbacks in loadInterstitialAd open
		// MainActivity. finish runs on every route.
		if (!mVehicleDb.hasRow(getCurrentUser().id) && shouldRegisterVehicle()) { 
			Intent addVehicleIntent = new Intent(getActivity(), AddVehicleActivity.class);
			addVehicleIntent.putExtra(Util.getIntentName("launch"), true);
			addVehicleIntent.putExtra(Util.getIntentName("edit"), false);
			addVehicleIntent.putExtra(Util.getIntentName("skip"), true);
			startActivity(addVehicleIntent);
		} else {
			if (mInterstitialAd != null) {
				mInterstitialAd.show(this);
			} else {
				Intent homeIntent = new Intent(getActivity(), MainActivity.class);
				startActivity(homeIntent);
			}
		}
		finish();
	}
	
	private void updateUserData(User user) {
		// A non-null sync payload is applied in the background by UpdateTask, which then saves the
		// user and starts the main screen; without one, both happen at once on this thread.
		if (user.sync != null) {
			// update user data
			new UpdateTask(user).execute();
		} else {
			// add the user to database
			saveUser(user);
			
			// start main activity
			startMainActivity();
		}
	}
	
	private void login(String email, String password) {
		// show progress
		showProgressDialog();
		mUserConnection.login(getFcmToken(), email, password, new UserLoginResponseHandler() {
			
			@Override
			public void onOkResult(User user, String message) {
				dismissProgressDialog();
				showToast(message);
				// update user data
				updateUserData(user);
			}
			
			@Override
			public void onError(int errorCode, String message) {
				dismissProgressDialog();
				if (errorCode == UserConnection.ErrorType.INCORRECT_PASSWORD) {
					// The count is taken after the increment, so failures 1 and 2 show a plain
					// close alert and failure 3 and later add the forgot-password button.
					mPasswordRetry++;
					if (mPasswordRetry > 2) {
						showAlert(errorCode, message, R.string.text_forgot_password, R.string.text_close, SignInActivity.this);
					} else {
						showAlert(message, R.string.text_close);
					}
				} else if (errorCode == UserConnection.ErrorType.EMAIL_NOT_REGISTERED) {
					showAlert(errorCode, message, R.string.text_sign_up, R.string.text_close, SignInActivity.this);
				} else {
					showAlert(errorCode, message, R.string.text_try_again, R.string.text_close, SignInActivity.this);
				}
			}
			
		});
	}
	
	private void loginSocial(final String email, final String name, final String social, final String photo, final String socialId) {
		mUserConnection.loginSocial(getFcmToken(), email, name, "", social, photo, socialId,
				new UserLoginResponseHandler() {

			@Override
			public void onOkResult(User user, String message) {
				dismissProgressDialog();
				showToast(message);
				// Set before updateUserData so the user that is saved is marked as a social login.
				user.loginSocial = true;
				
				// update user data
				updateUserData(user);
			}

			@Override
			public void onError(int errorCode, String message) {
				// An unregistered email opens sign-up, prefilled from mSocialEmail and
				// mSocialName. ACCOUNT_NOT_CONNECTED leaves the progress dialog showing until the
				// info lookup answers. Any other error shows a close-only alert.
				if (errorCode == UserConnection.ErrorType.EMAIL_NOT_REGISTERED) {
					dismissProgressDialog();
					startSignUpActivity();
				} else if (errorCode == UserConnection.ErrorType.ACCOUNT_NOT_CONNECTED) {
					getUserInfo(email);
				} else {
					dismissProgressDialog();
					showAlert(message, R.string.text_close);
				}
			}

		});
	}
	
	private void getUserInfo(String email) {
		// Both outcomes open SignInSocialActivity: on success with the server's stored email, name
		// and photo, and on error with the social profile's email and name and no photo.
		mUserConnection.info(email, new UserInfoResponseHandler() {

			@Override
			public void onOkResult(User user, String message) {
				dismissProgressDialog();
				startSigInSocialActivity(user.email, user.name, user.photo);
			}

			@Override
			public void onError(int errorCode, String message) {
				dismissProgressDialog();
				startSigInSocialActivity(mSocialEmail, mSocialName, "");
			}

		});
	}
	
	private void setupGoogleSignIn() {
		// requestIdToken uses the configured client id, and requestEmail makes account.getEmail
		// available in handleGoogleSigninResult.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(getString(R.string.google_client_id))
				.requestEmail()
				.build();
		mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
	}
	
	private void signInWithGoogle() {
		// check if there is a signed in account, then sign out
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
		// Any cached account is signed out first, so the sign-in intent does not start from an
		// account that is already signed in.
		if (account != null) {
			mGoogleSignInClient.signOut();
		}
		
		// show the popup
		showProgressDialog();
		Intent signInIntent = mGoogleSignInClient.getSignInIntent();
		startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
	}
	
	private void handleGoogleSigninResult(Task<GoogleSignInAccount> completedTask) {
		dismissProgressDialog();
	    try {
	        // getResult throws ApiException when sign-in failed; that case is handled in the catch
	        // below.
	        GoogleSignInAccount account = completedTask.getResult(ApiException.class);
	        debug("Google sign in success, id: " + account.getId());
	        debug("Google sign in success, name:  " + account.getDisplayName());
	        debug("Google sign in success, photo: " + account.getPhotoUrl());
	        debug("Google sign in success, email: " + account.getEmail());
	        // save user data
	        
	        mSocialId = account.getId();
	        mSocialName = account.getDisplayName();
	        mSocialEmail = account.getEmail();
	        mSocialType = "gplus";
	        Uri photoUri = account.getPhotoUrl();
	        String photoUrl = photoUri != null ? photoUri.toString() : "";
	        // When a photo URL is present, "?size=500" is appended, so "…/p.jpg" becomes
	        // "…/p.jpg?size=500". The photo is then downloaded and uploaded, and loginSocial runs
	        // from the upload callback. Without a photo, loginSocial runs at once with an empty
	        // photo.
	        if (!photoUrl.equals("")) {
	        	photoUrl = photoUrl + "?size=500";
	        	new SavePhotoTask(photoUrl).execute();
	        } else {
	        	loginSocial(mSocialEmail, mSocialName, mSocialType, photoUrl, mSocialId);
	        }
	    } catch (ApiException e) {
	        debug("signInResult:failed code=" + e.getStatusCode());
	        // Status code 12501 ends silently; any other failure code shows a toast.
	        if (e.getStatusCode() != 12501) {
	        	showToast(getString(R.string.text_google_signin_failed));
	        }
	    }
	}
	
	private void setupFacebookSignin() {
		mCallbackManager = CallbackManager.Factory.create();
		// Registers this activity for Facebook results; they arrive only through mCallbackManager
		// in onActivityResult.
		LoginManager.getInstance().registerCallback(mCallbackManager, this);
	}
	
	private void signinWithFacebook() {
		showProgressDialog();
		// The email permission is requested because the profile callback reads the "email" field.
		LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "email"));
	}
	
	private void getFacebookProfile() {
		GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
				 (JSONObject json, GraphResponse response) -> {
                    try {
                            debug(response.getRawResponse());
                            // getString throws when a field is absent, for example when no email
                            // is returned; the catch below then shows an alert and no login is
                            // attempted.
                            String firstName = json.getString("first_name");
                            String lastName = json.getString("last_name");
                            mSocialId = json.getString("id");
                            mSocialName = firstName + " " + lastName;
                            mSocialEmail = json.getString("email");
                            mSocialType = "fb";
        	        		// The picture URL is built from the account id and asks for a 400 by
        	        		// 400 image.
        	        		String photoUrl = "https://graph.facebook.com/" + mSocialId + "/picture?width=400&height=400";
        	    	        debug("Facebook login success: " + mSocialEmail);
        	    	        debug("Facebook login success: " + firstName);
        	    	        debug("Facebook login success: " + lastName);
        	    	        debug("Facebook login success: " + photoUrl);
        	    	        if (!mSocialId.equals("")) {
        						new SavePhotoTask(photoUrl).execute();
        	    	        } else {
        	    	        	loginSocial(mSocialEmail, mSocialName, mSocialType, photoUrl, mSocialId);
        	    	        }
                    } catch (Exception e) {
                            e.printStackTrace();
                            showAlert(e.getMessage(), getString(R.string.text_try_again));
                    }
              });
		Bundle parameters = new Bundle();
		// Several fields are requested, but the callback reads only id, first_name, last_name and
		// email.
		parameters.putString("fields", "id,first_name,last_name,name,email,gender,picture");
		request.setParameters(parameters);
		request.executeAsync();
	}
	
	private void setupInterstitialAd() {
		AdRequest adRequest = new AdRequest.Builder().build();

	    // Loading is asynchronous; on success the ad is stored and its callbacks are attached
	    // through loadInterstitialAd.
	    InterstitialAd.load(this, getString(R.string.interstitial_ad_unit_id), adRequest, new InterstitialAdLoadCallback() {

			@Override
			public void onAdLoaded(InterstitialAd interstitialAd) {
				mInterstitialAd = interstitialAd;
	            loadInterstitialAd();
	            Debug.i("Ads loaded");
			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				Debug.i(loadAdError.getMessage());
				mInterstitialAd = null;
			}
	      });
	}
	
	private void loadInterstitialAd() {
		// Both the dismiss and the failed-to-show callbacks open MainActivity and finish, because
		// startMainActivity does not start MainActivity when it shows the ad.
		mInterstitialAd .setFullScreenContentCallback(new FullScreenContentCallback() {

	        @Override
	        public void onAdDismissedFullScreenContent() {
	            // Called when fullscreen content is dismissed.
	            Debug.i("The ad was dismissed.");
				Intent homeIntent = new Intent(getActivity(), MainActivity.class);
				startActivity(homeIntent);
				getActivity().finish();
	        }

	        @Override
	        public void onAdFailedToShowFullScreenContent(AdError adError) {
	            // Called when fullscreen content failed to show.
	            Debug.i("The ad failed to show.");
				Intent homeIntent = new Intent(getActivity(), MainActivity.class);
				startActivity(homeIntent);
				getActivity().finish();
	        }

	        @Override
	        public void onAdShowedFullScreenContent() {
	            // Called when fullscreen content is shown.
	        	mInterstitialAd = null;
	            Debug.i("The ad was shown.");
	        }
	    });
	}
	
	/**
	 * The constructor runs on the calling thread and sets mSocialPhotoPath from mSocialId.
	 * doInBackground downloads mPhotoUrl and writes it to that path, and onPostExecute then calls
	 * uploadPhoto on the main thread. The URL varargs are not read, because the URL comes from the
	 * constructor.
	 */
	private class SavePhotoTask extends AsyncTask<URL, Integer, Long> {
		
		String mPhotoUrl;

		private SavePhotoTask(String photoUrl) {
			String fileName = "profile_" + mSocialId + ".jpg";
			// Writes the outer field, so uploadPhoto receives the same path that the download
			// wrote.
			mSocialPhotoPath = Util.getThumbDir() + "/" + fileName;
			mPhotoUrl = photoUrl;
		}
		
	    protected Long doInBackground(URL... urls) {
	    	Bitmap bmp = ImageUtil.getBitmapFromURL(mPhotoUrl);
	    	debug("Saving photo to " + mSocialPhotoPath);
	        ImageUtil.saveBitmapToFile(mSocialPhotoPath, bmp);
	        return 0L;
	    }

	    protected void onPostExecute(Long result) {
	        uploadPhoto(mSocialPhotoPath);
	    }

	    protected void onPreExecute() {
	    }
	    
		protected void onProgressUpdate(Integer... progress) {
	    }
		
	    protected void onCancelled() {
	    }
	}
	
	/**
	 * The constructor builds a SyncDb and a non-cancellable dialog. onPreExecute shows the dialog,
	 * doInBackground applies mUser.sync to the database, and onPostExecute dismisses it, saves the
	 * user and starts the main screen, so the user is saved only after the sync finishes.
	 */
	public class UpdateTask extends AsyncTask<URL, Integer, Long> {
		
		SyncDb mSyncDb;
		
		User mUser;
		
		ProgressDialog progressDialog;
		
	    public UpdateTask(User user) {
	    	mUser = user;
			// The SyncDb is built on the calling thread from the same database handle the activity
			// uses.
			mSyncDb = new SyncDb(getActivity(), getDatabase());
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.text_updating_database));
	    }
	    
	    protected void onCancelled() {
	        if (progressDialog.isShowing()) {
	        	progressDialog.cancel();
	        }
	    }
	    
		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected Long doInBackground(URL... params) {
			mSyncDb.update(mUser.sync);
			return 0L;
		}
		
	    protected void onProgressUpdate(Integer... progress) {
	    }

		@Override
		protected void onPostExecute(Long result) {
	        if (progressDialog.isShowing()) {
	        	progressDialog.dismiss();
	        }
	        saveUser(mUser);
	        startMainActivity();
		}

	}
	
	/**
	 * Either upload outcome continues to loginSocial: success passes the returned URL and an error
	 * passes an empty photo, so a failed upload does not stop the login. The progress dialog shown
	 * here stays up until loginSocial's callbacks dismiss it.
	 */
	private void uploadPhoto(String photoPath) {
		showProgressDialog();
    	// A new PhotoConnection is made for each upload, using the client token and the current
    	// user token.
    	PhotoConnection photoConnection = new PhotoConnection(getClientToken(), getUserToken());
		photoConnection.upload(getString(R.string.text_user), 
				   			   getString(R.string.text_user), 
				   			   photoPath, 
				   			   new PhotoUploadResponseHandler() {

			@Override
			public void onOkResult(String url, String message) {
				loginSocial(mSocialEmail, mSocialName, mSocialType, url, mSocialId);
			}

			@Override
			public void onError(int errorCode, String message) {
				loginSocial(mSocialEmail, mSocialName, mSocialType, "", mSocialId);
			}
			
		});
    }

	/**
	 * Positive clicks on these alerts take no action; only onNegativeClick acts on alert buttons.
	 */
	@Override
	public void onPositiveClick(int id) {
	}
}
