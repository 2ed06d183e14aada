package com.cymetec.android.ui.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cymetec.android.model.Vehicle;
import com.cymetec.android.ui.activity.BaseActivity;
import com.cymetec.android.util.Debug;

/**
 * Base of the app's fragments. The database, the selected vehicle and the user all come from the
 * host, which must be a BaseActivity.
 */
public class BaseFragment extends Fragment {

    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    public SQLiteDatabase getDatabase() {
        return getBaseActivity().getDatabase();
    }

    public Vehicle getSelectedVehicle() {
        return getBaseActivity().getSelectedVehicle();
    }

    public int getSelectedVehicleIdx() {
        return getBaseActivity().getSelectedVehicleIdx();
    }

    public void debug(String tag) {
        Debug.i(tag);
    }

    /**
     * The dashboard layout holds no tips view, so there is nothing to show.
     */
    protected void checkTips(View view) {
    }

    protected Bundle validateArguments(Bundle savedInstanceState) {
        // Saved state wins over the arguments when the fragment is recreated.
        return savedInstanceState == null ? getArguments() : savedInstanceState;
    }
}
