package com.ibm.servicestation.network;

/**
 * Kind of network an interface is attached to.
 */
public enum NetworkType {
	/** An ordinary network with no access restriction applied by the appliance. */
	OPEN
}
