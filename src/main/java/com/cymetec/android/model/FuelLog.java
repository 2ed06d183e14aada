/*
 * Fuel entry record holding ids of user, vehicle, fuel and location, amounts as doubles, and
 * derived rate fields. isFull is an int flag, and fuel and station hold resolved objects.
 */
package com.cymetec.android.model;

public class FuelLog extends Model {
    public String userId;
    public String vehicleId;
    public String fuelId;
    public String locationId;
    public String date;
    public String notes;
    public int isFull;
    public int odometer;
    public double price;
    public double litre;
    public double total;
    public double pricePerKm;
    public double litrePerDay;
    public double pricePerDay;
    public double kmPerLitre;
    public String location;
    public int trip;
    public Fuel fuel;
    public Location station;
}
