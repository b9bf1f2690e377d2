/*
 * Matches a raw Check Point log line against one of two layouts and copies the captured pieces
 * into the event. From the message part it then keeps the listed key=value pairs and converts the
 * captured time to epoch seconds. Groups map to names by position in FIELDS, and only the branch
 * that matched yields non-null groups. The same event object is filled in place, and the method
 * returns null on success or an error text.
 */
package plugins;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class CheckPointLogParserPlugin implements LogParserPlugin {

    /**
     * Two alternatives: groups 1-4 take a time without year (the "+hh:mm" after it is not
     * captured), a host, the Action value and the rest. Groups 5-7 take the token after a leading
     * number, the next token and the text after "Log [".
     */
    private static final Pattern PATTERN = Pattern.compile("(\\S+\\s+\\d+\\s+\\d+:\\d+:\\d+)\\+\\d+:\\d+\\s+(\\S+)\\s+Action=(\\S+)(.*)|\\d+\\s+(\\S+)\\s+(\\S+)\\s+\\S+\\s+\\S+\\s+Log\\s+\\[\\S+(.*)");

    /**
     * Entry i names group i+1, so the names repeat once for the second alternative's groups 5-7.
     */
    private static final JsonArray FIELDS = new JsonArray()
        .add("timestamp").add("host.address").add("action").add("message")
        .add("timestamp").add("host.address").add("message");

    /**
     * Each pattern maps to the field names it may write. The only entry is added in init().
     */
    private static final Map<Pattern, JsonArray> PATTERNS = new HashMap<>();

    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy MMM dd HH:mm:ss");

    /**
     * Keeps the offset written in the text instead of converting to the default zone.
     */
    private static final DateTimeFormatter FLEXIBLE_ISO = ISODateTimeFormat.dateTimeParser().withOffsetParsed();

    static {
        init();
    }

    private static void init() {
        // Each key=value pair is a match: the value is stored under the key with "_" written as
        // ".", when that name is listed. For "src=a b dst=c", "src" gets "a b" and "dst" gets "c".
        // A value may hold single spaces as long as the next word is not another key=.
        PATTERNS.put(Pattern.compile("(\\S+)=((?:\\S|[ ](?!\\S+=))+)"),
            new JsonArray()
                .add("uuid").add("inzone").add("outzone").add("rule").add("service.id").add("rule.uid").add("rule.name")
                .add("src").add("dst").add("proto").add("NAT.rulenum").add("NAT.addtnl.rulenum").add("msgInfo")
                .add("product").add("service").add("s.port").add("product.family")
                .add("xlatesrc").add("xlatesport").add("xlatedst").add("security.inzone").add("security.outzone")
                .add("ROW.START").add("match.id").add("layer.uuid").add("layer.name").add("ROW.END")
                .add("ProductName").add("svc").add("sport.svc").add("xlatedport.svc").add("xlatesport.svc").add("ProductFamily")
                .add("log.id").add("start.time").add("segment.time").add("elapsed").add("packets").add("bytes")
                .add("client.inbound.packets").add("client.outbound.packets").add("server.inbound.packets").add("server.outbound.packets")
                .add("client.inbound.bytes").add("client.outbound.bytes").add("server.inbound.bytes").add("server.outbound.bytes")
                .add("client.inbound.interface").add("client.outbound.interface").add("server.inbound.interface").add("server.outbound.interface")
                .add("context.num").add("file.type").add("scanned").add("malware.detected").add("threatcloud.scanned").add("threatcloud.malware")
                .add("filter.by.static.analysis").add("cache.hit.rate").add("error.count").add("no.resource.count"));
    }

    @Override
    public String parse(final JsonObject event) {
        boolean parsed = false;
        String error = String.format("Unable to parser log, reason: %s", "Unknown");

        // Used as the result when no timestamp is captured or parsing fails. It is null if the key
        // is absent.
        Long timestamp = event.getLong("event.received.time");

        try {
            Matcher matcher = PATTERN.matcher(event.getString("event"));
            // find() accepts a match anywhere in the line, not only the whole line.
            if (matcher.find()) {
                parsed = true;

                for (int index = 0; index < matcher.groupCount() && index < FIELDS.size(); index++) {
                    // Groups of the alternative that did not match are null, so they never
                    // overwrite the other branch's fields.
                    if (matcher.group(index + 1) != null && !matcher.group(index + 1).isEmpty()) {
                        event.put(FIELDS.getString(index), matcher.group(index + 1).trim());
                    }
                }
                if (event.containsKey("message")) {
                    for (Map.Entry<Pattern, JsonArray> entry: PATTERNS.entrySet()) {
                        matcher = entry.getKey().matcher(event.getString("message"));
                        // The first pattern with any match wins. event.category is set even when
                        // no matched key is in the list.
                        if (matcher.find()) {
                            do {
                                // For example "service_id=443" becomes "service.id" and is kept,
                                // while an unlisted key is dropped.
                                String field = matcher.group(1).replace('_', '.');
                                if (entry.getValue().contains(field)) {
                                    event.put(field, matcher.group(2).trim());
                                }
                            } while (matcher.find());
                            event.put("event.category", "Checkpoint Log");
                            break;
                        }
                    }
                }
                if (event.containsKey("timestamp")  && !event.getString("timestamp").isEmpty()) {
                    // The first form, "Nov 15 09:30:00", carries no year, so the current year goes
                    // before it. The second is an ISO time with its offset.
                    String time = event.getString("timestamp").trim();
                    // A leading digit selects the ISO parser. Otherwise the current year is
                    // prepended and runs of whitespace become one space, so a space-padded day
                    // fits the single-space pattern.
                    boolean iso = Character.isDigit(time.charAt(0));
                    DateTimeFormatter formatter = iso ? FLEXIBLE_ISO : DATE_TIME_FORMATTER;
                    time = iso ? time : DateTime.now().getYear() + " " + time.replaceAll("\\s+", " ");
                    if (event.containsKey("event.timezone")) {
                        // event.timezone, when present, is the zone for text that carries no
                        // offset of its own.
                        timestamp = formatter.withZone(DateTimeZone.forID(event.getString("event.timezone")))
                            .parseDateTime(time).getMillis() / 1000;
                    } else {
                        timestamp = formatter.parseDateTime(time).getMillis() / 1000;
                    }
                }
            } else {
                error = String.format("Unable to parser log, reason: %s", "No match found");
            }
        } catch (Exception exception) {
            parsed = false;
            // A failure after a match is reported too, and the received time is kept.
            error = String.format("Unable to parser log, reason: %s", exception.getMessage());
        }

        // Replaces the captured time text with a number of seconds, or with the received time if
        // nothing was parsed. This also happens after an exception.
        event.put("timestamp", timestamp);

        // Null means success, and callers get the reason text otherwise.
        return parsed ? null : error;
    }
}
