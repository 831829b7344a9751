/*
 * Builds the list of extra informational flash messages about pending shutdown, pending restart,
 * required restart, and an in-progress discovery-engine restart. getExtra() opens fresh service
 * trackers for the control and model API services on each call, queries them, and closes both
 * trackers before returning. At most one of the shutdown, restart and restart-required messages is
 * added, in that order of priority. The engine-restart message is checked separately and can
 * appear alongside any of them. Message keys are resolved through the web context supplied at
 * construction.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.control.IControl;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.utils.Duration;
import com.ibm.servicestation.web.Flash;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Activator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.osgi.util.tracker.ServiceTracker;

/**
 * Backing bean for application control's extended flash messages.
 */
public class ExtendedFlashBean {

    static final String COPYRIGHT = "Acme Confidential\n"+
                                    "Technical Support Appliance Version 2 Release 11 Modification 0\n"+
                                    "(C) Copyright Acme Corp. 2011, 2022";

    private static final String I18N_RESTART_PENDING_SEC = "labelShutdownRestartPendingSec";
    
    private static final String I18N_RESTART_PENDING_MIN="labelShutdownRestartPendingMin";
    
    private static final String I18N_SHUTDOWN_PENDING = "labelShutdownShutdownRending";
    
    private static final String I18N_RESTART_REQUIRED = "labelShutdownUserRestartRequired";
    
    private static final String I18N_DISCOVERY_RESTART_IN_PROGRESS = "disco_restart_in_progress";
    
    /**
     * Used only to bind i18n keys and their arguments into message text.
     */
    private final IWebContext ctx;

    public ExtendedFlashBean(IWebContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Returns the collection of flash messages to be displayed
     *  
     * @return	the list of flash messages
     */
    public List<Flash> getExtra() {

        List<Flash> flashes = new ArrayList<Flash>();
        
        ServiceTracker<IControl, IControl> trackerForControl = null;
        ServiceTracker<IModelApi, IModelApi> trackerForModelApi = null;
        
        try {
        	trackerForControl = new ServiceTracker<IControl, IControl>(Activator.context, IControl.class.getName(), null);
            trackerForModelApi = new ServiceTracker<IModelApi, IModelApi>(Activator.context, IModelApi.class.getName(), null);
            trackerForControl.open();
            trackerForModelApi.open();
            
            // If either service is not registered, getService() returns null, and the call on it
            // below throws into the catch block.
            IControl control = trackerForControl.getService();
            IModelApi  modelApi = trackerForModelApi.getService();
            
            Calendar now = Calendar.getInstance();
            Calendar shutdownTime = control.getShutdownTime();
            Calendar restartTime = control.getRestartTime();
            
            // A pending shutdown takes priority, so a restart time or restart-required flag is
            // ignored whenever a shutdown time is set.
            if (shutdownTime != null) {
            	Duration d = new Duration(now, shutdownTime);
            	flashes.add(new Flash().info(ctx.bind(I18N_SHUTDOWN_PENDING, d.toSeconds())));
            
            } else if (restartTime != null) {            	
            	Duration d = new Duration(now, restartTime);
            	long sec = d.toSeconds();
            	long min = d.toMinutes();
            	
            	String msgTxt = null;
            	long msgNum =0l;
            	
            	// A restart is only announced when it is at most 3600 seconds away; at 4000
            	// seconds no restart message is added.
            	if (sec <= 60*60) { //at most 60 minutes(1 hr)            		
            		// At 45 seconds this picks the seconds key with the value 45; at 90 seconds it
            		// picks the minutes key with the value from d.toMinutes().
            		msgTxt = sec <= 60 ? I18N_RESTART_PENDING_SEC : I18N_RESTART_PENDING_MIN;
            		msgNum = sec <= 60 ? sec : min;
            		flashes.add(new Flash().info(ctx.bind(msgTxt, msgNum)));
            	}
            
            } else if (control.isRestartRequired()){
               flashes.add(new Flash().info(ctx.bind(I18N_RESTART_REQUIRED)));
            }
            
            
            //if discovery engine restart is in progress
            if(modelApi.isEngineRestartInProgress())
            	flashes.add(new Flash().info(ctx.bind(I18N_DISCOVERY_RESTART_IN_PROGRESS)));
            
        } catch (Throwable t) {
            // Any failure, including a missing service, yields whatever messages were collected
            // before the error, often an empty list. The finally block still closes the trackers.
            return flashes;
        } finally {
        	// Each close is guarded and its exceptions are swallowed, so a failure in one close
        	// cannot skip the other or replace the return value.
        	if(trackerForControl!=null){
        		try {
					trackerForControl.close();
				} catch (Exception e) {}
        	}
        	
        	if(trackerForModelApi!=null){
        		try {
        			trackerForModelApi.close();
        		} catch (Exception e) {}
        	}
        	
        }

        return flashes;
    }
}
