package com.ibm.servicestation.platform.linux.internal.netconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.servicestation.launcher.Program;
import com.ibm.servicestation.platform.linux.Activator;
import com.ibm.servicestation.web.ui.beans.ConfigAdminHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The external interface's managed service: its first update takes the settings from the
 * system's files into Config Admin when they differ from the saved ones, and a later update
 * writes them to the files.
 */
public class NetworkConfigurationTest {

	private static final String PID = "com.ibm.servicestation.ExternalInterface";

	@Test
	public void firstUpdateSeedsConfigurationFromTheFiles() throws Exception {
		Program.client();
		Path ifcfg = Paths.get("/etc/sysconfig/network-scripts/ifcfg-eth0");
		String saved = Files.readString(ifcfg);
		Path resolv = Paths.get("/etc/resolv.conf");
		String savedResolv = Files.readString(resolv);
		try {
			String host = "seeded" + System.nanoTime() % 100000;
			// the system's file changed behind the saved configuration
			Files.writeString(ifcfg, saved.replaceAll("(?m)^HOSTNAME=.*$", "HOSTNAME=" + host).replaceAll("(?m)^NETMASK=.*$", "NETMASK=255.255.252.0"));
			Bundle bundle = Activator.getContext().getBundle();
			bundle.stop();
			bundle.start();

			Map<String, Object> config = null;
			for (int i = 0; i < 100; i++) {
				config = ConfigAdminHelper.fetchConfiguration(PID);
				if (config != null && host.equals(config.get("netif.hostname"))) {
					break;
				}
				Thread.sleep(100);
			}
			assertEquals(host, config.get("netif.hostname"));
			assertEquals("255.255.252.0", config.get("netif.static.subnetmask"));
			assertEquals(Boolean.FALSE, config.get("netif.dhcp.enable"));

			// a later update without a search domain still writes the name servers
			ConfigAdminHelper.updateConfiguration(PID, Map.of("netif.hostname", saved.replaceFirst("(?ms).*^HOSTNAME=(\\S*).*", "$1"),
					"netif.dns.domain", "", "netif.dns.server1", "192.0.2.53"));
			for (int i = 0; i < 100 && !Files.readString(resolv).contains("nameserver 192.0.2.53\n"); i++) {
				Thread.sleep(100);
			}
			assertTrue(Files.readString(resolv), Files.readString(resolv).contains("nameserver 192.0.2.53\n"));
		} finally {
			Files.writeString(ifcfg, saved);
			Files.writeString(resolv, savedResolv);
		}
	}
}
