package com.ibm.servicestation.web.ui.beans;

import java.io.IOException;
import java.util.List;

/**
 * Positions are one-based. Subclasses supply fetch(int,int); this class tracks the current window
 * and the start positions of the neighbouring pages.
 */
public abstract class Paginator<T> {

	static final String COPYRIGHT=
		    "Northwind Confidential\n" +
		    "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
		    
		    "(C) Copyright Northwind Ltd. 2011, 2022";

    public static final int DEFAULT_PAGESIZE = 15;
    
    private int currentFirst;
    private int currentLast;
    private int pageSize = DEFAULT_PAGESIZE;
    private boolean gotoButton = false;
    private int maxPageStep = 7;
    private int nextFirst;
    private int[] pageSizes = new int[] {DEFAULT_PAGESIZE, 50, 100};
    private boolean pageSizeVisible = true;
    private boolean pageStepperVisible = true;
    private boolean positionVisible = true;
    private int previousFirst;
    private List<T> results;
    private int totalItems;

	public Paginator() {
		this.clear();
	}

	/**
	 * Clear the paginator. Resets position and sets results to null.
	 */
	public void clear() {
		// -1 marks the total as unknown until a fetch reaches the end of the results.
		this.totalItems = -1;
		this.currentFirst = 1;
		this.currentLast = 0;
		this.nextFirst = 0;
		this.results = null;
	}
	
	/**
	 * Features:
	 * <ul>
	 * <li>If no results are found, the implementation should return null or
	 * an empty list.
	 * <li>An {@link IOException} thrown by the implementation is printed and
	 * ignored; any other exception is propagated to the caller.
	 * </ul>
	 * 
	 * @param start A one-based index for the first result to be returned. 
	 * @param count The number of results to return. May return fewer than requested.
	 * @return A list of results or null or an empty list.
	 * @throws Exception
	 */
	protected abstract List<T> fetch(int start, int count) throws Exception;

	/**
	 * Fetch a page of results. Values that cannot be parsed are ignored and
	 * the current position or page size is used instead.
	 * 
	 * @param startPos Position to start displaying results from a result set.
	 * @param pageSize The maximum number of rows to display per page.
	 */
	public void fetch(String startPos, String pageSize) throws Exception {
		// An unparsable page size leaves the stored size unchanged; a parsed one is kept for later
		// calls.
		int pgsz = getPageSize();
		int start = currentFirst;
		if ( startPos != null ) {
			try {
				start = Integer.parseInt(startPos);
			} catch ( Exception ignore ) {}
		}
		if ( pageSize != null ) {
			try {
				int parsed = Integer.parseInt(pageSize);
				if ( parsed > 0 ) {
					pgsz = parsed;
					setPageSize(pgsz);
				}
			} catch ( Exception ignore ) {}
		}
		request(start, pgsz);
	}
	
	public int getCurrentFirstPos() {
		return currentFirst;
	}
	
	public int getCurrentLastPos() {
		return currentLast;
	}
	

	public int getMaxPageStep() {
		return maxPageStep;
	}

	
	public int getNextFirstPos() {
		return nextFirst;
	}


	public int getPageSize() {
		return pageSize;
	}

	public int[] getPageSizes() {
		return this.pageSizes;
	}

	
	public int getPreviousFirstPos() {
		return previousFirst;
	}

	
	public List<T> getResults() {
		return results;
	}

	
	public int getTotalSize() {
		return totalItems;
	}

	public boolean isGotoButton() {
		return gotoButton;
	}

	
	public boolean isNextPage() {
		return nextFirst > 0;
	}

	public boolean isPageSizesVisible() {
		return pageSizeVisible;
	}

	public boolean isPageStepperVisible() {
		return pageStepperVisible;
	}

	public boolean isPositionVisible() {
		return positionVisible;
	}

	
	public boolean isPreviousPage() {
		return previousFirst > 0;
	}

	/*
	 * Steps back one page at a time until a non-empty page is found or the
	 * start position drops to zero.
	 */
	private synchronized boolean request(int start, int count) throws Exception {	
		List<T> newResults = null;
		
		try {
			while ( start > 0 ) {				
				
				newResults = this.fetch(start, count);
				
				if (newResults == null || newResults.isEmpty() ) {
					// An empty page steps back, e.g. start 31 with count 15 retries at 16 and
					// records 30 as the total. The loop stops once start reaches 0, leaving the
					// previous results in place.
					this.totalItems = start - 1;
					start = Math.max( start-count, 0 );
					continue;
				}
				// A short page is the last one: 8 results from start 16 give last position 23, a
				// total of 23 and no next page.
				if (newResults.size() < count ) {
					// previousFirst is 0 when start is at most count, which isPreviousPage reads
					// as no previous page.
					this.previousFirst = Math.max( start-count, 0 );
					this.currentFirst = start;
					this.currentLast = start + newResults.size() - 1;
					this.nextFirst = 0;
					this.totalItems = this.currentLast;
					this.results = newResults;
					return false;
				} else {
					// A full page assumes more results may follow, so the total is left as it was.
					this.previousFirst = Math.max( start-count, 0 );
					this.currentFirst = start;
					this.currentLast = start + count - 1;
					this.nextFirst = this.currentLast + 1;
					this.results = newResults;
					return false;
				}
			}
		} catch ( IOException x ) {
			// An IOException keeps the earlier results; other exceptions reach the caller.
			x.printStackTrace();
		}
		return false;
	}

	public void setGotoButton(boolean gotoButton) {
		this.gotoButton = gotoButton;
	}

	public void setMaxPageStep(int maxPageStep) {
		this.maxPageStep = maxPageStep;
	}

	public void setPageSize(int pgsz) {
		this.pageSize = pgsz;
	}
	
	public void setPageSizes(int[] pageSizes) {
		// Rejects null or empty arrays so the UI always has a page size to offer.
		if ( pageSizes == null || pageSizes.length == 0 ) {
			throw new IllegalArgumentException("Invalid page sizes.");
		}
		this.pageSizes = pageSizes;
	}

	public void setPageSizesVisible(boolean sizeSwitch) {
		this.pageSizeVisible = sizeSwitch;
	}

	public void setPageStepperVisible(boolean pageStepper) {
		this.pageStepperVisible = pageStepper;
	}

	public void setPositionVisible(boolean positionSwitch) {
		this.positionVisible = positionSwitch;
	}

}
