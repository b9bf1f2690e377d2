/*
 * Parses a Linux audit record of the form type=X msg=audit(seconds.fraction:serial): body into the
 * event. The header gives event.type, event.id and the record's own timestamp in epoch seconds.
 * The body is scanned for key=value pairs. setCommonField renames known keys through
 * COMMON_FIELDS, strips quotes, and recurses into a msg value to reach nested pairs; unknown keys
 * are dropped. parse returns null on success or an error text, and it writes timestamp in either
 * case.
 */
package plugins;

import io.vertx.core.json.JsonObject;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinuxAuditDLogParserPlugin implements LogParserPlugin {

  /**
   * Groups: record type, seconds with fraction, serial number, body; both ends are anchored, so
   * the whole line must fit this shape.
   */
  private static final Pattern PATTERN =
      Pattern.compile("^type=(\\S+)\\s+msg=audit\\((\\d+\\.\\d+):(\\d+)\\):\\s*(.*)$");
  // Matches key=value pairs, allowing quoted values with spaces
  private static final Pattern KEY_VALUE_PATTERN = Pattern.compile("(\\w+)=(\"[^\"]*\"|'[^']*'|\\S+)");

  /**
   * Raw audit keys mapped to output field names. Any key not listed is discarded unless it is msg.
   * Map.ofEntries gives an immutable map and rejects duplicate keys when the class loads.
   */
  private static final Map<String, String> COMMON_FIELDS =
      Map.ofEntries(
              Map.entry("record_type", "record.type"),
              Map.entry("arch", "cpu.architecture"),
              Map.entry("syscall", "syscall"),
              Map.entry("success", "syscall.success"),
              Map.entry("exit", "syscall.exit"),
              Map.entry("pid", "process.id"),
              Map.entry("ppid", "parent.process.id"),
              Map.entry("uid", "user.id"),
              Map.entry("euid", "user.effective.id"),
              Map.entry("auid", "user.audit.id"),
              Map.entry("gid", "group.id"),
              Map.entry("egid", "group.effective.id"),
              Map.entry("ses", "session.id"),
              Map.entry("tty", "process.tty.name"),
              Map.entry("comm", "process.name"),
              Map.entry("exe", "process.executable"),
              Map.entry("cwd", "process.working.directory"),
              Map.entry("a0", "syscall.args.first"),
              Map.entry("a1", "syscall.args.second"),
              Map.entry("a2", "syscall.args.third"),
              Map.entry("a3", "syscall.args.fourth"),
              Map.entry("name", "file.path"),
              Map.entry("inode", "file.inode.number"),
              Map.entry("mode", "file.mode"),
              Map.entry("ouid", "file.owner.id"),
              Map.entry("ogid", "file.group.id"),
              Map.entry("nametype", "file.path.role"),
              Map.entry("acct", "user.name"),
              Map.entry("addr", "source.ip"),
              Map.entry("terminal", "event.origin.type"),
              Map.entry("res", "event.result"),
              Map.entry("audit_pid", "audit.daemon.pid"),
              Map.entry("key", "event.key")) // Audit rule key
          ;

  @Override
  public String parse(JsonObject event) {
    boolean parsed = false;
    String error = String.format("Unable to parser log, reason: %s", "Unknown");
    Long timestamp = event.getLong("event.received.time");
    try {
      Matcher m = PATTERN.matcher(event.getString("event"));
      if (m.find()) {
        parsed = true;
        String type = m.group(1);
        // The cast drops the fraction, so "12.345" becomes 12 seconds.
        timestamp = (long) Double.parseDouble(m.group(2));
        String eventId = m.group(3);
        String msg = m.group(4);

        event.put("event.type", type);
        event.put("event.id", eventId);

        // Pairs are matched left to right, so a key that appears twice keeps its last value.
        Matcher keyValueMatcher = KEY_VALUE_PATTERN.matcher(msg);
        while (keyValueMatcher.find()) {
          setCommonField(event, keyValueMatcher.group(1), keyValueMatcher.group(2));
        }
        // The body is kept with its type but without the audit(...) header.
        event.put("message", "type=" + m.group(1) + " " + m.group(4));
        event.put("event.category", "Linux AuditD");

      } else {
        error = String.format("Unable to parser log, reason: %s", "No match found");
      }
    } catch (Exception e) {
      parsed = false;
      error = String.format("Unable to parser log, reason: %s", e.getMessage());
    }
    // Holds the header time once it has been parsed, otherwise the received time.
    event.put("timestamp", timestamp);
    return (parsed) ? null : error;
  }

  private void setCommonField(JsonObject event, String key, String value) {
    // Only an unquoted "?" value is skipped, so the field stays absent or keeps an earlier value.
    if (!key.isEmpty() && !value.equals("?")) {
      value = stripQuotes(value);
      // The lookup uses the raw key, and the stored value is the unquoted one.
      String cefField = COMMON_FIELDS.get(key);
      if (cefField != null) {
        event.put(cefField, value);
      } else if ("msg".equals(key)) {
        // Handle nested key-value pairs in msg field
        Matcher keyValueMatcher = KEY_VALUE_PATTERN.matcher(value);
        // E.g. msg='op=login acct="root" res=success' is stripped to its inner text, then yields
        // user.name=root and event.result=success; op has no mapping and is dropped.
        while (keyValueMatcher.find()) {
          setCommonField(event, keyValueMatcher.group(1), keyValueMatcher.group(2));
        }
      }
    }
  }

  /**
   * Strips quotes from a string if it starts and ends with the same type of quote ("" or '').
   *
   * @param value The input string
   * @return The string with surrounding quotes removed, if applicable
   */
  public static String stripQuotes(String value) {
    if (value == null || value.length() < 2) {
      return value; // Not enough characters to have surrounding quotes
    }

    char firstChar = value.charAt(0);
    char lastChar = value.charAt(value.length() - 1);

    // Only matching ends are removed; a value like 'abc" is returned unchanged.
    if ((firstChar == '\"' || firstChar == '\'') && firstChar == lastChar) {
      return value.substring(1, value.length() - 1);
    }
    return value;
  }
}
