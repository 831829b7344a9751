package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.network.Assignment;
import com.ibm.servicestation.network.NetworkGlobal;
import com.ibm.servicestation.network.NetworkInterface;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.NetworkGlobalBean;
import com.ibm.servicestation.web.ui.beans.NetworkInterfaceBean;
import com.ibm.servicestation.web.ui.controllers.V2Controller;
import com.ibm.servicestation.web.ui.validation.CheckDomainName;
import com.ibm.servicestation.web.ui.validation.CheckHostname;
import com.ibm.servicestation.web.ui.validation.InputValidator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.invoke.MethodHandles;
import java.security.AccessControlException;

import org.apache.wink.json4j.JSONObject;

/**
 * A request handler that processes commands for the v2 UI controller and handles requests for the
 * Advanced page network global content.
 */
public class NetglobalHandler extends AbstractHandler {
    static final String COPYRIGHT =
            "IBM Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n"
                    + "(C) Copyright IBM Corp. 2011, 2022";

    private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    private static final String HOSTNAME = "hostname";
    private static final String DOMAIN = "domain";

    private static final String FORM_HAS_ERRORS = "labelFormHasErrors";

    private static final String I18N_NOT_ACQUIRED = "labelNetglobalNotAcquired";
    private static final String I18N_UPDATED = "labelNetglobalUpdated";
    private static final String I18N_NOT_UPDATED = "labelNetglobalNotUpdated";

    private static final String ETH0 = "eth0";
    /**
     * Key names as they appear at the start of the KEY=value lines in the ifcfg file.
     */
    private static final String ASSIGNMENT = "BOOTPROTO";
    private static final String ADDRESS = "IPADDR";
    private static final String SUBNET = "NETMASK";
    private static final String DEVFILENAME = "/etc/sysconfig/network-scripts/ifcfg-eth0";

    /**
     * Constructor of {@code NetglobalHandler}.
     *
     * @param controller the {@link V2Controller} instance that created and
     *        is associated with this RequestHandler instance.
     */
    public NetglobalHandler(V2Controller controller) {
        super(controller);
    }

    /**
     * @see com.ibm.servicestation.web.ui.controllers.v2.AbstractHandler#authorizeCommand(java.lang.String)
     */
    @Override
    public boolean authorizeCommand(String command) {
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

        // An unknown command leaves userPermission null and is refused. A known one succeeds only
        // if UserContext.authorize does not throw AccessControlException.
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

    public void _getNetworkData(AjaxResponse ajaxResponse) {
        IWebContext ctx = this.getWebContext();
        boolean success = true;

        try {
            NetworkGlobalBean globalBean = NetworkGlobalBean.getInstance();
            NetworkGlobal global = globalBean.getWrapped();
            // Hostname and domain are sent as separate top-level payload keys, not in a nested
            // object.
            ajaxResponse.addPayload(HOSTNAME, global.getHostName());
            ajaxResponse.addPayload(DOMAIN, global.getDomainName());
        } catch (Throwable t) {
            success = false;
            logger.error(Messages.netglobal_error, t);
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

            if (errors.size() == 0) {
                NetworkGlobalBean globalBean = NetworkGlobalBean.getInstance();

                // Update the wrapped values from the input fields
                NetworkGlobal global = globalBean.getWrapped();
                // Kept in a local so the audit entry below records the hostname that was set.
                String hostname = this.getHttpParameter(HOSTNAME);
                global.setHostName(hostname);
                global.setDomainName(this.getHttpParameter(DOMAIN));


                // Assignment, address and subnet of eth0 are parsed from the ifcfg-eth0
                // sysconfig file and set on the interface.
                File file = new File(DEVFILENAME);
                // Empty defaults mean the interface is updated only if all three keys are found.
                String BOOTPROTO = "";
                String IPADDR = "";
                String NETMASK = "";
                boolean saved = false;

                // Both beans are saved inside this branch only when all three values were read;
                // otherwise only the global bean is saved below. The audit entry and the info
                // message below follow whenever validation passed.
                if (file.exists()) {
                    try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                        String st;
                        while ((st = br.readLine()) != null) {
                            // Matched by substring, not by line prefix, so any line containing the
                            // key counts and a later match overwrites an earlier one. Example:
                            // "BOOTPROTO=static" gives "static".
                            if (st.contains(ASSIGNMENT)) {
                                BOOTPROTO = (st.replace(ASSIGNMENT + "=", "")).trim();
                            } else if (st.contains(ADDRESS)) {
                                IPADDR = (st.replace(ADDRESS + "=", "")).trim();
                            } else if (st.contains(SUBNET)) {
                                NETMASK = (st.replace(SUBNET + "=", "")).trim();
                            }
                        }
                    }
                    NetworkInterfaceBean nifBean = NetworkInterfaceBean.getInterfaceByPid(ETH0);
                    if ((null != BOOTPROTO) && (!BOOTPROTO.equalsIgnoreCase(""))
                            && (null != IPADDR) && (!IPADDR.equalsIgnoreCase(""))
                            && (null != NETMASK) && (!NETMASK.equalsIgnoreCase(""))) {
                        // The upper-cased file value, e.g. "STATIC" from "static", must match an
                        // Assignment constant name. Otherwise valueOf throws and the outer handler
                        // reports not updated.
                        NetworkInterface ni = nifBean.getWrapped();

                        // Update the interface with the values parsed from the file
                        ni.setAssignment(Assignment.valueOf(BOOTPROTO.toUpperCase()));
                        ni.setStaticAddress(IPADDR);
                        ni.setStaticSubnetMask(NETMASK);

                        // Save the updated values to the service
                        boolean restart = globalBean.save();
                        // The global settings are saved first. The non-short-circuit |= means the
                        // interface is always saved too, and a restart is requested if either save
                        // asks for one.
                        restart |= nifBean.save();
                        ajaxResponse.addPayload("reboot", restart);
                        saved = true;
                    }

                }
                if (!saved) {
                    ajaxResponse.addPayload("reboot", globalBean.save());
                }

                AuditLog.instance().log(0, "labelAuditNetglobalUpdated", hostname,
                        getUserName());
                ajaxResponse.info(ctx.bind(I18N_UPDATED));
            } else {
                success = false;
                ajaxResponse.error(ctx.bind(FORM_HAS_ERRORS));
                ajaxResponse.addPayload("errors", errors);
            }
        } catch (Throwable t) {
            success = false;
            logger.error(Messages.netglobal_error, t);
            ajaxResponse.error(ctx.bind(I18N_NOT_UPDATED, t));
        }

        ajaxResponse.setSuccess(success);
    }

    private JSONObject validateInputs(IWebContext ctx) throws Exception {
        JSONObject errors = new JSONObject();

        // Both hostname and domain are required.
        String value = this.getHttpParameter(HOSTNAME);
        // Both fields are required, so the validators receive them without a null or empty guard,
        // even when the parameter is absent.
        InputValidator validator = new CheckHostname();
        String fieldToValidate = null;
        if ((fieldToValidate = validator.validate(value, ctx)) != null) {
            errors.put(HOSTNAME, fieldToValidate);
        }

        value = this.getHttpParameter(DOMAIN);
        validator = new CheckDomainName();
        if ((fieldToValidate = validator.validate(value, ctx)) != null) {
            errors.put(DOMAIN, fieldToValidate);
        }
        return errors;
    }
}
