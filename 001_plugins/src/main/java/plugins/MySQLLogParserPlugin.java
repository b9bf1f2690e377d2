/*
 * Matches a MySQL log line against three start-of-line date shapes, copies the captured groups
 * into the event under flat field names, and then runs login patterns over the captured message
 * text. The matched entry's id picks the Joda formatter that turns the captured date text into
 * epoch seconds, and that number replaces the text in "timestamp" at the end. Success is marked as
 * soon as an entry matches, so a later exception turns the result back into an error but leaves
 * fields already written in place. Lines with shutdown or startup phrases get a power-audit
 * category, which overrides a login one.
 */
package plugins;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Parses MySQL error and general log lines into event fields. It returns null once a line pattern
 * matched and was read, and an error text otherwise. "timestamp" always ends as epoch seconds,
 * falling back to "event.received.time".
 */
public class MySQLLogParserPlugin implements LogParserPlugin {

    /**
     * These maps are static and filled once, when the class loads, so all instances share them.
     */
    private static final Map<Pattern, JsonArray> PATTERNS = new HashMap<>();
    /**
     * Each key has one name per capture group across all its alternatives, in group order, and its
     * "id" is the key into TIME_PATTERNS. Only the alternative that matched has non-null groups.
     * For example, with the ISO pattern's second alternative, groups 5 to 8 fill timestamp,
     * command.id, severity and log.message.
     */
    private static final Map<Pattern, JsonObject> DEFAULT_PATTERNS = new HashMap<>();
    private static final Map<Integer, DateTimeFormatter> TIME_PATTERNS = new HashMap<>();

    static {
        init();
    }

