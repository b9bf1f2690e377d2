/*
 * Reads one Base64-encoded JSON request from the command line and prints one JSON document to
 * standard output, either a credential check ("discovery") or one group of WebLogic runtime
 * metrics ("metric.poll"). main decodes the request and calls discover or poll. Both open the
 * shared static JMX connection through initConnection, read MBean attributes through the safe*
 * helpers, which return a sentinel instead of throwing, and close the connector in a finally block
 * before printing. putField drops sentinel values (-1, NaN, null, "N/A"), so an attribute that
 * cannot be read is left out of the output rather than failing the run. initConnection must
 * succeed before any attribute read, because every helper uses the connection it stores.
 */
import java.io.IOException;
import java.lang.management.MemoryPoolMXBean;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state and behaviour are static, so one process serves one request; nothing here is meant to
 * be shared across requests.
 */
public class WebLogicServer {
    /**
     * Set only by initConnection. Before a successful connect it is null; the safe* helpers then
     * hit a NullPointerException inside their own try and return their sentinel, while direct
     * connection calls in poll throw into the surrounding catch.
     */
    private static MBeanServerConnection connection = null;
    /**
     * Replaced by each successful initConnection and closed by the finally blocks of discover and
     * poll; it is not reset to null after closing.
     */
    private static JMXConnector connector = null;

    /**
     * Entry point for every domain-wide lookup (ServerRuntimes, DomainConfiguration,
     * ServerLifeCycleRuntimes). If its construction failed it stays null, and safeAttribute
     * returns null for every lookup on it, so discover reports no valid profile and poll emits
     * almost nothing.
     */
    private static final ObjectName domainRuntimeService;
    
    static {
    // The ObjectName constructor declares a checked exception and a static final field may be
    // assigned only once, so the value goes through a local first and is assigned once after the
    // try.
    ObjectName tempName = null;
    try {
        tempName = new ObjectName("com.bea:Name=DomainRuntimeService,"+"Type=weblogic.management.mbeanservers.domainruntime."+"DomainRuntimeServiceMBean");
    } catch (Exception e) {
    }
    domainRuntimeService = tempName;
    }
    /**
     * Application names skipped when summing servlet invocations and when listing sessions and
     * deployments. An application whose name cannot be read comes back as "N/A", which is not in
     * the list, so it is still included.
     */
    private static final List<String> EXCLUDED_APPS = List.of("uddi", "uddiexplorer", "bea_wls9_async_response", "bea_wls_diagnostics", "bea_wls_management_internal2", "bea_wls_deployment_internal", "wls-wsat");
    /**
     * This formatter is shared and static, and SimpleDateFormat is not thread-safe; this class
     * formats with it only from poll. The pattern has no year and uses the JVM's default time
     * zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM dd HH:mm:ss:SSS");

    /**
     * Keys of the flat "system" poll document; each value is written through putField, so a key is
     * absent whenever its value is a sentinel.
     */
    public static final String SYSTEM_SENT_BYTES = "weblogic.sent.bytes";
    public static final String SYSTEM_RECEIVED_BYTES = "weblogic.received.bytes";
    public static final String SYSTEM_SENT_MESSAGES = "weblogic.sent.messages";
    public static final String SYSTEM_RECEIVED_MESSAGES = "weblogic.received.messages";
    public static final String SYSTEM_COMPLETED_REQUEST_COUNT = "weblogic.completed.requests";
    public static final String SYSTEM_REJECTED_REQUEST_COUNT = "weblogic.rejected.requests";
    public static final String SYSTEM_QUEUE_LENGTH = "weblogic.queue.length";
    public static final String SYSTEM_CPU_USED_PERCENT = "weblogic.cpu.used.percent";
    public static final String SYSTEM_PROCESS_CPU_LOAD = "weblogic.process.cpu.used.percent";
    public static final String SYSTEM_MEMORY_UTILIZATION_BYTES = "weblogic.memory.used.bytes";
    public static final String SYSTEM_HEAP_MEMORY_USED_BYTES = "weblogic.heap.memory.used.bytes";
    public static final String SYSTEM_NON_HEAP_MEMORY_USED_BYTES = "weblogic.non.heap.memory.used.bytes";
    public static final String SYSTEM_CURRENT_OPEN_SOCKET_COUNT = "weblogic.current.open.sockets";
    public static final String SYSTEM_MAX_OPEN_SOCKET_COUNT = "weblogic.max.open.sockets";
    public static final String SYSTEM_TOTAL_OPEN_SOCKET_COUNT = "weblogic.open.sockets";
    public static final String SYSTEM_MEMORY_USED_PERCENT = "weblogic.memory.used.percent";

    /**
     * For each group below, the bare key (THREADPOOL, MEMORYPOOL, GC, SESSION, JMSCONNECTION,
     * JMSSERVER, SERVER, DEPLOYMENT) does double duty: it names the JSON array in the response and
     * also the name field inside each entry of that array.
     */
    public static final String THREADPOOL = "weblogic.threadpool";
    public static final String THREADPOOL_TOTAL_THREADS = "weblogic.threadpool.threads";
    public static final String THREADPOOL_IDLE_THREADS = "weblogic.threadpool.idle.threads";
    public static final String THREADPOOL_HOGGING_THREADS = "weblogic.threadpool.hogging.threads";
    public static final String THREADPOOL_STUCK_THREADS = "weblogic.threadpool.stuck.threads";
    public static final String THREADPOOL_STANDBY_THREADS = "weblogic.threadpool.standby.threads";
    public static final String THREADPOOL_PENDING_REQUESTS = "weblogic.threadpool.pending.requests";

    public static final String MEMORYPOOL = "weblogic.memorypool";
    public static final String MEMORYPOOL_TYPE = "weblogic.memorypool.type";
    public static final String MEMORYPOOL_COMMITTED_MEMORY = "weblogic.memorypool.committed.bytes";
    public static final String MEMORYPOOL_INITIAL_MEMORY = "weblogic.memorypool.initial.bytes";
    public static final String MEMORYPOOL_USED_MEMORY = "weblogic.memorypool.used.bytes";
    public static final String MEMORYPOOL_MAX_MEMORY = "weblogic.memorypool.capacity.bytes";

    public static final String GC = "weblogic.gc";
    public static final String GC_COLLECTION_COUNT = "weblogic.gc.collections";
    public static final String GC_TOTAL_COLLECTION_TIME = "weblogic.gc.collection.time.seconds";
    public static final String GC_LAST_GC_START_TIME = "weblogic.gc.last.start.time";
    public static final String GC_LAST_GC_END_TIME = "weblogic.gc.last.end.time";
    public static final String GC_LAST_GC_DURATION = "weblogic.gc.duration.seconds";
    public static final String GC_TOTAL_THREAD_COUNT = "weblogic.gc.threads";

    public static final String SESSION = "weblogic.module";
    public static final String SESSION_ACTIVE_COUNT = "weblogic.module.active.sessions";
    public static final String SESSION_MAX_COUNT = "weblogic.module.max.sessions";
    public static final String SESSION_TOTAL_COUNT = "weblogic.module.sessions";
    public static final String SESSION_SERVLET_COUNT = "weblogic.module.servlets";

