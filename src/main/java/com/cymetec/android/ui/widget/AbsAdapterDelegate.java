package com.cymetec.android.ui.widget;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * One kind of row of a RecyclerView whose items are of several kinds. The view type given here
 * must be unique among the delegates of one AdapterDelegatesManager.
 *
 * @param <T> the type of the adapter's data set
 */
public abstract class AbsAdapterDelegate<T> {

    private int mViewType;

    public AbsAdapterDelegate(int viewType) {
        mViewType = viewType;
    }

    public int getItemViewType() {
        return mViewType;
    }

    /**
     * @return true when this delegate shows the item at position.
     */
    public abstract boolean isForViewType(@NonNull T items, int position);

    public abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(@NonNull T items, int position, @NonNull RecyclerView.ViewHolder holder);
}
