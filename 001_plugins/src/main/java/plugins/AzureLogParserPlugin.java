/*
 * Reads the event's "event" string as a JSON object and copies the fields named in FIELD_ALIASES
 * into the event under their lower-case dotted names, returning null on success or a reason text.
 * Values are copied as they are, nested objects included, and fields not in the alias map are
 * dropped. No date field is converted, so "timestamp" is set to the received time.
 */
package plugins;

import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonObject;

import java.util.Map;

public class AzureLogParserPlugin implements LogParserPlugin {

	private static final JsonObject FIELD_ALIASES = new JsonObject(
			"{\"Caller\":\"caller\",\"Category\":\"event.category\",\"Claims\":\"claims\",\"CorrelationId\":\"correlation"
					+ ".id\",\"EventName\":\"event.name\",\"EventTimestamp\":\"event.timestamp\",\"Level\":\"level\","
					+ "\"OperationID\":\"operation.id\",\"OperationName\":\"operation.name\",\"Status\":\"status\","
					+ "\"SubStatus\":\"sub.status\",\"SubmissionTimestamp\":\"submission.timestamp\",\"SubscriptionID\""
					+ ":\"subscription.id\",\"TenantID\":\"tenant.id\"}");

	@Override
	public String parse(JsonObject event) {

		boolean isParsed = false;
		String cause = String.format("Unable to parser log, reason: %s", "Unknown");
		Long timestamp = event.getLong("event.received.time");

		try {

			JsonObject azureLog = new JsonObject(event.getString("event"));

			// An empty object such as "{}" counts as a failure, and the cause stays "Unknown".
			if (!azureLog.isEmpty()) {

				isParsed = true;

				for (Map.Entry<String, Object> entry : azureLog) {
					if (FIELD_ALIASES.containsKey(entry.getKey())) {
						event.put(FIELD_ALIASES.getString(entry.getKey()), entry.getValue());
					}
				}
			}

		} catch (DecodeException e) {
			cause = String.format("Unable to parser log, reason: %s", "Log format is not valid");
		} catch (Exception e) {
			isParsed = false;
			cause = String.format("Unable to parser log, reason: %s", e.getMessage());
		}

		event.put("timestamp", timestamp);

		return isParsed ? null : cause;

	}

}
