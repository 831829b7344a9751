package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.web.ui.forms.Form;

/**
 * Encapsulate the settings of the SNMP trap service so the Web UI can manage
 * it. The ConfigAdmin service is queried or updated.
 */
public class SnmpTrapNotifBean extends ConfigAdminDesignateBean {

	final static String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	private static final String ENABLE = "snmp.enable"; //$NON-NLS-1$

	private static final String TRAP_PORT = "snmp.trapPort"; //$NON-NLS-1$
	/**
	 * Standard SNMP trap port, shown when no trap port is stored.
	 */
	private static final int DEFAULT_PORT = 162;

	private static final String PID = "com.ibm.servicestation.SnmpTrapInterface"; //$NON-NLS-1$

	/**
	 * Get a new instance. This bean loads and saves the data in the
	 * Configuration Admin service.
	 * 
	 * @return An instance for the SNMP trap service.
	 */
	@SuppressWarnings("nls")
	public static SnmpTrapNotifBean getInstance() {
		return new SnmpTrapNotifBean(PID);
	}

	public SnmpTrapNotifBean(String pid) {
		super(pid);
	}

	@Override
	public void populate(Form form) {
		form.setValue(ENABLE, get(ENABLE));
		// DEFAULT_PORT is passed as the fallback for an unset trap port.
		form.setValue(TRAP_PORT, get(TRAP_PORT, DEFAULT_PORT));
	}

	@Override
	public void update(Form form) {
		put(ENABLE, form.getBoolean(ENABLE));
		put(TRAP_PORT, form.getInteger(TRAP_PORT));
	}
}
