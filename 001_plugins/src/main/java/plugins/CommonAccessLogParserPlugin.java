/*
 * Parses one access-log line from the event's "event" string onto the same JsonObject, and returns
 * an error text when the line cannot be read. PATTERN reads client IP, user, timestamp, method and
 * the rest of the line into the FIELDS names. When the method is a known HTTP verb, the rest is
 * matched against the request patterns that init() stores in the static PATTERNS map, stopping at
 * the first hit. The timestamp is then converted to epoch seconds, which replace the "timestamp"
 * field.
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
 * Common Access log parser
 */
public class CommonAccessLogParserPlugin implements LogParserPlugin {
  /**
   * The request must follow the bracketed time unquoted, so the method group is the bare verb. The
   * zone offset inside the brackets is matched but not captured, and the year is part of the
   * stamp.
   */
  private final static Pattern PATTERN = Pattern.compile(
      "((?:\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})|(?:::1)) " + // IP field
          "(?:\\S+) " + // Ident field
          "(\\S+)\\s.*\\[" + // User field
          "(\\d+/\\S+/\\d+:\\d+:\\d+:\\d+) \\S+\\] " + // Timestamp field
          "(\\S+) " + // Method field
          "(.*)"); // Message field
  private final static JsonArray FIELDS = new JsonArray()
      .add("source.ip")
      .add("user.id")
      .add("timestamp")
      .add("method")
      .add("message");
  private final static Map<Pattern, JsonArray> PATTERNS = new HashMap<>();
  private final static DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("dd/MMM/yyyy:HH:mm:ss");

  public CommonAccessLogParserPlugin () {
    init ();
  }

  private void init() {
    // PATTERNS is a HashMap keyed by Pattern objects, so the order tried is not the order added.
    // Because parse stops at the first match, a request such as /Local/x HTTP/1.1 200 512 may be
    // read by the domain pattern or by the plain one, and only the former sets domain.name.
    PATTERNS.put(Pattern.compile("(^/([^/]*)/.*) HTTP/(\\S+) (\\d+) (\\d+) (\\S+) (\\S+)\\s*\\((\\w*)(?:\\;|.*)"),
        new JsonArray().add("request").add("domain.name").add("http.version").add("response.code")
            .add("traffic.bytes").add("referrer").add("user.agent").add("os.name"));
    PATTERNS.put(Pattern.compile("(\\S+) HTTP/(\\S+) (\\d+) (\\d+) (\\S+) (\\S+)\\s*\\((\\w*)(?:\\;|.*);"),
        new JsonArray().add("request").add("http.version").add("response.code")
            .add("traffic.bytes").add("referrer").add("user.agent").add("os.name"));
    PATTERNS.put(Pattern.compile("(^/([^/]*)/.*) HTTP/(\\S+) (\\d+) (\\d+)"),
        new JsonArray().add("request").add("domain.name").add("http.version").add("response.code")
            .add("traffic.bytes"));
    PATTERNS.put(Pattern.compile("(\\S+) HTTP/(\\S+) (\\d+) (\\d+)"),
        new JsonArray().add("request").add("http.version").add("response.code").add("traffic.bytes"));
  }

  @Override
  public String parse (final JsonObject event) {
    boolean parsed = false;
    Matcher matcher;
    String error = String.format("Unable to parser log, reason: %s", "Unknown");
    Long timestamp = event.getLong("event.received.time");
    try {
      matcher = PATTERN.matcher(event.getString("event"));
      if (matcher.find ()) {
        parsed = true;
        for (int index = 0; index < matcher.groupCount() && index < FIELDS.size(); ++index) {
          if (null != matcher.group(index+1) && !matcher.group(index+1).isEmpty())
            event.put(FIELDS.getString(index), matcher.group(index+1).trim());
        }
        if (event.containsKey("method") && event.containsKey("message")) {
          // Other methods keep the header fields and still count as parsed, but get no request
          // fields and no category.
          if (event.getString("method").matches("GET|POST|HEAD|PUT|DELETE|CONNECT|OPTIONS|TRACE")) {
            for (Map.Entry<Pattern, JsonArray> entry : PATTERNS.entrySet()) {
              matcher = entry.getKey().matcher(event.getString("message"));
              if (matcher.find()) {
                for (int index = 0; index < matcher.groupCount() && index < entry.getValue().size(); ++index) {
                  if (null != matcher.group(index+1) && !matcher.group(index+1).isEmpty())
                    event.put(entry.getValue().getString(index), matcher.group(index+1).trim());
                }
                // Group 2 holds the first path segment only in patterns that list domain.name,
                // hence that check comes first; /Local/index.html gives Local.
                if (entry.getValue().contains("domain.name") && null != matcher.group(2)
                  && matcher.group(2).equals("Local"))
                  event.put("audit.status", "Local");
                event.put("event.category", "Common Access Log");
                break;
              }
            }
          }
        }
        // The format carries its own year, so none is added. The offset in the log line is
        // ignored: the zone is event.timezone, or else the JVM default, and milliseconds are
        // divided by 1000 to give seconds.
        if (event.containsKey("timestamp") && !event.getString("timestamp").isEmpty()) {
          if (event.containsKey("event.timezone"))
            timestamp = (DATE_TIME_FORMATTER
                .withZone(DateTimeZone.forID(event.getString("event.timezone")))
                .parseDateTime(event.getString("timestamp").trim()))
                .getMillis() / 1000;
          else
            timestamp = (DATE_TIME_FORMATTER
                .parseDateTime(event.getString("timestamp").trim()))
                .getMillis() / 1000;
        }
      } else error = String.format("Unable to parser log, reason: %s", "No match found");
    } catch (Exception e) {
      parsed = false;
      error = String.format("Unable to parser log, reason: %s", e.getMessage());
    }
    event.put("timestamp", timestamp);
    // Null means success. A step that throws after the header match is reported.
    return parsed ? null : error;
  }
}
