/*
 * Reads and updates the appliance's DNS settings for the network page. _getNetworkData reads the
 * NetworkDns wrapped by the NetworkDnsBean singleton and returns its name-service type, DHCP
 * interface name, search servers and search domains as one JSON object, plus a name/pid list of
 * network interfaces. _putUpdateNetwork first runs validateInputs and changes nothing unless the
 * error object comes back empty; otherwise it copies request parameters onto the same wrapped
 * object, saves the bean and tells the client whether a reboot is needed. authorizeCommand gates
 * both commands on "/network" permissions, and the update also requires POST.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.network.NameServiceType;
import com.ibm.servicestation.network.NetworkDns;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.NetworkDnsBean;
import com.ibm.servicestation.web.ui.beans.NetworkInterfaceBean;
import com.ibm.servicestation.web.ui.controllers.V2Controller;
import com.ibm.servicestation.web.ui.validation.CheckDomainName;
import com.ibm.servicestation.web.ui.validation.CheckIpv4Address;
import com.ibm.servicestation.web.ui.validation.InputValidator;

import java.lang.invoke.MethodHandles;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * A request handler that processes commands for the v2 UI controller and handles requests for the
 * Advanced page network dns content.
 */
public class NetdnsHandler extends AbstractHandler {
    static final String COPYRIGHT =
            "IBM Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n"
                    + "(C) Copyright IBM Corp. 2011, 2022";

    private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /**
     * Keys shared by request parameters and the JSON payload, so the form posts back the same
     * names it was given; ETH0 is the fallback DHCP interface when the request omits dhcpIfName.
     */
    private static final String DNS = "dns";
    private static final String DHCP_IFNAME = "dhcpIfName";
    private static final String STATIC = "STATIC";
    private static final String ETH0 = "eth0";

    private static final String FORM_HAS_ERRORS = "labelFormHasErrors";
    /**
     * populate and update map list index i to names[i], so the order of these arrays fixes which
     * slot each server or domain occupies.
     */
    private static final String[] SERVERS = new String[] {"server1", "server2", "server3"};
    private static final String[] DOMAINS = new String[] {"domain1", "domain2", "domain3"};

    private static final String I18N_NOT_ACQUIRED = "labelNetdnsNotAcquired";
    private static final String I18N_UPDATED = "labelNetdnsUpdated";
    private static final String I18N_NOT_UPDATED = "laberNetdnsNotUpdated";

    /**
     * Constructor of {@code NetdnsHandler}.
     *
     * @param controller the {@link V2Controller} instance that created and
     *        is associated with this RequestHandler instance.
     */
    public NetdnsHandler(V2Controller controller) {
        super(controller);
    }

