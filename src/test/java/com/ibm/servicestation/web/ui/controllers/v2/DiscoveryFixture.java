package com.ibm.servicestation.web.ui.controllers.v2;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.ibm.servicestation.launcher.Program;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;

/**
 * What the discovery job tests share: the devices the discovery-server stand-in answers for,
 * reading the answers of v2 calls, and waiting for discovery runs.
 */
final class DiscoveryFixture {

	/** The stand-in's device list, inside the appliance-OS stand-in. */
	private static final File DEVICES = new File("/opt/ibm/taddm/dist/etc/standin-devices.properties");

	/**
	 * Guarded by the synchronized devices(), so the device list is written at most once per JVM,
	 * whichever test class asks first.
	 */
	private static boolean written;

	private DiscoveryFixture() {
	}

	/**
	 * Writes the stand-in's devices once: a Linux host, an AIX host refusing the tests'
	 * credentials, an SNMP switch, an HMC managing an AIX and a Linux partition, a VMware
	 * server. Only inside the appliance-OS stand-in (else the test is skipped).
	 */
	static synchronized void devices() throws Exception {
		assumeTrue("needs the appliance-OS stand-in", "ready".equals(System.getenv("APPLIANCE_OS_INSIDE")));
		if (!written) {
			// The result of mkdirs is not checked. Files.write fails if the directory could not be
			// made.
			DEVICES.getParentFile().mkdirs();
			// Keys have the form device.<address>.<field>. The trailing "" ends the file with a
			// newline.
			Files.write(DEVICES.toPath(), String.join("\n", //
					"device.192.0.2.3.type=linux", "device.192.0.2.3.hostname=web01", "device.192.0.2.3.ports=22,80",
					"device.192.0.2.3.logins=root:secret", "device.192.0.2.3.os=Linux 6.1",
					"device.192.0.2.7.type=aix", "device.192.0.2.7.ports=22", "device.192.0.2.7.logins=admin:other",
					"device.198.51.100.9.type=snmp", "device.198.51.100.9.hostname=switch9", "device.198.51.100.9.ports=161",
					"device.198.51.100.9.communities=public",
					"device.192.0.2.50.type=hmc", "device.192.0.2.50.hostname=hmc50", "device.192.0.2.50.ports=22",
					"device.192.0.2.50.logins=hscroot:abc123", "device.192.0.2.50.manages=aix:192.0.2.51 linux:192.0.2.52",
					"device.192.0.2.51.type=aix", "device.192.0.2.51.hostname=lpar51", "device.192.0.2.51.ports=22",
					"device.192.0.2.51.logins=root:aixpw",
					"device.192.0.2.60.type=vmware", "device.192.0.2.60.ports=443", "device.192.0.2.60.logins=vcadmin:vcpw", "")
					.getBytes(StandardCharsets.ISO_8859_1));
			written = true;
		}
	}

	/**
	 * @return the first system message of a v2 answer, "" when there is none
	 */
	static String message(JSONObject answer) throws Exception {
		JSONArray messages = answer.getJSONArray("systemMessages");
		// The system messages array is expected in every answer; an empty one gives "".
		return messages.isEmpty() ? "" : messages.getJSONObject(0).getString("message");
	}

	/**
	 * Asserts that a v2 call succeeded.
	 *
	 * @return its first system message
	 */
	static String okMessage(JSONObject answer) throws Exception {
		ok(answer);
		return message(answer);
	}

	/**
	 * Reads the payload without checking success.
	 */
	static JSONObject payload(JSONObject answer) throws Exception {
		return answer.getJSONObject("payload");
	}

	/**
	 * Asserts that a v2 call succeeded, showing its messages when not.
	 *
	 * @return its payload
	 */
	static JSONObject ok(JSONObject answer) throws Exception {
		// The whole answer is the failure message, so refused fields and system messages show in
		// the report.
		assertTrue(answer.toString(), answer.getBoolean("success"));
		return payload(answer);
	}

	/**
	 * @return the PID of the scope set of that name
	 */
	static String scopeSetPid(Program p, String name) throws Exception {
		return ok(p.v2("GET", "/v2/scopesets/getScopeSet", "name", name)).getJSONObject("scopeSet").getString("pid");
	}

	/**
	 * @return the PIDs of the runs recorded so far
	 */
	static List<String> runPids(Program p) throws Exception {
		List<String> pids = new ArrayList<>();
		// Only the first page of 500 entries is read.
		JSONArray entries = ok(p.v2("GET", "/v2/discoruns/getEntries", "entriesPerPage", "500")).getJSONArray("entries");
		for (int i = 0; i < entries.size(); i++) {
			pids.add(entries.getJSONObject(i).getString("pid"));
		}
		return pids;
	}

	/**
	 * Waits until runs of the given display names, not among the given earlier runs, have all
	 * completed.
	 *
	 * @return the completed runs, newest first
	 */
	static List<JSONObject> completedRuns(Program p, List<String> earlier, String... names) throws Exception {
		List<JSONObject> runs = new ArrayList<>();
		// Polls at most 120 times, 250 ms apart: about 30 s.
		for (int attempt = 0; attempt < 120; attempt++) {
			// Rebuilt on each attempt, so no run is counted twice.
			runs.clear();
			JSONArray entries = ok(p.v2("GET", "/v2/discoruns/getEntries", "entriesPerPage", "500")).getJSONArray("entries");
			for (int i = 0; i < entries.size(); i++) {
				JSONObject run = entries.getJSONObject(i);
				for (String name : names) {
					// Only completed runs not recorded before are taken. A name matching several
					// runs adds each of them.
					if (name.equals(run.getString("displayName")) && run.getBoolean("complete") && !earlier.contains(run.getString("pid"))) {
						runs.add(run);
					}
				}
			}
			// Compares runs, not distinct names.
			if (runs.size() >= names.length) {
				return runs;
			}
			Thread.sleep(250);
		}
		throw new AssertionError("runs not completed: " + String.join(", ", names));
	}
}
