package com.ibm.servicestation.model;

import java.util.Comparator;

/**
 * A Windows gateway: a Windows host through which discovery reaches the Windows systems of the
 * scope sets it serves.
 */
public class Gateway extends ScopedHost {

	/** Orders gateways by IP address. */
	public static final Comparator<Gateway> OrderByAddress = ScopedHost::compareByAddress;
}
