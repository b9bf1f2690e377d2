/*
 * Rewrites one audit-log record, which arrives as a JSON string under the "event" key of the
 * incoming object, into flat dotted fields written back onto that same object. parse decodes the
 * string, turns CreationTime into epoch seconds, stamps a fixed category, then copies each
 * top-level field whose key appears in one of the two static alias tables. It then calls
 * setJSONFields to flatten known nested objects, and calls setEnumFields last to swap integer
 * codes for names through the switch-based mappers. The static tables and the formatter are only
 * read, while the incoming object is changed in place. parse returns null on success or a reason
 * string on failure.
 */
package plugins;

import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonObject;

import java.util.Map;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Keeps no per-call state in instance fields: every field is static and final, and the methods
 * write only to the event object passed into parse.
 */
public class O365AuditLogParserPlugin implements LogParserPlugin {

    /**
     * Maps top-level record keys to output field names for values that are copied as they are,
     * whatever their JSON type. Lookup is exact and case-sensitive, so a key spelled "userid" is
     * not copied, and keys missing from both tables are dropped. For example,
     * {"UserId":"u1","Workload":"X","Foo":1} adds user.id "u1" and service.name "X", and Foo is
     * lost. Three keys contain spaces, such as "Delivery Action", and match only that exact
     * spelling. Values are read with getString, so every value in this table must stay a string.
     */
    private static final JsonObject COMMON_FIELD_ALIASES = new JsonObject("""
               {
               "AzureActiveDirectoryEventType":"azure.active.directory.type",
                   "OrganizationId": "organization.id",
                   "OrganizationName": "organization.name",
                   "UserId": "user.id",
                   "UserKey": "user.key",
                   "UserDomain": "user.domain",
                   "ActorUserId": "actor.user.id",
                   "ActorContextId": "actor.context.id",
                   "Id": "id",
                   "Operation": "operation",
                   "Workload": "service.name",
                   "SourceName": "source.name",
                   "ResultStatus": "result.status",
                   "ErrorCode": "error.code",
                   "LogonError": "logon.error",
                   "LoginStatus": "login.status",
                   "ClientIP": "client.ip",
                   "UserAgent": "user.agent",
                   "ClientInfoString": "client.info",
                   "ClientMachineName": "client.machine.name",
                   "ClientProcessName": "client.process.name",
                   "ClientVersion": "client.version",
                   "SessionId": "session.id",
                   "ClientRequestId": "client.request.id",
                   "ApplicationId": "application.id",
                   "ApplicationDisplayName": "application.display.name",
                   "Application": "application",
                   "AppId": "app.id",
                   "ClientAppId": "client.app.id",
                   "HostAppId": "host.app.id",
                   "ClientApplication": "client.application",
                   "ObjectId": "object.id",
                   "TargetContextId": "target.context.id",
                   "ResourceURL": "resource.url",
                   "SiteUrl": "site.url",
                   "Site": "site",
                   "SourceRelativeUrl": "source.relative.url",
                   "DestinationRelativeUrl": "destination.relative.url",
                   "SourceFileName": "source.file.name",
                   "SourceFileExtension": "source.file.extension",
                   "DestinationFileName": "destination.file.name",
                   "DestinationFileExtension": "destination.file.extension",
                   "ListItemUniqueId": "list.item.unique.id",
                   "ListId": "list.id",
                   "ListTitle": "list.title",
                   "ListName": "list.name",
                   "ListUrl": "list.url",
                   "IsDocLib": "doc.lib",
                   "IsHiddenList": "hidden.list",
                   "ListBaseType": "list.base.type",
                   "ListBaseTemplateType": "list.base.template.type",
                   "UserSharedWith": "user.shared",
                   "SharingType": "sharing.type",
                   "UniqueSharingId": "unique.sharing.id",
                   "TargetUserOrGroupName": "group.name",
                   "TargetUserOrGroupType": "group.type",
                   "ExternalAccess": "external.access",
                   "SourceLabel": "source.label",
                   "DestinationLabel": "destination.label",
                   "SensitivityLabelId": "sensitivity.label.id",
                   "SensitivityLabelOwnerEmail": "sensitivity.label.owner.email",
                   "MailboxGuid": "mailbox.guid",
                   "MailboxOwnerUPN": "mailbox.owner.upn",
                   "MailboxOwnerSid": "mailbox.owner.sid",
                   "MailboxOwnerMasterAccountSid": "mailbox.owner.master.account.sid",
                   "LogonUserSid": "logon.user.sid",
                   "LogonUserDisplayName": "logon.user.display.name",
                   "SendAsUserSmtp": "send.user.smtp",
                   "SendAsUserMailboxGuid": "send.user.mailbox.guid",
                   "SendOnBehalfOfUserSmtp": "send.on.behalf.of.user.smtp",
                   "SendOnBehalfOfUserMailboxGuid": "send.on.behalf.of.user.mailbox.guid",
                   "CrossMailboxOperations": "cross.mailbox.operations",
                   "DestMailboxId": "dest.mailbox.id",
                   "DestMailboxOwnerUPN": "dest.mailbox.owner.upn",
                   "AuthType": "auth.type",
                   "TokenType": "token.type",
                   "TokenIssuerType": "token.issuer.type",
                   "TokenObjectId": "token.object.id",
                   "TokenTenantId": "token.tenant.id",
                   "UniqueTokenIdentifier": "unique.token.identifier",
                   "ActorIpAddress": "actor.ip.address",
                   "ExternalUserTenantId": "external.user.tenant.id",
                   "RiskEventType": "risk.event.type",
                   "RiskId": "risk.id",
                   "RiskLevel": "risk.level",
                   "RiskState": "risk.state",
                   "DeviceId": "device.id",
                   "MachineId": "machine.id",
                   "MachineDomainInfo": "machine.domain.info",
                   "TeamGuid": "team.guid",
                   "TeamName": "team.name",
                   "ChannelGuid": "channel.guid",
                   "ChannelName": "channel.name",
                   "ChannelType": "channel.type",
                   "Invitee": "invitee",
                   "MessageId": "message.id",
                   "MessageURLs": "message.urls",
                   "MessageSizeInBytes": "message.size.bytes",
                   "AddOnGuid": "addon.guid",
                   "AddOnName": "addon.name",
                   "TabType": "tab.type",
                   "AlertId": "alert.id",
                   "AlertType": "alert.type",
                   "Name": "name",
                   "Status": "status",
                   "Severity": "severity",
                   "Category": "category",
                   "Source": "source",
                   "InvestigationId": "investigation.id",
                   "InvestigationName": "investigation.name",
                   "InvestigationType": "investigation.type",
                   "AlertEntityId": "alert.entity.id",
                   "EntityType": "entity.type",
                   "DeeplinkURL": "deeplink.url",
                   "Comments": "comments",
                   "DetectionType": "detection.type",
                   "DetectionMethod": "detection.method",
                   "Verdict": "verdict",
                   "Directionality": "directionality",
                   "P1Sender": "p1.sender",
                   "P2Sender": "p2.sender",
                   "SenderIp": "sender.ip",
                   "UserIp": "user.ip",
                   "NetworkMessageId": "network.message.id",
                   "InternetMessageId": "internet.message.id",
                   "MessageTime": "message.time",
                   "Delivery Action": "delivery.action",
                   "Original Delivery Location": "original.delivery.location",
                   "Latest Delivery Location": "latest.delivery.location",
                   "ThreatsAndDetectionTech": "threats.detection.tech",
                   "AdditionalActionsAndResults": "additional.actions.results",
                   "URL": "url",
                   "SensitiveInfoDetectionIsIncluded": "sensitive.info.detection.included",
                   "ExceptionInfo": "exception.info",
                   "ClassificationMode": "classification.mode",
                   "ClassificationPosture": "classification.posture",
                   "ClassificationResult": "classification.result",
                   "CmdletVersion": "cmdlet.version",
                   "NonPiiParameters": "non.pii.parameters",
                   "ConfigId": "config.id",
                   "ConfigName": "config.name",
                   "Description": "description",
                   "Priority": "priority",
                   "TenantSettings": "tenant.settings",
                   "CaseId": "case.id",
                   "CaseName": "case.name",
                   "Object1Id": "object1.id",
                   "Object1Name": "object1.name",
                   "Object1Type": "object1.type",
                   "StartTime": "start.time",
                   "EndTime": "end.time",
                   "UserCancelled": "user.cancelled",
                   "QueryId": "query.id",
                   "QueryText": "query.text",
                   "ExportName": "export.name",
                   "JobId": "job.id",
                   "ResultMessage": "result.message",
                   "IsRetry": "retry",
                   "AppName": "app.name",
                   "WorkSpaceName": "workspace.name",
                   "DashboardName": "dashboard.name",
                   "ReportName": "report.name",
                   "DatasetName": "dataset.name",
                   "DataClassification": "data.classification",
                   "OrgAppPermission": "org.app.permission",
                   "CrmOrganizationUniqueName": "crm.organization.unique.name",
                   "InstanceUrl": "instance.url",
                   "EntityId": "entity.id",
                   "EntityName": "entity.name",
                   "ItemUrl": "item.url",
                   "Message": "message",
                   "Query": "query",
                   "PrimaryFieldValue": "primary.field.value",
                   "PlanId": "plan.id",
                   "OriginalPlanId": "original.plan.id",
                   "NewPlanId": "new.plan.id",
                   "ContainerId": "container.id",
                   "SharedWithContainerId": "shared.container.id",
                   "ProjectId": "project.id",
                   "TaskId": "task.id",
                   "RoadmapId": "roadmap.id",
                   "RoadmapItemId": "roadmap.item.id",
                   "ProjectEnabled": "project.enabled",
                   "RoadmapEnabled": "roadmap.enabled",
                   "AssignedToMeEnabled": "assigned.me.enabled"
               }
            """);

