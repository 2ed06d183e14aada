/*
 * Lets the user register a new vehicle or edit a stored one, then sends it to the server. onCreate
 * fills the form from defaults or from the stored vehicle. It also wires cascading spinners (type
 * to make to model, and fuel type to fuel) whose option lists come from MasterDb and are kept in
 * fields, and it sets up date pickers, photo picking and switches. submitData checks the form,
 * builds a Vehicle, and either saves it directly or uploads the chosen photo first; both paths end
 * in add or edit, and an OK result is written through UpdateTask before startMainActivity closes
 * the screen. The code reads spinner selection positions as one higher than list indexes, with 0
 * meaning nothing chosen.
 */
package com.cymetec.android.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.cymetec.android.R;
import com.cymetec.android.database.MasterDb;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.http.impl.callback.PhotoUploadResponseHandler;
import com.cymetec.android.http.impl.callback.SyncResponseHandler;
import com.cymetec.android.http.impl.client.PhotoConnection;
import com.cymetec.android.http.impl.client.VehicleConnection;
import com.cymetec.android.model.Fuel;
import com.cymetec.android.model.FuelType;
import com.cymetec.android.model.Sync;
import com.cymetec.android.model.TranyType;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.model.VehicleMake;
import com.cymetec.android.model.VehicleModel;
import com.cymetec.android.model.VehicleType;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.ImageUtil;
import com.cymetec.android.util.NumberTextWatcher;
import com.cymetec.android.util.NumberUtil;
import com.cymetec.android.util.PermissionUtil;
import com.cymetec.android.util.PhotoChooser;
import com.cymetec.android.util.StringUtil;
import com.cymetec.android.util.Util;
import com.rey.material.widget.CheckBox;
import com.soundcloud.android.crop.Crop;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Form screen for one vehicle. The launch, edit and skip extras decide the title, the menu,
 * whether saving calls add or edit, and what happens after a successful save.
 */
public class AddVehicleActivity extends BaseActivity {

    /**
     * Make options depend on the selected type, model options on the make, and fuel options on the
     * fuel type; transmission and fuel type options are fixed when the screen is created.
     */
    private MaterialSpinner mVehicleTypeSp, mVehicleMakeSp, mVehicleModelSp, mTranySp, mFuelTypeSp, mFuelSp;
    private SwitchCompat mPrivacySw, mReminderSw, mUsedSw;
    private CheckBox mVehicleInfoCb, mServiceLogCb, mFuelLogCb, mExpenseLogCb, mOdometerCb;
    private EditText mNameEt, mYearEt, mColorEt, mVinEt, mEngineNumberEt, mOwnerEt, mLicensePlateEt, mLicenseExpiredEt, mLicenseReminderEt;
    private EditText mDateBoughtEt, mPriceBoughtEt, mOdometerEt;
    private ImageView mPhotoIv;

    private VehicleConnection mVehicleConnection;
    private MasterDb mMasterDb;

    /**
     * Option lists backing the spinners, in the same order as the adapter strings. submitData
     * reads them with the selected position minus one, so each list must be the one last loaded
     * into its spinner's adapter.
     */
    private ArrayList<VehicleType> mVehicleTypeList;
    private ArrayList<VehicleMake> mVehicleMakeList;
    private ArrayList<VehicleModel> mVehicleModelList;
    private ArrayList<TranyType> mTranyList;
    private ArrayList<FuelType> mFuelTypeList;
    private ArrayList<Fuel> mFuelList;

    /**
     * File target for a photo capture. It is created just before the chooser is shown, kept across
     * recreation through onSaveInstanceState and onCreate, and read by the 8000 branch of
     * onActivityResult.
     */
    private Uri mImageCaptureUri = null;
    /**
     * mFilePath is the cropped photo written by updatePhotoView and stays empty until a photo is
     * chosen; when it is empty, submitData skips the upload. The two dates are held as year, month
     * and day joined by '-', which is the form that is sent, while the edit texts show day, month
     * name and year.
     */
    private String mFilePath = "", mDateBought = "",  mLicenseExpired = "";
    private Vehicle mVehicle;
    /**
     * The first three are one-based spinner positions for the stored make, model and fuel; they
     * are computed in edit mode and applied by the delayed selections in the spinner listeners.
     * mImageOrientation is read from the picked image before cropping and passed to
     * ImageUtil.loadBitmap.
     */
    private int mVehicleMakeIdx = 0, mVehicleModelIdx = 0, mFuelIdx = 0, mImageOrientation = 0;

