/*
 * Shows expense statistics for one vehicle: totals for this month, last month, this year, last
 * year and overall, rounded-up monthly and yearly averages, the highest and latest entries, and a
 * breakdown for one category picked from a spinner. Loading runs through a chain of AsyncTasks:
 * loadData starts CheckTask, which starts DataTask when the vehicle has entries, and DataTask
 * fills the summary views and rebuilds the spinner. Each spinner selection then starts a
 * CategoryTask that fills a single per-category row. DataTask writes its results into fields of
 * the fragment from a background thread, and updateContentView reads them on the main thread, so
 * it must only run after DataTask has finished. The vehicle comes from the arguments or saved
 * state, from a posted Vehicle event, or otherwise from getSelectedVehicle.
 */
package com.cymetec.android.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.cymetec.android.R;
import com.cymetec.android.database.ExpenseDb;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.model.ExpenseLog;
import com.cymetec.android.model.ExpenseType;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.ui.adapter.CategoryArrayAdapter;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.StringUtil;
import com.cymetec.android.util.Util;

import de.greenrobot.event.EventBus;

import java.net.URL;
import java.util.ArrayList;

public class ExpenseDashboardFragment extends BaseDashboardFragment {

    // UI
    private LinearLayout mTypeLayout;
    /**
     * Lists the upper-cased names of the expense types used by the vehicle, in the same order as
     * mExpenseTypeList, so a spinner position maps directly to a list entry.
     */
    private AppCompatSpinner mCategorySp;
    /**
     * The latest-cost pair is bound in initContentView to the views whose ids end in "lowest".
     */
    private TextView mHighestCostNameTv, mHighestCostTv, mLatestCostNameTv,
            mLatestCostTv, mAvgCostPerMonthTv, mAvgCostPerYearTv,
            mCostThisMonthTv, mCostLastMonthTv, mCostThisYearTv, mCostLastYearTv, mTotalCostTv;

    // Objects
    private Vehicle mVehicle;
    /**
     * Created in onCreateView, which runs before onResume, so it exists when onResume reloads it
     * with the current database.
     */
    private ExpenseDb mExpenseDb;

    /**
     * Replaced by each DataTask run; the spinner labels and the CategoryTask type id are both
     * taken from it by position.
     */
    private ArrayList<ExpenseType> mExpenseTypeList;

    // Tasks
    private CheckTask mCheckTask;

    /**
     * Kept so a newer CheckTask or onDestroy can cancel it before it overwrites the summary
     * fields.
     */
    private DataTask mDataTask;

    /**
     * Kept so a new spinner selection or onDestroy can cancel a category load still in flight.
     */
    private CategoryTask mCategoryTask;

    // Variables
    private ExpenseLog mExpenseLog;

    /**
     * Set by DataTask in the background; when it is null, updateContentView shows "-" for both the
     * name and the amount.
     */
    private ExpenseLog mHighestCost;

    /**
     * Same null handling as mHighestCost, shown in the latest-cost views.
     */
    private ExpenseLog mLatestCost;

    /**
     * Sums written by DataTask; mTotalCost is also the numerator of both averages in
     * updateContentView.
     */
    private double mCostThisMonth, mCostLastMonth, mCostThisYear, mCostLastYear, mTotalCost;

    /**
     * Takes no arguments, so the default vehicle can only come from saved state, an event, or the
     * current selection.
     */
    public static ExpenseDashboardFragment newInstance() {
        return new ExpenseDashboardFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before inflation, so mVehicle may already be set when onResume first calls
        // loadData.
        setupDefaultVehicle(savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_expense_dashboard, container, false);

        initContentView(rootView);

        mExpenseDb = new ExpenseDb(getDatabase());

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu, so none are shown while this fragment provides
        // the options menu.
        menu.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // keep default vehicle
        if (getArguments() != null) {
            // Copying the arguments into the saved state lets setupDefaultVehicle find the vehicle
            // index again when the fragment is re-created.
            savedInstanceState.putAll(getArguments());
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Vehicle events are only received between onResume and onPause; a change made while
        // paused is picked up by the loadData call that follows on resume.
        EventBus.getDefault().register(this);

        // Reloads before loadData so that the tasks started by loadData read through the current
        // database.
        mExpenseDb.reload(getDatabase());

        loadData();
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);

        super.onPause();
    }

