/*
 * Parses one pfSense syslog line from the event's "event" string into named fields on the same
 * JsonObject. The patterns in PATTERNS are tried in insertion order, and the first one found
 * supplies the fields, with each capture group named by position from its JsonArray. A category
 * branch then refines those fields for filterlog, dhcpd, openvpn or charon, or plain syslog lines;
 * the branch is chosen by substrings of the raw line rather than by which pattern matched. Last,
 * the yearless syslog timestamp becomes epoch seconds, and parse returns null on success or an
 * error string. The static maps are filled once at class load and are only read afterwards.
 */
package plugins;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Parser for PFSense log messages.
 */
public class PFSenseLogParserPlugin implements LogParserPlugin {

  /**
   * Names for VPN_USER_PATTERN's three groups, in order.
   */
  private static final List<String> VPN_USER_FIELDS
      = Arrays.asList("username", "source.ip", "source.port");

  /**
   * Names for VPN_CONN_PATTERN's four groups, in order.
   */
  private static final List<String> VPN_CONN_FIELDS
      = Arrays.asList("source.ip", "source.port", "destination.ip", "destination.port");

  // username/ip:port
  private static final Pattern VPN_USER_PATTERN
      = Pattern.compile("([^/\\s]+)/(\\d+\\.\\d+\\.\\d+\\.\\d+):(\\d+)");

  // from ip[port] to ip[port]
  private static final Pattern VPN_CONN_PATTERN = Pattern
      .compile("from\\s+(\\d+\\.\\d+\\.\\d+\\.\\d+)\\[(\\d+)]\\s+to\\s+(\\d+\\.\\d+\\.\\d+\\.\\d+)\\[(\\d+)]");

  /**
   * A LinkedHashMap keeps insertion order, so the catch-all pattern added last is tried only after
   * the more specific ones fail.
   */
  private static final Map<Pattern, JsonArray> PATTERNS = new LinkedHashMap<>();

  /**
   * HashMap iteration order is unspecified; that does not matter here because each pattern writes
   * a different field.
   */
  private static final Map<Pattern, String> DHCP_PATTERNS = new HashMap<>();

  /**
   * Syslog timestamps carry no year, so parse sets the current one as the default year.
   */
  private static final DateTimeFormatter DATE_TIME_FORMATTER
      = DateTimeFormat.forPattern("MMM d HH:mm:ss");

  static {
    // Runs once when the class loads, so both maps are filled before any parse call.
    init();
  }

