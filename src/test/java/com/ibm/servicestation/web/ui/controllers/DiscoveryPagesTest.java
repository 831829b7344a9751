/*
 * Drives the older discovery pages of a running program as the administrator, posting forms and
 * reading the HTML that comes back. Three helpers carry every test: submit expects a 302 and
 * fetches the page it points to, page expects a 200 and returns the body, and find returns the
 * first capture group of a regex. Each test makes its own scope sets, scopes, credentials, anchors
 * or gateways and reads their pids out of links or redirect locations. The tests also send invalid
 * input, check the error text on the form that comes back, and several end by deleting what they
 * made.
 */
package com.ibm.servicestation.web.ui.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.ibm.servicestation.launcher.Program;

import java.net.URI;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The older discovery pages: scope sets and scopes, credentials, the full discovery schedule,
 * anchors, gateways and the discovery server, through their forms and list pages.
 */
public class DiscoveryPagesTest {

	/**
	 * Posts a form and follows the redirect.
	 *
	 * @return the page the redirect leads to
	 */
	private static String submit(Program p, String path, String... params) throws Exception {
		// The assertion message is the body, so a form that fails validation and answers 200 shows
		// its errors in the test failure.
		HttpResponse<String> res = p.post(path, params);
		assertEquals(res.body(), 302, res.statusCode());
		// Only the path of the Location header is requested, so an absolute redirect still goes
		// through this client; any query string is dropped.
		return p.get(URI.create(res.headers().firstValue("Location").get()).getPath()).body();
	}

	private static String page(Program p, String path) throws Exception {
		HttpResponse<String> res = p.get(path);
		assertEquals(res.body(), 200, res.statusCode());
		return res.body();
	}

