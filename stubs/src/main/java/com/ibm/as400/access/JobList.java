// Stand-in for an IBM i host, in place of JTOpen's class of this name: only the members that
// As400DataCollector calls. Jobs are read from the host description's "jobs".
package com.ibm.as400.access;

import org.json.JSONArray;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class JobList {
    public static final int SELECTION_PRIMARY_JOB_STATUS_ACTIVE = 5;
    public static final int SELECTION_PRIMARY_JOB_STATUS_JOBQ = 6;
    public static final int SELECTION_PRIMARY_JOB_STATUS_OUTQ = 7;
    public static final int SELECTION_JOB_QUEUE_STATUS_SCHEDULE = 9;
    public static final int SELECTION_JOB_QUEUE_STATUS_HELD = 10;
    public static final int SELECTION_JOB_QUEUE_STATUS_READY = 11;

    /** The primary-status selections: which criterion turns jobs of which status on or off. */
    private static final Map<Integer, String> STATUS_CRITERIA = Map.of(
            SELECTION_PRIMARY_JOB_STATUS_ACTIVE, "*ACTIVE", SELECTION_PRIMARY_JOB_STATUS_JOBQ, "*JOBQ",
            SELECTION_PRIMARY_JOB_STATUS_OUTQ, "*OUTQ");

    private final JSONArray jobs;
    private final Map<String, Object> statusSelection = new HashMap<>();
    private final Vector<Job> loaded = new Vector<>();

    public JobList(AS400 system) {
        this.jobs = system.host.getJSONArray("jobs");
    }

    /** Criteria other than the primary status select nothing here. */
    public void addJobSelectionCriteria(int selectionID, Object value) {
        // Only the three primary-status criteria are kept here, unlike JTOpen, whose load also
        // filters on the others it accepts, such as the job queue status selections above.
        if (STATUS_CRITERIA.containsKey(selectionID)) {
            statusSelection.put(STATUS_CRITERIA.get(selectionID), value);
        }
    }

    /** Keeps each job whose status has not been turned off. */
    public void load() {
        loaded.clear();
        for (int i = 0; i < jobs.length(); i++) {
            Job job = new Job(jobs.getJSONObject(i));
            if (!Boolean.FALSE.equals(statusSelection.get(job.getStatus()))) {
                loaded.add(job);
            }
        }
    }

    public Enumeration getJobs() {
        return loaded.elements();
    }
}
