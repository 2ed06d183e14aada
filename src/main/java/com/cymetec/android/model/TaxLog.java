/*
 * Tax payment record with dates as strings, a location name and a double amount.
 */
package com.cymetec.android.model;

public class TaxLog extends Model {
    public String paymentDate;
    public String nextPaymentDate;
    public String location;
    public double amount;
    public String vehicleId;
}
