package com.cymetec.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cymetec.android.AppTestBase;
import com.cymetec.android.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Moves through the main drawer's log sections as a user does. */
abstract class SectionTestBase extends AppTestBase {

    /** A tap on a drawer item, then on one of the section's tabs. */
    static void openSection(MainActivity main, int navId, int tab) {
        openDrawerItem(main, navId);
        selectTab(main, tab);
    }

    /** The list of a section tab once its loader has filled it. */
    static RecyclerView list(Fragment f, int expected) {
        RecyclerView rv = f.getView().findViewById(R.id.rv_data);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == expected);
        return rv;
    }

    /** Lays out a list's rows and taps one (-1: none); returns the first row's view. */
    static View tapRow(Fragment f, int rows, int row) {
        RecyclerView rv = list(f, rows);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        if (row >= 0) rv.getChildAt(row).findViewById(R.id.layout_container).performClick();
        return rv.getChildAt(0);
    }

    /** The screen the app started last, kept with its controller for pause and resume. */
    static <T extends Activity> ActivityController<T> open(Class<T> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    static void menu(Activity a, int itemId) {
        shadowOf(a).clickMenuItem(itemId);
        idle();
    }

    /** Opens a date picker from its field, taps a day (month 1-12) and confirms. */
    static void pickDate(Activity a, int fieldId, String tag, int year, int month, int day) {
        click(a, fieldId);
        a.getFragmentManager().executePendingTransactions();
        DatePickerDialog picker = (DatePickerDialog) a.getFragmentManager().findFragmentByTag(tag);
        picker.onDayOfMonthSelected(year, month - 1, day);
        picker.notifyOnDateListener();
        picker.dismiss();
        idle();
    }

    /** Picks the spinner row showing the given text; false when there is none. */
    static boolean choose(Spinner sp, String text) {
        for (int i = 0; i < sp.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(sp.getAdapter().getItem(i)))) {
                sp.setSelection(i);
                idle();
                return true;
            }
        }
        return false;
    }
}
