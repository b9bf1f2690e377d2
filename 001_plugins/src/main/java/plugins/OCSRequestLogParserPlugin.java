/*
 * Parses OCS request log lines of the form "date [thread-remote] [LEVEL] [code] : text" into event
 * fields. One header regex fills the base fields. The static PATTERNS regexes, filled once by the
 * static block, then look for In/Out request markers in the message and tag the event as a
 * request. Severity gets a readable description from SEVERITY_CODES, the timestamp is set in epoch
 * seconds, and parse returns null on success or an error text.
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

public class OCSRequestLogParserPlugin implements LogParserPlugin {

    /**
     * The bracketed thread part is split at its last hyphen because (.*) is greedy:
     * "[worker-7-node]" gives thread.name worker-7 and remote.ip node.
     */
    private static final Pattern PATTERN=Pattern.compile("^(\\d+-\\d+-\\d+ \\d+:\\d+:\\d+,\\d+)\\s*\\[(.*)-(\\S+)\\]\\s*\\[(\\S+)\\]\\s*\\[(.*)\\]\\s*:(.*)");

    /**
     * Order matches the six capture groups of PATTERN.
     */
    private static final JsonArray FIELDS=new JsonArray() .add("timestamp").add("thread.name").add("remote.ip").add("severity").add("class.code").add("message");
    /**
     * Static and shared, filled once when the class loads.
     */
    private static final Map<Pattern,JsonArray> PATTERNS=new HashMap<>();
    /**
     * Keys are the exact upper-case level text; any other level gets no description.
     */
    private static final Map<String,String> SEVERITY_CODES=new HashMap<>();


    /**
     * The pattern has no zone field, so the zone comes from event.timezone or the system default.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss,SSS");

    static
    {
        init();
    }

    private static void init()
    {
        // For "In [OrderService] create()" this gives action In, class.name OrderService and
        // method create().
        PATTERNS.put(
                Pattern.compile("(In|Out) \\[(\\S+)\\] (\\S+\\(\\))"),
                new JsonArray().add("action").add("class.name").add("method")
        );
        SEVERITY_CODES.put("DEBUG","Debug");
        SEVERITY_CODES.put("INFO","Informational");
        SEVERITY_CODES.put("WARN","Warning");
        SEVERITY_CODES.put("ERROR","Error");
        SEVERITY_CODES.put("FATAL","Fatal");
    }

    @Override
    public String parse(JsonObject event) {
        Matcher matcher;
        boolean parsed=false;
        String errorMessage=String.format("Unable to parser log, reason: %s","Unknown");
        Long timestamp=event.getLong(EVENT_RECEIVED_TIMESTAMP);
        try {
            matcher = PATTERN.matcher(event.getString("event"));
            if (matcher.find()) {
                // Set on header match; an exception after this is reported by the catch.
                parsed=true;
                // Bounded by both the group count and the FIELDS size; blank groups leave the key
                // unset.
                for (int count = 0; count < matcher.groupCount() && count < FIELDS.size(); count++) {
                    if (matcher.group(count + 1) != null && !matcher.group(count + 1).isEmpty())
                        event.put(FIELDS.getString(count), matcher.group(count + 1).trim());
                }
                // message is absent when nothing follows the colon.
                if (event.containsKey("message")) {
                    for (Map.Entry<Pattern, JsonArray> entry : PATTERNS.entrySet()) {
                        matcher = entry.getKey().matcher(event.getString("message"));
                        if (matcher.find()) {
                            for (int count = 0; count < matcher.groupCount() && count < entry.getValue().size(); count++) {
                                if (matcher.group(count + 1) != null && !matcher.group(count + 1).isEmpty())
                                    event.put(entry.getValue().getString(count), matcher.group(count + 1).trim());
                            }
                            // event.category is set only when a request marker matched.
                            event.put("event.category","request");
                            break;
                        }
                    }
                }
                if (event.containsKey("severity") && SEVERITY_CODES.containsKey(event.getString("severity")))
                    event.put("severity.description",SEVERITY_CODES.get(event.getString("severity")));
                // Header time is parsed only when the event has no received time; otherwise the
                // received time is kept.
                if (!event.containsKey(EVENT_RECEIVED_TIMESTAMP) && event.containsKey("timestamp") && !event.getString("timestamp").isEmpty())
                {
                    if (event.containsKey("event.timezone")) {
                        timestamp = DATE_TIME_FORMATTER.withZone(DateTimeZone.forID(event.getString("event.timezone"))).parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000;
                    } else {
                        // Utilizar el huso horario del sistema por defecto.
                        timestamp = DATE_TIME_FORMATTER.parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000;
                    }
                }
                event.put("log.type","ocs request");
            }
            else
                errorMessage=String.format("Unable to parser log, reason: %s","No match found");
        }
        catch (Exception exc)
        {
            parsed = false;
            errorMessage=String.format("Unable to parser log, reason: %s",exc.getMessage());
        }
        // Always written, replacing the header's timestamp text with epoch seconds or the received
        // time.
        event.put("timestamp",timestamp);

        return parsed ? null : errorMessage;
    }
}
