package com.cymetec.android.ui.fragment;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cymetec.android.R;
import com.cymetec.android.http.kauth.KAuthToken;
import com.cymetec.android.model.User;
import com.cymetec.android.ui.dialog.CustomAlert;

/**
 * Fragment counterpart of BaseRecyclerViewActivity: a pull-to-refresh RecyclerView with
 * empty-state and loading views, looked up by the same ids in the subclass's layout. Subclasses
 * override loadData and report the outcome through dataAvailable or noData.
 */
public class BaseRecyclerViewFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;

    protected TextView mTitleEmptyTv;
    protected TextView mDescriptionEmptyTv;

    protected ProgressBar mLoadingPb;
    protected View mLoadingView;

    @Override
    public void onRefresh() {
        loadData();
    }

    protected void prepareView(View view) {
        // Init all view components
        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_data);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        mTitleEmptyTv = (TextView) view.findViewById(R.id.tv_title_empty);
        mDescriptionEmptyTv = (TextView) view.findViewById(R.id.tv_description_empty);
        mLoadingPb = (ProgressBar) view.findViewById(R.id.pb_loading);
        mLoadingView = view.findViewById(R.id.layout_loading);

        // Pull to refresh
        mSwipeRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * Must run after prepareView, because it sets the layout manager on mRecyclerView.
     *
     * @param type  Layout type, Type.LIST.
     */
    protected void setLayoutType(Type type) {
        // A value other than LIST keeps the previous layout manager.
        if (type.getType() == Type.LIST) {
            mLayoutManager = new LinearLayoutManager(getLifecycleActivity());
        }

        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    protected void prepareLoading() {
        mTitleEmptyTv.setVisibility(View.GONE);
        mDescriptionEmptyTv.setVisibility(View.GONE);
    }

    protected void noData(String title, String description) {

        mTitleEmptyTv.setVisibility(View.VISIBLE);
        mDescriptionEmptyTv.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        mSwipeRefreshLayout.setVisibility(View.GONE);
        mLoadingPb.setVisibility(View.GONE);
        // The loading container stays visible with its progress bar hidden, as the holder of the
        // empty texts.
        mLoadingView.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);

        // An empty title hides the title view and leaves only the description.
        if (title.equals(""))
            mTitleEmptyTv.setVisibility(View.GONE);

        mTitleEmptyTv.setText(title);
        mDescriptionEmptyTv.setText(description);
    }

    /**
     * Same as noData(title, description), with the image drawn above the title.
     *
     * @param icon drawable resource of the empty state.
     */
    protected void noData(String title, String description, int icon) {
        noData(title, description);
        mTitleEmptyTv.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
    }

    /**
     * Call this function if the adapter has data to show.
     */
    public void dataAvailable() {

        mLoadingView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Override this method to load the data.
     */
    public void loadData() {
        prepareLoading();
    }

    public User getUser() {
        return getBaseActivity().getCurrentUser();
    }

    public KAuthToken getClientToken() {
        return getBaseActivity().getClientToken();
    }

    public KAuthToken getUserToken() {
        return getBaseActivity().getUserToken();
    }

    public void showToast(String message) {
        getBaseActivity().showToast(message);
    }

    public void showAlert(int type, String title, int ok, int cancel, final CustomAlert.OnButtonClickListener listener) {
        getBaseActivity().showAlert(type, title, ok, cancel, listener);
    }

    public static class Type {
        static final int LIST = 1;

        private int mType;

        /**
         * @param type LIST
         */
        public Type(int type) {
            mType = type;
        }

        public int getType() {
            return mType;
        }
    }
}
