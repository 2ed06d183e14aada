package com.cymetec.android.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cymetec.android.R;
import com.cymetec.android.database.ServiceDb;
import com.cymetec.android.model.SparePart;
import com.cymetec.android.ui.activity.SparePartEditActivity;
import com.cymetec.android.ui.adapter.SparePartAdapter;
import com.cymetec.android.util.Util;

import java.net.URL;
import java.util.ArrayList;

/**
 * Lists the current user's spare parts. Tapping one opens its edit screen.
 */
public class SparePartFragment extends BaseRecyclerViewFragment
        implements SparePartAdapter.OnItemClickListener
{
    // Property
    private ServiceDb mServiceDb;

    private ArrayList<SparePart> mServiceList;

    private LoadTask mLoadTask;


    // Public Method
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mServiceDb = new ServiceDb(getDatabase());

        View view = inflater.inflate(R.layout.layout_recycler, container, false);
        prepareView(view);
        setLayoutType(new Type(Type.LIST));

        // Required so onCreateOptionsMenu is called and can empty the menu for this tab.
        setHasOptionsMenu(true);

        return view;
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Removes items other fragments added, such as the search and filter actions of
        // ServiceLogFragment, leaving this tab with no options.
        menu.clear();
    }

    @Override public void onResume()
    {
        super.onResume();

        // Reloaded on every resume so edits made in SparePartEditActivity show on return.
        mServiceDb.reload(getDatabase());
        loadData();
    }

    // Implementation SparePartAdapter.OnItemClickListener
    @Override public void onClick(int position)
    {
        Intent intent = new Intent(getLifecycleActivity(), SparePartEditActivity.class);
        SparePart sparePart = mServiceList.get(position);
        // The edit screen receives the id, name and number of logs that use this part, under keys
        // named sparepart.type.
        intent.putExtra(Util.getIntentName("sparepart.type.id"), sparePart.id);
        intent.putExtra(Util.getIntentName("sparepart.type.name"), sparePart.name);
        intent.putExtra(Util.getIntentName("sparepart.type.num"), sparePart.numberOfLog);
        startActivity(intent);
    }


    // Data
    @Override public void dataAvailable()
    {
        super.dataAvailable();

        SparePartAdapter adapter = new SparePartAdapter(mServiceList);
        adapter.setOnItemClickListener(this);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(adapter);
    }

    @Override public void onDestroy()
    {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the finished load
        // does not touch a fragment that is gone.
        if (mLoadTask != null) mLoadTask.cancel(true);

        super.onDestroy();
    }

    @Override public void loadData()
    {
        // Each call cancels the earlier task and starts a new one, held for onDestroy.
        if (mLoadTask != null) mLoadTask.cancel(true);
        mLoadTask = new LoadTask();
        mLoadTask.execute();
    }

    public class LoadTask extends AsyncTask<URL, Integer, Long>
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
         * Runs on the UI thread after {@link #publishProgress} is invoked.
         * The specified values are the values passed to {@link #publishProgress}.
         *
         * @param values The values indicating progress.
         * @see #publishProgress
         * @see #doInBackground
         */
        @Override
        protected void onProgressUpdate(Integer... values)
        {
        }

        /**
         * Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.<br />
         * <br />
         * This method won't be invoked if the task was cancelled.
         *
         * @param aLong The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(Long aLong)
        {
            // The list is assigned only when the query succeeds in doInBackground, so it is still
            // null if the first query threw. That, or an empty result, shows the placeholder.
            if (mServiceList == null || mServiceList.size() == 0)
            {
                // No data available
                noData(getString(R.string.text_data_empty), getString(R.string.text_data_empty_desc), R.drawable.ic_empty_service);
            }
            else
            {
                dataAvailable();
            }
        }

        /**
         * <p>Runs on the UI thread after {@link #cancel(boolean)} is invoked and
         * {@link #doInBackground(Object[])} has finished.</p>
         * <p>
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
                // Queried by the current user's id, not by vehicle, so the same parts appear for
                // every vehicle.
                mServiceList = mServiceDb.getSparePart(getUser().id);

                return 1L;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // onPostExecute does not read this value.
                return 0L;
            }
        }
    }
}
