/*
 * Callback contract that hands a clicked row position to its receiver.
 */
package com.cymetec.android.ui.adapter;

public interface OnItemClickListener {
    void onItemClick(int position);
}
