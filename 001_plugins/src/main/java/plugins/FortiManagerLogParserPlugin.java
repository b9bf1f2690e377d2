/*
 * Parses a FortiManager log line held in the event's "event" string and writes the extracted
 * fields back into the same JsonObject. The header regex must match first. Its nine groups fill
 * the base fields, date and time become epoch seconds, and the trailing text is split into further
 * key/value entries. parse returns null on success and an error string otherwise, so callers test
 * the result for null.
 */
package plugins;

import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@SuppressWarnings("deprecation")
public class FortiManagerLogParserPlugin implements LogParserPlugin
{
	/**
	 * Order follows the nine capture groups of BASE_PATTERN: entry i is filled from group i+1, so
	 * a new group needs a name at the same position here.
	 */
	private static final List<String>		FIELDS			   = List.of("date", "time", "device.name", "device.id", "log.id", "type", "subtype", "priority", "message");
	private static final Pattern			BASE_PATTERN	   = Pattern.compile("date=(\\d+-\\d+-\\d+)\\s.*time=(\\d+:\\d+:\\d+)\\s.*devname=(\\S+)\\s.*device_id=(\\S+)\\s.*log_id=(\\S+)\\s.*type=(\\S+)\\s.*subtype=(\\S+)\\s.*pri=(\\S+)\\s+(.*)");
	/**
	 * A value runs across single spaces until the next token shaped like key=. For "user=admin
	 * msg=login ok" this yields user=admin and msg=login ok.
	 */
	private static final Pattern			DATA_PATTERN	   = Pattern.compile("(\\S+)=((?:\\S|[ ](?!\\S+=))+)");
	/**
	 * Captures only up to the first whitespace, so in the example above desc becomes "login" while
	 * the data loop still stores the full msg value.
	 */
	private static final Pattern			MESSAGE_PATTERN	   = Pattern.compile("msg=([^\\s]+)");
	/**
	 * Single-letter M and d accept both padded and unpadded months and days.
	 */
	private static final DateTimeFormatter	DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-M-d HH:mm:ss");

    public FortiManagerLogParserPlugin()
    {}

    @Override
    public String parse(JsonObject event)
    {
        boolean parsed = false;
        String error = String.format("Error parsing log: %s", "Unknown error");
        Long timestamp = event.getLong("event.received.time");

        try
        {
            Matcher matcher = BASE_PATTERN.matcher(event.getString("event"));

            if (matcher.find())
            {
                // Set before the fields are processed; an exception thrown later is caught and
                // reported.
                parsed = true;

                JsonObject fields = new JsonObject();

                for (int i = 0; i < FIELDS.size(); i++)
                    fields.put(FIELDS.get(i), matcher.group(i+1));

                for (String field : FIELDS)
                {
                    // Every group except the trailing free text requires at least one character,
                    // so in practice this rejects a line with nothing after the pri value. It
                    // returns before any field is copied into the event, which leaves the event
                    // unchanged.
                    if (!fields.containsKey(field) || fields.getString(field) == null || fields.getString(field).isEmpty())
                        return String.format("Error parsing log: %s", String.format("Base field '%s' is missing or empty", field));
                }

                for (String field : FIELDS)
                    event.put(field, fields.getString(field));

                // Without event.timezone, Joda parses in the JVM default zone. An unknown zone ID
                // makes forID throw, and the catch turns that into an error string. Dividing by
                // 1000 gives epoch seconds.
                if (event.containsKey("event.timezone"))
                    timestamp = DATE_TIME_FORMATTER.withZone(DateTimeZone.forID(event.getString("event.timezone"))).parseDateTime(fields.getString("date") + " " + fields.getString("time").trim()).getMillis()/1000;
                else
                    timestamp = DATE_TIME_FORMATTER.parseDateTime(fields.getString("date") + " " + fields.getString("time").trim()).getMillis()/1000;

                String message = fields.getString("message");

                matcher = MESSAGE_PATTERN.matcher(message);

                if (matcher.find())
                    event.put("desc", matcher.group(1));

                matcher = DATA_PATTERN.matcher(message);

                while (matcher.find())
                {
                    // Keys are lowercased and three underscore names become dotted. A key equal to
                    // one already in the event, including the header fields just written,
                    // overwrites it.
                    String key = matcher.group(1).toLowerCase();

                    switch (key)
                    {
                        case "session_id":
                            key = "session.id";
                            break;
                        case "dvm_adom":
                            key = "dvm.adom";
                            break;
                        case "performed_on":
                            key = "performed.on";
                            break;
                    }

                    event.put(key, matcher.group(2));
                }

                // Written after the data loop, so pairs named timestamp, message or log.type
                // cannot override these. date and time are dropped because the numeric timestamp
                // replaces them. On the failure paths no timestamp is written.
                event.put("timestamp", timestamp);
                event.put("message", message);
                event.put("log.type", "fortimanager");
                event.remove("date");
                event.remove("time");
            }
            else
                error = String.format("Error parsing log: %s", "No matching pattern found");
        }
        catch (Exception exception)
        {
            parsed = false;
            error = String.format("Error parsing log: %s", exception.getMessage());
        }

        // After a caught exception the event may already hold some copied fields, yet the caller
        // still receives the error.
        return (parsed) ? null : error;
    }
}
