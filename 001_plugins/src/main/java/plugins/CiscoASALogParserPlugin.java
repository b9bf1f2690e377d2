/*
 * Parses a syslog line held in the event's "event" string into named fields of the same
 * JsonObject, in place. parse first matches the header PATTERN to fill the priority, timestamp,
 * device and message-id fields, and turns the priority and severity numbers into names. It then
 * picks a category from the first three digits of the message id and tries that category's
 * patterns on the message text, adding connection fields and, when any of them concern traffic, a
 * "flow" object. The static tables MESSAGES and patterns are filled by the constructor and read by
 * every instance. parse ends by writing an epoch-second timestamp and returns null on success or
 * an error text.
 */
package plugins;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import static java.util.Map.entry;

public class CiscoASALogParserPlugin implements LogParserPlugin {

  /**
   * Names for PATTERN's eight capture groups, in group order: group i+1 is stored under
   * FIELDS.get(i).
   */
  private static final List<String> FIELDS = List.of("priority", "timestamp", "source.address", "device.name", "firewall.type", "severity.id", "asa.message.id", "log.message");
  /**
   * Reads the header: an optional <priority>, an optional month-day-year-time stamp, an optional
   * dotted address and an optional hyphenated device name, then a required %type-severity-id: tag
   * followed by the message text. For a line ending "%XX-6-106023: Deny tcp ..." groups 5 to 8 are
   * XX, 6, 106023 and " Deny tcp ...". Because find is used without anchors, text may come before
   * the header.
   */
  private static final Pattern PATTERN = Pattern.compile("(?:<(\\d+)>\\s*)?((?:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\\s*\\d+\\s*(?:\\d\\d){1,2}\\s*(?:[0-1]?\\d|2[0-3]):(?:[0-5]?\\d):(?:[0-5]?\\d))?(\\s*\\d+.\\d+.\\d+.\\d+\\s*)?:?\\s*(\\S+-\\S+-\\S+)?\\s*%(\\S+)-(\\d+)-(\\d+):(.*)");
  /**
   * Nine groups, stored in order under the nine names of ACCESS_GROUP_FIELDS.
   */
  private static final Pattern ACCESS_GROUP_PATTERN = Pattern.compile("(denied|Deny|Built inbound|Built outbound) (\\S+) src (\\S+):(\\S+)\\/(\\d+) dst (\\S+):(\\S+)\\/(\\d+) by access-group (\\S+)");
  /**
   * Field names for the nine groups of ACCESS_GROUP_PATTERN. The first User Session pattern also
   * uses them, because its groups come in the same order.
   */
  private static final JsonArray ACCESS_GROUP_FIELDS = new JsonArray().add("action").add("protocol").add("source.interface").add("source.ip").add("source.port").add("destination.interface").add("destination.ip").add("destination.port").add("access.group");
  /**
   * Maps a category name to its message patterns, and each pattern to the names for its capture
   * groups. The i-th name labels group i+1, so every list needs at least as many names as its
   * pattern has groups.
   */
  private static final Map<String, Map<Pattern, JsonArray>> patterns = new HashMap<>();
  /**
   * The formatter has no zone of its own, so it parses in Joda's default zone unless parse
   * supplies one through withZone.
   */
  private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("MMM dd yyyy HH:mm:ss");
  /**
   * Maps the first three digits of the message id to a category name, and that name is also the
   * key into patterns.
   */
  private static final Map<Integer, String> MESSAGES = new HashMap<>();
  /**
   * Maps the event fields that also go into the flow object to the flow key each one is written
   * under. Both bytes and volume.bytes end up in the flow's bytes key.
   */
  private static final Map<String, String> FLOW_FIELDS = Map.of("source.ip", "ip_src", "source.port", "port_src", "destination.ip", "ip_dst", "destination.port", "port_dst", "duration", "duration", "bytes", "bytes", "volume.bytes", "bytes", "packets", "packets", "protocol", "ip_proto");

