/*
 * Collects a name for a new expense type and sends it to the server, but only when the network is
 * on and the name is not empty. On success UpdateTask stores the returned Sync in SyncDb off the
 * main thread, then finishActivity returns the new type's id as "expense.type.id" with RESULT_OK.
 * ExpenseLogEditActivity reads that extra when it started this screen with RC_ADD_ET.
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
import com.cymetec.android.http.impl.callback.ExpenseTypeAddResponseHandler;
import com.cymetec.android.http.impl.client.ExpenseTypeConnection;
import com.cymetec.android.model.Sync;
import com.cymetec.android.util.Util;

import java.net.URL;

public class ExpenseTypeAddActivity extends BaseActivity {

    private EditText mNameEt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableDatabase();
        setContentView(R.layout.activity_add_expense_type);
        setupSubActivity(getString(R.string.text_input_expense_type));

        mNameEt = (EditText) findViewById(R.id.et_name);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The missing network is only reported here; submitData checks it again before sending.
        if (!isNetworkOn(this)) {
            showSnackBar(mNameEt, getString(R.string.text_network_problem));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            submitData();
        }
        return super.onOptionsItemSelected(item);
    }

    private void submitData() {
        String name = mNameEt.getText().toString();
        hideKeyboard(mNameEt);

        if (! isNetworkOn(getActivity())) {
            showSnackBar(mNameEt, getString(R.string.text_network_problem));
        } else {
            if (name.equals("")) {
                ((TextInputLayout) findViewById(R.id.til_name)).setError(getString(R.string.text_no_empty));
                showSnackBar(mNameEt, getString(R.string.text_incomplete_form));
            } else {
                add(name);
            }
        }
    }

    private void add(String name) {
        showProgressDialog();
        ExpenseTypeConnection connection = new ExpenseTypeConnection(getClientToken(), getUserToken());
        // An error closes the dialog and shows the message, leaving the form open; success hands
        // the Sync to UpdateTask, which closes the dialog later.
        connection.add(name, new ExpenseTypeAddResponseHandler() {
            @Override
            public void onError(int code, String message) {
                dismissProgressDialog();
                showToast(message);
            }

            @Override
            public void onSuccess(Sync sync, String msgDialog) {
                new UpdateTask(sync, msgDialog).execute();
            }
        });
    }

    /**
     * Runs the SyncDb update in the background, then on the main thread closes the dialog, shows
     * the server message and finishes with the new id.
     */
    public class UpdateTask extends AsyncTask<URL, Integer, Long> {

        Sync mSync;
        String mMsg;
        SyncDb mSyncDb;

        public UpdateTask(Sync sync, String msg) {
            mSync = sync;
            mMsg = msg;
            mSyncDb = new SyncDb(getDatabase());
        }

        @Override
        protected Long doInBackground(URL... params) {
            mSyncDb.update(mSync);
            return 0L;
        }

        @Override
        protected void onPostExecute(Long aLong) {
            dismissProgressDialog();
            showToast(mMsg);
            finishActivity(mSync);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
    }

    /**
     * Expects sync.expenseTypes to hold at least one entry and returns the id of the first one.
     */
    private void finishActivity(Sync sync) {
        Intent intent = new Intent();
        intent.putExtra(Util.getIntentName("expense.type.id"), sync.expenseTypes.get(0).id);
        setResult(RESULT_OK, intent);
        finish();
    }
}
