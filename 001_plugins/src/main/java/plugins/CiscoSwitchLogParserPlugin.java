/*
 * Turns one Cisco switch syslog line, held in the "event" string, into fields on the same
 * JsonObject, and returns an error message when the line cannot be read. A header match drives
 * everything else: it fills named fields, its facility name chooses the body patterns that init()
 * registers in the shared static PATTERNS map, and its timestamp is converted to epoch seconds.
 * When SEVERITIES knows the severity number, the number is swapped for a name. The raw log.message
 * is removed once the body patterns have read it.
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

/**
 * Cisco Switch log parser
 */
public class CiscoSwitchLogParserPlugin implements LogParserPlugin {
  /**
   * SubType -> Message Types -> Pattern -> Fields
   */
  private final static Map<String, Map<String, Map<Pattern, JsonArray>>> PATTERNS = new HashMap<>();
  private final static Pattern PATTERN = Pattern.compile(
      "(?:<(\\d+)>)?\\d+:\\s*(?:(\\S+):)?\\s.*((?:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\\s.*\\d+\\s+\\d+:\\d+:\\d+.\\d+):\\s.*"+
          "%(\\S+)-(\\d+)-(\\S+):(\\s.*)|.*%(\\S+)-(\\d+)-(\\S+):(\\s.*)");
  /**
   * Names PATTERN's 11 groups in order. The last four names repeat because the second alternative
   * captures the same parts of a header-less line.
   */
  private final static JsonArray FIELDS = new JsonArray()
      .add("priority")
      .add("router.name")
      .add("timestamp")
      .add("facility.name")
      .add("severity.id")
      .add("facility.description")
      .add("log.message")
      .add("facility.name")
      .add("severity.id")
      .add("facility.description")
      .add("log.message");
  /**
   * Holds no year, so parsed dates carry Joda's default year until parse sets the current one. A
   * stamp logged late in one year and read in the next is therefore placed in the new year.
   */
  private final static DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("MMM dd HH:mm:ss.SSS");

  /**
   * PATTERNS is static, so every new instance re-puts the same subtype keys into the one map that
   * all instances read.
   */
  public CiscoSwitchLogParserPlugin() {
    init ();
  }

  @Override
  public String parse (final JsonObject event) {
    boolean parsed = false;
    Matcher matcher;
    String error = String.format("Unable to parser log, reason: %s", "Unknown");
    // Default result. The value held here always overwrites "timestamp" at the end, even when
    // parsing fails, and it is null if the event has no event.received.time.
    Long timestamp = event.getLong("event.received.time");
    try {
      matcher = PATTERN.matcher(event.getString("event"));
      if (matcher.find ()) {
        parsed = true;
        for (int index = 1; index <= FIELDS.size(); ++index) {
          if (null != matcher.group(index) && !matcher.group(index).isEmpty())
            event.put(FIELDS.getString(index - 1), matcher.group(index).trim());
        }
        if (null != event.getValue("priority")) {
          final int facility = Integer.parseInt(event.getString("priority")) / 8;
          if (null != FACILITIES.getString(String.valueOf(facility)))
            event.put("facility", FACILITIES.getString(String.valueOf(facility)));
        }
        // When SEVERITIES has the number, severity.id is removed and its name is stored as
        // severity; otherwise severity.id stays.
        if (SEVERITIES.containsKey(event.getString("severity.id")))
          event.put("severity", SEVERITIES.getString(String.valueOf(event.remove("severity.id"))));
        if (PATTERNS.containsKey(event.getString("facility.name"))) {
          for (Map.Entry<String, Map<Pattern, JsonArray>> messageType: PATTERNS.get(event.getString("facility.name")).entrySet()) {
            for (Map.Entry<Pattern, JsonArray> pattern : messageType.getValue().entrySet()) {
              matcher = pattern.getKey().matcher(event.getString("log.message"));
              if (matcher.find()) {
                // Group i is stored under field name i-1, so each field array needs at least as
                // many names as its pattern has groups, or getString throws and the parse counts
                // as failed. Blank groups are skipped, leaving any earlier value of that key.
                for (int index = 1; index <= matcher.groupCount(); ++index) {
                  if (null != matcher.group(index) && !matcher.group(index).trim().isEmpty())
                    event.put(pattern.getValue().getString(index - 1), matcher.group(index).trim());
                }
                event.put("event.category", messageType.getKey());
              }
            }
          }
        }
        // Removed after the body patterns have read it. When a timestamp was found, the "message"
        // field below is built from the raw line instead.
        event.remove("log.message");
        if (event.containsKey("timestamp") && !event.getString("timestamp").isEmpty()) {
          if (event.containsKey("event.timezone"))
            timestamp = (DATE_TIME_FORMATTER
                .withZone(DateTimeZone.forID(event.getString("event.timezone")))
                .parseDateTime(event.getString("timestamp").replaceAll("\\s+", " ")))
                .withYear(DateTime.now().getYear()).getMillis() / 1000;
          else
            timestamp = (DATE_TIME_FORMATTER
                .parseDateTime(event.getString("timestamp").replaceAll("\\s+", " ")))
                .withYear(DateTime.now().getYear()).getMillis() / 1000;
          event.put("message", event.getString("event").replace(event.getString("timestamp"), "").trim());
        }
      } else error = String.format("Unable to parser log, reason: %s", "No match found");
    } catch (Exception e) {
      parsed = false;
      error = String.format("Unable to parser log, reason: %s", e.getMessage());
    }
    event.put("timestamp", timestamp);
    // A null return means success. An exception after the header matched, such as an unknown zone
    // id, is reported, with the fields set so far kept.
    return parsed ? null : error;
  }

