package com.ibm.servicestation.network;

import java.util.ArrayList;
import java.util.List;

/**
 * Name service settings: static or DHCP supplied, the interface whose DHCP server supplies them,
 * the search domains and the name servers.
 */
public class NetworkDns {

	/**
	 * Null until set; nothing here ties dhcpIfName to the DHCP type.
	 */
	private NameServiceType nameServiceType;
	private String dhcpIfName;
	/**
	 * Both lists start empty, not null. The setters store the given list itself, null included,
	 * and the getters return that stored list, so changes made through either reference change
	 * these settings.
	 */
	private List<String> searchDomains = new ArrayList<>();
	private List<String> searchServers = new ArrayList<>();

	public NameServiceType getNameServiceType() {
		return nameServiceType;
	}

	public void setNameServiceType(NameServiceType nameServiceType) {
		this.nameServiceType = nameServiceType;
	}

	/**
	 * @return name of the interface whose DHCP server supplies the name service
	 */
	public String getDhcpIfName() {
		return dhcpIfName;
	}

	public void setDhcpIfName(String dhcpIfName) {
		this.dhcpIfName = dhcpIfName;
	}

	public List<String> getSearchDomains() {
		return searchDomains;
	}

	public void setSearchDomains(List<String> searchDomains) {
		this.searchDomains = searchDomains;
	}

	/**
	 * @return the name server addresses, in order of preference
	 */
	public List<String> getSearchServers() {
		return searchServers;
	}

	public void setSearchServers(List<String> searchServers) {
		this.searchServers = searchServers;
	}

	@Override
	public String toString() {
		return "NetworkDns [nameServiceType=" + nameServiceType + ", dhcpIfName=" + dhcpIfName //$NON-NLS-1$ //$NON-NLS-2$
				+ ", searchDomains=" + searchDomains + ", searchServers=" + searchServers + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
