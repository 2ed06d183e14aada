/*
 * Line item of a service with qty, price and total; its own name field hides Model.name.
 */
package com.cymetec.android.model;

public class ServiceItem extends Model {
    public String serviceId;
    public String actionId;
    public String name;
    public String partId;
    public String partName;
    public int qty;
    public double price;
    public double total;
}
