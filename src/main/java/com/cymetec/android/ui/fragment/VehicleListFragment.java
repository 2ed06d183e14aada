/*
 * Lists the signed-in user's vehicles in a RecyclerView, and each row can be opened, shared,
 * edited or deleted. loadData refreshes the database helpers and runs LoadTask to fetch the user's
 * list, and dataAvailable builds a new adapter over that list. A delete goes through a
 * confirmation alert and then a server call. A success result runs UpdateTask, which applies the
 * returned Sync locally, while error code 31 runs DeleteTask, which removes the vehicle locally.
 * Both tasks re-read mVehicleList, dismiss the shared progress dialog and redraw the list.
 */
package com.cymetec.android.ui.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;

import com.cymetec.android.R;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.http.impl.callback.SyncResponseHandler;
import com.cymetec.android.http.impl.client.VehicleConnection;
import com.cymetec.android.model.Sync;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.ui.activity.AddVehicleActivity;
import com.cymetec.android.ui.activity.SearchActivity;
import com.cymetec.android.ui.activity.VehicleDetailActivity;
import com.cymetec.android.ui.adapter.ListPopupAdapter;
import com.cymetec.android.ui.adapter.VehicleRecycleAdapter;
import com.cymetec.android.ui.dialog.CustomAlert;
import com.cymetec.android.ui.dialog.SearchDialog;
import com.cymetec.android.util.Util;

import java.net.URL;
import java.util.ArrayList;