    /**
     * EventBus calls this with each posted Vehicle; replacing mVehicle and calling loadData
     * restarts the whole task chain for the new vehicle.
     */
    public void onEvent(Vehicle vehicle) {
        debug("Vehicle selected " + vehicle.name);

        mVehicle = vehicle;

        loadData();
    }

    @Override
    public void onDestroy() {
        debug("Destroyed by parent fragment");

        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no pending task
        // touches the views after the fragment is destroyed.
        if (mCheckTask != null) mCheckTask.cancel(true);
        if (mDataTask != null) mDataTask.cancel(true);
        if (mCategoryTask != null) mCategoryTask.cancel(true);

        super.onDestroy();
    }

    private void setupDefaultVehicle(Bundle savedInstanceState) {
        // The bundle goes through validateArguments first; a null result leaves mVehicle unset,
        // and loadData then falls back to getSelectedVehicle.
        savedInstanceState = validateArguments(savedInstanceState);
        if (savedInstanceState != null) {
            // The index is read under the key built by Util.getIntentName, and VehicleDb then
            // turns it into a full Vehicle.
            String idx = savedInstanceState.getString(
                    Util.getIntentName("vehicle.idx"));
            mVehicle = new VehicleDb(getDatabase()).getDetail(idx);
        }
    }

    private void loadData() {
        // A vehicle already set from the arguments or an event wins; getSelectedVehicle is only
        // asked when mVehicle is null.
        mVehicle = (mVehicle == null) ? getSelectedVehicle() : mVehicle;
        if (mVehicle == null) {
            // With no vehicle at all, no task starts and noData is shown instead.
            noData();
            return;
        }

        // Each call cancels the earlier mCheckTask before replacing it, so onDestroy has only the
        // most recent task of each kind left to cancel.
        if (mCheckTask != null) mCheckTask.cancel(true);
        mCheckTask = new CheckTask();
        mCheckTask.execute();
    }

    private void initContentView(View rootView) {
        // The shared prepareView setup runs before the views of this layout are looked up.
        prepareView(rootView);

        mTypeLayout = (LinearLayout) rootView.findViewById(R.id.layout_expense);

        mCategorySp = (AppCompatSpinner) rootView.findViewById(R.id.sp_category);
        mHighestCostNameTv = (TextView) rootView.findViewById(R.id.tv_cost_name_highest);
        mHighestCostTv = (TextView) rootView.findViewById(R.id.tv_cost_highest);
        mLatestCostNameTv = (TextView) rootView.findViewById(R.id.tv_cost_name_lowest);
        mLatestCostTv = (TextView) rootView.findViewById(R.id.tv_cost_lowest);
        mAvgCostPerMonthTv = (TextView) rootView.findViewById(R.id.tv_avg_cost_permonth);
        mAvgCostPerYearTv = (TextView) rootView.findViewById(R.id.tv_avg_cost_peryear);
        mCostThisMonthTv = (TextView) rootView.findViewById(R.id.tv_cost_this_month);
        mCostLastMonthTv = (TextView) rootView.findViewById(R.id.tv_cost_last_month);
        mCostThisYearTv = (TextView) rootView.findViewById(R.id.tv_cost_this_year);
        mCostLastYearTv = (TextView) rootView.findViewById(R.id.tv_cost_last_year);
        mTotalCostTv = (TextView) rootView.findViewById(R.id.tv_cost_total);
    }

