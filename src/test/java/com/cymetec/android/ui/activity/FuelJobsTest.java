/*
 * Robolectric tests of the fuel section: adding logs, including a station made from the spinner's
 * "new" row, the dashboard figures, keyword search, the filter screen, and the detail screen's
 * edit and delete. The helpers build on each other: addFuel opens the add form through startAdd,
 * picks or creates a station with choose and newStation, and saves. shows and list wait for the
 * history fragment to reach a row count and total. filter and openNewest then act on that history.
 * Each test signs in with its own address, and every log is priced at 10000 per litre.
 */
package com.cymetec.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymetec.android.R;
import com.cymetec.android.http.impl.client.FuelLogConnection;
import com.cymetec.android.ui.fragment.FuelDashboardFrament;
import com.cymetec.android.ui.fragment.FuelFragment;
import com.cymetec.android.ui.fragment.FuelLogFragment;
import com.cymetec.android.ui.fragment.LocationFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.rey.material.widget.Switch;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The fuel section, from sign-in and the drawer, against the stubs/ server. */
public class FuelJobsTest extends SectionTestBase {

    /**
     * Dates given to pickDate as {year, month, day}. MAR and APR fall in different months of the
     * same year.
     */
    private static final int[] MAR = {2025, 3, 10}, APR = {2025, 4, 10};

    /** The history tab's + button. */
    private static FuelLogAddActivity startAdd(MainActivity main) {
        // Tab 1 of the fuel section is the history list.
        openSection(main, R.id.nav_fuel, 1);
        // The add button is looked up inside the FuelFragment's view, not in the activity.
        fragment(main, FuelFragment.class).getView().findViewById(R.id.fab).performClick();
        return next(FuelLogAddActivity.class);
    }

    /** The station list's "new" row: a station made on the spot, then selected. */
    private static void newStation(FuelLogAddActivity add, String name) {
        Spinner location = add.findViewById(R.id.sp_location);
        // Choosing the "new item" entry by its text starts LocationAddActivity instead of
        // selecting a station.
        choose(location, add.getString(R.string.text_new_item));
        LocationAddActivity loc = next(LocationAddActivity.class);
        type(loc, R.id.et_name, name);
        menu(loc, R.id.action_done);
        returnTo(add, loc);
        // After the station is saved, the form's spinner selects the new name, so callers can go
        // on filling the form.
        assertEquals(name, location.getSelectedItem());
    }

    /** The add path, with the station picked or made on the spot. */
    private static void addFuel(MainActivity main, int[] date, String fuel, String station, String km, String litre,
            String total, String notes) {
        FuelLogAddActivity add = startAdd(main);
        // A null date leaves the form's default date in place.
        if (date != null) pickDate(add, R.id.view_date, "date", date[0], date[1], date[2]);
        choose(add.findViewById(R.id.sp_fuel), fuel);
        // choose returns false when no entry has that text, and only then is the station created.
        if (!choose(add.findViewById(R.id.sp_location), station)) newStation(add, station);
        type(add, R.id.et_kilometer, km);
        type(add, R.id.et_litre, litre);
        // Every log is priced at 10000, so the totals passed in equal litres × 10000.
        type(add, R.id.et_price, "10000");
        type(add, R.id.et_total, total);
        type(add, R.id.et_notes, notes);
        ((Switch) add.findViewById(R.id.sv_full)).setChecked(true);
        menu(add, R.id.action_done);
        returnTo(main, add);
    }

