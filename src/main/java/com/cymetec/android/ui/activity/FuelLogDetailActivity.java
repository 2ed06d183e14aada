/*
 * Shows one fuel log, read from the local database by an id passed in the launching intent, and
 * lets its owner edit or delete it. onCreate reads the id and builds the database helper and
 * server connection, and onResume re-reads the record and fills the views. Deleting asks for
 * confirmation and then calls the server. On an OK response a background task stores the returned
 * sync data and removes the local row; on status 31 another task removes only the local row. Both
 * tasks close the progress dialog, show a message and leave the screen.
 */
package com.cymetec.android.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.cymetec.android.R;
import com.cymetec.android.database.FuelDb;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.http.impl.callback.SyncResponseHandler;
import com.cymetec.android.http.impl.client.FuelLogConnection;
import com.cymetec.android.model.Fuel;
import com.cymetec.android.model.FuelLog;
import com.cymetec.android.model.Location;
import com.cymetec.android.model.Sync;
import com.cymetec.android.ui.dialog.CustomAlert;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.StringUtil;
import com.cymetec.android.util.Util;

import java.net.URL;

public class FuelLogDetailActivity extends BaseActivity {

	private FuelLogConnection mFuelConnection;
	private FuelDb mFuelDb;
	private FuelLog mFuelLog;
	private String mLogId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		enableDatabase();
		setContentView(R.layout.activity_fuel_log_detail);
		setupSubActivity(getString(R.string.text_detail_fuel_log), R.color.colorRedDark);
		Bundle param = validateIntentExtra(savedInstanceState);
		// The same intent key is used by openEditActivity, so the edit screen receives this id.
		mLogId = param.getString(Util.getIntentName("log.id"));
		mFuelDb = new FuelDb(getDatabase());
		mFuelConnection = new FuelLogConnection(getClientToken(), getUserToken());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The record is re-read on every resume, so changes made elsewhere, such as on the edit
		// screen, appear when this screen returns to the front.
		mFuelDb.reload(getDatabase());
		mFuelLog = mFuelDb.getDetail(mLogId);
		updateView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == MainActivity.RC_EDIT_FUEL && resultCode == RESULT_OK) {
			// Only a successful edit reloads the database here. onResume, which runs after this
			// callback, re-reads the record itself.
			mFuelDb.reload(getDatabase());
			updateView();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The launch extras are copied into the saved state so the log id is present in the bundle
		// passed to validateIntentExtra when the activity is re-created.
		outState.putAll(getIntent().getExtras());
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Edit and delete appear only when the signed-in user's id equals the log's userId. For
		// anyone else the menu stays empty.
		if (getCurrentUser().id.equals(mFuelLog.userId)) {
			getMenuInflater().inflate(R.menu.menu_edit_delete, menu);
		}
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_edit:
			openEditActivity();
			break;
		case R.id.action_delete:
			confirmDelete();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void updateView() {
		TextView viewFuel = (TextView) findViewById(R.id.tv_fd_fuel);
		TextView viewPrice = (TextView) findViewById(R.id.tv_fd_price);
		TextView viewLitre = (TextView) findViewById(R.id.tv_fd_litre);
		TextView viewTotal = (TextView) findViewById(R.id.tv_fd_total);
		TextView viewOdometer = (TextView) findViewById(R.id.tv_fd_odometer);
		TextView viewTrip = (TextView) findViewById(R.id.tv_fd_trip);
		TextView viewFC = (TextView) findViewById(R.id.tv_fd_fc);
		TextView viewPricePerKm = (TextView) findViewById(R.id.tv_fd_pricekm);
		TextView viewKmPerDay = (TextView) findViewById(R.id.tv_fd_kmperday);
		TextView viewStation = (TextView) findViewById(R.id.tv_fd_spbu);
		TextView viewDate = (TextView) findViewById(R.id.tv_fd_date);
		TextView viewNotes = (TextView) findViewById(R.id.tv_fd_notes);
		
		String total = StringUtil.formatHarga(mFuelLog.total), odometer = mFuelLog.odometer+" km";
		viewFuel.setText(mFuelLog.fuel.name);
		viewTotal.setText(total);
		viewPrice.setText(StringUtil.formatHarga(mFuelLog.price));
		viewLitre.setText(StringUtil.formatLitre(mFuelLog.litre));
		viewStation.setText(mFuelLog.station.name);
		viewDate.setText(DateUtil.getIndDate(mFuelLog.date));
		viewOdometer.setText(odometer);
		viewNotes.setText(mFuelLog.notes);
		
		// Days covered are the daily cost divided by the cost per km, rounded up. For example,
		// 30000 / 700 = 42.86, which becomes 43 km. A zero cost per km gives 0 and avoids dividing
		// by zero.
		double kmPerDay = mFuelLog.pricePerKm==0 ? 0 : Math.ceil(mFuelLog.pricePerDay / mFuelLog.pricePerKm);
		String trip = mFuelLog.trip+" km";
		// Zero values for trip, cost per km, consumption and km per day are shown as "-" instead
		// of a number.
		viewTrip.setText(mFuelLog.trip==0 ? "-" : trip);
		viewPricePerKm.setText(mFuelLog.pricePerKm==0 ? "-" : StringUtil.formatHarga(mFuelLog.pricePerKm));
		viewFC.setText(mFuelLog.kmPerLitre==0 ? "-" : StringUtil.formatKpl(mFuelLog.kmPerLitre));
		viewKmPerDay.setText(kmPerDay==0 ? "-" : kmPerDay+" km");
		// The ad is initialized and requested again on every refresh of the view.
		setupAds();
	}
	
	private void setupAds() {
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});
		AdView adView = findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());
	}
	
	private void openEditActivity() {
		Intent intent = new Intent(getActivity(), FuelLogEditActivity.class);
		intent.putExtra(Util.getIntentName("log.id"), mLogId);
		startActivityForResult(intent, MainActivity.RC_EDIT_FUEL);
	}
	
	private void confirmDelete() {
		// Only the positive button starts the delete; cancelling does nothing.
		showAlert(1, getString(R.string.text_confirm_delete),
			R.string.text_cancel, R.string.text_yes, new CustomAlert.OnButtonClickListener() {
		
			@Override
			public void onPositiveClick(int clickResultId) {
				delete();
			}
			
			@Override
			public void onNegativeClick(int clickResultId) {
		
			}
		});
	}
	
	private void delete() {
		showProgressDialog(getString(R.string.text_deleting));
		// The server is asked first, and the local row is removed only after it answers.
		mFuelConnection.delete(mLogId, new SyncResponseHandler() {
			
			@Override
			public void onZeroResult(String errorMessage) {
				// A zero result only closes the dialog, so the log stays on screen and in the
				// database.
				dismissProgressDialog();
		
			}
			
			@Override
			public void onOkResult(Sync sync, String syncMessage) {
				// The sync write and the local delete run off the UI thread.
				new UpdateTask(sync, syncMessage).execute(new URL[]{});
			}
			
			@Override
			public void onError(int statusCode, String errorMessage) {
				dismissProgressDialog();
				// For status 31 only the local row is removed. The null message makes DeleteTask
				// show the default deleted text.
				if (statusCode == 31) {
					new DeleteTask(null).execute(new URL[]{});
				}
				else {
					showToast(errorMessage);
				}
			}
		});
	}
	
	private class DeleteTask extends AsyncTask<URL, Integer, Long> {
		String msg;
		FuelDb fuelDb;
		
		private DeleteTask(String message) {
			msg = message;
			// The task opens its own FuelDb on the current database instead of using the
			// activity's helper.
			fuelDb = new FuelDb(getDatabase());
		}

		@Override
		protected void onPreExecute() {}

		@Override
		protected Long doInBackground(URL... uri) {
			fuelDb.delete(mLogId);
			return 0l;
		}
		
		@Override
        protected void onProgressUpdate(Integer... progress) {}

        @Override
        protected void onPostExecute(Long result) {
        	dismissProgressDialog();
        	// The server's message is shown when given, otherwise the stock deleted text.
        	showToast(msg==null ? getString(R.string.text_service_deleted) : msg);
        	back();
		}

		@Override
		protected void onCancelled() {}
	}
	
	private class UpdateTask extends AsyncTask<URL, Integer, Long> {
		Sync sync;
		String msg;
		SyncDb syncDb;
		
		private UpdateTask(Sync syncModel, String syncMessage) {
			msg = syncMessage;
			sync = syncModel;
			syncDb = new SyncDb(getDatabase());
		}

		@Override
		protected void onPreExecute() {}

		@Override
		protected Long doInBackground(URL... uri) {
			// The sync record is updated before the local row is removed.
			syncDb.update(sync);
			mFuelDb.delete(mLogId);
			return 0l;
		}
		
		@Override
        protected void onProgressUpdate(Integer... progress) {}

        @Override
        protected void onPostExecute(Long result) {
        	dismissProgressDialog();
        	showToast(msg);
        	back();
		}

		@Override
		protected void onCancelled() {
			showProgressDialog();
		}
	}
}
