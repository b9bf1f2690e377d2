/*
 * Splits comma-separated Exchange log lines and chooses one of three field layouts by the number
 * of tokens. It accepts a layout only if the first token starts with an ISO UTC time. Each token
 * is stored under the name at its position. The leading time is then converted to epoch seconds,
 * and MESSAGE is set to the line with that time removed.
 */
package plugins;

import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MicrosoftExchangeLogParserPlugin implements LogParserPlugin {

  /**
   * 30 names, against 6 for the transport layout and 9 for the SMTP layout. Because the sizes
   * differ, the token count selects at most one layout.
   */
  private static final List<String> MESSAGE_TRACKING_FIELDS = List.of("timestamp", "client-ip", "client-hostname", "server-ip", "server-hostname",
    "source-context", "connector-id", "source", "event-id", "internal-message-id", "message-id", "network-message-id", "recipient-address",
    "recipient-status", "total-bytes", "recipient-count", "related-recipient-address", "reference", "message-subject", "sender-address",
    "return-path", "message-info", "directionality", "tenant-id", "original-client-ip", "original-server-ip", "custom-data",
    "transport-traffic-type", "log-id", "schema-version");

  private static final List<String> TRANSPORT_FIELDS = List.of("timestamp", "session", "source", "Destination", "direction", "description");
  private static final List<String> SMTP_FIELDS = List.of("timestamp", "connector.id", "session.id", "sequence.number", "local.endpoint",
    "remote.endpoint", "log.event", "data", "context");
  /**
   * Checks only the prefix of the first token, and the unescaped "." before the milliseconds
   * accepts any character.
   */
  private static final Pattern PATTERN = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}.\\d{3}Z");

  private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat
      .forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
      .withZone(DateTimeZone.UTC);

  @Override
  public String parse(JsonObject event) {
    var hasMatch = false;
    var error = String.format(ERROR_PARSE, ERROR_UNKNOWN);
    var timestamp = event.getLong(EVENT_RECEIVED_TIMESTAMP);

    try {
      // String.split drops trailing empty tokens, and it also splits on commas inside field
      // values. Either case changes the count, so the line may fit no layout.
      String[] tokens = event.getString(EVENT).split(",");
      Matcher matcher = PATTERN.matcher(tokens[0]);
      int index = 0;

      // Because && short-circuits, find runs only for the layout whose size matches, so the
      // matcher is used at most once.
      if (tokens.length == MESSAGE_TRACKING_FIELDS.size() && matcher.find()) {
        hasMatch = true;

        for (var token : tokens)
          event.put(MESSAGE_TRACKING_FIELDS.get(index++), token);

        event.put(LOG_TYPE, "message.tracking.log");

      } else if (tokens.length == TRANSPORT_FIELDS.size() && matcher.find()) {
        hasMatch = true;

        for (var token : tokens)
          event.put(TRANSPORT_FIELDS.get(index++), token);

        event.put(LOG_TYPE, "transport.connectivity.log");

      } else if (tokens.length == SMTP_FIELDS.size() && matcher.find()) {
        hasMatch = true;

        for (var token : tokens)
          event.put(SMTP_FIELDS.get(index++), token);

        event.put(LOG_TYPE, "smtp.protocol.log");

      }  else {
        error = String.format(ERROR_PARSE, ERROR_NO_MATCH_FOUND);
      }

      // The first field of each layout is named "timestamp", so this is present after any match.
      // The time is parsed as UTC and divided by 1000 to give seconds. A malformed value throws
      // and becomes an error return.
      if (event.containsKey(TIMESTAMP)) {
        timestamp = DATE_TIME_FORMATTER.parseDateTime(event.getString(TIMESTAMP).trim()).getMillis() / 1000;
        event.put(MESSAGE, event.getString(EVENT).replace(event.getString(TIMESTAMP), "").trim());
      }


    } catch (Exception ex) {
      hasMatch = false;
      error = String.format(ERROR_PARSE, ex.getMessage());
    }

    event.put(TIMESTAMP, timestamp);
    return hasMatch ? null : error;
  }
}
