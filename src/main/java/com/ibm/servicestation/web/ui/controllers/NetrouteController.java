package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.network.NetworkRoute;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.NetworkRouteBean;
import com.ibm.servicestation.web.ui.forms.Form;

import org.eclipse.osgi.util.NLS;

/**
 * Network routes management controller.
 */
public class NetrouteController extends FormController {

    private static final String COPYRIGHT =
        "Example Confidential\n" +
        "Service Station Version 1 Release 1\n" +
        "(C) Copyright Example Ltd. 2011";

    /** The standard logger. */
    private static Log logger = Log.getLog(NetrouteController.class);

    /** The name of the destination address attribute. */
    private static final String DESTINATION = "destination";
    /** The path of the form descriptor. */
    private static final String FORM_FILENAME = "/data/NetrouteForm.xml";
    /** The name of the gateway address attribute. */
    private static final String GATEWAY = "gateway";
    /** The name of the network interface name attribute. */
    private static final String INTERFACE_NAME = "interfaceName";
    /** The name of the route attribute. */
    private static final String ROUTE_ATTR = "theRoute";
    /** The name of the list of routes attribute. */
    private static final String ROUTES_ATTR = "routes";
    /** The name of the subnet mask attribute. */
    private static final String SUBNET_MASK = "subnetMask";

    /** The i18n message selector for routes that could not be acquired. */
    private static final String I18N_ROUTES_NOT_ACQUIRED = "labelNetroutesNotAcquired";
    /** The i18n message selector for a route that could not be acquired. */
    private static final String I18N_NOT_ACQUIRED = "labelNetrouteNotAcquired";
    /** The i18n message selector for a route that could not be found. */
    private static final String I18N_NOT_FOUND = "labelNetrouteNotFound";
    /** The i18n message selector for a deleted route. */
    private static final String I18N_DELETED = "labelNetrouteDeleted";
    /** The i18n message selector for a route that could not be deleted. */
    private static final String I18N_NOT_DELETED = "labelNetrouteNotDeleted";
    /** The i18n message selector for creating a route. */
    private static final String I18N_CREATED = "labelNetrouteCreated";
    /** The i18n message selector for creating a route that could not be created. */
    private static final String I18N_NOT_CREATED = "labelNetrouteNotCreated";
    /** The i18n message selector for updating a route. */
    private static final String I18N_UPDATED = "labelNetrouteUpdated";
    /** The i18n message selector for a route that could not be updated. */
    private static final String I18N_NOT_UPDATED = "labelNetrouteNotUpdated";

    /**
     * Delete a route.
     *
     * Redirect back to the previous page.
     */
    public void _delete(IWebContext ctx) {
        // The entity id is the route pid; a null or unknown pid makes the lookup or delete throw,
        // which is reported as not deleted.
        String pid = ctx.getEntityId();
        try {
            NetworkRouteBean route = NetworkRouteBean.getRouteByPid(pid);
            route.delete();
            ctx.flash().info(ctx.bind(I18N_DELETED, route.getDisplayName()));
        }
        catch (Throwable t) {
            logger.error(NLS.bind(Messages.netroute_error, pid), t);
            handle(ctx, I18N_NOT_DELETED, t);
        }
        // Runs on success and on failure, so the user always returns to the previous page.
        ctx.redirect().back();
    }

    /**
     * Initialize a route list.
     *
     * Render the route list.
     */
    @Override
    public void _index(IWebContext ctx) {
        // The list view is chosen first, then _list supplies its data.
        ctx.render().action("list");
        _list(ctx);
    }

    /**
     * List all the routes.
     *
     * Pass a list of routes and render the list view.
    */
    public void _list(IWebContext ctx) {
        // The list is always shown wide, even when fetching the routes fails.
        ctx.setAttribute("wideContent", true);
        try {
            ctx.setAttribute(ROUTES_ATTR, NetworkRouteBean.getRoutes());
        }
        catch (Throwable t) {
            logger.error(Messages.unexpected_error, t);
            handle(ctx, I18N_ROUTES_NOT_ACQUIRED, t);
        }
    }

