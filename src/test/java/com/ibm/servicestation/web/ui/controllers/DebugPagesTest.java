/*
 * Drives the debugging tools and older pages through the running program. Console, bundles, text
 * documents, JVM, dev menu and setup wizard run as administrator; debug mode and the menu and
 * sample pages run as an anonymous client. v2 calls go through p.v2 with an HTTP method and are
 * read from payload, while page fetches a path and fails on anything but 200. The tests that
 * change state undo it themselves: debug mode is turned off, the bundle is uninstalled, the
 * properties text is written back and the .dev file is deleted.
 */
package com.ibm.servicestation.web.ui.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.servicestation.launcher.Program;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The debugging jobs (console, bundles, text documents, JVM, dev, setup wizard, debug mode) and the
 * older menu and sample pages, through the running program.
 */
public class DebugPagesTest {

	private static String message(JSONObject res) throws Exception {
		// Only the first system message is read, so an empty array throws here.
		return res.getJSONArray("systemMessages").getJSONObject(0).getString("message");
	}

	private static String page(Program p, String path) throws Exception {
		HttpResponse<String> res = p.get(path);
		// The path is the failure message, so a failing page in the loop below names itself.
		assertEquals(path, 200, res.statusCode());
		return res.body();
	}

	@Test
	public void consoleRunsRegisteredCommands() throws Exception {
		Program p = Program.administrator();
		String help = p.v2("GET", "/v2/console/getHelp").getJSONObject("payload").getString("results");
		// Each registered command appears in the help as a tab, its name and usage, and a
		// description.
		assertTrue(help, help.contains("\tsdebug [on|off] - set debug mode"));
		assertTrue(help, help.contains("\tsshinfo - show the SSH key files"));

		JSONObject on = p.v2("POST", "/v2/console/getCmdOutput", "command", "sdebug on");
		assertEquals("Debug is: true\n", on.getJSONObject("payload").getString("results"));
		// sdebug answers with the resulting state, and turning it off leaves debug mode off.
		assertEquals("Debug is: false\n", p.v2("POST", "/v2/console/getCmdOutput", "command", "sdebug off").getJSONObject("payload").getString("results"));

		JSONObject unknown = p.v2("POST", "/v2/console/getCmdOutput", "command", "nosuch x");
		assertFalse(unknown.getBoolean("success"));
		// Only the first word is taken as the command, so nosuch x reports nosuch.
		assertEquals("The command nosuch is not known.", message(unknown));

		// the older page keeps the last command's output in the session
		assertEquals(302, p.post("/console/process", "command", "sregex a+ baab").statusCode());
		// a+ in baab matches aa from index 1 to 3 with the end exclusive, and the page shows the
		// quotes HTML-escaped.
		assertTrue(page(p, "/console").contains("I found the text &quot;aa&quot; starting at index 1 and ending at index 3."));
	}

	@Test
	public void bundleIsStartedStoppedUpdatedAndUninstalled() throws Exception {
		// An exploded bundle with only a manifest, installed through a reference: URL that points
		// at the folder.
		File folder = Files.createTempDirectory("bundle").toFile();
		new File(folder, "META-INF").mkdir();
		Files.write(new File(folder, "META-INF/MANIFEST.MF").toPath(), ("Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: test.throwaway\nBundle-Name: Throwaway\nBundle-Version: 1.0.0\n").getBytes(StandardCharsets.UTF_8));
		Bundle bundle = Program.main().getFramework().getBundleContext().installBundle("reference:" + folder.toURI());
		String id = String.valueOf(bundle.getBundleId());
		Program p = Program.administrator();

		// 1000 entries per page keeps the new bundle on page 1. ascending false sorts symbolic
		// names in descending order, which the comparison of the first two entries checks.
		JSONArray entries = p.v2("GET", "/v2/osgi/getList", "page", "1", "entriesPerPage", "1000", "orderBy", "symbName", "ascending", "false")
				.getJSONObject("payload").getJSONArray("entries");
		JSONObject entry = null;
		for (int i = 0; i < entries.length(); i++) {
			if ("test.throwaway".equals(entries.getJSONObject(i).getString("symbolicName"))) {
				entry = entries.getJSONObject(i);
			}
		}
		// entry stays null if the bundle is not listed, and this line then throws.
		assertEquals("Throwaway", entry.getString("displayName"));
		// Installed but never started, so not active.
		assertFalse(entry.getBoolean("active"));
		assertTrue(entries.getJSONObject(0).getString("symbolicName").compareTo(entries.getJSONObject(1).getString("symbolicName")) > 0);

		assertEquals("Bundle '" + id + "' started!", message(p.v2("POST", "/v2/osgi/ajaxStart/" + id)));
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertEquals("Bundle '" + id + "' stopped!", message(p.v2("POST", "/v2/osgi/ajaxStop/" + id)));
		// Stopping leaves the bundle RESOLVED, since it was resolved in order to start.
		assertEquals(Bundle.RESOLVED, bundle.getState());
		assertEquals("Bundle '" + id + "' updated!", message(p.v2("POST", "/v2/osgi/ajaxUpdate/" + id)));
		assertEquals("Bundle '" + id + "' uninstalled!", message(p.v2("POST", "/v2/osgi/ajaxUninstall/" + id)));
		assertEquals(Bundle.UNINSTALLED, bundle.getState());
		// After the uninstall, the id is unknown to the bundle lookup.
		assertEquals("Bundle with id \"" + id + "\" not found", message(p.v2("GET", "/v2/osgi/getBundle/" + id)));
	}

