/*
 * Wraps a bottom sheet offering camera and gallery entries and forwards the tapped one to a
 * listener. It only reports the choice and opens neither source itself. The constructor builds the
 * sheet once, and show() displays it.
 */
package com.cymetec.android.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.cymetec.android.R;
import com.rey.material.app.BottomSheetDialog;

/*
 *  Bottom sheet for choosing a photo from camera or gallery
 */
public class PhotoPicker {
	
	public interface OnItemClickListener {
		public void onGalleryClick();
		public void onCameraClick();
	}
	
	BottomSheetDialog mDialog;
	
	public PhotoPicker(Context context, final OnItemClickListener listener) {
		View customView = LayoutInflater.from(context).inflate(R.layout.view_photo_picker, null);
		
		View btnCamera = customView.findViewById(R.id.btn_camera);
		View btnGallery = customView.findViewById(R.id.btn_gallery);
		
		// The handlers refer to mDialog before it is assigned below. This is fine because a tap
		// needs the sheet to be shown, which happens only after construction.
		btnCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				// Dismisses first, then calls back; with a null listener the tap only closes the
				// sheet.
				if (listener != null)
					listener.onCameraClick();
			}
		});
		
		btnGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				if (listener != null)
					listener.onGalleryClick();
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
