/*
 * Wraps a model Gateway so UI code can read its IP address and scope restriction through bean
 * getters. The static getGateways opens a ModelApiHelper, fetches the gateways and sorts them by
 * address. It passes a blank GatewayBean and the list to WrapperIterable.create, and closes the
 * helper in finally, so it is closed even if the fetch throws.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.model.Gateway;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.web.ui.Copyright;

import java.util.Collections;
import java.util.List;

public class GatewayBean implements IWrapper<Gateway> {
    private static final String COPYRIGHT = Copyright.IBM_COPYRIGHT;

    public static Iterable<GatewayBean> getGateways() throws ModelApiException {
        ModelApiHelper api = new ModelApiHelper();
        api.open();
        try {
            List<Gateway> gateways = api.getGateways();
            // When the helper returns null, sorting is skipped and null reaches create.
            if (gateways != null)
                Collections.sort(gateways, Gateway.OrderByAddress);
            return WrapperIterable.create(new GatewayBean(), gateways);
        } finally {
            api.close();
        }
    }

    private Gateway wrapped;

    public GatewayBean()
    {
        this(new Gateway());
    }

    public GatewayBean(Gateway wrapped)
    {
        setWrapped(wrapped);
    }

    public String getIpAddress()
    {
        return wrapped.getIpAddress();
    }

    /**
     * Null when the gateway has no scope restriction.
     */
    public String getScopeSetName() {
        ScopeSet scope = wrapped.getScopeRestriction();
        if (scope == null)
            return null;
        return scope.getDisplayName();
    }

    /**
     * True only when a scope restriction exists and reports itself missing; no restriction gives
     * false.
     */
    public boolean isScopeSetMissing() {
        ScopeSet scope = wrapped.getScopeRestriction();
        return (scope != null) && scope.isMissing();
    }

    public void setWrapped(Gateway wrapped) {
        this.wrapped = wrapped;
    }

    public Gateway getWrapped() {
        return wrapped;
    }
}
