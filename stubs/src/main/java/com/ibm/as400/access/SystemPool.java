// Stand-in for an IBM i host, in place of JTOpen's class of this name: only the members that
// As400DataCollector calls, read from one entry of the host description's "pools".
package com.ibm.as400.access;

import org.json.JSONObject;

public class SystemPool {
    private final JSONObject pool;

    SystemPool(JSONObject pool) {
        this.pool = pool;
    }

    /** A private pool has no name. */
    public String getName() { return pool.optString("name", null); }
    public int getIdentifier() { return pool.getInt("identifier"); }
    public long getSizeLong() { return pool.getLong("size"); }
    public int getReservedSize() { return pool.getInt("reservedSize"); }
    public float getDatabasePages() { return pool.getFloat("databasePages"); }
    public float getDatabaseFaults() { return pool.getFloat("databaseFaults"); }
    public float getNonDatabasePages() { return pool.getFloat("nonDatabasePages"); }
    public float getNonDatabaseFaults() { return pool.getFloat("nonDatabaseFaults"); }
}
