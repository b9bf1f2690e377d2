/*
 * Matches a Nutanix service log line with one of three alternatives and stores the captured groups
 * under the names in FIELDS. It maps the source file name to an event category and then discards
 * the file name. The captured date text becomes epoch seconds through a formatter picked by which
 * alternative matched, zoned by event.timezone when that is present. "message" becomes the line
 * minus that date text.
 */
package plugins;

import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Parses Nutanix service log lines and returns null once PATTERN matched and was read.
 */
public class NutanixLogParserPlugin implements LogParserPlugin {
    /**
     * Names groups 1 to 11 of PATTERN in order: four for the file-and-line alternative, three for
     * the plain one and four for the letter-prefixed one. That makes group 10 the third
     * alternative's file name.
     */
    private static final List<String> FIELDS = List.of("timestamp",
            "severity", "file.name", "message",
            "timestamp", "severity",
            "message",
            "timestamp", "thread.id",
            "file.name", "message");
    private static final Map<String, String> CATEGORIES = Map.of("check_cluster_health_service.py", "Cluster Health"
            , "ncc", "Nutanix Cluster Check", "nu_collector.py", "Nutanix Collector"
            , "nu_data_format_util.py", "Nutanix Collector");
    /**
     * The pattern is unanchored, so find may match anywhere in the line. At the same start
     * position, the first alternative, which needs a file:line token after the severity, is
     * preferred over the second, and the line number is matched but not kept. The third
     * alternative's leading letter is not captured either.
     */
    private static final Pattern PATTERN = Pattern.compile("(\\d+-\\d+-\\d+\\s+\\d+:\\d+:\\d+).*(LOG|INFO" +
            "|STATEMENT|NOTICE|WARNING|ERROR|FATAL|PANIC|DETAIL)\\" +
            "s+(\\S+):\\d+(.*)|(\\d+-\\d+-\\d+\\s+\\d+:\\d+:\\d+).*(LOG|INFO" +
            "|STATEMENT|NOTICE|WARNING|ERROR|FATAL|PANIC|DETAIL)\\s+(" +
            ".*)|[IWEF](\\d+\\s+\\d+:\\d+:\\d+.\\d+Z)\\s+(\\d+)\\s+(\\S+):\\d+]\\s+(.*)");

    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public String parse(JsonObject event) {
        var status = false;
        var error = String.format("Unable to parser log, reason: %s", "Unknown");
        var timestamp = event.getLong("event.received.time");
        try {
            var matcher = PATTERN.matcher(event.getString("event"));
            if (matcher.find()) {
                status = true;
                for (var k = 1; k <= FIELDS.size(); k++) {
                    if (matcher.groupCount() >= k && matcher.group(k) != null && !matcher.group(k).isEmpty()) {
                        event.put(FIELDS.get(k - 1), matcher.group(k).trim());
                    }
                }
                var formatter = DATE_TIME_FORMATTER;
                // the third alternative carries a compact timestamp format, whose Z marks UTC
                if (matcher.group(10) != null) {
                    formatter = DateTimeFormat.forPattern("yyyyMMdd HH:mm:ss.SSSSSSZ");
                }
                // A line such as "... INFO ncc:55 done" gives file.name "ncc" and the category
                // "Nutanix Cluster Check". Names not in CATEGORIES leave the category unset.
                if (event.containsKey("file.name") && CATEGORIES.containsKey(event.getString("file.name"))) {
                    event.put("event.category", CATEGORIES.get(event.getString("file.name")));
                }
                // The file name only feeds the category lookup, so it is removed whether or not a
                // category was found.
                event.remove("file.name");
                if (event.containsKey("timestamp") && !event.getString("timestamp").isEmpty()) {
                    // event.timezone sets the zone for every alternative here. An unknown zone id
                    // throws, and the catch then keeps event.received.time.
                    if (event.containsKey("event.timezone")) {
                        timestamp = formatter.withZone(DateTimeZone.forID(
                        event.getString("event.timezone"))).parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000;
                    } else {
                        timestamp = formatter.parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000;
                    }
                    // This overwrites the message group captured above with the whole line minus
                    // the date text.
                    event.put("message", event.getString("event").replace(event.getString("timestamp"), "").trim());
                }
            } else {
                error = String.format("Unable to parser log, reason: %s", "No match found");
            }
        } catch (Exception exception) {
            status = false;
            error = String.format("Unable to parser log, reason: %s", exception.getMessage());
        }
        event.put("timestamp", timestamp);
        return status ? null : error;
    }
}
