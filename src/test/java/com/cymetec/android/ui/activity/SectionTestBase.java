package com.cymetec.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cymetec.android.AppTestBase;
import com.cymetec.android.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Moves through the main drawer's log sections as a user does (jobs 27-35). */
abstract class SectionTestBase extends AppTestBase {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on a drawer item, then on one of the section's tabs. */
    static void openSection(MainActivity main, int navId, int tab) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(navId));
        idle();
        selectTab(main, tab);
    }

    static void selectTab(MainActivity main, int tab) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        idle();
    }

    /** The section's live fragment of that class (the newest, if an old one is still leaving). */
    static <T extends Fragment> T fragment(MainActivity main, Class<T> cls) {
        T found = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.isAdded() && !f.isRemoving()) found = cls.cast(f);
        }
        if (found == null) throw new AssertionError("no " + cls.getSimpleName());
        return found;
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

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first value a query on the app's database gives. */
    static String one(String sql) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/data/com.cymetec.android/cymetec.db", null, 0);
             Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The screen the app started last, kept with its controller for pause and resume. */
    static <T extends Activity> ActivityController<T> open(Class<T> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Waits for a screen to close, then hands its result to the screen that started it. */
    static void returnTo(Activity caller, Activity finished) {
        waitFor(finished::isFinishing);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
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

    /** Taps the positive button of the confirmation the app shows. */
    static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
