/*
 * Shows one-off alert dialogs with an optional title and up to two buttons, and tells a listener
 * which button was pressed along with a caller-chosen action code. Every shorter show overload
 * fills in empty title or button labels and delegates to the full version, where an empty string
 * means that part is left out. The action value is passed back untouched, so one listener can
 * serve several alerts and tell them apart.
 */
package com.cymetec.android.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class CustomAlert {
	
	public interface OnButtonClickListener {
		public void onPositiveClick(int action);
		public void onNegativeClick(int action);
	}
	
	/*
	 * Shows dialog alert with custom message and button labels
	 */
	public static void show(Context context, final int action, 
							String title, String txtAlert, 
							String btnLabelLeft, String btnLabelRight, 
							final OnButtonClickListener listener) {
		
		// Set button action
		DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismisses first, so the listener runs with the alert already closed. Closing the
				// alert without a button never reaches this handler, so the listener is not called
				// in that case.
				dialog.dismiss();
				switch (which) {
				
				// Positive button click
				case DialogInterface.BUTTON_POSITIVE:
					if (listener !=null)
						listener.onPositiveClick(action);
					break;

				// Negative button click
				case DialogInterface.BUTTON_NEGATIVE:
					if (listener !=null)
						listener.onNegativeClick(action);
					break;
				} 
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		// title and both labels must be non-null, since equals is called on them. An empty label
		// means that button is not added, so passing "" for both leaves an alert with no buttons.
		if (!title.equals("")) builder.setTitle(title);
		// The left label maps to the negative button and the right one to the positive button,
		// which decides which listener method is called.
		if (!btnLabelLeft.equals("")) builder.setNegativeButton(btnLabelLeft, buttonClickListener);
		if (!btnLabelRight.equals("")) builder.setPositiveButton(btnLabelRight, buttonClickListener);
		
		builder.setMessage(txtAlert);
		builder.create().show();
	}
	
	public static void show(Context context, final int action, 
							String txtAlert, 
							String btnLabelLeft, String btnLabelRight, 
							final OnButtonClickListener listener) {
		
		CustomAlert.show(context, action, "", txtAlert, btnLabelLeft, btnLabelRight, listener);
	}
	
	/*
	 * Shows dialog alert with only right button (positive)
	 */
	public static void show(Context context, final int action, 
							String txtAlert, String btnLabel, 
							final OnButtonClickListener listener) {
		
		CustomAlert.show(context, action, "", txtAlert, "", btnLabel, listener);
	}
	
	/*
	 * Shows dialog alert with only right button (positive) and no listener
	 */
	public static void show(Context context, final int action, 
							String txtAlert, String btnLabel) {
			
		CustomAlert.show(context, action, "", txtAlert, "", btnLabel, null);
	}
	
	/*
	 * Shows simple dialog alert with only "OK" button
	 */
	public static void show(Context context, final int action, String txtAlert) {

		// The "OK" label is fixed text here, not taken from string resources.
		CustomAlert.show(context, action, "", txtAlert, "", "OK", null);
	}
}
