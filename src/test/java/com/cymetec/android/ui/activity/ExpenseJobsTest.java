/*
 * Robolectric tests that drive the expense section of the main screen the way a user would, then
 * check the result on screen and in the app's SQLite tables. Each test signs in with its own
 * address and opens the section with section(). The open() helper selects a tab and taps the add
 * button, and next() picks up the started screen. Tab 1 is the history tab, tab 2 the category tab
 * and tab 3 the place tab. Categories and places must exist before addExpense() or fill() can pick
 * them by spinner position.
 */
package com.cymetec.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cymetec.android.AppTestBase;
import com.cymetec.android.R;
import com.cymetec.android.database.ExpenseDb;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.http.impl.client.ScheduleConnection;
import com.cymetec.android.model.Schedule;
import com.cymetec.android.ui.fragment.ExpenseLogFragment;
import com.cymetec.android.ui.fragment.ExpenseTypeFragment;
import com.cymetec.android.util.StringUtil;
import com.cymetec.android.util.Util;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** The expense section, reached from the drawer, against the stubs/ server. */
public class ExpenseJobsTest extends AppTestBase {

    @Test
    public void sectionTabsAndDashboardPerCategory() throws Exception {
        // signIn is asked for one vehicle, so every expense below belongs to it.
        MainActivity main = section("dasbor@contoh.id");
        // The expense section has four tabs, and tabs 1 to 3 are the ones the helpers below use.
        assertEquals(4, ((TabLayout) main.findViewById(R.id.tab_layout)).getTabCount());
        addType(main, "Parkir");
        addType(main, "Tol");
        addPlace(main, "Mall Kota");
        // Spinner positions follow name order after the hint and "new" rows, so Parkir is at 2 and
        // Tol at 3.
        addExpense(main, 2, "15000", "Parkir mall");
        addExpense(main, 3, "40000", "Tol Cipularang");
        // The section is opened again before the dashboard is read.
        section(main);
        TextView total = main.findViewById(R.id.tv_cost_total);
        // The overall total is 15000 + 40000 = 55000.
        waitFor(() -> total.getText().toString().equals(StringUtil.formatHarga(55000)));
        // Neither expense was given another date, and the dashboard counts both for this year too.
        assertEquals(StringUtil.formatHarga(55000), text(main, R.id.tv_cost_this_year));
        // The category card shows the first category (by name), then the one picked.
        View card = main.findViewById(R.id.layout_expense);
        // Parkir sorts before Tol, so the card starts on Parkir's 15000.
        waitFor(() -> text(card, R.id.tv_cost_total).equals(StringUtil.formatHarga(15000)));
        ((Spinner) main.findViewById(R.id.sp_category)).setSelection(1);
        // Selection 1 of the category spinner is Tol, so the card changes to 40000.
        waitFor(() -> text(card, R.id.tv_cost_total).equals(StringUtil.formatHarga(40000)));
    }

    @Test
    public void lastYearTotalIsThePreviousCalendarYear() throws Exception {
        // The app is only launched to create the database, and the rows are inserted with raw SQL
        // below.
        launchApp();
        SQLiteDatabase db = database();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The rows are 100 and 20 in the past year, at its first and last days, and 3 at the end
        // of the year before it.
        db.execSQL("INSERT INTO expense_log (el_id, uv_id, el_total, el_date) VALUES ('a', 'v', 100, ?), ('b', 'v', 20, ?), ('c', 'v', 3, ?)",
                new Object[]{(year - 1) + "-01-10 08:00:00", (year - 1) + "-12-31 20:00:00", (year - 2) + "-12-31 20:00:00"});
        // Also in January (stepping back a month first would reach two years back then).
        assertEquals(120, new ExpenseDb(db).getCostLastYear("v"), 0);
        // The handle from database() is closed here so it does not outlive the test.
        db.close();
    }

    @Test
    public void addExpenseFromTheAddButton() throws Exception {
        MainActivity main = section("tambah@contoh.id");
        addType(main, "Parkir");
        addPlace(main, "Mall Kota");
        ExpenseLogAddActivity add = open(main, 1, ExpenseLogAddActivity.class);
        // Done on the empty form must not save, and the error appears on the total field.
        shadowOf(add).clickMenuItem(R.id.action_done);
        assertEquals("incomplete form is flagged", add.getString(R.string.text_no_empty), ((TextInputLayout) add.findViewById(R.id.til_total)).getError());
        fill(add, 2, "15000", "Parkir bandara");
        returnTo(main, add);
        ExpenseLogFragment history = fragment(main, ExpenseLogFragment.class);
        waitFor(() -> count(history) == 1);
        // The joins prove that the chosen category and place ids were stored. el_total comes back
        // as a real, so it reads "15000.0".
        assertEquals("15000.0|Parkir|Mall Kota", one("SELECT el_total || '|' || et_name || '|' || lc_name FROM expense_log"
                + " JOIN expense_type USING(et_id) JOIN location USING(lc_id) WHERE el_notes = 'Parkir bandara'"));
    }

