/*
 * Turns one raw Windows event, carried as JSON text under the "event" key of an incoming
 * JsonObject, into flat named fields on that same object, and returns null on success or an error
 * message. parse decodes the text and then chooses one of four routes by event id and by the keys
 * present: label-and-value extraction driven by the "template" text and per-id label tables, regex
 * extraction, a category-only summary, or a plain merge. Afterwards it derives audit.status and
 * converts the "timestamp" text to epoch seconds. The lookup tables are static, so every instance
 * shares them, and init rebuilds them each time the constructor runs.
 */
package plugins;

import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Implements LogParserPlugin through parse alone. All per-id knowledge sits in the static tables,
 * which every instance reads and every constructor call rebuilds. The tables are keyed by event id
 * only, so two event sources that reuse the same numeric id get the same category, labels and
 * constants.
 */
public class WindowsLogParserPlugin implements LogParserPlugin {

    /**
     * Maps an event id to the text written to event.category. Membership here also selects the
     * category-only route in parse, so an id listed here but absent from the label and pattern
     * tables yields only id, log.message and event.category. The map object is final and never
     * replaced. init puts the same keys and values into it on every construction, which leaves its
     * contents unchanged.
     */
    private static final Map<Integer, String> EVENT_CATEGORIES = new HashMap<>();
    /**
     * Parses a date-time, a space and a parenthesised offset in Joda's Z form, shaped like
     * yyyy-MM-ddTHH:mm:ss (+0530). parse uses it only when the last space-separated token of
     * "timestamp" starts with "(". The offset in the text then fixes the instant, so
     * event.timezone is not consulted.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss (Z)");
    /**
     * Parses a month-first date with a 12-hour clock and a trailing AM or PM marker, shaped like
     * MM/dd/yyyy hh:mm:ss PM. parse feeds it the whole trimmed timestamp, so the text must consist
     * of exactly those three parts. It carries no zone of its own; parse supplies event.timezone
     * when present, and otherwise the JVM default zone applies.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER_AM_PM = DateTimeFormat.forPattern("MM/dd/yyyy hh:mm:ss a");
    /**
     * Parses only a bare yyyy-MM-ddTHH:mm:ss token with no offset. It is the fallback when the
     * last token is neither parenthesised nor an AM/PM marker. The local time is placed in
     * event.timezone if given, else in the JVM default zone, so the same text can give different
     * epoch seconds on hosts with different default zones.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER_WITHOUT_OFFSET = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Per-id code tables, nested three deep: output field name, then the raw value as text, then
     * its description. The reserved "column-name" entry inside each inner map names the field that
     * receives the description. The empty map created here is replaced by init before any parse
     * call can run.
     */
    private static Map<Integer, Map<String, Map<String, String>>> fieldsByEvent = new HashMap<>();
    /**
     * Per-id regex extraction. Each Pattern maps to the output names for its capture groups in
     * group-number order, so the name at index 0 receives group 1. parse reads it only when the
     * label route is not taken.
     */
    private static Map<Integer, Map<Pattern, JsonArray>> PATTERNS = new HashMap<>();

    /**
     * Per-id label tables that map a message label, with its colon removed and " n" appended for
     * each repeat after the first, to an output field. An entry here together with a non-null
     * "template" is what selects the label route. The field is null until the first constructor
     * call runs init.
     */
    private static Map<Integer, Map<String, String>> fieldsByCategory;
    /**
     * Per-id constant fields, copied onto the event after label extraction and overwriting any
     * value of the same name. Only the label route reads it. The field is null until the first
     * constructor call runs init.
     */
    private static Map<Integer, Map<String, String>> fieldValues;

    /**
     * Every construction reruns init and replaces the shared tables that all existing instances
     * read. parse is an instance method and this is the only constructor, so at least one
     * construction always precedes a parse call, and fieldsByCategory and fieldValues are never
     * null when parse reads them.
     */
    public WindowsLogParserPlugin() {
        init();
    }

    /**
     * Returns null when the embedded event decoded to a non-empty object and was read, otherwise a
     * message naming the reason. "timestamp" is written in every case, failures included.
     */
    @Override
    public String parse(JsonObject event) {
        // Default reason, returned when the embedded event decodes to an empty object such as {}.
        // In that case decoding succeeds, neither catch block runs, no route is entered and parsed
        // stays false.
        String error = String.format("Unable to parser log, reason: %s", "Unknown");
        // Fallback that is written back to "timestamp" at the end whenever no timestamp text gets
        // converted, which includes every failure. It is null when the incoming event has no
        // event.received.time. This read sits outside the try block, so anything it throws reaches
        // the caller instead of becoming an error message.
        Long timestamp = event.getLong("event.received.time");
        boolean parsed = false;
        try {
            // Decodes the JSON text held under "event". This is the only decoding step, so a
            // malformed string ends up in the DecodeException catch while parsed is still false.
            // The call then returns the "Log format is not valid" reason, and the event gains
            // nothing but the fallback timestamp.
            JsonObject windowsEvent = new JsonObject(event.getString("event"));
            if (!windowsEvent.isEmpty()) {
                // From here on the call counts as parsed. An exception thrown later by any branch
                // is caught and its message is returned.
                parsed = true;
                String template = null;
                // The two replacements turn the template's layout into commas so that it can be
                // split into labels and placeholders. Each pair of spaces is replaced first, then
                // every run of CR, LF or tab becomes one comma. For example "Security
                // ID:\t\t%1\r\n\tAccount Name:\t\t%2" becomes "Security ID:,%1,Account Name:,%2".
                // Four spaces in a row become two commas, which leaves an empty token between
                // them.
                if (windowsEvent.getString("template") != null) {
                    template = windowsEvent.getString("template").replaceAll(" {2}",",").replaceAll("[\\r\\n\\t]+", ",");
                }
                // The template is removed before any merge, so the long template text is never
                // copied onto the event by the mergeIn calls of the label, pattern or plain-merge
                // routes.
                windowsEvent.remove("template");
                // The label route needs template text and a label table for the id. Otherwise the
                // later routes are tried in order: regex patterns, category only, then a plain
                // merge when provider, source and task are all present. Here getInteger reads the
                // id as a number, while the later routes parse it from its text form.
                if (template != null && fieldsByCategory.containsKey(windowsEvent.getInteger("id"))) {
                    // The message gets the same comma normalisation as the template, so its label
                    // tokens come out character for character like the template's and can be
                    // matched by equality. A missing message makes replaceAll throw, and the
                    // generic catch reports that as a failure.
                    String message = windowsEvent.getString("message").replaceAll(" {2}",",").replaceAll("[\\r\\n\\t]+", ",");
                    String[] templateTokens = template.split(",");
                    // A comma already present in the raw text is also a split point. A value such
                    // as "Smith, John" is therefore cut, and only "Smith" is stored because the
                    // stored value is the single token after the label.
                    String[] messageTokens = message.split(",");
                    ArrayList<Object> keys = new ArrayList<>();
                    // Collects the labels. A token that, once trimmed, is exactly a percent sign
                    // followed by digits, such as %1 or %12, is a placeholder, and the token
                    // before it is kept as its label, untrimmed and with its colon. In "Security
                    // ID:,%1,Account Name:,%2" the labels are "Security ID:" and "Account Name:".
                    // A placeholder in the very first position would read index -1 and throw,
                    // which fails the call. Tokens such as %%1904 do not match because they start
                    // with two percent signs.
                    for (int index = 0; index < templateTokens.length; index++) {
                        if (templateTokens[index].trim().matches("%\\d+")) {
                            keys.add(templateTokens[index-1]);
                        }
                    }
                    // Repeated labels get a numeric suffix ("Account Name 1") so they map to distinct fields
                    HashMap<String , Integer> occurrences = new HashMap<>();
                    // One counter is shared by all colliding output fields in this call rather
                    // than kept per field. If logon.type collides first and process.id collides
                    // next, the extra values land in logon.type.0 and process.id.1.
                    int repeatedKeys = 0;
                    // This is never null, because the route was entered only after containsKey
                    // succeeded for this same id.
                    Map<String, String> fields = fieldsByCategory.get(windowsEvent.getInteger("id"));
                    for (int index = 0; index < messageTokens.length; index++) {
                        // A message token counts as a label only when it equals a collected label
                        // exactly, spacing and colon included, and the token after it is not
                        // itself a label. After normalisation a label with an empty value sits
                        // directly before the next label, as in "Account Domain:,Logon ID:", and
                        // this test keeps the next label from being read as the value. A label in
                        // the last position has nothing after it and is skipped too.
                        if (!keys.isEmpty() && keys.contains(messageTokens[index]) && index + 1 < messageTokens.length && !keys.contains(messageTokens[index + 1])) {
                            // Trimming and dropping every colon turns "Account Name:" into the
                            // table label "Account Name". A colon inside the label text is removed
                            // as well, so table labels never contain one.
                            String token = messageTokens[index].trim().replaceAll(":", "");
                            // Every occurrence is counted, whether mapped or not. The first
                            // "Account Name" keeps its text, the second becomes "Account Name 1"
                            // and the third "Account Name 2", which lets a table send the first to
                            // account.name and the second to target.account.name. An unmapped
                            // first occurrence still moves the numbering of the ones after it.
                            Integer count = occurrences.getOrDefault(token, 0);
                            occurrences.put(token, count + 1);
                            if (count > 0) {
                                token = token + " " + count;
                            }
                            // An unmapped label gives the empty key, which the isBlank test below
                            // rejects, so labels missing from the id's table are dropped without
                            // error.
                            String key = fields.getOrDefault(token, "");
                            // Removes two-character backslash sequences that appear as text, such
                            // as a literal backslash followed by n. Real CR, LF and tab characters
                            // were already turned into commas and never reach this point.
                            String value = messageTokens[index + 1].trim().replace("\\n", "")
                                    .replace("\\t", "").replace("\\r\\n","")
                                    .replace("\\r","");
                            // A value made of a single dash is not stored, so the output field
                            // stays absent instead of holding a dash. The comparison ignores case.
                            // A key that is blank or a lone dash is skipped in the same way.
                            if (!key.isBlank() && !key.equalsIgnoreCase("-") && !value.equalsIgnoreCase("-")) {
                                // When the output name is already present, the value goes to
                                // name.n instead. The earlier value may come from the incoming
                                // event or from an earlier label. For example, a second label
                                // mapped to ticket.encryption.type lands in
                                // ticket.encryption.type.0. A key that is present but holds null
                                // counts as free.
                                if (event.getValue(key) != null) {
                                    event.put(key + "." + repeatedKeys, value);
                                    repeatedKeys++;
                                }
                                else {
                                    event.put(key, value);
                                }
                            }
                        }
                    }
                    if (!event.isEmpty()) {
                        // This runs after every label has been read, so the code tables see the
                        // values just extracted. For each described field present on the event,
                        // its value as text is looked up, and a hit writes the description into
                        // the field named by "column-name". For example logon.type "3" adds
                        // logon.type.description with the network-logon text. The lookup is exact,
                        // so "0x18" matches but "0X18" does not. Suffixed copies such as
                        // logon.type.0 are never described.
                        if (fieldsByEvent.containsKey(windowsEvent.getInteger("id"))) {
                            for (String field : fieldsByEvent.get(windowsEvent.getInteger("id")).keySet()) {
                                if (event.containsKey(field) && fieldsByEvent.get(windowsEvent.getInteger("id")).get(field).get(String.valueOf(event.getValue(field))) != null) {
                                    event.put(fieldsByEvent.get(windowsEvent.getInteger("id")).get(field).get("column-name"), fieldsByEvent.get(windowsEvent.getInteger("id")).get(field).get(String.valueOf(event.getValue(field))));
                                }
                            }
                        }
                        if (EVENT_CATEGORIES.containsKey(windowsEvent.getInteger("id"))) {
                            event.put("event.category", EVENT_CATEGORIES.get(windowsEvent.getInteger("id")));
                        }
                        // Constants go straight into the event's backing map after extraction and
                        // after the code descriptions, so they replace any same-named value taken
                        // from the message. Ids without constants return null here and add
                        // nothing. The "audit" check further down runs later still and can replace
                        // an audit.status constant.
                        if (fieldValues.get(windowsEvent.getInteger("id")) != null) {
                            event.getMap().putAll(fieldValues.get(windowsEvent.getInteger("id")));
                        }
                        // Keeps the message text before its first period as a short summary. For
                        // example "An account was successfully logged on.\r\nSubject:..." gives
                        // "An account was successfully logged on". A message with no period is
                        // kept whole after trimming. A message made only of periods splits into an
                        // empty array, so index 0 throws and the call fails.
                        event.put("log.message", windowsEvent.getString("message").trim().split("\\.")[0]);
                    }
                    // Copies every top-level key of the decoded event, such as id and message,
                    // onto the incoming event and replaces same-named keys. A decoded key whose
                    // name equals an output field therefore overwrites the value extracted for it.
                    // The template was removed earlier and is not copied.
                    event.mergeIn(windowsEvent);
                }
                else if (PATTERNS.containsKey(Integer.parseInt(windowsEvent.getValue("id").toString()))) {
                    // The patterns of one id write disjoint field names, so the unspecified order
                    // in which the HashMap is iterated does not change the result.
                    for (Map.Entry<Pattern, JsonArray> pattern : PATTERNS.get(Integer.valueOf(windowsEvent.getValue("id").toString())).entrySet()) {
                        // find() takes only the first match of each pattern in the raw,
                        // unnormalised message. A pattern that does not match adds nothing and
                        // does not fail the call.
                        Matcher matcher = pattern.getKey().matcher(windowsEvent.getString("message"));
                        if (matcher.find()) {
                            // Names are taken by position, so group i goes to the name at index
                            // i-1, and the group names written inside the regex play no part.
                            // Groups that did not take part in the match are skipped. For "The
                            // Time service entered the running state", id 7036 yields service.name
                            // "Time" and service.state "running".
                            for (int i = 1; i <= matcher.groupCount(); i++) {
                                if (matcher.group(i) != null) {
                                    // Trimmed values go into the decoded event, not the incoming
                                    // one, and reach the incoming event through the mergeIn that
                                    // ends this route.
                                    windowsEvent.put(pattern.getValue().getString(i - 1),matcher.group(i).trim());
                                }
                            }
                        }
                    }
                    // Every id registered in PATTERNS also has an EVENT_CATEGORIES entry, so a
                    // category is found on this route. The mergeIn comes last so that the fields
                    // the patterns placed in the decoded event reach the incoming event.
                    event.put("id", Integer.parseInt(windowsEvent.getValue("id").toString()));
                    event.put("event.category", EVENT_CATEGORIES.get(Integer.parseInt(windowsEvent.getValue("id").toString())));
                    event.put("log.message", windowsEvent.getString("message").trim().split("\\.")[0]);
                    event.mergeIn(windowsEvent);
                }
                else if (EVENT_CATEGORIES.containsKey(Integer.parseInt(windowsEvent.getValue("id").toString()))) {
                    event.put("id", Integer.parseInt(windowsEvent.getValue("id").toString()));
                    event.put("log.message", windowsEvent.getString("message").trim().split("\\.")[0]);
                    event.put("event.category", EVENT_CATEGORIES.get(Integer.parseInt(windowsEvent.getValue("id").toString())));
                }
                else if (windowsEvent.containsKey("provider") && windowsEvent.containsKey("source") && windowsEvent.containsKey("task")) {
                    event.mergeIn(windowsEvent);
                }
                // This runs after the route-specific writes, so it replaces an audit.status
                // constant such as "Success" from fieldValues with the lower-case form. Any audit
                // text other than the two phrases below leaves audit.status as it was.
                if (event.containsKey("audit")) {
                    if (event.getString("audit").equalsIgnoreCase("Audit Success")) {
                        event.put("audit.status", "success");
                    }
                    else if (event.getString("audit").equalsIgnoreCase("Audit Failure")) {
                        event.put("audit.status", "failed");
                    }
                }
                // The timestamp text comes from the incoming event or from a decoded event merged
                // into it. When it is absent or empty, the received time remains the result and
                // message is not rewritten.
                if (event.containsKey("timestamp") && !event.getString("timestamp").isEmpty()) {
                    // The text is split on single spaces. The first token is taken as the date and
                    // time, and the last token decides which format applies. Tokens between them
                    // are ignored by the parenthesised and bare formats.
                    String[] tokens = event.getString("timestamp").split(" ");
                    String datetime = tokens[0].trim();
                    String token = tokens[tokens.length -1].trim();
                    // A parenthesised last token is an explicit offset, so the instant comes from
                    // the text alone. Dividing the millis by 1000 truncates to whole seconds, so a
                    // millisecond value of 1700 becomes 1.
                    if (token.startsWith("(")) {
                        timestamp = DATE_TIME_FORMATTER.parseDateTime(datetime + " " + tokens[tokens.length - 1].trim()).getMillis() / 1000;
                    }
                    else if (token.equalsIgnoreCase("PM") || token.equalsIgnoreCase("AM")) {
                        // For the AM/PM form the whole trimmed text is parsed, because the marker
                        // is part of the pattern. event.timezone must be a zone id Joda accepts,
                        // such as UTC or +05:30. An unknown id makes forID throw, and the call
                        // fails.
                        if (event.containsKey("event.timezone")) {
                            timestamp = DATE_TIME_FORMATTER_AM_PM.withZone(DateTimeZone.forID(event.getString("event.timezone"))).parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000;
                        }
                        else {
                            timestamp = DATE_TIME_FORMATTER_AM_PM.parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000;
                        }
                    }
                    else {
                        // With no recognised offset or marker, only the first token is parsed,
                        // using the zone from event.timezone or, failing that, the JVM default.
                        if (event.containsKey("event.timezone")) {
                            timestamp = DATE_TIME_FORMATTER_WITHOUT_OFFSET.withZone(DateTimeZone.forID(event.getString("event.timezone"))).parseDateTime(datetime).getMillis() / 1000;
                        } else {
                            timestamp = DATE_TIME_FORMATTER_WITHOUT_OFFSET.parseDateTime(datetime).getMillis() / 1000;
                        }
                    }
                    // message becomes the raw embedded JSON text with every occurrence of the
                    // date-time token removed and the ends trimmed. It is written only after a
                    // successful conversion, so a timestamp parse error leaves message unset.
                    event.put("message", event.getString("event").replace(datetime, "").trim());
                }
            }
        } catch (DecodeException exception) {
            error = String.format("Unable to parser log, reason: %s", "Log format is not valid");
        } catch (Exception exception) {
            // Clearing parsed turns any failure after the route began, such as an unparseable
            // timestamp, into an error return. Fields written before the exception stay on the
            // event, so a failed call can still leave it partly enriched.
            parsed = false;
            // Any other exception keeps its own message.
            error = String.format("Unable to parser log, reason: %s", exception.getMessage());
        }
        // The original timestamp text is replaced here, so readers of the event find epoch
        // seconds, the received time, or null when event.received.time was absent and nothing was
        // converted.
        event.put("timestamp", timestamp);
        return parsed ? null :error;
    }

