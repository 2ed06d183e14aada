/*
 * Shows vehicle search results for a keyword in a paged list and lets the user open a vehicle's
 * detail screen. search() sends mKeyword and mCurrentPage to VehicleConnection. On the first page
 * its handler replaces mVehicleList and builds a new adapter; on later pages it swaps the trailing
 * null loading row added by loadMore for the new rows. The page value each response returns is
 * stored in mCurrentPage and drives the next request. A vehicle owned by the current user opens
 * directly; any other vehicle is fetched with info(), written to SyncDb by UpdateTask off the main
 * thread, and then opened.
 */
package com.cymetec.android.ui.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.widget.SearchView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.cymetec.android.R;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.http.impl.callback.VehicleInfoResponseHandler;
import com.cymetec.android.http.impl.callback.VehicleSearchResponseHandler;
import com.cymetec.android.http.impl.client.VehicleConnection;
import com.cymetec.android.model.Sync;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.ui.adapter.SearchRecycleAdapter;
import com.cymetec.android.util.Util;

import java.net.URL;
import java.util.ArrayList;

public class SearchActivity extends BaseRecyclerViewActivity implements SearchRecycleAdapter.OnItemClickListener{

    private SyncDb mSyncDb;
    private String mKeyword;
    private ArrayList<Vehicle> mVehicleList;
    private SearchRecycleAdapter mAdapter;
    /**
     * Page to request next: 1 means a fresh search that replaces the list, and 0 (as reported by a
     * response) stops loadMore from requesting more.
     */
    private int mCurrentPage = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setupSubActivity(getString(R.string.text_search_vehicle));
        prepareView();
        setLayoutType(new Type(Type.LIST));
        enableDatabase();
        mSyncDb = new SyncDb(getDatabase());
        // The keyword comes from the saved bundle or the launching intent's extras;
        // onSaveInstanceState copies those extras so the same key is present after recreation.
        mKeyword = validateIntentExtra(savedInstanceState).getString(Util.getIntentName("extra.keyword"));
        setupAds();
        // Runs the first search with mCurrentPage at 1, so the result replaces the list rather
        // than being appended.
        search();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the SyncDb helper to the database the base class currently returns, since
        // UpdateTask writes through it.
        mSyncDb.reload(getDatabase());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved state gets the launching intent's extras, so the restored keyword is the one
        // the activity was started with, not one submitted later in the search view.
        outState.putAll(getIntent().getExtras());
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search2, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(true);
        }
        searchView.setQueryHint(getString(R.string.text_search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                mKeyword = s;
                // A submitted query restarts paging at 1, so the response replaces the current
                // list instead of being appended to it.
                mCurrentPage = 1;
                search();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
        // When the search field loses focus, the action view is collapsed and its text cleared;
        // getItem(0) is expected to be the search item from menu_search2.
        searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                menu.getItem(0).collapseActionView();
                searchView.setQuery("", false);
            }
        });
        return true;
    }

    @Override
    public void onClick(int position) {
        Vehicle vehicle = mVehicleList.get(position);
        // Ownership decides the path: the user's own vehicles open directly, while others are
        // fetched and stored locally before the detail screen opens.
        if(vehicle.user.id.equals(getCurrentUser().id))
            openDetailActivity(position);
        else
            info(vehicle.id, position);
    }

    @Override
    public void dataAvailable() {
        super.dataAvailable();
        // A new adapter is built around the freshly replaced list; later pages reuse it through
        // the insert notifications in search().
        mAdapter = new SearchRecycleAdapter(getActivity(), mVehicleList);
        mAdapter.setOnItemClickListener(this);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void loadMore() {
        // The null element is the loading row, and each response removes the last element, so the
        // placeholder must still be last when the response arrives.
        if(mCurrentPage != 0) {
            //add loading item then add next item
            mVehicleList.add(null);
            mAdapter.notifyItemInserted(mVehicleList.size() - 1);
            search();
        }
    }

    @Override
    public void loadData() {
        mCurrentPage = 1;
        search();
    }

    private void search() {
        // Only a fresh search shows the full loading view; later pages rely on the placeholder row
        // instead.
        if(mCurrentPage == 1) showLoading();
        new VehicleConnection(getClientToken(), getUserToken())
            .search(mKeyword, mCurrentPage, new VehicleSearchResponseHandler() {
                @Override
                public void onSuccess(ArrayList<Vehicle> result, int page) {
                    // mCurrentPage still holds the requested page here, because it is only
                    // replaced by the returned page value further down.
                    if(mCurrentPage == 1) {
                        mVehicleList = result;
                        mCurrentPage = page;
                        dataAvailable();
                    } else {
                        //remove loading item
                        mIsLoading = false;
                        // Removes the placeholder added by loadMore. With 10 vehicles plus the
                        // placeholder the size is 11, so index 10 is removed, and the new size of
                        // 10 is the removed position passed to notifyItemRemoved.
                        mVehicleList.remove(mVehicleList.size() - 1);
                        mAdapter.notifyItemRemoved(mVehicleList.size());
                        //add all new items
                        for (int i = 0, l = result.size(); i < l; i++) {
                            mVehicleList.add(result.get(i));
                            mAdapter.notifyItemInserted(mVehicleList.size() - 1);
                        }
                        // The page value from the response becomes the page requested by the next
                        // loadMore; a value of 0 ends paging.
                        mCurrentPage = page;
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    // A failure on the first page replaces the list with a no-data message; on
                    // later pages the placeholder is dropped, the loaded rows stay, and only a
                    // toast is shown.
                    if(mCurrentPage == 1)
                        noData(getActivity().getString(R.string.text_search_failed));
                    else {
                        mIsLoading = false;
                        mVehicleList.remove(mVehicleList.size() - 1);
                        mAdapter.notifyItemRemoved(mVehicleList.size());
                        showToast(getActivity().getString(R.string.text_search_failed));
                    }
                }

                @Override
                public void onZeroResult(String msg) {
                    // Same split as onError, but with the not-found message.
                    if(mCurrentPage == 1)
                        noData(getActivity().getString(R.string.text_vehicle_not_found));
                    else {
                        mIsLoading = false;
                        mVehicleList.remove(mVehicleList.size() - 1);
                        mAdapter.notifyItemRemoved(mVehicleList.size());
                        showToast(getActivity().getString(R.string.text_vehicle_not_found));
                    }
                }
            });
    }

    private void info(String vehicleId, final int position) {
        // The dialog stays open until UpdateTask finishes or is cancelled, or until a handler
        // reports an error or no result.
        showProgressDialog();
        new VehicleConnection(getClientToken(), getUserToken())
            .info(vehicleId, new VehicleInfoResponseHandler() {
                @Override
                public void onOkResult(Sync data, String msg) {
                    // The position captured at click time is passed along, so the detail screen
                    // opens for the same row after the database write.
                    new UpdateTask(data, position).execute();
                }

                @Override
                public void onError(int code, String msg) {
                    dismissProgressDialog();
                    showToast(msg);
                }

                @Override
                public void onZeroResult(String msg) {
                    // With no result the dialog is closed and no detail screen opens.
                    dismissProgressDialog();
                }
            });
    }

    /**
     * Writes the fetched Sync record through mSyncDb in doInBackground, then closes the dialog and
     * opens the detail screen from onPostExecute on the main thread; the Long result is 0 in every
     * case.
     */
    public class UpdateTask extends AsyncTask<URL, Integer, Long> {
        Sync mData;
        int mPos;
        public UpdateTask(Sync data, int position) {
            this.mData = data;
            this.mPos = position;
        }
        @Override
        protected Long doInBackground(URL... urls) {
            // The database write runs on the background thread, so the main thread is not blocked
            // by it.
            mSyncDb.update(mData);
            return (long) 0;
        }
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onPostExecute(Long result) {
            dismissProgressDialog();
            openDetailActivity(mPos);
        }
        protected void onProgressUpdate(Integer... progress) {
        }
        @Override
        protected void onCancelled() {
            // Cancellation only closes the dialog; no detail screen opens.
            dismissProgressDialog();
        }
    }

    private void setupAds() {
        // Initializes the Mobile Ads SDK with an empty completion callback before requesting a
        // banner for the adView in the layout.
        MobileAds.initialize(this, status -> { });
        AdView mAdView = findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder().build();
        mAdView.loadAd(request);
    }

    private void openDetailActivity(int position) {
        Intent intent = new Intent(getActivity(), VehicleDetailActivity.class);
        // Passes the vehicle's id under the "vehicle.idx" key, looked up from the current
        // mVehicleList at that position.
        intent.putExtra(Util.getIntentName("vehicle.idx"), mVehicleList.get(position).id);
        startActivity(intent);
    }
}
