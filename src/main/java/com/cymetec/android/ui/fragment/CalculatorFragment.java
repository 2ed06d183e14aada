/*
 * Builds a pager with two tabs each time the view is created: a list of calculators and a list of
 * converters. It then selects the tab given by the "tab.pos" argument. mTabAdapter is kept so
 * onDestroy can release it. onSaveInstanceState copies the arguments into the saved bundle.
 * CalculatorListFragment fills its list directly from string resources and sends a tapped row to
 * one of two activities.
 */
package com.cymetec.android.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.cymetec.android.R;
import com.cymetec.android.ui.activity.CarLoanActivity;
import com.cymetec.android.ui.activity.FuelCalculatorActivity;
import com.cymetec.android.ui.adapter.CalculatorListAdapter;
import com.cymetec.android.ui.adapter.TabAdapter;
import com.cymetec.android.util.Util;

/**
 * Hosts the calculator tab (0) and the converter tab (1); "tab.pos" picks the one shown first.
 */
public class CalculatorFragment extends BaseFragment {

    private TabAdapter mTabAdapter;

    public static CalculatorFragment newInstance(Bundle bundle) {
        CalculatorFragment fragment = new CalculatorFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calculator, container, false);
        updateTabView(view);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A fragment made without newInstance, or with a null bundle, has no arguments, so nothing
        // is copied.
        Bundle args = getArguments();
        if (args != null) {
            outState.putAll(args);
        }
    }

    @Override
    public void onDestroy() {
        debug("Destroy");
        if (mTabAdapter != null) mTabAdapter.destroy();
        super.onDestroy();
    }

    private void updateTabView(View view) {
        Bundle args = getArguments();
        int position = 0;
        if (args != null) {
            // Bundle.getInt reads a missing key as 0, so the calculator tab is the default.
            position = args.getInt(Util.getIntentName("tab.pos"));
        }

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        ViewPager viewPager = view.findViewById(R.id.vp_calculator);

        // Tabs are added in order, so index 0 is the calculator list and index 1 is the converter
        // list; the position read above indexes into this order.
        mTabAdapter = new TabAdapter(getBaseActivity(), viewPager, tabLayout, null, null);
        mTabAdapter.addTab(getString(R.string.text_calculator), CalculatorListFragment.class, null);
        mTabAdapter.addTab(getString(R.string.text_converter), ConverterListFragment.class, null);

        // An out-of-range position yields null, which leaves the first tab selected.
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null) {
            tab.select();
        }
    }

    /**
     * Lists the calculators; row 0 opens the fuel calculator and row 1 the car-loan simulation.
     */
    public static class CalculatorListFragment extends BaseListViewFragment {

        private String[] mData;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // layout_list supplies the rv_data ListView and layout_loading. prepareView must look
            // them up before loadData, because dataAvailable touches both.
            View view = inflater.inflate(R.layout.layout_list, container, false);
            prepareView(view);
            loadData();
            return view;
        }

        @Override
        public void loadData() {
            // getString needs the fragment attached to its host, so the labels are built here and
            // not in a field initializer. Their order must match the check in onListItemClick.
            mData = new String[] {
                    getString(R.string.text_fuel_consumption),
                    getString(R.string.text_load_simulation)
            };
            dataAvailable();
        }

        @Override
        public void dataAvailable() {
            // The base call hides the loading container and shows the list. A new adapter is then
            // built each time loadData runs.
            super.dataAvailable();
            CalculatorListAdapter adapter = new CalculatorListAdapter(getLifecycleActivity());
            adapter.setData(mData);
            mListView.setAdapter(adapter);
        }

        @Override
        public void onListItemClick(int position) {
            // Only position 0 opens the fuel calculator, and every other row opens the car-loan
            // screen.
            Class<?> activity = position == 0 ? FuelCalculatorActivity.class : CarLoanActivity.class;
            startActivity(new Intent(getLifecycleActivity(), activity));
        }
    }
}
