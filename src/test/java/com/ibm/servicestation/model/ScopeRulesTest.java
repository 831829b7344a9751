/*
 * Builds address, range and network scopes through small factories that only set fields, and
 * leaves all checking to the scope classes. The tests cover which texts make a valid scope, and
 * how address counts treat overlapping elements and overlapping exclusions. They also cover what
 * AddressSet reports for membership, overlap and iteration, when isSameScope holds, and how
 * OrderByAddress sorts mixed elements.
 */
package com.ibm.servicestation.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The rules of scopes: which texts make an address, a range or a network, how overlapping
 * scopes and exclusions count, when two scopes are the same, and in which order scopes come.
 */
public class ScopeRulesTest {

	static IpAddressScope address(String ip) {
		IpAddressScope scope = new IpAddressScope();
		scope.setIpAddress(ip);
		return scope;
	}

	/**
	 * Exclusions arrive as varargs and are stored as the fixed-size list from Arrays.asList, so a
	 * call without exclusions gives an empty list.
	 */
	static IpRangeScope range(String start, String end, ScopeElement... exclusions) {
		IpRangeScope scope = new IpRangeScope();
		scope.setStart(start);
		scope.setEnd(end);
		scope.setExclusions(Arrays.asList(exclusions));
		return scope;
	}

	static IpNetworkScope network(String ip, String mask) {
		IpNetworkScope scope = new IpNetworkScope();
		scope.setIpAddress(ip);
		scope.setSubnetMask(mask);
		return scope;
	}

	@Test
	public void addressesRangesAndNetworksParse() {
		assertTrue(address("192.0.2.1").isValid());
		assertTrue(address("2001:db8::1").isValid());
		// 256 does not fit in an octet, and a host name is refused because only literal addresses
		// count.
		assertFalse(address("192.0.2.256").isValid());
		assertFalse(address("server.example").isValid());
		assertTrue(range("192.0.2.1", "192.0.2.9").isValid());
		// A range must run upward and keep to one address family.
		assertFalse(range("192.0.2.9", "192.0.2.1").isValid());
		assertFalse(range("192.0.2.1", "2001:db8::1").isValid());
		assertTrue(network("10.0.0.0", "255.255.255.0").isValid());
		assertTrue(network("10.0.0.0", "/24").isValid());
		assertFalse(network("10.0.0.0", "255.0.255.0").isValid());
		assertFalse(network("10.0.0.0", "33").isValid());
		assertEquals(256, network("10.1.2.3", "24").getAddressCount());
	}

	@Test
	public void overlappingScopesAndExclusionsCountEachAddressOnce() {
		ScopeSet set = new ScopeSet();
		// 1-20 less 5 and 8-12 (overlapping exclusions): 14 addresses
		IpRangeScope withExclusions = range("192.0.2.1", "192.0.2.20", address("192.0.2.5"), range("192.0.2.8", "192.0.2.12"),
				range("192.0.2.10", "192.0.2.11"));
		// 20 addresses, less .5 and less .8 to .12, which is five addresses. The .10 to .11
		// exclusion lies inside .8 to .12 and removes nothing more, so the count is 20 - 1 - 5 =
		// 14.
		assertEquals(14, withExclusions.getAddressCount());
		// 16-31 overlaps 16-20: 11 more; .8 was excluded from the range but is an element itself
		set.setScopeElements(Arrays.asList(withExclusions, network("192.0.2.16", "255.255.255.240"), address("192.0.2.8"),
				address("192.0.2.8")));
		assertEquals(14 + 11 + 1, set.getScopeSetCount());
		AddressSet addresses = AddressSet.of(set.getScopeElements());
		assertTrue(addresses.contains("192.0.2.31"));
		assertFalse(addresses.contains("192.0.2.5"));
		assertTrue(addresses.overlaps(AddressSet.covering(range("192.0.2.30", "192.0.2.40"))));
		assertFalse(addresses.overlaps(AddressSet.covering(address("192.0.2.32"))));
		List<String> listed = new ArrayList<>();
		// .254 to 3.1 spans .254, .255, 3.0 and 3.1. With .255 excluded, iteration yields the
		// other three in order, across the octet boundary.
		AddressSet.of(range("192.0.2.254", "192.0.3.1", address("192.0.2.255"))).forEach(listed::add);
		assertEquals(Arrays.asList("192.0.2.254", "192.0.3.0", "192.0.3.1"), listed);
	}

	@Test
	public void sameScopeMeansSameTypeAndAddresses() {
		assertTrue(network("10.0.0.7", "24").isSameScope(network("10.0.0.0", "255.255.255.0")));
		assertFalse(network("10.0.0.0", "24").isSameScope(range("10.0.0.0", "10.0.0.255")));
		// The compressed and the fully written IPv6 forms count as the same address.
		assertTrue(address("2001:db8::1").isSameScope(address("2001:0db8:0:0:0:0:0:1")));
		assertFalse(range("10.0.0.1", "10.0.0.9").isSameScope(range("10.0.0.1", "10.0.0.8")));
	}

	@Test
	public void scopesAreOrderedByTheirAddresses() {
		IpRangeScope wide = range("10.0.0.1", "10.0.0.99");
		IpAddressScope first = address("10.0.0.1");
		IpNetworkScope low = network("9.0.0.0", "8");
		IpAddressScope v6 = address("::1");
		IpAddressScope invalid = address("nowhere");
		List<ScopeElement> elements = new ArrayList<>(Arrays.asList(invalid, v6, wide, first, low));
		elements.sort(ScopeElement.OrderByAddress);
		assertEquals(Arrays.asList(low, first, wide, v6, invalid), elements);
	}
}
