// Stand-in for an IBM i host, in place of JTOpen's class of this name: only the members that
// As400DataCollector calls. Groups are read from the host description's "systemValues", by group
// number, each a map of system value name to value.
package com.ibm.as400.access;

import org.json.JSONObject;

import java.util.Vector;

public class SystemValueList {
    public static final int GROUP_ALL = 9;

    private final JSONObject groups;

    public SystemValueList(AS400 system) {
        this.groups = system.host.getJSONObject("systemValues");
    }

    public Vector getGroup(int group) {
        Vector<SystemValue> result = new Vector<>();
        // GROUP_ALL reads only the entry under its own number here, while JTOpen returns the
        // values of every group for it.
        JSONObject values = groups.optJSONObject(String.valueOf(group), new JSONObject());
        for (String name : values.keySet()) {
            result.add(new SystemValue(name, values.get(name)));
        }
        return result;
    }
}
