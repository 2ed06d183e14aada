/*
 * Declares an empty fragment that adds nothing to BaseFragment.
 */
package com.cymetec.android.ui.fragment;

public class FeedbackFragment extends BaseFragment {}
