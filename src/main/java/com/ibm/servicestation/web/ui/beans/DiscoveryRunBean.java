package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.model.DiscoveryRun;
import com.ibm.servicestation.model.DiscoverySensorLog;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.utils.DateTimeFormat;

import java.util.List;

/**
 * Backing bean for the EJBML &lt;servicestation:forEachDiscoveryRun/&gt;
 * iteration tag (@see {@link DiscoveryRunIterator}).
 */
public class DiscoveryRunBean
    implements IWrapper<DiscoveryRun> {

    static final String COPYRIGHT = "Acme Confidential\n"+
                                    "Technical Support Appliance Version 2 Release 11 Modification 0\n"+
                                    "(C) Copyright Acme Corp. 2011, 2022";

    /**
     * Returns null when no run has this pid. The API is closed even if the lookup throws.
     */
    public static DiscoveryRunBean getDiscoveryRun(String pid) throws Exception {
        ModelApiHelper  api     = new ModelApiHelper();
        
        api.open();
        try {
            DiscoveryRun dr    = api.getDiscoveryRun(pid);

            return (dr == null) ? null : new DiscoveryRunBean(dr);
        }
        finally {
            api.close();
        }
    }

    private DiscoveryRun        wrapped;

    /**
     * Leaves wrapped null. Every getter then throws until setWrapped is called, and only toString
     * copes with it.
     */
    public DiscoveryRunBean() {
        return;
    }

    public DiscoveryRunBean(DiscoveryRun wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * Return a user-friendly display name for this discovery run.
     * 
     * @return string for display only
     */
    public String getDisplayName() {
        return wrapped.getDisplayName();
    }
    
    /**
     * Return run ID of this discovery run.
     * 
     * @return  the unique ID
     */
    public String getRunId() {
        return wrapped.getRunId();
    }

    /**
     * Return the end time of the discovery run.  Will return null,
     * if the discovery run has not yet completed.
     * 
     * @return display friendly time stamp
     */
    public String getEndTS() {
        // Status 2 is the completed state, the only one with an end time to show.
        if (wrapped.getStatus() == DiscoveryRun.STATUS_COMPLETE)
            return DateTimeFormat.Compact.format(wrapped.getEndTime());

        return null;
    }

	/**
     * Unique key to database entry.
     * 
     * @return  PID
     */
    public String getPid() {
        return wrapped.getPid();
    }

    /**
     * Internal name of the plug-in responsible for running a discovery of
     * a particular type.
     * 
     * @return  profile name
     */
    public String getProfileName() {
        return wrapped.getProfileName();
    }

    /**
     * Return a collection of sensor level logs associated with this discovery
     * run.
     * 
     * @return  list of sensor log objects
     * @throws ModelApiException 
     */
    public List<DiscoverySensorLog> getSensorLogs() throws ModelApiException {
        ModelApiHelper  api     = new ModelApiHelper();

        api.open();
        try {
            // Each call opens and closes its own API connection. Keep the result rather than
            // calling this repeatedly in one page.
            return api.getDiscoveryRunSensorLogs(null, wrapped.getRunId(), null);
        }
        finally {
            api.close();
        }
    }

    /**
     * Return the start time of the discovery run.  If the discovery run
     * has already completed, this value will not be null.
     * 
     * @return display friendly time stamp
     */
    public String getStartTS() {
        return DateTimeFormat.Compact.format(wrapped.getStartTime());
    }

    /**
     * Return the status of the discovery run. The status will reflect the state
     * of the discovery run (complete, stopped, running, etc).
     * 
     * @return status
     */
    public String getStatus() {
        int     status  = wrapped.getStatus();

        // Returns i18n placeholder expressions, not literal text.
        if (status == DiscoveryRun.STATUS_RUNNING) // running
            return "${i18n.labelDiscoRunsRunning}";
        if (status == DiscoveryRun.STATUS_COMPLETE) {// complete
            int     tt  = wrapped.getTerminationType();

            if (tt == DiscoveryRun.TERMINATION_NORMAL) // succeeded
                return "${i18n.labelDiscoRunsCompleteNormal}";
            if (tt == DiscoveryRun.TERMINATION_STOPPED) // stopped
                return "${i18n.labelDiscoRunsCompleteStopped}";
        }

        // Any other combination shows the raw codes, e.g. status 2 with termination 3 gives "2
        // (3)".
        return String.format("%s (%s)", wrapped.getStatus(), wrapped.getTerminationType());
    }

    /** {@inheritDoc} */
    public DiscoveryRun getWrapped() {
        return wrapped;
    }

    /**
     * Indicates if a discovery run is completed.
     * 
     * @return true when a discovery run is completed
     */
    public boolean isComplete() {
        return wrapped.getStatus() == DiscoveryRun.STATUS_COMPLETE;
    }

    /** {@inheritDoc} */
    public void setWrapped(DiscoveryRun run) {
        wrapped = run;
    }

    @Override
    public String toString() {
        // An unwrapped bean falls back to the default Object representation.
        if (wrapped == null)
            return super.toString();

        return wrapped.toString();
    }
}