  /**
   * Fills PATTERNS in priority order. The filterlog pattern reads the comma-separated fields after
   * the tag by position, counting from 0: interface is 4, action 6, protocol 16, source and
   * destination IP 18 and 19, ports 20 and 21.
   */
  private static void init() {
    // packet filter messages (firewall logs)
    PATTERNS.put(Pattern.compile("^(\\w{3}\\s+\\d{1,2}\\s+\\d{2}:\\d{2}:\\d{2})\\s+"   // timestamp
        + "(?:(\\S+)\\s+)?"                                                             // hostname
        + "filterlog:\\s+"
        + "[^,]*,[^,]*,[^,]*,[^,]*,"
        + "([^,]*),"                    // interface
        + "\\w*,"
        + "([^,]*),"                    // action
        + "\\w*,\\d*,[^,]*,[^,]*,\\d*,\\d*,\\d*,[^,]*,\\d*,"
        + "([^,]*),"                    // protocol
        + "\\d*,"
        + "([^,]*),"                    // source IP
        + "([^,]*),"                    // destination IP
        + "([^,]*),"                    // source port
        + "([^,]*),.*"), new JsonArray()  // destination port
        .add("timestamp")
        .add("host")
        .add("interface")
        .add("action")
        .add("protocol")
        .add("source.ip")
        .add("destination.ip")
        .add("source.port")
        .add("destination.port"));

    // Matches "dhcpd:" lines; an optional literal "pfSense " before the hostname is skipped, so
    // the next token becomes host.
    PATTERNS.put(Pattern.compile("^(\\w{3}\\s+\\d{1,2}\\s+\\d{2}:\\d{2}:\\d{2})"   // timestamp
        + "\\s+(?:(?:pfSense\\s+)?(\\S+)\\s+)?"             // hostname
        + "dhcpd:\\s+(.*)"), new JsonArray()                // info message
        .add("timestamp")
        .add("host")
        .add("message.info"));

    // Matches openvpn and charon lines, with an optional bracketed PID.
    PATTERNS.put(Pattern.compile("^(\\w{3}\\s+\\d{1,2}\\s+\\d{2}:\\d{2}:\\d{2})"   // timestamp
        + "\\s+(?:(?:pfSense\\s+)?(\\S+)\\s+)?"             // hostname
        + "(openvpn|charon)(?:\\[(\\d+)])?:\\s+"            // process name and PID
        + "(.*)"), new JsonArray()                          // info message
        .add("timestamp")
        .add("host")
        .add("process.name")
        .add("process.id")
        .add("message.info"));

    // Catch-all: the process name is any text up to the first '[' or ':', so nearly any
    // timestamped line matches here.
    PATTERNS.put(Pattern.compile("^(\\w{3}\\s+\\d{1,2}\\s+\\d{2}:\\d{2}:\\d{2})"   // timestamp
        + "\\s+(?:(\\S+)\\s+)?"                             // hostname
        + "([^\\[:]+)(?:\\[(\\d+)])?:\\s*"                  // process name and PID
        + "(.*)"), new JsonArray()                          // info message
        .add("timestamp")
        .add("host")
        .add("process.name")
        .add("process.id")
        .add("message.info"));

    // Matches a MAC address written as six colon-separated hex pairs.
    DHCP_PATTERNS.put(Pattern.compile("([a-fA-F0-9]{2}:[a-fA-F0-9]{2}:[a-fA-F0-9]{2}:[a-fA-F0-9]{2}:[a-fA-F0-9]{2}:[a-fA-F0-9]{2})"),
        "source.mac");

    // The IPv4 address after "on" becomes destination.ip.
    DHCP_PATTERNS.put(Pattern.compile("on\\s+([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)"),
        "destination.ip");

    // The word after "via" becomes interface.
    DHCP_PATTERNS.put(Pattern.compile("via\\s+(\\w+)"),
        "interface");
  }

