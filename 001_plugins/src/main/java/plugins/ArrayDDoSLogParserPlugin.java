/*
 * Parses an Array DDoS syslog line from the event's "event" string into fields of the same
 * JsonObject, and returns null on success or a reason text on failure. A header regex splits the
 * line into five parts, named in order by FIELDS. The trailing part is then scanned for "label:
 * value" pairs, and only labels listed in MESSAGE_FIELDS are copied, under their mapped keys.
 * Last, the header date is turned into epoch seconds and written to "timestamp".
 */
package plugins;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ArrayDDoSLogParserPlugin implements LogParserPlugin {

	private static final JsonArray FIELDS = new JsonArray().add("timestamp").add("log.type").add("id")
			.add("log.description").add("message");

	private static final Map<String, String> MESSAGE_FIELDS = Map.of("source IP", "source_ip", "destination IP",
			"destination_ip", "destination port", "destination_port", "zone", "zone", "service", "service", "protocol",
			"protocol", "attack type", "atktype", "action", "action", "counts", "counts");

	private static final Pattern PATTERN = Pattern.compile(
			"^(\\d+\\s+\\S+\\s+\\d+\\s+\\d+:\\d+:\\d+)\\s+(WARNING|INFO|ERROR)\\s+(\\d+)\\s+(DDOS[a-z|A-Z|\\s+]*),(.*)");

	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy MMM dd HH:mm:ss");

	/**
	 * The label is one or more words before a colon, and the value runs up to the next comma, so a
	 * value that holds a comma is cut there.
	 */
	private static final Pattern MESSAGE_PATTERN = Pattern.compile("(\\w+(?:\\s+\\w+)*):\\s*([^,]+)");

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

				event.put("event.category", "Array DC DDOS Log");

				if (event.containsKey("message")) {
					m = MESSAGE_PATTERN.matcher(event.getString("message"));

					while (m.find()) {
						String flabel = m.group(1).trim();
						String fvalue = m.group(2).trim();

						if (MESSAGE_FIELDS.containsKey(flabel)) {
							event.put(MESSAGE_FIELDS.get(flabel), fvalue);
						}
					}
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
			}

			if (!isGrokParsed) {
				cause = String.format("Unable to parser log, reason: %s", "No match found");
			}

		} catch (Exception e) {
			isGrokParsed = false;
			cause = String.format("Unable to parser log, reason: %s", e.getMessage());
		}

		// Writing the Long here replaces the header's date text, so "timestamp" ends as epoch
		// seconds, or as the received time when no date was parsed or parsing threw.
		event.put("timestamp", timestamp);

		return isGrokParsed ? null : cause;
	}

}
