package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.network.Assignment;
import com.ibm.servicestation.network.NetworkGlobal;
import com.ibm.servicestation.network.NetworkInterface;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.NetworkGlobalBean;
import com.ibm.servicestation.web.ui.beans.NetworkInterfaceBean;
import com.ibm.servicestation.web.ui.forms.Form;

import java.util.List;

import org.eclipse.osgi.util.NLS;

/**
 * Controller for one network interface. doInit chooses the interface and loads its bean and the
 * global bean into fields that doEdit and doUpdate then rely on.
 */
public class NetifController extends FormController {

    private static final String COPYRIGHT =
        "Example Confidential\n" +
        "Service Station Version 1 Release 1\n" +
        "(C) Copyright Example Ltd. 2011";

    /** The path of the form descriptor. */
    private static final String FORM_FILENAME = "/data/NetifForm.xml";

    /** The name of the interface attribute. */
    private static final String INTERFACE_ATTR = "theInterface";
    /** The name of the list of interfaces attribute. */
    private static final String INTERFACES_ATTR = "interfaces";
    /** The name of the size of the list of interfaces attribute. */
    private static final String INTERFACES_SIZE_ATTR = "interfacesSize";
    /** The name of the interface name attribute. */
    private static final String IF_NAME_ATTR = "ifName";

    /** The default interface. */
    private static final String ETH0 = "eth0";

    /** The standard logger. */
    private static Log logger = Log.getLog(NetifController.class);

    /** The name of the my address attribute. */
    private static final String ADDRESS = "address";
    /** The name of the assignment type attribute. */
    private static final String ASSIGNMENT = "assignment";
    /** The name of the subnet mask attribute. */
    private static final String SUBNET = "subnet";
    /** The naem of the default gateway address attribute. */
    private static final String GATEWAY = "gateway";
    /** The name of the is default gateway interface flag attribute. */
    private static final String IS_DEFAULT_GATEWAY_IF = "isDefGatewayIf";

    /** The interface of interest. */
    private String ifName;
    /** The network interface bean of interest. */
    private NetworkInterfaceBean nifBean;
    /** The global network bean. */
    private NetworkGlobalBean globalBean;
    /** Whether {@link #ifName} is the default gateway interface. */
    private boolean isDefaultGatewayIf;

    /** Whether a service restart is required. */
    private boolean restart;

    /** The i18n message selector for listing all interfaces that could not be acquired. */
    private static final String I18N_IFS_NOT_ACQUIRED = "labelNetifsNotAcquired";
    /** The i18n message selector for an interface that could not be acquired. */
    private static final String I18N_IF_NOT_ACQUIRED = "labelNetifNotAcquired";
    /** The i18n message selector for properties that could not be acquired. */
    private static final String I18N_GLOBAL_NOT_ACQUIRED = "labelNetglobalNotAcquired";
    /** The i18n message selector for an interface that was not found. */
    private static final String I18N_NOT_FOUND = "labelNetifNotFound";
    /** The i18n message selector for an unsuccessful update. */
    private static final String I18N_NOT_UPDATED = "labelNetifNotUpdated";
    /** The i18n message selector for a successful property update. */
    private static final String I18N_UPDATED = "labelNetifUpdated";

    @Override
    protected void doEdit(IWebContext ctx, Form form) {
        try {
            // If doInit failed to load the bean, this stores null and the next line throws, which
            // ends up in the catch as an acquire error.
            ctx.setAttribute(INTERFACE_ATTR, nifBean);
            NetworkInterface ni = nifBean.getWrapped();
            form.setValue(ASSIGNMENT, ni.getAssignment() + "");
            form.setValue(ADDRESS, ni.getStaticAddress());
            form.setValue(SUBNET, ni.getStaticSubnetMask());
            // Written even when false so the form shows the flag state; the gateway field is only
            // filled for the default gateway interface.
            form.setValue(IS_DEFAULT_GATEWAY_IF, isDefaultGatewayIf);
            if (isDefaultGatewayIf) {
                NetworkGlobal global = globalBean.getWrapped();
                form.setValue(GATEWAY, global.getDefaultGateway());
            }
        }
        catch (Throwable t) {
            logger.error(NLS.bind(Messages.netif_error, ifName), t);
            handle(ctx, I18N_IF_NOT_ACQUIRED, t);
        }
    }

