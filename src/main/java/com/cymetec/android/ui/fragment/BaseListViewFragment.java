package com.cymetec.android.ui.fragment;

import android.view.View;
import android.widget.ListView;

import com.cymetec.android.R;

/**
 * Base of the plain list tabs. The list has id rv_data and layout_loading is hidden once the data
 * is in, as in BaseRecyclerViewFragment.
 */
public class BaseListViewFragment extends BaseFragment {

    protected ListView mListView;
    protected View mLoadingView;

    protected void prepareView(View view) {
        mListView = (ListView) view.findViewById(R.id.rv_data);
        mLoadingView = view.findViewById(R.id.layout_loading);

        mListView.setOnItemClickListener((parent, itemView, position, id) -> onListItemClick(position));
    }

    public void dataAvailable() {
        mLoadingView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }

    /**
     * Override this method to load the data.
     */
    public void loadData() {
    }

    /**
     * Override this method to handle a tap on the row at position.
     */
    public void onListItemClick(int position) {
    }
}
