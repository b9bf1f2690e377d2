/*
 * Parses a Fortinet key=value log line from the record's "event" string into named fields on the
 * same JsonObject. A four-way header regex fills the base fields, and the syslog priority is split
 * into facility and severity. The remaining pairs are kept only when their key has an alias, and
 * they are stored under that alias. Byte and packet totals are then derived, and traffic records
 * get a flow object. Date and time are turned into epoch seconds, and message is rebuilt from the
 * raw line. parse returns null on success and an error string otherwise; timestamp is written in
 * both cases.
 */
package plugins;

import io.vertx.core.json.JsonObject;

import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@SuppressWarnings("deprecation")
public class FortinetLogParserPlugin implements LogParserPlugin
{
	/**
	 * Static map shared by all instances and filled again by every constructor call with the same
	 * pairs. Keys are lowercased type values, and values are the category text stored on the
	 * record.
	 */
	private static final Map<String, String> EVENT_CATEGORIES = new HashMap<>();
	/**
	 * Same value rule as the other parsers: a value spans single spaces until the next key= token,
	 * so "msg=\"User login\" status=ok" gives msg with the quoted text and status=ok.
	 */
	private static final Pattern			 PATTERN = Pattern.compile("(\\S+)=((?:\\S| (?!\\S+=))+)");
	/**
	 * The four alternatives are tried in this order: devname and tz both present, tz only, devname
	 * only, and neither. In those with devname, only whitespace may sit between the time value and
	 * devname=. Each has an optional <number> prefix, matches logid without capturing it, and ends
	 * with a group holding everything after the vd value.
	 */
	private static final Pattern			 DEFAULT_PATTERN = Pattern.compile(
																					 "(?:<(\\d+)>)?date=(\\d+-\\d+-\\d+)\\s.*time=(\\d+:\\d+:\\d+)\\s*devname=(\\S+)\\s.*tz=(\\S+)\\s.*logid=(?:\\S+)\\s.*type=(\\S+)\\s.*subtype=(\\S+)\\s.*level=(\\S+)\\s.*vd=(\\S+)(.*)" +
																					 "|(?:<(\\d+)>)?date=(\\d+-\\d+-\\d+)\\s.*time=(\\d+:\\d+:\\d+)\\s.*tz=(\\S+)\\s.*logid=(?:\\S+)\\s.*type=(\\S+)\\s.*subtype=(\\S+)\\s.*level=(\\S+)\\s.*vd=(\\S+)(.*)" +
																					 "|(?:<(\\d+)>)?date=(\\d+-\\d+-\\d+)\\s.*time=(\\d+:\\d+:\\d+)\\s*devname=(\\S+)\\s.*logid=(?:\\S+)\\s.*type=(\\S+)\\s.*subtype=(\\S+)\\s.*level=(\\S+)\\s.*vd=(\\S+)(.*)" +
																					 "|(?:<(\\d+)>)?date=(\\d+-\\d+-\\d+)\\s.*time=(\\d+:\\d+:\\d+)\\s.*logid=(?:\\S+)\\s.*type=(\\S+)\\s.*subtype=(\\S+)\\s.*level=(\\S+)\\s.*vd=(\\S+)(.*)");

	// one field name per capture group, across all alternatives of DEFAULT_PATTERN
	private static final List<String>		 DEFAULT_FIELDS = List.of(
																					 "priority", "date", "time", "dev.name", "zone.offset", "type", "sub.type", "log.level", "virtual.domain", "message",
																					 "priority", "date", "time", "zone.offset", "type", "sub.type", "log.level", "virtual.domain", "message",
																					 "priority", "date", "time", "dev.name", "type", "sub.type", "log.level", "virtual.domain", "message",
																					 "priority", "date", "time", "type", "sub.type", "log.level", "virtual.domain", "message"
																			);