    @Override
    protected void doInit(IWebContext ctx, Form form, Method method) {
        ctx.render().action("index");
        // The entity id names the interface; without one the page falls back to eth0.
        ifName = ctx.getEntityId();
        /* If no interface is provided use the default one. */
        if (ifName == null) {
            ifName = ETH0;
        }
        ctx.setAttribute(IF_NAME_ATTR, ifName);
        // Each lookup has its own try so that a failure in one still lets the later ones run and
        // report separately.
        try {
            List<NetworkInterfaceBean> list = NetworkInterfaceBean.getInterfaces();
            ctx.setAttribute(INTERFACES_ATTR, list);
            ctx.setAttribute(INTERFACES_SIZE_ATTR, list.size());
        }
        catch (Throwable t) {
            logger.error(Messages.unexpected_error, t);
            ctx.flash().error(ctx.bind(I18N_IFS_NOT_ACQUIRED), t);
        }
        try {
            nifBean = NetworkInterfaceBean.getInterfaceByPid(ifName);
        }
        catch (Throwable t) {
            logger.error(NLS.bind(Messages.netif_error, ifName), t);
            ctx.flash().error(ctx.bind(I18N_IF_NOT_ACQUIRED), t);
        }
        try {
            globalBean = NetworkGlobalBean.getInstance();
            NetworkGlobal global = globalBean.getWrapped();
            // If the global bean could not be read this flag is left as it was, and only the
            // matching interface gets a read-only checkbox.
            isDefaultGatewayIf = ifName.equals(global.getDefaultGatewayIfName());
            form.setReadonly(IS_DEFAULT_GATEWAY_IF, isDefaultGatewayIf);
        }
        catch (Throwable t) {
            logger.error(Messages.unexpected_error, t);
            handle(ctx, I18N_GLOBAL_NOT_ACQUIRED, t);
        }
    }

    @Override
    protected boolean doUpdate(IWebContext ctx, Form form) {
        try {
            ctx.setAttribute(INTERFACE_ATTR, nifBean);
            NetworkInterface ni = nifBean.getWrapped();
            String assignment = form.getString(ASSIGNMENT);
            ni.setAssignment(Assignment.valueOf(assignment));
            ni.setStaticAddress(form.getString(ADDRESS));
            ni.setStaticSubnetMask(form.getString(SUBNET));
            // The interface is saved before the gateway, so a failed global save leaves the
            // interface change already stored.
            this.restart = nifBean.save();
            Boolean isDefGatewayIf = form.getBoolean(IS_DEFAULT_GATEWAY_IF);
            // Boolean.TRUE.equals treats a null or missing checkbox as false.
            if (Boolean.TRUE.equals(isDefGatewayIf)) {
                NetworkGlobal global = globalBean.getWrapped();
                global.setDefaultGateway(form.getString(GATEWAY));
                global.setDefaultGatewayIfName(ifName);
                // OR keeps a restart already reported by the interface save.
                this.restart |= globalBean.save();
            }
            AuditLog.instance().log(
                0, "netif_updated", nifBean.getName(), getUserName(ctx)
            );
            ctx.flash().info(ctx.bind(I18N_UPDATED));
            // The redirect keeps the entity id so the user comes back to the same interface.
            ctx.redirect().action("index").setEntityId(ifName);
            return true;
        }
        catch (Throwable t) {
            logger.error(NLS.bind(Messages.netif_error, ifName), t);
            handle(ctx, I18N_NOT_UPDATED, t);
            return false;
        }
    }

    @Override
    protected String getFormFilename() {
        return FORM_FILENAME;
    }

    @Override
    protected boolean isRestartRequired(Form form) {
        return true;
    }
}
