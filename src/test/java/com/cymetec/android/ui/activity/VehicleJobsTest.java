/*
 * Drives the vehicle screens end to end against a server running on the loopback address. Each
 * test registers accounts and seeds vehicles, odometer readings and photos through the HTTP
 * connection classes. It then signs in and taps through the dashboard, vehicle list, add and edit
 * form, detail, search and gallery screens. Each test checks both the views and the device
 * database. Many checks use waitFor because server replies arrive asynchronously. The helpers at
 * the bottom lay out lists, work the form's pickers, fling the gallery and let the main looper
 * run, and the tests depend on them to bring views into existence before reading them.
 */
package com.cymetec.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.cymetec.android.AppTestBase;
import com.cymetec.android.R;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.http.impl.callback.VehicleAddPhotoResponseHandler;
import com.cymetec.android.http.impl.client.OdometerLogConnection;
import com.cymetec.android.http.impl.client.VehicleConnection;
import com.cymetec.android.model.OdometerLog;
import com.cymetec.android.model.User;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.ui.fragment.DashboardFragment;
import com.cymetec.android.ui.fragment.FuelFragment;
import com.cymetec.android.ui.fragment.OdometerLogFragment;
import com.cymetec.android.ui.fragment.VehicleListFragment;
import com.cymetec.android.util.FirebaseConfig;
import com.cymetec.android.util.StringUtil;
import com.cymetec.android.util.Util;
import com.glide.slider.library.slidertypes.BaseSliderView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/** Vehicles, from the start against the stubs/ server. */
public class VehicleJobsTest extends AppTestBase {

    // ------------------------------------------------------------------ dashboard and vehicle switch

    @Test
    public void dashboardShowsSelectedVehicleAndFollowsToolbarSwitch() throws Exception {
        // Two vehicles are bought at odometers 12000 and 5000, and the first gets one later
        // reading of 15000; the dashboard should show that reading as current and the difference
        // as distance.
        User user = register("dash@contoh.id");
        String avanza = addVehicle(user, "Avanza Hitam", 12000, 0);
        addVehicle(user, "Beat Merah", 5000, 0);
        sync(h -> new OdometerLogConnection(CLIENT, token(user)).add(reading(avanza, 15000), h));

        MainActivity main = openApp("dash@contoh.id");
        TextView current = main.findViewById(R.id.tv_odo_currrent);
        // Waits because the dashboard fills in after sign-in; the current value is the latest
        // reading, 15000, not the odometer at purchase.
        waitFor(() -> StringUtil.formatTrip(15000).equals(current.getText().toString()));
        // Worked total: 15000 read minus 12000 at purchase gives 3000.
        assertEquals(StringUtil.formatTrip(3000), ((TextView) main.findViewById(R.id.tv_odo_total)).getText().toString());

        // The toolbar subtitle opens the vehicle popup; picking the second one switches
        main.findViewById(R.id.toolbar_title).performClick();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        // Both seeded vehicles are in the popup, so index 1 is the second one, whose only odometer
        // value is the 5000 it was bought with.
        assertEquals(2, popup.getListView().getAdapter().getCount());
        popup.performItemClick(1);
        waitFor(() -> StringUtil.formatTrip(5000).equals(current.getText().toString()));
        assertEquals("Beat Merah", ((TextView) main.findViewById(R.id.tv_toolbar_subtitle)).getText().toString());
        // The choice is kept in preferences; after picking the second entry the stored value is
        // expected to be 1.
        assertEquals(1, prefs().getInt("carid", 0));
        // and stays when another section opens
        openDrawerItem(main, R.id.nav_fuel);
        assertEquals("Beat Merah", ((TextView) main.findViewById(R.id.tv_toolbar_subtitle)).getText().toString());
    }

    // ------------------------------------------------------------------ vehicle list

