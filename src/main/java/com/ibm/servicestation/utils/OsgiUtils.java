package com.ibm.servicestation.utils;

import java.util.Comparator;

import org.osgi.framework.ServiceReference;

/**
 * OSGi helpers.
 */
public final class OsgiUtils {

	/**
	 * Orders service references from the highest ranked to the lowest: highest
	 * {@code service.ranking} first, then the oldest registration (lowest {@code service.id}) - the
	 * order in which the framework prefers services.
	 */
	public static final Comparator<ServiceReference<?>> OrderByRank = (a, b) -> b.compareTo(a);

	/**
	 * Not instantiable; the class only holds the comparator.
	 */
	private OsgiUtils() {
	}
}
