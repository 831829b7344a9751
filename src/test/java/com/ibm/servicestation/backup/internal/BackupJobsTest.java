/*
 * Drives the backup page's REST endpoints as an administrator Program: the configuration summary
 * first, then a full backup-and-restore cycle. The cycle saves a restart schedule with hour 4,
 * takes a password-protected backup, downloads its zip, and changes the hour to 5. It then
 * restores and checks that the schedule text is back to the saved value. The control service's
 * restart time is the signal that the restore finished: the test waits for it to be set, runs the
 * restart at once, and waits for it to clear.
 */
package com.ibm.servicestation.backup.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.servicestation.control.IControl;
import com.ibm.servicestation.launcher.Program;
import com.ibm.servicestation.logging.Log;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.Assume;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

import stubs.AdminSession;

/**
 * The backup page's jobs: the configuration summary, a backup protected by its password, its download and its
 * restore, which brings a setting back and restarts the appliance.
 */
public class BackupJobsTest {

	/**
	 * The same password goes into the backup and the successful restore; the failing restore uses
	 * a different one.
	 */
	private static final String PASSWORD = "Backup-pass1";

	/**
	 * Fails the test on any status but 200, so a broken download stops here rather than as a
	 * puzzling restore error.
	 */
	private static byte[] download(Program p, String path) throws Exception {
		HttpResponse<byte[]> res = p.getBytes(path);
		assertEquals(200, res.statusCode());
		return res.body();
	}

	/**
	 * The zip and password go as multipart fields "file" and "restorePassword". The body is parsed
	 * whether the restore succeeded or not, so a rejection's systemMessages can be read.
	 */
	private static JSONObject restore(Program p, byte[] zip, String password) throws Exception {
		return new JSONObject(p.multipart("/v2/backup/ajaxRestore", "restorePassword", password, "file", zip).body());
	}

	/**
	 * Needs at least one system message; with an empty array getJSONObject(0) throws.
	 */
	private static String firstMessage(JSONObject res) throws Exception {
		return res.getJSONArray("systemMessages").getJSONObject(0).getString("message");
	}

	/**
	 * The formatted schedule is compared as a whole string, so a change in any field makes two
	 * readings differ.
	 */
	private static String restartSchedule(Program p) throws Exception {
		return p.v2("GET", "/v2/schedrestart/getJobInfo").getJSONObject("payload").getJSONObject("jobInfo")
				.getJSONObject("schedule").getString("formatted");
	}

	/**
	 * Every field but the hour is fixed, so the two schedules in the restore test differ only in
	 * hour 4 versus 5.
	 */
	private static void putRestartSchedule(Program p, String hour) throws Exception {
		assertTrue(p.v2("POST", "/v2/schedrestart/putJobSchedule", "enabled", "true", "weekday", "2", "monthday", "1,15",
				"hour", hour, "minute", "30").getBoolean("success"));
	}

	@Test
	public void summaryOfTheConfiguration() throws Exception {
		Program p = Program.administrator();
		// connection settings never saved, as on a fresh appliance: the summary shows a direct connection
		Configuration[] saved = AdminSession.service(ConfigurationAdmin.class)
				.listConfigurations("(service.pid=com.ibm.servicestation.PrimaryConnectivityPath)");
		// ConfigurationAdmin.listConfigurations answers null, not an empty array, when nothing
		// matches.
		if (saved != null) {
			saved[0].delete();
		}
		JSONObject res = p.v2("GET", "/v2/backup/ajaxView");
		assertTrue(res.toString(), res.getBoolean("success"));
		JSONObject config = res.getJSONObject("payload").getJSONObject("config");
		JSONArray log = config.getJSONArray("log");
		// The log section holds label/value objects, and the entry at index 1 carries "Log level".
		assertEquals(Log.getGlobalLogLevel().getName(), log.getJSONObject(1).getString("Log level"));
		assertEquals("direct", config.getJSONArray("connect").getJSONObject(1).getString("Connection type"));
	}

	@Test
	public void backupAndRestoreBringTheSettingsBack() throws Exception {
		// the restore restarts the appliance: only inside the appliance OS's stand-in, never on this machine
		Assume.assumeTrue(Files.readAllLines(Paths.get("/proc/mounts")).stream().anyMatch(l -> l.contains(" /etc overlay ")));
		Program p = Program.administrator();
		// Hour 4 is the value the backup captures and the restore must bring back.
		putRestartSchedule(p, "4");
		String saved = restartSchedule(p);
		JSONObject res = p.v2("POST", "/v2/backup/ajaxBackup", "backupPassword", PASSWORD, "confirmPassword", PASSWORD);
		assertTrue(res.toString(), res.getBoolean("success"));
		JSONObject info = p.v2("GET", "/v2/backup/getBackupInfo/backup.zip").getJSONObject("payload");
		assertTrue(info.getString("lastBackup").startsWith("The last backup was taken on "));
		assertEquals("backup.zip", info.getString("downloadFileName"));
		byte[] zip = download(p, "/backup/download/backup.zip");

		// Changed after the backup, so only a working restore turns the schedule back to hour 4.
		putRestartSchedule(p, "5");
		// A wrong password is rejected with a message, before anything is restored.
		assertEquals("The password does not match the password of the backup file.", firstMessage(restore(p, zip, "Wrong-pass1")));
		res = restore(p, zip, PASSWORD);
		assertTrue(res.toString(), res.getBoolean("success"));
		assertEquals("The restore was started. The appliance restarts when it is complete.", firstMessage(res));

		BundleContext ctx = Program.main().getFramework().getBundleContext();
		IControl control = ctx.getService(ctx.getServiceReference(IControl.class));
		// Polls at most 100 times every 100 ms, about 10 seconds, and stops as soon as a restart
		// is pending; a timeout is caught by the assertions below.
		for (int i = 0; i < 100 && control.getRestartTime() == null; i++) {
			Thread.sleep(100);
		}
		assertEquals(saved, restartSchedule(p));
		JSONArray entries = p.v2("GET", "/v2/logs/getLogEntries").getJSONObject("payload").getJSONArray("entries");
		// The newest entry comes first: index 0 is the restart request and index 1 the restore
		// that caused it.
		assertEquals("A restart of the appliance was requested by admin.", entries.getJSONObject(0).getString("message"));
		assertEquals("The configuration was restored from a backup by admin.", entries.getJSONObject(1).getString("message"));
		// the restart the restore asked for, carried out at once
		control.restart("tester", 0);
		// Waits, again for about 10 seconds at most, until the restart time clears.
		for (int i = 0; i < 100 && control.getRestartTime() != null; i++) {
			Thread.sleep(100);
		}
	}
}