    public static final String JMSCONNECTION = "weblogic.jms.connection";
    public static final String JMSCONNECTION_CURRENT_COUNT = "weblogic.jms.connection.active.connections";
    public static final String JMSCONNECTION_TOTAL_COUNT = "weblogic.jms.connection.created.connections";

    public static final String JMSSERVER = "weblogic.jms.server";
    public static final String JMSSERVER_TOTAL_COUNT = "weblogic.jms.server.connected.servers";

    public static final String SERVER = "weblogic.server";
    public static final String SERVER_TYPE = "weblogic.server.type";
    public static final String SERVER_CLUSTER = "weblogic.server.cluster";
    public static final String SERVER_MACHINE = "weblogic.server.machine";
    public static final String SERVER_STATE = "weblogic.server.state";
    public static final String SERVER_HEALTH = "weblogic.server.health";
    public static final String SERVER_LISTEN_PORT = "weblogic.server.listen.port";
    public static final String SERVER_LISTEN_ADDRESS = "weblogic.server.listen.address";
    public static final String SERVER_SSL_LISTEN_PORT = "weblogic.server.ssl.listen.port";

    public static final String DEPLOYMENT = "weblogic.deployment";
    public static final String DEPLOYMENT_STATE = "weblogic.deployment.state";
    public static final String DEPLOYMENT_HEALTH = "weblogic.deployment.health";
    public static final String DEPLOYMENT_TYPE = "weblogic.deployment.type";
    public static final String DEPLOYMENT_TARGETS = "weblogic.deployment.targets";
    public static final String DEPLOYMENT_ORDER = "weblogic.deployment.order";

    /**
     * Tries the profiles in array order and stops at the first one whose connection returns a
     * non-empty ServerRuntimes array. "invalid credential profile" is printed when the array is
     * empty, or when every connecting profile yields no server runtimes. A failed connect on the
     * last profile prints initConnection's own fail document and ends the process instead.
     */
    public static void discover(String ip, String port, JSONArray credentialProfiles) {
        JSONObject response = new JSONObject();
        // Starts as a failure and is switched to "succeed" only inside the loop, so every path
        // that never reaches the break prints "fail".
        response.put("status", "fail");
        response.put("ip", ip);
        boolean valid = false;
        for (int i = 0; i < credentialProfiles.length(); i++) {
            JSONObject profile = credentialProfiles.getJSONObject(i);
            // optString supplies "" when a key is missing, so a profile without a username or
            // password is still tried rather than skipped.
            String username = profile.optString("username", "");
            String password = profile.optString("password", "");
            try {
                // Only the last profile's failed connect ends the process; an earlier one throws
                // and the next profile is tried.
                initConnection(ip, port, username, password, i == credentialProfiles.length() - 1);
                // A connect alone is not taken as proof; the profile counts only if a real
                // attribute read returns at least one server runtime. safeAttribute returns null
                // on any error, which fails the instanceof test.
                Object serverRuntimes = safeAttribute(domainRuntimeService, "ServerRuntimes");
                if (serverRuntimes instanceof Object[] && ((Object[]) serverRuntimes).length > 0) {
                    response.put("status", "succeed");
                    // The profile's id and name are echoed so the caller can tell which
                    // credentials worked; both default to "" when absent.
                    response.put("id", profile.optString("id", ""));
                    response.put("credential.profile.name", profile.optString("credential.profile.name", ""));
                    valid = true;
                    // Later profiles are never tried once one succeeds, so profile order decides
                    // which one is reported.
                    break;
                }
            } catch (Exception ex) {
            } finally {
                // Runs after every attempt, successful or not, so each profile starts with a fresh
                // connector and the chosen one is closed before printing.
                try {
                    if (connector != null) {
                        connector.close();
                    }
                } catch (Exception ex1) {
                }
            }
        }
        if (!valid) {
            response.put("errors", "invalid credential profile");
        }
        // Printed with an indent of 2; standard output is the only channel for the result.
        System.out.println(response.toString(2));
    }