    private static void init() {
        // Every alternative here and below is anchored with ^ and starts with a different date
        // shape: date then T, digits then a time, or dashed date then whitespace. So at most one
        // entry can find a match, and HashMap iteration order does not change the result.
        DEFAULT_PATTERNS.put(Pattern.compile("(^\\d+-\\d+-\\d+T\\d+:\\d+:\\d+.\\d+Z)\\s*(\\d+)\\s([a-zA-Z]+)(.*)|" +
                "(^\\d+-\\d+-\\d+T\\d+:\\d+:\\d+.\\d+Z)\\s*(\\d+)\\s*\\[(\\S+)](.*)"), new JsonObject().put("id", 1)
                .put("fields", new JsonArray().add("timestamp")
                        .add("command.id").add("command").add("log.message")
                        .add("timestamp")
                        .add("command.id").add("severity").add("log.message")));
        DEFAULT_PATTERNS.put(Pattern.compile("(^\\d+\\s*\\d+:\\d+:\\d+)\\s*\\[(\\S+)]\\s*(\\S+):(.*)|" +
                "(^\\d+\\s*\\d+:\\d+:\\d+)\\s*\\[(\\S+)](.*)|" +
                "(^\\d+\\s*\\d+:\\d+:\\d+)\\s*(\\S+):(.*)"), new JsonObject().put("id", 2)
                .put("fields", new JsonArray().add("timestamp")
                        .add("severity").add("type").add("log.message")
                        .add("timestamp")
                        .add("severity").add("log.message")
                        .add("timestamp")
                        .add("type").add("log.message")));
        DEFAULT_PATTERNS.put(Pattern.compile("(^\\d+-\\d+-\\d+\\s+\\d+:\\d+:\\d+)(?:\\s*\\d+)?\\s*\\[(\\S+)]\\s*(" +
                "\\S+):(.*)|" +
                "(^\\d+-\\d+-\\d+\\s+\\d+:\\d+:\\d+)(?:\\s*\\d+)?\\s*\\[(\\S+)](.*)|" +
                "(^\\d+-\\d+-\\d+\\s+\\d+:\\d+:\\d+)(?:\\s*\\d+)?\\s*(" +
                "\\S+):(.*)"), new JsonObject().put("id", 3)
                .put("fields", new JsonArray().add("timestamp")
                        .add("severity").add("type").add("log.message")
                        .add("timestamp")
                        .add("severity").add("log.message")
                        .add("timestamp")
                        .add("type").add("log.message")));
        // Only id 1 carries a fixed UTC zone, to go with its literal Z. Ids 2 and 3 use the JVM
        // default zone unless parse swaps in event.timezone.
        TIME_PATTERNS.put(1, DateTimeFormat.forPattern("YYYY-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(DateTimeZone.UTC));
        TIME_PATTERNS.put(2, DateTimeFormat.forPattern("YYMMdd HH:mm:ss"));
        TIME_PATTERNS.put(3, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
        // These run on the captured message text, not the whole line, and bind group 1 to
        // user.name and group 2 to host.name. For example, "Access denied for user
        // 'app'@'localhost'" yields app and localhost once parse strips the quotes.
        PATTERNS.put(Pattern.compile("^(\\S+)@(\\S+) on {2}using TCP/IP"),
                new JsonArray().add("user.name").add("host.name"));
        PATTERNS.put(Pattern.compile("Access denied for user\\s*(\\S+)@(\\S+)"),
                new JsonArray().add("user.name").add("host.name"));
    }

    @Override
    public String parse(final JsonObject event) {
        var status = false;
        var error = String.format("Unable to parser log, reason: %s", "Unknown");
        // This fallback epoch value is written to "timestamp" when no date is parsed or when
        // parsing throws.
        var timestamp = event.getLong("event.received.time");
        try {
            Matcher matcher = null;
            JsonArray fields = null;
            DateTimeFormatter formatter = null;
            var id = 1;
            for (final var entry : DEFAULT_PATTERNS.entrySet()) {
                // A null "event" makes matcher throw, and the catch turns that into an error
                // result.
                matcher = entry.getKey().matcher(event.getString("event"));
                if (matcher.find()) {
                    status = true;
                    // A fresh matcher is needed because find below continues after the previous
                    // match, so reusing the spent one would search past the date and usually fail.
                    matcher = entry.getKey().matcher(event.getString("event"));
                    fields = entry.getValue().getJsonArray("fields");
                    formatter = TIME_PATTERNS.get(entry.getValue().getInteger("id"));
                    id = entry.getValue().getInteger("id");
                    break;
                }
            }
            // fields stays null when no entry matched, which leads to the "No match found" error
            // even though matcher still holds the last one tried.
            if (matcher != null && fields != null && matcher.find()) {
                for (var k = 1; k <= fields.size(); k++) {
                    // Group k pairs with fields[k-1]. Null groups from alternatives that did not
                    // match and empty groups are skipped. One leading and one trailing single
                    // quote are removed from each value.
                    if (k <= matcher.groupCount() && matcher.group(k) != null && !matcher.group(k).isEmpty()) {
                        event.put(fields.getString(k - 1), matcher.group(k).trim().replaceAll("^'|'$", ""));
                    }
                }
                // An empty message group leaves "log.message" unset; the login patterns then see
                // "".
                for (var entry : PATTERNS.entrySet()) {
                    matcher = entry.getKey().matcher(event.getString("log.message", ""));
                    if (matcher.find()) {
                        for (var j = 1; j <= matcher.groupCount(); j++) {
                            if (matcher.group(j) != null && !matcher.group(j).trim().isEmpty()) {
                                event.put(entry.getValue().getString(j - 1), matcher.group(j).trim().replaceAll("^'|'$",
                                        ""));
                            }
                        }
                        // Only the first login pattern that finds sets fields and this category.
                        event.put("event.category", "MySQL Login Audit");
                        break;
                    }
                }
                // The message text is dropped after the login scan, and "message" is rebuilt from
                // the full line below.
                event.remove("log.message");
                // This is checked against the whole line, so it overrides the login category set
                // above.
                if (event.getString("event").contains("Shutdown complete") || event.getString("event").contains(
                        "Normal shutdown") || event.getString("event").contains(
                        "Terminated") || event.getString("event").contains("ready for connections") ||
                        event.getString("event")
                                .contains("mysqld started") || event.getString("event")
                        .contains("mysqld restarted")) {
                    event.put("event.category", "MySQL Power Audit");
                }
                if (event.containsKey("timestamp") && formatter != null) {
                    // Id 1 keeps UTC even when event.timezone is set, while ids 2 and 3 take the
                    // event's zone. An unknown zone id throws and ends in the error path.
                    if (id != 1 && event.containsKey("event.timezone")) {
                        timestamp = formatter.withZone(DateTimeZone.forID(event.getString("event.timezone"))).parseDateTime(
                                event.getString("timestamp").trim().replaceAll("\\s+", " ")).getMillis() / 1000;
                    } else {
                        // Whitespace runs collapse to one space to fit the single space in the
                        // formats. Millis divide down to whole seconds, so 1620045296000 gives
                        // 1620045296.
                        timestamp = formatter.parseDateTime(event.getString("timestamp").trim().replaceAll("\\s+", " ")).getMillis() / 1000;
                    }
                    // This removes the raw date text, stored before collapsing, from the line to
                    // leave the message.
                    event.put("message", event.getString("event").replace(event.getString("timestamp"), "").trim());
                }
            } else {
                error = String.format("Unable to parser log, reason: %s", "No match found");
            }
        } catch (Exception exception) {
            status = false;
            error = String.format("Unable to parser log, reason: %s", exception.getMessage());
        }
        // The captured date text is overwritten with the long on both the success and the error
        // path.
        event.put("timestamp", timestamp);
        return status ? null : error;
    }
}
