/*
 * Parses MongoDB text log lines in two stages. A header regex splits the line into timestamp,
 * severity, component, context and message. The timestamp becomes epoch seconds, and the severity
 * and component codes gain descriptions. The message is then tried against a small table of
 * connection regexes whose templates write fixed values or "$n" group references into the event.
 * Lines whose message fits none of them keep the text under message.info instead.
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

public class MongoDBLogParserPlugin implements LogParserPlugin {

  /**
   * Position i names capture group i+1 of PATTERN.
   */
  private static final JsonArray FIELDS = new JsonArray()
    .add("timestamp")
    .add("severity")
    .add("component")
    .add("context")
    .add("message");

  /**
   * Lookups use the exact code. A code not listed here gets no description field.
   */
  private static final JsonObject SEVERITY_CODES = new JsonObject()
    .put("F", "Fatal")
    .put("E", "Error")
    .put("W", "Warning")
    .put("I", "Informational")
    .put("D", "Debug");

  private static final JsonObject COMPONENTS = new JsonObject()
    .put("NETWORK", "Network Operations")
    .put("STORAGE", "Storage Operations")
    .put("COMMAND", "Command Operations")
    .put("REPL", "Replication")
    .put("SHARDING", "Sharding")
    .put("ACCESS", "Access Control")
    .put("CONTROL", "Control Operations")
    .put("FTDC", "Full Time Diagnostic Capture")
    .put("WRITE", "Write Operations")
    .put("QUERY", "Query Operations")
    .put("INDEX", "Index Operations");

  /**
   * The format has no offset. Without EVENT_TIMEZONE, Joda parses in the JVM's default zone.
   */
  private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat
    .forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

  /**
   * Group 1 is the date-time up to "+", and the offset after "+" is matched but dropped. The
   * remaining groups are severity, component, the bracketed context and the rest as message. A
   * line whose offset uses "-" does not match.
   */
  private static final Pattern PATTERN = Pattern.compile("^(\\d+-\\d+-\\S+)\\+\\S+\\s+(\\S+)\\s+(\\S+)\\s+\\[(\\S+)\\]\\s+(.*)");
  /**
   * HashMap gives no fixed iteration order, so if a message fit more than one regex, which one
   * wins is not defined.
   */
  private static final Map<Pattern, JsonObject> PATTERNS = new HashMap<>();

  static {
    init();
  }

  private static void init() {
    // "$n" values are replaced by the n-th group of the matching pattern
    PATTERNS.put(Pattern.compile("connection accepted\\s+\\S+\\s+(\\S+):(\\d+).*"),
      new JsonObject().put("source.ip", "$1").put("port", "$2")
        .put("audit.status", "Success").put(EVENT_CATEGORY, "authentication"));

    // Group 3 takes everything after " - " as the reason.
    PATTERNS.put(Pattern.compile("Failed to connect\\s+\\S+\\s+(\\S+):(\\d+)\\s+-\\s+(.*)"),
      new JsonObject().put("source.ip", "$1").put("port", "$2").put("reason", "$3")
        .put("audit.status", "Failed").put(EVENT_CATEGORY, "authentication"));

    // Unlike the two regexes above, this one sets no audit.status.
    PATTERNS.put(Pattern.compile("end connection\\s+(\\S+):(\\d+).*"),
      new JsonObject().put("source.ip", "$1").put("port", "$2").put(EVENT_CATEGORY, "authentication"));
  }

  @Override
  public String parse(JsonObject event) {
    var hasMatch = false;
    var error = String.format(ERROR_PARSE, ERROR_UNKNOWN);
    var timestamp = event.getLong(EVENT_RECEIVED_TIMESTAMP);

    try {
      Matcher matcher = PATTERN.matcher(event.getString(EVENT));

      if (matcher.find()) {
        hasMatch = true;

        for (int i = 0; i < FIELDS.size(); i++) {
          // Empty groups are skipped as well as null ones, so an empty field leaves its key unset.
          if (matcher.group(i + 1) != null && !matcher.group(i + 1).isEmpty())
            event.put(FIELDS.getString(i), matcher.group(i + 1).trim());
        }

        if (event.containsKey(TIMESTAMP) && !event.getString(TIMESTAMP).isEmpty()) {

          if (event.containsKey(EVENT_TIMEZONE)) {
            // The event's zone ID goes to DateTimeZone.forID, which throws on an unknown ID. That
            // exception becomes an error return.
            timestamp = DATE_TIME_FORMATTER.withZone(DateTimeZone.forID(event.getString(EVENT_TIMEZONE))).parseDateTime(event.getString(TIMESTAMP).trim()).getMillis() / 1000;
          } else {
            timestamp = DATE_TIME_FORMATTER.parseDateTime(event.getString(TIMESTAMP).trim()).getMillis() / 1000;
          }
        }

        if (event.containsKey("severity") && SEVERITY_CODES.containsKey(event.getString("severity")))
          event.put("severity.description", SEVERITY_CODES.getString(event.getString("severity")));

        if (event.containsKey("component") && COMPONENTS.containsKey(event.getString("component")))
          event.put("component.description", COMPONENTS.getString(event.getString("component")));

        String message = event.getString(MESSAGE);
        var match = false;

        for (var entry : PATTERNS.entrySet()) {
          matcher = entry.getKey().matcher(message);

          if (matcher.find()) {
            match = true;

            for (var field : entry.getValue().fieldNames()) {
              var value = entry.getValue().getString(field);

              if (value.startsWith("$") && value.length() > 1)
                event.put(field, matcher.group(Integer.parseInt(value.substring(1))));
              else
                event.put(field, value);
            }
            break;
          }
        }

        // Messages that fit no connection regex are still accepted, with the text kept here.
        if (!match)
          event.put("message.info", message);

        event.put(LOG_TYPE, "mongodb");

      } else {
        error = String.format(ERROR_PARSE, ERROR_NO_MATCH_FOUND);
      }

    } catch (Exception ex) {
      // Fields written before the exception stay in the event.
      hasMatch = false;
      error = String.format(ERROR_PARSE, ex.getMessage());
    }

    event.put(TIMESTAMP, timestamp);
    return hasMatch ? null : error;
  }
}
