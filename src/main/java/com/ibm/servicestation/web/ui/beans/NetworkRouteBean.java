package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.network.INetworkAdmin;
import com.ibm.servicestation.network.NetworkRoute;
import com.ibm.servicestation.network.RouteType;
import com.ibm.servicestation.web.ui.Activator;

import java.io.IOException;

import org.osgi.util.tracker.ServiceTracker;

/**
 * Entry in the network routing table
 */
public class NetworkRouteBean implements IWrapper<NetworkRoute>
{
	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Inc. 2011, 2022";

	/*
	 * Factory methods
	 */

	public static NetworkRouteBean getRouteByPid(String pid) throws Exception {
		ServiceTracker<INetworkAdmin, INetworkAdmin> st = new ServiceTracker<INetworkAdmin, INetworkAdmin>(
				Activator.context, INetworkAdmin.class.getName(), null);
		st.open();

		try {
			INetworkAdmin admin = st.getService();
			assert admin != null;

			NetworkRoute route = admin.getRouteByPid(pid);
			return (route == null) ? null : new NetworkRouteBean(route);
		}
		finally {
			st.close();
		}
	}

	/**
	 * The route collection is fetched while the tracker is open. The tracker is closed before the
	 * caller iterates the result.
	 */
	public static Iterable<NetworkRouteBean> getRoutes() {
		ServiceTracker<INetworkAdmin, INetworkAdmin> st = new ServiceTracker<INetworkAdmin, INetworkAdmin>(
				Activator.context, INetworkAdmin.class.getName(), null);
		st.open();

		try {
			INetworkAdmin admin = st.getService();
			assert admin != null;
			return WrapperIterable.create(new NetworkRouteBean(), admin.getRoutes());
		}
		finally {
			st.close();
		}
	}


	/**
	 * Wraps a fresh NetworkRoute so the getters work on a new bean. getRoutes also passes such a
	 * bean to WrapperIterable.create.
	 */
	public NetworkRouteBean() {
		this(new NetworkRoute());
	}

	public NetworkRouteBean(NetworkRoute wrapped) {
		setWrapped(wrapped);
	}

	/**
	 * Delete this route entry
	 */
	public void delete() {
		ServiceTracker<INetworkAdmin, INetworkAdmin> st = new ServiceTracker<INetworkAdmin, INetworkAdmin>(
				Activator.context, INetworkAdmin.class.getName(), null);
		st.open();

		try {
			INetworkAdmin admin = st.getService();
			admin.deleteRoute(getWrapped());
		}
		finally {
			st.close();
		}
	}

	/**
	 * Get the destination name or IP
	 * @return dest
	 */
	public String getDestination() {
		return wrapped.getDestination();
	}

	/**
	 * Get route display name, typically the destination address.
	 * @return displayName
	 */
	public String getDisplayName() {
		// The display name is always the destination.
		return getDestination();
	}

	/**
	 * Get the gateway IP address
	 * @return gateway
	 */
	public String getGateway() {
		return wrapped.getGateway();
	}

	/**
	 * Get the interface name for the entry.
	 * @return interface
	 */
	public String getNetworkIfName() {
		return wrapped.getNetworkIfName();
	}

	/**
	 * Get PID for this route
	 * @return PID string
	 */
	public String getPid() {
		return wrapped.getPid();
	}

	public RouteType getRouteType() {
		return wrapped.getRouteType();
	}

	/**
	 * Get the subnet mask
	 * @return mask
	 */
	public String getSubnetMask() {
		return wrapped.getSubnetMask();
	}

	/*
	 * Implements method from IWrapper<NetworkRoute>
	 */
	@Override
	public NetworkRoute getWrapped() {
		return wrapped;
	}

	/**
	 * The enum is compared by identity, so a null route type makes all three of these checks
	 * false.
	 */
	public final boolean isDefaultRoute() {
		return getRouteType() == RouteType.DEFAULT;
	}

	public final boolean isHostRoute() {
		return getRouteType() == RouteType.HOST;
	}

	public final boolean isNetRoute() {
		return getRouteType() == RouteType.NETWORK;
	}

	/**
	 * Is this a static route?
	 * @return flag
	 */
	public boolean isStaticRoute() {
		return wrapped.isStaticRoute();
	}

	/**
	 * Save or create the routing entry.
	 * @return ok flag
	 * @throws IOException
	 */
	public boolean save() throws IOException {
		ServiceTracker<INetworkAdmin, INetworkAdmin> st =
			new ServiceTracker<INetworkAdmin, INetworkAdmin>(
					Activator.context, INetworkAdmin.class.getName(), null);
		st.open();

		try {
			INetworkAdmin admin = st.getService();
			assert admin != null;

			// A null pid marks a route the admin service does not hold yet, so it is added.
			// Otherwise the existing entry is updated.
			if (getPid() == null) {
				admin.addRoute(getWrapped());
			}
			else {
				admin.updateRoute(getWrapped());
			}
		}
		finally {
			st.close();
		}

		// Always true. Failures reach the caller only as exceptions from the admin service.
		return true;
	}

	@Override
	public void setWrapped(NetworkRoute wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	public String toString() {
		return String.format("NetRouteBean [pid=%s, destination=%s, type=%s, interfaceName=%s" +
				", gateway=%s, subnetMask=%s]",
				getPid(), getDestination(), getRouteType(), getNetworkIfName(),
				getGateway(), getSubnetMask());
	}


	private NetworkRoute wrapped;
}