    /**
     * A second lookup table, used only when a key is absent from COMMON_FIELD_ALIASES. Its values
     * are copied exactly like the common ones, so a list or object arrives at the alias still
     * nested and is not flattened. A key added here that also exists in the common table would
     * never be reached, because the common table is checked first.
     */
    private static final JsonObject ARRAY_FIELD_ALIASES = new JsonObject("""
            {
                "Actor": "actor",
                "Target": "target",
                "ModifiedProperties": "modified.properties",
                "OperationProperties": "operation.properties",
                "ExtendedProperties": "extended.properties",
                "ExtraProperties": "extra.properties",
                "Parameters": "parameters",
                "DeviceProperties": "device.properties",
                "Members": "members",
                "Messages": "messages",
                "HostedContents": "hosted.contents",
                "Actions": "actions",
                "Recipients": "recipients",
                "AuthDetails": "auth.details",
                "AttachmentData": "attachment.data",
                "PolicyDetails": "policy.details",
                "ClassificationInfo": "classification.info",
                "Groups": "groups",
                "Policies": "policies",
                "Priorities": "priorities",
                "ExclusionWindow": "exclusion.window",
                "DataSources": "data.sources",
                "SharingInformation": "sharing.information",
                "MembershipInformation": "membership.information"
            }
            """);

    /**
     * Joda ISO parser that accepts forms ranging from a date alone up to a date with time,
     * fraction and offset. withOffsetParsed keeps the offset found in the text. Joda formatters
     * are immutable, so the withZone call in parse builds a new formatter for that call and leaves
     * this field as it is.
     */
    private static final DateTimeFormatter FLEXIBLE_ISO = ISODateTimeFormat.dateTimeParser().withOffsetParsed();

    /**
     * The caller passes the raw record text under "event" and afterwards reads the extracted
     * fields from that same object. The returned string only tells it whether those fields count
     * as a result.
     */
    @Override
    public String parse(JsonObject event) {
        // Stays false until the record has decoded to a non-empty object and its timestamp, if
        // any, has parsed. It is the only thing that decides between the two return values.
        boolean parsed = false;
        // Default reason, returned only when no branch sets another one. A record that decodes to
        // an empty object, such as "{}", skips all work and leaves parsed false, so parse returns
        // "Unable to parser log, reason: Unknown" with no exception involved.
        String error = String.format("Unable to parser log, reason: %s", "Unknown");

        // One try block covers decoding, the timestamp, the alias copy and both helpers. A failure
        // in any of them ends the work at that point and is turned into a reason string instead of
        // reaching the caller.
        try {
            // Decodes the raw text into a new object, separate from event. Text that is not valid
            // JSON raises DecodeException, which is caught below, and event has not been touched
            // at that point.
            JsonObject o365Event = new JsonObject(event.getString("event"));
            if (!o365Event.isEmpty()) {
                // Both checks are needed. A key present with a JSON null passes containsKey but
                // has no text to parse, so such a record is processed without a "timestamp" field
                // instead of failing.
                if (o365Event.containsKey("CreationTime") && o365Event.getString("CreationTime") != null) {
                    // Text the parser does not accept, such as a time followed by extra words,
                    // makes parseDateTime throw IllegalArgumentException. The whole record then
                    // fails with that message, even when all its other fields are usable.
                    String timestamp = o365Event.getString("CreationTime");
                    long epochSeconds;
                    // "event.timezone" is looked up as one literal key on the outer object, not as
                    // a nested path. The zone matters only for text that carries no offset,
                    // because it fixes which instant that local time means. When the text ends in
                    // Z or +hh:mm, that offset decides the instant and the zone does not change
                    // the epoch value. An unknown zone ID makes forID throw
                    // IllegalArgumentException, which becomes the reason. A key holding JSON null
                    // gives forID a null, which Joda treats as the default zone.
                    if (event.containsKey("event.timezone")) {
                        // Millis are divided by 1000 with integer division, which drops the
                        // fraction. For example, 1,700 ms past the epoch gives 1, and -1,700 gives
                        // -1, so the value truncates toward zero rather than flooring.
                        epochSeconds = FLEXIBLE_ISO
                                .withZone(DateTimeZone.forID(event.getString("event.timezone")))
                                .parseDateTime(timestamp).getMillis() / 1000;
                    } else {
                        // Without a zone, text lacking an offset is read in the JVM default zone.
                        // The same record can therefore give different seconds on hosts whose
                        // default zones differ.
                        epochSeconds = FLEXIBLE_ISO.parseDateTime(timestamp).getMillis() / 1000;
                    }
                    // Written as a long count of seconds under a fixed name, replacing any
                    // "timestamp" the caller had already put on event.
                    event.put("timestamp", epochSeconds);
                }

                // parsed is set before the alias loop and the helper calls. Any exception thrown
                // from here on is reported, and event keeps the fields written before the
                // throw. For example, a RecordType held as a string makes
                // getInteger throw ClassCastException, and every later enum field is skipped.
                parsed = true;
                // Set for every record that decodes to a non-empty object, before the alias copy.
                // No alias table entry, nested field or enum field targets this name, so later
                // steps cannot overwrite it.
                event.put("event.category", "Cloud");
                // Walks only the decoded record's top-level entries. Keys nested inside objects
                // such as Item are handled by setJSONFields, and a nested key is never matched
                // against the alias tables.
                for (Map.Entry<String, Object> f : o365Event) {
                    // Each key is tried in the common table first and then in the array table. A
                    // key found in neither is skipped silently, so an unlisted field leaves no
                    // trace in event.
                    if (COMMON_FIELD_ALIASES.containsKey(f.getKey())) {
                        // The value is stored as it is: a number stays a number, a nested object
                        // stays nested, and a JSON null becomes a null-valued key. If two record
                        // keys ever mapped to the same output name, the one met later in iteration
                        // order would win.
                        event.put(COMMON_FIELD_ALIASES.getString(f.getKey()), f.getValue());
                    } else if (ARRAY_FIELD_ALIASES.containsKey(f.getKey())) {
                        event.put(ARRAY_FIELD_ALIASES.getString(f.getKey()), f.getValue());
                    }

                }

                // Runs after the alias copy, so a nested field written here replaces an alias
                // value that has the same output name. It runs before setEnumFields, so its writes
                // can in turn be replaced by an enum field of the same name.
                setJSONFields(o365Event, event);
                // Runs last, so any output name it shares with an alias or a nested field replaces
                // that value. A throw inside it leaves the earlier enum fields set, skips the
                // later ones, and parse returns its reason.
                setEnumFields(o365Event, event);
            }
        } catch (DecodeException e) {
            // Only the initial decode raises DecodeException, and parsed is still false at that
            // point, so it needs no reset here. The parser's own message is replaced by a fixed
            // text.
            error = String.format("Unable to parser log, reason: %s", "Log format is not valid");
        } catch (Exception e) {
            // Needed because parsed may already be true when the alias loop or a helper throws.
            // Resetting it turns such a partly filled event into a reported failure.
            parsed = false;
            // Any other exception, including one from the timestamp step, is reported by its
            // message; a null message yields the reason "null".
            error = String.format("Unable to parser log, reason: %s", e.getMessage());
        }

        // Null means success; a non-null string is the failure reason. A failure in the timestamp
        // step leaves event unchanged, because nothing is written before it.
        return parsed? null : error;
    }

