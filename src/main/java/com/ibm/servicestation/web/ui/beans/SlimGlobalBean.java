/*
 * Wraps the single SlimGlobal settings object held by the ISlimAdmin service so the UI can read
 * and save it. getInstance and save each open a short-lived ServiceTracker on Activator.context,
 * fetch the service and close the tracker in a finally block.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.slim.ISlimAdmin;
import com.ibm.servicestation.slim.SlimGlobal;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.Copyright;

import java.io.IOException;

import org.osgi.util.tracker.ServiceTracker;

public class SlimGlobalBean implements IWrapper<SlimGlobal> {
    private static final String COPYRIGHT = Copyright.IBM_COPYRIGHT;

    /**
     * Returns null when the service has no global settings; otherwise wraps them in a new bean.
     */
    public static SlimGlobalBean getInstance() {
        ServiceTracker tracker = new ServiceTracker(Activator.context, ISlimAdmin.class.getName(), null);
        tracker.open();
        try {
            ISlimAdmin admin = (ISlimAdmin) tracker.getService();
            assert (admin!= null);
            SlimGlobal global = admin.getGlobal();
            if (global == null)
                return null;
            return new SlimGlobalBean(global);
        } finally {
            tracker.close();
        }
    }

    private SlimGlobal wrapped;

    public SlimGlobalBean(SlimGlobal wrapped)
    {
        setWrapped(wrapped);
    }

    public SlimGlobal getWrapped() {
        return wrapped;
    }

    /**
     * Passes the wrapped object, including any changes made through getWrapped, to setGlobal. Any
     * IOException from the service propagates after the tracker is closed.
     */
    public void save() throws IOException {
        ServiceTracker tracker = new ServiceTracker(Activator.context, ISlimAdmin.class.getName(), null);
        tracker.open();
        try {
            ISlimAdmin admin = (ISlimAdmin) tracker.getService();
            assert (admin!= null);
            admin.setGlobal(wrapped);
        } finally {
            tracker.close();
        }
    }

    public void setWrapped(SlimGlobal wrapped) {
        this.wrapped = wrapped;
    }

}
