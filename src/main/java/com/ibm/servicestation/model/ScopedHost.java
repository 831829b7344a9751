package com.ibm.servicestation.model;

/**
 * Common part of {@link Anchor} and {@link Gateway}: a host, identified by its IP address,
 * that discovery uses for the scope sets it is restricted to (all when there is no
 * restriction).
 */
public abstract class ScopedHost {

	private String ipAddress;
	private ScopeSet scopeRestriction;

	/**
	 * @return the IP address of the host
	 */
	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		// Stored trimmed; null stays null.
		this.ipAddress = (ipAddress == null) ? null : ipAddress.trim();
	}

	/**
	 * @return the scope set the host is restricted to, or null when it serves all scope sets
	 */
	public ScopeSet getScopeRestriction() {
		return scopeRestriction;
	}

	/**
	 * @param scopeRestriction the scope set (a reference with its PID is enough), or null for
	 *                         no restriction
	 */
	public void setScopeRestriction(ScopeSet scopeRestriction) {
		// Kept as given, not copied; changes to that ScopeSet object show here.
		this.scopeRestriction = scopeRestriction;
	}

	/**
	 * @return the PID of the restricting scope set, or null when there is no restriction
	 */
	public String getScopeRestrictionPid() {
		// Also null when the restricting reference carries no PID.
		return (scopeRestriction == null) ? null : scopeRestriction.getPid();
	}

	/**
	 * Orders hosts by IP address: numerically for IP literals, as text otherwise.
	 */
	protected static int compareByAddress(ScopedHost a, ScopedHost b) {
		return IpAddressUtil.compare(a.getIpAddress(), b.getIpAddress());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + ipAddress + ", scope=" + getScopeRestrictionPid() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
