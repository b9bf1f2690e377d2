/*
 * Parses one Oracle audit log line held in the event's "event" string and writes the extracted
 * values back into the same JsonObject. parse tries PATTERN, whose ACTION text clause is
 * mandatory, and falls back to LOGON_PATTERN; QUERY_FIELDS or LOGON_FIELDS then names the chosen
 * pattern's capture groups by position. The copied values are post-processed next: a syslog
 * priority becomes facility and severity, an action code becomes a command name through ACTIONS,
 * and the timestamp text becomes epoch seconds using the formatter that fits the chosen pattern.
 * parse returns null on success or an error string, and it writes the parsed or fallback
 * "timestamp" whether or not parsing succeeded.
 */
package plugins;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 *
 * Log parser plugin for Oracle Database Event
 *
 */
public class OracleDatabaseLogParserPlugin implements LogParserPlugin {

  /**
   * Names for PATTERN's 14 capture groups, in order; entry i names group i+1, so inserting or
   * removing a name here shifts every later field.
   */
  private static final JsonArray QUERY_FIELDS = new JsonArray()
      .add("priority")
      .add("timestamp")
      .add("length")
      .add("action")
      .add("database.user")
      .add("privilege")
      .add("client.user")
      .add("client.terminal")
      .add("status")
      .add("db.id")
      .add("session.id")
      .add("user.host")
      .add("client.address")
      .add("action.number");

  /**
   * Names for LOGON_PATTERN's 18 capture groups, in order. The ACTION group lands in action.number
   * so parse can turn it into a command name. COMMENT$TEXT lands in message, which parse removes
   * again, but it must keep its slot so the later names stay aligned.
   */
  private static final JsonArray LOGON_FIELDS = new JsonArray()
      .add("priority")
      .add("timestamp")
      .add("hostname")
      .add("source.name")
      .add("length")
      .add("session.id")
      .add("entry.id")
      .add("statement")
      .add("user.id")
      .add("user.host")
      .add("terminal")
      .add("action.number")
      .add("return.code")
      .add("message")
      .add("os.user.id")
      .add("db.id")
      .add("privilege.used")
      .add("current.user");

  /**
   * Matches audit records in the "ACTION :[n] 'text'" form. Only the ACTION clause is mandatory;
   * the bracketed numbers are matched and discarded, and values may sit in single or double
   * quotes. The \s+ before SESSIONID is not optional, so a line matches only if some whitespace
   * follows the ACTION clause or the optional clauses after it. The timestamp group expects
   * weekday, month, day, time, a four-digit year, then any one character and an hh:mm offset;
   * parse hands that text to DATE_TIME_FORMATTER.
   */
  private static final Pattern PATTERN = Pattern.compile(
      "(?:<(\\d+)>)?" //priority - optional
          + "\\s*"
          + "(\\w+\\s+\\w+\\s+\\d{1,2}\\s+\\d+:\\d+:\\d+\\s+\\d{4}\\s+.\\d+:\\d+)?" //timestamp - optional
          + "\\s*" //space - optional
          + "(?:LENGTH : ['\"](\\d*)['\"])?" //length - optional
          + "\\s*" //space - optional
          + "(?:ACTION :\\[\\d+\\] ['\"](.*?)['\"])" //action
          + "\\s*" //space - optional
          + "(?:DATABASE USER:\\[\\d*\\] ['\"](\\S*)['\"])?" //database.user - optional
          + "\\s*" //space - optional
          + "(?:PRIVILEGE ?:\\[\\d+\\] ['\"](\\w*)['\"])?" //privilege - optional
          + "\\s*" //space - optional
          + "(?:CLIENT USER:\\[\\d+\\] ['\"](\\S*)['\"])?" //client.user - optional
          + "\\s*" //space - optional
          + "(?:CLIENT TERMINAL:\\[\\d+\\] ['\"](\\S*)['\"])?" //client.terminal - optional
          + "\\s*" //space - optional
          + "(?:STATUS:\\[\\d+\\] ['\"](\\d*)['\"])?" //status - optional
          + "\\s*" //space - optional
          + "(?:DBID:\\[\\d+\\] ['\"](\\d*)['\"])?" //db.id - optional
          + "\\s+" //space
          + "(?:SESSIONID:\\[\\d+\\] ['\"](\\d*)['\"])?" //session.id - optional
          + "\\s*" //space - optional
          + "(?:USERHOST:\\[\\d+\\] ['\"](\\S*)['\"])?" //user.host - optional
          + "\\s*" //space - optional
          + "(?:CLIENT ADDRESS:\\[\\d+\\] ['\"](\\S*)['\"])?" //client.address - optional
          + "\\s*" //space - optional
          + "(?:ACTION NUMBER:\\[\\d+\\] ['\"](\\d*)['\"])?"
      //action.number - optional
  );

