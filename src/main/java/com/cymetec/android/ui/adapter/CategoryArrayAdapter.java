/*
 * Shows a list of strings in single-TextView rows, reusing a recycled row when one is passed in
 * and otherwise inflating the dropdown item layout.
 */
package com.cymetec.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cymetec.android.R;

import java.util.ArrayList;

public class CategoryArrayAdapter extends ArrayAdapter<String> {

    /**
     * Keeps the list passed to the constructor (the same one handed to the superclass), so getView
     * reads each row's text from it by position.
     */
    private ArrayList<String> mData;

    public CategoryArrayAdapter(Context context, int layout, ArrayList<String> objects) {
        super(context, layout, objects);

        mData = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is cast straight to TextView, so the inflated layout's root view must be
        // a TextView.
        TextView mTextView = (TextView) convertView;

        if ( mTextView == null ) {
            LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mTextView = (TextView) mInflater.inflate(R.layout.simple_spinner_dropdown_item, null);
        }

        mTextView.setText( mData.get(position) );
        return mTextView;
    }
}
