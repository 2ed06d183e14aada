/*
 * Shows one service log: type, total, workshop or DIY label, date, odometer, notes, one row per
 * service item, and an invoice image. onCreate only resolves the log id. onResume reloads the
 * database and re-reads the log on every return to the screen, then updateView rebuilds the whole
 * display. Only the log's owner gets edit and delete actions. Edit opens the edit screen for a
 * result. Delete asks for confirmation, calls the server, then updates the local database on a
 * background task before leaving the screen.
 */
package com.cymetec.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.cymetec.android.R;
import com.cymetec.android.database.ServiceDb;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.http.impl.callback.SyncResponseHandler;
import com.cymetec.android.http.impl.client.ServiceLogConnection;
import com.cymetec.android.model.Location;
import com.cymetec.android.model.Model;
import com.cymetec.android.model.ServiceItem;
import com.cymetec.android.model.ServiceLog;
import com.cymetec.android.model.Sync;
import com.cymetec.android.ui.dialog.CustomAlert;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.StringUtil;
import com.cymetec.android.util.Util;

import java.net.URL;
import java.util.ArrayList;

/**
 * This activity provides service log information
 */
public class ServiceLogDetailActivity extends BaseActivity {

    /**
     * Id of the log being shown, read under the "log.id" intent name; openEditActivity and
     * DeleteTask both use it.
     */
    private String mLogId;

    /* Tables */
    private ServiceDb      mServiceDb;
    /**
     * Loaded in onResume; updateView and onCreateOptionsMenu dereference it, so they depend on
     * onResume having run first.
     */
    private ServiceLog     mServiceLog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable database, so you can get data from database!
        enableDatabase();

        // Set screen layout
        setContentView(R.layout.activity_service_log_detail);

        // Initialize the UI
        setupSubActivity(getString(R.string.text_detail_service_log));

        // Get bundle
        Bundle intentExtras = getIntent().getExtras();
        // Saved state wins over the launch extras; both carry the same keys because
        // onSaveInstanceState copies the extras into it.
        Bundle bundle       = (savedInstanceState == null) ? intentExtras :
                              savedInstanceState;

        // Get the service log id
        mLogId = bundle.getString(Util.getIntentName("log.id"));

        // Initialize tables
        mServiceDb = new ServiceDb(getDatabase());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reload the database
        mServiceDb.reload(getDatabase());

        // Get the log
        mServiceLog = mServiceDb.getDetail(mLogId);

        // Update the UI
        updateView();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Only a successful edit triggers a redraw here; onResume runs after this callback and
        // re-reads the log, so the final display shows the edited record.
        if (reqCode == MainActivity.RC_EDIT_SERVICE) {
            if (resultCode == Activity.RESULT_OK) {
                // Reload the database
                mServiceDb.reload(getDatabase());

                // Update the UI
                updateView();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        bundle.putAll(getIntent().getExtras());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Edit and delete appear only when the signed-in user's id equals the log's userId; anyone
        // else gets an empty menu.
        if (getCurrentUser().id.equals(mServiceLog.userId)) {
            getMenuInflater().inflate(R.menu.menu_edit_delete, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_edit:
                openEditActivity();
                break;
            case R.id.action_delete:
                confirmDelete();
                break;
        }

        // Both handled actions still return the base-class result, so it can act on the same item
        // too.
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Rebuilds the screen from mServiceLog and the item list each time it runs; it may run more
     * than once for the same log.
     */
    private void updateView() {
        TextView tvType     = findViewById(R.id.tv_sd_type);
        TextView tvTotal    = findViewById(R.id.tv_sd_total);
        TextView tvOdometer = findViewById(R.id.tv_sd_odometer);
        TextView tvWorkshop = findViewById(R.id.tv_sd_workshop);
        TextView tvDate     = findViewById(R.id.tv_sd_date);
        TextView tvNotes    = findViewById(R.id.tv_sd_notes);

        LinearLayout   layoutContainer = findViewById(R.id.layout_service_item);

        ImageView     ivInvoice  = findViewById(R.id.iv_invoice);

        String total    = StringUtil.formatHarga(mServiceLog.total);
        String workshop;
        // Only performId "1" reads the location. Any other value shows the DIY
        // label.
        if(mServiceLog.performId.equals("1")) {
            workshop = mServiceLog.location.name;
        }else{
            workshop = getString(R.string.text_diy);
        }

        tvType.setText(mServiceLog.type.name);
        tvTotal.setText(total);
        tvWorkshop.setText(workshop);
        tvDate.setText(DateUtil.getIndDate(mServiceLog.date));
        tvOdometer.setText(StringUtil.formatTrip(mServiceLog.odometer));
        tvNotes.setText(mServiceLog.notes);

        ArrayList<ServiceItem> list = mServiceDb.getItemList(mLogId);

        // Remove previous views
        if(layoutContainer.getChildCount() > 1) {
            layoutContainer.removeViews(1, layoutContainer.getChildCount() - 1);
        }

        // A null list adds no rows, leaving only the kept first child.
        if(list != null){
            int size = list.size();

            for(int i=0; i<size; i++){
                ServiceItem item = list.get(i);

                View        child     = View.inflate(this, R.layout.list_item_service02, null);
                TextView    tvAction  = child.findViewById(R.id.tv_action);
                TextView    tvName    = child.findViewById(R.id.tv_name);
                TextView    tvTotal02 = child.findViewById(R.id.tv_total);

                String name = item.name;
                // Combines part and item names. Example: partName "Oil", name "Filter" gives "Oil
                // Filter"; partName "Oil", name "" gives "Oil"; partName "" keeps item.name.
                if(!item.partName.equals("") && !item.name.equals("")) name = item.partName + " " + item.name;
                else if(!item.partName.equals("")) name = item.partName;

                // String.valueOf is needed because setText(int) would treat the number as a string
                // resource id.
                tvAction.setText(String.valueOf(item.actionId));
                tvName.setText(name);
                tvTotal02.setText(StringUtil.formatHarga(item.total));

                layoutContainer.addView(child);
            }
        }

        // An empty invoice string skips both the image load and the full-screen click handler.
        if(!mServiceLog.invoice.equals("")) {
            // Show the invoice
            Glide.with(getActivity())
                    .load(mServiceLog.invoice)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .placeholder(R.drawable.bg_invoice)
                    .error(R.drawable.bg_invoice)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .fitCenter()
                    .into(ivInvoice);

            // The listener reads mServiceLog.invoice at click time, so it opens the URL of the
            // record loaded most recently.
            ivInvoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Show the photo as full screen
                    Intent i = new Intent(getActivity(), PhotoFullActivity.class);
                    i.putExtra(Util.getIntentName("photo.url"), mServiceLog.invoice);
                    i.putExtra(Util.getIntentName("photo.default"), R.drawable.bg_invoice);
                    startActivity(i);
                }
            });
        }

        // Runs at the end of every redraw, so each resume and each successful edit sends a new ad
        // request.
        setupAds();
    }

