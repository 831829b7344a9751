/*
 * Covers the persistent jobs behind the schedrestart and DiscoverySchedule PIDs. A schedule saved
 * through the handlers shows up as sleeping PersistentJob timers named "Schedule <pid>", a run
 * lands in the job history, and a history file left mid-run is read back as interrupted. The
 * discovery schedules are written straight into Configuration Admin and read back through the IJob
 * service. The helpers look services up in the framework that Program starts on first use, and
 * waitFor polls for up to 10 s before asserting.
 */
package com.ibm.servicestation.jobs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.servicestation.control.IControl;
import com.ibm.servicestation.jobs.IJob;
import com.ibm.servicestation.jobs.IJobHistoryEntry;
import com.ibm.servicestation.jobs.RepeatedDateSchedule;
import com.ibm.servicestation.jobs.Schedule;
import com.ibm.servicestation.launcher.Program;
import com.ibm.servicestation.utils.DateTimeFormat;
import com.ibm.servicestation.utils.Locations;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Assume;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * The persistent jobs: a schedule saved through the handlers is timed, a run is recorded in the job history,
 * the discovery schedules are read from their settings.
 */
public class ScheduledJobsTest {

	private static final String RESTART_PID = "com.ibm.servicestation.schedrestart";
	private static final String DISCOVERY_PID = "com.ibm.servicestation.DiscoverySchedule";

	/**
	 * Program.client starts the program only once; later calls just return the running framework's
	 * context.
	 */
	static BundleContext context() throws Exception {
		Program.client();
		return Program.main().getFramework().getBundleContext();
	}

