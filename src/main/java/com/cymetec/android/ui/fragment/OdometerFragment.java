/*
 * Hosts the odometer screen: a tab pager with a dashboard tab and a history tab, a floating add
 * button, and a banner ad. onCreateView builds the button first, then the tabs, then the ad, so
 * tab callbacks that come after the tabs are built find mFab already set. The button is hidden on
 * the dashboard tab and shown on the history tab. Pressing it opens the add-log screen for the
 * selected vehicle.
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
import com.cymetec.android.ui.activity.OdometerLogAddActivity;
import com.cymetec.android.ui.adapter.TabAdapter;
import com.cymetec.android.util.Util;
import com.cymetec.android.ui.activity.MainActivity;

public class OdometerFragment extends BaseFragment implements TabAdapter.OnTabSelectedListener {

  private FloatingActionButton mFab;

  private TabAdapter mTabAdapter;

  /**
   * Keeps the given bundle as arguments; its tab position entry chooses the starting tab.
   */
  public static OdometerFragment newInstance(Bundle bundle) {

    OdometerFragment fragment = new OdometerFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_odometer, container, false);
    updateContentView(view);
    return view;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Puts the arguments, including any tab position, into the saved state.
    Bundle bundle = getArguments();
    if (bundle != null)
      outState.putAll(bundle);
  }

  @Override
  public void onDestroy() {
    debug("Destroyed: " + getClass().getCanonicalName());
    // Lets the tab adapter release what it holds before the fragment is destroyed.
    if (mTabAdapter != null) mTabAdapter.destroy();
    super.onDestroy();
  }

  @Override
  public void onTabSelected(int position) {
    if (mFab == null)
      return;

    // Position 0 is the dashboard tab, which has no add action; any other position shows the
    // button with animation.
    if (position == 0)
      mFab.hide(true);
    else
      mFab.show(true);
  }

  private void updateContentView(View v) {
    updateFabView(v);
    updateTabView(v);
    setupAds(v);
  }

    /*
    Fragment Utility
     */

  private void updateTabView(View v) {
    // init tab type and position
    int tabPos = 0;
    // With no arguments or no tab position key, getInt returns 0 and the pager opens on the
    // dashboard.
    Bundle arguments = getArguments();
    if (arguments != null)
      tabPos = arguments.getInt(Util.getIntentName("tab.pos"));

    // init views
    TabLayout tabLayout = v.findViewById(R.id.tab_layout);
    ViewPager viewPager = v.findViewById(R.id.vp_fuel);

    // The two addTab calls fix the order, dashboard at 0 and history at 1, which onTabSelected
    // relies on.
    mTabAdapter = new TabAdapter(getBaseActivity(), viewPager, tabLayout, this, null);
    mTabAdapter.addTab(
      getString(R.string.text_dashboard),
      OdometerDashboardFragment.class,
      null);

    mTabAdapter.addTab(
      getString(R.string.text_history),
      OdometerLogFragment.class,
      null);

    TabLayout.Tab tab = tabLayout.getTabAt(tabPos);
    if (tab != null)
      tab.select();
    // Keeps one page on each side alive, so with two tabs both fragments stay created while
    // swiping.
    viewPager.setOffscreenPageLimit(1);
  }

  private void updateFabView(final View v) {
    mFab = v.findViewById(R.id.fab);
    // Hidden without animation at the start; onTabSelected decides visibility once a tab is
    // selected.
    mFab.hide(false);
    mFab.setOnClickListener(view -> openAddOdoLogActivity());
  }

  private void openAddOdoLogActivity() {
    Intent intent = new Intent(
      getLifecycleActivity(),
      OdometerLogAddActivity.class);

    // Passes the selected vehicle index so the add screen knows which vehicle the log belongs to.
    intent.putExtra(Util.getIntentName("vehicle.idx"), getSelectedVehicleIdx());
    // Started from the activity, so request code RC_ADD_ODOMETER is delivered to the activity, not to this
    // fragment.
    getLifecycleActivity().startActivityForResult(intent, MainActivity.RC_ADD_ODOMETER);
  }


  private void setupAds(View v) {
    MobileAds.initialize(getLifecycleActivity(), initializationStatus -> {
    });

    // The banner is made visible only in onAdLoaded, so a request that never loads leaves it as
    // the layout set it.
    final AdView mAdView = v.findViewById(R.id.adView);
    AdRequest adRequest = new AdRequest.Builder().build();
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
