/*
 * Builds a dialog that collects a name and a type for a new service item and hands both to a
 * caller-supplied listener. The constructor inflates the layout, fills the type spinner from the
 * given array and builds the AlertDialog once, so show() can be called again on the same instance.
 * The button handlers are attached only when the dialog is shown. The Add handler reads the name
 * text and the spinner position at the moment of the press, then maps that position back through
 * mTypes.
 */
package com.cymetec.android.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import com.cymetec.android.R;
import com.cymetec.android.util.Util;

import fr.ganfra.materialspinner.MaterialSpinner;

/*
 *  Dialog for adding a service item
 */
public class AddServiceItemDialog {
	private Context mContext;
	/**
	 * Types offered by the spinner, kept so the Add handler can turn a spinner position back into
	 * the type string.
	 */
	private String[] mTypes;
	
	private EditText mNameEt;
	private MaterialSpinner mTypeSp;
	
	private AlertDialog mAlertDialog;
	
	/**
	 * Called with the typed name and the chosen type (empty when none is chosen) when the Add
	 * button is pressed; by then the dialog is already closed.
	 */
	public interface OnButtonClickListener {
		public void onPositiveClick(String name, String type);
	}
	
	/*
	 *  Constructor
	 */
	public AddServiceItemDialog(Context context, String[] types, final OnButtonClickListener listener) {
		mContext = context;
		mTypes = types;
		
		View customView = LayoutInflater.from(context).inflate(R.layout.dialog_add_service_item, null);
		
		mTypeSp = (MaterialSpinner) customView.findViewById(R.id.sp_type);
		mNameEt = (EditText) customView.findViewById(R.id.et_name);
		
		setupTypeSpinner();
		createDialog(context, customView, listener);
	}
	
	/*
	 *  Show the dialog on screen
	 */
	public void show() {
		// Skips show() while the dialog is already on screen, so repeated calls don't stack.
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
	    // The buttons get null listeners here and real ones in onShow, because getButton returns
	    // null until the dialog is shown. Attaching them there also replaces the builder's default
	    // dismiss-on-click with explicit cancel() calls.
	    builder.setPositiveButton(context.getString(R.string.text_add), null);
	    builder.setNegativeButton(context.getString(R.string.text_cancel), null);

	    // Create dialog
	    mAlertDialog = builder.create();
	    // Keeps the soft keyboard hidden when the dialog opens.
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
	    				// The dialog is closed before the listener runs, so the callback always
	    				// sees it already gone.
	    				mAlertDialog.cancel();
	    				if (listener != null) {
	    					Util.hideKeyboard(mNameEt);
	    					// Position 0 is the spinner's hint, so the types start at 1.
	    					int typePos = mTypeSp.getSelectedItemPosition();
	    					// Example: with mTypes {"A","B"} and the second type picked, typePos
	    					// is 2 and mTypes[1], "B", is passed. With the hint still selected,
	    					// typePos is 0 and an empty string is passed.
	    					listener.onPositiveClick(mNameEt.getText().toString(), typePos > 0 ? mTypes[typePos - 1] : "");
	    				} 
	    			}
	    		});
	    		
	    		negativeButton.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				mAlertDialog.cancel();
	    			}
	    		});	 
	        }
	    });	
	}
	
	/*
	 *  Set up the type spinner
	 */
	private void setupTypeSpinner() {
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				mContext, R.layout.simple_spinner_dropdown_item, mTypes);
		
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTypeSp.setAdapter(dataAdapter);
		// Starts on position 0, which the Add handler reports as an empty type until the user
		// picks one.
		mTypeSp.setSelection(0);
		mTypeSp.setPaddingSafe(0, 0, 0, 0);
	}
}
