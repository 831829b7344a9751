/*
 * Drives scope sets and scopes through the v2 endpoints the discovery pages use, with
 * DiscoveryFixture helpers for reading answers, finding sets by name and waiting for discovery
 * runs. Every test creates its own sets with names starting with tst. The tests cover plain scope
 * sets, the three scope kinds and their address counts, the 2048-scope limit, and discovery runs.
 * Management console and virtualization scope sets are covered too; each creates companion sets
 * and credentials, and deleting it must remove them.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import static com.ibm.servicestation.web.ui.controllers.v2.DiscoveryFixture.completedRuns;
import static com.ibm.servicestation.web.ui.controllers.v2.DiscoveryFixture.devices;
import static com.ibm.servicestation.web.ui.controllers.v2.DiscoveryFixture.message;
import static com.ibm.servicestation.web.ui.controllers.v2.DiscoveryFixture.ok;
import static com.ibm.servicestation.web.ui.controllers.v2.DiscoveryFixture.runPids;
import static com.ibm.servicestation.web.ui.controllers.v2.DiscoveryFixture.okMessage;
import static com.ibm.servicestation.web.ui.controllers.v2.DiscoveryFixture.payload;
import static com.ibm.servicestation.web.ui.controllers.v2.DiscoveryFixture.scopeSetPid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.servicestation.launcher.Program;

import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.Test;

/**
 * Scope sets and scopes through the v2 handlers, as the discovery pages call them, kept in the
 * model store; their discoveries run on the discovery-server stand-in.
 */
public class ScopesJobsTest {

	/**
	 * Sent as ClassName when a host credential is created for a scope set.
	 */
	private static final String HOST_AUTH = "com.collation.platform.security.auth.HostAuth";

	/**
	 * Looks a scope set up by its stored name, which for console and virtualization sets includes
	 * a suffix such as _HMCCrt_.
	 */
	private static JSONObject set(Program p, String name) throws Exception {
		return ok(p.v2("GET", "/v2/scopesets/getScopeSet", "name", name)).getJSONObject("scopeSet");
	}

	/**
	 * Prefixes the caller's pairs with pid=setPid and noOfRows=1. For example, four params give an
	 * eight-element array with the caller's pairs at indexes 4 to 7.
	 */
	private static JSONObject addScope(Program p, String setPid, String... params) throws Exception {
		String[] all = new String[params.length + 4];
		all[0] = "pid";
		all[1] = setPid;
		all[2] = "noOfRows";
		all[3] = "1";
		System.arraycopy(params, 0, all, 4, params.length);
		return p.v2("POST", "/v2/scopes/ajaxCreateScope", all);
	}

	@Test
	public void scopeSetsAreCreatedListedShownToggledAndDeleted() throws Exception {
		Program p = Program.administrator();
		String pid = ok(p.v2("POST", "/v2/scopesets/ajaxCreate", "name", "tst-sets")).getString("pid");
		// A second create with the same name is refused with a message.
		assertEquals("A scope set with this name already exists.", message(p.v2("POST", "/v2/scopesets/ajaxCreate", "name", "tst-sets")));
		// A slash in the name comes back as a field error under "name", not as a message.
		assertTrue(payload(p.v2("POST", "/v2/scopesets/ajaxCreate", "name", "a/b")).getJSONObject("errors").has("name"));
		assertTrue(ok(p.v2("GET", "/v2/scopesets/getScopeSets")).getJSONArray("scopeSets").toString().contains(pid));
		// The HMC filter leaves a plain scope set out of the list.
		assertFalse(ok(p.v2("GET", "/v2/scopesets/getScopeSets", "filter", "HMC")).getJSONArray("scopeSets").toString().contains(pid));

		// Each toggle flips the enabled flag. The first toggle disables the set, so a new set
		// starts enabled.
		assertEquals("The scope set tst-sets was disabled.", message(p.v2("POST", "/v2/scopesets/ajaxToggle/" + pid)));
		assertFalse(set(p, "tst-sets").getBoolean("enabled"));
		// Discovery of a disabled set is refused.
		assertTrue(message(p.v2("POST", "/v2/scopesets/ajaxDiscover/" + pid)).endsWith("cannot run because the scope set is disabled."));
		assertEquals("The scope set tst-sets was enabled.", message(p.v2("POST", "/v2/scopesets/ajaxToggle/" + pid)));
		// Once the set is enabled again, discovery still stops because it holds no scopes.
		assertEquals("The scope set tst-sets contains no scopes. No discovery was started.",
				message(p.v2("POST", "/v2/scopesets/ajaxDiscover/" + pid)));

		// A credential restricted ("limit") to this scope set keeps the set in use.
		String credential = ok(p.v2("POST", "/v2/credentials/postCredential", "name", "tst-sets-cred", "CredentialType", "HostAuth",
				"ClassName", HOST_AUTH, "RestrictionType", "limit", "scopename", pid, "HostAuth_username", "u")).getJSONObject("credential")
						.getString("pid");
		// Deletion is refused, naming the kind of object that uses the set.
		assertEquals("The scope set cannot be deleted because it is still used by: Credentials",
				message(p.v2("POST", "/v2/scopesets/ajaxDelete/" + pid)));
		// Removing the credential lifts the block on deletion.
		ok(p.v2("POST", "/v2/credentials/deleteCredential", "pid", credential));
		assertEquals("The scope set tst-sets was deleted.", message(p.v2("POST", "/v2/scopesets/ajaxDelete/" + pid)));
	}

