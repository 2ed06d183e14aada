/*
 * Hosts the fuel screen: three ViewPager tabs (a dashboard, a fuel log list and a station list), a
 * floating action button whose action depends on the tab, and a banner ad. onCreateView sets up
 * the button first, then the tabs, then the ad. The TabAdapter reports tab changes through
 * onTabSelected, which records the position and hides the button on the dashboard tab. Arguments
 * may choose the starting tab and pass a filter on to the log and station tabs.
 */
package com.cymetec.android.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.tabs.TabLayout;
import com.cymetec.android.R;
import com.cymetec.android.ui.activity.FuelLogAddActivity;
import com.cymetec.android.ui.activity.LocationAddActivity;
import com.cymetec.android.ui.adapter.TabAdapter;
import com.cymetec.android.util.Util;
import com.cymetec.android.ui.activity.MainActivity;

public class FuelFragment extends BaseFragment implements TabAdapter.OnTabSelectedListener {

    private FloatingActionButton mFab;
    /**
     * Starts at 0, the dashboard, which matches the button being hidden at first.
     */
    private int mTabPosition = 0;
    private TabAdapter mTabAdapter;

    /**
     * The arguments may hold the starting tab position and a filter bundle; updateTabView reads
     * both.
     */
    public static FuelFragment newInstance(Bundle args) {
        FuelFragment fragment = new FuelFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fuel, container, false);
        updateContentView(rootView);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle args = getArguments();
        if (args != null) {
            outState.putAll(args);
        }
    }

    @Override
    public void onDestroy() {
        debug("Destroy");
        // The adapter is only created in onCreateView, so it is null if the view was never built.
        if (mTabAdapter != null) {
            mTabAdapter.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onTabSelected(int position) {
        // Without the button, the position is not recorded either, and clicks keep using the
        // previous tab.
        if (mFab == null) {
            return;
        }
        mTabPosition = position;
        // The dashboard has nothing to add, so the button is hidden there and shown on the log and
        // station tabs.
        if (position == 0) {
            mFab.hide(true);
        } else {
            mFab.show(true);
        }
    }

    private void updateContentView(View view) {
        updateFabView(view);
        updateTabView(view);
        setupAds(view);
    }

    private void updateTabView(View view) {
        Bundle args = getArguments();
        int position = 0;
        // The same bundle goes to both the log and station tabs; with no arguments, position stays
        // 0, the dashboard.
        Bundle logBundle = new Bundle();
        if (args != null) {
            position = args.getInt(Util.getIntentName("tab.pos"));
            Bundle filter = args.getBundle(Util.getIntentName("extra.filter"));
            if (filter != null) {
                logBundle.putBundle(Util.getIntentName("extra.filter"), filter);
            }
        }

        // openAddLocationActivity sends the same location type, so the station tab and new
        // locations use one type.
        logBundle.putString(Util.getIntentName("location.type"), "1");

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        ViewPager viewPager = view.findViewById(R.id.vp_fuel);

        mTabAdapter = new TabAdapter(getBaseActivity(), viewPager, tabLayout, this, null);

        mTabAdapter.addTab(getString(R.string.text_dashboard), FuelDashboardFrament.class, null);
        mTabAdapter.addTab(getString(R.string.text_history), FuelLogFragment.class, logBundle);
        mTabAdapter.addTab(getString(R.string.text_gas_station), LocationFragment.class, logBundle);

        // getTabAt returns null for a position outside the three tabs, so an out-of-range argument
        // leaves the default tab selected.
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null) {
            tab.select();
        }
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // A limit of 2 keeps both other pages alive beside whichever page is shown, so all three
        // tabs stay created while swiping.
        viewPager.setOffscreenPageLimit(2);
    }

    private void updateFabView(View view) {
        mFab = view.findViewById(R.id.fab);
        // Hidden without animation because the screen opens on the dashboard by default; selecting
        // another tab shows it again.
        mFab.hide(false);
        mFab.setOnClickListener(view1 -> {
            if (mTabPosition == 1) {
                openAddFuelLogActivity();
            } else if (mTabPosition == 2) {
                openAddLocationActivity();
            }
        });
    }

    private void setupAds(View rootView) {
        MobileAds.initialize(getLifecycleActivity(), status -> {
        });

        AdView mAdView = rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        // The ad view keeps its layout visibility until an ad loads, and is then made visible.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }
        });

        mAdView.loadAd(adRequest);
    }

    private void openAddFuelLogActivity() {
        Intent intent = new Intent(getLifecycleActivity(), FuelLogAddActivity.class);
        intent.putExtra(Util.getIntentName("vehicle.idx"), getSelectedVehicleIdx());
        // Started from the activity, so result RC_ADD_FUEL is delivered to the activity rather than to
        // this fragment.
        getLifecycleActivity().startActivityForResult(intent, MainActivity.RC_ADD_FUEL);
    }

    private void openAddLocationActivity() {
        Intent intent = new Intent(getLifecycleActivity(), LocationAddActivity.class);
        // The same type that the station tab receives, so a new location belongs to the list shown
        // there.
        intent.putExtra(Util.getIntentName("location.type"), "1");
        startActivity(intent);
    }
}
