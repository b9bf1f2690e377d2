/*
 * Builds one OTLP MetricsData batch by hand and checks the events that TraceJVMParserPlugin.parse
 * returns for the service named in the message. The helpers build string attributes, integer data
 * points, sum metrics and G1 young-collection histogram points. only looks up one instance in a
 * result group. The result maps group ids to objects holding event arrays, and each event names
 * its instance, under the array's own key, as service@#@name.
 */
package trace;

import io.opentelemetry.proto.common.v1.AnyValue;
import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.metrics.v1.Gauge;
import io.opentelemetry.proto.metrics.v1.Histogram;
import io.opentelemetry.proto.metrics.v1.HistogramDataPoint;
import io.opentelemetry.proto.metrics.v1.Metric;
import io.opentelemetry.proto.metrics.v1.MetricsData;
import io.opentelemetry.proto.metrics.v1.NumberDataPoint;
import io.opentelemetry.proto.metrics.v1.ResourceMetrics;
import io.opentelemetry.proto.metrics.v1.ScopeMetrics;
import io.opentelemetry.proto.metrics.v1.Sum;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Feeds an OTLP batch of JVM runtime metrics through the plug-in as the collector does.
 */
class TraceJVMParserPluginTest {

    static KeyValue attribute(String key, String value) {
        return KeyValue.newBuilder().setKey(key).setValue(AnyValue.newBuilder().setStringValue(value)).build();
    }

    static NumberDataPoint point(long value, KeyValue... attributes) {
        NumberDataPoint.Builder point = NumberDataPoint.newBuilder().setAsInt(value);
        for (KeyValue attribute : attributes) {
            point.addAttributes(attribute);
        }
        return point.build();
    }

    static Metric sum(String name, NumberDataPoint... points) {
        Sum.Builder sum = Sum.newBuilder();
        for (NumberDataPoint point : points) {
            sum.addDataPoints(point);
        }
        return Metric.newBuilder().setName(name).setSum(sum).build();
    }

    static HistogramDataPoint gc(long count, double seconds) {
        return HistogramDataPoint.newBuilder().setCount(count).setSum(seconds)
                .addAttributes(attribute("jvm.gc.action", "end of minor GC"))
                .addAttributes(attribute("jvm.gc.name", "G1 Young Generation")).build();
    }

    /**
     * Searches the events of group id under key for the one whose key field equals instance. An
     * absent group gives null from getJsonObject and so a NullPointerException; an absent instance
     * gives an AssertionError listing the events.
     */
    static JsonObject only(JsonObject result, String id, String key, String instance) {
        JsonArray events = result.getJsonObject(id).getJsonArray(key);
        for (Object event : events) {
            if (instance.equals(((JsonObject) event).getString(key))) {
                return (JsonObject) event;
            }
        }
        throw new AssertionError(instance + " not in " + events);
    }

