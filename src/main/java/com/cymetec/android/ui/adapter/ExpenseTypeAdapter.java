/*
 * Lists expense types in a RecyclerView, showing each type's name and its log count followed by
 * the literal " riwayat". The non-static holder makes the row container clickable and passes the
 * adapter position to this adapter's listener. That listener is optional and is set through
 * setOnItemClickListener.
 */
package com.cymetec.android.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymetec.android.R;
import com.cymetec.android.model.ExpenseType;

import java.util.ArrayList;

public class ExpenseTypeAdapter extends RecyclerView.Adapter<ExpenseTypeAdapter.DataObjectHolder> {

    /**
     * Held by reference from the constructor; null is treated as an empty list.
     */
    private ArrayList<ExpenseType> mDataList;
    /**
     * Read by every holder at click time, so a listener set after the rows are built still takes
     * effect.
     */
    public OnItemClickListener mOnItemClickListener;

    public class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameTv;
        TextView typeTv;

        View container;

        public DataObjectHolder(final View itemView) {
            super(itemView);

            this.nameTv = (TextView) itemView.findViewById(R.id.tv_name);
            this.typeTv = (TextView) itemView.findViewById(R.id.tv_type);

            this.container = itemView.findViewById(R.id.layout_container);
            // The container view, not the whole row, is the click target.
            this.container.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if ( null == mOnItemClickListener ) {
                return;
            }

            // During pending updates the position can be NO_POSITION (-1), and it is forwarded as
            // is.
            mOnItemClickListener.onClick( getAdapterPosition() );

        }
    }

    public ExpenseTypeAdapter(ArrayList<ExpenseType> myDataset) {
        this.mDataList = myDataset;
    }

    @Override
    public ExpenseTypeAdapter.DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_expense_type, parent, false);

        return new ExpenseTypeAdapter.DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(ExpenseTypeAdapter.DataObjectHolder holder, int position) {
        ExpenseType type = mDataList.get(position);

        // numberOfLog is concatenated with the suffix, so a count of 3 gives "3 riwayat".
        String history = type.numberOfLog+" riwayat";

        holder.nameTv.setText(type.name);
        holder.typeTv.setText(history);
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
        // Position doubles as the id, so ids are not tied to particular expense types.
        return position;
    }

    public interface OnItemClickListener {
        void onClick(int position);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }
}
