/*
 * Runs discovery jobs end to end through the v2 JSON handlers as the administrator: a full
 * discovery over a new scope set, a named schedule, sensor timeouts, connection settings and
 * inventory-collection providers. The DiscoveryFixture helpers carry it: devices writes the device
 * list the discovery server answers for, ok asserts success and returns the payload, message and
 * okMessage read the first system message. runPids takes the pids of the runs there are before a
 * start, and completedRuns then polls until new completed runs of the given names appear, so older
 * runs of the same name are never matched. Some settings are put back at the end: SLP discovery
 * enabled, timeouts reset, debug mode off.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import static com.ibm.servicestation.web.ui.controllers.v2.DiscoveryFixture.completedRuns;
import static com.ibm.servicestation.web.ui.controllers.v2.DiscoveryFixture.devices;
import static com.ibm.servicestation.web.ui.controllers.v2.DiscoveryFixture.message;
import static com.ibm.servicestation.web.ui.controllers.v2.DiscoveryFixture.ok;
import static com.ibm.servicestation.web.ui.controllers.v2.DiscoveryFixture.runPids;
import static com.ibm.servicestation.web.ui.controllers.v2.DiscoveryFixture.okMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.ibm.servicestation.launcher.Program;

import java.net.http.HttpResponse;
import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.Test;

/**
 * Discovery runs, schedules and settings through the v2 handlers and the older download pages:
 * runs go to the discovery-server stand-in and are recorded in the model store.
 */
public class DiscoveryJobsTest {

	private static final String HOST_AUTH = "com.collation.platform.security.auth.HostAuth";

	@Test
	public void aFullDiscoveryRecordsItsRunLogsAndFindings() throws Exception {
		devices();
		Program p = Program.administrator();
		String set = ok(p.v2("POST", "/v2/scopesets/ajaxCreate", "name", "tstd-full")).getString("pid");
		for (String address : new String[] { "192.0.2.3", "192.0.2.7", "198.51.100.9", "192.0.2.10" }) {
			ok(p.v2("POST", "/v2/scopes/ajaxCreateScope", "pid", set, "option", "address", "aaddr", address, "noOfRows", "0"));
		}
		String credential = ok(p.v2("POST", "/v2/credentials/postCredential", "name", "tstd-root", "CredentialType", "HostAuth",
				"ClassName", HOST_AUTH, "HostAuth_username", "root", "HostAuth_password", "secret", "HostAuth_authtype", "authType_password"))
						.getJSONObject("credential").getString("pid");
		// These port values must show up in the run's diagnostics, joined as "15988, 15989".
		ok(p.v2("POST", "/v2/connsettings/putSensorSettings", "SLP_DISCOVERY", "disabled", "EMC_SMIS_HTTP_PORTS", "15988",
				"EMC_SMIS_HTTPS_PORTS", "15989"));

		// The pids taken before the start keep any older Full Discovery run from being matched.
		List<String> earlier = runPids(p);
		assertEquals("A full discovery was started.", okMessage(p.v2("POST", "/v2/discovery/ajaxRunFullDiscovery", "tx", "false")));
		// The first of the returned runs is the newest.
		JSONObject run = completedRuns(p, earlier, "Full Discovery").get(0);
		assertEquals("TSA Discovery", run.getString("profileName"));
		assertEquals(1, run.getInt("terminationType"));
		assertTrue(run.getString("runId").matches("\\d{14}"));

		HttpResponse<String> diagnostics = p.get("/discoruns/download/" + run.getString("pid"));
		assertEquals(200, diagnostics.statusCode());
		assertTrue(diagnostics.body(), diagnostics.body().contains("15988, 15989"));
		// The address with no device behind it still appears in the diagnostics download.
		assertTrue(diagnostics.body(), diagnostics.body().contains("192.0.2.10"));

		JSONArray failed = ok(p.v2("GET", "/v2/authenticationstatus/getList", "page", "1", "entriesPerPage", "100"))
				.getJSONArray("entries");
		assertTrue(failed.toString(), failed.toString().contains("\"192.0.2.7\""));
		assertFalse(failed.toString(), failed.toString().contains("\"192.0.2.3\""));
		JSONObject info = ok(p.v2("GET", "/v2/authenticationstatus/getInfo/192.0.2.7")).getJSONObject("object");
		// applicableCredentials is a comma-and-space list, and the credential made here comes
		// first.
		assertEquals("tstd-root", info.getString("applicableCredentials").split(", ")[0]);
		assertTrue(info.getString("deviceScopes").contains("tstd-full"));
		JSONArray unknown = ok(p.v2("GET", "/v2/unknowndevices/getList", "page", "1", "entriesPerPage", "100")).getJSONArray("entries");
		assertTrue(unknown.toString(), unknown.toString().contains("\"192.0.2.7\""));
		assertFalse(unknown.toString(), unknown.toString().contains("\"192.0.2.3\""));

		assertTrue(p.v2("POST", "/v2/discoruns/deleteEntry", "id", run.getString("pid")).getBoolean("success"));
		// Deleting the same run a second time reports no success.
		assertFalse(p.v2("POST", "/v2/discoruns/deleteEntry", "id", run.getString("pid")).getBoolean("success"));
		ok(p.v2("POST", "/v2/credentials/deleteCredential", "pid", credential));
		ok(p.v2("POST", "/v2/connsettings/putSensorSettings", "SLP_DISCOVERY", "enabled"));
	}

