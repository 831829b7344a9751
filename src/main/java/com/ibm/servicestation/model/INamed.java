package com.ibm.servicestation.model;

/**
 * A model object with an internal name and a name to show to the user. This is the common
 * supertype that lets one comparator, {@link DiscoverySensor#OrderByName}, sort scope sets,
 * scope elements, sensors and sensor timeouts.
 */
public interface INamed {

	/**
	 * @return the internal name, may be null
	 */
	String getName();

	/**
	 * @return the name shown to the user; the internal name unless the object has its own
	 */
	default String getDisplayName() {
		return getName();
	}
}
