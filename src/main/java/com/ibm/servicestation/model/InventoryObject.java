package com.ibm.servicestation.model;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An object of the discovered inventory (a computer system, a storage subsystem, ...) with its
 * attributes as text properties.
 */
public class InventoryObject {

	private String pid;
	private String name;
	private String displayName;
	private String className;
	private Calendar lastModified;
	private Map<String, String> properties = new LinkedHashMap<>();

	/**
	 * @return the unique id of the object
	 */
	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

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
	 * @return the name of the inventory class of the object
	 */
	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * @return when the object last changed, null when not known
	 */
	public Calendar getLastModified() {
		return (lastModified == null) ? null : (Calendar) lastModified.clone();
	}

	public void setLastModified(Calendar lastModified) {
		this.lastModified = (lastModified == null) ? null : (Calendar) lastModified.clone();
	}

	/**
	 * @return the attributes by name, never null
	 */
	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * @param properties the attributes (copied); null for none
	 */
	public void setProperties(Map<String, String> properties) {
		this.properties = (properties == null) ? new LinkedHashMap<>() : new LinkedHashMap<>(properties);
	}

	@Override
	public String toString() {
		return "InventoryObject[" + className + " " + name + ", pid=" + pid + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
