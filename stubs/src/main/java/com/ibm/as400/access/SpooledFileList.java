// Stand-in for an IBM i host, in place of JTOpen's class of this name: only the members that
// As400DataCollector calls. Spooled files are read from the host description's "spooledFiles".
package com.ibm.as400.access;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Enumeration;
import java.util.Vector;

public class SpooledFileList {
    private final JSONArray files;
    private String userFilter;

    public SpooledFileList(AS400 system) {
        this.files = system.host.getJSONArray("spooledFiles");
    }

    /** Only files owned by this user profile are listed; null lists all. */
    public void setUserFilter(String userFilter) {
        this.userFilter = userFilter;
    }

    public Enumeration getObjects() {
        Vector<SpooledFile> result = new Vector<>();
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            if (userFilter == null || userFilter.equalsIgnoreCase(file.getString("owner"))) {
                result.add(new SpooledFile(file));
            }
        }
        return result.elements();
    }
}
