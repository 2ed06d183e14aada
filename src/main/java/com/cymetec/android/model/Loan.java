/*
 * Plain record of the same inputs as Kredit without Parcelable support, with tenor as a double and
 * an extra tipeHitung.
 */
package com.cymetec.android.model;

public class Loan {
	public double otr;
	public double dp;
	public double bunga;
	public double asuransi;
	public double provisi;
	public double polis;
	public double administrasi;
	public double diskon;
	public double tenor;

	public int tipeDiskon;
	public int tipeHitung;
}
