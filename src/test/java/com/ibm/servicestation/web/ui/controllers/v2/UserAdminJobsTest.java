/*
 * Drives user accounts, user groups, password changes, the security settings and licence
 * acceptance through the v2 handlers. Every test starts from Program.administrator() and opens
 * client sessions for the users it makes. createGroup() and createUser() post a new group or
 * account, then find its pid by name in the first listing page of 100 entries, so the name must be
 * unique within that page. Refusals are read either from the field errors in the payload or from
 * the first system message. The security test puts the timeout and the maximum password age back
 * in a finally block.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.ibm.servicestation.launcher.Program;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.Test;

/**
 * The v2 jobs of user accounts, user groups, the own password, the security settings and the licence.
 */
public class UserAdminJobsTest {

	/**
	 * Asserts success, with the whole answer as the failure text, then returns the payload.
	 */
	private static JSONObject payload(JSONObject res) throws Exception {
		assertTrue(res.toString(), res.getBoolean("success"));
		return res.getJSONObject("payload");
	}

	/**
	 * Reads the first system message only.
	 */
	private static String message(JSONObject res) throws Exception {
		return res.getJSONArray("systemMessages").getJSONObject(0).getString("message");
	}

	/** @return the pid of the entry with that value under the key */
	private static String pid(JSONArray entries, String key, String value) throws Exception {
		// Returns null when no entry matches, which the tests use to prove a delete or a refused
		// change.
		for (int i = 0; i < entries.length(); i++) {
			if (value.equals(entries.getJSONObject(i).getString(key))) {
				return entries.getJSONObject(i).getString("pid");
			}
		}
		return null;
	}

	private static String createGroup(Program admin, String name, String authority) throws Exception {
		// The create answer is only checked for success; the pid comes from the listing that
		// follows.
		payload(admin.v2("POST", "/v2/usergrps/postUserGrps", "name", name, "desc", "made by a test", "authority", authority));
		return pid(payload(admin.v2("GET", "/v2/usergrps/getUserGrps", "page", "1", "entriesPerPage", "100"))
				.getJSONArray("entries"), "name", name);
	}

	private static String createUser(Program admin, String name, String password, String group) throws Exception {
		payload(admin.v2("POST", "/v2/useraccts/postUserAcct", "name", name, "fullName", name + " full", "descField", "",
				"newPasswordField", password, "group", group));
		return pid(payload(admin.v2("GET", "/v2/useraccts/getUserAccts", "page", "1", "entriesPerPage", "100"))
				.getJSONArray("entries"), "userid", name);
	}

	/** @return a session of a user whose first password change is done */
	private static Program loggedIn(String name, String first, String password) throws Exception {
		Program user = Program.client();
		user.login(name, first);
		// The first password serves as the current one in this change; ownPassword checks the same
		// job's refusals.
		payload(user.v2("POST", "/v2/password/ajaxUpdate", "currPassword", first, "password", password, "password_confirm",
				password));
		return user;
	}

	@Test
	public void userAccounts() throws Exception {
		Program admin = Program.administrator();
		String group = createGroup(admin, "Accounts visitors", "VISITOR");
		// "short1" breaks the password rules, and the error is reported under newPasswordField.
		JSONObject weak = admin.v2("POST", "/v2/useraccts/postUserAcct", "name", "acct-anna", "newPasswordField", "short1",
				"group", group);
		assertFalse(weak.getBoolean("success"));
		assertTrue(weak.toString(), weak.getJSONObject("payload").getJSONObject("errors").has("newPasswordField"));

		String pid = createUser(admin, "acct-anna", "Anna-pass1", group);
		JSONObject shown = payload(admin.v2("GET", "/v2/useraccts/getUserAcct/" + pid));
		assertEquals("acct-anna full", shown.getString("fullName"));
		assertEquals("Accounts visitors", shown.getJSONArray("groups").getJSONObject(0).getString("name"));

		// group carries a comma-separated list, the new group and pid 10, so the account ends in
		// two groups, as the count of 2 below checks.
		payload(admin.v2("POST", "/v2/useraccts/putUserAcct", "pid", pid, "name", "acct-anne", "fullName", "Anne",
				"descField", "renamed", "group", group + "," + "10"));
		JSONObject info = payload(admin.v2("GET", "/v2/useraccts/getInfo/" + pid)).getJSONObject("object");
		assertEquals("acct-anne", info.getString("userName"));
		assertEquals(2, info.getJSONArray("groups").length());
		// The password age is 0 for an account made during this test.
		assertEquals(0, info.getInt("passwordAge"));

		// The pid 00 is refused with success false.
		assertFalse(admin.v2("POST", "/v2/useraccts/deleteUserAcct/00").getBoolean("success"));
		payload(admin.v2("POST", "/v2/useraccts/deleteUserAcct/" + pid));
		// After the delete, the renamed user id acct-anne is gone from the listing.
		assertEquals(null, pid(payload(admin.v2("GET", "/v2/useraccts/getUserAccts", "page", "1", "entriesPerPage", "100"))
				.getJSONArray("entries"), "userid", "acct-anne"));
	}

