/*
 * Hosts the schedule screen: two tabs of ScheduleListFragment, one for active schedules and one
 * for done ones, plus a floating add button and a banner ad. The two tab bundles differ only in
 * the schedule.active flag, set to true for the first tab and false for the second. onCreateView
 * sets up the button before the tabs so onTabSelected can find it, and the button is hidden on the
 * done tab. Pressing it opens the add screen for the selected vehicle, with the result going to
 * the host activity.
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
import com.cymetec.android.ui.activity.ScheduleAddActivity;
import com.cymetec.android.ui.adapter.TabAdapter;
import com.cymetec.android.util.Util;
import com.cymetec.android.ui.activity.MainActivity;

public class ScheduleFragment extends BaseFragment implements TabAdapter.OnTabSelectedListener {

  private FloatingActionButton mFab;

  private TabAdapter mTabAdapter;

  /**
   * Keeps the given bundle as arguments; its tab position entry chooses the starting tab.
   */
  public static ScheduleFragment newInstance(Bundle bundle) {

    ScheduleFragment fragment = new ScheduleFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_schedule, container, false);
    updateContentFab(view);
    updateContentTab(view);
    setupAds(view);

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
    debug("Destroy");
    // Lets the tab adapter release what it holds before the fragment goes away.
    if (mTabAdapter != null) mTabAdapter.destroy();
    super.onDestroy();
  }

  @Override
  public void onTabSelected(int position) {
    if (mFab == null)
      return;

    // Position 1 is the done tab, where no add action is offered; the active tab shows the button.
    if (position == 1)
      mFab.hide(true);
    else
      mFab.show(true);
  }

  //Updating view
  private void updateContentTab(View v) {

    int tabPosition = 0;
    Bundle arguments = getArguments();
    if (arguments != null) {
      // With no arguments or no tab position key, getInt returns 0 and the pager opens on the
      // active tab.
      tabPosition = arguments.getInt(Util.getIntentName("tab.pos"));
    }

    Bundle activeBundle = new Bundle();
    Bundle historyBundle = new Bundle();
    activeBundle.putBoolean(Util.getIntentName("schedule.active"), true);
    historyBundle.putBoolean(Util.getIntentName("schedule.active"), false);

    TabLayout tabLayout = v.findViewById(R.id.tab_layout);
    ViewPager viewPager = v.findViewById(R.id.vp_schedule);

    // The addTab calls below fix the order, active at 0 and done at 1, which onTabSelected relies
    // on.
    mTabAdapter = new TabAdapter(getBaseActivity(), viewPager, tabLayout, this, null);

    mTabAdapter.addTab(getString(R.string.text_active),
      ScheduleListFragment.class, activeBundle);

    mTabAdapter.addTab(getString(R.string.text_done),
      ScheduleListFragment.class, historyBundle);

    // Selecting the tab makes the pager open on the requested position.
    TabLayout.Tab tab = tabLayout.getTabAt(tabPosition);
    tab.select();

    // One page is kept on each side, so with two tabs both lists stay alive while swiping.
    viewPager.setOffscreenPageLimit(1);
  }

  private void updateContentFab(View v) {
    mFab = v.findViewById(R.id.fab);
    // Starts hidden without animation; onTabSelected shows it when the active tab is selected.
    mFab.hide(false);
    mFab.setOnClickListener(view -> openAddScheduleActivity());
  }


  private void setupAds(View v) {

    // The initialization callback is empty, and the ad request below is sent without waiting for
    // it.
    MobileAds.initialize(getLifecycleActivity(), initializationStatus -> {

    });

    final AdView mAdView = v.findViewById(R.id.adView);
    AdRequest adRequest = new AdRequest.Builder().build();
    mAdView.setAdListener(new AdListener() {
      @Override
      public void onAdLoaded() {
        super.onAdLoaded();
        // The banner becomes visible only once an ad has loaded.
        mAdView.setVisibility(View.VISIBLE);
      }
    });

    mAdView.loadAd(adRequest);
  }

  private void openAddScheduleActivity() {
    Intent intent = new Intent(
      getLifecycleActivity(),
      ScheduleAddActivity.class);

    // Passes the selected vehicle index so the add screen knows which vehicle the schedule belongs
    // to.
    intent.putExtra(Util.getIntentName("vehicle.idx"), getSelectedVehicleIdx());
    // Request code RC_ADD_SCHEDULE goes to the host activity, not to this fragment.
    getLifecycleActivity().startActivityForResult(intent, MainActivity.RC_ADD_SCHEDULE);
  }

}