	/**
	 * The regex must contain a group, since group 1 is returned; on no match the failure message
	 * carries both the regex and the whole searched text.
	 */
	private static String find(String regex, String text) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(regex + " in " + text, matcher.find());
		return matcher.group(1);
	}

	@Test
	public void scopeSetsAndScopesAreAddedShownAndDeleted() throws Exception {
		Program p = Program.administrator();
		assertTrue(page(p, "/scopesets/new").contains("name=\"name\""));
		// Posted without submit so the redirect itself can be read: it leads to the new-scope form
		// of the created set, whose pid is its last segment.
		HttpResponse<String> created = p.post("/scopesets/create", "name", "tstp-set");
		String pid = find("/scopes/new/([-0-9a-f]+)", created.headers().firstValue("Location").get());
		// A second set with the same name is not redirected; the form comes back with the
		// duplicate error.
		assertTrue(p.post("/scopesets/create", "name", "tstp-set").body().contains("A scope set with this name already exists."));
		// An address scope with an empty address is refused.
		assertTrue(p.post("/scopes/create/" + pid, "scopeset", pid, "option", "address", "aaddr", "").body()
				.contains("The form has errors."));
		assertTrue(page(p, "/scopes/new/" + pid).contains("<input type=\"hidden\" name=\"scopeset\" value=\"" + pid + "\">"));
		String shown = submit(p, "/scopes/create/" + pid, "scopeset", pid, "option", "range", "rstart", "203.0.113.100", "rend",
				"203.0.113.110", "rdesc", "old page range");
		assertTrue(shown, shown.contains("203.0.113.100-203.0.113.110"));
		assertTrue(page(p, "/scopesets/list").contains("tstp-set"));
		// The scope's own pid comes from its delete link on that page, not from the set's pid.
		String element = find("/scopes/delete/([-0-9a-f]+)", shown);
		// Range bounds that are not addresses, "x" and "y", are refused as well.
		assertTrue(p.post("/scopes/create/" + pid, "scopeset", pid, "option", "range", "rstart", "x", "rend", "y").body()
				.contains("The form has errors."));
		submit(p, "/scopes/delete/" + element);
		// Once its only scope is deleted, the set's page shows the empty-set message before the
		// set itself is deleted.
		assertTrue(page(p, "/scopesets/show/" + pid).contains("This scope set contains no scopes."));
		assertTrue(submit(p, "/scopesets/delete/" + pid).contains("The scope set tstp-set was deleted."));
	}

	@Test
	public void credentialsAreAddedEditedOrderedAndDeleted() throws Exception {
		Program p = Program.administrator();
		// Fields on the new form carry the credential type as a prefix, so the create post below
		// uses WindowsHostAuth_ names, while the update post uses plain ones.
		assertTrue(page(p, "/credentials/new").contains("name=\"HostAuth_username\""));
		String list = submit(p, "/credentials/create", "name", "tstp-cred", "CredentialType", "WindowsHostAuth", "RestrictionType", "all",
				"WindowsHostAuth_ClassName", "com.collation.platform.security.auth.WindowsHostAuth", "WindowsHostAuth_username", "Administrator",
				"WindowsHostAuth_password", "pw", "WindowsHostAuth_password_confirm", "pw");
		assertTrue(list, list.contains("The credential tstp-cred was created."));
		// These pids allow letters, digits, dash, underscore and equals, unlike the hex pids of
		// scope sets; the name in the link text picks the right row.
		String pid = find("/credentials/show/([-_=0-9A-Za-z]+)\">tstp-cred<", list);
		String edit = page(p, "/credentials/edit/" + pid);
		assertTrue(edit, edit.contains("name=\"username\" value=\"Administrator\""));
		// The credential is renamed to tstp-cred2 and gets a new user and password; the pid goes
		// both in the path and in the body.
		String saved = submit(p, "/credentials/update/" + pid, "pid", pid, "name", "tstp-cred2", "CredentialType", "WindowsHostAuth",
				"RestrictionType", "all", "username", "Admin2", "password", "pw2", "password_confirm", "pw2");
		// the message names the credential as its pid does: by the name it was created with
		assertTrue(saved, saved.contains("The credential tstp-cred was saved."));
		assertTrue(page(p, "/credentials/show/" + pid).contains("Admin2"));
		// Ordering with p=1 puts the credential first: the list then shows 1 in the cell just
		// before its show link.
		assertTrue(submit(p, "/credentials/order/" + pid, "p", "1").contains("<td>1</td>\n<td><a href=\"/credentials/show/" + pid));
		assertTrue(submit(p, "/credentials/delete/" + pid).contains("The credential tstp-cred2 was deleted."));
	}

	@Test
	public void theFullDiscoveryIsScheduledAndRun() throws Exception {
		Program p = Program.administrator();
		String shown = page(p, "/discovery");
		// A program with no full discovery job skips this test instead of failing it.
		assumeFalse("no full discovery job yet", shown.contains("The discovery job was not found."));
		// The day parameter is repeated once for each day; hour 3 is shown zero-padded as 03:15.
		String scheduled = submit(p, "/discovery/update", "enable", "true", "hour", "3", "minute", "15", "day", "mon", "day", "thu");
		assertTrue(scheduled, scheduled.contains("Every Monday, Thursday at 03:15"));
		assertTrue(page(p, "/discovery/edit").contains("value=\"thu\" checked"));
		// The run is started only after a scope set holding one address scope exists, both made
		// through the v2 JSON calls.
		String set = p.v2("POST", "/v2/scopesets/ajaxCreate", "name", "tstp-run")
				.getJSONObject("payload").getString("pid");
		p.v2("POST", "/v2/scopes/ajaxCreateScope", "pid", set, "option", "address", "aaddr", "192.0.2.77", "noOfRows", "0");
		assertTrue(submit(p, "/discovery/run").contains("A full discovery was started."));
		// An update that sends no enable parameter leaves the job with no schedule.
		assertTrue(submit(p, "/discovery/update", "hour", "3").contains("No schedule"));
	}

	@Test
	public void anchorsGatewaysAndTheAnchorPortAreKept() throws Exception {
		Program p = Program.administrator();
		// A scope set is made first so that the anchor edit form offers at least one scope to
		// restrict to.
		p.v2("POST", "/v2/scopesets/ajaxCreate", "name", "tstp-anchors");
		assertTrue(submit(p, "/anchors/create", "address", "192.0.2.201", "RestrictionType", "all").contains("The anchor 192.0.2.201 was created."));
		assertTrue(submit(p, "/anchorsPort/update", "port", "9001").contains("Anchor port: 9001"));
		// A port of 70000, past the largest TCP port 65535, is refused.
		assertTrue(p.post("/anchorsPort/update", "port", "70000").body().contains("The form has errors."));
		// The greedy (?s).* drops everything up to the last name="scope" on the edit page, and the
		// first 36-character value after it is taken as a scope-set pid.
		String set = find("value=\"([-0-9a-f]{36})\"", page(p, "/anchors/edit/192.0.2.201").replaceAll("(?s).*name=\"scope\"", ""));
		submit(p, "/anchors/update/192.0.2.201", "address", "192.0.2.201", "RestrictionType", "limit", "scope", set);
		// The check covers the whole list page, so it also needs no other anchor shown with all
		// scope sets.
		assertFalse(page(p, "/anchors").contains("<td>All scope sets</td>"));
		assertTrue(submit(p, "/anchors/delete/192.0.2.201").contains("The anchor 192.0.2.201 was deleted."));
		assertTrue(submit(p, "/gateways/create", "address", "192.0.2.202", "RestrictionType", "all").contains("<td>192.0.2.202</td>"));
		assertTrue(submit(p, "/gateways/delete/192.0.2.202").contains("The gateway 192.0.2.202 was deleted."));
	}

	@Test
	public void theEmbeddedDiscoveryServerIsEditedLinkedAndUnlinked() throws Exception {
		Program p = Program.administrator();
		String source = "com.ibm.servicestation.model.embedded";
		assertTrue(page(p, "/source").contains("value=\"" + source + "\" checked"));
		submit(p, "/sources/update/" + source, "hostname", "discovery.example", "hostport", "9531", "username", "operator", "password", "pw");
		String list = page(p, "/sources");
		// The list may not show the new host and port at once: it is read up to 20 more times, 100
		// ms apart, about 2 seconds in all, before the assertion.
		for (int i = 0; i < 20 && !list.contains("discovery.example:9531"); i++) {
			Thread.sleep(100);
			list = page(p, "/sources");
		}
		assertTrue(list, list.contains("discovery.example:9531"));
		// Unlinking the source turns its button into Link, and linking it turns it back into
		// Unlink.
		assertTrue(submit(p, "/sources/unlink/" + source).contains(">Link</button>"));
		assertTrue(submit(p, "/sources/link/" + source).contains(">Unlink</button>"));
		// At the end the source points at localhost:9530 under the administrator user.
		submit(p, "/sources/update/" + source, "hostname", "localhost", "hostport", "9530", "username", "administrator", "password", "pw");
	}
}