	@Test
	public void userGroups() throws Exception {
		Program admin = Program.administrator();
		String pid = createGroup(admin, "Groups disco", "DISCOVERY");
		JSONObject object = payload(admin.v2("GET", "/v2/usergrps/getUserGrp/" + pid)).getJSONObject("object");
		assertEquals("DISCOVERY", object.getString("authority"));

		// Renames the group and changes its authority from DISCOVERY to VISITOR in one update;
		// getInfo then shows it as Visitor.
		payload(admin.v2("POST", "/v2/usergrps/putUserGrps", "pid", pid, "name", "Groups visit", "desc", "now visitors",
				"authority", "VISITOR"));
		String gus = createUser(admin, "grp-gus", "Gus-pass11", pid);
		JSONObject info = payload(admin.v2("GET", "/v2/usergrps/getInfo/" + pid)).getJSONObject("object");
		assertEquals("Visitor", info.getString("authLevel"));
		assertEquals("grp-gus", info.getJSONArray("members").getJSONObject(0).getString("member"));

		// Group pid 10 can be neither renamed to Administrator with VISITOR authority nor deleted.
		assertFalse(admin.v2("POST", "/v2/usergrps/putUserGrps", "pid", "10", "name", "Administrator", "authority",
				"VISITOR").getBoolean("success"));
		assertFalse(admin.v2("POST", "/v2/usergrps/deleteUserGrps/10").getBoolean("success"));
		payload(admin.v2("POST", "/v2/usergrps/deleteUserGrps/" + pid));
		assertEquals(null, pid(payload(admin.v2("GET", "/v2/usergrps/getUserGrps", "page", "1", "entriesPerPage", "100"))
				.getJSONArray("entries"), "name", "Groups visit"));
		// its member, now in no group, still opens
		assertEquals(0, payload(admin.v2("GET", "/v2/useraccts/getInfo/" + gus)).getJSONObject("object").getJSONArray("groups").length());
	}

	@Test
	public void ownPassword() throws Exception {
		Program admin = Program.administrator();
		createUser(admin, "pw-pia", "Pia-first1", createGroup(admin, "Password visitors", "VISITOR"));
		Program pia = Program.client();
		pia.login("pw-pia", "Pia-first1");

		// The wrong current password is reported as a system message.
		JSONObject wrong = pia.v2("POST", "/v2/password/ajaxUpdate", "currPassword", "Pia-wrong1", "password", "Pia-next22",
				"password_confirm", "Pia-next22");
		assertEquals("The current password is not correct.", message(wrong));
		// abcdefgh has 8 characters yet fails, so the rule message covers more than the length;
		// only its start is compared.
		JSONObject weak = pia.v2("POST", "/v2/password/ajaxUpdate", "currPassword", "Pia-first1", "password", "abcdefgh",
				"password_confirm", "abcdefgh");
		assertFalse(weak.getBoolean("success"));
		assertTrue(message(weak), message(weak).startsWith("The password must have at least 8 characters"));
		// Reusing the current password as the new one is refused.
		JSONObject same = pia.v2("POST", "/v2/password/ajaxUpdate", "currPassword", "Pia-first1", "password", "Pia-first1",
				"password_confirm", "Pia-first1");
		assertEquals("The new password must differ from the current password", message(same));

		payload(pia.v2("POST", "/v2/password/ajaxUpdate", "currPassword", "Pia-first1", "password", "Pia-next22",
				"password_confirm", "Pia-next22"));
		assertEquals(0, payload(pia.v2("GET", "/v2/password/getPasswordAge")).getInt("passwordAge"));
		// A new session logs in with the changed password and gets a 302 redirect.
		assertEquals(302, Program.client().login("pw-pia", "Pia-next22").statusCode());
	}

