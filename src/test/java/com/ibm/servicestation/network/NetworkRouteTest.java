/*
 * Builds NetworkRoute objects from kernel route table lines and from route file lines. The tests
 * check the parsed fields, the route type, the route-file line written back, equality between
 * routes from either source, and refusal of a malformed line.
 */
package com.ibm.servicestation.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

/**
 * Reading routes from the kernel table and from route files, and writing them back as route file
 * lines.
 */
public class NetworkRouteTest {

	@Test
	public void kernelTableLineIsDecoded() throws IOException {
		// The line starts with the interface, followed by hex fields for destination and gateway,
		// with the mask in the eighth field. The assertions give the dotted values each field must
		// produce.
		NetworkRoute route = new NetworkRoute("eth0\t000200C0\t010200C0\t0003\t0\t0\t0\t00FFFFFF\t0\t0\t0", NetworkRoute.FORMAT_PROC);
		assertEquals("eth0", route.getNetworkIfName());
		assertEquals("192.0.2.0", route.getDestination());
		assertEquals("192.0.2.1", route.getGateway());
		assertEquals("255.255.255.0", route.getSubnetMask());
		assertEquals(RouteType.NETWORK, route.getRouteType());
		assertEquals("192.0.2.0/24 via 192.0.2.1 dev eth0", route.getRouteLine());
	}

	@Test
	public void routeFileLinesOfEachKindAreReadAndWrittenAgain() throws IOException {
		for (String line : new String[] { "default via 192.0.2.1 dev eth0", "10.1.0.0/16 via 192.0.2.1 dev eth0",
				"10.1.2.3 via 192.0.2.1 dev eth1", "10.2.0.0/255.255.128.0 dev eth0" }) {
			NetworkRoute route = new NetworkRoute(line, NetworkRoute.FORMAT_ROUTE_FILE);
			assertEquals(line.replace("/255.255.128.0", "/17"), route.getRouteLine());
		}
		assertEquals(RouteType.DEFAULT, new NetworkRoute("default via 192.0.2.1 dev eth0", NetworkRoute.FORMAT_ROUTE_FILE).getRouteType());
		assertEquals(RouteType.HOST, new NetworkRoute("10.1.2.3 via 192.0.2.1 dev eth1", NetworkRoute.FORMAT_ROUTE_FILE).getRouteType());
	}

	@Test
	public void fileRouteEqualsItsKernelEntryWhateverItsPid() throws IOException {
		NetworkRoute file = new NetworkRoute("192.0.2.0/24 dev eth0", NetworkRoute.FORMAT_ROUTE_FILE);
		// This kernel line uses spaces rather than tabs, and it still parses.
		NetworkRoute kernel = new NetworkRoute("eth0 000200C0 00000000 0001 0 0 0 00FFFFFF 0 0 0", NetworkRoute.FORMAT_PROC);
		assertTrue(file.equals(kernel));
		assertFalse(file.getPid().equals(kernel.getPid()));
		// Equality compares the route and ignores the pid, but a different interface makes the
		// routes differ.
		assertFalse(file.equals(new NetworkRoute("192.0.2.0/24 dev eth1", NetworkRoute.FORMAT_ROUTE_FILE)));
	}

	@Test(expected = IOException.class)
	public void malformedLineIsRefused() throws IOException {
		// A prefix that is not a number makes the constructor throw IOException.
		new NetworkRoute("10.1.0.0/abc via 192.0.2.1 dev eth0", NetworkRoute.FORMAT_ROUTE_FILE);
	}
}
