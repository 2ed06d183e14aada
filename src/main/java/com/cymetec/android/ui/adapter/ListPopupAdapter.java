/*
 * Backs a popup list with a fixed array of icon-and-title entries. The constructor passes the
 * array to ArrayAdapter and also keeps its own reference, and getView reads each row's icon and
 * title from that reference by position.
 */
package com.cymetec.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymetec.android.R;

public class ListPopupAdapter extends ArrayAdapter<ListPopupAdapter.ListItem> {
    private int mLayoutResourceId;
    private Context mContext;
    private ListItem mItems[];

    public ListPopupAdapter(Context context, int list_item_popup, ListItem[] items) {
        super(context, list_item_popup, items);
        this.mLayoutResourceId = list_item_popup;
        this.mContext = context;
        this.mItems = items;
    }

    /**
     * Inflates a new row on every call rather than reusing convertView, then fills iv_icon and
     * tv_title from the entry at position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(mContext).inflate(mLayoutResourceId, parent, false);
        ImageView iconIv = view.findViewById(R.id.iv_icon);
        TextView titleTv = view.findViewById(R.id.tv_title);

        iconIv.setImageResource(mItems[position].icon);
        titleTv.setText(mItems[position].title);

        return view;
    }

    /**
     * One popup entry: icon is a drawable resource id given to setImageResource, and title is the
     * row text.
     */
    public static class ListItem {
        public int icon;
        public String title;

        public ListItem(int icon, String title) {
            this.icon = icon;
            this.title = title;
        }
    }
}
