/*
 * Turns OpenTelemetry JVM metrics into flat JSON event rows grouped under fixed numeric ids. parse
 * walks each resource's metrics, and processMetric looks each name up in TEMPLATE. processGauge,
 * processSum or processHistogram flatten the data points into parallel column arrays. process then
 * folds those arrays into four per-resource maps, keyed by memory pool, GC action and collector,
 * class counter or scalar name. After each resource the four emit methods turn the maps into
 * events appended to the result, and clear empties them. The maps are instance state, so calls to
 * parse on one instance must not overlap.
 */
package trace;

import io.opentelemetry.proto.common.v1.AnyValue;
import io.opentelemetry.proto.common.v1.ArrayValue;
import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.common.v1.KeyValueList;
import io.opentelemetry.proto.metrics.v1.HistogramDataPoint;
import io.opentelemetry.proto.metrics.v1.Metric;
import io.opentelemetry.proto.metrics.v1.MetricsData;
import io.opentelemetry.proto.metrics.v1.NumberDataPoint;
import io.opentelemetry.proto.metrics.v1.ResourceMetrics;
import io.opentelemetry.proto.metrics.v1.ScopeMetrics;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TraceJVMParserPlugin implements TraceParserPlugin {
    /**
     * Per-metric settings keyed by OpenTelemetry metric name. "column" names the output column for
     * the data point value and "type" picks the branch in process. "aggregator" says whether a
     * histogram adds its sum or its count, and each "instance" entry copies attribute "key" into
     * its own column. processMetric ignores names missing here. For jvm.gc.duration two instance
     * entries read the same jvm.gc.action attribute, but the action.total entry receives the
     * point's count instead of the attribute.
     */
    private static final JsonObject TEMPLATE = new JsonObject("{\"jvm.cpu.recent_utilization\":{\"column\":\"jvm.cpu.recent.utilization.percent\",\"type\":\"gauge\"},\"jvm.class.loaded\":{\"column\":\"jvm.class.loaded\",\"instance.value\":\"Loaded\",\"type\":\"class\"},\"jvm.class.unloaded\":{\"column\":\"jvm.class.unloaded\",\"instance.value\":\"Unloaded\",\"type\":\"class\"},\"jvm.memory.limit\":{\"column\":\"trace.jvm.memory~limit.bytes\",\"aggregator\":\"sum\",\"instance\":[{\"key\":\"jvm.memory.type\",\"column\":\"trace.jvm.memory~type\"},{\"key\":\"jvm.memory.pool.name\",\"column\":\"trace.jvm.memory~pool.name\"}],\"type\":\"memory\"},\"jvm.memory.committed\":{\"column\":\"trace.jvm.memory~committed.bytes\",\"aggregator\":\"sum\",\"instance\":[{\"key\":\"jvm.memory.type\",\"column\":\"trace.jvm.memory~type\"},{\"key\":\"jvm.memory.pool.name\",\"column\":\"trace.jvm.memory~pool.name\"}],\"type\":\"memory\"},\"jvm.memory.used\":{\"column\":\"trace.jvm.memory~used.bytes\",\"aggregator\":\"sum\",\"instance\":[{\"key\":\"jvm.memory.type\",\"column\":\"trace.jvm.memory~type\"},{\"key\":\"jvm.memory.pool.name\",\"column\":\"trace.jvm.memory~pool.name\"}],\"type\":\"memory\"},\"jvm.gc.duration\":{\"column\":\"trace.jvm.gc~duration\",\"aggregator\":\"sum\",\"instance\":[{\"key\":\"jvm.gc.action\",\"column\":\"trace.jvm.gc~action.name\"},{\"key\":\"jvm.gc.action\",\"column\":\"trace.jvm.gc~action.total\",\"aggregator\":\"count\"},{\"key\":\"jvm.gc.name\",\"column\":\"trace.jvm.gc~name\"}],\"type\":\"gc\"},\"jvm.thread.count\":{\"column\":\"trace.jvm.thread.count\",\"aggregator\":\"sum\",\"instance\":[{\"key\":\"jvm.thread.daemon\",\"column\":\"jvm.thread.daemon\"},{\"key\":\"jvm.thread.state\",\"column\":\"trace.jvm.thread.state\",\"aggregator\":\"count\"}],\"type\":\"thread\"}}");
    /**
     * Scalar values for the current resource, keyed by output column or counter name. They hold
     * gauges, class counts and the daemon, live and sleeping thread sums, and each key becomes one
     * event in processScalarMetric.
     */
    private final JsonObject jvmScalarMetrics = new JsonObject();
    /**
     * Memory values keyed by pool name and memory type joined with SEPARATOR. Each inner map holds
     * the used, committed and limit bytes under their column names, so one pool yields one event
     * carrying all three.
     */
    private final Map<String, Map<String, Number>> jvmMemoryMetrics = new HashMap<>();
    /**
     * Class counts keyed by the template's instance.value, "Loaded" or "Unloaded".
     */
    private final Map<String, Integer> jvmClassMetrics = new HashMap<>();
    /**
     * GC totals keyed by action name and collector name joined with SEPARATOR, holding the summed
     * action.total counts and duration sums as floats.
     */
    private final Map<String, Map<String, Float>> jvmGcMetrics = new HashMap<>();

    private static final String TRACE_JVM_MEMORY_INSTANCE_KEY = "trace.jvm.memory";
    private static final String TRACE_JVM_CLASS_INSTANCE_KEY = "trace.jvm.class";
    private static final String TRACE_JVM_SCALAR_INSTANCE_KEY = "trace.jvm.service";
    private static final String TRACE_JVM_GC_INSTANCE_KEY = "trace.jvm.gc";

    private static final String JVM_GC_DURATION = "jvm.gc.duration";
    private static final String TRACE_JVM_MEMORY_TYPE = "type";

    //threads
    private static final String JVM_THREAD_COUNT = "jvm.thread.count";
    private static final String TRACE_JVM_THREAD_COUNT = "trace.jvm.thread.count";
    private static final String TRACE_JVM_THREAD_STATE = "trace.jvm.thread.state";
    private static final String TRACE_JVM_THREAD_DAEMON = "jvm.thread.daemon";
    private static final String TRACE_JVM_THREAD_LIVE = "jvm.thread.live";
    private static final String TRACE_JVM_THREAD_SLEEPING = "jvm.thread.sleeping";

    //class
    private static final String JVM_CLASS_UNLOADED = "jvm.class.unloaded";
    private static final String JVM_CLASS_LOADED = "jvm.class.loaded";
    private static final String JVM_CLASS_TOTAL = "total";
    private static final String JVM_CLASS_COUNT = "jvm.class.count";



    /**
     * Returns an empty object when there are no resource metrics. Otherwise ids 500059 to 500062
     * each hold one array that collects events from every resource in order. A failure outside the
     * per-resource handling adds an "error" field beside whatever was already emitted.
     */
    @Override
    public JsonObject parse(JsonObject message, MetricsData metrics) {
        final JsonObject result = new JsonObject();
        try {
            for (ResourceMetrics resourceMetric : metrics.getResourceMetricsList()) {
                try {
                    for (ScopeMetrics scope : resourceMetric.getScopeMetricsList()) {
                        for (Metric metric : scope.getMetricsList()) {
                            processMetric(metric);
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    // Runs in finally so the events gathered before a failing metric are still
                    // emitted. The service name comes from the message, so every resource's events
                    // share it.
                    String service = message.getString(SERVICE_NAME);
                    processMemoryMetric(result, service);
                    processGCMetric(result, service);
                    processClassMetric(result, service);
                    processScalarMetric(result, service);
                    // Emptying the maps here keeps one resource's values from being emitted again
                    // or summed into the next resource.
                    clear();
                }
            }
        } catch (Exception exception) {
            result.put("error", exception.getMessage());
        }
        return result;
    }

    /**
     * The events an earlier resource put under id and key, so this resource's follow them, or a
     * new array for the first resource.
     */
    private static JsonArray emitted(final JsonObject result, final String id, final String key) {
        return result.containsKey(id) ? result.getJsonObject(id).getJsonArray(key) : new JsonArray();
    }

    private void processMemoryMetric(final JsonObject result, final String service) {
        final JsonArray metrics = emitted(result, "500059", TRACE_JVM_MEMORY_INSTANCE_KEY);
        for (Map.Entry<String, Map<String, Number>> entry : jvmMemoryMetrics.entrySet()) {
            try {
                Map<String, Number> item = entry.getValue();
                // SEPARATOR_WITH_ESCAPE is the regex form of SEPARATOR, because split treats its
                // argument as a pattern and a bare "|" would mean alternation.
                String[] tokens = entry.getKey().split(SEPARATOR_WITH_ESCAPE);
                JsonObject event = new JsonObject();
                for (Map.Entry<String, Number> counter : item.entrySet()) {
                    // Underscores in counter names become dots. The memory columns from TEMPLATE
                    // contain none, so their names pass through unchanged.
                    event.put(counter.getKey().replaceAll("_", DOT_SEPARATOR), counter.getValue());
                }
                String instanceKey =  service + MULTI_INSTANCE_SEPERATOR + tokens[0];
                event.put(TRACE_JVM_MEMORY_INSTANCE_KEY, instanceKey)
                        .put(buildMetricKey(TRACE_JVM_MEMORY_TYPE, TRACE_JVM_MEMORY_INSTANCE_KEY), tokens[1])
                        .put(buildMetricKey(INSTANCE_NAME, TRACE_JVM_MEMORY_INSTANCE_KEY), instanceKey);
                metrics.add(event);
            } catch (Exception ex) {
            }
        }
        // Re-putting the wrapper stores the same array that emitted returned, which now holds both
        // the earlier and the new events.
        result.put("500059", new JsonObject().put(TRACE_JVM_MEMORY_INSTANCE_KEY,  metrics));
    }

    /**
     * Emits one event per GC action and collector. tokens[0] is the action and tokens[1] the
     * collector name, matching the key order in process. The instance is service plus collector,
     * so two actions of one collector share an instance but differ in action.name.
     */
    private void processGCMetric(final JsonObject result, final String service) {
        final JsonArray metrics = emitted(result, "500060", TRACE_JVM_GC_INSTANCE_KEY);
        for (Map.Entry<String, Map<String, Float>> entry : jvmGcMetrics.entrySet()) {
            try {
                String[] tokens = entry.getKey().split(SEPARATOR_WITH_ESCAPE);
                JsonObject event = new JsonObject();
                for (Map.Entry<String, Float> counter : entry.getValue().entrySet()) {
                    event.put(counter.getKey(), counter.getValue());
                }
                String instanceKey =  service + MULTI_INSTANCE_SEPERATOR + tokens[1];
                event.put(TRACE_JVM_GC_INSTANCE_KEY,  instanceKey)
                        .put(buildMetricKey(INSTANCE_NAME, TRACE_JVM_GC_INSTANCE_KEY), instanceKey)
                        .put(buildMetricKey(ACTION_NAME, TRACE_JVM_GC_INSTANCE_KEY), tokens[0]);
                metrics.add(event);
            } catch (Exception ex) {
            }
        }
        result.put("500060", new JsonObject().put(TRACE_JVM_GC_INSTANCE_KEY, metrics));
    }

    /**
     * Emits one event per class counter. The counter's instance.value ("Loaded" or "Unloaded") is
     * appended to the service to form the instance, and the count goes into trace.jvm.class~total.
     */
    private void processClassMetric(final JsonObject result, final String service) {
        final JsonArray metrics = emitted(result, "500062", TRACE_JVM_CLASS_INSTANCE_KEY);
        for (Map.Entry<String, Integer> entry : jvmClassMetrics.entrySet()) {
            try {
                String instanceKey =  service + MULTI_INSTANCE_SEPERATOR + entry.getKey();
                JsonObject event = new JsonObject().put(TRACE_JVM_CLASS_INSTANCE_KEY, instanceKey)
                        .put(buildMetricKey(INSTANCE_NAME, TRACE_JVM_CLASS_INSTANCE_KEY), instanceKey)
                        .put(buildMetricKey(JVM_CLASS_TOTAL, TRACE_JVM_CLASS_INSTANCE_KEY), entry.getValue());
                metrics.add(event);
            } catch (Exception ex) {
            }
        }
        result.put("500062", new JsonObject().put(TRACE_JVM_CLASS_INSTANCE_KEY, metrics));
    }

    /**
     * Emits one event per scalar key rather than one combined event, each using the bare service
     * name as its instance. For example, the CPU gauge gives
     * trace.jvm.service~jvm.cpu.recent.utilization.percent.
     */
    private void processScalarMetric(JsonObject result, String service) {
        final JsonArray metrics = emitted(result, "500061", TRACE_JVM_SCALAR_INSTANCE_KEY);
        for (String key : jvmScalarMetrics.fieldNames()) {
            JsonObject event = new JsonObject().put(TRACE_JVM_SCALAR_INSTANCE_KEY, service)
                    .put(buildMetricKey(INSTANCE_NAME, TRACE_JVM_SCALAR_INSTANCE_KEY), service)
                    .put(buildMetricKey(key, TRACE_JVM_SCALAR_INSTANCE_KEY), jvmScalarMetrics.getValue(key));
            metrics.add(event);
        }
        result.put("500061", new JsonObject().put(TRACE_JVM_SCALAR_INSTANCE_KEY, metrics));
    }

    /**
     * A failure in one metric is swallowed here, so the remaining metrics of the scope are still
     * processed.
     */
    private void processMetric(Metric metric) {
        try {
            String name = metric.getName();
            if (TEMPLATE.containsKey(name)) {
                JsonObject config = TEMPLATE.getJsonObject(name);
                JsonObject result = switch (metric.getDataCase()) {
                    // These data kinds yield null, which process ignores, so such a metric adds
                    // nothing even when its name is in TEMPLATE.
                    case EXPONENTIAL_HISTOGRAM, SUMMARY, DATA_NOT_SET -> null;
                    case HISTOGRAM -> processHistogram(metric, config);
                    case SUM -> processSum(metric, config);
                    case GAUGE -> processGauge(metric, config);
                };
                process(result, config, name);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Each point overwrites the same column, so only the last data point's value remains, as a
     * float.
     */
    private JsonObject processGauge(Metric metric, JsonObject template) {
        JsonObject result = new JsonObject();
        try {
            for (NumberDataPoint dataPoint : metric.getGauge().getDataPointsList()) {
                result.put(template.getString(COLUMN), getNumberValue(dataPoint).floatValue());
            }
        } catch (Exception exception) {
        }
        return result;
    }

    /**
     * Builds parallel arrays in which index i of the value column and of each instance column
     * belong to data point i. For a point with daemon=false, state=runnable and value 12,
     * jvm.thread.count gives trace.jvm.thread.count [12], jvm.thread.daemon [false] and
     * trace.jvm.thread.state ["runnable"]. Instance aggregators are not applied here.
     */
    private JsonObject processSum(Metric metric, JsonObject template) {
        JsonObject result = new JsonObject();
        try {
            for (NumberDataPoint dataPoint : metric.getSum().getDataPointsList()) {
                // No stack builder is passed, so trimStackTrace leaves these attribute values as
                // they are.
                JsonObject attributes = parseAttribute(dataPoint.getAttributesList(), null);
                if (!result.containsKey(template.getString(COLUMN))) {
                    result.put(template.getString(COLUMN), new JsonArray());
                }
                result.getJsonArray(template.getString(COLUMN)).add(getNumberValue(dataPoint));
                // Points without attributes add no instance entries; this is the case for class
                // counters, whose templates have no instance list.
                if (!attributes.isEmpty()) {
                    for (Object key : template.getJsonArray(INSTANCE)) {
                        JsonObject instance = (JsonObject) key;
                        String column = instance.getString(COLUMN);
                        if (!result.containsKey(column)) {
                            result.put(column, new JsonArray());
                        }
                        result.getJsonArray(column).add(attributes.getValue(instance.getString("key")));
                    }
                }
            }
        } catch (Exception exception) {
        }
        return result;
    }

    /**
     * Builds parallel arrays per data point, like processSum. Here the main column takes the
     * point's sum or count according to the template aggregator, and an instance entry with its
     * own aggregator also takes a count or sum.
     */
    private JsonObject processHistogram(Metric metric, JsonObject template) {
        JsonObject result = new JsonObject();
        try {
            for (HistogramDataPoint dataPoint : metric.getHistogram().getDataPointsList()) {
                JsonObject attributes = parseAttribute(dataPoint.getAttributesList(), null);
                result.getMap().computeIfAbsent(template.getString(COLUMN), val -> new JsonArray());
                String aggregator = template.getString(AGGREGATOR);
                // With no recognized aggregator the main column stays empty, and process then
                // loops over nothing for this metric.
                if (aggregator != null && aggregator.equalsIgnoreCase("sum")) {
                    result.getJsonArray(template.getString(COLUMN)).add(dataPoint.getSum());
                } else if (aggregator != null && aggregator.equalsIgnoreCase("count")) {
                    result.getJsonArray(template.getString(COLUMN)).add(dataPoint.getCount());
                }
                if (!attributes.isEmpty()) {
                    for (Object key : template.getJsonArray(INSTANCE)) {
                        JsonObject instance = (JsonObject) key;
                        String column = instance.getString(COLUMN);
                        result.getMap().computeIfAbsent(column, val -> new JsonArray());
                        // Skipping the attribute leaves action.total with exactly one entry per
                        // point, so its indexes line up with the duration and name columns that
                        // process reads by the same index.
                        if (template.getString("type").equalsIgnoreCase("gc") && column.equalsIgnoreCase(buildMetricKey(ACTION_TOTAL, TRACE_JVM_GC_INSTANCE_KEY))) {
                            // the gc action total column only holds the count added by its aggregator
                        } else {
                            result.getJsonArray(column).add(attributes.getValue(instance.getString("key")));
                        }
                        // Switches to the instance's own aggregator, which is null for entries
                        // without one, so nothing extra is added. For example, a point with count
                        // 3 and sum 0.045 for action "minor" and collector "young" appends 0.045
                        // to duration, "minor" to action.name, 3 to action.total and "young" to
                        // name.
                        aggregator = instance.getString(AGGREGATOR);
                        if (aggregator != null && aggregator.equalsIgnoreCase("sum")) {
                            result.getJsonArray(instance.getString(COLUMN)).add(dataPoint.getSum());
                        } else if (aggregator != null && aggregator.equalsIgnoreCase("count")) {
                            result.getJsonArray(instance.getString(COLUMN)).add(dataPoint.getCount());
                        }
                    }
                }
            }
        } catch (Exception exception) {
        }
        return result;
    }

    /**
     * Returns a Long or a Double as the point carries it; a point with neither yields NaN.
     */
    private Number getNumberValue(NumberDataPoint dataPoint) {
        if (dataPoint.hasAsInt()) {
            return dataPoint.getAsInt();
        } else if (dataPoint.hasAsDouble()) {
            return dataPoint.getAsDouble();
        } else {
            return Double.NaN;
        }
    }

    /**
     * Folds the parallel column arrays from one metric into the per-resource maps. The branch is
     * chosen by template type for memory and by metric name for the rest, and any other metric's
     * columns go straight into the scalar map. An exception, such as a missing attribute column,
     * ends processing of this metric only.
     */
    private void process(final JsonObject result, final JsonObject template, final String name) {
        try {
            if (result != null && !result.isEmpty()) {
                if (template.getString("type").equalsIgnoreCase("memory")) {
                    String column = template.getString(COLUMN);
                    for (int index = 0; index < result.getJsonArray(column).size(); index++) {
                        // The key joins pool name and type, so used, committed and limit bytes for
                        // the same pool land in one inner map under their own column names.
                        String key = result.getJsonArray(buildMetricKey("pool.name", TRACE_JVM_MEMORY_INSTANCE_KEY)).getString(index)  + SEPARATOR +
                                result.getJsonArray(buildMetricKey("type",TRACE_JVM_MEMORY_INSTANCE_KEY)).getString(index);
                        jvmMemoryMetrics.computeIfAbsent(key, val -> new HashMap<>())
                                .put(column, result.getJsonArray(column).getNumber(index));
                    }
                } else if (name.equalsIgnoreCase(JVM_CLASS_LOADED) || name.equalsIgnoreCase(JVM_CLASS_UNLOADED) || name.equalsIgnoreCase(JVM_CLASS_COUNT)) {
                    // Only the first data point is read. The column name equals the metric name in
                    // both class templates, which is why the name can index the result.
                    Integer count = result.getJsonArray(name).getInteger(0);
                    jvmScalarMetrics.put(name, count);
                    jvmClassMetrics.put(template.getString("instance.value"), count);
                } else if (JVM_GC_DURATION.equalsIgnoreCase(name)) {
                    String column = template.getString(COLUMN);
                    for (int index = 0; index < result.getJsonArray(column).size(); index++) {
                        // The key puts the action name first and the collector name second, the
                        // order processGCMetric splits back.
                        String key = result.getJsonArray(buildMetricKey(ACTION_NAME, TRACE_JVM_GC_INSTANCE_KEY)).getString(index)  + SEPARATOR +
                                result.getJsonArray(buildMetricKey("name",TRACE_JVM_GC_INSTANCE_KEY)).getString(index);
                        if (!jvmGcMetrics.containsKey(key)) {
                            jvmGcMetrics.put(key, new HashMap<>());
                        }
                        Map<String, Float> gcMetric = jvmGcMetrics.get(key);
                        // Counts and durations add to any existing totals, so points that share
                        // action and collector accumulate. Counts 3 and 2 with sums 0.04 and 0.01
                        // give action.total 5.0 and duration 0.05.
                        gcMetric.put(buildMetricKey(ACTION_TOTAL, TRACE_JVM_GC_INSTANCE_KEY),
                                gcMetric.getOrDefault(buildMetricKey(ACTION_TOTAL, TRACE_JVM_GC_INSTANCE_KEY), 0F) + result.getJsonArray(buildMetricKey(ACTION_TOTAL,TRACE_JVM_GC_INSTANCE_KEY)).getInteger(index)
                        );
                        gcMetric.put(buildMetricKey(DURATION, TRACE_JVM_GC_INSTANCE_KEY),
                                gcMetric.getOrDefault(buildMetricKey(DURATION, TRACE_JVM_GC_INSTANCE_KEY), 0F) + result.getJsonArray(buildMetricKey(DURATION,TRACE_JVM_GC_INSTANCE_KEY)).getFloat(index)
                        );
                    }
                } else if (JVM_THREAD_COUNT.equalsIgnoreCase(name)) {
                    for (int index = 0; index < result.getJsonArray(template.getString(COLUMN)).size(); index++) {
                        // Daemon threads are summed into jvm.thread.daemon whatever their state
                        // and never reach the live or sleeping totals.
                        if (result.getJsonArray(TRACE_JVM_THREAD_DAEMON).getBoolean(index)) {
                            jvmScalarMetrics.put(TRACE_JVM_THREAD_DAEMON, jvmScalarMetrics.getInteger(TRACE_JVM_THREAD_DAEMON, 0) +
                                    result.getJsonArray(TRACE_JVM_THREAD_COUNT).getInteger(index));
                        } else {
                            updateThreadStateCounters(result.getJsonArray(TRACE_JVM_THREAD_STATE).getString(index), result.getJsonArray(TRACE_JVM_THREAD_COUNT).getInteger(index));
                        }
                    }
                } else {
                    // Covers the CPU gauge, whose single column is copied under its own name as
                    // the scalar key.
                    for (String counter : result.getMap().keySet()) {
                        jvmScalarMetrics.put(counter, result.getValue(counter));
                    }
                }
            }
        } catch (Exception exception) {
        }
    }



    /**
     * Called after each resource's emit pass so all four maps start empty.
     */
    private void clear() {
        jvmMemoryMetrics.clear();
        jvmScalarMetrics.clear();
        jvmGcMetrics.clear();
        jvmClassMetrics.clear();
    }

    /**
     * Waiting, blocked and runnable counts add to jvm.thread.live, and timed_waiting counts add to
     * jvm.thread.sleeping; the names are compared ignoring case. Any other state is dropped. For
     * example, runnable 8 and blocked 1 give live 9.
     */
    private void updateThreadStateCounters(final String state, int value) {
        if (state.equalsIgnoreCase("waiting") || state.equalsIgnoreCase("blocked") || state.equalsIgnoreCase("runnable")) {
            jvmScalarMetrics.put(TRACE_JVM_THREAD_LIVE, jvmScalarMetrics.getInteger(TRACE_JVM_THREAD_LIVE, 0) + value);
        } else if (state.equalsIgnoreCase("timed_waiting")) {
            jvmScalarMetrics.put(TRACE_JVM_THREAD_SLEEPING, jvmScalarMetrics.getInteger(TRACE_JVM_THREAD_SLEEPING, 0) + value);
        }
    }

    /**
     * Joins as instance, "~", metric, so ("duration", "trace.jvm.gc") gives
     * "trace.jvm.gc~duration", the form TEMPLATE uses for column names.
     */
    private String buildMetricKey(final String metricKey, final String instanceKey) {
        return instanceKey + INSTANCE_SEPARATOR + metricKey;
    }

    /**
     * Returns attribute values keyed by attribute name, skipping any key in GARBAGE_ATTRIBUTES. A
     * null or empty list gives an empty object, and a failure partway keeps what was collected
     * before it.
     */
    private JsonObject parseAttribute(List<KeyValue> attributes, StringBuilder stackBuilder) {
        final JsonObject attribute = new JsonObject();
        try {
            if (attributes != null && !attributes.isEmpty()) {
                for (KeyValue keyValue : attributes) {
                    String metric = keyValue.getKey();
                    if (GARBAGE_ATTRIBUTES.contains(metric)) {
                        continue;
                    }
                    attribute.put(keyValue.getKey(), parseAttributeValue(keyValue.getValue()));
                    trimStackTrace(metric, attribute, stackBuilder);
                }
            }
        } catch (Exception ex) {
        }
        return attribute;
    }

    /**
     * Maps each AnyValue case to a JSON-ready value, recursing for arrays and key-value lists. A
     * value with no case set becomes EMPTY_VALUE, and bytes are returned as the protobuf
     * ByteString.
     */
    public static Object parseAttributeValue(AnyValue value) {
        return switch (value.getValueCase()) {
            case ARRAY_VALUE ->
                    parseArrayValue(value.getArrayValue());
            case BOOL_VALUE ->
                    value.getBoolValue();
            case BYTES_VALUE ->
                    value.getBytesValue();
            case DOUBLE_VALUE ->
                    value.getDoubleValue();
            case KVLIST_VALUE ->
                    parseKeyValue(value.getKvlistValue());
            case INT_VALUE ->
                    value.getIntValue();
            case VALUE_NOT_SET ->
                    EMPTY_VALUE;
            case STRING_VALUE ->
                    value.getStringValue();
        };
    }

    /**
     * A null value yields an empty array, and a failing element leaves the array holding the
     * elements before it.
     */
    private static JsonArray parseArrayValue(ArrayValue value) {
        final JsonArray lists = new JsonArray();
        try {
            if (value != null) {
                for (AnyValue attribute : value.getValuesList()) {
                    lists.add(parseAttributeValue(attribute));
                }
            }
        } catch (Exception exception) {
        }
        return lists;
    }

    private static JsonObject parseKeyValue(KeyValueList value) {
        final JsonObject values = new JsonObject();
        try {
            if (value != null) {
                for (KeyValue keyValue : value.getValuesList()) {
                    values.put(keyValue.getKey(), parseAttributeValue(keyValue.getValue()));
                }
            }
        } catch (Exception exception) {
        }
        return values;
    }

    /**
     * Needs a non-null builder and an attribute key that contains "stacktrace" in any case. A
     * value of more than 10 lines is then replaced by its first 5 lines, two "......trimmed"
     * marker lines and its last 5 lines, so 25 lines become 12. Values of 10 lines or fewer stay
     * as they are.
     */
    private static void trimStackTrace(String metric, JsonObject attribute, StringBuilder stackBuilder) {
        try {
            if (metric.toLowerCase().contains("stacktrace") && stackBuilder != null) {
                String[] lines = attribute.getValue(metric).toString().split(NEW_LINE);
                if (lines.length > 10) {
                    for (int i = 0; i < 5; i++) {
                        stackBuilder.append(lines[i]).append(NEW_LINE);
                    }
                    stackBuilder.append("\t......trimmed").append(NEW_LINE).append("\t......trimmed").append(NEW_LINE);
                    for (int i = lines.length - 5; i < lines.length; i++) {
                        stackBuilder.append(lines[i]).append(NEW_LINE);
                    }
                    attribute.put(metric, stackBuilder.toString());
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (stackBuilder != null) {
                // Resetting in finally leaves the builder empty for the next attribute, since the
                // trimmed text is appended to whatever the builder already holds.
                stackBuilder.setLength(0);
            }
        }
    }
}