    /**
     * Flattens a fixed set of nested objects from the record into dotted output names, using one
     * guarded block per parent key. A block runs only when its parent key holds a non-null object,
     * and inside it each child is copied only if present, with its value unchanged. A child
     * holding JSON null therefore yields a null-valued output key. The blocks are independent and
     * run in source order. If a parent holds a string or array, getJsonObject throws
     * ClassCastException, and every later block is skipped.
     */
    private void setJSONFields(JsonObject o365Event, JsonObject event) {
        // The null check rejects a key present with JSON null. Without it, getJsonObject would
        // return null and the first child lookup on it would fail.
        if (o365Event.containsKey("SharePointMetaData") && o365Event.getJsonObject("SharePointMetaData") != null) {
            JsonObject sharePointMetaData = o365Event.getJsonObject("SharePointMetaData");
            if (sharePointMetaData.containsKey("SiteCollectionGuid")) {
                // Children are read with getValue rather than a typed getter, so any JSON type
                // passes through without a conversion that could throw.
                event.put("sharepoint.site.collection.guid", sharePointMetaData.getValue("SiteCollectionGuid"));
            }
            if (sharePointMetaData.containsKey("SiteCollectionUrl")) {
                event.put("sharepoint.site.collection.url", sharePointMetaData.getValue("SiteCollectionUrl"));
            }
            if (sharePointMetaData.containsKey("FileName")) {
                event.put("sharepoint.file.name", sharePointMetaData.getValue("FileName"));
            }
            if (sharePointMetaData.containsKey("FilePathUrl")) {
                event.put("sharepoint.file.path.url", sharePointMetaData.getValue("FilePathUrl"));
            }
            if (sharePointMetaData.containsKey("FileOwner")) {
                event.put("sharepoint.file.owner", sharePointMetaData.getValue("FileOwner"));
            }
            if (sharePointMetaData.containsKey("DocumentLastModifier")) {
                event.put("sharepoint.doc.last.modifier", sharePointMetaData.getValue("DocumentLastModifier"));
            }
            if (sharePointMetaData.containsKey("DocumentSharer")) {
                event.put("sharepoint.doc.sharer", sharePointMetaData.getValue("DocumentSharer"));
            }
            if (sharePointMetaData.containsKey("LastModifiedTime")) {
                event.put("sharepoint.last.modified.time", sharePointMetaData.getValue("LastModifiedTime"));
            }
            // The output name here does not follow the child key's spelling, so a search by the
            // output name will not find the source key.
            if (sharePointMetaData.containsKey("IsViewableByExternalUsers")) {
                event.put("sharepoint.external.user.enabled", sharePointMetaData.getValue("IsViewableByExternalUsers"));
            }
        }

        // Item is flattened on two levels: first its direct children, then ParentFolder and
        // ParentMessage. Each of those two is guarded the same way as Item itself, so a missing or
        // null ParentFolder leaves only the direct item fields.
        if (o365Event.containsKey("Item") && o365Event.getJsonObject("Item") != null) {
            JsonObject item = o365Event.getJsonObject("Item");
            if (item.containsKey("Id")) {
                // The item.* names written here differ from item.type, which setEnumFields writes
                // from the top-level ItemType, so neither step overwrites the other.
                event.put("item.id", item.getValue("Id"));
            }
            if (item.containsKey("Subject")) {
                event.put("item.subject", item.getValue("Subject"));
            }
            if (item.containsKey("InternetMessageId")) {
                event.put("item.internet.message.id", item.getValue("InternetMessageId"));
            }
            if (item.containsKey("ImmutableId")) {
                event.put("item.immutable.id", item.getValue("ImmutableId"));
            }
            if (item.containsKey("Attachments")) {
                // Attachments is copied whole, as whatever JSON value it holds. It is not joined
                // into text the way the ExchangeMetaData recipient lists are.
                event.put("item.attachments", item.getValue("Attachments"));
            }
            if (item.containsKey("SizeInBytes")) {
                event.put("item.size.bytes", item.getValue("SizeInBytes"));
            }
            if (item.containsKey("ComplianceLabel")) {
                event.put("item.compliance.label", item.getValue("ComplianceLabel"));
            }
            if (item.containsKey("Sensitivity")) {
                event.put("item.sensitivity", item.getValue("Sensitivity"));
            }
            if (item.containsKey("IsRecord")) {
                event.put("item.record.enabled", item.getValue("IsRecord"));
            }
            // Read only after Item has passed its own guard. A ParentFolder at the top level of
            // the record is never read.
            if (item.containsKey("ParentFolder") && item.getJsonObject("ParentFolder") != null) {
                JsonObject parentFolder = item.getJsonObject("ParentFolder");
                if (parentFolder.containsKey("Id")) {
                    event.put("item.parent.folder.id", parentFolder.getValue("Id"));
                }
                if (parentFolder.containsKey("Path")) {
                    event.put("item.parent.folder.path", parentFolder.getValue("Path"));
                }
                if (parentFolder.containsKey("Name")) {
                    event.put("item.parent.folder.name", parentFolder.getValue("Name"));
                }
            }
            // Only Id is taken from ParentMessage, and any other child of it is dropped.
            if (item.containsKey("ParentMessage") && item.getJsonObject("ParentMessage") != null) {
                JsonObject parentMessage = item.getJsonObject("ParentMessage");
                if (parentMessage.containsKey("Id")) {
                    event.put("item.parent.message.id", parentMessage.getValue("Id"));
                }
            }
        }

        // DestFolder is read from the top level of the record, not from inside Item, and writes
        // destination.* names. Only Id and Path are copied.
        if (o365Event.containsKey("DestFolder") && o365Event.getJsonObject("DestFolder") != null) {
            JsonObject destFolder = o365Event.getJsonObject("DestFolder");
            if (destFolder.containsKey("Id")) {
                event.put("destination.folder.id", destFolder.getValue("Id"));
            }
            if (destFolder.containsKey("Path")) {
                event.put("destination.folder.path", destFolder.getValue("Path"));
            }
        }

        // Copies up to five children under endpoint.* names. SensitiveInformation is passed
        // through whole, whatever its type.
        if (o365Event.containsKey("EndpointMetaData") && o365Event.getJsonObject("EndpointMetaData") != null) {
            JsonObject endpoint = o365Event.getJsonObject("EndpointMetaData");
            if (endpoint.containsKey("EnforcementMode")) {
                event.put("endpoint.enforcement.mode", endpoint.getValue("EnforcementMode"));
            }
            if (endpoint.containsKey("FileExtension")) {
                event.put("endpoint.file.extension", endpoint.getValue("FileExtension"));
            }
            if (endpoint.containsKey("FileType")) {
                event.put("endpoint.file.type", endpoint.getValue("FileType"));
            }
            if (endpoint.containsKey("DeviceName")) {
                event.put("endpoint.device.name", endpoint.getValue("DeviceName"));
            }
            if (endpoint.containsKey("SensitiveInformation")) {
                event.put("endpoint.sensitive.info", endpoint.getValue("SensitiveInformation"));
            }
        }

        // ExchangeDetails and the later ExchangeMetaData block write to separate
        // exchange.details.* and exchange.* names. A record carrying both objects therefore keeps
        // both subjects and both message IDs.
        if (o365Event.containsKey("ExchangeDetails") && o365Event.getJsonObject("ExchangeDetails") != null) {
            JsonObject exDetails = o365Event.getJsonObject("ExchangeDetails");
            if (exDetails.containsKey("NetworkMessageId")) {
                event.put("exchange.details.network.message.id", exDetails.getValue("NetworkMessageId"));
            }
            if (exDetails.containsKey("InternetMessageId")) {
                event.put("exchange.details.internet.message.id", exDetails.getValue("InternetMessageId"));
            }
            if (exDetails.containsKey("Subject")) {
                event.put("exchange.details.subject", exDetails.getValue("Subject"));
            }
        }

        // The Devices child here goes to rollback.devices.list, which differs from the
        // channel.devices.list written below, so the two device lists never overwrite each other.
        if (o365Event.containsKey("RollbackDevices") && o365Event.getJsonObject("RollbackDevices") != null) {
            JsonObject rollback = o365Event.getJsonObject("RollbackDevices");
            if (rollback.containsKey("RollbackType")) {
                event.put("rollback.type", rollback.getValue("RollbackType"));
            }
            if (rollback.containsKey("RollbackBuildNumber")) {
                event.put("rollback.build.number", rollback.getValue("RollbackBuildNumber"));
            }
            if (rollback.containsKey("Devices")) {
                event.put("rollback.devices.list", rollback.getValue("Devices"));
            }
        }

        // The Groups child inside this object is separate from the top-level Groups key. The array
        // alias table copies the top-level one to "groups", while this one goes to
        // channel.groups.list.
        if (o365Event.containsKey("ChannelChangeDevices") && o365Event.getJsonObject("ChannelChangeDevices") != null) {
            JsonObject channelChange = o365Event.getJsonObject("ChannelChangeDevices");
            if (channelChange.containsKey("ChannelChange")) {
                event.put("channel.target", channelChange.getValue("ChannelChange"));
            }
            if (channelChange.containsKey("Devices")) {
                event.put("channel.devices.list", channelChange.getValue("Devices"));
            }
            if (channelChange.containsKey("Groups")) {
                event.put("channel.groups.list", channelChange.getValue("Groups"));
            }
        }

        // Scalar children are copied as they are. To, CC and BCC are each joined into one
        // comma-separated string instead.
        if (o365Event.containsKey("ExchangeMetaData") && o365Event.getJsonObject("ExchangeMetaData") != null) {
            JsonObject exchange = o365Event.getJsonObject("ExchangeMetaData");
            if (exchange.containsKey("MessageID")) {
                event.put("exchange.message.id", exchange.getValue("MessageID"));
            }
            if (exchange.containsKey("From")) {
                event.put("exchange.from", exchange.getValue("From"));
            }
            if (exchange.containsKey("Subject")) {
                event.put("exchange.subject", exchange.getValue("Subject"));
            }
            if (exchange.containsKey("Sent")) {
                event.put("exchange.sent", exchange.getValue("Sent"));
            }
            if (exchange.containsKey("RecipientCount")) {
                event.put("exchange.recipient.count", exchange.getValue("RecipientCount"));
            }
            // getJsonArray throws ClassCastException if To holds a string rather than a list,
            // which ends this helper and fails parse. The loop joins each element's toString with
            // a bare comma and no space. For example, ["a","b","c"] gives "a,b,c", and an empty
            // list gives an empty string that is still written.
            if (exchange.containsKey("To") && exchange.getJsonArray("To") != null) {
                StringBuilder toBuilder = new StringBuilder();
                for (Object obj: exchange.getJsonArray("To")) {
                    // The builder still being empty marks the first element, so a separator goes
                    // in before every element except the first.
                    if (!toBuilder.isEmpty()) {
                        toBuilder.append(",");
                    }

                    // toString is used so that non-string elements still contribute text. A nested
                    // object element adds its JSON text.
                    toBuilder.append(obj.toString());
                }
                event.put("exchange.to", toBuilder.toString());
            }
            // Uses the same join as To, written to exchange.cc. Each list gets its own builder, so
            // the CC text never picks up To's elements.
            if (exchange.containsKey("CC") && exchange.getJsonArray("CC") != null) {
                StringBuilder ccBuilder = new StringBuilder();
                for (Object obj: exchange.getJsonArray("CC")) {
                    if (!ccBuilder.isEmpty()) {
                        ccBuilder.append(",");
                    }

                    ccBuilder.append(obj.toString());
                }
                event.put("exchange.cc", ccBuilder.toString());
            }
            // Uses the same join again, written to exchange.bcc. A missing or null BCC leaves no
            // exchange.bcc key at all, whereas an empty list gives an empty string.
            if (exchange.containsKey("BCC") && exchange.getJsonArray("BCC") != null) {
                StringBuilder bccBuilder = new StringBuilder();
                for (Object obj: exchange.getJsonArray("BCC")) {
                    if (!bccBuilder.isEmpty()) {
                        bccBuilder.append(",");
                    }

                    bccBuilder.append(obj.toString());
                }
                event.put("exchange.bcc", bccBuilder.toString());
            }
        }
    }

