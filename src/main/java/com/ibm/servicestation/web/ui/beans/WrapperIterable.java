package com.ibm.servicestation.web.ui.beans;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Presents an iterable of wrapped objects as an iterable of a single, reused wrapping object.
 */
public class WrapperIterable<T extends IWrapper<S>, S> extends AbstractList<T> implements Iterable<T> {
    static final String COPYRIGHT = "Acme Confidential\n" + //
            "Technical Support Appliance Version 2 Release 11 Modification 0\n" + //
            "(C) Copyright Acme Systems 2011, 2022";

    /**
     * Create a proxy to present an iterable of a wrapped object as a wrapping object.
     * 
     * @param wrapper a template for the wrapping object.
     * @param wrapped an iterable of the wrapped object.
     * @return the proxy, or null if wrapped is null
     */
    public static <T extends IWrapper<S>, S> Iterable<T> create(T wrapper, Iterable<S> wrapped) {
        // This overload returns null only for a null source. An empty source still yields a proxy
        // that iterates nothing.
        if (wrapped == null) {
            return null;
        }
        return new WrapperIterable<T, S>(wrapper, wrapped);
    }

    /**
     * Create a proxy to present a collection of a wrapped object as a wrapping object.
     * 
     * @param wrapper a template for the wrapping object.
     * @param wrapped a collection of the wrapped object.
     * @return the proxy, or null if wrapped is null or empty
     */
    public static <T extends IWrapper<S>, S> Iterable<T> create(T wrapper, Collection<S> wrapped) {
        // Returns null when the collection is empty as well as when it is null.
        if (wrapped == null || wrapped.isEmpty()) {
            return null;
        }
        return new WrapperIterable<T, S>(wrapper, wrapped);
    }

    private final T wrapper;
    private final Iterable<S> wrapped;

    public WrapperIterable(T wrapper, Iterable<S> wrapped) {
        super();
        this.wrapper = wrapper;
        this.wrapped = wrapped;
    }

    /**
     * Only iterator() reflects the contents. Because size() is 0, isEmpty() reports true and get()
     * gives null whatever the source holds, so callers must iterate.
     */
    @Override
    public T get(int location) {
        // Required by the abstract super class; not implemented.
        return null;
    }
    
    @Override    
    public int size() {
        // Required by the abstract super class; not implemented.
        return 0;
    }

    @Override
    public Iterator<T> iterator() {
        final Iterator<S> iter = wrapped.iterator();
        return new Iterator<T>() {

            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            // The same wrapper instance is returned for every element, rewrapped each time
            @Override
            public T next() {
                // Each call replaces the previous element in the shared wrapper. To keep an
                // element, take getWrapped() before advancing.
                wrapper.setWrapped(iter.next());
                return wrapper;
            }

            @Override
            public void remove() {
                // do nothing
            }
        };
    }
}
