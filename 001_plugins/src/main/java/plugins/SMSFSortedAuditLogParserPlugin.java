/*
 * Parses one audit line from the event text into a millisecond timestamp, an optional level and
 * the message, then tries a set of API patterns on the message to add api.* fields and a type of
 * Audit or Sorted. The static maps are filled once in the static initializer and are only read by
 * parse. parse returns null on a match or an error text otherwise, and it always finishes by
 * setting timestamp to epoch seconds.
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

public class SMSFSortedAuditLogParserPlugin implements LogParserPlugin {

  /**
   * A lookahead at the start accepts only text that contains AEDT or whose first capital A begins
   * AEST. A line with a level fills groups 2 and 3, and one without a level fills only group 4.
   */
  private static final Pattern PATTERN = Pattern.compile("(?=[^A]*(?:AEDT|A.*AEDT|AEST))^(\\d+-\\d+-\\d+\\s+\\d+:\\d+:\\d+\\.\\d+) \\w+ : (?:(\\w+)\\s+:\\s+(.+)|(.+))");

  /**
   * One name per group: group 4, the text of a line with no level, is the message too.
   */
  private static final JsonArray FIELDS = new JsonArray().add("timestamp").add("log.level").add("message").add("message");

  /**
   * Each API pattern is paired with the field names for its groups, in group order.
   */
  private static final Map<Pattern, JsonArray> PATTERNS = new HashMap<>();

  private static final Map<String, String> SEVERITY_CODES = new HashMap<>();

  private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS");

  static {
    init();
  }

  /**
   * Runs once, when the class loads, and fills the static maps that all instances share.
   */
  private static void init() {
    PATTERNS.put(Pattern.compile("(\\S+) System:(\\S+), Status:(\\d+), User:(.+), API:(.+)"), new JsonArray().add("api.type").add("api.system").add("api.status").add("api.user").add("api.name"));
    PATTERNS.put(Pattern.compile("(\\S+) System:(\\S+), API:(\\S+), Time:(\\d+), URL:(.+)"), new JsonArray().add("api.type").add("api.system").add("api.name").add("api.time").add("api.url"));
    // The trailing comma is required and .+ is greedy, so api.url runs to the last comma:
    // URL:/a/b,c, gives /a/b,c.
    PATTERNS.put(Pattern.compile("(\\S+) System:(\\S+), API:(\\S+), Time:(\\d+), Status:(\\d+), URL:(.+),"), new JsonArray().add("api.type").add("api.system").add("api.name").add("api.time").add("api.status").add("api.url"));

    SEVERITY_CODES.put("DEBUG", "Debug");
    SEVERITY_CODES.put("INFO", "Informational");
    SEVERITY_CODES.put("WARN", "Warning");
    SEVERITY_CODES.put("ERROR", "Error");
    SEVERITY_CODES.put("FATAL", "Fatal");
  }

  @Override
  public String parse(JsonObject event) {
    boolean match = false;
    String error = String.format("Unable to parser log, reason: %s", "Unknown");
    // Fallback epoch seconds.
    Long time = event.getLong(EVENT_RECEIVED_TIMESTAMP);

    try {

      Matcher matcher = PATTERN.matcher(event.getString("event"));
      if (matcher.find()) {

        match = true;

        for (int j = 0; j < matcher.groupCount() && j < FIELDS.size(); j++) {
          if (matcher.group(j + 1) != null && !matcher.group(j + 1).isEmpty()) {
            event.put(FIELDS.getString(j), matcher.group(j + 1).trim());
          }
        }

        if (!event.containsKey(EVENT_RECEIVED_TIMESTAMP) && event.containsKey("timestamp") && !event.getString("timestamp").isEmpty()) {
          if (event.containsKey("event.timezone")) {
            time = DATE_TIME_FORMATTER.withZone(DateTimeZone.forID(event.getString("event.timezone"))).parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000L;
          }
          else {
            time = DATE_TIME_FORMATTER.parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000L;
          }
        }

        // Lookup is case-sensitive: WARN gives Warning, while warn adds no description.
        if (event.containsKey("log.level") && SEVERITY_CODES.containsKey(event.getString("log.level"))) {
          event.put("severity.description", SEVERITY_CODES.get(event.getString("log.level")));
        }

        if (event.containsKey("message")) {
          // At most one pattern is applied, because the loop breaks at the first one, in map
          // iteration order, that finds a match in the message.
          for (Map.Entry<Pattern, JsonArray> entry : PATTERNS.entrySet()) {
            matcher = entry.getKey().matcher(event.getString("message"));
            if (matcher.find()) {
              for (int j = 0; j < matcher.groupCount() && j < entry.getValue().size(); j++) {
                if (matcher.group(j + 1) != null && !matcher.group(j + 1).isEmpty()) {
                  event.put(entry.getValue().getString(j), matcher.group(j + 1).trim());
                }
              }

              // The type comes from the pattern text: the User pattern gives Audit, the
              // Time-and-Status pattern gives Sorted, and the Time-and-URL pattern has no Status:,
              // so it falls through to Audit.
              String regex = entry.getKey().pattern();
              if (regex.contains("Status:") && regex.contains("User:")) {
                event.put("type", "Audit");
              }
              else if (regex.contains("Status:") && regex.contains("Time:")) {
                event.put("type", "Sorted");
              }
              else {
                event.put("type", "Audit");
              }

              break;
            }
          }
        }

        event.put("log.type", "smsf-sorted");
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
