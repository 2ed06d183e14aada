/*
 * Shows a list of spare parts in a RecyclerView, one row per part with its name and a log count,
 * and reports taps on a row to a single listener by adapter position. The caller supplies the list
 * at construction and may set the listener at any time, because each tap reads the field afresh.
 */
package com.cymetec.android.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymetec.android.R;
import com.cymetec.android.model.SparePart;

import java.util.ArrayList;

public class SparePartAdapter extends RecyclerView.Adapter<SparePartAdapter.DataObjectHolder> {

    /**
     * Holds one row's views; the inflated layout must contain tv_name, tv_type and
     * layout_container, and only the container reacts to taps, not the whole item view.
     */
    public class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameTv, typeTv;
        View container;

        public DataObjectHolder(View itemView) {
            super(itemView);

            nameTv = (TextView) itemView.findViewById(R.id.tv_name);
            typeTv = (TextView) itemView.findViewById(R.id.tv_type);
            container = itemView.findViewById(R.id.layout_container);

            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps are dropped until a listener is set; the position passed on is the holder's
            // current adapter position, not the one it was bound with.
            if (mOnItemClickListener == null) return;
            mOnItemClickListener.onClick(getAdapterPosition());
        }
    }

    public interface OnItemClickListener {
        public void onClick(int position);
    }

    private ArrayList<SparePart> mDataList;
    public SparePartAdapter.OnItemClickListener mOnItemClickListener;

    public SparePartAdapter(ArrayList<SparePart> dataList) {
        mDataList = dataList;
    }

    @Override
    public SparePartAdapter.DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_expense_type, parent, false);
        return new SparePartAdapter.DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(SparePartAdapter.DataObjectHolder holder, final int position) {
        final SparePart data = mDataList.get(position);

        // The count is joined with a fixed word, so a part with numberOfLog 3 shows "3 riwayat".
        final String description = data.numberOfLog + " riwayat";

        holder.nameTv.setText(data.name);
        holder.typeTv.setText(description);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be created and attached before any data
        // exists.
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public void setOnItemClickListener(SparePartAdapter.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }
}