    /**
     * @see com.ibm.servicestation.web.ui.controllers.v2.AbstractHandler#authorizeCommand(java.lang.String)
     */
    @Override
    public boolean authorizeCommand(String command) {
        // result is never set true in the switch, so an unknown command leaves userPermission null
        // and is denied; a known command passes only if UserContext.authorize returns without
        // throwing AccessControlException.
        boolean result = false;
        /*
         * Most, if not all, commands can be authorized simply by checking a permission. If we need to do
         * something before authorization, or to deny the request regardless of the outcome of
         * authorization, then we must do it this way. Otherwise, we can get rid of the variable
         * "userPermission" and the check for it
         */
        UserPermission userPermission = null;
        switch (command) {
            case "putUpdateNetwork":
                userPermission = new UserPermission("/network", Action.UPDATE);
                setHttpAuthorizedMethods("POST");
                break;
            case "getNetworkData":
                userPermission = new UserPermission("/network", Action.READ);
                break;
            default:
                result = false;
                break;
        }

        if (!result && (userPermission != null)) {
            try {
                UserContext.authorize(userPermission);
                result = true;
            } catch (AccessControlException ace) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Writes values[i] under names[i]; a list shorter than names throws IndexOutOfBoundsException,
     * which is swallowed, so with two servers only server1 and server2 appear and the server3 key
     * is absent; entries beyond the third are ignored.
     */
    private void populate(JSONObject networkData, String[] names, List<String> values) {
        for (int i = 0; i < names.length; ++i) {
            try {
                networkData.put(names[i], values.get(i));
            } catch (IndexOutOfBoundsException iobe) {
                // nothing to do
            } catch (JSONException je) {
                // nothing to do
            }
        }
    }

    /**
     * Collects parameters in name order and skips absent ones, so the list is compacted: if
     * server2 is missing but server3 is sent, server3's value lands at index 1. Empty strings are
     * not null and are kept.
     */
    private List<String> update(String[] names) {
        List<String> values = new ArrayList<String>();
        for (String name : names) {
            String ip = this.getHttpParameter(name);
            if (ip != null)
                values.add(ip);
        }
        return values;
    }

    public void _getNetworkData(AjaxResponse ajaxResponse) {
        IWebContext ctx = this.getWebContext();
        boolean success = true;

        try {
            NetworkDnsBean dnsBean = NetworkDnsBean.getInstance();
            NetworkDns dns = dnsBean.getWrapped();

            JSONObject networkData = new JSONObject();
            // The type is stored as its string form, the same text _putUpdateNetwork later passes
            // to NameServiceType.valueOf.
            networkData.put(DNS, dns.getNameServiceType() + "");
            networkData.put(DHCP_IFNAME, dns.getDhcpIfName());
            populate(networkData, SERVERS, dns.getSearchServers());
            populate(networkData, DOMAINS, dns.getSearchDomains());
            ajaxResponse.addPayload("networkData", networkData);

            JSONArray nifElements = new JSONArray();
            JSONObject nifElement = null;
            // Each interface becomes an element with its display name and pid for the client's
            // interface choice.
            for (NetworkInterfaceBean nif : NetworkInterfaceBean.getInterfaces()) {
                nifElement = new JSONObject();
                nifElement.put("name", nif.getName());
                nifElement.put("pid", nif.getPid());
                nifElements.add(nifElement);
            }
            ajaxResponse.addPayload("nifElements", nifElements);
        } catch (Throwable t) {
            success = false;
            logger.error(Messages.netdns_error, t);
            ajaxResponse.error(ctx.bind(I18N_NOT_ACQUIRED, t));
        }

        ajaxResponse.setSuccess(success);
    }

    public void _putUpdateNetwork(AjaxResponse ajaxResponse) {
        IWebContext ctx = this.getWebContext();
        boolean success = true;

        try {
            JSONObject errors = new JSONObject();
            errors = validateInputs(ctx);

            // Nothing on the wrapped NetworkDns is touched unless every checked field passed.
            if (errors.size() == 0) {
                NetworkDnsBean dnsBean = NetworkDnsBean.getInstance();
                NetworkDns dns = dnsBean.getWrapped();

                String dnsType = this.getHttpParameter(DNS);
                // valueOf throws for a missing or unknown type; the catch below reports it, and
                // since the later setters and save never run, nothing is persisted.
                dns.setNameServiceType(NameServiceType.valueOf(dnsType));
                String ifName = (this.getHttpParameter(DHCP_IFNAME) != null) ? this.getHttpParameter(DHCP_IFNAME) : ETH0;
                dns.setDhcpIfName(ifName);
                dns.setSearchServers(update(SERVERS));
                dns.setSearchDomains(update(DOMAINS));

                // The boolean returned by save is passed to the client as the reboot flag; the
                // audit entry and info message follow only after save returns.
                boolean restart = dnsBean.save();
                ajaxResponse.addPayload("reboot", restart);

                AuditLog.instance().log(0, "labelAuditNetdnsUpdated", getUserName());
                ajaxResponse.info(ctx.bind(I18N_UPDATED));
            } else {
                success = false;
                ajaxResponse.error(ctx.bind(FORM_HAS_ERRORS));
                ajaxResponse.addPayload("errors", errors);
            }
        } catch (Throwable t) {
            success = false;
            logger.error(Messages.netdns_error, t);
            ajaxResponse.error(ctx.bind(I18N_NOT_UPDATED, t));
        }

        ajaxResponse.setSuccess(success);
    }

    private JSONObject validateInputs(IWebContext ctx) throws Exception {
        JSONObject errors = new JSONObject();

        // Fields are checked only for STATIC; in any other mode server and domain values are not
        // validated but are still saved through update.
        if (STATIC.equals(this.getHttpParameter(DNS))) {

            String value = null;
            InputValidator validator = new CheckIpv4Address();
            String fieldToValidate = null;

            // First field cannot be empty, all other fields can be.
            value = this.getHttpParameter(SERVERS[0]);
            // Unlike the later fields, server1 has no null or empty guard, so whatever
            // CheckIpv4Address returns for a missing value decides the error.
            validator = new CheckIpv4Address();
            if ((fieldToValidate = validator.validate(value, ctx)) != null) {
                errors.put(SERVERS[0], fieldToValidate);
            }

            value = this.getHttpParameter(SERVERS[1]);
            if ((value != null) && (!value.isEmpty()) && ((fieldToValidate = validator.validate(value, ctx)) != null)) {
                errors.put(SERVERS[1], fieldToValidate);
            }

            value = this.getHttpParameter(SERVERS[2]);
            if ((value != null) && (!value.isEmpty()) && ((fieldToValidate = validator.validate(value, ctx)) != null)) {
                errors.put(SERVERS[2], fieldToValidate);
            }

            value = this.getHttpParameter(DOMAINS[0]);
            // One CheckDomainName instance is reused for all three domains, each optional and
            // validated only when present and non-empty.
            validator = new CheckDomainName();
            if ((value != null) && (!value.isEmpty()) && ((fieldToValidate = validator.validate(value, ctx)) != null)) {
                errors.put(DOMAINS[0], fieldToValidate);
            }

            value = this.getHttpParameter(DOMAINS[1]);
            if ((value != null) && (!value.isEmpty()) && ((fieldToValidate = validator.validate(value, ctx)) != null)) {
                errors.put(DOMAINS[1], fieldToValidate);
            }

            value = this.getHttpParameter(DOMAINS[2]);
            if ((value != null) && (!value.isEmpty()) && ((fieldToValidate = validator.validate(value, ctx)) != null)) {
                errors.put(DOMAINS[2], fieldToValidate);
            }
        }
        // Maps each failing field name to its validator message; an empty object means all checks
        // passed.
        return errors;
    }
}