  /**
   * Keys are the facility names read from the tag. Each maps a message type label, copied into
   * event.category on a match, to patterns paired with the field names of their groups.
   */
  private void init () {
    PATTERNS.put("LINEPROTO", Map.ofEntries(
        Map.entry("Cisco Device Interface State Update", Map.ofEntries(
            Map.entry(Pattern.compile("Interface (\\S+),\\s.*changed state to\\s*(\\S+)"),
        new JsonArray().add("interface.name").add("current.status")))))
    );
    PATTERNS.put("LINK", Map.ofEntries(
        Map.entry("Cisco Device Interface State Update", Map.ofEntries(
            Map.entry(Pattern.compile("Interface (\\S+),\\s.*changed state to\\s*(\\S+)"),
                new JsonArray().add("interface.name").add("current.status")))))
    );
    PATTERNS.put("SEC", Map.ofEntries(
        Map.entry("Cisco Device Packets Destined Audit", Map.ofEntries(
            Map.entry(Pattern.compile("list\\s*(\\d+)\\s*(\\S+)\\s*(\\S+)\\s*(\\S+)\\((\\d+)\\)\\s*->\\s*(\\S+)\\((\\d+)\\),\\s*(\\d+)\\s*packet"),
        new JsonArray().add("list.number").add("action").add("protocol").add("source.ip").add("source.port").add("destination.ip").add("destination.port").add("packets"))))
        )
    );
    // A line ending in ", Neighbor X: reason" fits both patterns, and each writes action and
    // reason with a different split. The order of these entries is not fixed, so the final reason
    // may come from either.
    PATTERNS.put("OSPF", Map.ofEntries(
        Map.entry("Cisco Device OSPF Audit", Map.ofEntries(
        Map.entry(Pattern.compile("Process (\\d+), (\\S+)\\s*(\\S+) on (\\S+) from (.*),\\s*Neighbor (\\S+):(.*)"),
            new JsonArray().add("process.count").add("neighbor.name").add("neighbor.ip").add("interface.name").add("action").add("state").add("reason")),
        Map.entry(Pattern.compile("Process (\\d+), (\\S+)\\s*(\\S+) on (\\S+) from (.*),(.*)"),
            new JsonArray().add("process.count").add("neighbor.name").add("neighbor.ip").add("interface.name").add("action").add("reason"))))
        )
      );
    PATTERNS.put("BGP", Map.ofEntries(
        Map.entry("Cisco Device BGP Audit", Map.ofEntries(
            Map.entry(Pattern.compile("neighbor (\\S+)\\s*(Up|UP)"),
                new JsonArray().add("neighbor.ip").add("state")),
            Map.entry(Pattern.compile("neighbor (\\S+)\\s*(Down|DOWN)(.*)"),
                new JsonArray().add("neighbor.ip").add("state").add("reason"))))
        )
    );
    // Only one of these fits a given line: the first needs "on <type> (<host>)" after the user,
    // and the second needs the parenthesis straight after it.
    PATTERNS.put("SYS", Map.ofEntries(
        Map.entry("Cisco Device Configuration Update", Map.ofEntries(
        Map.entry(Pattern.compile("Configured from \\S+ by (\\S+) on (\\S+) \\((\\S+)\\)"),
            new JsonArray().add("user.name").add("connection.type").add("host.name")),
        Map.entry(Pattern.compile("Configured from \\S+ by (\\S+) \\((\\S+)\\)"),
            new JsonArray().add("connection.type").add("host.name"))))

        )
      );
    // A bracket holding only whitespace, such as an empty user slot, cannot fit the \S+ (\S+)]
    // form, because (\S+) needs a character before the bracket. The second and fourth patterns
    // cover that case and store no user.name.
    PATTERNS.put("SEC_LOGIN", Map.ofEntries(
        Map.entry("Cisco Device Login Audit", Map.ofEntries(
            Map.entry(Pattern.compile("Login Success \\S+ (\\S+)] \\S+ (\\S+)] \\S+ (\\S+)] at"),
                new JsonArray().add("user.name").add("host.name").add("port")),
            Map.entry(Pattern.compile("Login Success \\S+ \\s*] \\S+ (\\S+)] \\S+ (\\S+)] at"),
                new JsonArray().add("host.name").add("port")),
            Map.entry(Pattern.compile("Login failed \\S+ (\\S+)] \\S+ (\\S+)] \\S+ (\\S+)] \\S+ (\\S.*)] at"),
                new JsonArray().add("user.name").add("host.name").add("port").add("reason")),
            Map.entry(Pattern.compile("Login failed \\S+ \\s*] \\S+ (\\S+)] \\S+ (\\S+)] \\S+ (\\S.*)] at"),
                new JsonArray().add("host.name").add("port").add("reason"))))
        )
      );
  }
}