public class VehicleListFragment extends BaseRecyclerViewFragment
        implements VehicleRecycleAdapter.OnItemClickListener{
    /**
     * Request code used when the edit screen is started from the row popup.
     */
    private static final int REQ_EDIT = 1000;

    private SearchDialog mSearchDialog;
    private ProgressDialog mProgressDialog;
    private VehicleDb mVehicleDb;
    /**
     * Each background task replaces the whole list. The row callbacks index into it by adapter
     * position.
     */
    private ArrayList<Vehicle> mVehicleList;
    private LoadTask mLoadTask;
    private SyncDb mSyncDb;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.layout_recycler2, container, false);

        // The helpers must exist before loadData, because loadData starts by reloading them.
        initDatabase();
        initContentView(view);

        loadData();
        setHasOptionsMenu(true);
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the helpers with the current database without fetching the list again.
        reloadDatabase();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        menuInflater.inflate(R.menu.menu_search, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                mSearchDialog.show();
                break;
        }

        // Search is the only item handled here, and the return value comes from the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(int position) {
        Intent intent = new Intent(getLifecycleActivity(), VehicleDetailActivity.class);
        // The adapter is built over this same list, so the position maps directly to a vehicle.
        intent.putExtra(Util.getIntentName("vehicle.idx"), mVehicleList.get(position).id);
        startActivity(intent);
    }

    @Override
    public void onShareClick(View view, int position) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        // Shares the URL built by Util.createShareUrl for this vehicle, as plain text, through the
        // system chooser.
        share.putExtra(Intent.EXTRA_TEXT, Util.createShareUrl(mVehicleList.get(position).id));
        share.setType("text/plain");
        startActivity(Intent.createChooser(share, getResources().getText(R.string.text_share_to)));
    }

    @Override
    public void onMoreClick(View view, int position) {

        // Menu order matters: the popup listener treats index 0 as edit and index 1 as delete.
        ListPopupAdapter.ListItem[] items = {
                new ListPopupAdapter.ListItem(R.drawable.ic_edit, getString(R.string.text_edit)),
                new ListPopupAdapter.ListItem(R.drawable.ic_delete, getString(R.string.text_delete))
        };

        ListPopupAdapter adapter = new ListPopupAdapter(getLifecycleActivity(), R.layout.list_item_popup, items);

        final ListPopupWindow popup = new ListPopupWindow(getLifecycleActivity());
        popup.setAdapter(adapter);
        popup.setAnchorView(view);
        popup.setModal(true);
        popup.setContentWidth((int) getResources().getDimension(R.dimen.popup_width));
        // The negative offset moves the popup left by popup_offset from its anchor.
        popup.setHorizontalOffset(-((int) getResources().getDimension(R.dimen.popup_offset)));

        popup.setOnItemClickListener((AdapterView<?> adapterView, View itemView, int index, long id)-> {

            if (index == 0) {
                Intent intent = new Intent(getLifecycleActivity(), AddVehicleActivity.class);
                // These flags open AddVehicleActivity in edit mode for this vehicle id.
                intent.putExtra(Util.getIntentName("launch"), false);
                intent.putExtra(Util.getIntentName("edit"), true);
                intent.putExtra(Util.getIntentName("id"), mVehicleList.get(position).id);
                intent.putExtra(Util.getIntentName("skip"), false);
                getLifecycleActivity().startActivityForResult(intent, REQ_EDIT);

            } else if (index == 1) {
                confirmDelete(mVehicleList.get(position).id);
            }

            popup.dismiss();
        });

        popup.show();
    }

    @Override
    public void dataAvailable() {
        super.dataAvailable();

        final VehicleRecycleAdapter adapter = new VehicleRecycleAdapter(getLifecycleActivity(), mVehicleList);
        adapter.setOnItemClickListener(this);
        // The recycler is told its size does not depend on the adapter's contents.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(adapter);
    }


    @Override
    public void onDestroy() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the finished load
        // does not touch a fragment that is gone.
        if (mLoadTask != null) mLoadTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public void loadData() {
        // The helpers are refreshed first, so the task queries the current database.
        reloadDatabase();
        // Each call cancels the earlier task and starts a new one, held for onDestroy.
        if (mLoadTask != null) mLoadTask.cancel(true);
        mLoadTask = new LoadTask();
        mLoadTask.execute();
    }


    private class LoadTask extends AsyncTask<URL, Integer, Long> {

        protected void onPreExecute() {
            prepareLoading();
        }

        protected Long doInBackground(URL... urls) {
            long value = 1;

            try {
                // If this throws, the previous list is kept and 0 is returned. onPostExecute
                // ignores that value and checks only the list.
                mVehicleList = mVehicleDb.getList(getUser().id);

            } catch (Exception e) {
                e.printStackTrace();
                value = 0;
            }

            return value;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Long result) {

            // An empty or null list shows the empty state instead of building an adapter.
            if (mVehicleList == null || mVehicleList.size() == 0) {
                noData(getString(R.string.text_vehicle_empty), getString(R.string.text_vehicle_empty_desc));

            } else {
                dataAvailable();
            }
        }

        protected void onCancelled() {
        }
    }


    /**
     * Applies the Sync record returned by the server, then re-reads the list on a background
     * thread. msg is shown as a toast when it finishes.
     */
    private class UpdateTask extends AsyncTask<URL, Integer, Long> {
        Sync sync;
        String msg;

        private UpdateTask(Sync sync, String msg) {
            this.sync = sync;
            this.msg = msg;
        }

        protected void onPreExecute() {
        }

        protected Long doInBackground(URL... urls) {

            // The sync update is applied before the fetch, so the re-read list reflects the server
            // change.
            mSyncDb.update(sync);
            mVehicleList = mVehicleDb.getList(getUser().id);
            return (long)0;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Long result) {
            // Closes the progress dialog that delete opened before the network call.
            mProgressDialog.dismiss();
            showToast(msg);

            if (mVehicleList.size() == 0) {
                noData(getString(R.string.text_vehicle_empty), getString(R.string.text_vehicle_empty_desc));

            } else {
                dataAvailable();
            }
        }

        protected void onCancelled() {
        }
    }


    /**
     * Removes the vehicle only from the local database. delete runs it when the server reports
     * error code 31.
     */
    private class DeleteTask extends AsyncTask<URL, Integer, Long> {
        String id, msg;

        private DeleteTask(String id, String msg) {
            this.id = id;
            this.msg = msg;
        }

        protected void onPreExecute() {
        }

        protected Long doInBackground(URL... urls) {

            mVehicleDb.delete(id);
            mVehicleList = mVehicleDb.getList(getUser().id);
            return (long)0;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Long result) {
            mProgressDialog.dismiss();
            // delete passes null, so the default deleted text is shown.
            showToast(msg == null ? getString(R.string.text_vehicle_deleted) : msg);

            if (mVehicleList.size() == 0) {
                noData(getString(R.string.text_vehicle_empty), getString(R.string.text_vehicle_empty_desc));

            } else {
                dataAvailable();
            }
        }

        protected void onCancelled() {
        }
    }


    private void initDatabase() {
        mVehicleDb = new VehicleDb(getDatabase());
        mSyncDb = new SyncDb(getDatabase());
    }

    private void reloadDatabase() {
        mVehicleDb.reload(getDatabase());
        mSyncDb.reload(getDatabase());
    }



    private void initContentView(View view) {
        // The search dialog opens SearchActivity with the keyword instead of filtering this list.
        mSearchDialog = new SearchDialog(getLifecycleActivity(), s-> {
            Intent intent = new Intent(getLifecycleActivity(), SearchActivity.class);
            intent.putExtra(Util.getIntentName("extra.keyword"), s);
            startActivity(intent);
        });

        mProgressDialog = new ProgressDialog(getLifecycleActivity());
        mProgressDialog.setMessage(getString(R.string.text_deleting));
        // The dialog cannot be cancelled, so it stays until a delete callback or task dismisses
        // it.
        mProgressDialog.setCancelable(false);

        prepareView(view);
        setLayoutType(new Type(Type.LIST));
    }


    private void confirmDelete(final String id) {
        // Alert id 1 with cancel and yes buttons. Only the positive button starts the delete.
        showAlert(1, getString(R.string.text_confirm_delete), R.string.text_cancel,
                R.string.text_yes, new CustomAlert.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick(int position) {
                        delete(id);
                    }
                    @Override
                    public void onNegativeClick(int position) {
                    }
                });
    }

    private void delete(final String id) {
        // Every server callback path dismisses this dialog: an ok result through UpdateTask, a
        // zero result directly, and an error either directly or through DeleteTask.
        mProgressDialog.show();

        // The connection is authorised with the client and user tokens.
        VehicleConnection service = new VehicleConnection(getClientToken(), getUserToken());
        service.delete(id, new SyncResponseHandler() {
            @Override
            public void onOkResult(Sync sync, String message) {
                new UpdateTask(sync, message).execute();
            }

            @Override
            public void onZeroResult(String message) {
                // A zero result only closes the dialog, with no toast and no reload.
                mProgressDialog.dismiss();
            }

            @Override
            public void onError(int code, String message) {

                // Error code 31 falls back to a local-only delete. Any other code closes the
                // dialog and shows the server message.
                if (code == 31) {
                    new DeleteTask(id, null).execute();

                } else {
                    mProgressDialog.dismiss();
                    showToast(message);
                }
            }
        });
    }
}
