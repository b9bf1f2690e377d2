/*
 * Recognises a Cisco configuration-change message in the event's "event" string and writes into
 * the same JsonObject who made the change, over which session and from which address, plus a
 * backup flag. Because the stamp carries no year, parse adds the current year, stores epoch
 * seconds and falls back to the received time. It removes any event.category and returns null on
 * success or an error text.
 */
package plugins;

import io.vertx.core.json.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CiscoConfigChangeLogParserPlugin implements LogParserPlugin {

  /**
   * Group 1 is a month-day-time stamp with optional fractional seconds; groups 2 to 4 are the
   * user, the session and the value in parentheses.
   */
  private static final Pattern PATTERN = Pattern.compile(".*((?:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\\s+\\d+\\s+\\d+:\\d+:\\d+(?:\\.\\d+)?).*%SYS-5-CONFIG_I:.*Configured from \\S+ by (\\S+) on (\\S+) \\((\\S+)\\)");
  private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("MMM dd HH:mm:ss.SSS");
  private static final DateTimeFormatter DATE_TIME_FORMATTER_NO_MILLIS = DateTimeFormat.forPattern("MMM dd HH:mm:ss");

  @Override
  public String parse(JsonObject event) {

    boolean ok = false;
    String error = String.format("Unable to parser log, reason: %s", "Unknown");
    Long timestamp = event.getLong("event.received.time");
    try {

      // Is it a Cisco CONFIG_I message?
      Matcher matcher = PATTERN.matcher(event.getString("event"));
      if (matcher.find()) {

        ok = true;

        event.put("config.user.name", matcher.group(2))
            .put("config.session", matcher.group(3))
            .put("config.remote.ip", matcher.group(4))
            .put("config.backup", "yes");

        if (matcher.group(1) != null && !matcher.group(1).isEmpty()) {

          final String value = matcher.group(1).replaceAll("\\s+", " ");
          // A dot means the stamp has fractional seconds, so "Mar 1 10:00:00.123" is read with
          // DATE_TIME_FORMATTER and "Mar 1 10:00:00" with the formatter without millis.
          final DateTimeFormatter formatter = value.contains(".") ? DATE_TIME_FORMATTER : DATE_TIME_FORMATTER_NO_MILLIS;
          if (event.containsKey("event.timezone")) {
            // withYear takes the current year from the system clock, because the stamp has no year
            // of its own.
            timestamp = formatter.withZone(DateTimeZone.forID(event.getString("event.timezone")))
                .parseDateTime(value)
                .withYear(DateTime.now().getYear())
                .getMillis() / 1000L;
          } else {
            timestamp = formatter.parseDateTime(value)
                .withYear(DateTime.now().getYear())
                .getMillis() / 1000L;
          }

          event.put("message", event.getString("event").replace(matcher.group(1), "").trim());
        }

      } else {
        error = String.format("Unable to parser log, reason: %s", "Not a Cisco CONFIG_I message");
      }
    } catch (Exception ex) {
      ok = false;
      error = String.format("Unable to parser log, reason: %s", ex.getMessage());
    }

    // Any event.category set earlier is removed on every path, including failures.
    event.put("timestamp", timestamp).remove("event.category");

    return ok ? null : error;
  }
}
