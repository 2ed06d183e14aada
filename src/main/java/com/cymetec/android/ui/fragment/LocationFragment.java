/*
 * Lists the locations the current user recorded for one kind of log, chosen by the location type
 * id in the arguments, and opens an editor for a tapped location. onResume reloads the three
 * database helpers and calls loadData, which runs LoadTask. Its background step picks the expense,
 * fuel or service helper by type id and replaces mLocationList. Its main-thread step then shows
 * either the empty state or a new adapter. The type id survives recreation because the arguments
 * are copied into the saved state.
 */
package com.cymetec.android.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cymetec.android.R;
import com.cymetec.android.database.ExpenseDb;
import com.cymetec.android.database.FuelDb;
import com.cymetec.android.database.ServiceDb;
import com.cymetec.android.model.Location;
import com.cymetec.android.ui.activity.LocationEditActivity;
import com.cymetec.android.ui.adapter.LocationAdapter;
import com.cymetec.android.util.Util;

import java.net.URL;
import java.util.ArrayList;

public class LocationFragment extends BaseRecyclerViewFragment implements LocationAdapter.OnItemClickListener{
    /**
     * Starts empty, so onPostExecute can check its size even when no type id matched or the query
     * failed.
     */
    private ArrayList<Location> mLocationList = new ArrayList<>();
    private LoadTask mLoadTask;

    private ExpenseDb mExpenseDb;
    private FuelDb mFuelDb;
    private ServiceDb mServiceDb;
    private String mTypeId;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle b = validateArguments(savedInstanceState);
        // The type id decides which helper the load task queries: "1" for fuel, "2" for service
        // and "4" for expense.
        mTypeId = b.getString(Util.getIntentName("location.type"));

        mExpenseDb = new ExpenseDb(getDatabase());
        mFuelDb = new FuelDb(getDatabase());
        mServiceDb = new ServiceDb(getDatabase());

        View view = inflater.inflate(R.layout.layout_recycler, container, false);
        prepareView(view);

        setLayoutType(new Type(Type.LIST));
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu; this screen adds none of its own.
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // reload db
        mExpenseDb.reload(getDatabase());
        mFuelDb.reload(getDatabase());
        mServiceDb.reload(getDatabase());

        loadData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the arguments, including the type id, into the saved state so validateArguments
        // can read them after recreation.
        outState.putAll(getArguments());
    }

    @Override
    public void onClick(int position) {
        // Open location editor
        Intent intent = new Intent(getLifecycleActivity(), LocationEditActivity.class);
        Location loc = mLocationList.get(position);
        intent.putExtra(Util.getIntentName("location.id"), loc.id);
        intent.putExtra(Util.getIntentName("location.name"), loc.name);
        // The editor receives the location's id, name and log count, plus this screen's type id.
        intent.putExtra(Util.getIntentName("location.num"), loc.numberOfLog);
        intent.putExtra(Util.getIntentName("location.type"), mTypeId);
        startActivity(intent);
    }

    @Override
    public void dataAvailable() {
        super.dataAvailable();
        LocationAdapter mAdapter = new LocationAdapter(mLocationList);
        mAdapter.setOnItemClickListener(this);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroy() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the finished load
        // does not touch a fragment that is gone.
        if (mLoadTask != null) mLoadTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public void loadData() {
        // Each call cancels the earlier task and starts a new one, held for onDestroy.
        if (mLoadTask != null) mLoadTask.cancel(true);
        mLoadTask = new LoadTask();
        mLoadTask.execute();
    }

    /**
     * Load Data
     */
    public class LoadTask extends AsyncTask<URL, Integer, Long> {

        @Override
        protected void onPreExecute() {
            // showing progress
            prepareLoading();
        }

        @Override
        protected Long doInBackground(URL... urls) {
            long result = 0;
            try{
                // Any other type id matches no case and leaves the list as it was, still returning
                // 1.
                switch (mTypeId) {
                    case "4":
                        mLocationList = mExpenseDb.getLocation(getUser().id);
                        break;

                    case "1":
                        mLocationList = mFuelDb.getLocation(getUser().id);
                        break;

                    case "2":
                        mLocationList = mServiceDb.getLocation(getUser().id);
                        break;

                }

                result = 1;
            }catch (Exception e) {

                e.printStackTrace();
                result = 0;
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Long result) {
            // Checked on the main thread after the background step may have replaced the list; a
            // failed query keeps the earlier list.
            if (mLocationList.size() == 0) {
                // no data
                noData(getString(R.string.text_data_empty), getString(R.string.text_data_empty_desc), R.drawable.ic_empty_location);
            } else {
                dataAvailable();
            }
        }

        @Override
        protected void onCancelled() {
            
        }
    }
}
