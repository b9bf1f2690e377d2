/*
 * Reads SQL Server login and audit lines by trying regexes grouped by category, copying each
 * capture group into a named field and tagging the event with an audit status and a category. The
 * static PATTERNS map holds category to (regex to field names) and is filled by init. It is
 * iterated in insertion order: authentication success first, then failure, then database audit.
 * The first regex that matches is the only one applied. TIMESTAMP is always set to the received
 * time, because no time is parsed from the line.
 */
package plugins;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MSSQLDatabaseAuditLogParserPlugin implements LogParserPlugin {

  /**
   * Shared by every instance. In each inner field-name array, entry i names capture group i+1, so
   * the array length must equal the regex's group count. LinkedHashMap keeps insertion order, and
   * that order sets match priority.
   */
  private static final Map<String, Map<Pattern, JsonArray>> PATTERNS = new LinkedHashMap<>();
  private static final String AUTH_SUCCESS_CAT = "authentication_success";
  private static final String AUTH_FAILURE_CAT = "authentication_failure";
  private static final String DATABASE_AUDIT_CAT = "database_audit";

  public MSSQLDatabaseAuditLogParserPlugin() {
    // Because PATTERNS is static, each construction replaces the three category entries with
    // fresh, equal maps.
    init();
  }

  private void init() {
    //authentication_success
    Map<Pattern, JsonArray> patterns = new LinkedHashMap<>();
    patterns.put(Pattern.compile("Login succeeded for user (\\S+).Reason:(?:.*\\[CLIENT:-\\s+(\\S+)\\])?"), new JsonArray().add("user.name").add("remote.ip"));
    PATTERNS.put(AUTH_SUCCESS_CAT, patterns);

    //authentication_failure
    patterns = new LinkedHashMap<>();
    patterns.put(Pattern.compile("Reason:-(.*)\\'(\\S+)\\'.\\s+\\[CLIENT:-\\s+(\\S+)\\]"), new JsonArray().add("failure.reason").add("user.name").add("remote.ip"));
    PATTERNS.put(AUTH_FAILURE_CAT, patterns);

    //database_audit
    patterns = new LinkedHashMap<>();

    // Each ([\S ]+) takes the letters and spaces up to the next label, so values carry a trailing
    // space that the later trim removes. The 24 groups map in order onto the 24 names.
    // additional_information is matched but not stored.
    patterns.put(Pattern.compile("^event_time.*sequence_number:([\\S ]+)action_id:([\\S ]+)succeeded:([\\S ]+)permission_bitmask:([\\S ]+)is_column_permission:([\\S ]+)session_id:([\\S ]+)server_principal_id:([\\S ]+)database_principal_id:([\\S ]+)target_server_principal_id:([\\S ]+)target_database_principal_id:([\\S ]+)object_id:([\\S ]+)class_type:([\\S ]+)session_server_principal_name:([\\S ]+)server_principal_name:([\\S ]+)server_principal_sid:([\\S ]+)database_principal_name:([\\S ]+)target_server_principal_name:([\\S ]+)target_server_principal_sid:([\\S ]+)target_database_principal_name:([\\S ]+)server_instance_name:([\\S ]+)database_name:([\\S ]+)schema_name:([\\S ]+)object_name:([\\S ]+)statement:(.*)additional_information:(?:.*)"),
      new JsonArray()
        .add("sequence.number")
        .add("action.id")
        .add("succeeded")
        .add("permission.bitmask")
        .add("is.column.permission")
        .add("session.id")
        .add("server.principal.id")
        .add("database.principal.id")
        .add("target.server.principal.id")
        .add("target.database.principal.id")
        .add("object.id")
        .add("class.type")
        .add("session.server.principal.name")
        .add("server.principal.name")
        .add("server.principal.sid")
        .add("database.principal.name")
        .add("target.server.principal.name")
        .add("target.server.principal.sid")
        .add("target.database.principal.name")
        .add("server.instance.name")
        .add("database.name")
        .add("schema.name")
        .add("object.name")
        .add("object.statement"));


    // This layout starts with audit_schema_version and orders some fields differently, for 27
    // groups and 27 names. Both audit regexes are anchored with ^ on different first labels, so a
    // line matches at most one of them.
    patterns.put(Pattern.compile("^audit_schema_version:([\\S ]+)event_time.*sequence_number:([\\S ]+)action_id:([\\S ]+)succeeded:([\\S ]+)is_column_permission:([\\S ]+)session_id:([\\S ]+)server_principal_id:([\\S ]+)database_principal_id:([\\S ]+)target_server_principal_id:([\\S ]+)target_database_principal_id:([\\S ]+)object_id:([\\S ]+)user_defined_event_id:([\\S ]+)class_type:([\\S ]+)permission_bitmask:([\\S ]+)sequence_group_id:([\\S ]+)session_server_principal_name:([\\S ]+)server_principal_name:([\\S ]+)server_principal_sid:([\\S ]+)database_principal_name:([\\S ]+)target_server_principal_name:([\\S ]+)target_server_principal_sid:([\\S ]+)target_database_principal_name:([\\S ]+)server_instance_name:([\\S ]+)database_name:([\\S ]+)schema_name:([\\S ]+)object_name:([\\S ]+)statement:(.*)additional_information:(?:.*)"),
      new JsonArray()
        .add("audit.schema.version")
        .add("sequence.number")
        .add("action.id")
        .add("succeeded")
        .add("is.column.permission")
        .add("session.id")
        .add("server.principal.id")
        .add("database.principal.id")
        .add("target.server.principal.id")
        .add("target.database.principal.id")
        .add("object.id")
        .add("user.defined.event.id")
        .add("class.type")
        .add("permission.bitmask")
        .add("sequence.group.id")
        .add("session.server.principal.name")
        .add("server.principal.name")
        .add("server.principal.sid")
        .add("database.principal.name")
        .add("target.server.principal.name")
        .add("target.server.principal.sid")
        .add("target.database.principal.name")
        .add("server.instance.name")
        .add("database.name")
        .add("schema.name")
        .add("object.name")
        .add("object.statement"));


    PATTERNS.put(DATABASE_AUDIT_CAT, patterns);
  }

  @Override
  public String parse(JsonObject event) {
    var hasMatch = false;
    var error = String.format(ERROR_PARSE, ERROR_UNKNOWN);
    // Read before the try, so this received time is what ends up in TIMESTAMP whether parsing
    // succeeds or fails.
    var timestamp = event.getLong(EVENT_RECEIVED_TIMESTAMP);

    try {
      String message = event.getString(EVENT);
      // The raw line is kept under MESSAGE unchanged. A missing EVENT makes Pattern.matcher throw,
      // and the catch turns that into an error return.
      event.put(MESSAGE, message);

      for (var entry : PATTERNS.entrySet()) {
        String category = entry.getKey();
        Map<Pattern, JsonArray> patterns = entry.getValue();

        for (var pattern : patterns.entrySet()) {
          Matcher matcher = pattern.getKey().matcher(message);

          // find, not matches: the unanchored authentication regexes may match anywhere in the
          // line.
          if (matcher.find()) {
            hasMatch = true;

            for (int i = 1; i <= matcher.groupCount(); i++) {
              // A null group comes from the optional client part of the success regex. It is
              // skipped rather than stored as null.
              if (matcher.group(i) != null)
                event.put(pattern.getValue().getString(i - 1), matcher.group(i).trim());
            }

            if (AUTH_SUCCESS_CAT.equals(category)) {
              event.put("audit.status", "Success");
              event.put(EVENT_CATEGORY, "authentication");

            } else if (AUTH_FAILURE_CAT.equals(category)) {
              event.put("audit.status", "Failed");
              event.put(EVENT_CATEGORY, "authentication");

            } else if (DATABASE_AUDIT_CAT.equals(category)) {
              event.put(EVENT_CATEGORY, "database");
            }
            // Stops at the first matching regex in this category, and the check below stops the
            // category loop too, so fields from two regexes never mix.
            break;
          }
        }

        if (hasMatch)
          break;
      }

      if (!hasMatch)
        error = String.format(ERROR_PARSE, ERROR_NO_MATCH_FOUND);

      // Set even when nothing matched.
      event.put(LOG_TYPE, "mssql");

    } catch (Exception ex) {
      // Fields written before the exception stay in the event, but the caller still gets the
      // exception message.
      hasMatch = false;
      error = String.format(ERROR_PARSE, ex.getMessage());
    }

    event.put(TIMESTAMP, timestamp);
    return hasMatch ? null : error;
  }
}
