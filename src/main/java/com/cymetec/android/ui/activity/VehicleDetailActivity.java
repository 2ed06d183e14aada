/*
 * Shows one vehicle's details and photos, taking its id either from an intent extra or from a
 * link's path and reading the record from the local vehicle database. If the local record has no
 * id, the vehicle is fetched from the server and stored through SyncDb on a background task before
 * the view is filled. Owners get edit, delete and share menu items and open the four log screens
 * directly. Other users are blocked by per-section privacy flags; when a section is allowed, its
 * data is fetched and stored before the log screen opens. Every successful fetch passes through
 * UpdateTask, whose type code picks what happens next.
 */
package com.cymetec.android.ui.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.glide.slider.library.SliderLayout;
import com.glide.slider.library.animations.DescriptionAnimation;
import com.glide.slider.library.slidertypes.BaseSliderView;
import com.glide.slider.library.slidertypes.TextSliderView;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.cymetec.android.R;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.http.impl.callback.VehicleDeleteResponseHandler;
import com.cymetec.android.http.impl.callback.VehicleExpenseResponseHandler;
import com.cymetec.android.http.impl.callback.VehicleFuelResponseHandler;
import com.cymetec.android.http.impl.callback.VehicleInfoResponseHandler;
import com.cymetec.android.http.impl.callback.VehicleOdometerResponseHandler;
import com.cymetec.android.http.impl.callback.VehicleServiceResponseHandler;
import com.cymetec.android.http.impl.client.VehicleConnection;
import com.cymetec.android.model.Fuel;
import com.cymetec.android.model.FuelType;
import com.cymetec.android.model.Sync;
import com.cymetec.android.model.TranyType;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.model.VehicleMake;
import com.cymetec.android.model.VehicleModel;
import com.cymetec.android.model.VehicleType;
import com.cymetec.android.ui.dialog.CustomAlert;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.StringUtil;
import com.cymetec.android.util.Util;

import java.net.URL;
import java.util.List;

/**
 * Handles clicks on the four log rows and on slider images. mVehicle is the shared state read by
 * every display and permission check, and it is replaced after an edit or a type-0 fetch.
 */
public class VehicleDetailActivity extends BaseActivity implements View.OnClickListener, BaseSliderView.OnSliderClickListener {

    /**
     * Request code for the edit screen. onActivityResult redraws only when the result carries this
     * code together with RESULT_OK.
     */
    private static final int REQ_EDIT = 1000;

    /**
     * Comes from an intent extra or from a link's path. It stays null when a link does not match,
     * and getDetail is then called with null.
     */
    private String mVehicleId;
    private Vehicle mVehicle;
    private VehicleDb mVehicleDb;
    private SyncDb mSyncDb;

