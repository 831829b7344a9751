package com.ibm.servicestation.enable;

/**
 * Constants of the enable package; currently an empty marker.
 */
public interface IEnableConstants {
	// no constants
}
