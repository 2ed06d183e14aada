/*
 * Lets the signed-in user edit their name, email, location and photo. onCreate fills the fields
 * from getCurrentUser and loads the current photo as a circle. It also registers a receiver for
 * the email-verified action, which shows or hides the resend section. Tapping the photo asks for
 * storage permission or opens the photo chooser; the picked image is cropped and then written by
 * updatePhotoView to a new file, whose path is kept in mPhotoPath. The done action runs
 * saveProfile, which uploads that file first when there is one and then saves the profile with the
 * returned URL. Otherwise it saves the profile directly.
 */
package com.cymetec.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.textfield.TextInputLayout;
import com.cymetec.android.R;
import com.cymetec.android.http.impl.callback.LocationDeleteResponseHandler;
import com.cymetec.android.http.impl.callback.PhotoUploadResponseHandler;
import com.cymetec.android.http.impl.callback.UserUpdateResponseHandler;
import com.cymetec.android.http.impl.client.PhotoConnection;
import com.cymetec.android.http.impl.client.UserConnection;
import com.cymetec.android.model.User;
import com.cymetec.android.ui.widget.CircleTransform;
import com.cymetec.android.util.ImageUtil;
import com.cymetec.android.util.PermissionUtil;
import com.cymetec.android.util.PhotoChooser;
import com.soundcloud.android.crop.Crop;

import java.io.File;

public class EditProfileActivity extends BaseActivity {

    private EditText mNameEt, mEmailEt, mLocationEt;
    private ImageView mPhotoIv;
    /**
     * An empty string means no new photo has been cropped, so saveProfile skips the upload. Only
     * updatePhotoView sets this field.
     */
    private String mPhotoPath = "";
    /**
     * The target URI handed to PhotoChooser. It is read back for request code 8000 and removed
     * after a successful save. It is stored in onSaveInstanceState and restored in onCreate so
     * that it survives recreation while the chooser is open.
     */
    private Uri mImageCaptureUri;
    /**
     * Set in onActivityResult from the picked or captured image. updatePhotoView then uses it to
     * rotate the cropped bitmap.
     */
    private int mImageOrientation = 0;
    /**
     * The section holding the resend button. It is visible only while the current user's verified
     * flag is not 1.
     */
    private View mEmailView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The URI is restored before anything else, so a chooser result that arrives after the
        // activity was recreated still finds its capture target.
        if (savedInstanceState != null) {
            mImageCaptureUri = savedInstanceState.getParcelable("image_capture_uri");
        }
        enableDatabase();
        setContentView(R.layout.activity_edit_profile);
        setupSubActivity(getString(R.string.text_edit_profile));
        mNameEt = (EditText) findViewById(R.id.et_name);
        mEmailEt = (EditText) findViewById(R.id.et_email);
        mLocationEt = (EditText) findViewById(R.id.et_location);
        mPhotoIv = (ImageView) findViewById(R.id.iv_photo);
        mEmailView = findViewById(R.id.layout_email);
        Button resendBtn = findViewById(R.id.btn_resend) ;

        User user = getCurrentUser();
        // Only a verified value of 1 hides the section; 0 or any other value shows it.
        mEmailView.setVisibility(user.verified == 1 ? View.GONE : View.VISIBLE);
        resendBtn.setOnClickListener(view -> resendEmail());
        mNameEt.setText(user.name);
        mEmailEt.setText(user.email);
        mLocationEt.setText(user.location);
        mPhotoIv.setOnClickListener(view -> {
            if(!PermissionUtil.hasPermissionsGranted(getActivity(), PermissionUtil.STORAGE_PERMISSIONS)){
                // Request code RC_READ_STORAGE. On a grant, onRequestPermissionsResult opens the chooser the
                // same way as the branch below.
                PermissionUtil.requestPermission(getActivity(), PermissionUtil.STORAGE_PERMISSIONS, PermissionUtil.RC_READ_STORAGE);
            }else {
                mImageCaptureUri = ImageUtil.createPhotoUri();
                PhotoChooser.show(getActivity(), mImageCaptureUri);
            }
        });
        debug(user.photo);
        String photoUrl = user.photo;
        Glide.with(getActivity())
            .load(photoUrl)
            .placeholder(R.drawable.default_user)
            .error(R.drawable.default_user)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .transform(new CircleTransform(getActivity()))
            .into(mPhotoIv);

