package com.ibm.servicestation.model;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An access entry: a credential discovery uses to log in to devices. It has a name, an
 * authenticator class that tells which kind of credential it is (its simple name, such as
 * "HostAuth" or "SnmpAuth", is the credential type), an order in which discovery tries the
 * entries, properties holding the secrets (for example "username", "password", "authtype"),
 * and optionally a scope set it is restricted to.
 */
public class AccessEntry {

	/** Property holding the user name. */
	public static final String PROPERTY_USER_NAME = "username"; //$NON-NLS-1$

	/** Orders access entries by their order number, then by name. */
	public static final Comparator<AccessEntry> OrderByOrder = Comparator.comparingInt(AccessEntry::getOrder)
			.thenComparing(AccessEntry::getName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));

	private String pid;
	private String name;
	private String displayName;
	private int order;
	private String authClassName;
	/**
	 * The map keeps insertion order. getProperties hands out this map itself, so callers can
	 * change the entry through it.
	 */
	private Map<String, Object> properties = new LinkedHashMap<>();
	/**
	 * This may be a reference that holds only a PID.
	 */
	private ScopeSet scopeRestriction;
	/**
	 * A value of 0 or less means not known; -1 marks an update that left the secret unchanged.
	 */
	private long passwordLastchanged;

	/**
	 * @return the unique id of the entry, null until it is stored
	 */
	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	/**
	 * @return the name (alias) of the entry
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the display name if one is set, else the name
	 */
	public String getDisplayName() {
		return (displayName != null) ? displayName : name;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * @return the position of the entry in the order discovery tries the entries
	 */
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * @return the fully qualified name of the authenticator class
	 */
	public String getAuthClassName() {
		return authClassName;
	}

	public void setAuthClassName(String authClassName) {
		this.authClassName = authClassName;
	}

	/**
	 * @return the authenticator class name without its package (the credential type), or null
	 */
	public String getAuthClassSimpleName() {
		if (authClassName == null) {
			return null;
		}
		// With no dot, lastIndexOf gives -1 and the whole name is returned. For example
		// "a.b.HostAuth" gives "HostAuth" and "HostAuth" stays "HostAuth".
		return authClassName.substring(authClassName.lastIndexOf('.') + 1);
	}

	/**
	 * @return the properties, never null; the map is the entry's own, changes go into the entry
	 */
	public Map<String, Object> getProperties() {
		return properties;
	}

	/**
	 * @param properties the new properties (copied); null for none
	 */
	public void setProperties(Map<String, Object> properties) {
		// The copy cuts the entry off from later changes to the caller's map and keeps its
		// iteration order. Null values are copied as they are.
		this.properties = (properties == null) ? new LinkedHashMap<>() : new LinkedHashMap<>(properties);
	}

	/**
	 * @param key          the property name
	 * @param defaultValue the value returned when the property is not set
	 * @return the property value, or defaultValue
	 */
	public Object getProperty(String key, Object defaultValue) {
		Object value = properties.get(key);
		// A key mapped to null reads the same as a missing key. Such a key can come in through
		// setProperties or getProperties.
		return (value != null) ? value : defaultValue;
	}

	/**
	 * @param key   the property name
	 * @param value the value; null removes the property
	 */
	public void setProperty(String key, Object value) {
		// This method never stores null; null means removal.
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
	}

	/**
	 * @return the "username" property as text, or null when it is not set
	 */
	public String getUserName() {
		Object value = properties.get(PROPERTY_USER_NAME);
		// A value that is not text is turned into text with its toString().
		return (value == null) ? null : value.toString();
	}

	/**
	 * @return the scope set the entry is restricted to, or null when it applies to all
	 */
	public ScopeSet getScopeRestriction() {
		return scopeRestriction;
	}

	/**
	 * @param scopeRestriction the scope set (a reference with its PID is enough), or null for
	 *                         no restriction
	 */
	public void setScopeRestriction(ScopeSet scopeRestriction) {
		this.scopeRestriction = scopeRestriction;
	}

	/**
	 * @return the PID of the restricting scope set, or null when there is no restriction
	 */
	public String getScopeRestrictionPid() {
		// Only the PID of the restriction is read, so a reference object is enough.
		return (scopeRestriction == null) ? null : scopeRestriction.getPid();
	}

	/**
	 * @return when the secret was last changed, in milliseconds since the epoch; 0 or less when
	 *         not known (-1 marks an update that left the secret unchanged)
	 */
	public long getPasswordLastchanged() {
		return passwordLastchanged;
	}

	public void setPasswordLastchanged(long passwordLastchanged) {
		this.passwordLastchanged = passwordLastchanged;
	}

	/**
	 * Secrets are left out: only the property names are shown.
	 */
	@Override
	public String toString() {
		return "AccessEntry[" + name + ", pid=" + pid + ", class=" + authClassName + ", order=" + order //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ ", scope=" + getScopeRestrictionPid() + ", properties=" + properties.keySet() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
