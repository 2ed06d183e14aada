/*
 * Shows the settings screen, either as a preference list or as ConnectedAccountFragment, chosen by
 * an extra on the launching intent. The preference list shows the current user's name, email and
 * last sync time. Tapping the synchronization entry starts a sync when the network is on.
 * SyncConnection fetches the data, and the success callback hands it to UpdateTask. That task
 * writes it through SyncDb on a background thread, then on the main thread stores the image path
 * and sync times in shared preferences and refreshes the summary. A non-cancelable progress dialog
 * shown at the start of sync is dismissed on every outcome.
 */
package com.cymetec.android.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.cymetec.android.R;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.http.impl.callback.SyncResponseHandler;
import com.cymetec.android.http.impl.client.SyncConnection;
import com.cymetec.android.model.Sync;
import com.cymetec.android.model.User;
import com.cymetec.android.ui.fragment.ConnectedAccountFragment;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.Util;

import java.net.URL;

public class SettingsActivity extends BaseActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The database is enabled before any fragment is attached, because SettingsFragment builds
        // its SyncDb from getDatabase().
        enableDatabase();
        setContentView(R.layout.activity_settings);

        // The connected-account entry opens this screen again with its extra, to host the
        // (framework) ConnectedAccountFragment instead of the settings list.
        boolean connectedAccount = getIntent().hasExtra(Util.getIntentName("connected.account"));
        setupSubActivity(getString(connectedAccount ? R.string.text_connected_account : R.string.text_settings));

        // The two fragments live in different managers: the connected-account one in the framework
        // manager, the settings list in the support manager.
        if (connectedAccount) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.content, new ConnectedAccountFragment()).commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content,new SettingsFragment()).commit();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment starts the Facebook login and asks for permissions through this activity;
        // their results go on to it.
        android.app.Fragment fragment = getFragmentManager().findFragmentById(R.id.content);
        // Only the framework manager is searched, so when the support SettingsFragment is showing
        // this finds nothing and the null check skips forwarding.
        if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        android.app.Fragment fragment = getFragmentManager().findFragmentById(R.id.content);
        if (fragment != null) fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    /**
     * Each sync step needs the host activity's database, tokens, preferences and toast, so the
     * host must be a BaseActivity, as the cast in onCreatePreferences requires.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {

        BaseActivity mBaseActivity;

        SyncDb mSyncDb;

        ProgressDialog mProgressDialog;

        PreferenceScreen mSyncPs;

        public SettingsFragment(){}

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            addPreferencesFromResource(R.xml.preference);

            // The dialog is not cancelable, so the user cannot dismiss it and act on the screen
            // while a sync is in progress.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage(getString(R.string.text_synchronizing));
            mProgressDialog.setCancelable(false);

            mBaseActivity = (BaseActivity) getActivity();
            mSyncDb = new SyncDb(mBaseActivity, mBaseActivity.getDatabase());

            User user = mBaseActivity.getCurrentUser();

            PreferenceScreen accountPs = findPreference(getString(R.string.key_account));
            PreferenceScreen changePassPs = findPreference(getString(R.string.key_change_pass));
            mSyncPs = findPreference(getString(R.string.key_synchronization));

            accountPs.setTitle(user.name);
            accountPs.setSummary(user.email);

            // A user without a password sees the change-password entry relabelled as
            // create-password, with its own description.
            if(!user.hasSetPassword){
                changePassPs.setTitle(getString(R.string.text_create_password));
                changePassPs.setSummary(getString(R.string.text_create_password_desc));
            }

            mSyncPs.setOnPreferenceClickListener(preference -> {

                if(mBaseActivity.isNetworkOn(getActivity())) sync();
                else  mBaseActivity.showToast(getString(R.string.text_network_problem));

                // Returning false marks the click as not handled, so the preference's default
                // click handling still runs after the sync starts.
                return false;

            });

            updateSyncSummary(mBaseActivity.getUserLastUpdate());

        }

        @Override
        public void onResume() {

            super.onResume();

            // Refreshes SyncDb with the activity's current database handle each time the fragment
            // comes back to the foreground.
            mSyncDb.reload(mBaseActivity.getDatabase());

        }

        /**
         * A null or empty value leaves the summary as "-". Otherwise the value is formatted as
         * dd/MM/yy HH:mm:ss and prefixed with the last-sync label.
         */
        private void updateSyncSummary(String lastUpdate){

            String date = "-";

            if(lastUpdate != null && !lastUpdate.equals("")){
                date = DateUtil.format(lastUpdate,"dd/MM/yy HH:mm:ss");
                date = getString(R.string.text_last_sync) + " " + date;
            }

            mSyncPs.setSummary(date);

        }

        private void sync(){

            mProgressDialog.show();

            SyncConnection sc = new SyncConnection(
                    mBaseActivity.getClientToken(),
                    mBaseActivity.getUserToken()
            );
            // The start timestamp is fixed rather than read from the stored last-update value.
            // Each callback path must end by dismissing mProgressDialog.
            sc.syncMaster("2016-01-01 00:00:00",new SyncResponseHandler() {

                @Override
                public void onOkResult(Sync data,String message) {

                    // The dialog stays open here and is closed only when UpdateTask finishes or is
                    // cancelled.
                    new UpdateTask(data).execute();

                }

                @Override
                public void onZeroResult(String message) {

                    mProgressDialog.dismiss();
                    mBaseActivity.showToast(mBaseActivity.getString(R.string.text_sync_no_change));

                }

                @Override
                public void onError(int statusCode, String message) {

                    mProgressDialog.dismiss();
                    mBaseActivity.showToast(message);

                }

            });

        }

        /**
         * The same sync time is stored under both the master and the user last-update keys.
         * apply() writes them asynchronously.
         */
        private void updateLastUpdate(String lastUpdate){

            SharedPreferences pref = mBaseActivity.getSharedPreferences();
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("masterlastupdate",lastUpdate);
            editor.putString("userlastupdate",lastUpdate);
            editor.apply();

        }

        private void updateImageUrlPath(String url){

            SharedPreferences pref = mBaseActivity.getSharedPreferences();
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("imageurlpath",url);
            editor.apply();

        }

        /**
         * Non-static, so it reads the fragment's dialog, SyncDb and activity directly. The URL
         * parameters and the progress values are not used.
         */
        public class UpdateTask extends AsyncTask<URL, Integer, Long> {

            Sync mData;

            public UpdateTask(Sync data){

                mData = data;

            }

            protected void onPreExecute(){

            }

            protected void onProgressUpdate(Integer... progress){

            }

            /**
             * Runs on the main thread after the database write. Preferences are saved before the
             * summary is refreshed from the same lastUpdate value.
             */
            protected void onPostExecute(Long result){

                mProgressDialog.dismiss();

                mBaseActivity.showToast(getString(R.string.text_sync_success));

                updateImageUrlPath(mData.imageUrlPath);
                updateLastUpdate(mData.lastUpdate);
                updateSyncSummary(mData.lastUpdate);

            }

            /**
             * Without this, a cancelled task would leave the non-cancelable dialog on screen.
             */
            protected void onCancelled(){

                mProgressDialog.dismiss();

            }

            @Override
            protected Long doInBackground(URL... urls) {

                mSyncDb.update(mData);

                // The result carries no information and onPostExecute ignores it.
                return 0L;

            }

        }

    }

}
