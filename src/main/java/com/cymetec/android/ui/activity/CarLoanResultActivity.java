/*
 * Shows the breakdown of a loan simulation for the Kredit that CarLoanActivity passes in. onCreate
 * reads the Kredit and applies the discount according to tipeDiskon. It then derives plafon, the
 * fees, the monthly installment parts and the first payment, and writes each figure into its
 * TextView through StringUtil formatting. All state is local to onCreate; nothing is kept in
 * fields.
 */
package com.cymetec.android.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.cymetec.android.R;
import com.cymetec.android.model.Kredit;
import com.cymetec.android.util.StringUtil;
import com.cymetec.android.util.Util;

public class CarLoanResultActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_result1);

        setupSubActivity(getString(R.string.text_load_simulation));

        // On recreation the Kredit is read again from the launching intent.
        Bundle extras = getIntent().getExtras();
        // Neither the extras bundle nor the parcelable is checked for null, so this screen must
        // only be started with the extra that CarLoanActivity puts.
        Kredit objKredit    = extras.getParcelable(Util.getIntentName("extra.kredit"));

        // Init view
        View rlDiskon1 = findViewById(R.id.rl_diskon1);
        View rlDiskon2 = findViewById(R.id.rl_diskon2);
        View rlOtrDiskon = findViewById(R.id.rl_otr_diskon);
        TextView tvSimOtr = (TextView) findViewById(R.id.tv_sim_otr);
        TextView tvSimDiskon = (TextView) findViewById(R.id.tv_sim_diskon);
        TextView tvSimOtrDiskon = (TextView) findViewById(R.id.tv_sim_otr_diskon);
        TextView tvSimDp = (TextView) findViewById(R.id.tv_sim_dp);
        TextView tvSimDpDesc = (TextView) findViewById(R.id.tv_sim_dp_desc);
        TextView tvSimTenor  = (TextView) findViewById(R.id.tv_sim_tenor);
        TextView tvSimBunga  = (TextView) findViewById(R.id.tv_sim_bunga);
        TextView tvSimBungaDesc  = (TextView) findViewById(R.id.tv_sim_bungan_desc);
        TextView tvSimOtr2  = (TextView) findViewById(R.id.tv_sim_otr2);
        TextView tvSimDp2 = (TextView) findViewById(R.id.tv_sim_dp2);
        TextView tvSimPlafon = (TextView) findViewById(R.id.tv_sim_plafon);
        TextView tvSimAsuransi = (TextView) findViewById(R.id.tv_sim_asuransi);
        TextView tvSimAsuransiDesc = (TextView) findViewById(R.id.tv_sim_asuransi_desc);
        TextView tvSimProvisi = (TextView) findViewById(R.id.tv_sim_provisi);
        TextView tvSimProvisiDesc = (TextView) findViewById(R.id.tv_sim_provisi_desc);
        TextView tvSimPolis = (TextView) findViewById(R.id.tv_sim_polis);
        TextView tvSimAdmin = (TextView) findViewById(R.id.tv_sim_admin);
        TextView tvSimTotalBiaya = (TextView) findViewById(R.id.tv_sim_total_biaya);
        TextView tvSimAngsuranPokok = (TextView) findViewById(R.id.tv_sim_angsuran_pokok);
        TextView tvSimAngsuranBunga = (TextView) findViewById(R.id.tv_sim_angsuran_bunga);
        TextView tvSimAngsuran = (TextView) findViewById(R.id.tv_sim_angsuran);
        TextView tvSimPpDp = (TextView) findViewById(R.id.tv_sim_pp_dp);
        TextView tvSimPpAngsuran = (TextView) findViewById(R.id.tv_sim_pp_angsuran);
        TextView tvSimPpBiayaLain = (TextView) findViewById(R.id.tv_sim_pp_biaya_lain);
        TextView tvSimDiskon2 = (TextView) findViewById(R.id.tv_sim_diskon2);
        TextView tvSimBayar1 = (TextView) findViewById(R.id.tv_sim_bayar1);

        tvSimOtr.setText(StringUtil.formatHarga(objKredit.otr));

        // Diskon
        if (objKredit.diskon != 0 && objKredit.tipeDiskon == 2) {
            rlDiskon1.setVisibility(View.VISIBLE);
            rlOtrDiskon.setVisibility(View.VISIBLE);
            tvSimOtrDiskon.setText(StringUtil.formatHarga(objKredit.otr - objKredit.diskon));
            objKredit.otr -= objKredit.diskon;
        } else if (objKredit.diskon != 0 && objKredit.tipeDiskon == 1) {
            rlDiskon2.setVisibility(View.VISIBLE);
        }

        // Worked example with otr 250000000, dp 20, tenor 3, bunga 6, asuransi 2, provisi 1, polis
        // 50000, administrasi 500000 and no discount: plafon = 250000000 - 50000000 = 200000000,
        // provisi = 2000000, and totalBiaya = 5000000 + 2000000 + 50000 + 500000 = 7550000.
        double plafon = objKredit.otr - (objKredit.otr * objKredit.dp/100.0);
        double provisi = plafon * (objKredit.provisi/100.0);
        double totalBiaya = (objKredit.asuransi * objKredit.otr/100.0) + provisi + objKredit.polis + objKredit.administrasi;
        // Tenor is multiplied by 12 to get the number of installments, and the int casts drop
        // fractions: 200000000 / 36 = 5555555.55 becomes 5555555. Interest is computed on the full
        // plafon each month, e.g. 200000000 * 6/12/100 = 1000000.
        double x = plafon / (double) (objKredit.tenor * 12);
        int angsuranPokok = (int) x;
        int angsuranBunga = (int) (plafon * (objKredit.bunga/12.0/100.0));
        // The first payment sums the dp amount, one installment and totalBiaya; in the example
        // that is 50000000 + 6555555 + 7550000 = 64105555. Only tipeDiskon 1 subtracts diskon
        // here, because type 2 already took it off otr.
        double bayar1 = (objKredit.otr * objKredit.dp/100.0) + (angsuranPokok+angsuranBunga) + totalBiaya - (objKredit.tipeDiskon == 1 ? objKredit.diskon : 0);

        // Both discount views show the discount amount whatever tipeDiskon is, including when it
        // is 0.
        tvSimDiskon.setText(StringUtil.formatHarga(objKredit.diskon));
        tvSimDp.setText(StringUtil.formatHarga((objKredit.otr * objKredit.dp/100.0)));
        tvSimDpDesc.setText("(" + objKredit.dp + "% dari OTR)");
        tvSimTenor.setText(objKredit.tenor + " tahun");
        tvSimBunga.setText(objKredit.bunga + "% per tahun");
        tvSimBungaDesc.setText("(" + StringUtil.formatDecimal(objKredit.bunga/12.0, 2) + "% per bulan)");
        // tvSimOtr2 shows otr after any type 2 reduction, whereas tvSimOtr above was filled before
        // it.
        tvSimOtr2.setText(StringUtil.formatHarga(objKredit.otr));
        tvSimDp2.setText(StringUtil.formatHarga((objKredit.otr * objKredit.dp/100.0)));
        tvSimPlafon.setText(StringUtil.formatHarga(plafon));
        tvSimAsuransi.setText(StringUtil.formatHarga((objKredit.asuransi * objKredit.otr/100.0)));
        tvSimAsuransiDesc.setText("(" + objKredit.asuransi + "% dari OTR)");
        tvSimProvisi.setText(StringUtil.formatHarga(provisi));
        tvSimProvisiDesc.setText("(" + objKredit.provisi + "% dari plafon)");
        tvSimPolis.setText(StringUtil.formatHarga(objKredit.polis));
        tvSimAdmin.setText(StringUtil.formatHarga(objKredit.administrasi));
        tvSimTotalBiaya.setText(StringUtil.formatHarga(totalBiaya));
        tvSimAngsuranPokok.setText(StringUtil.formatHarga(angsuranPokok));
        tvSimAngsuranBunga.setText(StringUtil.formatHarga(angsuranBunga));
        tvSimAngsuran.setText(StringUtil.formatHarga(angsuranPokok + angsuranBunga));
        tvSimPpDp.setText(StringUtil.formatHarga(objKredit.otr * objKredit.dp / 100.0));
        tvSimPpAngsuran.setText(StringUtil.formatHarga(angsuranPokok+angsuranBunga));
        tvSimPpBiayaLain.setText(StringUtil.formatHarga(totalBiaya));
        tvSimDiskon2.setText(StringUtil.formatHarga(objKredit.diskon));
        tvSimBayar1.setText(StringUtil.formatHarga(bayar1));

        setupAds();
    }

    /**
     * This is the same banner setup as in CarLoanActivity: the AdView becomes visible only once
     * onAdLoaded fires.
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

    @Override
    public void onResume() {
        super.onResume();
    }

}
