/*
 * Parses Tejas switch syslog lines into the event in place. A main pattern captures the time,
 * source address, log id, device name and message. The message is then tried against a small set
 * of login and logout patterns that add user and client fields and an action. Epoch seconds come
 * from the captured time only when the event has no received time. The method returns null on
 * success or an error string.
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

public class TejasSwitchLogParserPlugin implements LogParserPlugin {

  /**
   * Any fractional seconds or offset after the seconds are absorbed by \S* outside the first
   * group, so the formatter receives only yyyy-MM-ddTHH:mm:ss.
   */
  private static final Pattern PATTERN = Pattern.compile("(\\d+-\\d+-\\d+T\\d+:\\d+:\\d+)+\\S*\\s+(\\S+)\\s+syslog\\s+-\\s+ID(\\d+)\\s+\\[(\\S+)\\](.*)");

  /**
   * The names follow capture groups 1 to 5 of PATTERN, in order.
   */
  private static final JsonArray FIELDS = new JsonArray().add("timestamp").add("source.ip").add("log.id").add("device.name").add("message");

  /**
   * Maps each message pattern to the names of its groups. HashMap iteration order is unspecified,
   * so the first matching pattern wins.
   */
  private static final Map<Pattern, JsonArray> PATTERNS = new HashMap<>();

  private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");

  static {
    init();
  }

  private static void init(){
    PATTERNS.put(Pattern.compile("Login\\s+passed\\s+for\\s+user\\s+(\\S+)\\s+through\\s+(\\S+)\\s+from\\s+(\\S+):(\\d+)\\s+and\\s+authenticated\\s+by\\s+(\\S+)\\s+method"), new JsonArray().add("user").add("login.type").add("client.ip").add("client.port").add("auth.method"));
    PATTERNS.put(Pattern.compile("User\\s+(\\S+)\\s+logout\\s+through\\s+(\\S+)\\s+from\\s+(\\S+):(\\d+)"), new JsonArray().add("user").add("logout.type").add("client.ip").add("client.port"));
  }

  @Override
  public String parse(JsonObject event) {
    boolean parsed = false;
    String error = String.format("Unable to parser log, reason: %s", "Unknown");
    Long timestamp = event.getLong(EVENT_RECEIVED_TIMESTAMP);
    try {
      Matcher matcher = PATTERN.matcher(event.getString("event"));
      if (matcher.find()) {
        // Set before any conversion; a later exception is reported by the catch.
        parsed = true;
        int idx = 0;
        while (idx < matcher.groupCount() && idx < FIELDS.size()) {
          if (matcher.group(idx + 1) != null && !matcher.group(idx + 1).isEmpty())
            event.put(FIELDS.getString(idx), matcher.group(idx + 1).trim());
          idx++;
        }

        // The captured time is used only when no received-time key exists at all. Otherwise the
        // received time stands.
        if (!event.containsKey(EVENT_RECEIVED_TIMESTAMP) && event.containsKey("timestamp") && !event.getString("timestamp").isEmpty()){
          if(event.containsKey("event.timezone")){
            timestamp = DATE_TIME_FORMATTER.withZone(DateTimeZone.forID(event.getString("event.timezone"))).parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000L;
          }
          else{
            timestamp = DATE_TIME_FORMATTER.parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000L;
          }
        }

        if (event.containsKey("message")) {
          for (Map.Entry<Pattern, JsonArray> entry : PATTERNS.entrySet()) {
            matcher = entry.getKey().matcher(event.getString("message"));
            if (matcher.find()) {
              // Bounded by both the group count and the name list, so a pattern with more groups
              // than names leaves the extra groups unwritten.
              for (idx = 0; idx < matcher.groupCount() && idx < entry.getValue().size(); idx++) {
                if (matcher.group(idx + 1) != null && !matcher.group(idx + 1).isEmpty())
                  event.put(entry.getValue().getString(idx), matcher.group(idx + 1).trim());
              } 
              event.put("event.category", "authentication");
              // The action is chosen from the pattern's own source text: the login pattern
              // contains "Login", and the logout pattern does not.
              event.put("event.action", entry.getKey().pattern().contains("Login")?"login":"logout");
              break;
            } 
          } 
        }
        event.put("log.type", "tejas-switch");
      } else {
        error = String.format("Unable to parser log, reason: %s", "No match found");
      } 
    } catch (Exception exception) {
      parsed = false;
      error = String.format("Unable to parser log, reason: %s", exception.getMessage());
    } 
    // Replaces the captured time string with epoch seconds, or with the received time, which is
    // null if the event had neither.
    event.put("timestamp", timestamp);
    return parsed ? null : error;
  }
}