    /**
     * Fills the five lookup tables read by parse. fieldsByEvent, fieldsByCategory and fieldValues
     * are replaced by new maps, while EVENT_CATEGORIES and PATTERNS are written into in place,
     * where each put replaces the entry for its id. Inner tables are built with Map.of or
     * Map.ofEntries, which reject a duplicate key when built, so listing a label twice in one
     * table makes the constructor throw.
     */
    private void init() {

        /*
         *  Events
         */

        int windowsLoginEventId = 4624;
        int windowsLoginEventId1 = 4648;
        int windowsLoginEventId2 = 4625;
        int windowsLogoutEventId = 4647;
        int windowsLogoutAudit = 4634;
        int windowsFileAudit = 4663;
        int windowsFileAudit1 = 4670;
        int windowsSystemPowerAudit = 4608;
        int windowsSystemPowerEventId1 = 4609;
        int windowsUserEventId = 4725;
        int windowsUserEventId1 = 4726;
        int windowsUserEventId2 = 4722;
        int windowsUserEventId3 = 4738;
        int windowsUserEventId4 = 4767;
        int windowsUserEventId5 = 4724;
        int windowsUserEventId6 = 4723;
        int windowsUserEventId7 = 4740;
        int windowsUserEventId8 = 4781;
        int windowsUserEventId9 = 4780;
        int windowsUserCreationEventId = 4720;
        int windowsProcessEventId = 4688;
        int windowsProcessEventId1 = 4689;
        int windowsRegistryEventId = 4657;
        int windowsDirectoryServiceEventId = 5136;
        int windowsDirectoryServiceEventId1 = 5137;
        int windowsDirectoryServiceEventId2 = 5138;
        int windowsDirectoryServiceEventId3 = 5139;
        int windowsDirectoryServiceEventId4 = 5141;
        int windowsDirectoryServiceReplicationEventId = 4928;
        int windowsDirectoryServiceReplicationEventId1 = 4929;
        int windowsDirectoryServiceReplicationEventId2 = 4930;
        int windowsDirectoryServiceReplicationEventId3 = 4931;
        int windowsDirectoryServiceReplicationEventId4 = 4932;
        int windowsDirectoryServiceReplicationEventId5 = 4933;
        int windowsDirectoryServiceReplicationFailureEventId = 4935;
        int windowsDirectoryServiceReplicationFailureEventId1 = 4936;
        int windowsKerberosAuthenticationEventId = 4768;
        int windowsKerberosAuthenticationEventId1 = 4771;
        int windowsKerberosAuthenticationEventId2 = 4772;
        int windowsKerberosServiceTicketOperationEventId = 4769;
        int windowsKerberosServiceTicketOperationEventId1 = 4773;
        int windowsKerberosServiceTicketOperationEventId2 = 4770;
        int windowsComputerAccountEventId = 4741;
        int windowsComputerAccountEventId1 = 4742;
        int windowsComputerAccountEventId2 = 4743;
        int windowsLogonProcessEventId = 4611;
        int windowsFileSystemAccessEventId = 4656;
        int windowsNetworkFileShareEventId = 5145;
        int windowsAuthenticationPolicyEventId = 4865;
        int windowsAuthenticationPolicyEventId1 = 4866;
        int windowsAuthenticationPolicyEventId2 = 4867;
        int windowsAuthenticationPolicyEventId3 = 4706;
        int windowsAuthenticationPolicyEventId4 = 4707;
        int windowsAuthenticationPolicyEventId5 = 4716;
        int windowsAuthenticationPolicyEventId6 = 4717;
        int windowsAuthenticationPolicyEventId7 = 4718;
        int windowsAuthenticationPolicyEventId8 = 4713;
        int windowsAuthenticationPolicyEventId9 = 4704;
        int windowsAuthenticationPolicyEventId10= 4705;
        int windowsAuditPolicyChangeEventId = 4715;
        int windowsAuditPolicyChangeEventId1 = 4719;
        int windowsAuditPolicyChangeEventId2 = 4912;
        int windowsAuditPolicyChangeEventId3 = 4904;
        int windowsAuditPolicyChangeEventId4 = 4905;
        int windowsAuditPolicyChangeEventId5 = 4907;
        int windowsAuditPolicyChangeEventId6 = 4906;
        int windowsAuditPolicyChangeEventId7 = 4902;
        int windowsDomainPolicyEventId = 4739;
        int windowsServiceInstallationEventId = 4697;
        int windowsApplicationGroupEventId = 4783;
        int windowsApplicationGroupEventId1 = 4790;
        int windowsApplicationGroupEventId2 = 4784;
        int windowsApplicationGroupEventId3 = 4791;
        int windowsApplicationGroupEventId4 = 4785;
        int windowsApplicationGroupEventId5 = 4786;
        int windowsApplicationGroupEventId6 = 4787;
        int windowsApplicationGroupEventId7 = 4788;
        int windowsApplicationGroupEventId8 = 4789;
        int windowsApplicationGroupEventId9 = 4792;
        int windowsDistributionGroupEventId = 4744;
        int windowsDistributionGroupEventId1 = 4749;
        int windowsDistributionGroupEventId2 = 4759;
        int windowsDistributionGroupEventId3 = 4745;
        int windowsDistributionGroupEventId4 = 4750;
        int windowsDistributionGroupEventId5 = 4760;
        int windowsDistributionGroupEventId6 = 4746;
        int windowsDistributionGroupEventId7 = 4747;
        int windowsDistributionGroupEventId8 = 4751;
        int windowsDistributionGroupEventId9 = 4752;
        int windowsDistributionGroupEventId10 = 4761;
        int windowsDistributionGroupEventId11 = 4762;
        int windowsDistributionGroupEventId12 = 4748;
        int windowsDistributionGroupEventId13 = 4753;
        int windowsDistributionGroupEventId14 = 4763;
        int windowsSecurityGroupEventId = 4727;
        int windowsSecurityGroupEventId1 = 4731;
        int windowsSecurityGroupEventId2 = 4754;
        int windowsSecurityGroupEventId3 = 4737;
        int windowsSecurityGroupEventId4 = 4735;
        int windowsSecurityGroupEventId5 = 4755;
        int windowsSecurityGroupEventId6 = 4728;
        int windowsSecurityGroupEventId7 = 4729;
        int windowsSecurityGroupEventId8 = 4732;
        int windowsSecurityGroupEventId9 = 4733;
        int windowsSecurityGroupEventId10 = 4756;
        int windowsSecurityGroupEventId11 = 4757;
        // windowsSecurityGroupEventId12, 14 and 15 hold the same values as Id6, Id8 and Id9,
        // namely 4728, 4732 and 4733. Each of those ids is therefore put twice into
        // EVENT_CATEGORIES with the same text, and its label table is registered through the later
        // name.
        int windowsSecurityGroupEventId12 = 4728;
        int windowsSecurityGroupEventId14 = 4732;
        int windowsSecurityGroupEventId15 = 4733;
        int windowsSecurityGroupEventId16 = 4730;
        int windowsSecurityGroupEventId17 = 4734;
        int windowsSecurityGroupEventId18 = 4758;
        int windowsSecurityGroupEventId19 = 4764;
        int windowsSpecialLogonEventId = 4672;
        int windowsSecurityPackageEventId = 4610;
        int windowsSecurityPackageEventId1 = 4614;
        int windowsSecurityPackageEventId2 = 4622;
        int windowsLogonCredentialValidationEventId = 4774;
        int windowsLogonCredentialValidationEventId1 = 4775;
        int windowsLogonCredentialValidationEventId2 = 4776;
        int windowsLogonCredentialValidationEventId3 = 4777;
        int windowsLoggingServiceEventId = 1100;
        int windowsCryptographicEventId = 5061;
        int windowsCryptographicEventId1 = 5056;
        int windowsCryptographicEventId2 = 5038;
        int windowsRemoteProcedureEventId = 4816;
        int windowsRemoteProcedureEventId1 = 5712;
        int windowsFirewallRulePolicyEventId = 4946;
        int windowsFirewallRulePolicyEventId1 = 4947;
        int windowsFirewallRulePolicyEventId2 = 4948;
        int windowsFirewallRuleSettingsEventId = 4949;
        int windowsFirewallRuleSettingsEventId1 = 4950;
        int windowsFirewallRuleGroupPolicyEventId = 4951;
        int windowsIPSecEventId = 4650;
        int windowsIPSecEventId1 = 4651;
        int windowsIPSecEventId2 = 5451;
        int windowsIPSecEventId3 = 4655;
        int windowsIPSecEventId4 = 5452;
        int windowsIPSecCombinedEventId = 4980;
        int windowsIPSecCombinedEventId1 = 4981;
        int windowsIPSecCombinedEventId2 = 4982;
        int windowsIPSecFailedEventId = 4652;
        int windowsIPSecFailedEventId1 = 4653;
        int windowsIPSecFailedEventId2 = 4983;
        int windowsIPSecFailedEventId3 = 4984;
        int windowsIPSecFailedEventId4 = 4654;

        // Every table is keyed by id alone, so an event from any source that carries id 21, 103 or
        // 34 is given the categories and label tables registered under these names.
        int windowsRDPServerEventId = 21;
        int windowsRDPServerEventId1 = 103;

        int windowsOracleDatabaseEventId = 34;

        int windowsSecurityStateChangeEventID = 4616;

        // Of this group, 1102 gets a label table; 7036, the six installer ids and the two
        // antivirus ids get regex patterns; the rest get a category only.
        int WindowsLoggingServiceID = 1102;
        int WindowsServiceControlManagerID = 7036;
        int WindowsMsiInstallerID = 1004;
        int WindowsMsiInstallerID1 = 11707;
        int WindowsMsiInstallerID2 = 11708;
        int WindowsMsiInstallerID3 = 11724;
        int WindowsMsiInstallerID4 = 11725;
        int WindowsMsiInstallerID5 = 11706;

        int WindowsDefenderAntivirusID = 1116;
        int WindowsDefenderAntivirusID1 = 1117;

        int WindowsSystemEvent = 12;
        int WindowsSystemEvent1 = 13;
        int WindowsSystemEvent2 = 41;
        int WindowsEventLogID = 6006;
        int WindowsEventLogID1 = 6008;
        int WindowsServiceEventID = 7031;
        int WindowsServiceEventID1 = 7034;
        int WindowsTaskSchedulerID = 2000;
        int WindowsTaskSchedulerID1 = 2001;

        int WindowsDeviceEventID = 2089;

        /*
         *  EVENT_CATEGORIES
         */

        // Loading events
        EVENT_CATEGORIES.put(windowsLoginEventId, "Windows Login Audit");
        // Several ids share one category text, and that text is copied verbatim into
        // event.category. Renaming an entry here changes the output value only for the id on that
        // line, so a shared category must be changed on every line that uses it.
        EVENT_CATEGORIES.put(windowsLoginEventId1, "Windows Login Audit");
        EVENT_CATEGORIES.put(windowsLoginEventId2, "Windows Login Audit");
        EVENT_CATEGORIES.put(windowsLogoutEventId, "Windows Logout Audit");
        EVENT_CATEGORIES.put(windowsLogoutAudit, "Windows Logout Audit");
        EVENT_CATEGORIES.put(windowsFileAudit, "Windows File Audit");
        EVENT_CATEGORIES.put(windowsFileAudit1, "Windows File Audit");
        EVENT_CATEGORIES.put(windowsSystemPowerAudit, "Windows System Power Audit");
        EVENT_CATEGORIES.put(windowsSystemPowerEventId1, "Windows System Power Audit");
        EVENT_CATEGORIES.put(windowsUserEventId, "Windows User Audit");
        EVENT_CATEGORIES.put(windowsUserEventId1, "Windows User Audit");
        EVENT_CATEGORIES.put(windowsUserEventId2, "Windows User Audit");
        EVENT_CATEGORIES.put(windowsUserEventId3, "Windows User Audit");
        EVENT_CATEGORIES.put(windowsUserEventId4, "Windows User Audit");
        EVENT_CATEGORIES.put(windowsUserEventId5, "Windows User Audit");
        EVENT_CATEGORIES.put(windowsUserEventId6, "Windows User Audit");
        EVENT_CATEGORIES.put(windowsUserEventId7, "Windows User Audit");
        EVENT_CATEGORIES.put(windowsUserEventId8, "Windows User Audit");
        EVENT_CATEGORIES.put(windowsUserEventId9, "Windows User Audit");
        // 4720 has its own category text, separate from the other user ids above, and it is the
        // only user id without an operation.user.status constant.
        EVENT_CATEGORIES.put(windowsUserCreationEventId, "Windows User Creation Audit");
        EVENT_CATEGORIES.put(windowsProcessEventId, "Windows Process Audit");
        EVENT_CATEGORIES.put(windowsProcessEventId1, "Windows Process Audit");
        EVENT_CATEGORIES.put(windowsRegistryEventId, "Windows Registry Audit");
        EVENT_CATEGORIES.put(windowsDirectoryServiceEventId, "Windows Directory Service Audit");
        EVENT_CATEGORIES.put(windowsDirectoryServiceEventId1, "Windows Directory Service Audit");
        EVENT_CATEGORIES.put(windowsDirectoryServiceEventId2, "Windows Directory Service Audit");
        EVENT_CATEGORIES.put(windowsDirectoryServiceEventId3, "Windows Directory Service Audit");
        EVENT_CATEGORIES.put(windowsDirectoryServiceEventId4, "Windows Directory Service Audit");
        EVENT_CATEGORIES.put(windowsDirectoryServiceReplicationEventId, "Windows Directory Service Replication Audit");
        EVENT_CATEGORIES.put(windowsDirectoryServiceReplicationEventId1, "Windows Directory Service Replication Audit");
        EVENT_CATEGORIES.put(windowsDirectoryServiceReplicationEventId2, "Windows Directory Service Replication Audit");
        EVENT_CATEGORIES.put(windowsDirectoryServiceReplicationEventId3, "Windows Directory Service Replication Audit");
        EVENT_CATEGORIES.put(windowsDirectoryServiceReplicationEventId4, "Windows Directory Service Replication Audit");
        EVENT_CATEGORIES.put(windowsDirectoryServiceReplicationEventId5, "Windows Directory Service Replication Audit");
        EVENT_CATEGORIES.put(windowsDirectoryServiceReplicationFailureEventId, "Windows Replication failure Audit");
        EVENT_CATEGORIES.put(windowsDirectoryServiceReplicationFailureEventId1, "Windows Replication failure Audit");
        EVENT_CATEGORIES.put(windowsKerberosAuthenticationEventId, "Windows Kerberos Authentication Audit");
        EVENT_CATEGORIES.put(windowsKerberosAuthenticationEventId1, "Windows Kerberos Authentication Audit");
        EVENT_CATEGORIES.put(windowsKerberosAuthenticationEventId2, "Windows Kerberos Authentication Audit");
        EVENT_CATEGORIES.put(windowsKerberosServiceTicketOperationEventId, "Windows Kerberos Service Ticket Operation");
        EVENT_CATEGORIES.put(windowsKerberosServiceTicketOperationEventId1, "Windows Kerberos Service Ticket Operation");
        EVENT_CATEGORIES.put(windowsKerberosServiceTicketOperationEventId2, "Windows Kerberos Service Ticket Operation");
        EVENT_CATEGORIES.put(windowsComputerAccountEventId, "Windows Computer Account Audit");
        EVENT_CATEGORIES.put(windowsComputerAccountEventId1, "Windows Computer Account Audit");
        EVENT_CATEGORIES.put(windowsComputerAccountEventId2, "Windows Computer Account Audit");
        EVENT_CATEGORIES.put(windowsLogonProcessEventId, "Windows Logon Process");
        EVENT_CATEGORIES.put(windowsFileSystemAccessEventId, "Windows File System Access");
        EVENT_CATEGORIES.put(windowsNetworkFileShareEventId, "Windows Network File Share Audit");
        EVENT_CATEGORIES.put(windowsAuthenticationPolicyEventId, "Windows Authentication Policy Audit");
        EVENT_CATEGORIES.put(windowsAuthenticationPolicyEventId1, "Windows Authentication Policy Audit");
        EVENT_CATEGORIES.put(windowsAuthenticationPolicyEventId2, "Windows Authentication Policy Audit");
        EVENT_CATEGORIES.put(windowsAuthenticationPolicyEventId3, "Windows Authentication Policy Audit");
        EVENT_CATEGORIES.put(windowsAuthenticationPolicyEventId4, "Windows Authentication Policy Audit");
        EVENT_CATEGORIES.put(windowsAuthenticationPolicyEventId5, "Windows Authentication Policy Audit");
        EVENT_CATEGORIES.put(windowsAuthenticationPolicyEventId6, "Windows Authentication Policy Audit");
        EVENT_CATEGORIES.put(windowsAuthenticationPolicyEventId7, "Windows Authentication Policy Audit");
        EVENT_CATEGORIES.put(windowsAuthenticationPolicyEventId8, "Windows Authentication Policy Audit");
        EVENT_CATEGORIES.put(windowsAuthenticationPolicyEventId9, "Windows Authentication Policy Audit");
        EVENT_CATEGORIES.put(windowsAuthenticationPolicyEventId10, "Windows Authentication Policy Audit");
        EVENT_CATEGORIES.put(windowsAuditPolicyChangeEventId, "Windows Audit Policy Change Audit");
        EVENT_CATEGORIES.put(windowsAuditPolicyChangeEventId1, "Windows Audit Policy Change Audit");
        EVENT_CATEGORIES.put(windowsAuditPolicyChangeEventId2, "Windows Audit Policy Change Audit");
        EVENT_CATEGORIES.put(windowsAuditPolicyChangeEventId3, "Windows Audit Policy Change Audit");
        EVENT_CATEGORIES.put(windowsAuditPolicyChangeEventId4, "Windows Audit Policy Change Audit");
        EVENT_CATEGORIES.put(windowsAuditPolicyChangeEventId5, "Windows Audit Policy Change Audit");
        EVENT_CATEGORIES.put(windowsAuditPolicyChangeEventId6, "Windows Audit Policy Change Audit");
        EVENT_CATEGORIES.put(windowsAuditPolicyChangeEventId7, "Windows Audit Policy Change Audit");
        EVENT_CATEGORIES.put(windowsDomainPolicyEventId, "Windows Domain Policy Audit");
        EVENT_CATEGORIES.put(windowsServiceInstallationEventId, "Windows Service Installation");
        EVENT_CATEGORIES.put(windowsApplicationGroupEventId, "Windows Application Group Audit");
        EVENT_CATEGORIES.put(windowsApplicationGroupEventId1, "Windows Application Group Audit");
        EVENT_CATEGORIES.put(windowsApplicationGroupEventId2, "Windows Application Group Audit");
        EVENT_CATEGORIES.put(windowsApplicationGroupEventId3, "Windows Application Group Audit");
        EVENT_CATEGORIES.put(windowsApplicationGroupEventId4, "Windows Application Group Audit");
        EVENT_CATEGORIES.put(windowsApplicationGroupEventId5, "Windows Application Group Audit");
        EVENT_CATEGORIES.put(windowsApplicationGroupEventId6, "Windows Application Group Audit");
        EVENT_CATEGORIES.put(windowsApplicationGroupEventId7, "Windows Application Group Audit");
        EVENT_CATEGORIES.put(windowsApplicationGroupEventId8, "Windows Application Group Audit");
        EVENT_CATEGORIES.put(windowsApplicationGroupEventId9, "Windows Application Group Audit");
        EVENT_CATEGORIES.put(windowsDistributionGroupEventId, "Windows Distribution Group Audit");
        EVENT_CATEGORIES.put(windowsDistributionGroupEventId1, "Windows Distribution Group Audit");
        EVENT_CATEGORIES.put(windowsDistributionGroupEventId2, "Windows Distribution Group Audit");
        EVENT_CATEGORIES.put(windowsDistributionGroupEventId3, "Windows Distribution Group Audit");
        EVENT_CATEGORIES.put(windowsDistributionGroupEventId4, "Windows Distribution Group Audit");
        EVENT_CATEGORIES.put(windowsDistributionGroupEventId5, "Windows Distribution Group Audit");
        EVENT_CATEGORIES.put(windowsDistributionGroupEventId6, "Windows Distribution Group Audit");
        EVENT_CATEGORIES.put(windowsDistributionGroupEventId7, "Windows Distribution Group Audit");
        EVENT_CATEGORIES.put(windowsDistributionGroupEventId8, "Windows Distribution Group Audit");
        EVENT_CATEGORIES.put(windowsDistributionGroupEventId9, "Windows Distribution Group Audit");
        EVENT_CATEGORIES.put(windowsDistributionGroupEventId10, "Windows Distribution Group Audit");
        EVENT_CATEGORIES.put(windowsDistributionGroupEventId11, "Windows Distribution Group Audit");
        EVENT_CATEGORIES.put(windowsDistributionGroupEventId12, "Windows Distribution Group Audit");
        EVENT_CATEGORIES.put(windowsDistributionGroupEventId13, "Windows Distribution Group Audit");
        EVENT_CATEGORIES.put(windowsDistributionGroupEventId14, "Windows Distribution Group Audit");
        EVENT_CATEGORIES.put(windowsSecurityGroupEventId, "Windows Security Group Audit");
        EVENT_CATEGORIES.put(windowsSecurityGroupEventId1, "Windows Security Group Audit");
        EVENT_CATEGORIES.put(windowsSecurityGroupEventId2, "Windows Security Group Audit");
        EVENT_CATEGORIES.put(windowsSecurityGroupEventId3, "Windows Security Group Audit");
        EVENT_CATEGORIES.put(windowsSecurityGroupEventId4, "Windows Security Group Audit");
        EVENT_CATEGORIES.put(windowsSecurityGroupEventId5, "Windows Security Group Audit");
        EVENT_CATEGORIES.put(windowsSecurityGroupEventId6, "Windows Security Group Audit");
        EVENT_CATEGORIES.put(windowsSecurityGroupEventId7, "Windows Security Group Audit");
        EVENT_CATEGORIES.put(windowsSecurityGroupEventId8, "Windows Security Group Audit");
        EVENT_CATEGORIES.put(windowsSecurityGroupEventId9, "Windows Security Group Audit");
        EVENT_CATEGORIES.put(windowsSecurityGroupEventId10, "Windows Security Group Audit");
        EVENT_CATEGORIES.put(windowsSecurityGroupEventId11, "Windows Security Group Audit");
        EVENT_CATEGORIES.put(windowsSecurityGroupEventId12, "Windows Security Group Audit");
        // These three puts repeat keys written earlier through Id6, Id8 and Id9 with identical
        // text, so the map is unchanged by them.
        EVENT_CATEGORIES.put(windowsSecurityGroupEventId14, "Windows Security Group Audit");
        EVENT_CATEGORIES.put(windowsSecurityGroupEventId15, "Windows Security Group Audit");
        EVENT_CATEGORIES.put(windowsSecurityGroupEventId16, "Windows Security Group Audit");
        EVENT_CATEGORIES.put(windowsSecurityGroupEventId17, "Windows Security Group Audit");
        EVENT_CATEGORIES.put(windowsSecurityGroupEventId18, "Windows Security Group Audit");
        EVENT_CATEGORIES.put(windowsSecurityGroupEventId19, "Windows Security Group Audit");
        EVENT_CATEGORIES.put(windowsSpecialLogonEventId, "Windows Special Logon");
        EVENT_CATEGORIES.put(windowsSecurityPackageEventId, "Windows Security Package");
        EVENT_CATEGORIES.put(windowsSecurityPackageEventId1, "Windows Security Package");
        EVENT_CATEGORIES.put(windowsSecurityPackageEventId2, "Windows Security Package");
        EVENT_CATEGORIES.put(windowsLogonCredentialValidationEventId, "Windows Logon Credential Validation");
        EVENT_CATEGORIES.put(windowsLogonCredentialValidationEventId1, "Windows Logon Credential Validation");
        EVENT_CATEGORIES.put(windowsLogonCredentialValidationEventId2, "Windows Logon Credential Validation");
        EVENT_CATEGORIES.put(windowsLogonCredentialValidationEventId3, "Windows Logon Credential Validation");
        // 1100 has neither a label table nor patterns, so every 1100 event takes the category-only
        // route in parse.
        EVENT_CATEGORIES.put(windowsLoggingServiceEventId, "Windows Event Logging Service");
        EVENT_CATEGORIES.put(windowsCryptographicEventId, "Windows Cryptographic Audit");
        EVENT_CATEGORIES.put(windowsCryptographicEventId1, "Windows Cryptographic Audit");
        EVENT_CATEGORIES.put(windowsCryptographicEventId2, "Windows Cryptographic Audit");
        EVENT_CATEGORIES.put(windowsRemoteProcedureEventId, "Windows Remote Procedure Call Audit");
        EVENT_CATEGORIES.put(windowsRemoteProcedureEventId1, "Windows Remote Procedure Call Audit");
        EVENT_CATEGORIES.put(windowsFirewallRulePolicyEventId, "Windows Firewall Rule Policy Audit");
        EVENT_CATEGORIES.put(windowsFirewallRulePolicyEventId1, "Windows Firewall Rule Policy Audit");
        EVENT_CATEGORIES.put(windowsFirewallRulePolicyEventId2, "Windows Firewall Rule Policy Audit");
        // 4949 and 4951 have categories but no label table; only 4950 is given labels below.
        // Events with these two ids therefore always take the category-only route.
        EVENT_CATEGORIES.put(windowsFirewallRuleSettingsEventId, "Windows Firewall Rule Settings Audit");
        EVENT_CATEGORIES.put(windowsFirewallRuleSettingsEventId1, "Windows Firewall Rule Settings Audit");
        EVENT_CATEGORIES.put(windowsFirewallRuleGroupPolicyEventId, "Windows Firewall Group Policy Audit");
        EVENT_CATEGORIES.put(windowsIPSecEventId, "Windows IPSec Audit");
        EVENT_CATEGORIES.put(windowsIPSecEventId1, "Windows IPSec Audit");
        EVENT_CATEGORIES.put(windowsIPSecEventId2, "Windows IPSec Audit");
        EVENT_CATEGORIES.put(windowsIPSecEventId3, "Windows IPSec Audit");
        EVENT_CATEGORIES.put(windowsIPSecEventId4, "Windows IPSec Audit");
        EVENT_CATEGORIES.put(windowsIPSecCombinedEventId, "Windows IPSec Combined Mode Audit");
        EVENT_CATEGORIES.put(windowsIPSecCombinedEventId1, "Windows IPSec Combined Mode Audit");
        EVENT_CATEGORIES.put(windowsIPSecCombinedEventId2, "Windows IPSec Combined Mode Audit");
        EVENT_CATEGORIES.put(windowsIPSecFailedEventId, "Windows IPSec Failed Audit");
        EVENT_CATEGORIES.put(windowsIPSecFailedEventId1, "Windows IPSec Failed Audit");
        EVENT_CATEGORIES.put(windowsIPSecFailedEventId2, "Windows IPSec Failed Audit");
        EVENT_CATEGORIES.put(windowsIPSecFailedEventId3, "Windows IPSec Failed Audit");
        EVENT_CATEGORIES.put(windowsIPSecFailedEventId4, "Windows IPSec Failed Audit");

        EVENT_CATEGORIES.put(windowsRDPServerEventId, "Windows RDP Server Audit");
        EVENT_CATEGORIES.put(windowsRDPServerEventId1, "Windows RDP Server Audit");

        // Id 34 is given a label table with upper-case labels below. Labels are compared
        // case-sensitively, so the message must spell them in capitals.
        EVENT_CATEGORIES.put(windowsOracleDatabaseEventId, "Windows Oracle Database Audit");

        EVENT_CATEGORIES.put(windowsSecurityStateChangeEventID, "Windows Security State Change Audit");

        EVENT_CATEGORIES.put(WindowsLoggingServiceID, "Windows Logging Service Audit");
        // 7036 is also in PATTERNS, so with or without a template it takes the pattern route,
        // which writes this category itself.
        EVENT_CATEGORIES.put(WindowsServiceControlManagerID, "Windows Service Control Manager");
        EVENT_CATEGORIES.put(WindowsMsiInstallerID, "Windows Msi Installer");
        EVENT_CATEGORIES.put(WindowsMsiInstallerID1, "Windows Msi Installer");
        EVENT_CATEGORIES.put(WindowsMsiInstallerID2, "Windows Msi Installer");
        EVENT_CATEGORIES.put(WindowsMsiInstallerID3, "Windows Msi Installer");
        EVENT_CATEGORIES.put(WindowsMsiInstallerID4, "Windows Msi Installer");
        EVENT_CATEGORIES.put(WindowsMsiInstallerID5, "Windows Msi Installer");

        EVENT_CATEGORIES.put(WindowsDefenderAntivirusID, "Windows Defender Antivirus");
        EVENT_CATEGORIES.put(WindowsDefenderAntivirusID1, "Windows Defender Antivirus");

        // Ids 12, 13, 41, 6006, 6008, 7031, 7034, 2000, 2001 and 2089 appear only in
        // EVENT_CATEGORIES. parse always takes the category-only route for them, and nothing from
        // the decoded event survives beyond id, the message summary and the category.
        EVENT_CATEGORIES.put(WindowsSystemEvent, "Windows System Event");
        EVENT_CATEGORIES.put(WindowsSystemEvent1, "Windows System Event");
        EVENT_CATEGORIES.put(WindowsSystemEvent2, "Windows System Event");
        EVENT_CATEGORIES.put(WindowsEventLogID, "Windows Event Audit");
        EVENT_CATEGORIES.put(WindowsEventLogID1, "Windows Event Audit");
        EVENT_CATEGORIES.put(WindowsServiceEventID, "Windows Service Event");
        EVENT_CATEGORIES.put(WindowsServiceEventID1, "Windows Service Event");
        EVENT_CATEGORIES.put(WindowsTaskSchedulerID, "Windows Task Event");
        EVENT_CATEGORIES.put(WindowsTaskSchedulerID1, "Windows Task Event");
        EVENT_CATEGORIES.put(WindowsDeviceEventID, "Windows Device Event");

        // A fresh map replaces whatever an earlier construction built. Instances created earlier
        // read the new map from their next parse call onward, because the field is static.
        fieldsByEvent = new HashMap<>();
        // One shared code table, used unchanged for every id registered below. Each top-level key
        // is an output field that the label tables can produce. Inside it, "column-name" names the
        // description field, and every other key is a raw value as text, compared exactly. Map.of
        // with four key-value pairs builds an immutable map, as does each Map.ofEntries.
        Map<String, Map<String, String>> fieldNames = Map.of("logon.type",Map.ofEntries(
                Map.entry("column-name", "logon.type.description"),
                Map.entry("2", "Interactive (logon at keyboard and screen of system)"),
                Map.entry("3", "Network (i.e. connection to shared folder on this computer from elsewhere on network)"),
                Map.entry("4", "Batch (i.e. scheduled task)"),
                Map.entry("5", "Service (Service startup)"),
                Map.entry("7", "Unlock (i.e. unnattended workstation with password protected screen saver)"),
                Map.entry("8", "NetworkCleartext (Logon with credentials sent in the clear text. Most often indicates a logon to IIS with basic authentication"),
                Map.entry("9", "NewCredentials such as with RunAs or mapping a network drive with alternate credentials.  This logon type does not seem to show up in any events."),
                Map.entry("10", "RemoteInteractive (Terminal Services, Remote Desktop or Remote Assistance)"),
                Map.entry("11", "CachedInteractive (logon with cached domain credentials such as when logging on to a laptop when away from the network)")),
                "failure.code",Map.ofEntries(
                        Map.entry("column-name", "failure.reason"),
                        Map.entry("0x2A","Message out of order"),
                        Map.entry("0x2F","Incorrect message direction"),
                        Map.entry("0x2E","Mutual authentication failed"),
                        Map.entry("0x2D","Service key not available"),
                        Map.entry("0x2C","Specified version of key is not available"),
                        Map.entry("0x21","Ticket not yet valid"),
                        Map.entry("0x20","Ticket expired"),
                        Map.entry("0x29","Message stream modified"),
                        Map.entry("0x28","Invalid msg type"),
                        Map.entry("0x27","Protocol version mismatch"),
                        Map.entry("0x26","Incorrect net address"),
                        Map.entry("0x25","Clock skew too great"),
                        Map.entry("0x24","Ticket and authenticator don't match"),
                        Map.entry("0x23","The ticket isn't for us"),
                        Map.entry("0x22","Request is a replay"),
                        Map.entry("0x19","Additional pre-authentication required*"),
                        Map.entry("0x1","Client's entry in database has expired"),
                        Map.entry("0x2","Server's entry in database has expired"),
                        Map.entry("0x1F","Integrity check on decrypted field failed"),
                        Map.entry("0x3","Requested protocol version not supported"),
                        Map.entry("0x4","Client's key encrypted in old master key"),
                        Map.entry("0x5","Server's key encrypted in old master key"),
                        Map.entry("0x6","Client not found in Kerberos database"),
                        Map.entry("0x7","Server not found in Kerberos database"),
                        Map.entry("0x3C","Generic error (description in e-text)"),
                        Map.entry("0x8","Multiple principal entries in database"),
                        Map.entry("0x10","KDC has no support for padata type"),
                        Map.entry("0x32","Inappropriate type of checksum in message"),
                        Map.entry("0x9","The client or server has a null key"),
                        Map.entry("0x31","Incorrect sequence number in message"),
                        Map.entry("0x30","Alternative authentication method required*"),
                        Map.entry("0x18","Pre-authentication information was invalid"),
                        Map.entry("0xA","Ticket not eligible for postdating"),
                        Map.entry("0x17","Password has expired"),
                        Map.entry("0xB","Requested start time is later than end time"),
                        Map.entry("0x16","Server not yet valid - try again later"),
                        Map.entry("0xC","KDC policy rejects request"),
                        Map.entry("0x15","Client not yet valid - try again later"),
                        Map.entry("0xD","KDC cannot accommodate requested option"),
                        Map.entry("0x14","TGT has been revoked"),
                        Map.entry("0xE","KDC has no support for encryption type"),
                        Map.entry("0x13","Credentials for server have been revoked"),
                        Map.entry("0xF","KDC has no support for checksum type"),
                        Map.entry("0x12","Clients credentials have been revoked"),
                        Map.entry("0x11","KDC has no support for transited type")),
                "sub.status",Map.ofEntries(
                        Map.entry("column-name", "failure.sub.status.description"),
                        Map.entry("0xC000018C", "Domain trust failure"),
                        Map.entry("0xC0000193", "Account has expired"),
                        Map.entry("0xC000005E", "No logon servers available"),
                        Map.entry("0xC0000064", "User name does not exist"),
                        Map.entry("0xC000006A", "User name is correct but password is wrong"),
                        Map.entry("0xC0000234", "User account is currently locked out"),
                        Map.entry("0xC0000072", "Account is currently disabled"),
                        Map.entry("0xC000006F", "Logon outside allowed time restrictions"),
                        Map.entry("0xC0000070", "Workstation restriction or Authentication Policy Silo violation"),
                        Map.entry("0xC0000071", "Password expired"),
                        Map.entry("0xC0000133", "Clock skew too large between client and DC"),
                        Map.entry("0xC0000224", "User must change password at next logon"),
                        Map.entry("0xC0000225", "Internal Windows issue (not a security risk)"),
                        Map.entry("0xC000015B", "User not granted requested logon type on this machine")),
                "operation.type",Map.ofEntries(
                        Map.entry("column-name", "operation.type.description"),
                        Map.entry(	"%%1904",	"Registry value created"),
                        Map.entry(	"%%1905",	"Registry value modified"),
                        Map.entry(	"%%1906",	"Registry value deleted"))
        );
        // Only these ids get descriptions. 4624 and 4625 can produce logon.type, 4625 also
        // produces sub.status, the Kerberos ids produce failure.code, and 4657 produces
        // operation.type; a field an id never extracts is looked up and skipped. 4648 and 4770 are
        // not registered, so a failure.code extracted for 4770 stays undescribed.
        fieldsByEvent.put(windowsLoginEventId, fieldNames);
        fieldsByEvent.put(windowsLoginEventId2, fieldNames);
        fieldsByEvent.put(windowsKerberosAuthenticationEventId, fieldNames);
        fieldsByEvent.put(windowsKerberosAuthenticationEventId1, fieldNames);
        fieldsByEvent.put(windowsKerberosAuthenticationEventId2, fieldNames);
        fieldsByEvent.put(windowsKerberosServiceTicketOperationEventId, fieldNames);
        fieldsByEvent.put(windowsKerberosServiceTicketOperationEventId1, fieldNames);
        fieldsByEvent.put(windowsRegistryEventId, fieldNames);
        // Each id gets its own HashMap of patterns. The variable is pointed at a new map before
        // every id so that ids never share one map; reusing the old map without that reset would
        // hand one id's patterns to the next.
        HashMap<Pattern, JsonArray> patterns = new HashMap<>();
        // The lazy groups stop at the first " service entered the " and at the first " state"
        // after it, so a service name containing those words is cut at the earliest point that
        // still lets the whole pattern match.
        patterns.put(Pattern.compile("The (.+?) service entered the (.+?) state"), new JsonArray().add("service.name").add("service.state"));
        PATTERNS.put(WindowsServiceControlManagerID, patterns);
        patterns = new HashMap<>();
        // Each value runs up to the next period, so a value containing a dot is cut short. For
        // example "Package: setup.msi." yields package.installer "setup". The period after each of
        // the three values must be present for the pattern to match at all.
        patterns.put(Pattern.compile("Installation started:\\s*Product:\\s*(?<product>[^.]+)\\.\\s*Company:\\s*(?<company>[^.]+)\\.\\s*Package:\\s*(?<package>[^.]+)\\."), new JsonArray().add("package.name").add("package.vendor").add("package.installer"));
        PATTERNS.put(WindowsMsiInstallerID, patterns);
        patterns = new HashMap<>();
        // The product name is the shortest text before a "--" that is followed by "Installation
        // completed successfully.", and \s* absorbs the spaces around it. For example "Product:
        // Example Tool -- Installation completed successfully." yields package.name "Example
        // Tool".
        patterns.put(Pattern.compile("Product:\\s*(?<product>.+?)\\s*--\\s*Installation completed successfully\\."), new JsonArray().add("package.name"));
        PATTERNS.put(WindowsMsiInstallerID1, patterns);
        patterns = new HashMap<>();
        // [\s\S]*? crosses line breaks lazily, so error.code comes from the first "status:" after
        // the failure phrase that is followed by digits and a period. The match is case-sensitive,
        // so "Status:" does not count. For example "...Installation failed. ... status: 7." yields
        // error.code "7".
        patterns.put(Pattern.compile("Product:\\s*(?<product>.+?)\\s*--\\s*Installation failed\\.[\\s\\S]*?status:\\s*(?<status>\\d+)\\."), new JsonArray().add("package.name").add("error.code"));
        PATTERNS.put(WindowsMsiInstallerID2, patterns);
        patterns = new HashMap<>();
        patterns.put(Pattern.compile("Product:\\s*(?<product>.+?)\\s*--\\s*Update completed successfully\\."), new JsonArray().add("package.name"));
        PATTERNS.put(WindowsMsiInstallerID3, patterns);
        patterns = new HashMap<>();
        // The same form as the installation-failure pattern, keyed on "Update failed." instead,
        // and writing the same two names.
        patterns.put(Pattern.compile("Product:\\s*(?<product>.+?)\\s*--\\s*Update failed\\.[\\s\\S]*?status:\\s*(?<status>\\d+)\\."), new JsonArray().add("package.name").add("error.code"));
        PATTERNS.put(WindowsMsiInstallerID4, patterns);
        patterns = new HashMap<>();
        // Matches only the removal phrase; a message for a failed removal under this id adds no
        // fields.
        patterns.put(Pattern.compile("Product:\\s*(?<product>.+?)\\s*--\\s*Removal completed successfully\\."), new JsonArray().add("package.name"));
        PATTERNS.put(WindowsMsiInstallerID5, patterns);
        patterns = new HashMap<>();
        // Each value runs to the next CR or LF, so these patterns expect the labelled values on
        // separate lines. [\s\S]*? lets other lines sit between the labels, but the labels must
        // appear in the order Name, ID, Severity, Category for the match to succeed.
        patterns.put(Pattern.compile("Name:\\s*(?<name>[^\\r\\n]+)[\\s\\S]*?ID:\\s*(?<id>[^\\r\\n]+)[\\s\\S]*?Severity:\\s*(?<severity>[^\\r\\n]+)[\\s\\S]*?Category:\\s*(?<category>[^\\r\\n]+)"), new JsonArray().add("threat.name").add("threat.id").add("threat.severity").add("threat.category"));
        // A separate pattern, so the path, user and process fields are filled even when the threat
        // block does not match, and the other way round.
        patterns.put(Pattern.compile("Path:\\s*(?<path>[^\\r\\n]+)[\\s\\S]*?User:\\s*(?<user>[^\\r\\n]+)[\\s\\S]*?Process Name:\\s*(?<process>[^\\r\\n]+)"), new JsonArray().add("file.path").add("user.name").add("process.executable"));
        PATTERNS.put(WindowsDefenderAntivirusID, patterns);
        patterns = new HashMap<>();
        patterns.put(Pattern.compile("Name:\\s*(?<name>[^\\r\\n]+)[\\s\\S]*?ID:\\s*(?<id>[^\\r\\n]+)[\\s\\S]*?Severity:\\s*(?<severity>[^\\r\\n]+)[\\s\\S]*?Category:\\s*(?<category>[^\\r\\n]+)"), new JsonArray().add("threat.name").add("threat.id").add("threat.severity").add("threat.category"));
        patterns.put(Pattern.compile("Path:\\s*(?<path>[^\\r\\n]+)[\\s\\S]*?User:\\s*(?<user>[^\\r\\n]+)[\\s\\S]*?Process Name:\\s*(?<process>[^\\r\\n]+)"), new JsonArray().add("file.path").add("user.name").add("process.executable"));
        // Only 1117 has this third pattern; its action fields and error.code are absent from 1116
        // events.
        patterns.put(Pattern.compile("Action:\\s*(?<action>[^\\r\\n]+)[\\s\\S]*?Action Status:\\s*(?<status>[^\\r\\n]+)[\\s\\S]*?Error Code:\\s*(?<code>[^\\r\\n]+)[\\s\\S]*?Error description:\\s*(?<description>[^\\r\\n]+)"), new JsonArray().add("threat.action").add("threat.action.status").add("error.code").add("error.description"));
        PATTERNS.put(WindowsDefenderAntivirusID1, patterns);
        // Both maps are created here, before the first put below. Filling them before this point
        // would write into the previous construction's maps, or into null on the first
        // construction.
        fieldsByCategory = new HashMap<>();
        fieldValues = new HashMap<>();

        // Suffixed labels select later occurrences. The first "Account Name" and "Account Domain"
        // go to account.*, the second to target.account.*, and the second "Logon ID" to
        // target.logon.id. Only the first "Security ID" is mapped, so a second one is counted and
        // dropped. The extracted logon.type then gets a description through fieldsByEvent.
        fieldsByCategory.put(windowsLoginEventId, Map.ofEntries(
                Map.entry("Logon Type", "logon.type"),
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Workstation Name", "workstation.name"),
                Map.entry("Source Network Address", "remote.ip"),
                Map.entry("Source Port", "remote.port"),
                Map.entry("Logon Process", "logon.process.name"),
                Map.entry("Account Name 1", "target.account.name"),
                Map.entry("Account Domain 1", "target.account.domain"),
                Map.entry("Authentication Package", "package.name"),
                Map.entry("Elevated Token", "elevated.token"),
                Map.entry("Impersonation Level", "impersonation.level"),
                Map.entry("Key Length", "key.length"),
                Map.entry("Package Name (NTLM only)", "ntlm.package.name"),
                Map.entry("Logon GUID", "logon.guid"),
                Map.entry("Process ID", "process.id"),
                Map.entry("Process Name", "process.name"),
                Map.entry("Restricted Admin Mode", "restricted.admin.mode"),
                Map.entry("Logon ID", "logon.id"),
                Map.entry("Logon ID 1", "target.logon.id"),
                Map.entry("Linked Logon ID", "linked.target.logon.id"),
                Map.entry("Security ID", "security.id"),
                Map.entry("Transited Services", "transited.services"),
                Map.entry("Virtual Account", "virtual.account")
        ));
        // The capitalised constant is later replaced by lower-case "success" or "failed" when the
        // event carries audit text, so the final audit.status spelling depends on that text being
        // present.
        fieldValues.put(windowsLoginEventId, Map.ofEntries(
                Map.entry("audit.status", "Success")
        ));
        // For 4648 the second account block goes to target.user.name and target.domain.name, and
        // the second "Logon GUID" goes to target.logon.guid. "Network Address" and "Port" are the
        // labels that fill remote.ip and remote.port here.
        fieldsByCategory.put(windowsLoginEventId1, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Network Address", "remote.ip"),
                Map.entry("Port", "remote.port"),
                Map.entry("Process Name", "process.name"),
                Map.entry("Logon GUID", "logon.guid"),
                Map.entry("Process ID", "process.id"),
                Map.entry("Logon ID", "logon.id"),
                Map.entry("Security ID", "security.id"),
                Map.entry("Account Domain 1", "target.domain.name"),
                Map.entry("Additional Information", "target.info"),
                Map.entry("Logon GUID 1", "target.logon.guid"),
                Map.entry("Target Server Name", "target.server.name"),
                Map.entry("Account Name 1", "target.user.name")
        ));
        fieldValues.put(windowsLoginEventId1 , Map.ofEntries(
                Map.entry("audit.status", "Success")
        ));
        // Both "Caller Process ID" and "Process ID" map to process.id, so whichever label comes
        // second in the message collides and is stored as process.id.n. "Sub Status" and "Logon
        // Type" gain descriptions through fieldsByEvent, while "Status" and "Failure Reason" are
        // kept as read.
        fieldsByCategory.put(windowsLoginEventId2, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Failure Reason", "failure.reason"),
                Map.entry("Sub Status", "sub.status"),
                Map.entry("Status", "status"),
                Map.entry("Source Network Address", "remote.ip"),
                Map.entry("Source Port", "remote.port"),
                Map.entry("Caller Process ID", "process.id"),
                Map.entry("Caller Process Name", "caller.process.name"),
                Map.entry("Key Length", "key.length"),
                Map.entry("Package Name (NTLM only)", "ntlm.package.name"),
                Map.entry("Logon Process", "logon.process.name"),
                Map.entry("Logon Type", "logon.type"),
                Map.entry("Process ID", "process.id"),
                Map.entry("Security ID", "security.id"),
                Map.entry("Account Name 1", "target.account.name"),
                Map.entry("Account Domain 1", "target.account.domain"),
                Map.entry("Process Name", "process.name"),
                Map.entry("Logon ID", "logon.id"),
                Map.entry("Workstation Name", "workstation.name"),
                Map.entry("Authentication Package", "authentication.package"),
                Map.entry("Transited Services", "transited.services")
        ));
        fieldValues.put(windowsLoginEventId2, Map.ofEntries(
                Map.entry("audit.status", "Failed")
        ));
        // For 4647 only the first account name and domain are read; every other label is dropped.
        fieldsByCategory.put(windowsLogoutEventId, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain")
        ));
        // 4634 extracts logon.type, but it is not registered in fieldsByEvent, so it gets no
        // logon.type.description.
        fieldsByCategory.put(windowsLogoutAudit, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Logon ID", "logon.id"),
                Map.entry("Logon Type", "logon.type"),
                Map.entry("Security ID", "security.id")
        ));
        // 4663 keeps the Accesses list but not the process id, while the 4670 table below keeps
        // the process id but not the Accesses list.
        fieldsByCategory.put(windowsFileAudit, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Object Type", "object.type"),
                Map.entry("Object Name", "object.name"),
                Map.entry("Accesses", "accesses"),
                Map.entry("Process Name", "process.name")
        ));
        fieldsByCategory.put(windowsFileAudit1, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Object Type", "object.type"),
                Map.entry("Object Name", "object.name"),
                Map.entry("Process Name", "process.name"),
                Map.entry("Process ID", "process.id")
        ));
        // 4608 and 4609 read only the process name; whether the system is starting or shutting
        // down comes from their system.status constant.
        fieldsByCategory.put(windowsSystemPowerAudit, Map.ofEntries(
                Map.entry("Process Name", "process.name")
        ));
        fieldValues.put(windowsSystemPowerAudit, Map.ofEntries(
                Map.entry("system.status", "Starting")
        ));
        fieldsByCategory.put(windowsSystemPowerEventId1, Map.ofEntries(
                Map.entry("Process Name", "process.name")
        ));
        fieldValues.put(windowsSystemPowerEventId1, Map.ofEntries(
                Map.entry("system.status", "Shutting")
        ));
        // Most user-account ids reuse this four-label shape, where the occurrence suffix separates
        // the first account block, mapped to account.*, from the second, mapped to target.*.
        fieldsByCategory.put(windowsUserEventId, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "target.account.name"),
                Map.entry("Account Domain 1", "target.account.domain")
        ));
        fieldValues.put(windowsUserEventId, Map.ofEntries(
                Map.entry("operation.user.status", "Disabled")
        ));
        // 4726 adds the second "Security ID" as target.security.id, plus the logon id and
        // privileges.
        fieldsByCategory.put(windowsUserEventId1, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "target.account.name"),
                Map.entry("Account Domain 1", "target.account.domain"),
                Map.entry("Security ID", "security.id"),
                Map.entry("Security ID 1", "target.security.id"),
                Map.entry("Logon ID", "logon.id"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsUserEventId1, Map.ofEntries(
                Map.entry("operation.user.status", "Deleted")
        ));
        fieldsByCategory.put(windowsUserEventId2, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "target.account.name"),
                Map.entry("Account Domain 1", "target.account.domain")
        ));
        fieldValues.put(windowsUserEventId2, Map.ofEntries(
                Map.entry("operation.user.status", "Enabled")
        ));
        // Labels must match the message text exactly once colons are removed. This table reads
        // "AllowedToDelegateTo" while the 4720 table reads "Allowed To Delegate To", and both fill
        // allowed.to.delegate.to.
        fieldsByCategory.put(windowsUserEventId3, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "target.account.name"),
                Map.entry("Account Domain 1", "target.account.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Display Name", "display.name"),
                Map.entry("User Principal Name", "user.principal.name"),
                Map.entry("Security ID", "security.id"),
                Map.entry("Security ID 1", "target.security.id"),
                Map.entry("Logon ID", "logon.id"),
                Map.entry("Home Directory", "home.directory"),
                Map.entry("Home Drive", "home.drive"),
                Map.entry("Profile Path", "profile.path"),
                Map.entry("Script Path", "script.path"),
                Map.entry("User Workstations", "user.workstations"),
                Map.entry("Password Last Set", "password.last.set"),
                Map.entry("Account Expires", "account.expires"),
                Map.entry("Primary Group ID", "primary.group.id"),
                Map.entry("AllowedToDelegateTo", "allowed.to.delegate.to"),
                Map.entry("Old UAC Value", "old.uac.value"),
                Map.entry("New UAC Value", "new.uac.value"),
                Map.entry("User Account Control", "user.account.control"),
                Map.entry("Account Disabled", "account.disabled"),
                Map.entry("User Parameters", "user.parameters"),
                Map.entry("SID History", "sid.history"),
                Map.entry("Logon Hours", "logon.hours"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsUserEventId3, Map.ofEntries(
                Map.entry("operation.user.status", "Changed")
        ));
        fieldsByCategory.put(windowsUserEventId4, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "target.account.name"),
                Map.entry("Account Domain 1", "target.account.domain")
        ));
        fieldValues.put(windowsUserEventId4, Map.ofEntries(
                Map.entry("operation.user.status", "Unlocked")
        ));
        fieldsByCategory.put(windowsUserEventId5, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "target.account.name"),
                Map.entry("Account Domain 1", "target.account.domain")
        ));
        fieldValues.put(windowsUserEventId5, Map.ofEntries(
                Map.entry("operation.user.status", "Password Reset")

        ));
        fieldsByCategory.put(windowsUserEventId6, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "target.account.name"),
                Map.entry("Account Domain 1", "target.account.domain")
        ));
        fieldValues.put(windowsUserEventId6, Map.ofEntries(
                Map.entry("operation.user.status", "Password Change")
        ));
        // 4740 maps "Caller Computer Name" to computer.name and has no "Account Domain 1" entry,
        // so a second domain label is dropped.
        fieldsByCategory.put(windowsUserEventId7, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "target.account.name"),
                Map.entry("Security ID", "security.id"),
                Map.entry("Logon ID", "logon.id"),
                Map.entry("Caller Computer Name", "computer.name")
        ));
        fieldValues.put(windowsUserEventId7, Map.ofEntries(
                Map.entry("operation.user.status", "Locked Out")
        ));
        fieldsByCategory.put(windowsUserEventId8, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "target.account.name"),
                Map.entry("Account Domain 1", "target.account.domain")
        ));
        fieldValues.put(windowsUserEventId8, Map.ofEntries(
                Map.entry("operation.user.status", "Name change")
        ));
        fieldsByCategory.put(windowsUserEventId9, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "target.account.name"),
                Map.entry("Account Domain 1", "target.account.domain")
        ));
        fieldValues.put(windowsUserEventId9, Map.ofEntries(
                Map.entry("operation.user.status", "ACL Modification")
        ));
        // For 4720 the second account block and the second "Security ID" go to new.* fields rather
        // than target.*. No constants are registered for 4720.
        fieldsByCategory.put(windowsUserCreationEventId, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "new.account.name"),
                Map.entry("Account Domain 1", "new.account.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Display Name", "display.name"),
                Map.entry("User Principal Name", "user.principal.name"),
                Map.entry("Security ID", "security.id"),
                Map.entry("Security ID 1", "new.security.id"),
                Map.entry("Logon ID", "logon.id"),
                Map.entry("Home Directory", "home.directory"),
                Map.entry("Home Drive", "home.drive"),
                Map.entry("Profile Path", "profile.path"),
                Map.entry("Script Path", "script.path"),
                Map.entry("User Workstations", "user.workstations"),
                Map.entry("Password Last Set", "password.last.set"),
                Map.entry("Account Expires", "account.expires"),
                Map.entry("Primary Group ID", "primary.group.id"),
                Map.entry("Allowed To Delegate To", "allowed.to.delegate.to"),
                Map.entry("Old UAC Value", "old.uac.value"),
                Map.entry("New UAC Value", "new.uac.value"),
                Map.entry("User Account Control", "user.account.control"),
                Map.entry("Account Disabled", "account.disabled"),
                Map.entry("User Parameters", "user.parameters"),
                Map.entry("SID History", "sid.history"),
                Map.entry("Logon Hours", "logon.hours"),
                Map.entry("Privileges", "privileges")
        ));
        // 4688 labels the process "New Process Name" and 4689 "Process Name"; otherwise they differ
        // only in the process.status constant.
        fieldsByCategory.put(windowsProcessEventId, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("New Process Name", "process.name")
        ));
        fieldValues.put(windowsProcessEventId, Map.ofEntries(
                Map.entry("process.status", "Created")
        ));
        fieldsByCategory.put(windowsProcessEventId1, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Process Name", "process.name")
        ));
        fieldValues.put(windowsProcessEventId1, Map.ofEntries(
                Map.entry("process.status", "Exited")
        ));
        // operation.type holds the raw code from the message, such as %%1905, which fieldsByEvent
        // turns into operation.type.description "Registry value modified". 4657 has no constants,
        // so the extracted operation.type is never overwritten.
        fieldsByCategory.put(windowsRegistryEventId, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Object Name", "object.name"),
                Map.entry("Object Value Name", "object.value.name"),
                Map.entry("Operation Type", "operation.type"),
                Map.entry("Process Name", "process.name"),
                Map.entry("Process ID", "process.id"),
                Map.entry("Old Value", "old.value"),
                Map.entry("New Value", "new.value")
        ));
        // Labels are compared as whole tokens, so "Name" matches only a token that is exactly
        // "Name:" and never the "Account Name:" token. The operation.type constant written after
        // extraction is what tells the five directory-service ids apart.
        fieldsByCategory.put(windowsDirectoryServiceEventId, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Name", "name"),
                Map.entry("Type", "type")
        ));
        fieldValues.put(windowsDirectoryServiceEventId, Map.ofEntries(
                Map.entry("operation.type", "Service Object Modify")
        ));
        fieldsByCategory.put(windowsDirectoryServiceEventId1, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Name", "name"),
                Map.entry("Type", "type")
        ));
        fieldValues.put(windowsDirectoryServiceEventId1, Map.ofEntries(
                Map.entry("operation.type", "Service Object Created")
        ));
        fieldsByCategory.put(windowsDirectoryServiceEventId2, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Name", "name"),
                Map.entry("Type", "type")
        ));
        fieldValues.put(windowsDirectoryServiceEventId2, Map.ofEntries(
                Map.entry("operation.type", "Service Object UnDeleted")
        ));
        fieldsByCategory.put(windowsDirectoryServiceEventId3, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Name", "name"),
                Map.entry("Type", "type")
        ));
        fieldValues.put(windowsDirectoryServiceEventId3, Map.ofEntries(
                Map.entry("operation.type", "Service Object Moved")
        ));
        fieldsByCategory.put(windowsDirectoryServiceEventId4, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Name", "name"),
                Map.entry("Type", "type")
        ));
        fieldValues.put(windowsDirectoryServiceEventId4, Map.ofEntries(
                Map.entry("operation.type", "Service Object Deleted")
        ));
        // The six replication ids share this five-label table and differ only in their
        // operation.type constant.
        fieldsByCategory.put(windowsDirectoryServiceReplicationEventId, Map.ofEntries(
                Map.entry("Destination DRA", "destination.dra"),
                Map.entry("Source DRA", "source.dra"),
                Map.entry("Source Address", "source.address"),
                Map.entry("Naming Context", "naming.context"),
                Map.entry("Options", "options")
        ));
        fieldValues.put(windowsDirectoryServiceReplicationEventId, Map.ofEntries(
                Map.entry("operation.type", "Service Source Replication Established")
        ));
        fieldsByCategory.put(windowsDirectoryServiceReplicationEventId1, Map.ofEntries(
                Map.entry("Destination DRA", "destination.dra"),
                Map.entry("Source DRA", "source.dra"),
                Map.entry("Source Address", "source.address"),
                Map.entry("Naming Context", "naming.context"),
                Map.entry("Options", "options")
        ));
        fieldValues.put(windowsDirectoryServiceReplicationEventId1, Map.ofEntries(
                Map.entry("operation.type", "Service Source Replication Removed")
        ));
        fieldsByCategory.put(windowsDirectoryServiceReplicationEventId2, Map.ofEntries(
                Map.entry("Destination DRA", "destination.dra"),
                Map.entry("Source DRA", "source.dra"),
                Map.entry("Source Address", "source.address"),
                Map.entry("Naming Context", "naming.context"),
                Map.entry("Options", "options")
        ));
        fieldValues.put(windowsDirectoryServiceReplicationEventId2, Map.ofEntries(
                Map.entry("operation.type", "Service Source Replication Modified")
        ));
        fieldsByCategory.put(windowsDirectoryServiceReplicationEventId3, Map.ofEntries(
                Map.entry("Destination DRA", "destination.dra"),
                Map.entry("Source DRA", "source.dra"),
                Map.entry("Source Address", "source.address"),
                Map.entry("Naming Context", "naming.context"),
                Map.entry("Options", "options")
        ));
        fieldValues.put(windowsDirectoryServiceReplicationEventId3, Map.ofEntries(
                Map.entry("operation.type", "Service Destination Replication Established")
        ));
        fieldsByCategory.put(windowsDirectoryServiceReplicationEventId4, Map.ofEntries(
                Map.entry("Destination DRA", "destination.dra"),
                Map.entry("Source DRA", "source.dra"),
                Map.entry("Source Address", "source.address"),
                Map.entry("Naming Context", "naming.context"),
                Map.entry("Options", "options")
        ));
        fieldValues.put(windowsDirectoryServiceReplicationEventId4, Map.ofEntries(
                Map.entry("operation.type", "Service Replication Synchronization Begun")
        ));
        fieldsByCategory.put(windowsDirectoryServiceReplicationEventId5, Map.ofEntries(
                Map.entry("Destination DRA", "destination.dra"),
                Map.entry("Source DRA", "source.dra"),
                Map.entry("Source Address", "source.address"),
                Map.entry("Naming Context", "naming.context"),
                Map.entry("Options", "options")
        ));
        fieldValues.put(windowsDirectoryServiceReplicationEventId5, Map.ofEntries(
                Map.entry("operation.type", "Service Replication Synchronization Ended")
        ));
        // The two replication-failure ids read just the event and status code; their constants
        // mark begin and end.
        fieldsByCategory.put(windowsDirectoryServiceReplicationFailureEventId, Map.ofEntries(
                Map.entry("Replication Event", "replication.event"),
                Map.entry("Audit Status Code", "replication.status.code")
        ));
        fieldValues.put(windowsDirectoryServiceReplicationFailureEventId, Map.ofEntries(
                Map.entry("operation.type", "Service Replication Failure Begins")
        ));
        fieldsByCategory.put(windowsDirectoryServiceReplicationFailureEventId1, Map.ofEntries(
                Map.entry("Replication Event", "replication.event"),
                Map.entry("Audit Status Code", "replication.status.code")
        ));
        fieldValues.put(windowsDirectoryServiceReplicationFailureEventId1, Map.ofEntries(
                Map.entry("operation.type", "Service Replication Failure Ended")
        ));
        // The three "MSDS-SupportedEncryptionTypes" and the three "Available Keys" occurrences are
        // told apart by suffix: the first is unsuffixed, " 1" goes to service.* and " 2" to
        // domain.*. "Result Code" fills failure.code, which fieldsByEvent describes in
        // failure.reason.
        fieldsByCategory.put(windowsKerberosAuthenticationEventId, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Supplied Realm Name", "supplied.realm.name"),
                Map.entry("User ID", "user.id"),
                Map.entry("MSDS-SupportedEncryptionTypes", "MSDS.supported.encryption.types"),
                Map.entry("MSDS-SupportedEncryptionTypes 1", "service.MSDS.supported.encryption.types"),
                Map.entry("MSDS-SupportedEncryptionTypes 2", "domain.MSDS.supported.encryption.types"),
                Map.entry("Available Keys", "available.keys"),
                Map.entry("Available Keys 1", "service.available.keys"),
                Map.entry("Available Keys 2", "domain.available.keys"),
                Map.entry("Service Name", "service.name"),
                Map.entry("Client Address", "remote.ip"),
                Map.entry("Client Port", "remote.port"),
                Map.entry("Result Code", "failure.code"),
                Map.entry("Ticket Options", "ticket.options"),
                Map.entry("Ticket Encryption Type", "ticket.encryption.type"),
                Map.entry("Session Encryption Type", "session.encryption.type"),
                Map.entry("Pre-Authentication Type", "pre.authentication.type"),
                Map.entry("Pre-Authentication EncryptionType", "pre.authentication.encryption.type"),
                Map.entry("Certificate Issuer Name", "certificate.issuer.name"),
                Map.entry("Certificate Serial Number", "certificate.serial.number"),
                Map.entry("Certificate Thumbprint", "certificate.thumbprint"),
                Map.entry("Response ticket hash", "response.ticket.hash")
        ));
        // The Kerberos constants use the key audit_status with an underscore. It is a separate key
        // from the audit.status written by the "audit" check, so both can end up on one event.
        fieldValues.put(windowsKerberosAuthenticationEventId, Map.ofEntries(
                Map.entry("audit_status", "Failed")
        ));
        fieldsByCategory.put(windowsKerberosAuthenticationEventId1, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Supplied Realm Name", "supplied.realm.name"),
                Map.entry("Service Name", "service.name"),
                Map.entry("Client Address", "remote.ip"),
                Map.entry("Client Port", "remote.port"),
                Map.entry("Failure Code", "failure.code")
        ));
        fieldValues.put(windowsKerberosAuthenticationEventId1, Map.ofEntries(
                Map.entry("audit_status", "Failed")
        ));
        fieldsByCategory.put(windowsKerberosAuthenticationEventId2, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Supplied Realm Name", "supplied.realm.name"),
                Map.entry("Service Name", "service.name"),
                Map.entry("Client Address", "remote.ip"),
                Map.entry("Client Port", "remote.port"),
                Map.entry("Result Code", "failure.code")
        ));
        fieldValues.put(windowsKerberosAuthenticationEventId2, Map.ofEntries(
                Map.entry("audit_status", "Failed")
        ));
        // Only the second and third "Available Keys" are mapped here; the first is counted but
        // dropped, which is why the mapped ones carry the suffixes 1 and 2.
        fieldsByCategory.put(windowsKerberosServiceTicketOperationEventId, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Logon GUID", "logon.guid"),
                Map.entry("MSDS-SupportedEncryptionTypes", "MSDS.supported.encryption.types"),
                Map.entry("MSDS-SupportedEncryptionTypes 1", "service.MSDS.supported.encryption.types"),
                Map.entry("MSDS-SupportedEncryptionTypes 2", "domain.MSDS.supported.encryption.types"),
                Map.entry("Available Keys 1", "service.available.keys"),
                Map.entry("Available Keys 2", "domain.available.keys"),
                Map.entry("Service Name", "service.name"),
                Map.entry("Service ID", "service.id"),
                Map.entry("Client Address", "remote.ip"),
                Map.entry("Client Port", "remote.port"),
                Map.entry("Ticket Options", "ticket.options"),
                Map.entry("Ticket Encryption Type", "ticket.encryption.type"),
                Map.entry("Session Encryption Type", "session.encryption.type"),
                Map.entry("Failure Code", "failure.code"),
                Map.entry("Request ticket hash", "request.ticket.hash"),
                Map.entry("Response ticket hash", "response.ticket.hash"),
                Map.entry("Transited Services", "transited.services")
        ));
        fieldValues.put(windowsKerberosServiceTicketOperationEventId, Map.ofEntries(
                Map.entry("audit_status", "Failed")
        ));
        fieldsByCategory.put(windowsKerberosServiceTicketOperationEventId1, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Service Name", "service.name"),
                Map.entry("Client Address", "remote.ip"),
                Map.entry("Client Port", "remote.port"),
                Map.entry("Ticket Options", "ticket.options"),
                Map.entry("Ticket Encryption Type", "ticket.encryption.type"),
                Map.entry("Failure Code", "failure.code")
        ));
        fieldValues.put(windowsKerberosServiceTicketOperationEventId1, Map.ofEntries(
                Map.entry("audit_status", "Failed")
        ));
        // 4770 reads the same labels as 4773 but has no constants and no code descriptions.
        fieldsByCategory.put(windowsKerberosServiceTicketOperationEventId2, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Service Name", "service.name"),
                Map.entry("Client Address", "remote.ip"),
                Map.entry("Client Port", "remote.port"),
                Map.entry("Ticket Options", "ticket.options"),
                Map.entry("Ticket Encryption Type", "ticket.encryption.type"),
                Map.entry("Failure Code", "failure.code")
        ));
        // The computer-account tables reuse the user-account labels. 4741 and 4742 send the second
        // account block and second "Security ID" to new.*, and 4743 sends them to target.*.
        fieldsByCategory.put(windowsComputerAccountEventId, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "new.account.name"),
                Map.entry("Account Domain 1", "new.account.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Display Name", "display.name"),
                Map.entry("User Principal Name", "user.principal.name"),
                Map.entry("Security ID", "security.id"),
                Map.entry("Security ID 1", "new.security.id"),
                Map.entry("Logon ID", "logon.id"),
                Map.entry("Home Directory", "home.directory"),
                Map.entry("Home Drive", "home.drive"),
                Map.entry("Profile Path", "profile.path"),
                Map.entry("Script Path", "script.path"),
                Map.entry("User Workstations", "user.workstations"),
                Map.entry("Password Last Set", "password.last.set"),
                Map.entry("Account Expires", "account.expires"),
                Map.entry("Primary Group ID", "primary.group.id"),
                Map.entry("AllowedToDelegateTo", "allowed.to.delegate.to"),
                Map.entry("Old UAC Value", "old.uac.value"),
                Map.entry("New UAC Value", "new.uac.value"),
                Map.entry("User Account Control", "user.account.control"),
                Map.entry("Account Disabled", "account.disabled"),
                Map.entry("User Parameters", "user.parameters"),
                Map.entry("SID History", "sid.history"),
                Map.entry("Logon Hours", "logon.hours"),
                Map.entry("DNS Host Name", "dns.host.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsComputerAccountEventId, Map.ofEntries(
                Map.entry("operation.type", "Create")
        ));
        // 4742 alone among the computer-account ids also reads "Service Principal Names".
        fieldsByCategory.put(windowsComputerAccountEventId1, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "new.account.name"),
                Map.entry("Account Domain 1", "new.account.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Display Name", "display.name"),
                Map.entry("User Principal Name", "user.principal.name"),
                Map.entry("Security ID", "security.id"),
                Map.entry("Security ID 1", "new.security.id"),
                Map.entry("Logon ID", "logon.id"),
                Map.entry("Home Directory", "home.directory"),
                Map.entry("Home Drive", "home.drive"),
                Map.entry("Profile Path", "profile.path"),
                Map.entry("Script Path", "script.path"),
                Map.entry("User Workstations", "user.workstations"),
                Map.entry("Password Last Set", "password.last.set"),
                Map.entry("Account Expires", "account.expires"),
                Map.entry("Primary Group ID", "primary.group.id"),
                Map.entry("AllowedToDelegateTo", "allowed.to.delegate.to"),
                Map.entry("Old UAC Value", "old.uac.value"),
                Map.entry("New UAC Value", "new.uac.value"),
                Map.entry("User Account Control", "user.account.control"),
                Map.entry("Account Disabled", "account.disabled"),
                Map.entry("User Parameters", "user.parameters"),
                Map.entry("SID History", "sid.history"),
                Map.entry("Logon Hours", "logon.hours"),
                Map.entry("DNS Host Name", "dns.host.name"),
                Map.entry("Service Principal Names", "service.principal.names"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsComputerAccountEventId1, Map.ofEntries(
                Map.entry("operation.type", "Modify")
        ));
        fieldsByCategory.put(windowsComputerAccountEventId2, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "target.account.name"),
                Map.entry("Account Domain 1", "target.account.domain"),
                Map.entry("Security ID", "security.id"),
                Map.entry("Logon ID", "logon.id"),
                Map.entry("Security ID 1", "target.security.id"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsComputerAccountEventId2, Map.ofEntries(
                Map.entry("operation.type", "Remove")
        ));
        fieldsByCategory.put(windowsLogonProcessEventId, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Logon Process Name", "logon.process.name")
        ));
        // 4656 reads the same labels as 4663 plus "Access Reasons".
        fieldsByCategory.put(windowsFileSystemAccessEventId, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Object Type", "object.type"),
                Map.entry("Object Name", "object.name"),
                Map.entry("Accesses", "accesses"),
                Map.entry("Access Reasons", "accesses.reason"),
                Map.entry("Process Name", "process.name")
        ));
        // For 5145 the source address and port fill remote.ip and remote.port, the same fields the
        // logon ids use.
        fieldsByCategory.put(windowsNetworkFileShareEventId, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Object Type", "object.type"),
                Map.entry("Source Address", "remote.ip"),
                Map.entry("Source Port", "remote.port"),
                Map.entry("Share Name", "share.name"),
                Map.entry("Share Path", "share.path"),
                Map.entry("Relative Target Name", "relative.target.name"),
                Map.entry("Accesses", "accesses"),
                Map.entry("Access Mask", "access.mask")
        ));
        // The eleven policy ids from here on share one label table, and only their constants tell
        // them apart. No label in the table maps to policy.type or operation.type, so those come
        // only from the constants.
        fieldsByCategory.put(windowsAuthenticationPolicyEventId, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Forest Root", "forest.root"),
                Map.entry("Forest Root SID", "forest.root.sid"),
                Map.entry("Entry Type", "entry.type"),
                Map.entry("Top Level Name", "top.level.name"),
                Map.entry("Trust Type", "trust.type"),
                Map.entry("Trust Direction", "trust.direction"),
                Map.entry("Trust Attributes", "trust.attribute"),
                Map.entry("Account Modified", "modified.account.name"),
                Map.entry("Access Right", "access.right"),
                Map.entry("User Right", "user.right")
        ));
        fieldValues.put(windowsAuthenticationPolicyEventId, Map.ofEntries(
                Map.entry("policy.type", "Trusted Forest"),
                Map.entry("operation.type", "Added")
        ));
        fieldsByCategory.put(windowsAuthenticationPolicyEventId1, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Forest Root", "forest.root"),
                Map.entry("Forest Root SID", "forest.root.sid"),
                Map.entry("Entry Type", "entry.type"),
                Map.entry("Top Level Name", "top.level.name"),
                Map.entry("Trust Type", "trust.type"),
                Map.entry("Trust Direction", "trust.direction"),
                Map.entry("Trust Attributes", "trust.attribute"),
                Map.entry("Account Modified", "modified.account.name"),
                Map.entry("Access Right", "access.right"),
                Map.entry("User Right", "user.right")
        ));
        fieldValues.put(windowsAuthenticationPolicyEventId1, Map.ofEntries(
                Map.entry("policy.type", "Trusted Forest"),
                Map.entry("operation.type", "Removed")
        ));
        fieldsByCategory.put(windowsAuthenticationPolicyEventId2, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Forest Root", "forest.root"),
                Map.entry("Forest Root SID", "forest.root.sid"),
                Map.entry("Entry Type", "entry.type"),
                Map.entry("Top Level Name", "top.level.name"),
                Map.entry("Trust Type", "trust.type"),
                Map.entry("Trust Direction", "trust.direction"),
                Map.entry("Trust Attributes", "trust.attribute"),
                Map.entry("Account Modified", "modified.account.name"),
                Map.entry("Access Right", "access.right"),
                Map.entry("User Right", "user.right")
        ));
        fieldValues.put(windowsAuthenticationPolicyEventId2, Map.ofEntries(
                Map.entry("policy.type", "Trusted Forest"),
                Map.entry("operation.type", "Modified")
        ));
        fieldsByCategory.put(windowsAuthenticationPolicyEventId3, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Forest Root", "forest.root"),
                Map.entry("Forest Root SID", "forest.root.sid"),
                Map.entry("Entry Type", "entry.type"),
                Map.entry("Top Level Name", "top.level.name"),
                Map.entry("Trust Type", "trust.type"),
                Map.entry("Trust Direction", "trust.direction"),
                Map.entry("Trust Attributes", "trust.attribute"),
                Map.entry("Account Modified", "modified.account.name"),
                Map.entry("Access Right", "access.right"),
                Map.entry("User Right", "user.right")
        ));
        fieldValues.put(windowsAuthenticationPolicyEventId3, Map.ofEntries(
                Map.entry("policy.type", "Trusted Domain"),
                Map.entry("operation.type", "Created")
        ));
        fieldsByCategory.put(windowsAuthenticationPolicyEventId4, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Forest Root", "forest.root"),
                Map.entry("Forest Root SID", "forest.root.sid"),
                Map.entry("Entry Type", "entry.type"),
                Map.entry("Top Level Name", "top.level.name"),
                Map.entry("Trust Type", "trust.type"),
                Map.entry("Trust Direction", "trust.direction"),
                Map.entry("Trust Attributes", "trust.attribute"),
                Map.entry("Account Modified", "modified.account.name"),
                Map.entry("Access Right", "access.right"),
                Map.entry("User Right", "user.right")
        ));
        fieldValues.put(windowsAuthenticationPolicyEventId4, Map.ofEntries(
                Map.entry("policy.type", "Trusted Domain"),
                Map.entry("operation.type", "Removed")
        ));
        fieldsByCategory.put(windowsAuthenticationPolicyEventId5, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Forest Root", "forest.root"),
                Map.entry("Forest Root SID", "forest.root.sid"),
                Map.entry("Entry Type", "entry.type"),
                Map.entry("Top Level Name", "top.level.name"),
                Map.entry("Trust Type", "trust.type"),
                Map.entry("Trust Direction", "trust.direction"),
                Map.entry("Trust Attributes", "trust.attribute"),
                Map.entry("Account Modified", "modified.account.name"),
                Map.entry("Access Right", "access.right"),
                Map.entry("User Right", "user.right")
        ));
        fieldValues.put(windowsAuthenticationPolicyEventId5, Map.ofEntries(
                Map.entry("policy.type", "Trusted Domain"),
                Map.entry("operation.type", "Modified")
        ));
        fieldsByCategory.put(windowsAuthenticationPolicyEventId6, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Forest Root", "forest.root"),
                Map.entry("Forest Root SID", "forest.root.sid"),
                Map.entry("Entry Type", "entry.type"),
                Map.entry("Top Level Name", "top.level.name"),
                Map.entry("Trust Type", "trust.type"),
                Map.entry("Trust Direction", "trust.direction"),
                Map.entry("Trust Attributes", "trust.attribute"),
                Map.entry("Account Modified", "modified.account.name"),
                Map.entry("Access Right", "access.right"),
                Map.entry("User Right", "user.right")
        ));
        fieldValues.put(windowsAuthenticationPolicyEventId6, Map.ofEntries(
                Map.entry("policy.type", "Trusted Domain"),
                Map.entry("operation.type", "Granted")
        ));
        fieldsByCategory.put(windowsAuthenticationPolicyEventId7, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Forest Root", "forest.root"),
                Map.entry("Forest Root SID", "forest.root.sid"),
                Map.entry("Entry Type", "entry.type"),
                Map.entry("Top Level Name", "top.level.name"),
                Map.entry("Trust Type", "trust.type"),
                Map.entry("Trust Direction", "trust.direction"),
                Map.entry("Trust Attributes", "trust.attribute"),
                Map.entry("Account Modified", "modified.account.name"),
                Map.entry("Access Right", "access.right"),
                Map.entry("User Right", "user.right")
        ));
        fieldValues.put(windowsAuthenticationPolicyEventId7, Map.ofEntries(
                Map.entry("policy.type", "Trusted Domain"),
                Map.entry("operation.type", "Removed")
        ));
        fieldsByCategory.put(windowsAuthenticationPolicyEventId8, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Forest Root", "forest.root"),
                Map.entry("Forest Root SID", "forest.root.sid"),
                Map.entry("Entry Type", "entry.type"),
                Map.entry("Top Level Name", "top.level.name"),
                Map.entry("Trust Type", "trust.type"),
                Map.entry("Trust Direction", "trust.direction"),
                Map.entry("Trust Attributes", "trust.attribute"),
                Map.entry("Account Modified", "modified.account.name"),
                Map.entry("Access Right", "access.right"),
                Map.entry("User Right", "user.right")
        ));
        // 4713 gets only policy.type, and 4704 and 4705 get only operation.type, so those events
        // lack the other field.
        fieldValues.put(windowsAuthenticationPolicyEventId8, Map.ofEntries(
                Map.entry("policy.type", "Kerberos")
        ));
        fieldsByCategory.put(windowsAuthenticationPolicyEventId9, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Forest Root", "forest.root"),
                Map.entry("Forest Root SID", "forest.root.sid"),
                Map.entry("Entry Type", "entry.type"),
                Map.entry("Top Level Name", "top.level.name"),
                Map.entry("Trust Type", "trust.type"),
                Map.entry("Trust Direction", "trust.direction"),
                Map.entry("Trust Attributes", "trust.attribute"),
                Map.entry("Account Modified", "modified.account.name"),
                Map.entry("Access Right", "access.right"),
                Map.entry("User Right", "user.right")
        ));
        fieldValues.put(windowsAuthenticationPolicyEventId9, Map.ofEntries(
                Map.entry("operation.type", "Assign")
        ));
        fieldsByCategory.put(windowsAuthenticationPolicyEventId10, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Forest Root", "forest.root"),
                Map.entry("Forest Root SID", "forest.root.sid"),
                Map.entry("Entry Type", "entry.type"),
                Map.entry("Top Level Name", "top.level.name"),
                Map.entry("Trust Type", "trust.type"),
                Map.entry("Trust Direction", "trust.direction"),
                Map.entry("Trust Attributes", "trust.attribute"),
                Map.entry("Account Modified", "modified.account.name"),
                Map.entry("Access Right", "access.right"),
                Map.entry("User Right", "user.right")
        ));
        fieldValues.put(windowsAuthenticationPolicyEventId10, Map.ofEntries(
                Map.entry("operation.type", "Remove")
        ));
        // The eight audit-policy ids share this table, except that 4719 also reads "Subcategory
        // GUID".
        fieldsByCategory.put(windowsAuditPolicyChangeEventId, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Original Security Descriptor", "original.security"),
                Map.entry("New Security Descriptor", "new.security"),
                Map.entry("Category", "category"),
                Map.entry("Subcategory", "subcategory"),
                Map.entry("Changes", "changes"),
                Map.entry("Process Name", "process.name"),
                Map.entry("Source Name", "source.name"),
                Map.entry("Event Source ID", "event.source"),
                Map.entry("Object Type", "object.type"),
                Map.entry("Object Name", "object.name"),
                Map.entry("CrashOnAuditFail", "new.value.crashon.audit"),
                Map.entry("Number of Elements", "number.of.element"),
                Map.entry("Policy ID", "policy.id")
        ));
        fieldValues.put(windowsAuditPolicyChangeEventId, Map.ofEntries(
                Map.entry("policy.type", "SACL Object Change")
        ));
        fieldsByCategory.put(windowsAuditPolicyChangeEventId1, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Original Security Descriptor", "original.security"),
                Map.entry("New Security Descriptor", "new.security"),
                Map.entry("Category", "category"),
                Map.entry("Subcategory", "subcategory"),
                Map.entry("Subcategory GUID", "subcategory.guid"),
                Map.entry("Changes", "changes"),
                Map.entry("Process Name", "process.name"),
                Map.entry("Source Name", "source.name"),
                Map.entry("Event Source ID", "event.source"),
                Map.entry("Object Type", "object.type"),
                Map.entry("Object Name", "object.name"),
                Map.entry("CrashOnAuditFail", "new.value.crashon.audit"),
                Map.entry("Number of Elements", "number.of.element"),
                Map.entry("Policy ID", "policy.id")
        ));
        fieldValues.put(windowsAuditPolicyChangeEventId1, Map.ofEntries(
                Map.entry("policy.type", "System Policy")
        ));
        fieldsByCategory.put(windowsAuditPolicyChangeEventId2, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Original Security Descriptor", "original.security"),
                Map.entry("New Security Descriptor", "new.security"),
                Map.entry("Category", "category"),
                Map.entry("Subcategory", "subcategory"),
                Map.entry("Changes", "changes"),
                Map.entry("Process Name", "process.name"),
                Map.entry("Source Name", "source.name"),
                Map.entry("Event Source ID", "event.source"),
                Map.entry("Object Type", "object.type"),
                Map.entry("Object Name", "object.name"),
                Map.entry("CrashOnAuditFail", "new.value.crashon.audit"),
                Map.entry("Number of Elements", "number.of.element"),
                Map.entry("Policy ID", "policy.id")
        ));
        fieldValues.put(windowsAuditPolicyChangeEventId2, Map.ofEntries(
                Map.entry("policy.type", "User Policy")
        ));
        fieldsByCategory.put(windowsAuditPolicyChangeEventId3, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Original Security Descriptor", "original.security"),
                Map.entry("New Security Descriptor", "new.security"),
                Map.entry("Category", "category"),
                Map.entry("Subcategory", "subcategory"),
                Map.entry("Changes", "changes"),
                Map.entry("Process Name", "process.name"),
                Map.entry("Source Name", "source.name"),
                Map.entry("Event Source ID", "event.source"),
                Map.entry("Object Type", "object.type"),
                Map.entry("Object Name", "object.name"),
                Map.entry("CrashOnAuditFail", "new.value.crashon.audit"),
                Map.entry("Number of Elements", "number.of.element"),
                Map.entry("Policy ID", "policy.id")
        ));
        // 4904 and 4905 are the only audit-policy ids that get an operation.type constant as well
        // as a policy.type.
        fieldValues.put(windowsAuditPolicyChangeEventId3, Map.ofEntries(
                Map.entry("policy.type", "Security Policy"),
                Map.entry("operation.type", "Register")
        ));
        fieldsByCategory.put(windowsAuditPolicyChangeEventId4, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Original Security Descriptor", "original.security"),
                Map.entry("New Security Descriptor", "new.security"),
                Map.entry("Category", "category"),
                Map.entry("Subcategory", "subcategory"),
                Map.entry("Changes", "changes"),
                Map.entry("Process Name", "process.name"),
                Map.entry("Source Name", "source.name"),
                Map.entry("Event Source ID", "event.source"),
                Map.entry("Object Type", "object.type"),
                Map.entry("Object Name", "object.name"),
                Map.entry("CrashOnAuditFail", "new.value.crashon.audit"),
                Map.entry("Number of Elements", "number.of.element"),
                Map.entry("Policy ID", "policy.id")
        ));
        fieldValues.put(windowsAuditPolicyChangeEventId4, Map.ofEntries(
                Map.entry("policy.type", "Security Policy"),
                Map.entry("operation.type", "UnRegister")
        ));
        fieldsByCategory.put(windowsAuditPolicyChangeEventId5, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Original Security Descriptor", "original.security"),
                Map.entry("New Security Descriptor", "new.security"),
                Map.entry("Category", "category"),
                Map.entry("Subcategory", "subcategory"),
                Map.entry("Changes", "changes"),
                Map.entry("Process Name", "process.name"),
                Map.entry("Source Name", "source.name"),
                Map.entry("Event Source ID", "event.source"),
                Map.entry("Object Type", "object.type"),
                Map.entry("Object Name", "object.name"),
                Map.entry("CrashOnAuditFail", "new.value.crashon.audit"),
                Map.entry("Number of Elements", "number.of.element"),
                Map.entry("Policy ID", "policy.id")
        ));
        fieldValues.put(windowsAuditPolicyChangeEventId5, Map.ofEntries(
                Map.entry("policy.type", "Audit Setting Policy")
        ));
        fieldsByCategory.put(windowsAuditPolicyChangeEventId6, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Original Security Descriptor", "original.security"),
                Map.entry("New Security Descriptor", "new.security"),
                Map.entry("Category", "category"),
                Map.entry("Subcategory", "subcategory"),
                Map.entry("Changes", "changes"),
                Map.entry("Process Name", "process.name"),
                Map.entry("Source Name", "source.name"),
                Map.entry("Event Source ID", "event.source"),
                Map.entry("Object Type", "object.type"),
                Map.entry("Object Name", "object.name"),
                Map.entry("CrashOnAuditFail", "new.value.crashon.audit"),
                Map.entry("Number of Elements", "number.of.element"),
                Map.entry("Policy ID", "policy.id")
        ));
        fieldValues.put(windowsAuditPolicyChangeEventId6, Map.ofEntries(
                Map.entry("policy.type", "Crash Audit Policy")
        ));
        fieldsByCategory.put(windowsAuditPolicyChangeEventId7, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Original Security Descriptor", "original.security"),
                Map.entry("New Security Descriptor", "new.security"),
                Map.entry("Category", "category"),
                Map.entry("Subcategory", "subcategory"),
                Map.entry("Changes", "changes"),
                Map.entry("Process Name", "process.name"),
                Map.entry("Source Name", "source.name"),
                Map.entry("Event Source ID", "event.source"),
                Map.entry("Object Type", "object.type"),
                Map.entry("Object Name", "object.name"),
                Map.entry("CrashOnAuditFail", "new.value.crashon.audit"),
                Map.entry("Number of Elements", "number.of.element"),
                Map.entry("Policy ID", "policy.id")
        ));
        fieldValues.put(windowsAuditPolicyChangeEventId7, Map.ofEntries(
                Map.entry("policy.type", "User Table Policy")
        ));
        // Labels keep their periods because only colons are stripped, so "Min. Password Age" must
        // appear with the period in the message to match.
        fieldsByCategory.put(windowsDomainPolicyEventId, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Type", "type"),
                Map.entry("Domain Name", "domain.name"),
                Map.entry("Domain ID", "domain.id"),
                Map.entry("Min. Password Age", "min.password.age"),
                Map.entry("Max. Password Age", "max.password.age"),
                Map.entry("Force Logoff", "force.logoff"),
                Map.entry("Lockout Threshold", "lockout.threshold"),
                Map.entry("Lockout Observation Window", "lockout.observation"),
                Map.entry("Password Properties", "password.properties"),
                Map.entry("Min. Password Length", "min.password.length"),
                Map.entry("Password History Length", "password.history.length"),
                Map.entry("Machine Account Quota", "machine.account"),
                Map.entry("Mixed Domain Mode", "domain.mode"),
                Map.entry("Domain Behavior Version", "domain.version")
        ));
        // For 4697 the service fields come from the message as text; no constants or code
        // descriptions are added.
        fieldsByCategory.put(windowsServiceInstallationEventId, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Service Name", "service.name"),
                Map.entry("Service File Name", "service.file.name"),
                Map.entry("Service Type", "service.type"),
                Map.entry("Service Start Type", "service.start.type"),
                Map.entry("Service Account", "service.account")
        ));
        // The second account block of an application-group event is read as the group, into
        // group.name and group.domain. The ten application-group ids share this table, and their
        // constants carry the group type and the operation.
        fieldsByCategory.put(windowsApplicationGroupEventId, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsApplicationGroupEventId, Map.ofEntries(
                Map.entry("group.type", "basic application group"),
                Map.entry("operation.type", "Created")
        ));
        fieldsByCategory.put(windowsApplicationGroupEventId1, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsApplicationGroupEventId1, Map.ofEntries(
                Map.entry("group.type", "LDAP query group"),
                Map.entry("operation.type", "Created")
        ));
        fieldsByCategory.put(windowsApplicationGroupEventId2, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsApplicationGroupEventId2, Map.ofEntries(
                Map.entry("group.type", "basic application group"),
                Map.entry("operation.type", "Changed")
        ));
        fieldsByCategory.put(windowsApplicationGroupEventId3, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsApplicationGroupEventId3, Map.ofEntries(
                Map.entry("group.type", "basic application group"),
                Map.entry("operation.type", "Changed")
        ));
        fieldsByCategory.put(windowsApplicationGroupEventId4, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        // member_account_name, with underscores, holds the constant text "Member" or "Non Member".
        // It is a separate key from member.account.name, which some security-group tables fill
        // from the message.
        fieldValues.put(windowsApplicationGroupEventId4, Map.ofEntries(
                Map.entry("group.type", "basic application group"),
                Map.entry("operation.type", "Added"),
                Map.entry("member_account_name", "Member")
        ));
        fieldsByCategory.put(windowsApplicationGroupEventId5, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsApplicationGroupEventId5, Map.ofEntries(
                Map.entry("group.type", "basic application group"),
                Map.entry("operation.type", "Removed"),
                Map.entry("member_account_name", "Member")
        ));
        fieldsByCategory.put(windowsApplicationGroupEventId6, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsApplicationGroupEventId6, Map.ofEntries(
                Map.entry("group.type", "basic application group"),
                Map.entry("operation.type", "Added"),
                Map.entry("member_account_name", "Non Member")
        ));
        fieldsByCategory.put(windowsApplicationGroupEventId7, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsApplicationGroupEventId7, Map.ofEntries(
                Map.entry("group.type", "basic application group"),
                Map.entry("operation.type", "Removed"),
                Map.entry("member_account_name", "Non Member")
        ));
        fieldsByCategory.put(windowsApplicationGroupEventId8, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsApplicationGroupEventId8, Map.ofEntries(
                Map.entry("group.type", "basic application group"),
                Map.entry("operation.type", "Deleted")
        ));
        fieldsByCategory.put(windowsApplicationGroupEventId9, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsApplicationGroupEventId9, Map.ofEntries(
                Map.entry("group.type", "LDAP query group"),
                Map.entry("operation.type", "Deleted")
        ));
        // The fifteen distribution-group ids share this table; group.type and operation.type come
        // from their constants.
        fieldsByCategory.put(windowsDistributionGroupEventId, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsDistributionGroupEventId, Map.ofEntries(
                Map.entry("group.type", "local group"),
                Map.entry("operation.type", "Created")
        ));
        fieldsByCategory.put(windowsDistributionGroupEventId1, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsDistributionGroupEventId1, Map.ofEntries(
                Map.entry("group.type", "global group"),
                Map.entry("operation.type", "Created")
        ));
        fieldsByCategory.put(windowsDistributionGroupEventId2, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsDistributionGroupEventId2, Map.ofEntries(
                Map.entry("group.type", "universal group"),
                Map.entry("operation.type", "Created")
        ));
        fieldsByCategory.put(windowsDistributionGroupEventId3, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsDistributionGroupEventId3, Map.ofEntries(
                Map.entry("group.type", "local group"),
                Map.entry("operation.type", "Changed")
        ));
        fieldsByCategory.put(windowsDistributionGroupEventId4, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsDistributionGroupEventId4, Map.ofEntries(
                Map.entry("group.type", "global group"),
                Map.entry("operation.type", "Changed")
        ));
        fieldsByCategory.put(windowsDistributionGroupEventId5, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsDistributionGroupEventId5, Map.ofEntries(
                Map.entry("group.type", "universal group"),
                Map.entry("operation.type", "Changed")
        ));
        fieldsByCategory.put(windowsDistributionGroupEventId6, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsDistributionGroupEventId6, Map.ofEntries(
                Map.entry("group.type", "local group"),
                Map.entry("operation.type", "Added"),
                Map.entry("member_account_name", "Member")
        ));
        fieldsByCategory.put(windowsDistributionGroupEventId7, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsDistributionGroupEventId7, Map.ofEntries(
                Map.entry("group.type", "local group"),
                Map.entry("operation.type", "Removed"),
                Map.entry("member_account_name", "Member")
        ));
        fieldsByCategory.put(windowsDistributionGroupEventId8, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsDistributionGroupEventId8, Map.ofEntries(
                Map.entry("group.type", "global group"),
                Map.entry("operation.type", "Added"),
                Map.entry("member_account_name", "Member")
        ));
        fieldsByCategory.put(windowsDistributionGroupEventId9, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsDistributionGroupEventId9, Map.ofEntries(
                Map.entry("group.type", "global group"),
                Map.entry("operation.type", "Removed"),
                Map.entry("member_account_name", "Member")
        ));
        fieldsByCategory.put(windowsDistributionGroupEventId10, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsDistributionGroupEventId10, Map.ofEntries(
                Map.entry("group.type", "universal group"),
                Map.entry("operation.type", "Added"),
                Map.entry("member_account_name", "Member")
        ));
        fieldsByCategory.put(windowsDistributionGroupEventId11, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsDistributionGroupEventId11, Map.ofEntries(
                Map.entry("group.type", "universal group"),
                Map.entry("operation.type", "Removed"),
                Map.entry("member_account_name", "Member")
        ));
        fieldsByCategory.put(windowsDistributionGroupEventId12, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsDistributionGroupEventId12, Map.ofEntries(
                Map.entry("group.type", "local group"),
                Map.entry("operation.type", "Deleted")
        ));
        fieldsByCategory.put(windowsDistributionGroupEventId13, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsDistributionGroupEventId13, Map.ofEntries(
                Map.entry("group.type", "global group"),
                Map.entry("operation.type", "Deleted")
        ));
        fieldsByCategory.put(windowsDistributionGroupEventId14, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsDistributionGroupEventId14, Map.ofEntries(
                Map.entry("group.type", "universal group"),
                Map.entry("operation.type", "Deleted")
        ));
        // Besides reading the group from the second account block, 4727 maps the second "Security
        // ID" to group.security.id.
        fieldsByCategory.put(windowsSecurityGroupEventId, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges"),
                Map.entry("Security ID", "security.id"),
                Map.entry("Security ID 1", "group.security.id"),
                Map.entry("Logon ID", "logon.id"),
                Map.entry("SID History", "sid.history")
        ));
        fieldValues.put(windowsSecurityGroupEventId, Map.ofEntries(
                Map.entry("group.type", "global group"),
                Map.entry("operation.type", "Created")
        ));
        // 4731 reads the group from the "Group Name" and "Group Domain" labels instead of a second
        // account block.
        fieldsByCategory.put(windowsSecurityGroupEventId1, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Security ID", "security.id"),
                Map.entry("Group Name", "group.name"),
                Map.entry("Group Domain", "group.domain"),
                Map.entry("Privileges", "privileges"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("SID History", "sid.history"),
                Map.entry("Logon ID", "logon.id"),
                Map.entry("Security ID 1", "group.security.id")
        ));
        fieldValues.put(windowsSecurityGroupEventId1, Map.ofEntries(
                Map.entry("group.type", "local group"),
                Map.entry("operation.type", "Created")
        ));
        fieldsByCategory.put(windowsSecurityGroupEventId2, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Group Name", "group.name"),
                Map.entry("Group Domain", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("SID History", "sid.history"),
                Map.entry("Security ID", "security.id"),
                Map.entry("Security ID 1", "group.security.id"),
                Map.entry("Logon ID", "logon.id"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsSecurityGroupEventId2, Map.ofEntries(
                Map.entry("group.type", "universal group"),
                Map.entry("operation.type", "Created")
        ));
        fieldsByCategory.put(windowsSecurityGroupEventId3, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsSecurityGroupEventId3, Map.ofEntries(
                Map.entry("group.type", "global group"),
                Map.entry("operation.type", "Changed")
        ));
        fieldsByCategory.put(windowsSecurityGroupEventId4, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsSecurityGroupEventId4, Map.ofEntries(
                Map.entry("group.type", "local group"),
                Map.entry("operation.type", "Changed")
        ));
        fieldsByCategory.put(windowsSecurityGroupEventId5, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "group.name"),
                Map.entry("Account Domain 1", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsSecurityGroupEventId5, Map.ofEntries(
                Map.entry("group.type", "universal group"),
                Map.entry("operation.type", "Changed")
        ));
        // For the member-change ids the second "Account Name" is the member, read into
        // member.account.name, and the group comes from the "Group" labels. These tables are keyed
        // through Id12, Id14 and Id15, whose values equal Id6, Id8 and Id9.
        fieldsByCategory.put(windowsSecurityGroupEventId12, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "member.account.name"),
                Map.entry("Group Name", "group.name"),
                Map.entry("Group Domain", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsSecurityGroupEventId12, Map.ofEntries(
                Map.entry("group.type", "global group"),
                Map.entry("operation.type", "Added"),
                Map.entry("member_account_name", "Member")
        ));
        fieldsByCategory.put(windowsSecurityGroupEventId7, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "member.account.name"),
                Map.entry("Group Name", "group.name"),
                Map.entry("Group Domain", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsSecurityGroupEventId7, Map.ofEntries(
                Map.entry("group.type", "global group"),
                Map.entry("operation.type", "Removed"),
                Map.entry("member_account_name", "Member")
        ));
        fieldsByCategory.put(windowsSecurityGroupEventId14, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "member.account.name"),
                Map.entry("Group Name", "group.name"),
                Map.entry("Group Domain", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsSecurityGroupEventId14, Map.ofEntries(
                Map.entry("group.type", "local group"),
                Map.entry("operation.type", "Added"),
                Map.entry("member_account_name", "Member")
        ));
        fieldsByCategory.put(windowsSecurityGroupEventId15, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "member.account.name"),
                Map.entry("Group Name", "group.name"),
                Map.entry("Group Domain", "group.domain"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsSecurityGroupEventId15, Map.ofEntries(
                Map.entry("group.type", "local group"),
                Map.entry("operation.type", "Removed"),
                Map.entry("member_account_name", "Member")
        ));
        // For 4756 the Member block comes before the Group block, so " 1" is the member's
        // "Security ID" and " 2" the group's.
        fieldsByCategory.put(windowsSecurityGroupEventId10, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Name 1", "member.account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Group Name", "group.name"),
                Map.entry("Group Domain", "group.domain"),
                Map.entry("Security ID", "security.id"),
                Map.entry("Security ID 1", "member.security.id"),
                Map.entry("Security ID 2", "group.security.id"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsSecurityGroupEventId10, Map.ofEntries(
                Map.entry("group.type", "universal group"),
                Map.entry("operation.type", "Added"),
                Map.entry("member_account_name", "Member")
        ));
        // 4757 has no "Group Name" or "Group Domain" entries, so the group labels of a 4757 event
        // are dropped.
        fieldsByCategory.put(windowsSecurityGroupEventId11, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Account Name 1", "member.account.name"),
                Map.entry("SAM Account Name", "sam.account.name"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsSecurityGroupEventId11, Map.ofEntries(
                Map.entry("group.type", "universal group"),
                Map.entry("operation.type", "Removed"),
                Map.entry("member_account_name", "Member")
        ));
        // 4730 has no "Security ID 1" entry, so a second security id is counted and dropped.
        fieldsByCategory.put(windowsSecurityGroupEventId16, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Security ID", "security.id"),
                Map.entry("Logon ID", "logon.id"),
                Map.entry("Group Name", "group.name"),
                Map.entry("Group Domain", "group.domain"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsSecurityGroupEventId16, Map.ofEntries(
                Map.entry("group.type", "global group"),
                Map.entry("operation.type", "Deleted")
        ));
        fieldsByCategory.put(windowsSecurityGroupEventId17, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Group Name", "group.name"),
                Map.entry("Group Domain", "group.domain"),
                Map.entry("Security ID", "security.id"),
                Map.entry("Security ID 1", "group.security.id"),
                Map.entry("Logon ID", "logon.id"),
                Map.entry("Privileges", "privileges")
        ));
        fieldValues.put(windowsSecurityGroupEventId17, Map.ofEntries(
                Map.entry("group.type", "local group"),
                Map.entry("operation.type", "Deleted")
        ));
        // 4758 and 4764 have no "Privileges" entry, unlike the other group tables.
        fieldsByCategory.put(windowsSecurityGroupEventId18, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Group Name", "group.name"),
                Map.entry("Group Domain", "group.domain"),
                Map.entry("Security ID", "security.id"),
                Map.entry("Security ID 1", "group.security.id"),
                Map.entry("Logon ID", "logon.id")
        ));
        fieldValues.put(windowsSecurityGroupEventId18, Map.ofEntries(
                Map.entry("group.type", "universal group"),
                Map.entry("operation.type", "Deleted")
        ));
        fieldsByCategory.put(windowsSecurityGroupEventId19, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Group Name", "group.name"),
                Map.entry("Group Domain", "group.domain"),
                Map.entry("Security ID", "security.id"),
                Map.entry("Security ID 1", "group.security.id"),
                Map.entry("Logon ID", "logon.id")
        ));
        fieldValues.put(windowsSecurityGroupEventId19, Map.ofEntries(
                Map.entry("group.type", "universal group"),
                Map.entry("operation.type", "Changed")
        ));
        // For 4672 the privilege list is stored as the single token that follows its label, so it
        // keeps only the text up to the first comma or line break.
        fieldsByCategory.put(windowsSpecialLogonEventId, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Privileges", "privileges"),
                Map.entry("Logon ID", "logon.id"),
                Map.entry("Security ID", "security.id")
        ));
        // 4610, 4614 and 4622 each read their own package label into package.name, and the
        // package.type constant records which kind it was.
        fieldsByCategory.put(windowsSecurityPackageEventId, Map.ofEntries(
                Map.entry("Authentication Package Name", "package.name")
        ));
        fieldValues.put(windowsSecurityPackageEventId, Map.ofEntries(
                Map.entry("package.type", "Authentication Package")
        ));
        fieldsByCategory.put(windowsSecurityPackageEventId1, Map.ofEntries(
                Map.entry("Notification Package Name", "package.name")
        ));
        fieldValues.put(windowsSecurityPackageEventId1, Map.ofEntries(
                Map.entry("package.type", "Notification Package")
        ));
        fieldsByCategory.put(windowsSecurityPackageEventId2, Map.ofEntries(
                Map.entry("Security Package Name", "package.name")
        ));
        fieldValues.put(windowsSecurityPackageEventId2, Map.ofEntries(
                Map.entry("package.type", "Security Package")
        ));
        // The credential-validation ids have no constants and no code table, so error.code is kept
        // as raw text.
        fieldsByCategory.put(windowsLogonCredentialValidationEventId, Map.ofEntries(
                Map.entry("Authentication Package", "authenticate.package"),
                Map.entry("Logon Account", "logon.account"),
                Map.entry("Source Workstation", "source.workstation"),
                Map.entry("Error Code", "error.code")
        ));
        fieldsByCategory.put(windowsLogonCredentialValidationEventId1, Map.ofEntries(
                Map.entry("Authentication Package", "authenticate.package"),
                Map.entry("Logon Account", "logon.account"),
                Map.entry("Source Workstation", "source.workstation"),
                Map.entry("Error Code", "error.code")
        ));
        fieldsByCategory.put(windowsLogonCredentialValidationEventId2, Map.ofEntries(
                Map.entry("Authentication Package", "authenticate.package"),
                Map.entry("Logon Account", "logon.account"),
                Map.entry("Source Workstation", "source.workstation"),
                Map.entry("Error Code", "error.code")
        ));
        fieldsByCategory.put(windowsLogonCredentialValidationEventId3, Map.ofEntries(
                Map.entry("Authentication Package", "authenticate.package"),
                Map.entry("Logon Account", "logon.account"),
                Map.entry("Source Workstation", "source.workstation"),
                Map.entry("Error Code", "error.code")
        ));
        fieldsByCategory.put(windowsCryptographicEventId, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Provider Name", "provider.name"),
                Map.entry("Algorithm Name", "algorithm.name"),
                Map.entry("Key Name", "key.name"),
                Map.entry("Key Type", "key.type"),
                Map.entry("Operation", "operation"),
                Map.entry("Return Code", "return.code"),
                Map.entry("Module", "module"),
                Map.entry("File Name", "file.name")
        ));
        fieldsByCategory.put(windowsCryptographicEventId1, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Provider Name", "provider.name"),
                Map.entry("Algorithm Name", "algorithm.name"),
                Map.entry("Key Name", "key.name"),
                Map.entry("Key Type", "key.type"),
                Map.entry("Operation", "operation"),
                Map.entry("Return Code", "return.code"),
                Map.entry("Module", "module"),
                Map.entry("File Name", "file.name")
        ));
        fieldsByCategory.put(windowsCryptographicEventId2, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Provider Name", "provider.name"),
                Map.entry("Algorithm Name", "algorithm.name"),
                Map.entry("Key Name", "key.name"),
                Map.entry("Key Type", "key.type"),
                Map.entry("Operation", "operation"),
                Map.entry("Return Code", "return.code"),
                Map.entry("Module", "module"),
                Map.entry("File Name", "file.name")
        ));
        // The first "Name" is read as subject.name and the second as process.name.
        fieldsByCategory.put(windowsRemoteProcedureEventId, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Peer Name", "peer.name"),
                Map.entry("Protocol Sequence", "protocol.sequence"),
                Map.entry("Security Error", "security.error"),
                Map.entry("Name", "subject.name"),
                Map.entry("Name 1", "process.name"),
                Map.entry("Remote IP Address", "remote.ip"),
                Map.entry("Remote Port", "remote.port"),
                Map.entry("Authentication Service", "authentication.service")
        ));
        fieldsByCategory.put(windowsRemoteProcedureEventId1, Map.ofEntries(
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Peer Name", "peer.name"),
                Map.entry("Protocol Sequence", "protocol.sequence"),
                Map.entry("Security Error", "security.error"),
                Map.entry("Name", "subject.name"),
                Map.entry("Name 1", "process.name"),
                Map.entry("Remote IP Address", "remote.ip"),
                Map.entry("Remote Port", "remote.port"),
                Map.entry("Authentication Service", "authentication.service")
        ));
        // For the three firewall-rule ids the change kind is written as a service.status constant.
        fieldsByCategory.put(windowsFirewallRulePolicyEventId, Map.ofEntries(
                Map.entry("Profile Changed", "profile.changed"),
                Map.entry("Rule ID", "rule.id"),
                Map.entry("Rule Name", "rule.name")
        ));
        fieldValues.put(windowsFirewallRulePolicyEventId, Map.ofEntries(
                Map.entry("service.status", "Added")
        ));
        fieldsByCategory.put(windowsFirewallRulePolicyEventId1, Map.ofEntries(
                Map.entry("Profile Changed", "profile.changed"),
                Map.entry("Rule ID", "rule.id"),
                Map.entry("Rule Name", "rule.name")
        ));
        fieldValues.put(windowsFirewallRulePolicyEventId1, Map.ofEntries(
                Map.entry("service.status", "Modified")
        ));
        fieldsByCategory.put(windowsFirewallRulePolicyEventId2, Map.ofEntries(
                Map.entry("Profile Changed", "profile.changed"),
                Map.entry("Rule ID", "rule.id"),
                Map.entry("Rule Name", "rule.name")
        ));
        fieldValues.put(windowsFirewallRulePolicyEventId2, Map.ofEntries(
                Map.entry("service.status", "Deleted")
        ));
        // Generic labels such as "Type" and "Value" match any message token that is exactly
        // "Type:" or "Value:".
        fieldsByCategory.put(windowsFirewallRuleSettingsEventId1, Map.ofEntries(
                Map.entry("Changed Profile", "profile.changed"),
                Map.entry("Type", "setting.type"),
                Map.entry("Value", "setting.new.value")
        ));
        // The first principal name and network address are read as local and the second as remote,
        // by occurrence suffix.
        fieldsByCategory.put(windowsIPSecEventId, Map.ofEntries(
                Map.entry("Principal Name", "local.principal.name"),
                Map.entry("Network Address", "local.network.address"),
                Map.entry("Principal Name 1", "remote.principal.name"),
                Map.entry("Network Address 1", "remote.network.address"),
                Map.entry("Cipher Algorithm", "cipher.algorithm"),
                Map.entry("Protocol", "protocol")
        ));
        fieldValues.put(windowsIPSecEventId, Map.ofEntries(
                Map.entry("mode.type", "Main Mode"),
                Map.entry("association.type", "Established")
        ));
        fieldsByCategory.put(windowsIPSecEventId1, Map.ofEntries(
                Map.entry("Principal Name", "local.principal.name"),
                Map.entry("Network Address", "local.network.address"),
                Map.entry("Principal Name 1", "remote.principal.name"),
                Map.entry("Network Address 1", "remote.network.address"),
                Map.entry("Cipher Algorithm", "cipher.algorithm"),
                Map.entry("Protocol", "protocol")
        ));
        fieldValues.put(windowsIPSecEventId1, Map.ofEntries(
                Map.entry("mode.type", "Main Mode"),
                Map.entry("association.type", "Established")
        ));
        fieldsByCategory.put(windowsIPSecEventId2, Map.ofEntries(
                Map.entry("Principal Name", "local.principal.name"),
                Map.entry("Network Address", "local.network.address"),
                Map.entry("Principal Name 1", "remote.principal.name"),
                Map.entry("Network Address 1", "remote.network.address"),
                Map.entry("Cipher Algorithm", "cipher.algorithm"),
                Map.entry("Protocol", "protocol")
        ));
        fieldValues.put(windowsIPSecEventId2, Map.ofEntries(
                Map.entry("mode.type", "Quick Mode"),
                Map.entry("association.type", "Established")
        ));
        fieldsByCategory.put(windowsIPSecEventId3, Map.ofEntries(
                Map.entry("Principal Name", "local.principal.name"),
                Map.entry("Network Address", "local.network.address"),
                Map.entry("Principal Name 1", "remote.principal.name"),
                Map.entry("Network Address 1", "remote.network.address"),
                Map.entry("Cipher Algorithm", "cipher.algorithm"),
                Map.entry("Protocol", "protocol")
        ));
        fieldValues.put(windowsIPSecEventId3, Map.ofEntries(
                Map.entry("mode.type", "Main Mode"),
                Map.entry("association.type", "Ended")
        ));
        fieldsByCategory.put(windowsIPSecEventId4, Map.ofEntries(
                Map.entry("Principal Name", "local.principal.name"),
                Map.entry("Network Address", "local.network.address"),
                Map.entry("Principal Name 1", "remote.principal.name"),
                Map.entry("Network Address 1", "remote.network.address"),
                Map.entry("Cipher Algorithm", "cipher.algorithm"),
                Map.entry("Protocol", "protocol")
        ));
        fieldValues.put(windowsIPSecEventId4, Map.ofEntries(
                Map.entry("mode.type", "Quick Mode"),
                Map.entry("association.type", "Ended")
        ));
        // The combined-mode ids map four principal-name occurrences, with the third and fourth
        // going to extended.*.
        fieldsByCategory.put(windowsIPSecCombinedEventId, Map.ofEntries(
                Map.entry("Principal Name", "local.principal.name"),
                Map.entry("Network Address", "local.network.address"),
                Map.entry("Principal Name 1", "remote.principal.name"),
                Map.entry("Network Address 1", "remote.network.address"),
                Map.entry("Principal Name 2", "extended.local.principal.name"),
                Map.entry("Principal Name 3", "extended.remote.principal.name")
        ));
        fieldsByCategory.put(windowsIPSecCombinedEventId1, Map.ofEntries(
                Map.entry("Principal Name", "local.principal.name"),
                Map.entry("Network Address", "local.network.address"),
                Map.entry("Principal Name 1", "remote.principal.name"),
                Map.entry("Network Address 1", "remote.network.address"),
                Map.entry("Principal Name 2", "extended.local.principal.name"),
                Map.entry("Principal Name 3", "extended.remote.principal.name")
        ));
        fieldsByCategory.put(windowsIPSecCombinedEventId2, Map.ofEntries(
                Map.entry("Principal Name", "local.principal.name"),
                Map.entry("Network Address", "local.network.address"),
                Map.entry("Principal Name 1", "remote.principal.name"),
                Map.entry("Network Address 1", "remote.network.address"),
                Map.entry("Principal Name 2", "extended.local.principal.name"),
                Map.entry("Principal Name 3", "extended.remote.principal.name")
        ));
        // The failed-negotiation ids read the failure point and reason as text; mode.type comes
        // from their constants.
        fieldsByCategory.put(windowsIPSecFailedEventId, Map.ofEntries(
                Map.entry("Principal Name", "local.principal.name"),
                Map.entry("Network Address", "local.network.address"),
                Map.entry("Principal Name 1", "remote.principal.name"),
                Map.entry("Network Address 1", "remote.network.address"),
                Map.entry("Failure Point", "failure.point"),
                Map.entry("Failure Reason", "failure.reason")
        ));
        fieldValues.put(windowsIPSecFailedEventId, Map.ofEntries(
                Map.entry("mode.type", "Main Mode")
        ));
        fieldsByCategory.put(windowsIPSecFailedEventId1, Map.ofEntries(
                Map.entry("Principal Name", "local.principal.name"),
                Map.entry("Network Address", "local.network.address"),
                Map.entry("Principal Name 1", "remote.principal.name"),
                Map.entry("Network Address 1", "remote.network.address"),
                Map.entry("Failure Point", "failure.point"),
                Map.entry("Failure Reason", "failure.reason")
        ));
        fieldValues.put(windowsIPSecFailedEventId1, Map.ofEntries(
                Map.entry("mode.type", "Main Mode")
        ));
        fieldsByCategory.put(windowsIPSecFailedEventId2, Map.ofEntries(
                Map.entry("Principal Name", "local.principal.name"),
                Map.entry("Network Address", "local.network.address"),
                Map.entry("Principal Name 1", "remote.principal.name"),
                Map.entry("Network Address 1", "remote.network.address"),
                Map.entry("Failure Point", "failure.point"),
                Map.entry("Failure Reason", "failure.reason")
        ));
        fieldValues.put(windowsIPSecFailedEventId2, Map.ofEntries(
                Map.entry("mode.type", "Extended Mode")
        ));
        fieldsByCategory.put(windowsIPSecFailedEventId3, Map.ofEntries(
                Map.entry("Principal Name", "local.principal.name"),
                Map.entry("Network Address", "local.network.address"),
                Map.entry("Principal Name 1", "remote.principal.name"),
                Map.entry("Network Address 1", "remote.network.address"),
                Map.entry("Failure Point", "failure.point"),
                Map.entry("Failure Reason", "failure.reason")
        ));
        fieldValues.put(windowsIPSecFailedEventId3, Map.ofEntries(
                Map.entry("mode.type", "Extended Mode")
        ));
        fieldsByCategory.put(windowsIPSecFailedEventId4, Map.ofEntries(
                Map.entry("Principal Name", "local.principal.name"),
                Map.entry("Network Address", "local.network.address"),
                Map.entry("Principal Name 1", "remote.principal.name"),
                Map.entry("Network Address 1", "remote.network.address"),
                Map.entry("Failure Point", "failure.point"),
                Map.entry("Failure Reason", "failure.reason")
        ));
        fieldValues.put(windowsIPSecFailedEventId4, Map.ofEntries(
                Map.entry("mode.type", "Quick Mode")
        ));
        // Here "Source Network Address" fills source.ip, while the 4624 and 4625 tables send the
        // same label to remote.ip.
        fieldsByCategory.put(windowsRDPServerEventId, Map.ofEntries(
                Map.entry("Remote Desktop Services", "remote.desktop.service"),
                Map.entry("User", "session.user"),
                Map.entry("Session ID", "session.id"),
                Map.entry("Source Network Address", "source.ip")
        ));
        fieldsByCategory.put(windowsRDPServerEventId1, Map.ofEntries(
                Map.entry("Remote Desktop Services", "remote.desktop.service"),
                Map.entry("User", "session.user"),
                Map.entry("Session ID", "session.id"),
                Map.entry("Source Network Address", "source.ip")
        ));
        // Labels are compared case-sensitively, so these upper-case labels match only upper-case
        // tokens in the message.
        fieldsByCategory.put(windowsOracleDatabaseEventId, Map.ofEntries(
                Map.entry("LENGTH", "length"),
                Map.entry("ACTION", "action"),
                Map.entry("DATABASE USER", "database.user"),
                Map.entry("PRIVILEGE", "privilege"),
                Map.entry("CLIENT USER", "client.user"),
                Map.entry("CLIENT TERMINAL", "client.terminal"),
                Map.entry("STATUS", "status"),
                Map.entry("DBID", "database.id")
        ));
        // For 4616 "Name" is read as process.name. The previous and new times are kept as text and
        // are not converted the way "timestamp" is.
        fieldsByCategory.put(windowsSecurityStateChangeEventID, Map.ofEntries(
                Map.entry("Security ID", "security.id"),
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Process ID", "process.id"),
                Map.entry("Logon ID", "logon.id"),
                Map.entry("Name", "process.name"),
                Map.entry("Previous Time", "previous.time"),
                Map.entry("New Time", "new.time")
        ));
        // 1102 reads only the subject fields of the account that cleared the log.
        fieldsByCategory.put(WindowsLoggingServiceID, Map.ofEntries(

                Map.entry("Security ID", "security.id"),
                Map.entry("Account Name", "account.name"),
                Map.entry("Account Domain", "account.domain"),
                Map.entry("Logon ID", "logon.id")
        ));
    }
}
