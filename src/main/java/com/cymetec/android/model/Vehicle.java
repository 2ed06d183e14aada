/*
 * Vehicle record that holds resolved objects for make, model, type, tranyType, fuel and fuelType
 * next to the matching id strings. It also keeps purchase, license and privacy settings, with the
 * privacy flags stored as ints.
 */
package com.cymetec.android.model;

public class Vehicle extends Model {

    public VehicleMake make;
    public VehicleModel model;
    public VehicleType type;
    public TranyType tranyType;
    public Fuel fuel;
    public FuelType fuelType;
    /**
     * Hides Model.name, so code holding a Vehicle as a Model reads a different field than code
     * holding it as a Vehicle.
     */
    public String name;
    public String year;
    public String owner;
    public String vin;

    public double initialPayment;
    public int financing;
    public double priceBought;
    public String engineNumber;
    public String licensePlate;
    public String licenseExpired;
    public int licenseReminder;
    public int licenseReminderDay;
    public String color;

    /**
     * There is no makeId field here; VehicleModel carries one.
     */
    public String typeId;
    public String tranyId;
    public String fuelTypeId;
    public String fuelId;
    public String modelId;
    public int isUsed;
    public int privacy;
    public int privacyInfo;
    public int privacyExpense;
    public int privacyFuel;
    public int privacyOdometer;
    public int privacyService;
    public int odometerBought;
    public int odometer;
    public String userId;
    public String[] photos;
    public String dateBought;
    public User user;
    public String profilePhoto;
}
