package com.ibm.servicestation.model;

import java.util.Comparator;

/**
 * A discovery sensor: the unit of the discovery engine that examines one kind of device or
 * software. Discovery profiles enable or disable sensors by name.
 */
public class DiscoverySensor implements INamed {

	/**
	 * Orders named model objects by display name, ignoring case, then by internal name; objects
	 * without a name come first.
	 */
	public static final Comparator<INamed> OrderByName = Comparator
			.comparing(DiscoverySensor::displayNameOf, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER))
			.thenComparing(INamed::getName, Comparator.nullsFirst(Comparator.<String>naturalOrder()));

	private String name;
	private String displayName;

	/**
	 * Creates a sensor without a name.
	 */
	public DiscoverySensor() {
		super();
	}

	/**
	 * @param name        the internal name of the sensor
	 * @param displayName the name to show, null to show the internal name
	 */
	public DiscoverySensor(String name, String displayName) {
		this.name = name;
		this.displayName = displayName;
	}

	/**
	 * Another INamed type may return a null display name. Falling back to the name sorts such
	 * objects by name; only when both are null do they come first.
	 */
	private static String displayNameOf(INamed named) {
		String display = named.getDisplayName();
		return (display != null) ? display : named.getName();
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDisplayName() {
		// This class never returns a null display name unless its name is null too.
		return (displayName != null) ? displayName : name;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String toString() {
		return "DiscoverySensor[" + name + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
