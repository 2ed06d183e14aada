/*
 * Builds the home screen: a tab pager with a dashboard tab and a vehicle list tab, two floating
 * buttons whose visibility follows the selected tab, and a banner ad. The tab adapter reports tab
 * changes to onTabSelected. On the first tab it shows the menu of add actions; on the other it
 * shows the single add vehicle button. Each menu action opens a form through the host activity
 * with the selected vehicle index and a request code from MainActivity, then closes the menu. Both
 * buttons start hidden, and the menu button appears after a short delay.
 */
package com.cymetec.android.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.tabs.TabLayout;
import com.cymetec.android.R;
import com.cymetec.android.ui.activity.AddVehicleActivity;
import com.cymetec.android.ui.activity.ExpenseLogAddActivity;
import com.cymetec.android.ui.activity.FuelLogAddActivity;
import com.cymetec.android.ui.activity.OdometerLogAddActivity;
import com.cymetec.android.ui.activity.ScheduleAddActivity;
import com.cymetec.android.ui.activity.ServiceLogAddActivity;
import com.cymetec.android.ui.adapter.TabAdapter;
import com.cymetec.android.util.Util;
import com.cymetec.android.ui.activity.MainActivity;

public class HomeFragment extends BaseFragment
        implements TabAdapter.OnTabSelectedListener, TabAdapter.OnPageChangeListener, View.OnClickListener {

    private TabAdapter mTabAdapter;
    private FloatingActionMenu mFabMenu;
    private FloatingActionButton mFab;

    /**
     * Delay in milliseconds before the FAB menu button is first shown.
     */
    private static final int FAB_DELAY = 400;

    /**
     * Init instance
     *
     * @param bundle arguments
     * @return instance of {@link HomeFragment}
     */
    public static HomeFragment newInstance(Bundle bundle) {
        // Arguments are set on the fragment so they remain available after the system recreates
        // it.
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(bundle);

        return fragment;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // init fab
        updateFab(view);

        // updateFab runs first, so mFabMenu and mFab are set before the tab adapter can call
        // onTabSelected.
        updateTabView(view);

        setupAds(view);

        return view;
    }

    @Override
    public void onDestroy() {
        debug("Destroy");
        // The adapter is null if onCreateView never ran.
        if (mTabAdapter != null) mTabAdapter.destroy();

        super.onDestroy();
    }

    private void updateTabView(View containerView) {
        TabLayout tabLayout = containerView.findViewById(R.id.tab_layout);
        ViewPager viewPager = containerView.findViewById(R.id.view_pager);

        mTabAdapter = new TabAdapter(getBaseActivity(), viewPager, tabLayout, this, null);
        // Tabs are added in this order, so position 0 is the dashboard and position 1 the vehicle
        // list, as onTabSelected assumes.
        mTabAdapter.addTab(getString(R.string.text_dashboard), DashboardFragment.class, null);
        mTabAdapter.addTab(getString(R.string.text_vehicle), VehicleListFragment.class, null);
    }

    @Override
    public void onTabSelected(int position) {
        // Position 0 is the dashboard tab; any other position is the vehicle tab.
        if (position == 0) {
            // Show the FAB menu, hide the single FAB
            mFabMenu.showMenuButton(true);
            mFab.hide(true);
        } else {
            // On the vehicle tab only the add vehicle button shows, animated in while the menu
            // button animates out.
            mFab.show(true);
            mFabMenu.hideMenuButton(true);
        }
    }

    private void updateFab(View mainView) {
        mFabMenu = mainView.findViewById(R.id.fab_menu);
        mFab = mainView.findViewById(R.id.fab);
        // close the menu on a tap outside, start with the FAB button and the menu hidden
        mFabMenu.setClosedOnTouchOutside(true);
        // Passing false hides both buttons without animation, so neither is visible before the
        // delayed show.
        mFabMenu.hideMenuButton(false);
        mFab.hide(false);


        // set on click listener to all of the FAB
        mFab.setOnClickListener(v ->{
            // Launch Add new vehicle
            Intent intent = new Intent(getLifecycleActivity(), AddVehicleActivity.class);
            // Sends false for the launch, edit and skip extras; the result returns to the host
            // activity under RC_ADD_VEHICLE.
            intent.putExtra(Util.getIntentName("launch"), false);
            intent.putExtra(Util.getIntentName("edit"), false);
            intent.putExtra(Util.getIntentName("skip"), false);
            getLifecycleActivity().startActivityForResult(intent, MainActivity.RC_ADD_VEHICLE);
        });

        // All five menu actions share onClick, which tells them apart by view id.
        mainView.findViewById(R.id.fab_fuel).setOnClickListener(this);
        mainView.findViewById(R.id.fab_odometer).setOnClickListener(this);
        mainView.findViewById(R.id.fab_expense).setOnClickListener(this);
        mainView.findViewById(R.id.fab_service).setOnClickListener(this);

        mainView.findViewById(R.id.fab_schedule).setOnClickListener(this);

        //show the menu button
        new Handler().postDelayed(() ->{
            // Posted on a Handler made on the creating thread's looper, so this runs FAB_DELAY
            // milliseconds later, animating the menu button in.
            mFabMenu.showMenuButton(true);
        }, FAB_DELAY);
    }

    @Override
    public void onClick(View v) {
        // Each branch opens its form through the host activity, passing the selected vehicle index
        // and the matching MainActivity request code, then closes the menu with animation.
        if (v.getId() == R.id.fab_fuel) {
            // Open Fuel Log
            Intent intent = new Intent(getLifecycleActivity(), FuelLogAddActivity.class);
            intent.putExtra(Util.getIntentName("vehicle.idx"), getSelectedVehicleIdx());
            getLifecycleActivity().startActivityForResult(intent, MainActivity.RC_ADD_FUEL);
            mFabMenu.close(true);
        } else if (v.getId() == R.id.fab_odometer) {
            // Open Odometer form
            Intent intent = new Intent(getLifecycleActivity(), OdometerLogAddActivity.class);
            intent.putExtra(Util.getIntentName("vehicle.idx"), getSelectedVehicleIdx());
            getLifecycleActivity().startActivityForResult(intent, MainActivity.RC_ADD_ODOMETER);
            mFabMenu.close(true);
        } else if (v.getId() == R.id.fab_expense) {
            // Open Expense form
            Intent intent = new Intent(getLifecycleActivity(), ExpenseLogAddActivity.class);
            intent.putExtra(Util.getIntentName("vehicle.idx"), getSelectedVehicleIdx());
            getLifecycleActivity().startActivityForResult(intent, MainActivity.RC_ADD_EXPENSE);
            mFabMenu.close(true);
        } else if (v.getId() == R.id.fab_service) {
            // Open Service form
            Intent intent = new Intent(getLifecycleActivity(), ServiceLogAddActivity.class);
            intent.putExtra(Util.getIntentName("vehicle.idx"), getSelectedVehicleIdx());
            getLifecycleActivity().startActivityForResult(intent, MainActivity.RC_ADD_SERVICE);
            mFabMenu.close(true);
        } else if (v.getId() == R.id.fab_schedule) {
            // Open Schedule form
            Intent intent = new Intent(getLifecycleActivity(), ScheduleAddActivity.class);
            intent.putExtra(Util.getIntentName("vehicle.idx"), getSelectedVehicleIdx());
            getLifecycleActivity().startActivityForResult(intent, MainActivity.RC_ADD_SCHEDULE);
            mFabMenu.close(true);
        }

    }

    /**
     * The pager callbacks are empty; tab changes are handled in onTabSelected.
     */
    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }


    private void setupAds(View view) {
        // The initialization callback does nothing; the ad request below is built and loaded right
        // away.
        MobileAds.initialize(getLifecycleActivity(), initializationStatus -> {
        });

        final AdView mAdView = view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Makes the ad view visible once an ad has loaded; no listener method handles a failed
        // load.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }
        });

        mAdView.loadAd(adRequest);
    }
}