    /**
     * Translates integer code fields into names through the switch mappers and writes them as
     * strings. Each guard skips a missing key or one holding JSON null. Every mapper has a default
     * branch, so a written value is never null: a known code gives its name, and an unknown code
     * gives its decimal text. The blocks run in a fixed order that later fields do not depend on.
     */
    private void setEnumFields(JsonObject o365Event, JsonObject event) {
        if (o365Event.containsKey("RecordType") && o365Event.getInteger("RecordType") != null) {
            // getInteger is called twice, once for the null check and once for the value. The
            // Integer is unboxed into the mapper's int parameter, which is why the null check must
            // come first. For example, RecordType 15 gives "AzureActiveDirectoryStsLogon".
            event.put("record.type", getAuditLogRecordType(o365Event.getInteger("RecordType")));
        }
        if (o365Event.containsKey("UserType") && o365Event.getInteger("UserType") != null) {
            // For example, UserType 2 gives "Admin", while 11 is outside the mapper and gives
            // "11".
            event.put("user.type", getUserType(o365Event.getInteger("UserType")));
        }
        if (o365Event.containsKey("LogonType") && o365Event.getInteger("LogonType") != null) {
            // LogonType and the later InternalLogonType share getLogonType, so the same code gives
            // the same name in logon.type and internal.logon.type.
            event.put("logon.type", getLogonType(o365Event.getInteger("LogonType")));
        }
        if (o365Event.containsKey("ItemType") && o365Event.getInteger("ItemType") != null) {
            // For example, ItemType 1 gives "File" and 3 gives "3", because 3 has no case in
            // getItemType.
            event.put("item.type", getItemType(o365Event.getInteger("ItemType")));
        }
        if (o365Event.containsKey("EventSource") && o365Event.getInteger("EventSource") != null) {
            // For example, EventSource 0 gives "SharePoint" and 1 gives "ObjectModel". Any other
            // number is written as its digits.
            event.put("event.source", getEventSource(o365Event.getInteger("EventSource")));
        }
        if (o365Event.containsKey("FailureType") && o365Event.getInteger("FailureType") != null) {
            // For example, FailureType 1 gives "MailboxWrite" and 2 gives "2".
            event.put("failure.type", getFailureType(o365Event.getInteger("FailureType")));
        }
        if (o365Event.containsKey("InternalLogonType") && o365Event.getInteger("InternalLogonType") != null) {
            // Uses the same mapper as LogonType, so codes 0 to 6 carry identical names in both
            // outputs.
            event.put("internal.logon.type", getLogonType(o365Event.getInteger("InternalLogonType")));
        }
        if (o365Event.containsKey("AddOnType") && o365Event.getInteger("AddOnType") != null) {
            event.put("add.on.type", getAddOnType(o365Event.getInteger("AddOnType")));
        }
        if (o365Event.containsKey("URLClickAction") && o365Event.getInteger("URLClickAction") != null) {
            // For example, URLClickAction 3 gives "PendingDetonationPage", while 1 gives "1"
            // because the mapper starts at 2.
            event.put("url.click.action", getURLClickActionType(o365Event.getInteger("URLClickAction")));
        }
        if (o365Event.containsKey("ConfigScope") && o365Event.getInteger("ConfigScope") != null) {
            event.put("config.scope", getConfigScopeType(o365Event.getInteger("ConfigScope")));
        }
        if (o365Event.containsKey("RequestType") && o365Event.getInteger("RequestType") != null) {
            // For example, RequestType 4 gives "ViewHeader", and 6 gives "6".
            event.put("request.type", getRequestType(o365Event.getInteger("RequestType")));
        }
        if (o365Event.containsKey("RequestSource") && o365Event.getInteger("RequestSource") != null) {
            event.put("request.source", getRequestSourceType(o365Event.getInteger("RequestSource")));
        }
        if (o365Event.containsKey("ContainerType") && o365Event.getInteger("ContainerType") != null) {
            // ContainerType and SharedWithContainerType share getContainerType. Their outputs sit
            // beside the container.id and shared.container.id aliases without replacing them.
            event.put("container.type", getContainerType(o365Event.getInteger("ContainerType")));
        }
        if (o365Event.containsKey("SharedWithContainerType") && o365Event.getInteger("SharedWithContainerType") != null) {
            event.put("shared.container.type", getContainerType(o365Event.getInteger("SharedWithContainerType")));
        }
        if (o365Event.containsKey("SharedWithContainerAccessLevel") && o365Event.getInteger("SharedWithContainerAccessLevel") != null) {
            // Access level codes run from 1 to 3, so 0 or any other value falls to the default and
            // is written as its digits, for example "0".
            event.put("shared.container.access.level", getPlainAccessType(o365Event.getInteger("SharedWithContainerAccessLevel")));
        }
    }

