/*
 * Wraps the global network settings object, which includes the host name, taken from the network
 * admin service, and writes it back on save. Each static lookup and each save opens its own
 * ServiceTracker and closes it in finally. The bean therefore holds only the NetworkGlobal value,
 * never the service.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.network.INetworkAdmin;
import com.ibm.servicestation.network.NetworkGlobal;
import com.ibm.servicestation.web.ui.Activator;

import java.io.IOException;

import org.osgi.util.tracker.ServiceTracker;

public class NetworkGlobalBean implements IWrapper<NetworkGlobal> {

    static final String COPYRIGHT = "Acme Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n"
            + "(C) Copyright Acme Inc. 2011, 2022";

    /**
     * Returns null when the service has no global settings. With assertions disabled, an absent
     * service surfaces as NullPointerException from getGlobal.
     */
    public static NetworkGlobalBean getInstance() {
        ServiceTracker<INetworkAdmin, INetworkAdmin> st = new ServiceTracker<INetworkAdmin, INetworkAdmin>(Activator.context,
                INetworkAdmin.class.getName(), null);
        st.open();
        try {
            INetworkAdmin admin = st.getService();
            assert admin != null;
            NetworkGlobal ng = admin.getGlobal();
            if (ng == null) {
                return null;
            }
            return new NetworkGlobalBean(ng);
        } finally {
            st.close();
        }

    }

    private NetworkGlobal wrapped;

    public NetworkGlobalBean(NetworkGlobal wrapped) {
        setWrapped(wrapped);
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.servicestation.web.ui.beans.IWrapper#getWrapped()
     */
    @Override
    public NetworkGlobal getWrapped() {
        return wrapped;
    }

    /**
     * Sends the currently wrapped object, whichever one setWrapped last installed, then returns
     * whether the service reports that a restart is required.
     */
    public boolean save() throws IOException {
        ServiceTracker<INetworkAdmin, INetworkAdmin> st = new ServiceTracker<INetworkAdmin, INetworkAdmin>(Activator.context,
                INetworkAdmin.class.getName(), null);
        st.open();
        try {
            INetworkAdmin admin = st.getService();
            assert admin != null;
            admin.setGlobal(wrapped);
            return admin.isRestartRequired();
        } finally {
            st.close();
        }
    }

    /**
     * Reads from the wrapped object, so it reflects the value fetched or set most recently, not
     * the service's current state.
     */
    public String getHostName() {
        return wrapped.getHostName();
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.servicestation.web.ui.beans.IWrapper#setWrapped(java.lang.Object)
     */
    @Override
    public void setWrapped(NetworkGlobal wrapped) {
        this.wrapped = wrapped;
    }

}
