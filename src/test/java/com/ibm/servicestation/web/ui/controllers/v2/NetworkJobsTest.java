/*
 * Runs the network jobs of the v2 handlers through an administrator session and reads the system
 * files they write. These include the interface and route files, resolv.conf, hosts, hostname, the
 * sysconfig network file, and the DB2 instance's node and profile files. keepResolvConf() saves
 * resolv.conf before each test and restoreResolvConf() writes it back afterwards, whatever the
 * outcome. Answers that succeed are unwrapped by payload(), and refused ones are checked through
 * the field errors in their payload.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.servicestation.launcher.Program;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The network jobs, through the running program and the platform's network service, reading the
 * files it writes in the stand-in.
 */
public class NetworkJobsTest {

	private static final Path IFCFG = Paths.get("/etc/sysconfig/network-scripts/ifcfg-eth0");
	private static final Path ROUTES = Paths.get("/etc/sysconfig/network-scripts/route-eth0");
	private static final Path RESOLV_CONF = Paths.get("/etc/resolv.conf");

	/**
	 * The whole text of resolv.conf before the test, written back after it.
	 */
	private String resolvConf;

	/** The name server that works here: kept first, so that the stand-in still resolves names. */
	private String nameServer;

	@Before
	public void keepResolvConf() throws Exception {
		resolvConf = Files.readString(RESOLV_CONF);
		nameServer = resolvConf.lines().filter(l -> l.startsWith("nameserver ")).map(l -> l.substring(11).trim()).findFirst().orElse("127.0.0.1");
	}

	@After
	public void restoreResolvConf() throws Exception {
		Files.writeString(RESOLV_CONF, resolvConf);
	}

	/**
	 * Fails with the whole answer as its text when success is false, so a refused job shows its
	 * messages; otherwise returns the payload.
	 */
	private static JSONObject payload(JSONObject res) throws Exception {
		assertTrue(res.toString(), res.getBoolean("success"));
		return res.getJSONObject("payload");
	}

	private static String read(String file) throws Exception {
		return Files.readString(Paths.get(file));
	}

	@Test
	public void networkPageWritesHostDomainNameServersAndAddress() throws Exception {
		Program p = Program.administrator();
		JSONObject before = payload(p.v2("GET", "/v2/network/getNetworkData")).getJSONObject("networkData");
		// The current address and gateway are sent back unchanged, so only the names, servers and
		// mask differ.
		String address = before.getString("address");

		JSONObject res = p.v2("POST", "/v2/network/putUpdateNetwork", "hostname", "netjob", "domain", "example.test",
				"gateway", before.getString("gateway"), "dns", "STATIC", "server1", nameServer, "server2", "192.0.2.54",
				"assignment", "STATIC", "address", address, "subnet", "255.255.255.0");
		// The answer flags that a reboot is needed.
		assertTrue(payload(res).getBoolean("reboot"));

		assertTrue(read("/etc/sysconfig/network").contains("HOSTNAME=netjob\n"));
		assertTrue(read("/etc/sysconfig/network").contains("DOMAIN=example.test\n"));
		assertEquals("netjob\n", read("/etc/hostname"));
		assertTrue(read("/etc/resolv.conf").contains("nameserver " + nameServer + "\nnameserver 192.0.2.54\n"));
		// /etc/hosts maps the kept address to the new host name.
		assertTrue(read("/etc/hosts").contains(address + " netjob\n"));
		// The DB2 node file holds only the node line with the new host name.
		assertEquals("0 netjob 0\n", read("/home/db2inst1/sqllib/db2nodes.cfg"));
		assertTrue(read("/home/db2inst1/sqllib/profile.env").contains("DB2SYSTEM='netjob'"));
		assertTrue(Files.readString(IFCFG).contains("NETMASK=255.255.255.0\n"));

		JSONObject global = payload(p.v2("GET", "/v2/netglobal/getNetworkData"));
		assertEquals("netjob", global.getString("hostname"));
		assertEquals("example.test", global.getString("domain"));
		JSONObject dns = payload(p.v2("GET", "/v2/netdns/getNetworkData")).getJSONObject("networkData");
		assertEquals("192.0.2.54", dns.getString("server2"));

		// An interface file without an address still lets the host name be saved.
		String ifcfg = Files.readString(IFCFG);
		// An interface file with only DEVICE and BOOTPROTO=dhcp has no IPADDR or NETMASK; the
		// global job must still save the host name.
		Files.writeString(IFCFG, "DEVICE=eth0\nBOOTPROTO=dhcp\n");
		try {
			payload(p.v2("POST", "/v2/netglobal/putUpdateNetwork", "hostname", "netdhcp", "domain", "example.test"));
		} finally {
			// Puts the saved interface file back before the check below, even when the job failed.
			Files.writeString(IFCFG, ifcfg);
		}
		assertTrue(read("/etc/sysconfig/network").contains("HOSTNAME=netdhcp\n"));
	}

