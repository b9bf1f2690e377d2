/*
 * Checks what WebLogicServer prints for each event and plugin type against a domain served over
 * JMX on a local port. startDomain picks a free port once and starts the domain from the JSON file
 * on it. run adds the address and that port to a request, passes it to main as one Base64 argument
 * and parses the captured stdout. poll wraps run with the metric.poll event and valid credentials.
 * The discovery and refused-password cases build their requests by hand.
 */
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.WebLogicDomainServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the collector against the stand-in domain (stubs/weblogic-domain.json) over JMX.
 */
class WebLogicServerTest {
    static int port;

    @BeforeAll
    static void startDomain() throws Exception {
        // Port 0 makes the OS choose a free port. The socket is closed at once so that the number
        // can be handed to the domain server.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        WebLogicDomainServer.start(Path.of("../stubs/weblogic-domain.json"), port, "127.0.0.1");
    }

    static String argument(JSONObject json) {
        // Base64 of the UTF-8 JSON keeps the request a single command-line argument, whatever
        // characters it holds.
        return Base64.getEncoder().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject run(JSONObject json) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            // put returns the same object, so the caller's JSON gains ip and port before it is
            // encoded.
            WebLogicServer.main(new String[]{argument(json.put("ip", "127.0.0.1").put("port", port))});
        } finally {
            System.setOut(out);
        }
        return new JSONObject(printed.toString(StandardCharsets.UTF_8));
    }

    static JSONObject poll(String type) {
        return run(new JSONObject().put("event.type", "metric.poll").put("username", "weblogic")
                .put("password", "welcome1").put("plugin.type", type));
    }

    @Test
    void discoveryReportsTheProfileThatReachesTheDomain() {
        // The first profile has a wrong password. Discovery must go past that failed profile and
        // report the one that connected.
        JSONArray profiles = new JSONArray().put(new JSONObject().put("id", "p0")
                .put("credential.profile.name", "wl-old").put("username", "weblogic").put("password", "wrong"))
                .put(new JSONObject().put("id", "p1").put("credential.profile.name", "wl-admin").put("username", "weblogic").put("password", "welcome1"));
        JSONObject response = run(new JSONObject().put("event.type", "discovery")
                .put("profiles", Base64.getEncoder().encodeToString(profiles.toString().getBytes(StandardCharsets.UTF_8))));
        assertEquals("succeed", response.getString("status"));
        assertEquals("wl-admin", response.getString("credential.profile.name"));
    }

    @Test
    void systemSumsHttpChannelsAndLeavesExcludedAppsOut() {
        JSONObject metrics = poll("system");
        // The sum of the two HTTP channels: 1048576 + 524288 = 1572864.
        assertEquals(1048576 + 524288, metrics.getLong("weblogic.received.bytes"));
        assertEquals(1500, metrics.getLong("weblogic.received.messages"));
        assertEquals(500, metrics.getLong("weblogic.completed.requests"));
        assertEquals(5, metrics.getLong("weblogic.queue.length"));
        assertEquals(1024, metrics.getInt("weblogic.max.open.sockets"));
        assertTrue(metrics.getLong("weblogic.heap.memory.used.bytes") > 0);
        // physical memory in use, not the JVM's heap plus non-heap
        assertNotEquals(metrics.getLong("weblogic.heap.memory.used.bytes") + metrics.getLong("weblogic.non.heap.memory.used.bytes"),
                metrics.getLong("weblogic.memory.used.bytes"));
        assertTrue(metrics.getJSONArray("weblogic.gc").length() > 0);
    }

    @Test
    void poolReadsTheThreadPoolAndTheJvmMemoryPools() {
        JSONObject metrics = poll("pool");
        assertEquals(25, metrics.getJSONArray("weblogic.threadpool").getJSONObject(0).getInt("weblogic.threadpool.threads"));
        JSONArray pools = metrics.getJSONArray("weblogic.memorypool");
        assertTrue(pools.length() > 0);
        // HEAP and NON_HEAP are the constant names of java.lang.management.MemoryType, so the type
        // must be given as the enum name.
        assertTrue(pools.getJSONObject(0).getString("weblogic.memorypool.type").matches("HEAP|NON_HEAP"));
    }

    @Test
    void sessionListsWebAppsOfIncludedApplications() {
        JSONArray sessions = poll("session").getJSONArray("weblogic.module");
        assertEquals(1, sessions.length());
        // The module name joins the server name and the web app's context path with an underscore.
        assertEquals("AdminServer_/orders", sessions.getJSONObject(0).getString("weblogic.module"));
        assertEquals(12, sessions.getJSONObject(0).getInt("weblogic.module.active.sessions"));
    }

    @Test
    void jmsCountsDestinationsAndThisServersConnectionFactories() {
        JSONObject metrics = poll("jms");
        assertEquals(2, metrics.getJSONArray("weblogic.jms.server").getJSONObject(0).getInt("weblogic.jms.server.connected.servers"));
        JSONArray connections = metrics.getJSONArray("weblogic.jms.connection");
        assertEquals(1, connections.length());
        assertEquals("OrdersConnectionFactory", connections.getJSONObject(0).getString("weblogic.jms.connection"));
    }

    @Test
    void serverJoinsLifecycleRuntimeAndConfigurationByName() {
        JSONArray servers = poll("server").getJSONArray("weblogic.server");
        // A stopped server is still listed, as the third entry.
        assertEquals(3, servers.length());
        assertEquals("AdminServer", servers.getJSONObject(0).getString("weblogic.server.type"));
        assertEquals("Machine1", servers.getJSONObject(0).getString("weblogic.server.machine"));
        JSONObject managed = servers.getJSONObject(1);
        assertEquals("ManagedServer", managed.getString("weblogic.server.type"));
        assertEquals("WARN", managed.getString("weblogic.server.health"));
        assertEquals("Cluster1", managed.getString("weblogic.server.cluster"));
        JSONObject stopped = servers.getJSONObject(2);
        assertEquals("SHUTDOWN", stopped.getString("weblogic.server.state"));
        // A stopped server must lack the health key altogether, rather than carry an empty or
        // default value.
        assertFalse(stopped.has("weblogic.server.health"));
    }

    @Test
    void deploymentJoinsConfigurationAndTargets() {
        JSONArray deployments = poll("deployment").getJSONArray("weblogic.deployment");
        assertEquals(2, deployments.length());
        JSONObject orders = deployments.getJSONObject(0);
        assertEquals("ACTIVE", orders.getString("weblogic.deployment.state"));
        // Targets are joined with a comma and a space, in the order expected here.
        assertEquals("AdminServer, Cluster1", orders.getString("weblogic.deployment.targets"));
        assertEquals("war", orders.getString("weblogic.deployment.type"));
        assertEquals("CRITICAL", deployments.getJSONObject(1).getString("weblogic.deployment.health"));
    }

    @Test
    void unsupportedTypeIsReported() {
        // An unknown type must give an object with an error message, not an exception or an empty
        // object.
        assertEquals("Unsupported plugin type: disk", poll("disk").getString("error"));
    }

    @Test
    void refusedPasswordEndsTheProcessWithMD003() throws Exception {
        String json = new JSONObject().put("event.type", "metric.poll").put("ip", "127.0.0.1").put("port", port)
                .put("username", "weblogic").put("password", "wrong").put("plugin.type", "system").toString();
        // Runs in a child JVM with the same java binary and class path, so whatever this path does
        // to the process cannot affect the test runner. stderr is discarded so that stdout holds
        // only the JSON reply.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "WebLogicServer",
                Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)))
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Stdout is read to the end before waitFor. This way the child never blocks on a full pipe
        // while the test waits for it to exit.
        JSONObject response = new JSONObject(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The process must exit with status 0 even though sign-on failed. The failure shows only
        // in the errors array.
        assertEquals(0, process.waitFor());
        assertEquals("MD003", response.getJSONArray("errors").getJSONObject(0).getString("error.code"));
    }
}
