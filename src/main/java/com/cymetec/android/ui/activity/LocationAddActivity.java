/*
 * Collects a name for a new location of the type given in the launching extras and creates it on
 * the server. onCreate reads the type first so the matching theme and toolbar title apply. The
 * done menu action runs submitData, which checks the network and a non-empty name before add sends
 * the Location through LocationConnection. On success, UpdateTask stores the returned Sync in the
 * local database off the main thread, then finishActivity returns the new location id to the
 * caller with RESULT_OK.
 */
package com.cymetec.android.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.google.android.material.textfield.TextInputLayout;
import com.cymetec.android.R;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.http.impl.callback.LocationAddResponseHandler;
import com.cymetec.android.http.impl.client.LocationConnection;
import com.cymetec.android.model.Location;
import com.cymetec.android.model.Sync;
import com.cymetec.android.util.Util;

import java.net.URL;

public class LocationAddActivity extends BaseActivity {
    private EditText mNameEt;
    private String mTypeId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initView runs before super.onCreate so that the type-specific theme from setTheme is in
        // place before any view is inflated. It also fills mTypeId, which getToolbarTitle needs a
        // few lines below.
        initView(savedInstanceState);
        super.onCreate(savedInstanceState);
        enableDatabase();
        setContentView(R.layout.activity_add_expense_type);
        setupSubActivity(getString(getToolbarTitle()));
        mNameEt = findViewById(R.id.et_name);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Warns on every resume while offline; submitting is blocked separately inside submitData.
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

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the launching extras into the saved state, so a recreated activity finds the
        // location type in the bundle handed to validateIntentExtra.
        Bundle args = getIntent().getExtras();
        outState.putAll(args);
    }

    private void initView(Bundle savedInstanceState) {
        Bundle bundle = validateIntentExtra(savedInstanceState);
        mTypeId = bundle.getString(Util.getIntentName("location.type"));
        setTheme(Util.getTheme(mTypeId));
    }

    @StringRes
    private int getToolbarTitle() {
        switch (mTypeId) {
            case "1":
                return R.string.text_input_spbu;
            case "2":
                return R.string.text_input_workshop;
            default:
                return R.string.text_input_location;
        }
    }

    /**
     * Checks run in order. With no network, only the network snackbar appears, even when the name
     * is empty. An empty name marks the field with an error and shows the incomplete-form
     * snackbar, and only after both checks is a Location built. A name made only of spaces is not
     * equal to "" and passes.
     */
    private void submitData() {
        String name = mNameEt.getText().toString();


        hideKeyboard(mNameEt);
        if (!isNetworkOn(getActivity())) {
            showSnackBar(mNameEt, getString(R.string.text_network_problem));
        } else if (name.equals("")) {
            TextInputLayout til = findViewById(R.id.til_name);
            til.setError(getString(R.string.text_no_empty));
            showSnackBar(mNameEt, getString(R.string.text_incomplete_form));
        } else {
            Location location = new Location();
            location.name = name;
            location.typeId = mTypeId;
            add(location);
        }
    }

    private void add(Location location) {
        // The dialog stays up until onError or UpdateTask's onPostExecute dismisses it.
        showProgressDialog();
        LocationConnection conn = new LocationConnection(getClientToken(), getUserToken());
        conn.add(location, new LocationAddResponseHandler() {
            @Override
            public void onError(int status, String message) {
                dismissProgressDialog();
                showToast(message);
            }

            @Override
            public void onSuccess(Sync sync, String message) {
                // The database write is moved off the main thread; the progress dialog stays open
                // until it finishes.
                new UpdateTask(sync, message).execute();
            }
        });
    }

    private class UpdateTask extends AsyncTask<URL, Integer, Long> {
        Sync sync;
        String msg;
        SyncDb syncDb;

        private UpdateTask(Sync sync, String msg) {
            this.sync = sync;
            this.msg = msg;
            // The SyncDb is created on the calling thread, before doInBackground runs.
            this.syncDb = new SyncDb(getDatabase());
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(URL... urls) {
            syncDb.update(sync);
            return 0L;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            // Runs on the main thread after the write, so UI calls and finishing the activity are
            // allowed here.
            dismissProgressDialog();
            showToast(msg);
            finishActivity(sync);
        }

        @Override
        protected void onCancelled() {
        }
    }

    private void finishActivity(Sync sync) {
        Intent intent = new Intent();
        // The caller gets the id of the first location in the returned Sync, so sync.locations
        // must hold at least one entry.
        intent.putExtra(Util.getIntentName("location.id"), sync.locations.get(0).id);
        setResult(RESULT_OK, intent);
        finish();
    }
}