    /** Waits until the history lists that many logs with that total. */
    private static void shows(FuelLogFragment history, int rows, String total) {
        RecyclerView rv = history.getView().findViewById(R.id.rv_data);
        // Both the row count and the total text must match, since the list can update before the
        // total does.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == rows
                && text(history.getView(), R.id.tv_total).equals(total));
    }

    @Test
    public void addFuelLogWithNewStationRefusingEmptyCost() throws Exception {
        MainActivity main = (MainActivity) signIn("bbm-tambah@contoh.id", true);
        FuelLogAddActivity add = startAdd(main);
        newStation(add, "SPBU Dago");
        type(add, R.id.et_kilometer, "12100");
        type(add, R.id.et_litre, "30");
        type(add, R.id.et_price, "10000");
        menu(add, R.id.action_done);
        // With the total empty, done sets the error on til_total and the screen stays open.
        assertEquals(add.getString(R.string.text_no_empty), ((TextInputLayout) add.findViewById(R.id.til_total)).getError());
        assertFalse(add.isFinishing());

        // the cost is filled from price x litres when its field gets focus
        add.findViewById(R.id.et_total).requestFocus();
        // Focusing the total computes 30 × 10000 = 300000, shown with a grouping comma.
        assertEquals("300,000", text(add.getWindow().getDecorView(), R.id.et_total));
        menu(add, R.id.action_done);
        returnTo(main, add);
        shows(fragment(main, FuelLogFragment.class), 1, "Rp 300,000");
        // No fuel was chosen, so the spinner's default, Premium, is stored. The fuel table is
        // joined as ft_id to fl_id.
        assertEquals("12100|30.0|Premium|SPBU Dago", one("SELECT fl_odometer||'|'||fl_litre||'|'||b.fl_name||'|'||lc_name"
                + " FROM fuel_log a JOIN fuel b ON a.ft_id = b.fl_id JOIN location USING(lc_id)"));
    }

    @Test
    public void sectionTabsShowFiguresOfTheLogsEntered() throws Exception {
        MainActivity main = (MainActivity) signIn("bbm-dasbor@contoh.id", true);
        openSection(main, R.id.nav_fuel, 0);
        View dash = fragment(main, FuelDashboardFrament.class).getView();
        // Before any log is entered, the dashboard shows the empty-log message.
        waitFor(() -> text(dash, R.id.tv_title_empty).equals(main.getString(R.string.text_log_empty)));

        addFuel(main, MAR, "Premium", "SPBU Dago", "12100", "30", "300000", "");
        // The second log keeps the default date, so it is the only one counted for this month and
        // shown as the latest.
        addFuel(main, null, "Pertamax", "SPBU Dago", "12400", "20", "200000", "");
        openSection(main, R.id.nav_fuel, 0);
        View figures = fragment(main, FuelDashboardFrament.class).getView();
        waitFor(() -> text(figures, R.id.tv_refuel_total).equals("2"));
        assertEquals("Rp 500,000", text(figures, R.id.tv_cost_total));
        assertEquals("Rp 200,000", text(figures, R.id.tv_cost_this_month));
        assertEquals("Rp 200,000", text(figures, R.id.tv_cost_latest));
        // The litre total is 30 + 20 = 50.
        assertEquals("50 L", text(figures, R.id.tv_litre_total));
        // 300 km on the 20 litres of the second full tank
        assertEquals("15 km/l", text(figures, R.id.tv_fc_best));
        // This matches 200000 over the 300 km trip, which is 666.7, rounded to 667.
        assertEquals("Rp 667", text(figures, R.id.tv_avg_cost_perkm));

        // Tab 2 is the station list, where the Dago row counts both logs.
        selectTab(main, 2);
        assertEquals("2 riwayat", text(tapRow(fragment(main, LocationFragment.class), 1, -1), R.id.tv_type));
    }

    @Test
    public void searchMatchesNotesFuelAndStation() throws Exception {
        MainActivity main = (MainActivity) signIn("bbm-cari@contoh.id", true);
        addFuel(main, MAR, "Premium", "SPBU Dago", "12100", "30", "300000", "lewat tol cipularang");
        addFuel(main, APR, "Pertamax", "SPBU Pasteur", "12400", "20", "200000", "harian");
        FuelLogFragment history = fragment(main, FuelLogFragment.class);
        shows(history, 2, "Rp 500,000");
        // Each keyword finds one log: "TOL" in the first log's notes regardless of case,
        // "pertamax" in the fuel name and "pasteur" in the station. A later search replaces the
        // earlier one, otherwise "pertamax" after "TOL" would find nothing.
        for (String[] c : new String[][]{{"TOL", "Rp 300,000"}, {"pertamax", "Rp 200,000"}, {"pasteur", "Rp 200,000"}}) {
            menu(main, R.id.action_search);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((TextView) dialog.findViewById(R.id.et_keyword)).setText(c[0]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shows(history, 1, c[1]);
        }
    }

    /** One pass through the filter screen: the checkboxes named are ticked after clearing the form. */
    private static void filter(MainActivity main, int[] from, int[] to, String... ticks) {
        menu(main, R.id.action_filter);
        FilterFuelActivity f = next(FilterFuelActivity.class);
        // The form is cleared first, so the dates and ticks of an earlier pass do not carry over.
        menu(f, R.id.action_clear);
        if (from != null) pickDate(f, R.id.view_start_date, "sdate", from[0], from[1], from[2]);
        if (to != null) pickDate(f, R.id.view_end_date, "edate", to[0], to[1], to[2]);
        // Fuel types and stations are matched by checkbox label, and every child of both layouts
        // is cast to a CheckBox.
        for (int layout : new int[]{R.id.layout_fuel, R.id.layout_station}) {
            LinearLayout boxes = f.findViewById(layout);
            for (int i = 0; i < boxes.getChildCount(); i++) {
                CheckBox box = (CheckBox) boxes.getChildAt(i);
                for (String t : ticks) if (t.equals(box.getText().toString())) box.setChecked(true);
            }
        }
        menu(f, R.id.action_done);
        returnTo(main, f);
    }

    @Test
    public void filterByDateFuelAndStation() throws Exception {
        MainActivity main = (MainActivity) signIn("bbm-saring@contoh.id", true);
        addFuel(main, MAR, "Premium", "SPBU Dago", "12100", "30", "300000", "");
        addFuel(main, new int[]{2025, 6, 20}, "Pertamax", "SPBU Dago", "12400", "20", "200000", "");
        addFuel(main, null, "Premium", "SPBU Pasteur", "12700", "25", "250000", "");
        // Three logs must be listed before filtering: Premium in March, Pertamax on 20 June, and
        // Premium at Pasteur on the default date.
        list(fragment(main, FuelLogFragment.class), 3);

        filter(main, new int[]{2025, 6, 1}, new int[]{2025, 12, 31});
        // Only the 20 June Pertamax log, 200000, passes the June to December range.
        shows(fragment(main, FuelLogFragment.class), 1, "Rp 200,000");
        filter(main, null, null, "Premium");
        // No dates are given and the form was cleared, so only the Premium tick applies: 300000 +
        // 250000 = 550000.
        shows(fragment(main, FuelLogFragment.class), 2, "Rp 550,000");
        filter(main, null, null, "SPBU Pasteur");
        // Only one log was entered at SPBU Pasteur.
        shows(fragment(main, FuelLogFragment.class), 1, "Rp 250,000");
    }

    /** Taps the newest row of the history and opens its detail screen. */
    private static ActivityController<FuelLogDetailActivity> openNewest(MainActivity main, int rows) {
        // Row 0 is the newest log.
        tapRow(fragment(main, FuelLogFragment.class), rows, 0);
        return open(FuelLogDetailActivity.class);
    }

    @Test
    public void detailThenDelete() throws Exception {
        MainActivity main = (MainActivity) signIn("bbm-detail@contoh.id", true);
        addFuel(main, MAR, "Premium", "SPBU Dago", "12100", "30", "300000", "");
        addFuel(main, APR, "Pertamax", "SPBU Pasteur", "12400", "20", "200000", "isi penuh");
        // The newest of the two is the April Pertamax log.
        FuelLogDetailActivity detail = openNewest(main, 2).get();
        View shown = detail.getWindow().getDecorView();
        assertEquals("Pertamax", text(shown, R.id.tv_fd_fuel));
        assertEquals("SPBU Pasteur", text(shown, R.id.tv_fd_spbu));
        // The trip is 12400 − 12100 = 300 km, and 300 km over 20 litres gives 15 km/l.
        assertEquals("300 km", text(shown, R.id.tv_fd_trip));
        assertEquals("15 km/l", text(shown, R.id.tv_fd_fc));

        menu(detail, R.id.action_delete);
        confirm();
        waitFor(detail::isFinishing);
        // Only the March log is left.
        assertEquals("1", one("SELECT COUNT(*) FROM fuel_log"));
        openSection(main, R.id.nav_fuel, 1);
        list(fragment(main, FuelLogFragment.class), 1);

        // A log already deleted on the server (error 31) is removed here too.
        FuelLogDetailActivity gone = openNewest(main, 1).get();
        // The id is read after the first delete, so it names the one remaining log.
        String id = one("SELECT fl_id FROM fuel_log");
        // The log is deleted on the server directly, so the app's own delete then meets a server
        // that no longer has it.
        sync(h -> new FuelLogConnection(main.getClientToken(), main.getUserToken()).delete(id, h));
        menu(gone, R.id.action_delete);
        confirm();
        waitFor(gone::isFinishing);
        assertEquals("0", one("SELECT COUNT(*) FROM fuel_log"));
    }

    @Test
    public void editFromDetail() throws Exception {
        MainActivity main = (MainActivity) signIn("bbm-ubah@contoh.id", true);
        addFuel(main, MAR, "Premium", "SPBU Dago", "12100", "30", "300000", "");
        addFuel(main, APR, "Premium", "SPBU Dago", "12400", "20", "200000", "");
        ActivityController<FuelLogDetailActivity> detail = openNewest(main, 2);
        menu(detail.get(), R.id.action_edit);
        // The detail screen is paused while the editor runs and resumed afterwards, so it shows
        // the edited values.
        detail.pause();
        FuelLogEditActivity edit = next(FuelLogEditActivity.class);
        // The editor shows the stored odometer with a grouping comma.
        assertEquals("12,400", ((TextView) edit.findViewById(R.id.et_kilometer)).getText().toString());
        type(edit, R.id.et_kilometer, "12500");
        type(edit, R.id.et_total, "210000");
        menu(edit, R.id.action_done);
        returnTo(detail.get(), edit);
        detail.resume();
        View shown = detail.get().getWindow().getDecorView();
        assertEquals("Rp 210,000", text(shown, R.id.tv_fd_total));
        // 400 km on 20 litres, recomputed by the server
        assertEquals("20 km/l", text(shown, R.id.tv_fd_fc));
        // The edited log has the highest odometer, so it is the first row.
        assertEquals("12500|210000.0", one("SELECT fl_odometer||'|'||fl_total FROM fuel_log ORDER BY fl_odometer DESC"));
    }
}
