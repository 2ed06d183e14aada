package com.cymetec.android.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymetec.android.R;
import com.cymetec.android.database.ServiceDb;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.model.ServiceLog;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.ui.activity.FilterServiceActivity;
import com.cymetec.android.ui.activity.ServiceLogDetailActivity;
import com.cymetec.android.ui.adapter.ServiceLogAdapter;
import com.cymetec.android.ui.dialog.SearchLogDialog;
import com.cymetec.android.util.StringUtil;
import com.cymetec.android.util.Util;

import de.greenrobot.event.EventBus;

import java.net.URL;
import java.util.ArrayList;

/**
 * Lists the service logs of one vehicle, narrowed by a search keyword and an optional filter
 * bundle, with the summed cost shown below the list.
 */
public class ServiceLogFragment extends BaseRecyclerViewFragment
        implements ServiceLogAdapter.OnItemClickListener
{
    public static final int RC_FILTER = 9000;


    // Property
    private SearchLogDialog mSearchDialog;
    private ServiceDb mServiceDb;

    private ArrayList<ServiceLog> mServiceList;
    private Vehicle mVehicle;

    private Bundle mFilterExtras;
    /**
     * The empty string is passed to the query when no search has been entered.
     */
    private String mKeyword = "";

    private View mTotalView;
    private TextView mTotalTv;

    private LoadTask mLoadTask;


    // Public Method
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Runs before the first load in onResume, so that a vehicle and filter taken from the
        // bundle chosen by validateArguments are used for that load.
        setupDefaultVehicle(savedInstanceState);

        mServiceDb = new ServiceDb(getDatabase());

        View view = inflater.inflate(R.layout.layout_recycler_with_total, container, false);
        initContentView(view);

        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Saved state mirrors the arguments so the vehicle index and filter are available again after
     * recreation.
     */
    @Override public void onSaveInstanceState(Bundle outState)
    {
        Bundle args = getArguments();
        if (args != null)
        {
            outState.putAll(args);
        }
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        menu.clear();
        inflater.inflate(R.menu.menu_search_filter, menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_search:
                // open the search panel
                mSearchDialog.show();
                break;

            case R.id.action_filter:
                // Filtering is not offered while the list is empty or not yet loaded.
                // openFilterActivity also reads mVehicle.id, which must be set.
                if (mServiceList == null || mServiceList.size() == 0)
                {
                    // No data available
                    return false;
                }
                openFilterActivity();
                break;
        }
        // Always returns false, leaving the menu event unconsumed.
        return false;
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // openFilterActivity starts the filter screen through the activity, so this runs only if
        // the activity hands the result on to this fragment. The returned bundle replaces the
        // whole filter.
        if (requestCode == RC_FILTER && resultCode == Activity.RESULT_OK)
        {
            mFilterExtras = data.getBundleExtra(Util.getIntentName("extra.filter"));

            loadData();
        }
    }

    @Override public void onResume()
    {
        super.onResume();

        // Registered only while resumed, so vehicle changes made elsewhere are not received in the
        // background. The reload below covers them on return.
        EventBus.getDefault().register(this);

        // Reloaded on every resume to pick up logs added or changed in other screens.
        mServiceDb.reload(getDatabase());

        loadData();
    }

    @Override public void onPause()
    {
        EventBus.getDefault().unregister(this);

        super.onPause();
    }


    @Override public void onDestroy()
    {
        debug("Destroyed: " + getClass().getCanonicalName());

        if(mLoadTask != null)
        {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the finished
            // load does not touch views after destroy.
            mLoadTask.cancel(true);
        }

        super.onDestroy();
    }


    // Implementation ServiceLogAdapter.OnItemClickListener
    @Override public void onClick(int position)
    {
        Intent intent = new Intent(getLifecycleActivity(), ServiceLogDetailActivity.class);
        intent.putExtra(Util.getIntentName("log.id"), mServiceList.get(position).id);
        startActivity(intent);
    }


    // Data
    @Override public void loadData()
    {
        // Each call cancels the earlier task and starts a new one, held for cancellation in
        // onDestroy.
        if (mLoadTask != null) mLoadTask.cancel(true);
        mLoadTask = new LoadTask();
        mLoadTask.execute();
    }


    private class LoadTask extends AsyncTask<URL, Integer, Long>
    {
        /**
         * Runs on the UI thread before {@link #doInBackground}.
         *
         * @see #onPostExecute
         * @see #doInBackground
         */
        @Override
        protected void onPreExecute()
        {
            prepareLoading();
        }

        /**
         * Runs on the UI thread after {@link #doInBackground}.
         *
         * @param aLong The result from doInBackground()
         * @see #onPreExecute
         * @see #doInBackground
         */
        @Override
        protected void onPostExecute(Long aLong)
        {
            // The list is still null when no vehicle could be resolved or the query threw before
            // assigning it.
            if(mServiceList == null || mServiceList.size() == 0)
            {
                // No data available
                noData(getString(R.string.text_log_empty), getString(R.string.text_no_service_log), R.drawable.ic_empty_service);

                mTotalView.setVisibility(View.GONE);
            }
            else
            {
                dataAvailable();
            }
        }

        /**
         * Runs on the UI thread after {@link #publishProgress} is invoked.
         * The specified values are the values passed to {@link #publishProgress}.
         *
         * @param values The values indicating progress.
         * @see #publishProgress
         * @see #doInBackground
         */
        @Override protected void onProgressUpdate(Integer... values) {}

        /**
         * <p>Runs on the UI thread after {@link #cancel(boolean)} is invoked and
         * {@link #doInBackground(Object[])} has finished.</p>
         *
         * <p>The default implementation simply invokes {@link #onCancelled()} and
         * ignores the result. If you write your own implementation, do not call
         * <code>super.onCancelled(result)</code>.</p>
         *
         * @see #cancel(boolean)
         * @see #isCancelled()
         */
        @Override
        protected void onCancelled()
        {
        }

        /**
         * Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         * <p>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected Long doInBackground(URL... params)
        {
            try
            {
                // Falls back to the globally selected vehicle when the arguments named none.
                if (mVehicle == null)
                {
                    mVehicle = getSelectedVehicle();
                }

                if (mVehicle != null)
                {
                    // Keys inside the filter bundle are read without Util.getIntentName, unlike
                    // the key of the bundle itself.
                    if (mFilterExtras != null)
                    {
                        mServiceList = mServiceDb.getList(
                                mVehicle.id,
                                mKeyword,
                                mFilterExtras.getStringArrayList("extra.type"),
                                mFilterExtras.getStringArrayList("extra.action"),
                                mFilterExtras.getStringArrayList("extra.workshop"),
                                mFilterExtras.getBoolean("extra.performer.diy"),
                                mFilterExtras.getBoolean("extra.performer.workshop"),
                                mFilterExtras.getString("extra.date.start"),
                                mFilterExtras.getString("extra.date.end"),
                                mFilterExtras.getInt("extra.odometer.start"),
                                mFilterExtras.getInt("extra.odometer.end"),
                                mFilterExtras.getDouble("extra.cost.min"),
                                mFilterExtras.getDouble("extra.cost.max"));
                    }
                    else
                    {
                        // Unfiltered query: null lists, both performer flags false, empty dates
                        // and zero odometer and cost bounds.
                        mServiceList = mServiceDb.getList(mVehicle.id, mKeyword, null, null, null, false, false, "", "", 0, 0, 0, 0);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();

                // onPostExecute ignores this value and checks only the list.
                return 0L;
            }

            return 1L;
        }
    }


    /**
     * Receives Vehicle events from EventBus while resumed. Switching vehicle drops the current
     * filter but keeps the search keyword, then reloads.
     */
    public void onEvent(Vehicle vehicle)
    {
        debug("Vehicle selected " + vehicle.name);
        mVehicle = vehicle;

        mFilterExtras = null;

        loadData();
    }


    // Local Method
    private void initContentView(View view)
    {
        // Init recycler view
        prepareView(view);
        setLayoutType(new Type(Type.LIST));

        // Init the Search Dialog
        mSearchDialog = new SearchLogDialog(getLifecycleActivity(), getLifecycleActivity().getFragmentManager(), (keyword, startDate, endDate) -> {
            // Search with the entered keyword
            mKeyword = keyword;

            loadData();
        });


        // Init total view
        mTotalView = view.findViewById(R.id.layout_total);
        mTotalTv = (TextView) view.findViewById(R.id.tv_total);
    }

    private void setupDefaultVehicle(Bundle args)
    {
        Bundle extras = validateArguments(args);
        if (extras != null)
        {
            String vehicleIdx = extras.getString(Util.getIntentName("vehicle.idx"));
            // A missing or empty index leaves mVehicle null, to be resolved in doInBackground.
            if (vehicleIdx != null && !vehicleIdx.equals(""))
                mVehicle = new VehicleDb(getDatabase()).getDetail(vehicleIdx);

            mFilterExtras = extras.getBundle(Util.getIntentName("extra.filter"));
        }
    }

    private void openFilterActivity()
    {
        Intent intent = new Intent(getLifecycleActivity(), FilterServiceActivity.class);
        intent.putExtra(Util.getIntentName("extra.filter"), mFilterExtras);


        intent.putExtra(Util.getIntentName("vehicle.idx"), getSelectedVehicleIdx());
        intent.putExtra(Util.getIntentName("vehicle.id"), mVehicle.id);

        getLifecycleActivity().startActivityForResult(intent, RC_FILTER);
    }


    /**
     * Sums the total of every loaded log. For example, 150000 + 75000.5 gives 225000.5, which is
     * then formatted by StringUtil.formatHarga.
     */
    private double getTotalCost()
    {
        int size = mServiceList.size();

        double total = 0;
        for (int i = 0; i < size; i++)
        {
            total += mServiceList.get(i).total;
        }

        return total;
    }

    @Override public void dataAvailable()
    {
        super.dataAvailable();

        // A new adapter is built on every load rather than updating the existing one.
        ServiceLogAdapter adapter = new ServiceLogAdapter(getLifecycleActivity(), mServiceList);
        adapter.setOnItemClickListener(this);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(adapter);

        mTotalView.setVisibility(View.VISIBLE);
        mTotalTv.setText(StringUtil.formatHarga(getTotalCost()));
    }

}
