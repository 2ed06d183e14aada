/*
 * Edits or deletes an existing location whose id, type, name and log count arrive as launching
 * extras. onCreate reads them before super.onCreate so the type-specific theme applies, then
 * pre-fills the name field. The done action runs submitData, whose checks mirror adding a
 * location, and update sends the edit through LocationConnection. UpdateTask then stores the
 * returned Sync locally and finishes with RESULT_OK. The delete action is refused while the
 * location has logs; otherwise it asks for confirmation and calls the server, and DeleteTask
 * removes the local row before going back.
 */
package com.cymetec.android.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.google.android.material.textfield.TextInputLayout;
import com.cymetec.android.R;
import com.cymetec.android.database.LocationDb;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.http.impl.callback.LocationAddResponseHandler;
import com.cymetec.android.http.impl.callback.OdometerLogDeleteResponseHandler;
import com.cymetec.android.http.impl.client.LocationConnection;
import com.cymetec.android.model.Location;
import com.cymetec.android.model.Sync;
import com.cymetec.android.ui.dialog.CustomAlert;
import com.cymetec.android.util.Util;

import java.net.URL;

public class LocationEditActivity extends BaseActivity {
    private String mLocationId = "";
    private String mTypeId = "";
    private EditText mNameEt;
    /**
     * Count of logs that use this location. Any value other than 0 blocks deletion in
     * onOptionsItemSelected.
     */
    private int mNumOfLog = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle bundle = validateIntentExtra(savedInstanceState);
        mLocationId = bundle.getString(Util.getIntentName("location.id"));
        mTypeId = bundle.getString(Util.getIntentName("location.type"));
        // A missing count reads as 0, which allows deletion.
        mNumOfLog = bundle.getInt(Util.getIntentName("location.num"));

        String name = bundle.getString(Util.getIntentName("location.name"));

        setTheme(Util.getTheme(mTypeId));

        // super.onCreate receives the bundle returned by validateIntentExtra rather than
        // savedInstanceState.
        super.onCreate(bundle);
        enableDatabase();
        setContentView(R.layout.activity_add_expense_type);
        setupSubActivity(getString(getToolbarTitle()));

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
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the launching extras into the saved state, so a recreated activity finds the id,
        // type, name and count again.
        Bundle args = getIntent().getExtras();
        outState.putAll(args);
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
            // For example, a location with 3 logs shows the type's delete warning and never
            // reaches the confirmation dialog.
            if (mNumOfLog != 0) {
                showSnackBar(mNameEt, getString(getDeleteWarning()));
            } else {
                confirmDelete();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @StringRes
    private int getToolbarTitle() {
        // Type "4" has its own edit title. Any id other than "1", "2" or "4" falls back to the
        // input-location title.
        switch (mTypeId) {
            case "1":
                return R.string.text_edit_spbu;
            case "2":
                return R.string.text_edit_workshop;
            case "4":
                return R.string.text_edit_location;
            default:
                return R.string.text_input_location;
        }
    }

    @StringRes
    private int getDeleteWarning() {
        // Types other than "1" and "2" share the expense-type delete warning.
        switch (mTypeId) {
            case "1":
                return R.string.text_delete_spbu_warn;
            case "2":
                return R.string.text_delete_service_warn;
            default:
                return R.string.text_delete_expensetype_warn;
        }
    }

    @StringRes
    private int getDeleteSuccess() {
        // Used only when the server reply carries no message. Unknown types fall back to the SPBU
        // text, the same as type "1".
        switch (mTypeId) {
            case "1":
                return R.string.text_spbu_deleted;
            case "2":
                return R.string.text_workshop_deleted;
            case "4":
                return R.string.text_location_deleted;
            default:
                return R.string.text_spbu_deleted;
        }
    }

    /**
     * Checks run in the same order as when adding: network first, then an empty name. The Location
     * also carries mLocationId so the server edits that record.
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
            location.id = mLocationId;
            location.name = name;
            location.typeId = mTypeId;
            update(location);
        }
    }

    private void update(Location location) {
        // The dialog is closed either by onError or by UpdateTask after the local write.
        showProgressDialog(getString(R.string.text_sending_data));
        LocationConnection conn = new LocationConnection(getClientToken(), getUserToken());
        conn.edit(location, new LocationAddResponseHandler() {
            @Override
            public void onError(int status, String message) {
                dismissProgressDialog();
                showToast(message);
            }

            @Override
            public void onSuccess(Sync sync, String message) {
                new UpdateTask(sync, message).execute();
            }
        });
    }

    private void confirmDelete() {
        // Only the positive button starts the deletion; cancelling leaves everything unchanged.
        showAlert(1, getString(R.string.text_confirm_delete), R.string.text_cancel, R.string.text_yes, new CustomAlert.OnButtonClickListener() {
            @Override
            public void onPositiveClick(int id) {
                delete();
            }

            @Override
            public void onNegativeClick(int id) {

            }
        });
    }

    private void delete() {
        showProgressDialog(getString(R.string.text_deleting));
        LocationConnection connection = new LocationConnection(getClientToken(), getUserToken());
        connection.delete(mLocationId, new OdometerLogDeleteResponseHandler() {
            @Override
            public void onError(int status, String message) {
                dismissProgressDialog();
                // Status 31 is handled like success: DeleteTask still removes the local row, and
                // because msg is null, the type's delete-success text is shown. Any other status
                // only shows the server message and keeps the local row.
                if (status == 31) {
                    new DeleteTask(null).execute();
                } else {
                    showToast(message);
                }
            }

            @Override
            public void onSuccess(String message) {
                new DeleteTask(message).execute();
            }
        });
    }

    private class DeleteTask extends AsyncTask<URL, Integer, Long> {
        String msg;
        LocationDb locationDb;

        private DeleteTask(String msg) {
            this.msg = msg;
            // The LocationDb is built on the calling thread; only the delete itself runs in
            // doInBackground.
            this.locationDb = new LocationDb(getDatabase());
        }

        @Override
        protected Long doInBackground(URL... urls) {
            // Removes the row by the activity's mLocationId, not by anything in the server reply.
            locationDb.delete(mLocationId);
            return 0L;
        }

        @Override
        protected void onPostExecute(Long result) {
            // Dismisses the dialog on the success path; on the status-31 path, onError has already
            // dismissed it.
            dismissProgressDialog();
            showToast(msg != null ? msg : getString(getDeleteSuccess()));
            back();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onCancelled() {
        }
    }

    private class UpdateTask extends AsyncTask<URL, Integer, Long> {
        Sync sync;
        String msg;
        SyncDb syncDb;

        private UpdateTask(Sync sync, String msg) {
            this.sync = sync;
            this.msg = msg;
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
            dismissProgressDialog();
            showToast(msg);
            // Unlike adding, no id is returned, so the caller only learns that the edit succeeded.
            setResult(RESULT_OK);
            finish();
        }

        @Override
        protected void onCancelled() {
        }
    }
}
