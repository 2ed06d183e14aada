package com.cymetec.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One text row per entry of the array given to setData, in the same order.
 */
public class CalculatorListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private String[] mData;

    public CalculatorListAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the array by reference; call notifyDataSetChanged after changing it.
     */
    public void setData(String[] data) {
        this.mData = data;
    }

    @Override
    public int getCount() {
        // An array that has not been set yet counts as empty.
        return (mData == null) ? 0 : mData.length;
    }

    @Override
    public Object getItem(int i) {
        return mData[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = mInflater.inflate(android.R.layout.simple_list_item_1, viewGroup, false);
        }

        ((TextView) view.findViewById(android.R.id.text1)).setText(mData[i]);

        return view;
    }
}
