/*
 * Parses one PostgreSQL duration log line held under the event key, copying the matched timestamp,
 * severity word, whole-millisecond duration and query text into the same event object and tagging
 * it with a category and log type. parse returns null on a match and an error text otherwise, and
 * in both cases ends by replacing timestamp with epoch seconds, or with null when there is neither
 * a received time nor a parsable timestamp.
 */
package plugins;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PostgreSQLSlowQueryLogParserPlugin implements LogParserPlugin {

  /**
   * Group 3 keeps only the whole milliseconds, so duration: 1532.871 ms gives a duration of 1532.
   * The statement must be an execute, bind or parse of an unnamed statement, and matching ignores
   * case.
   */
  private static final Pattern PATTERN = Pattern.compile("(\\d{4}-\\d{2}-\\d{2}\\s+\\d{2}:\\d{2}:\\d{2})(?:\\.\\d+)?\\s+(?:\\S+\\s+)?(?:\\[\\d+\\]\\s+)?(\\w+):\\s+duration:\\s+(\\d+)\\.\\d+\\s+ms\\s+(?:execute|bind|parse)\\s+<unnamed>:\\s+(.*)", Pattern.CASE_INSENSITIVE);

  private static final JsonArray FIELDS = new JsonArray().add("timestamp").add("severity").add("duration").add("query");

  private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

  @Override
  public String parse(JsonObject event) {
    boolean match = false;
    String error = String.format("Unable to parser log, reason: %s", "Unknown");
    Long time = event.getLong("event.received.time");

    try {
      String message = event.getString("event");
      event.put("message", message);

      Matcher matcher = PATTERN.matcher(message);
      if (matcher.find()) {

        match = true;

        for (int j = 0; j < matcher.groupCount() && j < FIELDS.size(); j++) {
          if (matcher.group(j + 1) != null && !matcher.group(j + 1).isEmpty()) {
            event.put(FIELDS.getString(j), matcher.group(j + 1).trim());
          }
        }

        // The text timestamp is parsed only when the caller gave no received time, so a received
        // time always wins and the text is then overwritten by the final put.
        if (!event.containsKey("event.received.time") && event.containsKey("timestamp") && !event.getString("timestamp").isEmpty()) {
          if (event.containsKey("event.timezone")) {
            time = DATE_TIME_FORMATTER.withZone(DateTimeZone.forID(event.getString("event.timezone"))).parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000L;
          }
          else {
            time = DATE_TIME_FORMATTER.parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000L;
          }
        }

        event.put("event.category", "PostgreSQL Slow Query");
        event.put("log.type", "postgresql");
      }
      else {
        error = String.format("Unable to parser log, reason: %s", "No match found");
      }
    }
    catch(Exception e) {
      match = false;
      error = String.format("Unable to parser log, reason: %s", e.getMessage());
    }

    event.put("timestamp", time);

    return match ?  null : error;
  }

}
