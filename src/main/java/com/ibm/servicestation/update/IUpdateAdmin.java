package com.ibm.servicestation.update;

import org.eclipse.core.runtime.IStatus;

/**
 * Service that finds and installs updates of the appliance.
 */
public interface IUpdateAdmin {

	/**
	 * @param id id of the updatable feature
	 * @return the newest update available for it, or null if there is none
	 */
	UpdateInfo getUpdate(String id);

	/**
	 * Translates a failure of this service into a status for the user.
	 *
	 * @param t the failure
	 * @return the status, or null if the service has nothing to add
	 */
	IStatus getUpdateError(Throwable t);

	/**
	 * Starts installing the newest update of a feature.
	 *
	 * @param user name of the user who asked for it
	 * @param id id of the updatable feature
	 * @param delay delay before the installation starts, in milliseconds
	 */
	void performUpdate(String user, String id, int delay);
}
