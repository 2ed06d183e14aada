/*
 * Lists service log entries in a RecyclerView, one row per ServiceLog. Each row shows the type
 * name, formatted total, location or a DIY label, date, notes and odometer. onBindViewHolder
 * formats the values through DateUtil and StringUtil. Each holder forwards taps on its container
 * to the optional OnItemClickListener with the row's adapter position.
 */
package com.cymetec.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymetec.android.R;
import com.cymetec.android.model.Location;
import com.cymetec.android.model.Model;
import com.cymetec.android.model.ServiceLog;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.StringUtil;

import java.util.ArrayList;

public class ServiceLogAdapter extends RecyclerView.Adapter<ServiceLogAdapter.DataObjectHolder> {
    private Context mContext;
    private ArrayList<ServiceLog> mDataList;

    /**
     * Public and also settable through setOnItemClickListener; while it is null, taps are ignored.
     */
    public OnItemClickListener mOnItemClickListener;

    public ServiceLogAdapter(Context context, ArrayList<ServiceLog> dataList) {
        mContext = context;
        mDataList = dataList;
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_expense, parent, false);
        return new DataObjectHolder(view);
    }

    /*
     * Replace the contents of a view
     * */
    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        ServiceLog data = mDataList.get(position);
        // The date is reformatted as dd-MM-yyyy, and the total and odometer go through
        // StringUtil's formatHarga and formatTrip.
        String date = DateUtil.format(data.date, "dd-MM-yyyy");
        String total = StringUtil.formatHarga(data.total);
        // performId must be non-null. When it is 2, the DIY string is shown and data.location is
        // never read, so such entries need no location.
        boolean isDiy = data.performId.equals("2");

        String odometer = StringUtil.formatTrip(data.odometer);

        holder.nameTv.setText(data.type.name);
        holder.totalTv.setText(total);
        holder.locationTv.setText(isDiy ? mContext.getString(R.string.text_diy) : data.location.name);
        holder.dateTv.setText(date);
        holder.notesTv.setText(data.notes);
        holder.odometerTv.setText(odometer);
    }

    @Override
    public int getItemCount() {
        return this.mDataList != null ? this.mDataList.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they follow a row's place in the list rather than the log it
        // shows.
        return position;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public interface OnItemClickListener {
        void onClick(int pos);
    }

    public void setOnItemClickListener(ServiceLogAdapter.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView nameTv,
                totalTv,
                locationTv,
                dateTv,
                notesTv,
                odometerTv;

        View container;

        public DataObjectHolder(final View itemView) {
            super(itemView);
            nameTv = (TextView) itemView.findViewById(R.id.tv_el_name);
            totalTv = (TextView) itemView.findViewById(R.id.tv_el_total);
            locationTv = (TextView) itemView.findViewById(R.id.tv_el_location);
            dateTv = (TextView) itemView.findViewById(R.id.tv_el_date);
            notesTv = (TextView) itemView.findViewById(R.id.tv_el_notes);
            odometerTv = (TextView) itemView.findViewById(R.id.tv_el_odometer);

            container = itemView.findViewById(R.id.layout_container);
            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mOnItemClickListener == null)
                return;

            // Passes the current adapter position, which can be NO_POSITION (-1) while the row's
            // position is pending.
            mOnItemClickListener.onClick(getAdapterPosition());

        }
    }
}
