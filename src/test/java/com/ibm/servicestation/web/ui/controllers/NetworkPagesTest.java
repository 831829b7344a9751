/*
 * Drives the older clock, static route, interface, DNS, hostname and network-tool pages as the
 * administrator. Each test checks the HTML that comes back, and some also check the system files
 * the program writes: the eth0 route file and /etc/hostname. admin opens the setup wizard through
 * v2 before any page is used; page asserts a 200 with the path as message; hidden reads back the
 * value of a named input.
 */
package com.ibm.servicestation.web.ui.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.servicestation.launcher.Program;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The older clock, network and network tools pages, through the running program.
 */
public class NetworkPagesTest {

	/** The administrator, with the setup wizard (opened after the first licence acceptance) seen. */
	private static Program admin() throws Exception {
		Program p = Program.administrator();
		p.v2("GET", "/v2/setupwizard/getSetupWizard");
		return p;
	}

	private static String page(Program p, String path) throws Exception {
		HttpResponse<String> res = p.get(path);
		assertEquals(path, 200, res.statusCode());
		return res.body();
	}

	/**
	 * Matches any input whose name attribute is directly followed by its value, and fails naming
	 * the field when there is none.
	 */
	private static String hidden(String html, String name) {
		Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(html);
		assertTrue(name, m.find());
		return m.group(1);
	}

	@Test
	public void clockPageShowsAndSavesTheSettings() throws Exception {
		Program p = admin();
		String form = page(p, "/clock/edit");
		assertTrue(form.contains("<option value=\"Asia/Tokyo\">Asia/Tokyo</option>"));
		// The form's current date and time are read back so the save below can send them
		// unchanged.
		String date = hidden(form, "oldDate");
		String time = hidden(form, "oldTime");

		// "7:00" has no seconds, so the time is refused.
		String bad = p.post("/clock/update", "timezone", "UTC", "assignment", "manual", "date", date, "time", "7:00",
				"dst", "manual").body();
		assertTrue(bad.contains("Enter the time in the form HH:MM:SS (24-hour clock)."));

		// the date and time shown come back unchanged: no restart, the settings are saved
		HttpResponse<String> res = p.post("/clock/update", "timezone", "UTC", "assignment", "manual", "date", date, "time", time,
				"oldDate", date, "oldTime", time, "oldAssignment", "manual", "dst", "manual");
		assertEquals(302, res.statusCode());
		assertTrue(page(p, "/clock/edit").contains("<option value=\"UTC\" selected>UTC</option>"));
	}

	@Test
	public void routeIsAddedShownAndDeletedOnTheRoutePages() throws Exception {
		Program p = admin();
		assertEquals(302, p.post("/netroute/create", "destination", "10.88.0.0", "subnetMask", "255.255.0.0", "gateway", "192.0.2.1",
				"interfaceName", "eth0").statusCode());
		Path routes = Paths.get("/etc/sysconfig/network-scripts/route-eth0");
		assertTrue(Files.readString(routes).contains("10.88.0.0/16 via 192.0.2.1 dev eth0"));

		// The route's id comes from the show link whose text is its destination.
		Matcher m = Pattern.compile("show/([0-9a-f-]+)\">10\\.88\\.0\\.0<").matcher(page(p, "/netroute"));
		assertTrue(m.find());
		String show = page(p, "/netroute/show/" + m.group(1));
		assertTrue(show.contains("<tr><th>Subnet mask</th><td>255.255.0.0</td></tr>"));
		assertTrue(page(p, "/netroute/edit/" + m.group(1)).contains("value=\"10.88.0.0\""));

		assertEquals(302, p.post("/netroute/delete/" + m.group(1)).statusCode());
		// After deletion the file is either gone or no longer names the destination.
		assertFalse(Files.exists(routes) && Files.readString(routes).contains("10.88.0.0"));
	}

	@Test
	public void networkFormsAskForTheRestartAndToolsShowOutput() throws Exception {
		Program p = admin();
		assertTrue(page(p, "/netif").contains("name=\"assignment\" value=\"STATIC\""));
		assertTrue(page(p, "/netdns").contains("<select id=\"dhcpIfName\" name=\"dhcpIfName\">"));
		String hostname = Files.readString(Paths.get("/etc/hostname"));
		// The hostname change answers with the restart prompt, and /etc/hostname keeps the text
		// read before it until the restart.
		String prompt = p.post("/netglobal/update", "hostname", "pagetest", "domain", "example.test").body();
		assertTrue(prompt.contains("The changes take effect after the appliance is restarted."));
		assertEquals(hostname, Files.readString(Paths.get("/etc/hostname")));

		assertTrue(page(p, "/nettools/index/routes").contains("Kernel IP routing table"));
		assertTrue(p.post("/nettools/ping", "addr", "127.0.0.1").body().contains("PING 127.0.0.1"));
	}
}
