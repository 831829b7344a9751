package com.ibm.servicestation.model;

/**
 * Paging criteria for the list queries of the model API: the position of the first result,
 * counted from 1 as the pages of the user interface count, and the maximum number of results to
 * return.
 */
public class ResultsProperties {

	/** Fetch size meaning "no limit". */
	public static final int UNLIMITED = 0;

	/**
	 * A new instance asks for all results from the first one.
	 */
	private int position = 1;
	private int fetchSize = UNLIMITED;

	/**
	 * @return the position of the first result, 1 for the first
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * @param position the position of the first result, 1 for the first; lower values count as 1
	 */
	public void setPosition(int position) {
		// Clamped: 0 or a negative value becomes 1, e.g. setPosition(-3) gives 1.
		this.position = Math.max(1, position);
	}

	/**
	 * @return the maximum number of results, {@link #UNLIMITED} for all
	 */
	public int getFetchSize() {
		return fetchSize;
	}

	/**
	 * @param fetchSize the maximum number of results; 0 or less means all
	 */
	public void setFetchSize(int fetchSize) {
		// Clamped: a negative size becomes 0, i.e. UNLIMITED, so setFetchSize(-5) returns
		// everything.
		this.fetchSize = Math.max(UNLIMITED, fetchSize);
	}

	@Override
	public String toString() {
		return "ResultsProperties[position=" + position + ", fetchSize=" + fetchSize + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
