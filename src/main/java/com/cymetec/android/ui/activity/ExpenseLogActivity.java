/*
 * Shows one vehicle's expenses in two tabs, a dashboard and a history, under a toolbar that
 * carries the vehicle's name, with a banner ad below. Both tab fragments receive the same argument
 * bundle from validateIntentExtra. onSaveInstanceState copies every intent extra into the saved
 * state, so recreation rebuilds the same bundle. Every activity result is forwarded to the history
 * tab's fragment.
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
import com.cymetec.android.ui.fragment.ExpenseDashboardFragment;
import com.cymetec.android.ui.fragment.ExpenseLogFragment;
import com.cymetec.android.util.Util;

public class ExpenseLogActivity extends BaseActivity {

    /**
     * Kept as a field so that onActivityResult can reach the fragment registered at index 1.
     */
    private TabAdapter mTabAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_log);
        enableDatabase();
        VehicleDb vehicleDb = new VehicleDb(getDatabase());
        Bundle args = validateIntentExtra(savedInstanceState);
        // The vehicle is looked up by the id stored under the vehicle.idx extra name. This uses
        // the database, which enableDatabase must open before this line.
        Vehicle vehicle = vehicleDb.getDetail(args.getString(Util.getIntentName("vehicle.idx")));
        String vehicleName = vehicle.name;

        setupSubActivity(getString(R.string.text_expense));
        showCustomToolbar(getString(R.string.text_expense), vehicleName);
        updateTabView(args);
        setupAds();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The extras are merged into the saved state instead of being rebuilt. This keeps the
        // vehicle id available to validateIntentExtra after recreation.
        savedInstanceState.putAll(getIntent().getExtras());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)    {
        super.onActivityResult(requestCode, resultCode, data);
        // Index 1 is the history tab, because it was the second tab added. The result reaches it
        // only if that fragment has been registered by the adapter.
        mTabAdapter.getRegisteredFragment(1).onActivityResult(requestCode, resultCode, data);
    }

    private void updateTabView(Bundle args){
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        ViewPager viewPager = findViewById(R.id.vp_service);
        mTabAdapter = new TabAdapter(getActivity(), viewPager, tabLayout, null, null);
        mTabAdapter.addTab(getString(R.string.text_dashboard), ExpenseDashboardFragment.class, args);
        mTabAdapter.addTab(getString(R.string.text_history), ExpenseLogFragment.class, args);
        // With two tabs, a limit of 1 keeps the other page alive, so both fragments stay created
        // while either tab is shown.
        viewPager.setOffscreenPageLimit(1);
    }

    private void setupAds(){
        // The completion callback is empty, and the ad request below does not wait for
        // initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
}
