/*
 * Robolectric test that adds, renames and deletes a location from each section that has a location
 * tab. Each row of the sections table gives the drawer item, the location tab, the location type
 * id expected in lt_id, and the colour the location screens must take as colorPrimary. Each
 * location is deleted before the next section's turn.
 */
package com.cymetec.android.ui.activity;

import static com.cymetec.android.ui.activity.ExpenseJobsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.cymetec.android.AppTestBase;
import com.cymetec.android.R;
import com.cymetec.android.ui.fragment.LocationFragment;

import org.junit.Test;

/** Stations (fuel), workshops (service) and expense places, each in its section's colours. */
public class LocationJobsTest extends AppTestBase {

    @Test
    public void locationsOfEachTypeAddEditDelete() throws Exception {
        MainActivity main = (MainActivity) signIn("lokasi@contoh.id", true);
        // Each row is {drawer item, location tab, lt_id, primary colour}.
        int[][] sections = {
                {R.id.nav_fuel, 2, 1, R.color.colorRed},
                {R.id.nav_service, 4, 2, R.color.colorBlue},
                {R.id.nav_expense, 3, 4, R.color.colorOrange}};
        for (int[] s : sections) {
            String type = String.valueOf(s[2]);
            openDrawerItem(main, s[0]);
            LocationAddActivity add = open(main, s[1], LocationAddActivity.class);
            assertEquals(ContextCompat.getColor(main, s[3]), primary(add));
            type(add, R.id.et_name, "Tempat " + type);
            done(add);
            // The lt_id check proves that the section the add screen was opened from sets the
            // location type.
            assertEquals("Tempat " + type, one("SELECT lc_name FROM location WHERE lt_id = ?", type));

            LocationEditActivity edit = openFirst(main, s[0], s[1]);
            assertEquals(ContextCompat.getColor(main, s[3]), primary(edit));
            type(edit, R.id.et_name, "Tempat Baru " + type);
            done(edit);
            assertEquals("Tempat Baru " + type, one("SELECT lc_name FROM location WHERE lt_id = ?", type));

            LocationEditActivity delete = openFirst(main, s[0], s[1]);
            shadowOf(delete).clickMenuItem(R.id.action_delete);
            confirm();
            waitFor(delete::isFinishing);
            assertNull(one("SELECT lc_id FROM location WHERE lt_id = ?", type));
        }
    }

    /** Opens the section again, goes to its location tab and taps the first entry. */
    private static LocationEditActivity openFirst(MainActivity main, int nav, int tab) {
        openDrawerItem(main, nav);
        LocationFragment list = fragment(main, LocationFragment.class);
        // Each type's list holds just the location added for it, so one row means it has loaded.
        waitFor(() -> ExpenseJobsTest.count(list) == 1);
        list.onClick(0);
        return next(LocationEditActivity.class);
    }

    /** The colorPrimary of the screen's theme. */
    private static int primary(Activity activity) {
        TypedValue value = new TypedValue();
        // resolveAttribute is called with resolveRefs true, so data holds the colour value itself
        // rather than a resource reference.
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }
}
