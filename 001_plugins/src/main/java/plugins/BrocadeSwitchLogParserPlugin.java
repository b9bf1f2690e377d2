/*
 * Parses a Brocade switch syslog line from the event's "event" string into fields of the same
 * JsonObject, and returns null on success or a reason text. The header PATTERN yields a date
 * without a year, a category and the message. The message is then tried against the PATTERNS
 * regexes, and the first one that matches fills its named fields. Last, the date is turned into
 * epoch seconds in "timestamp", with the current year set.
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

public class BrocadeSwitchLogParserPlugin implements LogParserPlugin {

	/**
	 * Because ".*" is greedy, the date group ends at the last "digits time" run before " host
	 * category:". For example, "Jan 05 10:20:30 sw1 STP: VLAN 10" gives timestamp "Jan 05
	 * 10:20:30", category "STP" and message "VLAN 10" after trimming.
	 */
	private static final Pattern PATTERN = Pattern
			.compile("((?:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\\s.*"
					+ "\\d+\\s+\\d+:\\d+:\\d+)\\s+\\S+\\s+(\\S+):(.*)");

	/**
	 * These name groups 1 to 3 of PATTERN in order; "category" is a separate key from
	 * "event.category".
	 */
	private static final JsonArray PATTERN_FIELDS = new JsonArray().add("timestamp")
			.add("category").add("message");

	/**
	 * Each message regex maps its groups by position to its names. Only the first match in map
	 * iteration order is used, and HashMap order is not defined, so a message that fits two
	 * regexes may be filled by either one.
	 */
	private static final Map<Pattern, JsonArray> PATTERNS = new HashMap<>();

	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("MMM dd HH:mm:ss");

	static {
		init();
	}

	private static void init() {
		// <PRI>: Interface 49, state DOWN encountered reason code 67
		PATTERNS.put(Pattern.compile("Interface (.*),\\s*state (\\S+)"),
				new JsonArray().add("interface.port").add("current.status"));

		// <PRI>: Configured from telnet by admin on 10.32.127.29 (TELNET/SSH/WebTool(HTTP))
		PATTERNS.put(Pattern.compile("Configured from \\S+ by (\\S+) on (\\S+) \\((\\S+)\\)"),
				new JsonArray().add("user.name").add("host.name").add("connection.type"));

		// <PRI>: snmpd.conf was changed by admin from SNMP client 10.3.1.8. Internal ID : 0
		PATTERNS.put(Pattern.compile("(\\S+) was changed by (\\S+) from (\\S+) client (\\S+)"),
				new JsonArray().add("config.type").add("user.name").add("access.type").add("source.ip"));

		// For example, "VLAN 10 Port 1/1/5 STP State -> FORWARDING (DOT1wTransition)" gives
		// vlan.id 10, interface.port 1/1/5, interface.state FORWARDING and reason DOT1wTransition.
		PATTERNS.put(
				Pattern.compile("VLAN (\\d+) Port (\\S+) "
						+ "STP State\\s*->\\s*(\\S+)\\s*\\((\\S+)\\)"),
				new JsonArray().add("vlan.id").add("interface.port").add("interface.state").add("reason"));

		PATTERNS.put(Pattern.compile("VLAN (\\d+) Port (\\S+) Bridge TC Event \\((\\S+)\\)"),
				new JsonArray().add("vlan.id").add("interface.port").add("reason"));

		PATTERNS.put(
				Pattern.compile("(telnet|Web|SSH) logout by (\\S+).*from src IP (\\S+) from src MAC "
						+ "(\\S+) from (.*)mode|(telnet|Web|SSH) logged out by (\\S+).*from src IP (\\S+)"),
				new JsonArray().add("access.type").add("user.name").add("source.ip").add("source.mac").add("mode")
						.add("access.type").add("user.name").add("source.ip"));

		PATTERNS.put(
				Pattern.compile("(telnet|Web|SSH) login by (\\S+).*from src IP (\\S+) from src MAC (\\S+) "
						+ "to (.*)mode|(telnet|Web|SSH) login by (\\S+).*from src IP (\\S+)"),
				new JsonArray().add("access.type").add("user.name").add("source.ip").add("source.mac").add("mode")
						.add("access.type").add("user.name").add("source.ip"));

		// <PRI>: Web access by admin from src IP 10.137.3.183 rejected
		PATTERNS.put(
				Pattern.compile("(Web|telnet|SSH) access by (\\S+) from src IP (\\S+) rejected"),
				new JsonArray().add("access.type").add("user.name").add("source.ip"));

		// Group 3 is the session kind, such as "Web", and it is stored as access.type.
		PATTERNS.put(Pattern.compile("user (\\S+) added by (\\S+) user from "
				+ "(\\S+) session"), new JsonArray().add("dest.user").add("src.user").add("access.type"));

		// <PRI>: user guest deleted by userid user from Web session
		PATTERNS.put(Pattern.compile("user (\\S+) deleted by (\\S+) user from "
				+ "(\\S+) session"), new JsonArray().add("dest.user").add("src.user").add("access.type"));

		PATTERNS.put(Pattern.compile("WEB Server server (\\S+) by (\\S+) user from "
				+ "(\\S+) session"), new JsonArray().add("server.status").add("user.name").add("access.type"));
	}

	@Override
	public String parse(JsonObject event) {

		boolean isGrokParsed = false;
		String cause = String.format("Unable to parser log, reason: %s", "Unknown");
		Long timestamp = event.getLong("event.received.time");

		try {
			Matcher m = PATTERN.matcher(event.getString("event"));

			if (m.find()) {

				isGrokParsed = true;

				for (int i = 0; i < m.groupCount() && i < PATTERN_FIELDS.size(); i++) {
					if (m.group(i + 1) != null && !m.group(i + 1).isEmpty()) {
						event.put(PATTERN_FIELDS.getString(i), m.group(i + 1).trim());
					}
				}

				if (event.containsKey("message")) {

					for (Map.Entry<Pattern, JsonArray> entry : PATTERNS.entrySet()) {
						Matcher messageMatcher = entry.getKey().matcher(event.getString("message"));

						if (messageMatcher.find()) {
							for (int j = 0; j < messageMatcher.groupCount() && j < entry.getValue().size(); j++) {
								if (messageMatcher.group(j + 1) != null && !messageMatcher.group(j + 1).isEmpty()) {
									event.put(entry.getValue().getString(j), messageMatcher.group(j + 1).trim());
								}
							}

							// event.category is set only when a message regex matched; a line that
							// matches only the header still returns success without it.
							event.put("event.category", "Brocade Log");

							break;
						}
					}

				}

				if (event.containsKey("timestamp") && !event.getString("timestamp").isEmpty()) {
					if (event.containsKey("event.timezone")) {
						// withYear replaces the year in the zone of the parsed value, so the
						// wall-clock time read in "event.timezone" is kept.
						timestamp = DATE_TIME_FORMATTER.withZone(DateTimeZone.forID(event.getString("event.timezone")))
								.parseDateTime(event.getString("timestamp").trim()).withYear(DateTime.now().getYear()).getMillis() / 1000;
					} else {
						// The line carries no year, so the current year is set, for example on
						// "Jan 05 10:20:30".
						timestamp = DATE_TIME_FORMATTER.parseDateTime(event.getString("timestamp").trim())
								.withYear(DateTime.now().getYear()).getMillis() / 1000;
					}
				}
			} else {
				cause = String.format("Unable to parser log, reason: %s", "No match found");
			}

		} catch (Exception e) {
			isGrokParsed = false;
			cause = String.format("Unable to parser log, reason: %s", e.getMessage());
		}

		event.put("timestamp", timestamp);

		return isGrokParsed ? null : cause;
	}

}