    /**
     * Connects with exitOnFailure set, so a failed connect prints initConnection's error and
     * exits. Otherwise it fills response with the group chosen by pluginType (matched
     * case-insensitively) and prints it. Each metric block has its own catch, so one failing read
     * drops only that block's values. An exception outside them (for example a null pluginType) is
     * absorbed by the outer catch and prints whatever was gathered, possibly "{}".
     */
    public static void poll(String ip, String port, String username, String password, String pluginType) {
        JSONObject response = new JSONObject();
        try {
            initConnection(ip, port, username, password, true);
            switch (pluginType.toLowerCase()) {
                case "system":
                    // The system, pool, session, jms and deployment groups read only the first
                    // entry of ServerRuntimes; the other entries are ignored.
                    Object serverRuntimes = safeAttribute(domainRuntimeService, "ServerRuntimes");
                    if (serverRuntimes instanceof Object[]) {
                        ObjectName[] servers = (ObjectName[]) serverRuntimes;
                        if (servers.length > 0) {
                            ObjectName server = servers[0];

                            // The four totals start at zero, so a server with no matching channel
                            // still reports 0 for each.
                            long totalReceivedBytes = 0;
                            long totalSentBytes = 0;
                            long totalReceivedMessages = 0;
                            long totalSentMessages = 0;

                            try {
                                ObjectName[] channels = (ObjectName[]) safeAttribute(server, "ServerChannelRuntimes");
                                if (channels != null) {
                                    for (ObjectName channel : channels) {
                                        String channelName = safeStringAttribute(channel, "Name");
                                        // Only channels whose name contains "http" after
                                        // lowercasing are summed; for example, a channel named
                                        // "HTTPS-Admin" matches, and one named "T3-Internal" does
                                        // not.
                                        if (channelName != null && channelName.toLowerCase().contains("http")) {
                                            // safeLongAttribute returns -1 for a missing or
                                            // non-numeric counter, which is why each sum below is
                                            // guarded.
                                            Long bytesReceived = safeLongAttribute(channel, "BytesReceivedCount");
                                            Long bytesSent = safeLongAttribute(channel, "BytesSentCount");
                                            Long messagesReceived = safeLongAttribute(channel, "MessagesReceivedCount");
                                            Long messagesSent = safeLongAttribute(channel, "MessagesSentCount");
                                            // Each counter is guarded on its own, so one
                                            // unreadable counter does not drop the others. For
                                            // example, received 500 and sent -1 adds 500 to
                                            // received and leaves sent unchanged.
                                            if (bytesReceived != -1) {
                                                totalReceivedBytes += bytesReceived;
                                            }
                                            if (bytesSent != -1) {
                                                totalSentBytes += bytesSent;
                                            }
                                            if (messagesReceived != -1) {
                                                totalReceivedMessages += messagesReceived;
                                            }
                                            if (messagesSent != -1) {
                                                totalSentMessages += messagesSent;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }

                            putField(response, SYSTEM_RECEIVED_BYTES, totalReceivedBytes != -1 ? totalReceivedBytes : 0);
                            putField(response, SYSTEM_SENT_BYTES, totalSentBytes != -1 ? totalSentBytes : 0);
                            putField(response, SYSTEM_RECEIVED_MESSAGES, totalReceivedMessages != -1 ? totalReceivedMessages : 0);
                            putField(response, SYSTEM_SENT_MESSAGES, totalSentMessages != -1 ? totalSentMessages : 0);

                            long totalCompleted = 0;
                            try {
                                // Completed requests are the sum of InvocationTotalCount over
                                // every servlet of every web-application component in every
                                // non-excluded application; servlets counting 10 and 5 give 15.
                                ObjectName[] applications = (ObjectName[]) safeAttribute(server, "ApplicationRuntimes");
                                if (applications != null) {
                                    for (ObjectName application : applications) {
                                        String appName = safeStringAttribute(application, "Name");
                                        if (!EXCLUDED_APPS.contains(appName)) {
                                            ObjectName[] components = (ObjectName[]) safeAttribute(application, "ComponentRuntimes");
                                            if (components != null) {
                                                for (ObjectName component : components) {
                                                    String compType = safeStringAttribute(component, "Type");
                                                    // Only components whose Type reads exactly
                                                    // "WebAppComponentRuntime" have servlets summed;
                                                    // other component types and unreadable types ("N/A")
                                                    // are passed over.
                                                    if ("WebAppComponentRuntime".equals(compType)) {
                                                        ObjectName[] servlets = (ObjectName[]) safeAttribute(component, "Servlets");
                                                        if (servlets != null) {
                                                            for (ObjectName servlet : servlets) {
                                                                Long total = safeLongAttribute(servlet, "InvocationTotalCount");
                                                                if (total != -1) {
                                                                    totalCompleted += total;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                            putField(response, SYSTEM_COMPLETED_REQUEST_COUNT, totalCompleted != -1 ? totalCompleted : 0);

                            // Always written as 0, and putField keeps it because 0 is not a
                            // sentinel.
                            putField(response, SYSTEM_REJECTED_REQUEST_COUNT, 0);

                            // Work managers first; the default execute queue is the fallback
                            long pendingRequests = -1;
                            // Once WorkManagerRuntimes comes back as an array, pendingRequests
                            // becomes that sum even when the array is empty (giving 0).
                            // safeIntAttribute adds 0 for any manager it cannot read, so one bad
                            // manager lowers the sum rather than voiding it.
                            try {
                                ObjectName[] workManagers = (ObjectName[]) safeAttribute(server, "WorkManagerRuntimes");
                                if (workManagers != null) {
                                    long sum = 0;
                                    for (ObjectName workManager : workManagers) {
                                        sum += safeIntAttribute(workManager, "PendingRequests");
                                    }
                                    pendingRequests = sum;
                                }
                                // The execute-queue fallback runs only when WorkManagerRuntimes
                                // could not be read at all.
                                if (pendingRequests == -1) {
                                    ObjectName[] executeQueues = (ObjectName[]) safeAttribute(server, "ExecuteQueueRuntimes");
                                    if (executeQueues != null) {
                                        for (ObjectName queue : executeQueues) {
                                            String queueName = safeStringAttribute(queue, "Name");
                                            // Only the queue named "weblogic.kernel.Default" is
                                            // used; the loop stops at the first match.
                                            if ("weblogic.kernel.Default".equals(queueName)) {
                                                pendingRequests = safeIntAttribute(queue, "QueueLength");
                                                break;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                            // Written as 0 when neither source produced a value.
                            putField(response, SYSTEM_QUEUE_LENGTH, pendingRequests != -1 ? pendingRequests : 0);

                            // -1 marks a value that was not read; the guards below test for it
                            // before deriving or writing anything.
                            double processCpu = -1, systemCpu = -1;
                            long systemMemoryUsed = -1, systemMemoryTotal = -1;
                            long heapUsed = -1, nonHeapUsed = -1, heapCommitted = -1, heapMax = -1, nonHeapCommitted = -1;
                            double memoryPercent = -1;
                            try {
                                // The platform OperatingSystem and Memory MXBeans are looked up on
                                // the remote connection, so the figures describe the monitored
                                // server's JVM and host, not this process. The first match is
                                // used.
                                Set<ObjectName> osBeans = connection.queryNames(new ObjectName("java.lang:type=OperatingSystem"), null);
                                ObjectName os = osBeans.isEmpty() ? null : osBeans.iterator().next();
                                if (os != null) {
                                    // Both loads are fractions that are scaled to percent when
                                    // written below; for example, 0.25 becomes 25.0.
                                    processCpu = safeDoubleAttribute(os, "ProcessCpuLoad");
                                    systemCpu = safeDoubleAttribute(os, "SystemCpuLoad");
                                    long freeSystemMemory = safeLongAttribute(os, "FreePhysicalMemorySize");
                                    long totalSystemMemory = safeLongAttribute(os, "TotalPhysicalMemorySize");
                                    // Used physical memory is total minus free; for example, 16
                                    // GiB total and 4 GiB free gives 12 GiB. A zero total is
                                    // rejected along with unread values.
                                    if (totalSystemMemory != -1 && freeSystemMemory != -1 && totalSystemMemory != 0) {
                                        putField(response, SYSTEM_MEMORY_UTILIZATION_BYTES, totalSystemMemory - freeSystemMemory);
                                    }
                                }
                                Set<ObjectName> memBeans = connection.queryNames(new ObjectName("java.lang:type=Memory"), null);
                                ObjectName mem = memBeans.isEmpty() ? null : memBeans.iterator().next();
                                if (mem != null) {
                                    // The three keys follow java.lang.management.MemoryUsage and
                                    // hold longs, hence the casts. All three must be present, so
                                    // partial data leaves all three at -1.
                                    CompositeData heapUsage = safeCompositeDataAttribute(mem, "HeapMemoryUsage");
                                    if (heapUsage != null && heapUsage.containsKey("used") && heapUsage.containsKey("committed") && heapUsage.containsKey("max")) {
                                        heapUsed = (Long) heapUsage.get("used");
                                        heapCommitted = (Long) heapUsage.get("committed");
                                        heapMax = (Long) heapUsage.get("max");
                                    }
                                    CompositeData nonHeapUsage = safeCompositeDataAttribute(mem, "NonHeapMemoryUsage");
                                    if (nonHeapUsage != null && nonHeapUsage.containsKey("used") && nonHeapUsage.containsKey("committed")) {
                                        nonHeapUsed = (Long) nonHeapUsage.get("used");
                                        nonHeapCommitted = (Long) nonHeapUsage.get("committed");
                                    }
                                    // The percentage uses heap figures only, used divided by max
                                    // times 100; for example, 512 MiB used of 2048 MiB max gives
                                    // 25.0. All four used and committed values must still have
                                    // been read.
                                    if (heapUsed != -1 && nonHeapUsed != -1 && heapCommitted != -1 && nonHeapCommitted != -1 && heapMax != 0) {
                                        double usedPercent = ((double) heapUsed / heapMax) * 100.0;
                                        putField(response, SYSTEM_MEMORY_USED_PERCENT, usedPercent);
                                    }
                                }
                                // Heap plus non-heap stands in only when no physical memory figure was written.
                                if (!response.has(SYSTEM_MEMORY_UTILIZATION_BYTES)) {
                                    // For example, 300 MB of heap plus 100 MB of non-heap gives
                                    // 400 MB. When either value is missing, 0 is written.
                                    putField(response, SYSTEM_MEMORY_UTILIZATION_BYTES, (heapUsed != -1 && nonHeapUsed != -1) ? heapUsed + nonHeapUsed : 0);
                                }
                            } catch (Exception e) {
                            }
                            // NaN and the -1 sentinel both become 0; any other value is treated as
                            // a fraction and multiplied by 100.
                            putField(response, SYSTEM_PROCESS_CPU_LOAD, (Double.isNaN(processCpu) || processCpu == -1) ? 0 : processCpu * 100);
                            putField(response, SYSTEM_CPU_USED_PERCENT, (Double.isNaN(systemCpu) || systemCpu == -1) ? 0 : systemCpu * 100);
                            putField(response, SYSTEM_HEAP_MEMORY_USED_BYTES, heapUsed != -1 ? heapUsed : 0);
                            putField(response, SYSTEM_NON_HEAP_MEMORY_USED_BYTES, nonHeapUsed != -1 ? nonHeapUsed : 0);

                            // safeIntAttribute returns 0 when the count cannot be read, so this
                            // field is always written and 0 can mean either no sockets or no data.
                            Integer current = safeIntAttribute(server, "OpenSocketsCurrentCount");
                            putField(response, SYSTEM_CURRENT_OPEN_SOCKET_COUNT, current);
                            try {
                                // Read with direct getAttribute calls instead of the safe helpers,
                                // so any failure here skips the maximum-socket field without
                                // affecting the rest.
                                Object domainConfig = connection.getAttribute(domainRuntimeService, "DomainConfiguration");
                                ObjectName[] configuredServers = (ObjectName[]) connection.getAttribute((ObjectName) domainConfig, "Servers");
                                if (configuredServers.length > 0) {
                                    // The limit is taken from the first entry of the domain
                                    // configuration's Servers, by position, not matched by name to
                                    // the server being polled.
                                    putField(response, SYSTEM_MAX_OPEN_SOCKET_COUNT, safeIntAttribute(configuredServers[0], "MaxOpenSockCount"));

                                }
                            } catch (Exception e) {
                            }
                            Long total = safeLongAttribute(server, "SocketsOpenedTotalCount");
                            putField(response, SYSTEM_TOTAL_OPEN_SOCKET_COUNT, total != -1 ? total : 0);

                            JSONArray gcArray = new JSONArray();
                            try {
                                // Uptime, in milliseconds since JVM start, comes from the first
                                // MBean whose Type key is JVMRuntime. When none matches, uptime
                                // stays null and the last-GC start and end times are omitted.
                                Set<ObjectName> jvmSet = connection.queryNames(new ObjectName("*:*,Type=JVMRuntime"), null);
                                Long uptime = null;
                                if (!jvmSet.isEmpty()) {
                                    ObjectName jvmRuntime = jvmSet.iterator().next();
                                    uptime = (Long) connection.getAttribute(jvmRuntime, "Uptime");
                                }
                                // One entry is produced per GarbageCollector MXBean on the remote
                                // JVM.
                                Set<ObjectName> gcSet = connection.queryNames(new ObjectName("java.lang:type=GarbageCollector,*"), null);
                                for (ObjectName gc : gcSet) {
                                    JSONObject gcData = new JSONObject();
                                    putField(gcData, GC, escapeJson(safeStringAttribute(gc, "Name")));
                                    putField(gcData, GC_COLLECTION_COUNT, safeLongAttribute(gc, "CollectionCount"));
                                    Long collectionTime = safeLongAttribute(gc, "CollectionTime");
                                    // CollectionTime is in milliseconds and is written as seconds;
                                    // 2500 becomes 2.5.
                                    putField(gcData, GC_TOTAL_COLLECTION_TIME, collectionTime != -1 ? collectionTime / 1000.0 : 0);
                                    // When no collection has happened yet, or the attribute cannot
                                    // be read, this is null and the entry keeps only the name,
                                    // count and total time.
                                    CompositeData lastGc = safeCompositeDataAttribute(gc, "LastGcInfo");
                                    if (lastGc != null) {
                                        // A missing key defaults to 0, which the code below treats
                                        // as not available.
                                        long startTime = lastGc.containsKey("startTime") ? (Long) lastGc.get("startTime") : 0;
                                        long endTime = lastGc.containsKey("endTime") ? (Long) lastGc.get("endTime") : 0;
                                        long gcDuration = lastGc.containsKey("duration") ? (Long) lastGc.get("duration") : 0;
                                        if (uptime != null) {
                                            // GC times are relative to JVM start
                                            long startupTime = System.currentTimeMillis() - uptime;
                                            // For example, now = 1,000,000,000 ms and uptime =
                                            // 600,000 give startupTime 999,400,000; a GC startTime
                                            // of 120,000 then maps to the epoch value 999,520,000,
                                            // which is formatted with DATE_FORMAT.
                                            long startEpoch = startTime != 0 ? startupTime + startTime : 0;
                                            long endEpoch = endTime != 0 ? startupTime + endTime : 0;
                                            // The "N/A" fallback is a sentinel to putField, so a
                                            // zero start or end time leaves that key out instead
                                            // of printing "N/A".
                                            putField(gcData, GC_LAST_GC_START_TIME, startEpoch != 0 ? DATE_FORMAT.format(new Date(startEpoch)) : "N/A");
                                            putField(gcData, GC_LAST_GC_END_TIME, endEpoch != 0 ? DATE_FORMAT.format(new Date(endEpoch)) : "N/A");
                                        }
                                        // The duration is milliseconds converted to seconds; a
                                        // zero duration is written as 0, not omitted.
                                        putField(gcData, GC_LAST_GC_DURATION, gcDuration != 0 ? gcDuration / 1000.0 : 0);
                                        // The thread count key is read as an Integer; a missing
                                        // key gives 0.
                                        putField(gcData, GC_TOTAL_THREAD_COUNT, lastGc.containsKey("GcThreadCount") ? (Integer) lastGc.get("GcThreadCount") : 0);
                                    }
                                    gcArray.put(gcData);
                                }
                            } catch (Exception e) {
                            }

                            // The GC array is added only when at least one collector produced an
                            // entry, so an empty query leaves the key out.
                            if (gcArray.length() > 0) {
                                response.put(GC, gcArray);
                            }
                        }
                    }
                    break;

                case "pool":
                    serverRuntimes = safeAttribute(domainRuntimeService, "ServerRuntimes");
                    if (serverRuntimes instanceof Object[]) {
                        // Only the first server runtime is read. An empty array makes this index
                        // throw; the outer catch absorbs it and "{}" is printed.
                        ObjectName server = (ObjectName) ((Object[]) serverRuntimes)[0];
                        JSONArray threadPoolArray = new JSONArray();
                        JSONArray memoryArray = new JSONArray();

                        try {
                            // ThreadPoolRuntime is a single MBean, so the thread-pool array holds
                            // at most one entry.
                            ObjectName tpRuntime = (ObjectName) safeAttribute(server, "ThreadPoolRuntime");
                            if (tpRuntime != null) {
                                JSONObject tpData = new JSONObject();
                                putField(tpData, THREADPOOL, escapeJson(safeStringAttribute(tpRuntime, "Name")));
                                // Each count comes from safeIntAttribute, so unreadable counts
                                // appear as 0 rather than being omitted.
                                putField(tpData, THREADPOOL_TOTAL_THREADS, safeIntAttribute(tpRuntime, "ExecuteThreadTotalCount"));
                                putField(tpData, THREADPOOL_IDLE_THREADS, safeIntAttribute(tpRuntime, "ExecuteThreadIdleCount"));
                                putField(tpData, THREADPOOL_HOGGING_THREADS, safeIntAttribute(tpRuntime, "HoggingThreadCount"));
                                putField(tpData, THREADPOOL_STUCK_THREADS, safeIntAttribute(tpRuntime, "StuckThreadCount"));
                                putField(tpData, THREADPOOL_STANDBY_THREADS, safeIntAttribute(tpRuntime, "StandbyThreadCount"));
                                putField(tpData, THREADPOOL_PENDING_REQUESTS, safeIntAttribute(tpRuntime, "PendingUserRequestCount"));
                                threadPoolArray.put(tpData);
                            }
                        } catch (Exception e) {
                        }

                        try {
                            Set<ObjectName> memPools = connection.queryNames(new ObjectName("java.lang:type=MemoryPool,*"), null);
                            for (ObjectName pool : memPools) {
                                JSONObject memData = new JSONObject();
                                putField(memData, MEMORYPOOL, escapeJson(safeStringAttribute(pool, "Name")));
                                // The type is read through an MXBean proxy over the same
                                // connection. A failure in this call ends the whole loop through
                                // the catch below, keeping pools already added and skipping the
                                // rest.
                                MemoryPoolMXBean memProxy = JMX.newMXBeanProxy(connection, pool, MemoryPoolMXBean.class, true);
                                // getType returns a MemoryType (HEAP or NON_HEAP); it is neither a
                                // Number nor a String, so putField always writes it.
                                putField(memData, MEMORYPOOL_TYPE, memProxy.getType());
                                CompositeData usage = safeCompositeDataAttribute(pool, "Usage");
                                if (usage != null) {
                                    // A missing key gives -1 and is then written as 0. The same
                                    // happens to a max of -1, which MemoryUsage uses for an
                                    // undefined maximum.
                                    long committed = usage.containsKey("committed") ? (Long) usage.get("committed") : -1;
                                    long initial = usage.containsKey("init") ? (Long) usage.get("init") : -1;
                                    long used = usage.containsKey("used") ? (Long) usage.get("used") : -1;
                                    long maxVal = usage.containsKey("max") ? (Long) usage.get("max") : -1;
                                    putField(memData, MEMORYPOOL_COMMITTED_MEMORY, committed != -1 ? committed : 0);
                                    putField(memData, MEMORYPOOL_INITIAL_MEMORY, initial != -1 ? initial : 0);
                                    putField(memData, MEMORYPOOL_USED_MEMORY, used != -1 ? used : 0);
                                    putField(memData, MEMORYPOOL_MAX_MEMORY, maxVal != -1 ? maxVal : 0);
                                }
                                memoryArray.put(memData);
                            }
                        } catch (Exception e) {
                        }

                        // Each array is added only when it is non-empty, so a failed block leaves
                        // its key out entirely.
                        if (threadPoolArray.length() > 0) {
                            response.put(THREADPOOL, threadPoolArray);
                        }
                        if (memoryArray.length() > 0) {
                            response.put(MEMORYPOOL, memoryArray);
                        }
                    }
                    break;

                case "session":
                    serverRuntimes = safeAttribute(domainRuntimeService, "ServerRuntimes");
                    if (serverRuntimes instanceof Object[]) {
                        // The instanceof checks make unreadable or non-array values skip the group
                        // silently instead of throwing.
                        Object appRuntimesObj = safeAttribute((ObjectName) ((Object[]) serverRuntimes)[0], "ApplicationRuntimes");
                        if (appRuntimesObj instanceof Object[]) {
                            ObjectName[] applications = (ObjectName[]) appRuntimesObj;
                            JSONArray sessionArray = new JSONArray();
                            try {
                                for (ObjectName application : applications) {
                                    String appName = safeStringAttribute(application, "Name");
                                    if (!EXCLUDED_APPS.contains(appName)) {
                                        Object componentsObj = safeAttribute(application, "ComponentRuntimes");
                                        if (componentsObj instanceof Object[]) {
                                            ObjectName[] components = (ObjectName[]) componentsObj;
                                            for (ObjectName component : components) {
                                                String compType = safeStringAttribute(component, "Type");
                                                if ("WebAppComponentRuntime".equals(compType)) {
                                                    // Only web-application components that expose a
                                                    // SessionRuntime produce an entry; the entry is
                                                    // named after the component, not the application.
                                                    ObjectName sessionRuntime = (ObjectName) safeAttribute(component, "SessionRuntime");
                                                    if (sessionRuntime != null) {
                                                        JSONObject sessionData = new JSONObject();
                                                        putField(sessionData, SESSION, escapeJson(safeStringAttribute(component, "Name")));
                                                        putField(sessionData, SESSION_ACTIVE_COUNT, safeIntAttribute(sessionRuntime, "OpenSessionsCurrentCount"));
                                                        putField(sessionData, SESSION_MAX_COUNT, safeIntAttribute(sessionRuntime, "OpenSessionsHighCount"));
                                                        putField(sessionData, SESSION_TOTAL_COUNT, safeIntAttribute(sessionRuntime, "SessionsOpenedTotalCount"));
                                                        putField(sessionData, SESSION_SERVLET_COUNT, safeIntAttribute(component, "ServletsCurrentCount"));
                                                        sessionArray.put(sessionData);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                            if (sessionArray.length() > 0) {
                                response.put(SESSION, sessionArray);
                            }
                        }
                    }
                    break;

                case "jms":
                    serverRuntimes = safeAttribute(domainRuntimeService, "ServerRuntimes");
                    if (serverRuntimes instanceof Object[]) {
                        ObjectName server = (ObjectName) ((Object[]) serverRuntimes)[0];
                        JSONArray jmsServerArray = new JSONArray();
                        JSONArray jmsConnectionArray = new JSONArray();
                        try {
                            // The chain goes server, then JMSRuntime, then JMSServers; a null at
                            // any step leaves the server array empty but still lets the
                            // connection-factory query run.
                            ObjectName jmsRuntime = (ObjectName) safeAttribute(server, "JMSRuntime");
                            if (jmsRuntime != null) {
                                ObjectName[] jmsServers = (ObjectName[]) safeAttribute(jmsRuntime, "JMSServers");
                                if (jmsServers != null) {
                                    for (ObjectName jmsServer : jmsServers) {
                                        JSONObject jmsData = new JSONObject();
                                        putField(jmsData, JMSSERVER, escapeJson(safeStringAttribute(jmsServer, "Name")));
                                        Object destinations = safeAttribute(jmsServer, "Destinations");
                                        // The value written under JMSSERVER_TOTAL_COUNT is the
                                        // length of the server's Destinations array; three
                                        // destinations give 3, and anything other than an array
                                        // gives 0.
                                        int connectedServers = (destinations instanceof Object[]) ? ((Object[]) destinations).length : 0;
                                        putField(jmsData, JMSSERVER_TOTAL_COUNT, connectedServers);
                                        jmsServerArray.put(jmsData);
                                    }
                                }
                            }
                            // Connection-factory runtimes are found by a pattern whose Location
                            // key is the polled server's Name. An unreadable name puts "N/A" into
                            // the pattern. A name that makes the pattern malformed throws into the
                            // catch, which keeps the JMS servers already gathered.
                            Set<ObjectName> jmsConnections = connection.queryNames(
                                    new ObjectName("com.bea:Type=JMSConnectionFactoryRuntime,Location=" + safeStringAttribute(server, "Name") + ",*"), null);
                            for (ObjectName jmsConn : jmsConnections) {
                                JSONObject connData = new JSONObject();
                                putField(connData, JMSCONNECTION, escapeJson(safeStringAttribute(jmsConn, "Name")));
                                putField(connData, JMSCONNECTION_CURRENT_COUNT, safeIntAttribute(jmsConn, "ConnectionsCurrentCount"));
                                // JMSCONNECTION_TOTAL_COUNT is filled from ConnectionsHighCount.
                                putField(connData, JMSCONNECTION_TOTAL_COUNT, safeIntAttribute(jmsConn, "ConnectionsHighCount"));
                                jmsConnectionArray.put(connData);
                            }
                        } catch (Exception e) {
                        }
                        if (jmsServerArray.length() > 0) {
                            response.put(JMSSERVER, jmsServerArray);
                        }

                        if (jmsConnectionArray.length() > 0) {
                            response.put(JMSCONNECTION, jmsConnectionArray);
                        }
                    }
                    break;

                case "server":
                    // This group lists every entry of ServerLifeCycleRuntimes rather than only the
                    // first server. Runtime and configuration details are merged in by server
                    // name, so a lifecycle entry with no matching runtime gets only its name,
                    // state and type.
                    Object lifecycleObj = safeAttribute(domainRuntimeService, "ServerLifeCycleRuntimes");
                    if (lifecycleObj instanceof Object[]) {
                        JSONArray serverArray = new JSONArray();
                        // Keyed by Name; a duplicate name, including repeated "N/A" names,
                        // overwrites the earlier entry.
                        Map<String, ObjectName> serverRuntimesMap = new HashMap<>();
                        serverRuntimes = safeAttribute(domainRuntimeService, "ServerRuntimes");
                        if (serverRuntimes instanceof Object[]) {
                            for (ObjectName sr : (ObjectName[]) serverRuntimes) {
                                serverRuntimesMap.put(safeStringAttribute(sr, "Name"), sr);
                            }
                        }
                        Map<String, ObjectName> serverConfigMap = new HashMap<>();
                        // Stays "N/A" when the domain configuration cannot be read, in which case
                        // every server is typed ManagedServer.
                        String adminServerName = "N/A";
                        ObjectName domainConfig = (ObjectName) safeAttribute(domainRuntimeService, "DomainConfiguration");
                        if (domainConfig != null) {
                            adminServerName = safeStringAttribute(domainConfig, "AdminServerName");
                            Object configServersObj = safeAttribute(domainConfig, "Servers");
                            if (configServersObj instanceof Object[]) {
                                for (ObjectName server : (ObjectName[]) configServersObj) {
                                    serverConfigMap.put(safeStringAttribute(server, "Name"), server);
                                }
                            }
                        }
                        for (ObjectName lifecycleRuntime : (ObjectName[]) lifecycleObj) {
                            JSONObject serverData = new JSONObject();
                            String name = safeStringAttribute(lifecycleRuntime, "Name");
                            putField(serverData, SERVER, escapeJson(name));
                            putField(serverData, SERVER_STATE, safeStringAttribute(lifecycleRuntime, "State"));
                            // safeStringAttribute never returns null, so name.equals cannot fail.
                            // For example, with admin server "admin" a server named "ms1" is a
                            // ManagedServer and "admin" is the AdminServer.
                            String serverTypeStr = ("N/A".equals(adminServerName) || !name.equals(adminServerName)) ? "ManagedServer" : "AdminServer";
                            putField(serverData, SERVER_TYPE, serverTypeStr);
                            ObjectName serverRuntime = serverRuntimesMap.get(name);
                            if (serverRuntime != null) {
                                putField(serverData, SERVER_HEALTH, parseHealthState(safeAttribute(serverRuntime, "HealthState")));
                                putField(serverData, SERVER_LISTEN_PORT, safeIntAttribute(serverRuntime, "ListenPort"));
                                putField(serverData, SERVER_LISTEN_ADDRESS, escapeJson(safeStringAttribute(serverRuntime, "ListenAddress")));
                                putField(serverData, SERVER_SSL_LISTEN_PORT, safeIntAttribute(serverRuntime, "SSLListenPort"));
                                ObjectName clusterRuntime = (ObjectName) safeAttribute(serverRuntime, "ClusterRuntime");
                                if (clusterRuntime != null) {
                                    putField(serverData, SERVER_CLUSTER, escapeJson(safeStringAttribute(clusterRuntime, "Name")));
                                }
                            }
                            ObjectName serverConfig = serverConfigMap.get(name);
                            if (serverConfig != null) {
                                // The machine comes from the server's configuration, not its
                                // runtime, so it is filled even for servers that have no running
                                // runtime.
                                ObjectName machine = (ObjectName) safeAttribute(serverConfig, "Machine");
                                if (machine != null) {
                                    putField(serverData, SERVER_MACHINE, escapeJson(safeStringAttribute(machine, "Name")));
                                }
                            }
                            serverArray.put(serverData);
                        }
                        if (serverArray.length() > 0) {
                            response.put(SERVER, serverArray);
                        }
                    }
                    break;

                case "deployment":
                    serverRuntimes = safeAttribute(domainRuntimeService, "ServerRuntimes");
                    if (serverRuntimes instanceof Object[]) {
                        Object[] servers = (Object[]) serverRuntimes;
                        if (servers.length > 0) {
                            ObjectName server = (ObjectName) servers[0];
                            JSONArray deploymentArray = new JSONArray();
                            // Configured deployments are keyed by Name so each running application
                            // can be matched to its configuration by the same name.
                            Map<String, ObjectName> deploymentMap = new HashMap<>();
                            ObjectName domainConfig = (ObjectName) safeAttribute(domainRuntimeService, "DomainConfiguration");
                            if (domainConfig != null) {
                                Object appDeployments = safeAttribute(domainConfig, "AppDeployments");
                                if (appDeployments instanceof Object[]) {
                                    for (ObjectName deployment : (ObjectName[]) appDeployments) {
                                        deploymentMap.put(safeStringAttribute(deployment, "Name"), deployment);
                                    }
                                }
                            }
                            Object appRuntimesObj = safeAttribute(server, "ApplicationRuntimes");
                            if (appRuntimesObj instanceof Object[]) {
                                for (ObjectName app : (ObjectName[]) appRuntimesObj) {
                                    String appName = safeStringAttribute(app, "Name");
                                    if (!EXCLUDED_APPS.contains(appName)) {
                                        JSONObject appData = new JSONObject();
                                        putField(appData, DEPLOYMENT, escapeJson(appName));
                                        // safeIntAttribute returns 0 when the state cannot be
                                        // read, and 0 maps to "NEW", so an unreadable state is
                                        // reported as NEW.
                                        int activeState = safeIntAttribute(app, "ActiveVersionState");
                                        putField(appData, DEPLOYMENT_STATE, mapDeploymentState(activeState));
                                        putField(appData, DEPLOYMENT_HEALTH, parseHealthState(safeAttribute(app, "HealthState")));
                                        ObjectName config = deploymentMap.get(appName);
                                        if (config != null) {
                                            putField(appData, DEPLOYMENT_TYPE, escapeJson(safeStringAttribute(config, "ModuleType")));
                                            putField(appData, DEPLOYMENT_ORDER, safeIntAttribute(config, "DeploymentOrder"));
                                            // The target names are joined with ", "; when no name
                                            // can be read the value is "N/A", and putField leaves
                                            // the field out.
                                            putField(appData, DEPLOYMENT_TARGETS, escapeJson(joinTargetNames(safeAttribute(config, "Targets"))));
                                        }
                                        deploymentArray.put(appData);
                                    }
                                }
                            }
                            if (deploymentArray.length() > 0) {
                                response.put(DEPLOYMENT, deploymentArray);
                            }
                        }
                    }
                    break;

                default:
                    // Only an unknown plugin type adds this key; the connection has already been
                    // opened and is closed in the finally below.
                    response.put("error", "Unsupported plugin type: " + pluginType);
                    break;
            }
        } catch (Exception ex) {
        } finally {
            // Runs before printing on every path except an exit from inside initConnection, since
            // System.exit does not return.
            try {
                if (connector != null) {
                    connector.close();
                }
            } catch (Exception e) {
            }
        }
        // Always printed, even when every block failed, in which case the output is "{}".
        System.out.println(response.toString(2));
    }

    /**
     * Opens the shared static connection that every safe* helper reads, so it must succeed before
     * any attribute lookup. With exitOnFailure it never returns after a failed connect: a timeout
     * or any connect error prints a fail document and ends the process; without it, the failure is
     * thrown as an IOException. Each new call replaces connector and connection.
     */
    public static void initConnection(String ip, String port, String username, String password, boolean exitOnFailure) throws IOException {
        // The provider package is set both as a system property and in the connect environment
        // below, so the WebLogic t3 JMX provider can be found either way.
        System.setProperty("javax.management.remote.protocol.provider.pkgs", "weblogic.management.remote");
        String protocol = "t3";
        String jndiroot = "/jndi/";
        String mserver = "weblogic.management.mbeanservers.domainruntime";
        JMXServiceURL serviceURL = null;
        try {
            // The URL combines the t3 protocol, the host, the parsed port and the path
            // "/jndi/weblogic.management.mbeanservers.domainruntime". A non-numeric port leaves
            // serviceURL null, and JMXConnectorFactory.connect then throws NullPointerException,
            // which lands in the generic catch as a connection failure.
            serviceURL = new JMXServiceURL(protocol, ip, Integer.parseInt(port), jndiroot + mserver);
        } catch (Exception e) {
        }
        Hashtable<String, Object> environment = new Hashtable<>();
        environment.put(Context.SECURITY_PRINCIPAL, username);
        environment.put(Context.SECURITY_CREDENTIALS, password);
        environment.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
        // Both WebLogic JNDI timeouts are 30000 ms, matching the 30-second wait on the future
        // below.
        environment.put("weblogic.jndi.connectTimeout", "30000");
        environment.put("weblogic.jndi.responseReadTimeout", "30000");
        // Connect on a worker thread so the attempt can be bounded by a timeout
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<JMXConnector> future = null;
        try {
            final JMXServiceURL finalServiceURL = serviceURL;
            future = executor.submit(() -> JMXConnectorFactory.connect(finalServiceURL, environment));
            // future.get wraps any connect error in an ExecutionException, which is why the
            // generic catch inspects getCause() to classify the failure.
            connector = future.get(30, TimeUnit.SECONDS);
            connection = connector.getMBeanServerConnection();
        } catch (TimeoutException te) {
            // cancel(true) interrupts the worker thread that is still connecting; shutdownNow in
            // the finally block then releases the executor.
            future.cancel(true);
            if (!exitOnFailure) {
                throw new IOException("connection timeout", te);
            }
            // Each failure document has the same shape: status "fail" and an errors array holding
            // one object with "error.code" and "message".
            JSONObject errorJson = new JSONObject().put("error.code", "MD004").put("message", "connection timeout");
            JSONArray errorArray = new JSONArray().put(errorJson);
            JSONObject responseJson = new JSONObject().put("errors", errorArray).put("status", "fail");
            System.out.println(responseJson.toString(2));
            // The process exits with status 0 even on failure, so a caller must read status from
            // the printed JSON. Because System.exit does not return, the finally below does not
            // run on this path.
            System.exit(0);
        } catch (Exception e) {
            if (!exitOnFailure) {
                throw new IOException(e);
            }
            Throwable cause = e.getCause();
            String errCode, errMsg;
            // A failure counts as bad credentials when the cause is a SecurityException or its
            // message contains "authentication" in any case. Every other failure, including a
            // missing cause, is reported as a plain connection failure.
            if (cause instanceof SecurityException || (cause != null && cause.getMessage() != null && cause.getMessage().toLowerCase().contains("authentication"))) {
                errCode = "MD003";
                errMsg = "Invalid credentials";
            } else {
                errCode = "MD047";
                errMsg = "connection failed";
            }
            JSONObject errorJson = new JSONObject().put("error.code", errCode).put("message", errMsg);
            JSONArray errorArray = new JSONArray().put(errorJson);
            JSONObject responseJson = new JSONObject().put("errors", errorArray).put("status", "fail");
            System.out.println(responseJson.toString(2));
            System.exit(0);
        } finally {
            // Executors' default threads are non-daemon, so without this shutdown the leftover
            // worker thread could keep the JVM alive after main returns.
            executor.shutdownNow();
        }
    }

    /**
     * Expects exactly one argument: Base64 of a JSON object with "event.type", "ip" and "port".
     * "discovery" also needs "profiles"; "metric.poll" also needs "plugin.type", "username" and
     * "password".
     */
    public static void main(String[] args) {
        JSONObject response = new JSONObject().put("status", "fail");
        // A wrong argument count prints "{}" and returns without contacting the server.
        if (args.length != 1) {
            System.out.println(new JSONObject().toString(2));
            return;
        }
        try {
            // The bytes are turned into a String with the platform default charset.
            String input = new String(Base64.getDecoder().decode(args[0]));
            JSONObject json = new JSONObject(input);
            String eventType = json.getString("event.type");
            String ip = json.getString("ip");
            // Read as an int and turned back into a string because initConnection parses the port
            // again when building the URL.
            String port = String.valueOf(json.getInt("port"));

            switch (eventType) {
                case "discovery":
                    // The profiles are encoded twice: a Base64 string inside the decoded request,
                    // which itself decodes to a JSON array of objects with "username", "password",
                    // "id" and "credential.profile.name".
                    String profiles = json.getString("profiles");
                    String decodedProfiles = new String(Base64.getDecoder().decode(profiles));
                    JSONArray credentialProfiles = new JSONArray(decodedProfiles);
                    discover(ip, port, credentialProfiles);
                    break;
                case "metric.poll":
                    String pluginType = json.getString("plugin.type");
                    String username = json.getString("username");
                    String password = json.getString("password");
                    poll(ip, port, username, password, pluginType);
                    break;
                // An unrecognised event type prints nothing at all.
                default:
                    break;
            }
        } catch (Exception e) {
            // Malformed Base64, invalid JSON, a missing key, or any exception escaping discover or
            // poll all end here with "{}".
            System.out.println(new JSONObject().toString(2));
        }
    }

    /**
     * Returns null for a null name or any failure (missing attribute, no connection, remote
     * error). Callers cannot tell these cases apart and treat null as "not available".
     */
    private static Object safeAttribute(ObjectName obj, String attr) {
        if (obj == null) {
            return null;
        }
        try {
            return connection.getAttribute(obj, attr);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns 0 on a null name, on failure, or when the value is not a Number, so a real 0 and a
     * missing value look the same, and putField writes both. Long values are narrowed by intValue.
     */
    private static Integer safeIntAttribute(ObjectName obj, String attr) {
        if (obj == null) {
            return 0;
        }
        try {
            Object value = connection.getAttribute(obj, attr);
            return value instanceof Number ? ((Number) value).intValue() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns -1 on a null name, on failure, or for a non-number. putField drops -1, so a genuine
     * counter value of -1 is dropped too.
     */
    private static Long safeLongAttribute(ObjectName obj, String attr) {
        if (obj == null) {
            return -1L;
        }
        try {
            Object value = connection.getAttribute(obj, attr);
            return value instanceof Number ? ((Number) value).longValue() : -1L;
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * Returns -1.0 for any unreadable or non-numeric value, matching the -1 checks the callers
     * use.
     */
    private static Double safeDoubleAttribute(ObjectName obj, String attr) {
        if (obj == null) {
            return -1.0;
        }
        try {
            Object value = connection.getAttribute(obj, attr);
            return value instanceof Number ? ((Number) value).doubleValue() : -1.0;
        } catch (Exception e) {
            return -1.0;
        }
    }

    /**
     * Never returns null: null values and failures both give "N/A", which putField and escapeJson
     * treat as absent. Any other value is turned into text with toString.
     */
    private static String safeStringAttribute(ObjectName obj, String attr) {
        if (obj == null) {
            return "N/A";
        }
        try {
            Object value = connection.getAttribute(obj, attr);
            return value != null ? value.toString() : "N/A";
        } catch (Exception e) {
            return "N/A";
        }
    }

    /**
     * Returns null unless the attribute is a CompositeData, so callers can test it with
     * containsKey without a cast check.
     */
    private static CompositeData safeCompositeDataAttribute(ObjectName obj, String attr) {
        if (obj == null) {
            return null;
        }
        try {
            Object value = connection.getAttribute(obj, attr);
            return value instanceof CompositeData ? (CompositeData) value : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null and "N/A" both give "N/A", which putField then drops. Otherwise double quotes and
     * newlines are backslash-escaped; for example, a"b becomes a\"b before JSONObject applies its
     * own escaping when printing.
     */
    private static String escapeJson(String value) {
        return value == null || value.equals("N/A") ? "N/A" : value.replace("\"", "\\\"").replace("\n", "\\n");
    }

    // Skips nulls, "N/A" strings and numbers that are -1 or NaN
    private static void putField(JSONObject json, String key, Object value) {
        if (value == null) {
            return;
        }
        boolean isInvalid = false;
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // Comparing as a double catches -1 of every numeric type, so Integer -1, Long -1 and
            // Double -1.0 are all skipped.
            isInvalid = d == -1 || Double.isNaN(d);
        } else if (value instanceof String) {
            isInvalid = "N/A".equals(value);
        }
        if (!isInvalid) {
            json.put(key, value);
        }
    }

    /**
     * A CompositeData with a "state" key is mapped through mapHealthState. Anything else is
     * searched in its toString for "State:HEALTH_" and the run of letters, digits and underscores
     * after it is returned; for example, "x,State:HEALTH_WARN,y" gives "WARN". Text without the
     * token is returned whole, and a failed conversion gives "N/A".
     */
    private static String parseHealthState(Object healthState) {
        if (healthState == null) {
            return "N/A";
        }
        try {
            if (healthState instanceof CompositeData) {
                CompositeData cd = (CompositeData) healthState;
                if (cd.containsKey("state")) {
                    int code = ((Number) cd.get("state")).intValue();
                    return mapHealthState(code);
                }
            }
            String str = healthState.toString();
            String stateToken = "State:HEALTH_";
            int idx = str.indexOf(stateToken);
            if (idx == -1) {
                return str;
            }
            int start = idx + stateToken.length();
            int end = start;
            while (end < str.length() && (Character.isLetterOrDigit(str.charAt(end)) || str.charAt(end) == '_')) {
                end++;
            }
            return str.substring(start, end);
        } catch (Exception e) {
            return "N/A";
        }
    }

    /**
     * Codes 0 to 5 map to fixed names; any other code is reported with its number, for example 7
     * gives "unknown (7)".
     */
    private static String mapHealthState(int code) {
        switch (code) {
            case 0:
                return "OK";
            case 1:
                return "WARN";
            case 2:
                return "CRITICAL";
            case 3:
                return "FAILED";
            case 4:
                return "OVERLOADED";
            case 5:
                return "UNKNOWN";
            default:
                return "unknown (" + code + ")";
        }
    }

    /**
     * Codes 0 to 3 map to fixed names, for example 3 gives "ACTIVE"; any other code gives "unknown
     * (n)".
     */
    private static String mapDeploymentState(int code) {
        switch (code) {
            case 0:
                return "NEW";
            case 1:
                return "PREPARED";
            case 2:
                return "ADMIN";
            case 3:
                return "ACTIVE";
            default:
                return "unknown (" + code + ")";
        }
    }

    /**
     * Anything other than an array gives "N/A". Elements that are not ObjectNames, or whose Name
     * cannot be read, are skipped; for example, two targets named "c1" and "ms2" give "c1, ms2".
     * When nothing is left the result is "N/A", which putField omits.
     */
    private static String joinTargetNames(Object targetsObj) {
        if (!(targetsObj instanceof Object[])) {
            return "N/A";
        }
        Object[] targets = (Object[]) targetsObj;
        List<String> names = new ArrayList<>();
        for (Object target : targets) {
            if (target instanceof ObjectName) {
                String targetName = safeStringAttribute((ObjectName) target, "Name");
                if (targetName != null && !"N/A".equals(targetName)) {
                    names.add(targetName);
                }
            }
        }
        return names.isEmpty() ? "N/A" : String.join(", ", names);
    }

}
