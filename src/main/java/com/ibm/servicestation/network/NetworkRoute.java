package com.ibm.servicestation.network;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

/**
 * One IPv4 route: destination, subnet mask, gateway and interface. A route is static when it is
 * kept in the route file of its interface, and dynamic when it is known only from the kernel
 * routing table.
 * <p>
 * Two routes are equal when they lead to the same destination network through the same gateway
 * and interface; the pid and the static flag are not compared.
 */
public class NetworkRoute {

	/** Line format of the kernel routing table, {@code /proc/net/route}. */
	public static final int FORMAT_PROC = 1;

	/**
	 * Line format of an interface route file: the arguments of {@code ip route add}, for example
	 * {@code 10.1.0.0/16 via 192.168.0.1 dev eth0} or {@code default via 192.168.0.1 dev eth0}.
	 */
	public static final int FORMAT_ROUTE_FILE = 2;

	private static final String ANY = "0.0.0.0"; //$NON-NLS-1$
	private static final String HOST_MASK = "255.255.255.255"; //$NON-NLS-1$
	private static final String DEFAULT = "default"; //$NON-NLS-1$
	private static final String VIA = "via"; //$NON-NLS-1$
	private static final String DEV = "dev"; //$NON-NLS-1$

	private String pid;
	private String destination;
	private String subnetMask;
	private String gateway;
	private String networkIfName;
	/**
	 * Routes start static, parsed ones included; only setStaticRoute(false) marks one as dynamic.
	 */
	private boolean staticRoute = true;

	/**
	 * Creates an empty static route without a pid.
	 */
	public NetworkRoute() {
	}

	/**
	 * Parses a route from one line and gives it a new pid.
	 *
	 * @param line the line, see {@link #FORMAT_PROC} and {@link #FORMAT_ROUTE_FILE}
	 * @param format {@link #FORMAT_PROC} or {@link #FORMAT_ROUTE_FILE}
	 * @throws IOException if the line cannot be parsed in that format
	 */
	public NetworkRoute(String line, int format) throws IOException {
		switch (format) {
			case FORMAT_PROC:
				parseProcLine(line);
				break;
			case FORMAT_ROUTE_FILE:
				parseRouteFileLine(line);
				break;
			default:
				throw new IllegalArgumentException("Unknown route line format: " + format); //$NON-NLS-1$
		}
		// Each parse draws a random pid, so the same line parsed twice yields two pids; equals
		// ignores the pid.
		createPid();
	}

	/**
	 * Fields: Iface Destination Gateway Flags RefCnt Use Metric Mask ..., addresses as 8 hex
	 * digits in host (little endian) byte order.
	 */
	private void parseProcLine(String line) throws IOException {
		// The table's header line fails the hex parse and so ends in IOException, like a line with
		// under eight fields.
		String[] fields = line.trim().split("\\s+"); //$NON-NLS-1$
		if (fields.length < 8)
			throw new IOException("Malformed routing table line: " + line); //$NON-NLS-1$
		try {
			networkIfName = fields[0];
			// Example: 0001A8C0 holds the bytes C0, A8, 01, 00 from low to high, which gives
			// 192.168.1.0.
			destination = hexToAddress(fields[1]);
			gateway = hexToAddress(fields[2]);
			subnetMask = hexToAddress(fields[7]);
		} catch (NumberFormatException e) {
			throw new IOException("Malformed routing table line: " + line, e); //$NON-NLS-1$
		}
	}

	private void parseRouteFileLine(String line) throws IOException {
		String[] tokens = line.trim().split("\\s+"); //$NON-NLS-1$
		// A blank line yields one empty token, which fails the address check below and throws
		// IOException.
		String dest = tokens[0];
		if (DEFAULT.equals(dest)) {
			destination = ANY;
			subnetMask = ANY;
		} else {
			int slash = dest.indexOf('/');
			destination = (slash < 0) ? dest : dest.substring(0, slash);
			if (!isAddress(destination))
				throw new IOException("Unsupported route line: " + line); //$NON-NLS-1$
			if (slash < 0) {
				subnetMask = HOST_MASK;
			} else {
				String mask = dest.substring(slash + 1);
				if (isAddress(mask)) {
					subnetMask = mask;
				} else {
					try {
						subnetMask = prefixToMask(Integer.parseInt(mask));
					} catch (NumberFormatException e) {
						throw new IOException("Unsupported route line: " + line, e); //$NON-NLS-1$
					}
				}
			}
		}
		// Only the token after via or dev is read. Other tokens are skipped, a keyword in last
		// place is ignored, and a repeated keyword keeps its last value.
		for (int i = 1; i + 1 < tokens.length; i++) {
			if (VIA.equals(tokens[i]))
				gateway = tokens[++i];
			else if (DEV.equals(tokens[i]))
				networkIfName = tokens[++i];
		}
	}

