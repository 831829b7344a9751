/*
 * Moves a network interface's settings between a web form and configuration properties kept under
 * netif.* keys, using the get and put methods inherited from ConfigAdminDesignateBean. populate
 * fills the form from stored values, and update writes the form fields back. The stored DHCP flag
 * maps to an assignment field that is either dynamic or static.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.web.ui.forms.Form;

public class NetifBean extends ConfigAdminDesignateBean {

    static final String COPYRIGHT = "Acme Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n"
            + "(C) Copyright Acme Inc. 2011, 2022";

    private static final String ADDRESS = "address";

    private static final String ASSIGNMENT = "assignment";

    private static final String DOMAIN = "domain";

    private static final String DYNAMIC = "dynamic";

    private static final String GATEWAY = "gateway";

    private static final String HOSTNAME = "hostname";

    private static final String SERVER1 = "server1";

    private static final String SERVER2 = "server2";

    private static final String SERVER3 = "server3";

    private static final String STATIC = "static";

    private static final String SUBNET = "subnet";

    /**
     * Builds a bean for the external interface's configuration PID; each call creates a new
     * instance.
     */
    public static NetifBean getExternalInterface() {
        return new NetifBean("com.ibm.servicestation.ExternalInterface");
    }

    public NetifBean(String pid) {
        super(pid);
    }

    @Override
    public void populate(Form form) {
        form.setValue(HOSTNAME, get("netif.hostname"));
        form.setValue(SERVER1, get("netif.dns.server1"));
        form.setValue(SERVER2, get("netif.dns.server2"));
        form.setValue(SERVER3, get("netif.dns.server3"));
        form.setValue(DOMAIN, get("netif.dns.domain"));

        // Anything other than Boolean.TRUE shows as static. That includes a missing value, which
        // defaults to FALSE, and a stored String "true", which does not equal Boolean.TRUE.
        Object b = get("netif.dhcp.enable", Boolean.FALSE);
        if (Boolean.TRUE.equals(b)) {
            form.setValue(ASSIGNMENT, DYNAMIC);
        } else {
            form.setValue(ASSIGNMENT, STATIC);
        }

        Object o = get("netif.static.subnetmask");
        if (o == null) {
            o = "255.255.255.0";
        }
        form.setValue(ADDRESS, get("netif.static.address"));
        form.setValue(SUBNET, o);
        form.setValue(GATEWAY, get("netif.static.gateway"));
    }

    @Override
    public void update(Form form) {
        // Host name and DNS fields are written whatever the assignment is.
        put("netif.hostname", form.getString(HOSTNAME));
        put("netif.dns.server1", form.getString(SERVER1));
        put("netif.dns.server2", form.getString(SERVER2));
        put("netif.dns.server3", form.getString(SERVER3));
        put("netif.dns.domain", form.getString(DOMAIN));

        // A missing assignment field counts as dynamic. For static, the address, mask and gateway
        // are written. For dynamic only the flag changes, so earlier static values stay stored.
        // Any other value matches neither branch and leaves the DHCP flag as it was.
        String assignment = form.getString(ASSIGNMENT, DYNAMIC);
        if (STATIC.equals(assignment)) {
            put("netif.dhcp.enable", Boolean.FALSE);
            put("netif.static.address", form.getString(ADDRESS));
            put("netif.static.subnetmask", form.getString(SUBNET));
            put("netif.static.gateway", form.getString(GATEWAY));
        } else if (DYNAMIC.equals(assignment)) {
            put("netif.dhcp.enable", Boolean.TRUE);
        }
    }
}