    @Test
    public void vehicleListSharesAndDeletes() throws Exception {
        User user = register("list@contoh.id");
        String avanza = addVehicle(user, "Avanza Hitam", 12000, 0);
        addVehicle(user, "Beat Merah", 5000, 0);
        MainActivity main = openApp("list@contoh.id");
        RecyclerView list = vehicleTab(main);
        assertEquals(2, list.getAdapter().getItemCount());
        // Row 0 is the first vehicle added, whose server id the share text below must end with.
        assertEquals("Avanza Hitam", ((TextView) row(list, 0).findViewById(R.id.tv_name)).getText().toString());

        row(list, 0).findViewById(R.id.iv_share).performClick();
        // Sharing starts a chooser that wraps a text intent, and that text is the public vehicle
        // page address followed by the vehicle's server id.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://vehiclelog.example/kendaraan/" + avanza, share.getStringExtra(Intent.EXTRA_TEXT));

        // more → delete → confirm: the server deletes it and the list follows
        row(list, 1).findViewById(R.id.iv_more).performClick();
        // In the row's popup, item 1 is delete and item 0 is edit, as the edit test uses; nothing
        // is sent until the confirmation is accepted.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1);
        confirm();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The row must also be gone from this user's local database, not only from the adapter.
        assertEquals(1, new VehicleDb(main.getDatabase()).getList(user.id).size());
        assertEquals("Avanza Hitam", ((TextView) row(list, 0).findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void vehicleAlreadyDeletedOnServerIsDeletedLocally() throws Exception {
        User user = register("gone@contoh.id");
        String avanza = addVehicle(user, "Avanza Hitam", 12000, 0);
        MainActivity main = openApp("gone@contoh.id");
        RecyclerView list = vehicleTab(main);
        // removed from another device meanwhile: the server answers 31
        sync(h -> new VehicleConnection(CLIENT, token(user)).delete(avanza, h));
        // The vehicle is already deleted on the server above, so the app's delete request meets a
        // vehicle the server no longer has; the test still expects the deleted toast and the local
        // row removed.
        row(list, 0).findViewById(R.id.iv_more).performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1);
        confirm();
        waitFor(() -> main.getString(R.string.text_vehicle_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new VehicleDb(main.getDatabase()).getList(user.id).isEmpty());
    }

    // ------------------------------------------------------------------ first vehicle

    @Test
    public void firstVehicleIsAddedWithPhotoAfterEmptyFieldIsFlagged() throws Exception {
        // With false, sign-in ends on the add-vehicle form rather than the main screen, as the
        // cast expects.
        AddVehicleActivity form = (AddVehicleActivity) signIn("first@contoh.id", false);
        // an empty required field: nothing is sent, the field is flagged
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertEquals(form.getString(R.string.text_no_empty), ((TextInputLayout) form.findViewById(R.id.til_name)).getError());
        // A save that fails validation leaves the form open.
        assertFalse(form.isFinishing());

        fillForm(form, "Brio Putih");
        // The photo taken with the form's photo button is uploaded, and the returned address
        // becomes the profile photo, which is checked below by its loopback prefix.
        takePhoto(form, R.id.fab_photo);
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        waitFor(form::isFinishing);
        MainActivity main = next(MainActivity.class);
        // Index 0 is safe here because this account has only the one vehicle at this point.
        Vehicle saved = new VehicleDb(form.getDatabase()).getList(form.getCurrentUser().id).get(0);
        assertEquals("Brio Putih", saved.name);
        // The model name comes from the picker choices made in fillForm, not from the typed name.
        assertEquals("Brio", saved.model.name);
        assertTrue(saved.profilePhoto, saved.profilePhoto.startsWith("http://127.0.0.1:"));

        // a second one from the home screen's add button is listed at once
        vehicleTab(main);
        click(main, R.id.fab);
        // The add button starts the form for a result, so the form is built from the captured
        // intent, and returnTo hands control back to main before the rows are counted.
        AddVehicleActivity second = Robolectric.buildActivity(AddVehicleActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        fillForm(second, "Jazz Merah");
        second.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        returnTo(main, second);
        assertEquals(2, vehicleTab(main).getAdapter().getItemCount());
    }

    @Test
    public void firstVehicleCanBeSkipped() throws Exception {
        AddVehicleActivity form = (AddVehicleActivity) signIn("skip@contoh.id", false);
        // Skipping clears the preference checked below, so the next launchApp goes straight to the
        // main screen.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_skip));
        next(MainActivity.class);
        assertFalse(prefs().getBoolean("showregitervehicle", true));
        // later starts go straight to the main screen, whose fuel form opens without a vehicle
        launchApp();
        MainActivity main = next(MainActivity.class);
        SectionTestBase.openSection(main, R.id.nav_fuel, 1);
        fragment(main, FuelFragment.class).getView().findViewById(R.id.fab).performClick();
        // The fuel form must stay open even though the account has no vehicle.
        assertFalse(next(FuelLogAddActivity.class).isFinishing());
    }

    // ------------------------------------------------------------------ edit

    @Test
    public void vehicleIsEditedFromTheList() throws Exception {
        User user = register("edit@contoh.id");
        String avanza = addVehicle(user, "Avanza Hitam", 12000, 0);
        MainActivity main = openApp("edit@contoh.id");
        RecyclerView list = vehicleTab(main);
        row(list, 0).findViewById(R.id.iv_more).performClick();
        // Item 0 of the popup is edit; the intent it starts carries the edit flag checked below.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(intent.getBooleanExtra(Util.getIntentName("edit"), false));
        AddVehicleActivity form = Robolectric.buildActivity(AddVehicleActivity.class, intent).setup().get();
        // Lets the form load the stored vehicle into its fields before they are read.
        settle();
        assertEquals("Avanza Hitam", ((TextView) form.findViewById(R.id.et_name)).getText().toString());
        type(form, R.id.et_name, "Avanza Abu");
        ((Spinner) form.findViewById(R.id.sp_trany_type)).setSelection(2);
        // Settles after choosing transmission index 2, so the spinner's selection callback runs
        // before saving; that option is saved under the name checked below.
        settle();
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        returnTo(main, form);
        Vehicle saved = new VehicleDb(main.getDatabase()).getDetail(avanza);
        assertEquals("Avanza Abu", saved.name);
        // Only the name and transmission were changed, so the model keeps its earlier value.
        assertEquals("Avanza", saved.model.name);
        assertEquals("Otomatis", saved.tranyType.name);
        assertEquals("Avanza Abu", ((TextView) row(vehicleTab(main), 0).findViewById(R.id.tv_name)).getText().toString());
    }

    // ------------------------------------------------------------------ detail

    @Test
    public void ownerOpensDetailWithOwnLogsAndDeletesVehicle() throws Exception {
        // With true, the account already has a vehicle, which is why row 0 exists in the list.
        MainActivity main = (MainActivity) signIn("owner@contoh.id", true);
        row(vehicleTab(main), 0).performClick();
        VehicleDetailActivity detail = next(VehicleDetailActivity.class);
        assertEquals("Toyota Avanza", text(detail, R.id.tv_vh_model));
        // Settles so the toolbar menu is built; an owner sees the edit action.
        settle();
        assertNotNull(detail.getToolbar().getMenu().findItem(R.id.action_edit));
        // the owner's logs open from the device, nothing is fetched
        click(detail, R.id.tv_menu_refuel);
        // The owner's fuel log opens at once from local data, with no fetch.
        next(FuelLogActivity.class);

        // Deleting from the detail needs confirmation; afterwards the detail closes and the local
        // list is empty.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        confirm();
        waitFor(detail::isFinishing);
        assertTrue(new VehicleDb(main.getDatabase()).getList(main.getCurrentUser().id).isEmpty());
    }

    // ------------------------------------------------------------------ search, detail (another user's vehicle), deep link

    @Test
    public void publicVehicleIsSearchedOpenedAndItsSharedLogsShownReadOnly() throws Exception {
        // The first account owns one vehicle with privacy 1 and one with privacy 0; the second
        // account signs in and views them.
        User andi = register("andi@contoh.id");
        String xenia = addVehicle(andi, "Xenia Silver", 20000, 1);
        String ertiga = addVehicle(andi, "Ertiga Putih", 1000, 0);
        sync(h -> new OdometerLogConnection(CLIENT, token(andi)).add(reading(xenia, 30000), h));

        MainActivity main = (MainActivity) signIn("tamu@contoh.id", true);
        settle();
        // Search starts from the dashboard menu, which shows a keyword dialog; its positive button
        // opens the search screen.
        fragment(main, DashboardFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        settle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_keyword)).setText("silver");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        SearchActivity search = next(SearchActivity.class);
        RecyclerView results = search.findViewById(R.id.rv_data);
        // The adapter is set only when the search reply arrives; exactly one seeded name contains
        // the keyword.
        waitFor(() -> results.getAdapter() != null);
        assertEquals(1, results.getAdapter().getItemCount());
        row(results, 0).performClick();
        // The detail screen is started only after its data loads, so the test waits for the start
        // before taking the screen.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        VehicleDetailActivity detail = next(VehicleDetailActivity.class);
        // details kept private: the notice shows instead
        assertEquals(View.GONE, detail.findViewById(R.id.layout_info).getVisibility());
        // With privacy 1 the info block is hidden and the privacy notice is shown in its place.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_privacy).getVisibility());
        settle();
        // A viewer who is not the owner gets no edit action.
        assertNull(detail.getToolbar().getMenu().findItem(R.id.action_edit));

        // a private log type is refused
        click(detail, R.id.tv_menu_refuel);
        // Privacy 1 also covers the fuel log, so the refuel entry shows a warning and starts
        // nothing.
        assertEquals(detail.getString(R.string.text_warning_privacy_refuel), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // a shared one is fetched, stored and shown; its entries open no editor
        click(detail, R.id.tv_menu_odometer);
        // The odometer log is not private, so it is fetched from the server before its screen
        // opens, and the screen holds the one seeded reading.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        OdometerLogActivity log = next(OdometerLogActivity.class);
        settle();
        RecyclerView rows = fragment(log, OdometerLogFragment.class).getView().findViewById(R.id.rv_data);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        // Tapping a row in another user's log must start no editor.
        row(rows, 0).findViewById(R.id.layout_container).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // the shared link opens the same screen, for a vehicle not yet on the device too
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vehiclelog.example/kendaraan/" + ertiga));
        // Resolves the link through the manifest's intent filters to prove the detail screen
        // handles it, then builds that screen from the same link.
        ResolveInfo target = app().getPackageManager().resolveActivity(link, 0);
        assertEquals(VehicleDetailActivity.class.getName(), target.activityInfo.name);
        link.setClassName(app(), target.activityInfo.name);
        VehicleDetailActivity linked = Robolectric.buildActivity(VehicleDetailActivity.class, link).setup().get();
        // The second vehicle is not yet stored on this device, so its fields fill only after the
        // server reply.
        waitFor(() -> "D 1234 AB".equals(text(linked, R.id.tv_vh_license)));
        assertEquals("Ertiga Putih", linked.getSupportActionBar().getTitle());
    }

    @Test
    public void searchLoadsTheNextPageAtTheEndOfTheList() throws Exception {
        User andi = register("banyak@contoh.id");
        // Sixteen vehicles is one more than the 15-row first page, so page 2 must hold exactly one
        // result.
        for (int i = 1; i <= 16; i++) addVehicle(andi, "Panther " + i, 1000, 0);
        signIn("cari@contoh.id", true);
        Intent intent = new Intent(app(), SearchActivity.class).putExtra(Util.getIntentName("extra.keyword"), "panther");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        RecyclerView results = search.findViewById(R.id.rv_data);
        waitFor(() -> results.getAdapter() != null);
        assertEquals(15, results.getAdapter().getItemCount());
        // reaching the last row asks for page 2, which is appended
        row(results, 14);
        // Laying out row 14, the last loaded row, triggers the page 2 request; the wait ends when
        // a 16th result is appended and position 15 has view type 0.
        waitFor(() -> results.getAdapter().getItemCount() == 16 && results.getAdapter().getItemViewType(15) == 0);
    }

    // ------------------------------------------------------------------ gallery

    @Test
    public void galleryFlipsThroughVehiclePhotos() throws Exception {
        User user = register("galeri@contoh.id");
        String id = addVehicle(user, "Avanza Hitam", 12000, 0);
        String a = FirebaseConfig.getPhotoUrl() + "/a.jpg", b = FirebaseConfig.getPhotoUrl() + "/b.jpg";
        // With no profile photo the slider shows three slides: the first slide without an address,
        // then a, then b, so tapping a opens the gallery at 2/3.
        addPhoto(user, id, a);
        addPhoto(user, id, b);
        MainActivity main = openApp("galeri@contoh.id");
        row(vehicleTab(main), 0).performClick();
        VehicleDetailActivity detail = next(VehicleDetailActivity.class);
        slide(detail.findViewById(R.id.slider), a).performClick();
        VehicleGalleryActivity gallery = next(VehicleGalleryActivity.class);
        ViewFlipper flipper = gallery.findViewById(R.id.image_flipper);
        assertEquals("2/3", text(gallery, R.id.tv_navigation));
        // A fling from x 800 to x 200 moves forward; from 3/3 the next forward fling wraps to 1/3.
        fling(gallery, 800, 200);
        assertEquals("3/3", text(gallery, R.id.tv_navigation));
        assertEquals(2, flipper.getDisplayedChild());
        fling(gallery, 800, 200);
        assertEquals("1/3", text(gallery, R.id.tv_navigation));
        // A fling from 200 to 800 goes backward, so from 1/3 it wraps to the third photo, which is
        // child index 2.
        fling(gallery, 200, 800);
        assertEquals("3/3", text(gallery, R.id.tv_navigation));
        assertEquals(2, flipper.getDisplayedChild());
        // the first slide, the type's placeholder when there is no profile photo, opens at the start
        slide(detail.findViewById(R.id.slider), null).performClick();
        // A null address matches the first slide, so the gallery opens at 1/3.
        assertEquals("1/3", text(next(VehicleGalleryActivity.class), R.id.tv_navigation));
    }

    // ------------------------------------------------------------------ photos

    @Test
    public void vehiclePhotoIsAddedViewedFullAndDeleted() throws Exception {
        MainActivity main = (MainActivity) signIn("foto@contoh.id", true);
        VehicleDb vehicles = new VehicleDb(main.getDatabase());
        // The id of the account's only vehicle, used to read its stored photos.
        String id = vehicles.getList(main.getCurrentUser().id).get(0).id;
        row(vehicleTab(main), 0).findViewById(R.id.iv_more).performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        AddVehicleActivity form = Robolectric.buildActivity(AddVehicleActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // The edit form's gallery action opens the photo editor.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_gallery));
        VehicleGalleryEditActivity gallery = next(VehicleGalleryEditActivity.class);

        // The upload reply gives the server address, which is stored as the vehicle's first photo.
        takePhoto(gallery, R.id.fab);
        RecyclerView photos = gallery.findViewById(R.id.rv_data);
        waitFor(() -> photos.getAdapter() != null && photos.getAdapter().getItemCount() == 1);
        String url = vehicles.getDetail(id).photos[0];
        assertTrue(url, url.startsWith("http://127.0.0.1:"));

        // A tap opens the full view with the address passed as an extra.
        row(photos, 0).performClick();
        PhotoFullActivity full = next(PhotoFullActivity.class);
        assertEquals(url, full.getIntent().getStringExtra(Util.getIntentName("photo.url")));

        // A long tap asks to delete; after it is confirmed, the stored array becomes null or
        // empty.
        row(photos, 0).performLongClick();
        confirm();
        waitFor(() -> vehicles.getDetail(id).photos == null || vehicles.getDetail(id).photos.length == 0);
    }

    // ------------------------------------------------------------------ helpers

    /** Lets frames and short delays run (layout, spinner selections, delayed restores). */
    private static void settle() {
        // Advances 500 ms of simulated time and runs every main-looper task due in that window,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The home screen's vehicles tab, as a tap on it shows it. */
    private static RecyclerView vehicleTab(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Selecting tab 1 creates the list fragment; settling lets its view exist before it is
        // looked up, and the adapter is set only once loading ends.
        settle();
        RecyclerView list = fragment(main, VehicleListFragment.class).getView().findViewById(R.id.rv_data);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the
        // list is laid out first; a position outside the laid-out rows would still give null and a
        // NullPointerException.
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Fills the vehicle form as a user does: texts, the pickers one after another, the purchase date. */
    private static void fillForm(AddVehicleActivity form, String name) {
        type(form, R.id.et_name, name);
        type(form, R.id.et_year, "2020");
        type(form, R.id.et_registration, "D 77 XY");
        type(form, R.id.et_price_bought, "200000000");
        // Pairs of spinner id and item index, in the order a user picks them; settling before each
        // pick lets the previous selection's posted callbacks finish first.
        int[][] picks = {{R.id.sp_vehicle_type, 1}, {R.id.sp_vehicle_make, 2}, {R.id.sp_vehicle_model, 1},
                {R.id.sp_trany_type, 2}, {R.id.sp_fuel_type, 1}, {R.id.sp_fuel, 1}};
        for (int[] pick : picks) {
            settle();
            ((Spinner) form.findViewById(pick[0])).setSelection(pick[1]);
        }
        settle();
        form.findViewById(R.id.view_date_bought).performClick();
        // The date picker is a fragment tagged date; executing pending transactions makes it
        // findable, and notifyOnDateListener passes its current date to the form.
        form.getFragmentManager().executePendingTransactions();
        ((DatePickerDialog) form.getFragmentManager().findFragmentByTag("date")).notifyOnDateListener();
    }

    /** The slide showing this photo, as the slider lays its pages out. */
    private static View slide(ViewGroup slider, String url) {
        // The slider's first child is the pager; it is measured and laid out at 1080 by 800 so its
        // pages are positioned before their tags are read.
        ViewGroup pager = (ViewGroup) slider.getChildAt(0);
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 800);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Each page's tag is its slide object, and Objects.equals lets a null address match a
            // slide that has no image address.
            Object tag = pager.getChildAt(i).getTag();
            if (tag instanceof BaseSliderView && Objects.equals(url, ((BaseSliderView) tag).getUrl())) return pager.getChildAt(i);
        }
        throw new AssertionError("no slide " + url);
    }

    /** A quick horizontal swipe across the screen. */
    private static void fling(Activity activity, float fromX, float toX) {
        // Sends three events 10 ms apart at y 500: down at fromX, a move to the midpoint, and up
        // at toX; for example, 800 to 200 covers 600 px in 20 ms.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 500, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 500, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 500, 0));
    }

    private static void addPhoto(User user, String vehicleId, String url) {
        // The holder receives the photo array on success or the message on error, and is passed to
        // reply with String[] as the expected success type.
        AtomicReference<Object> reply = new AtomicReference<>();
        new VehicleConnection(CLIENT, token(user)).addPhoto(vehicleId, url, new VehicleAddPhotoResponseHandler() {
            @Override public void onSuccess(String[] photos, String msg) { reply.set(photos); }
            @Override public void onError(int code, String msg) { reply.set(msg); }
        });
        reply(reply, String[].class);
    }

    /** A public Toyota Avanza on the server; privacy 1 keeps its details and fuel log to the owner. Returns its id. */
    private static String addVehicle(User user, String name, int odometerBought, int privacy) {
        // The price is fixed, and privacy sets info and fuel together, so 1 hides both and 0 shows
        // both.
        Vehicle v = vehicle(name);
        v.odometerBought = odometerBought;
        v.priceBought = 150000000;
        v.privacyInfo = privacy;
        v.privacyFuel = privacy;
        // The reply lists the added vehicle first, and its server id is what the tests use in
        // links and deletes.
        return addVehicle(token(user), v).vehicles.get(0).id;
    }

    private static OdometerLog reading(String vehicleId, int km) {
        OdometerLog log = new OdometerLog();
        log.vehicleId = vehicleId;
        log.odometer = km;
        // A fixed timestamp and empty notes; only the vehicle id and odometer matter to these
        // tests.
        log.date = "2024-05-01 10:00:00";
        log.notes = "";
        return log;
    }

    /** Signs in from the app's start with an account that has vehicles; returns the main screen. */
    private static MainActivity openApp(String email) throws Exception {
        MainActivity main = (MainActivity) signInFromStart(email);
        // The current-odometer view exists only once the dashboard has been built.
        waitFor(() -> main.findViewById(R.id.tv_odo_currrent) != null);
        return main;
    }
}
