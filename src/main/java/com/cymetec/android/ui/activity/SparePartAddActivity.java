/*
 * Lets the user name a new spare part, sends it to the server, stores the returned sync data
 * locally, and hands the new part's id back to the caller. The done menu action runs submitData,
 * which checks the network and a non-empty name before calling add. The success callback passes
 * the Sync to UpdateTask, which writes it off the main thread and then finishes the activity with
 * the id. The progress dialog shown in add is dismissed on error or after the local write.
 */
package com.cymetec.android.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.cymetec.android.R;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.http.impl.callback.SparePartAddResponseHandler;
import com.cymetec.android.http.impl.client.SparePartConnection;
import com.cymetec.android.model.Sync;
import com.cymetec.android.util.Util;

import java.net.URL;

public class SparePartAddActivity extends BaseActivity {

	private EditText mNameEt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		enableDatabase();
		setContentView(R.layout.activity_add_expense_type);
		setupSubActivity(getString(R.string.text_input_spare_part));

		mNameEt = (EditText) findViewById(R.id.et_name);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only warns on resume, and submitData checks the network again before sending.
		if(!isNetworkOn(this))
			showSnackBar(mNameEt, getString(R.string.text_network_problem));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_done, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_done) {
			submitData();
		}

		// The done item is still passed to the superclass after submitting.
		return super.onOptionsItemSelected(item);
	}

	private void submitData() {
		String name = mNameEt.getText().toString();

		hideKeyboard(mNameEt);
		
		// The network is checked before the name, so an offline submit with an empty name shows
		// only the network warning.
		if (!isNetworkOn(getActivity())) {
			showSnackBar(mNameEt, getString(R.string.text_network_problem));
		} else if (name.equals("")) {
			TextInputLayout nameLayout = (TextInputLayout) findViewById(R.id.til_name);
			nameLayout.setError(getString(R.string.text_no_empty));
			showSnackBar(mNameEt, getString(R.string.text_incomplete_form));
		} else {
			add(name);
		}

	}

	private void add(String name) {
		showProgressDialog();
		// A new connection is built for each submission from the client and user tokens.
		SparePartConnection sparePartConnection = new SparePartConnection(getClientToken(), getUserToken());
		sparePartConnection.add(name, new SparePartAddResponseHandler() {
			
			@Override
			public void onSuccess(Sync sync, String msg) {
				// The progress dialog stays up until the local write finishes in UpdateTask.
				new UpdateTask(sync, msg).execute();
			}

			@Override
			public void onError(int errorCode, String msg) {
				dismissProgressDialog();
				showToast(msg);
			}
		});
	}
	
	/**
	 * Precondition: sync.spareParts must hold at least one entry, and the first entry's id is
	 * returned under the service.type.id key.
	 */
	private void finishActivity(Sync sync) {
		Intent data = new Intent();
		data.putExtra(Util.getIntentName("service.type.id"), sync.spareParts.get(0).id);
		setResult(RESULT_OK, data);
		finish();
	}

	private class UpdateTask extends AsyncTask<URL, Integer, Long> {

		Sync sync;
		String msg;
		SyncDb syncDb;

		private UpdateTask(Sync sync, String msg) {
			this.sync = sync;
			this.msg = msg;
			// The task is given the database for the background write.
			syncDb = new SyncDb(getDatabase());
		}

		@Override
		protected Long doInBackground(URL... params) {
			syncDb.update(sync);
			return 0l;
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Long result) {
			// Runs on the main thread after the write. It closes the dialog, shows the server
			// message and returns the id.
			dismissProgressDialog();
			showToast(msg);
			finishActivity(sync);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}
	}
}
