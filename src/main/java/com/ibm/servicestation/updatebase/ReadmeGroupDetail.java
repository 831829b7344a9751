package com.ibm.servicestation.updatebase;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of the readme of an update: a heading, an optional date and the enhancements it
 * lists.
 */
public class ReadmeGroupDetail {

	private String heading;
	private String date;
	/**
	 * Starts empty, so getEnhancements returns null only after setEnhancements(null).
	 */
	private List<String> enhancements = new ArrayList<>();

	public String getHeading() {
		return heading;
	}

	public void setHeading(String heading) {
		this.heading = heading;
	}

	/**
	 * @return the date of the section as written in the readme, or null
	 */
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * Returns the live list. parseReadme appends enhancements through it.
	 */
	public List<String> getEnhancements() {
		return enhancements;
	}

	public void setEnhancements(List<String> enhancements) {
		this.enhancements = enhancements;
	}

	@Override
	public String toString() {
		return "ReadmeGroupDetail [heading=" + heading + ", date=" + date + ", enhancements=" + enhancements + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
