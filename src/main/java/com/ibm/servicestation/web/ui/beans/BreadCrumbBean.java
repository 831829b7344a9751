package com.ibm.servicestation.web.ui.beans;

import java.util.LinkedList;

/**
 * Most-recent-first history: the head is the current crumb, and the list is trimmed to maxHistory
 * entries.
 */
public class BreadCrumbBean<T> extends LinkedList<T> {

    /** Copyright notice. */
    static final String COPYRIGHT = "Contoso Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Contoso Corp. 2011, 2022"; //$NON-NLS-1$

    @SuppressWarnings("nls")
    public static int DEFAULT_MAX_HISTORY = 3;

    private static final long serialVersionUID = 1L;

    private int maxHistory;

    public BreadCrumbBean() {
        this(DEFAULT_MAX_HISTORY);
    }

    public BreadCrumbBean(int maxHistory) {

        assert maxHistory > 0;

        this.maxHistory = maxHistory;
    }

    /**
     * Adds the specified element at the head of this history, unless it equals
     * the current head.
     *
     * @param crumb the element to be added to this history.
     * @return the element now at the head of this history.
     */
    public T addCrumb(T crumb) {

        try {
            if (isEmpty()) {
                addFirst(crumb);
            } else {
                T first = getFirst();
                // Repeating the current head (by equals) adds no duplicate; the existing head
                // object is returned instead.
                if (first.equals(crumb)) {
                    crumb = first;
                } else {
                    addFirst(crumb);
                }
            }

            // The oldest entries drop off the tail.
            while (size() > maxHistory) {
                removeLast();
            }
        } catch (Exception e) {
            // do nothing
        }

        return crumb;
    }

    /**
     * Returns the element at the specified position in this list.
     *
     * @param pos the position of the element
     * @return the element at the specified position in this list or
     *         <code>null</code> if <code>pos</code> is out of range.
     */
    public T getCrumb(int pos) {

        try {
            return get(pos);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public T getReferer() {

        // Position 1 is the crumb before the head; null when the history holds fewer than two.
        return getCrumb(1);
    }
}
