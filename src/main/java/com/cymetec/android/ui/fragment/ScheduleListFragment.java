/*
 * Shows a vehicle's schedules in a recycler list, filtered by the completion status taken from the
 * arguments and by a keyword entered in the search dialog. While the fragment is resumed it is
 * registered on the EventBus, and each resume reloads the list. Every load runs LoadTask, which
 * queries ScheduleDb off the main thread and then shows either an empty view or a fresh adapter. A
 * vehicle event or a submitted search also restarts the load, and tapping a row opens
 * ScheduleDetailActivity with that schedule's id.
 */
package com.cymetec.android.ui.fragment;

import android.app.FragmentManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.cymetec.android.R;
import com.cymetec.android.database.ScheduleDb;
import com.cymetec.android.model.Schedule;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.ui.activity.ScheduleDetailActivity;
import com.cymetec.android.ui.adapter.ScheduleListAdapter;
import com.cymetec.android.ui.dialog.SearchLogDialog;
import com.cymetec.android.util.Util;

import de.greenrobot.event.EventBus;

import java.net.URL;
import java.util.ArrayList;

public class ScheduleListFragment extends BaseRecyclerViewFragment implements
    ScheduleListAdapter.OnItemClickListener {

  private Vehicle mVehicle;
  private ArrayList<Schedule> mScheduleList;
  private LoadTask mLoadTask;
  private ScheduleDb mScheduleDb;
  private SearchLogDialog mSearchDialog;

  private String mKeyword = "";
  private int mStatusComplete = 0;

  public static ScheduleListFragment newInstance() {
    ScheduleListFragment fragment = new ScheduleListFragment();
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    Bundle args = validateArguments(savedInstanceState);
    // Active schedules list the incomplete ones (0), otherwise the completed ones (1)
    mStatusComplete = args.getBoolean(Util.getIntentName("schedule.active")) ? 0 : 1;
    View view = inflater.inflate(R.layout.layout_recycler, container, false);
    prepareView(view);
    setLayoutType(new Type(Type.LIST));
    setHasOptionsMenu(true);

    SQLiteDatabase database = getDatabase();
    mScheduleDb = new ScheduleDb(database);

    FragmentActivity activity = getLifecycleActivity();
    FragmentManager fragmentManager = activity.getFragmentManager();
    // The dialog callback keeps only the typed keyword; the from and to dates it passes are
    // ignored, and the list is reloaded with the new keyword.
    mSearchDialog = new SearchLogDialog(activity, fragmentManager,
        (input, fromDate, toDate) -> {
          mKeyword = input;
          loadData();
        });
    return view;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Copies the arguments into the saved state, so the status flag read in onCreateView is still
    // there when the view is recreated.
    outState.putAll(getArguments());
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Removes any items already in the menu and adds this fragment's search item.
    menu.clear();
    inflater.inflate(R.menu.menu_search, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_search) {
      mSearchDialog.show();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
    EventBus.getDefault().register(this);
    // Points ScheduleDb at the database returned now, before loadData queries it.
    mScheduleDb.reload(getDatabase());
    loadData();
  }

  @Override
  public void onPause() {
    // Unregistering here pairs with the register in onResume, so Vehicle events reach this
    // fragment only while it is resumed.
    EventBus.getDefault().unregister(this);
    super.onPause();
  }

  @Override
  public void onDestroy() {
    debug("Destroyed: " + getClass().getCanonicalName());
    // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the finished load does
    // not touch a fragment that is gone.
    if (mLoadTask != null) mLoadTask.cancel(true);
    super.onDestroy();
  }

  @Override
  public void onClick(int position) {
    Intent intent = new Intent(getLifecycleActivity(), ScheduleDetailActivity.class);
    // The position indexes mScheduleList, the same list that dataAvailable gave to the adapter.
    intent.putExtra(Util.getIntentName("log.id"), mScheduleList.get(position).id);
    startActivity(intent);
  }

  @Override
  public void loadData() {
    // Each call cancels the earlier task and starts a new one, held for onDestroy.
    if (mLoadTask != null) mLoadTask.cancel(true);
    mLoadTask = new LoadTask();
    mLoadTask.execute();
  }

  @Override
  public void dataAvailable() {
    super.dataAvailable();
    ScheduleListAdapter adapter = new ScheduleListAdapter(getLifecycleActivity(), mScheduleList);
    adapter.setOnItemClickListener(this);
    // Hands the adapter the selected vehicle's odometer reading along with the list.
    adapter.setCurrentOdometer(mVehicle.odometer);
    mRecyclerView.setHasFixedSize(true);
    mRecyclerView.setAdapter(adapter);
  }

  /**
   * The EventBus calls this for each posted Vehicle while the fragment is registered; the new
   * vehicle replaces the old one and the list is reloaded for it.
   */
  public void onEvent(Vehicle vehicle) {
    debug("Vehicle selected " + vehicle.name);
    mVehicle = vehicle;
    loadData();
  }

  private class LoadTask extends AsyncTask<URL, Integer, Long> {
    /**
     * Starts from the current list, so if no vehicle is found the earlier list is shown again.
     */
    private ArrayList<Schedule> mList = mScheduleList;

    @Override
    protected void onPreExecute() {
      prepareLoading();
    }

    @Override
    protected Long doInBackground(URL... urls) {
      try {
        // Asks getSelectedVehicle only when no vehicle has arrived by event. An exception returns
        // 0 and success returns 1, but onPostExecute does not read the result.
        mVehicle = (mVehicle == null) ? getSelectedVehicle() : mVehicle;
        if (mVehicle != null)
          mList = mScheduleDb.getList(mVehicle.id, mKeyword, mStatusComplete);
      } catch (Exception e) {
        e.printStackTrace();
        return 0L;
      }
      return 1L;
    }

    @Override
    protected void onPostExecute(Long result) {
      // Runs on the main thread, so the list is swapped in only here; a null or empty list shows
      // the empty state instead of an adapter.
      mScheduleList = mList;
      if (mScheduleList == null || mScheduleList.size() == 0)
        noData(getString(R.string.text_schedule_empty), getString(R.string.text_schedule_empty_desc), R.drawable.ic_empty_schedule);
      else
        dataAvailable();
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }
  }
}
