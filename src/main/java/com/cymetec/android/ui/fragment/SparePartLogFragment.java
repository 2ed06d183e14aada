/*
 * Shows a vehicle's spare-part history as an expandable list, with one group per part and that
 * part's logged entries as children. onCreateView restores the vehicle and filter, builds the
 * search dialog and calls loadData, which runs LoadTask to query ServiceDb in the background using
 * the current keyword and filter bundle. onPostExecute then shows either the empty state or
 * dataAvailable. dataAvailable first calls processData, which inserts a summary row at child index
 * 0 of every group, and the click handlers rely on that row being there. A search, a filter
 * result, or a Vehicle posted on EventBus while the fragment is resumed each change this state and
 * call loadData again.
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
import android.widget.ExpandableListView;

import androidx.fragment.app.FragmentActivity;

import com.cymetec.android.R;
import com.cymetec.android.database.ServiceDb;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.model.SparePartItem;
import com.cymetec.android.model.SparePartSummary;
import com.cymetec.android.model.SparePartWrapper;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.ui.activity.FilterServiceActivity;
import com.cymetec.android.ui.activity.ServiceLogDetailActivity;
import com.cymetec.android.ui.activity.SparePartEditActivity;
import com.cymetec.android.ui.adapter.SparePartLogAdapter;
import com.cymetec.android.ui.dialog.SearchLogDialog;
import com.cymetec.android.util.Util;

import de.greenrobot.event.EventBus;

import java.net.URL;
import java.util.ArrayList;
import java.util.TreeMap;

public class SparePartLogFragment extends BaseExpandableListFragment {
    /**
     * Request code for the filter screen. onActivityResult reloads only when it sees this code
     * together with RESULT_OK.
     */
    public static final int RC_FILTER = 9500;
    private Vehicle mVehicle;
    /**
     * Starts empty and is replaced by the search dialog's keyword. It is passed unchanged to both
     * query forms in LoadTask.
     */
    private String mKeyword = "";
    /**
     * A null bundle makes LoadTask run the unfiltered query. It is restored from saved state,
     * replaced by the filter result, and cleared when a new vehicle arrives.
     */
    private Bundle mFilterExtras;
    private SearchLogDialog mSearchDialog;
    /**
     * Groups from the last finished load. processData changes their item lists in place by
     * inserting a summary row.
     */
    private ArrayList<SparePartWrapper> mPartList;
    private LoadTask mLoadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_expandable, container, false);

        // The vehicle and filter must be restored before loadData runs, and the search dialog must
        // exist before the search menu item can show it.
        setupDefaultVehicle(savedInstanceState);
        initContentView(view);
        setHasOptionsMenu(true);

        loadData();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The arguments are carried over, then the current vehicle id and filter.
        if (getArguments() != null)
            outState.putAll(getArguments());
        if (mVehicle != null)
            outState.putString(Util.getIntentName("vehicle.idx"), String.valueOf(mVehicle.id));
        // Stored even when null, so setupDefaultVehicle reads back exactly the current filter
        // state.
        outState.putBundle(Util.getIntentName("extra.filter"), mFilterExtras);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        menuInflater.inflate(R.menu.menu_search_filter, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            mSearchDialog.show();
        } else if (id == R.id.action_filter) {

            // The filter screen opens only after a non-empty load has finished.
            if (mPartList != null && mPartList.size() != 0) {
                openFilterActivity();
            }
        }

        // Returns true for every item id, including ids this method does not handle.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_FILTER && resultCode == Activity.RESULT_OK) {
            // The returned bundle replaces the whole filter, and the reload applies it.
            mFilterExtras = data.getBundleExtra(Util.getIntentName("extra.filter"));
            loadData();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Registration lasts from onResume to onPause, so Vehicle events reach onEvent only while
        // the fragment is resumed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        debug("Destroyed: " + this.getClass().getCanonicalName());

        if (mLoadTask != null) {
            mLoadTask.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * EventBus delivers posted Vehicle objects to this method by its onEvent name. The filter is
     * dropped, so the new vehicle loads unfiltered.
     */
    public void onEvent(Vehicle vehicle) {
        debug("Vehicle selected " + vehicle.name);

        this.mVehicle = vehicle;
        this.mFilterExtras = null;
        loadData();
    }

    @Override
    public void dataAvailable() {
        super.dataAvailable();

        final SparePartLogAdapter adapter = new SparePartLogAdapter(getLifecycleActivity());

        // Must run before setData so that the adapter receives groups that already have their
        // summary rows.
        processData();
        adapter.setData(mPartList);
        mListView.setAdapter(adapter);
        mListView.setOnItemLongClickListener((adapterView, view, position, id)-> {

            int type = ExpandableListView.getPackedPositionType(id);
            long flatPos = mListView.getExpandableListPosition(position);

            // A long press on a group header opens that part's edit screen. A long press on a
            // child returns false and is left unhandled.
            if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                int groupPos = ExpandableListView.getPackedPositionGroup(flatPos);
                openEditActivity(groupPos);
                return true;
            }

            return false;
        });

        mListView.setOnChildClickListener((expandableListView, view, group , child, id) -> {

            // Child 0 is the summary row inserted by processData and has no service to open, so
            // the click is consumed without doing anything.
            if (child == 0) {
                return true;
            }

            // Every other child is a logged entry, and its serviceId opens the matching service
            // log.
            openServiceDetailActivity(mPartList.get(group).itemList.get(child).serviceId);
            return true;
        });
    }


    @Override
    public void loadData() {
       // Every call cancels the previous task before starting a new one, so only the most recent
       // task can still be running when onDestroy cancels it.
       if (mLoadTask != null) {
           mLoadTask.cancel(true);
       }
       mLoadTask = new LoadTask();
       mLoadTask.execute();
    }

    private class LoadTask extends AsyncTask<URL, Integer, Long> {
        /**
         * Created when loadData constructs the task, which happens on the main thread, before any
         * background work starts.
         */
        ServiceDb serviceDb = new ServiceDb(getDatabase());
        /**
         * Starts as the current list. If no vehicle can be found, the previous list is published
         * again unchanged.
         */
        private ArrayList<SparePartWrapper> mList = mPartList;

        protected void onPreExecute() {
            prepareLoading();
        }

        protected Long doInBackground(URL... urls) {
            long value = 1;

            try {
                // Falls back to the selected vehicle when none was restored or posted, and stores
                // it in the field for later filter launches.
                mVehicle = (mVehicle == null) ? getSelectedVehicle() : mVehicle;

                if (mVehicle != null) {
                    if (mFilterExtras != null) {
                        // Each filter criterion comes from its own key in the bundle. A key that
                        // is absent yields Bundle's default for that type: null, false, 0 or 0.0.
                        mList = serviceDb.getHistorySparePart(mVehicle.id, mKeyword,
                                mFilterExtras.getStringArrayList("extra.type"),
                                mFilterExtras.getStringArrayList("extra.action"),
                                mFilterExtras.getStringArrayList("extra.workshop"),
                                mFilterExtras.getBoolean("extra.performer.diy"),
                                mFilterExtras.getBoolean("extra.performer.workshop"),
                                mFilterExtras.getString("extra.date.start"),
                                mFilterExtras.getString("extra.date.end"),
                                mFilterExtras.getInt("extra.odometer.start"),
                                mFilterExtras.getInt("extra.odometer.end"),
                                mFilterExtras.getDouble("extra.cost.min"),
                                mFilterExtras.getDouble("extra.cost.max")
                        );
                    } else {
                        // The unfiltered form passes null lists, false performer flags, empty
                        // dates and zero odometer and cost bounds.
                        mList = serviceDb.getHistorySparePart(mVehicle.id, mKeyword, null, null, null,
                                false, false, "","", 0, 0, 0, 0);
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                // onPostExecute ignores this value and decides only from the list.
                mList = null;
                value = 0;
            }

            return value;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Long result) {
            // Runs on the main thread, so the list is published to the field only here.
            mPartList = mList;

            if (mPartList == null || mPartList.size() == 0) {
                // Covers a failed load, where the list was set to null, as well as a vehicle with
                // no entries.
                noData(getString(R.string.text_log_empty), getString(R.string.text_no_service_log),
                        R.drawable.ic_empty_service);

            } else {
                dataAvailable();
            }
        }

        /**
         * A cancelled task leaves mPartList and the views as they were.
         */
        protected void onCancelled() {}
    }


    /**
     * Builds a per-group summary keyed by action, so the TreeMap iterates actions in sorted key
     * order. The first entry for an action supplies that action's odometer and date, and each
     * later entry only increments its counter. For example, actions Replace, Check, Replace give
     * Check with count 1 and Replace with count 2, carrying the first Replace's odometer and date.
     */
    private void processData() {
        int groupCount = mPartList.size();

        for (int x = 0; x < groupCount; x++) {
            ArrayList<SparePartItem> list = mPartList.get(x).itemList;

            //process summary
            TreeMap<String, SparePartSummary> summary = new TreeMap<>();
            // The size is taken before the summary row is added, so that row is never counted in
            // the summary.
            int listCount = list.size();

            for (int y = 0; y < listCount; y++) {
                SparePartItem item = list.get(y);

                if (!summary.containsKey(item.action)) {
                    SparePartSummary part = new SparePartSummary();
                    part.counter = 1;
                    part.odometer = item.odometer;
                    part.date = item.date;
                    summary.put(item.action, part);

                } else {
                    summary.get(item.action).counter++;
                }
            }

            SparePartItem summaryItem = new SparePartItem();
            summaryItem.summary = summary;
            // Inserting at 0 shifts every real entry down by one, which is why the child click
            // handler skips index 0.
            list.add(0, summaryItem);
        }
    }


    private void initContentView(View view) {

        prepareView(view);
        setHasOptionsMenu(true);

        // The dialog gets the platform FragmentManager.
        FragmentActivity activity = getLifecycleActivity();
        FragmentManager manager = activity.getFragmentManager();

        // Only the keyword is used. The start and end dates from the dialog are ignored.
        SearchLogDialog.OnButtonClickListener searchListener = (keyword, startDate, endDate) -> {
            mKeyword = keyword;
            loadData();
        };

        mSearchDialog = new SearchLogDialog(getLifecycleActivity(), manager, searchListener);
    }

    private void setupDefaultVehicle(Bundle savedInstance) {

        // A null bundle leaves mVehicle and mFilterExtras unset, so LoadTask later falls back to
        // the selected vehicle.
        Bundle bundle = validateArguments(savedInstance);
        if (bundle == null) {
            return;
        }

        String idx = bundle.getString(Util.getIntentName("vehicle.idx"));

        // A missing or empty id skips the lookup and leaves mVehicle null.
        if (idx != null && !idx.equals("")) {
            mVehicle = new VehicleDb(getDatabase()).getDetail(idx);
        }

        mFilterExtras = bundle.getBundle(Util.getIntentName("extra.filter"));
    }

    private void openEditActivity(int position) {

        Intent intent = new Intent(getLifecycleActivity(), SparePartEditActivity.class);

        SparePartWrapper part = mPartList.get(position);
        // 0 when the part has no serviceId, otherwise the itemList size without the summary row.
        // For example, 3 entries give 3.
        int counter = (part.serviceId == null) ? 0 : part.itemList.size() - 1;

        intent.putExtra(Util.getIntentName("sparepart.type.id"), part.id);
        intent.putExtra(Util.getIntentName("sparepart.type.name"), part.name);
        intent.putExtra(Util.getIntentName("sparepart.type.num"), counter);
        startActivity(intent);
    }


    private void openServiceDetailActivity(String id) {

        Intent intent = new Intent(getLifecycleActivity(), ServiceLogDetailActivity.class);
        intent.putExtra(Util.getIntentName("log.id"), id);
        startActivity(intent);
    }

    private void openFilterActivity() {
        Intent intent = new Intent(getLifecycleActivity(), FilterServiceActivity.class);
        intent.putExtra(Util.getIntentName("extra.filter"), mFilterExtras);
        // Sends both the selected vehicle's index and this fragment's own vehicle id.
        intent.putExtra(Util.getIntentName("vehicle.idx"), getSelectedVehicleIdx());
        intent.putExtra(Util.getIntentName("vehicle.id"), mVehicle.id);

        // The activity starts the filter screen, so the result goes to the activity's
        // onActivityResult. This fragment receives RC_FILTER only if the activity passes the
        // result on.
        getLifecycleActivity().startActivityForResult(intent, RC_FILTER);
    }

}
