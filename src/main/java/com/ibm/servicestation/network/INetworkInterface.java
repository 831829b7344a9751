package com.ibm.servicestation.network;

import java.util.Dictionary;
import java.util.Map;

/**
 * A network interface published as a service; its service properties are its configuration.
 */
public interface INetworkInterface {

	/**
	 * Withdraws the service.
	 */
	void close();

	/**
	 * @return the configured static address, or null
	 */
	String getAddress();

	/**
	 * @return the configured host name, or null
	 */
	String getHostName();

	/**
	 * @return the configuration properties, or null
	 */
	Map<String, Object> getProperties();

	/**
	 * @return true when the address is obtained by DHCP
	 */
	boolean isDhcp();

	/**
	 * Replaces the configuration and the service properties.
	 */
	void setProperties(Dictionary<String, Object> props);
}
