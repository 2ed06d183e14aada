/*
 * Lists odometer log entries for one vehicle, filtered by a search keyword, in the base class's
 * recycler view. loadData cancels any running LoadTask and starts a new one. LoadTask resolves the
 * vehicle, queries the database in the background, and on completion either shows the empty state
 * or builds a fresh adapter. The search menu item opens a dialog whose callback stores the keyword
 * and reloads, and a Vehicle posted on the EventBus reloads with the new vehicle. Tapping an entry
 * opens the edit screen, but only for entries whose userId matches the current user.
 */
package com.cymetec.android.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.cymetec.android.R;
import com.cymetec.android.database.OdometerDb;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.model.OdometerLog;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.ui.activity.OdometerLogEditActivity;
import com.cymetec.android.ui.adapter.OdometerLogAdapter;
import com.cymetec.android.ui.dialog.SearchLogDialog;
import com.cymetec.android.util.Util;
import com.cymetec.android.ui.activity.MainActivity;

import de.greenrobot.event.EventBus;

import java.net.URL;
import java.util.ArrayList;

public class OdometerLogFragment extends BaseRecyclerViewFragment
  implements OdometerLogAdapter.OnItemClickListener {

  private Vehicle mVehicle;
  private OdometerDb mOdometerDb;
  /**
   * Backs the adapter and is replaced by LoadTask's result on each completed load, so click
   * positions index the list currently shown.
   */
  private ArrayList<OdometerLog> mOdometerList;
  private LoadTask mLoadTask;

  /**
   * Searching
   */
  private SearchLogDialog mSearchDialog;
  /**
   * Starts empty and is passed to every list query; only the search dialog changes it.
   */
  private String mKeyword = "";

  public static OdometerLogFragment newInstance() {
    return new OdometerLogFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    setupDefaultVehicle(savedInstanceState);

    mOdometerDb = new OdometerDb(getDatabase());
    View view = inflater.inflate(R.layout.layout_recycler, container, false);
    initContentView(view);
    setHasOptionsMenu(true);
    return view;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    if (getArguments() != null)
      outState.putAll(getArguments());
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    menu.clear();
    // The menu is cleared first, so only the search item shows for this tab.
    inflater.inflate(R.menu.menu_search, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case R.id.action_search:
        // The dialog is built in initContentView during onCreateView, before the menu can be used.
        mSearchDialog.show();
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
    EventBus.getDefault().register(this);
    mOdometerDb.reload(getDatabase());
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
    if (mLoadTask != null)
      mLoadTask.cancel(true);
    super.onDestroy();
  }

  @Override
  public void onClick(int position) {
    // position comes from the adapter built on mOdometerList, so it indexes the same list.
    OdometerLog entry = mOdometerList.get(position);

    // A tap on an entry whose userId differs from the current user's id does nothing.
    if (!getUser().id.equals(entry.userId))
      return;

    Intent intent = new Intent(
      getLifecycleActivity(),
      OdometerLogEditActivity.class);

    intent.putExtra(Util.getIntentName("log.id"), entry.id);
    // Started from the fragment with request code RC_EDIT_ODOMETER, so the result comes back here.
    startActivityForResult(intent, MainActivity.RC_EDIT_ODOMETER);
  }

  public void onEvent(Vehicle vehicle) {
    debug("Vehicle selected " + vehicle.name);
    mVehicle = vehicle;
    loadData();
  }

  @Override
  public void loadData() {
    // A cancelled task skips onPostExecute, so an older query cannot overwrite the list with
    // results for an earlier keyword or vehicle.
    if (mLoadTask != null)
      mLoadTask.cancel(true);
    mLoadTask = new LoadTask();
    mLoadTask.execute();
  }

  @Override
  public void dataAvailable() {
    super.dataAvailable();

    // A new adapter is built on each load rather than updating the old one; setHasFixedSize tells
    // the RecyclerView that its size does not depend on the adapter's contents.
    OdometerLogAdapter adapter = new OdometerLogAdapter(
      getLifecycleActivity(),
      mOdometerList);
    adapter.setOnItemClickListener(this);

    mRecyclerView.setHasFixedSize(true);
    mRecyclerView.setAdapter(adapter);
  }

    /*
    Loader Utility
     */

  private class LoadTask extends AsyncTask<URL, Integer, Long> {

    /**
     * Starts from the current list, so if no vehicle is found or the query throws, onPostExecute
     * puts the previous list back.
     */
    private ArrayList<OdometerLog> mList = mOdometerList;

    @Override
    protected void onPreExecute() {
      // Base-class loading state, set on the main thread before the background query.
      prepareLoading();
    }

    @Override
    protected Long doInBackground(URL... urls) {

      long result;
      try {
        // The vehicle is resolved here, off the main thread; with no vehicle, mList keeps its
        // start value.
        mVehicle = mVehicle == null ? getSelectedVehicle() : mVehicle;
        if (mVehicle != null)
          mList = mOdometerDb.getList(mVehicle.id, mKeyword);
        result = 1;
      } catch (Exception e) {
        e.printStackTrace();
        // A failed query is only logged, and mList keeps its start value.
        result = 0;
      }
      return result;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(Long result) {
      mOdometerList = mList;
      // A null or empty list shows the odometer empty state with its own texts and icon.
      if (mOdometerList == null || mOdometerList.size() == 0) {
        noData(getString(R.string.text_log_empty), getString(R.string.text_no_odometer_log), R.drawable.ic_empty_odometer);
      } else {
        dataAvailable();
      }
    }

    @Override
    protected void onCancelled() {
    }
  }


    /*
    Setup Utility
     */

  private void setupDefaultVehicle(Bundle savedInstanceState) {

    Bundle bundle = validateArguments(savedInstanceState);
    if (bundle != null) {
      String vehicleIdx = bundle.getString(Util.getIntentName("vehicle.idx"));
      VehicleDb vehicleDb = new VehicleDb(getDatabase());
      mVehicle = vehicleDb.getDetail(vehicleIdx);
    }
  }

  private void initContentView(View view) {
    prepareView(view);

    setLayoutType(new Type(Type.LIST));

    // The callback also receives a start date and an end date, but only the keyword is stored
    // before reloading.
    mSearchDialog = new SearchLogDialog(
      getLifecycleActivity(),
      getLifecycleActivity().getFragmentManager(),
      (keyword, startDate, endDate) -> {
        mKeyword = keyword;
        loadData();
      });
  }
}
