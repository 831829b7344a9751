package com.ibm.servicestation.model.internal;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the model store knows from the start: the sensors of the discovery server with their
 * default timeouts, the discovery profiles that enable them, and the inventory classes with the
 * dataset each is listed in.
 */
final class Catalogue {

	/** Sensors: name, display name, default timeout in minutes. */
	static final String[][] SENSORS = {
			{ "PingSensor", "Ping", "2" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{ "PortSensor", "Port scan", "5" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{ "SessionSensor", "Session", "10" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{ "LinuxComputerSystemSensor", "Linux computer system", "20" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{ "AixComputerSystemSensor", "AIX computer system", "20" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{ "WindowsComputerSystemSensor", "Windows computer system", "20" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{ "ViosSensor", "Virtual I/O server", "20" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{ "HmcSensor", "Hardware management console", "30" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{ "VmwareSensor", "VMware server", "30" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{ "SnmpMibSensor", "SNMP MIB", "10" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{ "StorageSmisSensor", "Storage (SMI-S)", "40" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/** Sensors every profile that logs in runs first. */
	private static final String[] SESSION = { "PingSensor", "PortSensor", "SessionSensor" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/** Name of the profile of a full discovery and of scope set discoveries. */
	static final String DEFAULT_PROFILE = "TSA Discovery"; //$NON-NLS-1$

	/** Profiles, in the order they are listed, with the sensors they enable. */
	static final Map<String, List<String>> PROFILES = new LinkedHashMap<>();

	/** Inventory classes and the dataset that lists the objects of each. */
	static final Map<String, String> DATASETS = new LinkedHashMap<>();

	static {
		// Listed directly, not through with(), so this profile runs no session sensor: ping, port
		// scan and SNMP MIB only.
		PROFILES.put("Level 1 Discovery", Arrays.asList("PingSensor", "PortSensor", "SnmpMibSensor")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// with() puts the three session sensors first, so this profile runs nine sensors.
		PROFILES.put(DEFAULT_PROFILE, with("LinuxComputerSystemSensor", "AixComputerSystemSensor", //$NON-NLS-1$ //$NON-NLS-2$
				"WindowsComputerSystemSensor", "ViosSensor", "SnmpMibSensor", "StorageSmisSensor")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Each of the dynamic profiles adds one sensor to the three session sensors, giving four
		// sensors each.
		PROFILES.put("TSA HMC Dynamic Discovery", with("HmcSensor")); //$NON-NLS-1$ //$NON-NLS-2$
		PROFILES.put("TSA HMC Dynamic Discovery AIX LPAR", with("AixComputerSystemSensor")); //$NON-NLS-1$ //$NON-NLS-2$
		PROFILES.put("TSA HMC Dynamic Discovery Linux LPAR", with("LinuxComputerSystemSensor")); //$NON-NLS-1$ //$NON-NLS-2$
		PROFILES.put("TSA HMC Dynamic Discovery VIOS LPAR", with("ViosSensor")); //$NON-NLS-1$ //$NON-NLS-2$
		PROFILES.put("TSA VMware Dynamic Discovery", with("VmwareSensor")); //$NON-NLS-1$ //$NON-NLS-2$
		PROFILES.put("TSA VMware Dynamic Discovery Linux VM", with("LinuxComputerSystemSensor")); //$NON-NLS-1$ //$NON-NLS-2$
		PROFILES.put("TSA VMware Dynamic Discovery Windows VM", with("WindowsComputerSystemSensor")); //$NON-NLS-1$ //$NON-NLS-2$

		DATASETS.put("LinuxComputerSystem", "linux_systems"); //$NON-NLS-1$ //$NON-NLS-2$
		DATASETS.put("AixComputerSystem", "aix_systems"); //$NON-NLS-1$ //$NON-NLS-2$
		DATASETS.put("WindowsComputerSystem", "windows_systems"); //$NON-NLS-1$ //$NON-NLS-2$
		DATASETS.put("ViosComputerSystem", "vios_systems"); //$NON-NLS-1$ //$NON-NLS-2$
		DATASETS.put("HmcComputerSystem", "hmc_systems"); //$NON-NLS-1$ //$NON-NLS-2$
		DATASETS.put("VmwareServer", "vmware_servers"); //$NON-NLS-1$ //$NON-NLS-2$
		DATASETS.put("SnmpDevice", "snmp_devices"); //$NON-NLS-1$ //$NON-NLS-2$
		DATASETS.put("StorageSubsystem", "storage_subsystems"); //$NON-NLS-1$ //$NON-NLS-2$
		DATASETS.put("UnknownIpAddress", "unknown_ips"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * No instances; everything is static.
	 */
	private Catalogue() {
	}

	private static List<String> with(String... sensors) {
		// A new list, because the Arrays.asList view of SESSION has a fixed size and addAll on it
		// would throw UnsupportedOperationException.
		List<String> all = new java.util.ArrayList<>(Arrays.asList(SESSION));
		all.addAll(Arrays.asList(sensors));
		// Unmodifiable, so the entries of PROFILES cannot be changed through the list.
		return Collections.unmodifiableList(all);
	}

	/**
	 * @param className an inventory class
	 * @return the dataset listing its objects; an unknown class is listed under its own name
	 */
	static String datasetOf(String className) {
		String dataset = DATASETS.get(className);
		// An unknown class falls back to its own name, e.g. "Foo" is listed in dataset "Foo".
		return (dataset != null) ? dataset : className;
	}
}
