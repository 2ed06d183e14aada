/*
 * Runs the app's main screen: a navigation drawer whose picks swap one section fragment into the
 * content frame, recolor the toolbar, status bar and drawer header for that section, and title the
 * toolbar with the selected vehicle index. Add, edit and filter screens report back through
 * onActivityResult, which stores the returned vehicle index and reopens the matching section on a
 * given tab, optionally with a filter bundle. The selected-vehicle index and the broadcast flag
 * are shared state read by setupContentView on every switch. Logout cancels the user's scheduled
 * alarms, clears stored data and sessions, then leaves for the sign-in screen, after an
 * interstitial ad if one has loaded.
 */
package com.cymetec.android.ui.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.navigation.NavigationView;
import com.cymetec.android.R;
import com.cymetec.android.database.AlarmManagerDb;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.model.ScheduleAlarm;
import com.cymetec.android.model.User;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.receiver.AlarmReceiver;
import com.cymetec.android.receiver.ScheduleReceiver;
import com.cymetec.android.service.RegistrationTokenService;
import com.cymetec.android.ui.dialog.CustomAlert;
import com.cymetec.android.ui.fragment.CalculatorFragment;
import com.cymetec.android.ui.fragment.ExpenseFragment;
import com.cymetec.android.ui.fragment.FuelFragment;
import com.cymetec.android.ui.fragment.HomeFragment;
import com.cymetec.android.ui.fragment.OdometerFragment;
import com.cymetec.android.ui.fragment.ScheduleFragment;
import com.cymetec.android.ui.fragment.ServiceFragment;
import com.cymetec.android.ui.widget.CircleTransform;
import com.cymetec.android.util.Debug;
import com.cymetec.android.util.Util;
import com.cymetec.android.ui.fragment.ServiceLogFragment;
import com.cymetec.android.ui.fragment.FuelLogFragment;
import com.cymetec.android.ui.fragment.ExpenseLogFragment;
import com.cymetec.android.ui.fragment.SparePartLogFragment;

