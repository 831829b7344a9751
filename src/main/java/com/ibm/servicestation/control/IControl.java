package com.ibm.servicestation.control;

import java.util.Calendar;

/**
 * OSGi service controlling the life cycle of the appliance: delayed restart and shutdown, and the
 * "restart required" flag set after configuration changes.
 */
public interface IControl {

	/**
	 * Restarts the appliance after a delay.
	 *
	 * @param user who requests it ("System" for automatic restarts)
	 * @param delay delay in ms
	 */
	void restart(String user, long delay);

	/**
	 * Shuts the appliance down after a delay.
	 *
	 * @param user who requests it
	 * @param delay delay in ms
	 */
	void shutdown(String user, long delay);

	/**
	 * Suspends the appliance's jobs (discovery, collection, cleanup...) until {@link #resume()}.
	 */
	void suspend();

	/**
	 * Resumes the suspended jobs.
	 */
	void resume();

	/**
	 * Notes that a configuration change takes effect only after a restart.
	 */
	void markRestartRequired();

	/**
	 * @return whether a restart is required
	 */
	boolean isRestartRequired();

	/**
	 * @return when the pending restart happens, or null
	 */
	Calendar getRestartTime();

	/**
	 * @return when the pending shutdown happens, or null
	 */
	Calendar getShutdownTime();
}