	@Test
	public void userWithoutPermissionIsRefused() throws Exception {
		Program admin = Program.administrator();
		String visitors = createGroup(admin, "Permission visitors", "VISITOR");
		createUser(admin, "perm-paul", "Paul-first1", visitors);
		// Paul belongs only to the VISITOR group; each request below is refused with a message
		// naming the action.
		Program paul = loggedIn("perm-paul", "Paul-first1", "Paul-next22");
		JSONObject res = paul.v2("GET", "/v2/useraccts/getUserAccts", "page", "1", "entriesPerPage", "10");
		assertFalse(res.getBoolean("success"));
		assertEquals("You are not authorized to run the action useraccts/getUserAccts.", message(res));
		assertFalse(paul.v2("POST", "/v2/security/ajaxUpdatePwdAge", "maxPwdAge", "1").getBoolean("success"));
		assertEquals("You are not authorized to run the action datasnapshot/ajaxRunCollection.",
				message(paul.v2("POST", "/v2/datasnapshot/ajaxRunCollection")));
		// The restore request is multipart, with a two-byte file that starts like a ZIP archive;
		// the refusal comes back as JSON in the body.
		assertEquals("You are not authorized to run the action backup/ajaxRestore.", message(new JSONObject(
				paul.multipart("/v2/backup/ajaxRestore", "restorePassword", "x", "file", new byte[] { 'P', 'K' }).body())));
		// the older group pages
		paul.post("/usergrps/create", "name", "Paul admins", "authority", "ADMINISTRATOR");
		paul.post("/usergrps/update/" + visitors, "name", "Permission visitors", "authority", "ADMINISTRATOR");
		paul.get("/usergrps/delete/" + visitors);
		// The older pages don't answer in JSON, so their effect is read back through the admin
		// session: no group named Paul admins exists, and the visitors group keeps VISITOR.
		JSONArray groups = payload(admin.v2("GET", "/v2/usergrps/getUserGrps", "page", "1", "entriesPerPage", "100")).getJSONArray("entries");
		assertEquals(null, pid(groups, "name", "Paul admins"));
		assertEquals("VISITOR", payload(admin.v2("GET", "/v2/usergrps/getUserGrp/" + visitors)).getJSONObject("object").getString("authority"));
		// what a visitor may do
		payload(paul.v2("GET", "/v2/license/getLicenseData"));
	}

	@Test
	public void securitySettings() throws Exception {
		Program admin = Program.administrator();
		// the file outside the workspace, as on a new appliance (another start may have left one)
		Path file = Paths.get("/opt/ibm/servicestation/workspace/.metadata/.plugins/com.ibm.servicestation.core/etc/config.properties");
		// With the settings file deleted, the defaults show, among them a timeout of 20.
		Files.deleteIfExists(file);
		JSONObject info = payload(admin.v2("POST", "/v2/security/getInfo"));
		assertEquals("20", info.getString("timeout"));
		try {
			// A timeout of 5 is refused, with the error under timeout.
			JSONObject tooShort = admin.v2("POST", "/v2/security/ajaxUpdateTimeout", "timeout", "5");
			assertTrue(tooShort.toString(), tooShort.getJSONObject("payload").getJSONObject("errors").has("timeout"));
			payload(admin.v2("POST", "/v2/security/ajaxUpdateTimeout", "timeout", "25"));
			payload(admin.v2("POST", "/v2/security/ajaxUpdatePwdAge", "maxPwdAge", "45"));

			info = payload(admin.v2("POST", "/v2/security/getInfo"));
			assertEquals("25", info.getString("timeout"));
			assertEquals("45", info.getString("maxPwdAge"));
			int remaining = info.getJSONObject("attributes").getInt("remainingInactivityTimeAllowed");
			// 25 minutes are 1500 seconds, so a session read right after the update should have at
			// most 1500 and more than 1400 left.
			assertTrue(String.valueOf(remaining), remaining > 1400 && remaining <= 1500);
			// The password age is written to that file as password.maxAge=45.
			assertTrue(Files.readAllLines(file).contains("password.maxAge=45"));
		} finally {
			// Restores a timeout of 20 and a maximum age of 90 even when a check failed.
			payload(admin.v2("POST", "/v2/security/ajaxUpdateTimeout", "timeout", "20"));
			payload(admin.v2("POST", "/v2/security/ajaxUpdatePwdAge", "maxPwdAge", "90"));
		}
	}

	@Test
	public void licence() throws Exception {
		Program admin = Program.administrator();
		JSONObject texts = payload(admin.v2("GET", "/v2/license/getLicenseData"));
		assertTrue(texts.getString("baseLicense").contains("placeholder"));
		assertTrue(texts.getString("nonIBMNoticesText").contains("placeholder"));

		// Removing the acceptance sends a new administrator login to /license/index, both from the
		// main page and through the redirect attribute of v2 answers.
		payload(admin.v2("POST", "/v2/license/ajaxDelete"));
		Program other = Program.client();
		other.login(Program.ADMIN, Program.ADMIN_PASSWORD);
		assertTrue(other.get("/main/index").headers().firstValue("Location").get().endsWith("/license/index"));
		assertEquals("license/index", payload(other.v2("GET", "/v2/password/getPasswordAge")).getJSONObject("attributes")
				.getString("redirect"));

		JSONObject accept = admin.v2("POST", "/v2/license/ajaxAccept");
		// Without the update service, acceptance fails and the rest of the test is skipped rather
		// than failed.
		assumeFalse("no update service yet: the licence cannot be accepted",
				accept.getJSONArray("systemMessages").toString().contains("The update service is not available."));
		Program after = Program.client();
		after.login(Program.ADMIN, Program.ADMIN_PASSWORD);
		// After acceptance, a new login reaches the main page without the licence redirect;
		// orElse("") covers a missing Location header.
		assertFalse(after.get("/main/index").headers().firstValue("Location").orElse("").endsWith("/license/index"));
	}
}