  /**
   * Matches syslog-style audit records. The hostname, the source name and the literal "[n]: Oracle
   * Audit[n]:" followed by one space are required; every field clause after that is optional and
   * is looked for in this fixed order. Its timestamp has month, day and time but no year. The
   * RETURNCODE and DBID brackets accept any non-space text, while the others accept only digits.
   */
  private static final Pattern LOGON_PATTERN = Pattern.compile(
      "(?:<(\\d+)>)?" //priority - optional
          + "\\s*"
          + "(\\w+\\s+\\d{1,2}\\s+\\d+:\\d+:\\d+)?" //timestamp - optional
          + "\\s*" //space - optional
          + "(\\S+)" //hostname
          + "\\s+" //space
          + "(\\S+)" //source.name
          + "\\[\\d+\\]:\\sOracle Audit\\[\\d+\\]:" //discard
          + " " //space
          + "(?:LENGTH: ['\"](\\d*)['\"])?" //length - optional
          + "\\s*" //space - optional
          + "(?:SESSIONID:\\[\\d+\\] ['\"](\\d*)['\"])?" //session.id - optional
          + "\\s*" //space - optional
          + "(?:ENTRYID:\\[\\d+\\] ['\"](\\d*)['\"])?" //entry.id - optional
          + "\\s*" //space - optional
          + "(?:STATEMENT:\\[\\d+\\] ['\"](\\d*)['\"])?" //statement - optional
          + "\\s*" //space - optional
          + "(?:USERID:\\[\\d+\\] ['\"](\\S*)['\"])?" //user.id - optional
          + "\\s*" //space - optional
          + "(?:USERHOST:\\[\\d+\\] ['\"](\\S*)['\"])?" //user.host - optional
          + "\\s*" //space - optional
          + "(?:TERMINAL:\\[\\d+\\] ['\"](\\S*)['\"])?" //terminal - optional
          + "\\s*" //space - optional
          + "(?:ACTION:\\[\\d+\\] ['\"](\\S*)['\"])?" //action.number- optional
          + "\\s*" //space - optional
          + "(?:RETURNCODE:\\[\\S+\\] ['\"](\\S*)['\"])?" //return.code- optional
          + "\\s*" //space - optional
          + "(?:COMMENT\\$TEXT:\\[\\d+\\] ['\"](.*?)['\"])?" //message- optional
          + "\\s*" //space - optional
          + "(?:OS\\$USERID:\\[\\d+\\] ['\"](\\S*)['\"])?" //os.user.id- optional
          + "\\s*" //space - optional
          + "(?:DBID:\\[\\S+\\] ['\"](\\S*)['\"])?" //db.id- optional
          + "\\s*" //space - optional
          + "(?:PRIV\\$USED:\\[\\d+\\] ['\"](\\S*)['\"])?" //privilege.used- optional
          + "\\s*" //space - optional
          + "(?:CURRENT_USER:\\[\\d+\\] ['\"](\\S*)['\"])?"
      //current.user- optional
  );


