/*
 * Shows one vehicle's odometer records in two tabs, a dashboard and a history log, under a toolbar
 * titled with the vehicle's name, plus a banner ad. The vehicle is looked up from the vehicle.idx
 * entry of the validated bundle, and that same bundle is passed to both tab fragments. Activity
 * results are forwarded to the history fragment, and the launch extras are copied into saved state
 * so a recreated activity finds the same vehicle.
 */
package com.cymetec.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.tabs.TabLayout;
import com.cymetec.android.R;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.ui.adapter.TabAdapter;
import com.cymetec.android.ui.fragment.OdometerDashboardFragment;
import com.cymetec.android.ui.fragment.OdometerLogFragment;
import com.cymetec.android.util.Util;

public class OdometerLogActivity extends BaseActivity {

    private TabAdapter mTabAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_odometer_log);

        // The database is enabled before VehicleDb is built on it.
        enableDatabase();
        VehicleDb vehicleDb = new VehicleDb(getDatabase());

        Bundle bundle = validateIntentExtra(savedInstanceState);
        // vehicle.idx is read as a String key and passed to getDetail; the returned vehicle's name
        // titles the toolbar.
        Vehicle vehicle = vehicleDb.getDetail(bundle.getString(Util.getIntentName("vehicle.idx")));

        // Setup subactivity
        setupSubActivity(getString(R.string.text_odometer));
        showCustomToolbar(getString(R.string.text_odometer), vehicle.name);

        // Setup Tab View
        updateTabView(bundle);

        // Setup Ads
        setupAds();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pass the intent extras on to the recreated activity
        outState.putAll(getIntent().getExtras());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the fragment registered at position 1, the history tab added second in
        // updateTabView.
        mTabAdapter.getRegisteredFragment(1).onActivityResult(requestCode, resultCode, data);
    }

    private void updateTabView(Bundle savedInstance) {
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        ViewPager pager = findViewById(R.id.vp_service);

        // Setup Tab Navigation Adapter
        mTabAdapter = new TabAdapter(getActivity(), pager, tabLayout, null, null);
        mTabAdapter.addTab(getString(R.string.text_dashboard), OdometerDashboardFragment.class, savedInstance);
        mTabAdapter.addTab(getString(R.string.text_history), OdometerLogFragment.class, savedInstance);
        // Keeps one page on each side alive, so with two tabs both fragments stay created while
        // either one is shown.
        pager.setOffscreenPageLimit(1);
    }

    private void setupAds() {
        // The initialization listener does nothing, and the banner request below is made without
        // waiting for initialization to complete.
        MobileAds.initialize(OdometerLogActivity.this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
}
