/*
 * Drives the odometer section of the app through Robolectric. Helpers open the section's history
 * tab, press its add button, fill the add form and save it. Each test then checks the dashboard
 * figures, the history list and search, or the odometer_log table. Each test signs in under its
 * own account, so the counts start from the vehicle's purchase reading alone.
 */
package com.cymetec.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.cymetec.android.R;
import com.cymetec.android.ui.fragment.OdometerDashboardFragment;
import com.cymetec.android.ui.fragment.OdometerFragment;
import com.cymetec.android.ui.fragment.OdometerLogFragment;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The odometer section, from sign-in and the drawer, against the stubs/ server. */
public class OdometerJobsTest extends SectionTestBase {

    /**
     * Counts the readings the user logged. Rows with ol_init = 1 are left out; per the dashboard
     * test's comment, that is the reading stored with the vehicle at purchase.
     */
    private static final String READINGS = "SELECT COUNT(*) FROM odometer_log WHERE ol_init != 1";

    /**
     * The add button is looked up in OdometerFragment's view, so the history tab (index 1) must be
     * opened first, as done here.
     */
    private static OdometerLogAddActivity startAdd(MainActivity main) {
        openSection(main, R.id.nav_odometer, 1);
        fragment(main, OdometerFragment.class).getView().findViewById(R.id.fab).performClick();
        return next(OdometerLogAddActivity.class);
    }

    /** The history tab's + button and the add form. */
    private static void addReading(MainActivity main, int[] date, String km, String notes) {
        OdometerLogAddActivity add = startAdd(main);
        // A null date keeps the form's default date. The dashboard test relies on this so that
        // both readings fall in the current month and year.
        if (date != null) pickDate(add, R.id.view_date, "date", date[0], date[1], date[2]);
        type(add, R.id.et_kilometer, km);
        type(add, R.id.et_notes, notes);
        menu(add, R.id.action_done);
        // Hands the finished add screen back to the main activity, so the history can show the new
        // reading before the next step.
        returnTo(main, add);
    }

    @Test
    public void sectionDashboardHistoryAndSearch() throws Exception {
        MainActivity main = (MainActivity) signIn("odo-dasbor@contoh.id", true);
        openSection(main, R.id.nav_odometer, 0);
        // the reading made with the vehicle (at purchase) is not a log of its own
        View empty = fragment(main, OdometerDashboardFragment.class).getView();
        // The dashboard loads asynchronously, so waitFor polls until the empty title appears.
        waitFor(() -> text(empty, R.id.tv_title_empty).equals(main.getString(R.string.text_log_empty)));

        addReading(main, null, "12100", "servis berkala");
        addReading(main, null, "12500", "mudik lebaran");
        openSection(main, R.id.nav_odometer, 0);
        View dash = fragment(main, OdometerDashboardFragment.class).getView();
        // 400 km is 12500 minus 12100. The month's trip runs between the logged readings, not from
        // the purchase reading.
        waitFor(() -> text(dash, R.id.tv_trip_this_month).equals("400 km"));
        assertEquals("400 km", text(dash, R.id.tv_trip_this_year));
        // from the purchase reading (0 km) on
        assertEquals("12,500 km", text(dash, R.id.tv_trip_total));

        selectTab(main, 1);
        OdometerLogFragment history = fragment(main, OdometerLogFragment.class);
        list(history, 2);
        menu(main, R.id.action_search);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.et_keyword)).setText("MUDIK");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The history row shows the plain km value with no separator, unlike the dashboard.
        assertEquals("12500 km", text(tapRow(history, 1, -1), R.id.tv_ol_odometer));
    }

    @Test
    public void addReadingRefusingEmptyKilometer() throws Exception {
        MainActivity main = (MainActivity) signIn("odo-tambah@contoh.id", true);
        OdometerLogAddActivity add = startAdd(main);
        menu(add, R.id.action_done);
        // Saving with the km field empty puts the error on its TextInputLayout, and the screen
        // stays open.
        assertEquals(add.getString(R.string.text_no_empty), ((TextInputLayout) add.findViewById(R.id.til_kilometer)).getError());
        assertFalse(add.isFinishing());

        // The helper takes a 1-based month here, since the stored date below reads 2025-01-05.
        pickDate(add, R.id.view_date, "date", 2025, 1, 5);
        type(add, R.id.et_kilometer, "12345");
        menu(add, R.id.action_done);
        returnTo(main, add);
        list(fragment(main, OdometerLogFragment.class), 1);
        // Joins the km value and the first 10 characters of ol_date, so one query checks both
        // fields.
        assertEquals("12345|2025-01-05", one("SELECT ol_odometer||'|'||substr(ol_date,1,10) FROM odometer_log WHERE ol_init != 1"));
    }

    @Test
    public void editThenDeleteReading() throws Exception {
        MainActivity main = (MainActivity) signIn("odo-ubah@contoh.id", true);
        addReading(main, new int[]{2025, 3, 10}, "12100", "");
        addReading(main, new int[]{2025, 4, 10}, "12400", "");
        // With two readings, the first row is the newer 12400 reading, as the form's value below
        // confirms.
        tapRow(fragment(main, OdometerLogFragment.class), 2, 0);
        OdometerLogEditActivity edit = next(OdometerLogEditActivity.class);
        // The edit form shows the stored value with a thousands separator, yet typing a plain
        // 12450 is accepted.
        assertEquals("12,400", ((TextView) edit.findViewById(R.id.et_kilometer)).getText().toString());
        type(edit, R.id.et_kilometer, "12450");
        menu(edit, R.id.action_done);
        waitFor(edit::isFinishing);
        assertEquals("12450", one("SELECT MAX(ol_odometer) FROM odometer_log"));

        openSection(main, R.id.nav_odometer, 1);
        tapRow(fragment(main, OdometerLogFragment.class), 2, 0);
        OdometerLogEditActivity delete = next(OdometerLogEditActivity.class);
        menu(delete, R.id.action_delete);
        // Accepts the delete confirmation; the screen only finishes after that.
        confirm();
        waitFor(delete::isFinishing);
        // Only the 12100 reading remains, so the deleted row was the one that had been edited to
        // 12450.
        assertEquals("1", one(READINGS));
        assertEquals("12100", one("SELECT MAX(ol_odometer) FROM odometer_log"));
    }
}
