/*
 * Binds a list of Schedule entries to RecyclerView rows. Each row shows a task name, a due day and
 * month (or a km label and target odometer), a repeat icon and a reminder line. onBindViewHolder
 * fills the fixed fields, resets the reminder views to the style each holder captured when
 * inflated, then asks getReminder for the reminder text. getReminder compares the due date with
 * the current time, and the due odometer with the value last passed to setCurrentOdometer; it
 * calls setAlertStyle for overdue parts and can overwrite the date fields. Row clicks go from the
 * holder to the optional OnItemClickListener with the row's adapter position.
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

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Period;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;

public class ScheduleListAdapter extends RecyclerView.Adapter<ScheduleListAdapter.DataObjectHolder> {
    private Context mContext;
    /**
     * Current odometer reading, which getReminder subtracts from each entry's onKm; it is 0 until
     * setCurrentOdometer is called.
     */
    private int mOdometer=0;
    /**
     * Held by reference. getItemCount treats a null list as empty, but onBindViewHolder indexes it
     * directly.
     */
    private ArrayList<Schedule> mDataList;

    public ScheduleListAdapter(Context context, ArrayList<Schedule> dataList) {
        mContext = context;
        mDataList = dataList;
    }

    /**
     * Only stores the reading; rows already on screen keep their old km reminder until they are
     * bound again.
     */
    public void setCurrentOdometer(int currentOdometer){
        mOdometer = currentOdometer;
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_schedule, parent, false);
        return new DataObjectHolder(view);
    }

    /*
     * Replace the contents of a view
     * */
    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        Schedule data = mDataList.get(position);
        // An entry counts as an expense when serviceType is null or empty, and its title then
        // comes from expenseType instead.
        boolean isExpense = data.serviceType==null || data.serviceType.equals("");

        holder.taskTv.setText(isExpense ? data.expenseType : data.serviceType);

        // onDate must be non-null because equals is called on it. An empty string means the entry
        // is due by odometer only, so the date block shows the km label and the target onKm
        // instead.
        if (!data.onDate.equals("")) {
            long onDate = DateUtil.timeStringToMilis(data.onDate);
            // The day is shown as two digits, and the month label comes from DateUtil.getMonth for
            // the numeric month, then is upper-cased.
            String date = DateUtil.timeMilisToString(onDate, "dd");
            String month = DateUtil.getMonth(Integer.parseInt(DateUtil.timeMilisToString(onDate, "M")),"MM");

            holder.dateTv.setText(date);
            holder.monthTv.setText(month.toUpperCase());

        } else {
            holder.dateTv.setText(mContext.getString(R.string.text_km));
            holder.monthTv.setText(String.valueOf(data.onKm));
        }

        // The repeat icon is shown only for entries not yet done (done==0) that have a non-zero km
        // or time repeat interval.
        if (data.done==0 && (data.repeatKm!=0 || data.repeatTime!=0)) {
            holder.repeatIv.setVisibility(View.VISIBLE);
        } else {
            holder.repeatIv.setVisibility(View.GONE);
        }

        // Restore the normal reminder style before getReminder may switch to the alert style.
        holder.reminderIv.setImageDrawable(holder.reminderIcon);
        holder.reminderIv.clearColorFilter();
        holder.reminderTv.setTextColor(holder.reminderTextColors);
        holder.reminderTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.reminderTextSize);
        holder.reminderTv.setTypeface(holder.reminderTypeface);

        // getReminder runs after the reset, so any alert style it applies is the last one set; it
        // may also overwrite dateTv and monthTv.
        String reminderText = getReminder(data, holder);
        // These visibilities are set after getReminder returns, so the final state depends only on
        // done and on the returned text, whatever getReminder set on the icon.
        holder.reminderTv.setVisibility(data.done==1?View.GONE:View.VISIBLE);
        holder.reminderIv.setVisibility(data.done==1?View.GONE:View.VISIBLE);
        holder.reminderTv.setText(reminderText);

        // An empty result hides both reminder views, for example when the date is a year or more
        // ahead and there is no km target.
        if (reminderText.equals("")) {
            holder.reminderIv.setVisibility(View.GONE);
            holder.reminderTv.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return this.mDataList != null ? this.mDataList.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they follow a row's place in the list rather than the Schedule
        // it shows.
        return position;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Public and also settable through setOnItemClickListener; while it is null, clicks are
     * ignored.
     */
    public OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onClick(int pos);
    }

    public void setOnItemClickListener(ScheduleListAdapter.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView taskTv,
                monthTv,
                dateTv;

        AppCompatTextView reminderTv;
        ImageView reminderIv,
                repeatIv;

        /**
         * Original reminder icon and text style, captured once at construction so each bind can
         * undo what setAlertStyle changed on a recycled row.
         */
        Drawable reminderIcon;
        ColorStateList reminderTextColors;
        float reminderTextSize;
        Typeface reminderTypeface;

        View container;

        public DataObjectHolder(final View itemView) {
            super(itemView);
            taskTv = (TextView) itemView.findViewById(R.id.tv_sc_task);
            reminderTv = (AppCompatTextView) itemView.findViewById(R.id.tv_sc_reminder);
            monthTv = (TextView) itemView.findViewById(R.id.tv_sc_month);
            dateTv = (TextView) itemView.findViewById(R.id.tv_sc_date);
            repeatIv = (ImageView) itemView.findViewById(R.id.iv_repeat);
            reminderIv = (ImageView) itemView.findViewById(R.id.iv_reminder);
            reminderIcon = reminderIv.getDrawable();
            reminderTextColors = reminderTv.getTextColors();
            reminderTextSize = reminderTv.getTextSize();
            reminderTypeface = reminderTv.getTypeface();

            container = itemView.findViewById(R.id.layout_container);
            // Clicks are taken on the inner container view, not on itemView itself.
            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mOnItemClickListener == null)
                return;

            // Passes the holder's current adapter position, which RecyclerView reports as
            // NO_POSITION (-1) while the row's position is pending.
            mOnItemClickListener.onClick(getAdapterPosition());
        }
    }

    /*
     * Builds the reminder text from the due date and the due odometer,
     * switching to the alert style for overdue entries.
     * */
    private String getReminder(Schedule data, DataObjectHolder holder) {
        // Each part builds its own text and a 0/1 overdue flag. The flags then decide whether the
        // date part, the km part or both are returned.
        String reminderDateText = "", reminderKmText = "";
        int alertDate = 0, alertKm = 0;

        if (!data.onDate.equals("")) {
            // onDate must match yyyy-MM-dd HH:mm:ss here or parse throws. All spans run from now
            // to the due time, so negative values mean overdue.
            DateTime dt = DateTime.parse(data.onDate, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
            DateTime now = new DateTime();

            Period p = new Period(now, dt);
            Months ms = Months.monthsBetween(now, dt);
            Days dy = Days.daysBetween(now, dt);
            Hours hs = Hours.hoursBetween(now, dt);
            Minutes mt = Minutes.minutesBetween(now, dt);
            Seconds sd = Seconds.secondsBetween(now, dt);

            // Only years comes from the Period. Months, days, hours, minutes and seconds are whole
            // totals between the two instants; for example, due 40 days ahead gives months 1 and
            // days 40.
            int years = p.getYears();
            int months = ms.getMonths();
            int days = dy.getDays();
            int hours = hs.getHours();
            int minutes = mt.getMinutes();
            int seconds = sd.getSeconds();

            // nowDate holds the due day and nowMonth the current day, both as yyyy-MM-dd.
            // Comparing them tells whether a due time less than a day away falls on another
            // calendar day.
            String nowDate = DateUtil.timeMilisToString(dt.getMillis(), "yyyy-MM-dd");
            String nowMonth = DateUtil.timeMilisToString(now.getMillis(), "yyyy-MM-dd");

            StringBuilder sb = new StringBuilder();

            // Units are checked from largest to smallest, so the first non-zero unit picks the
            // wording. For example, due 3 days and 5 hours ahead gives years 0, months 0, days 3,
            // and the text 3 followed by text_days_more.
            if (years < 0) {
                setAlertStyle(holder);
                alertDate = 1;
                sb.append(mContext.getString(R.string.text_late));
                sb.append(" ");
                sb.append(years * -1);
                sb.append(" ");
                sb.append(mContext.getString(R.string.text_year).toLowerCase());
            } else if (years > 0) {
                holder.reminderIv.setVisibility(View.GONE);
            } else if (months < 0) {
                setAlertStyle(holder);
                alertDate = 1;
                sb.append(mContext.getString(R.string.text_late));
                sb.append(" ");
                sb.append(months * -1);
                sb.append(" ");
                sb.append(mContext.getString(R.string.text_month).toLowerCase());
            } else if (months > 0) {
                sb.append(months);
                sb.append(" ");
                sb.append(mContext.getString(R.string.text_months_more).toLowerCase());
            } else if (days < 0) {
                setAlertStyle(holder);
                alertDate = 1;
                sb.append(mContext.getString(R.string.text_late));
                sb.append(" ");
                sb.append(days * -1);
                sb.append(" ");
                sb.append(mContext.getString(R.string.text_days).toLowerCase());
            } else if (days > 0) {
                sb.append(days);
                sb.append(" ");
                sb.append(mContext.getString(R.string.text_days_more).toLowerCase());
            } else if (hours > 0) {
                if (!nowMonth.equals(nowDate)) {
                    sb.append(mContext.getString(R.string.text_tomorrow));
                    sb.append(" ");
                    sb.append(DateUtil.timeMilisToString(dt.getMillis(), "HH:mm"));
                } else {
                    sb.append(mContext.getString(R.string.text_today));
                    sb.append(" ");
                    sb.append(DateUtil.timeMilisToString(dt.getMillis(), "HH:mm"));
                }
            } else if (hours < 0) {
                setAlertStyle(holder);
                alertDate = 1;
                if (!nowMonth.equals(nowDate)) {
                    sb.append(mContext.getString(R.string.text_yesterday));
                    sb.append(" ");
                    sb.append(DateUtil.timeMilisToString(dt.getMillis(), "HH:mm"));
                } else {
                    sb.append(mContext.getString(R.string.text_late));
                    sb.append(" ");
                    sb.append(hours * -1);
                    sb.append(" ");
                    sb.append(mContext.getString(R.string.text_hour).toLowerCase());
                }
            } else if (minutes > 0) {
                sb.append(minutes);
                sb.append(" ");
                sb.append(mContext.getString(R.string.text_minutes_more).toLowerCase());
            } else if (minutes < 0) {
                setAlertStyle(holder);
                alertDate = 1;
                sb.append(mContext.getString(R.string.text_late));
                sb.append(" ");
                sb.append(minutes * -1);
                sb.append(" ");
                sb.append(mContext.getString(R.string.text_minutes).toLowerCase());
            } else if (seconds != 0) {
                sb.append(mContext.getString(R.string.text_now));
            } else {
                holder.reminderIv.setVisibility(View.GONE);
            }
            reminderDateText = sb.toString();
        }

        if (data.onKm != 0) {
            StringBuilder sb = new StringBuilder();
            // A positive km is the distance still to go. For example, onKm 10400 with odometer
            // 10000 gives 400 and a km-more text, while 1000 km to go, or exactly 0, falls to the
            // last branch and yields no text.
            int km = data.onKm - mOdometer;
            if (Math.abs(km) < 500 && km > 0) {
                sb.append(km);
                sb.append(" ");
                sb.append(mContext.getString(R.string.text_km_more));
            } else if (km < 0) {
                setAlertStyle(holder);
                alertKm = 1;
                sb.append(mContext.getString(R.string.text_late));
                sb.append(" ");
                sb.append(km * -1);
                sb.append(" km");
            } else {
                holder.reminderIv.setVisibility(View.GONE);
            }
            reminderKmText = sb.toString();
        }

        // When both parts have text and the same overdue flag, they are joined with a slash. The
        // late prefix is removed from the km part so it appears only once, at the start of the
        // date part.
        if (!reminderDateText.equals("") && !reminderKmText.equals("")) {
            if (alertKm==alertDate) {
                if (reminderKmText.contains(mContext.getString(R.string.text_late)))
                    reminderKmText = reminderKmText.replace(mContext.getString(R.string.text_late) + " ","");
                return reminderDateText + " / " + reminderKmText;
            } else if (alertKm==0) {
                return reminderDateText;
            } else {
                holder.dateTv.setText(mContext.getString(R.string.text_km));
                holder.monthTv.setText(String.valueOf(data.onKm));
                return reminderKmText;
            }
        } else if (!reminderDateText.equals("")) {
            return reminderDateText;
        } else if (!reminderKmText.equals("")) {
            holder.dateTv.setText(mContext.getString(R.string.text_km));
            holder.monthTv.setText(String.valueOf(data.onKm));
            return reminderKmText;
        }

        // Neither part produced text; onBindViewHolder then hides the reminder views.
        return "";
    }

    /**
     * Sets the red alert icon and text style. onBindViewHolder restores the normal style first.
     */
    private void setAlertStyle(DataObjectHolder holder) {
        holder.reminderIv.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_alert));
        holder.reminderTv.setTextAppearance(mContext, R.style.TextRed_Caption);
        holder.reminderIv.setColorFilter(ContextCompat.getColor(mContext, R.color.colorRed));
    }
}
