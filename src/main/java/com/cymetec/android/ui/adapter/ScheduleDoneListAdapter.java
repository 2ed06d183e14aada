/*
 * Lists Schedule records in a RecyclerView. Each row shows the task, a badge with either day and
 * month or "KM" and a km value, a repeat icon and a reminder line. onBindViewHolder first resets
 * the reminder views to defaults the holder captured when it was created. getReminder then builds
 * the reminder text from the due date and from the due km compared with the odometer given through
 * setCurrentOdometer, and switches on the red alert style when either is overdue. Until
 * setCurrentOdometer is called, mOdometer is 0. Taps reach the listener as adapter positions.
 */
package com.cymetec.android.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cymetec.android.R;
import com.cymetec.android.model.Schedule;
import com.cymetec.android.util.DateUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Period;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;

public class ScheduleDoneListAdapter extends RecyclerView.Adapter<ScheduleDoneListAdapter.DataObjectHolder>{
    public OnItemClickListener mOnItemClickListener;
    private ArrayList<Schedule> mDataList;
    /**
     * Reading that getReminder subtracts from onKm. While it is 0, any onKm between 1 and 499
     * counts as close.
     */
    private int mOdometer = 0;
    private Context mContext;
    private DecimalFormat mFormatter;

    public ScheduleDoneListAdapter(Context context, ArrayList<Schedule> serviceList) {
        this.mContext = context;
        this.mDataList = serviceList;
    }

    /**
     * Sets this adapter's listener.
     */
    public ScheduleDoneListAdapter(Context context, ArrayList<Schedule> serviceList, OnItemClickListener listener) {
        this.mContext = context;
        this.mDataList = serviceList;
        this.mOnItemClickListener = listener;
        this.mFormatter = new DecimalFormat("#,###");
    }

    /**
     * Only stores the reading. Rows already bound keep their old reminder text until they are
     * bound again.
     */
    public void setCurrentOdometer(int currentOdometer) {
        this.mOdometer = currentOdometer;
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_schedule, parent, false);
        return new DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        Schedule schedule = mDataList.get(position);
        // A null or empty serviceType falls back to expenseType for the task label.
        String act = schedule.serviceType == null || schedule.serviceType.equals("") ? schedule.expenseType : schedule.serviceType;

        holder.taskTv.setText(act);

        // onDate is compared with "" directly, so it must not be null. An empty date marks a
        // km-only schedule: the badge shows "KM" over the onKm value instead of day and month.
        if (!schedule.onDate.equals("")) {
            long timeMilis = DateUtil.timeStringToMilis(schedule.onDate);
            String date = DateUtil.timeMilisToString(timeMilis, "dd");
            // The month number comes out of pattern "M" as text, is parsed back to an int, and
            // goes to DateUtil.getMonth with "MM".
            String month = DateUtil.getMonth(Integer.valueOf(DateUtil.timeMilisToString(timeMilis, "M")), "MM");

            holder.dateTv.setText(date);
            holder.monthTv.setText(month.toUpperCase());
        } else {
            holder.dateTv.setText("KM");
            holder.monthTv.setText(String.valueOf(schedule.onKm));
        }

        // The repeat icon shows only for schedules with done 0 that repeat by km or by time.
        if (schedule.done == 0 && (schedule.repeatKm != 0 || schedule.repeatTime != 0)) {
            holder.repeatIv.setVisibility(View.VISIBLE);
        } else {
            holder.repeatIv.setVisibility(View.GONE);
        }

        // The reset must run before getReminder, because getReminder only ever turns the alert
        // style on. Without it, a recycled holder would stay red for an on-time schedule.
        clearAlertStyle(holder);
        String remind = getReminder(schedule, holder);
        // Here only done == 1 hides the reminder text and icon. The empty-reminder check below
        // hides them regardless of done.
        holder.reminderTv.setVisibility(schedule.done == 1 ? View.GONE : View.VISIBLE);
        holder.reminderIv.setVisibility(schedule.done == 1 ? View.GONE : View.VISIBLE);
        holder.reminderTv.setText(remind);

