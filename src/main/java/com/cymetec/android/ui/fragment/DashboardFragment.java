/*
 * Shows a dashboard of statistics and upcoming reminders for the vehicle returned by
 * getSelectedVehicle. Each resume and each posted Vehicle event calls loadData, which cancels any
 * running DataTask and starts a new one. That task reads fuel economy, cost totals, the largest
 * and latest service and expense records, odometer figures and the schedule list from six database
 * helpers into member fields on a worker thread. Its onPostExecute then calls updateContentView,
 * which copies those fields into the views and rebuilds the reminder rows through getReminder. The
 * fields are the only hand-off between the two threads. The search menu item opens a SearchDialog
 * that starts SearchActivity with the typed keyword.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.cymetec.android.R;
import com.cymetec.android.database.ExpenseDb;
import com.cymetec.android.database.FuelDb;
import com.cymetec.android.database.OdometerDb;
import com.cymetec.android.database.ScheduleDb;
import com.cymetec.android.database.ServiceDb;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.model.ExpenseLog;
import com.cymetec.android.model.Schedule;
import com.cymetec.android.model.ServiceLog;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.ui.activity.SearchActivity;
import com.cymetec.android.ui.dialog.SearchDialog;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.StringUtil;
import com.cymetec.android.util.Util;

import de.greenrobot.event.EventBus;

import java.net.URL;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Period;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;

public class DashboardFragment extends BaseFragment {

    /**
     * Database helpers are created once in onCreateView and re-pointed at getDatabase() on every
     * resume before any query runs.
     */
    private VehicleDb mVehicleDb;
    private ServiceDb mServiceDb;
    private FuelDb mFuelDb;
    private ExpenseDb mExpenseDb;
    private ScheduleDb mScheduleDb;
    private OdometerDb mOdometerDb;

    /**
     * Vehicle captured when the current load started; the background queries use its id, and
     * getReminder compares schedule kilometres with its odometer.
     */
    private Vehicle mVehicle;
    /**
     * Schedules of the selected vehicle, read in the background and walked in list order by
     * updateReminderView.
     */
    private ArrayList<Schedule> mSchedules;
    /**
     * The load in flight, if any; kept so a newer load or onDestroy can cancel it.
     */
    private DataTask mDataTask;
    /**
     * Kilometre-per-litre figures; a value of exactly 0 is shown as "-" rather than formatted.
     */
    private double mBestKpl;
    private double mWorstKpl;
    private double mAvgKpl;
    private double mLatestKpl;
    private double mTotalFuelCost;
    private double mFuelThisYear;
    private double mFuelLastYear;
    private double mTotalSvcCost;
    private double mSvcThisYear;
    private double mSvcLastYear;
    /**
     * Service record with the highest cost and the latest one; either may be null, and then the
     * name and amount both show "-".
     */
    private ServiceLog mHighestCost;
    private ServiceLog mLatestCost;
    private double mTotalExpCost;
    private double mExpThisYear;
    private double mExpLastYear;
    private int mCurrentOdo;
    private int mTotalTrip;

    /**
     * Expense counterparts of the service records above; null shows "-", and the name shown is the
     * expense type rather than a title.
     */
    private ExpenseLog mExpHighestCost;
    private ExpenseLog mExpLatestCost;

    /**
     * Container that receives at most two inflated reminder rows on each update.
     */
    private LinearLayout mReminderView;
    /**
     * Reminder title and card, hidden together when no schedule yields reminder text.
     */
    private View mReminderTv;
    private View mReminderCv;
    private TextView mBestKplTv;
    private TextView mWorstKplTv;
    private TextView mAvgKplTv;
    private TextView mLatestKplTv;
    private TextView mFCostLastYearTv;
    private TextView mFCostThisYearTv;
    private TextView mFCostTotalTv;
    private TextView mSvcLatestTv;
    private TextView mSvcBiggestTv;
    private TextView mSvcBiggestNameTv;
    private TextView mSvcLatestNameTv;
    private TextView mSvcCostLastYearTv;
    private TextView mSvcCostThisYearTv;
    private TextView mSvcCostTotalTv;
    private TextView mExpBiggestTv;
    private TextView mExpBiggestNameTv;
    private TextView mExpLatestTv;
    private TextView mExpLatestNameTv;
    private TextView mExpCostLastYearTv;
    private TextView mExpCostThisYearTv;
    private TextView mExpCostTotalTv;
    private TextView mTotalExpenseCostTv;
    private TextView mTotalServiceCostTv;
    private TextView mTotalFuelCostTv;
    private TextView mTotalTv;

    private TextView mOdoCurrentTv;
    private TextView mOdTotalTv;
    /**
     * Search dialog built in initContentView; the search menu item shows it.
     */
    private SearchDialog mSearchDialog;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);

        initDatabase();
        initContentView(view);
        // Lets this fragment contribute the search item to the options menu.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers for events only while resumed, matched by the unregister in onPause. The
        // reload comes before loadData so the new task queries the current database.
        EventBus.getDefault().register(this);
        reloadDatabase();
        loadData();
    }

    @Override
    public void onPause() {
        // Unregistering before the superclass call stops vehicle events from reaching a paused
        // fragment.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        debug("Destroyed: " + getClass().getCanonicalName());
        // Cancelling a running AsyncTask means its onPostExecute is not run, so a late result
        // cannot write into views after the fragment is destroyed.
        if (mDataTask != null) {
            mDataTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * EventBus calls this for each posted Vehicle while registered. The posted vehicle is only
     * logged; loadData reads the selection again through getSelectedVehicle.
     */
    public void onEvent(Vehicle activeVehicle) {
        debug("Vehicle selected " + activeVehicle.name);
        loadData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the search item from this menu resource, not items added
        // earlier for another screen.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Shows the dialog but still returns the superclass result, so other handlers see the same
        // item.
        if (item.getItemId() == R.id.action_search) {
            mSearchDialog.show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts one background refresh and cancels the previous task first, so only the newest task
     * reaches onPostExecute. With no selected vehicle it returns after the cancel: no task runs
     * and the views keep whatever they last showed.
     */
    private void loadData() {

        if (mDataTask != null) {
            mDataTask.cancel(true);
        }

        mVehicle = getSelectedVehicle();

        if (mVehicle == null) {
            return;
        }

        mDataTask = new DataTask();
        mDataTask.execute();
    }

    private void initDatabase() {
        mVehicleDb = new VehicleDb(getDatabase());
        mFuelDb = new FuelDb(getDatabase());
        mServiceDb = new ServiceDb(getDatabase());
        mExpenseDb = new ExpenseDb(getDatabase());
        mScheduleDb = new ScheduleDb(getDatabase());
        mOdometerDb = new OdometerDb(getDatabase());
    }

    private void reloadDatabase() {
        mVehicleDb.reload(getDatabase());
        mFuelDb.reload(getDatabase());
        mServiceDb.reload(getDatabase());
        mExpenseDb.reload(getDatabase());
        mScheduleDb.reload(getDatabase());
        mOdometerDb.reload(getDatabase());
    }

    /**
     * Looks up every view updateContentView writes to, builds the search dialog, and calls
     * checkTips as the last step.
     */
    private void initContentView(View view) {

        mReminderView = view.findViewById(R.id.layout_reminder);
        mReminderTv = view.findViewById(R.id.tv_reminder_title);
        mReminderCv = view.findViewById(R.id.cv_reminder);
        mBestKplTv = view.findViewById(R.id.tv_fc_best);
        mWorstKplTv = view.findViewById(R.id.tv_fc_worst);
        mAvgKplTv = view.findViewById(R.id.tv_fc_avg);
        mLatestKplTv = view.findViewById(R.id.tv_fc_latest);
        mFCostLastYearTv = view.findViewById(R.id.tv_fuel_cost_last_year);
        mFCostThisYearTv = view.findViewById(R.id.tv_fuel_cost_this_year);
        mFCostTotalTv = view.findViewById(R.id.tv_fuel_cost_total);
        mSvcBiggestTv = view.findViewById(R.id.tv_service_biggest);
        mSvcBiggestNameTv = view.findViewById(R.id.tv_service_name_biggest);
        mSvcLatestTv = view.findViewById(R.id.tv_service_latest);
        mSvcLatestNameTv = view.findViewById(R.id.tv_service_name_latest);
        mSvcCostLastYearTv = view.findViewById(R.id.tv_service_last_year);
        mSvcCostThisYearTv = view.findViewById(R.id.tv_service_this_year);
        mSvcCostTotalTv = view.findViewById(R.id.tv_service_total);
        mExpBiggestTv = view.findViewById(R.id.tv_expense_biggest);
        mExpBiggestNameTv = view.findViewById(R.id.tv_expense_name_biggest);
        mExpLatestTv = view.findViewById(R.id.tv_expense_latest);
        mExpLatestNameTv = view.findViewById(R.id.tv_expense_name_latest);
        mExpCostLastYearTv = view.findViewById(R.id.tv_expense_last_year);
        mExpCostThisYearTv = view.findViewById(R.id.tv_expense_this_year);
        mExpCostTotalTv = view.findViewById(R.id.tv_expense_total);
        mTotalExpenseCostTv = view.findViewById(R.id.tv_total_expense_cost);
        mTotalServiceCostTv = view.findViewById(R.id.tv_total_service_cost);
        mTotalFuelCostTv = view.findViewById(R.id.tv_total_fuel_cost);
        mTotalTv = view.findViewById(R.id.tv_total);
        mOdoCurrentTv = view.findViewById(R.id.tv_odo_currrent);
        mOdTotalTv = view.findViewById(R.id.tv_odo_total);

        // The dialog callback passes the typed keyword to SearchActivity under an extra key built
        // by Util.getIntentName.
        mSearchDialog = new SearchDialog(getLifecycleActivity(), keyword -> {
            Intent intent = new Intent(getLifecycleActivity(), SearchActivity.class);
            intent.putExtra(Util.getIntentName("extra.keyword"), keyword);
            startActivity(intent);
        });

        checkTips(view);
    }

    /**
     * Runs on the UI thread after DataTask has filled the fields. The reminder rows are rebuilt
     * first, then each stored value is formatted into its view.
     */
    private void updateContentView() {

        updateReminderView();

        // Grand total is the sum of the three category totals. For example, expenses 150, service
        // 300 and fuel 550 give 1000 in mTotalTv.
        double totalCost = mTotalExpCost + mTotalSvcCost + mTotalFuelCost;

        mBestKplTv.setText(mBestKpl == 0 ? "-" : StringUtil.formatKpl(mBestKpl));
        mWorstKplTv.setText(mWorstKpl == 0 ? "-" : StringUtil.formatKpl(mWorstKpl));
        mAvgKplTv.setText(mAvgKpl == 0 ? "-" : StringUtil.formatKpl(mAvgKpl));
        mLatestKplTv.setText(mLatestKpl == 0 ? "-" : StringUtil.formatKpl(mLatestKpl));
        mFCostThisYearTv.setText(StringUtil.formatHarga(mFuelThisYear));
        mFCostLastYearTv.setText(StringUtil.formatHarga(mFuelLastYear));
        mFCostTotalTv.setText(StringUtil.formatHarga(mTotalFuelCost));
        mSvcBiggestNameTv.setText(mHighestCost != null ? mHighestCost.title : "-");
        mSvcBiggestTv.setText(mHighestCost != null ? StringUtil.formatHarga(mHighestCost.total) : "-");
        mSvcLatestNameTv.setText(
                (mLatestCost != null ?
                        mLatestCost.title :
                        "-")
        );
        mSvcLatestTv.setText(mLatestCost != null ? StringUtil.formatHarga(mLatestCost.total) : "-");
        mSvcCostThisYearTv.setText(StringUtil.formatHarga(mSvcThisYear));
        mSvcCostLastYearTv.setText(StringUtil.formatHarga(mSvcLastYear));
        mSvcCostTotalTv.setText(StringUtil.formatHarga(mTotalSvcCost));
        mExpBiggestNameTv.setText(mExpHighestCost != null ? mExpHighestCost.type : "-");
        mExpBiggestTv.setText(mExpHighestCost != null ? StringUtil.formatHarga(mExpHighestCost.total) : "-");
        mExpLatestNameTv.setText(mExpLatestCost != null ? mExpLatestCost.type : "-");
        mExpLatestTv.setText(mExpLatestCost != null ? StringUtil.formatHarga(mExpLatestCost.total) : "-");
        mExpCostThisYearTv.setText(StringUtil.formatHarga(mExpThisYear));
        mExpCostLastYearTv.setText(StringUtil.formatHarga(mExpLastYear));
        mExpCostTotalTv.setText(StringUtil.formatHarga(mTotalExpCost));
        // The same three totals also fill the summary section, so each total appears in two views.
        mTotalExpenseCostTv.setText(StringUtil.formatHarga(mTotalExpCost));
        mTotalServiceCostTv.setText(StringUtil.formatHarga(mTotalSvcCost));
        mTotalFuelCostTv.setText(StringUtil.formatHarga(mTotalFuelCost));
        mTotalTv.setText(StringUtil.formatHarga(totalCost));
        mOdoCurrentTv.setText(StringUtil.formatTrip(mCurrentOdo));
        mOdTotalTv.setText(StringUtil.formatTrip(mTotalTrip));
    }

    /**
     * Rebuilds the reminder list from scratch. Rows are inflated for schedules in list order, but
     * a row is added only when getReminder returns non-empty text.
     */
    private void updateReminderView() {
        // Removing old rows first keeps repeated loads from stacking duplicate reminders.
        mReminderView.removeAllViews();
        int count = 0;
        int size = mSchedules.size();
        for (int i = 0; i < size; i++) {

            View view = View.inflate(getLifecycleActivity(), R.layout.list_item_reminder, null);

            AppCompatTextView reminderTv = view.findViewById(R.id.tv_sc_reminder);
            TextView taskTv = view.findViewById(R.id.tv_sc_task);
            TextView monthTv = view.findViewById(R.id.tv_sc_month);
            TextView dateTv = view.findViewById(R.id.tv_sc_date);
            ImageView iconIv = view.findViewById(R.id.iv_reminder);
            Schedule schedule = mSchedules.get(i);
            // A schedule counts as an expense reminder when its service type is null or empty, and
            // the task label then uses the expense type.
            boolean isExpense = (schedule.serviceType == null || schedule.serviceType.equals(""));

            taskTv.setText((isExpense ?
                    schedule.expenseType :
                    schedule.serviceType)
            );

            // A schedule with a due date shows day and upper-cased month in the two side labels;
            // otherwise the labels show the km caption and the due odometer value. getReminder may
            // still overwrite them with the km form.
            if (!schedule.onDate.equals("")) {

                long onMilis = DateUtil.timeStringToMilis(schedule.onDate);
                String date = DateUtil.timeMilisToString(onMilis, "dd");
                String month = DateUtil.getMonth(Integer.parseInt(DateUtil.timeMilisToString(onMilis, "M")), "MM");

                dateTv.setText(date);
                monthTv.setText(month.toUpperCase());
            } else {
                dateTv.setText(getLifecycleActivity().getString(R.string.text_km));
                monthTv.setText(String.valueOf(schedule.onKm));
            }

            // getReminder also styles the icon and text red, or hides the icon, as a side effect
            // on this row's views.
            String reminderText = getReminder(schedule, iconIv, reminderTv, dateTv, monthTv);

            if (!reminderText.equals("")) {

                // Schedules marked done (done == 1) still take a slot, but without reminder text
                // or icon.
                reminderTv.setVisibility((schedule.done == 1 ? View.GONE : View.VISIBLE));
                iconIv.setVisibility((schedule.done == 1 ? View.GONE : View.VISIBLE));
                reminderTv.setText(reminderText);

                mReminderView.addView(view);
                // Only the first two reminders are shown
                if (++count == 2) {
                    // When the second row is added, the first row gets the line_bottom2 background
                    // before the loop stops.
                    mReminderView.getChildAt(0).setBackgroundResource(R.drawable.line_bottom2);
                    break;
                }
            }

        }

        // The title and card follow the number of rows actually added, not the size of the
        // schedule list.
        if (count == 0) {
            mReminderTv.setVisibility(View.GONE);
            mReminderCv.setVisibility(View.GONE);
        } else {
            mReminderTv.setVisibility(View.VISIBLE);
            mReminderCv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the reminder text for one schedule from its due date and due odometer, and may
     * restyle or relabel the row. The date part and the km part are computed independently and
     * then merged. Returns an empty string when neither part produces text; updateReminderView
     * then skips the row.
     */
    private String getReminder(Schedule schedule, ImageView iconIv, AppCompatTextView reminderTv, TextView dateTv, TextView monthTv) {

        String date = "";
        boolean withAlert = false;

        if (!schedule.onDate.equals("")) {


            // The due date must match this exact pattern; a differently formatted non-empty onDate
            // makes DateTime.parse throw.
            DateTime onDateTime = DateTime.parse(schedule.onDate, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
            DateTime now = DateTime.now();
            // Only the years figure comes from the Period. Months, days, hours, minutes and
            // seconds are whole totals between now and the due time, negative when it is past.
            // Each level is checked only when every larger one is zero.
            Period period = new Period(now, onDateTime);
            int year = period.getYears();
            int month = Months.monthsBetween(now, onDateTime).getMonths();
            int day = Days.daysBetween(now, onDateTime).getDays();
            int hour = Hours.hoursBetween(now, onDateTime).getHours();
            int minute = Minutes.minutesBetween(now, onDateTime).getMinutes();
            int second = Seconds.secondsBetween(now, onDateTime).getSeconds();

            String selectedDate = DateUtil.timeMilisToString(onDateTime.getMillis(), "yyyy-MM-dd");
            String today = DateUtil.timeMilisToString(now.getMillis(), "yyyy-MM-dd");

            StringBuilder builder = new StringBuilder();

            if (year >= 0) {

                // Due a year or more ahead produces no date text and hides the icon.
                if (year > 0) {
                    iconIv.setVisibility(View.GONE);
                } else {
                    // Example: due 3 days and 5 hours ahead gives months 0 and days 3, so the text
                    // is "3" plus the days-more string. Due 2 months ago gives months -2, so the
                    // text is the late string plus "2" plus the month string, in red.
                    if (month < 0) {
                        withAlert = true;
                        setAlertStyle(iconIv, reminderTv);
                        builder.append(getLifecycleActivity().getString(R.string.text_late));
                        builder.append(" ");
                        builder.append(month * -1);
                        builder.append(" ");
                        builder.append(getLifecycleActivity().getString(R.string.text_month).toLowerCase());
                    } else {
                        if (month > 0) {
                            builder.append(month);
                            builder.append(" ");
                            builder.append(getLifecycleActivity().getString(R.string.text_months_more).toLowerCase());
                        } else {
                            if (day < 0) {
                                withAlert = true;
                                setAlertStyle(iconIv, reminderTv);
                                builder.append(getLifecycleActivity().getString(R.string.text_late));
                                builder.append(" ");
                                builder.append(day * -1);
                                builder.append(" ");
                                builder.append(getLifecycleActivity().getString(R.string.text_days).toLowerCase());
                            } else {
                                if (day > 0) {
                                    builder.append(day);
                                    builder.append(" ");
                                    builder.append(getLifecycleActivity().getString(R.string.text_days_more).toLowerCase());
                                } else {

                                    // Less than a day ahead but at least an hour ahead. A
                                    // different calendar date means the time falls after midnight,
                                    // so "tomorrow HH:mm" is shown; on the same date it is "today
                                    // HH:mm".
                                    if (hour > 0) {

                                        if (!today.equals(selectedDate)) {
                                            builder.append(getLifecycleActivity().getString(R.string.text_tomorrow));
                                            builder.append(" ");
                                            builder.append(DateUtil.timeMilisToString(onDateTime.getMillis(), "HH:mm"));
                                        } else {
                                            builder.append(getLifecycleActivity().getString(R.string.text_today));
                                            builder.append(" ");
                                            builder.append(DateUtil.timeMilisToString(onDateTime.getMillis(), "HH:mm"));
                                        }
                                    } else {

                                        if (hour < 0) {
                                            withAlert = true;
                                            setAlertStyle(iconIv, reminderTv);
                                            // Less than a day past. A different calendar date
                                            // gives "yesterday HH:mm"; on the same date the text
                                            // counts the hours late.
                                            if (!today.equals(selectedDate)) {
                                                builder.append(getLifecycleActivity().getString(R.string.text_yesterday));
                                                builder.append(" ");
                                                builder.append(DateUtil.timeMilisToString(onDateTime.getMillis(), "HH:mm"));
                                            } else {
                                                builder.append(getLifecycleActivity().getString(R.string.text_late));
                                                builder.append(" ");
                                                builder.append(hour * -1);
                                                builder.append(" ");
                                                builder.append(getLifecycleActivity().getString(R.string.text_hour).toLowerCase());
                                            }

                                        } else {
                                            if (minute > 0) {
                                                builder.append(minute);
                                                builder.append(" ");
                                                builder.append(getLifecycleActivity().getString(R.string.text_minutes_more)
                                                        .toLowerCase());
                                            } else {
                                                if (minute < 0) {
                                                    withAlert = true;
                                                    setAlertStyle(iconIv, reminderTv);
                                                    builder.append(getLifecycleActivity().getString(R.string.text_late));
                                                    builder.append(" ");
                                                    builder.append(minute * -1);
                                                    builder.append(" ");
                                                    builder.append(getLifecycleActivity().getString(R.string.text_minutes)
                                                            .toLowerCase());
                                                } else {
                                                    // Under one minute either way shows the now string,
                                                    // unless the due time is exactly now to the second;
                                                    // then the text stays empty and the icon is hidden.
                                                    if (second != 0) {
                                                        builder.append(getLifecycleActivity().getString(R.string.text_now));
                                                    } else {
                                                        iconIv.setVisibility(View.GONE);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Any negative years figure is reported in whole years late, without checking
                // smaller units.
                withAlert = true;
                setAlertStyle(iconIv, reminderTv);
                builder.append(getLifecycleActivity().getString(R.string.text_late));
                builder.append(" ");
                builder.append(year * -1);
                builder.append(" ");
                builder.append(getLifecycleActivity().getString(R.string.text_year).toLowerCase());
            }

            date = builder.toString();
        }

        boolean withAlertKm = false;

        String kmString = "";

        if (schedule.onKm != 0) {

            StringBuilder builder = new StringBuilder();
            // Distance still to drive: the due odometer minus the vehicle's odometer. With onKm
            // 10000, odometer 9700 gives 300 (coming up), 10200 gives -200 (late by 200 km, red),
            // and 9000 gives 1000, which is 500 or more and produces no km text.
            int km = schedule.onKm - mVehicle.odometer;

            // Only a positive gap under 500 km counts as upcoming; a gap of exactly 0 falls to the
            // icon-hiding branch below and yields empty text.
            if ((Math.abs(km) < 500) && km > 0) {

                builder.append(km);
                builder.append(" ");
                builder.append(getLifecycleActivity().getString(R.string.text_km_more));

            } else {

                if (km < 0) {
                    withAlertKm = true;
                    setAlertStyle(iconIv, reminderTv);
                    builder.append(getLifecycleActivity().getString(R.string.text_late));
                    builder.append(" ");
                    builder.append(km * -1);
                    builder.append(" km");
                } else {
                    iconIv.setVisibility(View.GONE);
                }
            }

            kmString = builder.toString();
        }

        // When both parts have text and their alert states agree, they are joined with " / " and
        // the late prefix is removed from the km part. When only one part is late, that part alone
        // is returned, and a km result switches the side labels to the km form.
        if (!date.equals("") && !kmString.equals("")) {
            if (withAlertKm == withAlert) {

                return date + " / " + (kmString.contains(getLifecycleActivity().getString(R.string.text_late)) ?
                        kmString.replace(getLifecycleActivity().getString(R.string.text_late) + " ", "") :
                        kmString);
            } else if (!withAlertKm) return date;
            else {
                dateTv.setText(getLifecycleActivity().getString(R.string.text_km));
                monthTv.setText(String.valueOf(schedule.onKm));
                return kmString;
            }
        } else if (!date.equals("") && kmString.equals("")) {
            return date;
        } else if (date.equals("") && !kmString.equals("")) {
            dateTv.setText(getLifecycleActivity().getString(R.string.text_km));
            monthTv.setText(String.valueOf(schedule.onKm));
            return kmString;
        }

        return "";
    }

    /**
     * Marks a row as overdue: alert icon, red tint and red caption text. The caller's visibility
     * settings are left untouched.
     */
    private void setAlertStyle(ImageView rmdr_icon, AppCompatTextView rmdr_tv) {
        rmdr_icon.setImageDrawable(ContextCompat.getDrawable(getLifecycleActivity(), R.drawable.ic_alert));
        rmdr_tv.setTextAppearance(getLifecycleActivity(), R.style.TextRed_Caption);
        rmdr_icon.setColorFilter(ContextCompat.getColor(getLifecycleActivity(), R.color.colorRed));
    }

    /**
     * Loads every dashboard figure for mVehicle off the UI thread and then hands off to
     * updateContentView. The URL parameter type and the Long result are not read by any of the
     * overridden methods.
     */
    private class DataTask extends AsyncTask<URL, Integer, Long> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(URL... urls) {

            // Each query writes straight into a member field. The UI reads these fields only in
            // onPostExecute, after all of them are set.
            mSchedules = mScheduleDb.getList(mVehicle.id, 0);
            mBestKpl = mFuelDb.getMaxKilometerPerLitre(mVehicle.id);
            mWorstKpl = mFuelDb.getMinKilometerPerLitre(mVehicle.id);
            mLatestKpl = mFuelDb.getLastKilometerPerLitre(mVehicle.id);
            mAvgKpl = mFuelDb.getAvgKilometerPerLitre(mVehicle.id);
            mTotalFuelCost = mFuelDb.getTotalCost(mVehicle.id);
            mFuelThisYear = mFuelDb.getCostThisYear(mVehicle.id);
            mFuelLastYear = mFuelDb.getCostLastYear(mVehicle.id);
            mHighestCost = mServiceDb.getHighestCost(mVehicle.id);
            mLatestCost = mServiceDb.getLatestCost(mVehicle.id);
            mSvcThisYear = mServiceDb.getCostThisYear(mVehicle.id);
            mSvcLastYear = mServiceDb.getCostLastYear(mVehicle.id);
            mTotalSvcCost = mServiceDb.getTotalCost(mVehicle.id);
            mTotalExpCost = mExpenseDb.getTotalCost(mVehicle.id);
            mExpThisYear = mExpenseDb.getCostThisYear(mVehicle.id);
            mExpLastYear = mExpenseDb.getCostLastYear(mVehicle.id);
            mExpHighestCost = mExpenseDb.getHighestCost(mVehicle.id);
            mExpLatestCost = mExpenseDb.getLatestCost(mVehicle.id);
            mCurrentOdo = mOdometerDb.getCurrent(mVehicle.id);
            mTotalTrip = mOdometerDb.getTotalTrip(mVehicle.id);

            // The returned value is not used; onPostExecute only triggers the redraw.
            return 0L;
        }

        @Override
        protected void onPostExecute(Long result) {
            // Runs on the UI thread, and only for a task that was not cancelled, so a superseded
            // load never redraws the screen.
            updateContentView();
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }
}