	/**
	 * Serves as both a filter and a rename table. Only trailing-text keys listed here are copied,
	 * under the mapped name. Several keys share a target: dstport, dport and dst_port all map to
	 * destination.port, so the last of them in the line wins. date, time and type map to
	 * themselves, so such pairs in the trailing text replace the header values.
	 */
	private static final JsonObject			 FIELD_ALIASES = new JsonObject("{\"reason\":\"reason\",\"remote\":\"remote\",\"hostname\":\"host.name\",\"fwserver_name\":\"firewall.server.name\",\"dstip\":\"destination.ip\",\"rai\":\"routing.area.identification\",\"expiry\":\"expiry\",\"threattype\":\"threat.type\",\"apn\":\"access.point.name\",\"app\":\"application\",\"opercountry\":\"operating.country\",\"profile\":\"profile\",\"dtype\":\"data.type\",\"filtercat\":\"filter.category\",\"version\":\"version\",\"ap\":\"physical.access\",\"filename\":\"file.name\",\"community\":\"community\",\"vcluster_state\":\"virtual.cluster.state\",\"size\":\"size\",\"cert-type\":\"certification.type\",\"sender\":\"sender\",\"urlfilterlist\":\"url.filter.list\",\"assigned\":\"assigned\",\"phase2_name\":\"phase2.name\",\"locip\":\"local.ip\",\"activity\":\"activity\",\"u-pkts\":\"used.packets\",\"catdesc\":\"category.description\",\"cpdlisraddr\":\"control.plane.isr.downlink.ip.address\",\"imsi\":\"international.mobile.subscriber.id\",\"virus\":\"virus\",\"u-sgsn\":\"user.plane.sgsn\",\"snetwork\":\"source.network\",\"attack\":\"attack.name\",\"srcmac\":\"source.mac\",\"cc\":\"carbon.copy\",\"lanin\":\"lan.incoming\",\"connection_type\":\"connection.type\",\"intf\":\"user.interface\",\"xauthuser\":\"xauth.user\",\"detectionmethod\":\"detection.method\",\"quotamax\":\"maximum.quota.allowed\",\"nsapi\":\"network.service.api\",\"exch\":\"exchange\",\"banword\":\"banned.word\",\"dst_port\":\"destination.port\",\"tranport\":\"nat.destination.port\",\"to\":\"receiver.address\",\"rcvdbyte\":\"received.bytes\",\"cfgpath\":\"config.path\",\"filetype\":\"file.type\",\"srcip\":\"source.ip\",\"banned_src\":\"banned.source\",\"agent\":\"agent\",\"cloudaction\":\"cloud.action\",\"dir\":\"direction\",\"ref\":\"reference\",\"ui\":\"user.interface\",\"esptransform\":\"esp.transform\",\"cpaddr\":\"control.address\",\"approfile\":\"application.profile\",\"keyword\":\"keyword\",\"ietype\":\"ie.type\",\"cfgattr\":\"config.attribute\",\"end-usr-address\":\"end.user.address\",\"count\":\"count\",\"outintf\":\"out.interface\",\"frametype\":\"frame.type\",\"cfgobj\":\"config.object\",\"daemon\":\"daemon\",\"uli\":\"user.location\",\"u-bytes\":\"used.bytes\",\"cpdladdr\":\"control.down.address\",\"port\":\"port\",\"name\":\"name\",\"tunnelip\":\"tunnel.ip\",\"dstcountry\":\"destination.country\",\"osversion\":\"os.version\",\"lanout\":\"lan.outgoing\",\"quotatype\":\"quota.type\",\"urltype\":\"url.type\",\"filefilter\":\"file.filter\",\"profiletype\":\"profile.type\",\"apscan\":\"apscan\",\"interface\":\"interface\",\"dst_int\":\"destination.interface\",\"duration\":\"duration\",\"rate\":\"rate\",\"securitymode\":\"security.mode\",\"license_used\":\"license.used\",\"configcountry\":\"config.country\",\"switchproto\":\"switch.protocal\",\"src_port\":\"source.port\",\"vpn\":\"vpn\",\"in_spi\":\"in.spi\",\"service\":\"service\",\"attackcontextid\":\"attack.context.id\",\"recipient\":\"recipient\",\"assign_ip\":\"assign.ip\",\"rcvdpkt\":\"received.packets\",\"gateway\":\"gateway\",\"vcluster\":\"virtual.cluster\",\"addr_type\":\"address.type\",\"dstport\":\"destination.port\",\"mgmtcnt\":\"management.count\",\"dintf\":\"device.interface\",\"ha_group\":\"ha.group\",\"banned_rule\":\"banned.rule\",\"license_limit\":\"license.limit\",\"remport\":\"remote.port\",\"dstname\":\"destination.name\",\"error_reason\":\"error.reason\",\"dns_ip\":\"dns.ip\",\"action\":\"action\",\"trandisp\":\"translation.type\",\"tunneltype\":\"tunnel.type\",\"quotaexceeded\":\"quota.exceeded\",\"cpuladdr\":\"control.panel.address\",\"init\":\"init\",\"method\":\"method\",\"sync_type\":\"sync.type\",\"vap\":\"virtual.access.point\",\"ip\":\"ip\",\"invalidmac\":\"invalid.mac\",\"clouduser\":\"cloud.user\",\"vdname\":\"vdom.name\",\"u-gsn\":\"user.gsn\",\"ruledata\":\"rule.data\",\"out_spi\":\"out.spi\",\"field\":\"field\",\"appact\":\"application.control\",\"remip\":\"remote.ip\",\"sync_status\":\"sync.status\",\"eventtype\":\"event.type\",\"sensitivity\":\"sensitivity\",\"status\":\"status\",\"ha-prio\":\"ha.priority\",\"espauth\":\"esp.authentication\",\"server\":\"server\",\"authproto\":\"authentication.protocol\",\"c-sgsn\":\"control.sgsn\",\"manuf\":\"manufacturer\",\"stacount\":\"station.count\",\"sentpkt\":\"sent.packets\",\"filesize\":\"file.size\",\"authgrp\":\"authentication.group\",\"local\":\"local\",\"from_vcluster\":\"from.virtual.cluster\",\"dport\":\"destination.port\",\"tamac\":\"transmitter.amac\",\"file\":\"file\",\"blocked\":\"blocked\",\"peer\":\"peer\",\"dstintf\":\"destination.interface\",\"msisdn\":\"mobile.subscriber\",\"dst_host\":\"destination.host\",\"ovrdtbl\":\"override.table\",\"infected\":\"infected\",\"unauthuser\":\"unauthenticated.user\",\"iptype\":\"ip.type\",\"url\":\"url\",\"acct_stat\":\"accounting.state\",\"dns_name\":\"dns.name\",\"wanout\":\"wan.outgoing\",\"deny_cause\":\"deny.cause\",\"c-pkts\":\"signaling.packets\",\"filtername\":\"filter.name\",\"ha_role\":\"ha.role\",\"attackcontext\":\"attack.context\",\"subject\":\"subject\",\"intercepted\":\"intercepted\",\"srccountry\":\"source.country\",\"mode\":\"mode\",\"devintfname\":\"device.interface.name\",\"reqtype\":\"registry.type\",\"host\":\"host\",\"from\":\"sender.address\",\"osname\":\"os.name\",\"group\":\"group\",\"oldwprof\":\"old.web.profile\",\"srcintf\":\"source.interface\",\"docsource\":\"document.source\",\"unauthusersource\":\"unauthenticated.user.source\",\"imei-sv\":\"imei.sv\",\"cpu\":\"cpu\",\"transip\":\"nat.source.ip\",\"user_data\":\"user.data\",\"vpntype\":\"vpn.type\",\"xauthgroup\":\"xauth.group\",\"wanin\":\"wan.incoming\",\"proto\":\"protocol\",\"app-type\":\"application.type\",\"handshake\":\"handshake\",\"u-ggsn\":\"user.ggsn\",\"error\":\"error\",\"peer_notif\":\"peer.notification\",\"vpntunnel\":\"vpn.tunnel\",\"filtertype\":\"filter.type\",\"total\":\"total\",\"security\":\"security\",\"mem\":\"memory.usage\",\"attachment\":\"attachment\",\"cat\":\"category\",\"addr\":\"address\",\"direction\":\"direction\",\"utmaction\":\"utm.action\",\"sentbyte\":\"sent.bytes\",\"stamac\":\"station.mac\",\"hbdn_reason\":\"hbdn.reason\",\"transport\":\"nat.source.port\",\"command\":\"command\",\"contenttype\":\"contenttype\",\"appcat\":\"application.category\",\"c-bytes\":\"signaling.bytes\",\"locport\":\"local.port\",\"srcname\":\"source.name\",\"tranip\":\"nat.destination.ip\",\"quarskip\":\"quarantine.skip\",\"srcport\":\"source.port\",\"daddr\":\"destination.address\",\"user\":\"user\",\"adgroup\":\"ad.group\",\"c-ggsn\":\"control.ggsn\",\"type\":\"type\",\"time\":\"time\",\"date\":\"date\",\"logdesc\":\"log.description\",\"level\":\"log.level\"}");
	/**
	 * Unlike the header regex, this format expects two-digit months and days when the text is
	 * parsed.
	 */
	private static final DateTimeFormatter	 DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * Maps a record field to its key inside the flow object; only entries present on the record
	 * are copied.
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
	public FortinetLogParserPlugin()
	{
		// Fills the shared category map before any parse call.
		init();
	}

