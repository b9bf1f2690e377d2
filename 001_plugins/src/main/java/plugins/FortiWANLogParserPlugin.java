/*
 * Parses a line that starts with a date-time and a second token, stores the remainder as message,
 * and spreads its key=value pairs into the event. Listed counters are converted to Long and summed
 * into total.pkts and total.bytes. Whatever the outcome, timestamp ends as epoch seconds: parsed
 * from the line, or event.received.time when parsing stopped before that step. The return is null
 * on success and an error string otherwise.
 */
package plugins;

import io.vertx.core.json.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@SuppressWarnings("deprecation")
public class FortiWANLogParserPlugin implements LogParserPlugin
{
	/**
	 * Group 1 is the date-time, group 2 a single token that parse does not store, and group 3 the
	 * rest of the line.
	 */
	private static final Pattern			BASE_PATTERN		   = Pattern.compile("(\\d+\\-\\d+\\-\\d+\\s+\\d+\\:\\d+\\:\\d+)\\s+(\\S+)\\s+(.*)");
	/**
	 * A value extends across single spaces until the next token shaped like key=, so "note=link up
	 * id=4" gives note="link up" and id="4".
	 */
	private static final Pattern			DATA_PATTERN		   = Pattern.compile("(\\S+)=((?:\\S|[ ](?!\\S+=))+)");
	private static final DateTimeFormatter	DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    public FortiWANLogParserPlugin()
	{
	}

	@Override
	public String parse(JsonObject event)
	{
        boolean parsed = false;
        String error = String.format("Unable to parser log, reason: %s", "Unknown");
        Long timestamp = event.getLong("event.received.time");

        try
        {
            Matcher matcher = BASE_PATTERN.matcher(event.getString("event"));

            if (matcher.find())
            {
                parsed = true;
                
            	// Holds the raw date-time text for now; it is replaced by the numeric value after
            	// the try block.
            	event.put("timestamp", matcher.group(1));
            	event.put("log.type", "fortigate");
            	event.put("message", matcher.group(3));

            	if (event.containsKey("timestamp") && !event.getString("timestamp").isEmpty())
                {
                	// An event.timezone ID selects the parse zone; otherwise Joda uses the JVM
                	// default zone. An unknown ID throws and is reported as the error.
                	if (event.containsKey("event.timezone"))
	                    timestamp = DATE_TIME_FORMATTER.withZone(DateTimeZone.forID(event.getString("event.timezone"))).parseDateTime(event.getString("timestamp").trim()).getMillis()/1000;
	                else
	                    timestamp = DATE_TIME_FORMATTER.parseDateTime(event.getString("timestamp").trim()).getMillis()/1000;
                }

                matcher = DATA_PATTERN.matcher(event.getString("message"));

            	while (matcher.find())
                {
            		String key = matcher.group(1).toLowerCase();
            		String value = matcher.group(2);

                    // These counters are stored as numbers. A non-numeric value throws, and the
                    // method returns the error.
                    if (key.equals("inpkts") || key.equals("inbytes") || key.equals("outpkts") || key.equals("outbytes") || key.equals("type") || key.equals("code") || key.equals("totlen")	|| key.equals("duration") || key.equals("id"))
                    	event.put(key, Long.parseLong(value));
                    else if(key.equals("new_dst"))
                    	event.put("new.dst", value);
                    else
                    	event.put(key, value);
                }

                // The 0 default covers lines that lack a counter. With inpkts=3 and outpkts=5,
                // total.pkts is 8.
                event.put("total.pkts", (event.getLong("inpkts", 0L) + event.getLong("outpkts", 0L)))
                	.put("total.bytes", (event.getLong("inbytes", 0L) + event.getLong("outbytes", 0L)));
            }
            else
                error = String.format("Unable to parser log, reason: %s", "No match found");
        }
        catch (Exception exception)
        {
            parsed = false;
            error = String.format("Unable to parser log, reason: %s", exception.getMessage());
        }

        // Runs on every path, so even a failed parse leaves a numeric timestamp, overwriting the
        // raw text stored earlier.
        event.put("timestamp", timestamp);

        return (parsed) ? null : error;
	}
}
