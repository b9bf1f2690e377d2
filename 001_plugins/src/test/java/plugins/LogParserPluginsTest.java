/*
 * Data-driven tests for the log parser plugins. cases() loads the case list; events() and
 * plugins() turn it into one test per case and one per plugin. collect builds and parses an event,
 * and assertField compares the expected fields recursively.
 */
package plugins;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Feeds each plugin lines in its vendor's format, as the log collector does: a new instance, the
 * raw line under "event", the receive time and the source's zone, then parse. The cases live in
 * plugin-events.json: plugin, line (or JSON record), and the fields that parse must compute. A
 * timestamp written "@year-…" is that time in the current year, for lines that carry no year. A
 * case marked "fails" matches but cannot be read, and parse must report it.
 */
class LogParserPluginsTest {
    /**
     * The receive time is in seconds since the epoch, the same unit in which assertField compares
     * timestamps.
     */
    static final long RECEIVED = 1700000000L;

    static JsonArray cases() throws IOException {
        // A missing resource gives null here, so the tests fail with a NullPointerException rather
        // than running no cases.
        try (InputStream in = LogParserPluginsTest.class.getResourceAsStream("/plugin-events.json")) {
            return new JsonArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static Stream<Arguments> events() throws IOException {
        // The optional case label is appended so that several cases for one plugin get distinct
        // test names.
        return cases().stream().map(c -> (JsonObject) c).map(c -> Arguments.of(
                c.getString("plugin") + (c.containsKey("case") ? " (" + c.getString("case") + ")" : ""), c));
    }

    static Stream<String> plugins() throws IOException {
        // distinct() makes the garbage-line test run once per plugin, however many cases that
        // plugin has.
        return cases().stream().map(c -> ((JsonObject) c).getString("plugin")).distinct();
    }

    static JsonObject collect(String plugin, Object line, String zone) throws Exception {
        // The plugin is found by simple class name in package plugins and needs a public
        // no-argument constructor.
        LogParserPlugin parser = (LogParserPlugin) Class.forName("plugins." + plugin).getDeclaredConstructor().newInstance();
        JsonObject event = new JsonObject()
                .put(LogParserPlugin.EVENT, line instanceof JsonObject ? ((JsonObject) line).encode() : line)
                .put(LogParserPlugin.EVENT_RECEIVED_TIMESTAMP, RECEIVED);
        // The zone is set only when the case gives one, so cases without it exercise the plugin's
        // own default.
        if (zone != null) {
            event.put(LogParserPlugin.EVENT_TIMEZONE, zone);
        }
        // parse returns null on success and a message otherwise. The result is stored in the event
        // so that both can be checked from one object.
        event.put("parse.result", parser.parse(event));
        return event;
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("events")
    void parseComputesTheFieldsOfARealLine(String name, JsonObject c) throws Exception {
        JsonObject event = collect(c.getString("plugin"), c.getValue("event"), c.getString("zone"));
        if (c.getBoolean("fails", false)) {
            assertNotNull(event.getString("parse.result"), name);
        } else {
            assertNull(event.getString("parse.result"), name);
        }
        for (Map.Entry<String, Object> expected : c.getJsonObject("expect")) {
            assertField(expected.getKey(), expected.getValue(), event.getValue(expected.getKey()));
        }
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("plugins")
    void aLineThatMatchesNothingIsReportedAndKeepsTheReceivedTime(String plugin) throws Exception {
        JsonObject event = collect(plugin, "garbage", "UTC");
        assertNotNull(event.getString("parse.result"), plugin);
        // A line that matches nothing may leave the timestamp unset. If the timestamp is set, it
        // must be the receive time.
        assertTrue(!event.containsKey(LogParserPlugin.TIMESTAMP) || Long.valueOf(RECEIVED).equals(event.getLong(LogParserPlugin.TIMESTAMP)),
                plugin + " timestamp " + event.getValue(LogParserPlugin.TIMESTAMP));
    }

    static void assertField(String key, Object expected, Object actual) {
        if (expected instanceof JsonObject) {
            assertTrue(actual instanceof JsonObject, key + " is " + actual);
            // Only keys present in the expectation are checked, and extra fields the plugin adds
            // are ignored. The dotted key names the failing path in the message.
            for (Map.Entry<String, Object> entry : (JsonObject) expected) {
                assertField(key + "." + entry.getKey(), entry.getValue(), ((JsonObject) actual).getValue(entry.getKey()));
            }
        } else if (expected instanceof String && ((String) expected).startsWith("@year")) {
            // substring(5) drops @year, and the current year's number takes its place before the
            // rest of the text. The parsed time is compared in whole seconds; it uses the default
            // zone if the text has no offset.
            String time = DateTime.now().getYear() + ((String) expected).substring(5);
            assertEquals(ISODateTimeFormat.dateTimeParser().parseDateTime(time).getMillis() / 1000, ((Number) actual).longValue(), key);
        } else if (expected instanceof Number) {
            assertTrue(actual instanceof Number, key + " is " + actual);
            // Numbers are compared as long, so an Integer, Long or Double with the same whole
            // value all pass, and fractions are cut off.
            assertEquals(((Number) expected).longValue(), ((Number) actual).longValue(), key);
        } else {
            assertEquals(expected, actual, key);
        }
    }
}
