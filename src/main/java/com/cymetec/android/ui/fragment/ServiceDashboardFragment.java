/*
 * Shows service-expense statistics for one vehicle, reading them from ServiceDb on background
 * AsyncTasks and writing the results into views. Loading starts in onResume, or when an EventBus
 * Vehicle event arrives, through loadData. CheckTask asks whether the vehicle has any entries,
 * then either calls noData or chains to DataTask. DataTask's onPostExecute fills the summary views
 * and rebuilds the spinners, whose selection listeners start CategoryTask and TopTask. Each task
 * writes its results in doInBackground and reads them in onPostExecute; all but CategoryTask store
 * them in fragment fields. mServiceDb is created in onCreateView and must exist before onResume
 * reloads it.
 */
package com.cymetec.android.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.FragmentActivity;

import com.cymetec.android.R;
import com.cymetec.android.database.ServiceDb;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.model.ServiceLog;
import com.cymetec.android.model.ServiceType;
import com.cymetec.android.model.Stat;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.ui.adapter.CategoryArrayAdapter;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.StringUtil;
import com.cymetec.android.util.Util;

import de.greenrobot.event.EventBus;

import java.net.URL;
import java.util.ArrayList;

public class ServiceDashboardFragment extends BaseDashboardFragment {
	private LinearLayout mCategoryLayout;
	private LinearLayout mTop5CatLayout;
	private LinearLayout mTop5SpLayout;
	private AppCompatSpinner mCategorySp;
	private AppCompatSpinner mCatSp;
	private AppCompatSpinner mPartSp;
	private TextView mHighestCostNameTv;
	private TextView mHighestCostTv;
	private TextView mLatestCostNameTv;
	private TextView mLatestCostTv;
	private TextView mAvgCostPerMonthTv;
	private TextView mAvgCostPerYearTv;
	private TextView mCostThisMonthTv;
	private TextView mCostLastMonthTv;
	private TextView mCostThisYearTv;
	private TextView mCostLastYearTv;
	private TextView mTotalCostTv;
	
	/**
	 * First service entry of the vehicle, filled by DataTask; its date starts the span that
	 * updateContentView averages the total cost over.
	 */
	private ServiceLog mServiceLog;
	/**
	 * Highest and latest entries may be null; updateContentView then shows "-" instead of a title
	 * and amount.
	 */
	private ServiceLog mHighestCost;
	private ServiceLog mLatestCost;
	/**
	 * Period totals written by DataTask on the background thread and formatted on the main thread
	 * in updateContentView.
	 */
	private double mCostThisMonth;
	private double mCostLastMonth;
	private double mCostThisYear;
	private double mCostLastYear;
	private double mTotalCost;
	
	/**
	 * Service types used by the vehicle, in the same order as the mCategorySp items, so a spinner
	 * position indexes straight into this list to get the type id.
	 */
	private ArrayList<ServiceType> mServiceTypeList;
	/**
	 * Top-5 rows replaced by TopTask: category rows when its type is 0, spare-part rows otherwise.
	 */
	private ArrayList<Stat> mCategoryList;
	private ArrayList<Stat> mSparePartList;
	
	/**
	 * Vehicle every task queries by id; it comes from the arguments, an EventBus event, or the
	 * getSelectedVehicle fallback in loadData.
	 */
	private Vehicle mVehicle;
	private ServiceDb mServiceDb;
	/**
	 * Each running task is kept so a newer run can cancel the older one and onDestroy can cancel
	 * all four.
	 */
	private CheckTask mCheckTask;
	private DataTask mDataTask;
	private TopTask mTopTask;
	private CategoryTask mCategoryTask;

