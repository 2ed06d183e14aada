/*
 * Lists OdometerLog entries in a RecyclerView. Each row shows the reading in km, a signed trip
 * value, the date formatted by DateUtil.getIndDate and optional notes. Each holder caches its
 * views and the trip view's original text colours when it is created. onBindViewHolder restores
 * those colours when the trip is zero, so a recycled row never keeps a red or green tint from
 * earlier data. Taps on a row's container reach the listener as the adapter position, if a
 * listener is set.
 */
package com.cymetec.android.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cymetec.android.R;
import com.cymetec.android.model.OdometerLog;
import com.cymetec.android.util.DateUtil;

import java.util.ArrayList;

public class OdometerLogAdapter extends RecyclerView.Adapter<OdometerLogAdapter.DataObjectHolder> {
    public OnItemClickListener mOnItemClickListener;
    private ArrayList<OdometerLog> mDataList;
    private Context mContext;

    public OdometerLogAdapter(Context context, ArrayList<OdometerLog> dataList) {
        this.mContext = context;
        this.mDataList = dataList;
    }

    @Override
    public OdometerLogAdapter.DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_odometer, parent, false);
        return new DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(OdometerLogAdapter.DataObjectHolder holder, int position) {
        OdometerLog log = mDataList.get(position);
        String odometer = log.odometer + " km";
        int noteVisibility = View.GONE;
        // Only a negative trip skips the plus sign, because the int already carries its minus.
        // Trip 120 gives "+120km", -35 gives "-35km", and 0 gives "+0km".
        String trip = (log.trip < 0 ? "" : "+") + log.trip + "km";

        // Null or empty notes hide the notes view. Visibility is set on every bind, so a recycled
        // row that showed notes is hidden again.
        if (log.notes != null && !log.notes.equals("")) {
            noteVisibility = View.VISIBLE;
        }

        holder.odometerTv.setText(odometer);
        holder.notesTv.setText(log.notes);
        holder.dateTv.setText(DateUtil.getIndDate(log.date));
        holder.tripTv.setText(trip);
        holder.notesTv.setVisibility(noteVisibility);

        // Red for a negative trip, green for a positive one. A zero trip uses the layout's default colour.
        if (log.trip < 0) {
            holder.tripTv.setTextColor(ContextCompat.getColor(mContext, R.color.colorRed));
        } else if (log.trip > 0) {
            holder.tripTv.setTextColor(ContextCompat.getColor(mContext, R.color.colorGreen));
        } else {
            holder.tripTv.setTextColor(holder.defaultTripColors);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are shown.
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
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
        TextView odometerTv;
        TextView notesTv;
        TextView tripTv;
        TextView dateTv;
        /**
         * Holds the trip view's colours as inflated from the layout, before any bind changes them;
         * the zero-trip case restores them.
         */
        ColorStateList defaultTripColors;

        public DataObjectHolder(View itemView) {
            super(itemView);

            odometerTv = itemView.findViewById(R.id.tv_ol_odometer);
            notesTv = itemView.findViewById(R.id.tv_ol_notes);
            tripTv = itemView.findViewById(R.id.tv_ol_trip);
            // Read right after tripTv is found and before any setTextColor call, so it captures
            // the layout's own colours.
            defaultTripColors = tripTv.getTextColors();
            dateTv = itemView.findViewById(R.id.tv_ol_date);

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
