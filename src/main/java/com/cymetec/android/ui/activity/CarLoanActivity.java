/*
 * Collects loan inputs from a form, checks that the required fields are filled, and hands them to
 * CarLoanResultActivity as a Kredit extra. onCreate binds the fields, attaches NumberTextWatcher
 * to the amount fields, seeds three of them with defaults, fills the discount spinner and wires
 * the calculate button. The button runs calculcate, which clears old errors, marks every empty
 * required field, and only when nothing is missing parses each text with NumberUtil and starts the
 * result screen. An ad banner is requested at the end of onCreate.
 */
package com.cymetec.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.textfield.TextInputLayout;
import com.cymetec.android.R;
import com.cymetec.android.model.Kredit;
import com.cymetec.android.util.NumberTextWatcher;
import com.cymetec.android.util.NumberUtil;
import com.cymetec.android.util.Util;

import fr.ganfra.materialspinner.MaterialSpinner;

public class CarLoanActivity extends BaseActivity {

    private EditText mSimOtrEt;
    private EditText mSimTenorEt;
    private EditText mSimBungaEt;
    private EditText mSimAsuransiEt;
    private EditText mSimProvisiEt;
    private EditText mSimPolisEt;
    private EditText mSimAdminEt;
    private EditText mSimDpEt;
    /**
     * Supplies tipeDiskon: its selected position is copied straight into Kredit, where the result
     * screen treats 1 and 2 as two different ways of applying the discount.
     */
    private MaterialSpinner mDiskonSp;
    private EditText mSimDiskonEt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_loan);

        setupSubActivity(getString(R.string.text_load_simulation));

        mDiskonSp   = (MaterialSpinner) findViewById(R.id.sp_sim_diskon);
        mSimOtrEt   = (EditText) findViewById(R.id.et_sim_otr);
        mSimTenorEt = (EditText) findViewById(R.id.et_sim_tenor);
        mSimBungaEt = (EditText) findViewById(R.id.et_sim_bunga);
        mSimAsuransiEt = (EditText) findViewById(R.id.et_sim_asuransi);
        mSimProvisiEt  = (EditText) findViewById(R.id.et_sim_provisi);
        mSimPolisEt    = (EditText) findViewById(R.id.et_sim_polis);
        mSimAdminEt    = (EditText) findViewById(R.id.et_sim_admin);
        mSimDpEt       = (EditText) findViewById(R.id.et_sim_dp);
        mSimDiskonEt   = (EditText) findViewById(R.id.et_sim_diskon);
        Button btnCalculate = (Button) findViewById(R.id.btn_calculate);

        // Only these five amount fields get a NumberTextWatcher; tenor, bunga, asuransi and
        // provisi are read exactly as typed.
        mSimOtrEt.addTextChangedListener(new NumberTextWatcher(mSimOtrEt));
        mSimPolisEt.addTextChangedListener(new NumberTextWatcher(mSimPolisEt));
        mSimAdminEt.addTextChangedListener(new NumberTextWatcher(mSimAdminEt));
        mSimDpEt.addTextChangedListener(new NumberTextWatcher(mSimDpEt));
        mSimDiskonEt.addTextChangedListener(new NumberTextWatcher(mSimDiskonEt));

        // The defaults are set after the watchers are attached, so the watchers also run on these
        // values.
        mSimOtrEt.setText("250000000");
        mSimPolisEt.setText("50000");
        mSimAdminEt.setText("500000");

        setupDiskonSpinner();
        btnCalculate.setOnClickListener(view -> {
            calculcate();
        });

        setupAds();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setupDiskonSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.alternatif_diskon));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mDiskonSp.setAdapter(adapter);
        // Position 1 is preselected, so the form starts with a discount type chosen and the
        // position-0 check in calculcate does not fire when a discount amount is entered.
        mDiskonSp.setSelection(1);
    }

    private void calculcate() {

        // Every field is read as text first; errors left by a previous tap are cleared next, so
        // after this call only the fields that are still wrong carry a message.
        String otr  = mSimOtrEt.getText().toString();
        String tenor    = mSimTenorEt.getText().toString();
        String bunga    = mSimBungaEt.getText().toString();
        String asuransi = mSimAsuransiEt.getText().toString();
        String provisi  = mSimProvisiEt.getText().toString();
        String polis    = mSimPolisEt.getText().toString();
        String admin    = mSimAdminEt.getText().toString();
        String diskon   = mSimDiskonEt.getText().toString();
        String dp       = mSimDpEt.getText().toString();

        ((TextInputLayout)findViewById(R.id.til_sim_otr)).setError(null);
        ((TextInputLayout)findViewById(R.id.til_sim_tenor)).setError(null);
        ((TextInputLayout)findViewById(R.id.til_sim_bunga)).setError(null);
        ((TextInputLayout)findViewById(R.id.til_sim_provisi)).setError(null);
        ((TextInputLayout)findViewById(R.id.til_sim_admin)).setError(null);
        ((TextInputLayout)findViewById(R.id.til_sim_dp)).setError(null);
        mDiskonSp.setError(null);

        // Asuransi and polis are not part of this check, and diskon only blocks when it has text
        // while the spinner is at position 0. For example, diskon 5000000 with position 0 is
        // rejected, while an empty diskon with position 0 passes.
        if (otr.equals("") || tenor.equals("") || bunga.equals("") || provisi.equals("") ||
                admin.equals("") || dp.equals("") ||
                (mDiskonSp.getSelectedItemPosition() == 0 && !diskon.equals(""))) {

            if (otr.equals(""))
                ((TextInputLayout)findViewById(R.id.til_sim_otr)).setError(getString(R.string.text_no_empty));

            if (tenor.equals(""))
                ((TextInputLayout)findViewById(R.id.til_sim_tenor)).setError(getString(R.string.text_no_empty));

            if (bunga.equals(""))
                ((TextInputLayout)findViewById(R.id.til_sim_bunga)).setError(getString(R.string.text_no_empty));

            if (provisi.equals(""))
                ((TextInputLayout)findViewById(R.id.til_sim_provisi)).setError(getString(R.string.text_no_empty));

            if (admin.equals(""))
                ((TextInputLayout)findViewById(R.id.til_sim_admin)).setError(getString(R.string.text_no_empty));

            if (dp.equals(""))
                ((TextInputLayout)findViewById(R.id.til_sim_dp)).setError(getString(R.string.text_no_empty));

            // This repeats the last clause of the check above so that the spinner gets its own
            // message.
            if (mDiskonSp.getSelectedItemPosition() == 0 && !diskon.equals("")) {
                mDiskonSp.setError(getString(R.string.text_choose_one));
            }

            // Returning here keeps the result screen from starting with an incomplete Kredit.
            showSnackBar(mSimOtrEt, getString(R.string.text_incomplete_form));
            return;
        }

        // Tenor is the only value parsed with integerOf; every other amount is parsed with
        // doubleOf.
        Kredit kredit = new Kredit();
        kredit.otr = NumberUtil.doubleOf(otr);
        kredit.dp  = NumberUtil.doubleOf(dp);
        kredit.tenor = NumberUtil.integerOf(tenor);
        kredit.bunga = NumberUtil.doubleOf(bunga);
        kredit.asuransi = NumberUtil.doubleOf(asuransi);
        kredit.provisi = NumberUtil.doubleOf(provisi);
        kredit.polis = NumberUtil.doubleOf(polis);
        kredit.administrasi = NumberUtil.doubleOf(admin);
        kredit.diskon = NumberUtil.doubleOf(diskon);
        // The raw spinner position is stored, so reordering R.array.alternatif_diskon changes how
        // CarLoanResultActivity applies the discount.
        kredit.tipeDiskon = mDiskonSp.getSelectedItemPosition();

        Intent intent = new Intent(getActivity(), CarLoanResultActivity.class);
        // The key built by Util.getIntentName must match the one CarLoanResultActivity passes to
        // getParcelable.
        intent.putExtra(Util.getIntentName("extra.kredit"), kredit);
        startActivity(intent);
    }

    /**
     * Initializes Mobile Ads and loads a banner. The AdView is made visible only from onAdLoaded,
     * so until an ad arrives it keeps the visibility that the layout gives it.
     */
    private void setupAds() {
        MobileAds.initialize(getActivity());
        final AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(AdView.VISIBLE);
            }
        });
        mAdView.loadAd(adRequest);
    }
}
