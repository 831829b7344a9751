package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.network.INetworkAdmin;
import com.ibm.servicestation.network.NetworkInterface;
import com.ibm.servicestation.web.ui.Activator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.osgi.util.tracker.ServiceTracker;

/**
 * Network interface Wrapper bean.
 */
public class NetworkInterfaceBean
{
	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Inc. 2011, 2022";

	/*
	 * Factory methods
	 */

	public static NetworkInterfaceBean getInterfaceByPid(String pid) {
		// Each factory opens its own tracker and closes it in finally, so the admin service is
		// looked up fresh on every call and no reference is kept afterwards.
		ServiceTracker<INetworkAdmin, INetworkAdmin> st =
			new ServiceTracker<INetworkAdmin, INetworkAdmin>(
				Activator.context, INetworkAdmin.class.getName(), null);
		st.open();

		try {
			INetworkAdmin admin = st.getService();
			assert admin != null;

			// The pid of an interface is its name (see getPid). Returns null, not an empty bean,
			// when no interface has that name.
			NetworkInterface nif = admin.getInterfaceByName(pid);
			return (nif == null) ? null : new NetworkInterfaceBean(nif);
		}
		finally {
			st.close();
		}
	}

	/**
	 * Names come back in the order the admin service reports them, and the list is empty when
	 * there are no interfaces.
	 */
	public static List<String> getInterfaceNames() {
		List<String> list = new ArrayList<String>();
		ServiceTracker<INetworkAdmin, INetworkAdmin> st = new ServiceTracker<INetworkAdmin, INetworkAdmin>(
				Activator.context, INetworkAdmin.class.getName(),null);
		st.open();

		try {
			INetworkAdmin admin = st.getService();
			assert admin != null;

			for(NetworkInterface nif : admin.getInterfaces())
				list.add(nif.getName());
		}
		finally {
			st.close();
		}

		return list;
	}

	public static List<NetworkInterfaceBean> getInterfaces() {
		List<NetworkInterfaceBean> list = new ArrayList<NetworkInterfaceBean>();
		ServiceTracker<INetworkAdmin, INetworkAdmin> st =
			new ServiceTracker<INetworkAdmin, INetworkAdmin>(
					Activator.context, INetworkAdmin.class.getName(), null);
			st.open();

			try {
				INetworkAdmin admin = st.getService();
				assert admin != null;

				for(NetworkInterface nif : admin.getInterfaces())
					list.add(new NetworkInterfaceBean(nif));
			}
			finally {
				st.close();
			}

			return list;
	}


	/**
	 * Get the network interfaces that have a route defined.
	 * @return list of network interface beans
	 * @throws IOException
	 */
	public static List<NetworkInterfaceBean> getInterfacesRoute() throws IOException {
		List<NetworkInterfaceBean> list = new ArrayList<NetworkInterfaceBean>();
		ServiceTracker<INetworkAdmin, INetworkAdmin> st = new ServiceTracker<INetworkAdmin, INetworkAdmin>(
				Activator.context, INetworkAdmin.class.getName(), null);
		st.open();
		try {
			INetworkAdmin admin = st.getService();
			// An interface is kept if it has a route file or appears in a data line of
			// /proc/net/route.
			for (NetworkInterface nif : admin.getInterfaces()) {
				if (checkIfAdapterConfig(nif.getName())) {
					list.add(new NetworkInterfaceBean(nif));
				}
			}
		}
		finally {
			st.close();
		}
		return list;
	}

	/**
	 * Leaves wrapped null, so every getter throws NullPointerException on a bean built this way.
	 */
	public NetworkInterfaceBean() {
		super();
	}

	public NetworkInterfaceBean(NetworkInterface wrapped) {
		super();
		this.wrapped = wrapped;
	}

	/**
	 * Get the name of this interface.
	 * @return the interface name
	 */
	public String getName() {
		return wrapped.getName();
	}

	/**
	 * Get the interface pid of this interface.
	 * @return the interface pid
	 */
	public String getPid() {
		// Same value as getName, which is why getInterfaceByPid looks the interface up by name.
		return wrapped.getName();
	}

	/**
	 * Convert the properties map to a mode friendly list.
	 * @return the list of properties for this interface.
	 */
	public List<PropertyBean> getProperties() {
		return PropertyBean.getProperties(wrapped.getProperties());
	}

	/**
	 * Get the wrapped network interface.
	 * @return network interface
	 */
	public NetworkInterface getWrapped() {
		return wrapped;
	}

	/**
	 * Save the current properties on this network interface
	 * @return true if a restart is required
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

			// The restart flag is read after the update, so it covers this change.
			admin.updateInterface(getWrapped());
			return admin.isRestartRequired();
		}
		finally {
			st.close();
		}
	}

	
	/**
	 * Wrapped interface.
	 */
	private NetworkInterface wrapped;
	
	/** fn. of File in which route is defined */
	private static final String ROUTE_FN = "/etc/sysconfig/network-scripts/route-";


	/**
	 * Checks if a route is defined for this Network Interface.
	 */
	private static boolean checkIfAdapterConfig(String adpt) throws IOException {
		boolean result = false;
		// Fixed prefix plus the adapter name, e.g. "eth0" gives ".../network-scripts/route-eth0".
		File routeFile = new File(ROUTE_FN + adpt);
		if (routeFile.exists()) {
			result = true;
		}
		else {
			Reader fr = null;
			BufferedReader procReader = null;
			try {
				fr = new FileReader("/proc/net/route");
				procReader = new BufferedReader(fr);

				// The first line of /proc/net/route is the column header and is skipped. A file
				// with only the header gives false.
				String procLine = procReader.readLine();
				boolean firstLine = true;
				while (procLine != null) {
					// skip the header line
					if (firstLine) {
						firstLine = false;
						procLine = procReader.readLine();
						if (procLine == null) {
							break;
						}
					}
					// A plain substring test on the whole line, not a comparison of the interface
					// column.
					if (procLine.contains(adpt)) {
						result = true;
						break;
					}
					procLine = procReader.readLine();
				}
			}
			finally {
				// Close errors are swallowed so they cannot replace the result or an exception
				// already thrown by the read.
				if (procReader != null) {
					try { procReader.close(); } catch(Exception eAll) { };
				}
				if (fr != null) {
					try { fr.close(); } catch(Exception eAll) { };
				}
			}
		}
		return result;
	}
}
