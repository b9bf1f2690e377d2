// Stand-in for an IBM i host, in place of JTOpen's class of this name: only the members that
// As400DataCollector calls.
package com.ibm.as400.access;

public class SystemValue {
    private final String name;
    private final Object value;

    SystemValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }
    public Object getValue() { return value; }
}
