/*
 * Parses one PostgreSQL log line from the event's "event" key into named fields on the same
 * JsonObject. It tries two regexes, one for whole-second and one for fractional-second timestamps,
 * and the first that finds a match fills fields from its groups in order. It then splits user and
 * database, moves statement text into "query.statement", and tags power and login audit lines with
 * categories. Last, it turns the timestamp into epoch seconds using the formatter linked to the
 * matching pattern's id.
 */
package plugins;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Parses PostgreSQL logs.
 */
public class PostgreSQLLogParserPlugin implements LogParserPlugin {

    /**
     * Pattern to its id and the field names for groups 1..n in order; the id selects the formatter
     * in TIME_PATTERNS. HashMap gives no fixed order, and parse stops at the first pattern that
     * matches.
     */
    private static final Map<Pattern, JsonObject> DEFAULT_PATTERNS;
    /**
     * Pattern id to the timestamp format its first group must follow; ids 1 and 2 must stay in
     * step with the ids in DEFAULT_PATTERNS.
     */
    private static final Map<Integer, DateTimeFormatter> TIME_PATTERNS;

    static {
        DEFAULT_PATTERNS = new HashMap<>();
        TIME_PATTERNS = new HashMap<>();
        // Filled once, when the class loads, so instances share the maps and never write them.
        init();
    }
    
    public PostgreSQLLogParserPlugin() {
    }
    
