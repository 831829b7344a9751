package com.ibm.servicestation.network;

import java.util.List;

/**
 * Service that reads and changes the network configuration of the appliance: interfaces, name
 * service, global settings (host, domain, default gateway) and static routes.
 */
public interface INetworkAdmin {

	/**
	 * Adds a static route; the route gets a new pid.
	 */
	void addRoute(NetworkRoute route);

	/**
	 * Removes a route.
	 */
	void deleteRoute(NetworkRoute route);

	/**
	 * @return the current name service settings
	 */
	NetworkDns getDns();

	/**
	 * @return the current host name, domain and default gateway
	 */
	NetworkGlobal getGlobal();

	/**
	 * @param name interface name, for example eth0
	 * @return the configuration of that interface
	 */
	NetworkInterface getInterfaceByName(String name);

	/**
	 * @return all interfaces, ordered by name
	 */
	List<NetworkInterface> getInterfaces();

	/**
	 * @return the route with this pid, or null
	 */
	NetworkRoute getRouteByPid(String pid);

	/**
	 * @return all routes, static and kernel ones
	 */
	List<NetworkRoute> getRoutes();

	/**
	 * @return true once a change was written that takes effect only after a restart
	 */
	boolean isRestartRequired();

	/**
	 * Stores the name service settings.
	 */
	void setDns(NetworkDns dns);

	/**
	 * Stores host name, domain and default gateway.
	 */
	void setGlobal(NetworkGlobal global);

	/**
	 * Stores the configuration of one interface (found by its name).
	 */
	void updateInterface(NetworkInterface nif);

	/**
	 * Replaces the route with the pid of the given one; the route gets a new pid.
	 */
	void updateRoute(NetworkRoute route);
}