  @Override
  public String parse(JsonObject event) {
    boolean parsed = false;
    String error = String.format("Unable to parser log, reason: %s", "Unknown");
    // Fallback for the final timestamp, used when the line has none or parsing fails.
    Long timestamp = event.getLong("event.received.time");

    try {
      String pfsenseEvent = event.getString("event");
      for (Map.Entry<Pattern, JsonArray> entry : PATTERNS.entrySet()) {
        Matcher matcher = entry.getKey().matcher(pfsenseEvent);
        // Every pattern is anchored with ^, so find() succeeds only at the start of the line.
        if (!matcher.find()) {
          continue;
        }

        parsed = true;
        JsonArray fields = entry.getValue();

        // put in event
        for (int index = 0; index < matcher.groupCount() && index < fields.size(); index++) {
          // skip groups that did not match or are empty
          if (matcher.group(index + 1) != null && !matcher.group(index + 1).isEmpty()) {
            // Group index+1 goes to fields[index]; a hostname group that did not take part is null
            // and is skipped, so host may be absent.
            event.put(fields.getString(index), matcher.group(index + 1).trim());
          }
        }

        // category-specific handling
        if (pfsenseEvent.contains("filterlog:")) {
          // Positions of the comma-separated fields after the "filterlog:" tag, paired with
          // fieldNames by list index; values found here replace the ones the regex captured.
          List<Integer> indexes = Arrays.asList(4, 6, 16, 18, 19, 20, 21);
          List<String> fieldNames = Arrays.asList("interface", "action", "protocol", "source.ip", "destination.ip",
              "source.port", "destination.port");

          event.put("event.category", "filterlog");
          // 10 is the length of "filterlog:", so parts[0] is the first field after the tag.
          String[] parts = pfsenseEvent
              .substring(pfsenseEvent.indexOf("filterlog:") + 10)
              .split(",");
          for (int i = 0; i < indexes.size(); i++) {
            // split drops trailing empty strings, so a short line can leave parts with fewer than
            // 22 entries; the bound check skips missing positions, and an empty part keeps
            // whatever value was set earlier.
            if (indexes.get(i) < parts.length && !parts[indexes.get(i)].trim().isEmpty()) {
              event.put(fieldNames.get(i), parts[indexes.get(i)].trim());
            }
          }
          // message.info holds the whole field list after the tag.
          event.put("message.info", pfsenseEvent
              .substring(pfsenseEvent.indexOf("filterlog:") + 10)
              .trim());
        } else if (pfsenseEvent.contains("dhcpd")) {
          event.put("event.category", "dhcp");
          // host is replaced by the literal "dhcpd", discarding any captured hostname.
          event.put("host", "dhcpd");
          String messageInfo = event.getString("message.info", "");
          // The first word becomes process.name and the rest stays as message.info; text with no
          // space, or text starting with a space, is left whole.
          if (messageInfo.indexOf(' ') > 0) {
            event.put("process.name",
                messageInfo.substring(0, messageInfo.indexOf(' ')));
            event.put("message.info",
                messageInfo.substring(messageInfo.indexOf(' ') + 1).trim());
          }
          for (Map.Entry<Pattern, String> dhcpEntry : DHCP_PATTERNS.entrySet()) {
            // The DHCP patterns search messageInfo as it was read before the split, so the first
            // word is still included; a pattern that finds nothing leaves its field unset.
            matcher = dhcpEntry.getKey().matcher(messageInfo);
            if (matcher.find()) {
              event.put(dhcpEntry.getValue(), matcher.group(1));
            }
          }
        } else if (pfsenseEvent.contains("openvpn") || pfsenseEvent.contains("charon")) {
          // VPN_CONN_PATTERN is tried only when VPN_USER_PATTERN finds nothing, so a message
          // containing both forms yields only the user fields.
          event.put("event.category", "vpn");
          matcher = VPN_USER_PATTERN.matcher(event.getString("message.info", ""));
          if (matcher.find()) {
            for (int index = 0; index < matcher.groupCount() && index < VPN_USER_FIELDS.size(); index++) {
              event.put(VPN_USER_FIELDS.get(index), matcher.group(index + 1));
            }
          } else {
            matcher = VPN_CONN_PATTERN.matcher(event.getString("message.info", ""));
            if (matcher.find()) {
              for (int index = 0; index < matcher.groupCount() && index < VPN_CONN_FIELDS.size(); index++) {
                event.put(VPN_CONN_FIELDS.get(index), matcher.group(index + 1));
              }
            }
          }
        } else {
          event.put("event.category", "syslog");
          String messageInfo = event.getString("message.info", "");
          // When the text before the first ':' contains '/', that prefix is dropped: "a/b: text"
          // becomes "text".
          if (messageInfo.indexOf(':') != -1
              && messageInfo.substring(0, messageInfo.indexOf(':')).contains("/")) {
            event.put("message.info",
                messageInfo.substring(messageInfo.indexOf(':') + 1).trim());
          }
        }

        // extract timestamp if exist
        if (event.containsKey("timestamp") && !event.getString("timestamp").isEmpty()) {
          if (event.containsKey("event.timezone")) {
            timestamp = DATE_TIME_FORMATTER.withDefaultYear(LocalDate.now().getYear())
                .withZone(DateTimeZone.forID(event.getString("event.timezone")))
                .parseDateTime(event.getString("timestamp").trim().replaceAll("\\s+", " "))
                .getMillis() / 1000;
          } else {
            timestamp = DATE_TIME_FORMATTER.withDefaultYear(LocalDate.now().getYear())
                .parseDateTime(event.getString("timestamp").trim().replaceAll("\\s+", " "))
                .getMillis() / 1000;
          }
        }
        // Stops at the first matching pattern so that later, looser patterns cannot overwrite its
        // fields.
        break;
      }
      if (!parsed) {
        // None of the patterns matched the line.
        error = String.format("Unable to parser log, reason: %s", "No match found");
      }
    } catch (Exception exception) {
      // Exceptions such as an unparsable timestamp or an unknown zone ID are handled here; fields
      // already copied stay in the event.
      parsed = false;
      error = String.format("Unable to parser log, reason: %s", exception.getMessage());
    }

    // The timestamp text is replaced by epoch seconds or by the fallback, whether or not parsing
    // succeeded.
    event.put("timestamp", timestamp);
    return parsed ? null : error;
  }
}
