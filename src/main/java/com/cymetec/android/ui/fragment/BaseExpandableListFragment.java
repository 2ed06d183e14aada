/*
 * Holds the views that an expandable-list tab switches between. prepareView looks them up once
 * from the inflated layout, and every other method then dereferences those fields, so prepareView
 * must run first. loadData hides the empty texts through prepareLoading. A subclass then ends in
 * one of two methods: dataAvailable, which hides the loading container and shows the list, or
 * noData, which hides the list and progress bar and shows the title, description and icon inside
 * the loading container.
 */
package com.cymetec.android.ui.fragment;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cymetec.android.R;

/**
 * Base of the expandable-list tabs, with the empty-state and loading views of
 * BaseRecyclerViewFragment, looked up by the same ids; the list itself has id rv_data.
 */
public class BaseExpandableListFragment extends BaseFragment {

    protected ExpandableListView mListView;

    protected TextView mTitleEmptyTv;
    protected TextView mDescriptionEmptyTv;

    protected ProgressBar mLoadingPb;
    protected View mLoadingView;

    protected void prepareView(View view) {
        mListView = (ExpandableListView) view.findViewById(R.id.rv_data);

        mTitleEmptyTv = (TextView) view.findViewById(R.id.tv_title_empty);
        mDescriptionEmptyTv = (TextView) view.findViewById(R.id.tv_description_empty);
        mLoadingPb = (ProgressBar) view.findViewById(R.id.pb_loading);
        mLoadingView = view.findViewById(R.id.layout_loading);
    }

    protected void prepareLoading() {
        mTitleEmptyTv.setVisibility(View.GONE);
        mDescriptionEmptyTv.setVisibility(View.GONE);
    }

    /**
     * The loading container stays visible with its progress bar hidden, because it holds the empty
     * texts.
     */
    protected void noData(String title, String description, int icon) {
        mListView.setVisibility(View.GONE);
        mLoadingPb.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        mTitleEmptyTv.setVisibility(View.VISIBLE);
        mDescriptionEmptyTv.setVisibility(View.VISIBLE);

        mTitleEmptyTv.setText(title);
        // icon is a drawable resource id placed above the title, and passing 0 leaves no top
        // drawable.
        mTitleEmptyTv.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        mDescriptionEmptyTv.setText(description);
    }

    public void dataAvailable() {
        mLoadingView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }

    /**
     * Override this method to load the data.
     */
    public void loadData() {
        prepareLoading();
    }
}
