/*
 * Shows fuel data for one vehicle in two tabs, a dashboard and a history list, and passes the same
 * extras bundle to both. The vehicle key comes from validateIntentExtra (intent or saved state)
 * and is looked up in VehicleDb to put the vehicle's name in the toolbar. Activity results are
 * passed on to the fragment registered at index 1, the second tab added. A banner ad is also
 * loaded.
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
import com.cymetec.android.ui.fragment.FuelDashboardFrament;
import com.cymetec.android.ui.fragment.FuelLogFragment;
import com.cymetec.android.util.Util;

public class FuelLogActivity extends BaseActivity {

	private TabAdapter mTabAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fuel_log);
		
		// Called before getDatabase() is handed to VehicleDb below.
		enableDatabase();	

		VehicleDb db = new VehicleDb(getDatabase());
		Bundle extras = validateIntentExtra(savedInstanceState);
		String vIdx = extras.getString(Util.getIntentName("vehicle.idx"));
		Vehicle v = db.getDetail(vIdx);

		setupSubActivity(getString(R.string.text_fuel));
		showCustomToolbar(getString(R.string.text_fuel), v.name);
		updateTabView(extras);
		setupAds();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copies the intent extras so that after recreation validateIntentExtra still finds
		// "vehicle.idx".
		outState.putAll(getIntent().getExtras());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Index 1 is the history tab, the second one added in updateTabView.
		mTabAdapter.getRegisteredFragment(1).onActivityResult(requestCode, resultCode, data);
	}
	
	private void updateTabView(Bundle bundle) {
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		ViewPager viewPager = (ViewPager) findViewById(R.id.vp_service);

		mTabAdapter = new TabAdapter(getActivity(), viewPager, tabLayout, null, null);
		mTabAdapter.addTab(getString(R.string.text_dashboard), FuelDashboardFrament.class, bundle);
		mTabAdapter.addTab(getString(R.string.text_history), FuelLogFragment.class, bundle);
		
		// With only two tabs, a limit of one keeps both pages alive while switching between them.
		viewPager.setOffscreenPageLimit(1);
	}
	
	private void setupAds() {
		// The completion listener is empty, and loadAd below is called without waiting for it.
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			} 
		});

		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}
}
