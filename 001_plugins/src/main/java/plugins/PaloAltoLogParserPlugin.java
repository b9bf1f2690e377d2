/*
 * Turns one comma-separated Palo Alto firewall log line, held in the event's "event" key, into
 * named fields on the same JsonObject. PATTERN finds the log type after the date and serial
 * columns. PATTERNS then gives that type's column layout, and each non-empty token is stored under
 * the name at its position. After that the method sets category labels, converts counters to
 * numbers, and builds a "flow" object for traffic-category types. Last, it turns the "timestamp"
 * column into epoch seconds. The lookup maps are static and are filled by the constructor, so any
 * instance must be built before parse relies on them.
 */
package plugins;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Parses Palo Alto event logs.
 */

public class PaloAltoLogParserPlugin implements LogParserPlugin {

    /**
     * Log type to column layout: entry i names the i-th comma-separated token of the whole event,
     * and "future.use" marks a column that is dropped. Every layout has "type" at index 3 and
     * "timestamp" at index 6.
     */
    private static final Map<String, String[]> PATTERNS = new HashMap<>();
    /**
     * Log type to the "event.category" label; TRAFFIC and SCTP share one label, as do START and
     * END, and that shared traffic label is what triggers the flow block in parse.
     */
    private static final Map<String, String> EVENT_CATEGORIES = new HashMap<>();
    /**
     * Extra "category" value, set only for SCTP, START and END; other types keep whatever their
     * own "category" column held, if any.
     */
    private static final Map<String, String> CATEGORIES = new HashMap<>();
    /**
     * Group 1 captures the log type that follows a date, a time and a numeric column. The leading
     * ".*," is greedy, so the last such run in the line wins, and at least one comma must come
     * before the date.
     */
    private static final Pattern PATTERN;
    /**
     * Month-name timestamp such as "Mmm d HH:mm:ss", used only to strip that text out of
     * "message".
     */
    private static final Pattern PATTERN_TIMESTAMP_NO_YEAR;
    /**
     * Year-first timestamp in the same shape as DATE_TIME_FORMATTER, used only to strip that text
     * out of "message".
     */
    private static final Pattern PATTERN_TIMESTAMP_WITH_YEAR;
    /**
     * Has no zone of its own, so without "event.timezone" it parses in the JVM default zone.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER;
    /**
     * Event field name to flow field name. Port, duration and protocol get special conversion in
     * parse; the other keys are copied as they are.
     */
    private static final Map<String, String> FLOW_FIELDS;

    static {
        PATTERN = Pattern.compile(".*,\\d+/\\d+/\\d+ \\d+:\\d+:\\d+,\\d+,(TRAFFIC|SYSTEM|THREAT|CONFIG|HIP-MATCH|START|END|SCTP|AUTHENTICATION|CORRELATION|GTP)");
        PATTERN_TIMESTAMP_NO_YEAR = Pattern.compile("\\w{3}\\s\\d+\\s\\d+\\:\\d+\\:\\d+");
        PATTERN_TIMESTAMP_WITH_YEAR = Pattern.compile("\\d{4}\\/\\d+\\/\\d+\\s\\d+\\:\\d+\\:\\d+");
        DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss");
        FLOW_FIELDS = Map.of("source.ip", "ip_src",
                             "source.port", "port_src",
                             "destination.ip", "ip_dst",
                             "destination.port", "port_dst",
                             "elapsed.time", "duration",
                             "bytes", "bytes",
                             "packets", "packets",
                             "protocol", "ip_proto");
    }

    
    /**
     * Each construction refills the shared static maps; the keys and values are the same every
     * time, so a later instance only replaces entries with equal ones.
     */
    public PaloAltoLogParserPlugin() {
        init();
    }

