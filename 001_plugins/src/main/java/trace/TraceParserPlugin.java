/*
 * Contract for plugins that turn an OpenTelemetry MetricsData batch and its accompanying message
 * into a JsonObject. It also holds the separator and key constants that implementations share for
 * building column and instance names.
 */
package trace;

import io.opentelemetry.proto.metrics.v1.MetricsData;
import io.vertx.core.json.JsonObject;

import java.util.Set;

public interface TraceParserPlugin {
    String EVENT = "event";
    /**
     * Regex form of SEPARATOR for String.split, with both pipes escaped.
     */
    String SEPARATOR_WITH_ESCAPE = "``\\|\\|``";
    /**
     * Joins the service name and a sub-instance, such as a memory pool, into one instance key.
     */
    String MULTI_INSTANCE_SEPERATOR = "@#@";
    String INSTANCE_NAME = "instance.name";
    String DOT_SEPARATOR = ".";
    String SERVICE_NAME = "service.name";
    String COLUMN = "column";
    String INSTANCE_SEPARATOR = "~";
    String SEPARATOR = "``||``";
    String ACTION_TOTAL = "action.total";
    String DURATION = "duration";
    String INSTANCE = "instance";
    String AGGREGATOR = "aggregator";
    String NEW_LINE = System.lineSeparator();
    /**
     * Attribute keys that attribute parsing drops.
     */
    Set<String> GARBAGE_ATTRIBUTES = Set.of("process.command_args");
    String EMPTY_VALUE = "";
    String ACTION_NAME = "action.name";
    JsonObject parse(JsonObject message, MetricsData metrics);
}
