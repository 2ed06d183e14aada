/*
 * Builds a search dialog that collects a keyword and an optional start and end date, and reports
 * all three to a listener. Taps on two date views open date pickers through the given
 * FragmentManager. Each picker writes a display form into its text field and a yyyy-mm-dd form
 * into mStartDate or mEndDate. The Search button sends the keyword and those stored strings, and
 * the second button resets the fields and both stored dates without closing the dialog. The
 * pickers and the alert are each built once in the constructor and reused on every show.
 */
package com.cymetec.android.ui.dialog;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.cymetec.android.R;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.StringUtil;
import com.cymetec.android.util.Util;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

public class SearchLogDialog implements View.OnClickListener {
	private EditText mKeywordEt;
	private EditText mStartDateEt;
	private EditText mEndDateEt;
	
	private DatePickerDialog mStartDatePickerDialog;
	private DatePickerDialog mEndDatePickerDialog;
	
	private FragmentManager mFragmentManager;
	
	private AlertDialog mAlertDialog;
	
	/**
	 * Stays empty until a start date is picked, and again after clearFields, so the listener gets
	 * "" for an unset date.
	 */
	private String mStartDate = "";
	private String mEndDate = "";
	
	/**
	 * Called after the dialog closes, with the keyword and the two dates as yyyy-mm-dd strings,
	 * each empty when not set.
	 */
	public interface OnButtonClickListener {
		public void onPositiveClick(String keyword, String startDate, String endDate);
	}
	
	/*
	 *  Constructor
	 */
	public SearchLogDialog(Context context, FragmentManager fm, final OnButtonClickListener listener) {
		mFragmentManager = fm;
		View customView = LayoutInflater.from(context).inflate(R.layout.dialog_search_log, null);
				
		mKeywordEt = (EditText) customView.findViewById(R.id.et_keyword);
		mStartDateEt = (EditText) customView.findViewById(R.id.et_sdate);
		mEndDateEt = (EditText) customView.findViewById(R.id.et_edate);
		View viewSDate = customView.findViewById(R.id.view_sdate);
		View viewEDate = customView.findViewById(R.id.view_edate);
		
		// TYPE_NULL keeps the keyboard from opening on the date fields. Dates are entered only
		// through the pickers, which open on taps on view_sdate and view_edate.
		mStartDateEt.setInputType(InputType.TYPE_NULL);
		mEndDateEt.setInputType(InputType.TYPE_NULL);
		viewSDate.setOnClickListener(this);
		viewEDate.setOnClickListener(this);
		
		createStartDatePickerDialog();
		createEndDatePickerDialog();
		createDialog(context, customView, listener);
	}

	/*
	 * On click of date pickers
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.view_sdate) {
			// The tag names the picker fragment within mFragmentManager.
			mStartDatePickerDialog.show(mFragmentManager, "sdate");
		} else if (v.getId() == R.id.view_edate) {
			mEndDatePickerDialog.show(mFragmentManager, "edate");
		}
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
	    				mAlertDialog.cancel();
	    				if (listener != null) {
	    					Util.hideKeyboard(mKeywordEt);
	    					listener.onPositiveClick(mKeywordEt.getText().toString(), 
	    											mStartDate, mEndDate);
	    				} 
	    			}
	    		});
	    		
	    		negativeButton.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				// Resets the form in place instead of closing the dialog, so the user can
	    				// start a new search.
	    				clearFields();
	    			}
	    		});	 
	        }
	    });	
	}
	
	/* 
	 * Create the start date picker dialog
	 */
	private void createStartDatePickerDialog() {
		// The picker's initial date is the day this dialog object was built, not the day it is
		// shown.
		Calendar calendar = Calendar.getInstance();

		// Each picked date is kept in two forms. The text field gets day, month name and year for
		// display, and mStartDate gets the yyyy-mm-dd string that is passed to the listener.
		mStartDatePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
				// The picker reports months counting from 0, so one is added. For example, picker
				// month 0 and day 9 become monthOfYear 1, and mStartDate is the year, "-", pad(1),
				// "-", pad(9).
				monthOfYear = monthOfYear + 1;
				
				// Get the month name
				String month = DateUtil.getMonth(monthOfYear);
				
				// Get zero-padded day
				String day = StringUtil.pad(dayOfMonth);

				// Format date as dd MMM yyyy
				String formattedFullDate = day + " " + month + " " + year;
				
				// Format as yyyy-mm-dd
				mStartDate = year + "-" + StringUtil.pad(monthOfYear) + "-" + StringUtil.pad(dayOfMonth);
				
				// Set date in UI
				mStartDateEt.setText(formattedFullDate);
			
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 
			calendar.get(Calendar.DAY_OF_MONTH));
	}
	
	/* 
	 * Create the end date picker dialog
	 */
	private void createEndDatePickerDialog() {
		Calendar calendar = Calendar.getInstance();

		// Same steps as the start picker, but writing mEndDate and mEndDateEt; the two pickers
		// work independently of each other.
		mEndDatePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
				// Same zero-based month shift as the start picker, so a picker month of 11 is
				// stored as month 12.
				monthOfYear = monthOfYear + 1;
				
				// Get the month name
				String month = DateUtil.getMonth(monthOfYear);
				
				// Get zero-padded day
				String day = StringUtil.pad(dayOfMonth);
				
				// Format date as dd MMM yyyy
				String formattedFullDate = day + " " + month + " " + year;
				
				// Format as yyyy-mm-dd
				mEndDate = year + "-" + StringUtil.pad(monthOfYear) + "-" + StringUtil.pad(dayOfMonth);
				
				// Set date in UI
				mEndDateEt.setText(formattedFullDate);
			
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 
			calendar.get(Calendar.DAY_OF_MONTH));
	}
	
	/*
	 *  Clear fields
	 */
	private void clearFields() {
		// Clearing the stored strings as well as the visible text matters, because Search sends
		// mStartDate and mEndDate rather than reading the date fields.
		mStartDate = "";
		mEndDate = "";
		
		mKeywordEt.setText("");
		mStartDateEt.setText("");
		mEndDateEt.setText("");
	}
}
