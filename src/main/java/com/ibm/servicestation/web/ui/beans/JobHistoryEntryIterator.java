/*
 * Walks through job history entries and presents each one through the JobHistoryBean getters it
 * inherits. next swaps the current entry into this same object and returns it. Every element
 * handed out is therefore the one bean, and only the latest entry can be seen through it.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.jobs.IJobHistoryEntry;

import java.util.Iterator;

/**
 * Iterator of job history entries.
 */
public class JobHistoryEntryIterator extends JobHistoryBean implements Iterator {
	
	static final String COPYRIGHT = 
			"Acme Example Confidential\n" +
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" +
			"(C) Copyright Acme Example 2011, 2022";

	private final Iterator<IJobHistoryEntry> iter;
	
	// ----------------------
	// Constructor methods...
	// ----------------------
	
	public JobHistoryEntryIterator(final Iterator<IJobHistoryEntry> iterator) {
		this.iter = iterator;
	}
		
	// ------------------
	// Interface Iterator
	// ------------------		

	
	@Override
	public boolean hasNext() {
		return iter.hasNext();
	}

	@Override
	public Object next() {
	    // Callers must read what they need before calling next again, because this call replaces
	    // the entry they see.
	    setWrapped(iter.next());
	    return this;
	}
	
	@Override
	public void remove() {
		// not supported
	}

}
