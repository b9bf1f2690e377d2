// Stand-in for an IBM i host, in place of JTOpen's class of this name: only the members that
// As400DataCollector calls. Spooled files are read from the host description's "spooledFiles".
// As on the host, the list holds nothing until it is opened.
package com.ibm.as400.access;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Enumeration;
import java.util.Vector;

public class SpooledFileList {
    private final JSONArray files;
    private String userFilter;
    private final Vector<SpooledFile> opened = new Vector<>();

    public SpooledFileList(AS400 system) {
        this.files = system.host.getJSONArray("spooledFiles");
    }

    /** Only files owned by this user profile are listed; null lists all. */
    public void setUserFilter(String userFilter) {
        this.userFilter = userFilter;
    }

    /** Builds the list with the current filter. */
    public void openSynchronously() {
        opened.clear();
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            // Owner names are compared literally, so special values such as *ALL or *CURRENT,
            // which JTOpen accepts as user filters, match no file here.
            if (userFilter == null || userFilter.equalsIgnoreCase(file.getString("owner"))) {
                opened.add(new SpooledFile(file));
            }
        }
    }

    /** The files of the last open; none before the list is opened. */
    public Enumeration getObjects() {
        return opened.elements();
    }
}