    @Test
    public void addExpenseWhenCompletingASchedule() throws Exception {
        MainActivity main = section("jadwal@contoh.id");
        addType(main, "Parkir");
        // Pajak sorts before Parkir, so the schedule's category will sit at spinner position 2.
        addType(main, "Pajak");
        addPlace(main, "Samsat");
        Schedule schedule = new Schedule();
        schedule.vehicleId = one("SELECT uv_id FROM vehicle");
        schedule.expenseTypeId = one("SELECT et_id FROM expense_type WHERE et_name = 'Pajak'");
        // The schedule carries no service type and no reminder, only an expense category and a
        // date in January of next year.
        schedule.serviceTypeId = "";
        schedule.onDate = (Calendar.getInstance().get(Calendar.YEAR) + 1) + "-01-15 08:00:00";
        schedule.reminderDate = "";
        schedule.notes = "Pajak tahunan";
        // The schedule is posted to the server, and the reply is applied through SyncDb, so the
        // local schedule table then holds it with its server id.
        new SyncDb(main.getDatabase()).update(sync(h -> new ScheduleConnection(main.getClientToken(), main.getUserToken()).add(schedule, h)));
        String scheduleId = one("SELECT sc_id FROM schedule");

        // The detail screen reads the schedule id from this extra key.
        Intent intent = new Intent(main, ScheduleDetailActivity.class).putExtra(Util.getIntentName("log.id"), scheduleId);
        ScheduleDetailActivity detail = Robolectric.buildActivity(ScheduleDetailActivity.class, intent).setup().get();
        click(detail, R.id.btn_done);
        // Confirming the done dialog leads to the add-expense screen for the schedule.
        confirm();
        ExpenseLogAddActivity add = next(ExpenseLogAddActivity.class);
        // Position 2 is Pajak, the schedule's category.
        assertEquals("schedule's category preselected", 2, ((Spinner) add.findViewById(R.id.sp_type)).getSelectedItemPosition());
        // typePos 0 makes fill() leave the preselected category as it is.
        fill(add, 0, "1500000", "Pajak tahunan");
        assertEquals("Pajak", one("SELECT et_name FROM expense_log JOIN expense_type USING(et_id) WHERE el_total = 1500000"));
        // Saving the expense also marks the schedule done.
        assertEquals("1", one("SELECT sc_done FROM schedule WHERE sc_id = ?", scheduleId));
    }

    @Test
    public void editThenDeleteAnExpense() throws Exception {
        MainActivity main = section("ubah@contoh.id");
        addType(main, "Parkir");
        addPlace(main, "Mall Kota");
        addExpense(main, 2, "15000", "Parkir");
        ExpenseLogFragment history = fragment(main, ExpenseLogFragment.class);
        waitFor(() -> count(history) == 1);
        // Tapping row 0 of the single-row history opens the editor for that expense.
        history.onClick(0);
        ExpenseLogEditActivity edit = next(ExpenseLogEditActivity.class);
        type(edit, R.id.et_cost, "20000");
        done(edit);
        // The CAST drops the ".0" of the real column, so 20000 is compared as "20000".
        assertEquals("20000", one("SELECT CAST(el_total AS INTEGER) FROM expense_log"));
        history.onClick(0);
        ExpenseLogEditActivity again = next(ExpenseLogEditActivity.class);
        shadowOf(again).clickMenuItem(R.id.action_delete);
        confirm();
        waitFor(again::isFinishing);
        // one() gives null when the query returns no row, which proves the delete.
        assertNull(one("SELECT el_id FROM expense_log"));
    }

