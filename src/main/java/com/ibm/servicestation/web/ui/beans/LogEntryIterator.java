/*
 * Walks a sequence of audit entries while reusing itself as the current element. Each call to next
 * rebinds the inherited wrapped entry and returns this, so every element a caller receives is the
 * same object. It can be built from an iterator, a list or an array.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.audit.IAuditLogEntry;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class LogEntryIterator extends LogEntryBean implements Iterator
{

    static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022"; //$NON-NLS-1$

    private final Iterator<IAuditLogEntry> iter;

    public LogEntryIterator( Iterator<IAuditLogEntry> iterator )
    {
        this.iter = iterator;
    }

    public LogEntryIterator( List<IAuditLogEntry> list )
    {
        this.iter = list.iterator();
    }

    public LogEntryIterator( IAuditLogEntry[] list )
    {
        this( Arrays.asList( list ) );
    }

    public boolean hasNext()
    {
        return this.iter.hasNext();
    }

    /**
     * A caller must read the returned bean before calling next again, because the next call
     * replaces its contents.
     */
    public Object next()
    {
        setWrapped( this.iter.next() );
        return this;
    }

    /**
     * Does nothing; entries are never removed from the source.
     */
    public void remove()
    {

    }
}
