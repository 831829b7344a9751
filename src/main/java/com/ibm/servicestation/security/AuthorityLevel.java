package com.ibm.servicestation.security;

/**
 * Authority level of a {@link UserGroup}; the user store derives the permissions a group grants from it.
 */
public enum AuthorityLevel {
	/** Full administration of the appliance. */
	ADMINISTRATOR,
	/** Discovery configuration and operation. */
	DISCOVERY,
	/** Read-only access. */
	VISITOR
}
