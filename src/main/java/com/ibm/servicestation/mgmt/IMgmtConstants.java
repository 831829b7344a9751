package com.ibm.servicestation.mgmt;

/**
 * Constants of appliance management; currently an empty marker.
 */
public interface IMgmtConstants {
	// no constants
}
