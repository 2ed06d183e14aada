/*
 * Lets the user rename or delete one spare part type whose id, name and log count arrive as
 * extras. Both actions call the server through SparePartConnection first. Only after the server
 * answers do they change the local database, in an AsyncTask whose onPostExecute closes the
 * screen. mTypeId is shared by the edit request, the delete request and the local delete, and the
 * log count decides whether deleting is allowed.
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
import com.cymetec.android.database.SparePartDb;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.http.impl.callback.OdometerLogDeleteResponseHandler;
import com.cymetec.android.http.impl.callback.SparePartAddResponseHandler;
import com.cymetec.android.http.impl.client.SparePartConnection;
import com.cymetec.android.model.Sync;
import com.cymetec.android.ui.dialog.CustomAlert;
import com.cymetec.android.util.Util;

import java.net.URL;

public class SparePartEditActivity extends BaseActivity {

    private EditText mNameEt;
    private String mTypeId;
    /**
     * Number of logs using this type. Any nonzero value blocks deletion, and it stays 0 when the
     * extra is absent because Bundle.getInt returns 0 then.
     */
    private int mNumOfLog = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        enableDatabase();

        setContentView(R.layout.activity_add_expense_type);

        setupSubActivity(getString(R.string.text_edit_spare_part));

        Bundle bundle = validateIntentExtra(savedInstanceState);

        mTypeId = bundle.getString(Util.getIntentName("sparepart.type.id"));
        mNumOfLog = bundle.getInt(Util.getIntentName("sparepart.type.num"));
        String name = bundle.getString(Util.getIntentName("sparepart.type.name"));

        mNameEt = findViewById(R.id.et_name);
        mNameEt.setText(name);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!isNetworkOn(this)) {
            showSnackBar(mNameEt, getString(R.string.text_network_problem));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the launch extras into the saved state under the same keys that onCreate reads,
        // so the id, count and name are in the bundle passed back to it.
        outState.putAll(getIntent().getExtras());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done_delete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_done) {
            submitData();
        } else if (item.getItemId() == R.id.action_delete) {
            // A type still used by logs is not deleted; the user gets a warning instead of the
            // confirmation dialog.
            if(mNumOfLog != 0) {
                showSnackBar(mNameEt, getString(R.string.text_delete_service_warn));
            } else {
               confirmDelete();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void submitData() {
        String name = mNameEt.getText().toString();

        hideKeyboard(mNameEt);

        // The network check comes before validation, so when offline an empty name shows only the
        // network message.
        if (!isNetworkOn(getActivity())) {
            showSnackBar(mNameEt, getString(R.string.text_network_problem));
            return;
        }

        // Only the exact empty string is rejected; a name made of spaces passes and is sent as is.
        if (name.equals("")) {
            TextInputLayout nameLayout = findViewById(R.id.til_name);
            nameLayout.setError(getString(R.string.text_no_empty));
            showSnackBar(mNameEt, getString(R.string.text_incomplete_form));
            return;
        }

        update(name);
    }

    private void update(String name) {
        showProgressDialog(getString(R.string.text_sending_data));
        SparePartConnection conn = new SparePartConnection(getClientToken(), getUserToken());
        // On success the returned Sync is written locally before the screen closes. On error the
        // progress dialog is dismissed and the server message shown, and the screen stays open for
        // another try.
        conn.edit(mTypeId, name, new SparePartAddResponseHandler() {
            @Override
            public void onError(int code, String msg) {
                dismissProgressDialog();
                showToast(msg);
            }

            @Override
            public void onSuccess(Sync sync, String message) {
                new UpdateTask(sync, message).execute();
            }
        });
    }

    private void confirmDelete() {
        showAlert(1, getString(R.string.text_confirm_delete), R.string.text_cancel, R.string.text_yes, new CustomAlert.OnButtonClickListener() {
            @Override
            public void onPositiveClick(int value) {
                delete();
            }

            @Override
            public void onNegativeClick(int value) {
            }
        });
    }

    private void delete() {
        showProgressDialog(getString(R.string.text_deleting));
        SparePartConnection conn = new SparePartConnection(getClientToken(), getUserToken());
        conn.delete(mTypeId, new OdometerLogDeleteResponseHandler() {
            @Override
            public void onError(int code, String msg) {
                dismissProgressDialog();

                // Error code 31 is handled like success: the local row is still deleted, with a
                // null message so DeleteTask shows the default text. Other codes leave local data
                // untouched.
                if (code == 31) {
                    new DeleteTask(null).execute();
                } else {
                    showToast(msg);
                }
            }

            @Override
            public void onSuccess(String msg) {
                new DeleteTask(msg).execute();
            }
        });
    }

    /**
     * Returns the id of the first spare part in the server's Sync to the caller with RESULT_OK, so
     * the list must hold at least one entry.
     */
    private void finishActivity(Sync sync) {
        Intent intent = new Intent();
        intent.putExtra(Util.getIntentName("expense.type.idx"), sync.spareParts.get(0).id);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private class UpdateTask extends AsyncTask<URL, Integer, Long> {
        Sync sync;
        SyncDb syncDb;
        String msg;

        private UpdateTask(Sync sync,  String msg) {
            this.sync = sync;
            this.msg = msg;
            syncDb = new SyncDb(getDatabase());
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected Long doInBackground(URL... urls) {
            // Runs on a background thread so the database write stays off the main thread; the
            // returned value is not used.
            syncDb.update(sync);
            return (long) 0;
        }

        @Override
        protected void onPostExecute(Long result) {
            // Back on the main thread: closes the dialog opened in update, shows the server
            // message and finishes with the result.
            dismissProgressDialog();
            showToast(msg);
            finishActivity(sync);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {}

        @Override
        protected void onCancelled() {}
    }

    private class DeleteTask extends AsyncTask<URL, Integer, Long> {
        SparePartDb sparePartDb;
        String msg;

        private DeleteTask(String msg) {
            this.msg =  msg;
            sparePartDb = new SparePartDb(getDatabase());
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected Long doInBackground(URL... urls) {
            // Uses the activity's current mTypeId rather than a value captured when the task was
            // built.
            sparePartDb.delete(mTypeId);
            return (long) 0;
        }

        @Override
        protected void onPostExecute(Long result) {
            dismissProgressDialog();
            // A null msg comes from the error-31 path and falls back to the generic deleted text.
            showToast(msg == null ? getString(R.string.text_sparepart_deleted) : msg);
            back();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {}

        @Override
        protected void onCancelled() {}
    }
}
