/*
 * Wraps a model Anchor so UI code can read its IP address and scope restriction through bean
 * getters. The static getAnchors opens a ModelApiHelper, fetches the anchors and sorts them by
 * address. It then passes a blank AnchorBean and the list to WrapperIterable.create, and closes
 * the helper in finally even when the fetch throws.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.model.Anchor;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.web.ui.Copyright;

import java.util.Collections;
import java.util.List;

public class AnchorBean implements IWrapper<Anchor> {
    private static final String COPYRIGHT = Copyright.IBM_COPYRIGHT;

    public static Iterable<AnchorBean> getAnchors() throws ModelApiException {
        ModelApiHelper api = new ModelApiHelper();
        api.open();
        try {
            List<Anchor> anchors = api.getAnchors();
            // A null list is not sorted and is passed on to create as null.
            if (anchors != null)
                Collections.sort(anchors, Anchor.OrderByAddress);
            return WrapperIterable.create(new AnchorBean(), anchors);
        } finally {
            api.close();
        }
    }

    private Anchor wrapped;

    public AnchorBean()
    {
        this(new Anchor());
    }

    public AnchorBean(Anchor wrapped)
    {
        setWrapped(wrapped);
    }

    public String getIpAddress()
    {
        return wrapped.getIpAddress();
    }

    /**
     * Returns null when the anchor has no scope restriction; otherwise returns the restriction's
     * display name.
     */
    public String getScopeSetName() {
        ScopeSet scope = wrapped.getScopeRestriction();
        if (scope == null)
            return null;
        return scope.getDisplayName();
    }

    /**
     * False when there is no restriction at all; true only when a restriction exists and reports
     * itself missing.
     */
    public boolean isScopeSetMissing() {
        ScopeSet scope = wrapped.getScopeRestriction();
        return (scope != null) && scope.isMissing();
    }

    public void setWrapped(Anchor wrapped) {
        this.wrapped = wrapped;
    }

    public Anchor getWrapped() {
        return wrapped;
    }
}
