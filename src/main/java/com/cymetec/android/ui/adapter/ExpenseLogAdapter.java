/*
 * Shows expense log entries in a RecyclerView, one row per entry with the expense type name,
 * total, location name, date, notes and odometer value. DataObjectHolder is a non-static inner
 * class, so its click handler reads this adapter's mOnItemClickListener directly. It reports the
 * tapped adapter position, which the caller maps back onto its own list.
 */
package com.cymetec.android.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymetec.android.R;
import com.cymetec.android.model.ExpenseLog;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.StringUtil;

import java.util.ArrayList;

public class ExpenseLogAdapter extends RecyclerView.Adapter<ExpenseLogAdapter.DataObjectHolder> {

    /**
     * Held by reference from the constructor; a null list is treated as empty by getItemCount.
     */
    private ArrayList<ExpenseLog> mDataList;
    /**
     * Null until setOnItemClickListener is called; taps before then are ignored.
     */
    public OnItemClickListener mOnItemClickListener;

    public class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameTv;
        TextView totalTv;
        TextView locationTv;

        TextView dateTv;
        TextView notesTv;
        TextView odometerTv;

        View container;

        public DataObjectHolder(final View itemView) {
            super(itemView);

            this.nameTv = (TextView) itemView.findViewById(R.id.tv_el_name);
            this.totalTv = (TextView) itemView.findViewById(R.id.tv_el_total);
            this.locationTv = (TextView) itemView.findViewById(R.id.tv_el_location);

            this.dateTv = (TextView) itemView.findViewById(R.id.tv_el_date);
            this.notesTv = (TextView) itemView.findViewById(R.id.tv_el_notes);
            this.odometerTv = (TextView) itemView.findViewById(R.id.tv_el_odometer);

            this.container = itemView.findViewById(R.id.layout_container);
            // Only the container view inside the row takes clicks, not the whole item view.
            this.container.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if ( null == mOnItemClickListener ) {
                return;
            }

            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while an update is
            // pending, and that value is passed on unchanged.
            mOnItemClickListener.onClick( getAdapterPosition() );

        }
    }

    public ExpenseLogAdapter(ArrayList<ExpenseLog> myDataset) {
        this.mDataList = myDataset;
    }

    @Override
    public ExpenseLogAdapter.DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_expense, parent, false);

        return new ExpenseLogAdapter.DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(ExpenseLogAdapter.DataObjectHolder holder, int position) {
        ExpenseLog log = mDataList.get(position);

        // Formatted day first, with two-digit day and month and a four-digit year, separated by
        // dashes.
        String formatedDate = DateUtil.format(log.date, "dd-MM-yyyy");
        String formatedTotal = StringUtil.formatHarga(log.total);
        // The raw odometer value gets a " km" suffix, so 12345 reads "12345 km".
        String formatedOdometer = log.odometer+" km";

        // expenseType and olocation are dereferenced here, so every log entry must carry both.
        holder.nameTv.setText(log.expenseType.name);
        holder.totalTv.setText(formatedTotal);
        holder.locationTv.setText(log.olocation.name);

        holder.dateTv.setText(formatedDate);
        holder.notesTv.setText(log.notes);
        holder.odometerTv.setText(formatedOdometer);
    }

    @Override
    public int getItemCount() {
        return( mDataList == null ? 0 : mDataList.size() );
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id follows the slot rather than the entry; this matters only
        // if stable ids are turned on.
        return position;
    }

    public interface OnItemClickListener {
        void onClick(int position);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }
}