	@Test
	public void discoverySchedulesAreSavedToggledRunAndDeleted() throws Exception {
		Program p = Program.administrator();
		JSONObject jobInfo = p.v2("GET", "/v2/discovery/getJobInfo");
		assumeTrue("no discovery schedule job yet", jobInfo.getBoolean("success"));
		String set = ok(p.v2("POST", "/v2/scopesets/ajaxCreate", "name", "tstd-sched")).getString("pid");
		ok(p.v2("POST", "/v2/scopes/ajaxCreateScope", "pid", set, "option", "address", "aaddr", "192.0.2.3", "noOfRows", "0"));
		// The same array is posted twice: the first post creates the schedule and the second gets
		// the duplicate-name message.
		String[] schedule = { "scheduleName", "tstd-nightly", "weekday", "1,3", "monthday", "1", "hour", "2", "minute", "30", "enabled",
				"true", "scopesets", set };
		assertEquals("The discovery schedule tstd-nightly was created.", okMessage(p.v2("POST", "/v2/discovery/putJobSchedule", schedule)));
		assertEquals("A discovery schedule named tstd-nightly already exists.", message(p.v2("POST", "/v2/discovery/putJobSchedule", schedule)));
		// The schedule id is looked up by name in the job info; if the name appears more than
		// once, the last match is used.
		JSONArray schedules = ok(p.v2("GET", "/v2/discovery/getJobInfo")).getJSONObject("jobInfo").getJSONArray("scheduleList");
		String id = null;
		for (int i = 0; i < schedules.size(); i++) {
			if ("tstd-nightly".equals(schedules.getJSONObject(i).getString("scheduleName"))) {
				id = schedules.getJSONObject(i).getString("scheduleId");
			}
		}
		// A scope set held by a schedule is no longer listed as unassigned; after the schedule is
		// deleted it is listed again.
		assertFalse(ok(p.v2("GET", "/v2/discovery/getUnassignedScopesets")).getJSONArray("unassigned").contains(set));
		assertEquals("The discovery schedule tstd-nightly was disabled.", okMessage(p.v2("POST", "/v2/discovery/ajaxToggleJobSchedule",
				"scheduleId", id, "enabled", "false", "scheduleName", "tstd-nightly")));
		List<String> before = runPids(p);
		// A disabled schedule can still be started by hand, and its run is recorded with the
		// scheduled run type.
		assertEquals("The discovery schedule tstd-nightly was started.", okMessage(p.v2("POST", "/v2/discovery/ajaxRunDiscoverySchedule",
				"scheduleName", "tstd-nightly", "scopeSets", set)));
		assertEquals("scheduled", completedRuns(p, before, "tstd-nightly").get(0).getString("runType"));
		assertEquals("The discovery schedule tstd-nightly was deleted.", okMessage(p.v2("POST", "/v2/discovery/ajaxDeleteJobSchedule",
				"scheduleId", id, "scheduleName", "tstd-nightly")));
		assertTrue(ok(p.v2("GET", "/v2/discovery/getUnassignedScopesets")).getJSONArray("unassigned").contains(set));
		// An unknown schedule name and scope set are refused with the could-not-start message.
		assertEquals("The scheduled discovery could not be started.", message(p.v2("POST", "/v2/discovery/ajaxRunDiscoverySchedule",
				"scheduleName", "tstd-none", "scopeSets", "no-such-set")));
	}