	@Test
	public void interfaceSwitchesToDhcpAndBack() throws Exception {
		Program p = Program.administrator();
		// The interface's settings are kept so the static address can be restored after the
		// switch.
		JSONObject nif = payload(p.v2("GET", "/v2/netif/getNetworkData/eth0")).getJSONObject("networkData");
		String address = nif.getString("address");

		payload(p.v2("POST", "/v2/netif/putUpdateNetwork/eth0", "assignment", "DYNAMIC"));
		assertTrue(Files.readString(IFCFG).contains("BOOTPROTO=dhcp\n"));
		// Under DHCP, the address is dropped from /etc/hosts.
		assertFalse(read("/etc/hosts").contains(address));
		assertEquals("DYNAMIC", payload(p.v2("GET", "/v2/netif/getNetworkData/eth0")).getJSONObject("networkData").getString("assignment"));

		// Restores the saved address, subnet and gateway, with eth0 marked as the default-gateway
		// interface.
		payload(p.v2("POST", "/v2/netif/putUpdateNetwork/eth0", "assignment", "STATIC", "address", address,
				"subnet", nif.getString("subnet"), "gateway", nif.getString("gateway"), "isDefGatewayIf", "true"));
		String ifcfg = Files.readString(IFCFG);
		assertTrue(ifcfg, ifcfg.contains("BOOTPROTO=static\n") && ifcfg.contains("IPADDR=" + address + "\n"));
		JSONObject after = payload(p.v2("GET", "/v2/netif/getNetworkData/eth0")).getJSONObject("networkData");
		assertEquals("STATIC", after.getString("assignment"));
		assertEquals(address, after.getString("address"));
	}

	@Test
	public void nameServersAndSearchDomainsGoToResolvConf() throws Exception {
		Program p = Program.administrator();
		payload(p.v2("POST", "/v2/netdns/putUpdateNetwork", "dns", "STATIC", "dhcpIfName", "eth0", "server1", nameServer,
				"domain1", "example.test", "domain2", "lab.example.test"));
		// Compares the whole file: one search line with both domains in order, then the single
		// name server, and nothing else.
		assertEquals("search example.test lab.example.test\nnameserver " + nameServer + "\n", read("/etc/resolv.conf"));
		// The name service type is written to /etc/ibmtsa.conf as well.
		assertTrue(read("/etc/ibmtsa.conf").contains("NAMESERVICETYPE=STATIC\n"));
	}

