/*
 * Bundles a synchronization payload for one user. For each of twenty-one entity kinds it holds a
 * list of records and a String array whose name ends in Deleted, plus imageUrlPath and lastUpdate.
 * The fields are public and unset ones stay null, so readers must check each one before use.
 */
package com.cymetec.android.model;

import java.util.ArrayList;

public class Sync {
    public String userId;
    public ArrayList<Vehicle> vehicles;
    public ArrayList<OdometerLog> odometerLogs;
    public ArrayList<Schedule> schedules;
    public ArrayList<ServiceLog> serviceLogs;
    public ArrayList<ServiceItem> serviceItems;
    public ArrayList<FuelLog> fuelLogs;
    public ArrayList<ExpenseLog> expenseLogs;
    public ArrayList<FuelType> fuelTypes;
    public ArrayList<VehicleMake> vehicleMakes;
    public ArrayList<VehicleModel> vehicleModels;
    public ArrayList<VehicleType> vehicleTypes;
    public ArrayList<LocationType> locationTypes;
    public ArrayList<TranyType> tranyTypes;
    public ArrayList<ServiceType> serviceTypes;
    public ArrayList<SparePart> spareParts;
    public ArrayList<ServiceAction> serviceActions;
    public ArrayList<ServicePerformer> servicePerformers;
    public ArrayList<ExpenseType> expenseTypes;
    public ArrayList<Fuel> fuels;
    public ArrayList<Location> locations;
    /**
     * Recurrence types have no class of their own and are held as plain Model.
     */
    public ArrayList<Model> recurrenceTypes;
    public String imageUrlPath;
    public String[] fuelTypeDeleted;
    public String[] vehicleMakeDeleted;
    public String[] vehicleModelDeleted;
    public String[] vehicleTypeDeleted;
    public String[] locationTypeDeleted;
    public String[] tranyTypeDeleted;
    public String[] serviceTypeDeleted;
    public String[] sparePartDeleted;
    public String[] serviceActionDeleted;
    public String[] servicePerformerDeleted;
    public String[] expenseTypeDeleted;
    public String[] vehicleDeleted;
    public String[] odometerLogDeleted;
    public String[] scheduleDeleted;
    /**
     * Pairs with serviceLogs even though its name is shorter.
     */
    public String[] serviceDeleted;
    public String[] serviceItemDeleted;
    public String[] fuelLogDeleted;
    public String[] expenseLogDeleted;
    public String[] fuelDeleted;
    public String[] locationDeleted;
    public String[] recurrenceTypeDeleted;
    /**
     * Kept as a string here, like Model.lastUpdate.
     */
    public String lastUpdate;
}
