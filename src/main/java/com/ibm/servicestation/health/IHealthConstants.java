package com.ibm.servicestation.health;

/**
 * Constants of the health package; currently an empty marker. The severities are defined in {@link Health}.
 */
public interface IHealthConstants {
	// no constants
}
