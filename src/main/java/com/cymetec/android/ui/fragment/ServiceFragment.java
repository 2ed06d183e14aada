/*
 * Builds a six-tab screen of service data: a ViewPager and TabLayout are wired through TabAdapter,
 * which reports tab changes back through onTabSelected. onTabSelected stores the position in
 * mTabPosition, and the floating button's click handler reads it to choose which add screen to
 * open. The fragment arguments can carry a starting tab and a filter bundle, and the filter is
 * passed to one of the two log tabs. The layout also holds a banner ad, which is shown only after
 * it loads.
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
import com.cymetec.android.ui.activity.LocationAddActivity;
import com.cymetec.android.ui.activity.ServiceLogAddActivity;
import com.cymetec.android.ui.activity.ServiceTypeAddActivity;
import com.cymetec.android.ui.activity.SparePartAddActivity;
import com.cymetec.android.ui.adapter.TabAdapter;
import com.cymetec.android.util.Util;
import com.cymetec.android.ui.activity.MainActivity;

public class ServiceFragment extends BaseFragment
        implements TabAdapter.OnTabSelectedListener
{
    // Properties
    private FloatingActionButton mFab;
    private TabAdapter mTabAdapter;
    /**
     * Starts at 0 (the dashboard tab). It is written only by onTabSelected and read by the fab
     * click listener.
     */
    private int mTabPosition = 0;


    // Static
    public static ServiceFragment newInstance(Bundle args)
    {
        ServiceFragment fragment = new ServiceFragment();
        fragment.setArguments(args);
        return fragment;
    }


    // Public Method
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_service, container, false);


        updateContentView(view);

        return view;
    }

    @Override public void onSaveInstanceState(Bundle outState)
    {
        // Copies every argument, including the tab position and filter, into the saved state.
        Bundle args = getArguments();
        if (args != null)
        {
            outState.putAll(args);
        }
    }

    @Override public void onTabSelected(int position)
    {
        // mFab is null until updateFabView runs. A selection that arrives earlier is dropped, and
        // mTabPosition is not updated for it.
        if (mFab == null)
        {
            return;
        }
        mTabPosition = position;
        // Tab 0 is the dashboard, which has no add action, so the button is hidden there with
        // animation. Every other tab shows it.
        if (position == 0)
        {
            mFab.hide(true);
        }
        else
        {
            mFab.show(true);
        }
    }

    @Override public void onDestroy()
    {
        debug("Destroyed: " + getClass().getCanonicalName());

        if (mTabAdapter != null) mTabAdapter.destroy();

        super.onDestroy();
    }


    // Private Method
    private void updateContentView(View view)
    {
        // The fab is set up before the tabs, so any onTabSelected call caused by selecting the
        // starting tab in updateTabView finds mFab already set.
        updateFabView(view);

        updateTabView(view);

        setupAds(view);
    }

    private void updateTabView(View view)
    {
        Bundle args = getArguments();

        Bundle serviceLogArgs = new Bundle();
        Bundle sparePartLogArgs = new Bundle();
        int tabPosition = 0;

        if(args != null)
        {
            // getInt returns 0 when the key is absent, so the dashboard is the default tab.
            tabPosition = args.getInt(Util.getIntentName("tab.pos"));

            Bundle filterExtras = args.getBundle(Util.getIntentName("extra.filter"));
            if (filterExtras != null)
            {
                // The filter goes to the history tab only when the position is 1. Any other
                // position, for example 0 or 2, sends it to the spare-part log tab.
                if(tabPosition == 1)
                {
                    serviceLogArgs.putBundle(Util.getIntentName("extra.filter"), filterExtras);
                }
                else
                {
                    sparePartLogArgs.putBundle(Util.getIntentName("extra.filter"), filterExtras);
                }
            }
        }


        // Both bundles get location type "2", the same value openAddLocationActivity passes.
        serviceLogArgs.putString(Util.getIntentName("location.type"), "2");
        sparePartLogArgs.putString(Util.getIntentName("location.type"), "2");


        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        ViewPager pager = (ViewPager) view.findViewById(R.id.vp_fuel);

        mTabAdapter = new TabAdapter(getBaseActivity(), pager, tabLayout, this, null);
        mTabAdapter.addTab(getString(R.string.text_dashboard), ServiceDashboardFragment.class, null);
        mTabAdapter.addTab(getString(R.string.text_history), ServiceLogFragment.class, serviceLogArgs);
        mTabAdapter.addTab(getString(R.string.text_spare_part), SparePartLogFragment.class, sparePartLogArgs);
        mTabAdapter.addTab(getString(R.string.text_category), ServiceTypeFragment.class, null);
        // The workshop and spare-part tabs reuse serviceLogArgs, so they also get location type
        // "2". When the starting tab is 1, they get the filter bundle as well.
        mTabAdapter.addTab(getString(R.string.text_workshop), LocationFragment.class, serviceLogArgs);
        mTabAdapter.addTab(getString(R.string.text_spare_part), SparePartFragment.class, serviceLogArgs);

        // getTabAt returns null for an out-of-range index, so a bad position leaves the default
        // selection in place.
        TabLayout.Tab tab = tabLayout.getTabAt(tabPosition);
        if (tab != null) {
            tab.select();
        }
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // With six pages, a limit of 5 keeps the current page and all five others alive, so
        // switching tabs does not recreate them.
        pager.setOffscreenPageLimit(5);
    }

    private void updateFabView(View view)
    {
        mFab = view.findViewById(R.id.fab);
        mFab.hide(false);

        mFab.setOnClickListener(v -> {
            // Tabs 1 (history) and 2 (spare-part log) both open the service log form. Tab 3 opens
            // the category form and tab 4 the workshop form. Tab 5 falls to default, and so would
            // 0, though the button is hidden on that tab.
            switch (mTabPosition)
            {
                case 1:
                case 2:
                    openAddServiceActivity();
                    break;
                case 3:
                    openAddServiceTypeActivity();
                    break;
                case 4:
                    openAddLocationActivity();
                    break;
                default:
                    openAddSparePartActivity();
            }
        });
    }

    private void setupAds(View view)
    {
        // The completion callback is empty, and the ad request below is sent without waiting for
        // initialization.
        MobileAds.initialize(getLifecycleActivity(), initializationStatus -> {});

        final AdView mAdView = (AdView) view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The view is made visible only after an ad loads. If loading fails, visibility
                // stays as the layout set it.
                mAdView.setVisibility(View.VISIBLE);
            }
        });

        mAdView.loadAd(adRequest);
    }


    // Call Activity
    private void openAddServiceActivity()
    {
        Intent intent = new Intent(getLifecycleActivity(), ServiceLogAddActivity.class);
        intent.putExtra(Util.getIntentName("vehicle.idx"), getSelectedVehicleIdx());
        // This is started through the activity with request code RC_ADD_SERVICE, so the result goes to the
        // activity's onActivityResult rather than this fragment's.
        getLifecycleActivity().startActivityForResult(intent, MainActivity.RC_ADD_SERVICE);
    }

    private void openAddServiceTypeActivity()
    {
        Intent intent = new Intent(getLifecycleActivity(), ServiceTypeAddActivity.class);
        startActivity(intent);
    }

    private void openAddLocationActivity()
    {
        Intent intent = new Intent(getLifecycleActivity(), LocationAddActivity.class);
        // The same location type "2" that the tab arguments carry.
        intent.putExtra(Util.getIntentName("location.type"), "2");
        startActivity(intent);
    }

    private void openAddSparePartActivity()
    {
        Intent intent = new Intent(getLifecycleActivity(), SparePartAddActivity.class);
        startActivity(intent);
    }
}