    private void init() {
        
        // A token's position counts from the start of the whole event string, not from where
        // PATTERN matched. So tokens[1] becomes "receive.time" and tokens[6] becomes "timestamp",
        // and whatever comes before the first comma lands in the dropped column 0.
        PATTERNS.put("TRAFFIC", ("future.use,receive.time,serial.number,type,content.type,future.use,"
                                    + "timestamp,source.ip,destination.ip,nat.source.ip,"
                                    + "nat.destination.ip,rule.name,source.user,destination.user,"
                                    + "application,virtual.system,source.zone,destination.zone,"
                                    + "inbound.interface,outbound.interface,log.action,future.use,session.id,repeat.count,"
                                    + "source.port,destination.port,nat.source.port,nat.destination.port,"
                                    + "flags,protocol,action,bytes,sent.bytes,received.bytes,packets,start.time,"
                                    + "elapsed.time,category,future.use,sequence.number,action.flags,"
                                    + "source.location,destination.location,future.use,packets.sent,packets.received,session.end.reason,"
                                    + "device.group.hierarchy.level.1,device.group.hierarchy.level.2,device.group.hierarchy.level.3,"
                                    + "device.group.hierarchy.level.4,virtual.system.name,device.name,action.source,source.vm.uuid,"
                                    + "destination.vm.uuid,tunnel.id.imsi,monitor.tag.imei,parent.session.id,parent.start.time,"
                                    + "tunnel.type,sctp.association.id,sctp.chunks,sctp.chunks.sent,sctp.chunks.received").split(","));

        // "content.type" appears twice in this layout; both positions are written to the same key,
        // so a non-empty later token replaces the earlier value.
        PATTERNS.put("THREAT", ("future.use,receive.time,serial.number,type,content.type,future.use,"
                                    + "timestamp,source.ip,destination.ip,nat.source.ip,"
                                    + "nat.destination.ip,rule.name,source.user,destination.user,"
                                    + "application,virtual.system,source.zone,destination.zone,"
                                    + "inbound.interface,outbound.interface,log.action,future.use,session.id,repeat.count,"
                                    + "source.port,destination.port,nat.source.port,nat.destination.port,"
                                    + "flags,protocol,action,threat.name,threat.id,category,severity,direction,"
                                    + "sequence.number,action.flags,source.location,destination.location,future.use,"
                                    + "content.type,pcap.id,file.digest,cloud,url.index,"
                                    + "user.agent,file.type,x-forwarded-for,referer,sender,subject,recipient,"
                                    + "report.id,device.group.hierarchy.level.1,device.group.hierarchy.level.2,"
                                    + "device.group.hierarchy.level.3,device.group.hierarchy.level.4,"
                                    + "virtual.system.name,device.name,future.use,source.vm.uuid,destination.vm.uuid,http.method,"
                                    + "tunnel.id.imsi,monitor.tag.imei,parent.session.id,parent.start.time,"
                                    + "tunnel.type,threat.category,content.version,future.use,sctp.association.id,"
                                    + "payload.protocol.id,http.headers").split(","));
    
        // Short layout with no address, port, byte or packet columns, so none of the numeric
        // conversions or the flow block apply to SYSTEM events.
        PATTERNS.put("SYSTEM", ("future.use,receive.time,serial.number,type,content.type,future.use,"
                                    + "timestamp,virtual.system,event.id,object,future.use,future.use,"
                                    + "module,severity,description,sequence.number,action.flags,"
                                    + "device.group.hierarchy.level.1,device.group.hierarchy.level.2,"
                                    + "device.group.hierarchy.level.3,device.group.hierarchy.level.4,"
                                    + "virtual.system.name,device.name").split(","));

        PATTERNS.put("CONFIG", ("future.use,receive.time,serial.number,type,content.type,future.use,"
                                    + "timestamp,host,virtual.system,command,admin,"
                                    + "client,result,configuration.path,before.change.detail,after.change.detail,"
                                    + "sequence.number,action.flags,"
                                    + "device.group.hierarchy.level.1,device.group.hierarchy.level.2,"
                                    + "device.group.hierarchy.level.3,device.group.hierarchy.level.4,"
                                    + "virtual.system.name,device.name").split(","));

        // Host-profile layout; it has no traffic counters, so after column mapping only the
        // category label and timestamp steps change anything.
        PATTERNS.put("HIP-MATCH", ("future.use,receive.time,"
                                    + "serial.number,type,content.type,future.use,"
                                    + "timestamp,source.user,"
                                    + "virtual.system,machine.name,"
                                    + "operating.system,source.address,hip,"
                                    + "repeat.count,hip.type,future.use,"
                                    + "future.use,sequence.number,action.flags,"
                                    + "device.group.hierarchy.level.1,device.group.hierarchy.level.2,"
                                    + "device.group.hierarchy.level.3,device.group.hierarchy.level.4,"
                                    + "virtual.system.name,device.name,virtual.system.id,"
                                    + "ipv6.source.address,host.id").split(","));

        // Session start layout. It carries bytes and packets, so those are turned into Longs, but
        // its category label is not the traffic one and no flow object is built.
        PATTERNS.put("START", ("future.use,receive.time,serial.number,type,subtype,future.use,"
                                    + "timestamp,source.ip,destination.ip,nat.source.ip,"
                                    + "nat.destination.ip,rule.name,source.user,destination.user,"
                                    + "application,virtual.system,source.zone,destination.zone,"
                                    + "inbound.interface,outbound.interface,log.action,future.use,session.id,"
                                    + "repeat.count,source.port,destination.port,nat.source.port,"
                                    + "nat.destination.port,flags,protocol,action,severity,"
                                    + "sequence.number,action.flags,source.location,destination.location,"
                                    + "device.group.hierarchy.level.1,device.group.hierarchy.level.2,"
                                    + "device.group.hierarchy.level.3,device.group.hierarchy.level.4,"
                                    + "virtual.system.name,device.name,tunnel.id.imsi,"
                                    + "monitor.tag.imei,parent.session.id,parent.start.time,"
                                    + "tunnel,bytes,sent.bytes,received.bytes,packets,packets.sent,packets.received,"
                                    + "maximum.encapsulation,unknown.protocol,strict.check,tunnel.fragment,sessions.created,sessions.closed,"
                                    + "session.end.reason,action.source,start.time,elapsed.time,tunnel.inspection.rule").split(","));
        
        // Column list identical to START's; only the type token tells the two apart.
        PATTERNS.put("END", ("future.use,receive.time,serial.number,type,subtype,future.use,"
                                    + "timestamp,source.ip,destination.ip,nat.source.ip,"
                                    + "nat.destination.ip,rule.name,source.user,destination.user,"
                                    + "application,virtual.system,source.zone,destination.zone,"
                                    + "inbound.interface,outbound.interface,log.action,future.use,session.id,"
                                    + "repeat.count,source.port,destination.port,nat.source.port,"
                                    + "nat.destination.port,flags,protocol,action,severity,"
                                    + "sequence.number,action.flags,source.location,destination.location,"
                                    + "device.group.hierarchy.level.1,device.group.hierarchy.level.2,"
                                    + "device.group.hierarchy.level.3,device.group.hierarchy.level.4,"
                                    + "virtual.system.name,device.name,tunnel.id.imsi,"
                                    + "monitor.tag.imei,parent.session.id,parent.start.time,"
                                    + "tunnel,bytes,sent.bytes,received.bytes,packets,packets.sent,packets.received,"
                                    + "maximum.encapsulation,unknown.protocol,strict.check,tunnel.fragment,sessions.created,sessions.closed,"
                                    + "session.end.reason,action.source,start.time,elapsed.time,tunnel.inspection.rule").split(","));

        // Names its addresses "source.address"/"destination.address" and its protocol
        // "ip.protocol", which are not FLOW_FIELDS keys. The flow built for SCTP therefore takes
        // only the two ports and packets, and every other flow key keeps the copied default.
        PATTERNS.put("SCTP", ("future.use,receive.time,serial.number,type,future.use,"
                                    + "future.use,timestamp,source.address,destination.address,"
                                    + "future.use,future.use,rule.name,future.use,future.use,future.use,virtual.system,"
                                    + "source.zone,destination.zone,inbound.interface,outbound.interface,log.action,"
                                    + "future.use,session.id,repeat.count,source.port,destination.port,"
                                    + "future.use,future.use,future.use,future.use,ip.protocol,action,"
                                    + "device.group.hierarchy.level.1,device.group.hierarchy.level.2,device.group.hierarchy.level.3,"
                                    + "device.group.hierarchy.level.4,virtual.system.name,device.name,sequence.number,"
                                    + "future.use,sctp.association.id,payload.protocol.id,severity,sctp.chunk.type,"
                                    + "future.use,sctp.verification.tag.1,sctp.verification.tag.2,sctp.cause.code,"
                                    + "diameter.app.id,diameter.command.code,diameter.avp.code,sctp.stream.id,"
                                    + "sctp.association.end.reason,op.code,sccp.calling.party.ssn,sccp.calling.party.global.title,"
                                    + "sctp.filter,sctp.chunks,sctp.chunks.sent,sctp.chunks.received,packets,packets.sent,packets.received").split(","));

        // The device-group keys here are named without ".level", so they do not line up with the
        // same columns in the other layouts.
        PATTERNS.put("AUTHENTICATION", ("future.use,receive.time,"
                                    + "serial.number,type,content.type,future.use,"
                                    + "timestamp,virtual.system,source.ip,user,normalize.user,object,authentication.policy,"
                                    + "repeat.count,authentication.id,vendor,log.action,server.profile,description,"
                                    + "client.type,event.type,factor.number,sequence.number,action.flags,"
                                    + "device.group.hierarchy.1,device.group.hierarchy.2,device.group.hierarchy.3,"
                                    + "device.group.hierarchy.4,virtual.system.name,device.name,virtual.system.id,"
                                    + "authentication.protocol").split(","));

        PATTERNS.put("CORRELATION", ("future.use,receive.time,serial.number,type,content.type,future.use,timestamp,"
                                    + "source.address,source.user,virtual.system,category,severity,"
                                    + "device.group.hierarchy.level.1,device.group.hierarchy.level.2,"
                                    + "device.group.hierarchy.level.3,device.group.hierarchy.level.4,"
                                    + "virtual.system.name,device.name,virtual.system.id,object.name,"
                                    + "object.id,evidence").split(","));

        // Most GTP columns are "future.use" and are never stored; only the named positions produce
        // fields.
        PATTERNS.put("GTP", ("future.use,receive.time,serial.number,type,content.type,future.use,"
                                    + "timestamp,source.address,destination.address,future.use,future.use,rule.name,future.use,future.use,"
                                    + "application,virtual.system,source.zone,destination.zone,inbound.interface,outbound.interface,"
                                    + "log.action,future.use,session.id,future.use,source.port,destination.port,"
                                    + "future.use,future.use,future.use,protocol,action,"
                                    + "gtp.event.type,msisdn,access.point.name,radio.access.technology,gtp.message.type,"
                                    + "end.user.ip.address,tunnel.endpoint.identifier1,tunnel.endpoint.identifier2,gtp.interface,"
                                    + "gtp.cause,severity,serving.country.mcc,serving.network.mnc,"
                                    + "area.code,cell.id,gtp.event.code,future.use,future.use,"
                                    + "source.location,destination.location,future.use,future.use,future.use,"
                                    + "future.use,future.use,future.use,future.use,tunnel.id.imsi,monitor.tag.imei,"
                                    + "future.use,future.use,future.use,future.use,future.use,future.use,"
                                    + "future.use,future.use,future.use,future.use,future.use,future.use,"
                                    + "future.use,future.use,future.use,future.use,start.time,elapsed.time,tunnel.inspection.rule").split(","));
        
        // Every type that PATTERN can capture has an entry here.
        EVENT_CATEGORIES.put("TRAFFIC", "Palo Alto Traffic");
        EVENT_CATEGORIES.put("SCTP", "Palo Alto Traffic");
        EVENT_CATEGORIES.put("THREAT", "Palo Alto Threat");
        EVENT_CATEGORIES.put("SYSTEM", "Palo Alto System");
        EVENT_CATEGORIES.put("CONFIG", "Palo Alto Config");
        EVENT_CATEGORIES.put("START", "Palo Alto Session");
        EVENT_CATEGORIES.put("END", "Palo Alto Session");
        EVENT_CATEGORIES.put("HIP-MATCH", "Palo Alto Host Information Profile Match");
        EVENT_CATEGORIES.put("AUTHENTICATION", "Palo Alto Authentication");
        EVENT_CATEGORIES.put("CORRELATION", "Palo Alto Correlation");
        EVENT_CATEGORIES.put("GTP", "Palo Alto GTP");

        CATEGORIES.put("SCTP", "Stream Control Transmission Protocol Traffic");
        CATEGORIES.put("START", "Start Session");
        CATEGORIES.put("END", "End Session");
    }

