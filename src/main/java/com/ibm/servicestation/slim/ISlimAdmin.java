package com.ibm.servicestation.slim;

import java.util.List;

/**
 * Service that manages the storage devices whose inventory is collected, and the global settings
 * of that collection.
 */
public interface ISlimAdmin {

	/**
	 * @return all devices
	 */
	List<SlimDevice> getDevices();

	/**
	 * @return the device with this pid, or null
	 */
	SlimDevice getDeviceByPid(String pid);

	/**
	 * Stores a new device; it gets a pid.
	 */
	void addDevice(SlimDevice device);

	/**
	 * Stores the changes to a device (found by its pid).
	 */
	void updateDevice(SlimDevice device);

	/**
	 * Removes a device.
	 */
	void deleteDevice(SlimDevice device);

	/**
	 * Cleans up the stored device data older than the given number of days; 0 cleans up all of
	 * it (done before the inventory is cleared).
	 *
	 * @param days age in days
	 */
	void cleanDevices(int days);

	/**
	 * @return the global settings
	 */
	SlimGlobal getGlobal();

	/**
	 * Stores the global settings.
	 */
	void setGlobal(SlimGlobal global);
}
