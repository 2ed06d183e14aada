package com.cymetec.android.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cymetec.android.R;

/**
 * Base screen for a pull-to-refresh RecyclerView with empty-state and loading views. Subclasses
 * override loadData for refreshes and loadMore for paging, then report the outcome through
 * dataAvailable or noData.
 */
public class BaseRecyclerViewActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected boolean mIsLoading = false;
    protected boolean mLoadingPaused = false;

    protected TextView mTitleEmptyTv;
    protected TextView mDescriptionEmptyTv;

    protected ProgressBar mLoadingPb;
    protected View mLoadingView;

    private int mVisibleItem;
    private int mPastVisibleItem;
    private int mTotalItemCount;

    /**
     * The scroll listener reads this value to pick which layout manager cast to use, so it must
     * always match mLayoutManager.
     */
    private int mLayoutType = Type.LIST;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_recycler);

        prepareView();
        // Must run after prepareView, because setLayoutType calls setLayoutManager on
        // mRecyclerView, which is assigned there.
        setLayoutType(new Type(Type.LIST));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Clearing mIsLoading lets a later scroll to the end trigger loadMore again.
        // prepareLoading resets the paused flag.
        if (mIsLoading) {
            mLoadingPaused = true;
            mIsLoading = false;
        }
        super.onPause();
    }

    @Override
    public void onRefresh() {
        loadData();
    }

    protected void prepareView() {
        // Init all view components
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_data);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        mTitleEmptyTv = (TextView) findViewById(R.id.tv_title_empty);
        mDescriptionEmptyTv = (TextView) findViewById(R.id.tv_description_empty);
        mLoadingPb = (ProgressBar) findViewById(R.id.pb_loading);
        mLoadingView = findViewById(R.id.layout_loading);

        // Pull to refresh
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // On scroll to load more data
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // For any other layout type the three counts keep their previous values.
                if (mLayoutType == Type.LIST) {
                    mTotalItemCount  = mLayoutManager.getItemCount();
                    mVisibleItem = mLayoutManager.getChildCount();
                    mPastVisibleItem = ((LinearLayoutManager)mLayoutManager).findFirstVisibleItemPosition();
                } else if (mLayoutType == Type.GRID) {
                    mTotalItemCount  = mLayoutManager.getItemCount();
                    mVisibleItem = mLayoutManager.getChildCount();
                    mPastVisibleItem = ((GridLayoutManager)mLayoutManager).findFirstVisibleItemPosition();
                }

                if (!mIsLoading) {

                    // Example: 20 items, 5 children attached, first visible position 15 gives 15 +
                    // 5 = 20 >= 20, so loadMore fires. With an empty adapter the first visible
                    // position is -1, so nothing fires.
                    if ((mVisibleItem + mPastVisibleItem) >= mTotalItemCount) {
                        // Set before loadMore runs, so a loadMore that finishes synchronously
                        // clears the flag through dataAvailable or noData.
                        mIsLoading = true;
                        loadMore();
                    }
                }
            }
        });
    }

    /**
     * Function to Initialize layout.
     *
     * Example:
     *
     * <p>
     *     setLayoutType(new Type(Type.LIST));
     * </p>
     *
     * @param type  Layout type LIST or GRID.
     */
    protected void setLayoutType(Type type) {

        // A value other than LIST or GRID keeps the previous layout manager.
        mLayoutType = type.getType();

        if (mLayoutType == Type.LIST) {
            mLayoutManager = new LinearLayoutManager(getActivity());
        } else if (mLayoutType == Type.GRID) {
            // GRID needs the two-argument Type constructor. Type(int) leaves the column count at
            // 0, and GridLayoutManager rejects a span count below 1.
            mLayoutManager = new GridLayoutManager(getActivity(), type.getCol());
        }

        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    protected void prepareLoading() {
        // Marks a load in progress, so the scroll listener will not call loadMore until
        // dataAvailable or noData clears the flag.
        mIsLoading = true;
        mLoadingPaused = false;
        mTitleEmptyTv.setVisibility(View.GONE);
        mDescriptionEmptyTv.setVisibility(View.GONE);
    }

    protected void noData(String title, String description) {

        mIsLoading = false;
        mTitleEmptyTv.setVisibility(View.VISIBLE);
        mDescriptionEmptyTv.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        mSwipeRefreshLayout.setVisibility(View.GONE);
        mLoadingPb.setVisibility(View.GONE);
        // The loading container stays visible with its progress bar hidden, while the list and
        // refresh layout are hidden.
        mLoadingView.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);

        // title must not be null. An empty title hides the title view and leaves only the
        // description.
        if (title.equals(""))
            mTitleEmptyTv.setVisibility(View.GONE);

        mTitleEmptyTv.setText(title);
        mDescriptionEmptyTv.setText(description);
    }

    /**
     * Use to show non-data layout with only description text.
     *
     * @param description description of non-data view.
     */
    protected void noData(String description) {
        noData("", description);
    }

    /**
     * Call this function if the adapter has data to show.
     * {@see noData(title, description) method}
     *
     */
    protected void dataAvailable() {

        // Re-enables scroll-triggered loadMore and stops the refresh spinner.
        mIsLoading = false;
        mLoadingView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    protected void showLoading() {
        prepareLoading();
        mLoadingPb.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
    }

    /**
     * Load data function.
     *
     * Override this method to load the data.
     *
     */
    public void loadData() {
        // Overrides should call super so the loading flags and empty texts are reset.
        prepareLoading();
    }

    /**
     * Load more data function.
     *
     * Override this method to load the next data when the list
     * is scrolled to its end.
     *
     */
    protected void loadMore() {
    }

    /**
     * Get the RecyclerView.
     *
     * @return  RecyclerView of this Activity.
     */
    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public static class Type {
        static final int LIST = 1;
        static final int GRID = 2;

        private int mType;
        private int mCol;

        /**
         * @param type LIST || GRID
         *
         */
        public Type(int type) {
            mType = type;
        }

        /**
         *
         * @param type LIST || GRID
         * @param col apply when GRID
         *
         */
        public Type(int type, int col) {
            // col is the span count passed to GridLayoutManager and is ignored for LIST.
            mCol = col;
            mType = type;
        }

        /**
         *
         * @return LIST or GRID
         */
        public int getType() {
            return mType;
        }

        int getCol() {
            return mCol;
        }
    }
}
