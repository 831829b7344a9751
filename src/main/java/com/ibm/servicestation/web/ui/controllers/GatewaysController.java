/*
 * Manages gateway entries, keyed by address, through FormController's form flow. FormController
 * loads the form named by getFormFilename and then calls the doEdit, doCreate or doUpdate hooks
 * defined here. Each hook, like _delete, opens its own ModelApiHelper and closes it in a finally
 * block. The static update helper copies the form fields onto a Gateway for both create and
 * update. Index shows a list of gateways instead of a form, and flags any gateway whose scope set
 * is missing.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.Gateway;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.GatewayBean;
import com.ibm.servicestation.web.ui.beans.ModelApiHelper;
import com.ibm.servicestation.web.ui.forms.Form;

import org.eclipse.osgi.util.NLS;

/**
 * Inherits _create, _update, _edit and _new from FormController; this class supplies the form file
 * and the hooks that touch the model.
 */
public class GatewaysController extends FormController implements IModelApiConstants {

    // Logger.
    private static Log logger = Log.getLog(GatewaysController.class);

    // Copyright notice.
    private static final String COPYRIGHT = "IBM Confidential\n" + //$NON-NLS-1$
            "Service Station Version 1 Release 1\n" + //$NON-NLS-1$
            "(C) Copyright IBM Corp. 2011"; //$NON-NLS-1$

    // Form.
    private static final String FORM_FILENAME = "/data/GatewaysForm.xml"; //$NON-NLS-1$

    // Gateway form field names, which double as output component attribute
    // names.

    // Form.
    private static final String RESTRICTION_TYPE_ATTR = "RestrictionType"; //$NON-NLS-1$

    private static final String ADDRESS_ATTR = "address"; //$NON-NLS-1$

    private static final String SCOPE_ATTR = "scope"; //$NON-NLS-1$

    // List JSP.
    // Constants.
    private static final String GATEWAYS_ATTR = "gateways"; //$NON-NLS-1$

    /**
     * True when at least one listed gateway refers to a scope set that can no longer be found.
     */
    private static final String ANY_MISSING_ATTR = "anyMissing"; //$NON-NLS-1$

    /**
     * Form value meaning no scope restriction; stored as a null ScopeSet on the gateway.
     */
    private static final String ALL = "all"; //$NON-NLS-1$

    /**
     * Form value meaning the gateway is limited to one scope set, identified by the pid in the
     * scope field.
     */
    private static final String LIMIT = "limit"; //$NON-NLS-1$

    // Messages.
    private static final String I18N_GATEWAYS_NOT_ACQUIRED = "labelGatewaysNotAcquired"; //$NON-NLS-1$

    private static final String I18N_GATEWAY_CREATED = "labelGatewayCreated"; //$NON-NLS-1$

    private static final String I18N_GATEWAY_NOT_CREATED = "labelGatewayNotCreated"; //$NON-NLS-1$

    private static final String I18N_GATEWAY_NOT_ACQUIRED = "labelGatewayNotAcquired"; //$NON-NLS-1$

    private static final String I18N_GATEWAY_UPDATED = "labelGatewayUpdated"; //$NON-NLS-1$

    private static final String I18N_GATEWAY_NOT_UPDATED = "labelGatewayNotUpdated"; //$NON-NLS-1$

    private static final String I18N_GATEWAY_DELETED = "labelGatewayDeleted"; //$NON-NLS-1$

    private static final String I18N_GATEWAY_NOT_DELETED = "labelGatewayNotDeleted"; //$NON-NLS-1$

    private static final String I18N_GATEWAY_NOT_FOUND = "labelGatewayNotFound"; //$NON-NLS-1$

    private static final String I18N_MISSING_SCOPE_SET = "labelGatewayMissingScopeSet"; //$NON-NLS-1$

    // Updates Gateway with user's input.
    private static void update(Gateway gateway, Form form) {
        String restrict = form.getString(RESTRICTION_TYPE_ATTR);
        String address = form.getString(ADDRESS_ATTR);
        // The scope stays null unless restrict is exactly "limit", so "all", null or any other
        // value clears an existing restriction.
        ScopeSet scope = null;
        if (LIMIT.equals(restrict)) {
            scope = new ScopeSet();
            // Only the pid is set on the new ScopeSet.
            scope.setPid(form.getString(SCOPE_ATTR));
        }
        gateway.setIpAddress(address);
        gateway.setScopeRestriction(scope);
    }

    // Responds to delete command.
    public void _delete(IWebContext ctx) {

        // Current entity id is the gateway we're dealing with.
        String address = ctx.getEntityId();
        ModelApiHelper api = new ModelApiHelper();
        // The helper is opened before the try block and closed in finally on every path, including
        // after a handled exception.
        api.open();
        try {
            Gateway gateway = api.getGateway(address);
            if (gateway == null) {
                ctx.flash().error(ctx.bind(I18N_GATEWAY_NOT_FOUND));
            } else {
                boolean b = api.deleteGateway(gateway);
                if (b) {
                    ctx.flash().info(ctx.bind(I18N_GATEWAY_DELETED, address));
                } else {
                    // A false result from deleteGateway shows the same not-found message as a
                    // missing gateway.
                    ctx.flash().error(ctx.bind(I18N_GATEWAY_NOT_FOUND));
                }
            }
        } catch (Throwable t) {
            logger.error(NLS.bind(Messages.gateway_error, address), t);
            handle(ctx, I18N_GATEWAY_NOT_DELETED, t);
        } finally {
            api.close();
        }
        // Runs after the finally block, so success, not-found and failure all return to the
        // previous page.
        ctx.redirect().back();
    }