	/**
	 * Gives this route a new unique pid.
	 */
	public void createPid() {
		pid = UUID.randomUUID().toString();
	}

	public String getPid() {
		return pid;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getSubnetMask() {
		return subnetMask;
	}

	public void setSubnetMask(String subnetMask) {
		this.subnetMask = subnetMask;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public String getNetworkIfName() {
		return networkIfName;
	}

	public void setNetworkIfName(String networkIfName) {
		this.networkIfName = networkIfName;
	}

	/**
	 * @return true if the route is kept in the route file of its interface
	 */
	public boolean isStaticRoute() {
		return staticRoute;
	}

	public void setStaticRoute(boolean staticRoute) {
		this.staticRoute = staticRoute;
	}

	/**
	 * @return {@link RouteType#DEFAULT} for destination 0.0.0.0 (or none), {@link RouteType#HOST}
	 *         for mask 255.255.255.255 (or none), otherwise {@link RouteType#NETWORK}
	 */
	public RouteType getRouteType() {
		String dest = normalDestination();
		String mask = normalMask();
		if (ANY.equals(dest))
			return RouteType.DEFAULT;
		if (HOST_MASK.equals(mask))
			return RouteType.HOST;
		return RouteType.NETWORK;
	}

	/**
	 * @return this route as a route file line ({@link #FORMAT_ROUTE_FILE})
	 */
	public String getRouteLine() {
		StringBuilder sb = new StringBuilder();
		switch (getRouteType()) {
			case DEFAULT:
				sb.append(DEFAULT);
				break;
			case HOST:
				sb.append(destination.trim());
				break;
			default:
				String mask = normalMask();
				int prefix = maskToPrefix(mask);
				sb.append(destination.trim()).append('/').append(prefix >= 0 ? Integer.toString(prefix) : mask);
		}
		String gw = normalGateway();
		if (!ANY.equals(gw))
			sb.append(' ').append(VIA).append(' ').append(gw);
		if (!isBlank(networkIfName))
			sb.append(' ').append(DEV).append(' ').append(networkIfName.trim());
		return sb.toString();
	}

	private String normalDestination() {
		return (isBlank(destination) || DEFAULT.equals(destination.trim())) ? ANY : destination.trim();
	}

	private String normalMask() {
		if (isBlank(subnetMask))
			return ANY.equals(normalDestination()) ? ANY : HOST_MASK;
		return subnetMask.trim();
	}

	private String normalGateway() {
		return isBlank(gateway) ? ANY : gateway.trim();
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static boolean isAddress(String s) {
		String[] parts = s.split("\\.", -1); //$NON-NLS-1$
		if (parts.length != 4)
			return false;
		for (String p : parts) {
			if (p.isEmpty() || p.length() > 3 || !p.chars().allMatch(Character::isDigit) || Integer.parseInt(p) > 255)
				return false;
		}
		return true;
	}

	private static String hexToAddress(String hex) {
		long v = Long.parseLong(hex, 16);
		return (v & 0xff) + "." + ((v >> 8) & 0xff) + "." + ((v >> 16) & 0xff) + "." + ((v >> 24) & 0xff); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static String prefixToMask(int prefix) {
		if (prefix < 0 || prefix > 32)
			throw new NumberFormatException("Prefix out of range: " + prefix); //$NON-NLS-1$
		long bits = (0xffffffffL << (32 - prefix)) & 0xffffffffL;
		return ((bits >> 24) & 0xff) + "." + ((bits >> 16) & 0xff) + "." + ((bits >> 8) & 0xff) + "." + (bits & 0xff); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * @return the prefix length of a dotted mask, or -1 if it is not a contiguous mask
	 */
	private static int maskToPrefix(String mask) {
		if (!isAddress(mask))
			return -1;
		long bits = 0;
		for (String p : mask.split("\\.")) //$NON-NLS-1$
			bits = (bits << 8) | Integer.parseInt(p);
		int prefix = Long.bitCount(bits);
		return prefixToMask(prefix).equals(mask) ? prefix : -1;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof NetworkRoute))
			return false;
		NetworkRoute other = (NetworkRoute) obj;
		return normalDestination().equals(other.normalDestination()) && normalMask().equals(other.normalMask())
				&& normalGateway().equals(other.normalGateway())
				&& Objects.equals(networkIfName, other.networkIfName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(normalDestination(), normalMask(), normalGateway(), networkIfName);
	}

	@Override
	public String toString() {
		return "NetworkRoute [pid=" + pid + ", destination=" + destination + ", subnetMask=" + subnetMask //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ ", gateway=" + gateway + ", networkIfName=" + networkIfName + ", staticRoute=" + staticRoute + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
