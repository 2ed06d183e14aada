/*
 * Drives the service section through its screens as a user would, then checks the outcome both on
 * screen and in the local database through SQL queries. Each test signs in with its own account,
 * opens the section from the drawer and creates the categories, locations, parts and logs it needs
 * through the add screens. A sub-screen is ended by its menu action, and handBack then delivers
 * its result to the calling screen, draining background loads before and after. The After hook
 * drains pending loads once more so none of them runs into the next test.
 */
package com.cymetec.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cymetec.android.AppTestBase;
import com.cymetec.android.R;
import com.cymetec.android.ui.fragment.ServiceDashboardFragment;
import com.cymetec.android.ui.fragment.ServiceFragment;
import com.cymetec.android.ui.fragment.ServiceLogFragment;
import com.cymetec.android.ui.fragment.ServiceTypeFragment;
import com.cymetec.android.ui.fragment.SparePartFragment;
import com.cymetec.android.ui.fragment.SparePartLogFragment;
import com.cymetec.android.util.StringUtil;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import fr.ganfra.materialspinner.MaterialSpinner;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;


/**
 * The service section, its logs (items, invoice photo), search and filters, the
 * spare-part history, service categories and the spare-part catalogue, against the stubs/ server.
 */
public class ServiceJobsTest extends AppTestBase {

    /** Lets the section's list loads finish here, so none of them reads the next test's fresh database. */
    @After
    public void finishListLoads() {
        finishBackgroundLoads();
    }

    @Test
    public void serviceSectionHasSixTabsAndAddsCategoryAndSparePart() throws Exception {
        // Passing true gives an account that lands on the main screen, as StartPathTest shows, so
        // the cast holds.
        MainActivity main = (MainActivity) signIn("svc.tabs@contoh.id", true);
        ServiceFragment service = openService(main);
        TabLayout tabs = service.getView().findViewById(R.id.tab_layout);
        // The six tabs are reached by index through selectTab: 1 is the history, 2 the spare-part
        // history, 3 the categories, 4 the locations and 5 the spare-part catalogue.
        assertEquals(6, tabs.getTabCount());
        // The add button is hidden on the tab the section opens on, so every add below first
        // switches to a tab that shows it.
        assertTrue(((FloatingActionButton) service.getView().findViewById(R.id.fab)).isHidden());

        addNamed(main, 3, ServiceTypeAddActivity.class, "Ganti Oli");
        assertEquals("Ganti Oli", one("SELECT st_name FROM service_type"));
        addNamed(main, 5, SparePartAddActivity.class, "Oli Mesin");
        assertEquals("Oli Mesin", one("SELECT sp_name FROM spare_part"));
        addNamed(main, 4, LocationAddActivity.class, "Bengkel Jaya");
        assertEquals("2", one("SELECT lt_id FROM location WHERE lc_name = 'Bengkel Jaya'"));
    }

