/*
 * Exercises the calculator and converter tools that the drawer opens inside a shared pager, typing
 * into their fields and comparing every shown result with a value worked out in the test. Expected
 * numbers go through fmt, which rounds half up at a fixed scale and formats them with US
 * separators, as the screens print them. Each test signs in with its own account through openTool,
 * which also checks which pager page the drawer item selected. The car-loan tests recompute the
 * instalments with the same integer truncation that the result screen shows.
 */
package com.cymetec.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;
import com.cymetec.android.AppTestBase;
import com.cymetec.android.R;
import com.cymetec.android.ui.fragment.CalculatorFragment;
import com.cymetec.android.ui.fragment.ConverterListFragment;

import fr.ganfra.materialspinner.MaterialSpinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** The calculator list, fuel calculator, car-loan simulation and unit converter. */
public class ToolJobsTest extends AppTestBase {

    /** Signs in, taps a drawer item and returns the list fragment of the tab that item shows. */
    private static <T extends Fragment> T openTool(String email, int navId, Class<T> tab) throws Exception {
        MainActivity main = (MainActivity) signIn(email, true);
        // The home tabs finish loading first (their loads need an attached fragment when they end).
        finishBackgroundLoads();
        openDrawerItem(main, navId);
        CalculatorFragment tools = fragment(main, CalculatorFragment.class);
        T list = fragment(main, tab);
        // The converter item must open the pager on page 1 and the calculator item on page 0.
        int page = ((ViewPager) tools.getView().findViewById(R.id.vp_calculator)).getCurrentItem();
        assertEquals(navId == R.id.nav_converter ? 1 : 0, page);
        return list;
    }

    private static <T extends Activity> T tapRow(Fragment list, int position, Class<T> screen) {
        ListView rows = list.getView().findViewById(R.id.rv_data);
        // The row view is null; the click only needs to reach the list's item listener with the
        // position.
        rows.performItemClick(null, position, position);
        return next(screen);
    }

    /** "#,##0" with at most the given decimals, half up, as the screens state their numbers. */
    private static String fmt(double value, int places) {
        // US symbols give a comma for thousands and a dot for decimals; for example, 12.125 with 2
        // places gives 12.13.
        DecimalFormat format = new DecimalFormat("#,##0", new DecimalFormatSymbols(Locale.US));
        format.setMaximumFractionDigits(places);
        // new BigDecimal(double) keeps the exact binary value, so HALF_UP rounding happens once at
        // the given scale and the format, with no minimum fraction digits, drops trailing zeros,
        // so 5 prints as 5.
        return format.format(new BigDecimal(value).setScale(places, RoundingMode.HALF_UP));
    }

    @Test
    public void calculatorListOpensEachCalculator() throws Exception {
        Fragment list = openTool("calc55@contoh.id", R.id.nav_calculator, CalculatorFragment.CalculatorListFragment.class);
        ListView rows = list.getView().findViewById(R.id.rv_data);
        assertEquals(app().getString(R.string.text_fuel_consumption), rows.getAdapter().getItem(0));
        assertEquals(app().getString(R.string.text_load_simulation), rows.getAdapter().getItem(1));
        tapRow(list, 0, FuelCalculatorActivity.class);
        tapRow(list, 1, CarLoanActivity.class);
    }

    @Test
    public void fuelCalculatorComputesWhileTyping() throws Exception {
        Fragment list = openTool("calc56@contoh.id", R.id.nav_calculator, CalculatorFragment.CalculatorListFragment.class);
        FuelCalculatorActivity calc = tapRow(list, 0, FuelCalculatorActivity.class);
        // Consumption: distance / (spent / price per litre); the money fields group thousands.
        type(calc, R.id.et_fc_price, "12500");
        type(calc, R.id.et_fc_total, "100000");
        type(calc, R.id.et_fc_distance, "97");
        assertEquals("100,000", text(calc, R.id.et_fc_total));
        // 100000 / 12500 = 8 litres and 97 / 8 = 12.125, so the result reads 12.13 km/l.
        assertEquals(fmt(97 / (100000 / 12500.0), 2) + " km/l", text(calc, R.id.tv_fc));
        // Trip cost: litres needed times price, rounded down to whole rupiah.
        type(calc, R.id.et_jc_distance, "275");
        type(calc, R.id.et_jc_fc, "12");
        type(calc, R.id.et_jc_price, "10000");
        // 275 / 12 × 10000 = 229166.66…, floored to Rp 229,166.
        assertEquals("Rp " + fmt(Math.floor(275 / 12.0 * 10000), 0), text(calc, R.id.tv_jc));
        // A decimal begun with its point counts as 0 until a digit follows.
        type(calc, R.id.et_jc_fc, ".");
        assertEquals("Rp 0", text(calc, R.id.tv_jc));
        // Fuel needed: distance / consumption.
        type(calc, R.id.et_rc_distance, "300");
        type(calc, R.id.et_rc_fc, "14");
        // 300 / 14 = 21.428…, so the result reads 21.43 L.
        assertEquals(fmt(300 / 14.0, 2) + " L", text(calc, R.id.tv_rc));
        // An emptied field counts as 0 and leaves its result at 0 instead of dividing by it.
        type(calc, R.id.et_fc_price, "");
        assertEquals("0 km/l", text(calc, R.id.tv_fc));
        type(calc, R.id.et_rc_fc, "");
        assertEquals("0 L", text(calc, R.id.tv_rc));
    }