    /**
     * Show a specific route.
     *
     * Pass a route and render the show view.
    */
    public void _show(IWebContext ctx) {
        String pid = ctx.getEntityId();
        try {
            NetworkRouteBean route = NetworkRouteBean.getRouteByPid(pid);
            // A missing route is not an exception here: it shows not found and falls through to
            // the redirect.
            if (route != null) {
                ctx.setAttribute(ROUTE_ATTR, route);
                // Returning early skips the redirect, so the show view renders.
                return;
            }
            ctx.flash().error(ctx.bind(I18N_NOT_FOUND));
        }
        catch (Throwable t) {
            logger.error(NLS.bind(Messages.netroute_error, pid), t);
            handle(ctx, I18N_NOT_ACQUIRED, t);
        }
        ctx.redirect().back();
    }

    /**
     * Create a new route.
     *
     * Redirect to list or render the form.
     */
    @Override
    protected boolean doCreate(IWebContext ctx, Form form) {
        try {
            NetworkRoute route = new NetworkRoute();
            // The bean wraps the route before its fields are set, so save writes the values filled
            // in below.
            NetworkRouteBean bean = new NetworkRouteBean(route);
            route.setDestination(form.getString(DESTINATION));
            route.setGateway(form.getString(GATEWAY));
            route.setSubnetMask(form.getString(SUBNET_MASK));
            route.setNetworkIfName(form.getString(INTERFACE_NAME));
            // The audit and success message come after save, so a route that fails to save is
            // never logged as created.
            bean.save();
            AuditLog.instance().log(
                0, "netroute_created", bean.getDisplayName(), getUserName(ctx)
            );
            ctx.flash().info(ctx.bind(I18N_CREATED, bean.getDisplayName()));
            ctx.redirect().action("index");
            return true;
        }
        catch (Throwable t) {
            logger.error(Messages.unexpected_error, t);
            handle(ctx, I18N_NOT_CREATED, t);
            return false;
        }
    }

    /**
     * Edit a specific route.
     *
     * Pass a route bean and populate the form.
    */
    @Override
    protected void doEdit(IWebContext ctx, Form form) {
        String pid = ctx.getEntityId();
        try {
            NetworkRouteBean bean = NetworkRouteBean.getRouteByPid(pid);
            NetworkRoute route = bean.getWrapped();
            // The pid is copied into the form so the later submit can find the same route.
            form.setEntityId(pid);
            form.setValue(DESTINATION, route.getDestination());
            form.setValue(GATEWAY, route.getGateway());
            form.setValue(SUBNET_MASK, route.getSubnetMask());
            form.setValue(INTERFACE_NAME, route.getNetworkIfName());
        }
        catch (Throwable t) {
            logger.error(NLS.bind(Messages.netroute_error, pid), t);
            handle(ctx, I18N_NOT_ACQUIRED, t);
        }
    }

    /**
     * Update a route once a form has been submitted.
     *
     * Redirect to the list or render the form.
    */
    @Override
    protected boolean doUpdate(IWebContext ctx, Form form) {
        String pid = ctx.getEntityId();
        try {
            // Unlike _show, a null result is not checked here; the next line throws and the catch
            // reports not updated.
            NetworkRouteBean bean = NetworkRouteBean.getRouteByPid(pid);
            NetworkRoute route = bean.getWrapped();
            route.setDestination(form.getString(DESTINATION));
            route.setGateway(form.getString(GATEWAY));
            route.setSubnetMask(form.getString(SUBNET_MASK));
            route.setNetworkIfName(form.getString(INTERFACE_NAME));
            bean.save();
            AuditLog.instance().log(
                0, "netroute_updated", bean.getDisplayName(), getUserName(ctx)
            );
            ctx.flash().info(ctx.bind(I18N_UPDATED, bean.getDisplayName()));
            ctx.redirect().action("index");
        }
        catch (Throwable t) {
            logger.error(NLS.bind(Messages.netroute_error, pid), t);
            handle(ctx, I18N_NOT_UPDATED, t);
        }
        // Returns false after a successful update too, unlike doCreate, which returns true.
        return false;
    }

    @Override
    protected String getFormFilename() {
        return FORM_FILENAME;
    }
}
