/*
 * Lets the user edit a stored service log. onCreate reads the log, its items, and the location and
 * service type lists from the local database, then fills the form, both spinners and the item
 * rows. Adding, editing or deleting items, adding locations or types, and picking an invoice photo
 * each go through a child activity. Their results come back in onActivityResult, which updates
 * mServiceItemList, the spinners or mFilePath. The done menu item runs submitData, which validates
 * the spinners, copies the form into mServiceLog and, through doSubmit, may upload the photo
 * before sending the edit. A successful edit stores the returned Sync record in UpdateTask and
 * then finishes with the selected vehicle index as result.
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.cymetec.android.R;
import com.cymetec.android.database.MasterDb;
import com.cymetec.android.database.ServiceDb;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.http.impl.callback.PhotoUploadResponseHandler;
import com.cymetec.android.http.impl.callback.SyncResponseHandler;
import com.cymetec.android.http.impl.client.PhotoConnection;
import com.cymetec.android.http.impl.client.ServiceLogConnection;
import com.cymetec.android.model.Location;
import com.cymetec.android.model.ServiceItem;
import com.cymetec.android.model.ServiceLog;
import com.cymetec.android.model.ServiceType;
import com.cymetec.android.model.Sync;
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

public class ServiceLogEditActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Request codes for startActivityForResult; onActivityResult compares against them to tell
     * which child activity answered.
     */
    public static final int RC_ADD_LOC = 1001;
    public static final int RC_ADD_ST = 1000;
    public static final int RC_ADD_ITEM = 1002;
    public static final int RC_EDIT_ITEM = 1003;

    private VehicleDb mVehicleDb;
    private ServiceDb mServiceDb;
    private MasterDb mMasterDb;
    private ServiceLogConnection mServiceConnection;


    private ServiceLog mServiceLog;
    /**
     * Key of the edited log, read from the bundle in onCreate; it loads both the log and its item
     * list.
     */
    private String mLogId;
    /**
     * Output URI handed to the photo chooser. It is kept in saved state so the camera-result
     * branch of onActivityResult can still read it after the activity is recreated.
     */
    private Uri mImageCaptureUri = null;
    /**
     * Date (yyyy-MM-dd) and time (HH:mm) that submitData joins into the log date; both are set
     * from the log, restored state or the picker dialogs.
     */
    private String mDate = "";
    private String mTime = "";
    /**
     * Path of the locally saved cropped invoice image. An empty value means no new photo, so
     * doSubmit skips the upload.
     */
    private String mFilePath = "";
    /**
     * Items of the log, index-aligned with the item rows in mItemView, where each row sits one
     * child further along.
     */
    private ArrayList<ServiceItem> mServiceItemList ;
    /**
     * Orientation read from the picked or captured image; updatePhotoView passes it to
     * ImageUtil.loadBitmap when the cropped file is decoded.
     */
    private int mImageOrientation = 0 ;

    private MaterialSpinner mTypeSp, mLocationSp;
    private EditText mDateEt, mTimeEt, mNotesEt, mCostEt, mKilometerEt;
    private LinearLayout mItemView;
    private ImageButton mAddItemIb, mUploadIb;
    private DatePickerDialog mDatePickerDialog;
    private TimePickerDialog mTimePickerDialog;
    private AppCompatRadioButton mWorkshopRb;
    private ImageView mInvoiceIv;

    private ArrayList<Location> mLocationList;
    private ArrayList<ServiceType> mTypeList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        enableDatabase();
        setContentView(R.layout.activity_add_service);
        setupSubActivity(getString(R.string.text_edit_servis));

        // The bundle must carry the log id. onSaveInstanceState copies the intent extras into the
        // saved state, so the key is also present after recreation.
        Bundle bundle =validateIntentExtra(savedInstanceState);
        mLogId = bundle.getString(Util.getIntentName("log.id"));
        if(savedInstanceState != null)
            mImageCaptureUri = savedInstanceState.getParcelable(Util.getIntentName("image.capture.uri"));

        mVehicleDb = new VehicleDb(getDatabase());
        mServiceDb = new ServiceDb(getDatabase());
        mMasterDb = new MasterDb(getDatabase());
        mServiceConnection = new ServiceLogConnection(getClientToken(), getUserToken());

        // mServiceLog is dereferenced below without a null check, so the id must name a stored
        // log.
        mServiceLog = mServiceDb.getDetail(mLogId);
        // Locations are queried with type "2", the same type LocationAddActivity receives when a
        // new location is created from the spinner.
        mLocationList = mMasterDb.getLocationList(getCurrentUser().id, "2");
        mTypeList = mMasterDb.getServiceTypeList(getCurrentUser().id);

        mLocationSp = (MaterialSpinner) findViewById(R.id.sp_location) ;
        mTypeSp = (MaterialSpinner) findViewById(R.id.sp_type) ;
        mDateEt = (EditText) findViewById(R.id.et_date);
        mTimeEt = (EditText) findViewById(R.id.et_hour);
        mCostEt = (EditText) findViewById(R.id.et_cost);
        mKilometerEt = (EditText) findViewById(R.id.et_kilometer);
        mNotesEt = (EditText) findViewById(R.id.et_notes);
        mItemView = (LinearLayout) findViewById(R.id.layout_service_item);
        View vwDateEt = findViewById(R.id.view_date);
        View vwTimeEt = findViewById(R.id.view_hour);
        mAddItemIb = (ImageButton) findViewById(R.id.ib_add_item);
        mUploadIb = (ImageButton) findViewById(R.id.ib_upload);
        mInvoiceIv = (ImageView) findViewById(R.id.iv_invoice);
        mWorkshopRb = (AppCompatRadioButton) findViewById(R.id.rb_workshop);
        AppCompatRadioButton diyRb = (AppCompatRadioButton) findViewById(R.id.rb_diy);

        createDatePickerDialog();
        createTimePickerDialog();


        vwDateEt.setOnClickListener(this);
        vwTimeEt.setOnClickListener(this);
        mAddItemIb.setOnClickListener(this);
        mUploadIb.setOnClickListener(this);
        mInvoiceIv.setOnClickListener(this);

        // The month number loses its leading zero before parsing, e.g. "03" becomes "3".
        // DateUtil.getMonth turns it into the name shown as "dd name yyyy".
        String month = DateUtil.format(mServiceLog.date, "MM");
        month = month.startsWith("0") ? month.substring(1) : month ;
        month = DateUtil.getMonth(Integer.parseInt(month));

        String dt = DateUtil.format(mServiceLog.date, "dd") + " " +
                month + " " +
                DateUtil.format(mServiceLog.date, "yyyy");
        mDate = DateUtil.format(mServiceLog.date, "yyyy-MM-dd");
        mTime = DateUtil.format(mServiceLog.date, "HH:mm");
        // Restored values replace the log's date and time in mDate and mTime, which are the values
        // that submitData sends.
        if(savedInstanceState != null) {
            mDate = savedInstanceState.getString("state.service.date", mDate);
            mTime = savedInstanceState.getString("state.service.time", mTime);
        }
        mDateEt.setText(dt);
        mTimeEt.setText(mTime);

        // TYPE_NULL keeps the keyboard from editing these fields; their values come from the
        // picker dialogs opened by clicks on view_date and view_hour.
        mDateEt.setInputType(InputType.TYPE_NULL);
        mTimeEt.setInputType(InputType.TYPE_NULL);

        mCostEt.addTextChangedListener(new NumberTextWatcher(mCostEt));
        mKilometerEt.addTextChangedListener(new NumberTextWatcher(mKilometerEt));

        // Workshop shows the location spinner and DIY hides it; submitData requires a location
        // only while workshop is checked.
        mWorkshopRb.setOnCheckedChangeListener((btnView, flag) -> {
            mLocationSp.setVisibility(flag ? View.VISIBLE : View.GONE);
        });
        diyRb.setOnCheckedChangeListener((btnView, flag) -> {
            mLocationSp.setVisibility(flag ? View.GONE : View.VISIBLE);
        });

        // Cost is cast to int before display, so any fraction of the stored total is dropped from
        // the field.
        mCostEt.setText(String.valueOf((int)mServiceLog.total));
        mKilometerEt.setText(String.valueOf(mServiceLog.odometer));
        mNotesEt.setText(mServiceLog.notes);

        // performId "1" selects workshop and any other value selects DIY, matching the "1"/"2"
        // values that submitData writes back.
        if(mServiceLog.performId.equals("1")){
            mWorkshopRb.setChecked(true);
            diyRb.setChecked(false);
        }
        else {
            mWorkshopRb.setChecked(false);
            diyRb.setChecked(true);
        }

        setupLocationSpinner();
        setupTypeSpinner() ;
        setupItemView();
        setupInvoicePhoto();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the done action triggers submission; every item still goes on to the base class.
        if (item.getItemId() == R.id.action_done) {
            submitData();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putAll(getIntent().getExtras());
        outState.putString("state.service.date", mDate);
        outState.putString("state.service.time", mTime);
        // The capture URI is saved because the camera result may arrive in a recreated activity.
        outState.putParcelable(Util.getIntentName("image.capture.uri"), mImageCaptureUri);
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data){
        super.onActivityResult(reqCode, resCode, data);

        // A new item is appended to mServiceItemList and its row is added at the same index, so
        // both stay aligned.
        if(reqCode == RC_ADD_ITEM && resCode == RESULT_OK){
            mMasterDb.reload(getDatabase());

            // The list is null when setupItemView found no stored items, so it is created on the
            // first add.
            if(mServiceItemList == null)
                mServiceItemList = new ArrayList<>();

            ServiceItem item = new ServiceItem();

            item.actionId = data.getStringExtra(Util.getIntentName("item.type.code"));
            item.partId = data.getStringExtra(Util.getIntentName("item.partId"));
            item.partName = data.getStringExtra(Util.getIntentName("item.partName"));
            item.name = data.getStringExtra(Util.getIntentName("item.name"));
            item.total = data.getDoubleExtra(Util.getIntentName("item.total"), 0);

            mServiceItemList.add(item);
            addItemView(item, mServiceItemList.size()-1) ;
        }
        else if(reqCode == RC_EDIT_ITEM && resCode == RESULT_OK){
            mMasterDb.reload(getDatabase());

            ServiceItem item = new ServiceItem();

            item.actionId = data.getStringExtra(Util.getIntentName("item.type.code"));
            item.partId = data.getStringExtra(Util.getIntentName("item.partId"));
            item.partName = data.getStringExtra(Util.getIntentName("item.partName"));
            item.name = data.getStringExtra(Util.getIntentName("item.name"));
            item.total = data.getDoubleExtra(Util.getIntentName("item.total"), 0);
            // Position is the index that openEditActivity sent; it defaults to 0 if the extra is
            // missing.
            int idx = data.getIntExtra(Util.getIntentName("item.position"), 0);

            // With the delete flag set, the item and its row are removed. Otherwise the stored
            // item is updated in place, so later edits and the submit see the new values.
            if(data.getBooleanExtra(Util.getIntentName("item.delete"), false))
                delete(idx);
            else {
                ServiceItem item1 = mServiceItemList.get(idx);

                item1.actionId = item.actionId;
                item1.partId = item.partId;
                item1.partName = item.partName;
                item1.name = item.name;
                item1.total = item.total;

                editItemView(item, idx);
            }
        }
        else if(reqCode == RC_ADD_LOC && resCode == RESULT_OK){
            mMasterDb.reload(getDatabase());

            String locId = data.getStringExtra(Util.getIntentName("location.id"));

            mLocationList = mMasterDb.getLocationList(getCurrentUser().id, "2");
            // The spinner is rebuilt from the refreshed list with the newly created location
            // selected by id.
            setupLocationSpinner(locId);
        }
        else if(reqCode == RC_ADD_ST && resCode == RESULT_OK){
            mMasterDb.reload(getDatabase());

            String typeId = data.getStringExtra(Util.getIntentName("service.type.id"));

            mTypeList = mMasterDb.getServiceTypeList(getCurrentUser().id);
            // Same rebuild for service types, selecting the type that ServiceTypeAddActivity
            // returned.
            setupTypeSpinner(typeId);
        }

        // Photo results form a separate if-chain. One branch reads the orientation from the
        // returned content URI and the other from the file behind mImageCaptureUri. Both send the
        // image to crop, and the crop result is decoded and saved by updatePhotoView.
        if(reqCode == 8001 && resCode == RESULT_OK){
            mImageOrientation = ImageUtil.getOrientation(this, data.getData());
            ImageUtil.requestCropImage(getActivity(), data.getData());
        }
        else if(reqCode == 8000 && resCode == RESULT_OK){
            mImageOrientation = ImageUtil.getOrientationCamera(mImageCaptureUri.getPath());
            ImageUtil.requestCropImage(getActivity(), mImageCaptureUri);
        }
        else if(reqCode == Crop.REQUEST_CROP && resCode == RESULT_OK){
            Uri cropImg = Crop.getOutput(data);
            updatePhotoView(cropImg.getPath());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume reloads all three database wrappers against the current database. The
        // network warning is only informational, because submitData checks the network again.
        mMasterDb.reload(getDatabase());
        mServiceDb.reload(getDatabase());
        mVehicleDb.reload(getDatabase());

        if(!isNetworkOn(this)){
            showSnackBar(mKilometerEt, getString(R.string.text_network_problem));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        debug("onRequestPermissionsResult");
        // Only the first grant result is checked. On grant, the same chooser flow runs as in
        // onClick.
        if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mImageCaptureUri = ImageUtil.createPhotoUri();
            PhotoChooser.show(getActivity(), mImageCaptureUri);
        }
        else{
            showToast(getString(R.string.text_req_permission_denied));
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.view_date){
            mDatePickerDialog.show(getFragmentManager(), "date");
        }
        else if(v.getId() == R.id.view_hour){
            mTimePickerDialog.show(getFragmentManager(), "time");
        }
        else if(v.getId() == R.id.ib_add_item){
            Intent intent = new Intent(getActivity(), ServiceItemAddActivity.class);
            startActivityForResult(intent, RC_ADD_ITEM);
        }
        else if(v.getId() == R.id.ib_upload || v.getId() == R.id.iv_invoice){
            // Picking a photo needs storage permission; without it a request is made and
            // onRequestPermissionsResult continues the flow.
            if (!PermissionUtil.hasPermissionsGranted(getActivity(), PermissionUtil.STORAGE_PERMISSIONS)) {
                PermissionUtil.requestPermission(getActivity(), PermissionUtil.STORAGE_PERMISSIONS, PermissionUtil.RC_READ_STORAGE);
            }
            else{
                // A fresh capture URI is created for each pick, so the camera branch reads the
                // file of this attempt.
                mImageCaptureUri = ImageUtil.createPhotoUri();
                PhotoChooser.show(getActivity(), mImageCaptureUri);
            }
        }
    }

    private void createDatePickerDialog(){
        // The dialog opens on the current date rather than on the log's date.
        Calendar calendar = Calendar.getInstance();
        mDatePickerDialog = DatePickerDialog.newInstance((datePickerDialog, year, month, day) -> {
            // The picker month is zero-based, so ++month makes it 1 to 12 for both the month name
            // and mDate. Month index 2 and day 7 give "07 <name> year" in the field and
            // "year-03-07" in mDate.
            String monthStr = DateUtil.getMonth(++month);
            String dt = StringUtil.pad(day) + " " + monthStr + " " + year;
            mDate = year + "-" + StringUtil.pad(month) + "-" + StringUtil.pad(day);
            mDateEt.setText(dt);
        },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    private void createTimePickerDialog(){
        Calendar calendar = Calendar.getInstance();
        mTimePickerDialog = TimePickerDialog.newInstance((timePickerDialog, hour, minute, second) -> {
            // Hour 9 and minute 5 give "09:05". submitData appends ":00" to this string.
            mTime = StringUtil.pad(hour)+":"+StringUtil.pad(minute);
            mTimeEt.setText(mTime);
        },
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND),
                false);
    }

    /**
     * Builds the spinner labels with the new-item entry at index 0 and location i at index i+1. A
     * null list yields only the new-item entry.
     */
    private String[] getLocationList(){
        String[] strLocs = {getString(R.string.text_new_item)};

        if(mLocationList==null)
            return strLocs;

        int len = mLocationList.size();
        strLocs = new String[len+1] ;

        strLocs[0] = getString(R.string.text_new_item);

        for(int i=1 ; i<=len; i++){
            strLocs[i] = mLocationList.get(i-1).name;
        }

        return strLocs ;
    }

    /**
     * Returns the label index of the location with this id (list index plus one), or -1 when the
     * list is null or no id matches.
     */
    private int getLocationIdx(String id){
        if(mLocationList==null)
            return -1;

        int idx = -1 ;
        int len = mLocationList.size();

        for(int i=0 ; i<len; i++){
            if(mLocationList.get(i).id.equals(id)){
                idx = i+1;
                break ;
            }
        }

        return idx ;
    }

    private void setupLocationSpinner(){
        setupLocationSpinner("");
    }

    private void setupLocationSpinner(String id){
        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(this, R.layout.simple_spinner_dropdown_item, getLocationList()) ;
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) ;
        mLocationSp.setAdapter(adapter1) ;
        // An empty id selects the log's own location. The selection is getLocationIdx+1, so list
        // index 0 becomes selection 2 and an unknown id becomes 0. submitData treats positions 0
        // and 1 as no choice and maps position p back to list index p-2.
        mLocationSp.setSelection(getLocationIdx(id.equals("")?mServiceLog.location.id:id)+1);
        mLocationSp.setPaddingSafe(0, 0, 0, 0) ;
        mLocationSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 opens LocationAddActivity, whose result rebuilds this spinner through
                // the RC_ADD_LOC branch.
                if(position == 0){
                    Intent intent = new Intent(getActivity(), LocationAddActivity.class);
                    intent.putExtra(Util.getIntentName("location.type"), "2");
                    startActivityForResult(intent, RC_ADD_LOC);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Same label layout as getLocationList, here for service types.
     */
    private String[] getTypeList(){
        String[] strService = {getString(R.string.text_new_item)} ;

        if(mTypeList == null)
            return strService;

        int len = mTypeList.size();
        strService = new String[len+1] ;

        strService[0] = getString(R.string.text_new_item);

        for(int i=1 ; i<=len; i++){
            strService[i] = mTypeList.get(i-1).name;
        }

        return strService ;
    }

    /**
     * Same mapping as getLocationIdx: list index plus one, or -1 when there is no list or no
     * match.
     */
    private int getTypeIdx(String id){
        if(mTypeList==null)
            return -1;

        int idx = -1 ;
        int len = mTypeList.size();

        for(int i=0 ; i<len; i++){
            if(mTypeList.get(i).id.equals(id)){
                idx = i+1;
                break ;
            }
        }

        return idx ;
    }

    private void setupTypeSpinner(){
        setupTypeSpinner("");
    }

    private void setupTypeSpinner(String id){
        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(this, R.layout.simple_spinner_dropdown_item, getTypeList()) ;
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) ;
        mTypeSp.setAdapter(adapter1) ;
        // Same +1 selection offset as the location spinner; submitData subtracts 2 to reach
        // mTypeList.
        mTypeSp.setSelection(getTypeIdx(id.equals("")?mServiceLog.type.id:id)+1);
        mTypeSp.setPaddingSafe(0, 0, 0, 0) ;
        mTypeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 opens ServiceTypeAddActivity, answered through the RC_ADD_ST branch.
                if(position == 0){
                    startActivityForResult(new Intent(getActivity(), ServiceTypeAddActivity.class), RC_ADD_ST);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void addItemView(ServiceItem item, int idx){
        // The add button is taken out and re-added after the new row, so it stays the last child.
        mItemView.removeView(mAddItemIb);

        View view = View.inflate(this, R.layout.list_item_service, null);
        TextView tvAction = (TextView) view.findViewById(R.id.tv_action);
        TextView tvName = (TextView) view.findViewById(R.id.tv_name);
        TextView tvTotal = (TextView) view.findViewById(R.id.tv_total);
        String name = item.name ;
        // The label joins part name and item name when both are non-empty, otherwise it uses the
        // part name alone, otherwise the item name.
        if(!item.partName.equals("")&&!item.name.equals(""))
            name = item.partName +" "+item.name ;
        else if(!item.partName.equals(""))
            name = item.partName ;
        tvAction.setText(item.actionId);
        tvName.setText(name);
        tvTotal.setText(StringUtil.formatHarga(item.total));

        // The handler captures idx; delete rebinds the handlers when positions shift.
        view.setOnClickListener(v -> {
            openEditActivity(idx);
        });

        mItemView.addView(view);
        mItemView.addView(mAddItemIb);
    }

    private void editItemView(ServiceItem item, int idx){
        // Item idx is child idx+1 of mItemView, because the first child is not an item row.
        // addItemView, setupItemView and delete keep the same offset.
        View view = mItemView.getChildAt(idx + 1);
        TextView tvAction = (TextView) view.findViewById(R.id.tv_action);
        TextView tvName = (TextView) view.findViewById(R.id.tv_name);
        TextView tvTotal = (TextView) view.findViewById(R.id.tv_total);
        String name = item.name ;
        if(!item.partName.equals("")&&!item.name.equals(""))
            name = item.partName +" "+item.name ;
        else if(!item.partName.equals(""))
            name = item.partName ;
        tvAction.setText(item.actionId);
        tvName.setText(name);
        tvTotal.setText(StringUtil.formatHarga(item.total));
    }

    private void setupItemView(){
        // On null, the layout keeps its initial children and mServiceItemList stays null until the
        // first add.
        mServiceItemList = mServiceDb.getItemList(mLogId);

        if(mServiceItemList==null) return;

        mItemView.removeView(mAddItemIb);

        int len = mServiceItemList.size();
        for(int i=0; i<len; i++){
            ServiceItem item = mServiceItemList.get(i);
            View view = View.inflate(this, R.layout.list_item_service, null);
            TextView tvAction = (TextView) view.findViewById(R.id.tv_action);
            TextView tvName = (TextView) view.findViewById(R.id.tv_name);
            TextView tvTotal = (TextView) view.findViewById(R.id.tv_total);
            String name = item.name ;
            if(!item.partName.equals("")&&!item.name.equals(""))
                name = item.partName +" "+item.name ;
            else if(!item.partName.equals(""))
                name = item.partName ;
            tvAction.setText(String.valueOf(item.actionId));
            tvName.setText(name);
            tvTotal.setText(StringUtil.formatHarga(item.total));

            // The loop index is copied into a final local so each row's handler opens its own
            // item.
            final int idx = i ;
            view.setOnClickListener(v -> {
                openEditActivity(idx);
            });

            mItemView.addView(view);
        }

        mItemView.addView(mAddItemIb);
    }

    private void setupInvoicePhoto(){
        // An existing invoice URL replaces the upload button with the image, loaded by Glide with
        // the same drawable as placeholder and on error. An empty invoice leaves the layout
        // default.
        if(!mServiceLog.invoice.equals("")){
            mInvoiceIv.setVisibility(View.VISIBLE);
            mUploadIb.setVisibility(View.GONE);

            Glide.with(getActivity())
                    .load(mServiceLog.invoice)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .placeholder(R.drawable.bg_invoice)
                    .error(R.drawable.bg_invoice)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(mInvoiceIv);
        }
    }

    private void openEditActivity(int idx){
        Intent intent = new Intent(getActivity(), ServiceItemEditActivity.class);
        // Every item field plus its position is sent, and the RC_EDIT_ITEM branch reads the result
        // under the same keys.
        ServiceItem item = mServiceItemList.get(idx);

        intent.putExtra(Util.getIntentName("item.type.code"), item.actionId);
        intent.putExtra(Util.getIntentName("item.name"), item.name);
        intent.putExtra(Util.getIntentName("item.partId"), item.partId);
        intent.putExtra(Util.getIntentName("item.partName"), item.partName);
        intent.putExtra(Util.getIntentName("item.total"), item.total);
        intent.putExtra(Util.getIntentName("item.position"), idx);

        startActivityForResult(intent, RC_EDIT_ITEM);
    }

    private void delete(int idx){
        // The list entry and its row are removed at matching positions, idx and idx+1.
        mServiceItemList.remove(idx) ;
        mItemView.removeViewAt(idx+1);
        int len = mServiceItemList.size();

        // Rebind the remaining item views to their shifted positions
        for(int i=0; i<len; i++) {
            final int pos = i ;
            mItemView.getChildAt(i+1).setOnClickListener(view -> {
                openEditActivity(pos);
            });
        }
    }

    private void submitData(){
        String km = mKilometerEt.getText().toString();
        String cost = mCostEt.getText().toString();
        String notes = mNotesEt.getText().toString();

        hideKeyboard(mKilometerEt);

        if(!isNetworkOn(getActivity())){
            showSnackBar(mKilometerEt, getString(R.string.text_network_problem));
            return;
        }

        // The form is valid only when the type spinner is past position 1 and, for workshop logs,
        // the location spinner is too; DIY logs skip the location check.
        if(mTypeSp.getSelectedItemPosition()>1 && (mLocationSp.getSelectedItemPosition()>1 || !mWorkshopRb.isChecked())){
            String title = "" ;

            // The title is always sent empty.
            mServiceLog.title = title ;
            // DIY logs send an empty location id.
            mServiceLog.locationId = mWorkshopRb.isChecked() ? mLocationList.get(mLocationSp.getSelectedItemPosition()-2).id : "";
            mServiceLog.typeId = mTypeList.get(mTypeSp.getSelectedItemPosition()-2).id ;
            mServiceLog.performId = mWorkshopRb.isChecked() ? "1" : "2" ;
            // With mDate "yyyy-MM-dd" and mTime "09:05", the log date becomes "yyyy-MM-dd
            // 09:05:00".
            mServiceLog.date = mDate + " " + mTime + ":00";
            mServiceLog.notes = notes ;
            // Values are written into mServiceLog itself, so it keeps them if the edit later
            // fails.
            mServiceLog.total = NumberUtil.doubleOf(cost) ;
            mServiceLog.odometer = NumberUtil.integerOf(km);

            doSubmit(mServiceLog) ;
        }
        else{
            // Each invalid spinner gets its own error, then one snackbar reports the incomplete
            // form.
            if(mLocationSp.getSelectedItemPosition()<=1 && mWorkshopRb.isChecked()){
                mLocationSp.setError(getString(R.string.text_choose_one));
            }
            if(mTypeSp.getSelectedItemPosition()<=1){
                mTypeSp.setError(getString(R.string.text_choose_one));
            }

            showSnackBar(mKilometerEt, getString(R.string.text_incomplete_form));
        }
    }

    /**
     * The progress dialog opened here is closed by the edit error and zero-result handlers or by
     * UpdateTask.onPostExecute.
     */
    private void doSubmit(final ServiceLog log){
        showProgressDialog();

        // A non-empty mFilePath means a new photo was saved by updatePhotoView, so it is uploaded
        // before the edit.
        if(mFilePath.equals("")) edit(log);
        else uploadPhoto(log);
    }

    private void edit(ServiceLog log){
        // Sends the log with the current item list. A successful response stores the returned Sync
        // record off the main thread before the screen closes.
        mServiceConnection.edit(log, mServiceItemList, new SyncResponseHandler() {
            @Override
            public void onOkResult(Sync sync, String msg) {
                new UpdateTask(sync, msg).execute();
            }

            @Override
            public void onError(int code, String msg) {
                dismissProgressDialog();
                showToast(msg);
            }

            @Override
            public void onZeroResult(String msg) {
                dismissProgressDialog();
            }
        });
    }

    private void uploadPhoto(final ServiceLog log){
        PhotoConnection photoConnection = new PhotoConnection(getClientToken(), getUserToken());
        photoConnection.upload(getString(R.string.text_invoice2), getString(R.string.text_service2), mFilePath, new PhotoUploadResponseHandler() {
            @Override
            public void onOkResult(String url, String msg) {
                // The uploaded URL becomes the log's invoice before the edit is sent.
                log.invoice = url;
                edit(log);
            }

            @Override
            public void onError(int code, String msg) {
                // An upload failure is reported, but the edit still goes out with the previous
                // invoice value, and the progress dialog stays open until edit answers.
                showToast(getActivity().getString(R.string.text_error_upload_invoice));
                edit(log);
            }
        });
    }

    private void updatePhotoView(String path) {
        try {
            // The cropped image is decoded with the stored orientation and written to a new image
            // file. Its path in mFilePath makes doSubmit upload it.
            Bitmap photoBitmap = ImageUtil.loadBitmap(path, mInvoiceIv, mImageOrientation);
            mFilePath = ImageUtil.createImageFile().getPath();
            ImageUtil.saveBitmapToFile(mFilePath, photoBitmap);
            mInvoiceIv.setVisibility(View.VISIBLE);
            mUploadIb.setVisibility(View.GONE);

            Glide.with(getActivity())
                    .load(mFilePath)
                    .placeholder(R.drawable.bg_invoice)
                    .fitCenter()
                    .error(R.drawable.bg_invoice)
                    .into(mInvoiceIv);

        } catch (Exception e) {
            // A failure while decoding or saving shows the invoice error toast and leaves the
            // visibility of both views unchanged.
            e.printStackTrace();
            showToast(getString(R.string.text_error_upload_invoice));
        }
    }

    private void finishActivity(){
        Intent intent = new Intent();
        // The result carries the selected vehicle index back to the caller.
        intent.putExtra(Util.getIntentName("vehicle.idx"), getSelectedVehicleIdx());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Writes the Sync record on a background thread, then on the main thread closes the dialog,
     * shows the server message and finishes. The Long result is always 0 and is not read.
     */
    public class UpdateTask extends AsyncTask<URL, Integer, Long> {
        Sync sync ;
        SyncDb syncDb ;
        String msg ;

        public UpdateTask(Sync sync, String msg){
            this.sync = sync ;
            this.msg = msg ;
            // SyncDb is built on the calling thread; only the update itself runs in the
            // background.
            syncDb = new SyncDb(getDatabase());
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Long doInBackground(URL... urls) {
            syncDb.update(sync);

            return (long)0;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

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
    }
}
