package com.ibm.servicestation.health;

/**
 * OSGi service combining the health of all {@link IHealthProvider}s.
 */
public interface ISystemHealth {

	/**
	 * @return the overall health, with the health of each provider as a child
	 */
	Health getOverall();
}
