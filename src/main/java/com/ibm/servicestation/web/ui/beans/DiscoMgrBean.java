package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.web.ui.forms.Form;

/**
 * Back end logic for managing host connection properties for each designate
 * element of the discovery manager (DM).  There are four basic properties
 * that are represented by this bean - host, port, user name, and password.
 * These alone as enough to know how to connect to each DME.
 */
public class DiscoMgrBean
    extends ConfigAdminDesignateBean
    implements IModelApiConstants {

    static final String COPYRIGHT = "Acme Confidential\n"+
                                    "Technical Support Appliance Version 2 Release 11 Modification 0\n"+
                                    "(C) Copyright Acme Corp. 2011, 2022";

    private static final String     HOSTNAME    = "hostname";
    private static final String     HOSTPORT    = "hostport";
    private static final String     USERNAME    = "username";
    private static final String     PASSWORD    = "password";

    /**
     * Builds a new bean on every call. Nothing is cached.
     */
    public static DiscoMgrBean getMgr(String pid) {
        return new DiscoMgrBean(pid);
    }

    public DiscoMgrBean(String pid) {
        super(pid);
    }

    /**
     * Return the host name of this DME.
     * 
     * @return host name
     */
    public Object getHost() {
        return get("source.host");
    }

    /**
     * Return pre-formatted host:port string for display purposes.
     * 
     * @return The host and port numbers in the format, host:port.
     */
    public String getLabel() {
        String host = get("source.host", (String)null);
        // The null casts select the typed get overloads with a null default.
        Integer port = get("source.port", (Integer)null);

        StringBuffer builder = new StringBuffer();
        // A missing host is appended as "null". The port is added only when present, e.g. host
        // "h1" with port 22 gives "h1:22".
        builder.append(host);
        if (port != null) {
            builder.append(':');
            builder.append(port);
        }

		return builder.toString();
	}
	
	/**
     * Return the password of this DME in an obscured format.
     * 
     * @return the string representation of the password in an obscured format
     */
    public Object getObscuredPassword() {
        if (getPassword() != null) {
            // A fixed eight asterisks regardless of length, so the display gives no hint of the
            // password's size.
            return "********";
        }
        return null;
    }

    /**
     * Return the password of this DME.
     * 
     * @return password
     */
    public Object getPassword() {
        return get("source.password");
    }

    /**
     * Return the port of this DME.
     * 
     * @return port
     */
    public Object getPort() {
        return get("source.port");
    }

    /**
     * Return the user name of this DME.
     * 
     * @return user name
     */
    public Object getUser() {
        return get("source.userid");
    }

    /** {@inheritDoc} */
    public void populate(Form form) {
        // Form field names differ from the stored "source.*" keys. populate and update must keep
        // the same mapping.
        form.setValue(HOSTNAME, get("source.host"));
        form.setValue(HOSTPORT, get("source.port"));
        form.setValue(USERNAME, get("source.userid"));
        form.setValue(PASSWORD, get("source.password"));
    }

    /** {@inheritDoc} */
    public void update(Form form) {
        put("source.host", form.getString(HOSTNAME));
        put("source.port", form.getInteger(HOSTPORT));
        put("source.userid", form.getString(USERNAME));
        put("source.password", form.getString(PASSWORD));
        // Saving always marks the element enabled. No form field turns it off.
        put("source.enabled", Boolean.TRUE);
    }
}
