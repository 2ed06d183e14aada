/*
 * A form with one name field that creates a service type on the server. Pressing Done checks
 * network access and a non-empty name, then sends the name. On success, the returned Sync payload
 * is written to the local database on a background task. The activity then finishes with RESULT_OK
 * and the new type's id. It reuses the expense-type input layout.
 */
package com.cymetec.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.cymetec.android.R;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.http.impl.callback.ServiceTypeAddResponseHandler;
import com.cymetec.android.http.impl.client.ServiceTypeConnection;
import com.cymetec.android.model.Sync;
import com.cymetec.android.util.Util;

import java.net.URL;

/**
 * This activity provides add service type
 */
public class ServiceTypeAddActivity extends BaseActivity {

    /* Views */
    private EditText mNameEt; 

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable database, so you can get data from database!
        enableDatabase();

        // Set screen layout
        setContentView(R.layout.activity_add_expense_type);

        // Initialize the UI
        setupSubActivity(getString(R.string.text_input_service_type));

        // Show views
        mNameEt = findViewById(R.id.et_name);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show network sign if network
        // connection is not activated
        if (!isNetworkOn(this)) {
            // Only a warning at resume; submitData checks the network again when Done is pressed.
            showSnackBar(mNameEt, getString(R.string.text_network_problem));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle item selection
        if (menuItem.getItemId() == R.id.action_done) {
            submitData();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    private void submitData() {
        // Get string from inputs
        String  name = mNameEt.getText().toString();

        // Hide the keyboard first
        hideKeyboard(mNameEt);

        // The network check comes first, so an empty name entered offline shows only the network
        // message.
        if (!isNetworkOn(getActivity())) {
            showSnackBar(mNameEt, getString(R.string.text_network_problem));
        }else if (name.equals("")) {
            ((TextInputLayout)findViewById(R.id.til_name)).setError(getString(R.string.text_no_empty));
            // Only an exactly empty string is rejected; text of spaces alone is sent as typed.
            showSnackBar(mNameEt, getString(R.string.text_incomplete_form));
        }else{
            // All inputs are completed, send the data to the server
            add(name);
        }
    }

    /**
     * The dialog stays up until UpdateTask finishes or the error callback closes it.
     */
    private void add(String name) {
        // Show progress dialog
        showProgressDialog();

        (new ServiceTypeConnection(getClientToken(), getUserToken())).add(
            name,
            new ServiceTypeAddResponseHandler() {
                // On error the form stays open with the typed name, so the user can retry.
                @Override
                public void onError(int errCode, String errMsg) {
                    dismissProgressDialog();
                    showToast(errMsg);
                }

                @Override
                public void onSuccess(Sync data, String successMsg) {
                    (new UpdateTask(data, successMsg)).execute();
                }
            }
        );
    }

    /**
     * Takes the first service type in the returned Sync, so serviceTypes must hold at least one
     * entry; the caller reads the id under the "service.type.id" intent name.
     */
    private void finishActivity(Sync data) {
        Intent i = new Intent();
        i.putExtra(Util.getIntentName("service.type.id"), data.serviceTypes.get(0).id);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    /**
     * Stores the server's Sync payload locally off the main thread before finishing, so a caller
     * that reads the database sees the new type.
     */
    private class UpdateTask extends AsyncTask <URL, Integer, Long> {
        Sync    sync;
        String  msg;

        SyncDb syncDb;

        private UpdateTask(Sync sync, String msg) {
            this.sync = sync;
            this.msg  = msg;

            syncDb = new SyncDb(getDatabase());
        }

        protected void onPreExecute() {
        }

        protected Long doInBackground(URL...urls) {
            // Runs on the background thread; the returned 0 is unused.
            syncDb.update(sync);

            return (long) 0;
        }

        protected void onProgressUpdate(Integer...progress) {
        }

        @Override
        protected void onCancelled() {
            // INTENTIONALLY LEFT BLANK!
        }

        /**
         * Finishing only after the write completes keeps the local tables and the returned id
         * consistent.
         */
        protected void onPostExecute(Long result) {
            dismissProgressDialog();
            showToast(msg);
            finishActivity(sync);
        }
    }
}