    @Test
    public void addServiceLogWithItemsAndInvoiceThenOpenItsDetail() throws Exception {
        MainActivity main = (MainActivity) signIn("svc.add@contoh.id", true);
        openService(main);
        addNamed(main, 3, ServiceTypeAddActivity.class, "Servis Berkala");
        addNamed(main, 4, LocationAddActivity.class, "Bengkel Jaya");
        // Both spinners take position 2, the same type position that addLog uses for the first
        // category.
        ServiceLogAddActivity add = openAddLog(main);
        ((MaterialSpinner) add.findViewById(R.id.sp_type)).setSelection(2);
        ((MaterialSpinner) add.findViewById(R.id.sp_location)).setSelection(2);
        // These two fields come back after the send as sv_total 150000.0 and sv_odometer 15000.
        type(add, R.id.et_cost, "150000");
        type(add, R.id.et_kilometer, "15000");
        // Two items name a spare part and one only a free name; the middle one, with no part, is
        // the one deleted below.
        addItem(add, "Oli Mesin", "", "90000");
        addItem(add, "", "Cek rem", "20000");
        addItem(add, "Filter Udara", "", "40000");
        // Edit the first item's total, then delete the second: the third keeps its place.
        ServiceItemEditActivity edit = openItem(add, 0);
        // 95000 replaces the 90000 typed when the item was added, so the join below reads 95000.0
        // for Oli Mesin.
        type(edit, R.id.et_total, "95000");
        shadowOf(edit).clickMenuItem(R.id.action_done);
        // The edit screen's result must reach the form before the next openItem, which reads the
        // form's item rows.
        handBack(add, edit);
        edit = openItem(add, 1);
        shadowOf(edit).clickMenuItem(R.id.action_delete);
        // Deleting asks first; confirm answers that dialog before the edit screen finishes.
        confirm();
        handBack(add, edit);
        // After the delete, Filter Udara moves from item 2 to item 1, which shows that the list
        // closed the gap.
        assertEquals("Filter Udara", ((TextView) itemView(add, 1).findViewById(R.id.tv_name)).getText().toString());
        // The photo from the upload button makes the invoice preview visible, and after sending,
        // the stored invoice is a link on the local stub server.
        takePhoto(add, R.id.ib_upload);
        assertEquals(View.VISIBLE, add.findViewById(R.id.iv_invoice).getVisibility());
        sendLog(main, add);

        // The columns are joined with spaces so that one string checks all three: the total as a
        // real, the odometer as an integer and se_id.
        assertEquals("150000.0 15000 1", one("SELECT sv_total || ' ' || sv_odometer || ' ' || se_id FROM service_log"));
        assertTrue(one("SELECT sv_invoice FROM service_log").startsWith("http://127.0.0.1:"));
        // group_concat joins one row per saved item with commas; the deleted item has no row left
        // to join.
        assertEquals("Oli Mesin 95000.0,Filter Udara 40000.0", one(
                "SELECT group_concat(p.sp_name || ' ' || i.si_total) FROM service_item i JOIN spare_part p ON p.sp_id = i.sp_id"));

        // The history tab lists it; its detail shows the items and the invoice full-screen.
        ServiceLogDetailActivity detail = openFirstLog(main);
        assertEquals("Servis Berkala", ((TextView) detail.findViewById(R.id.tv_sd_type)).getText().toString());
        assertEquals("Bengkel Jaya", ((TextView) detail.findViewById(R.id.tv_sd_workshop)).getText().toString());
        // The detail's item layout holds three children for the two items that remain after the
        // delete.
        assertEquals(3, ((ViewGroup) detail.findViewById(R.id.layout_service_item)).getChildCount());
        click(detail, R.id.iv_invoice);
        // A tap on the invoice must start the full-screen photo screen.
        next(PhotoFullActivity.class);
    }

