package com.ibm.servicestation.network;

/**
 * Kind of an IPv4 route, derived from its destination and subnet mask.
 */
public enum RouteType {
	/** The default route (destination and mask 0.0.0.0). */
	DEFAULT,
	/** A route to a single host (mask 255.255.255.255). */
	HOST,
	/** A route to a network. */
	NETWORK
}