        // An empty reminder hides both views, e.g. a due date a year or more ahead with no km
        // part.
        if (remind.equals("")) {
            holder.reminderIv.setVisibility(View.GONE);
            holder.reminderTv.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Builds up to two parts, a time part from onDate and a km part from onKm, then joins them or
     * picks one. It also changes the holder's styling and may rewrite the badge to km, so it must
     * run after clearAlertStyle and after onBindViewHolder has set the badge.
     */
    public String getReminder(Schedule schedule, DataObjectHolder holder) {
        int isKmLate = 0;
        int isTimeLate = 0;
        String kmReminder = "";
        String timeReminder = "";
        String reminder = "";

        if (!schedule.onDate.equals("")) {
            // onDate must match yyyy-MM-dd HH:mm:ss, or Joda's parse throws
            // IllegalArgumentException.
            DateTime on = DateTime.parse(schedule.onDate, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
            DateTime now = DateTime.now();
            // Each unit is a whole count from now to the due time, truncated toward zero: positive
            // while the due time is ahead, negative once it has passed. The branches test the
            // largest unit first, so the coarsest non-zero unit decides the wording. Due in 3 days
            // gives month 0 and day 3, so the text is 3 followed by the days-more string.
            int year = new Period(now, on).getYears();
            int month = Months.monthsBetween(now, on).getMonths();
            int day = Days.daysBetween(now, on).getDays();
            int hour = Hours.hoursBetween(now, on).getHours();
            int minute = Minutes.minutesBetween(now, on).getMinutes();
            int second = Seconds.secondsBetween(now, on).getSeconds();
            // The calendar dates of both instants let the hour branches tell today from the day
            // before or after.
            String dateOn = DateUtil.timeMilisToString(on.getMillis(), "yyyy-MM-dd");
            String dateNow = DateUtil.timeMilisToString(now.getMillis(), "yyyy-MM-dd");
            StringBuilder sb = new StringBuilder();

            // Overdue by at least a whole year is handled in the outer else. A due time a year or
            // more ahead writes no text.
            if (year >= 0) {
                if (year > 0) {
                    holder.reminderIv.setVisibility(View.GONE);
                } else if (month < 0) {
                    isTimeLate = 1;
                    setAlertStyle(holder);

                    sb.append(mContext.getString(R.string.text_late)).append(" ")
                            .append(month * -1).append(" ")
                            .append(mContext.getString(R.string.text_month).toLowerCase());
                } else if (month > 0) {
                    sb.append(month).append(" ")
                            .append(mContext.getString(R.string.text_months_more).toLowerCase());
                } else if (day < 0) {
                    isTimeLate = 1;
                    setAlertStyle(holder);

                    sb.append(mContext.getString(R.string.text_late)).append(" ")
                            .append(day * -1).append(" ")
                            .append(mContext.getString(R.string.text_days).toLowerCase());
                } else if (day > 0) {
                    sb.append(day).append(" ")
                            .append(mContext.getString(R.string.text_days_more).toLowerCase());
                } else if (hour > 0) {
                    if (!dateNow.equals(dateOn)) {
                        sb.append(mContext.getString(R.string.text_tomorrow)).append(" ")
                                .append(DateUtil.timeMilisToString(on.getMillis(), "HH:mm"));
                    } else {
                        sb.append(mContext.getString(R.string.text_today)).append(" ")
                                .append(DateUtil.timeMilisToString(on.getMillis(), "HH:mm"));
                    }
                } else if (hour < 0) {
                    isTimeLate = 1;
                    setAlertStyle(holder);

                    if (!dateNow.equals(dateOn)) {
                        sb.append(mContext.getString(R.string.text_yesterday)).append(" ")
                                .append(DateUtil.timeMilisToString(on.getMillis(), "HH:mm"));
                    } else {
                        sb.append(mContext.getString(R.string.text_late)).append(" ")
                                .append(hour * -1).append(" ")
                                .append(mContext.getString(R.string.text_hour).toLowerCase());
                    }
                } else if (minute > 0) {
                    sb.append(minute).append(" ")
                            .append(mContext.getString(R.string.text_minutes_more).toLowerCase());
                } else if (minute < 0) {
                    isTimeLate = 1;
                    setAlertStyle(holder);

                    sb.append(mContext.getString(R.string.text_late)).append(" ")
                            .append(minute * -1).append(" ")
                            .append(mContext.getString(R.string.text_minutes).toLowerCase());
                } else if (second != 0) {
                    sb.append(mContext.getString(R.string.text_now));
                } else {
                    holder.reminderIv.setVisibility(View.GONE);
                }
            } else {
                isTimeLate = 1;
                setAlertStyle(holder);

                sb.append(mContext.getString(R.string.text_late)).append(" ")
                        .append(year * -1).append(" ")
                        .append(mContext.getString(R.string.text_year).toLowerCase());
            }

            timeReminder = sb.toString();
        }

        // onKm 0 means no km target. Otherwise the km part appears only within 500 km either side.
        // onKm 10000 with odometer 9700 gives diff 300 and the km-more text; odometer 10200 gives
        // diff -200 and the late text ending "200km". A diff of 0, or 500 and beyond in either
        // direction, writes nothing.
        if (schedule.onKm != 0) {
            StringBuilder sb = new StringBuilder();
            int diff = schedule.onKm - mOdometer;

            if (Math.abs(diff) < 500 && diff > 0) {
                sb.append(diff).append(" ")
                        .append(mContext.getString(R.string.text_km_more));
            } else if (Math.abs(diff) < 500 && diff < 0) {
                isKmLate = 1;
                setAlertStyle(holder);

                sb.append(mContext.getString(R.string.text_late)).append(" ")
                        .append(diff * -1).append("km");
            } else {
                holder.reminderIv.setVisibility(View.GONE);
            }

            kmReminder = sb.toString();
        }

        // Parts with the same lateness are joined with " | ". Otherwise only the late part is
        // kept, and a late km part also switches the badge to KM over onKm. For example, on time
        // by date but 50 km over shows only the km text.
        if (!timeReminder.equals("") && !kmReminder.equals("")) {
            if (isKmLate == isTimeLate) {
                reminder = timeReminder + " | " + kmReminder;
            } else if (isKmLate == 1) {
                reminder = kmReminder;
                holder.dateTv.setText("KM");
                holder.monthTv.setText(String.valueOf(schedule.onKm));
            } else {
                reminder = timeReminder;
            }
        } else if (!timeReminder.equals("")) {
            reminder = timeReminder;
        } else if (!kmReminder.equals("")) {
            // A km-only reminder shows the km badge even when the schedule has a date.
            reminder = kmReminder;
            holder.dateTv.setText("KM");
            holder.monthTv.setText(String.valueOf(schedule.onKm));
        }
        return reminder;
    }

    /**
     * Alert look: a red alert icon and red caption text. clearAlertStyle reverts it.
     */
    private void setAlertStyle(DataObjectHolder holder) {
        holder.reminderIv.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_alert));
        // setTextAppearance replaces colour, size and typeface together, which is why
        // clearAlertStyle restores all three.
        holder.reminderTv.setTextAppearance(mContext, R.style.TextRed_Caption);
        holder.reminderIv.setColorFilter(ContextCompat.getColor(mContext, R.color.colorRed));
    }

