/*
 * Declares the contract that log parsers in this package implement, plus the field keys, error
 * templates and lookup tables they share. A parser receives a mutable event JsonObject, reads the
 * raw line from EVENT and the arrival time from EVENT_RECEIVED_TIMESTAMP, and writes what it
 * extracts back into the same object under the keys below. The MSSQL, Exchange and MongoDB parsers
 * end by writing TIMESTAMP and returning a message built from ERROR_PARSE when nothing could be
 * read.
 */
package plugins;

import io.vertx.core.json.JsonObject;

public interface LogParserPlugin {

    /**
     * Keys are syslog severity codes as strings, so a lookup needs the text form of the number:
     * getString("3") gives "Error".
     */
    JsonObject SEVERITIES = new JsonObject("{\"0\":\"Emergency\",\"1\":\"Alert\",\"2\":\"Critical\",\"3\":\"Error\",\"4\":\"Warning\",\"5\":\"Notice\",\"6\":\"Informational\",\"7\":\"Debug\"}");
    /**
     * Maps facility codes "0" to "23" to names. Some names repeat (codes 4 and 10, and 9 and 15),
     * so a name does not lead back to a single code.
     */
    JsonObject FACILITIES = new JsonObject("{\"0\":\"kernel messages\",\"1\":\"user-level messages\",\"2\":\"mail system\",\"3\":\"system daemons\",\"4\":\"security/authorization messages\",\"5\":\"messages generated internally by syslogd\",\"6\":\"line printer subsystem\",\"7\":\"network news subsystem\",\"8\":\"UUCP subsystem\",\"9\":\"clock daemon\",\"10\":\"security/authorization messages\",\"11\":\"FTP daemon\",\"12\":\"NTP subsystem\",\"13\":\"log audit\",\"14\":\"log alert\",\"15\":\"clock daemon\",\"16\":\"local use 0\",\"17\":\"local use 1\",\"18\":\"local use 2\",\"19\":\"local use 3 \",\"20\":\"local use 4\",\"21\":\"local use 5\",\"22\":\"local use 6\",\"23\":\"local use 7\"}");
    /**
     * Default values for flow records: "unknown" for text fields, 0 for addresses' ports, counters
     * and interfaces, and 1 for flows.
     */
    JsonObject DEFAULT_FLOW_FIELDS = new JsonObject("{\"ip_src\":\"unknown\",\"ip_dst\":\"unknown\",\"port_src\":0,\"port_dst\":0,\"packets\":0,\"bytes\":0,\"iface_out\":0,\"flows\":1,\"iface_in\":0,\"tcp_flags\":\"unknown\",\"peer_as_dst\":\"unknown\",\"as_dst\":\"unknown\",\"as_src\":\"unknown\",\"ip_proto\":0}");

    /**
     * These keys are flat strings containing dots, not nested paths: putting "event.category" into
     * a Vert.x JsonObject creates one key with that exact name.
     */
    String EVENT_CATEGORY = "event.category";

    String MESSAGE = "message";
    String LOG_MESSAGE = "log.message";
    String TIMESTAMP = "timestamp";

    String SEVERITY = "severity";
    String SEVERITY_ID = "severity.id";

    String FACILITY = "facility";
    String FACILITY_NAME = "facility.name";

    String PRIORITY = "priority";
    /**
     * Key under which the raw, unparsed log line arrives.
     */
    String EVENT = "event";

    String LOG_TYPE = "log.type";

