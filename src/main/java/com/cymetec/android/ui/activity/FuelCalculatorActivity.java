/*
 * Runs three separate calculators: consumption from unit price, amount spent and distance; journey
 * cost from distance, consumption and price; and fuel volume needed from distance and consumption.
 * Every input field gets a TextWatcher whose onTextChanged recomputes its own group on each
 * keystroke. Each calculation rereads all fields of its group, strips commas, treats an empty
 * field as 0 and skips any division whose divisor is 0, so an incomplete form shows 0 instead of
 * failing. StringUtil formats each result, and a banner ad becomes visible once it loads.
 */
package com.cymetec.android.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.cymetec.android.R;
import com.cymetec.android.util.NumberTextWatcher;
import com.cymetec.android.util.StringUtil;

/*
 * FuelCalculatorActivity computes fuel consumption, journey cost and
 * required fuel volume while the user types the input values.
 */
public class FuelCalculatorActivity extends BaseActivity {

	private EditText mFcPriceEt;

	private EditText mFcTotalEt;

	private EditText mFcDistanceEt;

	private EditText mJcDistanceEt;

	private EditText mJcFcEt;

	private EditText mJcPriceEt;

	private EditText mRcDistanceEt;

	private EditText mRcFcEt;

	private TextView mFcTv;

	private TextView mJcTv;

