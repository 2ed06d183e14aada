/*
 * Declares an activity that adds no behavior of its own to BaseActivity.
 */
package com.cymetec.android.ui.activity;

public class LoanCalculatorActivity extends BaseActivity {

}
