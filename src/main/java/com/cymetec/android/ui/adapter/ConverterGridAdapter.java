/*
 * Fills a grid with converter cells, each showing a label and a value formatted to two decimals. A
 * checked cell gets its own background and white text styles. The host sets the cell width with
 * setLayoutParam and the list with setData, and getView then sizes every cell from that width.
 * ViewHolder keeps the two text views in the cell's tag, so recycled cells skip the lookups.
 */
package com.cymetec.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.AppCompatTextView;

import com.cymetec.android.R;
import com.cymetec.android.model.Converter;
import com.cymetec.android.util.StringUtil;

import java.util.ArrayList;

public class ConverterGridAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<Converter> mData;
    /**
     * Cell width in pixels from setLayoutParam; it stays 0 until set, which makes each cell 0 by
     * 0.
     */
    private int mWidth;

    static class ViewHolder {
        AppCompatTextView labelTv;
        AppCompatTextView valueTv;
    }

    public ConverterGridAdapter(Context context) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
    }

    public void setLayoutParam(int width) {
        this.mWidth = width;
    }

    public void setData(ArrayList<Converter> data) {
        // Stored by reference and nothing is notified here, so the caller must refresh the grid
        // after setting or changing the list.
        this.mData = data;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid draws nothing before setData is called.
        return (mData == null) ? 0 : mData.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        // A new cell is inflated without attaching it and gets its holder stored in the tag; a
        // recycled cell reads that holder back from its tag.
        if ( view == null ) {
            view = mInflater.inflate(R.layout.grid_item_converter, viewGroup, false);

            viewHolder = new ViewHolder();
            viewHolder.labelTv = (AppCompatTextView) view.findViewById(R.id.tv_label);
            viewHolder.valueTv = (AppCompatTextView) view.findViewById(R.id.tv_value);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        Converter mConverter = mData.get(i);

        viewHolder.labelTv.setText(mConverter.label);
        viewHolder.valueTv.setText(StringUtil.formatTwoDecimal(mConverter.value));

        // Both branches set the background and both text styles, so a recycled cell never keeps
        // the look of the item it showed before.
        if (mConverter.checked) {
            view.setBackgroundResource(R.drawable.grid_checked);
            viewHolder.valueTv.setTextAppearance(mContext, R.style.TextWhite_Headline);
            viewHolder.labelTv.setTextAppearance(mContext, R.style.TextWhite);
        } else {
            view.setBackgroundResource(R.drawable.grid_selector_orange);
            viewHolder.valueTv.setTextAppearance(mContext, R.style.TextDark_Headline);
            viewHolder.labelTv.setTextAppearance(mContext, R.style.TextDark_Secondary);
        }

        // getDimension returns pixels as a float; the cast drops the fraction, and the same
        // padding goes on all four sides.
        int padding = (int) mContext.getResources().getDimension(R.dimen.activity_vertical_margin_half);
        // Height is 55% of the width, truncated to int: a width of 300 gives 165, and 301 gives
        // 165.55, which becomes 165.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(mWidth, (int) (mWidth*0.55));
        view.setLayoutParams(params);
        view.setPadding(padding, padding, padding, padding);

        return view;
    }
}
