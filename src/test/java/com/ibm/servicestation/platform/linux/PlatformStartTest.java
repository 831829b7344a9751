package com.ibm.servicestation.platform.linux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.servicestation.launcher.Program;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * What the platform bundle does when it starts: the firewall rules and the limits of the stand-in
 * are brought in line with the bundle's own copies, and the rules are loaded.
 */
public class PlatformStartTest {

	/**
	 * Reads a file packaged in the bundle as UTF-8 text, to compare with the copy on disk.
	 */
	private static String entry(Bundle bundle, String path) throws Exception {
		try (InputStream in = bundle.getEntry(path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void startReplacesOutdatedIptablesAndLimits() throws Exception {
		Program.client();
		Bundle bundle = Activator.getContext().getBundle();
		Path iptables = Paths.get("/etc/sysconfig/iptables");
		Path limits = Paths.get("/etc/security/limits.conf");
		// The files already match the bundle's copies before they are changed, so the equality
		// after the restart shows they were rewritten.
		assertEquals(entry(bundle, "/data/iptables"), Files.readString(iptables));
		assertEquals(entry(bundle, "/data/etc-security-limits.conf"), Files.readString(limits));

		// an older rule set and limits file, as an earlier release left them
		Files.writeString(iptables, "*filter\n:INPUT ACCEPT [0:0]\nCOMMIT\n# Completed on 2011-01-01\n");
		Files.writeString(limits, "# old limits\n");
		// The active rule set accepts all input here, so finding ":INPUT DROP" afterwards shows
		// the start loaded the bundle's rules.
		Files.writeString(Paths.get("/etc/appliance-os/iptables.active"), "*filter\n:INPUT ACCEPT [0:0]\nCOMMIT\n");
		// Stopping and starting the bundle runs its start again on the changed files.
		bundle.stop();
		bundle.start();

		assertEquals(entry(bundle, "/data/iptables"), Files.readString(iptables));
		assertEquals(entry(bundle, "/data/etc-security-limits.conf"), Files.readString(limits));
		String active = Files.readString(Paths.get("/etc/appliance-os/iptables.active"));
		assertTrue(active, active.contains(":INPUT DROP"));
		// The start leaves no copy of the rules under /home/tsa.
		assertFalse(Files.exists(Paths.get("/home/tsa/iptables")));
	}
}
