package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.collection.ICollectionAdmin;
import com.ibm.servicestation.web.ui.Activator;

import java.io.File;

import org.eclipse.core.runtime.jobs.Job;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Service tracker for {@link ICollectionAdmin}.
 */
public class CollectionHelper extends ServiceTracker<ICollectionAdmin, ICollectionAdmin> implements ICollectionAdmin {

    /** Copyright notice. */
    static final String COPYRIGHT = "Contoso Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Contoso Corp. 2011, 2022"; //$NON-NLS-1$

    /**
     * Default constructor.
     */
    public CollectionHelper() {
        // Tracks by class name with no customizer; getService returns null until open() is called
        // and a service is registered.
        super(Activator.context, ICollectionAdmin.class.getName(), null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Job[] getCollectionJobs() {
        return getReal().getCollectionJobs();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public File getLastCollectionFile() {
        return getReal().getLastCollectionFile();
    }

    /**
     * Returns the tracked collection service.
     *
     * @return the tracked collection service
     * @throws NullPointerException if the service is not available
     */
    private ICollectionAdmin getReal() {
        // Every delegated call fails with NullPointerException when no collection service is
        // tracked.
        ICollectionAdmin api = getService();
        if (null == api) {
            throw new NullPointerException("Collection Service not found");
        }
        return api;
    }

    /**
     * Returns <code>true</code> if there is at least one job in the job array.
     *
     * @return <code>true</code> if there is at least one job in the job array
     */
    public boolean isAnyJobsRunning() {
        Job[] jobs = getCollectionJobs();
        // A null or empty array means idle; an absent service throws rather than returning false.
        return (null != jobs) && (jobs.length > 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Job startFullCollectionJob(String initiator) {
        return getReal().startFullCollectionJob(initiator);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Job startDataCollectionJob(String initiator) {
        return getReal().startDataCollectionJob(initiator);
    }

}
