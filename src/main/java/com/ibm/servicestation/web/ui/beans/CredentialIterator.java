package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.model.AccessEntry;

import java.util.Iterator;
import java.util.List;

/**
 * Iterator backing bean for the EJBML
 * &lt;servicestation:forEachCredential/&gt; iteration tag.  The actual objects
 * that it returns are also CredentialBeans that wrap the real access entries.
 */
public class CredentialIterator
    extends CredentialBean
    implements Iterator {

    static final String COPYRIGHT = "Acme Confidential\n"+
                                    "Technical Support Appliance Version 2 Release 11 Modification 0\n"+
                                    "(C) Copyright Acme Corp. 2011, 2022";

    private final Iterator<AccessEntry>     iter;

    /**
     * Use given iterator for the internal looping logic.
     * 
     * @param   iterator    a generic iterator which returns @link AccessEntry
     *                      instances
     */
    public CredentialIterator(Iterator<AccessEntry> iterator) {
        // Until next() is called, the bean wraps the empty AccessEntry from the inherited
        // no-argument constructor.
        iter = iterator;
    }

    /**
     * Use the list's existing iterator.
     * 
     * @param   list    a list of @link AccessEntry instances
     */
    public CredentialIterator(List<AccessEntry> list) {
        iter = list.iterator();
    }

    /** {@inheritDoc} */
    public boolean hasNext() {
        return iter.hasNext();
    }

    /** {@inheritDoc} */
    public Object next() {
        // Returns this same instance rewrapped. A reference kept from an earlier call sees the
        // newer entry, so copy values out before advancing.
        setWrapped(iter.next());
        return this;
    }

    /** Not implemented. */
    public void remove() {
        return;
    }
}
