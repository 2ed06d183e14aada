/*
 * Holds the numeric inputs of a credit calculation and lets Android pass them between components
 * as a Parcelable. writeToParcel emits eight doubles and then two ints, and the Parcel constructor
 * reads them back in exactly that order. The two must change together, because Parcel data carries
 * no field names and a mismatch silently shifts values. CREATOR is the static factory Android
 * looks up to rebuild instances.
 */
package com.cymetec.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Kredit implements Parcelable {
    public double otr;
    public double dp;
    public double bunga;
    public double asuransi;
    public double provisi;
    public double polis;
    public double administrasi;
    public double diskon;

    public int tenor;
    public int tipeDiskon;

    public Kredit(){}

    public Kredit(Parcel in) {
        otr = in.readDouble();
        dp = in.readDouble();
        bunga = in.readDouble();
        asuransi = in.readDouble();
        provisi = in.readDouble();
        polis = in.readDouble();
        administrasi = in.readDouble();
        diskon = in.readDouble();
        tenor = in.readInt();
        tipeDiskon = in.readInt();
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(otr);
        dest.writeDouble(dp);
        dest.writeDouble(bunga);
        dest.writeDouble(asuransi);
        dest.writeDouble(provisi);
        dest.writeDouble(polis);
        dest.writeDouble(administrasi);
        dest.writeDouble(diskon);
        dest.writeInt(tenor);
        dest.writeInt(tipeDiskon);
    }

    public static final Creator<Kredit> CREATOR = new Creator<Kredit>() {
        @Override
        public Kredit createFromParcel(Parcel source) {
            return new Kredit(source);
        }

        @Override
        public Kredit[] newArray(int size) {
            return new Kredit[size];
        }
    };

}
