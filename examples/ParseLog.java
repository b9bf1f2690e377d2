/*
 * Runs one parser plugin, named by class, on standard input and prints what it produces. A trace
 * plugin gets the whole input as one protobuf MetricsData and args[1] as the service name. Any
 * other plugin is treated as a log plugin and fed one event per line, with an optional zone in
 * args[1].
 */
import io.opentelemetry.proto.metrics.v1.MetricsData;
import io.vertx.core.json.JsonObject;
import plugins.LogParserPlugin;
import trace.TraceParserPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Does the log collector's part for one plug-in: creates it, hands it each event and prints the result.
 *
 *   java -cp "001_plugins/target/classes:001_plugins/target/lib/*" examples/ParseLog.java plugins.SyslogParserPlugin [zoneId] < lines.txt
 *   java -cp "001_plugins/target/classes:001_plugins/target/lib/*" examples/ParseLog.java trace.TraceJVMParserPlugin <service.name> < metrics.pb
 */
public class ParseLog {
    public static void main(String[] args) throws Exception {
        Object plugin = Class.forName(args[0]).getDeclaredConstructor().newInstance();
        if (plugin instanceof TraceParserPlugin) {
            // args[1] is required here; without it this line throws
            // ArrayIndexOutOfBoundsException.
            JsonObject message = new JsonObject().put(TraceParserPlugin.SERVICE_NAME, args[1]);
            System.out.println(((TraceParserPlugin) plugin).parse(message, MetricsData.parseFrom(System.in)).encodePrettily());
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            JsonObject event = new JsonObject().put(LogParserPlugin.EVENT, line)
                    .put(LogParserPlugin.EVENT_RECEIVED_TIMESTAMP, System.currentTimeMillis() / 1000L);
            if (args.length > 1) {
                event.put(LogParserPlugin.EVENT_TIMEZONE, args[1]);
            }
            String result = ((LogParserPlugin) plugin).parse(event);
            // A null result means the line matched. The event is printed after parse so that the
            // fields parse added are shown.
            System.out.println("parse: " + (result == null ? "matched" : result));
            System.out.println(event.encode());
        }
    }
}
