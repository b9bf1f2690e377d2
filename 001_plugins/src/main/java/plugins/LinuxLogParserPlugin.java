/*
 * Parses a syslog-style Linux log line from the event's "event" field and writes the extracted
 * values back into the same JsonObject. A header regex splits the line into priority, timestamp,
 * log source, program, pid and a trailing message, and the priority is turned into facility and
 * severity names. When the lowercased program is a key of EVENT_CATEGORIES, the message is tried
 * against the detail patterns that PATTERNS holds for that program in each listed category. The
 * first pattern that matches supplies named fields and the event category, plus an audit status
 * for login and password programs. The header timestamp is then converted to epoch seconds in the
 * current year; the constructor fills both static tables, so they are empty until an instance
 * exists.
 */
package plugins;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LinuxLogParserPlugin implements LogParserPlugin
{
	/**
	 * Groups: 1 digits inside an optional <...>, 2 a month-prefixed time ending in H:M:S, 3 the
	 * log source, 4 the program, 5 an optional pid inside brackets or similar delimiters, 6 the
	 * rest. Example: "<38>Jan  5 10:20:30 host1 sshd[123]: Failed password for root from h1 port
	 * 22" gives 38, "Jan  5 10:20:30", "host1", "sshd", "123", and group 6 " Failed password ..."
	 * once the ':' after the pid is consumed.
	 */
	private static final Pattern     					   PATTERN 				        = Pattern.compile("(?:<(\\d+)>)?((?:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\\s.*\\d+\\s+\\d+:\\d+:\\d+)\\s([a-zA-Z0-9\\-#\\.\\(\\)\\/%&\\s]{1,})\\s([\\w\\-]*)(?:[\\[\\-\\/:(](\\d+)[\\]\\-:)\\/])?(?:[\\[\\-:(])?(.*)");  
	/**
	 * Names capture groups 1 to 5 by position; group 6 has no name here, and parse reads it as the
	 * last group.
	 */
	private static final JsonArray    					   FIELDS 				        = new JsonArray().add("priority").add("timestamp").add("logsource").add("program").add("pid");	
	/**
	 * Category, then program key (plain, or "program|outcome"), then regex, then field names. The
	 * i-th name labels capture group i, so a pattern with more groups than names makes getString
	 * throw, which parse turns into an error result.
	 */
	private static final Map<String, Map<String, Map<Pattern, JsonArray>>> PATTERNS     = new HashMap<String, Map<String, Map<Pattern, JsonArray>>>();   
	/**
	 * Keys must be lowercase because parse lowercases the program before lookup. Every category
	 * named in a value must be a key of PATTERNS, since parse calls PATTERNS.get(category) without
	 * a null check.
	 */
	private static final Map<String, String>      		   EVENT_CATEGORIES 	        = new HashMap<String, String>();   
	/**
	 * The format has no year, so parse forces the current year onto each parsed time.
	 */
	private static final DateTimeFormatter 		   		   DATE_TIME_FORMATTER 	        = DateTimeFormat.forPattern("MMM dd HH:mm:ss");
	
	public LinuxLogParserPlugin() 
	{
		// Runs on every construction and re-puts the same keys into the shared static maps,
		// replacing what an earlier instance stored.
		init();
	}
	
	private void init() 
	{
		// Login keys carry an outcome suffix because parse appends "|failed" or "|success" to any
		// program whose categories include Login or Password Audit. unix_chkpwd has only a failed
		// entry, so its success lines find no detail pattern.
		PATTERNS.put("Linux Login Audit", Map.ofEntries(
			Map.entry("sshd|failed", Map.ofEntries(
		        Map.entry(Pattern.compile("Failed \\S+ for invalid user (\\S+) from (\\S+) port (\\d+)"), new JsonArray().add("user.name")
		        																													       .add("remote.ip")
		        																													       .add("port")), 
		        Map.entry(Pattern.compile("Failed \\S+ for illegal user (\\S+) from (\\S+) port (\\d+)"), new JsonArray().add("user.name")
							 																													    	    .add("remote.ip")
																																			    		   			   	    .add("port")),  
		        Map.entry(Pattern.compile("Failed \\S+ for (\\S+) from (\\S+) port (\\d+)"),             new JsonArray().add("user.name")
		        																													       .add("remote.ip")
		        																													       .add("port")),
		        Map.entry(Pattern.compile("Failed \\S+ for (\\S+) by"), 								 new JsonArray().add("user.name")),
		        Map.entry(Pattern.compile("failed \\S+ for (\\S+) by"), 								 new JsonArray().add("user.name")),
		        Map.entry(Pattern.compile("Failed to locally authenticate user (\\S+)"),                 new JsonArray().add("user.name")),
		        Map.entry(Pattern.compile("Login failed for user (\\S+) from host (\\S+)"),              new JsonArray().add("user.name")
		        																													       .add("remote.ip")),
		        Map.entry(Pattern.compile("pam_unix\\(sshd:auth\\):\\s+authentication\\s+failure;\\s+logname=.*uid=0\\s+euid=0\\s+tty=ssh\\s+ruser=(.*)rhost=(\\S+)\\s+user=(\\S+)"),       new JsonArray().add("remote.user")
		        																																				                   .add("remote.ip")
		        																																				                   .add("user.name"))
		    	)),
    		Map.entry("sshd|success", Map.ofEntries(
				Map.entry(Pattern.compile("Accepted \\S+ for (\\S+) from (\\S+) port (\\d+)"),           new JsonArray().add("user.name")
				 																													       .add("remote.ip")
				 																													       .add("port")),
				Map.entry(Pattern.compile("Successful \\S+ for (\\S+) by"), 									 new JsonArray().add("user.name")),
				Map.entry(Pattern.compile("pam_unix\\(sshd:auth\\):\\s+authentication\\s+success;\\s+logname=.*uid=0\\s+euid=0\\s+tty=ssh\\s+ruser=(.*)rhost=(\\S+)\\s+user=(\\S+)"),       new JsonArray().add("remote.user")
        																																								   .add("remote.ip")
        																																								   .add("user.name"))
			)),
			Map.entry("unix_chkpwd|failed", Map.ofEntries(
			    Map.entry(Pattern.compile("password check failed for user \\((\\w+)\\)$"),           new JsonArray().add("user.name"))
			)),
			Map.entry("su|failed", Map.ofEntries(
				Map.entry(Pattern.compile("FAILED SU to (.*) (.*) on"), 									 new JsonArray().add("remote.user.name")
		 																																				 .add("user.name")),
				Map.entry(Pattern.compile("FAILED su for (.*) by (.*)"),                   			   			 new JsonArray().add("remote.user.name")
                                                  																												 .add("user.name")),	
                Map.entry(Pattern.compile("Authentication failure for (.*) from (.*)"), 					 new JsonArray().add("remote.user.name")
        																																				 .add("user.name"))			                                                  						
			)),
			Map.entry("su|success", Map.ofEntries(
		 		Map.entry(Pattern.compile("Successful su for (.*) by (.*)"),   				 		   			 new JsonArray().add("remote.user.name")
                                               																													 .add("user.name"))	
		 	))
		));
		
		// Keyed with outcome suffixes for the same reason as the login table; passwd maps only to
		// this category.
		PATTERNS.put("Linux Password Audit", Map.ofEntries(
		    Map.entry("passwd|failed", Map.ofEntries(
			    Map.entry(Pattern.compile("user=(\\S+)"),                                             new JsonArray().add("username")),
 			    Map.entry(Pattern.compile("User\\s+(\\S+):"),                                         new JsonArray().add("username"))
		    )),
		    Map.entry("passwd|success", Map.ofEntries(
			    Map.entry(Pattern.compile("password changed for (\\S+)"),                             new JsonArray().add("username"))
	        ))
		));
		
		// These programs map to no login or password category, so their keys stay unsuffixed.
		PATTERNS.put("Linux User Audit", Map.ofEntries(
			Map.entry("useradd", Map.ofEntries(
			    Map.entry(Pattern.compile("name=(\\S+),\\s*UID=(\\d+),\\s*GID=(\\d+),\\s*home=(\\S+),\\s*shell=(\\S+)"), new JsonArray().add("username")
			    																																		  .add("user.id")
			    																																		  .add("group.id")
			    																																		  .add("home.directory")
			    																																		  .add("shell"))
		    )),
		    Map.entry("userdel", Map.ofEntries(
			    Map.entry(Pattern.compile("delete user (\\S+)"),                                      new JsonArray().add("username")),
              	Map.entry(Pattern.compile("account=(\\S+),group=(\\S+),gid=(\\d+),"),                 new JsonArray().add("username")
              																																	  .add("group.name")
              																																	  .add("group.id")),
			    Map.entry(Pattern.compile("account=(\\S+),uid=(\\d+),"),                              new JsonArray().add("username")
			    																														  .add("user.id"))
            )),
            Map.entry("usermod", Map.ofEntries(
                Map.entry(Pattern.compile("change user name (\\S+) to (\\S+)"),                		  new JsonArray().add("username")
                                                                                                                                          .add("new.username"))
            )) 
		));
		
		// sshd is also a Login Audit program, so its lookup key is always suffixed; this entry
		// must be "sshd|success", and a failed sshd line looks up "sshd|failed", which is absent
		// here, leaving only login patterns. cron is not suffixed.
		PATTERNS.put("Linux Logout Audit", Map.ofEntries(
			Map.entry("cron", Map.ofEntries(
				Map.entry(Pattern.compile("session closed for user (\\S+)"),                         new JsonArray().add("user.name"))
			)), 
			Map.entry("sshd|success", Map.ofEntries(
				Map.entry(Pattern.compile("session closed for user (\\S+)"),                         new JsonArray().add("user.name"))
			))
		));
		
		PATTERNS.put("Linux Service Audit", Map.ofEntries(
		    Map.entry("systemd", Map.ofEntries(
				Map.entry(Pattern.compile("(?:Started|Starting)\\s.*The\\s*(.*)\\.\\.\\."),                         		   new JsonArray().add("service.name")),	
                Map.entry(Pattern.compile("Stopping The (.*)\\..."),                         		   				   new JsonArray().add("service.name"))
	    	))
		));
		 
		// One map is shared by several program keys. Pattern keeps identity equality, so two
		// entries with the same regex text are still distinct keys and do not trip the
		// duplicate-key check of Map.ofEntries.
		Map<Pattern, JsonArray> fields = Map.ofEntries(
			Map.entry(Pattern.compile("type=(.+) msg=audit\\(.*\\):.* arch=\\w+ syscall=\\d+ success=\\S+ exit=\\S+ a0=\\w+ a1=\\w+ a2=\\w+ a3=\\w+ items=\\d+ ppid=\\d+ pid=\\d+ auid=\\d+ uid=\\d+ gid=\\d+ euid=\\d+ suid=\\d+ fsuid=\\d+ egid=\\d+ sgid=\\d+ fsgid=\\d+ tty=\\S+ ses=\\d+ comm=(.+) exe=(.+) key=\\(.+\\)"),     new JsonArray().add("type")
                                                                                                                                                                           						                        																								   .add("command")
                                                                                                                                                                           						                        																								   .add("process.path")),
      		Map.entry(Pattern.compile("type=(.+) msg=audit\\(.*\\):.* arch=\\w+ syscall=\\d+ success=\\S+ exit=\\S+ a0=\\w+ a1=\\w+ a2=\\w+ a3=\\w+ items=\\d+ ppid=\\d+ pid=\\d+ auid=\\d+ uid=\\d+ gid=\\d+ euid=\\d+ suid=\\d+ fsuid=\\d+ egid=\\d+ sgid=\\d+ fsgid=\\d+ tty=\\S+ ses=\\d+ comm=(.+) exe=(.+) key=(.+)"),             new JsonArray().add("type")
                                                                                                                                                                           						                                           .add("command")
                                                                                                                                                                           						                                           .add("process.path")
                                                                                                                                                                           						                                           .add("key")),
      		Map.entry(Pattern.compile("type=(.+) msg=audit\\(.*\\):.* arch=\\w+ syscall=\\d+ success=\\S+ exit=\\S+ a0=\\w+ a1=\\w+ a2=\\w+ a3=\\w+ items=\\d+ ppid=\\d+ pid=\\d+ auid=\\d+ uid=\\d+ gid=\\d+ euid=\\d+ suid=\\d+ fsuid=\\d+ egid=\\d+ sgid=\\d+ fsgid=\\d+ tty=\\S+ ses=\\d+ comm=(.+) exe=(.+)"),             new JsonArray().add("type")
                                                                                                                                                                           						                                           .add("command")
                                                                                                                                                                           						                                           .add("process.path"))
    	);
    	
		// The four audit-related program names reuse the same pattern map.
		PATTERNS.put("Linux System Call Audit", Map.ofEntries(
			Map.entry("tag_audit_log",  																					fields),
    	    Map.entry("audit",  																							fields),
    	    Map.entry("auditd", 																							fields),
	    	Map.entry("audispd", 																							fields)
		));
		
		// Reassigning the local does not touch the maps already stored, which keep their own
		// reference.
		fields = Map.ofEntries(
            Map.entry(Pattern.compile("group=(\\S+),\\s*gid=(\\d+)"),                                             new JsonArray().add("group.name")
		        																																      .add("group.id")), 
		    Map.entry(Pattern.compile("(?:removed shadow group|removed group) (\\S+) owned by (\\S+)"),           new JsonArray().add("group.name")
			                                                   																								  .add("user.name"))
		);
		
		// useradd gets its own patterns; userdel and groupdel share the map built just above.
		PATTERNS.put("Linux User Group Audit", Map.ofEntries(
		    Map.entry("useradd", Map.ofEntries(
			    Map.entry(Pattern.compile("name=(\\S+),\\s*GID=(\\d+)"),                                          new JsonArray().add("group.name")
		        																												   				  .add("group.id")), 
			    Map.entry(Pattern.compile("group=(\\S+),\\s*gid=(\\d+)"),                                         new JsonArray().add("group.name")
		        																													   			  .add("group.id")) 
           	)),
       		Map.entry("userdel",  fields),
       		Map.entry("groupdel", fields)
		));
		
		// " {2}cwd=" requires exactly two spaces before "cwd=" in the message.
		fields = Map.ofEntries(
			Map.entry(Pattern.compile("type=(.+) msg=audit\\(.*\\):.* item=\\d+\\s.*name=(.+) inode=\\d+ dev=\\S+ mode=(\\d+) ouid=(\\d+)"),         new JsonArray().add("type")
			    																																									       .add("file.name")
			    																																									       .add("file.mode")
			    																																									       .add("user.id")),
			Map.entry(Pattern.compile("type=(.+) msg=audit\\(.*\\):.* item=\\d+\\s.*name=(.+) inode=\\d+ dev=\\S+ mode=(\\d+)"),                     new JsonArray().add("type")
			    																																									       .add("file.name")
			    																																									       .add("file.mode")),
			Map.entry(Pattern.compile("node=(.+) type=(.+) msg=audit\\(.*\\):.* {2}cwd=(.+)"),             								 new JsonArray().add("node")
			    																																									       .add("type")
			    																																									       .add("current.working.directory")),
			Map.entry(Pattern.compile("type=(.+) msg=audit\\(.*\\):.* {2}cwd=(.+)"),                   						     new JsonArray().add("type")
			    																																									       .add("current.working.directory"))
	    );
	    
	    PATTERNS.put("Linux File Audit", Map.ofEntries(
			Map.entry("tag_audit_log",  fields),
	    	Map.entry("audit",  		fields),
	    	Map.entry("auditd", 		fields),
	    	Map.entry("audispd", 		fields)
    	));
    	
    	// These patterns have no capture groups, so a match sets only "event.category"; the group
    	// loop in parse runs zero times.
    	fields = Map.ofEntries(
    		Map.entry(Pattern.compile("Initializing cgroup subsys cpuset"),                                    new JsonArray().add("system.status")),
                Map.entry(Pattern.compile("System is powering down."),                                                 new JsonArray().add("system.status")),
      		Map.entry(Pattern.compile("main process \\(\\d+\\) killed by TERM signal"),                            new JsonArray().add("system.status")),
    		Map.entry(Pattern.compile("main process \\(\\d+\\) terminated with status"),                              new JsonArray().add("system.status"))
    	);
    	
		// audispd also appears under System Call and File Audit, so all three of its maps are
		// searched together.
		PATTERNS.put("Linux Power Audit", Map.ofEntries(
    	    Map.entry("rsyslogd",  fields),
    	    Map.entry("kernel",    fields),
    	    Map.entry("systemd",   fields),
	    	Map.entry("audispd",   fields)		
		));
    	
    	// The first pattern needs a literal "hostname=?"; the second captures a real hostname into
    	// "remote.ip"; the third skips everything between exe and terminal.
    	fields = Map.ofEntries(
			Map.entry(Pattern.compile("type=(.+) msg=audit\\(.*\\):.* user pid=\\d+ uid=(\\d+) auid=\\d+ ses=\\d+ msg=\\S+ acct=(.+) exe=(.+) hostname=\\? addr=\\S+ terminal=(\\S+) res=(\\S+)"),        new JsonArray().add("type")
			    																																									     .add("user.id")
			   																																	                                     .add("user.name")
		     																																	                                     .add("process.path")
		     																																	                                     .add("terminal")
			     																																	                                     .add("audit.status")),
			Map.entry(Pattern.compile("type=(.+) msg=audit\\(.*\\):.* user pid=\\d+ uid=(\\d+) auid=\\d+ ses=\\d+ msg=\\S+ acct=(.+) exe=(.+) hostname=(\\S+) addr=\\S+ terminal=(\\S+) res=(\\S+)"),    new JsonArray().add("type")
			    																																									     .add("user.id")
			    																																									     .add("user.name")
		     																																	                                     .add("process.path")
		     																																	                                     .add("remote.ip")
		     																																	                                     .add("terminal")
		     																																	                                     .add("audit.status")),
			Map.entry(Pattern.compile("type=(.+) msg=audit\\(.*\\):.* user pid=\\d+ uid=(\\d+) auid=\\d+ ses=\\d+ msg=\\S+ acct=(.+) exe=(.+)\\s.*terminal=(\\S+) res=(\\S+)"),                 new JsonArray().add("type")
			    																																									     .add("user.id")
			    																																									     .add("user.name")
		     																																	                                     .add("process.path")
		     																																	                                     .add("terminal")
		     																																	                                     .add("audit.status"))
		);

 		// audispd is absent here, and its EVENT_CATEGORIES value likewise omits Process Audit.
 		PATTERNS.put("Linux Process Audit", Map.ofEntries(
 			Map.entry("tag_audit_log", 	fields),
	    	Map.entry("audit", 			fields),
	    	Map.entry("auditd", 		fields)
       	));

    	// Each value is split on "," in parse, so category names must not contain commas or extra
    	// spaces.
    	EVENT_CATEGORIES.put("sshd",   "Linux Login Audit,Linux Logout Audit");
    	EVENT_CATEGORIES.put("su",     "Linux Login Audit");
    	EVENT_CATEGORIES.put("cron",   "Linux Logout Audit");
    	EVENT_CATEGORIES.put("passwd", "Linux Password Audit");
    	EVENT_CATEGORIES.put("unix_chkpwd", "Linux Login Audit");
    	EVENT_CATEGORIES.put("userdel",   		 "Linux User Audit,Linux User Group Audit");
    	EVENT_CATEGORIES.put("useradd",   		 "Linux User Audit,Linux User Group Audit");
    	EVENT_CATEGORIES.put("usermod",   		 "Linux User Audit");
    	EVENT_CATEGORIES.put("groupdel",   		 "Linux User Group Audit");
    	EVENT_CATEGORIES.put("audit",     		 "Linux Process Audit,Linux System Call Audit,Linux File Audit");
    	EVENT_CATEGORIES.put("auditd",    		 "Linux Process Audit,Linux System Call Audit,Linux File Audit");
    	EVENT_CATEGORIES.put("tag_audit_log",    "Linux Process Audit,Linux System Call Audit,Linux File Audit");
    	EVENT_CATEGORIES.put("audispd",   		 "Linux System Call Audit,Linux File Audit,Linux Power Audit");
    	EVENT_CATEGORIES.put("systemd",   		 "Linux Power Audit,Linux Service Audit");
    	EVENT_CATEGORIES.put("kernel",    		 "Linux Power Audit");
    	EVENT_CATEGORIES.put("rsyslogd",    	 "Linux Power Audit");
	}
	
	/**
	 * Mutates the event in place: reads "event", "event.received.time" and optionally
	 * "event.timezone", and adds the parsed keys. Any exception is caught and reported through the
	 * returned string.
	 */
	@Override
    public String parse(JsonObject event) 
    {
    	boolean         parsed         		 = false;
		String          auditStatus    		 = "failed";
    	String          program        		 = null;
    	String          message        		 = null;
	    String          error          		 = String.format("Unable to parser log, reason: %s", "Unknown");
	    Matcher         matcher		   		 = null;
	    Map.Entry<Pattern, JsonArray> current;
    	// Fallback written to "timestamp" at the end whenever the header time is not parsed; it is
    	// null if the event has no received time.
    	Long            timestamp      		 = event.getLong("event.received.time");
    	
    	try
    	{
			// find searches, so the header may start after leading text; a missing "event" string
			// throws here and ends in the catch.
			matcher = PATTERN.matcher(event.getString("event"));
			
			if (matcher.find()) 
		    {
		    	// Set before extraction; a later exception resets it, but keys already put on the
		    	// event stay there.
		    	parsed = true;
		    	
		    	int index = 1;
		    	
		    	// Only groups 1 to 5 are copied; group 6 is read separately below.
		    	for (; index <= FIELDS.size(); ++index) 
		    	{
		    		// Optional groups such as priority and pid are null when absent, so their keys
		    		// are simply not set.
		    		if (matcher.group(index) != null &&
		    			!matcher.group(index).isEmpty())
		    		{
		    			// Trim is needed because the log source group may end in whitespace.
		    			event.put(FIELDS.getString(index-1), matcher.group(index).trim());
		    		}
		    	}
		    	
		    	if (event.getValue("priority") != null)
		    	{
		    		// Priority is facility times 8 plus level; for 38, facility is 4 and level is
		    		// 38 minus 32, which is 6.
		    		int facility = Integer.parseInt(event.getString("priority")) / 8;
					int logLevel = Integer.parseInt(event.getString("priority")) - facility * 8;
		    	
		    		// Lookups use the decimal code as a string; a code with no entry leaves the
		    		// key unset.
		    		if (FACILITIES.getString(String.valueOf(facility)) != null)
		    		{
		    			event.put("facility", FACILITIES.getString(String.valueOf(facility)));
		    		}
		    		
		    		if (SEVERITIES.getString(String.valueOf(logLevel)) != null)
		    		{
		    			event.put("severity", SEVERITIES.getString(String.valueOf(logLevel)));
		    		}
		    	}
		    	
		    	if (event.getValue("program") != null) 
		    	{
		    		// Lowercasing lets "SSHD" and "sshd" find the same categories.
		    		program = String.valueOf(event.getValue("program")).toLowerCase();
		    		
		    		if (EVENT_CATEGORIES.containsKey(program))
		    		{
		    			// Group 6 must be read now, before matcher is replaced by the detail
		    			// matchers below.
		    			message   = matcher.group(matcher.groupCount()).trim();
		    			
		    			// Checks the whole raw line and is case-sensitive: "fail" already covers
		    			// "failure" and "failed", while "FAILED" and "Failed" need their own
		    			// checks. "Accepted password" contains none of these and gives "success".
		    			auditStatus = (event.getString("event").contains("failure")     ||
		    						   event.getString("event").contains("fail")        ||
		    						   event.getString("event").contains("FAILED")      ||
		    						   event.getString("event").contains("Failed")      ||
		    						   event.getString("event").contains("failed")      ||
		    						   event.getString("event").contains("invalid")     ||
		    						   event.getString("event").contains("Invalid"))    ? "failed" : "success";
		    			
		    			String eventCategory 	  = EVENT_CATEGORIES.get(program);
		    			
		    			// Patterns from all of the program's categories are merged into one pool.
		    			// categoryByPattern remembers which category each came from.
		    			Map<Pattern, JsonArray> fieldsByPattern = new HashMap<Pattern, JsonArray>();
		    			Map<Pattern, String> categoryByPattern = new HashMap<Pattern, String>();
		    			
		    	
		    			// Marks programs whose patterns are keyed by outcome and whose events get
		    			// an "audit.status".
		    			boolean isAuditStatus = false;
		    			
		    			// login and password patterns are keyed by program and outcome
		    			if (eventCategory.contains("Linux Login Audit") ||
		    				eventCategory.contains("Linux Password Audit"))
		    			{
		    				isAuditStatus = true;
		    				// For example, "sshd" becomes "sshd|failed". This suffixed key is used
		    				// for every category of the program, so its entries in other categories
		    				// are keyed by program and outcome too.
		    				program += "|" + auditStatus;
		    			}
	
		    		    // A category with no entry for this key contributes nothing; for
		    		    // "unix_chkpwd|success" no category does, and the loop below runs zero
		    		    // times.
		    		    for (String category : eventCategory.split(","))
		    		    {
		    		        if (PATTERNS.get(category).get(program) != null)
		    		        {
		    		            for(Map.Entry<Pattern, JsonArray> entry : PATTERNS.get(category).get(program).entrySet())
		    		            {
		    		                fieldsByPattern.put(entry.getKey(), entry.getValue());
		    		                categoryByPattern.put(entry.getKey(), category);
		    		            }
		    		        }
		    		    }
		    			
		    			// Patterns are tried in HashMap iteration order, not declaration order,
		    			// and the first that finds a match ends the search.
		    			for (Iterator<Map.Entry<Pattern, JsonArray>> entries = fieldsByPattern.entrySet().iterator(); entries.hasNext(); ) 
		    			{
		    				current = entries.next();
		    				// find lets a detail pattern match anywhere in the message, not only
		    				// from its start.
		    				matcher = current.getKey().matcher(message);
		    					
		    				if (matcher.find()) 
		    				{
		    					// Group i is stored under name i-1 of the pattern's field list;
		    					// blank groups are skipped.
		    					for (index = 1; index <= matcher.groupCount(); ++index) 
		    					{
		    						if (matcher.group(index) != null &&
		    							!matcher.group(index).trim().isEmpty())
		    						{
		    							event.put(current.getValue().getString(index-1), matcher.group(index).trim());
		    						}
		    					}
		    					
		    					// Set even when the pattern has no groups, so a match always
		    					// records its category.
		    					event.put("event.category", categoryByPattern.get(current.getKey()));
		    					
								if (isAuditStatus)
								{
									event.put("audit.status", auditStatus);
								}
								
		    					break;
		    				}
		    			}
		    		}
		    	}
		    	
		    	// Present after any header match, since group 2 cannot be empty.
		    	if (event.containsKey("timestamp")) 
		    	{				
		    		if (event.containsKey("event.timezone")) 
		    		{
		    			// An unknown zone ID makes forID throw. The catch then returns the error,
		    			// and the timestamp stays at the received time.
		    			timestamp = DATE_TIME_FORMATTER.withZone(DateTimeZone.forID(event.getString("event.timezone")))
		    					                       .parseDateTime(event.getString("timestamp").replaceAll("\\s+", " "))
		    					                       .withYear(DateTime.now().getYear())
		    					                       .getMillis() / 1000;
		    		}
		    		else 
		    		{
		    			// Without "event.timezone" the formatter uses the JVM default zone. Runs
		    			// of whitespace collapse first, so two spaces before a one-digit day
		    			// become one.
		    			timestamp = DATE_TIME_FORMATTER.parseDateTime(event.getString("timestamp").replaceAll("\\s+", " "))
		    							               .withYear(DateTime.now().getYear())
		    							               .getMillis() / 1000;
		    		}
		    			
		    		// Must run before the final put, which replaces the timestamp string with a
		    		// number. The stored message keeps the priority, source and program text.
		    		event.put("message", event.getString("event").replace(event.getString("timestamp"), "").trim());
		    	}
			} 
			else 
			{
				// parsed stays false, so this text is returned and only the received time is
				// written below.
				error = String.format("Unable to parser log, reason: %s", "No match found");
			}
    	}
    	catch (Exception exception) 
    	{
    		// Covers failed number, zone or date parsing and missing input alike; the exception
    		// message becomes the reason.
    		parsed = false;
    		error = String.format("Unable to parser log, reason: %s", exception.getMessage());
    	}

    	// Always written: parsed epoch seconds on success, otherwise the received time, replacing
    	// the header's timestamp string.
    	event.put("timestamp", timestamp);
		
		// A null result means the header matched and was read. Otherwise the error text is
		// returned.
		return (parsed ? null : error);
    }
}
