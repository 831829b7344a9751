/*
 * Tests login, logout, the block after failed logins, disabled accounts, the forced first password
 * change and the idle logout, and then the older user account and group pages.
 * Program.administrator gives a logged-in administrator client, while each Program.client call
 * opens a separate session that starts logged out. Whether a session is logged in is judged by the
 * success flag of a v2 call that needs it, or by where a page redirects. location asserts a 302
 * and returns its target, group finds or makes a group and returns its pid, and createUser adds an
 * account in the VISITOR group through the v2 handler.
 */
package com.ibm.servicestation.web.ui.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.servicestation.launcher.Program;
import com.ibm.servicestation.web.ui.beans.SecurityBean;

import java.net.http.HttpResponse;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.Test;

/**
 * Login, logout, the login block, the first login and the idle logout; the older user account and group pages.
 */
public class LoginJobsTest {

	/**
	 * @return the administrator's client
	 */
	static Program admin() throws Exception {
		return Program.administrator();
	}

	/**
	 * Fails with the body as message unless the answer is a redirect.
	 */
	private static String location(HttpResponse<String> res) {
		assertEquals(res.body(), 302, res.statusCode());
		return res.headers().firstValue("Location").get();
	}

	/** @return the pid of the group (created once) of the given authority level */
	private static String group(Program admin, String name, String authority) throws Exception {
		// The create result is not checked, so the lookup below finds the group whether this call
		// made it or it existed already.
		admin.v2("POST", "/v2/usergrps/postUserGrps", "name", name, "desc", "", "authority", authority);
		// Only the first 100 groups are read; a group past them ends in the AssertionError below.
		JSONArray groups = admin.v2("GET", "/v2/usergrps/getUserGrps", "page", "1", "entriesPerPage", "100")
				.getJSONObject("payload").getJSONArray("entries");
		for (int i = 0; i < groups.length(); i++) {
			if (name.equals(groups.getJSONObject(i).getString("name"))) {
				return groups.getJSONObject(i).getString("pid");
			}
		}
		throw new AssertionError("no group " + name);
	}

	/**
	 * The fixed pairs put the account in the Login visitors group; any extra name-value pairs are
	 * appended after them, for example passwordOptions1=on to create it disabled.
	 */
	private static void createUser(Program admin, String name, String password, String... more) throws Exception {
		String[] params = { "name", name, "fullName", "", "descField", "", "newPasswordField", password, "group",
				group(admin, "Login visitors", "VISITOR") };
		String[] all = new String[params.length + more.length];
		System.arraycopy(params, 0, all, 0, params.length);
		System.arraycopy(more, 0, all, params.length, more.length);
		assertTrue(admin.v2("POST", "/v2/useraccts/postUserAcct", all).getBoolean("success"));
	}

	@Test
	public void loginAndLogout() throws Exception {
		admin();
		Program client = Program.client();
		// The new session is sent to the login form, as it has not logged in yet.
		assertTrue(client.get("/admin/index").body().contains("action=\"/admin/login\""));
		assertTrue(location(client.login(Program.ADMIN, Program.ADMIN_PASSWORD)).endsWith("/main/index"));
		assertTrue(client.v2("GET", "/v2/usergrps/getUserGrps", "page", "1", "entriesPerPage", "5").getBoolean("success"));

		assertTrue(client.get("/admin/logout").body().contains("Logged out"));
		JSONObject after = client.v2("GET", "/v2/usergrps/getUserGrps", "page", "1", "entriesPerPage", "5");
		// After logout the same session's v2 call reports no success.
		assertFalse(after.getBoolean("success"));
	}

	@Test
	public void threeFailuresBlockTheSession() throws Exception {
		admin();
		Program client = Program.client();
		HttpResponse<String> first = client.login(Program.ADMIN, "not-the-password");
		// A wrong password answers 200 with the form and its message rather than a redirect.
		assertEquals(200, first.statusCode());
		assertTrue(first.body().contains("The password is not correct."));
		// An unknown user counts as a failure too, so the login below is the third failure of this
		// session.
		assertTrue(client.login("nobody-here", "whatever1").body().contains("The user is not known."));

		HttpResponse<String> third = client.login(Program.ADMIN, "not-the-password");
		assertTrue(third.body(), third.body().contains("Too many failed logins"));
		// The remaining wait must read "after: 1m 50s" to "1m 59s", or "after: 2m", so a block of
		// about two minutes has just started.
		assertTrue(third.body(), third.body().matches("(?s).*after: (1m 5\\d|2m)s?.*"));
		// even the right password waits for the end of the block
		HttpResponse<String> blocked = client.login(Program.ADMIN, Program.ADMIN_PASSWORD);
		assertEquals(200, blocked.statusCode());
		assertTrue(blocked.body().contains("Too many failed logins"));
		// another session is not blocked
		assertTrue(location(Program.client().login(Program.ADMIN, Program.ADMIN_PASSWORD)).endsWith("/main/index"));
	}

	@Test
	public void disabledAccountIsRefused() throws Exception {
		createUser(admin(), "login-dis", "Dis-abled1", "passwordOptions1", "on");
		HttpResponse<String> res = Program.client().login("login-dis", "Dis-abled1");
		assertEquals(200, res.statusCode());
		assertTrue(res.body().contains("Account is disabled"));
	}

