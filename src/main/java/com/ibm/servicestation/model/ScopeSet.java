package com.ibm.servicestation.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A named set of scope elements that discovery runs against. A scope set is also used as a
 * reference, for example as the scope restriction of a credential, anchor or gateway; such a
 * reference may carry only the PID, and is marked {@link #isMissing() missing} when the set it
 * names no longer exists.
 */
public class ScopeSet implements INamed {

	private String pid;
	private String name;
	private String displayName;
	/**
	 * New sets are enabled unless set otherwise.
	 */
	private boolean enabled = true;
	private boolean missing;
	private long lastModified;
	/**
	 * Null means not loaded; an empty list is a loaded set without elements.
	 */
	private List<ScopeElement> scopeElements;

	/**
	 * @return the unique id of the set
	 */
	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the display name if one is set, else the name
	 */
	@Override
	public String getDisplayName() {
		// Only null falls back to the name; an empty display name is returned as it is.
		return (displayName != null) ? displayName : name;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * @return true when discovery uses this set (the default)
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return true when this is a reference to a set that no longer exists
	 */
	public boolean isMissing() {
		return missing;
	}

	public void setMissing(boolean missing) {
		this.missing = missing;
	}

	/**
	 * @return the time of the last change, in milliseconds since the epoch; 0 when not known
	 */
	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * @return the elements, or null when they were not loaded
	 */
	public List<ScopeElement> getScopeElements() {
		return scopeElements;
	}

	/**
	 * @param scopeElements the elements; null when they are not loaded
	 */
	public void setScopeElements(List<ScopeElement> scopeElements) {
		// Copied, so later changes to the caller's list have no effect here; null is kept to mean
		// not loaded.
		this.scopeElements = (scopeElements == null) ? null : new ArrayList<>(scopeElements);
	}

	/**
	 * @return the number of distinct IP addresses the elements cover, exclusions left out
	 *         (an address covered by several elements counts once); 0 when the elements were not
	 *         loaded
	 */
	public long getScopeSetCount() {
		// An unloaded set and an empty set both give 0, so the count does not tell them apart.
		return (scopeElements == null) ? 0L : AddressSet.of(scopeElements).size();
	}

	@Override
	public String toString() {
		return "ScopeSet[" + name + ", pid=" + pid + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
