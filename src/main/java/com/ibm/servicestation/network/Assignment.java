package com.ibm.servicestation.network;

/**
 * How a network interface gets its IPv4 address.
 */
public enum Assignment {
	/** The address is assigned by a DHCP server. */
	DYNAMIC,
	/** The address and subnet mask are configured by hand. */
	STATIC
}
