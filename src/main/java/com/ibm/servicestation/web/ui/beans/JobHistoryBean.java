/*
 * Turns one job history entry into display values for the web UI: timestamps formatted with
 * DateTimeFormat.Compact, a duration, a state text and a list of comments. getComments builds on
 * the other getters, adding the result status first and then one comment for each available value,
 * each with English text, a label key and the argument for that label. Most getters return null
 * when the entry lacks the time or status behind them. An entry must be set before any getter is
 * called, because the getters dereference it.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.jobs.IJobConstants;
import com.ibm.servicestation.jobs.IJobHistoryEntry;
import com.ibm.servicestation.utils.DateTimeFormat;
import com.ibm.servicestation.utils.Duration;
import com.ibm.servicestation.utils.I18nUtils;
import com.ibm.servicestation.utils.StringHelper;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.controllers.v2.I18nHandler;

import java.util.ArrayList;
import java.util.Calendar;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

/**
 * Wraps a job history entry to expose it's properties.
 */
public class JobHistoryBean implements IJobConstants {

	static final String COPYRIGHT = 
		"Acme Example Confidential\n" +
		"Technical Support Appliance Version 2 Release 11 Modification 0\n" +
		"(C) Copyright Acme Example 2011, 2022";

	
	private IJobHistoryEntry wrapped;
	
	// ----------------------
	// Constructor methods...
	// ----------------------
	
	public JobHistoryBean() {
	}
	
	public JobHistoryBean(final IJobHistoryEntry wrapped) {
		this.wrapped = wrapped;
	}
	
	// ---------------
	// Wrapped methods
	// ---------------
	
	public ArrayList<CommentsBean.CommentBean> getComments() {
		// Order sets the display order: status, last status, last run, last completed, duration,
		// then initiator. The status is added even when it is null, while each later value is
		// skipped when it is null.
		final CommentsBean comments = new CommentsBean();
		comments.add(getStatus());
		if (getStatusMessage() != null) {
			// The status message is resolved through I18nUtils before it is used as the label
			// argument, while the English text keeps the raw message.
			comments.add("Last status: " + getStatusMessage(), "labelStatusLastStatus", StringHelper.strToArray(new String[] {I18nUtils.resolveI18nLabelByMessage(getStatusMessage())}));
		}
        if (getPerformanceTS() != null) {
            comments.add("Last run: " + getPerformanceTS(), "labelStatusLastRun", StringHelper.strToArray(new String[] {getPerformanceTS()}));
        }
        if (getCompletionTS() != null) {
        	comments.add("Last completed: " + getCompletionTS(), "labelStatusLastCompleted", StringHelper.strToArray(new String[] {getCompletionTS()}));
        }
        if (getDurationTS() != null) {
        	comments.add("Last duration: " + getDurationTS(), "labelStatusLastDuration", StringHelper.strToArray(new String[] {getDurationTS()}));
        }
        if (getInitiator() != null) {
        	comments.add("Initiator: " + getInitiator(), "labelStatusInitiator", StringHelper.strToArray(new String[] {getInitiator()}));
        }
		return comments.getComments();
	}
	
	public String getCompletionTS() {
		Calendar c = wrapped.getCompletionTime();
		if ( c != null ) {
			return DateTimeFormat.Compact.format(c);
		}
		return null;
	}
	
	public String getDurationTS() {
		Calendar a = wrapped.getPerformanceTime();
		Calendar b = wrapped.getCompletionTime();
		if ( a != null && b != null ) {
			// Needs both the performance time and the completion time; Duration is given the
			// completion time first.
			return DateTimeFormat.Compact.format(new Duration(b,a));
		}
		return null;
	}
	
	public String getInitiator() {
		return wrapped.getInitiator();
	}

	public String getName() {
		String name = null;
		String pid = wrapped.getJobPid();
		
		// Full collection jobs are named by their scheduled time instead of the job name; for any
		// other pid, or when that time is missing or formats to blank, the job name is used.
		if( "com.ibm.servicestation.FullCollectionJob".equals(pid) ) {
			Calendar c = wrapped.getScheduledTime();

			if( c != null ) {
				name = DateTimeFormat.Compact.format(c);
			}
		}
		
		if((name == null) || ("".equals(name.trim()))) {
			name = wrapped.getJobName();
		}
		
		return name;
	}
	
	public String getJobTypeName() {
		return wrapped.getJobName();
	}
	
	public String getPerformanceTS() {
		Calendar c = wrapped.getPerformanceTime();
		if ( c != null ) {
			return DateTimeFormat.Compact.format(c);
		}
		return null;
	}
	
	/**
	 * Gives the same value as getPerformanceTS, because the start time is taken to be the
	 * performance time.
	 */
	public String getStartTS() {
		Calendar c = wrapped.getPerformanceTime();
		if ( c != null ) {
			return DateTimeFormat.Compact.format(c);
		}
		return null;
	}
	
	public int getState() {
		return wrapped.getState();
	}
	
	/**
	 * With createLabel true the result is a label key for the UI to translate; otherwise it is
	 * message text. States 0, 1 and 2 map to scheduled, running and complete, and any other state,
	 * such as 5, is bound into the unknown-state message.
	 */
	public String getStateText(boolean createLabel) {
		int state = getState();
		String msg = null;
		
		switch(state) {
			case 0:
				if (createLabel) {
					msg = "labelStatusJobHistScheduled";
				}
				else {
					msg = Messages.job_hist_scheduled;
				}
				break;
				
			case 1:
				if (createLabel) {
					msg = "labelStatusJobHistRunning";
				}
				else {
					msg = Messages.job_hist_running;
				}
				break;
				
			case 2:
				if (createLabel) {
					msg = "labelStatusJobHistComplete";
				}
				else {
					msg = Messages.job_hist_complete;
				}
				break;
				
			default:
				if (createLabel) {
					// In label mode an unknown state still returns bound message text rather than
					// a key.
					msg = NLS.bind(Messages.job_hist_unknown, Integer.valueOf(state));
				}
				else {
					// Prefers the translated labelStatusJobHistUnknown text and falls back to the
					// Messages text when the handler returns null.
					String msgText = (I18nHandler.getI18nLabel("labelStatusJobHistUnknown", null) != null) ? I18nHandler.getI18nLabel("labelStatusJobHistUnknown", null) : Messages.job_hist_unknown;
					msg = NLS.bind(msgText, Integer.valueOf(state));
				}
				break;
		}
		return msg;
	}
	
	public IStatus getStatus() {
		return wrapped.getResult();
	}
	
	public String getStatusMessage() {
		IStatus status = wrapped.getResult();
		if ( status != null ) {
			return status.getMessage();
		}
		return null;
	}
	
	// ----------------
	// Wrapped methods
	// ----------------
	
	public void setWrapped(IJobHistoryEntry wrapped) {
		// Lets the iterator subclass reuse one bean by swapping in each entry.
		this.wrapped = wrapped;
	}
	
	// -------
	// Utility
	// -------
	
	@Override
	public String toString() {
		if ( wrapped != null )
			return wrapped.toString();
		return super.toString();
	}
	
}
