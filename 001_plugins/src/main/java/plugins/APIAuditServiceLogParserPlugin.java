/*
 * Parses one API audit log line from the event's event field into a timestamp and a message. It
 * then tries two message patterns, one for ERROR lines and one for SLOW lines, to pull out the
 * system, status, user, API name, time or URL. Fields are written straight into the event object.
 * parse returns null on success, or an error text when the outer line does not match or any step
 * throws. The event's timestamp is always replaced, either by epoch seconds from the line or by
 * the received time.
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

public class APIAuditServiceLogParserPlugin implements LogParserPlugin {

	private static final JsonArray FIELDS = new JsonArray().add("timestamp").add("message");
	/**
	 * Group 1 is the date and time and group 2 is everything after API-; the level word between
	 * them is matched but not kept.
	 */
	private static final Pattern PATTERN = Pattern.compile("^(\\d+-\\d+-\\d+\\s+\\d+:\\d+:\\d+\\.\\d+)\\s+[A-Z]*\\s+:\\s+API-(.*)");
	/**
	 * A HashMap gives no fixed iteration order, so if a message ever matched both patterns, the
	 * one applied would depend on that order.
	 */
	private static final Map<Pattern, JsonArray> PATTERNS = new HashMap<Pattern, JsonArray>();
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS");

	static {
		init();
	}
	
	private static void init() {
		PATTERNS.put(Pattern.compile("ERROR\\s+System:(\\S+),\\s+Status:(\\d+),\\s+User:(.*),\\s+API:(.*)"), new JsonArray().add("api.system").add("api.status").add("api.user").add("api.url"));
		PATTERNS.put(Pattern.compile("SLOW\\s+System:(\\S+),\\s+API:(\\S+),\\s+Time:(\\d+),\\s+URL:(.*)"), new JsonArray().add("api.system").add("api.name").add("api.time").add("api.url"));
	}

	@Override
	public String parse(JsonObject event) {
        boolean parsed = false;
        String errorMessage = String.format("Unable to parser log, reason: %s", "Unknown");
        // The receive time is the fallback, used when the line carries no timestamp or parsing
        // fails.
        Long timestamp = event.getLong("event.received.time");
        try {
    		Matcher matcher = PATTERN.matcher(event.getString("event"));
            if (matcher.find()) {
            	parsed = true;
            	for (int i=0; i < matcher.groupCount() && i < FIELDS.size(); i++) {
    				// Empty or unmatched groups are skipped, so they never overwrite an existing
    				// key with a blank value.
    				if (matcher.group(i + 1) != null && !matcher.group(i + 1).isEmpty()) {
    					event.put(FIELDS.getString(i), matcher.group(i + 1).trim());
    				}
    			}
            	if (event.containsKey("timestamp") && !event.getString("timestamp").isEmpty()) {
    	        	if (event.containsKey("event.timezone")) {
    	        		// An unknown zone ID, or a timestamp that does not fit the formatter,
    	        		// throws; this is caught below and turns the result into an error.
    	        		// Milliseconds are divided down to seconds, e.g. 1500 ms gives 1.
    	        		timestamp = DATE_TIME_FORMATTER.withZone(DateTimeZone.forID(event.getString("event.timezone"))).parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000;	
    	        	} else {
    	        		timestamp = DATE_TIME_FORMATTER.parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000;
    	        	}        	
            	}
                if (event.containsKey("message")) {		                
	                for (Map.Entry<Pattern, JsonArray> patternToCheck : PATTERNS.entrySet()) {		                	
	                	matcher = patternToCheck.getKey().matcher(event.getString("message"));
		                if (matcher.find()) {
		                	for (int i=0; i < matcher.groupCount() && i < patternToCheck.getValue().size(); i++) {
		        				if (matcher.group(i + 1) != null && !matcher.group(i + 1).isEmpty()) {
		        					event.put(patternToCheck.getValue().getString(i), matcher.group(i + 1).trim());
		        				}
		        			}
		                	// The category is set only when a message pattern matches; a line
		                	// whose message fits neither pattern still counts as parsed.
		                	event.put("event.category", "API Audit Service Log");
		                	break;
		                }	
	                }	                
		        }
            }
            if (!parsed) {
            	errorMessage = String.format("Unable to parser log, reason: %s", "No match found");
            }
        } catch (Exception e) {
        	parsed = false;
        	errorMessage = String.format("Unable to parser log, reason: %s", e.getMessage());
        }
        // This overwrites the timestamp text captured from the line with a Long, on success and
        // failure alike.
        event.put("timestamp", timestamp);
        return parsed ? null : errorMessage;
	}
}
