/*
 * Checks what As400DataCollector prints for each plugin type against the IBM i host described by a
 * JSON file. host() points the as400.host property at that file before any test runs. Each test
 * then calls collect, which runs the collector's main in this JVM with one Base64 JSON argument
 * and parses all it printed as a single JSON object. Sign-on is checked against the file's user
 * and password, so the last test passes a wrong password.
 */
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the collector against the stand-in IBM i host described by stubs/as400-host.json.
 */
class As400DataCollectorTest {

    @BeforeAll
    static void host() {
        // The path is relative to the working directory. The AS400 class in this build reads the
        // property on every construction, so it must be set before the first collect call.
        System.setProperty("as400.host", "../stubs/as400-host.json");
    }

    static JSONObject collect(String type, String password) {
        String params = new JSONObject().put("plugin.type", type).put("ip", "127.0.0.1")
                .put("username", "operator").put("password", password).toString();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer to capture the output. The finally block restores it
        // even if main throws, so later tests and the runner still print to the console.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            As400DataCollector.main(new String[]{Base64.getEncoder().encodeToString(params.getBytes(StandardCharsets.UTF_8))});
        } finally {
            System.setOut(out);
        }
        return new JSONObject(printed.toString(StandardCharsets.UTF_8));
    }

    @Test
    void systemScalesMegabytesToBytesWithoutOverflow() {
        JSONObject metrics = collect("system", "op3rat0r");
        // The L suffix keeps the product in long arithmetic. 512000 × 1024 × 1024 is
        // 536,870,912,000, far above Integer.MAX_VALUE, so a value scaled with int arithmetic
        // would not match.
        assertEquals(512000L * 1024 * 1024, metrics.getLong("system.asp.bytes"));
        assertEquals(9216L * 1024 * 1024, metrics.getLong("System.unprotected.storage.used.bytes"));
        assertEquals(1048576L * 1024 * 1024, metrics.getLong("system.auxiliary.storage.bytes"));
        // This one is scaled by 1024 only: 67108864 × 1024 = 68,719,476,736.
        assertEquals(67108864L * 1024, metrics.getLong("System.main.storage.capacity.bytes"));
        assertEquals("V7R4M0", metrics.getString("system.version"));
        assertEquals("9009 EPX0", metrics.getString("system.model"));
        assertEquals("PROD01", metrics.getString("system.name"));
    }

    @Test
    void poolListsAndSumsOnlyStarPools() {
        JSONObject metrics = collect("pool", "op3rat0r");
        JSONArray pools = metrics.getJSONArray("system.pool");
        assertEquals(2, pools.length());
        assertEquals("*MACHINE", pools.getJSONObject(0).getString("system.pool"));
        assertEquals("*BASE", pools.getJSONObject(1).getString("system.pool"));
        assertEquals(4194304L * 1024, pools.getJSONObject(0).getLong("system.pool.size.bytes"));
        // Only the two listed pools count toward the total: (4194304 + 8388608) × 1024 =
        // 12,884,901,888.
        assertEquals((4194304L + 8388608L) * 1024, metrics.getLong("system.pools.size.bytes"));
        assertEquals(122, metrics.getInt("system.pools.db.pages"));
    }

    @Test
    void jobListsActiveJobsWithUptimeInSeconds() {
        JSONArray jobs = collect("job", "op3rat0r").getJSONArray("system.job");
        assertEquals(2, jobs.length());
        JSONObject job = jobs.getJSONObject(0);
        assertEquals("QZDASOINIT", job.getString("system.job.name"));
        assertEquals("QUSRWRK", job.getString("system.job.subsystem"));
        assertEquals(20, job.getInt("system.job.priority"));
        // Uptime depends on the clock at the moment the collector runs, so 5400 seconds is allowed
        // two seconds of slack.
        assertTrue(Math.abs(job.getLong("system.job.uptime") - 5400) <= 2);
    }

    @Test
    void messageKeepsTheLastSixMinutesWithEpochMillis() {
        long now = System.currentTimeMillis();
        JSONArray messages = collect("message", "op3rat0r").getJSONArray("system.message");
        assertEquals(2, messages.length());
        assertEquals("CPF1124", messages.getJSONObject(0).getString("system.message"));
        assertEquals("CPA5305", messages.getJSONObject(1).getString("system.message"));
        assertEquals(99, messages.getJSONObject(1).getInt("system.message.severity"));
        // now is read before the collector runs. The second message is expected about 30 seconds
        // earlier, in milliseconds, within two seconds.
        assertTrue(Math.abs(messages.getJSONObject(1).getLong("system.message.date") - (now - 30000)) < 2000);
    }

    @Test
    void spoolListsOnlyTheSignedOnUsersFiles() {
        JSONArray spools = collect("spool", "op3rat0r").getJSONArray("system.spool");
        assertEquals(2, spools.length());
        for (int i = 0; i < spools.length(); i++) {
            // The test signs on as lower-case operator yet expects OPERATOR in every entry. The
            // host compares user names without regard to case.
            assertEquals("OPERATOR", spools.getJSONObject(i).getString("system.spool.job.owner"));
        }
        assertEquals("*HELD", spools.getJSONObject(1).getString("system.spool.status"));
        assertEquals(12, spools.getJSONObject(1).getInt("system.spool.total.pages"));
    }

    @Test
    void refusedSignOnPrintsAnEmptyObject() {
        // The AS400 class throws SecurityException on a refused sign-on, and the collector must
        // still print valid JSON: an empty object.
        assertTrue(collect("system", "wrong").isEmpty());
    }
}