    /**
     * Restores the defaults captured in the holder's constructor. The size is set in pixels
     * because getTextSize returned pixels.
     */
    private void clearAlertStyle(DataObjectHolder holder) {
        holder.reminderIv.setImageDrawable(holder.defaultReminderIcon);
        holder.reminderIv.clearColorFilter();
        holder.reminderTv.setTextColor(holder.defaultReminderColors);
        holder.reminderTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.defaultReminderSize);
        holder.reminderTv.setTypeface(holder.defaultReminderTypeface);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself.
        return position;
    }

    public interface OnItemClickListener {
        void onClick(int position);
    }

    public class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View container;
        TextView taskTv;
        AppCompatTextView reminderTv;
        TextView monthTv;
        TextView dateTv;
        ImageView reminderIv;
        ImageView repeatIv;
        Drawable defaultReminderIcon;
        ColorStateList defaultReminderColors;
        float defaultReminderSize;
        Typeface defaultReminderTypeface;

        public DataObjectHolder(View itemView) {
            super(itemView);

            taskTv = itemView.findViewById(R.id.tv_sc_task);
            reminderTv = itemView.findViewById(R.id.tv_sc_reminder);
            monthTv = itemView.findViewById(R.id.tv_sc_month);
            dateTv = itemView.findViewById(R.id.tv_sc_date);
            repeatIv = itemView.findViewById(R.id.iv_repeat);
            reminderIv = itemView.findViewById(R.id.iv_reminder);
            // These defaults are read from the freshly inflated layout, before any bind, so
            // clearAlertStyle can undo setAlertStyle on a recycled holder.
            defaultReminderIcon = reminderIv.getDrawable();
            defaultReminderColors = reminderTv.getTextColors();
            defaultReminderSize = reminderTv.getTextSize();
            defaultReminderTypeface = reminderTv.getTypeface();

            container = itemView.findViewById(R.id.layout_container);
            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener == null)
                return;

            // The listener gets the current adapter position, which is NO_POSITION (-1) if the
            // holder is unbound at that moment.
            mOnItemClickListener.onClick(getAdapterPosition());
        }
    }
}
