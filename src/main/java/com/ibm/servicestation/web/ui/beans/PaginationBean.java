/*
 * Works out page numbers and one-based item positions for a list of totalSize items split into
 * pages of pageSize. Each setter stores its value and then calls calc, which derives numPages and
 * the zero-based currentPage, so the setters can be called in any order and the last call always
 * leaves the state consistent. The getters map a page number to its first and last positions,
 * returning 0 for a page that does not exist and -1 when there is no next or previous page.
 */
package com.ibm.servicestation.web.ui.beans;

public class PaginationBean {
	
	static final String COPYRIGHT=
		    "Northwind Confidential\n" +
		    "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
		    
		    "(C) Copyright Northwind Ltd. 2011, 2022";


    /**
     * The default page size, {@value}.
     */
    public static final int DEFAULT_PAGESIZE=20;

 
    private int currentPage;
    
    private int numPages;
    private int pageSize = DEFAULT_PAGESIZE;
    private int totalSize;
    private int currentPos;

    static final long serialVersionUID = 10000L;

    /**
     * Recomputes numPages and currentPage; an empty list gives zero pages, and fewer items than
     * one page gives a single page 0 whatever the position.
     */
    private void calc() {
    	if ( totalSize == 0 ) {
    		numPages = 0;
    		currentPage = 0;
    		return;
    	}
    	if ( totalSize < pageSize ) {
    		numPages = 1;
    		currentPage = 0;
    		return;
    	}
    	// Ceiling division: totalSize 45 with pageSize 20 gives 2 full pages plus a remainder of
    	// 5, so numPages is 3.
    	numPages = (totalSize / pageSize);
    	if ( (totalSize % pageSize) > 0 ) numPages++;
    	// currentPos is one-based, so position 41 gives (41-1)/20 = page 2 and position 40 still
    	// gives page 1.
    	currentPage = (currentPos-1) / pageSize;
    }
    
	public int getCurrPage() {
		return currentPage;
	}
	
	public int getCurrFirstPos() {
		return getFirstPos(currentPage);
	}
	
	public int getCurrLastPos() {
		return getLastPos(currentPage);
	}
	
	public int getNextPage() {
		return (currentPage+1) < numPages ? currentPage+1 : -1;
	}
	
	public int getNextFirstPos() {
		return getFirstPos(currentPage+1);
	}
	
	public int getNumPages() {
		return numPages;
	}
	
	public int getPageSize() {
		return pageSize;
	}
	
	public int getPrevPage() {
		return currentPage > 0 ? currentPage-1 : -1;
	}
	
	public int getPrevFirstPos() {
		return getFirstPos(currentPage-1);
	}
	
	public int getFirstPos(int page) {
		if ( isHasPage(page) ) {
			// Page 2 with pageSize 20 starts at position 41.
			return page*pageSize + 1;
		} else {
			return 0;
		}
	}
	
	public int getLastPos(int page) {
		if ( isHasPage(page) ) {
			// The last page is cut off at totalSize, so page 2 of 45 items ends at 45 rather than
			// 60.
			return Math.min( (page+1)*pageSize, totalSize );
		} else {
			return 0;
		}
	}
	
	public int getTotalSize() {
		return totalSize;
	}

	public boolean isEmpty() {
		return totalSize == 0;
	}
	
	public boolean isHasPage(int page) {
		return 0 <= page && page < numPages;
	}
	
	public boolean isHasNextPage() {
		return getNextPage() != -1;
	}
	
	public boolean isHasPreviousPage() {
		return getPrevPage() != -1;
	}

	public boolean isPaginationRequired() {
		return numPages > 1;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
		calc();
	}
	
	public void setPosition(int pos) {
		this.currentPos = pos;
		calc();
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
		calc();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PaginationBean [currentPage=");
		builder.append(currentPage);
		builder.append(", currentPosition=");
		builder.append(currentPos);
		builder.append(", numPages=");
		builder.append(numPages);
		builder.append(", pageSize=");
		builder.append(pageSize);
		builder.append(", totalSize=");
		builder.append(totalSize);
		builder.append("]");
		return builder.toString();
	}

}