    private static CarLoanActivity fillLoan(CarLoanActivity loan) {
        // In the expected values, 20 becomes the 0.20 share, 3 the 36 monthly divisions, 6.5 the
        // yearly 0.065 rate, 2.5 the 0.025 share of OTR and 1 the 0.01 share of plafon.
        type(loan, R.id.et_sim_dp, "20");
        type(loan, R.id.et_sim_tenor, "3");
        type(loan, R.id.et_sim_bunga, "6.5");
        type(loan, R.id.et_sim_asuransi, "2.5");
        type(loan, R.id.et_sim_provisi, "1");
        type(loan, R.id.et_sim_diskon, "5000000");
        return loan;
    }

    @Test
    public void carLoanShowsInstalments() throws Exception {
        Fragment list = openTool("calc57@contoh.id", R.id.nav_calculator, CalculatorFragment.CalculatorListFragment.class);
        CarLoanActivity loan = fillLoan(tapRow(list, 1, CarLoanActivity.class));
        // The default discount type (1) comes off the first payment; OTR, policy and admin are prefilled.
        assertEquals("250,000,000", text(loan, R.id.et_sim_otr));
        click(loan, R.id.btn_calculate);
        CarLoanResultActivity result = next(CarLoanResultActivity.class);
        // With OTR 250,000,000: dp 50,000,000, plafon 200,000,000, pokok 5,555,555, bunga
        // 1,083,333 and biaya 6,250,000 + 2,000,000 + 550,000 = 8,800,000.
        double otr = 250000000, dp = otr * 0.20, plafon = otr - dp;
        // The int casts truncate each part, matching the whole-rupiah instalments the screen
        // shows.
        int pokok = (int) (plafon / 36);
        int bunga = (int) (plafon * 0.065 / 12);
        double biaya = otr * 0.025 + plafon * 0.01 + 50000 + 500000;
        assertEquals("Rp " + fmt(plafon, 0), text(result, R.id.tv_sim_plafon));
        assertEquals("Rp " + fmt(pokok, 0), text(result, R.id.tv_sim_angsuran_pokok));
        assertEquals("Rp " + fmt(bunga, 0), text(result, R.id.tv_sim_angsuran_bunga));
        assertEquals("Rp " + fmt(pokok + bunga, 0), text(result, R.id.tv_sim_angsuran));
        assertEquals("Rp " + fmt(biaya, 0), text(result, R.id.tv_sim_total_biaya));
        // 50,000,000 + 6,638,888 + 8,800,000 − 5,000,000 gives a first payment of Rp 60,438,888.
        assertEquals("Rp " + fmt(dp + pokok + bunga + biaya - 5000000, 0), text(result, R.id.tv_sim_bayar1));
        // With discount type 1, the row for a discount on the first payment is shown.
        assertEquals(View.VISIBLE, result.findViewById(R.id.rl_diskon2).getVisibility());
    }