import java.util.ArrayList;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request codes for screens started for a result; onActivityResult compares incoming results
     * against these and against the filter codes of the log fragments to decide which section to
     * reopen.
     */
    public static final int RC_ADD_VEHICLE = 1000;
    public static final int RC_ADD_FUEL = 1001;
    public static final int RC_EDIT_FUEL = 1002;
    public static final int RC_ADD_ODOMETER = 1003;
    public static final int RC_EDIT_ODOMETER = 1004;
    public static final int RC_ADD_EXPENSE = 1005;
    public static final int RC_ADD_SERVICE = 1006;
    public static final int RC_EDIT_SERVICE = 1007;
    public static final int RC_ADD_SCHEDULE = 1008;
    public static final int RC_EDIT_SCHEDULE = 1009;

    private DrawerLayout mDrawer;
    private NavigationView mNavigationView;
    private View mSideNavTopView;
    private InterstitialAd mInterstitialAd;

    /**
     * Vehicle index handed to showCustomToolbar on each section switch; it defaults to 0 and is
     * overwritten by result extras and by onVehicleSelected.
     */
    private int mSelectedVehicleIdx = 0;
    /**
     * Third argument to showCustomToolbar; it is false only during a setupContentView call made
     * from a drawer pick, because setupContentView sets it back to true at its end.
     */
    private boolean mBroadcastVehicle = true;
    private ScheduleReceiver mScheduleReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable Database
        enableDatabase();
        setContentView(R.layout.activity_main);

        setupHomeActivity();

        // Setup Side Drawer
        setupSideMenu();

        // setupSideMenu has already assigned mSideNavTopView, which setupBarColor inside the
        // following setupContentView call dereferences, so the drawer must be built first.
        // initMessage then shows a toast if the saved state or launch extras carry a message.
        initMessage(savedInstanceState);
        // Either checks Play Services (no token yet) or starts the token registration service,
        // depending on the stored token.
        initFCM();

        // Setup Initial Content View
        setupContentView(R.id.nav_home, savedInstanceState);

        // Setup Ads
        setupInterstitialAd();

        // Register Listener
        mScheduleReceiver = new ScheduleReceiver();
        // Registered on the application context, not the activity; onDestroy unregisters this same
        // receiver object from the same context, so the two calls must stay paired.
        getApplicationContext().registerReceiver(mScheduleReceiver, new IntentFilter("cymetec.intent.action.SCHEDULE_CHANGED"));
    }

    @Override
    public void onDestroy() {
        // Unregisters before the superclass teardown, using the receiver instance created in
        // onCreate.
        getApplicationContext().unregisterReceiver(mScheduleReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing the items and returning false means no options menu is displayed for this
        // activity.
        if (menu != null) {
            menu.clear();
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every branch requires RESULT_OK, so cancelled screens leave the current section as it
        // is. Log results copy the returned vehicle index into mSelectedVehicleIdx and pass
        // tab.pos through a Bundle, which setupContentView hands to the section fragment's
        // newInstance; tab.pos 1 opens the second tab.
        if (requestCode == RC_ADD_VEHICLE && resultCode == RESULT_OK) {
            // Reopened so the toolbar and the vehicle list read the added or edited vehicle.
            setupContentView(R.id.nav_home);

        } else if ((requestCode == RC_ADD_FUEL || requestCode == RC_EDIT_FUEL) && resultCode == RESULT_OK) {
            // getIntExtra falls back to 0 when the result has no vehicle.idx extra, selecting the
            // first vehicle.
            mSelectedVehicleIdx = data.getIntExtra(Util.getIntentName("vehicle.idx"), 0);
            Bundle bundle = new Bundle();
            bundle.putInt(Util.getIntentName("tab.pos"), 1);
            setupContentView(R.id.nav_fuel, bundle);

        } else if ((requestCode == RC_ADD_ODOMETER || requestCode == RC_EDIT_ODOMETER) && resultCode == RESULT_OK) {
            mSelectedVehicleIdx = data.getIntExtra(Util.getIntentName("vehicle.idx"), 0);
            Bundle bundle = new Bundle();
            bundle.putInt(Util.getIntentName("tab.pos"), 1);
            setupContentView(R.id.nav_odometer, bundle);

        } else if (requestCode == RC_ADD_EXPENSE && resultCode == RESULT_OK) {
            mSelectedVehicleIdx = data.getIntExtra(Util.getIntentName("vehicle.idx"), 0);
            Bundle bundle = new Bundle();
            bundle.putInt(Util.getIntentName("tab.pos"), 1);
            setupContentView(R.id.nav_expense, bundle);

        } else if (requestCode == RC_ADD_SERVICE && resultCode == RESULT_OK) {
            mSelectedVehicleIdx = data.getIntExtra(Util.getIntentName("vehicle.idx"), 0);
            Bundle bundle = new Bundle();
            bundle.putInt(Util.getIntentName("tab.pos"), 1);
            setupContentView(R.id.nav_service, bundle);

        } else if (requestCode == ServiceLogFragment.RC_FILTER && resultCode == RESULT_OK) {
            mSelectedVehicleIdx = data.getIntExtra(Util.getIntentName("vehicle.idx"), 0);
            Bundle bundle = new Bundle();
            bundle.putInt(Util.getIntentName("tab.pos"), 1);
            // Filter results also forward the filter Bundle from the filter screen, so the
            // reopened section receives the filter along with the tab position.
            bundle.putBundle(Util.getIntentName("extra.filter"), data.getBundleExtra(Util.getIntentName("extra.filter")));
            setupContentView(R.id.nav_service, bundle);

        } else if (requestCode == FuelLogFragment.RC_FILTER && resultCode == RESULT_OK) {
            mSelectedVehicleIdx = data.getIntExtra(Util.getIntentName("vehicle.idx"), 0);
            Bundle bundle = new Bundle();
            bundle.putInt(Util.getIntentName("tab.pos"), 1);
            bundle.putBundle(Util.getIntentName("extra.filter"), data.getBundleExtra(Util.getIntentName("extra.filter")));
            setupContentView(R.id.nav_fuel, bundle);

        } else if (requestCode == ExpenseLogFragment.RC_FILTER && resultCode == RESULT_OK) {
            mSelectedVehicleIdx = data.getIntExtra(Util.getIntentName("vehicle.idx"), 0);
            Bundle bundle = new Bundle();
            bundle.putInt(Util.getIntentName("tab.pos"), 1);
            bundle.putBundle(Util.getIntentName("extra.filter"), data.getBundleExtra(Util.getIntentName("extra.filter")));
            setupContentView(R.id.nav_expense, bundle);

        } else if (requestCode == SparePartLogFragment.RC_FILTER && resultCode == RESULT_OK) {
            mSelectedVehicleIdx = data.getIntExtra(Util.getIntentName("vehicle.idx"), 0);
            Bundle bundle = new Bundle();
            // Spare-part filters reopen the service section rather than a section of their own, on
            // tab position 2 instead of 1.
            bundle.putInt(Util.getIntentName("tab.pos"), 2);
            bundle.putBundle(Util.getIntentName("extra.filter"), data.getBundleExtra(Util.getIntentName("extra.filter")));
            setupContentView(R.id.nav_service, bundle);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only records the toolbar's picked position; the current fragment is not rebuilt here, and
     * the value takes effect on the next setupContentView call.
     */
    @Override
    protected void onVehicleSelected(final Vehicle vehicle, final int position) {
        // Kept for the next section's toolbar.
        mSelectedVehicleIdx = position;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Feedback and settings open separate activities and logout asks for confirmation; every
        // other item id goes to setupContentView, which recolors with the default colors and
        // replaces no fragment for ids it doesn't match.
        switch (item.getItemId()) {
            case R.id.nav_feedback:
                startActivity(new Intent(getActivity(), FeedbackActivity.class));
                break;

            case R.id.nav_settings:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;

            case R.id.nav_logout:
                confirmLogout();
                break;

            default:
                // A drawer pick switches without broadcasting the vehicle; setupContentView resets
                // the flag to true once the switch is made.
                mBroadcastVehicle = false;
                setupContentView(item.getItemId());
                break;
        }

        // The drawer is closed after every pick, and returning true marks the item as handled and
        // selected.
        closeDrawer();
        return true;
    }

    private void closeDrawer() {
        // Closing is posted 100 ms later on a Handler bound to the calling (main) thread's looper
        // rather than done at once.
        new Handler().postDelayed(() -> {
            mDrawer.closeDrawer(GravityCompat.START);
        }, 100);
    }

    private void setupSideMenu() {
        // Setup Drawer Menu
        mDrawer = findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar's navigation button; the same string is given for both
        // the open and close descriptions, and syncState matches the icon to the drawer's current
        // state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, getToolbar(), R.string.text_close, R.string.text_close);
        mDrawer.setDrawerListener(toggle);
        toggle.syncState();

        // Setup Side Menu
        mNavigationView = findViewById(R.id.nav_view);
        // Cached because setupBarColor repaints this header's background on every section switch.
        mSideNavTopView = mNavigationView.getHeaderView(0);
        mNavigationView.setNavigationItemSelectedListener(this);
        setupSideMenuUser();
    }

    private void setupSideMenuUser() {
        View headerView = mNavigationView.getHeaderView(0);
        TextView email = headerView.findViewById(R.id.tv_email);
        TextView name = headerView.findViewById(R.id.tv_name);
        ImageView photo = headerView.findViewById(R.id.iv_photo);

        // Relies on a current user being available; its email, name and photo URL fill the drawer
        // header.
        User user = getCurrentUser();
        email.setText(user.email);
        name.setText(user.name);

        // Glide shows default_user while the photo loads and if it fails, keeps the source data in
        // the disk cache and crops the image through CircleTransform.
        RequestBuilder builder = Glide.with(getActivity())
                .load(user.photo)
                .placeholder(R.drawable.default_user)
                .error(R.drawable.default_user)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .transform(new CircleTransform(getActivity()));
        builder.into(photo);

        photo.setOnClickListener(view -> {
        });
    }

    private void initMessage(Bundle savedInstance) {
        // A restored state bundle wins over the launch intent's extras; with neither bundle, or no
        // message key in it, no toast is shown.
        Bundle bundle = savedInstance != null ? savedInstance : getIntent().getExtras();

        if (bundle != null) {
            String message = bundle.getString(Util.getIntentName("message"));
            if (message != null) {
                showToast(message);
            }
        }
    }

    /**
     * Starts from the default colors and header drawable, then swaps in a per-section set: for
     * example nav_fuel gives a red toolbar, dark red status bar and red header, while home,
     * calculator and converter keep the defaults.
     */
    private void setupBarColor(int index) {
        int colorPrimaryDark = ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark);
        int colorPrimary = ContextCompat.getColor(getActivity(), R.color.colorPrimary);
        Drawable sideNavBarDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.side_nav_bar);

        if (index == R.id.nav_fuel) {
            colorPrimaryDark = ContextCompat.getColor(getActivity(), R.color.colorRedDark);
            colorPrimary = ContextCompat.getColor(getActivity(), R.color.colorRed);
            sideNavBarDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.side_nav_bar_red);

        } else if (index == R.id.nav_service) {
            colorPrimaryDark = ContextCompat.getColor(getActivity(), R.color.colorBlueDark);
            colorPrimary = ContextCompat.getColor(getActivity(), R.color.colorBlue);
            sideNavBarDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.side_nav_bar_blue);

        } else if (index == R.id.nav_odometer) {
            colorPrimaryDark = ContextCompat.getColor(getActivity(), R.color.colorCyanDark);
            colorPrimary = ContextCompat.getColor(getActivity(), R.color.colorCyan);
            sideNavBarDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.side_nav_bar_cyan);

        } else if (index == R.id.nav_expense) {
            colorPrimaryDark = ContextCompat.getColor(getActivity(), R.color.colorOrangeDark);
            colorPrimary = ContextCompat.getColor(getActivity(), R.color.colorOrange);
            sideNavBarDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.side_nav_bar_orange);

        } else if (index == R.id.nav_schedule) {
            colorPrimaryDark = ContextCompat.getColor(getActivity(), R.color.colorGreenDark);
            colorPrimary = ContextCompat.getColor(getActivity(), R.color.colorGreen);
            sideNavBarDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.side_nav_bar_green);

        }

        // setStatusBarColor exists only from API 21, so older devices keep their existing status
        // bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(colorPrimaryDark);
        }

        getToolbar().setBackgroundColor(colorPrimary);
        mSideNavTopView.setBackground(sideNavBarDrawable);
    }

    private void setupContentView(int index) {
        setupContentView(index, null);
    }

    /**
     * savedInstance carries fragment arguments such as tab.pos and a filter bundle from
     * onActivityResult, or the saved state from onCreate. Each branch replaces whatever is in
     * content_frame using commitAllowingStateLoss, so a switch triggered after state has been
     * saved still commits instead of throwing. Calculator and converter share CalculatorFragment,
     * differing only by tab.pos 0 or 1, and do not call showCustomToolbar.
     */
    private void setupContentView(int index, Bundle savedInstance) {
        setupBarColor(index);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment;

        if (index == R.id.nav_home) {

            // Set title
            showCustomToolbar(getString(R.string.app_name), mSelectedVehicleIdx, mBroadcastVehicle);

            // Replace fragment with tab view of vehicles on home screen
            fragment = HomeFragment.newInstance(savedInstance);
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();

        } else if (index == R.id.nav_service) {

            // Set title
            showCustomToolbar(getString(R.string.text_service), mSelectedVehicleIdx, mBroadcastVehicle);

            // Replace fragment with tab view of vehicles on service screen
            fragment = ServiceFragment.newInstance(savedInstance);
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();

        } else if (index == R.id.nav_fuel) {

            // Set title
            showCustomToolbar(getString(R.string.text_fuel), mSelectedVehicleIdx, mBroadcastVehicle);

            // Replace fragment with tab view of vehicles on fuel screen
            fragment = FuelFragment.newInstance(savedInstance);
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();

        } else if (index == R.id.nav_odometer) {

            // Set title
            showCustomToolbar(getString(R.string.text_odometer), mSelectedVehicleIdx, mBroadcastVehicle);

            // Replace fragment with tab view of vehicles on odometer screen
            fragment = OdometerFragment.newInstance(savedInstance);
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();

        } else if (index == R.id.nav_expense) {

            // Set title
            showCustomToolbar(getString(R.string.text_expense), mSelectedVehicleIdx, mBroadcastVehicle);

            // Replace fragment with tab view of vehicles on expense screen
            fragment = ExpenseFragment.newInstance(savedInstance);
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();

        } else if (index == R.id.nav_schedule) {

            // Set title
            showCustomToolbar(getString(R.string.text_schedule), mSelectedVehicleIdx, mBroadcastVehicle);

            // Replace fragment with tab view of vehicles on schedule screen
            fragment = ScheduleFragment.newInstance(savedInstance);
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();

        } else if (index == R.id.nav_calculator) {

            Bundle bundle = new Bundle();
            bundle.putInt(Util.getIntentName("tab.pos"), 0);
            fragment = CalculatorFragment.newInstance(bundle);
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();

        } else if (index == R.id.nav_converter) {

            Bundle bundle = new Bundle();
            bundle.putInt(Util.getIntentName("tab.pos"), 1);
            fragment = CalculatorFragment.newInstance(bundle);
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
        }

        // Reset to true on every init
        mBroadcastVehicle = true;
    }

    /**
     * equals is called on getFcmToken's result, so it must not be null. With an empty token only
     * Play Services is checked; otherwise the registration service starts only when refreshToken
     * returns true.
     */
    private void initFCM() {
        debug("FCM Token: " + getFcmToken());

        if (getFcmToken().equals("")) {
            checkPlayServices();

        } else if (refreshToken()) {
            final Intent intent = new Intent(this, RegistrationTokenService.class);
            startService(intent);
        }
    }

    private void checkPlayServices() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Request code handed to the resolution dialog; onActivityResult in this class has no
        // branch for it.
        final int PLAY_SERVICES_RESOLUTION_REQUEST = 2404;
        int status = googleApiAvailability.isGooglePlayServicesAvailable(this.getApplicationContext());

        // A dialog appears only for errors Play Services marks as user-resolvable; SUCCESS and
        // unresolvable statuses show nothing.
        if (status != ConnectionResult.SUCCESS && googleApiAvailability.isUserResolvableError(status)) {
            googleApiAvailability.getErrorDialog(getActivity(), status, PLAY_SERVICES_RESOLUTION_REQUEST).show();
        }
    }

    private void setupInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loaded once per creation. Success stores the ad and attaches its callbacks; failure
        // leaves mInterstitialAd null, which makes logout go straight to the sign-in screen.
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
        // Attaches the callbacks that finish a logout: dismissal and show failure both open
        // SignInActivity and finish this activity, and a successful show clears the field so the
        // same ad is not shown twice.
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                Debug.i("The ad was dismissed.");
                startActivity(new Intent(getActivity(), SignInActivity.class));
                getActivity().finish();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Debug.i("The ad failed to show.");
                startActivity(new Intent(getActivity(), SignInActivity.class));
                getActivity().finish();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                mInterstitialAd = null;
                Debug.i("The ad was shown.");
            }
        });
    }

    private void confirmLogout() {
        // Dialog id 1; the positive button runs logout and the negative button does nothing.
        showAlert(1, getString(R.string.text_confirm_logout), R.string.text_cancel, R.string.text_yes, new CustomAlert.OnButtonClickListener() {
            @Override
            public void onPositiveClick(int id) {
                logout();
            }

            @Override
            public void onNegativeClick(int id) {
            }
        });
    }

    /**
     * deleteAlarm looks up alarms by getCurrentUser().id, so it stays ahead of flushUser. The Facebook
     * session is logged out whichever way the screen is left.
     */
    private void logout() {
        deleteAlarm();
        deleteUserData();
        flushUser();

        LoginManager.getInstance().logOut();

        // With a loaded ad, navigation to sign-in happens later in its dismissal or show-failure
        // callback instead of here.
        if (mInterstitialAd != null) {
            mInterstitialAd.show(MainActivity.this);
        } else {
            startActivity(new Intent(getActivity(), SignInActivity.class));
            finish();
        }
    }

    /**
     * Cancels each of the current user's scheduled alarms and then removes their rows from the
     * alarm table.
     */
    private void deleteAlarm() {
        AlarmManagerDb db = new AlarmManagerDb(getDatabase());
        ArrayList<ScheduleAlarm> arrayList = db.getAll(getCurrentUser().id);

        // A null list returns early, skipping deleteAll as well; an empty list still reaches
        // deleteAll.
        if (arrayList == null) {
            return;
        }

        for (ScheduleAlarm item : arrayList) {
            // The system AlarmManager used to cancel each rebuilt PendingIntent.
            AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            debug("Cancel existing alarm id " + item.id);

            Intent intent0 = new Intent(getActivity(), AlarmReceiver.class);
            intent0.putExtra(Util.getIntentName("log.id"), item.scheduleId);
            intent0.putExtra(Util.getIntentName("schedule.id"), item.scheduleId);
            intent0.putExtra(Util.getIntentName("schedule.type"), item.type);
            intent0.putExtra(Util.getIntentName("schedule.name"), item.name);
            intent0.putExtra(Util.getIntentName("schedule.date"), item.date);
            intent0.putExtra(Util.getIntentName("schedule.km"), item.km);

            // PendingIntent matching ignores extras, so what pairs this with the scheduled alarm
            // is the AlarmReceiver component and the request code parsed from item.id; parseInt
            // throws if that id is not numeric.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, Integer.parseInt(item.id), intent0, PendingIntent.FLAG_UPDATE_CURRENT);
            manager.cancel(pendingIntent);
        }

        // Rows are removed only after every alarm in the list has been cancelled.
        db.deleteAll(getCurrentUser().id);
    }

    private void deleteUserData() {
        // Clears the stored user data through SyncDb before logout flushes the current user.
        SyncDb db = new SyncDb(getDatabase());
        db.emptyUserData();
    }
}