    private void updateContentView() {
        // Both averages divide the total by the time from the first entry's date until now. For
        // example, a total of 1200 over 4 months gives 300 a month, and over 0.5 years gives 2400
        // a year.
        String currTime = DateUtil.timeMilisToString(System.currentTimeMillis());
        double totalCost, burningAvg, costPerAvg;
        // mExpenseLog is the vehicle's first entry as loaded by DataTask, so its date marks the
        // start of the span.
        double numOfMonths = DateUtil.getNumberOfMonths(mExpenseLog.date, currTime);
        double numOfYears = DateUtil.getNumberOfYears(mExpenseLog.date, currTime);

        totalCost = mTotalCost;
        // A zero total skips the division and shows 0.
        burningAvg = (totalCost == 0) ? 0 : (totalCost / numOfMonths);
        costPerAvg = (totalCost == 0) ? 0 : (totalCost / numOfYears);

        // Rounds up to a whole amount, so 1200 / 7 = 171.43 is shown as 172.
        burningAvg = Math.ceil(burningAvg);
        costPerAvg = Math.ceil(costPerAvg);

        mHighestCostNameTv.setText((mHighestCost == null) ? "-" : mHighestCost.type);
        mHighestCostTv.setText(
                (mHighestCost == null) ? "-" : StringUtil.formatHarga(mHighestCost.total)
        );

        mLatestCostNameTv.setText((mLatestCost == null) ? "-" : mLatestCost.type);
        mLatestCostTv.setText(
                (mLatestCost == null) ? "-" : StringUtil.formatHarga(mLatestCost.total)
        );

        mCostThisMonthTv.setText(StringUtil.formatHarga(mCostThisMonth));
        mCostLastMonthTv.setText(StringUtil.formatHarga(mCostLastMonth));
        mCostThisYearTv.setText(StringUtil.formatHarga(mCostThisYear));
        mCostLastYearTv.setText(StringUtil.formatHarga(mCostLastYear));

        mAvgCostPerMonthTv.setText(StringUtil.formatHarga(burningAvg));
        mAvgCostPerYearTv.setText(StringUtil.formatHarga(costPerAvg));
        mTotalCostTv.setText(StringUtil.formatHarga(mTotalCost));

        // The spinner is rebuilt on every DataTask result, so the category list follows the
        // current vehicle.
        updateExpenseTypeSpinner();
    }

    private void updateViewPerCategory(
            ExpenseLog expenseLog, double totalCost,
            double costThisMonth, double costLastMonth,
            double costThisYear, double costLastYear) {
        // Only one category row is kept: the previous one is removed before the new one is added.
        mTypeLayout.removeAllViews();

        // Inflated with no parent and attached by the addView at the end, after all its fields are
        // set.
        View view = View.inflate(getLifecycleActivity(), R.layout.list_item_expense_dash, null);

        TextView costPerMonthTv = (TextView) view.findViewById(R.id.tv_avg_cost_permonth);
        TextView costPerYearTv = (TextView) view.findViewById(R.id.tv_avg_cost_peryear);
        TextView costThisMonthTv = (TextView) view.findViewById(R.id.tv_cost_this_month);
        TextView costLastMonthTv = (TextView) view.findViewById(R.id.tv_cost_last_month);
        TextView costThisYearTv = (TextView) view.findViewById(R.id.tv_cost_this_year);
        TextView costLastYearTv = (TextView) view.findViewById(R.id.tv_cost_last_year);
        TextView totalCostTv = (TextView) view.findViewById(R.id.tv_cost_total);

        String currTime = DateUtil.timeMilisToString(System.currentTimeMillis());
        // Same averaging and rounding as updateContentView, but the span starts at the first entry
        // of this category only.
        double numOfMonths = DateUtil.getNumberOfMonths(expenseLog.date, currTime);
        double numOfYears = DateUtil.getNumberOfYears(expenseLog.date, currTime);

        double burningAvg = (totalCost == 0) ? 0 : (totalCost / numOfMonths);
        double costPerAvg = (totalCost == 0) ? 0 : (totalCost / numOfYears);

        burningAvg = Math.ceil(burningAvg);
        costPerAvg = Math.ceil(costPerAvg);

        costThisMonthTv.setText(StringUtil.formatHarga(costThisMonth));
        costLastMonthTv.setText(StringUtil.formatHarga(costLastMonth));
        costThisYearTv.setText(StringUtil.formatHarga(costThisYear));
        costLastYearTv.setText(StringUtil.formatHarga(costLastYear));

        costPerMonthTv.setText(StringUtil.formatHarga(burningAvg));
        costPerYearTv.setText(StringUtil.formatHarga(costPerAvg));
        totalCostTv.setText(StringUtil.formatHarga(totalCost));

        mTypeLayout.addView(view);
    }