    @Test
    public void editServiceLogThenDeleteIt() throws Exception {
        MainActivity main = (MainActivity) signIn("svc.edit@contoh.id", true);
        openService(main);
        addNamed(main, 3, ServiceTypeAddActivity.class, "Tune Up");
        addLog(main, "50000", "Ganti busi", null);
        ServiceLogDetailActivity detail = openFirstLog(main);
        // addLog picks the do-it-yourself option and no location, so the workshop field shows the
        // do-it-yourself text.
        assertEquals(getString(R.string.text_diy), ((TextView) detail.findViewById(R.id.tv_sd_workshop)).getText().toString());

        shadowOf(detail).clickMenuItem(R.id.action_edit);
        ServiceLogEditActivity edit = next(ServiceLogEditActivity.class);
        type(edit, R.id.et_cost, "75000");
        type(edit, R.id.et_notes, "Ganti busi dan oli");
        done(edit);
        handBack(detail, edit);
        // Back on the detail screen: it pauses under the edit screen and resumes after it.
        new Instrumentation().callActivityOnPause(detail);
        new Instrumentation().callActivityOnResume(detail);
        assertEquals("Ganti busi dan oli", ((TextView) detail.findViewById(R.id.tv_sd_notes)).getText().toString());
        // CAST drops the .0 that the real column would print, giving 75000.
        assertEquals("75000", one("SELECT CAST(sv_total AS INTEGER) FROM service_log"));

        // A second copy of the screen deletes it after the first did: the server no longer has it
        // (error 31), so it is only removed here.
        ServiceLogDetailActivity stale = openFirstLog(main);
        // The first copy deletes the log on the server and locally, so the row count drops to 0.
        shadowOf(detail).clickMenuItem(R.id.action_delete);
        confirm();
        waitFor(detail::isFinishing);
        assertEquals("0", one("SELECT count(*) FROM service_log"));
        // The stale copy still shows the deleted log; its delete ends with the same deleted
        // message, although no row was left.
        shadowOf(stale).clickMenuItem(R.id.action_delete);
        confirm();
        waitFor(stale::isFinishing);
        assertEquals(getString(R.string.text_service_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchAndFilterServiceLogs() throws Exception {
        MainActivity main = (MainActivity) signIn("svc.search@contoh.id", true);
        openService(main);
        addNamed(main, 3, ServiceTypeAddActivity.class, "Tune Up");
        addLog(main, "50000", "Ganti busi", null);
        addLog(main, "400000", "Ganti ban", null);
        // The section opens on its dashboard, which sums the vehicle's services.
        openService(main);
        // formatHarga formats 50000 + 400000 = 450000 as the dashboard prints it, so the test
        // needs no knowledge of the currency format.
        assertEquals(StringUtil.formatHarga(450000.0),
                ((TextView) fragment(main, ServiceDashboardFragment.class).getView().findViewById(R.id.tv_cost_total)).getText().toString());
        selectTab(main, 1);
        // The history list starts out with both logs.
        RecyclerView list = tabList(main, ServiceLogFragment.class);
        waitFor(() -> count(list) == 2);

        // The search dialog is the framework AlertDialog, not the AppCompat one, so it is taken
        // from ShadowDialog and cast to that type.
        shadowOf(main).clickMenuItem(R.id.action_search);
        idle();
        android.app.AlertDialog search = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) search.findViewById(R.id.et_keyword)).setText("busi");
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the log noted Ganti busi matches the keyword.
        waitFor(() -> count(list) == 1);

        // The filter screen answers the main screen (request 9000), which reopens the history tab filtered.
        shadowOf(main).clickMenuItem(R.id.action_filter);
        FilterServiceActivity filter = next(FilterServiceActivity.class);
        // A minimum cost of 100000 keeps the 400000 log and drops the 50000 one, so tv_total then
        // shows 400000.
        type(filter, R.id.et_min_cost, "100000");
        shadowOf(filter).clickMenuItem(R.id.action_done);
        handBack(main, filter);
        // The list is looked up again because the tab is reopened after the filter.
        RecyclerView filtered = tabList(main, ServiceLogFragment.class);
        waitFor(() -> count(filtered) == 1);
        assertEquals(StringUtil.formatHarga(400000.0), ((TextView) fragment(main, ServiceLogFragment.class).getView().findViewById(R.id.tv_total)).getText().toString());
    }

    @Test
    public void sparePartHistoryGroupsPartsAndFilters() throws Exception {
        MainActivity main = (MainActivity) signIn("svc.parts@contoh.id", true);
        openService(main);
        addNamed(main, 3, ServiceTypeAddActivity.class, "Tune Up");
        // Each log carries one item for its part, priced at the log's whole cost, so the part
        // history starts with two groups.
        addLog(main, "50000", "Rutin", "Oli Mesin");
        addLog(main, "400000", "Ganti ban", "Ban Depan");
        selectTab(main, 2);
        ExpandableListView parts = fragment(main, SparePartLogFragment.class).getView().findViewById(R.id.rv_data);
        waitFor(() -> groups(parts) == 2);

        // The filter answers the main screen (request 9500), which reopens this tab filtered.
        shadowOf(main).clickMenuItem(R.id.action_filter);
        FilterServiceActivity filter = next(FilterServiceActivity.class);
        // Of the two parts, only Ban Depan came from a service costing 100000 or more.
        type(filter, R.id.et_min_cost, "100000");
        shadowOf(filter).clickMenuItem(R.id.action_done);
        handBack(main, filter);
        ExpandableListView filtered = fragment(main, SparePartLogFragment.class).getView().findViewById(R.id.rv_data);
        waitFor(() -> groups(filtered) == 1);
        // Child 0 is the part's summary; child 1 is the service it was replaced in.
        filtered.expandGroup(0);
        // getPackedPositionForChild(0, 1) passed through getFlatListPosition turns group 0, child
        // 1 into a list row, and that row exists only once the group is expanded.
        filtered.performItemClick(null, filtered.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
        ServiceLogDetailActivity detail = next(ServiceLogDetailActivity.class);
        assertEquals("Ganti ban", ((TextView) detail.findViewById(R.id.tv_sd_notes)).getText().toString());
    }

    @Test
    public void renameAndDeleteServiceCategoryButNotOneInUse() throws Exception {
        MainActivity main = (MainActivity) signIn("svc.types@contoh.id", true);
        openService(main);
        addNamed(main, 3, ServiceTypeAddActivity.class, "Servis Ringan");
        addLog(main, "50000", "Rutin", null);
        addNamed(main, 3, ServiceTypeAddActivity.class, "Cuci Mobil");

        // The section is left while its lists are still loading: the loads end without touching it.
        CountDownLatch loading = new CountDownLatch(1);
        // A task that waits on the latch holds the AsyncTask serial executor, so any task queued
        // after it on that executor cannot run until the latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                loading.await();
            } catch (InterruptedException e) {
                // An interrupt is rethrown as an AssertionError so it shows up as a test failure.
                throw new AssertionError(e);
            }
        });
        openDrawerItem(main, R.id.nav_service);
        openDrawerItem(main, R.id.nav_home);
        // The latch opens only after the home item is showing, so the held loads end with the
        // section already gone.
        loading.countDown();
        finishBackgroundLoads();