    @Override
    public void _index(IWebContext ctx) {
        // Overrides the inherited form-based index: the list view is selected and then filled by
        // _list.
        ctx.render().action("list"); //$NON-NLS-1$
        _list(ctx);
    }

    // Initializes list of gateways.
    public void _list(IWebContext ctx) {
        try {
            boolean missing = false;
            Iterable<GatewayBean> gateways = GatewayBean.getGateways();
            // A null result is tolerated; the gateways attribute is then set to null and
            // anyMissing to false.
            if (gateways != null) {
                for (GatewayBean gateway : gateways) {
                    // Every gateway is checked and each missing scope set is logged, but only one
                    // flash error is added, however many are missing.
                    if (gateway.isScopeSetMissing()) {
                        logger.error(NLS.bind(Messages.scope_set_restriction_not_found,
                                gateway.getScopeSetName()));
                        missing = true;
                    }
                }
            }
            ctx.setAttribute(GATEWAYS_ATTR, gateways);
            if (missing) {
                ctx.flash().error(ctx.bind(I18N_MISSING_SCOPE_SET));
            }
            ctx.setAttribute(ANY_MISSING_ATTR, missing);
        } catch (Throwable t) {
            logger.error(Messages.unexpected_error, t);
            handle(ctx, I18N_GATEWAYS_NOT_ACQUIRED, t);
        }
    }

    // Handles a create event.
    @Override
    protected boolean doCreate(IWebContext ctx, Form form) {
        ModelApiHelper api = new ModelApiHelper();
        api.open();
        try {
            Gateway gateway = new Gateway();
            // The new gateway is filled from the form by the same helper that updates use, so the
            // create and update rules match.
            update(gateway, form);
            api.addGateway(gateway);
            ctx.flash().info(ctx.bind(I18N_GATEWAY_CREATED, gateway.getIpAddress()));
            ctx.redirect().action("index"); //$NON-NLS-1$
            return true;
        } catch (Throwable t) {
            logger.error(Messages.unexpected_error, t);
            handle(ctx, I18N_GATEWAY_NOT_CREATED, t);
        } finally {
            api.close();
        }
        // Reached only after a handled exception; false tells FormController that the create was
        // not handled.
        return false;
    }

    @Override
    protected void doEdit(IWebContext ctx, Form form) {
        String address = ctx.getEntityId();
        ModelApiHelper api = new ModelApiHelper();
        api.open();
        try {
            // The entity id from the request is the gateway's address, which is also the key used
            // by _delete and doUpdate.
            Gateway gateway = api.getGateway(address);
            if (gateway == null) {
                // Not found -- exception to prevent processing.
                throw new IllegalArgumentException("Gateway not found: " + address);
            }
            ScopeSet scope = gateway.getScopeRestriction();
            // No restriction sets "all"; otherwise "limit" and the pid are set, even when the
            // scope set is missing and has only been logged and flashed.
            if (scope == null) {
                form.setValue(RESTRICTION_TYPE_ATTR, ALL);
            } else {
                if (scope.isMissing()) {
                    logger.error(NLS.bind(Messages.scope_set_restriction_not_found,
                            scope.getName()));
                    ctx.flash().error(ctx.bind(I18N_MISSING_SCOPE_SET));
                }
                form.setValue(RESTRICTION_TYPE_ATTR, LIMIT);
                form.setValue(SCOPE_ATTR, scope.getPid());
            }
            form.setEntityId(address);
            form.setValue(ADDRESS_ATTR, gateway.getIpAddress());
            // The address is the gateway's key, so the form shows it read-only when editing.
            form.setReadonly(ADDRESS_ATTR, true);
        } catch (Throwable t) {
            logger.error(NLS.bind(Messages.gateway_error, address), t);
            // This also handles the not-found exception thrown above, leaving the form with
            // whatever values were already set.
            handle(ctx, I18N_GATEWAY_NOT_ACQUIRED, t);
        } finally {
            api.close();
        }
    }

    // Handles update event.
    @Override
    protected boolean doUpdate(IWebContext ctx, Form form) {
        String address = ctx.getEntityId();
        ModelApiHelper api = new ModelApiHelper();
        api.open();
        try {
            Gateway gateway = api.getGateway(address);
            // The method returns true only if the gateway exists and updateGateway succeeds; both
            // other cases fall through to the error message below.
            if (gateway != null) {
                update(gateway, form);
                boolean b = api.updateGateway(gateway);
                if (b) {
                    ctx.flash().info(ctx.bind(I18N_GATEWAY_UPDATED, address));
                    ctx.redirect().action("index"); //$NON-NLS-1$
                    return true;
                }
            }
            ctx.flash().error(ctx.bind(I18N_GATEWAY_NOT_UPDATED));
        } catch (Throwable t) {
            logger.error(NLS.bind(Messages.gateway_error, address), t);
            handle(ctx, I18N_GATEWAY_NOT_UPDATED, t);
            // Returning false keeps FormController from running handleRestart after a failed
            // update.
            return false;
        } finally {
            api.close();
        }

        // Not handled.
        return false;
    }

    // Returns gateway form.
    @Override
    protected String getFormFilename() {
        // FormController.getForm loads this path with Form.load for every form method.
        return FORM_FILENAME;
    }
}