    /**
     * Fills fields into the given event in place and returns null on success, or a reason string
     * on failure. Whatever happens, "timestamp" ends up as a Long (epoch seconds or the received
     * time) instead of the column text.
     */
    @Override
    public String parse(JsonObject event) {
        boolean parsed = false;
        String error = String.format("Unable to parser log, reason: %s", "Unknown");
        // Used when there is no "timestamp" column or parsing fails. If "event.received.time" is
        // absent this is null, and null is what gets written.
        Long timestamp = event.getLong("event.received.time"); //default to rec time
        
        try 
        {
            // A null "event" throws inside this try and is reported through the catch.
            Matcher matcher = PATTERN.matcher(event.getString("event"));
            if (matcher.find()) 
            {
                // Set as soon as the type matches. A later step that throws is reported, and the
                // event keeps whatever fields were put before the throw.
                parsed = true;
                // The captured type is looked up in the layout map; with no layout, only the
                // fallback timestamp is written and the call still counts as parsed.
                if (PATTERNS.containsKey(matcher.group(1).trim())) 
                {
                    String[] fields = PATTERNS.get(matcher.group(1).trim());
                    // Extra tokens beyond the layout length are ignored, and String.split drops
                    // trailing empty tokens. For example, "a,b,," yields two tokens, not four.
                    String[] tokens = event.getString("event").split(",");
                    for (int index = 0; index < fields.length; ++index) 
                    {
                        // The future.use test comes before the bounds check, so a short line is
                        // only noticed at the next named column.
                        if (!fields[index].equalsIgnoreCase("future.use")) 
                        {
                            // The line ended before this column; no later column can have a token,
                            // so the loop stops.
                            if (index >= tokens.length) 
                            {
                                break;
                            }
                            // Empty or blank tokens leave the key absent instead of storing "".
                            // The later containsKey checks rely on this, so an empty bytes column
                            // is never passed to Long.valueOf.
                            if (!tokens[index].trim().isEmpty()) 
                            {
                                event.put(fields[index], tokens[index].trim());
                            }
                        }
                    }

                    // Uses the label from EVENT_CATEGORIES, or "Palo Alto " followed by the type
                    // for a type with no entry.
                    if (!event.isEmpty()) 
                    {
                        event.put("event.category", EVENT_CATEGORIES.containsKey(matcher.group(1).trim()) ?
                                                EVENT_CATEGORIES.get(matcher.group(1).trim()) :
                                                "Palo Alto " + matcher.group(1).trim());
                    }

                    if (CATEGORIES.containsKey(matcher.group(1).trim())) 
                    {
                        event.put("category", CATEGORIES.get(matcher.group(1).trim()));
                    }

                    // Converted before the flow block so the flow copies a Long, not the token
                    // text. A non-numeric value throws, ends parsing here, and is reported.
                    if (event.containsKey("packets")) 
                    {
                        event.put("packets", Long.valueOf(event.getString("packets")));
                    }

                    if (event.containsKey("bytes")) 
                    {
                        event.put("bytes", Long.valueOf(event.getString("bytes")));
                    }

                    // Matches the shared label, so both TRAFFIC and SCTP events get a "flow"
                    // object.
                    if (event.containsKey("event.category") && "Palo Alto Traffic".equalsIgnoreCase(event.getString("event.category"))) 
                    {
                        // Works on a copy so the puts below never change the shared default; the
                        // flow keys that have no source field in the event keep their default
                        // values.
                        JsonObject flow = DEFAULT_FLOW_FIELDS.copy();
                        // Each entry writes a different flow key, so the unspecified iteration
                        // order of Map.of does not change the result.
                        for (Map.Entry<String, String> field : FLOW_FIELDS.entrySet()) 
                        {
                            if (event.containsKey(field.getKey())) 
                            {
                                if ("source.port".equalsIgnoreCase(field.getKey())) 
                                {
                                    // Port text such as "443" becomes 443L. A non-numeric port
                                    // throws, and because the flow is attached only after the
                                    // loop, the event then gets no "flow" key.
                                    flow.put("port_src", Long.valueOf(event.getString("source.port")));
                                } 
                                else if ("destination.port".equalsIgnoreCase(field.getKey())) 
                                {
                                    flow.put("port_dst", Long.valueOf(event.getString("destination.port")));
                                } 
                                else if ("elapsed.time".equalsIgnoreCase(field.getKey())) 
                                {
                                    flow.put("duration", Long.valueOf(event.getString("elapsed.time")));
                                } 
                                else if ("protocol".equalsIgnoreCase(field.getKey())) 
                                {
                                    // The protocol name is lower-cased before lookup, so "TCP" and
                                    // "tcp" give the same number. A name missing from
                                    // PROTOCOL_MAPPER gives null, because JsonObject.getInteger
                                    // returns null for an absent key.
                                    flow.put("ip_proto", PROTOCOL_MAPPER.getInteger(event.getString("protocol").toLowerCase()));
                                } 
                                else 
                                {
                                    // Copies addresses as strings and bytes/packets as the Longs
                                    // converted above; with no conversion they would be copied as
                                    // text.
                                    flow.put(FLOW_FIELDS.get(field.getKey()), event.getValue(field.getKey()));
                                }
                            }
                        }
                        // Replaces any earlier "flow" value on the event.
                        event.put("flow", flow);
                    }

                    // Only this branch replaces the received-time fallback, and "message" is set
                    // only here, so an event without a timestamp column has no "message".
                    if (event.containsKey("timestamp") && !event.getString("timestamp").isEmpty()) 
                    {
                        if (event.containsKey("event.timezone")) 
                        {
                            // "event.timezone" must be a Joda zone ID. An unknown ID makes
                            // DateTimeZone.forID throw, which is reported and leaves the received
                            // time in place. Milliseconds are divided by 1000 to give epoch
                            // seconds.
                            timestamp = DATE_TIME_FORMATTER.withZone(DateTimeZone.forID(event.getString("event.timezone")))
                                                    .parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000;
                        } 
                        else 
                        {
                            // With no zone given, the text is read as local time in the JVM
                            // default zone, so the same line can give different seconds on hosts
                            // set to different zones.
                            timestamp = DATE_TIME_FORMATTER.parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000;
                        }

                        // message is the raw event with both timestamp forms stripped
                       event.put("message", PATTERN_TIMESTAMP_WITH_YEAR.matcher(PATTERN_TIMESTAMP_NO_YEAR.matcher(event.getString("event")).replaceAll(""))
                                        .replaceAll("")
                                        .trim());
                        
                    }
                }
            } 
            else 
            {
                // Reached when no known type follows a date and numeric column; no fields are
                // written.
                error = String.format("Unable to parser log, reason: %s", "No match found");
            }
        } 
        catch (Exception exception) 
        {
            // Any failure after the match, whether a bad number, a bad zone or a malformed
            // timestamp, turns the result back into an error, even though fields already put stay
            // on the event.
            parsed = false;
            error = String.format("Unable to parser log, reason: %s", exception.getMessage());
        }
        // Runs on every path, including no match and exception, so callers can always read
        // "timestamp" as a number or null.
        event.put("timestamp", timestamp);
        return parsed ? null : error;
    }

}