    String FLOW = "flow";
    /**
     * Takes one %s: for example, formatting it with ERROR_NO_MATCH_FOUND gives "Unable to parser
     * log, reason: No match found".
     */
    String ERROR_PARSE = "Unable to parser log, reason: %s";
    String ERROR_UNKNOWN = "Unknown";
    String ERROR_NO_MATCH_FOUND = "No match found";
    String ERROR_NOT_VALID = "Log format is not valid";
    /**
     * Read as a Long. The parsers fall back to it for TIMESTAMP when the line carries no time they
     * can use.
     */
    String EVENT_RECEIVED_TIMESTAMP = "event.received.time";
    /**
     * Holds a zone ID string that the MongoDB parser passes to DateTimeZone.forID.
     */
    String EVENT_TIMEZONE = "event.timezone";
    /**
     * Maps lower-case protocol names to IP protocol numbers, for example "tcp" to 6 and "udp" to
     * 17. JsonObject keys are matched exactly, so "TCP" finds nothing.
     */
    JsonObject PROTOCOL_MAPPER = new JsonObject("{\"hopopt\":0,\"icmp\":1,\"igmp\":2,\"ggp\":3,\"ip-in-ip\":4,\"st\":5,\"tcp\":6,\"cbt\":7,\"egp\":8,\"igp\":9,\"bbn-rcc-mon\":10,\"nvp-ii\":11,\"pup\":12,\"argus\":13,\"emcon\":14,\"xnet\":15,\"chaos\":16,\"udp\":17,\"mux\":18,\"dcn-meas\":19,\"hmp\":20,\"prm\":21,\"xns-idp\":22,\"trunk-1\":23,\"trunk-2\":24,\"leaf-1\":25,\"leaf-2\":26,\"rdp\":27,\"irtp\":28,\"iso-tp4\":29,\"netblt\":30,\"mfe-nsp\":31,\"merit-inp\":32,\"dccp\":33,\"3pc\":34,\"idpr\":35,\"xtp\":36,\"ddp\":37,\"idpr-cmtp\":38,\"tp++\":39,\"il\":40,\"ipv6\":41,\"sdrp\":42,\"ipv6-route\":43,\"ipv6-frag\":44,\"idrp\":45,\"rsvp\":46,\"gre\":47,\"dsr\":48,\"bna\":49,\"esp\":50,\"ah\":51,\"i-nlsp\":52,\"swipe\":53,\"narp\":54,\"mobile\":55,\"tlsp\":56,\"skip\":57,\"ipv6-icmp\":58,\"ipv6-nonxt\":59,\"ipv6-opts\":60,\"cftp\":62,\"sat-expak\":64,\"kryptolan\":65,\"rvd\":66,\"ippc\":67,\"sat-mon\":69,\"visa\":70,\"ipcu\":71,\"cpnx\":72,\"cphb\":73,\"wsn\":74,\"pvp\":75,\"br-sat-mon\":76,\"sun-nd\":77,\"wb-mon\":78,\"wb-expak\":79,\"iso-ip\":80,\"vmtp\":81,\"secure-vmtp\":82,\"vines\":83,\"ttp\":84,\"iptm\":84,\"nsfnet-igp\":85,\"dgp\":86,\"tcf\":87,\"eigrp\":88,\"ospf\":89,\"sprite-rpc\":90,\"larp\":91,\"mtp\":92,\"ax.25\":93,\"os\":94,\"micp\":95,\"scc-sp\":96,\"etherip\":97,\"encap\":98,\"gmtp\":100,\"ifmp\":101,\"pnni\":102,\"pim\":103,\"aris\":104,\"scps\":105,\"qnx\":106,\"a/n\":107,\"ipcomp\":108,\"snp\":109,\"compaq-peer\":110,\"ipx-in-ip\":111,\"vrrp\":112,\"pgm\":113,\"l2tp\":115,\"ddx\":116,\"iatp\":117,\"stp\":118,\"srp\":119,\"uti\":120,\"smp\":121,\"sm\":122,\"ptp\":123,\"is-is\":124,\"fire\":125,\"crtp\":126,\"crudp\":127,\"sscopmce\":128,\"iplt\":129,\"sps\":130,\"pipe\":131,\"sctp\":132,\"fc\":133,\"rsvp-e2e-ignore\":134,\"mobility\":135,\"udplite\":136,\"mpls-in-ip\":137,\"manet\":138,\"hip\":139,\"shim6\":140,\"wesp\":141,\"rohc\":142,\"ethernet\":143}");

    /**
     * Adds parsed fields to the given event in place. The implementations here return null when a
     * pattern matched and the line was read, and otherwise a message built from ERROR_PARSE.
     */
    String parse(JsonObject event);
}
