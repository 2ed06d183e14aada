package com.cymetec.android.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.GridView;

import com.cymetec.android.R;
import com.cymetec.android.model.Converter;
import com.cymetec.android.ui.adapter.ConverterGridAdapter;
import com.cymetec.android.util.NumberUtil;
import com.cymetec.android.util.Util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Converts the typed value from the checked unit into every unit of the kind named by
 * "extra.data", an entry of R.array.converter_list.
 */
public class ConverterActivity extends BaseActivity {

    /**
     * One row per entry of R.array.converter_list, in the same order. Each unit is given by its
     * factor to the first unit of its row, except l/100 km, which is the inverse of km/l.
     */
    private static final Unit[][] UNITS = {
            // Jarak
            {new Unit("Kilometer", 1), new Unit("Meter", 0.001), new Unit("Mil", 1.609344),
                    new Unit("Yard", 0.0009144), new Unit("Kaki", 0.0003048), new Unit("Inci", 0.0000254)},
            // Volume
            {new Unit("Liter", 1), new Unit("Mililiter", 0.001), new Unit("Galon (AS)", 3.785411784),
                    new Unit("Galon (Inggris)", 4.54609), new Unit("Kuart (AS)", 0.946352946), new Unit("Pint (AS)", 0.473176473)},
            // Kecepatan
            {new Unit("Km/jam", 1), new Unit("Mil/jam", 1.609344), new Unit("Meter/detik", 3.6),
                    new Unit("Knot", 1.852)},
            // Tekanan
            {new Unit("PSI", 1), new Unit("Bar", 14.503773773), new Unit("Kilopascal", 0.145037738),
                    new Unit("Kg/cm²", 14.223343334), new Unit("Atmosfer", 14.695948775)},
            // Berat
            {new Unit("Kilogram", 1), new Unit("Gram", 0.001), new Unit("Ton", 1000),
                    new Unit("Pon", 0.45359237), new Unit("Ons (oz)", 0.028349523)},
            // Konsumsi BBM
            {new Unit("Km/liter", 1), new Unit("Liter/100 km", 100, true), new Unit("Mil/galon (AS)", 0.425143707),
                    new Unit("Mil/galon (Inggris)", 0.354006189)}
    };

    private EditText mValueEt;
    private ConverterGridAdapter mAdapter;
    private ArrayList<Converter> mData = new ArrayList<>();
    private Unit[] mUnits;
    private int mSelected = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_converter);

        String name = getIntent().getStringExtra(Util.getIntentName("extra.data"));
        setupSubActivity(name);

        int kind = Arrays.asList(getResources().getStringArray(R.array.converter_list)).indexOf(name);
        mUnits = UNITS[kind];
        for (Unit unit : mUnits) {
            Converter converter = new Converter();
            converter.label = unit.label;
            mData.add(converter);
        }
        // The typed value is in the checked unit; the first one is checked to begin with.
        mData.get(mSelected).checked = true;

        mAdapter = new ConverterGridAdapter(this);
        // Two columns across the whole screen width.
        mAdapter.setLayoutParam(getResources().getDisplayMetrics().widthPixels / 2);
        mAdapter.setData(mData);

        GridView gridView = (GridView) findViewById(R.id.gv_converter);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            mData.get(mSelected).checked = false;
            mSelected = position;
            mData.get(mSelected).checked = true;
            convert();
        });

        mValueEt = (EditText) findViewById(R.id.et_value);
        mValueEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                convert();
            }
        });
    }

    private void convert() {
        // Empty or unreadable input counts as 0.
        double base = mUnits[mSelected].toBase(NumberUtil.doubleOf(mValueEt.getText().toString()));
        for (int i = 0; i < mUnits.length; i++) {
            mData.get(i).value = mUnits[i].fromBase(base);
        }
        mAdapter.notifyDataSetChanged();
    }

    private static class Unit {
        private final String label;
        private final double factor;
        private final boolean inverse;

        private Unit(String label, double factor) {
            this(label, factor, false);
        }

        private Unit(String label, double factor, boolean inverse) {
            this.label = label;
            this.factor = factor;
            this.inverse = inverse;
        }

        /**
         * For example 5 Mil gives 8.04672 Kilometer, and 8 Liter/100 km gives 12.5 Km/liter. An
         * inverse unit maps 0 to 0.
         */
        private double toBase(double value) {
            if (inverse) return value == 0 ? 0 : factor / value;
            return value * factor;
        }

        private double fromBase(double base) {
            if (inverse) return base == 0 ? 0 : factor / base;
            return base / factor;
        }
    }
}
