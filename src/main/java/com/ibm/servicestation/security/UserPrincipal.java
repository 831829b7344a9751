package com.ibm.servicestation.security;

import java.io.Serializable;
import java.security.Principal;
import java.util.Objects;

/**
 * Principal of a logged-in user, kept in the HTTP session.
 */
public class UserPrincipal implements Principal, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	/**
	 * @param name user name, not null
	 */
	public UserPrincipal(String name) {
		// Never null, so equals and hashCode need no null checks.
		this.name = Objects.requireNonNull(name);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof UserPrincipal) && name.equals(((UserPrincipal) obj).name);
	}

	@Override
	public int hashCode() {
		// Consistent with equals, which compares only the name.
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
