/*
 * Shows one vehicle's expense logs in a list with their summed total, and reloads them on a
 * background task on resume, on a vehicle change, on a search keyword and on a filter result.
 * onCreateView restores the vehicle and filter first. loadData replaces any running LoadTask. The
 * task's doInBackground queries ExpenseDb with the vehicle id, keyword and filter bundle, and
 * onPostExecute shows either the empty view or an adapter with the total. mVehicle, mKeyword and
 * mFilterExtras are shared between the task and the event, search and filter callbacks.
 */
package com.cymetec.android.ui.fragment;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cymetec.android.R;
import com.cymetec.android.database.ExpenseDb;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.model.ExpenseLog;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.ui.activity.ExpenseLogEditActivity;
import com.cymetec.android.ui.activity.FilterExpenseActivity;
import com.cymetec.android.ui.adapter.ExpenseLogAdapter;
import com.cymetec.android.ui.dialog.SearchLogDialog;
import com.cymetec.android.util.StringUtil;
import com.cymetec.android.util.Util;

import de.greenrobot.event.EventBus;

import java.net.URL;
import java.util.ArrayList;

public class ExpenseLogFragment extends BaseRecyclerViewFragment implements ExpenseLogAdapter.OnItemClickListener {

    /**
     * Request code passed to startActivityForResult in openFilterActivity and matched in
     * onActivityResult.
     */
    public static final int RC_FILTER = 9200;

    private View mTotalView;
    private TextView mTotalTv;

    // vehicle
    private Vehicle mVehicle;

    // data
    private ExpenseDb mExpenseDb;
    /**
     * Written only in onPostExecute and null until the first load finishes, so onClick and
     * getTotalCost rely on a load having completed.
     */
    private ArrayList<ExpenseLog> mExpenseList;
    /**
     * Applied to every query, so a keyword stays in force across vehicle changes and filter
     * results until the search dialog sets a new one.
     */
    private String mKeyword = "";

    // filter
    private Bundle mFilterExtras;

    // dialog
    private SearchLogDialog mSearchDialog;

    // async task
    private LoadTask mLoadTask;

    public ExpenseLogFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Must run before any load, because it restores mVehicle and mFilterExtras that LoadTask
        // reads.
        setupDefaultVehicle(savedInstanceState);
        mExpenseDb = new ExpenseDb(getDatabase());

        // inflate the layout xml
        View v = inflater.inflate(R.layout.layout_recycler_with_total, container, false);