    @Test
    public void carLoanNeedsItsFieldsAndAppliesOtrDiscount() throws Exception {
        Fragment list = openTool("calc57b@contoh.id", R.id.nav_calculator, CalculatorFragment.CalculatorListFragment.class);
        CarLoanActivity loan = fillLoan(tapRow(list, 1, CarLoanActivity.class));
        type(loan, R.id.et_sim_tenor, "");
        click(loan, R.id.btn_calculate);
        assertNotNull(((TextInputLayout) loan.findViewById(R.id.til_sim_tenor)).getError());
        // peekNextStartedActivity leaves the queue as it is, and null proves that calculate
        // started no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // Type 2 takes the discount off the OTR price before everything is computed.
        type(loan, R.id.et_sim_tenor, "5");
        ((MaterialSpinner) loan.findViewById(R.id.sp_sim_diskon)).setSelection(2);
        click(loan, R.id.btn_calculate);
        CarLoanResultActivity result = next(CarLoanResultActivity.class);
        // With the 5,000,000 discount, OTR becomes 245,000,000 and plafon 196,000,000, split over
        // 5 × 12 = 60 months.
        double otr = 250000000 - 5000000, plafon = otr * 0.8;
        assertEquals("Rp " + fmt(otr, 0), text(result, R.id.tv_sim_otr_diskon));
        assertEquals(View.VISIBLE, result.findViewById(R.id.rl_diskon1).getVisibility());
        assertEquals("Rp " + fmt((int) (plafon / 60), 0), text(result, R.id.tv_sim_angsuran_pokok));
        double biaya = otr * 0.025 + plafon * 0.01 + 50000 + 500000;
        // 3,266,666 + 1,061,666 = 4,328,332; biaya is 6,125,000 + 1,960,000 + 550,000 = 8,635,000.
        int angsuran = (int) (plafon / 60) + (int) (plafon * 0.065 / 12);
        // No discount comes off the first payment here: 49,000,000 + 4,328,332 + 8,635,000 =
        // 61,963,332.
        assertEquals("Rp " + fmt(otr * 0.2 + angsuran + biaya, 0), text(result, R.id.tv_sim_bayar1));
    }

    /** Label and shown value of each converter cell, as the grid binds them. */
    private static String[] cells(ConverterActivity screen) {
        GridView grid = screen.findViewById(R.id.gv_converter);
        String[] shown = new String[grid.getAdapter().getCount()];
        for (int i = 0; i < shown.length; i++) {
            // A null convertView makes the adapter build and bind a fresh cell, so the text comes
            // from its binding, not from cells on screen.
            View cell = grid.getAdapter().getView(i, null, grid);
            shown[i] = ((TextView) cell.findViewById(R.id.tv_label)).getText() + "="
                    + ((TextView) cell.findViewById(R.id.tv_value)).getText();
        }
        return shown;
    }

    private static ConverterActivity openConverter(String email, int kind) throws Exception {
        Fragment list = openTool(email, R.id.nav_converter, ConverterListFragment.class);
        ConverterActivity screen = tapRow(list, kind, ConverterActivity.class);
        // The screen title must be the converter list entry at the tapped position.
        assertEquals(app().getResources().getStringArray(R.array.converter_list)[kind],
                screen.getSupportActionBar().getTitle().toString());
        return screen;
    }

    @Test
    public void converterConvertsFromTheCheckedUnit() throws Exception {
        ConverterActivity screen = openConverter("conv58@contoh.id", 0);
        GridView grid = screen.findViewById(R.id.gv_converter);
        // 5 miles, with Mil checked: 1 mi = 1609.344 m, 1 yd = 0.9144 m, 1 ft = 0.3048 m, 1 in = 0.0254 m.
        grid.performItemClick(null, 2, 2);
        type(screen, R.id.et_value, "5");
        // 5 mi is 8046.72 m, giving 8.05 km, 8,800 yd, 26,400 ft and 316,800 in.
        double m = 5 * 1609.344;
        assertEquals(String.join(" ", "Kilometer=" + fmt(m / 1000, 2), "Meter=" + fmt(m, 2), "Mil=5",
                "Yard=" + fmt(m / 0.9144, 2), "Kaki=" + fmt(m / 0.3048, 2), "Inci=" + fmt(m / 0.0254, 2)),
                String.join(" ", cells(screen)));
    }

    @Test
    public void fuelEconomyConverterInvertsLitresPer100Km() throws Exception {
        ConverterActivity screen = openConverter("conv58b@contoh.id", 5);
        GridView grid = screen.findViewById(R.id.gv_converter);
        // Cell 1 is Liter/100 km, so the typed 8 is read in that unit.
        grid.performItemClick(null, 1, 1);
        type(screen, R.id.et_value, "8");
        // 8 L/100 km is 100 / 8 km per litre; a US gallon is 3.785411784 L, a mile 1.609344 km.
        double kpl = 100 / 8.0;
        assertEquals(String.join(" ", "Km/liter=" + fmt(kpl, 2), "Liter/100 km=8",
                "Mil/galon (AS)=" + fmt(kpl * 3.785411784 / 1.609344, 2),
                "Mil/galon (Inggris)=" + fmt(kpl * 4.54609 / 1.609344, 2)), String.join(" ", cells(screen)));
        // No value converts to 0 everywhere, with no division by it.
        type(screen, R.id.et_value, "");
        assertEquals("Km/liter=0 Liter/100 km=0 Mil/galon (AS)=0 Mil/galon (Inggris)=0", String.join(" ", cells(screen)));
    }
}
