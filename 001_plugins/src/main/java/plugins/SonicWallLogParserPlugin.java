/*
 * Parses SonicWall key=value syslog lines: a header regex checks the shape of the line and reads
 * the c category code, then, for known codes, each key=value pair whose key is listed in
 * FIELD_ALIASES is stored under its new name. From those fields parse derives event and category
 * names, byte and packet totals, facility and severity from the priority, split source and
 * destination endpoints, a flow object for traffic events, and epoch seconds from the time text.
 * The lookup maps are static but are filled by the constructor. parse returns null when the header
 * matches and an error text otherwise, and it always ends by setting timestamp.
 */
package plugins;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SonicWallLogParserPlugin implements LogParserPlugin {

  /**
   * The header must carry id, sn, a time between quote or backslash delimiters, fw, pri, c and m,
   * in that order; parse reads only group 6, the c code.
   */
  private static final Pattern PATTERN = Pattern.compile("(?:<(\\d+)>)?id=(\\S+) sn=\\S+ time=[\"\\\\](\\d+-\\d+-\\d+ \\d+:\\d+:\\d+)(?:\\s\\w+)?[\"\\\\] fw=(\\S+) pri=(\\d+) c=(\\d+) (?:gcat=\\d+ )?m=\\d+(.*)");

  /**
   * A value runs across single spaces until the next word followed by =, so msg="Connection
   * Opened" n=5 gives msg the value "Connection Opened" with its quotes.
   */
  private static final Pattern DATA_PATTERN = Pattern.compile("(\\S+)=((?:\\S| (?!\\S+=))+)");

  /**
   * An optional word after the time, such as UTC, is taken as its zone name.
   */
  private static final Pattern TIMESTAMP_PATTERN = Pattern.compile("(\\d+-\\d+-\\d+\\s+\\d+:\\d+:\\d+)(\\s+\\w+)?");

  private static final Map<String, String> EVENT_CATEGORIES = new HashMap<>();

  private static final Map<String, String> CATEGORIES = new HashMap<>();

  /**
   * Only keys listed here are kept. Several keys share a target, such as dst and dstV6, so a later
   * pair in the line overwrites an earlier one.
   */
  private static final JsonObject FIELD_ALIASES = new JsonObject("{" +
    "\"af_polid\":\"policy.id\"," +
    "\"af_policy\":\"policy.name\"," +
    "\"af_type\":\"policy.type\"," +
    "\"af_service\":\"policy.service.name\"," +
    "\"af_action\":\"policy.action\"," +
    "\"af_object\":\"policy.object.name\"," +
    "\"ai\":\"active.interface\"," +
    "\"app\":\"application.id\"," +
    "\"appcat\":\"application.category\"," +
    "\"appid\":\"application.id\"," +
    "\"appName\":\"application.name\"," +
    "\"arg\":\"url\"," +
    "\"c\":\"category\"," +
    "\"catid\":\"category.id\"," +
    "\"cdur\":\"connection.duration\"," +
    "\"change\":\"configuration.change\"," +
    "\"code\":\"reason\"," +
    "\"icmpCode\":\"icmp.code\"," +
    "\"conns\":\"connections\"," +
    "\"contentObject\":\"connection.object\"," +
    "\"dst\":\"destination.ip\"," +
    "\"dstV6\":\"destination.ip\"," +
    "\"dstname\":\"destination.name\"," +
    "\"dstZone\":\"destination.zone\"," +
    "\"dur\":\"duration\"," +
    "\"f\":\"flow.type\"," +
    "\"fwlan\":\"firewall.lan.ip\"," +
    "\"gcat\":\"group.category\"," +
    "\"ipscat\":\"ips.category\"," +
    "\"ipspri\":\"ips.priority\"," +
    "\"lic\":\"licenses\"," +
    "\"dstMac\":\"destination.mac\"," +
    "\"srcMac\":\"source.mac\"," +
    "\"mailFrom\":\"email.sender\"," +
    "\"msg\":\"message.info\"," +
    "\"natDst\":\"nat.destination.ip\"," +
    "\"natDstV6\":\"nat.destination.ip\"," +
    "\"natSrc\":\"nat.source.ip\"," +
    "\"natSrcV6\":\"nat.source.ip\"," +
    "\"note\":\"note\"," +
    "\"npcs\":\"npcs.url\"," +
    "\"op\":\"method\"," +
    "\"pri\":\"priority\"," +
    "\"proto\":\"protocol\"," +
    "\"rcptTo\":\"recipient\"," +
    "\"rcvd\":\"received.bytes\"," +
    "\"result\":\"result.code\"," +
    "\"rpkt\":\"received.packets\"," +
    "\"rule\":\"rule.id\"," +
    "\"sent\":\"sent.bytes\"," +
    "\"sess\":\"session\"," +
    "\"sid\":\"session.id\"," +
    "\"spkt\":\"sent.packets\"," +
    "\"spycat\":\"anti.spyware.category\"," +
    "\"spypri\":\"anti.spyware.priority\"," +
    "\"src\":\"source.ip\"," +
    "\"srcZone\":\"source.zone\"," +
    "\"type\":\"type\"," +
    "\"usr\":\"user\"," +
    "\"vpnpolicy\":\"source.vpn.policy.name\"," +
    "\"vpnpolicyDst\":\"destination.vpn.policy.name\"," +
    "\"sn\":\"serial.number\"," +
    "\"time\":\"timestamp\"," +
    "\"fw\":\"firewall.wan.ip\"" +
  "}");

  private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

  /**
   * Maps event fields to flow keys; each entry is copied into the flow when present, with ports,
   * duration and protocol converted first.
   */
  private static final Map<String, String> FLOW_FIELDS = Map.of(
    "source.ip", "ip_src",
    "source.port", "port_src",
    "destination.ip", "ip_dst",
    "destination.port", "port_dst",
    "duration", "duration",
    "bytes", "bytes",
    "packets", "packets",
    "protocol", "ip_proto"
  );

  /**
   * Each construction puts the same entries again into the static maps shared by all instances.
   */
  public SonicWallLogParserPlugin() {
    init();
  }

  private void init() {

    EVENT_CATEGORIES.put("4", "SonicWall Traffic");
    EVENT_CATEGORIES.put("8", "SonicWall Traffic");
    EVENT_CATEGORIES.put("32", "SonicWall Traffic");
    EVENT_CATEGORIES.put("64", "SonicWall Traffic");
    EVENT_CATEGORIES.put("128", "SonicWall Traffic");
    EVENT_CATEGORIES.put("256", "SonicWall Traffic");
    EVENT_CATEGORIES.put("1024", "SonicWall Traffic");
    EVENT_CATEGORIES.put("2048", "SonicWall Traffic");
    EVENT_CATEGORIES.put("4096", "SonicWall Traffic");
    EVENT_CATEGORIES.put("8192", "SonicWall Traffic");
    EVENT_CATEGORIES.put("262144", "SonicWall Traffic");

    EVENT_CATEGORIES.put("1", "SonicWall System");
    EVENT_CATEGORIES.put("2", "SonicWall System");
    EVENT_CATEGORIES.put("524288", "SonicWall System");

    EVENT_CATEGORIES.put("1048576", "SonicWall Activity");
    EVENT_CATEGORIES.put("2097152", "SonicWall Activity");
    EVENT_CATEGORIES.put("4194304", "SonicWall Activity");
    EVENT_CATEGORIES.put("16", "SonicWall Activity");

    EVENT_CATEGORIES.put("512", "SonicWall Debug");
    EVENT_CATEGORIES.put("32768", "SonicWall Debug");
    EVENT_CATEGORIES.put("65536", "SonicWall VPN Tunnel Status");
    EVENT_CATEGORIES.put("131072", "SonicWall 802.11 Management");


    // Codes 65536 and 131072 have an event category but no name here, so their category field
    // keeps the numeric code.
    CATEGORIES.put("4", "Blocked Web Sites");
    CATEGORIES.put("8", "Blocked Java Etc");
    CATEGORIES.put("32", "Attacks");
    CATEGORIES.put("64", "Dropped TCP");
    CATEGORIES.put("128", "Dropped UDP");
    CATEGORIES.put("256", "Dropped ICMP");
    CATEGORIES.put("1024", "Traffic");
    CATEGORIES.put("2048", "Dropped LAN TCP");
    CATEGORIES.put("4096", "Dropped LAN UDP");
    CATEGORIES.put("8192", "Dropped LAN ICMP");
    CATEGORIES.put("262144", "Traffic");

    CATEGORIES.put("1", "Maintenance");
    CATEGORIES.put("2", "Errors");
    CATEGORIES.put("524288", "Environment");

    CATEGORIES.put("1048576", "Expanded VOIP");
    CATEGORIES.put("2097152", "Expanded WLAN IDS");
    CATEGORIES.put("4194304", "Expanded SonicPoint");
    CATEGORIES.put("16", "User Activity");

    CATEGORIES.put("512", "Network");
    CATEGORIES.put("32768", "Modem");
  }

  @Override
  public String parse(JsonObject event) {
    boolean match = false;
    String error = String.format("Unable to parser log, reason: %s", "Unknown");
    Long time = event.getLong("event.received.time");

    try {

      Matcher matcher = PATTERN.matcher(event.getString("event"));
      // Any exception after this point is reported, and the event keeps the fields set so far.
      if (matcher.find() && matcher.group(6) != null) {
        match = true;

        // A code absent from EVENT_CATEGORIES, such as 16384, still counts as a match, but no
        // key=value fields are added and the received time stays.
        if (EVENT_CATEGORIES.containsKey(matcher.group(6).trim())) {
          // The whole line is scanned again, header included, so c, pri, fw, sn and time also
          // arrive through FIELD_ALIASES. Quotes are stripped from values, and values left empty
          // are skipped.
          matcher = DATA_PATTERN.matcher(event.getString("event"));
          while(matcher.find()) {
            if (FIELD_ALIASES.containsKey(matcher.group(1).trim()) && !matcher.group(2).trim().replace("\"", "").isEmpty()) {
              event.put(FIELD_ALIASES.getString(matcher.group(1).trim()), matcher.group(2).trim().replace("\"", ""));
            }
          }

          //Map Event Category from Category
          //If not found then the Event Category is "SonicWall " followed by the lower-cased Category
          event.put("event.category", EVENT_CATEGORIES.containsKey(event.getString("category")) ? EVENT_CATEGORIES.get(event.getString("category")) : "SonicWall " + event.getValue("category").toString().toLowerCase());
          // For example, c=1024 gives the event.category SonicWall Traffic and the category
          // Traffic.
          event.put("category", CATEGORIES.containsKey(event.getString("category")) ? CATEGORIES.get(event.getString("category")) : event.getString("category"));

          // bytes is the sum of received and sent bytes, or whichever one is present: rcvd=300
          // sent=200 gives 500. A non-numeric count throws, and the line is reported as unparsed.
          long total = 0;
          if (event.containsKey("received.bytes")) {
            total = Long.parseLong(event.getValue("received.bytes").toString());
            event.put("bytes", total);
          }

          if (event.containsKey("sent.bytes")) {
            total += Long.parseLong(event.getValue("sent.bytes").toString());
            event.put("bytes", total);
          }

          // Packets are totalled the same way, starting again from zero.
          total = 0;
          if (event.containsKey("received.packets")) {
            total = Long.parseLong(event.getValue("received.packets").toString());
            event.put("packets", total);
          }

          if (event.containsKey("sent.packets")) {
            total += Long.parseLong(event.getValue("sent.packets").toString());
            event.put("packets", total);
          }

          if (event.getValue("priority") != null) {
            // The priority is split as in syslog: 134 gives facility 134 / 8 = 16 and severity 134
            // - 128 = 6, and each is added only when its table has a name for it.
            int facility = Integer.parseInt(event.getString("priority")) / 8;
            int severity = Integer.parseInt(event.getString("priority")) - (facility * 8);

            if (FACILITIES.getString(String.valueOf(facility)) != null) {
              event.put("facility", FACILITIES.getString(String.valueOf(facility)));
            }

            if (SEVERITIES.getString(String.valueOf(severity)) != null) {
              event.put("severity", SEVERITIES.getString(String.valueOf(severity)));
            }
          }

          if (event.getValue("source.ip") != null) {
            // A value of ip:port:interface:name is split into four fields and ip:port:interface
            // into three; any other count of colon-separated parts leaves the value as it is.
            String s = event.getString("source.ip");
            if (s.split(":").length == 4) {
              event.put("source.ip", s.split(":")[0].trim());
              event.put("source.port", s.split(":")[1].trim());
              event.put("source.interface", s.split(":")[2].trim());
              event.put("source.resolved.name", s.split(":")[3].trim());
            }
            else if (s.split(":").length == 3) {
              event.put("source.ip", s.split(":")[0].trim());
              event.put("source.port", s.split(":")[1].trim());
              event.put("source.interface", s.split(":")[2].trim());
            }
          }

          if (event.getValue("destination.ip") != null) {
            // Destination endpoints are split by the same rule.
            String s = event.getString("destination.ip");
            if (s.split(":").length == 4) {
              event.put("destination.ip", s.split(":")[0].trim());
              event.put("destination.port", s.split(":")[1].trim());
              event.put("destination.interface", s.split(":")[2].trim());
              event.put("destination.resolved.name", s.split(":")[3].trim());
            }
            else if (s.split(":").length == 3) {
              event.put("destination.ip", s.split(":")[0].trim());
              event.put("destination.port", s.split(":")[1].trim());
              event.put("destination.interface", s.split(":")[2].trim());
            }
          }
        }

        //Add flow for SonicWall Traffic
        if (event.containsKey("event.category") && "SonicWall Traffic".equalsIgnoreCase(event.getString("event.category"))) {
          // The flow is built only for SonicWall Traffic events and starts from
          // DEFAULT_FLOW_FIELDS.copy(), so keys whose fields are missing from the event keep what
          // that copy holds.
          JsonObject flow = DEFAULT_FLOW_FIELDS.copy();
          for (Map.Entry<String, String> field : FLOW_FIELDS.entrySet()) {
            if (event.containsKey(field.getKey())) {
              // Ports and duration are stored as numbers; a non-numeric value throws, and the line
              // is reported as unparsed.
              if ("source.port".equalsIgnoreCase(field.getKey())) {
                flow.put("port_src", Long.valueOf(event.getString("source.port")));
              }
              else if ("destination.port".equalsIgnoreCase(field.getKey())) {
                flow.put("port_dst", Long.valueOf(event.getString("destination.port")));
              }
              else if ("duration".equalsIgnoreCase(field.getKey())) {
                flow.put("duration", Long.valueOf(event.getString("duration")));
              }
              else if ("protocol".equalsIgnoreCase(field.getKey())) {
                // Only the text before a slash is looked up, lower-cased, so TCP/https becomes
                // tcp.
                flow.put("ip_proto", PROTOCOL_MAPPER.getInteger(event.getString("protocol").split("/")[0].toLowerCase()));
              }
              else {
                flow.put(FLOW_FIELDS.get(field.getKey()), event.getValue(field.getKey()));
              }
            }
          }
          event.put("flow", flow);
        }

        // A time that matches here always replaces the received time.
        if (event.containsKey("timestamp") && !event.getString("timestamp").isEmpty()) {

          // Runs of whitespace in the date part are collapsed to one space so that it fits the
          // single-space formatter.
          matcher = TIMESTAMP_PATTERN.matcher(event.getString("timestamp"));
          if (matcher.find() && matcher.group(1) != null) {

            if (matcher.group(2) != null){
              // A zone word after the time wins over event.timezone, and Java's
              // TimeZone.getTimeZone falls back to GMT for names it does not know.
              time = DATE_TIME_FORMATTER.withZone(DateTimeZone.forTimeZone(TimeZone.getTimeZone(matcher.group(2).trim()))).parseDateTime(matcher.group(1).replaceAll("\\s+", " ")).getMillis() / 1000L;
            }
            else if (event.containsKey("event.timezone")) {
              time = DATE_TIME_FORMATTER.withZone(DateTimeZone.forID(event.getString("event.timezone"))).parseDateTime(matcher.group(1).replaceAll("\\s+", " ")).getMillis() / 1000L;
            }
            else {
              time = DATE_TIME_FORMATTER.parseDateTime(matcher.group(1).replaceAll("\\s+", " ")).getMillis() / 1000L;
            }
          }

          // message is the raw line with every copy of the timestamp text removed; the delimiters
          // around the time= value stay behind.
          event.put("message", event.getString("event").replace(event.getString("timestamp"), "").trim());
        }
      }
      else {
        error = String.format("Unable to parser log, reason: %s", "No match found");
      }
    }
    catch(Exception e) {
      match = false;
      error = String.format("Unable to parser log, reason: %s", e.getMessage());
    }

    // The string timestamp is replaced by epoch seconds, or by null when there is no received time
    // and no parsable time.
    event.put("timestamp", time);

    return match ?  null : error;
  }
}
