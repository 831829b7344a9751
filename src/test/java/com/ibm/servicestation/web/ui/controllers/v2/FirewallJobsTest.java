/*
 * Checks the firewall-port endpoints end to end, comparing what the port list reports with the
 * rules file on disk after each change. A fresh administrator session is refused while debug mode
 * is off. It then turns debug mode on, and disabling and enabling port 9433 is checked through
 * firewallOn and activeRules. Port 22 comes last, as a port whose setting cannot be changed.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.servicestation.launcher.Program;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.Test;

/**
 * The firewall ports in debug mode, through the running program: the state is read from and
 * written to the active iptables rules of the stand-in.
 */
public class FirewallJobsTest {

	/**
	 * Finds the port's entry in portInfoList and returns its firewallOn flag. An absent port fails
	 * the test with the whole list rather than reading as false.
	 */
	private static boolean firewallOn(Program p, String port) throws Exception {
		JSONObject res = p.v2("GET", "/v2/firewall/getFirewallPorts");
		assertTrue(res.toString(), res.getBoolean("success"));
		JSONArray ports = res.getJSONObject("payload").getJSONArray("portInfoList");
		for (int i = 0; i < ports.length(); i++) {
			if (port.equals(ports.getJSONObject(i).getString("port"))) {
				return ports.getJSONObject(i).getBoolean("firewallOn");
			}
		}
		throw new AssertionError("no port " + port + " in " + ports);
	}

	private static String activeRules() throws Exception {
		// The file is read again on each call, so each assertion sees the rules as they stand
		// after the latest change.
		return Files.readString(Paths.get("/etc/appliance-os/iptables.active"));
	}

	@Test
	public void portIsOpenedAndClosedInDebugMode() throws Exception {
		Program p = Program.administrator();
		JSONObject off = p.v2("GET", "/v2/firewall/getFirewallPorts");
		assertFalse(off.getBoolean("success"));
		assertEquals("This function is available only in debug mode.", off.getJSONArray("systemMessages").getJSONObject(0).getString("message"));

		// The answer to this request is not checked; it only comes before the debug switch.
		p.v2("GET", "/v2/setupwizard/getSetupWizard");
		// The debug switch answers with a 302 redirect rather than JSON.
		assertEquals(302, p.get("/admin/debug/on").statusCode());

		assertTrue(p.v2("POST", "/v2/firewall/ajaxDisableFirewallPort/9433").getBoolean("success"));
		assertFalse(firewallOn(p, "9433"));
		// Disabling the firewall for a port shows as an ACCEPT rule. The trailing newline makes
		// the match end right after ACCEPT.
		assertTrue(activeRules().contains("-A INPUT -p tcp -m tcp --dport 9433 -j ACCEPT\n"));

		assertTrue(p.v2("POST", "/v2/firewall/ajaxEnableFirewallPort/9433").getBoolean("success"));
		assertTrue(firewallOn(p, "9433"));
		assertTrue(activeRules().contains("-A INPUT -p tcp -m tcp --dport 9433 -j DROP\n"));
		// Enabling must replace the ACCEPT rule, not leave it beside the new DROP rule.
		assertFalse(activeRules().contains("--dport 9433 -j ACCEPT"));

		// Port 22 is refused with a message, and success is false.
		JSONObject ssh = p.v2("POST", "/v2/firewall/ajaxDisableFirewallPort/22");
		assertFalse(ssh.getBoolean("success"));
		assertEquals("The firewall setting of port 22 cannot be changed.", ssh.getJSONArray("systemMessages").getJSONObject(0).getString("message"));
	}
}
