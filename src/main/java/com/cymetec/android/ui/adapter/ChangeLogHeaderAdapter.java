/*
 * Handles changelog header items for ChangeLogAdapter. It accepts a position whose item is a
 * ChangeLogHeader, inflates the header row layout, and copies the header's text into the row's
 * TextView. Both the type check and the bind read the shared list at the same position, and the
 * bind depends on that check.
 */
package com.cymetec.android.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cymetec.android.R;
import com.cymetec.android.model.ChangeLogHeader;
import com.cymetec.android.model.DisplayableItem;
import com.cymetec.android.ui.widget.AbsAdapterDelegate;

import java.util.List;

public class ChangeLogHeaderAdapter extends AbsAdapterDelegate<List<DisplayableItem>> {

    /**
     * Obtained from the activity in the constructor, then reused to inflate each header row.
     */
    private LayoutInflater mInflater;

    public ChangeLogHeaderAdapter(FragmentActivity activity, int viewType) {
        super(viewType);
        mInflater = activity.getLayoutInflater();
    }

    @Override
    public boolean isForViewType(@NonNull List<DisplayableItem> items, int position) {
        return (items.get(position) instanceof ChangeLogHeader);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The row is inflated against the parent without attaching it, leaving attachment to the
        // RecyclerView.
        return new ChangeLogHeaderAdapter.ViewHolder(mInflater.inflate(R.layout.list_item_changelog_header, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull List<DisplayableItem> items, int i, @NonNull RecyclerView.ViewHolder viewHolder) {
        ChangeLogHeaderAdapter.ViewHolder vh = (ChangeLogHeaderAdapter.ViewHolder) viewHolder;
        // Safe only for positions where isForViewType returned true; a non-header item here throws
        // ClassCastException.
        ChangeLogHeader item = (ChangeLogHeader) items.get(i);

        vh.textView.setText(item.getText());
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Found once by R.id.text in the constructor, so each later bind only changes the text.
         */
        public TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);

            this.textView = (TextView) itemView.findViewById(R.id.text);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

        }
    }
}
