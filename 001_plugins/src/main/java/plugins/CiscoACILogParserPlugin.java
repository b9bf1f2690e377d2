/*
 * Reads the event text as a JSON object and copies its known keys into the event under renamed
 * fields. The "created" value, stored as timestamp, is converted to epoch seconds, and the raw
 * text minus that value becomes the message. It returns null on success and otherwise an error
 * reason.
 */
package plugins;

import io.vertx.core.json.JsonObject;

import java.util.Map;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CiscoACILogParserPlugin implements LogParserPlugin {

    /**
     * Source key to event field, for example "dn" to "distinguished.name" and "created" to
     * "timestamp".
     */
    private static final JsonObject FIELD_ALIASES = new JsonObject("{\"affected\":\"affected.object\",\"cause\":\"cause\",\"code\":\"code\",\"created\":\"timestamp\",\"descr\":\"description\",\"dn\":\"distinguished.name\",\"domain\":\"domain\",\"ind\":\"indicator\",\"lc\":\"lifecycle\",\"rule\":\"rule\",\"severity\":\"severity\",\"subject\":\"subject\",\"type\":\"type\"}");

    /**
     * Expects milliseconds and a numeric zone offset such as "+0000".
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    @Override
    public String parse(final JsonObject event) {
        boolean parsed = false;
        String error = String.format("Unable to parser log, reason: %s", "Unknown");

        Long timestamp = event.getLong("event.received.time");

        try {
            // Text that is not a JSON object throws here and is reported through the catch block.
            JsonObject ciscoEvent = new JsonObject(event.getString("event"));
            // An empty object "{}" is treated as no match.
            if (!ciscoEvent.isEmpty()) {
                parsed = true;

                for (Map.Entry<String, Object> item: ciscoEvent.getMap().entrySet()) {
                    if (FIELD_ALIASES.containsKey(item.getKey())) {
                        // Values are copied unchanged, and keys missing from the alias map are
                        // ignored.
                        event.put(FIELD_ALIASES.getString(item.getKey()), item.getValue());
                    }
                }
                if (event.containsKey("timestamp")  && !event.getString("timestamp").isEmpty()) {
                    if (event.containsKey("event.timezone")) {
                        timestamp = DATE_TIME_FORMATTER.withZone(DateTimeZone.forID(event.getString("event.timezone")))
                            .parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000;
                    } else {
                        timestamp = DATE_TIME_FORMATTER.parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000;
                    }
                    // Only set when a timestamp was found, with the time text cut out of the raw
                    // JSON.
                    event.put("message", event.getString("event").replace(event.getString("timestamp"), "").trim());
                }
            } else {
                error = String.format("Unable to parser log, reason: %s", "No match found");
            }
        } catch (Exception exception) {
            parsed = false;
            error = String.format("Unable to parser log, reason: %s", exception.getMessage());
        }

        // The field ends up as seconds, or as the received time on failure or when no time was
        // given.
        event.put("timestamp", timestamp);

        return parsed ? null : error;
    }
}