    /**
     * mChangePhoto stays true while the backdrop shows a default picture, so a vehicle type change
     * can swap in the car or motorcycle default. It turns false once a stored or picked photo is
     * shown.
     */
    private boolean mChangePhoto = true, mSkip = false, mLaunch = false, mEditMode = false;
    /**
     * Each flag is cleared after its first delayed selection in edit mode, so later user changes
     * to the parent spinner do not restore the stored make, model or fuel again.
     */
    private boolean mVehicleMakeInit = true, mVehicleModelInit = true, mFuelInit = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vehicle);

        setupHomeActivity();
        enableDatabase();

        // Extras come from validateIntentExtra, which is given the saved state. Each flag below is
        // false when the bundle is null or lacks that key.
        Bundle extras = validateIntentExtra(savedInstanceState);
        if(savedInstanceState != null) {
            mImageCaptureUri = savedInstanceState.getParcelable("image_capture_uri");
        }
        mLaunch   = (extras != null && extras.getBoolean(Util.getIntentName("launch")));
        mEditMode = (extras != null && extras.getBoolean(Util.getIntentName("edit")));
        mSkip     = (extras != null && extras.getBoolean(Util.getIntentName("skip")));

        // One connection is shared by add and edit, and onPause cancels its requests.
        mVehicleConnection = new VehicleConnection(getClientToken(), getUserToken());
        mMasterDb = new MasterDb(getDatabase());
        // Type, transmission and fuel type lists are loaded once here; make, model and fuel lists
        // are loaded later for each parent choice.
        mVehicleTypeList = mMasterDb.getVehicleTypeList();
        mTranyList = mMasterDb.getTranyTypelList();
        mFuelTypeList = mMasterDb.getFuelTypelList();

        // Set title
        String actionBarTitle = mEditMode ? getString(R.string.text_edit_vehicle) : getString(R.string.text_register_vehicle);
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitle(actionBarTitle);

        // Set Views
        mPhotoIv = (ImageView) findViewById(R.id.backdrop);
        mVehicleTypeSp = (MaterialSpinner) findViewById(R.id.sp_vehicle_type);
        mVehicleMakeSp = (MaterialSpinner) findViewById(R.id.sp_vehicle_make);
        mVehicleModelSp = (MaterialSpinner) findViewById(R.id.sp_vehicle_model);
        mTranySp = (MaterialSpinner) findViewById(R.id.sp_trany_type);
        mFuelTypeSp = (MaterialSpinner) findViewById(R.id.sp_fuel_type);
        mFuelSp = (MaterialSpinner) findViewById(R.id.sp_fuel);
        mNameEt = (EditText) findViewById(R.id.et_name);
        mYearEt = (EditText) findViewById(R.id.et_year);
        mColorEt = (EditText) findViewById(R.id.et_color);
        mVinEt = (EditText) findViewById(R.id.et_vin);
        mEngineNumberEt = (EditText) findViewById(R.id.et_engine_number);
        mOwnerEt = (EditText) findViewById(R.id.et_owner);
        mLicensePlateEt = (EditText) findViewById(R.id.et_registration);
        mLicenseExpiredEt = (EditText) findViewById(R.id.et_license_expire);
        mLicenseReminderEt = (EditText) findViewById(R.id.et_reminder_day);
        mLicenseExpiredEt = (EditText) findViewById(R.id.et_license_expire);
        mDateBoughtEt = (EditText) findViewById(R.id.et_date_bought);
        mPriceBoughtEt = (EditText) findViewById(R.id.et_price_bought);
        mOdometerEt = (EditText) findViewById(R.id.et_odometer_bought);
        mPrivacySw = (SwitchCompat) findViewById(R.id.sv_privacy);
        mReminderSw = (SwitchCompat) findViewById(R.id.sv_reminder_license);
        mUsedSw = (SwitchCompat) findViewById(R.id.sv_used);
        mVehicleInfoCb = (CheckBox) findViewById(R.id.cb_vh_info);
        mServiceLogCb = (CheckBox) findViewById(R.id.cb_service_log);
        mFuelLogCb = (CheckBox) findViewById(R.id.cb_fuel_log);
        mExpenseLogCb = (CheckBox) findViewById(R.id.cb_expense_log);
        mOdometerCb = (CheckBox) findViewById(R.id.cb_odometer_log);
        final View privacyLayout = findViewById(R.id.layout_privacy);
        View licenseExpireLayout = findViewById(R.id.view_date);
        View dateBoughtLayout = findViewById(R.id.view_date_bought);

        // One-based selections for the type, transmission and fuel type spinners. The value 0
        // leaves nothing chosen for a new vehicle, and in edit mode the lookups give -1 if a
        // stored id is not in the list.
        int vehicleTypeIdx = 0, tranyTypeIdx = 0, fuelTypeIdx = 0;

        // Set default value
        int privacyInfo = 0;
        int privacyService = 0;
        int privacy = 0;
        int privacyFuel = 1;
        int privacyExpense = 1;
        int privacyOdometer = 1;
        int isUsed = 0;
        int licenseReminderDay = 0;
        int licenseReminder = 0;

        String name = "";
        // For a new vehicle the owner field defaults to the current user's name; in edit mode the
        // stored owner replaces it.
        String owner = getCurrentUser().name;
        String year = "";
        String color = "";
        String vin = "";
        String engineNumber = "";
        String licensePlate = "";
        String strLicenseExpired = "";
        String strDateBought = "";
        String priceBought = "";
        String odometerBought = "";

        // Edit mode loads the stored vehicle by the id extra and copies its values into the locals
        // that fill the form below.
        if (mEditMode && extras != null) {
            String id = extras.getString(Util.getIntentName("id"));
            mVehicle = new VehicleDb(getDatabase()).getDetail(id);

            // A non-empty stored photo is shown with a placeholder chosen by vehicle type.
            // mChangePhoto is then cleared so the type listener keeps this photo.
            if (!mVehicle.profilePhoto.equals("")) {
                Glide.with(getActivity())
                        .load(mVehicle.profilePhoto)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .placeholder(getVehiclePlaceholder(mVehicle.type.id))
                        .error(getVehiclePlaceholder(mVehicle.type.id))
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(mPhotoIv);
                mChangePhoto = false;
            }

            owner = mVehicle.owner;
            name = mVehicle.name;
            year = mVehicle.year;
            color = mVehicle.color;
            vin = mVehicle.vin;
            engineNumber = mVehicle.engineNumber;
            licensePlate = mVehicle.licensePlate;
            licenseReminder = mVehicle.licenseReminder;
            licenseReminderDay = mVehicle.licenseReminderDay;
            isUsed = mVehicle.isUsed;
            mLicenseExpired = mVehicle.licenseExpired;
            mDateBought = mVehicle.dateBought;

            privacy = mVehicle.privacy;
            privacyInfo = mVehicle.privacyInfo;
            privacyService = mVehicle.privacyService;
            privacyFuel = mVehicle.privacyFuel;
            privacyExpense = mVehicle.privacyExpense;
            privacyOdometer = mVehicle.privacyOdometer;

            // A stored date is split on '-' into year, month and day and shown as day, month name,
            // year. For example, a month part "03" is parsed to 3 and passed to DateUtil.getMonth.
            if (!mLicenseExpired.equals("")) {
                String parts[] = mLicenseExpired.split("-");
                String monthName = DateUtil.getMonth(Integer.parseInt(parts[1]));
                strLicenseExpired = parts[2]+" "+monthName+" "+parts[0];
            }

            if (!mDateBought.equals("")) {
                String parts[] = mDateBought.split("-");
                String monthName = DateUtil.getMonth(Integer.parseInt(parts[1]));
                strDateBought = parts[2]+" "+monthName+" "+parts[0];
            }

            // Values are shown with grouping, so a price of 1500000 becomes "1,500,000", with the
            // separator set by the default locale. A zero price or odometer leaves its field
            // blank.
            DecimalFormat formatter = new DecimalFormat("#,###");
            if (mVehicle.priceBought != 0) {
                priceBought = formatter.format(mVehicle.priceBought);
            }
            if (mVehicle.odometerBought != 0) {
                odometerBought = formatter.format(mVehicle.odometerBought);
            }

            // Set vehicle data
            vehicleTypeIdx = getVehicleTypeIdx(mVehicle.type.id);
            tranyTypeIdx = getTranyTypeIdx(mVehicle.tranyType.id);
            fuelTypeIdx = getFuelTypeIdx(mVehicle.fuelType.id);

            // These make and model lists are loaded now only so the stored ids can be turned into
            // one-based positions. The spinner listeners reload the same lists once the type and
            // make are selected, and then apply the positions.
            getVehicleMakeList(mVehicle.type.id);
            mVehicleMakeIdx = getVehicleMakeIdx(mVehicle.make.id);

            getVehicleModelList(mVehicle.make.id);
            mVehicleModelIdx = getVehicleModelIdx(mVehicle.model.id);

            getFuelList(mVehicle.fuelType.id);
            mFuelIdx = getFuelIdx(mVehicle.fuel.id);

            // A privacy value of 1 hides the per-log checkboxes; the privacy switch listener keeps
            // the same rule.
            if (privacy == 1) {
                privacyLayout.setVisibility(View.GONE);
            } else {
                privacyLayout.setVisibility(View.VISIBLE);
            }
        }

        // Set Views value
        mNameEt.setText(name);
        mOwnerEt.setText(owner);
        mYearEt.setText(year);
        mColorEt.setText(color);
        mEngineNumberEt.setText(engineNumber);
        mVinEt.setText(vin);
        mLicensePlateEt.setText(licensePlate);
        mLicenseExpiredEt.setText(strLicenseExpired);
        // For a new vehicle the reminder day shows 0.
        mLicenseReminderEt.setText(String.valueOf(licenseReminderDay));
        mPriceBoughtEt.setText(priceBought);
        mDateBoughtEt.setText(strDateBought);
        mOdometerEt.setText(odometerBought);
        mLicenseReminderEt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        mYearEt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        mPriceBoughtEt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        mOdometerEt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // The used switch is on when isUsed is 0, and submitData maps it back the same way.
        mUsedSw.setChecked(isUsed == 0);
        // Each checkbox is checked when its privacy value is 0. A new vehicle therefore starts
        // with vehicle info and service log checked and the fuel, expense and odometer logs
        // unchecked; submitData writes 0 for checked and 1 for unchecked.
        mVehicleInfoCb.setChecked(privacyInfo == 0);
        mServiceLogCb.setChecked(privacyService == 0);
        mFuelLogCb.setChecked(privacyFuel == 0);
        mExpenseLogCb.setChecked(privacyExpense == 0);
        mOdometerCb.setChecked(privacyOdometer == 0);

        ArrayAdapter<String> vehicleTypeAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item, getVehicleTypeList());
        vehicleTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mVehicleTypeSp.setAdapter(vehicleTypeAdapter);
        mVehicleTypeSp.setPaddingSafe(0, 0, 0, 0);
        mVehicleTypeSp.setSelection(vehicleTypeIdx);
        // Here the position is used directly as an index into mVehicleTypeList, and -1 means no
        // type. Position 0 is the first type (car default picture, transmission shown) and
        // position 1 is the second (motorcycle default, transmission hidden).
        mVehicleTypeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // With no type chosen, both dependent spinners are emptied and the transmission
                // spinner is shown again.
                if (position == -1) {
                    resetVehicleMakeSp();
                    resetVehicleModelSp();
                    mTranySp.setVisibility(View.VISIBLE);
                    return;
                }

                if (position == 0) {
                    mTranySp.setVisibility(View.VISIBLE);
                    resetVehicleModelSp();
                    // A default picture replaces the backdrop only while no real photo is shown.
                    if (mChangePhoto) {
                        Glide.with(getActivity())
                                .load(R.drawable.default_car)
                                .placeholder(R.drawable.default_car)
                                .error(R.drawable.default_car)
                                .into(mPhotoIv);
                    }
                } else if (position == 1) {
                    mTranySp.setVisibility(View.GONE);
                    resetVehicleModelSp();
                    if (mChangePhoto) {
                        Glide.with(getActivity())
                                .load(R.drawable.default_motorcycle)
                                .placeholder(R.drawable.default_motorcycle)
                                .error(R.drawable.default_motorcycle)
                                .into(mPhotoIv);
                    }
                }

                // Replaces mVehicleMakeList with the makes for the chosen type and rebuilds the
                // make spinner from it.
                ArrayAdapter<String> vehicleMakeAdapter = new ArrayAdapter<String>(getActivity(),
                        R.layout.simple_spinner_dropdown_item,
                        getVehicleMakeList(mVehicleTypeList.get(position).id));
                vehicleMakeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mVehicleMakeSp.setAdapter(vehicleMakeAdapter);

                // In edit mode the stored make is restored only once, 250 ms after the new adapter
                // is set, using the position computed in onCreate.
                if (mVehicleMakeInit && mEditMode) {
                    (new Handler()).postDelayed(() -> {
                        mVehicleMakeSp.setSelection(mVehicleMakeIdx);
                        mVehicleMakeInit = false;
                    }, 250);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        mVehicleMakeSp.setPaddingSafe(0,0,0,0);
        // Same cascade one level down: choosing a make reloads mVehicleModelList and the model
        // spinner, and -1 empties the model spinner.
        mVehicleMakeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == -1) {
                    resetVehicleModelSp();
                    return;
                }

                ArrayAdapter<String> vehicleModelAdapter = new ArrayAdapter<String>(getActivity(),
                        R.layout.simple_spinner_dropdown_item,
                        getVehicleModelList(mVehicleMakeList.get(position).id));
                vehicleModelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mVehicleModelSp.setAdapter(vehicleModelAdapter);

                // Restores the stored model once in edit mode, in the same way as the make above.
                if (mVehicleModelInit && mEditMode) {
                    (new Handler()).postDelayed(() -> {
                        mVehicleModelSp.setSelection(mVehicleModelIdx);
                        mVehicleModelInit = false;
                    }, 250);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        mVehicleModelSp.setPaddingSafe(0,0,0,0);

        ArrayAdapter<String> tranyAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item, getTranyTypeList());
        tranyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTranySp.setAdapter(tranyAdapter);
        mTranySp.setPaddingSafe(0,0,0,0);
        mTranySp.setSelection(tranyTypeIdx);

        ArrayAdapter<String> fuelTypeAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item, getFuelTypeList());
        fuelTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mFuelTypeSp.setAdapter(fuelTypeAdapter);
        mFuelTypeSp.setPaddingSafe(0,0,0,0);
        // Choosing a fuel type reloads mFuelList and the fuel spinner; -1 sets mFuelIdx to -1 and
        // empties the fuel spinner.
        mFuelTypeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == -1) {
                    mFuelIdx = -1;
                    resetFuelSp();
                    return;
                }

                ArrayAdapter<String> fuelAdapter = new ArrayAdapter<String>(getActivity(),
                        R.layout.simple_spinner_dropdown_item,
                        getFuelList(mFuelTypeList.get(position).id));
                fuelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mFuelSp.setAdapter(fuelAdapter);

                // Restores the stored fuel once in edit mode, 250 ms after the fuel adapter is
                // set.
                if (mFuelInit && mEditMode) {
                    (new Handler()).postDelayed(() -> {
                        mFuelSp.setSelection(mFuelIdx);
                        mFuelInit = false;
                    }, 250);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        mFuelTypeSp.setSelection(fuelTypeIdx);
        mFuelSp.setPaddingSafe(0,0,0,0);

        // Prepare for date picker
        final Calendar calendar = Calendar.getInstance();
        // Both pickers open on today's date. The two date fields use TYPE_NULL, so the user cannot
        // type into them and dates come only from the pickers.
        mLicenseExpiredEt.setInputType(InputType.TYPE_NULL);
        mDateBoughtEt.setInputType(InputType.TYPE_NULL);
        final DatePickerDialog licenseExpiredDialog = DatePickerDialog.newInstance(
                (DatepickerView, selectedYear, monthOfYear, dayOfMonth) -> {
                    // The picker's month is zero-based, so 1 is added. Choosing the third month
                    // gives 3, which is shown by name and stored as StringUtil.pad(3) in the
                    // year-month-day value.
                    monthOfYear = monthOfYear + 1;
                    String monthName = DateUtil.getMonth(monthOfYear);
                    String strDate = StringUtil.pad(dayOfMonth)+" "+monthName+" "+selectedYear;
                    mLicenseExpired = selectedYear+"-"+StringUtil.pad(monthOfYear)+"-"+StringUtil.pad(dayOfMonth);
                    mLicenseExpiredEt.setText(strDate);
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        // Same conversion as the license picker, but it writes mDateBought and the date bought
        // field.
        final DatePickerDialog dateBoughtDialog = DatePickerDialog.newInstance(
                (DatepickerView, selectedYear, monthOfYear, dayOfMonth) -> {
                    monthOfYear = monthOfYear + 1;
                    String monthName = DateUtil.getMonth(monthOfYear);
                    String strDate = StringUtil.pad(dayOfMonth)+" "+monthName+" "+selectedYear;
                    mDateBought = selectedYear+"-"+StringUtil.pad(monthOfYear)+"-"+StringUtil.pad(dayOfMonth);
                    mDateBoughtEt.setText(strDate);
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        // Taps on the surrounding layouts open the pickers, since the fields themselves take no
        // input.
        licenseExpireLayout.setOnClickListener(v -> licenseExpiredDialog.show(getFragmentManager(), "date"));
        dateBoughtLayout.setOnClickListener(v -> dateBoughtDialog.show(getFragmentManager(), "date"));

        FloatingActionButton fabPhoto = (FloatingActionButton) findViewById(R.id.fab_photo);
        // Without storage permission, the permission is requested and the chooser opens later from
        // onRequestPermissionsResult. With permission, a fresh capture URI is made and handed to
        // PhotoChooser.
        fabPhoto.setOnClickListener(v -> {
            if (!PermissionUtil.hasPermissionsGranted(getActivity(), PermissionUtil.STORAGE_PERMISSIONS)) {
                PermissionUtil.requestPermission(getActivity(), PermissionUtil.STORAGE_PERMISSIONS, PermissionUtil.RC_READ_STORAGE);
                return;
            }

            mImageCaptureUri = ImageUtil.createPhotoUri();
            PhotoChooser.show(getActivity(), mImageCaptureUri);
        });

        // The reminder day field starts disabled; the switch listener enables it with number input
        // only while the switch is on.
        mLicenseReminderEt.setInputType(InputType.TYPE_NULL);
        mLicenseReminderEt.setEnabled(false);
        mReminderSw.setChecked(licenseReminder == 1);
        mReminderSw.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                mLicenseReminderEt.setInputType(InputType.TYPE_CLASS_NUMBER);
                mLicenseReminderEt.setEnabled(true);
            } else {
                mLicenseReminderEt.setInputType(InputType.TYPE_NULL);
                mLicenseReminderEt.setEnabled(false);
            }
        });

        // When the privacy switch is on, the per-log checkboxes are hidden, matching the edit-mode
        // setup above.
        mPrivacySw.setChecked(privacy == 1);
        mPrivacySw.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b)
                privacyLayout.setVisibility(View.GONE);
            else
                privacyLayout.setVisibility(View.VISIBLE);
        });

        // Price and odometer text is watched by NumberTextWatcher, and submitData turns it back
        // into numbers with NumberUtil.integerOf.
        mPriceBoughtEt.addTextChangedListener(new NumberTextWatcher(mPriceBoughtEt));
        mOdometerEt.addTextChangedListener(new NumberTextWatcher(mOdometerEt));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Edit mode gets the gallery menu. A new vehicle gets the done menu, plus skip when the
        // skip extra was set.
        if (mEditMode) {
            getMenuInflater().inflate(R.menu.menu_gallery_none, menu);
        } else {
            if (mSkip) {
                getMenuInflater().inflate(R.menu.menu_done_skip, menu);
            } else {
                getMenuInflater().inflate(R.menu.menu_done, menu);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each known action is dispatched, and the base class still handles the item afterwards.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_done:
                submitData();
                break;
            case R.id.action_skip:
                skip();
                break;
            case R.id.action_gallery:
                openGalleryActivity();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The launch flag decides in startMainActivity whether MainActivity is started after
        // saving.
        outState.putBoolean(Util.getIntentName("launch"), mLaunch);
        // Keeps the pending capture URI so a camera result can still be read after recreation.
        outState.putParcelable("image_capture_uri", mImageCaptureUri);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads master data with the current database handle each time the screen resumes.
        mMasterDb.reload(getDatabase());

        // This only warns; submitData checks the network again before sending.
        if (!isNetworkOn(this))
            showSnackBar(mNameEt, getString(R.string.text_network_problem));
    }

    @Override
    public void onPause() {
        // Cancels requests on the shared vehicle connection. Photo uploads use their own
        // PhotoConnection, which this call does not cover.
        mVehicleConnection.cancelAllRequest(true);
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both image sources go through the same 4:3 crop. The 8001 branch reads the Uri returned
        // in the result intent, and the 8000 branch reads the file at mImageCaptureUri.
        // Orientation is read first so updatePhotoView can apply it.
        if (requestCode == 8001 && resultCode == RESULT_OK) {
            mImageOrientation = ImageUtil.getOrientation(this, data.getData());
            ImageUtil.requestCropImage(getActivity(), data.getData(), 4, 3);
        } else if (requestCode == 8000 && resultCode == RESULT_OK) {
            mImageOrientation = ImageUtil.getOrientationCamera(mImageCaptureUri.getPath());
            ImageUtil.requestCropImage(getActivity(), mImageCaptureUri, 4, 3);
        } else if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK) {
            // The crop output path is passed to updatePhotoView, which writes the photo file that
            // is uploaded.
            updatePhotoView(Crop.getOutput(data).getPath());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        debug("onRequestPermissionsResult");

        // Only the first grant result is checked. If it is granted, the chooser the user asked for
        // is opened with a new capture URI.
        if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mImageCaptureUri = ImageUtil.createPhotoUri();
            PhotoChooser.show(getActivity(), mImageCaptureUri);
        } else {
            showToast(getString(R.string.text_req_permission_denied));
        }
    }

    private void skip() {
        // disableRegisterVehicle is called, then MainActivity is started with
        // FLAG_ACTIVITY_CLEAR_TOP and this screen finishes.
        disableRegisterVehicle();

        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Reached only from the edit-mode menu, where mVehicle is set, so its id can go into the
     * extra.
     */
    private void openGalleryActivity() {
        Intent intent = new Intent(getActivity(), VehicleGalleryEditActivity.class);
        intent.putExtra(Util.getIntentName("vehicle.idx"), mVehicle.id);
        startActivity(intent);
    }

    private void submitData() {
        // These texts are read for the checks below. The dates that are sent come from
        // mLicenseExpired and mDateBought, not from these display strings.
        String name = mNameEt.getText().toString();
        String year = mYearEt.getText().toString();
        String vin = mVinEt.getText().toString();
        String engineNumber = mEngineNumberEt.getText().toString();
        String owner = mOwnerEt.getText().toString();
        String licensePlate = mLicensePlateEt.getText().toString();
        String licenseExpired = mLicenseExpiredEt.getText().toString();
        String reminderDay = mLicenseReminderEt.getText().toString();
        String dateBought = mDateBoughtEt.getText().toString();
        String priceBought = mPriceBoughtEt.getText().toString();

        hideKeyboard(mNameEt);
        // With no network, the save stops before any field is checked or marked.
        if (!isNetworkOn(getActivity())) {
            showSnackBar(mNameEt, getString(R.string.text_network_problem));
            return;
        }

        // Required fields are name, year, model, fuel type, owner, plate, date bought and price.
        // Transmission is required only when selected type position 1 is chosen (the first list
        // entry, which shows the transmission spinner). License expiry and reminder day are
        // required only while the reminder switch is on.
        if (name.equals("") || year.equals("") || mVehicleModelSp.getSelectedItemPosition() == 0 ||
                (mVehicleTypeSp.getSelectedItemPosition() == 1 && mTranySp.getSelectedItemPosition() == 0) ||
                mFuelTypeSp.getSelectedItemPosition() == 0 || owner.equals("") || licensePlate.equals("") ||
                (licenseExpired.equals("") && mReminderSw.isChecked()) ||
                (reminderDay.equals("") && mReminderSw.isChecked()) ||
                dateBought.equals("") || priceBought.equals("")) {

            // Each failing field gets its own error before the single snackbar, so the user sees
            // every gap at once.
            if (name.equals(""))
                ((TextInputLayout) findViewById(R.id.til_name)).setError(getString(R.string.text_no_empty));

            if (year.equals(""))
                ((TextInputLayout) findViewById(R.id.til_year)).setError(getString(R.string.text_no_empty));

            if (mVehicleModelSp.getSelectedItemPosition() == 0)
                mVehicleModelSp.setError("");

            if (mVehicleTypeSp.getSelectedItemPosition() == 1 && mTranySp.getSelectedItemPosition() == 0)
                mTranySp.setError("");

            if (mFuelTypeSp.getSelectedItemPosition() == 0)
                mFuelTypeSp.setError("");

            if (owner.equals(""))
                ((TextInputLayout) findViewById(R.id.til_owner)).setError(getString(R.string.text_no_empty));

            if (licensePlate.equals(""))
                ((TextInputLayout) findViewById(R.id.til_registration)).setError(getString(R.string.text_no_empty));

            if (licenseExpired.equals("") && mReminderSw.isChecked())
                ((TextInputLayout) findViewById(R.id.til_license_expire)).setError(getString(R.string.text_no_empty));

            if (reminderDay.equals("") && mReminderSw.isChecked())
                mLicenseReminderEt.setError(getString(R.string.text_no_empty));

            if (dateBought.equals(""))
                ((TextInputLayout) findViewById(R.id.til_date_bought)).setError(getString(R.string.text_no_empty));

            if (priceBought.equals(""))
                ((TextInputLayout) findViewById(R.id.til_price_bought)).setError(getString(R.string.text_no_empty));

            showSnackBar(mNameEt, getString(R.string.text_incomplete_form));

            return;
        }

        String odometerBought = mOdometerEt.getText().toString();
        // An empty reminder day becomes "0".
        reminderDay = reminderDay.equals("") ? "0" : reminderDay;
        // List index is the selected position minus one, so selected position 2 reads
        // mFuelList.get(1). When no fuel is chosen, an empty id is sent.
        String fuelId = (mFuelSp.getSelectedItemPosition() != 0) ? mFuelList.get(mFuelSp.getSelectedItemPosition()-1).id : "";
        // The transmission id is sent only if a transmission was picked.
        String tranId = (mTranySp.getSelectedItemPosition() != 0) ? mTranyList.get(mTranySp.getSelectedItemPosition()-1).id : "";
        Vehicle vehicle = new Vehicle();

        vehicle.name = name;
        // Model and fuel type passed the checks above, so their selected positions are at least 1
        // here.
        vehicle.modelId = mVehicleModelList.get(mVehicleModelSp.getSelectedItemPosition()-1).id;
        vehicle.tranyId = tranId;
        vehicle.year = year;
        vehicle.color = mColorEt.getText().toString();
        vehicle.vin = vin;
        vehicle.engineNumber = engineNumber;
        vehicle.fuelTypeId = mFuelTypeList.get(mFuelTypeSp.getSelectedItemPosition() - 1).id;
        vehicle.fuelId = fuelId;
        vehicle.owner = owner;
        vehicle.licensePlate = licensePlate;
        vehicle.licenseExpired = mLicenseExpired;
        vehicle.licenseReminder = mReminderSw.isChecked() ? 1 : 0;
        vehicle.licenseReminderDay = NumberUtil.integerOf(reminderDay);
        // The inverse of the form setup: the used switch on gives 0, and each checked privacy box
        // gives 0.
        vehicle.isUsed = (mUsedSw.isChecked()) ? 0 : 1;
        vehicle.priceBought = NumberUtil.integerOf(priceBought);
        vehicle.dateBought = mDateBought;
        vehicle.odometerBought = NumberUtil.integerOf(odometerBought);

        // privacy is 1 when the switch is on. The per-log values are written whether or not their
        // checkboxes are visible.
        vehicle.privacy = mPrivacySw.isChecked() ? 1 : 0;
        vehicle.privacyInfo = (mVehicleInfoCb.isChecked() ? 0 : 1);
        vehicle.privacyService = (mServiceLogCb.isChecked() ? 0 : 1);
        vehicle.privacyFuel = (mFuelLogCb.isChecked() ? 0 : 1);
        vehicle.privacyExpense = (mExpenseLogCb.isChecked() ? 0 : 1);
        vehicle.privacyOdometer = (mOdometerCb.isChecked()? 0 : 1);

        // For now profilePhoto holds the local file path; uploadPhoto replaces it with the path
        // the server returns, or with "" on failure.
        vehicle.profilePhoto = mFilePath;
        // A new vehicle keeps the id "vhc", and in edit mode the stored id replaces it.
        // uploadPhoto sends this id with the photo.
        vehicle.id = "vhc";
        // The dialog is dismissed in the add and edit callbacks or by UpdateTask.
        showProgressDialog();

        // Without a new photo, the vehicle goes straight to add or edit; with one, the upload runs
        // first and its callback continues to add or edit.
        if (mFilePath.equals("")) {
            if (mEditMode) {
                vehicle.id = mVehicle.id;
                edit(vehicle);
            } else {
                add(vehicle);
            }
        } else {
            if (mEditMode)
                vehicle.id = mVehicle.id;
            uploadPhoto(vehicle);
        }
    }

    private void updatePhotoView(String filePath) {
        // Loads the cropped image with the saved orientation, writes it to a new file whose path
        // becomes mFilePath, and shows that file. On any exception the stack trace is printed and
        // mChangePhoto is left as it was.
        try {
            Bitmap bmResult = ImageUtil.loadBitmap(filePath, mPhotoIv, mImageOrientation);

            mFilePath = ImageUtil.createImageFile().getPath();
            ImageUtil.saveBitmapToFile(mFilePath, bmResult);

            Glide.with(getActivity())
                    .load(mFilePath)
                    .placeholder(R.drawable.default_car)
                    .error(R.drawable.default_car)
                    .into(mPhotoIv);

            mChangePhoto = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns names in list order for the adapter, or an empty array when the list is null.
     */
    private String[] getVehicleTypeList() {
        String [] vehicleType = new String[0];
        if (mVehicleTypeList == null)
            return vehicleType;

        vehicleType = new String[mVehicleTypeList.size()];
        for (int i=0, size=vehicleType.length;i<size;i++) {
            vehicleType[i] = mVehicleTypeList.get(i).name;
        }

        return vehicleType;
    }

    /**
     * Returns the one-based position of the matching id, so a match at index 2 gives 3, which goes
     * straight to setSelection. Returns -1 when the list is null or no id matches.
     */
    private int getVehicleTypeIdx(String id) {
        if (mVehicleTypeList == null)
            return -1;

        int index = -1;
        for (int i=0, size=mVehicleTypeList.size();i<size;i++) {
            if (mVehicleTypeList.get(i).id.equals(id)) {
                index = i + 1;
                break;
            }
        }

        return index;
    }

    /**
     * Also replaces mVehicleMakeList, which changes what getVehicleMakeIdx and the make listener
     * see; names come back in list order.
     */
    private String[] getVehicleMakeList(String vehicleTypeId) {
        mVehicleMakeList = mMasterDb.getVehicleMakeList(vehicleTypeId);
        String [] vehicleMake = new String[0];
        if (mVehicleMakeList == null)
            return vehicleMake;

        vehicleMake = new String[mVehicleMakeList.size()];
        for (int i=0, size=vehicleMake.length;i<size;i++) {
            vehicleMake[i] = mVehicleMakeList.get(i).name;
        }

        return vehicleMake;
    }

    /**
     * One-based position in the current mVehicleMakeList, or -1 if absent. getVehicleMakeList must
     * first be called for the right type.
     */
    private int getVehicleMakeIdx(String id) {
        if (mVehicleMakeList == null)
            return -1;

        int index = -1;
        for (int i=0, size=mVehicleMakeList.size();i<size;i++) {
            if (mVehicleMakeList.get(i).id.equals(id)) {
                index = i + 1;
                break;
            }
        }

        return index;
    }

    /**
     * Replaces mVehicleModelList, which submitData indexes with the model spinner position.
     */
    private String[] getVehicleModelList(String vehicleMakeId) {
        mVehicleModelList = mMasterDb.getVehicleModelList(vehicleMakeId);
        String [] vehicleModel = new String[0];
        if (mVehicleModelList == null)
            return vehicleModel;

        vehicleModel = new String[mVehicleModelList.size()];
        for (int i=0, size=vehicleModel.length;i<size;i++) {
            vehicleModel[i] = mVehicleModelList.get(i).name;
        }

        return vehicleModel;
    }

    /**
     * One-based position in the most recently loaded model list, or -1 when absent.
     */
    private int getVehicleModelIdx(String id) {
        if (mVehicleModelList == null)
            return -1;

        int index = -1;
        for (int i=0, size=mVehicleModelList.size();i<size;i++) {
            if (mVehicleModelList.get(i).id.equals(id)) {
                index = i + 1;
                break;
            }
        }

        return index;
    }

    /**
     * Names for the fixed transmission spinner, or an empty array when the list is null.
     */
    private String[] getTranyTypeList() {
        String [] tranyType = new String[0];
        if (mTranyList == null)
            return tranyType;

        tranyType = new String[mTranyList.size()];
        for (int i=0, size=tranyType.length;i<size;i++) {
            tranyType[i] = mTranyList.get(i).name;
        }

        return tranyType;
    }

    /**
     * One-based position for setSelection, or -1 when the list is null or no id matches.
     */
    private int getTranyTypeIdx(String id) {
        if (mTranyList == null)
            return -1;

        int index = -1;
        for (int i=0, size=mTranyList.size();i<size;i++) {
            if (mTranyList.get(i).id.equals(id)) {
                index = i + 1;
                break;
            }
        }

        return index;
    }

    /**
     * Names for the fixed fuel type spinner, or an empty array when the list is null.
     */
    private String[] getFuelTypeList() {
        String [] fuelType = new String[0];
        if (mFuelTypeList == null)
            return fuelType;

        fuelType = new String[mFuelTypeList.size()];
        for (int i=0, size=fuelType.length;i<size;i++) {
            fuelType[i] = mFuelTypeList.get(i).name;
        }

        return fuelType;
    }

    /**
     * One-based position for setSelection, or -1 when not found.
     */
    private int getFuelTypeIdx(String id) {
        if (mFuelTypeList == null)
            return -1;

        int index = -1;
        for (int i=0, size=mFuelTypeList.size();i<size;i++) {
            if (mFuelTypeList.get(i).id.equals(id)) {
                index = i + 1;
                break;
            }
        }

        return index;
    }

    /**
     * Replaces mFuelList, which submitData indexes with the fuel spinner position.
     */
    private String[] getFuelList(String fuelTypeId) {
        mFuelList = mMasterDb.getFuelList(fuelTypeId);
        String [] fuel = new String[0];
        if (mFuelList == null)
            return fuel;

        fuel = new String[mFuelList.size()];
        for (int i=0, size=fuel.length;i<size;i++) {
            fuel[i] = mFuelList.get(i).name;
        }

        return fuel;
    }

    /**
     * One-based position in the current mFuelList, or -1 when absent.
     */
    private int getFuelIdx(String id) {
        if (mFuelList == null)
            return -1;

        int index = -1;
        for (int i=0, size=mFuelList.size();i<size;i++) {
            if (mFuelList.get(i).id.equals(id)) {
                index = i + 1;
                break;
            }
        }

        return index;
    }

    /**
     * An empty adapter leaves the make spinner with no options; it is used when no type is chosen.
     */
    private void resetVehicleMakeSp() {
        ArrayAdapter<String> vehicleMakeAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.simple_spinner_dropdown_item, new String[0]);
        mVehicleMakeSp.setAdapter(vehicleMakeAdapter);
    }

    /**
     * Empties the model options when the type or make is cleared or the type changes.
     */
    private void resetVehicleModelSp() {
        ArrayAdapter<String> vehicleModelAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.simple_spinner_dropdown_item, new String[0]);
        mVehicleModelSp.setAdapter(vehicleModelAdapter);
    }

    /**
     * Empties the fuel options when the fuel type is cleared.
     */
    private void resetFuelSp() {
        ArrayAdapter<String> fuelAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.simple_spinner_dropdown_item, new String[0]);
        mFuelSp.setAdapter(fuelAdapter);
    }

    /**
     * Sends a new vehicle. An OK result is written locally by UpdateTask, which then closes the
     * screen; a zero result closes it without writing; an error keeps the form open and shows the
     * message.
     */
    private void add(final Vehicle vehicle) {
        mVehicleConnection.add(vehicle, new SyncResponseHandler() {
            @Override
            public void onOkResult(Sync sync, String message) {
                new UpdateTask(sync, message).execute();
            }

            @Override
            public void onZeroResult(String message) {
                dismissProgressDialog();
                startMainActivity();
            }

            @Override
            public void onError(int code, String message) {
                dismissProgressDialog();
                showToast(message);
            }
        });
    }

    /**
     * Same result handling as add, but for a stored vehicle.
     */
    private void edit(Vehicle vehicle) {
        mVehicleConnection.edit(vehicle, new SyncResponseHandler() {
            @Override
            public void onOkResult(Sync sync, String message) {
                new UpdateTask(sync, message).execute();
            }

            @Override
            public void onZeroResult(String message) {
                dismissProgressDialog();
                startMainActivity();
            }

            @Override
            public void onError(int code, String message) {
                dismissProgressDialog();
                showToast(message);
            }
        });
    }

    /**
     * Uploads mFilePath under the vehicle's id and label, then continues to add or edit in either
     * case. Success sets profilePhoto to the returned path and failure clears it, so a failed
     * upload still saves the other fields.
     */
    private void uploadPhoto(final Vehicle vehicle) {
        PhotoConnection connection = new PhotoConnection(getClientToken(), getUserToken());
        connection.upload(vehicle.id, getString(R.string.text_vehicle2), mFilePath, new PhotoUploadResponseHandler() {
            @Override
            public void onOkResult(String filePath, String message) {
                vehicle.profilePhoto = filePath;
                if (!mEditMode)
                    add(vehicle);
                else
                    edit(vehicle);
            }

            @Override
            public void onError(int code, String message) {
                vehicle.profilePhoto = "";
                if (!mEditMode)
                    add(vehicle);
                else
                    edit(vehicle);
            }
        });
    }

    /**
     * After adding a vehicle in a launch flow, MainActivity is started; otherwise RESULT_OK goes
     * back to the caller. The screen finishes in both cases.
     */
    private void startMainActivity() {
        if (mLaunch && !mEditMode)
            startActivity(new Intent(getActivity(), MainActivity.class));
        else
            setResult(RESULT_OK);
        finish();
    }

    /**
     * Writes the Sync from an OK response through SyncDb off the main thread, then on the main
     * thread dismisses the dialog, shows the server message and closes through startMainActivity.
     */
    private class UpdateTask extends AsyncTask<URL, Integer, Long> {

        SyncDb syncDb;
        Sync sync;
        String msg;

        private UpdateTask(Sync sync, String message) {
            this.sync = sync;
            this.msg = message;
            // The SyncDb is built on the calling thread from the current database, before the
            // background work starts.
            this.syncDb = new SyncDb(getDatabase());
        }

        protected void onPreExecute() {}

        protected Long doInBackground(URL... urls) {
            // URLs passed to execute are ignored; the result is always 0, and onPostExecute does
            // not use it.
            syncDb.update(this.sync);
            return (long) 0;
        }

        protected void onProgressUpdate(Integer... progress) {}

        protected void onPostExecute(Long result) {
            dismissProgressDialog();
            showToast(this.msg);
            startMainActivity();
        }

        protected void onCancelled() {}

    }
}