	@Test
	public void scopesAreCreatedEditedMovedAndDeleted() throws Exception {
		Program p = Program.administrator();
		String a = ok(p.v2("POST", "/v2/scopesets/ajaxCreate", "name", "tst-scopes-a")).getString("pid");
		String b = ok(p.v2("POST", "/v2/scopesets/ajaxCreate", "name", "tst-scopes-b")).getString("pid");
		ok(addScope(p, a, "option", "address", "aaddr", "203.0.113.1"));
		// This range covers .10 to .29, which is 20 addresses, with .15 excluded.
		ok(addScope(p, a, "option", "range", "rstart", "203.0.113.10", "rend", "203.0.113.29", "rdesc", "twenty",
				"excAddr[0][ip]", "203.0.113.15"));
		ok(addScope(p, a, "option", "network", "naddr", "203.0.113.64", "nmask", "255.255.255.192", "ndesc", "net"));
		// A start address above the end address is a field error under rstart.
		JSONObject bad = addScope(p, a, "option", "range", "rstart", "203.0.113.9", "rend", "203.0.113.1");
		assertEquals("The start address must be lower than the end address.", payload(bad).getJSONObject("errors").getString("rstart"));
		// Adding the same single address again is refused with a message.
		assertEquals("This scope already exists in the scope set.", message(addScope(p, a, "option", "address", "aaddr", "203.0.113.1")));
		JSONObject stored = set(p, "tst-scopes-a");
		assertEquals(1 + 19 + 64, stored.getLong("scopeSetCount"));

		JSONArray elements = stored.getJSONArray("scopeElements");
		// Elements are read by position: the address first and the range second, in the order they
		// were created.
		String address = elements.getJSONObject(0).getString("pid");
		String range = elements.getJSONObject(1).getString("pid");
		// The external form shows only start-end, not the exclusion.
		assertEquals("203.0.113.10-203.0.113.29", elements.getJSONObject(1).getString("externalForm"));
		// The parameter names are crossed: scopeset carries the element pid and sepid the set pid.
		// noOfRows is 0 here, where addScope always sends 1.
		ok(p.v2("POST", "/v2/scopes/ajaxEditScopeElement", "scopeset", range, "sepid", a, "option", "range", "rstart", "203.0.113.10",
				"rend", "203.0.113.12", "rdesc", "three", "noOfRows", "0"));
		JSONObject edited = ok(p.v2("GET", "/v2/scopes/getScopeElement/" + range)).getJSONObject("scopeElement");
		assertEquals("203.0.113.10-203.0.113.12", edited.getString("externalForm"));
		// The rdesc value becomes the element's name.
		assertEquals("three", edited.getString("name"));

		ok(p.v2("POST", "/v2/scopes/ajaxMoveScopes", "scopes", address, "destScopeset", b, "pid", a));
		assertEquals(address, set(p, "tst-scopes-b").getJSONArray("scopeElements").getJSONObject(0).getString("pid"));
		// The address moved out of a, so adding it to a again is no longer a duplicate.
		ok(addScope(p, a, "option", "address", "aaddr", "203.0.113.1"));
		String again = set(p, "tst-scopes-a").getJSONArray("scopeElements").getJSONObject(0).getString("pid");
		// Moving the new copy fails because b already holds that address.
		assertEquals("The destination scope set already contains one of the scopes.",
				message(p.v2("POST", "/v2/scopes/ajaxMoveScopes", "scopes", again, "destScopeset", b, "pid", a)));

		// The message names the element by its description, three.
		assertEquals("The scope set three was deleted.", message(p.v2("POST", "/v2/scopes/ajaxDelete/" + range)));
		assertFalse(set(p, "tst-scopes-a").toString().contains(range));
	}

