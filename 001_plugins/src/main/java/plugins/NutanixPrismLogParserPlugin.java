/*
 * Parses syslog-style lines from Nutanix Prism and CVM hosts into fields on the given event. parse
 * first splits the line with HEADER_PATTERN into priority, timestamp, source, program and pid, and
 * derives facility and severity from the priority. It then picks a category from the program name
 * and the message text, and that category selects the regexes in the shared PATTERNS map; the
 * first regex that matches adds message-specific fields. PATTERNS is filled by the constructor, so
 * an instance must exist before lookups find anything. Finally the timestamp is set in epoch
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

public class NutanixPrismLogParserPlugin implements LogParserPlugin {

    /**
     * Capture groups 1 to 5 line up with HEADER_FIELDS and the last group, 6, holds the message;
     * possessive quantifiers keep the optional priority and timestamp from backtracking. For
     * "<134>host sshd[42]: hi" the groups give priority 134, no timestamp, logsource host, program
     * sshd, pid 42 and message hi.
     */
    private static final Pattern HEADER_PATTERN = Pattern.compile(
            "(?:<(\\d++)>)?+" +                                          // Priority (optional)
                    "(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d++[+\\-]\\d{2}:\\d{2})?+" + // Timestamp ISO (optional, con offset +HH:MM)
                    "\\s*+(\\S++)" +                            // Hostname IP
                    "\\s++([-\\w.]++)" +                            // Daemon (1+ espacios antes)
                    "(?:\\[(\\d++)]?)?+:?" +                            // PID
                    "\\s+" +                                         // Espacios antes del mensaje
                    "(.*)"                                      // Resto del contenido
    );

    private static final JsonArray HEADER_FIELDS=new JsonArray().add("priority").add("timestamp").add("logsource").add("program").add("pid");

    /**
     * Expects exactly three fraction digits, which is why timestamps pass through MICRO_TO_MILLIS
     * first; ZZ accepts an offset written like +02:00.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");
    /**
     * Keeps the first three fraction digits and drops the rest, so ".123456+02:00" becomes
     * ".123+02:00".
     */
    private static final Pattern MICRO_TO_MILLIS = Pattern.compile("(\\.\\d{3})\\d+");
    /**
     * Maps a category name to its regexes and their field names; being static, every instance
     * shares it.
     */
    private static final Map<String, Map<Pattern,JsonArray>> PATTERNS=new HashMap<>();


    public NutanixPrismLogParserPlugin()
    {
        init();
    }

    /**
     * Runs on every construction and puts the same keys again, replacing the earlier values in the
     * shared map.
     */
    private void init() {
        PATTERNS.put(
                "Nutanix CVM System Sudo Activity",
                Map.ofEntries(
                        Map.entry(Pattern.compile("(\\S+)\\s*:\\s*PWD=(\\S+)\\s*;\\s*USER=(\\S+)\\s*;\\s*COMMAND=(.*)"),
                                new JsonArray().add("user.name").add("pwd").add("target.user").add("command"))
                )
        );
        // This entry and the next use the same regex and fields; parse chooses between them only
        // by whether the header carried a timestamp.
        PATTERNS.put(
                "Nutanix Prism Central Linux Authentication",
                Map.ofEntries(
                        Map.entry(
                                Pattern.compile("pam_unix\\(sudo:session\\):\\s+session\\s+(opened|closed)\\s+for\\s+user\\s+(\\S+?)(?:\\s+by\\s+\\(uid=(\\d+)\\))?$"),
                                new JsonArray().add("session.action").add("user.name").add("by.uid")
                        )
                )
        );
        PATTERNS.put(
                "Nutanix System Sudo Session",
                Map.ofEntries(
                        Map.entry(
                                Pattern.compile("pam_unix\\(sudo:session\\):\\s+session\\s+(opened|closed)\\s+for\\s+user\\s+(\\S+?)(?:\\s+by\\s+\\(uid=(\\d+)\\))?$"),
                                new JsonArray().add("session.action").add("user.name").add("by.uid")
                        )
                )
        );
        PATTERNS.put(
                "Nutanix Prism Event",
                Map.ofEntries(
                        Map.entry(
                                Pattern.compile("qualified_entity_type:\\s*\"([^\"]+)\""),
                                new JsonArray().add("qualified.entity.type")
                        )
                )
        );

        PATTERNS.put(
                "Nutanix Prism Gateway Context",
                Map.ofEntries(
                        Map.entry(
                                Pattern.compile("entity_id:\\s*\"([^\"]*)\""),
                                new JsonArray().add("entity.id")
                        )
                )
        );

        // For "at a.b.C.run(C.java:10) [lib.jar]" this gives class a.b.C, method run, source
        // C.java:10 and artifact lib.jar; a blank artifact group is skipped by parse.
        PATTERNS.put(
                "Nutanix Prism Central Java Stack Trace",
                Map.ofEntries(
                        Map.entry(
                                Pattern.compile("at\\s+([\\w.$]+)\\.([\\w$<>]+)\\(([^)]*)\\)\\s*(?:~|\\[)?([^\\[\\]~]*)?"),
                                new JsonArray().add("class.name").add("method.name").add("source.location").add("artifact")
                        )
                )
        );

        // Captures the whole message, so every salt check line gets check.message.
        PATTERNS.put(
                "Nutanix CVM Salt Security Check",
                Map.ofEntries(
                        Map.entry(
                                Pattern.compile("(.+)"),
                                new JsonArray().add("check.message")
                        )
                )
        );
        // The user= part is optional, so the ninth field is added only when the line carries it.
        PATTERNS.put(
                "Nutanix Prism Central Login Authentication",
                Map.ofEntries(
                        Map.entry(
                                Pattern.compile("pam_unix\\(([^)]+)\\):\\s+authentication\\s+(\\S+);\\s*logname=(\\S*)\\s+uid=(\\d+)\\s+euid=(\\d+)\\s+tty=(\\S*)\\s+ruser=(\\S*)\\s+rhost=(\\S*)(?:\\s+user=(\\S+))?"),
                                new JsonArray().add("pam.service").add("auth.status").add("logname").add("uid").add("euid").add("tty").add("ruser").add("rhost").add("user.name")
                        )
                )
        );
    }

    @Override
    public String parse(JsonObject event) {
        // Becomes true as soon as the header matches. An exception thrown after that makes parse
        // return its error message.
        boolean parsed=false;
        // Default error text, replaced when the header does not match or an exception is thrown.
        String errorMessage=String.format("Unable to parser log, reason: %s","Unknown");
        // Fallback timestamp; it stays in effect unless a header timestamp parses.
        Long timestamp= event.getLong("event.received.time");
        try
        {
            Matcher matcher=HEADER_PATTERN.matcher(event.getString("event"));
            if(matcher.find())
            {
                parsed=true;
                // Only groups 1 to 5 are copied; empty or absent groups leave the key unset, which
                // the priority check below relies on.
                for (int count = 1; count <= HEADER_FIELDS.size(); count++) {
                    if (matcher.group(count) != null && !matcher.group(count).isEmpty()) {
                        event.put(HEADER_FIELDS.getString(count-1), matcher.group(count).trim());
                    }
                }
                if (event.getValue("priority")!=null)
                {
                    // Syslog priority is facility*8+severity: 134 gives facility 16 and severity
                    // 6, each looked up as a string key and stored only when the lookup returns a
                    // name.
                    int fac=Integer.parseInt(event.getString("priority"))/8;
                    int sev=Integer.parseInt(event.getString("priority"))-(fac*8);
                    if (FACILITIES.getString(String.valueOf(fac))!=null)
                        event.put("facility",FACILITIES.getString(String.valueOf(fac)));
                    if (SEVERITIES.getString(String.valueOf(sev))!=null)
                        event.put("severity", SEVERITIES.getString(String.valueOf(sev)));

                }
                // The last group is the free-text message used for category detection and the
                // sub-patterns.
                String message=matcher.group(matcher.groupCount())!=null ? matcher.group(matcher.groupCount()).trim() : "";
                String prog=event.getString("program")!=null ? event.getString("program").toLowerCase() : "";
                String category=null;
                boolean hasTimestamp=event.containsKey("timestamp") && !event.getString("timestamp").isEmpty();

                // Detectar la categoría primero por programa, luego por contenido
                if ("prism_gateway".equals(prog)) {
                    // Checks run in order, so a message holding both qualified_entity_type and
                    // entity_id: is treated as an event, not as gateway context.
                    if (message.contains("qualified_entity_type")) {
                        category = "Nutanix Prism Event";
                    } else if (message.startsWith("at ") || message.contains(".java:")) {
                        category = "Nutanix Prism Central Java Stack Trace";
                    } else if (message.contains("entity_id:")) {
                        category = "Nutanix Prism Gateway Context";
                    }
                }
                // Each later block runs only when no earlier one chose a category, so
                // program-based rules win over the content-based rule.
                if (category == null && "sudo".equals(prog)) {
                    if (message.contains("pam_unix(sudo:session)")) {
                        // The same sudo session line goes to one of two categories depending on
                        // whether the header had a timestamp.
                        category = hasTimestamp ? "Nutanix Prism Central Linux Authentication" : "Nutanix System Sudo Session";
                    } else if (message.contains("PWD=") && message.contains("COMMAND=")) {
                        category = "Nutanix CVM System Sudo Activity";
                    }
                }
                if (category == null && prog.startsWith("salt_manual_check")) {
                    category = "Nutanix CVM Salt Security Check";
                }
                // Applies to any program, as the last content-based rule.
                if (category == null && message.contains("pam_unix") && message.contains("authentication failure") ) {
                    category = "Nutanix Prism Central Login Authentication";
                }

                if (category != null) {
                    event.put("event.category", category);
                    // Stops at the first regex that finds a match; groups map by position to the
                    // field names, and blank groups are skipped.
                    Map<Pattern,JsonArray> subMap=PATTERNS.get(category);
                    if (subMap!=null)
                    {
                        for (Map.Entry<Pattern,JsonArray> entry : subMap.entrySet())
                        {
                            matcher=entry.getKey().matcher(message);
                            if (matcher.find()) {
                                for (int count = 1; count <= matcher.groupCount(); count++) {
                                    if (matcher.group(count) != null && !matcher.group(count).trim().isEmpty()) {
                                        event.put(entry.getValue().getString(count - 1), matcher.group(count).trim());
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
                if (hasTimestamp)
                {
                    // Trims microseconds so the formatter's three-digit fraction can parse.
                    String newDate = MICRO_TO_MILLIS.matcher(event.getString("timestamp")).replaceFirst("$1");
                    if (event.containsKey("event.timezone")) {
                        // Dividing by 1000 gives epoch seconds; an unknown event.timezone id makes
                        // forID throw, which the catch turns into an error result.
                        timestamp = DATE_TIME_FORMATTER.withZone(DateTimeZone.forID(event.getString("event.timezone"))).parseDateTime(newDate).getMillis() / 1000;
                    } else {
                        // Utilizar el huso horario del sistema por defecto.
                        timestamp = DATE_TIME_FORMATTER.parseDateTime(newDate).getMillis() / 1000;
                    }
                    // Here message is the raw line minus the timestamp text, so it keeps priority,
                    // host and program, unlike the else branch.
                    event.put("message",event.getString("event").replace(event.getString("timestamp"),"").trim());
                }
                else
                {
                    event.put("message",message);
                }
            }
            else
                errorMessage=String.format("Unable to parser log, reason: %s","No match found");
        }
        catch (Exception exc)
        {
            // A failure after the header matched still counts as a parse failure.
            parsed = false;
            errorMessage=String.format("Unable to parser log, reason: %s",exc.getMessage());
        }
        // Written on every path, replacing the header's timestamp string with epoch seconds or the
        // received time, which may be null.
        event.put("timestamp",timestamp);

        // null signals success; otherwise the caller gets the reason text.
        return parsed ? null : errorMessage;
    }
}
