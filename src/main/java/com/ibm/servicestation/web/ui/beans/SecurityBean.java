package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.web.ui.forms.Form;

/**
 * <code>SecurityBean</code> provides access to the security settings.
 */
public class SecurityBean extends ConfigAdminDesignateBean {

	final static String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	/**
	 * Configuration PID where the security settings are stored.
	 */
	private static final String DEFAULT_SECURITY_PID = "com.ibm.tsa.security";

	private static final String DISABLE_SESSION_TIMEOUT = "tsa.disableSessionTimeout";
	private static final String SESSION_TIMEOUT = "tsa.sessionTimeout";
	private static final String F_DISABLE_SESSION_TIMEOUT = "disableSessionTimeout";
	private static final String F_SESSION_TIMEOUT = "sessionTimeout";
	/**
	 * Value shown when no session timeout is stored. It is an int, while stored values are read
	 * back as Strings.
	 */
	private static final int MIN_SESSION_TIMEOUT = 1200;

	private static final String DEFAULT_MAX_PASSWORD_AGE = "90";
	private static final String MAX_PASSWORD_AGE ="password.maxAge";
	private static final String F_MAXIMUM_PASSWORD_AGE= "maximumPasswordAge";

	public static final String SESSION_TIMEOUT_FORM = "sessionTimeoutSettingsForm";
	public static final String MAXIMUM_PASSWORD_AGE_FORM = "maximumPasswordAgeForm";

	/**
	 * Get the instance that represents the security settings. This bean
	 * loads and saves the data in the configadmin service.
	 * 
	 * @return Instance for the security settings.
	 */
	@SuppressWarnings("nls")
	public static SecurityBean getSecurityBean() {
		return new SecurityBean(DEFAULT_SECURITY_PID);
	}

	/**
	 * Chooses which fields populate and update touch. It must be set before either is called,
	 * because getFormType().equals throws on null.
	 */
	private String formType;

	public SecurityBean(String pid) {
		super(pid);
	}
									 
	/**
	 * The stored values are cast to String, so anything else stored under these keys fails with
	 * ClassCastException.
	 */
	public String getDisableSessionTimeout() {
		return (String) get(DISABLE_SESSION_TIMEOUT);
	}

	public String getSessionTimeout() {
		return (String) get(SESSION_TIMEOUT);
	}

	public String getMaxPasswordAge() {
		return (String) get(MAX_PASSWORD_AGE);
	}

	public void setFormType(String formType) {
		this.formType = formType;
	}

	public String getFormType() {
		return formType;
	}	

	@Override
	public void populate(Form form) {

		// Populate the fields depending on the type of form it is
		if (getFormType().equals(SESSION_TIMEOUT_FORM)) {
			form.setValue(F_DISABLE_SESSION_TIMEOUT, get(DISABLE_SESSION_TIMEOUT));

			// If the session timeout is not set, fall back to the minimum session timeout
			if (get(SESSION_TIMEOUT) != null) {
				form.setValue(F_SESSION_TIMEOUT, get(SESSION_TIMEOUT));
			} else {
				form.setValue(F_SESSION_TIMEOUT, MIN_SESSION_TIMEOUT);
			}
		} else if (getFormType().equals(MAXIMUM_PASSWORD_AGE_FORM)) {
			if (get(MAX_PASSWORD_AGE) != null) {
				form.setValue(F_MAXIMUM_PASSWORD_AGE, get(MAX_PASSWORD_AGE));
			} else {
				form.setValue(F_MAXIMUM_PASSWORD_AGE, DEFAULT_MAX_PASSWORD_AGE);
			}
		}

	}

	@Override
	public void update(Form form) {
		// Retrieve the values from the form that can be saved.

		// Save the value depending on the form type 
		if (getFormType().equals(SESSION_TIMEOUT_FORM)) {
			put(DISABLE_SESSION_TIMEOUT, form.getString(F_DISABLE_SESSION_TIMEOUT));

			if (form.getString(F_SESSION_TIMEOUT) != null) {
				put(SESSION_TIMEOUT, form.getString(F_SESSION_TIMEOUT));
			}
		} else if (getFormType().equals(MAXIMUM_PASSWORD_AGE_FORM)) {
			if (form.getString(F_MAXIMUM_PASSWORD_AGE) != null) {
				put(MAX_PASSWORD_AGE, form.getString(F_MAXIMUM_PASSWORD_AGE));
			}
		}
	}
}
