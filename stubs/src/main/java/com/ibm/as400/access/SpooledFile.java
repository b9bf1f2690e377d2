// Stand-in for an IBM i host, in place of JTOpen's class of this name: only the members that
// As400DataCollector calls, read from one entry of the host description's "spooledFiles".
package com.ibm.as400.access;

import org.json.JSONObject;

public class SpooledFile {
    public static final int ATTR_PRINTER = 89;
    public static final int ATTR_SPLFSTATUS = 106;
    public static final int ATTR_PAGES = 111;

    private final JSONObject file;

    SpooledFile(JSONObject file) {
        this.file = file;
    }

    public String getName() { return file.getString("name"); }
    public String getJobName() { return file.getString("jobName"); }
    public String getJobUser() { return file.getString("jobUser"); }
    public String getJobNumber() { return file.getString("jobNumber"); }
    public int getNumber() { return file.getInt("number"); }

    /** Attributes by id. */
    public String getStringAttribute(int attributeID) {
        return file.getJSONObject("stringAttributes").getString(String.valueOf(attributeID));
    }

    public Integer getIntegerAttribute(int attributeID) {
        return file.getJSONObject("integerAttributes").getInt(String.valueOf(attributeID));
    }
}
