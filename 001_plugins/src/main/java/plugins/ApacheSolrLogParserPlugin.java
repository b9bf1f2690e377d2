/*
 * Parses one Solr log line from the event's event field by trying six patterns in order and
 * keeping the first that matches. The groups of that pattern are copied into the event under the
 * names listed for it. A message containing a startup or shutdown text is tagged as a power audit
 * with a system status. The line's timestamp is parsed into epoch seconds, using the event's time
 * zone when one is given, and stored in place of the captured text. parse returns null on success,
 * or an error text when no pattern matches or a step throws.
 */
package plugins;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ApacheSolrLogParserPlugin implements LogParserPlugin {

	/**
	 * A LinkedHashMap keeps the order in which init adds the patterns, and the matching loop
	 * relies on that order.
	 */
	private static final Map<Pattern, JsonArray> PATTERNS = new LinkedHashMap<Pattern, JsonArray>();
	/**
	 * Keys are regex fragments, not literal text; each value is the status written when a message
	 * contains a match for its key.
	 */
	private static final Map<String, String> AUDIT_CODES = new HashMap<String, String>();
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS");

	static {
		init();
	}
	
	private static void init() {
		// Collection, shard and core, with no replica part.
		PATTERNS.put(Pattern.compile("^(\\d+-\\d+-\\d+\\s*\\d+:\\d+:\\d+\\.\\d+)\\s+(OFF|FATAL|ERROR|WARN|DEBUG|TRACE|INFO)\\s*\\((\\S+)\\)\\s*\\[\\s*c:([^\\s]+)\\s+s:([^\\s]+)\\s+y:([^\\s]+)\\]\\s*(.*)"), new JsonArray().add("timestamp").add("severity").add("thread.name").add("collection").add("shard").add("core").add("message"));
		// Collection, shard, replica and core, with at least one space between each.
		PATTERNS.put(Pattern.compile("^(\\d+-\\d+-\\d+\\s*\\d+:\\d+:\\d+\\.\\d+)\\s+(OFF|FATAL|ERROR|WARN|DEBUG|TRACE|INFO)\\s*\\((\\S+)\\)\\s*\\[\\s*c:([^\\s]+)\\s+s:([^\\s]+)\\s+x:([^\\s]+)\\s+y:([^\\s]+)\\]\\s*(.*)"), new JsonArray().add("timestamp").add("severity").add("thread.name").add("collection").add("shard").add("replica").add("core").add("message"));
        // Same fields as the previous pattern, but the spaces before x: and y: are optional. Any
        // line the previous pattern matches also matches this one, so this pattern only receives
        // lines the previous one rejected.
        PATTERNS.put(Pattern.compile("^(\\d+-\\d+-\\d+\\s*\\d+:\\d+:\\d+\\.\\d+)\\s+(OFF|FATAL|ERROR|WARN|DEBUG|TRACE|INFO)\\s*\\((\\S+)\\)\\s*\\[\\s*c:([^\\s]+)\\s+s:([^\\s]+)\\s*x:([^\\s]+)\\s*y:([^\\s]+)\\]\\s*(.*)"), new JsonArray().add("timestamp").add("severity").add("thread.name").add("collection").add("shard").add("replica").add("core").add("message"));
        // Any non-empty bracket content becomes the core, with an optional x: prefix dropped, e.g.
        // [x:mycore] gives mycore. The first character can't be ] or a space, so empty brackets
        // fall through to the last two patterns.
        PATTERNS.put(Pattern.compile("^(\\d+-\\d+-\\d+\\s*\\d+:\\d+:\\d+\\.\\d+)\\s*(OFF|FATAL|ERROR|WARN|DEBUG|TRACE|INFO)\\s*\\((\\S+)\\)\\s*\\[\\s*(?:x:)?([^\\]\\s][^\\]]*)\\s*\\](.*)"), new JsonArray().add("timestamp").add("severity").add("thread.name").add("core").add("message"));
        // Empty brackets; exactly one space must follow the date, and the unescaped dot before the
        // fraction accepts any character.
        PATTERNS.put(Pattern.compile("^(\\d+-\\d+-\\d+\\s*\\d+:\\d+:\\d+.\\d+) (OFF|FATAL|ERROR|WARN|DEBUG|TRACE|INFO)\\s*\\((\\S+)\\)\\s*\\[\\s*\\]\\s*(.*)"), new JsonArray().add("timestamp").add("severity").add("thread.name").add("message"));
		// Empty brackets with a thread name that may contain spaces, since [^)]+ replaces \S+.
		// This pattern is reached only when the one above did not match.
		PATTERNS.put(Pattern.compile("^(\\d+-\\d+-\\d+\\s*\\d+:\\d+:\\d+\\.\\d+)\\s+(OFF|FATAL|ERROR|WARN|DEBUG|TRACE|INFO)\\s*\\(([^)]+)\\)\\s*\\[\\s*\\]\\s*(.*)"), new JsonArray().add("timestamp").add("severity").add("thread.name").add("message"));
		// e.g. a message containing Server Started @2345ms sets system.status to System Started.
		AUDIT_CODES.put("Server Started @\\d+ms", "System Started");
		AUDIT_CODES.put("Shutting down CoreContainer instance=\\d+", "System Shutdown");
	}
    
    @Override
    public String parse(JsonObject event) {
        boolean parsed = false;
        String errorMessage = String.format("Unable to parser log, reason: %s", "Unknown");
        Long timestamp = event.getLong("event.received.time");
        try {
        	// A line can fit more than one pattern, since the "(?:x:)?([^\\]\\s][^\\]]*)" form
        	// accepts any non-blank bracketed content. Patterns are tried in the order init adds
        	// them, so the collection, shard and replica forms come before it.
        	for (Map.Entry<Pattern, JsonArray> patternToCheck : PATTERNS.entrySet()) {
        		Matcher matcher = patternToCheck.getKey().matcher(event.getString("event"));
	            if (matcher.find()) {
	            	parsed = true;
	            	JsonArray fields = patternToCheck.getValue();
	            	// Groups map to field names by position, e.g. group 1 to timestamp and group 2
	            	// to severity; blank groups are skipped.
	            	for (int i=0; i < matcher.groupCount() && i < fields.size(); i++) {
	    				if (matcher.group(i + 1) != null && !matcher.group(i + 1).isEmpty()) {
	    					event.put(fields.getString(i), matcher.group(i + 1).trim());
	    				}
	    			}
	                if (event.containsKey("message")) {
	                	for (Map.Entry<String, String> auditCodes : AUDIT_CODES.entrySet()) {
	        				// matches needs the whole message to fit, so the key is wrapped in .*
	        				// to find it anywhere in the text.
	        				if (event.getString("message").matches(".*" + auditCodes.getKey() + ".*")) {
	        					event.put("event.category", "Apache Solr Search System Power Audit");
	        					event.put("system.status", auditCodes.getValue());
	        					break;
	        				}
	        			}
	                }
	                // This runs after the audit fields are written, so a timestamp that fails to
	                // parse still leaves those fields on the event while parse reports an error.
	                if (event.containsKey("timestamp") && !event.getString("timestamp").isEmpty()) {
	                	if (event.containsKey("event.timezone")) {
	                		timestamp = DATE_TIME_FORMATTER.withZone(DateTimeZone.forID(event.getString("event.timezone"))).parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000;	
	                	} else {
	                		timestamp = DATE_TIME_FORMATTER.parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000;
	                	}        	
	            	}
	                // Only the first matching pattern is applied.
	                break;
	            }	
        	}
            if (!parsed) {
            	errorMessage = String.format("Unable to parser log, reason: %s", "No match found");
            }
        } catch (Exception e) {
        	parsed = false;
        	errorMessage = String.format("Unable to parser log, reason: %s", e.getMessage());
        }
        // Always written: it replaces the captured text with epoch seconds, or with the receive
        // time when parsing did not get that far.
        event.put("timestamp", timestamp);
        return parsed ? null : errorMessage;
    }
}