	private void init()
	{
		EVENT_CATEGORIES.put("traffic", "Fortinet Traffic");
		EVENT_CATEGORIES.put("event", "Fortinet Event");
		EVENT_CATEGORIES.put("anomaly", "Fortinet Anomaly");
		EVENT_CATEGORIES.put("app", "Fortinet Application");
		EVENT_CATEGORIES.put("antivirus", "Fortinet Antivirus");
		EVENT_CATEGORIES.put("dlp", "Fortinet Data Leak Prevention");
		EVENT_CATEGORIES.put("dns", "Fortinet Domain Name Server");
		EVENT_CATEGORIES.put("email", "Fortinet Email");
		EVENT_CATEGORIES.put("gtp", "Fortinet GPRS Tunneling Protocol");
		EVENT_CATEGORIES.put("ips", "Fortinet Intrusion Prevention System");
		EVENT_CATEGORIES.put("voip", "Fortinet VoIP");
		EVENT_CATEGORIES.put("ssh", "Fortinet Secure Socket Shell");
		EVENT_CATEGORIES.put("waf", "Fortinet Web Application Firewall");
		EVENT_CATEGORIES.put("webfilter", "Fortinet Web Filtering");
	}

	@Override
	public String parse(JsonObject logRecord)
	{
		boolean parsed = false;
		String error = String.format("Unable to parser log, reason: %s", "Unknown");
		Long timestamp = logRecord.getLong("event.received.time");

		try
		{
			Matcher matcher = DEFAULT_PATTERN.matcher(logRecord.getString("event"));

			if (matcher.find())
			{
				parsed = true;

				// Only the alternative that matched has non-null groups, so this loop writes just
				// that alternative's fields. Values are trimmed and stripped of quotes, so
				// tz="+0100" is stored as +0100.
				for (int i = 0; i < DEFAULT_FIELDS.size(); i++)
					if (matcher.group(i+1) != null)
						logRecord.put(DEFAULT_FIELDS.get(i), matcher.group(i+1).trim().replace("\"", ""));

				// syslog priority = facility * 8 + severity
				if (logRecord.containsKey("priority"))
				{
					// A priority of 190 gives facility 23 and severity 6. Each is stored only when
					// FACILITIES or SEVERITIES has an entry for that number. Without a <number>
					// prefix the priority group is null, so this block is skipped.
					int facility = Integer.parseInt(logRecord.getString("priority").trim()) / 8;
					int logLevel = Integer.parseInt(logRecord.getString("priority").trim()) - (facility * 8);

					if (FACILITIES.getString(String.valueOf(facility)) != null)
						logRecord.put("facility", FACILITIES.getString(String.valueOf(facility)));

					if (SEVERITIES.getString(String.valueOf(logLevel)) != null)
						logRecord.put("severity", SEVERITIES.getString(String.valueOf(logLevel)));
				}

				// The trailing text is split into pairs and its raw copy dropped. message is set
				// again from the full line near the end.
				matcher = PATTERN.matcher(logRecord.getString("message"));

				logRecord.remove("message");

				// Pairs whose value is empty after trimming and quote stripping are skipped, so
				// they never overwrite an earlier value.
				while (matcher.find())
					if (FIELD_ALIASES.containsKey(matcher.group(1).trim()) && !matcher.group(2).trim().replace("\"", "").isEmpty())
						logRecord.put(FIELD_ALIASES.getString(matcher.group(1).trim()), matcher.group(2).trim().replace("\"", ""));

				// A type missing from the map still gets a category: type=utm yields "Fortinet
				// utm". The lookup is case-insensitive only because both sides are lowercase.
				logRecord.put("event.category", (EVENT_CATEGORIES.containsKey(logRecord.getString("type").toLowerCase())) ? EVENT_CATEGORIES.get(logRecord.getString("type").toLowerCase()) : "Fortinet " + logRecord.getString("type"));

				// bytes is received plus sent when both exist, or whichever one exists;
				// rcvdbyte=100 and sentbyte=50 give 150. The values are strings from the regex, so
				// a non-numeric one throws NumberFormatException and the record is reported as
				// failed.
				long value = 0;

                if (logRecord.containsKey("received.bytes"))
                {
                    value = Long.parseLong(logRecord.getValue("received.bytes").toString());
                    logRecord.put("bytes", value);
                }

                if (logRecord.containsKey("sent.bytes"))
                {
                    value += Long.parseLong(logRecord.getValue("sent.bytes").toString());
                    logRecord.put("bytes", value);
                }

                // Reset so the packet sum does not start from the byte total.
                value = 0;

                if (logRecord.containsKey("received.packets"))
                {
                    value = Long.parseLong(logRecord.getValue("received.packets").toString());
                    logRecord.put("packets", value);
                }

                if (logRecord.containsKey("sent.packets"))
                {
                    value += Long.parseLong(logRecord.getValue("sent.packets").toString());
                    logRecord.put("packets", value);
                }

                // Only records whose type maps to "Fortinet Traffic" get a flow object.
                if (logRecord.containsKey("event.category") && "Fortinet Traffic".equalsIgnoreCase(logRecord.getString("event.category")))
                {
                    // Works on a copy so the shared template is not altered from one record to the
                    // next.
                    JsonObject flow = DEFAULT_FLOW_FIELDS.copy();

                    for (Map.Entry<String, String> field : FLOW_FIELDS.entrySet())
                    {
                        if (logRecord.containsKey(field.getKey()))
                        {
                            // Ports and duration are held as regex text and converted to Long
                            // here. A non-numeric value throws and fails the whole parse. bytes
                            // and packets are already Long, and the rest are copied as stored.
                            if ("source.port".equalsIgnoreCase(field.getKey()))
                                flow.put("port_src", Long.valueOf(logRecord.getString("source.port")));
                            else if ("destination.port".equalsIgnoreCase(field.getKey()))
                                flow.put("port_dst", Long.valueOf(logRecord.getString("destination.port")));
                            else if ("duration".equalsIgnoreCase(field.getKey()))
                                flow.put("duration", Long.valueOf(logRecord.getString("duration")));
                            else
                                flow.put(FLOW_FIELDS.get(field.getKey()), logRecord.getValue(field.getKey()));
                        }
                    }

                    logRecord.put("flow", flow);
                }

                // date and time are removed from the record. The parse zone comes from the header
                // tz when present, then from event.timezone, then from the JVM default.
                if (logRecord.containsKey("date") && logRecord.containsKey("time"))
                {
                    String date = logRecord.remove("date").toString();
                    String time = logRecord.remove("time").toString();
                    String offset = logRecord.getString("zone.offset");

                    if (offset == null || offset.trim().isEmpty())
                    {
                        if (logRecord.containsKey("event.timezone"))
                            timestamp = DATE_TIME_FORMATTER.withZone(DateTimeZone.forID(logRecord.getString("event.timezone"))).parseDateTime(date + " " + time).getMillis()/1000;
                        else
                        	timestamp = DATE_TIME_FORMATTER.parseDateTime(date + " " + time).getMillis()/1000;
                    }
                    else
                    {
                        // tz holds an offset such as +0530, which ZoneOffset.of reads as 19800
                        // seconds, so parsing uses a fixed +05:30 zone. Text that is not an offset
                        // throws DateTimeException and is reported as the error.
                        timestamp = DATE_TIME_FORMATTER.withZone(DateTimeZone.forOffsetMillis(ZoneOffset.of(offset.trim()).getTotalSeconds() * 1000)).parseDateTime(date + " " + time).getMillis()/1000;
                    }

                    logRecord.remove("zone.offset");
                    // The raw line loses its "date=" pair and its first "time=" pair. For example,
                    // "date=D time=T devname=fw1" becomes "devname=fw1" after the trim.
                    logRecord.put("message", logRecord.getString("event").replace("date=" + date, "").replaceFirst("time=" + time, "").trim());
                }
			}
			else
				error = String.format("Unable to parser log, reason: %s", "No match found");
		}
		catch (Exception exception)
		{
			parsed = false;
			error = String.format("Unable to parser log, reason: %s", exception.getMessage());
		}

        // Runs on every path. A failed parse keeps event.received.time unless the date step had
        // already completed.
        logRecord.put("timestamp", timestamp);

		return (parsed) ? null : error;
	}
}
