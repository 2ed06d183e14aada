/*
 * Supplies rows for a popup list of plain strings, putting each string into the tv_title view of
 * the layout given at construction.
 */
package com.cymetec.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cymetec.android.R;

public class VehiclePopupAdapter extends ArrayAdapter<String> {
    private int mLayoutResourceId;
    private Context mContext;
    private String[] mItems;

    public VehiclePopupAdapter(Context context, int layoutResourceId, String[] items) {
        super(context, layoutResourceId, items);

        mLayoutResourceId = layoutResourceId;
        mContext = context;
        mItems = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call instead of reusing convertView; the layout must
        // contain tv_title.
        convertView = LayoutInflater.from(mContext).inflate(mLayoutResourceId, parent, false);

        TextView mTitleTv = (TextView) convertView.findViewById(R.id.tv_title);
        mTitleTv.setText(mItems[position]);

        return convertView;
    }
}
