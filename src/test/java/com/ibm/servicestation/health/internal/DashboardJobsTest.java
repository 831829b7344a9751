/*
 * Exercises the dashboard's v2 summary and stop-job handlers, and the older /main page, as an
 * administrator. Its own jobs are scheduled as user jobs that carry a JOB_ID_QN property, and the
 * summary's jobs list is searched by that id or by job name. The expected product data is read
 * directly from /opt/startup/version.properties. Health providers registered under one
 * service.function value must show up as a single issue of that type, with their items as
 * children. Jobs are cancelled and the job manager is resumed, and services are unregistered,
 * before each test ends.
 */
package com.ibm.servicestation.health.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.IHealthProvider;
import com.ibm.servicestation.health.MultiHealth;
import com.ibm.servicestation.jobs.IJobConstants;
import com.ibm.servicestation.launcher.Program;

import java.io.FileInputStream;
import java.net.http.HttpResponse;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The dashboard: product information from the version file, the health of the providers, the running jobs and
 * stopping one.
 */
public class DashboardJobsTest {

	/**
	 * Reads the file straight from disk, so where it is absent the test ends with an IOException.
	 */
	private static Properties versionFile() throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream("/opt/startup/version.properties")) {
			p.load(in);
		}
		return p;
	}

	/** A user job that runs until it is canceled. */
	private static Job startJob(String id) throws InterruptedException {
		// The name "test job " + id is what the stop message quotes, for example "test job
		// dashboard-2".
		Job job = new Job("test job " + id) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// Checks the monitor every 50 ms; after cancel() the loop ends and the job returns
				// CANCEL_STATUS, as it also does when interrupted.
				while (!monitor.isCanceled()) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						return Status.CANCEL_STATUS;
					}
				}
				return Status.CANCEL_STATUS;
			}
		};
		job.setUser(true);
		// This id is what the summary reports and what ajaxStopJob/<id> addresses.
		job.setProperty(IJobConstants.JOB_ID_QN, id);
		job.schedule();
		// Waits up to 5 s; a job that never starts running is still returned, and the test's own
		// checks then report it.
		for (int i = 0; i < 50 && job.getState() != Job.RUNNING; i++) {
			Thread.sleep(100);
		}
		return job;
	}

	/**
	 * Returns the first issue whose type matches, or null; the callers dereference the result
	 * directly, so a missing type ends in a NullPointerException.
	 */
	private static JSONObject issue(JSONObject summary, String type) throws Exception {
		JSONArray issues = summary.getJSONObject("systemHealth").getJSONArray("issues");
		for (int i = 0; i < issues.length(); i++) {
			if (type.equals(issues.getJSONObject(i).optString("type"))) {
				return issues.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	public void summaryShowsProductInfoHealthAndRunningJobs() throws Exception {
		Job job = startJob("dashboard-1");
		try {
			JSONObject res = Program.administrator().v2("GET", "/v2/main/getSysSummary");
			assertTrue(res.toString(), res.getBoolean("success"));
			JSONObject payload = res.getJSONObject("payload");
			Properties version = versionFile();
			assertEquals(version.getProperty("product.version"), payload.getJSONObject("productData").getString("productVersion"));
			assertEquals(version.getProperty("system.serial"), payload.getJSONObject("productData").getString("systemSerial"));
			assertEquals("OK", issue(payload, "clock").getString("severity"));
			JSONArray jobs = payload.getJSONArray("jobs");
			boolean found = false;
			for (int i = 0; i < jobs.length(); i++) {
				// With |= the scan goes on after a match; found ends true if any entry carries the
				// id.
				found |= "dashboard-1".equals(jobs.getJSONObject(i).optString("id"));
			}
			assertTrue(jobs.toString(), found);
		} finally {
			job.cancel();
		}
	}

	@Test
	public void stopJobCancelsTheRunningJob() throws Exception {
		Program p = Program.administrator();
		Job job = startJob("dashboard-2");
		JSONObject res = p.v2("POST", "/v2/main/ajaxStopJob/dashboard-2");
		assertTrue(res.getBoolean("success"));
		// a running job is asked to stop: it ends canceled soon after the answer
		assertEquals("The job test job dashboard-2 is still running and could not be stopped.",
				res.getJSONArray("systemMessages").getJSONObject(0).getString("message"));
		// Waits at most 5 s, with no progress monitor, for the job to end after the stop request.
		job.join(5000, null);
		// The result is the CANCEL_STATUS that run returns once the monitor is cancelled.
		assertEquals(IStatus.CANCEL, job.getResult().getSeverity());
	}

	@Test
	public void aDiscoveryIsListedAndStoppedThere() throws Exception {
		Program p = Program.administrator();
		// The pid of the new scope set is the parent the scope below is created under.
		String set = p.v2("POST", "/v2/scopesets/ajaxCreate", "name", "dashboard-set").getJSONObject("payload").getString("pid");
		p.v2("POST", "/v2/scopes/ajaxCreateScope", "pid", set, "option", "address", "aaddr", "192.0.2.3", "noOfRows", "0");
		// while the job manager is suspended the discovery waits, so the dashboard sees it
		Job.getJobManager().suspend();
		try {
			assertTrue(p.v2("POST", "/v2/discovery/ajaxRunFullDiscovery", "tx", "false").getBoolean("success"));
			JSONArray jobs = p.v2("GET", "/v2/main/getSysSummary").getJSONObject("payload").getJSONArray("jobs");
			String id = null;
			for (int i = 0; i < jobs.length(); i++) {
				// If no job of that name is listed, id stays null, the path ends in "null", and
				// the message check fails with the jobs list as its text.
				if ("Discovery: Full Discovery".equals(jobs.getJSONObject(i).optString("name"))) {
					id = jobs.getJSONObject(i).getString("id");
				}
			}
			JSONObject res = p.v2("POST", "/v2/main/ajaxStopJob/" + id);
			assertEquals(jobs.toString(), "The job Discovery: Full Discovery was stopped.",
					res.getJSONArray("systemMessages").getJSONObject(0).getString("message"));
		} finally {
			// The resume sits in finally so the held discovery and any later tests' jobs can run.
			Job.getJobManager().resume();
		}
	}

	@Test
	public void providersOfOneTypeAreJoinedUnderTheWorst() throws Exception {
		Program.client();
		BundleContext ctx = Program.main().getFramework().getBundleContext();
		// fine is a MultiHealth holding one OK child; minor reports a single MINOR health.
		MultiHealth fine = new MultiHealth("testarea", 0, "fine");
		fine.add(new Health(Health.OK, "testarea", 0, "item one", null, null));
		IHealthProvider minor = () -> new Health(Health.MINOR, "testarea", 0, "needs care", null, null);
		Hashtable<String, Object> props = new Hashtable<>();
		props.put("service.function", "testarea");
		Program p = Program.administrator();
		// Both providers are registered under the same service.function "testarea", and the
		// summary reports them as one issue of that type.
		ServiceRegistration<?> r1 = ctx.registerService(IHealthProvider.class, () -> fine, props);
		ServiceRegistration<?> r2 = ctx.registerService(IHealthProvider.class, minor, props);
		try {
			JSONObject issue = issue(p.v2("GET", "/v2/main/getSysSummary").getJSONObject("payload"), "testarea");
			// The issue takes the worst child: MINOR appears as WARN, and its message "needs care"
			// becomes the issue's.
			assertEquals("WARN", issue.getString("severity"));
			assertEquals("needs care", issue.getString("message"));
			JSONArray children = issue.getJSONArray("children");
			assertEquals(2, children.length());
			assertEquals("item one", children.getJSONObject(0).getString("message"));
			assertEquals("WARN", children.getJSONObject(1).getString("severity"));
		} finally {
			r1.unregister();
			r2.unregister();
		}
	}

	@Test
	public void olderDashboardPage() throws Exception {
		Program p = Program.administrator();
		// As in Program.administrator, the setup wizard is fetched first, so /main answers 200
		// instead of redirecting.
		p.v2("GET", "/v2/setupwizard/getSetupWizard");
		HttpResponse<String> page = p.get("/main");
		assertEquals(200, page.statusCode());
		// Expects the exact table row, with the system name taken from the version file.
		assertTrue(page.body(), page.body().contains("<th>System name</th><td>" + versionFile().getProperty("system.name") + "</td>"));
		assertTrue(page.body().contains("<th>Clock</th>"));
	}
}
