/*
 * Lets the user record a service log for the selected vehicle: locations and service types are
 * loaded from MasterDb into two spinners, date and time come from picker dialogs, and service
 * items and an optional invoice photo are gathered through child activities whose results all come
 * back to onActivityResult. mServiceItemList and the item rows in mItemView are kept
 * index-aligned, and a non-empty mFilePath marks that a cropped invoice image exists. On submit
 * the form is validated and the photo, if any, is uploaded first. The log and its items are then
 * sent through ServiceLogConnection, and on success the returned Sync record is written to SyncDb
 * in the background before the activity finishes with the vehicle index as its result.
 */
package com.cymetec.android.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.bumptech.glide.Glide;
import com.cymetec.android.R;
import com.cymetec.android.database.MasterDb;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.http.impl.callback.PhotoUploadResponseHandler;
import com.cymetec.android.http.impl.callback.SyncResponseHandler;
import com.cymetec.android.http.impl.client.PhotoConnection;
import com.cymetec.android.http.impl.client.ServiceLogConnection;
import com.cymetec.android.model.Location;
import com.cymetec.android.model.ServiceItem;
import com.cymetec.android.model.ServiceLog;
import com.cymetec.android.model.ServiceType;
import com.cymetec.android.model.Sync;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.ui.dialog.CustomAlert;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.ImageUtil;
import com.cymetec.android.util.NumberTextWatcher;
import com.cymetec.android.util.NumberUtil;
import com.cymetec.android.util.PermissionUtil;
import com.cymetec.android.util.PhotoChooser;
import com.cymetec.android.util.StringUtil;
import com.cymetec.android.util.Util;
import com.soundcloud.android.crop.Crop;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

