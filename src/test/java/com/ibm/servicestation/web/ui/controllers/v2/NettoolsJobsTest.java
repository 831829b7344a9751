package com.ibm.servicestation.web.ui.controllers.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.servicestation.launcher.Program;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.Test;

/**
 * The network tools, through the running program: each tool runs its command in the stand-in and
 * answers with the command line and its output.
 */
public class NettoolsJobsTest {

	private static String output(Program p, String tool) throws Exception {
		// The address is always loopback, so every command gets an answer without any other host.
		JSONObject res = p.v2("GET", "/v2/nettools/getToolOutput", "selectedTabId", tool, "addr", "127.0.0.1");
		assertTrue(res.toString(), res.getBoolean("success"));
		return res.getJSONObject("payload").getString("results");
	}

	@Test
	public void everyToolShowsItsCommandAndOutput() throws Exception {
		Program p = Program.administrator();
		JSONArray tabs = p.v2("GET", "/v2/nettools/getTools").getJSONObject("payload").getJSONArray("tabs");
		// Ten tabs, one for each tool id checked below.
		assertEquals(10, tabs.length());
		assertEquals("ping", tabs.getJSONObject(0).getString("id"));

		String ping = output(p, "ping");
		// Each answer starts with "Command: " and the full command line. Here ping sends 100-byte
		// packets (-s 100), five of them (-c 5), within 10 seconds (-w 10).
		assertTrue(ping, ping.startsWith("Command: ping 127.0.0.1 -s 100 -c 5 -w 10\n"));
		// With -c 5, all five loopback replies must arrive.
		assertTrue(ping, ping.contains("5 packets transmitted, 5 received"));
		assertTrue(output(p, "traceroute").contains("traceroute to 127.0.0.1"));
		String testssh = output(p, "testssh");
		// The user shows as xxxxx. The text after -p is not fixed, so the line is checked in two
		// pieces around it.
		assertTrue(testssh, testssh.contains("testssh.py -u xxxxx -p "));
		assertTrue(testssh, testssh.contains(" 127.0.0.1 pwd"));
		assertTrue(output(p, "interfaces").contains("Kernel Interface table"));
		assertTrue(output(p, "ethernet").contains("Settings for eth0:"));
		assertTrue(output(p, "address").contains("inet 127.0.0.1"));
		assertTrue(output(p, "routes").contains("Kernel IP routing table"));
		// For arp, only the command line at the start of the answer is checked.
		assertTrue(output(p, "arp").startsWith("Command: arp -vn\n"));
		assertTrue(output(p, "sockets").contains("Active Internet connections"));
		assertTrue(output(p, "iptabs").contains("Chain INPUT (policy "));
	}

	@Test
	public void unknownToolAnswersWithItsMessage() throws Exception {
		Program p = Program.administrator();
		// No addr is sent here; the unknown id alone produces the failure message.
		JSONObject res = p.v2("GET", "/v2/nettools/getToolOutput", "selectedTabId", "nmap");
		assertFalse(res.getBoolean("success"));
		assertEquals("This network tool is not supported.", res.getJSONArray("systemMessages").getJSONObject(0).getString("message"));
	}
}
