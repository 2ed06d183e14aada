/*
 * Shared base for the app's screens: it locks them to portrait, keeps the logged-in user and
 * tokens in a private preferences file, and manages one SQLite connection and a toolbar with a
 * vehicle picker. Subclasses call enableDatabase to opt in to the connection; onPause closes it
 * and onResume or onActivityResult reopens it and hands the new handle to any VehicleDb already
 * built. showCustomToolbar loads the current user's vehicles, shows the chosen one as the toolbar
 * subtitle and lets a popup switch it. Each selection reaches the subclass through
 * onVehicleSelected and other listeners through an EventBus post of the Vehicle.
 */
package com.cymetec.android.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.cymetec.android.BaseApplication;
import com.cymetec.android.R;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.http.kauth.KAuthToken;
import com.cymetec.android.model.User;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.ui.adapter.VehiclePopupAdapter;
import com.cymetec.android.ui.dialog.CustomAlert;
import com.cymetec.android.util.Debug;
import com.cymetec.android.util.Util;

import de.greenrobot.event.EventBus;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class BaseActivity extends AppCompatActivity {

    /**
     * Connection used by VehicleDb; replaced on each successful openDatabase and closed by
     * closeDatabase.
     */
    private SQLiteDatabase mSqLite;
    private SharedPreferences mSharedPreferences;
    private Toolbar mToolbar;
    private ActionBar mActionBar;
    private ProgressDialog mProgressDialog;
    private TextView mSubTitleTv;
    private Vehicle mVehicle;
    /**
     * Vehicles of the current user, in the order the popup shows them, so a popup position is also
     * an index into this list.
     */
    private ArrayList<Vehicle> mVehicleList;
    private VehicleDb mVehicleDb;
    /**
     * Index into mVehicleList of the selected vehicle; stays 0 until a vehicle is chosen.
     */
    private int mSelectedVehicle = 0;

    /**
     * Set only by enableDatabase; without it the lifecycle methods never open or close the
     * connection.
     */
    private boolean mEnableDb = false;
    /**
     * Guards against opening twice or closing a connection that is not open.
     */
    private boolean mIsDbOpen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only allow portrait orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // All user, token and selection keys used below live in this one private file.
        mSharedPreferences = getSharedPreferences("bspref", MODE_PRIVATE);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the toolbar up button is handled; every other item falls through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                back();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetched again on each resume, as well as in onCreate.
        mSharedPreferences = getSharedPreferences("bspref", MODE_PRIVATE);

        // Reopens the connection closed in onPause and points an existing VehicleDb at the new
        // handle, since its old one was closed.
        if (mEnableDb && !mIsDbOpen) {
            openDatabase();
            if (mVehicleDb != null) mVehicleDb.reload(mSqLite);
        }
    }

    @Override
    public void onPause() {
        // Closes the connection and dismisses any progress dialog while the screen is in the
        // background.
        if (mEnableDb && mIsDbOpen) closeDatabase();
        if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();

        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onActivityResult runs before onResume, so the connection is reopened here too, letting
        // subclass result handlers query the database.
        if (mEnableDb && !mIsDbOpen) {
            openDatabase();
            if (mVehicleDb != null) mVehicleDb.reload(mSqLite);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes view inflation through ViewPump's interceptors for
        // every subclass.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Leaving by the up button or this method always reports RESULT_CANCELED to the caller.
     */
    public void back() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Takes no arguments, unlike the platform's getSharedPreferences(String, int), and returns the
     * file opened in onCreate.
     */
    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    public SQLiteDatabase getDatabase() {
        return mSqLite;
    }

    /**
     * Builds a new client-level token from fixed values on each call, independent of any stored
     * user.
     */
    public KAuthToken getClientToken() {
        return new KAuthToken("ANDROID", "YOUR_CLIENT_SECRET");
    }

    /**
     * Returns null unless both the token and its secret are stored and non-empty, so a half-saved
     * pair counts as logged out.
     */
    public KAuthToken getUserToken() {

        String t = mSharedPreferences.getString("uat", "");
        String ts = mSharedPreferences.getString("uats", "");

        KAuthToken token = null;

        if (!t.equals("") && !ts.equals("")) {
            token = new KAuthToken(t, ts);
        }
        return token;
    }

    public String getFcmToken() {
        return mSharedPreferences.getString("fcmtoken", "");
    }

    /**
     * Reads the refresh flag only; nothing here resets it.
     */
    public boolean refreshToken() {
        return mSharedPreferences.getBoolean("fcmtokenrefresh", false);
    }

    /**
     * Writes every profile field, but the token pair only when the value is non-empty, so saving a
     * User that lacks tokens keeps the stored ones.
     */
    public void saveUser(User user) {

        SharedPreferences.Editor e = mSharedPreferences.edit();

        e.putString("uid", user.id);
        e.putString("uemail", user.email);
        e.putString("uname", user.name);
        e.putString("ulocation", user.location);
        e.putString("facebookid", user.facebookId);
        e.putString("googleid", user.googleId);
        e.putString("facebookname", user.facebookName);
        e.putString("googlename", user.googleName);
        e.putString("uphoto", user.photo);
        e.putString("userlastupdate", user.lastUpdate);
        e.putBoolean("loginsocial", user.loginSocial);
        e.putBoolean("haspassword", user.hasSetPassword);
        e.putInt("uverified", user.verified);

        // Access token & Access token secret
        if (user.accessToken != null && !user.accessToken.equals("")) {
            e.putString("uat", user.accessToken);
        }

        if (user.accessTokenSecret != null && !user.accessTokenSecret.equals("")) {
            e.putString("uats", user.accessTokenSecret);
        }

        // apply writes asynchronously; reads through the same SharedPreferences object see the new
        // values at once.
        e.apply();
    }

    /**
     * Clears the user and both tokens, and sets the register-vehicle prompt flag back to true, so
     * the next login sees that prompt again.
     */
    public void flushUser() {

        SharedPreferences.Editor e = mSharedPreferences.edit();

        e.putString("uid", "");
        e.putString("uemail", "");
        e.putString("uname", "");
        e.putString("ulocation", "");
        e.putString("facebookid", "");
        e.putString("googleid", "");
        e.putString("facebookname", "");
        e.putString("googlename", "");
        e.putString("uphoto", "");
        e.putString("uat", "");
        e.putString("uats", "");
        e.putString("userlastupdate", "");
        e.putInt("uverified", 0);
        e.putBoolean("haspassword", false);
        e.putBoolean("loginsocial", false);
        e.putBoolean("showregitervehicle", true);

        e.apply();
    }

    /**
     * Rebuilds the User from preferences; an empty uid means no one is logged in and null is
     * returned, which callers using getCurrentUser().id must rule out first.
     */
    public User getCurrentUser() {
        String uid = mSharedPreferences.getString("uid", "");
        String uemail = mSharedPreferences.getString("uemail", "");
        String uname = mSharedPreferences.getString("uname", "");
        String ulocation = mSharedPreferences.getString("ulocation", "");
        String uphoto = mSharedPreferences.getString("uphoto", "");
        String facebookid = mSharedPreferences.getString("facebookid", "");
        String googleid = mSharedPreferences.getString("googleid", "");
        String facebookname = mSharedPreferences.getString("facebookname", "");
        String googlename = mSharedPreferences.getString("googlename", "");
        String t = mSharedPreferences.getString("uat", "");
        String ts = mSharedPreferences.getString("uats", "");
        boolean loginsocial = mSharedPreferences.getBoolean("loginsocial", false);
        boolean haspassword = mSharedPreferences.getBoolean("haspassword", false);
        int uverified = mSharedPreferences.getInt("uverified", 0);

        User user = null;

        if (!uid.equals("")) {
            user = new User();
            user.id = uid;
            user.email = uemail;
            user.name = uname;
            user.photo = uphoto;
            user.location = ulocation;
            user.accessToken = t;
            user.accessTokenSecret = ts;

            user.facebookId = facebookid;
            user.googleId = googleid;

            user.facebookName = facebookname;
            user.googleName = googlename;

            user.verified = uverified;
            user.loginSocial = loginsocial;
            user.hasSetPassword = haspassword;
        }

        return user;
    }

    public String getUserLastUpdate() {
        return mSharedPreferences.getString("userlastupdate", "");
    }

    public String getLastUpdate() {
        return mSharedPreferences.getString("masterlastupdate", "");
    }

    public void showSnackBar(View coordinatorLayout, String message, boolean showLong) {

        Snackbar mSnackbar;

        // A duration of 0 equals Snackbar.LENGTH_LONG, so showLong true gives the long duration
        // and false the short one.
        int duration = 0;
        if (!showLong) duration = Snackbar.LENGTH_SHORT;

        mSnackbar = Snackbar.make(coordinatorLayout, message, duration);

        mSnackbar.show();
    }

    public void showSnackBar(View coordinatorLayout, String message) {
        showSnackBar(coordinatorLayout, message, true);
    }

    /**
     * Uses the application context, so the toast can outlive this activity.
     */
    public void showToast(String message, boolean showLong) {

        int duration;
        duration = Toast.LENGTH_SHORT;

        if (showLong) duration = Toast.LENGTH_LONG;

        Toast.makeText(getApplicationContext(), message, duration).show();
    }

    public void showToast(String message) {
        showToast(message, true);
    }

    public void showAlert(String title) {
        CustomAlert.show(getActivity(), 1, title, "OK");
    }

    public void showAlert(String title, String message) {
        CustomAlert.show(getActivity(), 1, title, message);
    }

    /**
     * The message is a string resource id resolved through getString.
     */
    public void showAlert(String title, int message) {
        CustomAlert.show(getActivity(), 1, title, getString(message));
    }

    public void showAlert(int type, String title, String ok, String cancel, final CustomAlert.OnButtonClickListener listener) {
        CustomAlert.show(getActivity(), type, title, ok, cancel, listener);
    }

    public void showAlert(int type, String title, int ok, int cancel, final CustomAlert.OnButtonClickListener listener) {
        CustomAlert.show(getActivity(), type, title, getString(ok), getString(cancel), listener);
    }

    public void showAlert(int type, String title, int ok, final CustomAlert.OnButtonClickListener listener) {
        CustomAlert.show(getActivity(), type, title, getString(ok), listener);
    }

    public void debug(String tag) {
        Debug.i(tag);
    }

    /**
     * True only when there is an active network and it reports connected; with no active network
     * getActiveNetworkInfo returns null and the result is false.
     */
    public boolean isNetworkOn(Context c) {
        ConnectivityManager cm;
        NetworkInfo ni;

        cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Must be called by subclasses that use the database; it also opens the connection at once
     * rather than waiting for onResume.
     */
    protected void enableDatabase() {
        mEnableDb = true;
        openDatabase();
    }

    /**
     * An empty title keeps the toolbar's layout title; must run before anything that uses mToolbar
     * or mActionBar, which stay null until then.
     */
    protected void prepareToolbar(String title) {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (!Objects.equals(title, "")) {
            mToolbar.setTitle(title);
        }
        setSupportActionBar(mToolbar);
        mActionBar = getSupportActionBar();
    }

    protected void prepareToolbar() {
        prepareToolbar("");
    }

    protected void drawSystemBarBackground() {
        drawSystemBarBackground(R.color.colorPrimaryDark);
    }

    protected void drawSystemBarBackground(int colorResource) {
        // Status bar coloring is applied only on API 21 and above; older versions keep their
        // default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ContextCompat.getColor(getActivity(), colorResource));
        }
    }

    protected void changeBackArrow() {
        Drawable d = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        // Tints the back arrow with textColorPrimary so it matches the toolbar text.
        d.setColorFilter(ContextCompat.getColor(this, R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(d);
    }

    protected void changeOverflowMenu() {
        // Relies on prepareToolbar having set mToolbar; called otherwise, getToolbar returns null.
        Drawable overflowDrawable = getToolbar().getOverflowIcon();
        overflowDrawable.setColorFilter(ContextCompat.getColor(this, R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
        getToolbar().setOverflowIcon(overflowDrawable);
    }

    protected void setupSubActivity(String title) {
        setupSubActivity(title, R.color.colorPrimaryDark);
    }

    /**
     * Order matters: prepareToolbar sets mActionBar, which the title and up-button calls then use.
     */
    protected void setupSubActivity(String title, int colorResource) {
        prepareToolbar();
        drawSystemBarBackground(colorResource);
        mActionBar.setTitle(title);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
    }

    protected void setupHomeActivity() {
        prepareToolbar();
        changeOverflowMenu();

        mActionBar.setTitle(getString(R.string.app_name));
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(true);
    }

    protected Toolbar getToolbar() {
        return mToolbar;
    }

    protected ActionBar getmActionBar() {
        return mActionBar;
    }

    /**
     * Passes the field's window token to the input method manager to close the soft keyboard for
     * that window.
     */
    protected void hideKeyboard(EditText indicator) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(indicator.getWindowToken(), 0);
    }

    /**
     * True when at least one activity can take an Intent with this action as a default launch.
     */
    protected boolean isIntentAvailable(Context context, String action) {

        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);

        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        return resolveInfo.size() > 0;
    }

    /**
     * On SQLiteException the error is logged and mIsDbOpen stays false, so the next resume or
     * enableDatabase tries again.
     */
    public void openDatabase() {
        if (mIsDbOpen) {
            Debug.i("CYMETEC", "Database already open");
            return;
        }
        try {
            mSqLite = SQLiteDatabase.openDatabase("/data/data/com.cymetec.android/cymetec.db", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            // Update the open db status if open succeed
            mIsDbOpen = mSqLite.isOpen();
            Debug.i("CYMETEC", "Database open");

        } catch (SQLiteException se) {
            Debug.e("CYMETEC", "Can not open database " + "/data/data/com.cymetec.android/cymetec.db", se);
        }
    }

    /**
     * position must be a valid index when the user has vehicles; with an empty list the subtitle
     * stays empty, no click listener is set and no selection is reported.
     */
    protected void showCustomToolbar(String title, int position, boolean setDefault) {
        mActionBar.setDisplayShowTitleEnabled(false);

        View v = findViewById(R.id.toolbar_title);
        v.setVisibility(View.VISIBLE);

        TextView titleTv = (TextView) v.findViewById(R.id.tv_toolbar_title);
        mSubTitleTv = (TextView) v.findViewById(R.id.tv_toolbar_subtitle);

        titleTv.setText(title);

        // Creates the VehicleDb that onResume later reloads and hasVehicle queries; it needs the
        // connection already open.
        mVehicleDb = new VehicleDb(getDatabase());
        // Requires a stored user, because getCurrentUser returns null when no uid is saved.
        mVehicleList = mVehicleDb.getList(getCurrentUser().id);

        if (mVehicleList.size() > 0) {

            mVehicle = mVehicleList.get(position);
            mSelectedVehicle = position;
            mSubTitleTv.setText(mVehicle.name);

            // Custom popup menu..
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showVehiclePopup(mSubTitleTv);
                }
            });

            // The subclass hook runs before the EventBus post, so the screen updates before other
            // subscribers hear of the selection.
            onVehicleSelected(mVehicle, mSelectedVehicle);

            // setDefault false sets the selection locally without notifying EventBus subscribers.
            if (setDefault) {
                EventBus.getDefault().post(mVehicle);
            }

            debug("Default selection: " + mVehicle.name);
        }
    }

    /**
     * Shortcut that posts the selection to EventBus.
     */
    protected void showCustomToolbar(String title, int position) {
        showCustomToolbar(title, position, true);
    }

    /**
     * Selects the first vehicle and posts it.
     */
    protected void showCustomToolbar(String title) {
        showCustomToolbar(title, 0, true);
    }

    /**
     * Fixed subtitle with no vehicle lookup and no click handler.
     */
    protected void showCustomToolbar(String title, String subtitle) {
        mActionBar.setDisplayShowTitleEnabled(false);

        View v = findViewById(R.id.toolbar_title);
        TextView titleTv = (TextView) v.findViewById(R.id.tv_toolbar_title);
        TextView subtitleTv = (TextView) v.findViewById(R.id.tv_toolbar_subtitle);

        titleTv.setText(title);
        subtitleTv.setText(subtitle);

        v.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the standard action bar title and hides the custom title view.
     */
    protected void hideCustomToolbar() {
        mActionBar.setDisplayShowTitleEnabled(true);
        View v = findViewById(R.id.toolbar_title);
        v.setVisibility(View.GONE);
    }

    /**
     * Called whenever the selection changes, both on initial display and from the popup.
     */
    protected void onVehicleSelected(final Vehicle vehicle, final int position) {

        // Override in derived class

    }

    private void showVehiclePopup(View anchor) {

        // The adapter shows names built from mVehicleList in the same order, so the clicked
        // position indexes that list directly.
        VehiclePopupAdapter vehicleAdapter = new VehiclePopupAdapter(getActivity(), R.layout.list_item_popup_vehicle, getVehicleList());
        final ListPopupWindow listPopup = new ListPopupWindow(getActivity());
        listPopup.setAdapter(vehicleAdapter);
        listPopup.setAnchorView(anchor);
        listPopup.setModal(true);
        listPopup.setContentWidth((int) getResources().getDimension(R.dimen.popup_vehicle_width));
        // The negative offset moves the popup left by the toolbar margin so it lines up with the
        // title area.
        listPopup.setHorizontalOffset((int) getResources().getDimension(R.dimen.popup_toolbar_margin) * -1);

        listPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Updates the selection fields and subtitle first, then tells the subclass, then
                // EventBus subscribers.
                listPopup.dismiss();
                mVehicle = mVehicleList.get(position);
                mSelectedVehicle = position;
                mSubTitleTv.setText(mVehicle.name);
                onVehicleSelected(mVehicle, position);

                // Notify the other subscribing classes
                EventBus.getDefault().post(mVehicle);

                // Store current selection to preferences
                mSharedPreferences.edit().putInt("carid", position).apply();
                // The index saved under carid above is a list position, not a vehicle id, so it
                // holds only while the list order stays the same.
                debug("Default selection: " + mVehicle.name);
            }
        });
        listPopup.show();
    }

    protected void dismissProgressDialog() {
        // Safe to call when no dialog was ever shown.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    protected void showProgressDialog() {
        // Not cancelable, so the user cannot dismiss it with back; callers must call
        // dismissProgressDialog, or it is dismissed in onPause.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.text_sending_data));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    protected void showProgressDialog(String message) {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    protected Bundle validateIntentExtra(Bundle savedInstanceState) {
        // Prefers restored state over the launch extras; the result can be null when neither
        // exists.
        return savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
    }

    public Vehicle getSelectedVehicle() {
        return mVehicle;
    }

    public int getSelectedVehicleIdx() {
        return mSelectedVehicle;
    }

    /**
     * Reloads the user's list and matches by id; returns 0 both for the first vehicle and when no
     * match is found, so the two cases look the same. For example, with ids [a, b, c], vehicle b
     * gives 1 and an unknown id gives 0.
     */
    public int getSelectedVehicleIdx(Vehicle vehicle) {

        int result = 0;

        mVehicleDb = new VehicleDb(getDatabase());
        ArrayList<Vehicle> vehicleList = mVehicleDb.getList(getCurrentUser().id);

        if (vehicleList != null && vehicleList.size() > 0) {

            for (int i = 0; i < vehicleList.size(); i++) {
                if (vehicle.id.equals(vehicleList.get(i).id)) {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns an empty array before the list is loaded, so the popup then shows no rows.
     */
    private String[] getVehicleList() {

        String[] result = new String[0];

        if (mVehicleList == null) return result;

        int size = mVehicleList.size();

        result = new String[size];

        for (int i = 0; i < size; i++) {
            result[i] = mVehicleList.get(i).name;
        }
        return result;
    }

    public void closeDatabase() {
        // A no-op when not open, so onPause and explicit callers may both call it.
        if (!mIsDbOpen) return;
        mSqLite.close();
        mIsDbOpen = false;
        Debug.i("CYMETEC", "Database closed");
    }

    protected File createImageFile() throws IOException {

        // The timestamp plus createTempFile's random suffix keeps names unique; for example a
        // photo taken at 14:30:05 gets a name starting with JPEG_ then the date and _143005_.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // Saves into the shared public Pictures directory rather than app-private storage.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        return image;
    }

    public int getVehiclePlaceholder(String type) {
        // Only type "1" maps to the car image; any other value, including an empty string, gets
        // the motorcycle image.
        if (type.equals("1")) return R.drawable.default_car;
        else return R.drawable.default_motorcycle;
    }

    protected boolean shouldRegisterVehicle() {
        // Defaults to true, so a new install shows the register-vehicle prompt until
        // disableRegisterVehicle runs.
        return getSharedPreferences().getBoolean("showregitervehicle", true);
    }

    protected void disableRegisterVehicle() {
        SharedPreferences.Editor e = getSharedPreferences().edit();
        e.putBoolean("showregitervehicle", false);
        e.apply();
    }

    protected boolean hasVehicle() {
        // Depends on mVehicleDb having been built by showCustomToolbar or getSelectedVehicleIdx,
        // and on a stored user.
        return mVehicleDb.hasRow(getCurrentUser().id);
    }

    public void addVehicle() {
        // Flags open AddVehicleActivity as a fresh launch, not an edit, with skipping turned off.
        Intent i = new Intent(getActivity(), AddVehicleActivity.class);
        i.putExtra(Util.getIntentName("launch"), true);
        i.putExtra(Util.getIntentName("edit"), false);
        i.putExtra(Util.getIntentName("skip"), false);
        startActivity(i);
        // Finishing removes this screen from the back stack, so back from the new screen does not
        // return here.
        finish();
    }

    public BaseApplication getBaseApplication() {
        return (BaseApplication) getApplication();
    }

    public BaseActivity getActivity() {
        // Returns this activity, and is used wherever an Activity context is needed.
        return BaseActivity.this;
    }
}