    private void updateExpenseTypeSpinner() {
        int totalCategory = mExpenseTypeList.size();
        ArrayList<String> categotyName = new ArrayList<>();
        // Labels are built in list order, so label i belongs to mExpenseTypeList.get(i).
        for (int i = 0; i < totalCategory; i++) {
            categotyName.add(mExpenseTypeList.get(i).name.toUpperCase());
        }

        CategoryArrayAdapter adapter = new CategoryArrayAdapter(
                getLifecycleActivity(),
                R.layout.simple_spinner_dropdown_item,
                categotyName
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mCategorySp.setAdapter(adapter);
        // The listener set next reacts to this initial selection, which loads the first category's
        // row without a tap.
        mCategorySp.setSelection(0);
        mCategorySp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Cancelling the older task keeps its result from reaching the row after a newer
                // selection.
                if (mCategoryTask != null) mCategoryTask.cancel(true);
                mCategoryTask = new CategoryTask(mExpenseTypeList.get(position).id);
                mCategoryTask.execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /**
     * Only checks whether the vehicle has any expense entries; the answer is kept in isEmpty and
     * acted on in onPostExecute, on the main thread.
     */
    private class CheckTask extends AsyncTask<URL, Integer, Long> {

        boolean isEmpty;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected Long doInBackground(URL... urls) {

            // backgound work
            isEmpty = mExpenseDb.isEmpty(mVehicle.id);

            // The return value is not used; onPostExecute reads isEmpty instead.
            return 0L;
        }

        @Override
        protected void onPostExecute(Long result) {
            // With no entries the chain stops at noData; otherwise any running DataTask is
            // replaced by a fresh one.
            if (isEmpty) {
                noData();
            } else {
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
     * Loads every summary figure for mVehicle in one background pass, into the fragment's own
     * fields rather than fields of the task.
     */
    private class DataTask extends AsyncTask<URL, Integer, Long> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected Long doInBackground(URL... urls) {

            // background work
            mExpenseLog = mExpenseDb.getFirstEntry(mVehicle.id);

            // Each query is filtered by the same vehicle id, read from mVehicle while the task
            // runs.
            mHighestCost = mExpenseDb.getHighestCost(mVehicle.id);

            mLatestCost = mExpenseDb.getLatestCost(mVehicle.id);

            mCostThisMonth = mExpenseDb.getCostThisMonth(mVehicle.id);
            mCostLastMonth = mExpenseDb.getCostLastMonth(mVehicle.id);
            mCostThisYear = mExpenseDb.getCostThisYear(mVehicle.id);
            mCostLastYear = mExpenseDb.getCostLastYear(mVehicle.id);
            mTotalCost = mExpenseDb.getTotalCost(mVehicle.id);

            // Only the types returned here appear in the spinner, so the category breakdown covers
            // these types alone.
            mExpenseTypeList = mExpenseDb.getUsedExpenseTypeList(mVehicle.id);

            return 0L;
        }

        @Override
        protected void onPostExecute(Long result) {
            // Calls dataAvailable before the views are filled with the loaded values.
            dataAvailable();

            updateContentView();
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Computes the same figures as DataTask, filtered by one expense type id. Its results stay in
     * the task's own fields, so the fragment's summary values are left untouched.
     */
    private class CategoryTask extends AsyncTask<URL, Integer, Long> {

        ExpenseLog expenseLog;
        double totalCost, costThisMonth, costLastMonth, costThisYear, costLastYear;
        String typeId;

        /**
         * typeId is the id of the mExpenseTypeList entry at the selected spinner position.
         */
        private CategoryTask(String typeId) {
            this.typeId = typeId;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected Long doInBackground(URL... urls) {

            // background work
            expenseLog = mExpenseDb.getFirstEntry(mVehicle.id, typeId);
            // The total and the first entry's date from the line above feed the averages in
            // updateViewPerCategory.
            totalCost = mExpenseDb.getTotalCost(mVehicle.id, typeId);
            costThisMonth = mExpenseDb.getCostThisMonth(mVehicle.id, typeId);
            costLastMonth = mExpenseDb.getCostLastMonth(mVehicle.id, typeId);
            costThisYear = mExpenseDb.getCostThisYear(mVehicle.id, typeId);
            costLastYear = mExpenseDb.getCostLastYear(mVehicle.id, typeId);

            return 0L;
        }

        @Override
        protected void onPostExecute(Long result) {
            // Runs on the main thread, so the category row is rebuilt only after every query has
            // returned.
            updateViewPerCategory(expenseLog, totalCost, costThisMonth, costLastMonth, costThisYear,
                    costLastYear);
        }

        @Override
        protected void onCancelled() {

        }
    }
}
