/*
 * Maps the WBEM indication settings held under one configuration pid to and from a form. populate
 * copies the enable flag and port into the form, defaulting the port, and update writes both form
 * values back through the inherited put.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.web.ui.forms.Form;

/**
 * A bean for interacting with the WBEM indication notification settings.
 */
public class WbemIndicationNotifBean extends ConfigAdminDesignateBean {
    static final String COPYRIGHT = "Acme Confidential\n" + //
            "Technical Support Appliance Version 2 Release 11 Modification 0\n" + //
            "(C) Copyright Acme Systems 2011, 2022";

    private final static String ENABLE = "wbem.enable";
    private final static String PORT = "wbem.port";

    /**
     * Used by populate only when no port value is stored; update writes whatever the form holds.
     */
    private static final int DEFAULT_PORT = 5990;

    private static final String PID = "com.ibm.servicestation.WbemIndicationInterface";

    public static WbemIndicationNotifBean getInstance() {
        return new WbemIndicationNotifBean(PID);
    }

    public WbemIndicationNotifBean(String pid) {
        super(pid);
    }

    @Override
    public void populate(Form form) {
        form.setValue(ENABLE, get(ENABLE));
        // The enable flag has no default here, whereas the port falls back to DEFAULT_PORT.
        form.setValue(PORT, get(PORT, Integer.valueOf(DEFAULT_PORT)));
    }

    @Override
    public void update(Form form) {
        // The values are converted with the form's boolean and integer accessors before they are
        // stored.
        put(ENABLE, form.getBoolean(ENABLE));
        put(PORT, form.getInteger(PORT));
    }

}