    /**
     * Maps codes 0 through 10 to names. Any other int, including a negative one, becomes its
     * decimal text, for example -1 gives "-1" and 11 gives "11". The result is never null, so
     * user.type is always set when UserType holds a number.
     */
    private String getUserType(int value) {
        String s;

        switch (value) {
            case 0:
                s = "Regular";
                break;
            case 1:
                s = "Reserved";
                break;
            case 2:
                s = "Admin";
                break;
            case 3:
                s = "DCAdmin";
                break;
            case 4:
                s = "System";
                break;
            case 5:
                s = "Application";
                break;
            case 6:
                s = "ServicePrincipal";
                break;
            case 7:
                s = "CustomPolicy";
                break;
            case 8:
                s = "SystemPolicy";
                break;
            case 9:
                s = "PartnerTechnician";
                break;
            case 10:
                s = "Guest";
                break;
            default:
                // String.format with %d keeps an unknown code visible as text instead of dropping
                // the field, and it gives every output the same String type.
                s = String.format("%d", value);
        }

        return s;
    }

    /**
     * A sparse table whose codes run from 1 up to 422 with gaps, such as 5, 12, 26, 27 and 74, and
     * every gap falls to the default. For example, RecordType 15 gives
     * "AzureActiveDirectoryStsLogon", while 5 gives "5". The method is private and is called only
     * from setEnumFields, so a new code needs only a new case here.
     */
    private String getAuditLogRecordType(int value) {
        String s;

        switch (value) {
            case 1:
                s = "ExchangeAdmin";
                break;
            case 2:
                s = "ExchangeItem";
                break;
            case 3:
                s = "ExchangeItemGroup";
                break;
            case 4:
                s = "SharePoint";
                break;
            case 6:
                s = "SharePointFileOperation";
                break;
            case 7:
                s = "OneDrive";
                break;
            case 8:
                s = "AzureActiveDirectory";
                break;
            case 9:
                s = "AzureActiveDirectoryAccountLogon";
                break;
            case 10:
                s = "DataCenterSecurityCmdlet";
                break;
            case 11:
                s = "ComplianceDLPSharePoint";
                break;
            case 13:
                s = "ComplianceDLPExchange";
                break;
            case 14:
                s = "SharePointSharingOperation";
                break;
            case 15:
                s = "AzureActiveDirectoryStsLogon";
                break;
            case 16:
                s = "SkypeForBusinessPSTNUsage";
                break;
            case 17:
                s = "SkypeForBusinessUsersBlocked";
                break;
            case 18:
                s = "SecurityComplianceCenterEOPCmdlet";
                break;
            case 19:
                s = "ExchangeAggregatedOperation";
                break;
            case 20:
                s = "PowerBIAudit";
                break;
            case 21:
                s = "CRM";
                break;
            case 22:
                s = "VivaEngage";
                break;
            case 23:
                s = "SkypeForBusinessCmdlets";
                break;
            case 24:
                s = "Discovery";
                break;
            case 25:
                s = "MicrosoftTeams";
                break;
            case 28:
                s = "ThreatIntelligence";
                break;
            case 29:
                s = "MailSubmission";
                break;
            case 30:
                s = "MicrosoftFlow";
                break;
            case 31:
                s = "AeD";
                break;
            case 32:
                s = "MicrosoftStream";
                break;
            case 33:
                s = "ComplianceDLPSharePointClassification";
                break;
            case 34:
                s = "ThreatFinder";
                break;
            case 35:
                s = "Project";
                break;
            case 36:
                s = "SharePointListOperation";
                break;
            case 37:
                s = "SharePointCommentOperation";
                break;
            case 38:
                s = "DataGovernance";
                break;
            case 39:
                s = "Kaizala";
                break;
            case 40:
                s = "SecurityComplianceAlerts";
                break;
            case 41:
                s = "ThreatIntelligenceUrl";
                break;
            case 42:
                s = "SecurityComplianceInsights";
                break;
            case 43:
                s = "MIPLabel";
                break;
            case 44:
                s = "VivaInsights";
                break;
            case 45:
                s = "PowerAppsApp";
                break;
            case 46:
                s = "PowerAppsPlan";
                break;
            case 47:
                s = "ThreatIntelligenceAtpContent";
                break;
            case 48:
                s = "LabelContentExplorer";
                break;
            case 49:
                s = "TeamsHealthcare";
                break;
            case 50:
                s = "ExchangeItemAggregated";
                break;
            case 51:
                s = "HygieneEvent";
                break;
            case 52:
                s = "DataInsightsRestApiAudit";
                break;
            case 53:
                s = "InformationBarrierPolicyApplication";
                break;
            case 54:
                s = "SharePointListItemOperation";
                break;
            case 55:
                s = "SharePointContentTypeOperation";
                break;
            case 56:
                s = "SharePointFieldOperation";
                break;
            case 57:
                s = "MicrosoftTeamsAdmin";
                break;
            case 58:
                s = "HRSignal";
                break;
            case 59:
                s = "MicrosoftTeamsDevice";
                break;
            case 60:
                s = "MicrosoftTeamsAnalytics";
                break;
            case 61:
                s = "InformationWorkerProtection";
                break;
            case 62:
                s = "Campaign";
                break;
            case 63:
                s = "DLPEndpoint";
                break;
            case 64:
                s = "AirInvestigation";
                break;
            case 65:
                s = "Quarantine";
                break;
            case 66:
                s = "MicrosoftForms";
                break;
            case 67:
                s = "ApplicationAudit";
                break;
            case 68:
                s = "ComplianceSupervisionExchange";
                break;
            case 69:
                s = "CustomerKeyServiceEncryption";
                break;
            case 70:
                s = "OfficeNative";
                break;
            case 71:
                s = "MipAutoLabelSharePointItem";
                break;
            case 72:
                s = "MipAutoLabelSharePointPolicyLocation";
                break;
            case 73:
                s = "MicrosoftTeamsShifts";
                break;
            case 75:
                s = "MipAutoLabelExchangeItem";
                break;
            case 76:
                s = "CortanaBriefing";
                break;
            case 78:
                s = "WDATPAlerts";
                break;
            case 79:
                s = "PowerAppsResource";
                break;
            case 82:
                s = "SensitivityLabelPolicyMatch";
                break;
            case 83:
                s = "SensitivityLabelAction";
                break;
            case 84:
                s = "SensitivityLabeledFileAction";
                break;
            case 85:
                s = "AttackSim";
                break;
            case 86:
                s = "AirManualInvestigation";
                break;
            case 87:
                s = "SecurityComplianceRBAC";
                break;
            case 88:
                s = "UserTraining";
                break;
            case 89:
                s = "AirAdminActionInvestigation";
                break;
            case 90:
                s = "MSTIC";
                break;
            case 91:
                s = "PhysicalBadgingSignal";
                break;
            case 92:
                s = "TeamsEasyApprovals";
                break;
            case 93:
                s = "AipDiscover";
                break;
            case 94:
                s = "AipSensitivityLabelAction";
                break;
            case 95:
                s = "AipProtectionAction";
                break;
            case 96:
                s = "AipFileDeleted";
                break;
            case 97:
                s = "AipHeartBeat";
                break;
            case 98:
                s = "MCASAlerts";
                break;
            case 99:
                s = "OnPremisesFileShareScannerDlp";
                break;
            case 100:
                s = "OnPremisesSharePointScannerDlp";
                break;
            case 101:
                s = "ExchangeSearch";
                break;
            case 102:
                s = "SharePointSearch";
                break;
            case 103:
                s = "PrivacyInsights";
                break;
            case 105:
                s = "MyAnalyticsSettings";
                break;
            case 106:
                s = "SecurityComplianceUserChange";
                break;
            case 107:
                s = "ComplianceDLPExchangeClassification";
                break;
            case 109:
                s = "MipExactDataMatch";
                break;
            case 113:
                s = "MS365DCustomDetection";
                break;
            case 147:
                s = "CoreReportingSettings";
                break;
            case 148:
                s = "ComplianceConnector";
                break;
            case 154:
                s = "OMEPortal";
                break;
            case 157:
                s = "MipLabelAnalyticsAuditRecord";
                break;
            case 164:
                s = "ScorePlatformGenericAuditRecord";
                break;
            case 174:
                s = "DataShareOperation";
                break;
            case 181:
                s = "EduDataLakeDownloadOperation";
                break;
            case 183:
                s = "MicrosoftGraphDataConnectOperation";
                break;
            case 186:
                s = "PowerPagesSite";
                break;
            case 187:
                s = "PowerPlatformAdminDlp";
                break;
            case 188:
                s = "PlannerPlan";
                break;
            case 189:
                s = "PlannerCopyPlan";
                break;
            case 190:
                s = "PlannerTask";
                break;
            case 191:
                s = "PlannerRoster";
                break;
            case 192:
                s = "PlannerPlanList";
                break;
            case 193:
                s = "PlannerTaskList";
                break;
            case 194:
                s = "PlannerTenantSettings";
                break;
            case 195:
                s = "ProjectForThewebProject";
                break;
            case 196:
                s = "ProjectForThewebTask";
                break;
            case 197:
                s = "ProjectForThewebRoadmap";
                break;
            case 198:
                s = "ProjectForThewebRoadmapItem";
                break;
            case 199:
                s = "ProjectForThewebProjectSettings";
                break;
            case 200:
                s = "ProjectForThewebRoadmapSettings";
                break;
            case 202:
                s = "MicrosoftTodoAudit";
                break;
            case 206:
                s = "MicrosoftTeamsSensitivityLabelAction";
                break;
            case 216:
                s = "VivaGoals";
                break;
            case 217:
                s = "MicrosoftGraphDataConnectConsent";
                break;
            case 218:
                s = "AttackSimAdmin";
                break;
            case 230:
                s = "TeamsUpdates";
                break;
            case 231:
                s = "PlannerRosterSensitivityLabel";
                break;
            case 235:
                s = "MicrosoftDefenderForIdentityAudit";
                break;
            case 237:
                s = "DefenderExpertsforXDRAdmin";
                break;
            case 251:
                s = "VfamCreatePolicy";
                break;
            case 252:
                s = "VfamUpdatePolicy";
                break;
            case 253:
                s = "VfamDeletePolicy";
                break;
            case 256:
                s = "PowerPlatformAdministratorActivity";
                break;
            case 257:
                s = "Windows365CustomerLockbox";
                break;
            case 261:
                s = "CopilotInteraction";
                break;
            case 265:
                s = "VivaLearning";
                break;
            case 266:
                s = "VivaLearningAdmin";
                break;
            case 269:
                s = "PeopleAdminSettings";
                break;
            case 275:
                s = "OWAAuth";
                break;
            case 277:
                s = "SharePointESignature";
                break;
            case 278:
                s = "Dynamics365BusinessCentral";
                break;
            case 279:
                s = "MeshWorlds";
                break;
            case 280:
                s = "VivaPulseResponse";
                break;
            case 281:
                s = "VivaPulseOrganizer";
                break;
            case 282:
                s = "VivaPulseAdmin";
                break;
            case 283:
                s = "VivaPulseReport";
                break;
            case 284:
                s = "AIAppInteraction";
                break;
            case 285:
                s = "ComplianceDLMExchange";
                break;
            case 286:
                s = "ComplianceDLMSharePoint";
                break;
            case 287:
                s = "ProjectForThewebAssignedToMeSettings";
                break;
            case 288:
                s = "CloudPolicyService";
                break;
            case 291:
                s = "SensitiveInfoDiscovered";
                break;
            case 292:
                s = "InsiderRiskScopedUserInsights";
                break;
            case 293:
                s = "MicrosoftTeamsRetentionLabelAction";
                break;
            case 294:
                s = "AadRiskDetection";
                break;
            case 295:
                s = "AuditSearch";
                break;
            case 296:
                s = "AuditRetentionPolicy";
                break;
            case 297:
                s = "AuditConfig";
                break;
            case 298:
                s = "BackupPolicy";
                break;
            case 299:
                s = "RestoreTask";
                break;
            case 300:
                s = "RestoreItem";
                break;
            case 301:
                s = "BackupItem";
                break;
            case 302:
                s = "URBACAssignment";
                break;
            case 303:
                s = "URBACRole";
                break;
            case 304:
                s = "URBACEnableState";
                break;
            case 306:
                s = "PurviewInsiderRiskCases";
                break;
            case 307:
                s = "PurviewInsiderRiskAlerts";
                break;
            case 308:
                s = "InsiderRiskScopedUsers";
                break;
            case 310:
                s = "CreateCopilotPlugin";
                break;
            case 311:
                s = "UpdateCopilotPlugin";
                break;
            case 312:
                s = "DeleteCopilotPlugin";
                break;
            case 313:
                s = "EnableCopilotPlugin";
                break;
            case 314:
                s = "DisableCopilotPlugin";
                break;
            case 315:
                s = "CreateCopilotWorkspace";
                break;
            case 316:
                s = "UpdateCopilotWorkspace";
                break;
            case 317:
                s = "DeleteCopilotWorkspace";
                break;
            case 318:
                s = "EnableCopilotWorkspace";
                break;
            case 319:
                s = "DisableCopilotWorkspace";
                break;
            case 320:
                s = "CreateCopilotPromptBook";
                break;
            case 321:
                s = "UpdateCopilotPromptBook";
                break;
            case 322:
                s = "DeleteCopilotPromptBook";
                break;
            case 323:
                s = "EnableCopilotPromptBook";
                break;
            case 324:
                s = "DisableCopilotPromptBook";
                break;
            case 325:
                s = "UpdateCopilotSettings";
                break;
            case 328:
                s = "ConnectedAIAppInteraction";
                break;
            case 329:
                s = "PrivaPrivacyConsentOperation";
                break;
            case 330:
                s = "PrivaPrivacyAssessmentOperation";
                break;
            case 331:
                s = "DataCatalogAccessRequests";
                break;
            case 332:
                s = "ComplianceSettingsChange";
                break;
            case 333:
                s = "DataSecurityInvestigation";
                break;
            case 334:
                s = "TeamCopilotInteraction";
                break;
            case 335:
                s = "IRMActivityAuditTrail";
                break;
            case 336:
                s = "SharePointContentSecurityPolicy";
                break;
            case 337:
                s = "CloudUpdateProfileConfig";
                break;
            case 338:
                s = "CloudUpdateTenantConfig";
                break;
            case 339:
                s = "CloudUpdateDeviceConfig";
                break;
            case 341:
                s = "DeviceDiscoverySettingsExclusion";
                break;
            case 342:
                s = "DeviceDiscoverySettingsAuthenticatedScans";
                break;
            case 344:
                s = "DeviceDiscoverySettings";
                break;
            case 345:
                s = "USXWorkspaceOnboarding";
                break;
            case 346:
                s = "VivaGlintAdvancedConfiguration";
                break;
            case 347:
                s = "VivaGlintPulseProgram";
                break;
            case 348:
                s = "VivaGlintPulseProgramRespondentRate";
                break;
            case 349:
                s = "VivaGlintQuestion";
                break;
            case 350:
                s = "VivaGlintRole";
                break;
            case 351:
                s = "VivaGlintRubicon";
                break;
            case 352:
                s = "VivaGlintSupportAccess";
                break;
            case 353:
                s = "VivaGlintSystem";
                break;
            case 354:
                s = "VivaGlintUser";
                break;
            case 355:
                s = "VivaGlintUserGroup";
                break;
            case 356:
                s = "VivaGlintFeedbackProgram";
                break;
            case 357:
                s = "FabricAudit";
                break;
            case 358:
                s = "TrainableClassifier";
                break;
            case 359:
                s = "WebContentFiltering";
                break;
            case 360:
                s = "NoisyAlertPolicy";
                break;
            case 361:
                s = "DataScanClassification";
                break;
            case 362:
                s = "AIInteractionsExport";
                break;
            case 363:
                s = "Microsoft365CopilotScheduledPrompt";
                break;
            case 364:
                s = "PlacesDirectory";
                break;
            case 365:
                s = "SentinelNotebookOnLake";
                break;
            case 366:
                s = "SentinelJob";
                break;
            case 367:
                s = "SentinelKQLOnLake";
                break;
            case 368:
                s = "SentinelLakeOnboarding";
                break;
            case 369:
                s = "SentinelLakeDataOnboarding";
                break;
            case 370:
                s = "SentinelAITool";
                break;
            case 371:
                s = "SentinelGraph";
                break;
            case 372:
                s = "CrossTenantAccessPolicy";
                break;
            case 373:
                s = "OutlookCopilotAutomation";
                break;
            case 374:
                s = "VivaEngageNetworkAssociation";
                break;
            case 375:
                s = "AppAdminActivity";
                break;
            case 376:
                s = "AppSettingsAdminActivity";
                break;
            case 377:
                s = "UniversalPrintPrintJob";
                break;
            case 378:
                s = "VivaAmplifyOutlookSensitivityLabel";
                break;
            case 379:
                s = "AIInteractionsSubscription";
                break;
            case 380:
                s = "AIInteractionsChangeNotification";
                break;
            case 381:
                s = "FilteringMailMetadataExtended";
                break;
            case 382:
                s = "OfficeRestrictedModeAction";
                break;
            case 383:
                s = "CopilotForSecurityTrigger";
                break;
            case 384:
                s = "CopilotAgentManagement";
                break;
            case 385:
                s = "P4AIAssessmentFabricScannerRecord";
                break;
            case 386:
                s = "PlannerGoal";
                break;
            case 387:
                s = "PlannerGoalList";
                break;
            case 414:
                s = "VivaEngageSegment";
                break;
            case 422:
                s = "VivaEngageEvents";
                break;
            default:
                // Reached for every gap above. For example, 104, which lies between
                // PrivacyInsights and MyAnalyticsSettings, gives "104".
                s = String.format("%d", value);
        }

        return s;
    }

