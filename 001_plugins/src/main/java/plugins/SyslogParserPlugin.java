/*
 * Parses a syslog line by trying RFC 5424, then RFC 3164, then a bare "<priority>message" form,
 * and stops at the first match. It first strips any text that precedes the first "<digits>".
 * Matched groups are written into the event under the names in the two field lists, and facility
 * and severity are derived from the priority. The captured timestamp string is converted to epoch
 * seconds, or the received time is kept. The method returns null on success or an error string.
 */
package plugins;

import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Represents a {@literal Syslog} log parser
 * 
 */
public class SyslogParserPlugin implements LogParserPlugin {

  /**
   * The order matches capture groups 1 to 9 of PATTERN_RFC5424.
   */
  private static final List<String> FIELDS_RFC5424 = List.of("priority", "version", "timestamp", "hostname", "app.name", "process.id", "message.id", "structured.data", "log.message");

  /**
   * The order matches capture groups 1 to 6 of PATTERN_RFC3164.
   */
  private static final List<String> FIELDS_RFC3164 = List.of("priority", "timestamp", "hostname", "tag", "process.id", "log.message");

  /**
   * Accepts the ISO variants that the RFC 5424 pattern lets through, with or without fractional
   * seconds, and keeps the parsed offset.
   */
  private static final DateTimeFormatter FLEXIBLE_ISO = ISODateTimeFormat.dateTimeParser().withOffsetParsed();

  private static final DateTimeFormatter DATE_TIME_FORMATTER_RFC3164 = DateTimeFormat.forPattern("yyyy MMM dd HH:mm:ss");

  private static final Pattern PATTERN_RFC5424 = Pattern.compile("^<(\\d+)>(\\d+)\\s+((?:\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d{1,6})?(?:Z|[+\\-]\\d{2}:\\d{2})|-))\\s+([^\\s]+)\\s+([^\\s]+)\\s+([^\\s]+)\\s+([^\\s]+)\\s+((?:\\[.*?\\]|-))\\s*(.*)$");

  /**
   * Drops any prefix before the first priority. "relay <13>text" becomes "<13>text". If a "<" that
   * is not followed by digits comes first, nothing is stripped.
   */
  private static final Pattern PRI_PATTERN = Pattern.compile("^[^<]*?(<\\d+>.*)$");

  /**
   * For "<13>Mar  5 10:00:00 host sshd[42]: text", this gives priority 13, the time, host, tag
   * sshd, process id 42 and message "text".
   */
  private static final Pattern PATTERN_RFC3164 = Pattern.compile("^<(\\d+)>((?:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\\s+\\d{1,2}\\s+\\d{2}:\\d{2}:\\d{2})\\s+([^\\s]+)\\s+([^\\[:\\s]+)(?:\\[(\\d+)\\])?(?::|\\s)\\s*(.*)$");

  /**
   * The last resort: any line starting with a priority, where everything after it becomes
   * log.message.
   */
  private static final Pattern PATTERN_FALLBACK = Pattern.compile("^<(\\d+)>(.*)$");

  
  @Override
  public String parse(JsonObject event) {
    boolean parsed = false;
    String error = String.format("Unable to parser log, reason: %s", "Unknown");
    Long timestamp = event.getLong("event.received.time");
    try {
      String rawLog = event.getString("event");
      Matcher matcher = PRI_PATTERN.matcher(rawLog);
      if (matcher.find())
        rawLog = matcher.group(1); 
      matcher = PATTERN_RFC5424.matcher(rawLog);
      if (matcher.find()) {
        parsed = true;
        // Groups equal to "-" are the RFC nil value and are left out of the event.
        for (int idx = 1; idx <= FIELDS_RFC5424.size(); idx++) {
          String value = matcher.group(idx);
          if (value != null && !value.isEmpty() && !value.equals("-"))
            event.put(FIELDS_RFC5424.get(idx - 1), value.trim()); 
        } 
        // "-" is the nil timestamp, which leaves no "timestamp" and keeps the received time.
        if (event.containsKey("timestamp") && event.containsKey("event.timezone")) {
          // The "timestamp" key holds the ISO string here and is overwritten with epoch seconds a
          // few lines below.
          timestamp = FLEXIBLE_ISO.withZone(DateTimeZone.forID(event.getString("event.timezone"))).parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000L;
        } else if (event.containsKey("timestamp")) {
          timestamp = FLEXIBLE_ISO.parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000L;
        } 
        setFacilityAndSeverity(event);
        event.put("timestamp", timestamp);
        event.put("event.category", "syslog event");
      } else {
        matcher = PATTERN_RFC3164.matcher(rawLog);
        if (matcher.find()) {
          for (int j = 0; j < FIELDS_RFC3164.size(); j++) {
            String value = matcher.group(j + 1);
            if (value != null && !value.isEmpty() && !value.equals("-"))
              event.put(FIELDS_RFC3164.get(j), value.trim()); 
          } 
          if (event.containsKey("timestamp")) {
            // RFC 3164 times carry no year, so the current year is prepended and runs of spaces
            // collapse. "Mar  5 10:00:00" becomes the year, then "Mar 5 10:00:00", to fit the
            // "yyyy MMM dd" formatter.
            event.put("timestamp", DateTime.now().getYear() + " " + event.getString("timestamp").replaceAll("\\s+", " "));
            if (event.containsKey("event.timezone")) {
              timestamp = DATE_TIME_FORMATTER_RFC3164.withZone(DateTimeZone.forID(event.getString("event.timezone"))).parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000L;
            } else {
              timestamp = DATE_TIME_FORMATTER_RFC3164.parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000L;
            } 
          } 
          setFacilityAndSeverity(event);
          event.put("timestamp", timestamp);
          event.put("event.category", "syslog event");
          parsed = true;
        } else {
          matcher = PATTERN_FALLBACK.matcher(rawLog);
          if (matcher.find()) {
            String priority = matcher.group(1);
            if (priority != null && !priority.isEmpty()) {
              event.put("priority", priority.trim());
              setFacilityAndSeverity(event);
            } 
            String message = matcher.group(2);
            if (message != null && !message.isEmpty())
              event.put("log.message", message.trim()); 
            event.put("timestamp", timestamp);
            event.put("event.category", "syslog event");
            parsed = true;
          } else {
            error = String.format("Unable to parser log, reason: %s", "No match found");
          } 
        } 
      } 
    } catch (Exception exception) {
      parsed = false;
      error = String.format("Unable to parser log, reason: %s", exception.getMessage());
    } 
    // Every success branch has already written the timestamp, so it is only written here on
    // failure.
    if (!parsed)
      event.put("timestamp", timestamp); 
    return parsed ? null : error;
  }

  /**
   * For priority 13, facility is 13/8 = 1 and level is 13 - 8 = 5. A digit string too long for an
   * int throws NumberFormatException, which the caller's catch reports.
   */
  private void setFacilityAndSeverity(JsonObject event) {
    if (event.getValue("priority") != null) {
      int facility = Integer.parseInt(event.getString("priority")) / 8;
      int logLevel = Integer.parseInt(event.getString("priority")) - facility * 8;
      if (FACILITIES.getString(String.valueOf(facility)) != null)
        event.put("facility", FACILITIES.getString(String.valueOf(facility))); 
      if (SEVERITIES.getString(String.valueOf(logLevel)) != null)
        event.put("severity", SEVERITIES.getString(String.valueOf(logLevel))); 
    } 
  }
}
