package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.web.ui.forms.Form;

/**
 * Back end logic for controlling FTP notification.  At this point in time
 * there is no support for multiple FTP switchboards.  This means that there
 * is only one designated element for FTP notification.  So while we do use
 * the underlying infrastructure on the Configuration Admin, this bean
 * deals with one specific designated element for FTP notification.
 */
public class FtpNotifBean
    extends ConfigAdminDesignateBean {

    static final String COPYRIGHT = "Acme Confidential\n"+
                                    "Technical Support Appliance Version 2 Release 11 Modification 0\n"+
                                    "(C) Copyright Acme Corp. 2011, 2022";

    private static final String ENABLE      = "ftp.enable";
    private static final String PORT        = "ftp.port";

    private static final int    DEFAULT_PORT= 21;
    /**
     * Only one FTP notification element exists. getInstance builds a new bean for it on every
     * call.
     */
    private static final String PID = "com.ibm.servicestation.FtpNotificationInterface";
    public static FtpNotifBean getInstance() {
        return new FtpNotifBean(PID);
    }

    public FtpNotifBean(String pid) {
        super(pid);
    }

    /** Copy the FTP enable flag and port into the form. */
    public void populate(Form form) {
        form.setValue(ENABLE, get(ENABLE));
        // Falls back to 21, the standard FTP control port, when no port is stored.
        form.setValue(PORT, get(PORT, DEFAULT_PORT));
    }

    /** Store the FTP enable flag and port from the form. */
    public void update(Form form) {
        put(ENABLE, form.getBoolean(ENABLE));
        // No default is applied here. The default port exists only when the form is populated.
        put(PORT, form.getInteger(PORT));
    }
}
