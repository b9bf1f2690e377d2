// Stand-in for an IBM i host, in place of JTOpen's class of this name: only the members that
// As400DataCollector calls. Each figure is read from the host description's "status" object under
// the getter's name without "get".
package com.ibm.as400.access;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Enumeration;
import java.util.Vector;

public class SystemStatus {
    private final JSONObject status;
    private final JSONArray pools;

    /**
     * Looks up the host description's "status" and "pools" at construction, so a missing key
     * throws JSONException here; JTOpen's constructor only stores the system and reaches the host
     * on the first getter call.
     */
    public SystemStatus(AS400 system) {
        this.status = system.host.getJSONObject("status");
        this.pools = system.host.getJSONArray("pools");
    }

    public Enumeration getSystemPools() {
        Vector<SystemPool> result = new Vector<>();
        for (int i = 0; i < pools.length(); i++) {
            result.add(new SystemPool(pools.getJSONObject(i)));
        }
        return result.elements();
    }

    /**
     * Each getter reads a fixed JSON value and can throw only the unchecked JSONException for a
     * missing key, unlike JTOpen, whose getters query the host and declare checked exceptions such
     * as IOException.
     */
    public float getPercentSystemASPUsed() { return status.getFloat("PercentSystemASPUsed"); }
    public float getPercentProcessingUnitUsed() { return status.getFloat("PercentProcessingUnitUsed"); }
    public float getPercentPermanentAddresses() { return status.getFloat("PercentPermanentAddresses"); }
    public float getPercentTemporaryAddresses() { return status.getFloat("PercentTemporaryAddresses"); }
    public float getCurrentProcessingCapacity() { return status.getFloat("CurrentProcessingCapacity"); }
    public float getPercentCurrentInteractivePerformance() { return status.getFloat("PercentCurrentInteractivePerformance"); }
    public long getMainStorageSize() { return status.getLong("MainStorageSize"); }
    public long getMaximumJobsInSystem() { return status.getLong("MaximumJobsInSystem"); }
    public int getSystemASP() { return status.getInt("SystemASP"); }
    public int getCurrentUnprotectedStorageUsed() { return status.getInt("CurrentUnprotectedStorageUsed"); }
    public int getMaximumUnprotectedStorageUsed() { return status.getInt("MaximumUnprotectedStorageUsed"); }
    public int getTotalAuxiliaryStorage() { return status.getInt("TotalAuxiliaryStorage"); }
    public int getNumberOfProcessors() { return status.getInt("NumberOfProcessors"); }
    public int getPoolsNumber() { return pools.length(); }
    public int getUsersCurrentSignedOn() { return status.getInt("UsersCurrentSignedOn"); }
    public int getJobsInSystem() { return status.getInt("JobsInSystem"); }
    public int getActiveJobsInSystem() { return status.getInt("ActiveJobsInSystem"); }
    public int getBatchJobsRunning() { return status.getInt("BatchJobsRunning"); }
    public int getBatchJobsWaitingForMessage() { return status.getInt("BatchJobsWaitingForMessage"); }
    public int getActiveThreadsInSystem() { return status.getInt("ActiveThreadsInSystem"); }
    public int getBatchJobsEndedWithPrinterOutputWaitingToPrint() { return status.getInt("BatchJobsEndedWithPrinterOutputWaitingToPrint"); }
    public int getBatchJobsEnding() { return status.getInt("BatchJobsEnding"); }
    public int getBatchJobsHeldOnJobQueue() { return status.getInt("BatchJobsHeldOnJobQueue"); }
    public int getBatchJobsHeldWhileRunning() { return status.getInt("BatchJobsHeldWhileRunning"); }
    public int getBatchJobsOnAHeldJobQueue() { return status.getInt("BatchJobsOnAHeldJobQueue"); }
    public int getBatchJobsOnUnassignedJobQueue() { return status.getInt("BatchJobsOnUnassignedJobQueue"); }
    public int getBatchJobsWaitingToRunOrAlreadyScheduled() { return status.getInt("BatchJobsWaitingToRunOrAlreadyScheduled"); }
    public int getNumberOfPartitions() { return status.getInt("NumberOfPartitions"); }
    public int getUsersSignedOffWithPrinterOutputWaitingToPrint() { return status.getInt("UsersSignedOffWithPrinterOutputWaitingToPrint"); }
    public int getUsersSuspendedByGroupJobs() { return status.getInt("UsersSuspendedByGroupJobs"); }
    public int getUsersSuspendedBySystemRequest() { return status.getInt("UsersSuspendedBySystemRequest"); }
    public int getUsersTemporarilySignedOff() { return status.getInt("UsersTemporarilySignedOff"); }
}