	static <T> T service(Class<T> type, String filter) throws Exception {
		// Takes the first matching reference; with no match the empty collection's iterator throws
		// NoSuchElementException.
		return context().getService(context().getServiceReferences(type, filter).iterator().next());
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Tests the condition up to 100 times, 100 ms apart, then asserts it once more, so a
		// timeout fails with an AssertionError.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Counts the PersistentJob instances with that name in SLEEPING state, that is, scheduled to
	 * run later and not running now.
	 */
	private static long timers(String pid) {
		String name = "Schedule " + pid;
		return java.util.Arrays.stream(Job.getJobManager().find(PersistentJob.class))
				.filter(j -> j.getName().equals(name) && j.getState() == Job.SLEEPING).count();
	}

	@Test
	public void restartScheduleSavedThroughTheHandlerIsTimed() throws Exception {
		Program p = Program.administrator();
		// Builds "1,2,…,31"; with every weekday also allowed, the next run depends only on the
		// time of day.
		StringBuilder monthDays = new StringBuilder("1");
		for (int d = 2; d <= 31; d++) {
			monthDays.append(',').append(d);
		}
		assertTrue(p.v2("POST", "/v2/schedrestart/putJobSchedule", "enabled", "true", "weekday", "1,2,3,4,5,6,7",
				"monthday", monthDays.toString(), "hour", "3", "minute", "45").getBoolean("success"));
		JSONObject info = p.v2("GET", "/v2/schedrestart/getJobInfo").getJSONObject("payload").getJSONObject("jobInfo");
		assertEquals(3, info.getJSONObject("schedule").getInt("hour"));
		assertEquals(45, info.getJSONObject("schedule").getInt("minute"));
		Calendar next = Calendar.getInstance();
		// The expected next run is today at 03:45 unless that time has been reached; at 03:45
		// exactly, 225 >= 225 moves it to tomorrow.
		if (next.get(Calendar.HOUR_OF_DAY) * 60 + next.get(Calendar.MINUTE) >= 3 * 60 + 45) {
			next.add(Calendar.DAY_OF_MONTH, 1);
		}
		next.set(Calendar.HOUR_OF_DAY, 3);
		next.set(Calendar.MINUTE, 45);
		next.set(Calendar.SECOND, 0);
		// The expected time is built in local time and compared in the Compact format.
		assertEquals(DateTimeFormat.Compact.format(next), info.getString("nextPerformanceTS"));
		// Exactly one timer must be sleeping, so saving did not leave a second one behind.
		waitFor(() -> timers(RESTART_PID) == 1);

		assertTrue(p.v2("POST", "/v2/schedrestart/putJobSchedule", "enabled", "false").getBoolean("success"));
		info = p.v2("GET", "/v2/schedrestart/getJobInfo").getJSONObject("payload").getJSONObject("jobInfo");
		assertTrue(info.isNull("schedule"));
		// Disabling clears the schedule and cancels its timer as well.
		waitFor(() -> timers(RESTART_PID) == 0);
	}

	@Test
	public void runIsRecordedInTheHistory() throws Exception {
		// the run restarts the appliance: only inside the appliance OS's stand-in, never on this machine
		Assume.assumeTrue(Files.readAllLines(Paths.get("/proc/mounts")).stream().anyMatch(l -> l.contains(" /etc overlay ")));
		IJob job = service(IJob.class, "(service.pid=" + RESTART_PID + ")");
		IControl control = service(IControl.class, null);
		job.runNow("tester");
		Program p = Program.administrator();
		JSONObject last = null;
		// Polls up to 50 × 100 ms for the newest history entry to complete; if it never completes,
		// last keeps the latest read and the asserts below report it.
		for (int i = 0; i < 50; i++) {
			JSONObject info = p.v2("GET", "/v2/schedrestart/getJobInfo").getJSONObject("payload").getJSONObject("jobInfo");
			last = info.getJSONArray("jobHistory").getJSONObject(0);
			if ("labelStatusJobHistComplete".equals(last.getString("labelStateText"))) {
				break;
			}
			Thread.sleep(100);
		}
		assertEquals("tester", last.getString("initiator"));
		assertEquals("labelStatusJobHistComplete", last.getString("labelStateText"));
		assertEquals("labelJobRestartRequested", last.getString("statusMessage"));
		// The run only asked IControl for a restart, which is still pending.
		assertNotNull(control.getRestartTime());
		// carried out at once rather than after the delay
		control.restart("tester", 0);
		waitFor(() -> control.getRestartTime() == null);
	}

	@Test
	public void anUnfinishedRunIsCompletedAsInterrupted() throws Exception {
		String pid = "test.interrupted";
		// The entry is created at 1000 and started at 2000 but never finished, as a run cut off
		// midway would leave it.
		HistoryEntry running = new HistoryEntry(pid, "Test", "tester", 1000L);
		running.started(2000L);
		File file = new File(Locations.getWorkspace(), "jobs/history/" + pid + ".json");
		file.getParentFile().mkdirs();
		// Written as a one-element JSON array into the workspace history file named after the pid.
		Files.write(file.toPath(), new JSONArray().put(running.toJSON()).toString().getBytes(StandardCharsets.UTF_8));

		// Reading the last entry completes it: state COMPLETE, a CANCEL result carrying the
		// INTERRUPTED message, and the start time 2000 as its performance time.
		IJobHistoryEntry read = new JobHistorian().getLastJobHistory(pid);
		assertEquals(HistoryEntry.COMPLETE, read.getState());
		assertEquals(IStatus.CANCEL, read.getResult().getSeverity());
		assertEquals(JobHistorian.INTERRUPTED, read.getResult().getMessage());
		assertEquals(2000L, read.getPerformanceTime().getTimeInMillis());
		JSONObject saved = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONObject(0);
		// The completed state is also written back to the file.
		assertEquals(HistoryEntry.COMPLETE, saved.getInt("state"));
	}

	@Test
	public void discoverySchedulesAreListedByNameAndOnlyEnabledOnesTimed() throws Exception {
		ConfigurationAdmin admin = service(ConfigurationAdmin.class, null);
		Configuration config = admin.getConfiguration(DISCOVERY_PID, "?");
		Hashtable<String, Object> d = new Hashtable<>();
		// Each schedule sits under an id key: the bare key holds its name, and .pids, .schedule
		// and .enabled hold its scope sets, external form and switch.
		d.put("a1", "weekly");
		d.put("a1.pids", "set1,set2");
		d.put("a1.schedule", "0|22|*|*|sat");
		d.put("a1.enabled", Boolean.TRUE);
		d.put("b2", "Daily");
		d.put("b2.schedule", "30|1|*|*|*");
		d.put("b2.pids", "Full Discovery");
		d.put("b2.enabled", Boolean.FALSE);
		d.put("state", "disabled");
		config.update(d);
		IJob job = service(IJob.class, "(service.pid=" + DISCOVERY_PID + ")");
		// The configuration update reaches the job asynchronously, so the test waits for both
		// schedules.
		waitFor(() -> job.getScheduleList().size() == 2);
		List<Schedule> list = job.getScheduleList();
		RepeatedDateSchedule first = (RepeatedDateSchedule) list.get(0);
		RepeatedDateSchedule second = (RepeatedDateSchedule) list.get(1);
		// The list is ordered by name, so "Daily" comes before "weekly".
		assertEquals("Daily", first.getScheduleName());
		assertFalse(first.isEnabled());
		assertEquals("weekly", second.getScheduleName());
		assertEquals("a1", second.getScheduleId());
		assertEquals("set1,set2", second.getDiscoveryScopesets());
		assertTrue(second.isEnabled());
		assertNull(job.getSchedule());
		// Only a1 is enabled, so exactly one timer is expected.
		waitFor(() -> timers(DISCOVERY_PID) == 1);
		config.delete();
		// Deleting the configuration must empty the list and cancel the remaining timer.
		waitFor(() -> job.getScheduleList().isEmpty() && timers(DISCOVERY_PID) == 0);
	}
}