	@Test
	public void aScopeSetReachingItsLimitWarns() throws Exception {
		Program p = Program.administrator();
		String pid = ok(p.v2("POST", "/v2/scopesets/ajaxCreate", "name", "tst-limit")).getString("pid");
		JSONObject answer = addScope(p, pid, "option", "network", "naddr", "10.20.0.0", "nmask", "255.255.248.0");
		assertEquals("WARNING", answer.getJSONArray("systemMessages").getJSONObject(0).getString("level"));
		assertTrue(message(answer), message(answer).endsWith("The scope set has reached the limit of 2048 scopes."));
		// The stored count equals the limit.
		assertEquals(2048, set(p, "tst-limit").getLong("scopeSetCount"));
	}

	@Test
	public void discoveringScopesAndScopeSetsRecordsTheirRuns() throws Exception {
		devices();
		Program p = Program.administrator();
		String pid = ok(p.v2("POST", "/v2/scopesets/ajaxCreate", "name", "tst-disco")).getString("pid");
		ok(addScope(p, pid, "option", "address", "aaddr", "192.0.2.7"));
		String element = set(p, "tst-disco").getJSONArray("scopeElements").getJSONObject(0).getString("pid");
		// Runs that already exist are noted so that completedRuns is given only the runs started
		// below.
		List<String> earlier = runPids(p);
		// For a single scope, the message names the scope's address rather than its set.
		assertEquals("Discovery of scope set 192.0.2.7 was started.", okMessage(p.v2("POST", "/v2/scopes/ajaxDiscover/" + element)));
		assertEquals("Discovery of scope set tst-disco was started.", okMessage(p.v2("POST", "/v2/scopesets/ajaxDiscover/" + pid)));
		List<JSONObject> runs = completedRuns(p, earlier, "192.0.2.7", "tst-disco");
		for (JSONObject run : runs) {
			assertEquals("TSA Discovery", run.getString("profileName"));
			// Every new run must show the expected profile and termination type 1.
			assertEquals(1, run.getInt("terminationType"));
		}
	}

