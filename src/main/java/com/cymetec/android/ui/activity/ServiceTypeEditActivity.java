/*
 * Edits or deletes an existing service type. The type id, the number of logs using it and its
 * current name come from the saved state or the launch extras, and the name pre-fills the field.
 * Saving sends the new name and writes the returned Sync payload locally, then finishes with
 * RESULT_OK and the first type's id. Deleting is offered only when the log count is zero. After
 * confirmation the server delete runs, and the row is then removed locally by id before the screen
 * closes.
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
import com.cymetec.android.database.ServiceTypeDb;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.http.impl.callback.OdometerLogDeleteResponseHandler;
import com.cymetec.android.http.impl.callback.ServiceTypeAddResponseHandler;
import com.cymetec.android.http.impl.client.ServiceTypeConnection;
import com.cymetec.android.model.Sync;
import com.cymetec.android.ui.dialog.CustomAlert;
import com.cymetec.android.util.Util;

import java.net.URL;

/**
 * This activity provides edit service type
 */
public class ServiceTypeEditActivity extends BaseActivity {

    /* Views */
    private EditText mNameEt;

    /**
     * Id sent to the server for edit and delete, and used for the local delete.
     */
    private String mTypeId;
    /**
     * Number of logs that use this type; any non-zero value blocks deletion. Bundle.getInt gives 0
     * when the key is absent, which allows deletion.
     */
    private int    mNumOfLog = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable database, so you can get data from database!
        enableDatabase();

        // Set screen layout
        setContentView(R.layout.activity_add_expense_type);

        // Initialize the UI
        setupSubActivity(getString(R.string.text_edit_service_type));

        // The saved state is passed in so recreation can recover the extras that
        // onSaveInstanceState copied into it.
        Bundle bundle = validateIntentExtra(savedInstanceState);

        mTypeId      = bundle.getString(Util.getIntentName("service.type.id"));
        mNumOfLog    = bundle.getInt(Util.getIntentName("service.type.num"));
        String name  = bundle.getString(Util.getIntentName("service.type.name"));

        // Show views
        mNameEt = findViewById(R.id.et_name);
        // Pre-fills the current name so an unchanged save resends the same text.
        mNameEt.setText(name);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show network sign if network
        // connection is not activated
        if (!isNetworkOn(this)) {
            showSnackBar(mNameEt, getString(R.string.text_network_problem));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Copies every launch extra, so onCreate finds the same keys after recreation.
        bundle.putAll(getIntent().getExtras());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done_delete, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle item selection
        if (menuItem.getItemId() == R.id.action_done) {
            submitData();
        }else if (menuItem.getItemId() == R.id.action_delete) {
            // Example: mNumOfLog 3 shows text_delete_service_warn and nothing is deleted; 0 opens
            // the confirmation dialog.
            if (mNumOfLog != 0) {
                showSnackBar(mNameEt, getString(R.string.text_delete_service_warn));
            }else{
                confirmDelete();
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }

    private void submitData() {
        // Get string from inputs
        String  name = mNameEt.getText().toString();

        // Hide the keyboard first
        hideKeyboard(mNameEt);

        // Same order as the add form: offline always shows the network message, even with an empty
        // name.
        if (!isNetworkOn(getActivity())) {
            showSnackBar(mNameEt, getString(R.string.text_network_problem));
        }else if (name.equals("")) {
            ((TextInputLayout)findViewById(R.id.til_name)).setError(getString(R.string.text_no_empty));
            showSnackBar(mNameEt, getString(R.string.text_incomplete_form));
        }else{
            // All inputs are completed, send the data to the server
            update(name);
        }
    }

    /**
     * Uses the same callback type as the add form; the dialog stays up until UpdateTask finishes
     * or an error closes it.
     */
    private void update(String name) {
        // Show progress dialog
        showProgressDialog(getString(R.string.text_sending_data));

        (new ServiceTypeConnection(getClientToken(), getUserToken())).edit(
            mTypeId,
            name,
            new ServiceTypeAddResponseHandler() {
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

    private void confirmDelete() {
        showAlert(1,
                  getString(R.string.text_confirm_delete),
                  R.string.text_cancel,
                  R.string.text_yes,
                  new CustomAlert.OnButtonClickListener() {
                      @Override
                      public void onPositiveClick(int requestId) {
                          delete();
                      }

                      @Override
                      public void onNegativeClick(int requestId) {
                          // INTENTIONALLY LEFT BLANK!
                      }
                  });
    }

    /**
     * Success passes the server message to DeleteTask. Error 31 passes null, which selects the
     * default text. Other errors only show the message and keep the screen open.
     */
    private void delete() {
        // Show progress dialog
        showProgressDialog(getString(R.string.text_deleting));

        (new ServiceTypeConnection(getClientToken(), getUserToken())).delete(
            mTypeId,
            new OdometerLogDeleteResponseHandler() {
                @Override
                public void onError(int errCode, String errMsg) {
                    // Closed before DeleteTask starts; DeleteTask's onPostExecute dismisses again.
                    dismissProgressDialog();

                    // Error code 31: the type no longer exists on the server, delete it locally
                    if(errCode == 31){
                        (new DeleteTask(null)).execute();
                    }else{
                        showToast(errMsg);
                    }
                }

                @Override
                public void onSuccess(String msg) {
                    (new DeleteTask(msg)).execute();
                }
            }
        );
    }

    /**
     * Returns the first type in the Sync under the "expense.type.idx" intent name, so serviceTypes
     * must be non-empty and the caller must read that key.
     */
    private void finishActivity(Sync data) {
        Intent i = new Intent();
        i.putExtra(Util.getIntentName("expense.type.idx"), data.serviceTypes.get(0).id);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    /**
     * Removes the type from the local table by mTypeId off the main thread, then shows a message
     * and leaves the screen; no Sync payload is written.
     */
    private class DeleteTask extends AsyncTask <URL, Integer, Long> {
        String          msg;

        ServiceTypeDb   serviceTypeDb;

        private DeleteTask(String msg) {
            this.msg = msg;

            serviceTypeDb = new ServiceTypeDb(getDatabase());
        }

        protected void onPreExecute() {
        }

        protected Long doInBackground(URL...urls) {
            // Reads the outer mTypeId when the task runs.
            serviceTypeDb.delete(mTypeId);

            return (long) 0;
        }

        protected void onProgressUpdate(Integer...progress) {
        }

        @Override
        protected void onCancelled() {
            // INTENTIONALLY LEFT BLANK!
        }

        protected void onPostExecute(Long result) {
            dismissProgressDialog();

            // A null msg (the error-31 path) shows text_servicetype_deleted; otherwise the
            // server's message is shown.
            showToast((msg == null) ? getString(R.string.text_servicetype_deleted) :
                      msg);

            back();
        }
    }

    /**
     * Writes the edited type's Sync payload locally off the main thread before the activity
     * returns its result.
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
         * The result is sent only after the local write, so a caller reloading from the database
         * sees the new name.
         */
        protected void onPostExecute(Long result) {
            dismissProgressDialog();
            showToast(msg);
            finishActivity(sync);
        }
    }
}