    private void setupAds() {
        MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        final AdView mAdView = findViewById(R.id.adView);
        final AdRequest adRequest = new AdRequest.Builder().build();

        // The ad view is made visible only after an ad has loaded; until then it keeps the
        // visibility set by the layout.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }
        });

        mAdView.loadAd(adRequest);
    }

    private void openEditActivity() {
        Intent i = new Intent(getActivity(), ServiceLogEditActivity.class);
        i.putExtra(Util.getIntentName("log.id"), mLogId);

        // The request code is the one onActivityResult checks before redrawing.
        startActivityForResult(i, MainActivity.RC_EDIT_SERVICE);
    }

    private void confirmDelete() {
        // Request id 1 is passed through to the listener, whose methods ignore it.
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
     * Deletes on the server first. Success applies the returned Sync locally. Error 31 deletes the
     * log locally with the default message. Any other error shows the server message. A zero
     * result only closes the dialog.
     */
    private void delete() {
        // Show progress dialog
        showProgressDialog(getString(R.string.text_deleting));

        (new ServiceLogConnection(getClientToken(), getUserToken())).delete(
                mLogId,
                new SyncResponseHandler() {
                    // The progress dialog stays open through the background write; UpdateTask
                    // closes it when done.
                    @Override
                    public void onOkResult(Sync data, String successMsg) {
                        (new UpdateTask(data, successMsg)).execute();
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        // Closed before DeleteTask starts; DeleteTask's onPostExecute dismisses
                        // again.
                        dismissProgressDialog();

                        // Error code 31: the log no longer exists on the server, delete it locally
                        if(errCode == 31){
                            (new DeleteTask(null)).execute();
                        }else{
                            showToast(errMsg);
                        }
                    }

                    @Override
                    public void onZeroResult(String msg) {
                        dismissProgressDialog();
                    }
                }
        );
    }

    /**
     * Writes the server's Sync payload to the local database off the main thread, then shows the
     * server message and leaves the screen; the Long result is unused.
     */
    private class UpdateTask extends AsyncTask <URL, Integer, Long> {
        Sync    data;
        String  msg;

        SyncDb syncDb;

        private UpdateTask(Sync data, String msg) {
            this.data = data;
            this.msg  = msg;

            // Built on the calling thread when the task is created, before execute() is called.
            syncDb = new SyncDb(getDatabase());
        }

        protected void onPreExecute() {
        }

        protected Long doInBackground(URL...urls) {
            // The local log is not deleted directly here; what changes locally depends on what the
            // Sync payload contains.
            syncDb.update(data);

            return (long) 0;
        }

        protected void onProgressUpdate(Integer...progress) {
        }

        @Override
        protected void onCancelled() {
            // Closes the dialog if the task is cancelled, so it is not left showing.
            dismissProgressDialog();
        }

        protected void onPostExecute(Long result) {
            dismissProgressDialog();
            showToast(msg);
            back();
        }
    }

    /**
     * Deletes the log locally by mLogId and then leaves the screen; a null msg falls back to the
     * default deleted text.
     */
    private class DeleteTask extends AsyncTask <URL, Integer, Long> {
        String      msg;

        ServiceDb   serviceDb;

        private DeleteTask(String msg) {
            this.msg = msg;

            serviceDb = new ServiceDb(getDatabase());
        }

        protected void onPreExecute() {
        }

        protected Long doInBackground(URL...urls) {
            // Reads the outer mLogId when the task runs on the background thread.
            serviceDb.delete(mLogId);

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

            // On the error-31 path msg is null, so text_service_deleted is shown.
            showToast((msg == null) ? getString(R.string.text_service_deleted) :
                      msg);

            back();
        }
    }
}