	@Test
	public void staticRouteIsCreatedChangedAndDeleted() throws Exception {
		Program p = Program.administrator();
		String gateway = payload(p.v2("GET", "/v2/network/getNetworkData")).getJSONObject("networkData").getString("gateway");
		payload(p.v2("POST", "/v2/netroute/ajaxCreateRoute", "destination", "10.77.0.0", "subnetMask", "255.255.0.0",
				"gateway", gateway, "interfaceName", "eth0"));
		assertTrue(Files.readString(ROUTES).contains("10.77.0.0/16 via " + gateway + " dev eth0\n"));

		String pid = null;
		JSONArray entries = payload(p.v2("GET", "/v2/netroute/getListNetworkData", "page", "1", "entriesPerPage", "50")).getJSONArray("entries");
		for (int i = 0; i < entries.length(); i++) {
			JSONObject route = entries.getJSONObject(i);
			// Only static entries count, and if several share the destination, the last match
			// wins.
			if ("10.77.0.0".equals(route.getString("destination")) && route.getBoolean("staticRoute")) {
				pid = route.getString("pid");
			}
		}
		payload(p.v2("POST", "/v2/netroute/putUpdateNetworkData/" + pid, "destination", "10.77.1.0", "subnetMask", "255.255.255.0",
				"gateway", gateway, "interfaceName", "eth0"));
		assertFalse(Files.readString(ROUTES).contains("10.77.0.0"));
		assertTrue(Files.readString(ROUTES).contains("10.77.1.0/24 via " + gateway + " dev eth0\n"));

		String changed = null;
		// The pid is looked up again by the new destination, in a listing sorted by destination in
		// ascending order.
		entries = payload(p.v2("GET", "/v2/netroute/getListNetworkData", "page", "1", "entriesPerPage", "50", "orderBy", "destination", "ascending", "true")).getJSONArray("entries");
		for (int i = 0; i < entries.length(); i++) {
			if ("10.77.1.0".equals(entries.getJSONObject(i).getString("destination"))) {
				changed = entries.getJSONObject(i).getString("pid");
			}
		}
		assertEquals("255.255.255.0", payload(p.v2("GET", "/v2/netroute/getNetworkRouteData/" + changed)).getJSONObject("networkData").getString("subnetMask"));
		// a page before the first is empty
		assertTrue(payload(p.v2("GET", "/v2/netroute/getListNetworkData", "page", "0", "entriesPerPage", "50")).getJSONArray("entries").isEmpty());
		payload(p.v2("POST", "/v2/netroute/ajaxDelete/" + changed));
		// After the route is deleted, the route file may be gone or may just lack any 10.77. line;
		// both pass.
		assertFalse(Files.exists(ROUTES) && Files.readString(ROUTES).contains("10.77."));
	}

	@Test
	public void mistakesAnswerWithTheirMessages() throws Exception {
		Program p = Program.administrator();
		String badIp = "Each part of an IP address must be a number from 0 to 255.";
		JSONObject res = p.v2("POST", "/v2/netif/putUpdateNetwork/eth0", "assignment", "STATIC", "address", "192.0.2.300",
				"subnet", "255.255.255.0", "gateway", "192.0.2.1");
		assertFalse(res.getBoolean("success"));
		assertEquals(badIp, res.getJSONObject("payload").getJSONObject("errors").getString("address"));

		// Name servers by DHCP together with a STATIC address are refused, with the error under
		// dns.
		res = p.v2("POST", "/v2/network/putUpdateNetwork", "hostname", "netjob", "domain", "example.test", "dns", "DHCP",
				"assignment", "STATIC", "address", "192.0.2.2", "subnet", "255.255.255.0", "gateway", "192.0.2.1");
		assertFalse(res.getBoolean("success"));
		assertEquals("Name servers can be assigned by DHCP only when the address is assigned by DHCP too.",
				res.getJSONObject("payload").getJSONObject("errors").getString("dns"));

		res = p.v2("POST", "/v2/netroute/ajaxCreateRoute", "destination", "10.78.0.0", "gateway", "10.0.0.256", "interfaceName", "eth0");
		assertFalse(res.getBoolean("success"));
		// For routes, the gateway errors come as an array whose first entry is the message, while
		// the interface job gives a single string.
		assertEquals(badIp, res.getJSONObject("payload").getJSONObject("errors").getJSONArray("gateway").getString(0));
	}
}
