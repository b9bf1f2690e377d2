/*
 * Reads a MySQL slow query log record. A User@Host header pattern gives the user, host, address,
 * Id: number and SET timestamp value, and then the first statistics pattern that finds in the same
 * text adds timing, row and temporary-table counts. The header's timestamp digits are already
 * epoch seconds, so they are read with Long.valueOf instead of a date formatter. "timestamp" ends
 * as that long, or as "event.received.time" when the header does not match or reading fails.
 * "message" ends as the record with those digits removed. Success is marked once the header
 * matches, so a later exception returns an error but keeps the fields already written.
 */
package plugins;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses slow query log entries. Header fields come from PATTERN and query statistics from the
 * first matching entry of PATTERNS. It returns null once the header matched and was read.
 */
public class MySQLSlowQueryLogParserPlugin implements LogParserPlugin {
    /**
     * Iteration over this HashMap does not follow put order. A plain Query_time line can fit both
     * the short Query_time pattern and the last pattern's second alternative, so which entry
     * supplies the statistics depends on HashMap order.
     */
    private static final Map<Pattern, JsonArray> PATTERNS = new HashMap<>();
    /**
     * The three header alternatives cover a host with a bracketed address, a host with empty
     * brackets, and no host but an Id: number of up to ten digits. Without the DOTALL flag, `.`
     * does not cross line breaks, so each `.*` gap before SET timestamp must stay on one line.
     */
    private static final Pattern PATTERN = Pattern.compile("# User@Host: \\S+\\[(\\S+)] @ (\\S+)\\s\\[(\\S+)]" +
            ".*SET timestamp=(\\d+)(.*)|# User@Host: \\S+\\[(\\S+)] @ (\\S+)\\s\\[\\s*].*SET timestamp=(\\d+)(.*)|# User" +
            "@Host: \\S+\\[(\\S+)] @\\s+\\[(\\S+)]\\s+Id:\\s+(\\d{1,10}).*SET timestamp=(\\d+)(.*)");
    /**
     * Names groups 1 to 14 of PATTERN in order, with five, four and five names per alternative.
     * parse walks up to this size without checking groupCount, so the two must stay the same
     * length.
     */
    private static final JsonArray FIELDS = new JsonArray().add("user.name")
            .add("host.name").add("remote.ip")
            .add("timestamp").add("message")
            .add("user.name")
            .add("host.name")
            .add("timestamp").add("message")
            .add("user.name")
            .add("remote.ip")
            .add("id").add("timestamp")
            .add("message");


    static {
        init();
    }

