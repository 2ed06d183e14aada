/*
 * Lists the current user's expense types and opens an editor for the tapped one. Each onResume
 * reloads the database handle and calls loadData, which cancels any earlier LoadTask and starts a
 * new one. The task fills mExpenseList in the background, and onPostExecute shows either the empty
 * view or a fresh adapter. The options menu is emptied, so this screen adds no actions.
 */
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
import com.cymetec.android.database.ExpenseDb;
import com.cymetec.android.model.ExpenseType;
import com.cymetec.android.ui.activity.ExpenseTypeEditActivity;
import com.cymetec.android.ui.adapter.ExpenseTypeAdapter;
import com.cymetec.android.util.Util;

import java.net.URL;
import java.util.ArrayList;

public class ExpenseTypeFragment extends BaseRecyclerViewFragment implements ExpenseTypeAdapter.OnItemClickListener {

    /**
     * Assigned on the background thread in doInBackground and read on the main thread in
     * onPostExecute and onClick.
     */
    private ArrayList<ExpenseType> mExpenseList;
    private LoadTask mLoadTask;
    private ExpenseDb mExpenseDb;

    public ExpenseTypeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Created once per view; onResume calls reload on it before each load.
        mExpenseDb = new ExpenseDb(getDatabase());

        // inflate the layout xml
        View v = inflater.inflate(R.layout.layout_recycler, container, false);

        prepareView(v);
        setLayoutType(new Type(Type.LIST));
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        // Clearing without inflating leaves this screen with no option items.
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        // reload database when resume
        mExpenseDb.reload(getDatabase());

        loadData();
    }

    @Override
    public void onClick(int position) {
        // The editor gets the id, name, recurrence id and log count as extras, taken from the
        // loaded row.
        Intent i = new Intent(getLifecycleActivity(), ExpenseTypeEditActivity.class);
        ExpenseType type = mExpenseList.get(position);
        i.putExtra(Util.getIntentName("expense.type.id"), type.id);
        i.putExtra(Util.getIntentName("expense.type.name"), type.name);
        i.putExtra(Util.getIntentName("expense.rc.id"), type.recurrenceId);
        i.putExtra(Util.getIntentName("expense.type.num"), type.numberOfLog);
        startActivity(i);
    }

    @Override
    public void dataAvailable() {
        super.dataAvailable();

        // A new adapter is built on every load rather than updating the old one.
        ExpenseTypeAdapter adapter = new ExpenseTypeAdapter(mExpenseList);
        adapter.setOnItemClickListener(this);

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
        // Each call cancels the earlier task and starts a new one, held for onDestroy.
        if (mLoadTask != null) mLoadTask.cancel(true);
        mLoadTask = new LoadTask();
        mLoadTask.execute();
    }


    /**
     * An inner class, so it reaches the fragment's list, database and view helpers directly.
     */
    public class LoadTask extends AsyncTask<URL, Integer, Long> {

        @Override
        protected void onPreExecute() {
            prepareLoading();
        }

        @Override
        protected Long doInBackground(URL... args) {

            try {
                // On an exception, mExpenseList keeps whatever it held before this load, which is
                // null on the first one.
                mExpenseList = mExpenseDb.getExpenseType(getUser().id);
                // The 1 or 0 result is not read by onPostExecute, which decides only from the
                // list.
                return 1L;
            } catch (Exception e) {
                e.printStackTrace();
                return 0L;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Long result) {

            // No list, or an empty one, shows the empty-data view instead of an adapter.
            if (mExpenseList == null || mExpenseList.size() == 0) {
                noData(getString(R.string.text_data_empty), getString(R.string.text_data_empty_desc),
                        R.drawable.ic_empty_expense);
            } else {
                dataAvailable();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