  public CiscoASALogParserPlugin() {
    // Both static maps are filled here, so they stay empty until the first instance is built; each
    // later instance puts the same entries again.
    init();
  }

  private void init() {
    MESSAGES.put(106, "Cisco Firewall User Session Audit");
    MESSAGES.put(302, "Cisco Firewall User Session Audit");
    MESSAGES.put(109, "Cisco Firewall User Authentication Audit");
    MESSAGES.put(110, "Cisco Firewall Transparent Firewall Audit");
    MESSAGES.put(220, "Cisco Firewall Transparent Firewall Audit");
    MESSAGES.put(717, "Cisco Firewall PKI Certification Authority Audit");
    MESSAGES.put(111, "Cisco Firewall Command Interface Audit");
    MESSAGES.put(112, "Cisco Firewall Command Interface Audit");
    MESSAGES.put(208, "Cisco Firewall Command Interface Audit");
    MESSAGES.put(308, "Cisco Firewall Command Interface Audit");
    MESSAGES.put(734, "Cisco Firewall Dynamic Access Policies Audit");
    MESSAGES.put(719, "Cisco Firewall E-mail Proxy Audit");
    MESSAGES.put(101, "Cisco Firewall High Availability Audit");
    MESSAGES.put(102, "Cisco Firewall High Availability Audit");
    MESSAGES.put(103, "Cisco Firewall High Availability Audit");
    MESSAGES.put(104, "Cisco Firewall High Availability Audit");
    MESSAGES.put(210, "Cisco Firewall High Availability Audit");
    MESSAGES.put(311, "Cisco Firewall High Availability Audit");
    MESSAGES.put(709, "Cisco Firewall High Availability Audit");
    MESSAGES.put(209, "Cisco Firewall IP Stack Audit");
    MESSAGES.put(215, "Cisco Firewall IP Stack Audit");
    MESSAGES.put(313, "Cisco Firewall IP Stack Audit");
    MESSAGES.put(317, "Cisco Firewall IP Stack Audit");
    MESSAGES.put(408, "Cisco Firewall IP Stack Audit");
    MESSAGES.put(735, "Cisco Firewall IP Address Assignment Audit");
    MESSAGES.put(400, "Cisco Firewall Intrusion Protection Service Audit");
    MESSAGES.put(401, "Cisco Firewall Intrusion Protection Service Audit");
    MESSAGES.put(415, "Cisco Firewall Intrusion Protection Service Audit");
    MESSAGES.put(319, "Cisco Firewall Network Processor Audit");
    MESSAGES.put(725, "Cisco Firewall NP SSL Audit");
    MESSAGES.put(318, "Cisco Firewall OSPF Routing Audit");
    MESSAGES.put(409, "Cisco Firewall OSPF Routing Audit");
    MESSAGES.put(503, "Cisco Firewall OSPF Routing Audit");
    MESSAGES.put(613, "Cisco Firewall OSPF Routing Audit");
    MESSAGES.put(107, "Cisco Firewall RIP Routing Audit");
    MESSAGES.put(312, "Cisco Firewall RIP Routing Audit");
    MESSAGES.put(321, "Cisco Firewall Resource Manager Audit");
    MESSAGES.put(212, "Cisco Firewall SNMP Audit");
    MESSAGES.put(199, "Cisco Firewall System Audit");
    MESSAGES.put(211, "Cisco Firewall System Audit");
    MESSAGES.put(214, "Cisco Firewall System Audit");
    MESSAGES.put(216, "Cisco Firewall System Audit");
    MESSAGES.put(306, "Cisco Firewall System Audit");
    MESSAGES.put(307, "Cisco Firewall System Audit");
    MESSAGES.put(315, "Cisco Firewall System Audit");
    MESSAGES.put(414, "Cisco Firewall System Audit");
    MESSAGES.put(604, "Cisco Firewall System Audit");
    MESSAGES.put(605, "Cisco Firewall System Audit");
    MESSAGES.put(606, "Cisco Firewall System Audit");
    MESSAGES.put(610, "Cisco Firewall System Audit");
    MESSAGES.put(612, "Cisco Firewall System Audit");
    MESSAGES.put(614, "Cisco Firewall System Audit");
    MESSAGES.put(615, "Cisco Firewall System Audit");
    MESSAGES.put(701, "Cisco Firewall System Audit");
    MESSAGES.put(711, "Cisco Firewall System Audit");
    MESSAGES.put(213, "Cisco Firewall PPTP And L2TP Sessions Audit");
    MESSAGES.put(403, "Cisco Firewall PPTP And L2TP Sessions Audit");
    MESSAGES.put(603, "Cisco Firewall PPTP And L2TP Sessions Audit");
    MESSAGES.put(316, "Cisco Firewall IKE and IPSec Audit");
    MESSAGES.put(320, "Cisco Firewall IKE and IPSec Audit");
    MESSAGES.put(402, "Cisco Firewall IKE and IPSec Audit");
    MESSAGES.put(404, "Cisco Firewall IKE and IPSec Audit");
    MESSAGES.put(501, "Cisco Firewall IKE and IPSec Audit");
    MESSAGES.put(602, "Cisco Firewall IKE and IPSec Audit");
    MESSAGES.put(702, "Cisco Firewall IKE and IPSec Audit");
    MESSAGES.put(713, "Cisco Firewall IKE and IPSec Audit");
    MESSAGES.put(714, "Cisco Firewall IKE and IPSec Audit");
    MESSAGES.put(715, "Cisco Firewall IKE and IPSec Audit");
    MESSAGES.put(611, "Cisco Firewall VPN Client Audit");
    MESSAGES.put(720, "Cisco Firewall VPN Failover Audit");
    MESSAGES.put(718, "Cisco Firewall VPN Load Balancing Audit");
    MESSAGES.put(716, "Cisco Firewall Web-based VPN Audit");

    // The User Session category has four patterns: access-group hits, permitted or denied lines
    // with hit-cnt, connections with translated addresses, and connections with a duration and a
    // byte count. parse uses the first one found to match and ignores the rest.
    patterns.put("Cisco Firewall User Session Audit", Map.ofEntries(

        entry(Pattern.compile("(denied|Deny|inbound|outbound) (\\S+) src (\\S+):(\\S+)/(\\d+) dst (\\S+):(\\S+)/(\\d+)\\s.*by access-group (\\S+)"),
            ACCESS_GROUP_FIELDS),

        entry(Pattern.compile("(permitted|denied|est-allowed) (\\S+) (\\S+)/(\\S+)\\((\\d+)\\)\\s*->\\s*(\\S+)/(\\S+)\\((\\d+)\\) hit-cnt (\\d+)"),
            new JsonArray().add("action").add("protocol").add("source.interface").add("source.ip").add("source.port").add("destination.interface").add("destination.ip").add("destination.port").add("hit.count")),

        entry(Pattern.compile("(inbound|outbound) (\\S+) connection \\d+ for (\\S+):(\\S+)/(\\d+) \\((\\S+)/(\\d+)\\) to (\\S+):(\\S+)/(\\d+) \\((\\S+)/(\\d+)\\)"),
            new JsonArray().add("action").add("protocol").add("source.interface").add("source.ip").add("source.port").add("source.translated.ip").add("source.translated.port").add("destination.interface").add("destination.ip").add("destination.port").add("destination.translated.ip").add("destination.translated.port")),

        entry(Pattern.compile("(inbound|outbound|Teardown) (\\S+) connection \\d+ for (\\S+):(\\S+)/(\\d+) to (\\S+):(\\S+)/(\\d+) duration (\\S+) bytes (\\d+) (.*)"),
            new JsonArray().add("action").add("protocol").add("source.interface").add("source.ip").add("source.port").add("destination.interface").add("destination.ip").add("destination.port").add("duration").add("volume.bytes").add("reason"))
    ));

    patterns.put("Cisco Firewall User Authentication Audit", Map.ofEntries(

        entry(Pattern.compile("(succeeded|failed|permitted|denied) for user (\\S*) from (\\S+)/(\\d+) to (\\S+)/(\\d+) on interface (\\S+)"),
            new JsonArray().add("auth.status").add("user.name").add("source.ip").add("source.port").add("destination.ip").add("destination.port").add("interface.name"))

    ));

    // Every remaining category uses only the access-group pattern, so its messages yield fields
    // only when they have that src/dst/access-group shape.
    patterns.put("Cisco Firewall PKI Certification Authority Audit", Map.ofEntries(

        entry(ACCESS_GROUP_PATTERN, ACCESS_GROUP_FIELDS)

    ));

    patterns.put("Cisco Firewall Command Interface Audit", Map.ofEntries(

        entry(ACCESS_GROUP_PATTERN, ACCESS_GROUP_FIELDS)

    ));
    patterns.put("Cisco Firewall Dynamic Access Policies Audit", Map.ofEntries(

        entry(ACCESS_GROUP_PATTERN, ACCESS_GROUP_FIELDS)

    ));
    patterns.put("Cisco Firewall E-mail Proxy Audit", Map.ofEntries(

        entry(ACCESS_GROUP_PATTERN, ACCESS_GROUP_FIELDS)

    ));
    patterns.put("Cisco Firewall High Availability Audit", Map.ofEntries(

        entry(ACCESS_GROUP_PATTERN, ACCESS_GROUP_FIELDS)

    ));
    patterns.put("Cisco Firewall IP Stack Audit", Map.ofEntries(

        entry(ACCESS_GROUP_PATTERN, ACCESS_GROUP_FIELDS)

    ));
    patterns.put("Cisco Firewall IP Address Assignment Audit", Map.ofEntries(

        entry(ACCESS_GROUP_PATTERN, ACCESS_GROUP_FIELDS)

    ));
    patterns.put("Cisco Firewall Intrusion Protection Service Audit", Map.ofEntries(

        entry(ACCESS_GROUP_PATTERN, ACCESS_GROUP_FIELDS)

    ));
    patterns.put("Cisco Firewall Network Processor Audit", Map.ofEntries(

        entry(ACCESS_GROUP_PATTERN, ACCESS_GROUP_FIELDS)

    ));
    patterns.put("Cisco Firewall NP SSL Audit", Map.ofEntries(

        entry(ACCESS_GROUP_PATTERN, ACCESS_GROUP_FIELDS)

    ));
    patterns.put("Cisco Firewall OSPF Routing Audit", Map.ofEntries(

        entry(ACCESS_GROUP_PATTERN, ACCESS_GROUP_FIELDS)

    ));
    patterns.put("Cisco Firewall RIP Routing Audit", Map.ofEntries(

        entry(ACCESS_GROUP_PATTERN, ACCESS_GROUP_FIELDS)

    ));
    patterns.put("Cisco Firewall Resource Manager Audit", Map.ofEntries(

        entry(ACCESS_GROUP_PATTERN, ACCESS_GROUP_FIELDS)

    ));
    patterns.put("Cisco Firewall SNMP Audit", Map.ofEntries(

        entry(ACCESS_GROUP_PATTERN, ACCESS_GROUP_FIELDS)

    ));
    patterns.put("Cisco Firewall System Audit", Map.ofEntries(

        entry(ACCESS_GROUP_PATTERN, ACCESS_GROUP_FIELDS)

    ));
    patterns.put("Cisco Firewall PPTP And L2TP Sessions Audit", Map.ofEntries(

        entry(ACCESS_GROUP_PATTERN, ACCESS_GROUP_FIELDS)

    ));
    patterns.put("Cisco Firewall IKE and IPSec Audit", Map.ofEntries(

        entry(ACCESS_GROUP_PATTERN, ACCESS_GROUP_FIELDS)

    ));
    patterns.put("Cisco Firewall VPN Client Audit", Map.ofEntries(

        entry(ACCESS_GROUP_PATTERN, ACCESS_GROUP_FIELDS)

    ));
    patterns.put("Cisco Firewall VPN Failover Audit", Map.ofEntries(

        entry(ACCESS_GROUP_PATTERN, ACCESS_GROUP_FIELDS)

    ));
    patterns.put("Cisco Firewall VPN Load Balancing Audit", Map.ofEntries(

        entry(ACCESS_GROUP_PATTERN, ACCESS_GROUP_FIELDS)

    ));
    patterns.put("Cisco Firewall Web-based VPN Audit", Map.ofEntries(

        entry(ACCESS_GROUP_PATTERN, ACCESS_GROUP_FIELDS)

    ));
  }

