/*
 * Wraps a bottom sheet that shows a title with edit and delete entries and forwards the tapped
 * entry to a listener. The constructor builds the whole sheet up front, and show() only displays
 * it.
 */
package com.cymetec.android.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cymetec.android.R;
import com.rey.material.app.BottomSheetDialog;

/*
 *  Bottom sheet with edit and delete options
 */
public class EditDeleteBottomSheet {
	
	public interface OnItemClickListener {
		public void onEditClick();
		public void onDeleteClick();
	}
	
	BottomSheetDialog mDialog;
	
	public EditDeleteBottomSheet(Context context, final String title, final OnItemClickListener listener) {
		View customView = LayoutInflater.from(context).inflate(R.layout.view_bs_edit_delete, null);
		
		View btnEdit = customView.findViewById(R.id.btn_edit);
		View btnDelete = customView.findViewById(R.id.btn_delete);
		TextView tvTitle = (TextView) customView.findViewById(R.id.tv_title);
		
		tvTitle.setText(title);
		
		// The click handlers use mDialog, which is assigned further down. That works because a tap
		// can only happen after show(), by which time the constructor has finished.
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				// The sheet is dismissed before the callback, and with a null listener each entry
				// just closes the sheet.
				if (listener != null)
					listener.onEditClick();
			}
		});
		
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				if (listener != null)
					listener.onDeleteClick();
			}
		});
		
		mDialog = new BottomSheetDialog(context);
		mDialog.setContentView(customView);
		mDialog.cancelable(true);
	}
	
	public void show() {
		mDialog.show();
	}
}
