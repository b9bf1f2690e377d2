/*
 * Parses a Check Point firewall syslog line from the event's "event" string into fields of the
 * same JsonObject, and returns null on success or a reason text. The header PATTERN yields an ISO
 * date ending in Z, the device name, the device id and the rest of the line. The rest is split
 * into whitespace tokens of the form key:value, and only keys on the allowed list are kept, under
 * their own names. The header date then becomes epoch seconds in "timestamp".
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

public class CheckPointFirewallLogParserPlugin implements LogParserPlugin {

	/**
	 * The trailing "Z" is inside group 1.
	 */
	private static final Pattern PATTERN = Pattern.compile(
			"(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z)\\s+(\\S+)\\s+CheckPoint\\s+(\\d+)(.*)");

	private static final JsonArray FIELDS = new JsonArray().add("timestamp").add("device.name").add("device.id").add("message");

	/**
	 * Holds one entry; parse reads only its name list, which serves as the list of allowed keys.
	 */
	private static final Map<Pattern, JsonArray> PATTERNS = new HashMap<>();

	/**
	 * The Z is read as the UTC offset, so neither "event.timezone" nor the JVM default zone moves
	 * the instant.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

	static {
		init();
	}

	private static void init() {
		PATTERNS.put(Pattern.compile("([^?\\-\\[:\\,|\\;|\\/]+\\S):([^\\;\\]]+)"),
				new JsonArray().add("action").add("flags").add("ifdir").add("ifname").add("logid")
						.add("loguid").add("origin").add("originsicname").add("sequencenum").add("time")
							.add("version").add("policy.id.tag").add("dst").add("inzone").add("layer.name")
							.add("layer.uuid").add("match.id").add("parent.rule").add("s.port").add("service")
							.add("service.id").add("src").add("xlatedport").add("xlatedst").add("xlatesport")
							.add("xlatesrc").add("outzone"));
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

				for (int i = 0; i < m.groupCount() && i < FIELDS.size(); i++) {
					if (m.group(i + 1) != null && !m.group(i + 1).isEmpty()) {
						event.put(FIELDS.getString(i), m.group(i + 1).trim());
					}
				}

				if (event.containsKey("message")) {

					// The map has a single entry, so the first key from the iterator gives its
					// name list.
					JsonArray allowedKeys = PATTERNS.get(PATTERNS.keySet().iterator().next());

					for (String token : event.getString("message").split("\\s+")) {
						// Splitting at the first colon keeps later colons in the value, so
						// "time:10:20:30" gives key "time" and value "10:20:30". Values with
						// spaces are cut at the first space, and quotes or semicolons on the token
						// stay in the value.
						String[] keyValue = token.split(":", 2);

						if (keyValue.length == 2) {
							String key = keyValue[0].trim();
							String value = keyValue[1].trim();

							for (int i = 0; i < allowedKeys.size(); i++) {
								if (allowedKeys.getString(i).equals(key)) {
									event.put(key, value);
									break;
								}
							}
						}
					}

					// This is set whenever a message exists, even if no token matched an allowed
					// key.
					event.put("event.category", "Checkpoint Management Firewall Log");
				}

				if (event.containsKey("timestamp") && !event.getString("timestamp").isEmpty()) {
					if (event.containsKey("event.timezone")) {
						timestamp = DATE_TIME_FORMATTER
								.withZone(DateTimeZone.forID(event.getString("event.timezone")))
								.parseDateTime(event.getString("timestamp").trim())
								.getMillis() / 1000;
					} else {
						timestamp = DATE_TIME_FORMATTER
								.parseDateTime(event.getString("timestamp").trim())
								.getMillis() / 1000;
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