    /**
     * Names codes 0 to 6 and serves both LogonType and InternalLogonType. A code of 7 or any other
     * value gives its digits, for example "7".
     */
    private String getLogonType(int value) {
        String s;

        switch (value) {
            case 0:
                s = "Owner";
                break;
            case 1:
                s = "Admin";
                break;
            case 2:
                s = "Delegated";
                break;
            case 3:
                s = "Transport";
                break;
            case 4:
                s = "SystemService";
                break;
            case 5:
                s = "BestAccess";
                break;
            case 6:
                s = "DelegatedAdmin";
                break;
            default:
                s = String.format("%d", value);
        }

        return s;
    }

    /**
     * Codes 0, 1, 5 to 9 and 11 have names. Codes 2, 3, 4 and 10 fall to the default and come out
     * as "2", "3", "4" and "10".
     */
    private String getItemType(int value) {
        String s;

        switch (value) {
            case 0:
                s = "Invalid";
                break;
            case 1:
                s = "File";
                break;
            case 5:
                s = "Folder";
                break;
            case 6:
                s = "Web";
                break;
            case 7:
                s = "Site";
                break;
            case 8:
                s = "Tenant";
                break;
            case 9:
                s = "DocumentLibrary";
                break;
            case 11:
                s = "Page";
                break;
            default:
                s = String.format("%d", value);
        }

        return s;
    }

