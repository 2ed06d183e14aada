/*
 * Hosts the expense section as four tabs in a ViewPager (dashboard, history, category, location),
 * together with a floating action button and a banner ad. onCreateView sets up the button first,
 * then the tabs, then the ad. The tab position reported through onTabSelected controls both the
 * button's visibility and what a tap opens: tab 0 hides the button, while tabs 1 to 3 show it and
 * open the screen for adding an expense log, an expense type or a location. The arguments can
 * choose the starting tab and supply a filter bundle that is forwarded to the history and location
 * tabs.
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
import com.cymetec.android.ui.activity.ExpenseLogAddActivity;
import com.cymetec.android.ui.activity.ExpenseTypeAddActivity;
import com.cymetec.android.ui.activity.LocationAddActivity;
import com.cymetec.android.ui.adapter.TabAdapter;
import com.cymetec.android.util.Util;

public class ExpenseFragment extends BaseFragment implements
        TabAdapter.OnTabSelectedListener {

    /**
     * Null until updatFabView runs; onTabSelected returns early while it is null.
     */
    private FloatingActionButton mFab;
    private TabAdapter mTabAdapter;
    /**
     * Holds the last reported tab; it starts at 0, which matches the button being hidden at start.
     */
    private int mTabPosition = 0;

    public static ExpenseFragment newInstance(Bundle bundle) {
        ExpenseFragment fragment = new ExpenseFragment();
        // The bundle may carry the "tab.pos" and "extra.filter" keys that updatTabView reads.
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_expense, container, false);

        updateContentView(rootView);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Bundle arg = getArguments();
        // keep default vehicle
        if (arg != null) savedInstanceState.putAll(arg);
    }

    @Override
    public void onTabSelected(int position) {
        if (mFab == null) return;

        mTabPosition = position;

        // Position 0 (the dashboard) hides the button; positions 1 to 3 show it, with animation.
        if (position == 0) {
            mFab.hide(true);
        } else {
            mFab.show(true);
        }
    }

    @Override
    public void onDestroy() {
        debug("Destroy");

        if (mTabAdapter != null) mTabAdapter.destroy();

        super.onDestroy();
    }

    private void updateContentView(View rootView) {
        // The button is set up before the tabs, so any selection reported while the tabs are built
        // finds mFab already set.
        updatFabView(rootView);

        updatTabView(rootView);

        setupAds(rootView);
    }

    private void updatTabView(View rootView) {
        Bundle arg = getArguments();
        // With no arguments, the dashboard tab is selected and no filter is forwarded.
        int pos = 0;
        Bundle filterArg = new Bundle();

        if (arg != null) {
            // getInt returns 0 when the key is missing, which selects the dashboard.
            pos = arg.getInt(Util.getIntentName("tab.pos"));

            Bundle locFilterArg = arg.getBundle(Util.getIntentName("extra.filter"));
            if (locFilterArg != null) {
                filterArg.putBundle(
                        Util.getIntentName("extra.filter"),
                        locFilterArg
                );
            }
        }

        // The same bundle goes to both the history tab and the location tab; its location type
        // value matches the one passed by openAddLocationActivity.
        filterArg.putString(
                Util.getIntentName("location.type"),
                "4"
        );

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.vp_fuel);

        // The order of the addTab calls fixes the positions used by onTabSelected and the button
        // listener: 0 dashboard, 1 history, 2 category, 3 location.
        mTabAdapter = new TabAdapter(getBaseActivity(), viewPager, tabLayout, this, null);
        mTabAdapter.addTab(
                getString(R.string.text_dashboard),
                ExpenseDashboardFragment.class,
                null
        );
        mTabAdapter.addTab(
                getString(R.string.text_history),
                ExpenseLogFragment.class,
                filterArg
        );
        mTabAdapter.addTab(
                getString(R.string.text_category),
                ExpenseTypeFragment.class,
                null
        );
        mTabAdapter.addTab(
                getString(R.string.text_location),
                LocationFragment.class,
                filterArg
        );

        // getTabAt returns null for an out-of-range position, and the default tab is then kept.
        TabLayout.Tab tab = tabLayout.getTabAt(pos);
        if (tab != null) tab.select();

        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // With four pages, a limit of 3 keeps every page alive while the user switches tabs.
        viewPager.setOffscreenPageLimit(3);
    }

    private void updatFabView(View rootView) {
        mFab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        // Hidden without animation at start; it appears when a tab other than 0 is selected.
        mFab.hide(false);

        // Tab 0 has no branch, so a tap there does nothing.
        mFab.setOnClickListener(v -> {
            if (mTabPosition == 1) {
                openAddExpenseActivity();
            } else if (mTabPosition == 2) {
                openAddExpenseTypeActivity();
            } else if (mTabPosition == 3) {
                openAddLocationActivity();
            }
        });
    }

    private void setupAds(View rootView) {
        MobileAds.initialize(getLifecycleActivity(), initializationStatus -> {});

        AdView mAdView = rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        // The ad view only becomes visible once an ad has loaded.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                mAdView.setVisibility(View.VISIBLE);
            }
        });
        mAdView.loadAd(adRequest);
    }

    private void openAddExpenseActivity() {
        Intent intent = new Intent(getLifecycleActivity(), ExpenseLogAddActivity.class);
        intent.putExtra(
                Util.getIntentName("vehicle.idx"),
                getSelectedVehicleIdx()
        );
        // Started through the activity rather than the fragment, so the result for request code
        // 1005 arrives in the activity's onActivityResult.
        getLifecycleActivity().startActivityForResult(
                intent,
                1005
        );
    }

    private void openAddExpenseTypeActivity() {
        Intent intent = new Intent(getLifecycleActivity(), ExpenseTypeAddActivity.class);
        startActivity(intent);
    }

    private void openAddLocationActivity() {
        Intent intent = new Intent(getLifecycleActivity(), LocationAddActivity.class);
        intent.putExtra(
                Util.getIntentName("location.type"),
                "4"
        );
        startActivity(intent);
    }
}
