/*
 * Drives the shutdown page's v2 handlers as an administrator and checks what they do through the
 * IControl service, the Eclipse job manager and the power log that the appliance OS writes. The
 * tests do not wait out a delayed request: carryOut issues the pending restart or shutdown again
 * with a zero delay, polls until IControl reports nothing pending, and returns only the log lines
 * that the request added. Each test runs only when /etc is an overlay mount, which is checked once
 * before the class.
 */
package com.ibm.servicestation.control.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.servicestation.control.IControl;
import com.ibm.servicestation.launcher.Program;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * The shutdown page's jobs: suspend and resume, restart and power off after their delay through the power
 * command (the appliance OS's stand-in writes /etc/appliance-os/power.log), the confirmation while jobs run.
 */
public class ShutdownJobsTest {

	/**
	 * powerLog reads this file fresh on each call, so the tests compare line counts before and
	 * after a request instead of reading the whole file.
	 */
	private static final Path POWER_LOG = Paths.get("/etc/appliance-os/power.log");

	/** The power commands are carried out: only inside the appliance OS's stand-in, never on this machine. */
	@BeforeClass
	public static void insideTheApplianceOs() throws Exception {
		// This is an Assume, not an assert: on a machine whose /etc is not an overlay, every test
		// in the class is reported as skipped and no power command is issued.
		Assume.assumeTrue(Files.readAllLines(Paths.get("/proc/mounts")).stream().anyMatch(l -> l.contains(" /etc overlay ")));
	}

	/**
	 * Program.client starts the program on first use, so the framework and its IControl service
	 * exist before the lookup; each call looks the service up again.
	 */
	private static IControl control() throws Exception {
		Program.client();
		BundleContext ctx = Program.main().getFramework().getBundleContext();
		return ctx.getService(ctx.getServiceReference(IControl.class));
	}

	private static List<String> powerLog() throws Exception {
		// A missing log counts as empty, so the first request of a run still starts from before =
		// 0.
		return Files.exists(POWER_LOG) ? Files.readAllLines(POWER_LOG, StandardCharsets.UTF_8) : List.of();
	}

	/**
	 * Joins the text of every systemMessages entry, one per line, so the result serves both as the
	 * string to match and as the assertion's failure text.
	 */
	private static String messages(JSONObject res) throws Exception {
		StringBuilder sb = new StringBuilder();
		JSONArray messages = res.getJSONArray("systemMessages");
		for (int i = 0; i < messages.length(); i++) {
			sb.append(messages.getJSONObject(i).getString("message")).append('\n');
		}
		return sb.toString();
	}

	/** Carries out the pending request at once and returns the power log lines it added. */
	private static List<String> carryOut(boolean restart) throws Exception {
		IControl control = control();
		// These are the lines that exist before the call, so subList(before, size) holds only what
		// this request added: 3 lines before and 4 after gives a single line.
		int before = powerLog().size();
		if (restart) {
			control.restart("tester", 0);
		} else {
			control.shutdown("tester", 0);
		}
		// Waits at most 100 × 100 ms = 10 s for both pending times to clear; if they never clear,
		// the loop just ends and the caller's size check reports it.
		for (int i = 0; i < 100 && (control.getRestartTime() != null || control.getShutdownTime() != null); i++) {
			Thread.sleep(100);
		}
		List<String> log = powerLog();
		return log.subList(before, log.size());
	}

	@Test
	public void suspendHoldsTheJobsUntilResumed() throws Exception {
		Program p = Program.administrator();
		try {
			JSONObject res = p.v2("POST", "/v2/shutdown/ajaxSuspend");
			assertTrue(res.getBoolean("success"));
			assertTrue(Job.getJobManager().isSuspended());
		} finally {
			// Resume sits in finally so that a failed assertion cannot leave the shared job
			// manager suspended for later tests.
			assertTrue(p.v2("POST", "/v2/shutdown/ajaxResume").getBoolean("success"));
		}
		assertFalse(Job.getJobManager().isSuspended());
		// The newest entry comes first, so index 0 is the resume and index 1 is the suspend.
		JSONArray entries = p.v2("GET", "/v2/logs/getLogEntries").getJSONObject("payload").getJSONArray("entries");
		assertEquals("The appliance services were resumed by admin.", entries.getJSONObject(0).getString("message"));
		assertEquals("The appliance services were suspended by admin.", entries.getJSONObject(1).getString("message"));
	}

	@Test
	public void restartHappensAfterItsDelay() throws Exception {
		Program p = Program.administrator();
		JSONObject res = p.v2("POST", "/v2/shutdown/ajaxRestart", "confirmed", "true");
		assertTrue(res.getBoolean("success"));
		// The message may already have lost a second of the 30 s delay, so both 29 and 30 are
		// accepted.
		assertTrue(messages(res), messages(res).matches("(?s).*The appliance restarts in (29|30) seconds\\..*"));
		long wait = control().getRestartTime().getTimeInMillis() - System.currentTimeMillis();
		// The pending restart must lie in (25 s, 30 s] from now; the 5 s margin covers the request
		// and the message checks.
		assertTrue(String.valueOf(wait), wait > 25000 && wait <= 30000);
		// Replaces the 30 s wait with an immediate restart, so exactly one reboot line is
		// expected.
		List<String> added = carryOut(true);
		assertEquals(1, added.size());
		assertTrue(added.get(0), added.get(0).contains(" reboot at "));
	}

	@Test
	public void powerOffAsksToConfirmWhileJobsRun() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		Job job = new Job("test job") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// The job blocks on the latch for at most 20 s, so it is still running while
					// the power-off request is checked; the countDown in finally releases it.
					release.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return Status.OK_STATUS;
			}
		};
		job.setUser(true);
		job.schedule();
		try {
			// Waits up to 5 s for the job to reach RUNNING before asking to power off.
			for (int i = 0; i < 50 && job.getState() != Job.RUNNING; i++) {
				Thread.sleep(100);
			}
			JSONObject res = Program.administrator().v2("POST", "/v2/shutdown/ajaxPoweroff");
			assertTrue(res.getBoolean("success"));
			assertTrue(res.getJSONObject("payload").getBoolean("displayConfirmation"));
			assertEquals("labelShutdownPwrOffJobsRunningConfirm", res.getJSONObject("payload").getString("message"));
			// The handler only asked for confirmation, so no shutdown is pending yet.
			assertNull(control().getShutdownTime());
		} finally {
			release.countDown();
		}
	}

	@Test
	public void confirmedPowerOffDropsThePendingRestart() throws Exception {
		// A restart pending one minute ahead is the state that the confirmed power-off must
		// replace.
		control().restart("tester", 60000L);
		JSONObject res = Program.administrator().v2("POST", "/v2/shutdown/ajaxPoweroff/confirmed");
		assertTrue(res.getBoolean("success"));
		assertTrue(messages(res), messages(res).contains("The appliance powers off in"));
		assertNull(control().getRestartTime());
		assertNotNull(control().getShutdownTime());
		List<String> added = carryOut(false);
		assertEquals(1, added.size());
		assertTrue(added.get(0), added.get(0).contains(" poweroff at "));
	}
}
