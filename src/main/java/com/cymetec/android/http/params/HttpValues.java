/*
 * Holds the values for one parameter key in a sorted set, so duplicates collapse and iteration
 * follows string order; numeric constructors store String.valueOf of the number.
 */
package com.cymetec.android.http.params;

import java.util.TreeSet;

public class HttpValues {
	private TreeSet<String> mValues;

	public HttpValues() {
		mValues = new TreeSet<String>();
	}

	public HttpValues(String val) {
		this();
		mValues.add(val);
	}

	public HttpValues(int val) {
		this();
		mValues.add(String.valueOf(val));
	}

	public HttpValues(double val) {
		this();
		mValues.add(String.valueOf(val));
	}

	public void add(String val) {
		mValues.add(val);
	}

	public void remove(String val) {
		mValues.remove(val);
	}

	public void clear() {
		mValues.clear();
	}

	public boolean isEmpty() {
		return mValues.isEmpty();
	}

	/**
	 * Returns the backing set itself, so edits made through it change this object.
	 */
	public TreeSet<String> getAll() {
		return mValues;
	}
}
