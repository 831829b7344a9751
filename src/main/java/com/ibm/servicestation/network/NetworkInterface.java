package com.ibm.servicestation.network;

import com.ibm.servicestation.logging.Log;

import java.lang.invoke.MethodHandles;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.SocketException;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Configuration of one network interface as handled by {@link INetworkAdmin}: its name, how its
 * address is assigned and, for a static assignment, its address and subnet mask.
 */
public class NetworkInterface {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/** Orders interfaces by name; an interface without a name comes first. */
	public static final Comparator<NetworkInterface> OrderByName =
			Comparator.comparing(NetworkInterface::getName, Comparator.nullsFirst(Comparator.naturalOrder()));

	/** Property key of the interface name. */
	public static final String PROP_NAME = "name"; //$NON-NLS-1$
	/** Property key of the assignment. */
	public static final String PROP_ASSIGNMENT = "assignment"; //$NON-NLS-1$
	/** Property key of the network type. */
	public static final String PROP_NETWORK_TYPE = "networkType"; //$NON-NLS-1$
	/** Property key of the address in use. */
	public static final String PROP_ADDRESS = "address"; //$NON-NLS-1$
	/** Property key of the subnet mask in use. */
	public static final String PROP_SUBNET_MASK = "subnetMask"; //$NON-NLS-1$

	private String name;
	private Assignment assignment;
	private NetworkType networkType;
	private String staticAddress;
	private String staticSubnetMask;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Assignment getAssignment() {
		return assignment;
	}

	public void setAssignment(Assignment assignment) {
		this.assignment = assignment;
	}

	public NetworkType getNetworkType() {
		return networkType;
	}

	public void setNetworkType(NetworkType networkType) {
		this.networkType = networkType;
	}

	/**
	 * @return the configured address, used when the assignment is {@link Assignment#STATIC}
	 */
	public String getStaticAddress() {
		return staticAddress;
	}

	public void setStaticAddress(String staticAddress) {
		this.staticAddress = staticAddress;
	}

	/**
	 * @return the configured subnet mask, used when the assignment is {@link Assignment#STATIC}
	 */
	public String getStaticSubnetMask() {
		return staticSubnetMask;
	}

	public void setStaticSubnetMask(String staticSubnetMask) {
		this.staticSubnetMask = staticSubnetMask;
	}

	/**
	 * Describes the interface as a new map: name, assignment, network type and the address and
	 * subnet mask in use (keys {@code address} and {@code subnetMask}). For a static assignment
	 * these are the configured values; otherwise they are the first IPv4 address the system
	 * currently has on the interface, and are left out when it has none.
	 *
	 * @return the properties, never null
	 */
	public Map<String, Object> getProperties() {
		// Insertion order fixes the key order: name, assignment, network type, address, subnet
		// mask.
		Map<String, Object> props = new LinkedHashMap<>();
		put(props, PROP_NAME, name);
		put(props, PROP_ASSIGNMENT, assignment);
		put(props, PROP_NETWORK_TYPE, networkType);
		// Only STATIC uses the configured values. DYNAMIC and a null assignment both report what
		// the system has now, so two calls can return different maps.
		if (assignment == Assignment.STATIC) {
			put(props, PROP_ADDRESS, staticAddress);
			put(props, PROP_SUBNET_MASK, staticSubnetMask);
		} else if (name != null) {
			InterfaceAddress current = currentAddress(name);
			if (current != null) {
				props.put(PROP_ADDRESS, current.getAddress().getHostAddress());
				props.put(PROP_SUBNET_MASK, prefixToMask(current.getNetworkPrefixLength()));
			}
		}
		return props;
	}

	/**
	 * A null value leaves the key out instead of mapping it to null.
	 */
	private static void put(Map<String, Object> props, String key, Object value) {
		if (value != null)
			props.put(key, value);
	}

	/**
	 * First IPv4 address the system has on the named interface, or null.
	 */
	private static InterfaceAddress currentAddress(String ifName) {
		try {
			java.net.NetworkInterface nif = java.net.NetworkInterface.getByName(ifName);
			if (nif != null) {
				for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
					// IPv6 addresses are skipped. With several IPv4 addresses, the first in the
					// list the platform returns wins.
					if (ia.getAddress() instanceof Inet4Address)
						return ia;
				}
			}
		} catch (SocketException e) {
			// A read failure is treated like having no address: it is logged at debug level only,
			// and the address keys are left out.
			if (logger.isDebugEnabled())
				logger.debug("Cannot read the addresses of interface " + ifName, e); //$NON-NLS-1$
		}
		return null;
	}

	private static String prefixToMask(int prefix) {
		int bits = (prefix <= 0) ? 0 : (prefix >= 32) ? -1 : -1 << (32 - prefix);
		return ((bits >>> 24) & 0xff) + "." + ((bits >>> 16) & 0xff) + "." //$NON-NLS-1$ //$NON-NLS-2$
				+ ((bits >>> 8) & 0xff) + "." + (bits & 0xff); //$NON-NLS-1$
	}

	@Override
	public String toString() {
		return "NetworkInterface [name=" + name + ", assignment=" + assignment + ", networkType=" + networkType //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ ", staticAddress=" + staticAddress + ", staticSubnetMask=" + staticSubnetMask + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
