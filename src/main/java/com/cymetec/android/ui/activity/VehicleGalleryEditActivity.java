/*
 * Lets the user view, add and delete photos of one vehicle, capped at four in the list. The list
 * always comes from the local database through loadData. An addition follows a fixed chain:
 * storage permission, then PhotoChooser with a fresh capture URI, then onActivityResult, then a
 * 4:3 crop, then uploadPhoto, then addPhoto registers the uploaded URL. A deletion is confirmed by
 * dialog and sent to the server. Both routes end in UpdateTask, which stores the server's returned
 * photo list and reloads. The progress dialog opened by uploadPhoto or delete stays up until
 * UpdateTask finishes or an error callback dismisses it.
 */
package com.cymetec.android.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.github.clans.fab.FloatingActionButton;
import com.cymetec.android.R;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.http.impl.callback.PhotoUploadResponseHandler;
import com.cymetec.android.http.impl.callback.VehicleAddPhotoResponseHandler;
import com.cymetec.android.http.impl.client.PhotoConnection;
import com.cymetec.android.http.impl.client.VehicleConnection;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.ui.adapter.GalleryRecyclerAdapter;
import com.cymetec.android.ui.dialog.CustomAlert;
import com.cymetec.android.util.ImageUtil;
import com.cymetec.android.util.PermissionUtil;
import com.cymetec.android.util.PhotoChooser;
import com.cymetec.android.util.Util;
import com.soundcloud.android.crop.Crop;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

public class VehicleGalleryEditActivity extends BaseRecyclerViewActivity {

    private String mVehicleId;
    private FloatingActionButton mFab;
    /**
     * Null until the FAB or a permission grant creates it; a result with request code 8000 is read
     * from this URI rather than from the result intent.
     */
    private Uri mImageCaptureUri = null;
    private VehicleDb mVehicleDb;
    /**
     * Rebuilt by each loadData; the adapter's click handlers index into the current list by
     * position.
     */
    private ArrayList<String> mPhotos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableDatabase();
        setContentView(R.layout.activity_edit_gallery);
        setupSubActivity(getString(R.string.text_update_gallery));
        prepareView();
        setLayoutType(new Type(Type.LIST));

        Bundle extras = validateIntentExtra(savedInstanceState);
        mVehicleId = extras.getString(Util.getIntentName("vehicle.idx"));
        if(savedInstanceState != null) {
            mImageCaptureUri = savedInstanceState.getParcelable("image_capture_uri");
        }
        mVehicleDb = new VehicleDb(getDatabase());
        mFab = (FloatingActionButton) findViewById(R.id.fab);
        mFab.setOnClickListener(v -> {
            // Without permission only the request is made; the chooser then opens from
            // onRequestPermissionsResult if it is granted.
            if(!PermissionUtil.hasPermissionsGranted(getActivity(), PermissionUtil.STORAGE_PERMISSIONS)) {
                PermissionUtil.requestPermission(getActivity(), PermissionUtil.STORAGE_PERMISSIONS,
                        PermissionUtil.RC_READ_STORAGE);
            } else {
                mImageCaptureUri = ImageUtil.createPhotoUri();
                PhotoChooser.show(getActivity(), mImageCaptureUri);
            }
        });

