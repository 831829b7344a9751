package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.web.ui.forms.Form;

/**
 * Encapsulate the settings of the SMTP notification service so the Web UI can
 * manage it. The ConfigAdmin service is queried or updated.
 */
public class SmtpNotifBean extends ConfigAdminDesignateBean {

	final static String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	private static final String ENABLE = "smtp.enable"; //$NON-NLS-1$

	private static final String PORT = "smtp.port"; //$NON-NLS-1$
	/**
	 * Standard SMTP port, shown when no port is stored.
	 */
	private static final int DEFAULT_PORT = 25;

	private static final String PID = "com.ibm.servicestation.SmtpNotificationInterface"; //$NON-NLS-1$

	/**
	 * Get a new instance. This bean loads and saves the data in the
	 * Configuration Admin service.
	 * 
	 * @return An instance for the SMTP notification service.
	 */
	@SuppressWarnings("nls")
	public static SmtpNotifBean getInstance() {
		return new SmtpNotifBean(PID);
	}

	/**
	 * Construct a new instance. Don't do anything that is time consuming.
	 */
	public SmtpNotifBean(String pid) {
		super(pid);
	}

	@Override
	public void populate(Form form) {
		// DEFAULT_PORT is passed as the fallback for an unset port.
		form.setValue(ENABLE, get(ENABLE));
		form.setValue(PORT, get(PORT, DEFAULT_PORT));
	}

	@Override
	public void update(Form form) {
		put(ENABLE, form.getBoolean(ENABLE));
		put(PORT, form.getInteger(PORT));
	}
}
