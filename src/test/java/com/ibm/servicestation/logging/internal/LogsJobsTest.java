/*
 * Drives three support jobs through an administrator session and checks each result: audited
 * actions in the activity log and clearing them, the ZIP download of the workspace's logs
 * directory, and trace levels. Trace levels are set both through the v2 support handler and
 * through the older support form. Every test gets its session from administrator(). The trace test
 * reads the discovery server's properties file to see which of its levels an update wrote, and
 * resets both levels to INFO in a finally block.
 */
package com.ibm.servicestation.logging.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.servicestation.launcher.Program;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.logging.LogLevel;
import com.ibm.servicestation.utils.Locations;

import java.io.File;
import java.io.FileInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.wink.json4j.JSONObject;
import org.junit.Test;

/**
 * The activity log, the log download and the support page's log levels.
 */
public class LogsJobsTest {

	/**
	 * The trace test loads this file after an update: discMgrLevel is expected to reach the
	 * Discover key, while the Proxy key stays at INFO.
	 */
	private static final String COLLATION = "/opt/ibm/taddm/dist/etc/collation.properties";

	/**
	 * Each test's session has fetched the setup wizard before making its own requests.
	 */
	private static Program administrator() throws Exception {
		Program p = Program.administrator();
		p.v2("GET", "/v2/setupwizard/getSetupWizard");
		return p;
	}

	@Test
	public void activityLogShowsAnAuditedActionUntilCleared() throws Exception {
		Program p = administrator();
		// Resuming the services is the audited action, and its entry is expected first on page 1,
		// so the newest entry leads the list.
		assertTrue(p.v2("POST", "/v2/shutdown/ajaxResume").getBoolean("success"));
		JSONObject entries = p.v2("GET", "/v2/logs/getLogEntries", "page", "1", "entriesPerPage", "5").getJSONObject("payload");
		JSONObject first = entries.getJSONArray("entries").getJSONObject(0);
		assertEquals("The appliance services were resumed by admin.", first.getString("message"));
		assertEquals("labelAuditLifecycleResume", first.getString("label"));

		JSONObject entry = p.v2("GET", "/v2/logs/getLogEntry", "id", first.getString("id")).getJSONObject("payload").getJSONObject("entry");
		assertEquals(first.getString("message"), entry.getString("message"));

		JSONObject cleared = p.v2("POST", "/v2/logs/ajaxClear");
		assertEquals("The activity log was cleared.", cleared.getJSONArray("systemMessages").getJSONObject(0).getString("message"));
		// Asked without paging, the list must report a total of 0, so clearing leaves no entry,
		// not even one recording the clear itself.
		assertEquals(0, p.v2("GET", "/v2/logs/getLogEntries").getJSONObject("payload").getInt("total"));
	}

	@Test
	public void logDownloadIsAZipOfTheLogs() throws Exception {
		Program p = administrator();
		File logs = new File(Locations.getWorkspace(), "logs");
		// A file in a subdirectory shows that the archive takes nested files too; it is checked as
		// logs/test/download.log at the end.
		File file = new File(logs, "test/download.log");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "a line".getBytes(StandardCharsets.UTF_8));
		HttpResponse<String> res = p.get("/logs/download");
		assertEquals(200, res.statusCode());
		assertEquals("application/zip", res.headers().firstValue("Content-Type").get());
		// A ZIP archive starts with the bytes "PK", and entry names are stored as plain text in
		// its headers, so string checks on the body can find each path.
		assertTrue(res.body().startsWith("PK"));
		// Only the top-level files are listed here; each must appear under the logs/ prefix, so a
		// file app.log must show up as logs/app.log.
		for (String name : logs.list()) {
			if (new File(logs, name).isFile()) {
				assertTrue(name, res.body().contains("logs/" + name));
			}
		}
		assertTrue(res.body().contains("logs/test/download.log"));
	}

	@Test
	public void traceLevelsOfTheApplianceAndTheDiscoveryServer() throws Exception {
		Program p = administrator();
		try {
			assertTrue(p.v2("POST", "/v2/support/ajaxUpdateTraceInfo", "level", "DEBUG", "discMgrLevel", "DEBUG").getBoolean("success"));
			assertEquals(LogLevel.DEBUG, Log.getGlobalLogLevel());
			Properties collation = new Properties();
			try (FileInputStream in = new FileInputStream(COLLATION)) {
				collation.load(in);
			}
			assertEquals("DEBUG", collation.getProperty("com.collation.log.level.vm.Discover"));
			assertEquals("INFO", collation.getProperty("com.collation.log.level.vm.Proxy"));
			JSONObject info = p.v2("GET", "/v2/support/getTraceInfo").getJSONObject("payload");
			assertEquals("DEBUG", info.getString("level"));
			assertEquals("DEBUG", info.getString("discMgrLevel"));

			assertTrue(p.get("/support/edit").body().contains("<option value=\"DEBUG\" selected>"));
			// The older form answers with a 302 redirect and changes the global level just as the
			// v2 handler does.
			assertEquals(302, p.post("/support/update", "level", "WARN").statusCode());
			assertEquals(LogLevel.WARN, Log.getGlobalLogLevel());
			// only the appliance's level changes
			assertTrue(p.v2("POST", "/v2/support/ajaxUpdateTraceInfo", "level", "ERROR").getBoolean("success"));
			assertEquals(LogLevel.ERROR, Log.getGlobalLogLevel());
		} finally {
			// Runs even when an assertion failed, so neither the appliance's global level nor the
			// discovery server's file carries DEBUG or ERROR into other tests.
			p.v2("POST", "/v2/support/ajaxUpdateTraceInfo", "level", "INFO", "discMgrLevel", "INFO");
		}
	}
}