  @Override
  public String parse(JsonObject event) {

    boolean ok = false;
    // This text stands until a more specific reason replaces it, and it is returned only if ok
    // stays false.
    String error = String.format("Unable to parser log, reason: %s", "Unknown");
    // The received time is written as the timestamp whenever the header carries no stamp or the
    // stamp is not reached or fails to parse; it may be null.
    Long timestamp = event.getLong("event.received.time");
    // A fresh copy is made on every call, so filling flow never changes the shared defaults.
    JsonObject flow = DEFAULT_FLOW_FIELDS.copy();
    // Set once any pattern group feeds a flow field; the flow object is attached only in that
    // case.
    boolean flowOk = false;
    try {

      // If the event string is missing, matcher throws, and the catch below turns that into an
      // error result.
      Matcher matcher = PATTERN.matcher(event.getString("event"));
      if (matcher.find()) {

        // From here on, any exception is caught below and reported, leaving the event partly
        // filled.
        ok = true;
        // Both bounds are eight here. Null or empty groups are skipped so that absent header parts
        // add no key. Values are trimmed because groups 3 and 8 can capture the spaces around
        // them.
        for (int i = 0; i < matcher.groupCount() && i < FIELDS.size(); i++) {
          if (matcher.group(i + 1) != null && !matcher.group(i + 1).isEmpty()) {
            event.put(FIELDS.get(i), matcher.group(i + 1).trim());
          }
        }

        if (event.getValue("priority") != null) {
          // A syslog priority is the facility times eight plus the severity, so <166> gives
          // facility 20, which is looked up under the key "20". A facility with no entry adds
          // nothing.
          final int facility = Integer.parseInt(event.getString("priority")) / 8;
          if (FACILITIES.getString(String.valueOf(facility)) != null) {
            event.put("facility", FACILITIES.getString(String.valueOf(facility)));
          }
        }

        if (event.containsKey("severity.id") && !event.getString("severity.id").isEmpty()) {
          // Replaces the numeric severity.id with its name from SEVERITIES; for example, id 6 is
          // looked up under "6". remove both drops the key and supplies the value for the lookup.
          event.put("severity", SEVERITIES.getString(String.valueOf(event.remove("severity.id"))));
        }

        // Do we want to use one of our pattern?
        if (!event.isEmpty() && event.containsKey("log.message")) {
          // Only the first three digits pick the category: 106023 gives 106, the User Session
          // category. An id shorter than three digits makes substring throw, which is caught below
          // as an error. A prefix with no entry leaves the event without a category.
          final String eventCategory = MESSAGES.get(Integer.parseInt(event.getString("asa.message.id").substring(0, 3)));
          if (eventCategory != null) {

            // Each pattern is tried on the trimmed message text; the first match fills the fields,
            // and the break ends the search.
            for (Entry<Pattern, JsonArray> item : patterns.getOrDefault(eventCategory, Map.of()).entrySet()) {
              matcher = item.getKey().matcher(event.getString("log.message").trim());
              if (matcher.find()) {
                for (int i = 0; i < matcher.groupCount(); i++) {
                  // Every group in these patterns is required, so each name gets a value, and an
                  // existing key with the same name is overwritten.
                  event.put(item.getValue().getString(i), matcher.group(i + 1));
                  if (FLOW_FIELDS.containsKey(item.getValue().getString(i))) {
                    flowOk = true;
                    if ("source.port".equalsIgnoreCase(item.getValue().getString(i))) {
                      // Ports and byte counts are stored as numbers. Text that is too long for a
                      // long throws NumberFormatException, and the catch reports it as a failed
                      // parse.
                      flow.put("port_src", Long.valueOf(matcher.group(i + 1)));
                    } else if ("destination.port".equalsIgnoreCase(item.getValue().getString(i))) {
                      flow.put("port_dst", Long.valueOf(matcher.group(i + 1)));
                    } else if ("volume.bytes".equalsIgnoreCase(item.getValue().getString(i))) {
                      flow.put("bytes", Long.valueOf(matcher.group(i + 1)));
                    } else if ("duration".equalsIgnoreCase(item.getValue().getString(i))) {
                      // The duration is written as h:mm:ss, e.g. 0:00:30 gives 30 seconds.
                      long seconds = 0;
                      // Each part is folded in base 60, so 1:02:03 gives (1*60+2)*60+3 = 3723
                      // seconds. A non-numeric part throws and is caught below.
                      for (String part : matcher.group(i + 1).split(":")) {
                        seconds = seconds * 60 + Long.parseLong(part);
                      }
                      flow.put("duration", seconds);
                    } else if ("protocol".equalsIgnoreCase(item.getValue().getString(i))) {
                      // The protocol is looked up in lower case, so TCP and tcp share one entry; a
                      // name with no entry stores null.
                      flow.put("ip_proto", PROTOCOL_MAPPER.getInteger(matcher.group(i + 1).toLowerCase()));
                    } else {
                      // The remaining flow fields, such as addresses, keep their text under the
                      // key that FLOW_FIELDS gives.
                      flow.put(FLOW_FIELDS.get(item.getValue().getString(i)), matcher.group(i + 1));
                    }
                  }
                }
                break;
              }
            }

            // The category is written whether or not any of its patterns matched.
            event.put("event.category", eventCategory);
            if (flowOk) {
              event.put("flow", flow);
            }
          }
          // The raw message text is dropped whenever it was present, after the category patterns
          // have read it.
          event.remove("log.message");
        }

        if (event.containsKey("timestamp") && !event.getString("timestamp").isEmpty()) {
          if (event.containsKey("event.timezone")) {
            // The stamp is read in the event's own zone when event.timezone is set; an unknown
            // zone id throws and is caught below. Runs of whitespace are collapsed first, because
            // PATTERN allows several spaces between the parts. The result is in epoch seconds.
            timestamp = DATE_TIME_FORMATTER.withZone(DateTimeZone.forID(event.getString("event.timezone"))).parseDateTime(event.getString("timestamp").replaceAll("\\s+", " ")).getMillis() / 1000L;
          } else {
            timestamp = DATE_TIME_FORMATTER.parseDateTime(event.getString("timestamp").replaceAll("\\s+", " ")).getMillis() / 1000L;
          }
          // message holds the original line with the trimmed stamp text cut out of it.
          event.put("message", event.getString("event").replace(event.getString("timestamp"), "").trim());
        }

      } else {
        // When the header does not match, no field is added and the event gains only the timestamp
        // below.
        error = String.format("Unable to parser log, reason: %s", "No match found");
      }
    } catch (Exception ex) {
      // Any failure, even one after some fields were written, makes the result an error, and the
      // fields already written stay on the event.
      ok = false;
      error = String.format("Unable to parser log, reason: %s", ex.getMessage());
    }

    // Replaces the stamp text that the header loop stored with epoch seconds, or with the received
    // time when parsing did not get that far.
    event.put("timestamp", timestamp);

    // A null result tells the caller the parse succeeded; otherwise the error text is returned.
    return ok ? null : error;
  }
}
