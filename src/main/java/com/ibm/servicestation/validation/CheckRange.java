package com.ibm.servicestation.validation;

/**
 * Checks that a number lies within bounds; the same check as
 * {@link com.ibm.servicestation.web.ui.validation.CheckRange}.
 */
public class CheckRange extends com.ibm.servicestation.web.ui.validation.CheckRange {

	/**
	 * @param begin the lowest value allowed
	 * @param end the highest value allowed
	 */
	public CheckRange(long begin, long end) {
		// Both bounds go to the parent unchanged, and the parent does the actual check.
		super(begin, end);
	}
}
