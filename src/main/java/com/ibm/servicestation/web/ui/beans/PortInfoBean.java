/*
 * Holds a port, kept as a String, and whether the firewall is on. The no-argument constructor
 * leaves the port null and the flag false until the setters are called.
 */
package com.ibm.servicestation.web.ui.beans;

public class PortInfoBean {
	
	static final String COPYRIGHT=
		    "Northwind Confidential\n" +
		    "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
		    
		    "(C) Copyright Northwind Ltd. 2011, 2022";

	private String port;
	
	private boolean firewallOn;
	
	public PortInfoBean() {}
	
	public PortInfoBean(String port, boolean firewallOn) {
		this.port = port;
		this.firewallOn = firewallOn;
	}
	
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public boolean isFirewallOn() {
		return firewallOn;
	}
	public void setFirewallOn(boolean firewallOn) {
		this.firewallOn = firewallOn;
	}
}
