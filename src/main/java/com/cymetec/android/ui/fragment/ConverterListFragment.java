/*
 * Shows the converter names from a string array resource as a list and opens ConverterActivity for
 * the tapped one. loadData reads the array into mData and dataAvailable binds it to a
 * CalculatorListAdapter, so a click position indexes the same array the list shows.
 */
package com.cymetec.android.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cymetec.android.R;
import com.cymetec.android.ui.activity.ConverterActivity;
import com.cymetec.android.ui.adapter.CalculatorListAdapter;
import com.cymetec.android.util.Util;

/**
 * Shows list of available converters
 */

public class ConverterListFragment extends BaseListViewFragment {

    private String[] mData;

    public static ConverterListFragment newInstance() {
        return new ConverterListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_list, container, false);
        // prepareView runs before loadData, since dataAvailable sets the adapter on mListView.
        prepareView(view);
        loadData();

        setHasOptionsMenu(true);
        return view;
    }

    /* Clears all menu options */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    @Override
    public void onDestroy() {
        debug("Destroyed: " + getClass().getCanonicalName());
        super.onDestroy();
    }

    @Override
    public void loadData() {
        mData = getResources().getStringArray(R.array.converter_list);
        dataAvailable();
    }

    @Override
    public void dataAvailable() {
        super.dataAvailable();
        CalculatorListAdapter adapter = new CalculatorListAdapter(getLifecycleActivity());
        adapter.setData(mData);
        mListView.setAdapter(adapter);
    }

    @Override
    public void onListItemClick(int position) {
        Intent intent = new Intent(getLifecycleActivity(), ConverterActivity.class);
        // The converter name itself is passed as the extra, not its position.
        intent.putExtra(Util.getIntentName("extra.data"), mData[position]);
        startActivity(intent);
    }
}
