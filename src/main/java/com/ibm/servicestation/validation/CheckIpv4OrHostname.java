package com.ibm.servicestation.validation;

/**
 * Checks an IPv4 address or a host name; the same check as
 * {@link com.ibm.servicestation.web.ui.validation.CheckIpv4OrHostname}.
 */
public class CheckIpv4OrHostname extends com.ibm.servicestation.web.ui.validation.CheckIpv4OrHostname {

	/**
	 * One instance is created when the class loads, and instance() always returns that same
	 * object.
	 */
	private static final CheckIpv4OrHostname INSTANCE = new CheckIpv4OrHostname();

	/**
	 * @return the shared instance
	 */
	public static CheckIpv4OrHostname instance() {
		return INSTANCE;
	}
}