	public static ServiceDashboardFragment newInstance() {
		return new ServiceDashboardFragment();
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Resolves the vehicle from arguments or saved state before inflating, so loadData can use
		// it without the fallback.
		setupDefaultVehicle(savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_service_dashboard, container, false);
		
		initContentView(v);
		// Created here because onResume calls reload on it; onResume must never run before this
		// line.
		mServiceDb = new ServiceDb(getDatabase());
		setHasOptionsMenu(true);

		return v;
	}
    
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
    	// Clears every item already in the menu, so this dashboard contributes no options menu
    	// items.
    	menu.clear();
	}
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Copies the fragment arguments, including the vehicle id key, into the saved state so
		// setupDefaultVehicle finds them again when recreated.
		Bundle findArg = getArguments();
		if (findArg != null) {
			outState.putAll(findArg);
		}
	}    

    @Override
	public void onResume() {
    	super.onResume();
        // Registered only between onResume and onPause, so onEvent is delivered only while the
        // fragment is resumed; reload then loadData refresh the figures after returning.
        EventBus.getDefault().register(this);
    	mServiceDb.reload(getDatabase());
		loadData();
	}

    @Override
	public void onPause() {
        EventBus.getDefault().unregister(this);
        
		super.onPause();
	}

	/**
	 * Receives posted Vehicle objects, switches the dashboard to that vehicle and restarts the
	 * whole load chain.
	 */
	public void onEvent(Vehicle event) {
		debug("Vehicle selected " + event.name);
		
		mVehicle = event;

		loadData();
	}

	@Override
	public void onDestroy() {
		debug("Destroyed by parent fragment");
		// cancel(true) tries to interrupt the background work; a cancelled AsyncTask gets
		// onCancelled instead of onPostExecute, so no view is touched after destruction.
		if (mCheckTask != null) {
			mCheckTask.cancel(true);
		}
		if (mDataTask != null) {
			mDataTask.cancel(true);
		}
		if (mTopTask != null) {
			mTopTask.cancel(true);
		}
		if (mCategoryTask != null) {
			mCategoryTask.cancel(true);
		}
		super.onDestroy();
	}

	private void loadData() {
		// Keeps the current vehicle and only falls back to the selected one when none is set yet.
		mVehicle = mVehicle != null ? mVehicle : getSelectedVehicle();
		if (mVehicle == null) {
			noData();
			return;
		}
		// Cancels an unfinished check so only the newest chain goes on to DataTask.
		if (mCheckTask != null) mCheckTask.cancel(true);
		mCheckTask = new CheckTask();
		mCheckTask.execute();
	}

	private void setupDefaultVehicle(final Bundle savedInstanceState) {
		Bundle arg = validateArguments(savedInstanceState);
		if (arg != null) {
			// Whatever puts the vehicle id into the arguments must use this same key.
			String vehicleKey = Util.getIntentName("vehicle.idx");
			String vehicleId = arg.getString(vehicleKey);
			
			VehicleDb db = new VehicleDb(getDatabase());
			mVehicle = db.getDetail(vehicleId);
		}
	}
	
	private void initContentView(View v) {
		prepareView(v);
		mCategoryLayout = (LinearLayout) v.findViewById(R.id.layout_expense);
		mTop5CatLayout = (LinearLayout) v.findViewById(R.id.layout_top5_category);
		mTop5SpLayout = (LinearLayout) v.findViewById(R.id.layout_top5_sparepart);
		mCategorySp = (AppCompatSpinner) v.findViewById(R.id.sp_category);
		
		mHighestCostNameTv = (TextView) v.findViewById(R.id.tv_cost_name_highest);
		mHighestCostTv = (TextView) v.findViewById(R.id.tv_cost_highest);
		// Views whose ids are named "lowest" are bound to the latest-cost fields.
		mLatestCostNameTv = (TextView) v.findViewById(R.id.tv_cost_name_lowest);
		mLatestCostTv = (TextView) v.findViewById(R.id.tv_cost_lowest);
		mAvgCostPerMonthTv = (TextView) v.findViewById(R.id.tv_avg_cost_permonth);
		mAvgCostPerYearTv = (TextView) v.findViewById(R.id.tv_avg_cost_peryear);
		mCostThisMonthTv = (TextView) v.findViewById(R.id.tv_cost_this_month);
		mCostLastMonthTv = (TextView) v.findViewById(R.id.tv_cost_last_month);
		mCostThisYearTv = (TextView) v.findViewById(R.id.tv_cost_this_year);
		mCostLastYearTv= (TextView) v.findViewById(R.id.tv_cost_last_year);
		mTotalCostTv = (TextView) v.findViewById(R.id.tv_cost_total);
		
		mCatSp = (AppCompatSpinner) v.findViewById(R.id.sp_category_type);
		mPartSp = (AppCompatSpinner) v.findViewById(R.id.sp_part_type);

	}
	
	private void updateContentView() {
		// Averages spread the total from the first entry's date to today, rounded up, for example
		// 1000 over 3 months gives ceil(333.33) = 334.
		String sdate = DateUtil.timeMilisToString(System.currentTimeMillis());
		double monthFact = DateUtil.getNumberOfMonths(mServiceLog.date, sdate);
		double yearFact = DateUtil.getNumberOfYears(mServiceLog.date, sdate);
		// A zero total yields 0 directly, without dividing by the month or year span.
		double avgPerMonth = mTotalCost == 0 ? 0 : Math.ceil(mTotalCost / monthFact);
		double avgPerYear = mTotalCost == 0 ? 0 : Math.ceil(mTotalCost / yearFact);		
		
		mHighestCostNameTv.setText(mHighestCost != null ? mHighestCost.title : "-");
		mHighestCostTv.setText(mHighestCost != null ? StringUtil.formatHarga(mHighestCost.total) : "-");
		mLatestCostNameTv.setText(mLatestCost != null ? mLatestCost.title: "-");
		mLatestCostTv.setText(mLatestCost != null ? StringUtil.formatHarga(mLatestCost.total) : "-");
		mCostThisMonthTv.setText(StringUtil.formatHarga(mCostThisMonth));
		mCostLastMonthTv.setText(StringUtil.formatHarga(mCostLastMonth));
		mCostThisYearTv.setText(StringUtil.formatHarga(mCostThisYear));
		mCostLastYearTv.setText(StringUtil.formatHarga(mCostLastYear));
		mAvgCostPerMonthTv.setText(StringUtil.formatHarga(avgPerMonth));
		mAvgCostPerYearTv.setText(StringUtil.formatHarga(avgPerYear));
		mTotalCostTv.setText(StringUtil.formatHarga(mTotalCost));
		
		// Both spinners are rebuilt after every data load, and only their selection listeners
		// start CategoryTask and TopTask.
		updateServiceTypeSpinner();
		updateTopSpinner();
	}
	
	private void updateServiceTypeSpinner() {
		// Names are uppercased but kept in list order, so positions still match mServiceTypeList.
		int count = mServiceTypeList.size();
		ArrayList<String> namaList = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			namaList.add(mServiceTypeList.get(i).name.toUpperCase());
		}
		
		CategoryArrayAdapter adapter = new CategoryArrayAdapter(
				getLifecycleActivity(), 
				R.layout.simple_spinner_dropdown_item,
				namaList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCategorySp.setAdapter(adapter);
		mCategorySp.setSelection(0);
		mCategorySp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (mCategoryTask != null) mCategoryTask.cancel(true);
				// Position maps back to the service type whose id CategoryTask filters by.
				mCategoryTask = new CategoryTask(mServiceTypeList.get(position).id);
				mCategoryTask.execute();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void updateTopSpinner() {
		// Two measures: index 0 ranks by total cost and index 1 by number of services; the index
		// is passed on as TopTask's position.
		String[] units = new String[2];
		units[0] = getString(R.string.text_total_biaya);
		units[1] = getString(R.string.text_total_servis);
		FragmentActivity activity = getLifecycleActivity();
		Context context = activity;
		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, 
				R.layout.simple_spinner_dropdown_item, units);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCatSp.setAdapter(adapter);
		mCatSp.setSelection(0);
		mCatSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (mTopTask != null) mTopTask.cancel(true);
				// Type 0 targets the category panel; both spinners share mTopTask, so a new
				// selection on either cancels a pending run for the other panel.
				mTopTask = new TopTask(0, position);
				mTopTask.execute();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Same adapter as mCatSp, so both panels offer the same two measures.
		mPartSp.setAdapter(adapter);
		mPartSp.setSelection(0);
		mPartSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (mTopTask != null) mTopTask.cancel(true);
				mTopTask = new TopTask(1, position);
				mTopTask.execute();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}
	
	private void updateTop5Category(int position) {
		// Child 0 is the empty-state placeholder; the other rows are removed from the end
		// backwards so the remaining indices stay valid.
		int count = mTop5CatLayout.getChildCount();
		if (count > 1) {
			for (int i = count - 1; i >= 1; i--) {
				mTop5CatLayout.removeViewAt(i);
			}
		}
		
		count = mCategoryList.size();
		// With rows, the placeholder is hidden and each row is inserted after it at i + 1; with
		// none, the placeholder is shown.
		if (count > 0) {
			mTop5CatLayout.getChildAt(0).setVisibility(View.GONE);
			for (int i = 0; i < count; i++) {
				View v = View.inflate(getLifecycleActivity(), R.layout.list_item_top5, null);
				TextView nameTv = (TextView) v.findViewById(R.id.tv_name);
				TextView totalTv = (TextView) v.findViewById(R.id.tv_total);
				
				nameTv.setText(mCategoryList.get(i).name);
				if (position == 0) {
					totalTv.setText(StringUtil.formatHarga(mCategoryList.get(i).total));
				} else {
					// Any position other than 0 shows a count, truncated to int, for example 7.0
					// becomes "7".
					totalTv.setText(String.valueOf((int) mCategoryList.get(i).total));
				}
				mTop5CatLayout.addView(v, i + 1);
			}
		} else {
			mTop5CatLayout.getChildAt(0).setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * Same rebuild as updateTop5Category, applied to the spare-part panel and mSparePartList.
	 */
	private void updateTop5SparePart(int position) {
		int count = mTop5SpLayout.getChildCount();
		if (count > 1) {
			for (int i = count - 1; i >= 1; i--) {
				mTop5SpLayout.removeViewAt(i);
			}
		}
		
		count = mSparePartList.size();
		if (count > 0) {
			mTop5SpLayout.getChildAt(0).setVisibility(View.GONE);
			for (int i = 0; i < count; i++) {
				View v = View.inflate(getLifecycleActivity(), R.layout.list_item_top5, null);
				TextView nameTv = (TextView) v.findViewById(R.id.tv_name);
				TextView totalTv = (TextView) v.findViewById(R.id.tv_total);
				
				nameTv.setText(mSparePartList.get(i).name);
				if (position == 0) {
					totalTv.setText(StringUtil.formatHarga(mSparePartList.get(i).total));
				} else {
					totalTv.setText(String.valueOf((int) mSparePartList.get(i).total));
				}
				mTop5SpLayout.addView(v, i + 1);
			}
		} else {
			mTop5SpLayout.getChildAt(0).setVisibility(View.VISIBLE);
		}
	}

	private void updateViewPerCategory(ServiceLog firstLog, double totalCost, 
			double thisMonth, double lastMonth, double thisYear, double lastYear) {
		// The per-category panel is replaced on every call by one freshly inflated row.
		mCategoryLayout.removeAllViews();
		
		View layout = View.inflate(getLifecycleActivity(), R.layout.list_item_expense_dash, null);
		TextView avgCostPerMonthTv = (TextView) layout.findViewById(R.id.tv_avg_cost_permonth);
		TextView avgCostPerYearTv = (TextView) layout.findViewById(R.id.tv_avg_cost_peryear);
		TextView costThisMonthTv = (TextView) layout.findViewById(R.id.tv_cost_this_month);
		TextView costLastMonthTv = (TextView) layout.findViewById(R.id.tv_cost_last_month);
		TextView costThisYearTv = (TextView) layout.findViewById(R.id.tv_cost_this_year);
		TextView costLastYearTv = (TextView) layout.findViewById(R.id.tv_cost_last_year);
		TextView totalCostTv = (TextView) layout.findViewById(R.id.tv_cost_total);

		String sdate = DateUtil.timeMilisToString(System.currentTimeMillis());
		// Same averaging as updateContentView, but the span starts at the first entry of the
		// selected service type.
		double monthFact = DateUtil.getNumberOfMonths(firstLog.date, sdate);
		double yearFact = DateUtil.getNumberOfYears(firstLog.date, sdate);
		double avgPerMonth = totalCost == 0 ? 0 : Math.ceil(totalCost / monthFact);
		double avgPerYear = totalCost == 0 ? 0 : Math.ceil(totalCost / yearFact);
				
		costThisMonthTv.setText(StringUtil.formatHarga(thisMonth));
		costLastMonthTv.setText(StringUtil.formatHarga(lastMonth));
		costThisYearTv.setText(StringUtil.formatHarga(thisYear));
		costLastYearTv.setText(StringUtil.formatHarga(lastYear));
		
		avgCostPerMonthTv.setText(StringUtil.formatHarga(avgPerMonth));
		avgCostPerYearTv.setText(StringUtil.formatHarga(avgPerYear));
		totalCostTv.setText(StringUtil.formatHarga(totalCost));
		
		mCategoryLayout.addView(layout);
	}
	
	private class CheckTask extends AsyncTask <URL, Integer, Long> {
		/**
		 * Written in doInBackground and read in onPostExecute on the main thread.
		 */
		boolean isEmpty;
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Long doInBackground(URL... params) {
			// The URL parameters and the returned value are unused; the result travels through
			// isEmpty.
			isEmpty = mServiceDb.isEmpty(mVehicle.id);
			return (long) 0;
		}

		@Override
		protected void onPostExecute(Long result) {
			if (isEmpty) {
				noData();
			} else {
				// Only a vehicle with entries goes on to DataTask, and any earlier DataTask is
				// cancelled first.
				if (mDataTask != null) mDataTask.cancel(true);
				mDataTask = new DataTask();
				mDataTask.execute();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onCancelled() {
		}
	}	

	private class DataTask extends AsyncTask <URL, Integer, Long> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Long doInBackground(URL... params) {
			// All summary fields are assigned here; views read them only after onPostExecute runs.
			mServiceLog = mServiceDb.getFirstEntry(mVehicle.id);
			mHighestCost = mServiceDb.getHighestCost(mVehicle.id);
			mLatestCost = mServiceDb.getLatestCost(mVehicle.id);
			mCostThisMonth = mServiceDb.getCostThisMonth(mVehicle.id);
			mCostLastMonth = mServiceDb.getCostLastMonth(mVehicle.id);
			mCostThisYear = mServiceDb.getCostThisYear(mVehicle.id);
			mCostLastYear = mServiceDb.getCostLastYear(mVehicle.id);
			mTotalCost = mServiceDb.getTotalCost(mVehicle.id);
			mServiceTypeList = mServiceDb.getUsedServiceTypeList(mVehicle.id);
			return (long) 0;
		}

		@Override
		protected void onPostExecute(Long result) {
			// dataAvailable runs before updateContentView fills and rebuilds the views.
			dataAvailable();
			updateContentView();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onCancelled() {
		}
	}

	private class TopTask extends AsyncTask <URL, Integer, Long> {
		/**
		 * type picks the panel (0 category, otherwise spare part); position picks the measure
		 * passed to the query and to the row formatting.
		 */
		int type;
		int position;
		private TopTask(int type, int position) {
			this.type = type;
			this.position = position;
		}
		@Override
		protected Long doInBackground(URL... params) {
			if (type == 0) {
				mCategoryList = mServiceDb.getTop5Category(mVehicle.id, position);
			} else {
				mSparePartList = mServiceDb.getTop5Sparepart(mVehicle.id, position);
			}
			return (long) 0;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Long result) {
			if (type == 0) {
				updateTop5Category(position);
			} else {
				updateTop5SparePart(position);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onCancelled() {
		}
	}
	
	private class CategoryTask extends AsyncTask <URL, Integer, Long> {
		/**
		 * Results live on the task instance rather than the fragment, so each run hands its own
		 * values to updateViewPerCategory.
		 */
		String typeId;
		ServiceLog serviceLog;
		double totalCost;
		double costThisMonth;
		double costLastMonth;
		double costThisYear;
		double costLastYear;
		
		private CategoryTask(String typeId) {
			this.typeId = typeId;
		}
		
		@Override
		protected Long doInBackground(URL... params) {
			// Every query is filtered by both the vehicle id and the selected service type id.
			serviceLog = mServiceDb.getFirstEntry(mVehicle.id, typeId);
			totalCost = mServiceDb.getTotalCost(mVehicle.id, typeId);
			costThisMonth = mServiceDb.getCostThisMonth(mVehicle.id, typeId);
			costLastMonth = mServiceDb.getCostLastMonth(mVehicle.id, typeId);
			costThisYear = mServiceDb.getCostThisYear(mVehicle.id, typeId);
			costLastYear = mServiceDb.getCostLastYear(mVehicle.id, typeId);
			return (long) 0;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Long result) {
			updateViewPerCategory(serviceLog, totalCost, costThisMonth, costLastMonth, 
					costThisYear, costLastYear);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		
		@Override
		protected void onCancelled() {
		}
	}
}
