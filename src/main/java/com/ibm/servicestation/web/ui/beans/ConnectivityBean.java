/*
 * Binds one connectivity path's configuration to a web form: the factory methods choose the
 * configuration pid, populate copies stored path.* values into form fields, and update writes form
 * fields back through put. The stored path.type uses the values direct, proxy and authproxy, while
 * the form's access field uses direct, proxy and proxyWithAuth, so both methods translate between
 * the two sets of values.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.web.ui.forms.Form;

public class ConnectivityBean extends ConfigAdminDesignateBean {

	static final String COPYRIGHT = "Example Corp Confidential\n" + //$NON-NLS-1$
		"Technical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
		"(C) Copyright Example Corp. 2011, 2022"; //$NON-NLS-1$

	private static final String ACCESS = "access"; //$NON-NLS-1$
	private static final String ADDRESS = "address"; //$NON-NLS-1$
	private static final String AUTH_PROXY = "proxyWithAuth"; //$NON-NLS-1$
	private static final String DIRECT = "direct"; //$NON-NLS-1$
	private static final String PASSWORD = "password"; //$NON-NLS-1$
	private static final String PASSWORD2 = "password_confirm"; //$NON-NLS-1$
	private static final String PORT = "port"; //$NON-NLS-1$
	private static final String PROXY = "proxy"; //$NON-NLS-1$
	private static final String USER = "user"; //$NON-NLS-1$

	/**
	 * Each call returns a new bean for the primary path pid; nothing is loaded here.
	 */
	public static ConnectivityBean getPrimaryPath() {
		return new ConnectivityBean("com.ibm.servicestation.PrimaryConnectivityPath"); //$NON-NLS-1$
	}

	public static ConnectivityBean getSecondaryPath() {
		return new ConnectivityBean("com.ibm.servicestation.SecondaryConnectivityPath"); //$NON-NLS-1$
	}

	public static ConnectivityBean getTeritiaryPath() {
		return new ConnectivityBean("com.ibm.servicestation.TertiaryConnectivityPath"); //$NON-NLS-1$
	}

	public ConnectivityBean(String pid) {
		super(pid);
	}

	public Object getProxyUser() {
		return get("path.proxy.user"); //$NON-NLS-1$
	}

	public Object getProxyHost() {
		return get("path.proxy.host"); //$NON-NLS-1$
	}

	public Object getProxyPort() {
		return get("path.proxy.port"); //$NON-NLS-1$
	}

	public Object getProxyPassword() {
		return get("path.proxy.password"); //$NON-NLS-1$
	}
	
	public Object getProxyPassword2() {
		return get("path.proxy.password_confirm"); //$NON-NLS-1$
	}

	/**
	 * Returns eight asterisks when a password is stored and null otherwise, so callers learn only
	 * whether one exists, never its value.
	 */
	public Object getObscuredProxyPassword() {
		if (getProxyPassword() != null)
			return "********"; //$NON-NLS-1$
		return null;
	}

	public Object getObscuredProxyPassword2() {
		if (getProxyPassword2() != null)
			return "********"; //$NON-NLS-1$
		return null;
	}

	public Object getPathType() {
		return get("path.type"); //$NON-NLS-1$
	}

	public void populate(Form form) {
		// A path.type outside the three known values matches no branch below and leaves the access
		// field unset.
		String type = get("path.type","direct"); //$NON-NLS-1$ //$NON-NLS-2$
		
		if (type.equals(DIRECT)) {
			form.setValue(ACCESS,DIRECT);
		} else if (type.equals(PROXY)) {
			form.setValue(ACCESS,PROXY);
		} else if (type.equals("authproxy")) { //$NON-NLS-1$
			form.setValue(ACCESS,AUTH_PROXY);
		}
	
		// The proxy fields are copied whatever the type, so a direct path still shows any proxy
		// values stored earlier.
		form.setValue(ADDRESS,get("path.proxy.host")); //$NON-NLS-1$
		form.setValue(PORT,get("path.proxy.port")); //$NON-NLS-1$
		form.setValue(USER,get("path.proxy.user")); //$NON-NLS-1$
		form.setValue(PASSWORD,get("path.proxy.password")); //$NON-NLS-1$
		form.setValue(PASSWORD2,get("path.proxy.password_confirm")); //$NON-NLS-1$

		form.setSmallhelp(true);
		form.setAllowCancel(false);
		form.setAllowSubmit(false);
	}

	public void update(Form form) {
		// An access value other than the three handled below writes nothing, and choosing direct
		// stores only path.type, leaving older proxy keys in place.
		String access = form.getString(ACCESS,DIRECT);

		if (access.equals(DIRECT)) {
			put("path.type",access); //$NON-NLS-1$
		} else if (access.equals(PROXY)) {
			put("path.type",access); //$NON-NLS-1$
			put("path.proxy.host",form.getString(ADDRESS)); //$NON-NLS-1$
			// The port goes through getInteger, unlike the other fields, which are taken as
			// strings.
			put("path.proxy.port",form.getInteger(PORT)); //$NON-NLS-1$
		} else if (access.equals(AUTH_PROXY)) {
			// The form value proxyWithAuth is stored as authproxy, the value populate maps back to
			// proxyWithAuth.
			put("path.type","authproxy"); //$NON-NLS-1$ //$NON-NLS-2$
			put("path.proxy.host",form.getString(ADDRESS)); //$NON-NLS-1$
			put("path.proxy.port",form.getInteger(PORT)); //$NON-NLS-1$
			put("path.proxy.user",form.getString(USER)); //$NON-NLS-1$
			put("path.proxy.password",form.getString(PASSWORD)); //$NON-NLS-1$
			put("path.proxy.password_confirm",form.getString(PASSWORD2)); //$NON-NLS-1$
		}
	}
}
