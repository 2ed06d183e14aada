/*
 * Shows fuel statistics for one vehicle: cost, kilometres per litre, refuel counts and litres,
 * each for this month, last month, this year, last year and in total. On resume the fragment
 * registers with EventBus and calls loadData, which picks the vehicle and starts CheckTask.
 * CheckTask asks FuelDb in the background whether the vehicle has any logs, then either shows the
 * empty state or starts DataTask. DataTask fills the many statistic fields from FuelDb off the
 * main thread, and its onPostExecute calls updateContentView, which derives per-day, per-month and
 * per-year averages and writes them into the TextViews. updateContentView is only called from
 * there, so the shared fields are always read after DataTask has filled them.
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
import com.cymetec.android.database.FuelDb;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.model.FuelLog;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.StringUtil;
import com.cymetec.android.util.Util;

import de.greenrobot.event.EventBus;

import java.net.URL;

import org.joda.time.DateTime;

public class FuelDashboardFrament extends BaseDashboardFragment {

    /**
     * Created in onCreateView and rebound to the current database in onResume, before any task
     * queries it.
     */
    private FuelDb mFuelDb;
    /**
     * At most one of each task is kept: starting a new one cancels the one before it, and
     * onDestroy cancels both.
     */
    private CheckTask mCheckTask;
    private DataTask mDataTask;
    /**
     * mFuelLog is the vehicle's first entry, whose date starts the averaging period; mLastLog is
     * the latest entry, whose total is shown as the latest cost.
     */
    private FuelLog mFuelLog, mLastLog;
    /**
     * These statistics are written in DataTask.doInBackground and read by updateContentView on the
     * main thread.
     */
    private double mAvgKpl, mBestKpl, mWorstKpl, mLatestKpl, mTotalCost;
    private double mCostThisMonth, mCostLastMonth, mCostThisYear, mCostLastYear, mAvgCostPerKm;
    private int mRefuelThisMonth, mRefuelLastMonth, mRefuelThisYear, mRefuelLastYear, mTotalRefuel;
    private double mLitreThisMonth, mLitreLastMonth, mLitreThisYear, mLitreLastYear, mTotalLitre;

    /**
     * Set from the arguments, from a posted Vehicle event, or, while still null, from the selected
     * vehicle in loadData.
     */
    private Vehicle mVehicle;

    private TextView mTotalCostTv;
    private TextView mAvgCostPerDayTv, mAvgCostPerMonthTv, mAvgCostPerYearTv, mAvgCostPerKmTv;
    private TextView mCostThisMonthTv, mCostLastMonthTv, mCostThisYearTv, mCostLastYearTv;
    private TextView mCostLastTv;

    private TextView mBestKplTv, mWorstKplTv, mLatestKplTv, mAvgKplTv;

    private TextView mRefuelThisMonthTv, mRefuelLastMonthTv, mRefuelThisYearTv, mRefuelLastYearTv;
    private TextView mAvgRefuelPerMonthTv, mAvgRefuelPerYearTv, mTotalRefuelTv;

    private TextView mLitreThisMonthTv, mLitreLastMonthTv, mLitreThisYearTv, mLitreLastYearTv;
    private TextView mAvgLitrePerMonthTv, mAvgLitrePerYearTv, mTotalLitreTv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The vehicle is resolved from the arguments or saved state before any load, so loadData
        // uses it instead of falling back to the selected vehicle.
        setupDefaultVehicle(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_fuel_dashboard, container, false);
        mFuelDb = new FuelDb(getDatabase());
        initContentView(view);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item already in the options menu and adds none.
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so Vehicle events reach onEvent only while
        // the fragment is resumed.
        EventBus.getDefault().register(this);
        // Rebinds FuelDb to the current database before loadData queries it again on every resume.
        mFuelDb.reload(getDatabase());
        loadData();
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A cancelled AsyncTask runs its empty onCancelled instead of onPostExecute, so no results
        // are written to views after destroy.
        if (mCheckTask != null) {
            mCheckTask.cancel(true);
        }
        if (mDataTask != null) {
            mDataTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the arguments into the saved state, so the vehicle id is still there when the
        // fragment is recreated.
        if (getArguments() != null) {
            outState.putAll(getArguments());
        }
    }

    /**
     * Called by EventBus when a Vehicle is posted; it replaces the shown vehicle and reloads,
     * cancelling any check still running.
     */
    public void onEvent(Vehicle vehicle) {
        debug("Vehicle selected " + vehicle.name);
        mVehicle = vehicle;
        loadData();
    }

    private void setupDefaultVehicle(Bundle savedInstanceState) {
        Bundle args = validateArguments(savedInstanceState);
        // Leaves mVehicle unset, so loadData falls back to the selected vehicle.
        if (args == null)
            return;

        String vehicleId = args.getString(Util.getIntentName("vehicle.idx"));

        VehicleDb vehicleDb = new VehicleDb(getDatabase());
        mVehicle = vehicleDb.getDetail(vehicleId);
    }

    private void loadData() {
        // An argument or event vehicle is kept; the selected vehicle is used only when none was
        // set.
        mVehicle = mVehicle == null ? getSelectedVehicle() : mVehicle;
        if (mVehicle == null) {
            noData();
            return;
        }

        // Cancelling the earlier check stops its onPostExecute, so only the latest request can
        // start a DataTask.
        if (mCheckTask != null) mCheckTask.cancel(true);
        mCheckTask = new CheckTask();
        mCheckTask.execute();
    }

    private void initContentView(View view) {
        prepareView(view);

        mTotalCostTv = view.findViewById(R.id.tv_cost_total);
        mTotalRefuelTv = view.findViewById(R.id.tv_refuel_total);

        mAvgCostPerDayTv = view.findViewById(R.id.tv_avg_cost_perday);
        mAvgCostPerMonthTv = view.findViewById(R.id.tv_avg_cost_permonth);
        mAvgCostPerYearTv = view.findViewById(R.id.tv_avg_cost_peryear);
        mAvgCostPerKmTv = view.findViewById(R.id.tv_avg_cost_perkm);

        mCostThisMonthTv = view.findViewById(R.id.tv_cost_this_month);
        mCostLastMonthTv = view.findViewById(R.id.tv_cost_last_month);
        mCostThisYearTv = view.findViewById(R.id.tv_cost_this_year);
        mCostLastYearTv = view.findViewById(R.id.tv_cost_last_year);

        mCostLastTv = view.findViewById(R.id.tv_cost_latest);

        mBestKplTv = view.findViewById(R.id.tv_fc_best);
        mWorstKplTv = view.findViewById(R.id.tv_fc_worst);
        mLatestKplTv = view.findViewById(R.id.tv_fc_latest);
        mAvgKplTv = view.findViewById(R.id.tv_fc_avarage);

        mRefuelThisMonthTv = view.findViewById(R.id.tv_refuel_this_month);
        mRefuelLastMonthTv = view.findViewById(R.id.tv_refuel_last_month);
        mRefuelThisYearTv = view.findViewById(R.id.tv_refuel_this_year);
        mRefuelLastYearTv = view.findViewById(R.id.tv_refuel_last_year);
        mAvgRefuelPerMonthTv = view.findViewById(R.id.tv_avg_refuel_permonth);
        mAvgRefuelPerYearTv = view.findViewById(R.id.tv_avg_refuel_peryear);

        mLitreThisMonthTv = view.findViewById(R.id.tv_litre_this_month);
        mLitreLastMonthTv = view.findViewById(R.id.tv_litre_last_month);
        mLitreThisYearTv = view.findViewById(R.id.tv_litre_this_year);
        mLitreLastYearTv = view.findViewById(R.id.tv_litre_last_year);
        mAvgLitrePerMonthTv = view.findViewById(R.id.tv_avg_litre_permonth);
        mAvgLitrePerYearTv = view.findViewById(R.id.tv_avg_litre_peryear);
        mTotalLitreTv = view.findViewById(R.id.tv_litre_total);
    }

    private void updateContentView() {
        // Averages cover the time from the first log to now. For example, a total cost of 305 over
        // 10 days gives ceil(30.5) = 31 per day, and 7 refuels over 3 months gives ceil(2.33) = 3
        // per month.
        DateTime start = new DateTime(DateUtil.timeStringToMilis(mFuelLog.date));
        DateTime end = new DateTime(System.currentTimeMillis());
        // The month and year helpers take date strings, so now is formatted as a string like the
        // log date.
        String endString = DateUtil.timeMilisToString(System.currentTimeMillis());
        double days = DateUtil.getDaysBetween(start, end);
        double months = DateUtil.getNumberOfMonths(mFuelLog.date, endString);
        double years = DateUtil.getNumberOfYears(mFuelLog.date, endString);
        // Zero totals or zero periods show 0 instead of dividing. Costs and refuel counts round
        // up; litres are not rounded.
        double costPerDay = mTotalCost == 0 || days == 0 ? 0 : Math.ceil(mTotalCost / days);
        double costPerMonth = mTotalCost == 0 || months == 0 ? 0 : Math.ceil(mTotalCost / months);
        double costPerYear = mTotalCost == 0 || years == 0 ? 0 : Math.ceil(mTotalCost / years);
        int refuelPerMonth = mTotalRefuel == 0 || months == 0 ? 0 : (int) Math.ceil(mTotalRefuel / months);
        int refuelPerYear = mTotalRefuel == 0 || years == 0 ? 0 : (int) Math.ceil(mTotalRefuel / years);
        double litrePerMonth = mTotalLitre == 0 || months == 0 ? 0 : mTotalLitre / months;
        double litrePerYear = mTotalLitre == 0 || years == 0 ? 0 : mTotalLitre / years;

        mBestKplTv.setText(StringUtil.formatKpl(mBestKpl));
        mWorstKplTv.setText(StringUtil.formatKpl(mWorstKpl));
        mLatestKplTv.setText(StringUtil.formatKpl(mLatestKpl));
        mAvgKplTv.setText(StringUtil.formatKpl(mAvgKpl));

        mCostThisMonthTv.setText(StringUtil.formatHarga(mCostThisMonth));
        mCostLastMonthTv.setText(StringUtil.formatHarga(mCostLastMonth));
        mCostThisYearTv.setText(StringUtil.formatHarga(mCostThisYear));
        mCostLastYearTv.setText(StringUtil.formatHarga(mCostLastYear));
        // Shows a dash when no last entry was found, rather than a cost of zero.
        mCostLastTv.setText(mLastLog == null ? "-" : StringUtil.formatHarga(mLastLog.total));
        mAvgCostPerDayTv.setText(StringUtil.formatHarga(costPerDay));
        mAvgCostPerMonthTv.setText(StringUtil.formatHarga(costPerMonth));
        mAvgCostPerYearTv.setText(StringUtil.formatHarga(costPerYear));
        mAvgCostPerKmTv.setText(StringUtil.formatHarga(mAvgCostPerKm));
        mTotalCostTv.setText(StringUtil.formatHarga(mTotalCost));

        mRefuelThisMonthTv.setText(String.valueOf(mRefuelThisMonth));
        mRefuelLastMonthTv.setText(String.valueOf(mRefuelLastMonth));
        mRefuelThisYearTv.setText(String.valueOf(mRefuelThisYear));
        mRefuelLastYearTv.setText(String.valueOf(mRefuelLastYear));
        mAvgRefuelPerMonthTv.setText(String.valueOf(refuelPerMonth));
        mAvgRefuelPerYearTv.setText(String.valueOf(refuelPerYear));
        mTotalRefuelTv.setText(String.valueOf(mTotalRefuel));

        mLitreThisMonthTv.setText(StringUtil.formatLitre(mLitreThisMonth));
        mLitreLastMonthTv.setText(StringUtil.formatLitre(mLitreLastMonth));
        mLitreThisYearTv.setText(StringUtil.formatLitre(mLitreThisYear));
        mLitreLastYearTv.setText(StringUtil.formatLitre(mLitreLastYear));
        mAvgLitrePerMonthTv.setText(StringUtil.formatLitre(litrePerMonth));
        mAvgLitrePerYearTv.setText(StringUtil.formatLitre(litrePerYear));
        mTotalLitreTv.setText(StringUtil.formatLitre(mTotalLitre));
    }

    // Checks whether the vehicle has any fuel logs before loading the statistics
    private class CheckTask extends AsyncTask<URL, Integer, Long> {
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask runs these in that order, so
         * the flag is set before it is read.
         */
        boolean isEmpty;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(URL... urls) {
            // mVehicle is non-null here, because loadData returns before execute when it is null.
            isEmpty = mFuelDb.isEmpty(mVehicle.id);
            return 0L;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Long result) {
            if (isEmpty) {
                noData();
            } else {
                // Cancelling an earlier data task keeps its results from overwriting the views
                // after this one.
                if (mDataTask != null) mDataTask.cancel(true);
                mDataTask = new DataTask();
                mDataTask.execute();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Loads every statistic for mVehicle in the background; the return value is unused, and the
     * results live in the fragment's fields.
     */
    private class DataTask extends AsyncTask<URL, Integer, Long> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(URL... urls) {
            // This entry's date starts the period that updateContentView divides over; DataTask
            // only starts once CheckTask has found logs for the vehicle.
            mFuelLog = mFuelDb.getFirstEntry(mVehicle.id);
            mLastLog = mFuelDb.getLastItem(mVehicle.id);

            mBestKpl = mFuelDb.getMaxKilometerPerLitre(mVehicle.id);
            mWorstKpl = mFuelDb.getMinKilometerPerLitre(mVehicle.id);
            mLatestKpl = mFuelDb.getLastKilometerPerLitre(mVehicle.id);
            mAvgKpl = mFuelDb.getAvgKilometerPerLitre(mVehicle.id);

            mTotalCost = mFuelDb.getTotalCost(mVehicle.id);
            mCostThisMonth = mFuelDb.getCostThisMonth(mVehicle.id);
            mCostLastMonth = mFuelDb.getCostLastMonth(mVehicle.id);
            mCostThisYear = mFuelDb.getCostThisYear(mVehicle.id);
            mCostLastYear = mFuelDb.getCostLastYear(mVehicle.id);
            mAvgCostPerKm = mFuelDb.getAvgPricePerKm(mVehicle.id);

            mRefuelThisMonth = mFuelDb.getTotalRefuelThisMonth(mVehicle.id);
            mRefuelLastMonth = mFuelDb.getRefuelLastMonth(mVehicle.id);
            mRefuelThisYear = mFuelDb.getRefuelThisYear(mVehicle.id);
            mRefuelLastYear = mFuelDb.getRefuelLastYear(mVehicle.id);
            mTotalRefuel = mFuelDb.getTotalRefuel(mVehicle.id);

            mLitreThisMonth = mFuelDb.getLitreThisMonth(mVehicle.id);
            mLitreLastMonth = mFuelDb.getLitreLastMonth(mVehicle.id);
            mLitreThisYear = mFuelDb.getLitreThisYear(mVehicle.id);
            mLitreLastYear = mFuelDb.getLitreLastYear(mVehicle.id);
            mTotalLitre = mFuelDb.getTotalLitre(mVehicle.id);
            return 0L;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Long result) {
            // Leaves the empty state shown by noData before the views are filled.
            dataAvailable();
            updateContentView();

        }

        @Override
        protected void onCancelled() {
        }
    }
}