  /**
   * Maps action codes, held as decimal string keys, to command names for parse. Codes that are not
   * listed, such as 58 or 87 to 90, give null from getString, and that null is what parse stores
   * as command.
   */
  private static final JsonObject ACTIONS = new JsonObject(
      "{\"1\":\"CREATE TABLE\",\"2\":\"INSERT\",\"3\":\"SELECT\",\"4\":\"CREATE CLUSTER\",\"5\":\"ALTER CLUSTER\",\"6\":\"UPDATE\","
          + "\"7\":\"DELETE\",\"8\":\"DROP CLUSTER\",\"9\":\"CREATE INDEX\",\"10\":\"DROP INDEX\",\"11\":\"ALTER INDEX\","
          + "\"12\":\"DROP TABLE\",\"13\":\"CREATE SEQUENCE\",\"14\":\"ALTER SEQUENCE\",\"15\":\"ALTER TABLE\",\"16\":\"DROP SEQUENCE\","
          + "\"17\":\"GRANT OBJECT\",\"18\":\"REVOKE OBJECT\",\"19\":\"CREATE SYNONYM\",\"20\":\"DROP SYNONYM\",\"21\":\"CREATE VIEW\","
          + "\"22\":\"DROP VIEW\",\"23\":\"VALIDATE INDEX\",\"24\":\"CREATE PROCEDURE\",\"25\":\"ALTER PROCEDURE\",\"26\":\"LOCK\","
          + "\"27\":\"NO-OP\",\"28\":\"RENAME\",\"29\":\"COMMENT\",\"30\":\"AUDIT OBJECT\",\"31\":\"NOAUDIT OBJECT\","
          + "\"32\":\"CREATE DATABASE LINK\",\"33\":\"DROP DATABASE LINK\",\"34\":\"CREATE DATABASE\",\"35\":\"ALTER DATABASE\","
          + "\"36\":\"CREATE ROLLBACK SEG\",\"37\":\"ALTER ROLLBACK SEG\",\"38\":\"DROP ROLLBACK SEG\",\"39\":\"CREATE TABLESPACE\",\"40\":\"ALTER TABLESPACE\","
          + "\"41\":\"DROP TABLESPACE\",\"42\":\"ALTER SESSION\",\"43\":\"ALTER USER\",\"44\":\"COMMIT\",\"45\":\"ROLLBACK\","
          + "\"46\":\"SAVEPOINT\",\"47\":\"PL/SQL EXECUTE\",\"48\":\"SET TRANSACTION\",\"49\":\"ALTER SYSTEM\",\"50\":\"EXPLAIN\","
          + "\"51\":\"CREATE USER\",\"52\":\"CREATE ROLE\",\"53\":\"DROP USER\",\"54\":\"DROP ROLE\",\"55\":\"SET ROLE\","
          + "\"56\":\"CREATE SCHEMA\",\"57\":\"CREATE CONTROL FILE\",\"59\":\"CREATE TRIGGER\",\"60\":\"ALTER TRIGGER\",\"61\":\"DROP TRIGGER\","
          + "\"62\":\"ANALYZE TABLE\",\"63\":\"ANALYZE INDEX\",\"64\":\"ANALYZE CLUSTER\",\"65\":\"CREATE PROFILE\",\"66\":\"DROP PROFILE\","
          + "\"67\":\"ALTER PROFILE\",\"68\":\"DROP PROCEDURE\",\"70\":\"ALTER RESOURCE COST\",\"71\":\"CREATE MATERIALIZED VIEW LOG\",\"72\":\"ALTER MATERIALIZED VIEW LOG\","
          + "\"73\":\"DROP MATERIALIZED VIEW LOG\",\"74\":\"CREATE MATERIALIZED VIEW\",\"75\":\"ALTER MATERIALIZED VIEW\",\"76\":\"DROP MATERIALIZED VIEW\",\"77\":\"CREATE TYPE\","
          + "\"78\":\"DROP TYPE\",\"79\":\"ALTER ROLE\",\"80\":\"ALTER TYPE\",\"81\":\"CREATE TYPE BODY\",\"82\":\"ALTER TYPE BODY\","
          + "\"83\":\"DROP TYPE BODY\",\"84\":\"DROP LIBRARY\",\"85\":\"TRUNCATE TABLE\",\"86\":\"TRUNCATE CLUSTER\",\"91\":\"CREATE FUNCTION\","
          + "\"92\":\"ALTER FUNCTION\",\"93\":\"DROP FUNCTION\",\"94\":\"CREATE PACKAGE\",\"95\":\"ALTER PACKAGE\",\"96\":\"DROP PACKAGE\",\"97\":\"CREATE PACKAGE BODY\","
          + "\"98\":\"ALTER PACKAGE BODY\",\"99\":\"DROP PACKAGE BODY\",\"100\":\"LOGON\",\"101\":\"LOGOFF\",\"102\":\"LOGOFF BY CLEANUP\","
          + "\"103\":\"SESSION REC\",\"104\":\"SYSTEM AUDIT\",\"105\":\"SYSTEM NOAUDIT\",\"106\":\"AUDIT DEFAULT\",\"107\":\"NOAUDIT DEFAULT\","
          + "\"108\":\"SYSTEM GRANT\",\"109\":\"SYSTEM REVOKE\",\"110\":\"CREATE PUBLIC SYNONYM\",\"111\":\"DROP PUBLIC SYNONYM\",\"112\":\"CREATE PUBLIC DATABASE LINK\","
          + "\"113\":\"DROP PUBLIC DATABASE LINK\",\"114\":\"GRANT ROLE\",\"115\":\"REVOKE ROLE\",\"116\":\"EXECUTE PROCEDURE\",\"117\":\"USER COMMENT\","
          + "\"118\":\"ENABLE TRIGGER\",\"119\":\"DISABLE TRIGGER\",\"120\":\"ENABLE ALL TRIGGERS\",\"121\":\"DISABLE ALL TRIGGERS\",\"122\":\"NETWORK ERROR\","
          + "\"123\":\"EXECUTE TYPE\",\"157\":\"CREATE DIRECTORY\",\"158\":\"DROP DIRECTORY\",\"159\":\"CREATE LIBRARY\",\"160\":\"CREATE JAVA\","
          + "\"161\":\"ALTER JAVA\",\"162\":\"DROP JAVA\",\"163\":\"CREATE OPERATOR\",\"164\":\"CREATE INDEXTYPE\",\"165\":\"DROP INDEXTYPE\","
          + "\"167\":\"DROP OPERATOR\",\"168\":\"ASSOCIATE STATISTICS\",\"169\":\"DISASSOCIATE STATISTICS\",\"170\":\"CALL METHOD\",\"171\":\"CREATE SUMMARY\","
          + "\"172\":\"ALTER SUMMARY\",\"173\":\"DROP SUMMARY\",\"174\":\"CREATE DIMENSION\",\"175\":\"ALTER DIMENSION\",\"176\":\"DROP DIMENSION\","
          + "\"177\":\"CREATE CONTEXT\",\"178\":\"DROP CONTEXT\",\"179\":\"ALTER OUTLINE\",\"180\":\"CREATE OUTLINE\",\"181\":\"DROP OUTLINE\","
          + "\"182\":\"UPDATE INDEXES\"}"
  );

