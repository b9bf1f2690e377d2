/*
 * Parses an Aruba syslog line from the event's "event" string into fields of the same JsonObject,
 * and returns null on success or a reason text. The header PATTERN must match first; it yields the
 * date, the sending host and the rest of the line. Only then is each regex in the shared PATTERNS
 * map tried against the whole raw line, not just the rest, and each one that matches writes its
 * captures under the names in its JsonArray. The header date is then converted to epoch seconds in
 * "timestamp".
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

public class ArubaLogParserPlugin implements LogParserPlugin {

	private static final Pattern PATTERN = Pattern.compile(
			"^((?:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\\s+\\d+\\s+\\d+:\\d+:\\d+\\s+\\d+)"
					+ "\\s+(<[^>]+>|[^\\s]+)\\s+(.*)");

	/**
	 * Each key's groups map by position to the names in its array: group 1 to index 0, and so on.
	 * A group that is null or empty leaves that name unset.
	 */
	private static final Map<Pattern, JsonArray> PATTERNS = new HashMap<>();

	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("MMM d HH:mm:ss yyyy");

	/**
	 * Fills the static PATTERNS shared by all instances, once, when the class loads.
	 */
	static {
		init();
	}

	private static void init() {
		PATTERNS.put(Pattern
				.compile(
						"<(\\S+) (\\S+)\\>\\s+(\\w*)(?:\\[\\d+\\]|\\-|):\\s(.*)client\\s(\\S+)\\shostname updated to (\\S+)"),
				new JsonArray().add("ap.ip").add("ap.mac").add("program").add("message.info").add("client.ip")
						.add("new.host.name"));

		PATTERNS.put(Pattern
				.compile("(\\w*)(?:\\[\\d+\\]|\\-|):\\s+\\<\\S+\\>\\s+\\<\\S+\\>"
						+ "\\s+\\<(\\S+) (\\S+)\\>\\s(.*),\\s+mac-(\\S+)\\s+bssid-(\\S+)\\s+essid-(.*)\\."),
				new JsonArray().add("program").add("ap.ip").add("ap.mac").add("message.info").add("mac.address")
						.add("bssid").add("essid"));

		PATTERNS.put(Pattern
				.compile("(\\w*)(?:\\[\\d+\\]|\\-|):\\s+\\<\\S+\\>\\s+\\<\\S+\\>\\s+\\<(\\S+) "
						+ "(\\S+)\\>\\s+(\\S+)\\s+srcip=(\\S+)\\s+srcport=(\\d+)\\s+dstip=(\\S+)"
						+ "\\s+dstport=(\\d+),.*clientip=(\\S+)\\s+clientmac=(\\S+),\\s+action=(\\S+)"),
				new JsonArray().add("program").add("ap.ip").add("ap.mac").add("protocol").add("source.ip").add("source.port")
						.add("destination.ip").add("destination.port").add("client.ip").add("client_mac").add("action"));

		PATTERNS.put(Pattern.compile("(\\w*)(?:\\[\\d+\\]|\\-|):\\s+\\<\\S+\\>\\s+\\<\\S+\\>"
				+ "\\s+\\<(\\S+) (\\S+)\\>\\s+(\\S+)\\s+srcip=(\\S+)\\s+srcport=(\\d+)"
				+ "\\s+dstip=(\\S+)\\s+dstport=(\\d+),\\s+action=(\\S+)"),
				new JsonArray().add("program").add("ap.ip").add("ap.mac").add("protocol").add("source.ip").add("source.port")
						.add("destination.ip").add("destination.port").add("action"));

		PATTERNS.put(Pattern
				.compile("(\\w*)(?:\\[\\d+\\]|\\-|):\\s+\\<\\S+\\>\\s+\\<\\S+\\>"
						+ "\\s+\\<(\\S+) (\\S+)\\>\\s+(\\S+)\\s+srcip=(\\S+)\\s+srcport=(\\d+)"
						+ "\\s+dstip=(\\S+)\\s+dstport=(\\d+)"),
				new JsonArray().add("program").add("ap.ip").add("ap.mac").add("protocol").add("source.ip").add("source.port")
						.add("destination.ip").add("destination.port"));

		PATTERNS.put(Pattern
				.compile("(\\w*)(?:\\[\\d+\\]|\\-|):\\s+\\<\\S+\\>\\s+\\<\\S+\\>"
						+ "\\s+\\<(\\S+) (\\S+)\\>.*SSID\\s+=\\s+(.*)BSSID\\s+=\\s+(\\S+)"),
				new JsonArray().add("program").add("ap.ip").add("ap.mac").add("ssid").add("bssid"));

		PATTERNS.put(
				Pattern.compile("(\\w*)(?:\\[\\d+\\]|\\-|):\\s+\\<\\S+\\>\\s+\\<\\S+\\>\\s+\\<(\\S+) (\\S+)\\>(.*)"),
				new JsonArray().add("program").add("ap.ip").add("ap.mac").add("message.info"));

		PATTERNS.put(Pattern
				.compile("\\<(\\S+)\\s+(\\S+)\\>\\s+(?:\\S+:)\\s*User\\s+(\\S+) "
						+ "IP (\\S+)\\s+(.*)\\s(?:successfully)"),
				new JsonArray().add("ap.ip").add("ap.mac").add("user.name").add("source.ip").add("message.info"));

		PATTERNS.put(
				Pattern.compile("\\<(\\S+)\\s+(\\S+)\\>\\s+(?:\\S+:)\\s*User\\s+(\\S+) IP (\\S+)\\s+(.*)\\s(?:fail)"),
				new JsonArray().add("ap.ip").add("ap.mac").add("user.name").add("source.ip").add("reason"));

		PATTERNS.put(Pattern.compile("\\<(\\S+) (\\S+)\\> AP (\\S+): Client (\\S+)\\s+(.*)"),
				new JsonArray().add("ap.ip").add("ap.mac").add("source.ip").add("mac.address").add("message.info"));

		PATTERNS.put(Pattern
				.compile("\\<(\\S+) (\\S+)\\>\\s+(?:\\|+\\S+\\|)\\s+(?:\\S+):\\s+(?:SSID Change)\\s(?:#\\d+):"
						+ "\\s(?:\\S+)\\s(\\S+) Old SSID (\\S+) New SSID (.*)"),
				new JsonArray().add("ap.ip").add("ap.mac").add("mac.address").add("ssid").add("new.ssid"));

		// This entry needs only a "<token token>" pair, so it also matches any line that holds
		// such a pair, and it writes ap.ip, ap.mac and message.info again.
		PATTERNS.put(Pattern.compile("\\<([^<>\\s]+) ([^<>\\s]+)\\>(.*)"), new JsonArray().add("ap.ip")
				.add("ap.mac").add("message.info"));
	}

	@Override
	public String parse(JsonObject event) {

		boolean isGrokParsed = false;
		String cause = String.format("Unable to parser log, reason: %s", "Unknown");
		Long timestamp = event.getLong(EVENT_RECEIVED_TIMESTAMP);
		
		try {

			String message = event.getString("event");

			Matcher m = PATTERN.matcher(message);

			if (m.find()) {
				
				isGrokParsed = true;

				if (m.group(1) != null && !m.group(1).isEmpty()) {
					// Runs of spaces are collapsed so the "MMM d" formatter accepts a padded day:
					// "Jan  5 10:20:30 2024" becomes "Jan 5 10:20:30 2024".
					event.put("timestamp", m.group(1).trim().replaceAll("\\s+", " "));
				}

				if (m.group(2) != null && !m.group(2).isEmpty()) {
					event.put("host.name", m.group(2).trim());

					if (m.group(3) != null && !m.group(3).isEmpty()) {
						event.put("message", m.group(3).trim());
					}

				}
				event.put("event.category", "Aruba Log");
			}
			
			if (isGrokParsed) {

				// Every entry is applied, with no break, so several patterns can fill fields from
				// the same line. HashMap iteration order is not defined, so when two matches set
				// the same key, the one visited later keeps its value.
				for (Map.Entry<Pattern, JsonArray> entry : PATTERNS.entrySet()) {
					m = entry.getKey().matcher(message);

					if (m.find()) {
						for (int i = 0; i < m.groupCount() && i < entry.getValue().size(); i++) {
							if (m.group(i + 1) != null && !m.group(i + 1).isEmpty()) {
								event.put(entry.getValue().getString(i), m.group(i + 1).trim());
							}
						}

						// Whenever a pattern matches and the raw line contains "SNMP",
						// message.info is replaced by the text from the first "SNMP" to the end,
						// overriding that pattern's own message.info capture.
						if (message.contains("SNMP")) {
							event.put("message.info", message.substring(message.indexOf("SNMP")));
						}
					}
				}

			} else {
				// Without the header match, no sub-pattern runs and no field is added.
				cause = String.format("Unable to parser log, reason: %s", "No match found");
			}

		} catch (Exception e) {
			isGrokParsed = false;
			cause = String.format("Unable to parser log, reason: %s", e.getMessage());
		}
		
		// A timestamp that fails to parse is reported as the cause. This also runs when the header
		// did not match but the event already held "timestamp".
		try {
			if (event.containsKey("timestamp") && !event.getString("timestamp").isEmpty()) {
				if (event.containsKey("event.timezone")) {
					timestamp = DATE_TIME_FORMATTER
							.withZone(DateTimeZone.forID(event.getString("event.timezone")))
							.parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000;
				} else {
					timestamp = DATE_TIME_FORMATTER
							.parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000;
				}
			}
		} catch (Exception e) {
			isGrokParsed = false;
			cause = String.format("Unable to parser log, reason: %s", e.getMessage());
		}

		// If no timestamp was converted, the value read from "event.received.time" is stored.
		event.put("timestamp", timestamp);

		return isGrokParsed ? null : cause;
	}
}
