package com.cymetec.android.ui.widget;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Hands each row of an adapter to the first registered delegate that claims its item.
 *
 * @param <T> the type of the adapter's data set
 */
public class AdapterDelegatesManager<T> {

    private SparseArray<AbsAdapterDelegate<T>> mDelegates = new SparseArray<>();

    public void addDelegate(AbsAdapterDelegate<T> delegate) {
        mDelegates.put(delegate.getItemViewType(), delegate);
    }

    public int getItemViewType(T items, int position) {
        for (int i = 0; i < mDelegates.size(); i++) {
            AbsAdapterDelegate<T> delegate = mDelegates.valueAt(i);
            if (delegate.isForViewType(items, position)) {
                return delegate.getItemViewType();
            }
        }

        throw new IllegalArgumentException("No delegate for the item at position " + position);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return mDelegates.get(viewType).onCreateViewHolder(parent);
    }

    public void onBindViewHolder(T items, int position, RecyclerView.ViewHolder holder) {
        mDelegates.get(holder.getItemViewType()).onBindViewHolder(items, position, holder);
    }
}