    /**
     * Only 0 and 1 are named, so, for example, 2 gives "2".
     */
    private String getEventSource(int value) {
        String s;

        switch (value) {
            case 0:
                s = "SharePoint";
                break;
            case 1:
                s = "ObjectModel";
                break;
            default:
                s = String.format("%d", value);
        }

        return s;
    }

    /**
     * Only 0 and 1 are named. Any other code, such as 5, is written as "5".
     */
    private String getFailureType(int value) {
        String s;

        switch (value) {
            case 0:
                s = "Default";
                break;
            case 1:
                s = "MailboxWrite";
                break;
            default:
                s = String.format("%d", value);
        }

        return s;
    }

    /**
     * Codes 1 to 3 are named. Code 0 has no case and gives "0".
     */
    private String getAddOnType(int value) {
        String s;

        switch (value) {
            case 1:
                s = "Bot";
                break;
            case 2:
                s = "Connector";
                break;
            case 3:
                s = "Tab";
                break;
            default:
                s = String.format("%d", value);
        }

        return s;
    }

    /**
     * Starts at 2, so codes 0 and 1 have no case and become "0" and "1". Codes 2 through 5 are
     * named.
     */
    private String getURLClickActionType(int value) {
        String s;

        switch (value) {
            case 2:
                s = "BlockPage";
                break;
            case 3:
                s = "PendingDetonationPage";
                break;
            case 4:
                s = "BlockPageOverride";
                break;
            case 5:
                s = "PendingDetonationPageOverride";
                break;
            default:
                s = String.format("%d", value);
        }

        return s;
    }