        // The receiver is registered here and unregistered in onDestroy. Each broadcast rereads
        // the current user rather than using the user read above.
        IntentFilter filter = new IntentFilter();
        filter.addAction("cymetec.intent.action.EMAIL_VERIFIED");
        registerReceiver(mReceiver, filter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // saveProfile runs, but the item is still passed to super, and the method returns super's
        // result.
        if (id == R.id.action_done) {
            saveProfile();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If no chooser was opened, this stores null, and onCreate restores null.
        outState.putParcelable("image_capture_uri", mImageCaptureUri);
    }

    @Override
    public void onDestroy(){
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored. For 8001 the image comes from the returned
        // intent; for 8000 it comes from mImageCaptureUri. Both request a 4 by 4 crop, and only
        // the crop result reaches updatePhotoView.
        if (requestCode == 8001 && resultCode == RESULT_OK) {
            mImageOrientation = ImageUtil.getOrientation(this, data.getData());
            ImageUtil.requestCropImage(getActivity(), data.getData(), 4, 4);
        }else if(requestCode == 8000 && resultCode == RESULT_OK) {
            ImageUtil.requestCropImage(getActivity(), mImageCaptureUri, 4, 4);
            mImageOrientation = ImageUtil.getOrientationCamera(mImageCaptureUri.getPath());
        }
        else if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK) {
            updatePhotoView(Crop.getOutput(data).getPath());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        debug("onRequestPermissionsResult");
        // Only the first grant result is checked. On a grant a fresh capture URI is created before
        // the chooser opens, the same as the direct branch in onCreate.
        if(permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            mImageCaptureUri = ImageUtil.createPhotoUri();
            PhotoChooser.show(getActivity(), mImageCaptureUri);
        }else{
            showToast(getString(R.string.text_req_permission_denied));
        }
    }

    /**
     * Loads the cropped file sized against mPhotoIv and rotated by mImageOrientation, saves it to
     * a newly created image file, then shows that file as a circle. Any exception is only printed.
     * If saving fails after the file is created, mPhotoPath already points at the new file.
     */
    private void updatePhotoView(String filePath)	{
        try
        {
            Bitmap bitmap = ImageUtil.loadBitmap(filePath, mPhotoIv, mImageOrientation);
            File file = ImageUtil.createImageFile();
            mPhotoPath = file.getPath();
            ImageUtil.saveBitmapToFile(mPhotoPath, bitmap);

            Glide.with(getActivity())
                .load(mPhotoPath)
                .placeholder(R.drawable.default_user)
                .error(R.drawable.default_user)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .transform(new CircleTransform(getActivity()))
                .into(mPhotoIv);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The text is not trimmed, so a name made only of spaces passes. When both fields are empty,
     * each layout gets an error, and a single snack bar is shown.
     */
    private void saveProfile(){
        final String name = mNameEt.getText().toString();
        final String email = mEmailEt.getText().toString();
        final String location = mLocationEt.getText().toString();

        hideKeyboard(mNameEt);
        if(name.equals("") || email.equals("")) {
            if(name.equals("")) {
                TextInputLayout nameLayout = (TextInputLayout) findViewById(R.id.til_name);
                nameLayout.setError(getString(R.string.text_no_empty));
            }
            if(email.equals("")) {
                TextInputLayout emailLayout = (TextInputLayout) findViewById(R.id.til_email);
                emailLayout.setError(getString(R.string.text_no_empty));
            }
            showSnackBar(mNameEt, getString(R.string.text_incomplete_form));
            return;
        }

        // The progress dialog is dismissed only in save's callbacks, so both branches below must
        // end in save.
        showProgressDialog();
        if(mPhotoPath.equals(""))
            save(name, email, location, "");
        else
            uploadPhoto(name, email, location);
    }

    /**
     * On success, this removes the chooser's file at mImageCaptureUri, stores the returned user,
     * shows the server message and leaves the screen. On error, it only dismisses the dialog and
     * shows the message, so the user can retry.
     */
    private void save(String name, String email, String location, String photo) {
        UserConnection connection = new UserConnection(this, getClientToken(), getUserToken());
        connection.update(email, name, location, photo, new UserUpdateResponseHandler() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                dismissProgressDialog();
                showToast(errorMessage);
            }

            @Override
            public void onOkResult(User user, String messages) {
            	dismissProgressDialog();
            	PhotoChooser.removePhoto(mImageCaptureUri);
                saveUser(user);
                showToast(messages);
                back();
            }
        });
    }

    /**
     * An upload error is not shown to the user; the profile is still saved with an empty photo
     * string. On success, the returned image URL is passed to save as the photo.
     */
    private void uploadPhoto(final String name, final String email, final String location)	{
        PhotoConnection connection = new PhotoConnection(getClientToken(), getUserToken());
        connection.upload(getString(R.string.text_user), getString(R.string.text_user) ,mPhotoPath, new PhotoUploadResponseHandler() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                save(name, email, location, "");
            }

            @Override
            public void onOkResult(String imageUrl, String messages) {
                save(name, email, location, imageUrl);
            }
        });
    }

    /**
     * The dialog shown here is dismissed in both callbacks. A success message is shown as an
     * alert, and an error message as a toast.
     */
    private void resendEmail(){
        showProgressDialog();
        UserConnection connection = new UserConnection(this, getClientToken(), getUserToken());
        connection.resendEmail(new LocationDeleteResponseHandler() {
            @Override
            public void onSuccess(String messages) {
                dismissProgressDialog();
                showAlert(messages);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                dismissProgressDialog();
                showToast(errorMessage);
            }
        });
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mEmailView.setVisibility(getCurrentUser().verified == 1 ? View.GONE : View.VISIBLE);
        }
    };
}