    private CollapsingToolbarLayout mToolbar;
    private SliderLayout mImageSlider;
    private ImageView mPhotoIv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vehicle_detail);

        enableDatabase();

        // With no data URI, the id is read from the extras, or from the saved state that
        // onSaveInstanceState filled by copying those extras.
        if (getIntent().getData() == null) {
            mVehicleId = validateIntentExtra(savedInstanceState).getString(Util.getIntentName("vehicle.idx"));
        } else {
            Uri uri = getIntent().getData();
            String domain = uri.getHost();
            List<String> data = uri.getPathSegments();
            // A link is accepted only with at least two path segments, a fixed first segment and a
            // fixed host; the second segment becomes the id. For example, segments [that word,
            // "42"] give id "42", while a link with one segment leaves mVehicleId null.
            if (data.size() > 1 && data.get(0).equals("kendaraan") && domain.equals("vehiclelog.example")) {
                mVehicleId = data.get(1);
            }
        }

        // Both helpers share the activity's database. They must exist before getDetail below and
        // before any UpdateTask or DeleteTask, whose constructors reload mSyncDb.
        mVehicleDb = new VehicleDb(getDatabase());
        mSyncDb = new SyncDb(getDatabase());
        // The vehicle is read before any view is touched, and its name is used for the title.
        mVehicle = mVehicleDb.getDetail(mVehicleId);

        mToolbar = findViewById(R.id.collapsing_toolbar);
        mImageSlider = findViewById(R.id.slider);
        mPhotoIv = findViewById(R.id.backdrop);

        // A shared link may name a vehicle not on this device (getDetail then gives an empty one):
        // it is fetched first, as a search result is, and shown by UpdateTask.
        if (mVehicle.id == null) {
            info();
            // Returning here skips setupSubActivity and updateContentView. UpdateTask with type 0
            // runs both after the fetch, and info() closes the screen through back() on an error
            // or a zero result.
            return;
        }

        setupSubActivity(mVehicle.name);
        updateContentView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so records changed while a log or edit screen was open are seen by
        // the next getDetail call.
        mVehicleDb.reload(getDatabase());
    }

    @Override
    protected void onStop() {
        // Stops the slider's automatic cycling while the screen is not visible.
        mImageSlider.stopAutoCycle();
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful edit, the vehicle is reread and the title and all content are
        // redrawn. A cancelled edit leaves the screen as it was.
        if (requestCode == REQ_EDIT && resultCode == RESULT_OK) {
            mVehicleDb.reload(getDatabase());
            mVehicle = mVehicleDb.getDetail(mVehicleId);
            mToolbar.setTitle(mVehicle.name);
            updateContentView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getIntent().getExtras() != null) {
            // Copies the launch extras into the saved state so that onCreate can read the vehicle
            // id again after the activity is recreated. A link launch may carry no extras; in that
            // case nothing is copied, and the id is parsed from the intent's URI again.
            outState.putAll(getIntent().getExtras());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Edit, delete and share appear only for the owner, judged from mVehicle as it stands when
        // the menu is built. Returning true still shows the menu when nothing was inflated.
        if (isOwner()) {
            getMenuInflater().inflate(R.menu.menu_edit_gallery, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After acting, each case breaks and the item is still passed to the base class, as is any
        // item not listed here.
        switch (item.getItemId()) {
            case R.id.action_edit:
                openEditActivity();
                break;
            case R.id.action_delete:
                confirmDelete();
                break;
            case R.id.action_share:
                share();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The four rows are bound to this listener in updateMenuView. Each opener checks privacy
        // and ownership before doing anything.
        switch (v.getId()) {
            case R.id.tv_menu_service:
                openServiceActivty();
                break;
            case R.id.tv_menu_refuel:
                openFuelActivty();
                break;
            case R.id.tv_menu_expense:
                openExpenseActivty();
                break;
            case R.id.tv_menu_odometer:
                openOdometerActivty();
                break;
        }
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        // Opens the gallery at the tapped slide's URL, with the same extras as the profile photo
        // click in setupImageSlider.
        Intent intent = new Intent(getActivity(), VehicleGalleryActivity.class);
        intent.putExtra(Util.getIntentName("photo.url"), slider.getUrl());
        intent.putExtra(Util.getIntentName("vehicle.idx"), mVehicleId);
        startActivity(intent);
    }

    /**
     * Fills the labels from mVehicle, then rebinds the menu rows and photos. It dereferences make,
     * model, type, fuelType, fuel and tranyType, so these must be non-null. It runs from onCreate,
     * after an edit and after a type-0 fetch.
     */
    private void updateContentView() {
        final TextView tvType = findViewById(R.id.tv_vh_type);
        final TextView tvModel = findViewById(R.id.tv_vh_model);
        final TextView tvTrany = findViewById(R.id.tv_vh_trany);
        final TextView tvYear = findViewById(R.id.tv_vh_year);
        final TextView tvColor = findViewById(R.id.tv_vh_color);
        final TextView tvVin = findViewById(R.id.tv_vh_vin);
        final TextView tvEn = findViewById(R.id.tv_vh_en);
        final TextView tvFuelType = findViewById(R.id.tv_vh_fuel_type);
        final TextView tvFuelProduct = findViewById(R.id.tv_vh_fuel_product);
        final TextView tvOwner = findViewById(R.id.tv_vh_owner);
        final TextView tvLicense = findViewById(R.id.tv_vh_license);
        final TextView tvLicenseExpire = findViewById(R.id.tv_vh_license_expire);
        final TextView tvStatus = findViewById(R.id.tv_vh_status);
        final TextView tvPrice = findViewById(R.id.tv_vh_price);
        final TextView tvDateBought = findViewById(R.id.tv_vh_date_bought);
        final TextView tvOdoBought = findViewById(R.id.tv_vh_odo_bought);
        final View layoutInfo = findViewById(R.id.layout_info);
        final View layoutPrivacy = findViewById(R.id.layout_privacy);

        // The status label is set here only when isUsed is 1; otherwise it keeps the text from the
        // layout.
        if (mVehicle.isUsed == 1) {
            tvStatus.setText(getString(R.string.text_v_used));
        }

        // A null or empty expiry shows "-"; any other value goes through the date formatter.
        String licenseExpire = "-";
        if (mVehicle.licenseExpired != null && !mVehicle.licenseExpired.equals("")) {
            licenseExpire = DateUtil.formatIndonesiaDate(mVehicle.licenseExpired);
        }

        // For example, make "A" and model "B" give "A B".
        String makeModel = mVehicle.make.name + " " + mVehicle.model.name;

        tvType.setText(mVehicle.type.name);
        tvModel.setText(makeModel);
        tvTrany.setText(StringUtil.getText(mVehicle.tranyType.name));
        tvYear.setText(StringUtil.getText(mVehicle.year));
        tvColor.setText(StringUtil.getText(mVehicle.color));
        tvVin.setText(StringUtil.getText(mVehicle.vin));
        tvEn.setText(StringUtil.getText(mVehicle.engineNumber));
        tvFuelType.setText(mVehicle.fuelType.name);
        tvFuelProduct.setText(mVehicle.fuel.name);
        tvOwner.setText(mVehicle.owner);
        tvLicense.setText(mVehicle.licensePlate);
        tvLicenseExpire.setText(licenseExpire);
        tvPrice.setText(StringUtil.formatHarga(mVehicle.priceBought));
        tvDateBought.setText(DateUtil.formatIndonesiaDate(mVehicle.dateBought));
        tvOdoBought.setText(StringUtil.formatTrip(mVehicle.odometerBought));

        // When the info section is private and the viewer is not the owner, the detail block is
        // hidden and the privacy notice is shown in its place.
        if (mVehicle.privacyInfo == 1 && !isOwner()) {
            layoutInfo.setVisibility(View.GONE);
            layoutPrivacy.setVisibility(View.VISIBLE);
        }

        updateMenuView();
        setupImageSlider();
    }

    private void setupImageSlider() {
        // With no gallery photos, the single image view shows the profile photo. The placeholder
        // chosen by vehicle type is used both while loading and on error.
        if (mVehicle.photos == null || mVehicle.photos.length == 0) {
            mImageSlider.setVisibility(View.GONE);
            mPhotoIv.setVisibility(View.VISIBLE);

            // display default profile photo
            Glide.with(this)
                    .load(mVehicle.profilePhoto).transition(DrawableTransitionOptions.withCrossFade())
                    .placeholder(getVehiclePlaceholder(mVehicle.type.id))
                    .error(getVehiclePlaceholder(mVehicle.type.id))
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(mPhotoIv);

            // Tapping the single image opens the gallery on the profile photo.
            mPhotoIv.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), VehicleGalleryActivity.class);
                intent.putExtra(Util.getIntentName("photo.url"), mVehicle.profilePhoto);
                intent.putExtra(Util.getIntentName("vehicle.idx"), mVehicleId);
                startActivity(intent);
            });
        } else {
            // With gallery photos, the slider replaces the image view. The first slide is the
            // profile photo, or the type placeholder when its URL is empty, and each gallery photo
            // follows; three photos give four slides. profilePhoto must be non-null on this branch
            // because equals is called on it.
            mToolbar.setExpandedTitleColor(ContextCompat.getColor(this, R.color.colorWhite));
            mPhotoIv.setVisibility(View.GONE);
            mImageSlider.setVisibility(View.VISIBLE);

            RequestOptions defaultOptions = new RequestOptions();
            defaultOptions.centerCrop();

            TextSliderView defaultSliderView = new TextSliderView(this);
            if (mVehicle.profilePhoto.equals("")) {
                defaultSliderView.image(getVehiclePlaceholder(mVehicle.type.id))
                        .setRequestOption(defaultOptions)
                        .setProgressBarVisible(true)
                        .setOnSliderClickListener(this);
            } else {
                defaultSliderView.image(mVehicle.profilePhoto)
                        .setRequestOption(defaultOptions)
                        .setProgressBarVisible(true)
                        .setOnSliderClickListener(this);
            }
            // Clearing first keeps a redraw after an edit from appending the slides a second time.
            mImageSlider.removeAllSliders();
            mImageSlider.addSlider(defaultSliderView);

            if (mVehicle.photos != null && mVehicle.photos.length > 0) {
                for (String photo : mVehicle.photos) {
                    TextSliderView sliderView = new TextSliderView(this);
                    sliderView.image(photo)
                            .setRequestOption(defaultOptions)
                            .setProgressBarVisible(true)
                            .setOnSliderClickListener(this);
                    mImageSlider.addSlider(sliderView);
                }
            }

            mImageSlider.setPresetTransformer(SliderLayout.Transformer.Default);
            mImageSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            mImageSlider.setCustomAnimation(new DescriptionAnimation());
            // Each slide stays for 4000 ms.
            mImageSlider.setDuration(4000);
            mImageSlider.stopCyclingWhenTouch(false);
        }
    }

    /**
     * Binds the four rows to onClick and picks their icons. A row whose section is private to a
     * non-owner gets the lock icon; the open*Activty methods check the same conditions again when
     * a row is clicked.
     */
    private void updateMenuView() {
        final TextView serviceTv = findViewById(R.id.tv_menu_service);
        final TextView refuelTv = findViewById(R.id.tv_menu_refuel);
        final TextView expenseTv = findViewById(R.id.tv_menu_expense);
        final TextView odometerTv = findViewById(R.id.tv_menu_odometer);

        serviceTv.setOnClickListener(this);
        refuelTv.setOnClickListener(this);
        expenseTv.setOnClickListener(this);
        odometerTv.setOnClickListener(this);

        Drawable service = ContextCompat.getDrawable(this, R.drawable.ic_sm_service);
        Drawable refuel = ContextCompat.getDrawable(this, R.drawable.ic_sm_refuel);
        Drawable expense = ContextCompat.getDrawable(this, R.drawable.ic_sm_expense);
        Drawable odometer = ContextCompat.getDrawable(this, R.drawable.ic_sm_odometer);
        Drawable lock = ContextCompat.getDrawable(this, R.drawable.ic_lock);

        DrawableCompat.wrap(service);
        DrawableCompat.wrap(refuel);
        DrawableCompat.wrap(expense);
        DrawableCompat.wrap(odometer);

        // mutate gives each drawable its own state, so the tint does not reach other drawables
        // loaded from the same resource.
        service.mutate().setColorFilter(ContextCompat.getColor(this, R.color.iconTintColor), PorterDuff.Mode.SRC_IN);
        refuel.mutate().setColorFilter(ContextCompat.getColor(this, R.color.iconTintColor), PorterDuff.Mode.SRC_IN);
        expense.mutate().setColorFilter(ContextCompat.getColor(this, R.color.iconTintColor), PorterDuff.Mode.SRC_IN);
        odometer.mutate().setColorFilter(ContextCompat.getColor(this, R.color.iconTintColor), PorterDuff.Mode.SRC_IN);
        lock.mutate().setColorFilter(ContextCompat.getColor(this, R.color.iconTintColor), PorterDuff.Mode.SRC_IN);

        serviceTv.setCompoundDrawablesWithIntrinsicBounds((mVehicle.privacyService == 1 && !isOwner()) ? lock : service, null, null, null);
        refuelTv.setCompoundDrawablesWithIntrinsicBounds((mVehicle.privacyFuel == 1 && !isOwner()) ? lock : refuel, null, null, null);
        expenseTv.setCompoundDrawablesWithIntrinsicBounds((mVehicle.privacyExpense == 1 && !isOwner()) ? lock : expense, null, null, null);
        odometerTv.setCompoundDrawablesWithIntrinsicBounds((mVehicle.privacyOdometer == 1 && !isOwner()) ? lock : odometer, null, null, null);
    }

    private boolean isOwner() {
        // Compares the signed-in user's id with the vehicle's userId, so getCurrentUser().id must
        // be non-null. The menu, the privacy block, the row icons and all four openers depend on
        // this result.
        return getCurrentUser().id.equals(mVehicle.userId);
    }

    private void openEditActivity() {
        // Opens the add screen in edit mode for this id. Its result comes back to onActivityResult
        // under REQ_EDIT.
        Intent intent = new Intent(getActivity(), AddVehicleActivity.class);
        intent.putExtra(Util.getIntentName("launch"), false);
        intent.putExtra(Util.getIntentName("edit"), true);
        intent.putExtra(Util.getIntentName("id"), mVehicleId);
        intent.putExtra(Util.getIntentName("skip"), false);
        startActivityForResult(intent, REQ_EDIT);
    }

    private void confirmDelete() {
        // delete runs only on the positive button; the negative button does nothing.
        showAlert(1,
                getString(R.string.text_confirm_delete),
                R.string.text_cancel,
                R.string.text_yes, new CustomAlert.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick(int which) {
                        delete();
                    }

                    @Override
                    public void onNegativeClick(int which) {
                    }
                });
    }

    private void delete() {
        // The server deletion comes first. On success, DeleteTask updates the local sync data and
        // closes the screen; on error, the dialog is dismissed, the message is shown and the
        // screen stays open.
        showProgressDialog(getString(R.string.text_deleting));
        VehicleConnection connection = new VehicleConnection(getClientToken(), getUserToken());
        connection.delete(mVehicleId, new VehicleDeleteResponseHandler() {
            @Override
            public void onSuccess(String message) {
                new DeleteTask(message).execute();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                dismissProgressDialog();
                showToast(errorMessage);
            }
        });
    }

    private void openServiceActivty() {
        // There are three outcomes: a private section for a non-owner shows a warning; any other
        // non-owner case fetches the section's data before opening; the owner opens the log at
        // once. The fuel, expense and odometer openers follow the same pattern.
        if (mVehicle.privacyService == 1 && !isOwner()) {
            showToast(getString(R.string.text_warning_privacy_service));
        } else {
            if (!isOwner()) {
                service();
            } else {
                startServiceActivity();
            }
        }
    }

    private void startServiceActivity() {
        Intent intent = new Intent(getActivity(), ServiceLogActivity.class);
        intent.putExtra(Util.getIntentName("vehicle.idx"), mVehicleId);
        startActivity(intent);
    }

    private void openFuelActivty() {
        if (mVehicle.privacyFuel == 1 && !isOwner()) {
            showToast(getString(R.string.text_warning_privacy_refuel));
        } else {
            if (!isOwner()) {
                fuel();
            } else {
                startFuelActivity();
            }
        }
    }

    private void startFuelActivity() {
        Intent intent = new Intent(getActivity(), FuelLogActivity.class);
        intent.putExtra(Util.getIntentName("vehicle.idx"), mVehicleId);
        startActivity(intent);
    }

    private void openExpenseActivty() {
        if (mVehicle.privacyExpense == 1 && !isOwner()) {
            showToast(getString(R.string.text_warning_privacy_expense));
        } else {
            if (!isOwner()) {
                expense();
            } else {
                startExpenseActivity();
            }
        }
    }

    private void startExpenseActivity() {
        Intent intent = new Intent(getActivity(), ExpenseLogActivity.class);
        intent.putExtra(Util.getIntentName("vehicle.idx"), mVehicleId);
        startActivity(intent);
    }

    private void openOdometerActivty() {
        if (mVehicle.privacyOdometer == 1 && !isOwner()) {
            showToast(getString(R.string.text_warning_privacy_odometer));
        } else {
            if (!isOwner()) {
                odometer();
            } else {
                startOdometerActivity();
            }
        }
    }

    private void startOdometerActivity() {
        Intent intent = new Intent(getActivity(), OdometerLogActivity.class);
        intent.putExtra(Util.getIntentName("vehicle.idx"), mVehicleId);
        startActivity(intent);
    }

    private void share() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // Shares, as plain text through a chooser, the link built from the vehicle id.
        intent.putExtra(Intent.EXTRA_TEXT, Util.createShareUrl(mVehicleId));
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getResources().getText(R.string.text_share_to)));
    }

    private void service() {
        // The dialog stays up until a callback arrives. An ok result is stored by UpdateTask type
        // 1, which then opens the service log; a zero result opens the log without storing
        // anything; an error shows the message.
        showProgressDialog();
        VehicleConnection connection = new VehicleConnection(getClientToken(), getUserToken());
        connection.service(mVehicleId, new VehicleServiceResponseHandler() {
            @Override
            public void onOkResult(Sync sync, String message) {
                new UpdateTask(sync, 1).execute();
            }

            @Override
            public void onZeroResult(String message) {
                dismissProgressDialog();
                startServiceActivity();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                dismissProgressDialog();
                showToast(errorMessage);
            }
        });
    }

    private void fuel() {
        // Same flow as service(), with UpdateTask type 2 leading to the fuel log.
        showProgressDialog();
        VehicleConnection connection = new VehicleConnection(getClientToken(), getUserToken());
        connection.fuel(mVehicleId, new VehicleFuelResponseHandler() {
            @Override
            public void onOkResult(Sync sync, String message) {
                new UpdateTask(sync, 2).execute();
            }

            @Override
            public void onZeroResult(String message) {
                dismissProgressDialog();
                startFuelActivity();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                dismissProgressDialog();
                showToast(errorMessage);
            }
        });
    }

    private void expense() {
        // Same flow as service(), with UpdateTask type 3 leading to the expense log.
        showProgressDialog();
        VehicleConnection connection = new VehicleConnection(getClientToken(), getUserToken());
        connection.expense(mVehicleId, new VehicleExpenseResponseHandler() {
            @Override
            public void onOkResult(Sync sync, String message) {
                new UpdateTask(sync, 3).execute();
            }

            @Override
            public void onZeroResult(String message) {
                dismissProgressDialog();
                startExpenseActivity();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                dismissProgressDialog();
                showToast(errorMessage);
            }
        });
    }

    private void info() {
        // A type-0 UpdateTask stores the vehicle and then draws the screen. An error or a zero
        // result closes the screen, because no local record exists to show.
        showProgressDialog();
        new VehicleConnection(getClientToken(), getUserToken()).info(mVehicleId, new VehicleInfoResponseHandler() {
            @Override
            public void onOkResult(Sync data, String msg) {
                new UpdateTask(data, 0).execute();
            }

            @Override
            public void onError(int code, String msg) {
                dismissProgressDialog();
                showToast(msg);
                back();
            }

            @Override
            public void onZeroResult(String msg) {
                dismissProgressDialog();
                back();
            }
        });
    }

    private void odometer() {
        // Same flow as service(), with UpdateTask type 4, which lands in UpdateTask's final else
        // and opens the odometer log.
        showProgressDialog();
        VehicleConnection connection = new VehicleConnection(getClientToken(), getUserToken());
        connection.odometer(mVehicleId, new VehicleOdometerResponseHandler() {
            @Override
            public void onOkResult(Sync sync, String message) {
                new UpdateTask(sync, 4).execute();
            }

            @Override
            public void onZeroResult(String message) {
                dismissProgressDialog();
                startOdometerActivity();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                dismissProgressDialog();
                showToast(errorMessage);
            }
        });
    }

    /**
     * Removes the deleted vehicle's id from the local sync data in the background, then shows the
     * server's message and closes the screen.
     */
    private class DeleteTask extends AsyncTask<URL, Integer, Long> {

        private String mMessage;

        private DeleteTask(String message) {
            mMessage = message;
            // The reload runs when the task is created, before execute, so the background write
            // uses the current database.
            mSyncDb.reload(getDatabase());
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(URL... urls) {
            try {
                String[] vehicles = new String[]{mVehicleId};
                mSyncDb.updateVehicle(getCurrentUser().id, null, vehicles);
            } catch (Exception e) {
                // Any failure is only printed, so onPostExecute still runs and the screen closes
                // even if the local update failed.
                e.printStackTrace();
            }

            return 0L;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            dismissProgressDialog();
            showToast(mMessage);
            back();
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Stores the fetched sync data, then shows the vehicle or opens the log screen picked by mType.
     */
    public class UpdateTask extends AsyncTask<URL, Integer, Long> {
        Sync mData;
        // 0 = the vehicle itself, 1 = service, 2 = fuel, 3 = expense, anything else = odometer
        int mType;

        /**
         * The sync database is reloaded when the task is created, so the write in doInBackground
         * uses the current database.
         */
        public UpdateTask(Sync data, int type) {
            mData = data;
            mType = type;
            mSyncDb.reload(getDatabase());
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onCancelled() {
            // Dismisses the dialog, so a cancelled task does not leave it showing.
            dismissProgressDialog();
        }

        @Override
        protected Long doInBackground(URL... urls) {
            // Stores the fetched data. With type 0, the getDetail call in onPostExecute then reads
            // the vehicle from this write.
            mSyncDb.update(mData);
            return 0L;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            dismissProgressDialog();
            // Any type other than 0, 1, 2 or 3 opens the odometer log.
            if (mType == 0) {
                // Completes what onCreate skipped when the vehicle was not stored locally: rereads
                // it, sets the title and fills the content.
                mVehicle = mVehicleDb.getDetail(mVehicleId);
                setupSubActivity(mVehicle.name);
                updateContentView();
            } else if (mType == 1) {
                startServiceActivity();
            } else if (mType == 2) {
                startFuelActivity();
            } else if (mType == 3) {
                startExpenseActivity();
            } else {
                startOdometerActivity();
            }
        }
    }
}