    /**
     * Codes 1 to 3 are named. Code 0 and values above 3 come out as their digits, for example 4
     * gives "4".
     */
    private String getConfigScopeType(int value) {
        String s;

        switch (value) {
            case 1:
                s = "Tenant";
                break;
            case 2:
                s = "Anonymous";
                break;
            case 3:
                s = "User";
                break;
            default:
                s = String.format("%d", value);
        }

        return s;
    }

    /**
     * Codes 0 to 5 are named. For example, 5 gives "ReleaseRequest" and 6 gives "6".
     */
    private String getRequestType(int value) {
        String s;

        switch (value) {
            case 0:
                s = "Preview";
                break;
            case 1:
                s = "Delete";
                break;
            case 2:
                s = "Release";
                break;
            case 3:
                s = "Export";
                break;
            case 4:
                s = "ViewHeader";
                break;
            case 5:
                s = "ReleaseRequest";
                break;
            default:
                s = String.format("%d", value);
        }

        return s;
    }

    /**
     * Codes 0 to 2 are named. For example, 2 gives "URLlink" and 3 gives "3".
     */
    private String getRequestSourceType(int value) {
        String s;

        switch (value) {
            case 0:
                s = "SCC";
                break;
            case 1:
                s = "Cmdlet";
                break;
            case 2:
                s = "URLlink";
                break;
            default:
                s = String.format("%d", value);
        }

        return s;
    }

    /**
     * Codes 0, 2 to 8 and 10 are named, while 1 and 9 fall through as "1" and "9". The method is
     * called for both ContainerType and SharedWithContainerType, so one change here affects both
     * outputs.
     */
    private String getContainerType(int value) {
        String s;

        switch (value) {
            case 0:
                s = "Invalid";
                break;
            case 2:
                s = "Group";
                break;
            case 3:
                s = "TeamsConversation";
                break;
            case 4:
                s = "OfficeDocument";
                break;
            case 5:
                s = "Roster";
                break;
            case 6:
                s = "Project";
                break;
            case 7:
                s = "User";
                break;
            case 8:
                s = "TeamsChannel";
                break;
            case 10:
                s = "PlannerTask";
                break;
            default:
                s = String.format("%d", value);
        }

        return s;
    }

    /**
     * Codes 1 to 3 are named, and anything else gives its digits. It is called only for
     * SharedWithContainerAccessLevel.
     */
    private String getPlainAccessType(int value) {
        String s;

        switch (value) {
            case 1:
                s = "ReadAccess";
                break;
            case 2:
                s = "ReadWriteAccess";
                break;
            case 3:
                s = "FullAccess";
                break;
            default:
                s = String.format("%d", value);
        }

        return s;
    }

}