	@Test
	public void hmcScopeSetsFillAndDiscoverTheirPartitions() throws Exception {
		devices();
		Program p = Program.administrator();
		// Creates the console set with two credentials: the console's own (HostAuth) and an AIX
		// one (HostAuthAix).
		ok(p.v2("POST", "/v2/scopesetshmc/ajaxCreate", "name", "tsthmc", "aaddr", "192.0.2.50", "HostAuth_name", "hmcadmin",
				"HostAuth_username", "hscroot", "HostAuth_password", "abc123", "HostAuth_password_confirm", "abc123", "HostAuth_authtype",
				"authType_password", "HostAuthAix_name", "aixroot", "HostAuthAix_username", "root", "HostAuthAix_password", "aixpw",
				"HostAuthAix_password_confirm", "aixpw", "HostAuthAix_authtype", "authType_password"));
		// A duplicate console name is a field error under "name", even with empty passwords.
		assertEquals("A management console scope set with this name already exists.",
				payload(p.v2("POST", "/v2/scopesetshmc/ajaxCreate", "name", "tsthmc", "aaddr", "192.0.2.50", "HostAuth_password", "",
						"HostAuth_password_confirm", "")).getJSONObject("errors").getString("name"));
		String hmc = scopeSetPid(p, "tsthmc_HMCCrt_");
		List<String> earlier = runPids(p);
		ok(p.v2("POST", "/v2/scopesetshmc/ajaxDiscoverScopeSet/" + hmc));
		// Discovering the console waits for three runs: the console set, then its aix and linux
		// sets.
		completedRuns(p, earlier, "tsthmc", "tsthmc aix", "tsthmc linux");
		// The partition sets are filled in by that discovery, here with .51 and .52.
		assertEquals("192.0.2.51", set(p, "tsthmc_AIX_HMCCrt_").getJSONArray("scopeElements").getJSONObject(0).getString("externalForm"));
		assertEquals("192.0.2.52", set(p, "tsthmc_LINUX_HMCCrt_").getJSONArray("scopeElements").getJSONObject(0).getString("externalForm"));
		// Both credentials from the create are listed under the HMC filter.
		assertEquals(2, ok(p.v2("GET", "/v2/credentials/getCredentials", "filter", "HMC")).getJSONArray("credentials").size());

		assertEquals("The management console scope set tsthmc was deleted.", message(p.v2("POST", "/v2/scopesetshmc/ajaxDelete/" + hmc)));
		// Deleting the console removes all of its HMC sets and credentials.
		assertTrue(ok(p.v2("GET", "/v2/scopesets/getScopeSets", "filter", "HMC")).getJSONArray("scopeSets").isEmpty());
		assertTrue(ok(p.v2("GET", "/v2/credentials/getCredentials", "filter", "HMC")).getJSONArray("credentials").isEmpty());

		// Deleting an HMC leaves the partitions of one whose name ends with its name.
		for (String[] console : new String[][] { { "xtsthmc", "192.0.2.60" }, { "tsthmc", "192.0.2.50" } }) {
			// xtsthmc is created first; its name ends with tsthmc.
			ok(p.v2("POST", "/v2/scopesetshmc/ajaxCreate", "name", console[0], "aaddr", console[1], "HostAuth_name",
					"hmcadmin", "HostAuth_username", "hscroot", "HostAuth_password", "abc123", "HostAuth_password_confirm", "abc123",
					"HostAuth_authtype", "authType_password"));
		}
		ok(p.v2("POST", "/v2/scopesetshmc/ajaxDelete/" + scopeSetPid(p, "tsthmc_HMCCrt_")));
		// xtsthmc's AIX partition set is still there after tsthmc is deleted.
		assertEquals("xtsthmc_AIX_HMCCrt_", set(p, "xtsthmc_AIX_HMCCrt_").getString("name"));
		// Removes the remaining console.
		ok(p.v2("POST", "/v2/scopesetshmc/ajaxDelete/" + scopeSetPid(p, "xtsthmc_HMCCrt_")));
	}

	@Test
	public void vmwareScopeSetsAreTestedCreatedAndDeleted() throws Exception {
		devices();
		Program p = Program.administrator();
		// Pairs of name and value. Index 9 holds the password and index 11 its confirmation.
		String[] form = { "name", "tstvc", "aaddr", "192.0.2.60", "HostAuth_name", "vcadm", "HostAuth_username", "vcadmin",
				"HostAuth_password", "vcpw", "HostAuth_password_confirm", "vcpw" };
		assertEquals("The virtualization host credential was tested successfully on 192.0.2.60.",
				okMessage(p.v2("POST", "/v2/scopesetsvmware/ajaxTestVmwareCredential", form)));
		// A clone leaves form unchanged for the create below; only the two password values differ.
		String[] wrong = form.clone();
		wrong[9] = "wrong";
		wrong[11] = "wrong";
		assertEquals("The virtualization host credential test failed on 192.0.2.60.",
				message(p.v2("POST", "/v2/scopesetsvmware/ajaxTestVmwareCredential", wrong)));
		ok(p.v2("POST", "/v2/scopesetsvmware/ajaxCreate", form));
		// One create yields three scope sets under the Vmware filter.
		assertEquals(3, ok(p.v2("GET", "/v2/scopesets/getScopeSets", "filter", "Vmware")).getJSONArray("scopeSets").size());
		assertEquals("The virtualization scope set tstvc was deleted.",
				message(p.v2("POST", "/v2/scopesetsvmware/ajaxDelete/" + scopeSetPid(p, "tstvc_VmwareCrt_"))));
		// Deleting the virtualization set removes all three.
		assertTrue(ok(p.v2("GET", "/v2/scopesets/getScopeSets", "filter", "Vmware")).getJSONArray("scopeSets").isEmpty());
	}
}
