package com.ibm.servicestation.health;

/**
 * OSGi service reporting the health of one area of the appliance (its {@link Health#getType() type}, e.g.
 * "clock", "network", "connectivity").
 */
public interface IHealthProvider {

	/**
	 * @return the current health, never null
	 */
	Health getHealth();
}
