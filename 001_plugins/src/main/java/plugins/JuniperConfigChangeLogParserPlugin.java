/*
 * Recognises Juniper configuration-change lines by the UI_CFG_AUDIT_SET tag and fills config.*
 * fields using independent regexes. Each regex runs find once on the raw line, so only its first
 * match counts, and a missing piece just leaves its field unset. Whatever the outcome, timestamp
 * is set to the received time and event.category is removed. null is returned only for a tagged
 * line that threw no exception.
 */
package plugins;

import io.vertx.core.json.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JuniperConfigChangeLogParserPlugin implements LogParserPlugin {

  private static final Pattern JUNIPER_CONFIG_PATTERN = Pattern.compile("UI_CFG_AUDIT_SET");
  private static final Pattern USER_PATTERN = Pattern.compile("User '([^']+)'");
  private static final Pattern TIMESTAMP_PATTERN = Pattern.compile("(\\w{3}\\s+\\d{1,2}\\s+\\d{2}:\\d{2}:\\d{2})");
  /**
   * Takes the first non-space token after the first hh:mm:ss time in the line.
   */
  private static final Pattern HOSTNAME_PATTERN = Pattern.compile("\\d{2}:\\d{2}:\\d{2}\\s+(\\S+)\\s+");
  private static final Pattern PROCESS_PATTERN = Pattern.compile("(\\w+)\\[(\\d+)\\]:");
  private static final Pattern CONFIG_ACTION_PATTERN = Pattern.compile("set:\\s*\\[([^\\]]+)\\]");
  private static final Pattern CONFIG_VALUE_PATTERN = Pattern.compile("\"([^\"]+)\"");
  /**
   * Reads an "IP a.b.c.d.port > e.f.g.h.port" fragment and keeps the destination without its port:
   * "IP 10.0.0.1.5000 > 10.0.0.2.22" backtracks to give 10.0.0.2.
   */
  private static final Pattern REMOTE_IP_PATTERN = Pattern.compile("IP\\s+[0-9.]+\\.[0-9]+\\s+>\\s+([0-9.]+)\\.[0-9]+");

  @Override
  public String parse(JsonObject event) {
    boolean parsed = false;
    String error = String.format("Unable to parser log, reason: %s", "Unknown");
    Long timestamp = event.getLong("event.received.time");
    try {
      String logMessage = event.getString("event");
      // This message has no "Unable to parser log" prefix, unlike the other errors.
      if (logMessage == null || logMessage.trim().isEmpty()) {
        error = "Log message is null or empty";
      } else if (JUNIPER_CONFIG_PATTERN.matcher(logMessage).find()) {
        parsed = true;
        event.put("config.backup", "yes");
        // Kept as raw text such as "Mar  3 10:15:00"; it is not converted to epoch time.
        Matcher m = TIMESTAMP_PATTERN.matcher(logMessage);
        if (m.find()) {
          event.put("config.timestamp", m.group(1));
        }
        m = HOSTNAME_PATTERN.matcher(logMessage);
        if (m.find()) {
          event.put("config.hostname", m.group(1));
        }
        m = USER_PATTERN.matcher(logMessage);
        if (m.find()) {
          event.put("config.user.name", m.group(1));
        }
        m = PROCESS_PATTERN.matcher(logMessage);
        if (m.find()) {
          event.put("config.process", m.group(1));
          event.put("config.process.id", m.group(2));
        }
        m = CONFIG_ACTION_PATTERN.matcher(logMessage);
        if (m.find()) {
          // config.action is always the constant "set"; the bracketed text after "set:" becomes
          // config.object.
          event.put("config.action", "set");
          event.put("config.object", m.group(1));
        }
        // The first double-quoted text anywhere in the line, not only the text after the set:
        // part.
        m = CONFIG_VALUE_PATTERN.matcher(logMessage);
        if (m.find()) {
          event.put("config.value", m.group(1));
        }
        m = REMOTE_IP_PATTERN.matcher(logMessage);
        if (m.find()) {
          event.put("remote.ip", m.group(1));
        }
      } else {
        error = String.format("Unable to parser log, reason: %s", "Not a Juniper UI_CFG_AUDIT_SET message");
      }
    } catch (Exception e) {
      parsed = false;
      error = String.format("Unable to parser log, reason: %s", e.getMessage());
    }
    // Runs after both the success and failure paths, so the received time always replaces any
    // existing timestamp.
    event.put("timestamp", timestamp);
    event.remove("event.category");
    return (parsed) ? null : error;
  }
}
