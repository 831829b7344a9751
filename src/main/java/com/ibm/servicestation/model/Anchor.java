package com.ibm.servicestation.model;

import java.util.Comparator;

/**
 * An anchor host: a host that discovery reaches first and runs from in order to discover
 * networks the appliance cannot reach directly.
 */
public class Anchor extends ScopedHost {

	/** Orders anchors by IP address. */
	public static final Comparator<Anchor> OrderByAddress = ScopedHost::compareByAddress;
}
