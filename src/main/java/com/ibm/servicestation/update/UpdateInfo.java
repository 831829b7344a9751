/*
 * A mutable bean for one available update: its id, version, description and optional release date,
 * each held in a field with a getter and setter and no checks on the values.
 */
package com.ibm.servicestation.update;

import java.util.Calendar;

/**
 * An update that is available for installation.
 */
public class UpdateInfo {

	private String id;
	private String version;
	private String description;
	private Calendar date;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return release date, or null
	 */
	public Calendar getDate() {
		return date;
	}

	public void setDate(Calendar date) {
		// Keeps the caller's Calendar object itself, so later changes to it show through getDate.
		this.date = date;
	}

	@Override
	public String toString() {
		return "UpdateInfo [id=" + id + ", version=" + version + ", description=" + description + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