        openService(main);
        selectTab(main, 3);

        // A category that a log uses cannot be deleted: the edit screen shows no confirmation and
        // stays open, so the same screen can still rename it.
        ServiceTypeEditActivity used = tapRow(main, ServiceTypeFragment.class, "Servis Ringan", ServiceTypeEditActivity.class);
        shadowOf(used).clickMenuItem(R.id.action_delete);
        // instanceof is false for null as well, so this holds whether no dialog appeared at all or
        // a dialog of another kind did.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(used.isFinishing());
        type(used, R.id.et_name, "Servis Berkala");
        done(used);

        // No log uses Cuci Mobil, so its delete asks for confirmation and then finishes the
        // screen.
        ServiceTypeEditActivity unused = tapRow(main, ServiceTypeFragment.class, "Cuci Mobil", ServiceTypeEditActivity.class);
        shadowOf(unused).clickMenuItem(R.id.action_delete);
        confirm();
        waitFor(unused::isFinishing);
        // group_concat over every category gives only the renamed one, which proves both the
        // rename and the delete.
        assertEquals("Servis Berkala", one("SELECT group_concat(st_name) FROM service_type"));
    }

    @Test
    public void renameAndDeleteSparePart() throws Exception {
        MainActivity main = (MainActivity) signIn("svc.catalogue@contoh.id", true);
        openService(main);
        addNamed(main, 5, SparePartAddActivity.class, "Busi");
        // The section is opened again before its catalogue tab is read.
        openService(main);
        selectTab(main, 5);
        SparePartEditActivity edit = tapRow(main, SparePartFragment.class, "Busi", SparePartEditActivity.class);
        type(edit, R.id.et_name, "Busi Iridium");
        done(edit);
        assertEquals("Busi Iridium", one("SELECT sp_name FROM spare_part"));

        edit = tapRow(main, SparePartFragment.class, "Busi", SparePartEditActivity.class);
        shadowOf(edit).clickMenuItem(R.id.action_delete);
        confirm();
        waitFor(edit::isFinishing);
        assertEquals("0", one("SELECT count(*) FROM spare_part"));
    }

    @Test
    public void incompleteServiceFormsAreNotSent() throws Exception {
        MainActivity main = (MainActivity) signIn("svc.check@contoh.id", true);
        openService(main);
        ServiceLogAddActivity add = openAddLog(main);
        shadowOf(add).clickMenuItem(R.id.action_done);
        idle();
        // A workshop service needs a type and a workshop.
        assertEquals(getString(R.string.text_choose_one), ((MaterialSpinner) add.findViewById(R.id.sp_type)).getError().toString());
        assertEquals(getString(R.string.text_choose_one), ((MaterialSpinner) add.findViewById(R.id.sp_location)).getError().toString());
        assertFalse(add.isFinishing());
        // An item needs an action and a part or a name.
        click(add, R.id.ib_add_item);
        ServiceItemAddActivity item = next(ServiceItemAddActivity.class);
        // Only a total is typed, so the part field shows the warning and the item screen stays
        // open.
        type(item, R.id.et_total, "10000");
        shadowOf(item).clickMenuItem(R.id.action_done);
        assertEquals(getString(R.string.text_service_item_warn), ((TextInputLayout) item.findViewById(R.id.til_part)).getError().toString());
        assertFalse(item.isFinishing());
        // Neither form was accepted, so nothing reached the database.
        assertEquals("0", one("SELECT count(*) FROM service_log"));
    }

    // ------------------------------------------------------------------ helpers

    private static ServiceFragment openService(MainActivity main) {
        openDrawerItem(main, R.id.nav_service);
        finishBackgroundLoads();
        // The cast assumes that the drawer item put the service fragment in the content frame; any
        // other fragment there throws ClassCastException.
        return (ServiceFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens a tab's add screen with the floating button, types a name and sends it. */
    private static <T extends Activity> T addNamed(MainActivity main, int tab, Class<T> cls, String name) {
        // The tab index decides which add screen the button opens: 3 for categories, 4 for
        // locations and 5 for spare parts, as the tests use them.
        selectTab(main, tab);
        click(main, R.id.fab);
        T add = next(cls);
        type(add, R.id.et_name, name);
        // No result is handed back here; callers check the outcome in the database instead.
        done(add);
        return add;
    }

    /** The history tab's add button opens the service form (as the main screen's request 1006). */
    private static ServiceLogAddActivity openAddLog(MainActivity main) {
        selectTab(main, 1);
        click(main, R.id.fab);
        return next(ServiceLogAddActivity.class);
    }

    /** Sends the form and hands its result to the main screen, which reopens the history tab. */
    private static void sendLog(MainActivity main, ServiceLogAddActivity add) {
        // done must come first, because handBack asserts that the form is already finishing.
        done(add);
        handBack(main, add);
    }

    private static void addItem(Activity form, String part, String name, String total) {
        click(form, R.id.ib_add_item);
        ServiceItemAddActivity item = next(ServiceItemAddActivity.class);
        ((MaterialSpinner) item.findViewById(R.id.sp_type)).setSelection(1);
        type(item, R.id.at_part, part);
        type(item, R.id.et_name, name);
        type(item, R.id.et_total, total);
        shadowOf(item).clickMenuItem(R.id.action_done);
        handBack(form, item);
    }

    private static View itemView(Activity form, int position) {
        // Child 0 of the item layout is skipped, so position 0 means the first item row.
        return ((ViewGroup) form.findViewById(R.id.layout_service_item)).getChildAt(position + 1);
    }

    private static ServiceItemEditActivity openItem(Activity form, int position) {
        itemView(form, position).performClick();
        return next(ServiceItemEditActivity.class);
    }

    private static void handBack(Activity caller, Activity sub) {
        // A result is read only from a sub-screen that has already ended.
        assertTrue(sub.isFinishing());
        finishBackgroundLoads();
        // receiveResult replays the result into the caller's onActivityResult and uses the
        // sub-screen's starting intent to find the request code the caller used.
        shadowOf(caller).receiveResult(sub.getIntent(), shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
        // Loads started by the result, such as a reopened list, are drained before the test reads
        // the screen.
        finishBackgroundLoads();
    }

    /** Opens the first row of the history tab, as a tap on it does. */
    private static ServiceLogDetailActivity openFirstLog(MainActivity main) {
        RecyclerView list = tabList(main, ServiceLogFragment.class);
        // Waits for at least one row, then lays the list out, because
        // findViewHolderForAdapterPosition finds nothing before layout.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        layout(list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_container).performClick();
        return next(ServiceLogDetailActivity.class);
    }

    private static RecyclerView tabList(MainActivity main, Class<? extends Fragment> cls) {
        return fragment(main, cls).getView().findViewById(R.id.rv_data);
    }

    /** A do-it-yourself service of the first type, optionally with one spare part, through the form. */
    private static void addLog(MainActivity main, String cost, String notes, String part) {
        ServiceLogAddActivity add = openAddLog(main);
        ((MaterialSpinner) add.findViewById(R.id.sp_type)).setSelection(2);
        click(add, R.id.rb_diy);
        type(add, R.id.et_cost, cost);
        // The odometer is fixed at 14000 for every log added this way.
        type(add, R.id.et_kilometer, "14000");
        type(add, R.id.et_notes, notes);
        if (part != null) {
            // The part item is priced at the whole log cost, so a cost filter treats the part and
            // its log alike.
            addItem(add, part, "", cost);
        }
        sendLog(main, add);
    }

    private static int count(RecyclerView list) {
        // -1 stands for no adapter yet, so waiting on a count of 0 or more cannot pass before the
        // list is bound.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    private static String getString(int id) {
        return app().getString(id);
    }

    private static int groups(ExpandableListView list) {
        // -1 stands for no adapter yet, as in count.
        return list.getExpandableListAdapter() == null ? -1 : list.getExpandableListAdapter().getGroupCount();
    }

    /** Taps the row of a tab's list whose name is the given one. */
    private static <T extends Activity> T tapRow(MainActivity main, Class<? extends Fragment> tab, String name, Class<T> cls) {
        RecyclerView list = tabList(main, tab);
        waitFor(() -> count(list) > 0);
        layout(list);
        // Only the children the list has laid out are searched, so a row beyond them is reported
        // as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().equals(name)) {
                row.findViewById(R.id.layout_container).performClick();
                return next(cls);
            }
        }
        throw new AssertionError("no row " + name);
    }
}
