package com.ibm.servicestation.slim;

/**
 * Kinds of storage and storage network devices whose inventory can be collected; the constant
 * names are the device family names the user interface maps to its labels.
 */
public enum DeviceType {
	/** SAN switch of the first switch family. */
	BROCADE,
	/** SAN switch of the second switch family. */
	CISCO,
	/** Midrange disk storage system, collected without a login. */
	DS4000,
	/** Enterprise disk storage system. */
	DS8000,
	/** Network attached storage filer. */
	NETAPP,
	/** Storage virtualisation controller, logged in with a key. */
	SVC,
	/** Grid storage system. */
	XIV
}
