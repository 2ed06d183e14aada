/*
 * Shows the fuel log entries of one vehicle in a list, with their summed cost in a total bar, and
 * lets the user search by keyword, filter through a separate screen and open an entry's detail.
 * Each change of input goes through loadData: resuming, a Vehicle event from EventBus, an accepted
 * filter result or a new search keyword. loadData cancels any running LoadTask and starts another.
 * The task queries FuelDb on a background thread using the shared fields mVehicle, mKeyword and
 * mFilterExtras. On the main thread it then stores the list in mFuelList and shows either the
 * empty state or the adapter and total. The vehicle id and filter bundle survive recreation
 * through the saved state that setupDefaultVehicle reads back.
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
import com.cymetec.android.database.FuelDb;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.model.FuelLog;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.ui.activity.FilterFuelActivity;
import com.cymetec.android.ui.activity.FuelLogDetailActivity;
import com.cymetec.android.ui.adapter.FuelLogAdapter;
import com.cymetec.android.ui.dialog.SearchLogDialog;
import com.cymetec.android.util.StringUtil;
import com.cymetec.android.util.Util;

import de.greenrobot.event.EventBus;

import java.net.URL;
import java.util.ArrayList;

public class FuelLogFragment extends BaseRecyclerViewFragment implements FuelLogAdapter.OnItemClickListener {
    /**
     * Request Code when opening filter
     */
    public static final int RC_FILTER = 9100;

    /**
     * Rows shown by the adapter and summed by getTotalCost; null until a load returns a list, and
     * replaced only when a task produced one.
     */
    private ArrayList<FuelLog> mFuelList;
    private FuelDb mFuelDb;
    /**
     * Vehicle whose logs are listed; when null, the load task falls back to getSelectedVehicle and
     * stores that vehicle here.
     */
    private Vehicle mVehicle;
    private LoadTask mLoadTask;
    /**
     * Filter values from the filter screen; null means no filter, and a vehicle event sets it back
     * to null.
     */
    private Bundle mFilterExtras;
    private TextView mTotalTv;
    private View mTotalView;
    private SearchLogDialog mSearchDialog;
    /**
     * Search keyword passed to every query; starts empty and is set by the search dialog listener.
     */
    private String mKeyword = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores mVehicle and mFilterExtras from the bundle returned by validateArguments before
        // the view and database helper are prepared.
        setupDefaultVehicle(savedInstanceState);
        mFuelDb = new FuelDb(getDatabase());


        View view = inflater.inflate(R.layout.layout_recycler_with_total, container, false);
        initContentView(view);

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the arguments, then the current vehicle id and filter, so that
        // setupDefaultVehicle finds the same vehicle id and filter after recreation.
        if (getArguments() != null) {
            outState.putAll(getArguments());
        }
        if (mVehicle != null) {
            outState.putString(Util.getIntentName("vehicle.idx"), String.valueOf(mVehicle.id));
        }
        outState.putBundle(Util.getIntentName("extra.filter"), mFilterExtras);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any items already in the menu before adding the search and filter actions.
        menu.clear();
        inflater.inflate(R.menu.menu_search_filter, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_search:
                mSearchDialog.show();
                break;

            case R.id.action_filter:
                // The filter screen opens only when logs are listed; openFilterActivity reads
                // mVehicle, which a completed load has set by then.
                if (mFuelList != null && mFuelList.size() != 0) {
                    openFilterActivity();
                }
                break;

        }


        // Returns false for every item, so the selection is not reported as consumed here.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so onEvent receives vehicle selections
        // only while the fragment is resumed.
        EventBus.getDefault().register(this);
        //reload
        mFuelDb.reload(getDatabase());

        // A fresh query on each resume makes changes made in other screens visible on return.
        loadData();
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mLoadTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a finished query
            // does not touch a destroyed fragment.
            mLoadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an accepted filter result replaces mFilterExtras; a cancelled filter screen leaves
        // the current filter and list as they are.
        if (requestCode == RC_FILTER && resultCode == Activity.RESULT_OK) {
            //filter result
            mFilterExtras = data.getBundleExtra(Util.getIntentName("extra.filter"));

            loadData();
        }
    }

    @Override
    public void onClick(int position) {
        Intent intent = new Intent(getLifecycleActivity(), FuelLogDetailActivity.class);
        // The log id comes from mFuelList, the same list the current adapter was built with, so
        // positions match.
        intent.putExtra(Util.getIntentName("log.id"), mFuelList.get(position).id);
        startActivityForResult(intent, 1002);
    }

    /**
     * EventBus calls this for each posted Vehicle while registered; clearing the filter makes the
     * next query list the new vehicle's logs limited only by the current keyword.
     */
    public void onEvent(Vehicle vehicle) {
        debug("Vehicle selected " + vehicle.name);
        mVehicle = vehicle;

        //reset filter
        mFilterExtras = null;

        loadData();
    }

    @Override
    public void loadData() {
        // Cancelling the earlier task means only the newest query reaches onPostExecute, so a
        // slower old query cannot overwrite a newer result.
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
        }
        mLoadTask = new LoadTask();
        mLoadTask.execute();
    }

    @Override
    public void dataAvailable() {
        super.dataAvailable();


        // A new adapter is built on every successful load instead of updating the previous one.
        FuelLogAdapter mAdapter = new FuelLogAdapter(mFuelList);
        mAdapter.setOnItemClickListener(this);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);

        mTotalView.setVisibility(View.VISIBLE);

        // The total is the sum of each listed log's total field; for example, entries of 20.5 and
        // 30 give 50.5, which StringUtil.formatHarga then formats.
        mTotalTv.setText(StringUtil.formatHarga(getTotalCost()));


    }

    /**
     * Uses the same keys that onSaveInstanceState writes; a missing or empty id leaves mVehicle
     * null, so the load task picks the selected vehicle.
     */
    private void setupDefaultVehicle(Bundle bundle) {
        Bundle b = validateArguments(bundle);
        if (b != null) {
            String vehicleId = b.getString(Util.getIntentName("vehicle.idx"));
            if (vehicleId != null && !vehicleId.equals("")){
                mVehicle = new VehicleDb(getDatabase()).getDetail(vehicleId);
            }

            mFilterExtras = b.getBundle(Util.getIntentName("extra.filter"));
        }
    }

    private void initContentView(View mainView) {
        prepareView(mainView);

        setLayoutType(new Type(Type.LIST));

        // A new keyword keeps the current filter. The start and end dates are not used.
        SearchLogDialog.OnButtonClickListener listener = (keyword, startDate, endDate) -> {
            mKeyword = keyword;
            loadData();
        };

        FragmentManager fragmentManager = getLifecycleActivity().getFragmentManager();
        mSearchDialog = new SearchLogDialog(getLifecycleActivity(), fragmentManager, listener);
        mTotalView = mainView.findViewById(R.id.layout_total);
        mTotalTv = mainView.findViewById(R.id.tv_total);
    }

    private void openFilterActivity() {
        Intent intent = new Intent(getLifecycleActivity(), FilterFuelActivity.class);
        // Sends the selected vehicle index, this fragment's vehicle id and fuel type, and the
        // current filter, which may be null.
        intent.putExtra(Util.getIntentName("vehicle.idx"), getSelectedVehicleIdx());
        intent.putExtra(Util.getIntentName("vehicle.id"), mVehicle.id);
        intent.putExtra(Util.getIntentName("fuel.type"), mVehicle.fuelType.id);
        intent.putExtra(Util.getIntentName("extra.filter"), mFilterExtras);

        // Started through the host activity with RC_FILTER, the code onActivityResult checks for.
        getLifecycleActivity().startActivityForResult(intent, RC_FILTER);
    }

    private double getTotalCost() {
        int length = mFuelList.size();
        double cost = 0;
        for (int i = 0; i < length ; i++) {
            FuelLog ff = mFuelList.get(i);
            cost += ff.total;
        }
        return cost;
    }

    /**
     * Load Data
     */
    private class LoadTask extends AsyncTask<URL, Integer, Long> {
        /**
         * Results are held in the task until onPostExecute copies them to the fragment on the main
         * thread.
         */
        private Vehicle mTaskVehicle;
        private ArrayList<FuelLog> mTaskList;

        @Override
        protected void onPreExecute() {
            prepareLoading();
        }

        @Override
        protected Long doInBackground(URL... urls) {
            try {
                // Reads the fragment's fields from the background thread; with no vehicle chosen
                // yet, it falls back to getSelectedVehicle.
                mTaskVehicle = mVehicle == null ? getSelectedVehicle() : mVehicle;
                if (mTaskVehicle != null) {
                    // Keys inside the filter bundle are read without Util.getIntentName; missing
                    // numeric keys read as 0 and missing booleans as false.
                    if (mFilterExtras != null) {
                        mTaskList = mFuelDb.getList(mTaskVehicle.id, mKeyword,
                            mFilterExtras.getStringArrayList("extra.fuel"),
                            mFilterExtras.getStringArrayList("extra.station"),
                            mFilterExtras.getBoolean("extra.full"),
                            mFilterExtras.getString("extra.date.start"),
                            mFilterExtras.getString("extra.date.end"),
                            mFilterExtras.getInt("extra.odometer.start"),
                            mFilterExtras.getInt("extra.odometer.end"),
                            mFilterExtras.getDouble("extra.cost.min"),
                            mFilterExtras.getDouble("extra.cost.max"));
                    } else {
                        // no filter, just get the data
                        mTaskList = mFuelDb.getList(mTaskVehicle.id, mKeyword,
                                null,
                                null,
                                false,
                                "",
                                "",
                                0,
                                0,
                                0,
                                0);
                    }
                }
            } catch (Exception e) {
                // error
                e.printStackTrace();
                // onPostExecute ignores this value and relies on mTaskList instead; after a
                // failure mTaskList stays null, so the previous list is kept.
                return (long) 0;
            }
            return (long) 1;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Long result) {
            // Keeps the vehicle picked in the background, so later loads and the filter screen use
            // the same one.
            if (mVehicle == null) {
                mVehicle = mTaskVehicle;
            }
            // A null task list, left by a missing vehicle or a failed query, keeps the previous
            // mFuelList.
            if (mTaskList != null) {
                mFuelList = mTaskList;
            }
            // The empty state also hides the total bar, which dataAvailable makes visible again.
            if (mFuelList == null || mFuelList.size() == 0) {
                // no data
                noData(getString(R.string.text_log_empty), getString(R.string.text_no_fuel_log), R.drawable.ic_empty_fuel);

                mTotalView.setVisibility(View.GONE);
            }else {
                dataAvailable();
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

}
