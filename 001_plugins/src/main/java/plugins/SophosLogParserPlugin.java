/*
 * Parses a Sophos key=value log line held in the event's "event" field and writes the results back
 * into the same JsonObject. Keys found in the alias table become dotted field names. A leading
 * syslog priority yields facility and severity. From the aliased fields it derives a category,
 * byte and packet totals, a flow object for firewall records, and an epoch-seconds timestamp built
 * from the date and time fields. The method returns null on success or an error string, and it
 * writes "timestamp" in every case.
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

public class SophosLogParserPlugin implements LogParserPlugin {

  /**
   * Maps a log.type to its category name. Any other type becomes "Sophos " plus the type. The
   * constructor refills this static map, so every instance shares it and repeated construction
   * only overwrites the same two entries.
   */
  private static final Map<String, String> EVENT_CATEGORIES = new HashMap<>();

  /**
   * Captures key=value pairs whose value may contain spaces, as long as the next word is not
   * itself a key. For a=1 b=hello world c=x the pairs are (a,1), (b,"hello world") and (c,x): the
   * space before "world" is consumed because "world" is not followed by "=", while the space
   * before "c=" stops the value.
   */
  private static final Pattern PATTERN = Pattern.compile("(\\S+)=((?:\\S| (?!\\S+=))+)");

  private static final Pattern PRIORITY_PATTERN = Pattern.compile("<(\\d+)>");

  /**
   * Only keys listed here reach the event, and any other pair in the line is dropped. Lookups are
   * case-sensitive, so FTP_url matches but ftp_url does not.
   */
  private static final JsonObject FIELD_ALIASES  = new JsonObject("{\"reason\":\"reason\",\"file_path\":\"file.path\",\"av_policy_name\":\"antivirus.policy.name\",\"localinterfaceip\":\"local.interface.ip\",\"subject\":\"subject\",\"protocol\":\"protocol\",\"application_name\":\"application.name\",\"src_country_code\":\"source.country.code\",\"tran_dst_port\":\"translated.destination.port\",\"remoteinterfaceip\":\"remote.interface.ip\",\"icmp_code\":\"icmp.code\",\"mailid\":\"mail.id\",\"auth_mechanism\":\"authentication.mechanism\",\"from_email_address\":\"from.email.address\",\"to_email_address\":\"to.email.address\",\"domainname\":\"domain.name\",\"connectionname\":\"connection.name\",\"FTP_url\":\"ftp.url\",\"srczone\":\"source.zone\",\"tran_src_port\":\"translated.source.port\",\"filename\":\"file.name\",\"localnetwork\":\"local.network\",\"FTP_direction\":\"ftp.direction\",\"domain\":\"domain\",\"dstzone\":\"destination.zone\",\"application_technology\":\"application.technology\",\"email_subject\":\"email.subject\",\"status\":\"audit.status\",\"dst_country_code\":\"destination.country.code\",\"icmp_type\":\"icmp.type\",\"ipaddress\":\"ip.address\",\"dir_disp\":\"dir.disp\",\"user_name\":\"user.name\",\"in_interface\":\"in.interface\",\"ftpcommand\":\"ftp.command\",\"spamaction\":\"spam.action\",\"mailsize\":\"mail.size\",\"remotenetwork\":\"remote.network\",\"dst_domainname\":\"destination.domain.name\",\"virus\":\"virus\",\"dst_ip\":\"destination.ip\",\"sent_bytes\":\"sent.bytes\",\"srczonetype\":\"source.zone.type\",\"duration\":\"duration\",\"src_ip\":\"source.ip\",\"tran_src_ip\":\"translated.source.ip\",\"localgateway\":\"local.gateway\",\"tran_dst_ip\":\"translated.destination.ip\",\"client_physical_address\":\"client.physical.address\",\"recv_pkts\":\"received.packets\",\"dstzonetype\":\"destination.zone.type\",\"client_host_name\":\"client.host\",\"usergroupname\":\"user.group.name\",\"connectiontype\":\"connection.type\",\"out_interface\":\"out.interface\",\"application_category\":\"application.category\",\"src_mac\":\"source.mac\",\"sent_pkts\":\"sent.packets\",\"httpresponsecode\":\"http.response.code\",\"user_gp\":\"user.group\",\"category_type\":\"category.type\",\"url\":\"url\",\"file_size\":\"file.size\",\"src_port\":\"source.port\",\"recv_bytes\":\"received.bytes\",\"application\":\"application\",\"auth_client\":\"authentication.client\",\"dst_port\":\"destination.port\",\"src_domainname\":\"source.domain.name\",\"quarantine\":\"quarantine\",\"category\":\"category\",\"date\":\"date\",\"time\":\"time\",\"log_type\":\"log.type\",\"timezone\":\"timezone\"}");

  private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
  
  /**
   * Maps event fields to flow fields. bytes and packets are totals computed earlier in parse, so
   * they must exist before the flow is built. The iteration order of Map.of is unspecified, which
   * is harmless because each key writes its own flow field.
   */
  private static final Map<String, String> FLOW_FIELDS = Map.of(
          "source.ip", "ip_src",
          "source.port", "port_src",
          "destination.ip", "ip_dst",
          "destination.port", "port_dst",
          "duration", "duration",
          "bytes", "bytes",
          "packets", "packets",
          "protocol", "ip_proto");

  public SophosLogParserPlugin() {
    init();
  }
  
  private void init(){
    EVENT_CATEGORIES.put("WAF", "Sophos Web Application Firewall");
    EVENT_CATEGORIES.put("IPS", "Sophos Intrusion Prevention System");
  }

  @Override
  public String parse(JsonObject event) {
    boolean parsed = false;
    String error = String.format("Unable to parser log, reason: %s", "Unknown");
    // The received time is the fallback. It survives when the line has no date and time pair or
    // when an exception occurs before a parsed time replaces it.
    Long timestamp = event.getLong("event.received.time");
    try {
      Matcher matcher = PATTERN.matcher(event.getString("event"));
      if (matcher.find()) {
        // Set before any conversion. A later exception, such as a bad number or an unknown zone,
        // is reported, and the event keeps the fields already written.
        parsed = true;
        // The first key can carry the syslog priority prefix. For "<30>device=SFW" the key is
        // "<30>device" until the split below reduces it to "device".
        String key = matcher.group(1).trim();
        Matcher priorityPatternMatcher = PRIORITY_PATTERN.matcher(key);
        if (priorityPatternMatcher.find()) {
          key = key.split(">")[1].trim();
          event.put("priority", priorityPatternMatcher.group(1).trim());
          // Priority splits into facility and level. For example, 30 gives facility 30/8 = 3 and
          // level 30 - 24 = 6, and each is written only if the FACILITIES or SEVERITIES lookup
          // knows it.
          int facility = Integer.parseInt(priorityPatternMatcher.group(1).trim()) / 8;
          int logLevel = Integer.parseInt(priorityPatternMatcher.group(1).trim()) - (facility * 8);
          if (FACILITIES.getString(String.valueOf(facility)) != null)
            event.put("facility", FACILITIES.getString(String.valueOf(facility)));
          if (SEVERITIES.getString(String.valueOf(logLevel)) != null)
            event.put("severity", SEVERITIES.getString(String.valueOf(logLevel)));
        }
        // The first pair is written even when its value is empty after quotes are stripped,
        // whereas the loop below skips empty values.
        if (FIELD_ALIASES.containsKey(key))
          event.put(FIELD_ALIASES.getString(key), matcher.group(2).trim().replace("\"", ""));
        while (matcher.find()) {
          if (FIELD_ALIASES.containsKey(matcher.group(1).trim()) && !matcher.group(2).trim().replace("\"", "").isEmpty())
            event.put(FIELD_ALIASES.getString(matcher.group(1).trim()), matcher.group(2).trim().replace("\"", ""));
        }
        // With no log.type, getString yields null, which the map does not contain, so the category
        // becomes "Sophos null".
        event.put("event.category", EVENT_CATEGORIES.containsKey(event.getString("log.type"))?EVENT_CATEGORIES.get(event.getString("log.type")): "Sophos " + event.getString("log.type"));
        
        // Received and sent counts are added. For received 100 and sent 50, bytes is 150. With
        // only sent present, the sum starts from 0. A non-numeric count throws and is reported
        // through the catch.
        long value = 0;
        if (event.containsKey("received.bytes")) {
          value = Long.parseLong(event.getValue("received.bytes").toString());
          event.put("bytes", value);
        }
        if (event.containsKey("sent.bytes")) {
          value = value + Long.parseLong(event.getValue("sent.bytes").toString());
          event.put("bytes", value);
        }
        // Reset so the packet total does not start from the byte total.
        value = 0;
        if (event.containsKey("received.packets")) {
          value = Long.parseLong(event.getValue("received.packets").toString());
          event.put("packets", value);
        }
        if (event.containsKey("sent.packets")) {
          value = value + Long.parseLong(event.getValue("sent.packets").toString());
          event.put("packets", value);
        }

        // A flow is built only for records whose category is "Sophos Firewall", which requires a
        // log.type of "Firewall" in any case.
        if(event.containsKey("event.category") && "Sophos Firewall".equalsIgnoreCase(event.getString("event.category"))){
        	//Create Flow Object for flow capable devices 
        	 JsonObject flow = DEFAULT_FLOW_FIELDS.copy();
            for(Map.Entry<String, String> field : FLOW_FIELDS.entrySet()){
                //if event contains the flow field
                if(event.containsKey(field.getKey())){
                	// Ports and duration are stored as text, so they are converted to Long here. A
                	// non-numeric value throws and fails the whole parse.
                	if("source.port".equalsIgnoreCase(field.getKey())){
                		flow.put("port_src", Long.valueOf(event.getString(field.getKey())));
                	}else if("destination.port".equalsIgnoreCase(field.getKey())){
                		flow.put("port_dst", Long.valueOf(event.getString(field.getKey())));
                	}else if("duration".equalsIgnoreCase(field.getKey())){
                		flow.put("duration", Long.valueOf(event.getString("duration")));
                	}else if("protocol".equalsIgnoreCase(field.getKey())){
                		// The protocol name is looked up in lower case. A name the mapper lacks
                		// puts a null ip_proto.
                		flow.put("ip_proto", PROTOCOL_MAPPER.getInteger(event.getString("protocol").toLowerCase()));
                	}
                	else{     	
                		// Covers source.ip, destination.ip, bytes and packets, which are copied as
                		// they stand. bytes and packets are already Long.
                		flow.put(FLOW_FIELDS.get(field.getKey()), event.getValue(field.getKey()));
                	}
                }
            }
        	event.put("flow", flow);
        }

        if (event.containsKey("date") && event.containsKey("time")) {
          // The date and time are removed so they do not remain as separate fields once folded
          // into the timestamp.
          String date = event.remove("date").toString();
          String time = event.remove("time").toString();
          // A non-blank timezone from the log line takes precedence. Otherwise event.timezone is
          // used, and without either the JVM default zone applies.
          if (!event.containsKey("timezone") || event.getString("timezone").trim().isEmpty()) {
            if(event.containsKey("event.timezone")){
              timestamp = DATE_TIME_FORMATTER.withZone(DateTimeZone.forID(event.getString("event.timezone"))).parseDateTime(date + " " + time).getMillis() / 1000L;
            }
            else{
              timestamp = DATE_TIME_FORMATTER.parseDateTime(date + " " + time).getMillis() / 1000L;
            }
          } else {
            // TimeZone.getTimeZone returns GMT for an ID it does not recognise, whereas
            // DateTimeZone.forID above throws.
            timestamp = DATE_TIME_FORMATTER.withZone(DateTimeZone.forTimeZone(TimeZone.getTimeZone(event.getString("timezone").trim()))).parseDateTime(date + " " + time).getMillis() / 1000L;
          } 
          event.remove("timezone");
          // message is the raw line with every occurrence of the date and the first occurrence of
          // the time removed.
          event.put("message", event.getString("event").replace(date, "").replaceFirst(time, "").trim());
        }

      } else {
        error = String.format("Unable to parser log, reason: %s", "No match found");
      } 
    } catch (Exception exception) {
      parsed = false;
      error = String.format("Unable to parser log, reason: %s", exception.getMessage());
    } 
    // Written whether parsing succeeded or not, so consumers always see either the parsed or the
    // received epoch seconds.
    event.put("timestamp", timestamp);
    return parsed ? null : error;
  }
}