	@Test
	public void firstLoginIsSentToThePasswordChange() throws Exception {
		createUser(admin(), "login-new", "First-pw11");
		Program user = Program.client();
		assertTrue(location(user.login("login-new", "First-pw11")).endsWith("/main/index"));
		// After its first login the account is redirected from the administration page to the
		// password change.
		assertTrue(location(user.get("/administration/index")).endsWith("/password/index"));

		// The change needs the current password and the new one twice; once it succeeds, the same
		// session reaches the administration page.
		JSONObject changed = user.v2("POST", "/v2/password/ajaxUpdate", "currPassword", "First-pw11", "password",
				"Second-pw22", "password_confirm", "Second-pw22");
		assertTrue(changed.toString(), changed.getBoolean("success"));
		assertEquals(200, user.get("/administration/index").statusCode());
		// the next login is not sent there again
		Program again = Program.client();
		again.login("login-new", "Second-pw22");
		assertEquals(200, again.get("/administration/index").statusCode());
	}

	@Test
	public void idleSessionIsLoggedOut() throws Exception {
		admin();
		Program client = Program.client();
		client.login(Program.ADMIN, Program.ADMIN_PASSWORD);
		// The timeout is changed through the program's SecurityBean in the test's own process:
		// loaded, changed, then saved.
		SecurityBean security = SecurityBean.getSecurityBean();
		security.load();
		Object before = security.get("tsa.sessionTimeout");
		security.put("tsa.sessionTimeout", "2");
		security.save();
		try {
			// A request before the wait shows the session is still live with the short timeout.
			assertEquals(200, client.get("/administration/index").statusCode());
			Thread.sleep(3500);
			assertFalse(client.v2("GET", "/v2/usergrps/getUserGrps", "page", "1", "entriesPerPage", "5").getBoolean("success"));
		} finally {
			// The earlier value is put back and saved in finally, so it is restored even when an
			// assertion fails.
			security.put("tsa.sessionTimeout", before);
			security.save();
		}
	}

	@Test
	public void olderUserAccountPages() throws Exception {
		Program admin = admin();
		String visitors = group(admin, "Login visitors", "VISITOR");
		// New accounts default to having to change their password at first login.
		assertTrue(admin.get("/useraccts/new").body().contains("value=\"USER_MUST_CHANGE_PASSWORD\" checked"));
		// Mismatched password and password2 bring the form back with the error instead of a
		// redirect.
		HttpResponse<String> mismatch = admin.post("/useraccts/create", "name", "page-user", "password", "Page-pw11",
				"password2", "Page-pw12", "memberOf", visitors);
		assertTrue(mismatch.body().contains("The passwords do not match."));

		assertTrue(location(admin.post("/useraccts/create", "name", "page-user", "fullName", "Page User", "password",
				"Page-pw11", "password2", "Page-pw11", "memberOf", visitors)).endsWith("/useraccts/index"));
		String list = admin.get("/useraccts/index").body();
		assertTrue(list.contains("The user account page-user was created."));
		// The numeric pid is cut from the edit link whose text is page-user; without a match
		// replaceFirst returns the whole page, and the edit request below fails.
		String pid = list.replaceFirst("(?s).*/useraccts/edit/(\\d+)\">page-user<.*", "$1");

		assertTrue(admin.get("/useraccts/edit/" + pid).body().contains("value=\"Page User\""));
		// The update sends ACCOUNT_DISABLED, so the login below is refused.
		location(admin.post("/useraccts/update/" + pid, "name", "page-user", "fullName", "Paged User", "memberOf", visitors,
				"passwordOptions", "ACCOUNT_DISABLED"));
		assertTrue(admin.get("/useraccts/info/" + pid).body().contains("<dd>Paged User</dd>"));
		assertTrue(admin.get("/useraccts/groups/" + pid).body().contains("<li>Login visitors (Visitor)</li>"));
		assertTrue(Program.client().login("page-user", "Page-pw11").body().contains("Account is disabled"));

		// Deletion is a plain GET that answers with a redirect.
		location(admin.get("/useraccts/delete/" + pid));
		assertFalse(admin.get("/useraccts/index").body().contains(">page-user<"));
	}

	@Test
	public void olderUserGroupPages() throws Exception {
		Program admin = admin();
		assertTrue(location(admin.post("/usergrps/create", "name", "Page group", "desc", "from the page", "authority",
				"DISCOVERY")).endsWith("/usergrps/index"));
		String list = admin.get("/usergrps/index").body();
		// The group's pid is taken from its edit link, as for accounts.
		String pid = list.replaceFirst("(?s).*/usergrps/edit/(\\d+)\">Page group<.*", "$1");
		assertTrue(admin.get("/usergrps/edit/" + pid).body().contains("value=\"DISCOVERY\" checked"));

		location(admin.post("/usergrps/update/" + pid, "name", "Page group", "desc", "changed", "authority", "VISITOR"));
		String info = admin.get("/usergrps/info/" + pid).body();
		// The info page shows the level by its label, Visitor, not by the value VISITOR.
		assertTrue(info, info.contains("<dd>changed</dd>") && info.contains("<dd>Visitor</dd>"));
		// Group 10 is the one listing the administrator account, and the check below refuses to
		// lower its level.
		assertTrue(admin.get("/usergrps/accounts/10").body().contains("<li>" + Program.ADMIN + "</li>"));

		// the administrators' group keeps its level and stays
		assertTrue(admin.post("/usergrps/update/10", "name", "Administrator", "authority", "VISITOR").body()
				.contains("The user group could not be saved."));
		// The refused update left the level unchanged, as the edit form still checks
		// ADMINISTRATOR.
		assertTrue(admin.get("/usergrps/edit/10").body().contains("value=\"ADMINISTRATOR\" checked"));

		location(admin.get("/usergrps/delete/" + pid));
		assertFalse(admin.get("/usergrps/index").body().contains(">Page group<"));
	}
}
