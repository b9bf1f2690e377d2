/*
 * Parses one Cisco syslog line from the event's "event" string into named fields, written back
 * onto the same JsonObject, and returns an error text when the line cannot be read. PATTERN splits
 * the header and FIELDS names its groups in order. The parsed facility name then picks body
 * patterns from the static PATTERNS table, which init() fills at construction. FACILITIES and
 * SEVERITIES turn priority and severity codes into names, and the header timestamp becomes epoch
 * seconds that finally replace the "timestamp" field.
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
 * Cisco Router log parser
 */
public class CiscoRouterLogParserPlugin implements LogParserPlugin {
  /**
   * SubType -> Message Types -> Pattern -> Fields
   */
  private final static Map<String, Map<String, Map<Pattern, JsonArray>>> PATTERNS = new HashMap<>();
  /**
   * Groups 1 to 7 read a full header: optional <priority>, sequence number, optional device name,
   * timestamp, then the %FACILITY-SEVERITY-MNEMONIC: tag and the message. Groups 8 to 11 read only
   * the tag and message when that header is absent. A match sets only one alternative's groups, so
   * the names repeated in FIELDS never both get values. The greedy .* before % makes the last tag
   * in the line win.
   */
  private final static Pattern PATTERN = Pattern.compile(
      "(?:<(\\d+)>)?\\d+:\\s*(?:(\\S+):)?\\s.*((?:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\\s.*\\d+\\s+\\d+:\\d+:\\d+.\\d+):\\s.*"+
          "%(\\S+)-(\\d+)-(\\S+):(\\s.*)|.*%(\\S+)-(\\d+)-(\\S+):(\\s.*)");
  /**
   * Entry i names PATTERN group i+1. parse reads groups up to this size, so the list must stay at
   * exactly the 11 groups PATTERN has.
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
  private final static DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("MMM dd HH:mm:ss.SSS");

  public CiscoRouterLogParserPlugin () {
    init ();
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
        // Copies each non-empty group, trimmed, under its name: a tag %LINEPROTO-5-UPDOWN gives
        // facility.name LINEPROTO, severity.id 5 and facility.description UPDOWN.
        for (int index = 1; index <= FIELDS.size(); ++index) {
          if (null != matcher.group(index) && !matcher.group(index).isEmpty())
            event.put(FIELDS.getString(index - 1), matcher.group(index).trim());
        }
        if (null != event.getValue("priority")) {
          // Priority is facility times 8 plus severity, so integer division recovers the facility:
          // <189> gives 189 / 8 = 23, looked up under the key "23". With no entry there, no
          // "facility" field is set.
          final int facility = Integer.parseInt(event.getString("priority")) / 8;
          if (null != FACILITIES.getString(String.valueOf(facility)))
            event.put("facility", FACILITIES.getString(String.valueOf(facility)));
        }
        if (SEVERITIES.containsKey(event.getString("severity.id")))
          event.put("severity", SEVERITIES.getString(String.valueOf(event.remove("severity.id"))));
        // Each pattern of each message type under the facility is tried with no early exit, so
        // every match writes its fields and sets event.category. Where two patterns match one
        // line, the value a shared key ends with depends on an iteration order that Map.ofEntries
        // does not fix.
        if (PATTERNS.containsKey(event.getString("facility.name"))) {
          for (Map.Entry<String, Map<Pattern, JsonArray>> messageType: PATTERNS.get(event.getString("facility.name")).entrySet()) {
            for (Map.Entry<Pattern, JsonArray> pattern : messageType.getValue().entrySet()) {
              matcher = pattern.getKey().matcher(event.getString("log.message"));
              if (matcher.find()) {
                for (int index = 1; index <= matcher.groupCount(); ++index) {
                  if (null != matcher.group(index) && !matcher.group(index).trim().isEmpty())
                    event.put(pattern.getValue().getString(index - 1), matcher.group(index).trim());
                }
                event.put("event.category", messageType.getKey());
              }
            }
          }
        }
        event.remove("log.message");
        // Runs of whitespace are collapsed first so that a space-padded single-digit day fits "MMM
        // dd". The formatter has no year, so the current year is set. The zone is event.timezone,
        // or else the JVM default, and milliseconds divided by 1000 give seconds.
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
          // The stored timestamp is the trimmed raw capture, not the collapsed text, so it still
          // occurs in the original line and can be cut out to leave the message.
          event.put("message", event.getString("event").replace(event.getString("timestamp"), "").trim());
        }
      } else error = String.format("Unable to parser log, reason: %s", "No match found");
    } catch (Exception e) {
      parsed = false;
      error = String.format("Unable to parser log, reason: %s", e.getMessage());
    }
    event.put("timestamp", timestamp);
    // Null means success. Once the header has matched, a later exception, such as a bad zone id or
    // an unparseable stamp, is reported and keeps the fields set so far.
    return parsed ? null : error;
  }

  private void init() {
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
    PATTERNS.put("SYS", Map.ofEntries(
        Map.entry("Cisco Device Configuration Update", Map.ofEntries(
            Map.entry(Pattern.compile("Configured from \\S+ by (\\S+) on (\\S+) \\((\\S+)\\)"),
                new JsonArray().add("user.name").add("connection.type").add("host.name")),
            Map.entry(Pattern.compile("Configured from \\S+ by (\\S+) \\((\\S+)\\)"),
                new JsonArray().add("connection.type").add("host.name"))))

        )
    );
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
