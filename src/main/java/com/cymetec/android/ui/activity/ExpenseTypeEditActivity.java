/*
 * Edits or deletes one expense type. It reads the type's id, name and log count from the launch
 * extras and shows the name for editing. Saving sends the new name to the server, then writes the
 * returned Sync to the local database in UpdateTask. It then returns the first expense type's id
 * to the caller. Deleting is refused while the type has logs; otherwise it asks for confirmation,
 * deletes on the server and then removes the type locally in DeleteTask.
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
import com.cymetec.android.database.ExpenseTypeDb;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.http.impl.callback.ExpenseTypeAddResponseHandler;
import com.cymetec.android.http.impl.callback.OdometerLogDeleteResponseHandler;
import com.cymetec.android.http.impl.client.ExpenseTypeConnection;
import com.cymetec.android.model.Sync;
import com.cymetec.android.ui.dialog.CustomAlert;
import com.cymetec.android.util.Util;

import java.net.URL;

public class ExpenseTypeEditActivity extends BaseActivity {
    /**
     * Server-side id of the type being edited; it is sent with both the edit and the delete calls,
     * and DeleteTask uses it as the local row key.
     */
    private String mTypeId;
    private EditText mNameEt;
    /**
     * Number of logs using this type; any non-zero value blocks deletion. Bundle.getInt gives 0
     * when the extra is absent, so a missing count allows deletion.
     */
    private int mNumOfLog = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableDatabase();
        setContentView(R.layout.activity_add_expense_type);
        setupSubActivity(getString(R.string.text_edit_expense_type));
        Bundle b = validateIntentExtra(savedInstanceState);
        mTypeId = b.getString(Util.getIntentName("expense.type.id"));
        mNumOfLog = b.getInt(Util.getIntentName("expense.type.num"));
        String name = b.getString(Util.getIntentName("expense.type.name"));

        mNameEt = findViewById(R.id.et_name);
        mNameEt.setText(name);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isNetworkOn(this))
            showSnackBar(mNameEt, getString(R.string.text_network_problem));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies every launch extra into the saved state, so a recreated activity finds the same
        // id, count and name keys in savedInstanceState.
        outState.putAll(getIntent().getExtras());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done_delete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_done)
            submitData();
        else if(item.getItemId() == R.id.action_delete){
            // With 3 logs the user only sees the warning snackbar and no confirmation dialog
            // opens; with 0 logs the dialog opens.
            if(mNumOfLog != 0) showSnackBar(mNameEt, getString(R.string.text_delete_expensetype_warn));
            else confirmDelete();
        }
        // The super result is returned for both handled items as well as for others.
        return super.onOptionsItemSelected(item);
    }

    private void submitData(){
        String name = mNameEt.getText().toString();
        hideKeyboard(mNameEt);
        // The network is checked before the name, so offline input is never validated. Only an
        // exactly empty string is rejected; a name made of spaces is sent.
        if(!isNetworkOn(getActivity()))
            showSnackBar(mNameEt, getString(R.string.text_network_problem));
        else if (name.equals("")) {
            ((TextInputLayout) findViewById(R.id.til_name)).setError(getString(R.string.text_no_empty));
            showSnackBar(mNameEt, getString(R.string.text_incomplete_form));
        }
        else update(name);
    }

    private void update(String name){
        showProgressDialog(getString(R.string.text_sending_data));
        ExpenseTypeConnection connection = new ExpenseTypeConnection(getClientToken(), getUserToken());
        // The progress dialog opened above is closed in onError, or by UpdateTask once the local
        // write finishes.
        connection.edit(mTypeId, name, new ExpenseTypeAddResponseHandler() {
            @Override
            public void onError(int errorCode, String error) {
                dismissProgressDialog();
                showToast(error);
            }

            @Override
            public void onSuccess(Sync sync, String msg) {
                // The local database is updated before the activity finishes, so the caller sees
                // the edited type when it resumes.
                new UpdateTask(sync, msg).execute();
            }
        });
    }

    private void confirmDelete(){
        showAlert(1, getString(R.string.text_confirm_delete), R.string.text_cancel, R.string.text_yes,
            new CustomAlert.OnButtonClickListener() {
                @Override
                public void onPositiveClick(int which) {
                    delete();
                }

                @Override
                public void onNegativeClick(int which) {

                }
            });
    }

    private void delete(){
        showProgressDialog(getString(R.string.text_deleting));
        ExpenseTypeConnection connection = new ExpenseTypeConnection(getClientToken(), getUserToken());
        connection.delete(mTypeId, new OdometerLogDeleteResponseHandler() {
            @Override
            public void onError(int errorCode, String error) {
                // The dialog is closed before branching because every error path leaves this
                // screen's network wait.
                dismissProgressDialog();
                // error code 31 still removes the type from the local database
                if(errorCode == 31) new DeleteTask(null).execute();
                else showToast(error);
            }

            @Override
            public void onSuccess(String msg) {
                new DeleteTask(msg).execute();
            }
        });
    }

    private void finishActivity(Sync sync){
        Intent i = new Intent();
        // Expects sync.expenseTypes to hold at least one entry; List.get(0) throws on an empty
        // list.
        i.putExtra(Util.getIntentName("expense.type.idx"), sync.expenseTypes.get(0).id);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Runs SyncDb.update off the UI thread, then closes the dialog, shows the server message and
     * finishes on the UI thread. The Long result carries no information.
     */
    public class UpdateTask extends AsyncTask<URL, Integer, Long> {
        Sync mSync;
        String mMsg;
        SyncDb mSyncDb;

        public UpdateTask(Sync sync, String msg) {
            mSync = sync;
            mMsg = msg;
            // The SyncDb is built on the calling thread when the task is created, before
            // execute().
            mSyncDb = new SyncDb(getDatabase());
        }

        @Override
        protected Long doInBackground(URL... urls) {
            mSyncDb.update(mSync);
            return 0L;
        }

        @Override
        protected void onPreExecute() { }

        @Override
        protected void onProgressUpdate(Integer... progress) { }

        @Override
        protected void onPostExecute(Long result) {
            dismissProgressDialog();
            showToast(mMsg);
            finishActivity(mSync);
        }

        @Override
        protected void onCancelled() { }
    }

    /**
     * Removes the type from the local database off the UI thread, then reports and leaves the
     * screen.
     */
    private class DeleteTask extends AsyncTask<URL, Integer, Long> {
        ExpenseTypeDb expenseTypeDb;
        String msg;
        private DeleteTask(String msg){
            this.msg = msg;
            expenseTypeDb = new ExpenseTypeDb(getDatabase());
        }

        @Override
        protected Long doInBackground(URL... urls) {
            expenseTypeDb.delete(mTypeId);
            return (long) 0;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onProgressUpdate(Integer... progress){}

        @Override
        protected void onPostExecute(Long result){
            dismissProgressDialog();
            // A null message comes from the error-31 path, where the server gave no text, so the
            // generic deleted string is shown.
            showToast(msg != null ? msg : getString(R.string.text_expensetype_deleted));
            back();
        }

        @Override
        protected void onCancelled(){}
    }
}
