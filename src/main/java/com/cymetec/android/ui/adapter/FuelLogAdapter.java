/*
 * Lists fuel logs in a RecyclerView. Each row shows fuel name, total, price, litres, date,
 * odometer value, km per litre and station name, formatted through StringUtil and DateUtil. Unlike
 * ExpenseLogAdapter and ExpenseTypeAdapter, DataObjectHolder is static here, so onCreateViewHolder
 * gives each holder a reference back to this adapter. onClick reaches the click listener through
 * that reference.
 */
package com.cymetec.android.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymetec.android.R;
import com.cymetec.android.model.FuelLog;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.StringUtil;

import java.util.ArrayList;

public class FuelLogAdapter extends RecyclerView.Adapter<FuelLogAdapter.DataObjectHolder> {

    /**
     * Held by reference from the constructor; getItemCount treats null as empty.
     */
    private ArrayList<FuelLog> mDataList;
    public OnItemClickListener mOnItemClickListener;

    public static class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView fuelTv;
        TextView totalTv;
        TextView priceTv;
        TextView litreTv;

        TextView dateTv;
        TextView tripTv;
        TextView consumptionTv;
        TextView locationTv;

        View container;
        /**
         * Back reference set by onCreateViewHolder right after construction; a holder without it
         * ignores clicks.
         */
        FuelLogAdapter adapter;

        public DataObjectHolder(final View itemView) {
            super(itemView);

            this.fuelTv = (TextView) itemView.findViewById(R.id.tv_fl_fuel);
            this.totalTv = (TextView) itemView.findViewById(R.id.tv_fl_total);

            this.priceTv = (TextView) itemView.findViewById(R.id.tv_fl_price);
            this.litreTv = (TextView) itemView.findViewById(R.id.tv_fl_litre);
            this.dateTv = (TextView) itemView.findViewById(R.id.tv_fl_date);

            this.tripTv = (TextView) itemView.findViewById(R.id.tv_fl_trip);
            this.consumptionTv = (TextView) itemView.findViewById(R.id.tv_fl_cons);
            this.locationTv = (TextView) itemView.findViewById(R.id.tv_fl_location);

            this.dateTv = (TextView) itemView.findViewById(R.id.tv_fl_date);

            this.container = itemView.findViewById(R.id.layout_container);
            this.container.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The adapter link and the listener may each be null, and either one turns the tap
            // into a no-op.
            OnItemClickListener listener = ( null == adapter ) ? null : adapter.mOnItemClickListener;
            if ( null == listener ) {
                return;
            }

            listener.onClick( getAdapterPosition() );
        }
    }

    public FuelLogAdapter(ArrayList<FuelLog> myDataset) {
        this.mDataList = myDataset;
    }

    @Override
    public FuelLogAdapter.DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_fuel, parent, false);

        FuelLogAdapter.DataObjectHolder holder = new FuelLogAdapter.DataObjectHolder(view);
        // Must be set before the holder is returned, because onClick finds the listener only
        // through this field.
        holder.adapter = this;
        return holder;
    }

    @Override
    public void onBindViewHolder(FuelLogAdapter.DataObjectHolder holder, int position) {
        FuelLog log = mDataList.get(position);

        String formatedDate = DateUtil.format(log.date, "dd-MM-yyyy");
        String formatedTotal = StringUtil.formatHarga(log.total);
        // The trip column shows log.odometer with a " km" suffix, so 250 gives "250 km".
        String formatedDrivenTrip = log.odometer+" km";
        // Exactly 0.0 shows "-"; any other value, including a negative one, goes through
        // formatKpl.
        String formatedConsumption = (log.kmPerLitre==0.0) ? "-" : StringUtil.formatKpl(log.kmPerLitre);

        // fuel and station are dereferenced, so every log entry needs both.
        holder.fuelTv.setText(log.fuel.name);
        holder.totalTv.setText(formatedTotal);

        // Price and total both use formatHarga, while litres use formatLitre.
        holder.priceTv.setText(StringUtil.formatHarga(log.price));
        holder.litreTv.setText(StringUtil.formatLitre(log.litre));

        holder.tripTv.setText(formatedDrivenTrip);
        holder.consumptionTv.setText(formatedConsumption);
        holder.locationTv.setText(log.station.name);

        holder.dateTv.setText(formatedDate);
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
        // Ids are positions, so they follow the slot rather than the log entry.
        return position;
    }

    public interface OnItemClickListener {
        void onClick(int position);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }
}
