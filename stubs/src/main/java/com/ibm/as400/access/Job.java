// Stand-in for an IBM i host, in place of JTOpen's class of this name: only the members that
// As400DataCollector calls, read from one entry of the host description's "jobs". The job entered
// the system "enteredSecondsAgo" seconds before now.
package com.ibm.as400.access;

import org.json.JSONObject;

import java.util.Date;

public class Job {
    public static final int ACTIVE_JOB_STATUS = 101;
    public static final int CURRENT_SYSTEM_POOL_ID = 307;
    public static final int ELAPSED_CPU_PERCENT_USED = 314;
    public static final int FUNCTION_TYPE = 602;
    public static final int JOB_QUEUE = 1004;
    public static final int MAX_THREADS = 1304;
    public static final int MEMORY_POOL = 1306;
    public static final int RUN_PRIORITY = 1802;
    public static final int SUBSYSTEM = 1906;
    public static final int JOB_TYPE = 11005;

    private final JSONObject job;

    Job(JSONObject job) {
        this.job = job;
    }

    public String getName() { return job.getString("name"); }
    public String getUser() { return job.getString("user"); }
    public String getNumber() { return job.getString("number"); }
    public String getStatus() { return job.getString("status"); }

    /** Values by attribute id. */
    public Object getValue(int attribute) {
        return job.getJSONObject("values").get(String.valueOf(attribute));
    }

    public Date getDate() {
        return job.has("enteredSecondsAgo") ? new Date(System.currentTimeMillis() - job.getLong("enteredSecondsAgo") * 1000L) : null;
    }
}
