package com.ibm.servicestation.updatebase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Readme content of an update: its version, the version of the licence that comes with it, its
 * release date and the readme sections.
 */
public class UpdateContent {

	private String VRM;
	private String licenseVRM;
	private Calendar date;
	/**
	 * Kept apart from date, so setting one leaves the other as it was.
	 */
	private String dateTS;
	/**
	 * Starts as an empty list, so the getter returns null only after setGroupDetail(null).
	 */
	private List<ReadmeGroupDetail> groupDetail = new ArrayList<>();

	/**
	 * @return version, release and modification of the update, for example 2.11.0
	 */
	public String getVRM() {
		return VRM;
	}

	public void setVRM(String vrm) {
		this.VRM = vrm;
	}

	/**
	 * @return version of the licence the update comes with, or null if it has none
	 */
	public String getLicenseVRM() {
		return licenseVRM;
	}

	public void setLicenseVRM(String licenseVRM) {
		this.licenseVRM = licenseVRM;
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
	 * @return the readme sections
	 */
	public List<ReadmeGroupDetail> getGroupDetail() {
		// Returns the held list itself, so changes the caller makes to it change this content.
		return groupDetail;
	}

	public void setGroupDetail(List<ReadmeGroupDetail> groupDetail) {
		this.groupDetail = groupDetail;
	}

	@Override
	public String toString() {
		return "UpdateContent [VRM=" + VRM + ", licenseVRM=" + licenseVRM + ", dateTS=" + dateTS + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
