/*
 * Shows Location records in a RecyclerView, one row per record with its name and its log count.
 * onCreateViewHolder inflates list_item_expense_type, each holder finds its views once, and
 * onBindViewHolder writes the data for the bound position. A tap on a row's container is forwarded
 * as the adapter position to the listener given to setOnItemClickListener; with no listener set,
 * taps do nothing.
 */
package com.cymetec.android.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymetec.android.R;
import com.cymetec.android.model.Location;

import java.util.ArrayList;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.DataObjectHolder> {
    public OnItemClickListener mOnItemClickListener;
    private ArrayList<Location> mDataList;

    public LocationAdapter(ArrayList<Location> dataList) {
        this.mDataList = dataList;
    }

    @Override
    public LocationAdapter.DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_expense_type, parent, false);
        return new DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(LocationAdapter.DataObjectHolder holder, int position) {
        Location location = mDataList.get(position);
        // The count is joined into a String, e.g. numberOfLog 3 gives "3 riwayat". Passing a bare
        // int to TextView.setText would make Android treat it as a string resource id.
        String logs = location.numberOfLog + " riwayat";

        holder.nameTv.setText(location.name);
        holder.typeTv.setText(logs);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter shows no rows instead of throwing.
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
        return position;
    }

    public interface OnItemClickListener {
        void onClick(int position);
    }

    public class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View container;
        TextView nameTv;
        TextView typeTv;

        public DataObjectHolder(View itemView) {
            super(itemView);

            nameTv = itemView.findViewById(R.id.tv_name);
            typeTv = itemView.findViewById(R.id.tv_type);

            container = itemView.findViewById(R.id.layout_container);
            // Only the layout_container view takes clicks, so the row must contain a view with
            // that id or this line throws.
            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener == null)
                return;

            // RecyclerView reports NO_POSITION (-1) here when the holder is not bound to a
            // position at that moment.
            mOnItemClickListener.onClick(getAdapterPosition());
        }
    }
}
