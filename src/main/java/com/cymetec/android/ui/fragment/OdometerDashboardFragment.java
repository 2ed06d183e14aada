/*
 * Shows trip statistics for one vehicle on a dashboard tab. The vehicle comes from the fragment
 * arguments, from a Vehicle posted on the EventBus, or from the base class's selected vehicle.
 * loadData first runs CheckTask, which asks the database whether the vehicle has any odometer
 * entries. Only when it has entries does CheckTask start DataTask, which reads the first entry and
 * the trip totals into fields. DataTask's onPostExecute then turns those fields into averages and
 * writes all eight text views. Each new load cancels the running task of the same kind, and
 * onDestroy cancels both.
 */
package com.cymetec.android.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymetec.android.R;
import com.cymetec.android.database.OdometerDb;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.model.OdometerLog;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.StringUtil;
import com.cymetec.android.util.Util;

import de.greenrobot.event.EventBus;

import java.net.URL;

import org.joda.time.DateTime;

public class OdometerDashboardFragment extends BaseDashboardFragment {

  /**
   * Vehicle whose statistics are shown; set from the arguments, from a vehicle event, or from the
   * selected vehicle in loadData when still null.
   */
  private Vehicle mVehicle;
  private OdometerDb mOdometerDb;
  /**
   * Earliest odometer entry for the vehicle; its date is the start point for the day, month and
   * year counts used in the averages.
   */
  private OdometerLog mOdometerLog;

  private CheckTask mCheckTask;
  private DataTask mDataTask;

  /**
   * Trip totals written by DataTask in the background and read by updateContentView once the task
   * has completed.
   */
  private int mTripThisMonth;
  private int mTripLastMonth;
  private int mTripThisYear;
  private int mTripLastYear;
  private int mTotalTrip;

