/*
 * An empty activity that inherits all of its behavior from BaseActivity.
 */
package com.cymetec.android.ui.activity;

public class EditVehicleActivity extends BaseActivity {
}
