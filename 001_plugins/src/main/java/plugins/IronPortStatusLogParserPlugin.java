/*
 * Parses an IronPort status syslog line from the event's "event" field and writes its parts back
 * into the same JsonObject. The header regex captures a date without year, a second token, a
 * severity and the message. The date becomes epoch seconds, and each word–number pair in the
 * message becomes its own lowercase field. parse returns null on success, otherwise a reason
 * string.
 */
package plugins;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class IronPortStatusLogParserPlugin implements LogParserPlugin {

  /**
   * Groups in order: date text, one token, the token before the colon, and the rest of the line;
   * the leading <digits> priority must be present but is not kept.
   */
  private static final Pattern PATTERN =
      Pattern.compile(
          "^<\\d+>((?:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\\s+\\d+\\s+\\d+:\\d+:\\d+)\\s+(\\S+)\\s+(\\S+):\\s+(.*)");
  private static final JsonArray FIELDS =
      new JsonArray().add("timestamp").add("log.type").add("severity").add("message");
  private static final Pattern DATA_PATTERN = Pattern.compile("([A-Za-z0-9]+)\\s+(\\d+)");
  private static final DateTimeFormatter DATE_TIME_FORMATTER =
      DateTimeFormat.forPattern("MMM dd HH:mm:ss");

  @Override
  public String parse(JsonObject event) {
    boolean parsed = false;
    String error = String.format("Unable to parser log, reason: %s", "Unknown");
    Long timestamp = event.getLong("event.received.time");
    try {
      Matcher m = PATTERN.matcher(event.getString("event"));
      if (m.find()) {
        parsed = true;
        int i = 0;
        // Group i+1 goes to FIELDS[i], so the group order must match FIELDS; empty groups are
        // skipped. The second group sits in log.type only until it is overwritten with "ironport"
        // below.
        while (i < m.groupCount() && i < FIELDS.size()) {
          if (m.group(i + 1) != null && !m.group(i + 1).isEmpty()) {
            event.put(FIELDS.getString(i), m.group(i + 1).trim());
          }
          i++;
        }
        // With no captured date, timestamp keeps the received time.
        if (event.containsKey("timestamp") && !event.getString("timestamp").isEmpty()) {
          if (event.containsKey("event.timezone")) {
            // The pattern has no year, so the current year is set and runs of spaces collapse
            // ("May  5"). The result is epoch seconds in the event's own zone.
            timestamp =
                DATE_TIME_FORMATTER
                    .withZone(DateTimeZone.forID(event.getString("event.timezone")))
                    .parseDateTime(event.getString("timestamp").trim().replaceAll("\\s+", " "))
                    .withYear(DateTime.now().getYear())
                    .getMillis()
                    / 1000;
          } else {
            // Without event.timezone the formatter uses the JVM default zone.
            timestamp = DATE_TIME_FORMATTER.parseDateTime(event.getString("timestamp").trim().replaceAll("\\s+", " "))
                .withYear(DateTime.now().getYear()).getMillis() / 1000;
          }
        }
        // Each alphanumeric word followed by whitespace and digits becomes a field, e.g. message
        // "CPULd 5 DskIO 0" gives cpuld="5" and dskio="0"; a repeated word keeps its last value.
        m = DATA_PATTERN.matcher(event.getString("message"));
        while (m.find()) {
          event.put(m.group(1).toLowerCase(), m.group(2));
        }
        // Replaces the captured date text with the epoch-second number.
        event.put("timestamp", timestamp);
        event.put("log.type", "ironport");
      } else {
        error = String.format("Unable to parser log, reason: %s", "No match found");
      }
    } catch (Exception e) {
      parsed = false;
      // The captured text gives way to the received time.
      event.put("timestamp", timestamp);
      error = String.format("Unable to parser log, reason: %s", e.getMessage());
    }
    // A null result means the event was parsed.
    return (parsed) ? null : error;
  }
}
