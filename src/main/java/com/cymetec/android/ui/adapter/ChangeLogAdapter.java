/*
 * Shows changelog entries in a RecyclerView by forwarding every adapter callback to a delegates
 * manager that holds three delegates, one each for header, content and license items. The adapter
 * shares one item list with the manager for both view type lookup and binding, and reports that
 * list's size as the item count.
 */
package com.cymetec.android.ui.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cymetec.android.model.DisplayableItem;
import com.cymetec.android.ui.widget.AdapterDelegatesManager;

import java.util.List;

public class ChangeLogAdapter extends RecyclerView.Adapter {

    private List<DisplayableItem> mItems;
    private AdapterDelegatesManager<List<DisplayableItem>> mDelegatesManager;

    public ChangeLogAdapter(FragmentActivity activity, List<DisplayableItem> items) {
        mItems = items;
        // Each delegate is built with its own view type id (0, 1 and 2), so the types they report
        // stay distinct from one another.
        mDelegatesManager = new AdapterDelegatesManager<List<DisplayableItem>>();

        mDelegatesManager.addDelegate(new ChangeLogHeaderAdapter(activity, 0));
        mDelegatesManager.addDelegate(new ChangeLogContentAdapter(activity, 1));
        mDelegatesManager.addDelegate(new ChangeLogLicenseAdapter(activity, 2));
    }

    @Override
    public int getItemViewType(int position) {
        return mDelegatesManager.getItemViewType(mItems, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return mDelegatesManager.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        mDelegatesManager.onBindViewHolder(mItems, position, holder);
    }

    @Override
    public int getItemCount() {
        // The count is read from the list directly, so the list given to the constructor must not
        // be null.
        return mItems.size();
    }

}
