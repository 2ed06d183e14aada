/*
 * Lists service types in a RecyclerView, with each row showing the type name and its log count
 * followed by the literal word riwayat. Taps on a row's container reach the optional
 * OnItemClickListener as the adapter position.
 */
package com.cymetec.android.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymetec.android.R;
import com.cymetec.android.model.ServiceType;

import java.util.ArrayList;

public class ServiceTypeAdapter extends RecyclerView.Adapter<ServiceTypeAdapter.DataObjectHolder> {

    /**
     * Public and also settable through setOnItemClickListener; while it is null, taps are ignored.
     */
    public OnItemClickListener mOnItemClickListener;

    /**
     * Held by reference; a null list makes getItemCount report zero rows.
     */
    private ArrayList<ServiceType> mDataList;

    public ServiceTypeAdapter(ArrayList<ServiceType> dataList) {
        mDataList = dataList;
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_expense_type, parent, false);
        return new DataObjectHolder(view);
    }

    /*
     * Replace the contents of a view
     * */
    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        ServiceType data = mDataList.get(position);

        // The suffix is a literal, not a string resource; for example, numberOfLog 3 shows 3
        // riwayat.
        String logType = String.valueOf(data.numberOfLog) + " riwayat";
        holder.nameTv.setText(data.name);
        holder.typeTv.setText(logType);
    }

    @Override
    public int getItemCount() {
        return this.mDataList != null ? this.mDataList.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they follow a row's place rather than the service type it shows.
        return position;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public interface OnItemClickListener {
        void onClick(int pos);
    }

    public void setOnItemClickListener(ServiceTypeAdapter.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView nameTv,
                typeTv;

        View container;

        public DataObjectHolder(final View itemView) {
            super(itemView);
            nameTv = (TextView) itemView.findViewById(R.id.tv_name);
            typeTv = (TextView) itemView.findViewById(R.id.tv_type);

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
