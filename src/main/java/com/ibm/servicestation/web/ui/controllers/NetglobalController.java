/*
 * Edits the host name and domain name held by a NetworkGlobal object through the form described by
 * NetglobalForm.xml. doEdit copies both values from the bean's wrapped object into the form, and
 * doUpdate writes the submitted values back and saves the bean. Either step catches any Throwable,
 * logs it and passes it to handle with its own message selector, so no exception leaves these
 * methods. doInit and doIndex render the index action, and a successful update redirects to it.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.network.NetworkGlobal;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.NetworkGlobalBean;
import com.ibm.servicestation.web.ui.forms.Form;

public class NetglobalController extends FormController {

    private static final String COPYRIGHT =
        "Example Confidential\n" +
        "Service Station Version 1 Release 1\n" +
        "(C) Copyright Example Ltd. 2011";

    /** The path of the form descriptor. */
    private static final String FORM_FILENAME = "/data/NetglobalForm.xml";

    /** The standard logger. */
    private static Log logger = Log.getLog(NetglobalController.class);

    /** The name of the hostname attribute. */
    private static final String HOSTNAME = "hostname";
    /** The name of the domain attribute. */
    private static final String DOMAIN = "domain";

    /** Whether a service restart is required. */
    private boolean restart;

    /** The i18n message selector for a property that could not be acquired. */
    private static final String I18N_NOT_ACQUIRED = "labelNetglobalNotAcquired";
    /** The i18n message selector for a property update. */
    private static final String I18N_UPDATED = "labelNetglobalUpdated";
    /** The i18n message selector for an unsuccessful property update. */
    private static final String I18N_NOT_UPDATED = "labelNetglobalNotUpdated";

    @Override
    protected void doEdit(IWebContext ctx, Form form) {
        try {
            NetworkGlobalBean globalBean = NetworkGlobalBean.getInstance();
            NetworkGlobal global = globalBean.getWrapped();
            form.setValue(HOSTNAME, global.getHostName());
            form.setValue(DOMAIN, global.getDomainName());
        }
        catch (Throwable t) {
            logger.error(Messages.netglobal_error, t);
            handle(ctx, I18N_NOT_ACQUIRED, t);
        }
    }

    @Override
    protected void doIndex(IWebContext ctx, Form form) {
        ctx.render().action("index");
        super.doIndex(ctx, form);
    }

    @Override
    protected void doInit(IWebContext ctx, Form form, Method method) {
        ctx.render().action("index");
    }

    @Override
    protected boolean doUpdate(IWebContext ctx, Form form) {
        try {
            NetworkGlobalBean globalBean = NetworkGlobalBean.getInstance();
            NetworkGlobal global = globalBean.getWrapped();
            String hostname = form.getString(HOSTNAME);
            global.setHostName(hostname);
            global.setDomainName(form.getString(DOMAIN));
            // Saving happens only after both setters have run, so a setter that throws leaves
            // nothing saved by this call; the boolean that save returns is stored in restart.
            restart = globalBean.save();
            // The audit entry records the submitted host name with the user, and is written only
            // when save returned without throwing.
            AuditLog.instance().log(0, "netglobal_updated", hostname, getUserName(ctx));
            ctx.flash().info(ctx.bind(I18N_UPDATED));
            ctx.redirect().action("index");
            // True reports success to the caller; the catch branch returns false after handle has
            // reported the error.
            return true;
        }
        catch (Throwable t) {
            logger.error(Messages.netglobal_error, t);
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
        // Answers true for every form, without looking at its values or at restart.
        return true;
    }
}
