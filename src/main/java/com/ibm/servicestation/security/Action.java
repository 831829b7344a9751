package com.ibm.servicestation.security;

/**
 * Operation a {@link UserPermission} allows on its path.
 */
public enum Action {
	/** View data. */
	READ,
	/** Add new data. */
	CREATE,
	/** Change existing data. */
	UPDATE,
	/** Remove data. */
	DELETE,
	/** Run an operation or job. */
	EXECUTE
}