	@Test
	public void sensorsTimeoutsAndSettingsAreReadAndChanged() throws Exception {
		Program p = Program.administrator();
		JSONObject sensors = ok(p.v2("GET", "/v2/sensors/getSensorsList"));
		assertEquals(9, sensors.getJSONArray("profiles").size());
		assertTrue(sensors.getJSONArray("sensors").toString().contains("HmcSensor"));
		HttpResponse<String> csv = p.get("/sensors/download");
		// The CSV header begins with an empty cell and then the profile names.
		assertTrue(csv.body(), csv.body().startsWith(",Level 1 Discovery,TSA Discovery,"));

		// A current timeout of 1 is below the allowed range of 2 to 4320, so it is refused; 45 is
		// then accepted.
		JSONObject refused = p.v2("POST", "/v2/timeouts/putTimeout", "name", "PingSensor", "defaultTimeout", "2", "currentTimeout", "1");
		assertEquals("Enter a value from 2 to 4320.", refused.getJSONObject("payload").getJSONObject("errors").getString("currentTimeout"));
		ok(p.v2("POST", "/v2/timeouts/putTimeout", "name", "PingSensor", "defaultTimeout", "2", "currentTimeout", "45"));
		assertTrue(ok(p.v2("GET", "/v2/timeouts/getTimeoutsList")).toString().contains("\"currentTimeout\":\"45\""));
		// Resetting to the defaults removes the 45.
		ok(p.v2("POST", "/v2/timeouts/ajaxResetDefaults"));
		assertFalse(ok(p.v2("GET", "/v2/timeouts/getTimeoutsList")).toString().contains("\"currentTimeout\":\"45\""));

		ok(p.v2("POST", "/v2/connsettings/putLegacyProtocolsSettings", "EMC_SMIS_HTTP_PORTS", "5990"));
		// A port set through the legacy-protocols call is read back as the effective value in the
		// sensor settings.
		assertEquals("5990", ok(p.v2("GET", "/v2/connsettings/getSensorSettings")).getJSONObject("sensorSettings")
				.getJSONObject("EMC_SMIS_HTTP_PORTS").getString("effectiveValue"));
		ok(p.v2("POST", "/v2/connsettings/putSensorSettings", "SLP_DISCOVERY", "enabled"));

		// The provider name goes in the path with its spaces written as %20; debug mode is turned
		// on before the provider calls and off after them.
		String lastModified = "Update of the last modified time";
		p.get("/admin/debug/on");
		ok(p.v2("POST", "/v2/discoverysettings/ajaxEnableInventoryCollection/" + lastModified.replace(" ", "%20")));
		assertTrue(providerEnabled(p, lastModified));
		ok(p.v2("POST", "/v2/discoverysettings/ajaxDisableInventoryCollection/" + lastModified.replace(" ", "%20")));
		assertFalse(providerEnabled(p, lastModified));
		// Disabling a provider that is already disabled still succeeds and leaves it disabled.
		ok(p.v2("POST", "/v2/discoverysettings/ajaxDisableInventoryCollection/" + lastModified.replace(" ", "%20")));
		assertFalse(providerEnabled(p, lastModified));
		p.get("/admin/debug/off");
	}

	/**
	 * Finds the provider by its name and returns its enable flag, failing with the whole provider
	 * list when no entry has that name.
	 */
	private static boolean providerEnabled(Program p, String name) throws Exception {
		JSONArray providers = ok(p.v2("GET", "/v2/discoverysettings/getDiscoverySettingsInfo")).getJSONArray("provider");
		for (int i = 0; i < providers.size(); i++) {
			if (name.equals(providers.getJSONObject(i).getString("providerName"))) {
				return providers.getJSONObject(i).getBoolean("providerEnable");
			}
		}
		throw new AssertionError(providers.toString());
	}
}