    private static void init() {
        
        // timestamp without fractional seconds
        DEFAULT_PATTERNS.put(
                Pattern.compile("^(\\d+-\\d+-\\d+\\s+\\d+:\\d+:\\d+)\\s+(\\w+)(?:.*\\s+(\\S+@\\S+)|.*)\\s+(LOG|INFO|STATEMENT|NOTICE|WARNING|ERROR|FATAL|HINT|PANIC|DETAIL):\\s+(?:duration:\\s+(\\d+)(?:.\\d+)?\\s+\\S*)?\\s*((?s).*)?"), 
                new JsonObject()
                        .put("id", 1)
                        .put("fields", new JsonArray()
                                .add("timestamp")
                                .add("timezone")
                                .add("user@host")
                                .add("severity")
                                .add("query.duration") 
                                .add("log.message")
                                )
        );

        // timestamp with fractional seconds
        DEFAULT_PATTERNS.put(
                Pattern.compile("^(\\d+-\\d+-\\d+\\s+\\d+:\\d+:\\d+.\\d+)\\s+(\\w+)(?:.*\\s+(\\S+@\\S+)|.*)\\s+(LOG|INFO|STATEMENT|NOTICE|WARNING|ERROR|FATAL|HINT|PANIC|DETAIL):\\s+(?:duration:\\s+(\\d+)(?:.\\d+)?\\s+\\S*)?\\s*((?s).*)?"), 
                new JsonObject()
                        .put("id", 2)
                        .put("fields", new JsonArray()
                                .add("timestamp")
                                .add("timezone")
                                .add("user@host")
                                .add("severity")
                                .add("query.duration")
                                .add("log.message")
                                )

        );
        
        TIME_PATTERNS.put(1, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
        TIME_PATTERNS.put(2, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS"));
    
    }
    
    @Override
    public String parse(JsonObject event) {
        boolean parsed = false;
        String error = String.format("Unable to parser log, reason: %s", "Unknown");
        Long timestamp = event.getLong("event.received.time"); //default to rec time
        
        try 
        {
            for (Map.Entry<Pattern, JsonObject> item : DEFAULT_PATTERNS.entrySet()) 
            {
                Matcher matcher = item.getKey().matcher(event.getString("event"));
                if (matcher.find()) 
                {
                    parsed = true;

                    JsonArray fields = item.getValue().getJsonArray("fields");
                    DateTimeFormatter timeFormat = TIME_PATTERNS.get(item.getValue().getInteger("id"));

                    // Group i goes to fields[i - 1], so the field list has to stay in the same
                    // order as the regex groups. Groups that did not take part or are empty leave
                    // their key absent.
                    for (var index = 1; index <= fields.size(); index++)
                    {
                        if (matcher.group(index)!=null && !matcher.group(index).isEmpty()) 
                        {
                            event.put(fields.getString(index - 1), matcher.group(index).trim());
                        }
                    }

                    // Splits at "@": "app@sales" gives user.name "app" and database.name "sales".
                    // Something like "a@b@c" keeps only "b" as the database.
                    if (event.containsKey("user@host")) 
                    {
                        event.put("user.name", event.getString("user@host").split("@")[0]);
                        event.put("database.name", event.getString("user@host").split("@")[1]);
                        event.remove("user@host");
                    }
    
                    // A STATEMENT line moves its whole message, unchanged, into "query.statement".
                    if (event.containsKey("severity") && event.getString("severity").equalsIgnoreCase("STATEMENT")) 
                    {
                        event.put("query.statement", event.remove("log.message") );
                    }
    
                    // A duration line keeps the text after the first colon of the message, e.g.
                    // "statement: SELECT 1::int" gives "SELECT 1::int". log.message never survives
                    // this block.
                    if (event.containsKey("query.duration") && event.containsKey("log.message")) 
                    {
                        // The statement is kept only if text follows the first colon. "statement:"
                        // splits to a single part and is dropped, and "x::y" has an empty second
                        // part, so it is dropped too.
                        if (event.getString("log.message").split(":").length > 1 && event.getString("log.message").split(":")[1] !=null && !event.getString("log.message").split(":")[1].isEmpty()) 
                        {
                            event.put("query.statement", event.getString("log.message").split(":", 2)[1].strip());
                            event.remove("log.message");
                        }
                        else
                        {
                            event.remove("log.message");
                        }
                    }
                    else
                        event.remove("log.message");
                 
                    // The power-audit label is set by phrase alone, whatever the severity; a line
                    // that also matches the login check below gets the login label instead,
                    // because that check runs after this one.
                    if ( event.getString("event").contains("database system is shut down") ||
                         event.getString("event").contains("database system is ready to accept connections") ||
                         event.getString("event").contains("database system was interrupted") ||
                         event.getString("event").contains("the database system is in recovery mode") )
                    {
                        event.put("event.category", "PostgreSQL Power Audit");
                    }

                    if ( event.getString("event").contains("authentication failed") ||
                         event.getString("event").contains("connection authorized: user") ) 
                    {
                        // Any failure or invalid word anywhere in the line marks it "failed". So
                        // every "authentication failed" line is failed, and an authorized
                        // connection is "success" unless its text contains one of those words.
                        String keyword = 
                            (   (!event.getString("event").contains("failure"))       &&  (!event.getString("event").contains("fail"))         &&
                                (!event.getString("event").contains("Failed"))        &&  (!event.getString("event").contains("failed"))       &&  
                                (!event.getString("event").contains("invalid"))       &&  (!event.getString("event").contains("Invalid"))      )
                                ? "success"
                                : "failed";
                        event.put("audit.status", keyword);
                        event.put("event.category", "PostgreSQL Login Audit");
                    }
                       
                    if (event.containsKey("timestamp") && !event.getString("timestamp").isEmpty()) 
                    {
                        if (event.containsKey("timezone") && !event.getString("timezone").trim().isEmpty()) 
                        {
                            // Uses the zone word captured from the line. java.util.TimeZone maps
                            // an unknown ID to GMT instead of failing. Runs of whitespace are
                            // collapsed to one space so a line with several spaces between date
                            // and time still fits the single-space format.
                            timestamp = timeFormat.withZone(DateTimeZone.forTimeZone(TimeZone.getTimeZone(event.getString("timezone").trim())))
                                                    .parseDateTime(event.getString("timestamp").replaceAll("\\s+", " "))
                                                    .getMillis() / 1000;
                        } 
                        else if (event.containsKey("event.timezone")) 
                        {
                            // Used only when the line has no zone word; an unknown Joda ID throws
                            // and the received time is kept.
                            timestamp = timeFormat.withZone(DateTimeZone.forID(event.getString("event.timezone")))
                                                    .parseDateTime(event.getString("timestamp").replaceAll("\\s+", " "))
                                                    .getMillis() / 1000;
                        } 
                        else 
                        {
                            timestamp = timeFormat.parseDateTime(event.getString("timestamp").replaceAll("\\s+", " ")).getMillis() / 1000;
                        }
                        // The zone word is dropped once it has been used; the "timestamp" text
                        // stays until it is overwritten below.
                        event.remove("timezone");
                    
                        // Removes every exact copy of the captured timestamp text from the raw
                        // line to give "message".
                        event.put("message", event.getString("event").replace(event.getString("timestamp"), "").trim());
                    }

                    // Stops after the first matching pattern so the other pattern cannot overwrite
                    // fields already set.
                    break;
                }
            }
        } 
        catch (Exception exception) 
        {
            parsed = false;
            error = String.format("Unable to parser log, reason: %s", exception.getMessage());
        }
        // Runs on every path, so "timestamp" ends as epoch seconds or the received time, even when
        // no pattern matched.
        event.put("timestamp", timestamp);
        return parsed ? null : error;
    }

}