  private TextView mTripThisMonthTv;
  private TextView mTripLastMonthTv;
  private TextView mTripThisYearTv;
  private TextView mTripLastYearTv;
  private TextView mAvgTripPerDayTv;
  private TextView mAvgTripPerMonthTv;
  private TextView mAvgTripPerYearTv;
  private TextView mTotalTripTv;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Runs before mOdometerDb exists, so it builds its own VehicleDb; a vehicle found here is kept
    // by loadData instead of the selected vehicle.
    setupDefaultVehicle(savedInstanceState);
    View view = inflater.inflate(R.layout.fragment_odometer_dashboard, container, false);
    initContentView(view);
    mOdometerDb = new OdometerDb(getDatabase());
    setHasOptionsMenu(true);
    return view;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Copies the arguments, including the vehicle index, into the saved state.
    if (getArguments() != null)
      outState.putAll(getArguments());
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Clears inherited items so this tab adds no menu entries of its own.
    menu.clear();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registered only while resumed, so a Vehicle posted while paused is not delivered here.
    EventBus.getDefault().register(this);
    // The database handle is refreshed before each load because both tasks read through
    // mOdometerDb.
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
    if (mCheckTask != null)
      mCheckTask.cancel(true);
    if (mDataTask != null)
      mDataTask.cancel(true);
    super.onDestroy();
  }

  /**
   * Called by EventBus when a Vehicle is posted; it replaces the current vehicle and restarts the
   * check-then-load sequence.
   */
  public void onEvent(Vehicle vehicle) {
    debug("Vehicle selected " + vehicle.name);
    mVehicle = vehicle;
    loadData();
  }

  private void loadData() {

    // Keeps a vehicle that is already set and falls back to the selected vehicle only when none is
    // set; with no vehicle at all, the empty state is shown and no task starts.
    mVehicle = mVehicle == null ? getSelectedVehicle() : mVehicle;
    if (mVehicle == null) {
      noData();
      return;
    }

    // A cancelled AsyncTask skips onPostExecute, so an older check cannot start a DataTask for a
    // previous vehicle.
    if (mCheckTask != null) mCheckTask.cancel(true);
    mCheckTask = new CheckTask();
    mCheckTask.execute();
  }

    /*
    Setup Utility
     */

  private void setupDefaultVehicle(Bundle savedInstanceState) {

    // The vehicle index is read under the key built by Util.getIntentName; when no bundle comes
    // back, mVehicle is left unchanged.
    Bundle bundle = validateArguments(savedInstanceState);
    if (bundle != null) {
      String vehicleIdx = bundle.getString(Util.getIntentName("vehicle.idx"));
      VehicleDb vehicleDb = new VehicleDb(getDatabase());
      mVehicle = vehicleDb.getDetail(vehicleIdx);
    }
  }

  /**
   * Reads the first entry and five trip totals for mVehicle off the main thread; the URL
   * parameters and the returned Long carry no data.
   */
  private class DataTask extends AsyncTask<URL, Integer, Long> {

    @Override
    protected Long doInBackground(URL... urls) {

      mOdometerLog = mOdometerDb.getFirstEntry(mVehicle.id);
      mTotalTrip = mOdometerDb.getTotalTrip(mVehicle.id);
      mTripThisMonth = mOdometerDb.getTripThisMonth(mVehicle.id);
      mTripLastMonth = mOdometerDb.getTripLastMonth(mVehicle.id);
      mTripThisYear = mOdometerDb.getTripThisYear(mVehicle.id);
      mTripLastYear = mOdometerDb.getTripLastYear(mVehicle.id);
      return 0L;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(Long result) {
      // Runs on the main thread, so it can switch to the data state and fill the views.
      dataAvailable();
      updateContentView();
    }

    @Override
    protected void onCancelled() {

    }
  }

  /**
   * Chooses between the empty state and a full load; isEmpty is set in the background and read in
   * onPostExecute.
   */
  private class CheckTask extends AsyncTask<URL, Integer, Long> {

    boolean isEmpty;

    @Override
    protected Long doInBackground(URL... urls) {

      isEmpty = mOdometerDb.isEmpty(mVehicle.id);
      return 0L;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(Long result) {
      if (isEmpty) {
        noData();
      } else {
        // An older DataTask is cancelled, so only the newest load writes the views.
        if (mDataTask != null) mDataTask.cancel(true);
        mDataTask = new DataTask();
        mDataTask.execute();
      }
    }

    @Override
    protected void onCancelled() {

    }
  }

  private void initContentView(View view) {
    // Base-class setup of the shared views runs before the eight statistic text views are looked
    // up.
    prepareView(view);

    mTripThisMonthTv = view.findViewById(R.id.tv_trip_this_month);
    mTripLastMonthTv = view.findViewById(R.id.tv_trip_last_month);
    mTripThisYearTv = view.findViewById(R.id.tv_trip_this_year);
    mTripLastYearTv = view.findViewById(R.id.tv_trip_last_year);
    mAvgTripPerDayTv = view.findViewById(R.id.tv_trip_perday);
    mAvgTripPerMonthTv = view.findViewById(R.id.tv_trip_permonth);
    mAvgTripPerYearTv = view.findViewById(R.id.tv_trip_peryear);
    mTotalTripTv = view.findViewById(R.id.tv_trip_total);
  }

  private void updateContentView() {
    // utility
    DateTime startDate = new DateTime(DateUtil.timeStringToMilis(mOdometerLog.date));
    // The day count works on DateTime values, while the month and year counts take date strings,
    // so the current time is needed in both forms.
    DateTime currentDate = new DateTime(System.currentTimeMillis());
    String currentDateString = DateUtil.timeMilisToString(System.currentTimeMillis());

    double totalDay = DateUtil.getDaysBetween(startDate, currentDate);
    double totalMonth = DateUtil.getNumberOfMonths(mOdometerLog.date, currentDateString);
    double totalYear = DateUtil.getNumberOfYears(mOdometerLog.date, currentDateString);

    // Averages are rounded up, and a zero total gives 0 without dividing; for example, a total of
    // 1000 over 30 days gives ceil(33.33) = 34 per day.
    double avgTripPerDay = mTotalTrip == 0 ? 0 : Math.ceil(mTotalTrip / totalDay);
    double avgTripPerMonth = mTotalTrip == 0 ? 0 : Math.ceil(mTotalTrip / totalMonth);
    double avgTripPerYear = mTotalTrip == 0 ? 0 : Math.ceil(mTotalTrip / totalYear);

    mTripThisMonthTv.setText(StringUtil.formatTrip(mTripThisMonth));
    mTripLastMonthTv.setText(StringUtil.formatTrip(mTripLastMonth));
    mTripThisYearTv.setText(StringUtil.formatTrip(mTripThisYear));
    mTripLastYearTv.setText(StringUtil.formatTrip(mTripLastYear));
    mAvgTripPerDayTv.setText(StringUtil.formatTrip(avgTripPerDay));
    mAvgTripPerMonthTv.setText(StringUtil.formatTrip(avgTripPerMonth));
    mAvgTripPerYearTv.setText(StringUtil.formatTrip(avgTripPerYear));
    mTotalTripTv.setText(StringUtil.formatTrip(mTotalTrip));
  }
}