	private TextView mRcTv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fuel_calculator);
		setupSubActivity(getString(R.string.text_fuel_consumption));		

		mFcPriceEt = (EditText) findViewById(R.id.et_fc_price);
		mFcTotalEt = (EditText) findViewById(R.id.et_fc_total);
		mFcDistanceEt = (EditText) findViewById(R.id.et_fc_distance);

		mJcDistanceEt = (EditText) findViewById(R.id.et_jc_distance);
		mJcFcEt = (EditText) findViewById(R.id.et_jc_fc);
		mJcPriceEt = (EditText) findViewById(R.id.et_jc_price);

		mRcDistanceEt = (EditText) findViewById(R.id.et_rc_distance);
		mRcFcEt = (EditText) findViewById(R.id.et_rc_fc);

		mFcTv = (TextView) findViewById(R.id.tv_fc);
		mJcTv = (TextView) findViewById(R.id.tv_jc);
		mRcTv = (TextView) findViewById(R.id.tv_rc);

		// These watchers are added before setupTextChangedListener runs, so on these three fields
		// they are notified before the recalculating watcher.
		mFcPriceEt.addTextChangedListener(new NumberTextWatcher(mFcPriceEt));
		mFcTotalEt.addTextChangedListener(new NumberTextWatcher(mFcTotalEt));
		mFcDistanceEt.addTextChangedListener(new NumberTextWatcher(
				mFcDistanceEt));

		setupTextChangedListener();
		setupAds();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Only onTextChanged does work; each field triggers the calculator of its own group and no
	 * other.
	 */
	private void setupTextChangedListener() {
		mFcPriceEt.addTextChangedListener(new TextWatcher() {	
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				calculcateFc();
			}
		});

		mFcTotalEt.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				calculcateFc();
			}
		});

		mFcDistanceEt.addTextChangedListener(new TextWatcher() {		
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				calculcateFc();
			}
		});

		mJcDistanceEt.addTextChangedListener(new TextWatcher() {		
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				calculcateJc();
			}
		});

		mJcFcEt.addTextChangedListener(new TextWatcher() {		
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				calculcateJc();
			}
		});

		mJcPriceEt.addTextChangedListener(new TextWatcher() {		
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				calculcateJc();
			}
		});

		mRcDistanceEt.addTextChangedListener(new TextWatcher() {	
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				calculcateRc();
			}
		});

		mRcFcEt.addTextChangedListener(new TextWatcher() {		
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				calculcateRc();
			}
		});
	}

	private void calculcateFc() {
		String price_str = mFcPriceEt.getText().toString();
		String total_str = mFcTotalEt.getText().toString();
		String distance_str = mFcDistanceEt.getText().toString();

		// Commas are removed so that text such as "10,000" parses as 10000, because
		// Double.parseDouble rejects the comma.
		price_str = price_str.replace(",", "");
		total_str = total_str.replace(",", "");
		distance_str = distance_str.replace(",", "");

		// Starting at 0 makes an empty field count as zero, and the zero checks below then
		// suppress the division.
		double price = 0;
		double total = 0;
		double distance = 0;

		double volume = 0;
		double consumption = 0;

		// A single try covers all three parses, so the first value that fails to parse also leaves
		// every later field in the group at 0.
		try {
			if (price_str.equals("") == false) {
				price = Double.parseDouble(price_str);
			}

			if (total_str.equals("") == false) {
				total = Double.parseDouble(total_str);
			}

			if (distance_str.equals("") == false) {
				distance = Double.parseDouble(distance_str);
			}
		} catch (NumberFormatException e) {
			// An incomplete value such as "." leaves the consumption at 0.
		}

		// Volume bought is amount spent divided by unit price; for example, 150000 / 10000 = 15.
		if (price != 0) {
			volume = total / price;
		}

		if (volume != 0) {
			// Continuing the example, a distance of 300 over a volume of 15 gives a consumption of
			// 20 per unit.
			consumption = distance / volume;
		}

		mFcTv.setText(StringUtil.formatKpl(consumption));
	}

	private void calculcateJc() {
		String distance_str = mJcDistanceEt.getText().toString();
		String consumption_str = mJcFcEt.getText().toString();
		String price_str = mJcPriceEt.getText().toString();

		price_str = price_str.replace(",", "");
		consumption_str = consumption_str.replace(",", "");
		distance_str = distance_str.replace(",", "");

		double price = 0;
		double consumption = 0;
		double distance = 0;
		double cost = 0;

		try {
			if (price_str.equals("") == false) {
				price = Double.parseDouble(price_str);
			}

			if (consumption_str.equals("") == false) {
				consumption = Double.parseDouble(consumption_str);
			}

			if (distance_str.equals("") == false) {
				distance = Double.parseDouble(distance_str);
			}
		} catch (NumberFormatException e) {
			// An incomplete value such as "." leaves the cost at 0.
		}

		// Distance over consumption is the volume the journey needs; for example, 300 / 20 = 15.
		if (consumption != 0) {
			cost = distance / consumption;
		}

		// Multiplying by price gives the cost, and the floor drops the fraction: 300 / 7 × 10000 ≈
		// 428571.43 becomes 428571. A price of 0 yields 0.
		cost = Math.floor(cost * price);

		mJcTv.setText(StringUtil.formatHarga(cost));
	}

	private void calculcateRc() {
		String consumption_str = mRcFcEt.getText().toString();
		String distance_str = mRcDistanceEt.getText().toString();

		consumption_str = consumption_str.replace(",", "");
		distance_str = distance_str.replace(",", "");

		double consumption = 0;
		double distance = 0;
		double volume = 0;

		try {
			if (consumption_str.equals("") == false) {
				consumption = Double.parseDouble(consumption_str);
			}

			if (distance_str.equals("") == false) {
				distance = Double.parseDouble(distance_str);
			}
		} catch (NumberFormatException e) {
			// An incomplete value such as "." leaves the volume at 0.
		}

		if (consumption != 0) {
			// For example, 450 at 15 per unit needs a volume of 30; with consumption 0 the result
			// stays 0.
			volume = distance / consumption;
		}

		mRcTv.setText(StringUtil.formatLitre(volume));
	}
	
	/**
	 * The view is made VISIBLE only in onAdLoaded, so a failed load leaves it with whatever
	 * visibility the layout gives it.
	 */
	private void setupAds() {
		MobileAds.initialize(getActivity());
		
		final AdView mAdView = (AdView) findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    
	    mAdView.setAdListener(new AdListener() {
	    	@Override
	    	public void onAdLoaded() {
	    		super.onAdLoaded();
	    		mAdView.setVisibility(View.VISIBLE);
	    	}
	    });
	    
	    mAdView.loadAd(adRequest);
	}
}
