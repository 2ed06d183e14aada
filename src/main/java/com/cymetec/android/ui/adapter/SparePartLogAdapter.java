/*
 * Drives an expandable list of spare parts: each group is one SparePartWrapper summarising a part,
 * and its children are that wrapper's items. A child is drawn either as a single logged action
 * with date, odometer, cost and elapsed time, or as a summary block listing per-action counts and
 * how long ago each last happened. setData only stores the reference and does not notify the list,
 * so the caller must trigger a refresh after it. Group rows and plain child rows share the two
 * status formatters at the bottom, which combine a time-difference string with a trip distance.
 */
package com.cymetec.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cymetec.android.R;
import com.cymetec.android.model.SparePartItem;
import com.cymetec.android.model.SparePartSummary;
import com.cymetec.android.model.SparePartWrapper;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.StringUtil;

import java.util.ArrayList;
import java.util.Map;

public class SparePartLogAdapter extends BaseExpandableListAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Null until setData is called; getGroupCount treats null as zero groups, so the view methods
     * are only reached once data is set.
     */
    private ArrayList<SparePartWrapper> mData;

    public SparePartLogAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setData(ArrayList<SparePartWrapper> data) {
        mData = data;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder groupViewHolder;

        // Inflates and looks up views only for a new row; a recycled row carries its holder in the
        // tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_sparepart_group, parent, false);

            groupViewHolder = new GroupViewHolder();
            groupViewHolder.nameTv = (TextView) convertView.findViewById(R.id.tv_name);
            groupViewHolder.numTv = (TextView) convertView.findViewById(R.id.tv_type);
            groupViewHolder.lastTv = (TextView) convertView.findViewById(R.id.tv_last_service);
            groupViewHolder.diffTv = (TextView) convertView.findViewById(R.id.tv_diff);

            convertView.setTag(groupViewHolder);
        } else
            groupViewHolder = (GroupViewHolder) convertView.getTag();

        SparePartWrapper wrapper = mData.get(groupPosition);
        // Reads the second item for the latest action, so every wrapper shown needs at least two
        // items; the count text uses all items but one, e.g. four items give "3" followed by the
        // lowercased history string.
        SparePartItem item = wrapper.itemList.get(1);
        String lastDescription = mContext.getString(R.string.text_last) + " " + item.action.toLowerCase();
        String numOfLog = wrapper.itemList.size() - 1 + " " + mContext.getString(R.string.text_history).toLowerCase();

        groupViewHolder.nameTv.setText(wrapper.name);
        groupViewHolder.numTv.setText(numOfLog);
        groupViewHolder.lastTv.setText(lastDescription);
        // Group rows use the formatter without plus signs, fed with the wrapper's own time
        // difference and trip.
        groupViewHolder.diffTv.setText(getStatus2(wrapper.timeDiff, wrapper.trip));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Starts as the green circle and is replaced in each recognised action branch of the
        // switch, which then applies it.
        int icoDefault = R.drawable.circle_green;
        ChildViewHolder childViewHolder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_spare_part, parent, false);

            childViewHolder = new ChildViewHolder();
            childViewHolder.nameTv = (TextView) convertView.findViewById(R.id.tv_sp_name);
            childViewHolder.odometerTv = (TextView) convertView.findViewById(R.id.tv_sp_odometer);
            childViewHolder.totalTv = (TextView) convertView.findViewById(R.id.tv_sp_total);
            childViewHolder.dateTv = (TextView) convertView.findViewById(R.id.tv_sp_date);
            childViewHolder.tripTv = (TextView) convertView.findViewById(R.id.tv_sp_lapse);
            childViewHolder.actionTv = (TextView) convertView.findViewById(R.id.tv_sp_action);
            childViewHolder.lineTv = convertView.findViewById(R.id.view_sp_line);
            childViewHolder.dataView = convertView.findViewById(R.id.layout_data);
            childViewHolder.summaryView = (LinearLayout) convertView.findViewById(R.id.layout_summary);
            childViewHolder.separatorView = convertView.findViewById(R.id.view_separator);

            convertView.setTag(childViewHolder);
        } else
            childViewHolder = (ChildViewHolder) convertView.getTag();

        SparePartWrapper wrapper = mData.get(groupPosition);
        SparePartItem item = wrapper.itemList.get(childPosition);

        // A null summary marks an ordinary log entry and a non-null one turns the row into a
        // summary block; each branch sets all three containers so a recycled row of the other kind
        // is reset.
        if (item.summary == null) {
            childViewHolder.summaryView.setVisibility(View.GONE);
            childViewHolder.dataView.setVisibility(View.VISIBLE);
            childViewHolder.separatorView.setVisibility(View.GONE);

            String name = item.action;
            // The item name is appended only when non-null and non-empty, so an entry with action
            // X and no name shows just X.
            if (item.name != null && !item.name.equals(""))
                name = name + " " + item.name;
            String date = DateUtil.format(item.date, "dd-MM-yyyy");
            String total = StringUtil.formatHarga(item.total);
            String odometer = StringUtil.formatTrip(item.odometer);

            childViewHolder.nameTv.setText(name);
            childViewHolder.odometerTv.setText(odometer);
            childViewHolder.totalTv.setText(total);
            childViewHolder.dateTv.setText(date);

            // The elapsed line is hidden only when both the time string is empty and the trip is
            // 0, which also keeps getStatus from being called with nothing to show.
            if (item.timeDiff.equals("") && item.trip == 0) {
                childViewHolder.tripTv.setVisibility(View.GONE);
            } else {
                childViewHolder.tripTv.setVisibility(View.VISIBLE);
                childViewHolder.tripTv.setText(getStatus(item.timeDiff, item.trip));
            }

            // The one-letter action id is shown as text on the coloured circle.
            childViewHolder.actionTv.setText(item.actionId);

            // Each of the five known ids sets both the circle background and the timeline line
            // colour; any other id leaves the backgrounds the view already had.
            switch (item.actionId) {
                case "A":
                    icoDefault = R.drawable.circle_green;
                    childViewHolder.actionTv.setBackground(ContextCompat.getDrawable(mContext, icoDefault));
                    childViewHolder.lineTv.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorGreen));
                    break;

                case "G":
                    icoDefault = R.drawable.circle_yellow;
                    childViewHolder.actionTv.setBackground(ContextCompat.getDrawable(mContext, icoDefault));
                    childViewHolder.lineTv.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorOrange));
                    break;

                case "I":
                    icoDefault = R.drawable.circle_blue;
                    childViewHolder.actionTv.setBackground(ContextCompat.getDrawable(mContext, icoDefault));
                    childViewHolder.lineTv.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBlue));
                    break;

                case "S":
                    icoDefault = R.drawable.circle_red;
                    childViewHolder.actionTv.setBackground(ContextCompat.getDrawable(mContext, icoDefault));
                    childViewHolder.lineTv.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorRed));
                    break;

                case "T":
                    icoDefault = R.drawable.circle_cyan;
                    childViewHolder.actionTv.setBackground(ContextCompat.getDrawable(mContext, icoDefault));
                    childViewHolder.lineTv.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorCyan));
                    break;

                default:
                    break;
            }
        } else {
            childViewHolder.summaryView.setVisibility(View.VISIBLE);
            childViewHolder.dataView.setVisibility(View.GONE);
            childViewHolder.separatorView.setVisibility(View.VISIBLE);
            // Clears lines added on an earlier bind of this recycled view; without it summary
            // lines would pile up every time the row is redrawn.
            childViewHolder.summaryView.removeAllViews();

            for (Map.Entry<String, SparePartSummary> entry : item.summary.entrySet()) {
                View summaryItemView = mInflater.inflate(R.layout.list_item_sparepart_summary, parent, false);
                TextView actionTv = (TextView) summaryItemView.findViewById(R.id.tv_action);
                TextView diffTv = (TextView) summaryItemView.findViewById(R.id.tv_diff);

                SparePartSummary sparePartSummary = entry.getValue();

                // Distance since the action is the wrapper's current odometer minus the odometer
                // recorded for it, e.g. 12500 - 10000 = 2500, and the time string runs from the
                // action's date to the wrapper's current date.
                double trip = wrapper.currentOdo - sparePartSummary.odometer;
                String timeDiff = DateUtil.getTimeDifference(sparePartSummary.date, wrapper.currentDate);
                // Each line reads like "3x K: " for a counter of 3 and key K, followed by a fixed
                // prefix and the status without plus signs.
                String activity = sparePartSummary.counter + "x " + entry.getKey() + ": ";
                String lastItem = "Terakhir " + getStatus2(timeDiff, trip);

                actionTv.setText(activity);
                diffTv.setText(lastItem);
                childViewHolder.summaryView.addView(summaryItemView);
            }
        }

        return convertView;
    }

    @Override
    public int getGroupCount() {
        // Null data counts as no groups, so the list can be attached before setData.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        SparePartWrapper parent = mData.get(groupPosition);
        // A group whose serviceId is null reports no children and so cannot expand; otherwise
        // every item, including the one read for the group header, becomes a child.
        return parent.serviceId == null ? 0 : parent.itemList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are not stable, and every group and child id here is 0, so rows cannot be matched
        // across data changes by id.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Builds the child-row status with a plus before each part: time T and formatted trip D give
     * "+ T / + D", a trip alone gives "+ D", otherwise "+ T". A trip of exactly 0 counts as
     * absent, so such an entry shows time only.
     */
    private String getStatus(String timeDiff, double trip) {
        StringBuilder status = new StringBuilder();
        if (!timeDiff.equals("") && trip != 0.0) {
            status.append("+ ").append(timeDiff).append(" / ").append("+ ").append(StringUtil.formatTrip(trip));
        } else if (trip != 0) {
            status.append("+ ").append(StringUtil.formatTrip(trip));
        } else {
            status.append("+ ").append(timeDiff);
        }

        return status.toString();
    }

    /**
     * Same case split as getStatus but without plus signs and with distance first, and it always
     * ends with a space and the localised ago text: T and D give "D / T" plus that suffix. An
     * empty time with a zero trip leaves only the space and suffix.
     */
    private String getStatus2(String timeDiff, double trip) {
        StringBuilder status = new StringBuilder();
        if (!timeDiff.equals("") && trip != 0.0) {
            status.append(StringUtil.formatTrip(trip)).append(" / ").append(timeDiff);
        } else if (trip != 0) {
            status.append(StringUtil.formatTrip(trip));
        } else {
            status.append(timeDiff);
        }
        status.append(" ").append(mContext.getString(R.string.text_ago));

        return status.toString();
    }

    /**
     * Caches group row views in the row's tag to avoid repeated lookups.
     */
    private static class GroupViewHolder {
        TextView nameTv, numTv, lastTv, diffTv;
    }

    /**
     * Caches child row views; lineTv is a plain View whose background colour marks the action.
     */
    private static class ChildViewHolder {
        View dataView, separatorView, lineTv;
        LinearLayout summaryView;
        TextView nameTv, odometerTv, totalTv, dateTv, tripTv, actionTv;
    }
}
