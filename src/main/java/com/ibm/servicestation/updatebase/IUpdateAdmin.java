package com.ibm.servicestation.updatebase;

import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * Service that finds and installs updates of the appliance and reports the versions of the
 * installed components.
 */
public interface IUpdateAdmin {

	/**
	 * @param id id of the updatable feature
	 * @param all true for every available update, false for the newest one only
	 * @return the available updates, possibly empty
	 */
	List<UpdateInfo> getUpdate(String id, boolean all);

	/**
	 * @param id id of the updatable feature
	 * @return the readme content of the newest available update, or null if there is none
	 */
	UpdateContent getUpdateContent(String id);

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

	/**
	 * @return true if the appliance runs in development mode
	 */
	boolean isDevelopmentMode();

	/** @return version of the application (version, release, modification) */
	String getCurrentApplicationVersion();

	/** @return full version of the application, including fix level and build */
	String getCurrentFullApplicationVersion();

	/** @return version of the database */
	String getCurrentDB2Version();

	/** @return version of the discovery manager */
	String getCurrentDiscmgrVersion();

	/** @return version of the storage command line interface */
	String getCurrentDscliVersion();

	/** @return version of the installed fix pack */
	String getCurrentEfixVersion();

	/** @return version of the management console update */
	String getCurrentMcpUpdateVersion();

	/** @return version of the data collector */
	String getCurrentMdcVersion();

	/** @return version of the sensors */
	String getCurrentSensorVersion();

	/** @return version of the storage manager command line interface */
	String getCurrentSmcliVersion();

	/** @return version of the application server */
	String getCurrentWebsphereLibertyVersion();

	/** @return version of the grid storage command line interface */
	String getCurrentXcliVersion();
}