    @Test
    void parseAggregatesOneServicesJvmMetrics() {
        // These are boolean attributes, unlike the string ones that attribute builds, so the
        // plugin must read the daemon flag as a bool value.
        KeyValue daemon = KeyValue.newBuilder().setKey("jvm.thread.daemon").setValue(AnyValue.newBuilder().setBoolValue(true)).build();
        KeyValue worker = KeyValue.newBuilder().setKey("jvm.thread.daemon").setValue(AnyValue.newBuilder().setBoolValue(false)).build();
        KeyValue eden = attribute("jvm.memory.pool.name", "G1 Eden Space");
        KeyValue heap = attribute("jvm.memory.type", "heap");
        MetricsData batch = MetricsData.newBuilder().addResourceMetrics(ResourceMetrics.newBuilder().addScopeMetrics(ScopeMetrics.newBuilder()
                .addMetrics(Metric.newBuilder().setName("jvm.cpu.recent_utilization").setGauge(Gauge.newBuilder()
                        .addDataPoints(NumberDataPoint.newBuilder().setAsDouble(0.25))))
                .addMetrics(sum("jvm.class.loaded", point(8123)))
                .addMetrics(sum("jvm.memory.used", point(52428800, heap, eden)))
                .addMetrics(sum("jvm.memory.committed", point(67108864, heap, eden)))
                .addMetrics(sum("jvm.thread.count",
                        point(10, daemon, attribute("jvm.thread.state", "runnable")),
                        point(4, worker, attribute("jvm.thread.state", "runnable")),
                        point(2, worker, attribute("jvm.thread.state", "blocked")),
                        point(3, worker, attribute("jvm.thread.state", "timed_waiting"))))
                .addMetrics(Metric.newBuilder().setName("jvm.gc.duration").setHistogram(Histogram.newBuilder()
                        .addDataPoints(gc(3, 0.5)).addDataPoints(gc(2, 0.25))))
                .addMetrics(sum("jvm.unlisted.metric", point(1)))))
                // a second resource adds its events to the first one's
                .addResourceMetrics(ResourceMetrics.newBuilder().addScopeMetrics(ScopeMetrics.newBuilder()
                        .addMetrics(sum("jvm.memory.used", point(1048576, heap, attribute("jvm.memory.pool.name", "G1 Old Gen"))))))
                .build();

        // The service name comes only from the message, since no resource in the batch carries any
        // attribute.
        JsonObject result = new TraceJVMParserPlugin().parse(new JsonObject().put(TraceParserPlugin.SERVICE_NAME, "orders"), batch);

        // Used and committed come from separate metrics but must land in one event per memory
        // pool, keyed by service and pool name.
        JsonObject memory = only(result, "500059", "trace.jvm.memory", "orders@#@G1 Eden Space");
        assertEquals(52428800L, memory.getLong("trace.jvm.memory~used.bytes"));
        assertEquals(67108864L, memory.getLong("trace.jvm.memory~committed.bytes"));
        assertEquals("heap", memory.getString("trace.jvm.memory~type"));
        // The Old Gen point came from the second resource, yet it sits in the same group as the
        // first resource's events.
        assertEquals(1048576L, only(result, "500059", "trace.jvm.memory", "orders@#@G1 Old Gen").getLong("trace.jvm.memory~used.bytes"));

        JsonObject gc = only(result, "500060", "trace.jvm.gc", "orders@#@G1 Young Generation");
        // The two points share the collector name and are summed: counts 3 + 2 = 5, durations 0.5
        // + 0.25 = 0.75 seconds.
        assertEquals(5F, gc.getFloat("trace.jvm.gc~action.total"));
        assertEquals(0.75F, gc.getFloat("trace.jvm.gc~duration"));
        assertEquals("end of minor GC", gc.getString("trace.jvm.gc~action.name"));

        assertEquals(8123, only(result, "500062", "trace.jvm.class", "orders@#@Loaded").getInteger("trace.jvm.class~total"));

        JsonObject scalars = new JsonObject();
        // Service scalars may be spread over several events, so they are merged into one object
        // before checking. A key repeated in a later event would overwrite an earlier one.
        result.getJsonObject("500061").getJsonArray("trace.jvm.service").forEach(event -> scalars.mergeIn((JsonObject) event));
        // The gauge value 0.25 is expected unchanged under the percent key, not multiplied by 100.
        assertEquals(0.25F, scalars.getFloat("trace.jvm.service~jvm.cpu.recent.utilization.percent"));
        assertEquals(10, scalars.getInteger("trace.jvm.service~jvm.thread.daemon"));
        // Of the points 10, 4, 2 and 3, only 4 + 2 makes 6: the non-daemon runnable and blocked
        // ones. The timed_waiting 3 is expected as sleeping and the daemon 10 as daemon.
        assertEquals(6, scalars.getInteger("trace.jvm.service~jvm.thread.live"));
        assertEquals(3, scalars.getInteger("trace.jvm.service~jvm.thread.sleeping"));
        // Checking the count makes an extra or missing scalar event fail, even when the checked
        // values match.
        assertEquals(5, result.getJsonObject("500061").getJsonArray("trace.jvm.service").size());
    }
}