    @Test
    public void searchAndFilterTheHistory() throws Exception {
        MainActivity main = section("cari@contoh.id");
        addType(main, "Parkir");
        addPlace(main, "Mall Kota");
        addExpense(main, 2, "15000", "Parkir bandara");
        addExpense(main, 2, "250000", "Cuci mobil");
        ExpenseLogFragment history = fragment(main, ExpenseLogFragment.class);
        waitFor(() -> count(history) == 2);
        history.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        // idle() runs the queued work so that the search dialog is shown before it is fetched.
        idle();
        android.app.AlertDialog search = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) search.findViewById(R.id.et_keyword)).setText("cuci");
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // "cuci" matches "Cuci mobil" regardless of case, leaving only the 250000 row.
        waitFor(() -> count(history) == 1);

        // A cost range (as odometer and date) filters on the expense log's own columns.
        history.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        // The filter menu item starts FilterExpenseActivity.
        FilterExpenseActivity filter = next(FilterExpenseActivity.class);
        type(filter, R.id.et_min_cost, "10000");
        type(filter, R.id.et_max_cost, "20000");
        shadowOf(filter).clickMenuItem(R.id.action_done);
        returnTo(main, filter);
        // The history fragment is looked up again after the filter screen returns.
        ExpenseLogFragment filtered = fragment(main, ExpenseLogFragment.class);
        // The one 15000 row shows that the cost range alone now applies. With the earlier "cuci"
        // keyword still in force, no row would be left.
        waitFor(() -> count(filtered) == 1);
        assertEquals(StringUtil.formatHarga(15000), text(filtered.getView(), R.id.tv_total));
    }

    @Test
    public void categoriesAddEditDelete() throws Exception {
        MainActivity main = section("kategori@contoh.id");
        addType(main, "Parkir");
        section(main);
        ExpenseTypeFragment types = fragment(main, ExpenseTypeFragment.class);
        // The single category added above is the only row.
        waitFor(() -> count(types) == 1);
        types.onClick(0);
        ExpenseTypeEditActivity edit = next(ExpenseTypeEditActivity.class);
        type(edit, R.id.et_name, "Parkir Umum");
        done(edit);
        // Only one category exists, so no WHERE is needed.
        assertEquals("Parkir Umum", one("SELECT et_name FROM expense_type"));

        // In use by a log: delete is refused.
        addPlace(main, "Mall Kota");
        // Position 2 is now the renamed Parkir Umum, so a log now uses this category.
        addExpense(main, 2, "15000", "Parkir");
        section(main);
        ExpenseTypeFragment used = fragment(main, ExpenseTypeFragment.class);
        waitFor(() -> count(used) == 1);
        used.onClick(0);
        ExpenseTypeEditActivity inUse = next(ExpenseTypeEditActivity.class);
        shadowOf(inUse).clickMenuItem(R.id.action_delete);
        // The refusal is shown as a snackbar, so the main looper is run before its text is read.
        idle();
        assertEquals(inUse.getString(R.string.text_delete_expensetype_warn), text(inUse, R.id.snackbar_text));

        // The logs are removed straight from the database so that the category becomes free to
        // delete.
        main.getDatabase().execSQL("DELETE FROM expense_log");
        section(main);
        ExpenseTypeFragment free = fragment(main, ExpenseTypeFragment.class);
        waitFor(() -> count(free) == 1);
        free.onClick(0);
        ExpenseTypeEditActivity delete = next(ExpenseTypeEditActivity.class);
        shadowOf(delete).clickMenuItem(R.id.action_delete);
        // This time a confirm dialog appears, and accepting it deletes the category.
        confirm();
        waitFor(delete::isFinishing);
        assertNull(one("SELECT et_id FROM expense_type"));
    }

    // ---------------------------------------------------------------- steps a user takes

    /** Signs in with one vehicle and opens the expense section from the drawer. */
    private static MainActivity section(String email) throws Exception {
        // The true argument asks signIn for one vehicle, and the returned activity is cast to
        // MainActivity.
        return section((MainActivity) signIn(email, true));
    }

    static MainActivity section(MainActivity main) {
        // The drawer item opens the expense section and also reopens it when it is already shown,
        // which the tests use to get a fresh view.
        openDrawerItem(main, R.id.nav_expense);
        return main;
    }

    /** Picks a tab of the open section and taps its add button. */
    static <T extends Activity> T open(MainActivity main, int tab, Class<T> cls) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        // The add button is the shared fab, so the tab selected first decides which add screen
        // starts.
        click(main, R.id.fab);
        return next(cls);
    }

    private static void addType(MainActivity main, String name) {
        // Tab 2 is the category tab, and its add screen saves the category on done().
        ExpenseTypeAddActivity add = open(main, 2, ExpenseTypeAddActivity.class);
        type(add, R.id.et_name, name);
        done(add);
    }

    private static void addPlace(MainActivity main, String name) {
        // Tab 3 is the place tab, which starts LocationAddActivity.
        LocationAddActivity add = open(main, 3, LocationAddActivity.class);
        type(add, R.id.et_name, name);
        done(add);
    }

    /** Adds an expense from the history tab; typePos 2 is the first category (0 hint, 1 "new"). */
    private static void addExpense(MainActivity main, int typePos, String cost, String notes) {
        ExpenseLogAddActivity add = open(main, 1, ExpenseLogAddActivity.class);
        // returnTo hands control back to main after the add screen finishes, so the next step sees
        // the section again.
        fill(add, typePos, cost, notes);
        returnTo(main, add);
    }

    private static void fill(ExpenseLogAddActivity add, int typePos, String cost, String notes) {
        // A typePos of 0 or less keeps whatever the screen preselected, as in the schedule test.
        if (typePos > 0) ((Spinner) add.findViewById(R.id.sp_type)).setSelection(typePos);
        ((Spinner) add.findViewById(R.id.sp_location)).setSelection(2);
        type(add, R.id.et_cost, cost);
        // The odometer is always 12500, since no test checks it.
        type(add, R.id.et_kilometer, "12500");
        type(add, R.id.et_notes, notes);
        done(add);
    }

    static int count(Fragment list) {
        // getView is null until the fragment has a view.
        View view = list.getView();
        RecyclerView rv = view == null ? null : view.findViewById(R.id.rv_data);
        // -1 stands for "not ready yet" when the view, list or adapter is missing, so a waitFor on
        // a row count keeps polling instead of throwing.
        return rv == null || rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }
}
