package com.ibm.servicestation.model;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * A discovery profile: a named selection of the sensors that a discovery run uses.
 */
public class DiscoveryProfile implements INamed {

	private String name;
	private String displayName;
	/**
	 * A TreeSet keeps the names sorted and unique. It rejects null, so nulls are skipped when
	 * names are set and checked before lookups.
	 */
	private final Set<String> enabledSensors = new TreeSet<>();

	/**
	 * Creates a profile without a name and without sensors.
	 */
	public DiscoveryProfile() {
		super();
	}

	/**
	 * @param name        the internal name of the profile
	 * @param displayName the name to show, null to show the internal name
	 */
	public DiscoveryProfile(String name, String displayName) {
		this.name = name;
		this.displayName = displayName;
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
		return (displayName != null) ? displayName : name;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * @param sensor a sensor
	 * @return true when this profile runs the sensor
	 */
	public boolean isEnabled(DiscoverySensor sensor) {
		return (sensor != null) && (sensor.getName() != null) && enabledSensors.contains(sensor.getName());
	}

	/**
	 * @return the names of the enabled sensors, sorted; not modifiable
	 */
	public Set<String> getEnabledSensors() {
		// The view reflects later calls to setEnabledSensors.
		return Collections.unmodifiableSet(enabledSensors);
	}

	/**
	 * @param sensorNames the names of the sensors this profile runs; null for none
	 */
	public void setEnabledSensors(Collection<String> sensorNames) {
		// The old names are replaced, not merged; null names are dropped and duplicates collapse
		// into one.
		enabledSensors.clear();
		if (sensorNames != null) {
			for (String sensorName : sensorNames) {
				if (sensorName != null) {
					enabledSensors.add(sensorName);
				}
			}
		}
	}

	@Override
	public String toString() {
		return "DiscoveryProfile[" + name + ", sensors=" + enabledSensors + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
