/*
 * Base record for the entity classes that extend it, with string id, name, status and lastUpdate.
 */
package com.cymetec.android.model;

public class Model {
    public String id;
    public String name;
    public String status;
    public String lastUpdate;
}