        initContentView(v);
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The arguments are carried over, then the current vehicle id and filter. A keyword is not
        // saved here.
        if (getArguments() != null)
            savedInstanceState.putAll(getArguments());
        // Stored as a string because setupDefaultVehicle reads it back with getString and looks
        // the vehicle up by it.
        if (mVehicle != null)
            savedInstanceState.putString(Util.getIntentName("vehicle.idx"), String.valueOf(mVehicle.id));
        // A null filter is stored as null and restored as null, which LoadTask treats as the
        // unfiltered query.
        savedInstanceState.putBundle(Util.getIntentName("extra.filter"), mFilterExtras);
    }


    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        // Clearing first means the menu holds only what menu_search_filter inflates.
        menu.clear();
        inflater.inflate(R.menu.menu_search_filter, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_search:
                mSearchDialog.show();
                break;

            case R.id.action_filter:
                // A non-empty list only comes from a load that had a vehicle, which
                // openFilterActivity needs for mVehicle.id.
                if (mExpenseList != null && mExpenseList.size() != 0) {
                    openFilterActivity();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only between onResume and onPause, so onEvent receives vehicle changes only
        // while the fragment is resumed.
        EventBus.getDefault().register(this);

        // reload database when resume
        mExpenseDb.reload(getDatabase());

        loadData();
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {

        debug("Destroyed: " + getClass().getCanonicalName());

        // With cancel(true), onPostExecute is skipped, so no views are touched after destroy.
        // loadData cancels earlier tasks, so only the latest can still be running.
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_FILTER && resultCode == Activity.RESULT_OK) {
            // Replaces the whole filter with the returned bundle; the search keyword is kept.
            mFilterExtras = data.getBundleExtra(Util.getIntentName("extra.filter"));
            loadData();
        }
    }

    @Override
    public void onClick(int position) {

        // Logs belonging to another user open nothing.
        ExpenseLog item = mExpenseList.get(position);

        // only own user can edit log
        if (!getUser().id.equals(item.userId)) return;

        Intent i = new Intent(getLifecycleActivity(), ExpenseLogEditActivity.class);
        i.putExtra(Util.getIntentName("log.id"), item.id);
        startActivity(i);
    }

    @Override
    public void dataAvailable() {
        super.dataAvailable();

        ExpenseLogAdapter adapter = new ExpenseLogAdapter(mExpenseList);
        adapter.setOnItemClickListener(this);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(adapter);

        mTotalView.setVisibility(View.VISIBLE);
        // The total covers every loaded log, not only the visible rows.
        mTotalTv.setText(StringUtil.formatHarga(getTotalCost()));
    }

    @Override
    public void loadData() {
        // Each call cancels an earlier task still running before replacing mLoadTask.
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
        }
        mLoadTask = new LoadTask();
        mLoadTask.execute();
    }

    private class LoadTask extends AsyncTask<URL, Integer, Long> {

        /**
         * Starts as the current list, so if no vehicle is found or the query throws, onPostExecute
         * puts the previous list back rather than null.
         */
        private ArrayList<ExpenseLog> mList = mExpenseList;

        @Override
        protected void onPreExecute() {
            prepareLoading();
        }

        @Override
        protected Long doInBackground(URL... arg0) {
            try {
                // getSelectedVehicle is consulted only when no vehicle was restored or received by
                // an event, and the result is kept for later loads.
                mVehicle = mVehicle == null ? getSelectedVehicle() : mVehicle;

                if (mVehicle != null) {
                    // Keys inside the filter bundle are read plainly, while the bundle itself is
                    // stored under a Util.getIntentName key.
                    if (mFilterExtras != null) {
                        mList = mExpenseDb.getList(
                                mVehicle.id,
                                mKeyword,
                                mFilterExtras.getStringArrayList("extra.type"),
                                mFilterExtras.getStringArrayList("extra.location"),
                                mFilterExtras.getString("extra.date.start"),
                                mFilterExtras.getString("extra.date.end"),
                                mFilterExtras.getInt("extra.odometer.start"),
                                mFilterExtras.getInt("extra.odometer.end"),
                                mFilterExtras.getDouble("extra.cost.min"),
                                mFilterExtras.getDouble("extra.cost.max")
                        );
                    } else {
                        mList = mExpenseDb.getList(mVehicle.id, mKeyword, null, null,
                                "", "", 0, 0, 0, 0);
                    }
                }

                // onPostExecute ignores this result, so a failed query shows the earlier list.
                return 1L;
            } catch (Exception e) {
                e.printStackTrace();
                return 0L;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Long result) {

            // The list is swapped on the main thread before the empty check, so the menu and
            // onClick see the same data as the screen.
            mExpenseList = mList;
            if (mExpenseList == null || mExpenseList.size() == 0) {
                noData(getString(R.string.text_log_empty), getString(R.string.text_no_expense_log),
                        R.drawable.ic_empty_expense);
                mTotalView.setVisibility(View.GONE);
            } else {
                dataAvailable();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * A vehicle change drops the filter, since it was chosen for the previous vehicle; the keyword
     * is kept.
     */
    public void onEvent(Vehicle vehicle) {
        debug("Vehicle selected " + vehicle.name);
        mVehicle = vehicle;
        mFilterExtras = null;
        loadData();
    }

    private void initContentView(View v) {
        prepareView(v);
        setLayoutType(new Type(Type.LIST));

        FragmentActivity activity = getLifecycleActivity();
        FragmentManager fragmentManager = getLifecycleActivity().getFragmentManager();
        mSearchDialog = new SearchLogDialog(activity,
                fragmentManager,
                (keyword, startDate, endDate) -> {
                    mKeyword = keyword;
                    loadData();
                });

        // total views
        mTotalView = v.findViewById(R.id.layout_total);
        mTotalTv   = (TextView) v.findViewById(R.id.tv_total);
    }

    private void setupDefaultVehicle(Bundle savedInstanceState) {

        Bundle args = validateArguments(savedInstanceState);
        if (args != null) {
            String vehicleIdx = args.getString(Util.getIntentName("vehicle.idx"));

            // An empty id is treated like a missing one, leaving the vehicle to getSelectedVehicle
            // in the task.
            if (vehicleIdx != null && !vehicleIdx.equals("")) {
                VehicleDb vehicleDb = new VehicleDb(getDatabase());
                mVehicle = vehicleDb.getDetail(vehicleIdx);
            }

            mFilterExtras = args.getBundle(Util.getIntentName("extra.filter"));
        }
    }

    private void openFilterActivity() {
        Intent i = new Intent(getLifecycleActivity(), FilterExpenseActivity.class);
        // Both the selected vehicle index and the loaded vehicle's id are sent, along with the
        // current filter so the form can show it.
        i.putExtra(Util.getIntentName("vehicle.idx"), getSelectedVehicleIdx());
        i.putExtra(Util.getIntentName("vehicle.id"), mVehicle.id);
        i.putExtra(Util.getIntentName("extra.filter"), mFilterExtras);
        getLifecycleActivity().startActivityForResult(i, RC_FILTER);
    }

    /**
     * Adds each log's total, for example logs of 15000 and 25000 give 40000; called only from
     * dataAvailable, where the list is non-empty.
     */
    private double getTotalCost() {
        int size = mExpenseList.size();
        double money = 0d;
        for (int i = 0; i < size; i++) {
            ExpenseLog log = mExpenseList.get(i);
            money += log.total;
        }
        return money;
    }
}
