package com.cymetec.android.ui.fragment;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cymetec.android.R;

/**
 * Base of the dashboard tabs. The empty-state views use the ids of BaseRecyclerViewActivity's
 * layout; layout_loading covers the statistics while there is nothing to show.
 */
public class BaseDashboardFragment extends BaseFragment {

    protected TextView mTitleEmptyTv;
    protected TextView mDescriptionEmptyTv;

    protected ProgressBar mLoadingPb;
    protected View mLoadingView;

    protected void prepareView(View view) {
        mTitleEmptyTv = (TextView) view.findViewById(R.id.tv_title_empty);
        mDescriptionEmptyTv = (TextView) view.findViewById(R.id.tv_description_empty);
        mLoadingPb = (ProgressBar) view.findViewById(R.id.pb_loading);
        mLoadingView = view.findViewById(R.id.layout_loading);
    }

    /**
     * Shows the empty state: the vehicle has no logs of this kind, or no vehicle is selected.
     */
    protected void noData() {
        mLoadingPb.setVisibility(View.GONE);
        mTitleEmptyTv.setVisibility(View.VISIBLE);
        mDescriptionEmptyTv.setVisibility(View.VISIBLE);
        mTitleEmptyTv.setText(getString(R.string.text_log_empty));
        mDescriptionEmptyTv.setText(getString(R.string.text_data_empty_desc));
        mLoadingView.setVisibility(View.VISIBLE);
    }

    protected void dataAvailable() {
        mLoadingView.setVisibility(View.GONE);
    }
}
