/*
 * Backs the network settings form, which covers the host and domain names, the DNS settings, the
 * eth0 address assignment and the default gateway. _getNetworkData reads the global, DNS and eth0
 * interface beans into one JSON object keyed by the same request parameter names that
 * _putUpdateNetwork reads, so the form can round-trip. _putUpdateNetwork runs validateInputs first
 * and writes the beans only when it finds no field errors. It then saves all three beans and
 * returns in "reboot" whether any save reported that a restart is needed. The client can follow up
 * with _ajaxReboot, passing "auto" to restart after a delay or "user" to only mark a restart as
 * required. authorizeCommand grants only those three commands, and the two that change state need
 * update permission and POST.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.control.IControl;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.network.Assignment;
import com.ibm.servicestation.network.NameServiceType;
import com.ibm.servicestation.network.NetworkDns;
import com.ibm.servicestation.network.NetworkGlobal;
import com.ibm.servicestation.network.NetworkInterface;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.utils.Duration;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.NetworkDnsBean;
import com.ibm.servicestation.web.ui.beans.NetworkGlobalBean;
import com.ibm.servicestation.web.ui.beans.NetworkInterfaceBean;
import com.ibm.servicestation.web.ui.controllers.V2Controller;
import com.ibm.servicestation.web.ui.validation.CheckDomainName;
import com.ibm.servicestation.web.ui.validation.CheckHostname;
import com.ibm.servicestation.web.ui.validation.CheckIpv4Address;
import com.ibm.servicestation.web.ui.validation.CheckStaticAssignment;
import com.ibm.servicestation.web.ui.validation.InputValidator;

import java.lang.invoke.MethodHandles;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.List;

import org.apache.wink.json4j.JSONObject;
import org.osgi.util.tracker.ServiceTracker;

public class NetworkHandler extends AbstractHandler {
/*@formatter:off*/  
 static final String COPYRIGHT =
    "IBM Confidential" +
    "\nTechnical Support Appliance Version 2 Release 11 Modification 0" +
    "\n(C) Copyright IBM Corp. 2011, 2022";  
