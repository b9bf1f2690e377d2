/*
 * Runs as a one-shot command that decodes a Base64 JSON argument holding a plugin type, a host
 * address and sign-on credentials. It then signs on to an IBM i system through the Toolbox for
 * Java and prints one JSON object of metrics to standard output. The plugin type picks one branch:
 * system-wide status and system values, memory pools, active jobs, recent operator messages, or
 * the sign-on user's spooled files. Every branch fills the same as400Metrics object, and errors
 * inside the try are swallowed, so the finally block still prints whatever was gathered, possibly
 * just {}. A type that matches no case also yields {}.
 */
import com.ibm.as400.access.AS400;
import com.ibm.as400.access.Job;
import com.ibm.as400.access.JobList;
import com.ibm.as400.access.MessageQueue;
import com.ibm.as400.access.QueuedMessage;
import com.ibm.as400.access.SpooledFile;
import com.ibm.as400.access.SpooledFileList;
import com.ibm.as400.access.SystemPool;
import com.ibm.as400.access.SystemStatus;
import com.ibm.as400.access.SystemValue;
import com.ibm.as400.access.SystemValueList;

import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class As400DataCollector {

	/**
	 * args[0] must be present and must decode to JSON holding plugin.type, ip, username and
	 * password. These steps sit outside the try, so a missing argument, bad Base64 or a missing
	 * key throws out of main before the finally block, and nothing is printed.
	 */
	public static void main(String[] args) {
		JSONObject as400Metrics = new JSONObject();
		String base64EncodedMetricPluginParam = args[0];
		// The decoded bytes are turned into text with the platform default charset.
		String decodedString = new String(Base64.getDecoder().decode(base64EncodedMetricPluginParam));
		JSONObject metricPluginParam = new JSONObject(decodedString);
		String metricType = metricPluginParam.getString("plugin.type");
		String ip = metricPluginParam.getString("ip");
		String user = metricPluginParam.getString("username");
		String password = metricPluginParam.getString("password");
		try {
			// Turning off the GUI stops the library from prompting for sign-on in a window.
			// validateSignon checks the credentials up front, so a bad password throws here, skips
			// the switch and leaves the printed object empty.
			AS400 system = new AS400(ip, user, password);
			system.setGuiAvailable(false);
			system.validateSignon();
			switch (metricType) {
			case "system":
				SystemStatus systemStatus = new SystemStatus(system);
				as400Metrics.put("system.asp.percent", systemStatus.getPercentSystemASPUsed());
				// The value is taken as megabytes and scaled to bytes in long arithmetic, e.g. 500
				// becomes 524288000 and 512000 becomes 536870912000.
				as400Metrics.put("system.asp.bytes", systemStatus.getSystemASP() * 1024L * 1024);
				as400Metrics.put("system.cpu.percent", systemStatus.getPercentProcessingUnitUsed());
				as400Metrics.put("system.permanent.address.percent", systemStatus.getPercentPermanentAddresses());
				as400Metrics.put("system.temporary.address.percent", systemStatus.getPercentTemporaryAddresses());
				// The key is spelled with a capital S as written, as is the main storage key
				// below; readers of the output must use these exact keys.
				as400Metrics.put("System.unprotected.storage.used.bytes",
						systemStatus.getCurrentUnprotectedStorageUsed() * 1024L * 1024);
				as400Metrics.put("system.unprotected.storage.maximum.bytes",
						systemStatus.getMaximumUnprotectedStorageUsed() * 1024L * 1024);
				// Unlike the ASP and unprotected storage figures, this value is scaled by 1024
				// only, e.g. 8388608 becomes 8589934592.
				as400Metrics.put("System.main.storage.capacity.bytes", systemStatus.getMainStorageSize() * 1024l);
				as400Metrics.put("system.cpu.cores", systemStatus.getNumberOfProcessors());
				as400Metrics.put("system.pools", systemStatus.getPoolsNumber());
				as400Metrics.put("system.signed.on.users", systemStatus.getUsersCurrentSignedOn());
				as400Metrics.put("system.total.jobs", systemStatus.getJobsInSystem());
				as400Metrics.put("system.active.jobs", systemStatus.getActiveJobsInSystem());
				as400Metrics.put("system.batch.jobs", systemStatus.getBatchJobsRunning());
				as400Metrics.put("system.jobs.waiting.message", systemStatus.getBatchJobsWaitingForMessage());
				as400Metrics.put("system.active.threads", systemStatus.getActiveThreadsInSystem());
				as400Metrics.put("system.jobs.waiting.print",
						systemStatus.getBatchJobsEndedWithPrinterOutputWaitingToPrint());
				as400Metrics.put("system.batch.jobs.ending", systemStatus.getBatchJobsEnding());
				as400Metrics.put("system.batch.jobs.queued", systemStatus.getBatchJobsHeldOnJobQueue());
				as400Metrics.put("system.batch.jobs.running", systemStatus.getBatchJobsHeldWhileRunning());
				as400Metrics.put("system.batch.jobs.on.held.job.queue", systemStatus.getBatchJobsOnAHeldJobQueue());
				as400Metrics.put("system.batch.jobs.on.unassigned.job.queue",
						systemStatus.getBatchJobsOnUnassignedJobQueue());
				as400Metrics.put("system.batch.jobs.waiting.run",
						systemStatus.getBatchJobsWaitingToRunOrAlreadyScheduled());
				as400Metrics.put("system.partitions", systemStatus.getNumberOfPartitions());
				as400Metrics.put("system.auxiliary.storage.bytes", systemStatus.getTotalAuxiliaryStorage() * 1024L * 1024);
				as400Metrics.put("system.user.sessions.ended.waiting.print",
						systemStatus.getUsersSignedOffWithPrinterOutputWaitingToPrint());
				as400Metrics.put("system.user.suspended.by.groupJobs", systemStatus.getUsersSuspendedByGroupJobs());
				as400Metrics.put("system.user.suspended.by.systemRequest",
						systemStatus.getUsersSuspendedBySystemRequest());
				as400Metrics.put("system.temporarily.signed.off.users", systemStatus.getUsersTemporarilySignedOff());
				as400Metrics.put("system.current.processing.capacity", systemStatus.getCurrentProcessingCapacity());
				as400Metrics.put("system.interactive.performance.percent",
						systemStatus.getPercentCurrentInteractivePerformance());
				// Only this metric is emitted as a string rather than a number.
				as400Metrics.put("system.maximum.jobs", String.valueOf(systemStatus.getMaximumJobsInSystem()));
				// All system values are read into a name-to-value map so the identity fields below
				// can be picked by name. A name the system does not return gives null, and
				// org.json's put with a null value drops the key instead of storing it.
				SystemValueList list = new SystemValueList(system);
				HashMap<String, Object> systemValueMap = new HashMap<>();
				for (Enumeration<?> enumeration = list.getGroup(SystemValueList.GROUP_ALL)
						.elements(); enumeration.hasMoreElements();) {
					SystemValue systemValue = (SystemValue) enumeration.nextElement();
					systemValueMap.put(systemValue.getName(), systemValue.getValue());
				}
				as400Metrics.put("system.name", systemValueMap.get("SYSNAME"));
				// String concatenation turns a missing value into the text null, so this key is
				// present even when either value is absent.
				as400Metrics.put("system.model",
						systemValueMap.get("QMODEL") + " " + systemValueMap.get("QPRCFEAT"));
				// Built from the connection's version, release and modification numbers, e.g. 7, 4
				// and 0 give V7R4M0.
				as400Metrics.put("system.version",
						"V" + system.getVersion() + "R" + system.getRelease() + "M" + system.getModification());
				as400Metrics.put("system.serial.number", systemValueMap.get("QSRLNBR"));
				as400Metrics.put("system.security.level", systemValueMap.get("QSECURITY"));
				break;
			case "pool":
				systemStatus = new SystemStatus(system);
				JSONArray pools = new JSONArray();
				// The size total is summed as a long, while the other five totals are ints.
				long sizeTotal = 0;
				int reservedTotal = 0;
				int dbPagesTotal = 0;
				int dbFaultsTotal = 0;
				int nondbPagesTotal = 0;
				int nondbFaultsTotal = 0;

				for (Enumeration<?> sysPools = systemStatus.getSystemPools(); sysPools.hasMoreElements();) {
					SystemPool sysPool = (SystemPool) sysPools.nextElement();
					// Every getter and JSON put comes before pools.put, so a pool that throws is
					// left out of both the array and the totals, and the loop moves on to the next
					// pool.
					try {
						String poolName = sysPool.getName();
						// A pool without a name is labelled by its identifier, e.g. Pool_5, so it
						// still gets a string value.
						if (poolName == null) {
							poolName = "Pool_" + sysPool.getIdentifier();
						}
						// Only pools whose name contains an asterisk are reported or counted in
						// the totals; every other pool is skipped.
						if (poolName.contains("*")) {
							JSONObject pool = new JSONObject();
							long size = sysPool.getSizeLong();
							int reserved = sysPool.getReservedSize();
							float dbPages = sysPool.getDatabasePages();
							float dbFaults = sysPool.getDatabaseFaults();
							float nondbPages = sysPool.getNonDatabasePages();
							float nondbFaults = sysPool.getNonDatabaseFaults();

							pool.put("system.pool", poolName);
							// Size and reserved size are scaled by 1024 in long arithmetic, e.g.
							// 2048 becomes 2097152.
							pool.put("system.pool.size.bytes", size * 1024L);
							pool.put("system.pool.reserved.size.bytes", reserved * 1024L);
							pool.put("system.pool.db.pages", dbPages);
							pool.put("system.pool.db.faults", dbFaults);
							pool.put("system.pool.non.db.pages", nondbPages);
							pool.put("system.pool.non.db.faults", nondbFaults);

							pools.put(pool);

							sizeTotal += size;
							reservedTotal += reserved;
							// The int totals take float values through compound assignment, which
							// casts the sum back to int and drops the fraction, e.g. 3 += 2.7
							// leaves 5.
							dbPagesTotal += dbPages;
							dbFaultsTotal += dbFaults;
							nondbPagesTotal += nondbPages;
							nondbFaultsTotal += nondbFaults;
						}
					} catch (Exception e) {
					}
				}

				// The per-pool array is added only when it is non-empty, but the six totals are
				// always written, as zero when no pool qualified.
				if (pools.length() > 0) {
					as400Metrics.put("system.pool", pools);
				}

				as400Metrics.put("system.pools.size.bytes", sizeTotal * 1024L);
				as400Metrics.put("system.pools.reserved.size.bytes", reservedTotal * 1024L);
				as400Metrics.put("system.pools.db.pages", dbPagesTotal);
				as400Metrics.put("system.pools.db.faults", dbFaultsTotal);
				as400Metrics.put("system.pools.non.db.pages", nondbPagesTotal);
				as400Metrics.put("system.pools.non.db.faults", nondbFaultsTotal);
				break;
			case "job":
				JSONArray jobs = new JSONArray();
				// If building, loading or walking the list throws, the exception is swallowed and
				// the jobs gathered up to that point are still reported.
				try {
					JobList jl = new JobList(system);
					// The criteria ask for active jobs and switch off the job-queue and
					// output-queue statuses, so jobs in those states are left out before load
					// fetches the list.
					jl.addJobSelectionCriteria(JobList.SELECTION_PRIMARY_JOB_STATUS_ACTIVE, Boolean.TRUE);
					jl.addJobSelectionCriteria(JobList.SELECTION_JOB_QUEUE_STATUS_HELD, Boolean.FALSE);
					jl.addJobSelectionCriteria(JobList.SELECTION_JOB_QUEUE_STATUS_READY, Boolean.FALSE);
					jl.addJobSelectionCriteria(JobList.SELECTION_JOB_QUEUE_STATUS_SCHEDULE, Boolean.FALSE);
					jl.addJobSelectionCriteria(JobList.SELECTION_PRIMARY_JOB_STATUS_JOBQ, Boolean.FALSE);
					jl.addJobSelectionCriteria(JobList.SELECTION_PRIMARY_JOB_STATUS_OUTQ, Boolean.FALSE);
					jl.load();
					Job job;
					for (Enumeration<?> jobList = jl.getJobs(); jobList.hasMoreElements();) {
						job = (Job) jobList.nextElement();
						JSONObject jsonJob = new JSONObject();
						// All fields share one try, so an exception partway through leaves jsonJob
						// with the fields set so far, and that partial object is still added
						// below. A job whose first getter fails is added as {}.
						try {
							jsonJob.put("system.job.name", job.getName());
							jsonJob.put("system.job.user", job.getUser());
							jsonJob.put("system.job", job.getNumber());
							jsonJob.put("system.job.type", job.getValue(Job.JOB_TYPE).toString());
							jsonJob.put("system.job.status", job.getStatus());
							jsonJob.put("system.job.subsystem", job.getValue(Job.SUBSYSTEM).toString());
							jsonJob.put("system.job.active.status", job.getValue(Job.ACTIVE_JOB_STATUS).toString());
							jsonJob.put("system.job.pool", job.getValue(Job.CURRENT_SYSTEM_POOL_ID).toString());
							jsonJob.put("system.job.function", job.getValue(Job.FUNCTION_TYPE).toString());
							jsonJob.put("system.job.priority", job.getValue(Job.RUN_PRIORITY));
							jsonJob.put("system.job.threads", job.getValue(Job.MAX_THREADS));
							jsonJob.put("system.job.queue", job.getValue(Job.JOB_QUEUE).toString());
							jsonJob.put("system.job.pool.name", job.getValue(Job.MEMORY_POOL).toString());
							jsonJob.put("system.job.cpu", job.getValue(Job.ELAPSED_CPU_PERCENT_USED));
							// Uptime is whole seconds since the job's date, e.g. a date 90500 ms
							// in the past gives 90; a null date leaves the key out.
							Date jobEnteredActiveDate = job.getDate();
							if (jobEnteredActiveDate != null) {
								jsonJob.put("system.job.uptime",
										((System.currentTimeMillis() - jobEnteredActiveDate.getTime()) / 1000));
							}
						} catch (Exception e) {
						}
						jobs.put(jsonJob);
					}
				} catch (Exception e) {
				}

				// The key is added only when at least one job was collected.
				if (jobs.length() > 0) {
					as400Metrics.put("system.job", jobs);
				}
				break;
			case "message":
				JSONArray messages = new JSONArray();
				try {
					// Reads the system operator message queue by its integrated file system path.
					MessageQueue messageQueue = new MessageQueue(system, "/QSYS.LIB/QSYSOPR.MSGQ");
					messageQueue.load();

					// The length taken after load sets the first argument below, e.g. 1500
					// messages give 500 and 300 messages give 0.
					int msgCount = messageQueue.getLength();

					// at most the last 1000 messages, keeping those from the last six minutes
					for (QueuedMessage msg : messageQueue.getMessages(Math.max(0, msgCount - 1000), msgCount)) {
						try {
							// The cutoff is computed per message against the current clock. An
							// exception from one message, such as a null date, skips just that
							// message.
							if (msg.getDate().getTimeInMillis() > (System.currentTimeMillis() - 360000)) {
								JSONObject tmpMsg = new JSONObject();
								tmpMsg.put("system.message", msg.getID());
								tmpMsg.put("system.message.severity", msg.getSeverity());
								tmpMsg.put("system.message.type", msg.getType());
								tmpMsg.put("system.message.text", msg.getText());
								// The date is kept in milliseconds, unlike the job uptime, which
								// is in seconds.
								tmpMsg.put("system.message.date", msg.getDate().getTimeInMillis());
								tmpMsg.put("system.message.default.help", msg.getHelp());
								messages.put(tmpMsg);
							}
						} catch (Exception e) {
						}
					}
				} catch (Exception e) {
				}

				if (messages.length() > 0) {
					as400Metrics.put("system.message", messages);
				}
				break;
			case "spool":
				JSONArray spools = new JSONArray();
				try {
					SpooledFileList spooledFiles = new SpooledFileList(system);
					// Only spooled files owned by the sign-on user are listed, and
					// openSynchronously waits until the list is built before it is read.
					spooledFiles.setUserFilter(user);
					spooledFiles.openSynchronously();
					int count = 0;
					SpooledFile spool;
					// at most 100 spooled files
					for (Enumeration<?> spoolList = spooledFiles.getObjects(); spoolList.hasMoreElements() && count++ < 100;) {
						spool = (SpooledFile) spoolList.nextElement();
						// The object is added only after all of its puts succeed, so a failing
						// attribute lookup drops just that file.
						try {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("system.spool.name", spool.getName());
							jsonObject.put("system.spool", spool.getNumber());
							jsonObject.put("system.spool.job.name", spool.getJobName());
							jsonObject.put("system.spool.job.owner", spool.getJobUser());
							jsonObject.put("system.spool.job.number", spool.getJobNumber());
							jsonObject.put("system.spool.status", spool.getStringAttribute(SpooledFile.ATTR_SPLFSTATUS));
							jsonObject.put("system.spool.printer", spool.getStringAttribute(SpooledFile.ATTR_PRINTER));
							jsonObject.put("system.spool.total.pages", spool.getIntegerAttribute(SpooledFile.ATTR_PAGES));
							spools.put(jsonObject);
						} catch (Exception e) {
						}
					}
				} catch (Exception e) {
				}
				if (spools.length() > 0) {
					as400Metrics.put("system.spool", spools);
				}
				break;
			}
			// Disconnect runs only when nothing above threw; errors swallowed inside a branch
			// still reach it.
			system.disconnectAllServices();
		} catch (Exception e) {
		} finally {
			// Printed in every run that gets past argument parsing, including after a sign-on
			// failure, so callers receive {} rather than an error.
			System.out.println(as400Metrics);
		}
	}
}
