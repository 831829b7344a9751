package com.ibm.servicestation.updatebase;

import java.util.Calendar;

/**
 * An update that is available for installation, with its readme content.
 */
public class UpdateInfo {

	/**
	 * All fields are null, or 0 for size, until set.
	 */
	private String id;
	private String version;
	private String productKey;
	private String description;
	/**
	 * No check rejects a negative size.
	 */
	private long size;
	private Calendar date;
	/**
	 * Kept apart from date, so setting one leaves the other as it was.
	 */
	private String dateTS;
	private UpdateContent readmeContent;
	/**
	 * Nothing here falls back from readmeContent to this one when readmeContent is null; the
	 * caller picks which one to show.
	 */
	private UpdateContent defaultReadmeContent;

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

	/**
	 * @return key of the product the update applies to
	 */
	public String getProductKey() {
		return productKey;
	}

	public void setProductKey(String productKey) {
		this.productKey = productKey;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return size of the update package in bytes
	 */
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * @return release date, or null
	 */
	public Calendar getDate() {
		return date;
	}

	public void setDate(Calendar date) {
		this.date = date;
	}

	/**
	 * @return release date as text, or null
	 */
	public String getDateTS() {
		return dateTS;
	}

	public void setDateTS(String dateTS) {
		this.dateTS = dateTS;
	}

	/**
	 * @return the readme of this update, or null
	 */
	public UpdateContent getReadmeContent() {
		return readmeContent;
	}

	public void setReadmeContent(UpdateContent readmeContent) {
		this.readmeContent = readmeContent;
	}

	/**
	 * @return the readme to show when the update has none of its own, or null
	 */
	public UpdateContent getDefaultReadmeContent() {
		return defaultReadmeContent;
	}

	public void setDefaultReadmeContent(UpdateContent defaultReadmeContent) {
		this.defaultReadmeContent = defaultReadmeContent;
	}

	@Override
	public String toString() {
		// Leaves out the dates in Calendar form and both readme contents.
		return "UpdateInfo [id=" + id + ", version=" + version + ", productKey=" + productKey //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ ", description=" + description + ", size=" + size + ", dateTS=" + dateTS + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