public class ServiceLogAddActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes for the child screens, told apart in onActivityResult; gallery (8001), camera
     * (8000) and crop results arrive there as well.
     */
    public static final int RC_ADD_ST = 1000;
    public static final int RC_ADD_LOC = 1001;
    public static final int RC_ADD_ITEM = 1002;
    public static final int RC_EDIT_ITEM = 1003;

    private Vehicle mVehicle;
    private MasterDb mMasterDb;
    /**
     * Entry i of this list sits at spinner position i+2, and submitData maps a position back by
     * subtracting 2; the same offset holds for mTypeList.
     */
    private ArrayList<Location> mLocationList;
    private ArrayList<ServiceType> mTypeList;
    /**
     * Stays null until the first item is added; entry i is drawn as child i+1 of mItemView, so
     * list and rows must change together.
     */
    private ArrayList<ServiceItem> mServiceItemList;

    private MaterialSpinner mLocationSp;
    private MaterialSpinner mTypeSp;
    private AppCompatRadioButton mWorkshopRb;
    private EditText mDateEt;
    private EditText mTimeEt;
    private EditText mCostEt;
    private EditText mKilometerEt;
    private EditText mNotesEt;

    private LinearLayout mItemView;
    private ImageButton mAddItemIb;
    private ImageButton mUploadIb;
    private ImageView mInvoiceIv;
    private String mScheduleId = "";

    private DatePickerDialog mDatePickerDialog;
    private TimePickerDialog mTimePickerDialog;

    /**
     * mDate holds year-month-day for the request, separate from the longer text shown in mDateEt;
     * mTime holds HH:mm.
     */
    private String mDate = "";
    private String mTime = "";
    /**
     * Set by updatePhotoView once a cropped image has been saved; doSubmit uploads a photo only
     * when this is non-empty.
     */
    private String mFilePath = "";
    /**
     * Type id from the launch extras, used by setupTypeSpinner to preselect a type when it is
     * given no id of its own.
     */
    private String mTypeId = "";

    /**
     * Camera output target, kept in the saved state so the 8000 result can still read its path
     * after the activity is recreated.
     */
    private Uri mImageCaptureUri = null;
    /**
     * Read from the uncropped image before cropping and applied when updatePhotoView loads the
     * cropped bitmap.
     */
    private int mImageOrientation = 0;

    private ServiceLogConnection mServiceConnection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableDatabase();

        setContentView(R.layout.activity_add_service);
        setupSubActivity(getString(R.string.text_input_servis));

        // The bundle is built from the saved state when there is one, and onSaveInstanceState
        // copies the launch extras into that state, so these keys are still there after
        // recreation.
        Bundle bundle = validateIntentExtra(savedInstanceState);
        int mSelectedIdx = bundle.getInt(Util.getIntentName("vehicle.idx"));
        mScheduleId = bundle.getString(Util.getIntentName("schedule.idx"));
        mTypeId = bundle.getString(Util.getIntentName("service.type.id"));

        // Missing extras become "" so that later equals calls and the scheduleId sent with the log
        // are never null.
        mScheduleId = (mScheduleId == null)? "" : mScheduleId;
        mTypeId = (mTypeId == null)? "" : mTypeId;
        if (savedInstanceState != null) mImageCaptureUri = savedInstanceState.getParcelable(Util.getIntentName("image.capture.uri"));

        mMasterDb = new MasterDb(getDatabase());
        mServiceConnection = new ServiceLogConnection(getClientToken(),getUserToken());

        // Type "2" is the same value passed to LocationAddActivity, so a location added there
        // shows up in this list after a reload.
        mLocationList = mMasterDb.getLocationList(getCurrentUser().id,"2");
        mTypeList = mMasterDb.getServiceTypeList(getCurrentUser().id);

        mLocationSp = (MaterialSpinner) findViewById(R.id.sp_location);
        mTypeSp = (MaterialSpinner) findViewById(R.id.sp_type);
        mDateEt = (EditText) findViewById(R.id.et_date);
        mTimeEt = (EditText) findViewById(R.id.et_hour);
        mCostEt = (EditText) findViewById(R.id.et_cost);
        mKilometerEt = (EditText) findViewById(R.id.et_kilometer);
        mNotesEt = (EditText) findViewById(R.id.et_notes);
        mItemView = (LinearLayout)findViewById(R.id.layout_service_item);

        mWorkshopRb = (AppCompatRadioButton) findViewById(R.id.rb_workshop);
        AppCompatRadioButton mDiyRb = (AppCompatRadioButton) findViewById(R.id.rb_diy);

        View mDateView = findViewById(R.id.view_date);
        View mTimeView = findViewById(R.id.view_hour);

        mAddItemIb = (ImageButton) findViewById(R.id.ib_add_item);
        mUploadIb = (ImageButton) findViewById(R.id.ib_upload);
        mInvoiceIv = (ImageView) findViewById(R.id.iv_invoice);

        createDatePickerDialog();
        createTimePickerDialog();

        mDateView.setOnClickListener(this);
        mTimeView.setOnClickListener(this);
        mAddItemIb.setOnClickListener(this);
        mUploadIb.setOnClickListener(this);
        mInvoiceIv.setOnClickListener(this);

        // The display text and the request string are built separately; for example, day 5 is
        // padded to "05" in both.
        Calendar c = Calendar.getInstance();
        String month = DateUtil.getMonth(c.get(Calendar.MONTH)+1);
        String date = StringUtil.pad(c.get(Calendar.DAY_OF_MONTH))+" "+month+" "+c.get(Calendar.YEAR);

        mDate = StringUtil.pad(c.get(Calendar.YEAR))+"-"+StringUtil.pad((c.get(Calendar.MONTH)+1))+"-"+StringUtil.pad(c.get(Calendar.DAY_OF_MONTH));
        mTime = DateUtil.timeMilisToString(System.currentTimeMillis(),"HH:mm");
        if(savedInstanceState != null) {
            mDate = savedInstanceState.getString("state.service.date", mDate);
            mTime = savedInstanceState.getString("state.service.time", mTime);
        }

        mDateEt.setText(date);
        mTimeEt.setText(mTime);

        // TYPE_NULL keeps the soft keyboard away, so these fields change only through the picker
        // dialogs opened from view_date and view_hour.
        mDateEt.setInputType(InputType.TYPE_NULL);
        mTimeEt.setInputType(InputType.TYPE_NULL);

        mCostEt.addTextChangedListener(new NumberTextWatcher(mCostEt));
        mKilometerEt.addTextChangedListener(new NumberTextWatcher(mKilometerEt));

        // Workshop shows the location spinner and DIY hides it; submitData requires a location
        // only while workshop is checked.
        mWorkshopRb.setOnCheckedChangeListener((compoundButton,b)->{
            mLocationSp.setVisibility(b?View.VISIBLE:View.GONE);
        });

        mDiyRb.setOnCheckedChangeListener((compoundButton,b)->{
            mLocationSp.setVisibility(b?View.GONE:View.VISIBLE);
        });

        // Neither call preselects a location; the type spinner falls back to mTypeId.
        setupLocationSpinner();
        setupTypeSpinner();

        showCustomToolbar(getString(R.string.text_input_servis),mSelectedIdx);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_done) {
            submitData();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Carries the launch extras along with the chosen date, time and camera URI so onCreate
        // can rebuild the form from them.
        outState.putAll(getIntent().getExtras());
        outState.putString("state.service.date", mDate);
        outState.putString("state.service.time", mTime);
        if (mImageCaptureUri != null) outState.putParcelable(Util.getIntentName("image.capture.uri"), mImageCaptureUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_ADD_ITEM) {
            if (resultCode == RESULT_OK) {
                // The new item is appended, so its list index is size-1 and its row becomes child
                // size of mItemView.
                mMasterDb.reload(getDatabase());

                if (mServiceItemList == null) mServiceItemList = new ArrayList<>();
                ServiceItem item = new ServiceItem();
                item.actionId = data.getStringExtra(Util.getIntentName("item.type.code"));
                item.partId = data.getStringExtra(Util.getIntentName("item.partId"));
                item.partName = data.getStringExtra(Util.getIntentName("item.partName"));
                item.name = data.getStringExtra(Util.getIntentName("item.name"));
                item.total = data.getDoubleExtra(Util.getIntentName("item.total"), 0);
                mServiceItemList.add(item);
                addItemView(item, mServiceItemList.size()-1);
            }
        }

        if (requestCode == RC_EDIT_ITEM) {
            if (resultCode == RESULT_OK) {
                mMasterDb.reload(getDatabase());

                ServiceItem item = new ServiceItem();
                item.actionId = data.getStringExtra(Util.getIntentName("item.type.code"));
                item.partId = data.getStringExtra(Util.getIntentName("item.partId"));
                item.partName = data.getStringExtra(Util.getIntentName("item.partName"));
                item.name = data.getStringExtra(Util.getIntentName("item.name"));
                item.total = data.getDoubleExtra(Util.getIntentName("item.total"), 0);
                // Defaults to 0 when missing; the edit screen sends back the position that
                // openEditActivity passed to it.
                int position = data.getIntExtra(Util.getIntentName("item.position"), 0);
                if (data.getBooleanExtra(Util.getIntentName("item.delete"), false)) {
                    delete(position);
                } else {
                    // The edits are copied into the object already in the list, so the list that
                    // add() later sends carries them.
                    ServiceItem dItem = mServiceItemList.get(position);
                    dItem.actionId = item.actionId;
                    dItem.name = item.name;
                    dItem.partId = item.partId;
                    dItem.partName = item.partName;
                    dItem.total = item.total;
                    editItemView(item, position);
                }
            }
        }

        if (requestCode == RC_ADD_LOC) {
            if (resultCode == RESULT_OK) {
                mMasterDb.reload(getDatabase());
                String locationId = data.getStringExtra(Util.getIntentName("location.id"));
                // The list is read again after the reload so the new location is included, and the
                // spinner is rebuilt with that location selected by its id.
                mLocationList = mMasterDb.getLocationList(getCurrentUser().id,"2");
                setupLocationSpinner(locationId);
            }
        }

        if (requestCode == RC_ADD_ST) {
            if (resultCode == RESULT_OK) {
                mMasterDb.reload(getDatabase());
                String typeId = data.getStringExtra(Util.getIntentName("service.type.id"));
                // Same rebuild as for locations, this time selecting the newly added service type.
                mTypeList = mMasterDb.getServiceTypeList(getCurrentUser().id);
                setupTypeSpinner(typeId);
            }
        }

        // 8001: photo picked from gallery, 8000: photo taken with camera
        if (requestCode == 8001) {
            if (resultCode == RESULT_OK) {
                // Orientation is taken from the picked image before cropping, because
                // updatePhotoView needs it later.
                mImageOrientation = ImageUtil.getOrientation(this, data.getData());
                ImageUtil.requestCropImage(getActivity(), data.getData());
            }
        } else if (requestCode == 8000) {
            if (resultCode == RESULT_OK) {
                // The camera wrote into mImageCaptureUri, which was set in onClick or restored in
                // onCreate, so its path is read from there.
                mImageOrientation = ImageUtil.getOrientationCamera(mImageCaptureUri.getPath());
                ImageUtil.requestCropImage(getActivity(), mImageCaptureUri);
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            if (resultCode == RESULT_OK) {
                updatePhotoView(Crop.getOutput(data).getPath());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        debug("onRequestPermissionsResult");

        // Only the first grant result is checked; on a grant this repeats the photo steps that
        // onClick takes when permission is already held.
        if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mImageCaptureUri = ImageUtil.createPhotoUri();
            PhotoChooser.show(getActivity(), mImageCaptureUri);
        } else {
            showToast(getString(R.string.text_req_permission_denied));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on each resume; the network warning here is only advisory, since submitData
        // checks the network again.
        mMasterDb.reload(getDatabase());
        if (!isNetworkOn(this)) showSnackBar(mKilometerEt, getString(R.string.text_network_problem));
    }

    @Override
    protected void onVehicleSelected(Vehicle vehicle, int selectedIdx) {
        // Set through the base class callback; submitData refuses to submit while this is still
        // null.
        this.mVehicle = vehicle;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.view_date) {
            // Both dialogs are built once in onCreate and shown again on each tap.
            mDatePickerDialog.show(getFragmentManager(), "date");
        } else if (view.getId() == R.id.view_hour) {
            mTimePickerDialog.show(getFragmentManager(), "time");
        } else if (view.getId() == R.id.ib_add_item) {
            startActivityForResult(new Intent(getActivity(), ServiceItemAddActivity.class), RC_ADD_ITEM);
        } else if (view.getId() == R.id.ib_upload || view.getId() == R.id.iv_invoice) {
            // Without storage permission this only asks for it (code RC_READ_STORAGE) and returns. The
            // chooser is then opened from onRequestPermissionsResult.
            if (!PermissionUtil.hasPermissionsGranted(getActivity(),PermissionUtil.STORAGE_PERMISSIONS)) {
                PermissionUtil.requestPermission(getActivity(),PermissionUtil.STORAGE_PERMISSIONS,PermissionUtil.RC_READ_STORAGE);
                return;
            }
            // The URI is stored before the chooser opens so a camera result can find the photo.
            mImageCaptureUri = ImageUtil.createPhotoUri();
            PhotoChooser.show(getActivity(),mImageCaptureUri);
        }
    }

    private void createDatePickerDialog() {
        Calendar c = Calendar.getInstance();
        // The dialog opens at today's date; its callback rewrites mDate and the visible text
        // together.
        mDatePickerDialog = DatePickerDialog.newInstance((datePickerDialog, year, monthOfYear, dayOfMonth) -> {
            // The month index is zero-based, so index 2 with day 7 gives mDate year+"-03-07" and
            // display text "07 <month 3 name> year".
            int month = monthOfYear + 1;
            String monthStr = DateUtil.getMonth(month);
            String date = StringUtil.pad(dayOfMonth)+" "+monthStr+" "+year;

            mDate = year+"-"+StringUtil.pad(month)+"-"+StringUtil.pad(dayOfMonth);
            mDateEt.setText(date);
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    private void createTimePickerDialog() {
        Calendar c = Calendar.getInstance();
        mTimePickerDialog = TimePickerDialog.newInstance((radialPickerLayout, hourOfDay, minute, second) -> {
            // Padded like the onCreate default ("HH:mm"): 9 h 5 min becomes "09:05".
            mTime = StringUtil.pad(hourOfDay)+":"+StringUtil.pad(minute);
            mTimeEt.setText(mTime);
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), false);
    }

    /**
     * Index 0 is always the "new item" entry and location i sits at index i+1; with a null list
     * only that entry is returned. For example, two locations give three entries.
     */
    private String[] getLocationList() {
        String[] str = { getString(R.string.text_new_item) };
        if (mLocationList == null) return str;

        int total = mLocationList.size();
        String[] array = new String[total+1];

        array[0] = getString(R.string.text_new_item);
        for (int i = 1; i <= total; i++) {
            array[i] = mLocationList.get(i-1).name;
        }
        return array;
    }

    /**
     * Returns the array index (list index + 1) of the matching id, or -1 when the id is not found
     * or the list is null.
     */
    private int getLocationIdx(String locationId) {
        if (mLocationList == null) return -1;
        int total = mLocationList.size();
        int idx = -1;
        for (int i = 0; i < total; i++) {
            if (mLocationList.get(i).id.equals(locationId)) {
                idx = i+1;
                break;
            }
        }
        return idx;
    }

    private void setupLocationSpinner() {
        setupLocationSpinner("");
    }

    private void setupLocationSpinner(String locationId) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,R.layout.simple_spinner_dropdown_item, getLocationList());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mLocationSp.setAdapter(adapter);
        // Position is array index + 1. A location at list index 0 gets array index 1 and position
        // 2, which submitData turns back into list index 0; an unknown id gives -1 and position 0,
        // which submitData treats as nothing chosen.
        mLocationSp.setSelection(getLocationIdx(locationId)+1);
        mLocationSp.setPaddingSafe(0, 0, 0, 0);
        mLocationSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Choosing the "new item" entry opens LocationAddActivity; its RC_ADD_LOC result
                // reloads the list and rebuilds this spinner.
                if (i == 0) {
                    Intent intent = new Intent(getActivity(), LocationAddActivity.class);
                    intent.putExtra(Util.getIntentName("location.type"), "2");
                    startActivityForResult(intent, RC_ADD_LOC);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Same layout as getLocationList: the "new item" entry first, then service types shifted up by
     * one.
     */
    private String[] getTypeList() {
        String[] str = { getString(R.string.text_new_item) };
        if (mTypeList == null) return str;

        int total = mTypeList.size();
        String[] array = new String[total+1];
        array[0] = getString(R.string.text_new_item);
        for (int i = 1; i <= total; i++) {
            array[i] = mTypeList.get(i-1).name;
        }
        return array;
    }

    private int getTypeIdx(String typeId) {
        if (mTypeList == null) return -1;
        int total = mTypeList.size();
        int idx = -1;
        for (int i = 0; i < total; i++) {
            if (mTypeList.get(i).id.equals(typeId)) {
                idx = i+1;
                break;
            }
        }
        return idx;
    }

    private void setupTypeSpinner() {
        setupTypeSpinner("");
    }

    private void setupTypeSpinner(String typeId) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,R.layout.simple_spinner_dropdown_item, getTypeList());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTypeSp.setAdapter(adapter);
        // An empty typeId falls back to the launch type mTypeId, so a type passed in is
        // preselected; after RC_ADD_ST the newly created id is used instead.
        mTypeSp.setSelection(getTypeIdx(typeId.equals("")? mTypeId : typeId)+1);
        mTypeSp.setPaddingSafe(0, 0, 0, 0);
        mTypeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The "new item" entry opens ServiceTypeAddActivity, whose result rebuilds this
                // spinner through RC_ADD_ST.
                if (i == 0) {
                    Intent intent = new Intent(getActivity(), ServiceTypeAddActivity.class);
                    startActivityForResult(intent, RC_ADD_ST);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void addItemView(final ServiceItem serviceItem, final int position) {
        // The add button is taken out and put back after the new row so it stays the last child;
        // rows fill children 1..n.
        mItemView.removeView(mAddItemIb);
        View view = View.inflate(this,R.layout.list_item_service,null);
        TextView mActionTv = (TextView) view.findViewById(R.id.tv_action);
        TextView mNameTv = (TextView) view.findViewById(R.id.tv_name);
        TextView mTotalTv = (TextView) view.findViewById(R.id.tv_total);

        String name = serviceItem.name;
        // If both parts are set they are joined, so part "Oil" with name "Filter" shows "Oil
        // Filter"; if only the part is set it is shown alone, otherwise only the name is shown.
        if (!serviceItem.partName.equals("") && !serviceItem.name.equals("")) {
            name = serviceItem.partName+" "+serviceItem.name;
        } else if (!serviceItem.partName.equals("")) {
            name = serviceItem.partName;
        }

        mActionTv.setText(serviceItem.actionId);
        mNameTv.setText(name);
        mTotalTv.setText(StringUtil.formatHarga(serviceItem.total));

        // The listener captures the position at creation time; delete rebinds listeners when
        // positions shift.
        view.setOnClickListener((View v)->{openEditActivity(position);});
        mItemView.addView(view);
        mItemView.addView(mAddItemIb);
    }

    private void editItemView(final ServiceItem serviceItem, final int position) {
        // Rows start at child 1, so list position p is child p+1; only the name and total texts
        // are rewritten here.
        View view = mItemView.getChildAt(position+1);
        TextView mNameTv = (TextView) view.findViewById(R.id.tv_name);
        TextView mTotalTv = (TextView) view.findViewById(R.id.tv_total);

        String name = serviceItem.name;
        if (!serviceItem.partName.equals("") && !serviceItem.name.equals("")) {
            name = serviceItem.partName+" "+serviceItem.name;
        } else if (!serviceItem.partName.equals("")) {
            name = serviceItem.partName;
        }

        mNameTv.setText(name);
        mTotalTv.setText(StringUtil.formatHarga(serviceItem.total));
    }

    /**
     * Sends the item's fields plus its position; the edit screen sends the position back so
     * RC_EDIT_ITEM can find the entry.
     */
    private void openEditActivity(int position) {
        Intent intent = new Intent(getActivity(), ServiceItemEditActivity.class);
        ServiceItem item = mServiceItemList.get(position);
        intent.putExtra(Util.getIntentName("item.type.code"), item.actionId);
        intent.putExtra(Util.getIntentName("item.partId"), item.partId);
        intent.putExtra(Util.getIntentName("item.partName"), item.partName);
        intent.putExtra(Util.getIntentName("item.name"), item.name);
        intent.putExtra(Util.getIntentName("item.total"), item.total);
        intent.putExtra(Util.getIntentName("item.position"), position);
        startActivityForResult(intent, RC_EDIT_ITEM);
    }

    private void delete(int position) {
        // The list entry and its row (child position+1) are removed together so the two stay
        // aligned.
        mServiceItemList.remove(position);
        mItemView.removeViewAt(position+1);
        int total = mServiceItemList.size();
        // Every remaining row gets a fresh listener. With rows A, B and C, deleting B moves C to
        // position 1, and C must now open position 1 instead of 2; mPosition is a per-iteration
        // copy that the lambda can capture.
        for (int i = 0; i < total; i++) {
            int mPosition = i;
            mItemView.getChildAt(i+1).setOnClickListener(view -> {openEditActivity(mPosition);});
        }
    }

    private void updatePhotoView(String path) {
        try {
            // The bitmap is loaded with the saved orientation and written to a new image file
            // whose path becomes mFilePath; the preview is switched on only after this succeeds.
            Bitmap bitmap = ImageUtil.loadBitmap(path,mInvoiceIv,mImageOrientation);
            mFilePath = ImageUtil.createImageFile().getPath();
            ImageUtil.saveBitmapToFile(mFilePath,bitmap);

            mInvoiceIv.setVisibility(View.VISIBLE);
            mUploadIb.setVisibility(View.GONE);

            Glide.with(getActivity())
                    .load(mFilePath)
                    .placeholder(R.drawable.bg_invoice)
                    .fitCenter()
                    .error(R.drawable.bg_invoice)
                    .into(mInvoiceIv);
        } catch (Exception e) {
            // A failure is only printed, and the upload button and preview are left as they were.
            e.printStackTrace();
        }
    }

    private void submitData() {
        String odometer = mKilometerEt.getText().toString();
        String cost = mCostEt.getText().toString();
        String notes = mNotesEt.getText().toString();
        hideKeyboard(mKilometerEt);

        // Without a vehicle nothing is submitted; the positive button of the alert goes to
        // addVehicle.
        if (!hasVehicle()) {
            showAlert(99, getString(R.string.text_novehicle), R.string.text_no, R.string.text_yes, new CustomAlert.OnButtonClickListener() {
                @Override
                public void onPositiveClick(int i) {
                    addVehicle();
                }

                @Override
                public void onNegativeClick(int i) {

                }
            });
        } else {
            // The network is checked before validation, so an offline submit shows only the
            // network message.
            if (!isNetworkOn(getActivity())) {
                showSnackBar(mKilometerEt, getString(R.string.text_network_problem));
                return;
            }
            // A position of 1 or less means nothing chosen (0) or the "new item" entry (1); the
            // location counts only for workshop logs, and error marks go only on the spinners that
            // failed.
            if (mVehicle == null || (mTypeSp.getSelectedItemPosition() <= 1) ||
                    ((mLocationSp.getSelectedItemPosition() <= 1) && mWorkshopRb.isChecked())) {
                if ((mLocationSp.getSelectedItemPosition() <= 1) && mWorkshopRb.isChecked()) {
                    mLocationSp.setError(getString(R.string.text_choose_one));
                }
                if ((mTypeSp.getSelectedItemPosition() <= 1)) {
                    mTypeSp.setError(getString(R.string.text_choose_one));
                }
                showSnackBar(mKilometerEt, getString(R.string.text_incomplete_form));
                return;
            }

            // DIY logs are sent with an empty location and performId "2"; workshop logs use
            // performId "1" and the chosen location.
            String locationId = ""; String performId = "2";
            if (mWorkshopRb.isChecked()) {
                locationId = mLocationList.get(mLocationSp.getSelectedItemPosition()-2).id;
                performId  = "1";
            }

            ServiceLog service = new ServiceLog();
            service.scheduleId = mScheduleId;
            service.vehicleId = mVehicle.id;
            service.locationId = locationId;
            // Position minus 2 gives the list index, matching the offset set in the spinner setup.
            service.typeId = mTypeList.get(mTypeSp.getSelectedItemPosition() - 2).id;
            service.performId = performId;
            // Seconds are always zero: mTime "09:05" gives "<mDate> 09:05:00".
            service.date = mDate+" "+mTime+":00";
            service.notes = notes;
            service.total = NumberUtil.doubleOf(cost);
            service.odometer = NumberUtil.integerOf(odometer);
            // Stays empty unless uploadPhoto succeeds and replaces it with the uploaded path.
            service.invoice = "";

            doSubmit(service);
        }
    }

    private void doSubmit(ServiceLog ser) {
        // The progress dialog opened here is closed by each handler in add(); on success
        // UpdateTask closes it.
        showProgressDialog();
        if (mFilePath.equals("")) {
            add(ser);
        } else {
            uploadPhoto(ser);
        }
    }

    private void add(ServiceLog service) {
        // mServiceItemList is passed as it is, including null when no item was ever added.
        mServiceConnection.add(service, mServiceItemList, new SyncResponseHandler() {
            @Override
            public void onOkResult(Sync sync, String message) {
                // On success the Sync record is stored through UpdateTask, which then closes the
                // screen.
                new UpdateTask(sync, message).execute();
            }

            @Override
            public void onZeroResult(String message) {
                // The dialog is closed without a message and the form stays open.
                dismissProgressDialog();
            }

            @Override
            public void onError(int error, String message) {
                // The error message is shown and the form stays open, so the user can submit
                // again.
                dismissProgressDialog();
                showToast(message);
            }
        });
    }

    private void uploadPhoto(ServiceLog service) {
        PhotoConnection connection = new PhotoConnection(getClientToken(),getUserToken());
        connection.upload(getString(R.string.text_invoice2), getString(R.string.text_service2), mFilePath, new PhotoUploadResponseHandler() {
            @Override
            public void onOkResult(String filePath, String message) {
                // The server path of the uploaded photo becomes the invoice before the log is
                // sent.
                service.invoice = filePath;
                add(service);
            }

            @Override
            public void onError(int error, String message) {
                // A failed upload shows a fixed message but still sends the log, with its invoice
                // left empty.
                message = getActivity().getString(R.string.text_error_upload_invoice);
                showToast(message);
                add(service);
            }
        });
    }

    /**
     * Runs syncDb.update on AsyncTask's background thread. onPostExecute then runs on the UI
     * thread to close the dialog, show the server message and finish; the Long result is not read.
     */
    private class UpdateTask extends AsyncTask<URL, Integer, Long> {
        Sync sync;
        String msg;
        SyncDb syncDb;

        private UpdateTask(Sync sync, String msg) {
            this.sync = sync;
            this.msg = msg;
            this.syncDb = new SyncDb(getActivity(), getDatabase());
        }

        @Override
        protected Long doInBackground(URL... urls) {
            syncDb.update(sync);
            return 0L;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Long result) {
            dismissProgressDialog();
            showToast(msg);
            finishActivity();
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Hands the selected vehicle index back with RESULT_OK before closing.
     */
    private void finishActivity() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(Util.getIntentName("vehicle.idx"),getSelectedVehicleIdx());
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