/*@formatter:on*/ 
    
    private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /** Resource key entry to indicate if access to an item is denied. */
    public static final String I18N_ACCESS_DENIED = "labelAccessDenied";

    /**
     * Used by _ajaxReboot, which appends " (reboot)" to the bound text.
     */
    private static final String I18N_MISSING_DATA = "labelV2MissingData";

    // request parameter names
    private static final String HOSTNAME = "hostname";
    private static final String DNS = "dns";
    private static final String ASSIGNMENT = "assignment";
    private static final String ADDRESS = "address";
    private static final String SUBNET = "subnet";
    private static final String GATEWAY = "gateway";
    private static final String DOMAIN = "domain";
    private static final String ETH0 = "eth0";

    // values for assignment and dns choices
    private static final String STATIC = "STATIC";
    private static final String DYNAMIC = "DYNAMIC";
    private static final String DHCP = "DHCP";

    // constant for dns server list
    private static final String SERVER1 = "server1";
    private static final String SERVER2 = "server2";
    private static final String SERVER3 = "server3";

    private static final String FORM_HAS_ERRORS = "labelFormHasErrors";

    /** Reboot option to restart immediately.*/
    public static final String AUTO_RESTART = "auto";
    /** Reboot option to let user restart manually.*/
    public static final String USER_RESTART = "user";
    /** Delay before the system restarts, if auto-restart is selected.*/
    public static final Duration RESTART_DELAY = new Duration(0, 0, 0, 30);

    /**
     * Position matters: index i here pairs with element i of the DNS search server list in both
     * populate and update.
     */
    private static final String[] SERVERS = {SERVER1, SERVER2, SERVER3};

    /**
     * Instance state holding the OR of the three save results from the last _putUpdateNetwork call
     * on this handler.
     */
    private boolean restart;

    private static final String I18N_NOT_ACQUIRED = "labelNetglobalNotAcquired";
    private static final String I18N_UPDATED = "labelNetglobalUpdated";
    private static final String I18N_NOT_UPDATED = "labelNetglobalNotUpdated";

    public NetworkHandler(V2Controller controller) {
        super(controller);
    }

    @Override
    public boolean authorizeCommand(String command) {
        boolean result = false;

        UserPermission userPermission = null;

        // An unknown command leaves userPermission null, so the check below is skipped and false
        // is returned.
        switch (command) {
            case "putUpdateNetwork":
                userPermission = new UserPermission("/network", Action.UPDATE);
                // POST is passed to setHttpAuthorizedMethods only for the two state-changing
                // commands; getNetworkData sets no method list here.
                setHttpAuthorizedMethods("POST");
                break;
            case "getNetworkData":
                userPermission = new UserPermission("/network", Action.READ);
                break;
            case "ajaxReboot":
                userPermission = new UserPermission("/network", Action.UPDATE);
                setHttpAuthorizedMethods("POST");
                break;
            default:
                result = false;
        }

        if (!result && userPermission != null)
            try {
                // Denial arrives as AccessControlException and yields false; any other exception
                // type is not caught here.
                UserContext.authorize(userPermission);
                result = true;
            } catch (AccessControlException e) {
                result = false;
            }

        return result;
    }

    private static void populate(JSONObject elements, String[] names, List<String> values) {
        // Stops at the first index with no value, so two stored servers fill server1 and server2
        // and leave server3 out of the JSON.
        for (int i = 0; i < names.length; i++) {
            try {
                elements.put(names[i], values.get(i) + "");
            } catch (IndexOutOfBoundsException ioob) {
                // no more values
                break;
            } catch (Exception e) {
                break;
            }
        }
    }

    /**
     * Collects the named parameters in order and skips absent ones, so later values shift forward.
     * For example, if only server1 and server3 are sent, the list is [server1, server3], which
     * later reads back as server1 and server2. Empty strings are not null and are kept.
     */
    private List<String> update(String[] names) {
        List<String> values = new ArrayList<>();

        for (String name : names) {
            String ip = getHttpParameter(name);

            if (ip != null)
                values.add(ip);
        }
        return values;
    }

    public void _putUpdateNetwork(AjaxResponse ajaxResponse) {
        IWebContext ctx = getWebContext();
        boolean success = true;
        try {
            NetworkGlobalBean globalBean = NetworkGlobalBean.getInstance();
            NetworkGlobal global = globalBean.getWrapped();

            String hostname = getHttpParameter(HOSTNAME);

            JSONObject errors = new JSONObject();
            // The object created above is replaced by the validator's result; an empty object
            // means every checked field passed.
            errors = validateInputs(ctx);
            if (errors.size() == 0) {
                global.setHostName(hostname);
                global.setDomainName(getHttpParameter(DOMAIN));
                global.setDefaultGateway(getHttpParameter(GATEWAY));
                // The gateway interface is always set to eth0, which is the value _getNetworkData
                // needs in order to show the gateway.
                global.setDefaultGatewayIfName(ETH0);

                NetworkDnsBean dnsBean = NetworkDnsBean.getInstance();
                NetworkDns dns = dnsBean.getWrapped();
                String dnsType = getHttpParameter(DNS);

                // valueOf throws on a null or unrecognized dns value; that lands in the Throwable
                // catch and is reported as not updated.
                dns.setNameServiceType(NameServiceType.valueOf(dnsType));
                dns.setSearchServers(update(SERVERS));
                dns.setDhcpIfName(ETH0);

                NetworkInterfaceBean nifBean = NetworkInterfaceBean.getInterfaceByPid(ETH0);
                NetworkInterface ni = nifBean.getWrapped();
                String assignment = getHttpParameter(ASSIGNMENT);
                // The same applies to assignment: a value outside the Assignment constants fails
                // here, after the global and DNS fields are already set on their wrapped objects.
                ni.setAssignment(Assignment.valueOf(assignment));
                ni.setStaticAddress(getHttpParameter(ADDRESS));
                ni.setStaticSubnetMask(getHttpParameter(SUBNET));

                // The |= operator does not short-circuit, so all three beans are always saved. For
                // example, saves returning false, true and false give restart true.
                restart = globalBean.save();
                restart |= dnsBean.save();
                restart |= nifBean.save();

                ajaxResponse.addPayload("reboot", restart);

                // The audit entry is written only after all saves return without throwing.
                AuditLog.instance().log(0, "labelAuditNetglobalUpdated", hostname, getUserName());
                ajaxResponse.info(ctx.bind(I18N_UPDATED));
            } else {
                success = false;
                ajaxResponse.error(ctx.bind(FORM_HAS_ERRORS));
                ajaxResponse.addPayload("errors", errors);
            }
        } catch (Throwable t) {
            success = false;
            logger.error(Messages.unexpected_error, t);
            // The throwable itself is bound into the localized message shown to the user.
            ajaxResponse.error(ctx.bind(I18N_NOT_UPDATED, t));
        }
        ajaxResponse.setSuccess(success);
    }

    public void _getNetworkData(AjaxResponse ajaxResponse) {
        IWebContext ctx = getWebContext();
        boolean success = true;
        JSONObject elements = new JSONObject();
        try {

            NetworkGlobalBean globalBean = NetworkGlobalBean.getInstance();
            NetworkGlobal global = globalBean.getWrapped();
            elements.put(HOSTNAME, global.getHostName());
            elements.put(DOMAIN, global.getDomainName());

            NetworkDnsBean dnsBean = NetworkDnsBean.getInstance();

            NetworkDns dns = dnsBean.getWrapped();

            // The empty string concatenation turns the enum into its name, for example "STATIC",
            // which matches what valueOf expects on update.
            elements.put(DNS, dns.getNameServiceType() + "");
            populate(elements, SERVERS, dns.getSearchServers());

            NetworkInterfaceBean nifBean = NetworkInterfaceBean.getInterfaceByPid(ETH0);

            NetworkInterface ni = nifBean.getWrapped();

            elements.put(ASSIGNMENT, ni.getAssignment() + "");
            elements.put(ADDRESS, ni.getStaticAddress());
            elements.put(SUBNET, ni.getStaticSubnetMask());

            String gatewayIf = global.getDefaultGatewayIfName();
            // When the default gateway is on any interface other than eth0, the gateway is left
            // out and a warning is added; the data is still returned and success stays true.
            if (!"eth0".equals(gatewayIf)) {
                ajaxResponse.warn("Network appears to have advanced setup");
            } else {

                elements.put(GATEWAY, global.getDefaultGateway());
            }
            ajaxResponse.addPayload("networkData", elements);
        } catch (Throwable t) {
            success = false;
            logger.error(Messages.unexpected_error, t);
            ajaxResponse.error(ctx.bind(I18N_NOT_ACQUIRED, t));
        }
        ajaxResponse.setSuccess(success);
    }

    public void _ajaxReboot(AjaxResponse ajaxResponse) {
        boolean success = true;
        String reboot = getHttpParameter("reboot");
        // A missing parameter is the only failure case; any other value besides "auto" and "user"
        // does nothing and still reports success.
        if (reboot == null) {
            success = false;
            ajaxResponse.error(getWebContext().bind(I18N_MISSING_DATA) + " (reboot)");
        } else if (AUTO_RESTART.equals(reboot)) {
            // A tracker is opened for each request and closed in finally so that it does not stay
            // open after the call.
            ServiceTracker<IControl, IControl> tracker = new ServiceTracker<IControl, IControl>(Activator.context, IControl.class.getName(), null);
            tracker.open();
            try {
                IControl control = tracker.getService();
                // The restart is requested with the delay taken from RESTART_DELAY.
                control.restart("System", RESTART_DELAY.getTime());
            } finally {
                tracker.close();
            }
        } else if (USER_RESTART.equals(reboot)) {
            ServiceTracker<IControl, IControl> tracker = new ServiceTracker<IControl, IControl>(Activator.context, IControl.class.getName(), null);
            tracker.open();
            try {
                IControl control = tracker.getService();
                // Only flags that a restart is needed and leaves the actual restart to the user.
                control.markRestartRequired();
            } finally {
                tracker.close();
            }
        }
        ajaxResponse.setSuccess(success);
    }

    /**
     * Builds a map from field name to validator message. A validator returns null for a valid
     * value, so only failing fields appear.
     */
    private JSONObject validateInputs(IWebContext ctx) throws Exception {
        // construct JSON object
        JSONObject errors = new JSONObject();

        String value = getHttpParameter(HOSTNAME);
        InputValidator validator = new CheckHostname();
        String fieldToValidate = null;
        if ((fieldToValidate = validator.validate(value, ctx)) != null) {
            errors.put(HOSTNAME, fieldToValidate);
        }

        value = getHttpParameter(DOMAIN);
        validator = new CheckDomainName();
        if ((fieldToValidate = validator.validate(value, ctx)) != null) {
            errors.put(DOMAIN, fieldToValidate);
        }

        if (STATIC.equals(getHttpParameter(ASSIGNMENT))) {
            value = getHttpParameter(ADDRESS);
            // One CheckIpv4Address instance is used for the address, the subnet mask and the
            // gateway, and these three are checked only when the assignment is STATIC.
            validator = new CheckIpv4Address();
            if ((fieldToValidate = validator.validate(value, ctx)) != null) {
                errors.put(ADDRESS, fieldToValidate);
            }

            value = getHttpParameter(SUBNET);
            if ((fieldToValidate = validator.validate(value, ctx)) != null) {
                errors.put(SUBNET, fieldToValidate);
            }

            value = getHttpParameter(GATEWAY);
            if ((fieldToValidate = validator.validate(value, ctx)) != null) {
                errors.put(GATEWAY, fieldToValidate);
            }
        }
        // DHCP name service is checked against the network assignment

        if (DHCP.equals(getHttpParameter(DNS))) {
            value = getHttpParameter(DNS);
            // Only the dns value is passed to CheckStaticAssignment, and only when it is DHCP.
            validator = new CheckStaticAssignment();
            if ((fieldToValidate = validator.validate(value, ctx)) != null) {
                errors.put(DNS, fieldToValidate);
            }
        }

        // DNS servers are validated when the assignment is STATIC, or when it is DYNAMIC with
        // STATIC DNS. For example, DYNAMIC with DHCP DNS skips this block entirely.
        if (STATIC.equals(getHttpParameter(ASSIGNMENT)) || (DYNAMIC.equals(getHttpParameter(ASSIGNMENT)) && STATIC.equals(getHttpParameter(DNS)))) {
            value = getHttpParameter(SERVER1);
            validator = new CheckIpv4Address();
            // A blank or absent server entry is skipped, so anywhere from zero to three servers
            // pass; only non-empty entries must be IPv4 addresses.
            if (value != null && !value.isEmpty()) {
                if ((fieldToValidate = validator.validate(value, ctx)) != null) {
                    errors.put(SERVER1, fieldToValidate);
                }
            }

            value = getHttpParameter(SERVER2);
            if (value != null && !value.isEmpty()) {
                if ((fieldToValidate = validator.validate(value, ctx)) != null) {
                    errors.put(SERVER2, fieldToValidate);
                }
            }

            value = getHttpParameter(SERVER3);
            if (value != null && !value.isEmpty()) {
                if ((fieldToValidate = validator.validate(value, ctx)) != null) {
                    errors.put(SERVER3, fieldToValidate);
                }
            }
        }
        return errors;
    }

}