  /**
   * Parses PATTERN timestamps after parse collapses whitespace runs to single spaces; the text
   * carries its own year and offset, so no zone or year is added.
   */
  private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat
      .forPattern("EEE MMM dd HH:mm:ss yyyy Z");
  /**
   * Parses LOGON_PATTERN timestamps, which have no year; Joda fills a missing year with 2000, so
   * parse replaces it with the current year after parsing.
   */
  private static final DateTimeFormatter LOGON_DATE_TIME_FORMATTER = DateTimeFormat
          .forPattern("MMM dd HH:mm:ss");

  /**
   * Fills event in place from its "event" text and returns null when a pattern matched and
   * post-processing succeeded, otherwise an error message. Fields copied before a failure stay in
   * the event.
   */
  @Override
  public String parse(JsonObject event) {

    boolean parsed = false;
    String error = String.format("Unable to parser log, reason: %s", "Unknown");
    // Fallback for the final "timestamp", used when the line has no timestamp or parsing fails;
    // getLong gives null when the key is absent.
    Long timestamp = event.getLong("event.received.time");
    try {
      Matcher matcher = PATTERN.matcher(event.getString("event"));
      // Records which pattern matched; this later selects both the field names and the timestamp
      // format.
      boolean defaultPattern = false;

      // PATTERN is tried first because its ACTION clause is required; only lines without it fall
      // back to LOGON_PATTERN.
      if (matcher.find()) {
        defaultPattern = true;
        // find() has already moved this matcher past its first match, so a fresh matcher is needed
        // for the find() below to search again from the start of the line.
        matcher = PATTERN.matcher(event.getString("event"));
      } else {
        matcher = LOGON_PATTERN.matcher(event.getString("event"));
      }

      // With PATTERN this repeats the search that already succeeded; with LOGON_PATTERN it is the
      // real test of whether the line matches.
      if (matcher.find()) {
        parsed = true;

        final JsonArray fields;
        if (defaultPattern) {
          fields = QUERY_FIELDS;
        } else {
          fields = LOGON_FIELDS;
        }

        // put in event
        for (int index = 0; index < matcher.groupCount() && index < fields.size(); index++) {
          // skip groups that did not match or are empty
          if (matcher.group(index + 1) != null && !matcher.group(index + 1).isEmpty()) {
            // Group index+1 goes to fields[index] because group 0 is the whole match; the loop
            // ends at whichever of groupCount and fields.size is smaller. Values are trimmed only
            // after the emptiness check.
            event.put(fields.getString(index), matcher.group(index + 1).trim());
          }
        }

        //extract priority if present
        if (event.getValue("priority") != null) {
          // Priority is facility*8 + level: for "<134>", 134/8 gives facility 16 and 134 - 128
          // gives level 6. The group holds only digits, so parseInt fails only when the value
          // overflows an int, which is handled by the catch below.
          int facility = Integer.parseInt(event.getString("priority")) / 8;
          int logLevel = Integer.parseInt(event.getString("priority")) - facility * 8;

          // FACILITIES and SEVERITIES are looked up by the decimal number; when a key is missing,
          // the field is simply not set.
          if (FACILITIES.getString(String.valueOf(facility)) != null) {
            event.put("facility", FACILITIES.getString(String.valueOf(facility)));
          }

          if (SEVERITIES.getString(String.valueOf(logLevel)) != null) {
            event.put("severity", SEVERITIES.getString(String.valueOf(logLevel)));
          }
        }

        if(event.containsKey("action.number")) {
          if(!event.getString("action.number").isEmpty()) {
            // remove returns the stored code, which is then swapped for its name, so "3" becomes
            // command "SELECT". For LOGON_PATTERN the code comes from the ACTION clause, which
            // allows any non-space text, so a non-numeric value finds no entry.
            event.put("command", ACTIONS.getString(String.valueOf(event.remove("action.number"))));
          }
        }

        // remove message
        event.remove("message");

        // extract timestamp if exist
        if (event.containsKey("timestamp")) {
          if(defaultPattern) {
            // Runs of whitespace, which the regex allows between parts, are collapsed so they line
            // up with the formatter's single-space separators; getMillis()/1000 yields whole epoch
            // seconds, dropping the millisecond remainder.
            timestamp = DATE_TIME_FORMATTER.parseDateTime(event.getString("timestamp")
                .replaceAll("\\s+", " ")).getMillis() / 1000;
          } else {
           if(event.containsKey("event.timezone")) {
             // event.timezone must be a Joda zone ID; an unknown ID throws and is reported through
             // the catch. withYear is applied after parsing and replaces the default year 2000.
             timestamp = LOGON_DATE_TIME_FORMATTER.withZone(DateTimeZone.forID(event.getString("event.timezone")))
                 .parseDateTime(event.getString("timestamp").replaceAll("\\s+", " "))
                 .withYear(DateTime.now().getYear()).getMillis() / 1000;
           } else {
             // Without event.timezone the formatter falls back to Joda's default time zone.
             timestamp = LOGON_DATE_TIME_FORMATTER.parseDateTime(event.getString("timestamp").replaceAll("\\s+", " "))
                 .withYear(DateTime.now().getYear()).getMillis() / 1000;
           }
          }
          // message is rebuilt as the raw line with the timestamp text removed. A line without a
          // timestamp ends with no message, since it was removed above, including LOGON_PATTERN's
          // COMMENT$TEXT value.
          event.put("message", event.getString("event").replace(event.getString("timestamp"), "").trim());
        }

      } else {
        // Neither pattern matched; the event keeps its original fields and gets the fallback
        // timestamp.
        error = String.format("Unable to parser log, reason: %s", "No match found");
      }

    } catch (Exception exception) {
      // Any exception ends up here, such as an unparsable date, an unknown zone ID or a missing
      // "event" string.
      parsed = false;
      error = String.format("Unable to parser log, reason: %s", exception.getMessage());
    }

    // Overwrites the timestamp text with the parsed epoch seconds or with the fallback from
    // event.received.time, whether or not parsing succeeded.
    event.put("timestamp", timestamp);

    return parsed ? null : error;
  }
}