	@Test
	public void textDocumentIsEditedAndStored() throws Exception {
		Program p = Program.administrator();
		JSONArray tabs = p.v2("GET", "/v2/properties/ajaxEdit").getJSONObject("payload").getJSONArray("tabs");
		JSONObject tab = null;
		for (int i = 0; i < tabs.length(); i++) {
			if ("Log level".equals(tabs.getJSONObject(i).getString("label"))) {
				tab = tabs.getJSONObject(i);
			}
		}
		// The Log level tab is flagged as needing a restart.
		assertTrue(tab.getBoolean("restartRequired"));
		JSONObject doc = p.v2("GET", "/v2/properties/ajaxEdit/" + tab.getString("id")).getJSONObject("payload");
		assertEquals(tab.getString("id"), doc.getString("selectedTabId"));

		// The tab list is read again to find the tab whose text is saved to collection.properties.
		JSONArray all = p.v2("GET", "/v2/properties/ajaxEdit").getJSONObject("payload").getJSONArray("tabs");
		JSONObject collection = null;
		for (int i = 0; i < all.length(); i++) {
			if ("Discovery collection settings".equals(all.getJSONObject(i).getString("label"))) {
				collection = all.getJSONObject(i);
			}
		}
		String old = collection.getString("text");
		File file = new File("/opt/ibm/servicestation/workspace/.metadata/.plugins/com.ibm.servicestation.taddm/etc/collection.properties");
		try {
			JSONObject saved = p.v2("POST", "/v2/properties/ajaxUpdate", "selectedTabId", collection.getString("id"), "text", old + "# edited\n");
			assertEquals("The properties were saved.", message(saved));
			// The file holds exactly the posted text.
			assertEquals(old + "# edited\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} finally {
			// Writes the original text back even if the checks above fail.
			p.v2("POST", "/v2/properties/ajaxUpdate", "selectedTabId", collection.getString("id"), "text", old);
		}
		// A tab id of -1 matches no document, so the save is refused.
		JSONObject unknown = p.v2("POST", "/v2/properties/ajaxUpdate", "selectedTabId", "-1", "text", "x=1");
		assertFalse(unknown.getBoolean("success"));
	}

	@Test
	public void jvmInfoAndPage() throws Exception {
		Program p = Program.administrator();
		JSONObject jvm = p.v2("GET", "/v2/jvm/getJvmInfo").getJSONObject("payload").getJSONObject("jvm");
		// Compared with this test's own Runtime, which matches only while the program runs in the
		// same JVM.
		assertEquals(Runtime.getRuntime().maxMemory(), jvm.getLong("maxMemory"));
		assertTrue(page(p, "/jvm").contains("<tr><th>java.version</th><td>" + System.getProperty("java.version") + "</td></tr>"));
	}

	@Test
	public void devAndSetupWizardAnswerLoggedInUsers() throws Exception {
		Program p = Program.administrator();
		// the workspace's .dev file turns the developer menu on
		File dev = new File(System.getProperty("servicestation.workspace"), ".dev");
		// Deleted in finally, so the dev menu does not stay on for later tests.
		dev.createNewFile();
		JSONObject math;
		try {
			// With op2 0 the sum is 7, and the division answers the text DIV BY ZERO instead of
			// failing.
			math = p.v2("POST", "/v2/dev/ajaxMath", "op1", "7", "op2", "0").getJSONObject("payload");
		} finally {
			dev.delete();
		}
		assertTrue(math.getJSONObject("attributes").getBoolean("enableDevMenu"));
		assertEquals(7, math.getInt("additionResult"));
		assertEquals("DIV BY ZERO", math.getString("divisionResult"));
		// Without a login, the same call is refused.
		assertFalse(Program.client().v2("POST", "/v2/dev/ajaxMath", "op1", "7", "op2", "2").getBoolean("success"));

		JSONObject wizard = p.v2("GET", "/v2/setupwizard/getSetupWizard");
		assertTrue(wizard.getBoolean("success"));
		// the wizard is offered once per session at most
		assertNull(p.v2("GET", "/v2/setupwizard/getSetupWizard").getJSONObject("payload").opt("wizardEnable"));
	}

	@Test
	public void debugModeOffShowsOnTheDebugPage() throws Exception {
		Program p = Program.client();
		// The answers to these GETs are not checked; the debug page shows the state they set.
		p.get("/admin/debug/on");
		assertTrue(page(p, "/debug").contains("<p>Debug mode is on.</p>"));
		p.get("/admin/debug/off");
		String off = page(p, "/debug");
		// The off message shows as an INFO flash on the next page, next to the state text.
		assertTrue(off.contains("<div id=\"flash\" class=\"flash INFO\">Debug mode is off.</div>"));
		assertTrue(off.contains("<p>Debug mode is off.</p>"));
	}

	@Test
	public void menuAndSamplePagesOpen() throws Exception {
		Program p = Program.client();
		assertTrue(page(p, "/administration").contains("<a href=\"/clock\">Date and time</a>"));
		assertTrue(page(p, "/tools").contains("<a href=\"/nettools\">Network tools</a>"));
		// Each sample page only has to answer 200.
		for (String path : new String[] { "/v16", "/v16/subheads", "/v16/gtabs", "/v16/ttabs", "/v16/tables", "/v16/popups", "/v16/overlays",
				"/dojo", "/dojo/explore", "/dojo/username", "/dojo/simple", "/dojo/form", "/dojo/datagrid", "/dojo/forcedirected", "/dojo/spacetree" }) {
			page(p, path);
		}
		// The URL-encoded name <b> is echoed HTML-escaped in the form's value.
		assertTrue(page(p, "/v16/forms?name=%3Cb%3E").contains("value=\"&lt;b&gt;\""));
		// check_username answers plain text rather than a page.
		assertEquals("available", page(p, "/dojo/check_username?username=x"));
	}
}
