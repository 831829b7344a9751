/*
 * Wraps the DNS settings object of the network admin service, so UI code can read search domains
 * and servers and then save changes back. getInstance and save each open a short-lived
 * ServiceTracker, use the service once and close it in a finally block, so no service reference is
 * held between calls. The wrapped NetworkDns is the bean's only state: reads go through it, and
 * save sends it to the service.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.network.INetworkAdmin;
import com.ibm.servicestation.network.NetworkDns;
import com.ibm.servicestation.web.ui.Activator;

import java.io.IOException;
import java.util.List;

import org.osgi.util.tracker.ServiceTracker;

public class NetworkDnsBean implements IWrapper<NetworkDns> {

    static final String COPYRIGHT = "Acme Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n"
            + "(C) Copyright Acme Inc. 2011, 2022";

    /**
     * Returns null when the service reports no DNS settings. The assert only fires with assertions
     * enabled; otherwise a missing service makes getDns throw NullPointerException.
     */
    public static NetworkDnsBean getInstance() {
        ServiceTracker<INetworkAdmin, INetworkAdmin> st = new ServiceTracker<INetworkAdmin, INetworkAdmin>(Activator.context,
                INetworkAdmin.class.getName(), null);
        st.open();
        try {
            INetworkAdmin admin = st.getService();
            assert admin != null;
            NetworkDns dns = admin.getDns();
            if (dns == null) {
                return null;
            }
            return new NetworkDnsBean(dns);
        } finally {
            st.close();
        }
    }

    private NetworkDns wrapped;

    public NetworkDnsBean(NetworkDns wrapped) {
        setWrapped(wrapped);
    }

    /**
     * Delegates to the wrapped object, so it throws NullPointerException if setWrapped was given
     * null.
     */
    public List<String> getSearchDomains() {
        return wrapped.getSearchDomains();
    }

    public List<String> getSearchServers() {
        return wrapped.getSearchServers();
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.servicestation.web.ui.beans.IWrapper#getWrapped()
     */
    @Override
    public NetworkDns getWrapped() {
        return wrapped;
    }

    /**
     * Sends whatever object setWrapped last installed, then returns true when the service reports
     * that a restart is required.
     */
    public boolean save() throws IOException {
        ServiceTracker<INetworkAdmin, INetworkAdmin> st = new ServiceTracker<INetworkAdmin, INetworkAdmin>(Activator.context,
                INetworkAdmin.class.getName(), null);
        st.open();
        try {
            INetworkAdmin admin = st.getService();
            assert admin != null;
            admin.setDns(wrapped);
            return admin.isRestartRequired();
        } finally {
            st.close();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.servicestation.web.ui.beans.IWrapper#setWrapped(java.lang.Object)
     */
    @Override
    public void setWrapped(NetworkDns wrapped) {
        this.wrapped = wrapped;
    }
}