    /**
     * Each key pattern has one name per capture group in its value array, in order. This static
     * map is filled once, when the class loads.
     */
    private static void init() {
        // Only the whole-second part of each time is captured, so "Query_time: 2.000153" gives
        // query.time "2". The Rows_ groups may be empty, and parse then skips them.
        PATTERNS.put(Pattern.compile("Query_time:\\s*(\\d+)\\.\\d+\\s*Lock_time:\\s*(\\d+)\\.\\d+\\s*Rows_sent:" +
                "\\s*([\\d.]*)\\s*Rows_examined:\\s*([\\d.]*)\\s*SET timestamp=\\d+\\s*;(.*)"),
                new JsonArray().add("query.time").add("lock.time").add("rows.sent")
                        .add("rows.examined").add("query"));
        PATTERNS.put(Pattern.compile("Query_time:\\s*(\\d+)\\.\\d+\\s*Lock_time:\\s*(\\d+)\\.\\d+\\s*Rows_sent:\\s*" +
                        "([\\d.]*)\\s*Rows_examined:\\s*([\\d.]*)\\s*Rows_affected:\\s*([\\d.]*)\\s*Rows_read:\\s*" +
                        "([\\d.]*)\\s*SET timestamp=\\d+;(.*)"),
                new JsonArray().add("query.time").add("lock.time")
                        .add("rows.sent").add("rows.examined")
                        .add("rows.affected").add("rows.read").add("query"));
        PATTERNS.put(Pattern.compile("Query_time:\\s*(\\d+)\\.\\d+\\s*Lock_time:\\s*(\\d+)\\.\\d+\\s*Rows_sent:\\s*" +
                "([\\d.]*)\\s*Rows_examined:\\s*([\\d.]*)\\s*Rows_affected:\\s*([\\d.]*)\\s*SET timestamp=\\d+;(.*)"),
                new JsonArray().add("query.time").add("lock.time")
                        .add("rows.sent").add("rows.examined")
                        .add("rows.affected").add("query"));
        // The trailing group takes whatever follows Tmp_table_sizes on that line as query.
        PATTERNS.put(Pattern.compile("Bytes_sent:\\s*(\\d*)\\s*Tmp_tables:\\s*(\\d+)\\s*" +
                "Tmp_disk_tables:\\s*(\\d*)\\s*Tmp_table_sizes:\\s*(\\d*)(.*)"),
                new JsonArray().add("sent.bytes")
                        .add("temporary.tables")
                        .add("temporary.disk.tables")
                        .add("temporary.table.sizes")
                        .add("query"));
        PATTERNS.put(Pattern.compile("QC_Hit:\\s*(\\S*)\\s*Full_scan:\\s*(\\S*)\\s*Full_join:\\s*" +
                        "(\\S+)\\s*Tmp_table:\\s*(\\d+)\\s*Tmp_table_on_disk:\\s*(\\S+)"),
                new JsonArray().add("qc.hit").add("full.scan")
                        .add("full.join").add("temporary.table")
                        .add("temporary.table.disk"));
        // Fifteen names match fifteen groups: ten for the first alternative and five for the
        // second.
        PATTERNS.put(Pattern.compile("Thread_id:\\s*(\\d+)\\s*Schema:\\s*(\\S+)\\s*QC_hit:\\s*(\\S*)\\s*" +
                        "# Query_time:\\s*(\\d+)\\.\\d+\\s*Lock_time:\\s*(\\d+)" +
                        "\\.\\d+\\s*Rows_sent:\\s*([\\d.]*)\\s* Rows_examined:\\s*([\\d.]*)\\s*# Rows_affected:" +
                        "\\s*([\\d.]*)\\s*Bytes_sent:\\s*(\\d*).*SET timestamp=\\d+;\\s*(.*)|" +
                        "Query_time:\\s*(\\d+)\\.\\d+\\s*Lock_time:\\s*(\\d+)\\.\\d+\\s*Rows_sent:\\s*([\\d.]*)\\s* " +
                        "Rows_examined:\\s*([\\d.]*)\\s*.*SET timestamp=\\d+;\\s*(.*)"),
                new JsonArray().add("thread.id")
                        .add("schema").add("qc.hit")
                        .add("query.time")
                        .add("lock.time")
                        .add("rows.sent")
                        .add("rows.examined")
                        .add("rows.affected")
                        .add("sent.bytes")
                        .add("query")
                        .add("query.time")
                        .add("lock.time")
                        .add("rows.sent")
                        .add("rows.examined")
                        .add("query"));
    }
    @Override
    public String parse(JsonObject event) {
        var status = false;
        var error = String.format("Unable to parser log, reason: %s", "Unknown");
        // This is the fallback when the header does not match or when Long.valueOf throws.
        var timestamp = event.getLong("event.received.time");
        try {
            // A null "event" makes matcher throw, and the catch reports the exception message.
            var matcher = PATTERN.matcher(event.getString("event"));
            if (matcher.find()) {
                status = true;
                for (var k = 1; k <= FIELDS.size(); k++) {
                    // Values are stored trimmed, with any single quotes kept.
                    if (matcher.group(k) != null && !matcher.group(k).isEmpty()) {
                        event.put(FIELDS.getString(k - 1), matcher.group(k).trim());
                    }
                }
                for (var entry : PATTERNS.entrySet()) {
                    matcher = entry.getKey().matcher(event.getString("event"));
                    if (matcher.find()) {
                        event.remove("message");
                        // Empty or whitespace-only groups are skipped, so a blank Rows_sent leaves
                        // rows.sent unset.
                        for (var j = 1; j <= matcher.groupCount(); j++) {
                            if (matcher.group(j) != null && !matcher.group(j).trim().isEmpty()) {
                                event.put(entry.getValue().getString(j - 1), matcher.group(j).trim());
                            }
                        }
                        break;
                    }
                }
                // Every alternative captures at least one timestamp digit, so this always runs
                // after a header match. The value is already in epoch seconds. More digits than a
                // long holds throw; the catch then keeps "event.received.time" and parse returns
                // the error.
                if (event.containsKey("timestamp")) {
                    timestamp = Long.valueOf(event.getString("timestamp"));
                    // replace removes every occurrence of the digits. For example, "SET
                    // timestamp=1620000000;select 1" becomes "SET timestamp=;select 1".
                    event.put("message", event.getString("event").replace(event.getString("timestamp"), "").trim());
                }
            } else {
                error = String.format("Unable to parser log, reason: %s", "No match found");
            }
        } catch (Exception exception) {
            status = false;
            error = String.format("Unable to parser log, reason: %s", exception.getMessage());
        }
        // After the try, "timestamp" always holds the chosen number in place of the captured digit
        // text.
        event.put("timestamp", timestamp);
        return status ? null : error;
    }
}
