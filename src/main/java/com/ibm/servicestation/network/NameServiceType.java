package com.ibm.servicestation.network;

/**
 * Where the name servers and search domains come from.
 */
public enum NameServiceType {
	/** Supplied by the DHCP server of one interface. */
	DHCP,
	/** Configured by hand. */
	STATIC
}
