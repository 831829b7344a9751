package com.ibm.servicestation.network;

/**
 * Settings that apply to the whole host: host name, domain name and default gateway (with the
 * interface it is reached through).
 */
public class NetworkGlobal {

	/**
	 * All four fields stay null until set. No setter checks its value, so blank or malformed
	 * strings are stored and printed by toString as given.
	 */
	private String hostName;
	private String domainName;
	private String defaultGateway;
	/**
	 * Set separately from the gateway address; nothing here keeps the two in step.
	 */
	private String defaultGatewayIfName;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	/**
	 * @return address of the default gateway
	 */
	public String getDefaultGateway() {
		return defaultGateway;
	}

	public void setDefaultGateway(String defaultGateway) {
		this.defaultGateway = defaultGateway;
	}

	/**
	 * @return name of the interface the default gateway is reached through
	 */
	public String getDefaultGatewayIfName() {
		return defaultGatewayIfName;
	}

	public void setDefaultGatewayIfName(String defaultGatewayIfName) {
		this.defaultGatewayIfName = defaultGatewayIfName;
	}

	@Override
	public String toString() {
		return "NetworkGlobal [hostName=" + hostName + ", domainName=" + domainName //$NON-NLS-1$ //$NON-NLS-2$
				+ ", defaultGateway=" + defaultGateway + ", defaultGatewayIfName=" + defaultGatewayIfName + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
