/*
 * Hosts a three-tab pager of one vehicle's service records: a dashboard, a history list and a
 * spare-part list. onCreate opens the database and reads the vehicle id from the saved state or
 * the launch extras. It loads that vehicle to put its name in the toolbar, builds the tabs with
 * the same bundle for every fragment, then requests a banner ad. onSaveInstanceState copies the
 * launch extras so the id survives recreation. onActivityResult passes results on to the history
 * or spare-part fragment by tab position.
 */
package com.cymetec.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.material.tabs.TabLayout;
import com.cymetec.android.R;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.ui.adapter.TabAdapter;
import com.cymetec.android.ui.fragment.ServiceDashboardFragment;
import com.cymetec.android.ui.fragment.ServiceLogFragment;
import com.cymetec.android.ui.fragment.SparePartLogFragment;
import com.cymetec.android.util.Util;

/**
 * This activity provides service log information
 */
public class ServiceLogActivity extends BaseActivity {

    /**
     * Built in updateTabView during onCreate; onActivityResult looks fragments up in it by
     * position.
     */
    private TabAdapter mTabAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service_log);

        enableDatabase();

        VehicleDb vehicleDb = new VehicleDb(getDatabase());

        // The saved state is passed in so a recreated activity can recover the id, because
        // onSaveInstanceState writes the original extras into it.
        Bundle bundle = validateIntentExtra(savedInstanceState);
        String vehicleId =       bundle.getString(Util.getIntentName("vehicle.idx"));

        // Only the vehicle's name is used, as the toolbar subtitle.
        Vehicle vehicle = vehicleDb.getDetail(vehicleId);

        // Update the UI
        setupSubActivity(getString(R.string.text_service));
        showCustomToolbar(getString(R.string.text_service), vehicle.name);
        // The same bundle, holding the vehicle id, becomes the arguments of all three tabs.
        updateTabView(bundle);
        setupAds();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Copies every launch extra, so after recreation savedInstanceState carries the same keys
        // onCreate reads.
        bundle.putAll(getIntent().getExtras());
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // ServiceLogFragment.RC_FILTER goes to the history tab, everything else to the spare part tab
        int idx = 2;
        if(reqCode == ServiceLogFragment.RC_FILTER){
            idx = 1;
        }

        // Positions follow the addTab order in updateTabView (0 dashboard, 1 history, 2 spare
        // part), so reordering the tabs changes which fragment receives each result.
        mTabAdapter.getRegisteredFragment(idx).onActivityResult(reqCode, resultCode, data);
    }

    private void updateTabView(Bundle bundle) {
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        ViewPager viewPager = findViewById(R.id.vp_service);

        mTabAdapter = new TabAdapter(getActivity(), viewPager, tabLayout, null, null);

        mTabAdapter.addTab(getString(R.string.text_dashboard), ServiceDashboardFragment.class,   bundle);
        mTabAdapter.addTab(getString(R.string.text_history),   ServiceLogFragment.class,         bundle);
        mTabAdapter.addTab(getString(R.string.text_spare_part), SparePartLogFragment.class,      bundle);

        // With three pages, a limit of 2 keeps all three fragments alive whichever tab is showing,
        // so none is torn down while swiping.
        viewPager.setOffscreenPageLimit(2);
    }

    private void setupAds() {
        // The listener is empty and the ad request below is sent without waiting for
        // initialization to finish.
        MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }
}