        loadData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putAll(getIntent().getExtras());
        // Keeps the pending capture URI so a camera result can still be read after recreation.
        outState.putParcelable("image_capture_uri", mImageCaptureUri);
    }

    @Override
    public void onResume() {
        super.onResume();
        mVehicleDb.reload(getDatabase());
        // Reloads only when the inherited flags show no load running and a paused load pending.
        if(!mIsLoading && mLoadingPaused) loadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The database handle is refreshed before any result is handled, since the chain may end
        // in uploadPhoto and UpdateTask writing to it.
        mVehicleDb.reload(getDatabase());

        // Code 8001 takes the image URI from the result intent, while 8000 uses mImageCaptureUri;
        // both go to a 4:3 crop, whose result triggers the upload.
        if(requestCode == 8001 && resultCode == RESULT_OK) {
            ImageUtil.requestCropImage(getActivity(), data.getData(), 4, 3);
        } else if (requestCode == 8000 && resultCode == RESULT_OK) {
            ImageUtil.requestCropImage(getActivity(), mImageCaptureUri, 4, 3);
        } else if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK) {
            uploadPhoto(Crop.getOutput(data).getPath());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        debug("onRequestPermissionsResult");
        // Only the first grant result is checked; an empty permissions array, as after a cancelled
        // request, counts as a denial.
        if(permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mImageCaptureUri = ImageUtil.createPhotoUri();
            PhotoChooser.show(getActivity(), mImageCaptureUri);
        } else {
            showToast(getString(R.string.text_req_permission_denied));
        }
    }

    @Override
    public void loadData() {
        // Copies the stored photo array, so the list reflects whatever UpdateTask last saved.
        Vehicle vehicle = mVehicleDb.getDetail(mVehicleId);
        mPhotos = new ArrayList<>();
        Collections.addAll(mPhotos, vehicle.photos);
        updateContentView(vehicle.type.id);
    }

    private void updateContentView(final String vehicleType) {
        mFab.setVisibility(View.VISIBLE);
        // With no photos the empty state shows, and the FAB stays visible so a first photo can be
        // added.
        if(mPhotos.size() == 0) {
            noData(getString(R.string.text_no_photo), getString(R.string.text_no_photo_desc));
        } else {
            dataAvailable();
            GalleryRecyclerAdapter adp = new GalleryRecyclerAdapter(this, mPhotos,
                    getVehiclePlaceholder(vehicleType));
            adp.setOnItemClickListener(new GalleryRecyclerAdapter.OnItemClickListener() {
                public void onClick(int position) {
                    Intent intent = new Intent(getActivity(), PhotoFullActivity.class);
                    intent.putExtra(Util.getIntentName("photo.url"), mPhotos.get(position));
                    intent.putExtra(Util.getIntentName("photo.default"),
                            getVehiclePlaceholder(vehicleType));
                    startActivity(intent);
                }
                public void onLongClick(int position) {
                    confirmDelete(mPhotos.get(position));
                }
            });
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setAdapter(adp);

            // The FAB is made visible at the start of each call and hidden here at four or more
            // photos. Three photos keep it shown, four hide it, and deleting back to three shows
            // it again.
            if(mPhotos.size() >= 4) {
                mFab.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Second step of an addition: registers the uploaded photo URL with the vehicle on the server.
     * On success, the server's full photo list replaces the local one through UpdateTask.
     */
    private void addPhoto(String path) {
        new VehicleConnection(getClientToken(), getUserToken())
                .addPhoto(mVehicleId, path, new VehicleAddPhotoResponseHandler() {
                    @Override
                    public void onSuccess(String[] photos, String message) {
                        new UpdateTask(photos, message).execute();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        dismissProgressDialog();
                        showToast(message);
                    }
                });
    }

    /**
     * First step of an addition: uploads the cropped file from its local path. The URL returned by
     * the server, not the local path, is passed on to addPhoto.
     */
    private void uploadPhoto(String photoUrl) {
        showProgressDialog();
        new PhotoConnection(getClientToken(), getUserToken())
                .upload(mVehicleId, getString(R.string.text_vehicle2), photoUrl, new PhotoUploadResponseHandler() {
                    @Override
                    public void onOkResult(String photoUrl, String message) {
                        addPhoto(photoUrl);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        dismissProgressDialog();
                        showToast(message);
                    }
                });
    }

    /**
     * Reached by a long press; only the positive button deletes, and cancelling does nothing.
     */
    private void confirmDelete(final String photo) {
        showAlert(1, getString(R.string.text_confirm_delete),
                R.string.text_cancel, R.string.text_yes, new CustomAlert.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick(int which) {
                        delete(photo);
                    }

                    @Override
                    public void onNegativeClick(int which) { }
                });
    }

    /**
     * Uses the same response handler type as addPhoto, so a successful delete also hands the
     * server's remaining photo list to UpdateTask.
     */
    private void delete(final String photo) {
        showProgressDialog(getString(R.string.text_deleting));
        new VehicleConnection(getClientToken(), getUserToken())
                .deletePhoto(mVehicleId, photo, new VehicleAddPhotoResponseHandler() {
                    @Override
                    public void onSuccess(String[] photos, String message) {
                        new UpdateTask(photos, message).execute();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        dismissProgressDialog();
                        showToast(message);
                    }
                });
    }

    /**
     * Saves the updated photo list to the database, then reloads the gallery.
     */
    public class UpdateTask extends AsyncTask<URL, Integer, Long> {
        /**
         * The photo list and message from the server call that started this task.
         */
        String[] photos;
        String message;

        private UpdateTask(String[] photos, String message) {
            this.photos = photos;
            this.message = message;
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * Writes the new photo list off the UI thread; the returned 0 is not used by
         * onPostExecute.
         */
        @Override
        protected Long doInBackground(URL... args) {
            long result = 0;
            mVehicleDb.updatePhoto(mVehicleId, photos);
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... percent) {

        }

        /**
         * Runs on the UI thread: closes the dialog opened by uploadPhoto or delete, shows the
         * server message, and rebuilds the list from the database row just written.
         */
        @Override
        protected void onPostExecute(Long result) {
            dismissProgressDialog();
            showToast(message);
            loadData();
        }

        @Override
        protected void onCancelled() {

        }
    }
}
