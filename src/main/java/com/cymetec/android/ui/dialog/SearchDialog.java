/*
 * Builds a dialog with a single keyword field. Its Search button closes the dialog and passes the
 * text to a listener, while the second button clears the field and leaves the dialog open. The
 * dialog is created once in the constructor, and button handlers are attached in onShow because
 * the buttons exist only once the dialog is shown. Nothing clears the keyword on close, so calling
 * show() again brings back the previous text.
 */
package com.cymetec.android.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.cymetec.android.R;
import com.cymetec.android.util.Util;

public class SearchDialog {
	private EditText mKeywordEt;
	
	private AlertDialog mAlertDialog;
	
	public interface OnButtonClickListener {
		public void onPositiveClick(String keyword);
	}
	
	/*
	 *  Constructor
	 */
	public SearchDialog(Context context, final OnButtonClickListener listener) {
		View customView = View.inflate(context, R.layout.dialog_search, null);
				
		mKeywordEt = (EditText) customView.findViewById(R.id.et_keyword);

		createDialog(context, customView, listener);
	}
	
	/*
	 *  Show the dialog on screen
	 */
	public void show() {
		if(!mAlertDialog.isShowing()) mAlertDialog.show();
	}
	
	/*
	 *  Create the dialog
	 */
	private void createDialog(
				Context context, View customView, 
				final OnButtonClickListener listener) {
		        
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	     
	    builder.setView(customView);
	    builder.setPositiveButton(context.getString(R.string.text_search), null);
	    // This button's handler is replaced in onShow with one that only clears the text, so
	    // pressing it does not dismiss the dialog as a plain AlertDialog button would.
	    builder.setNegativeButton(context.getString(R.string.text_empty), null);

	    // Create dialog
	    mAlertDialog = builder.create();
	    mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
	    // Buttons
	    mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialog) {
	            Button positiveButton = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
	            Button negativeButton = mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
	            
	            positiveButton.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				// Closes before reporting; the keyword may be empty, since no check is
	    				// made.
	    				mAlertDialog.cancel();
	    				if (listener != null) {
	    					Util.hideKeyboard(mKeywordEt);
	    					listener.onPositiveClick(mKeywordEt.getText().toString());
	    				} 
	    			}
	    		});
	    		
	    		negativeButton.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				// Only the text is cleared; the dialog stays open so a new keyword can be
	    				// typed.
	    				mKeywordEt.setText("");
	    			}
	    		});	 
	        }
	    });	
	}
}
