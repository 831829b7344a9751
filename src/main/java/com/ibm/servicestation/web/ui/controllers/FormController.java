package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.audit.IAuditLogConstants;
import com.ibm.servicestation.control.IControl;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.forms.Form;
import com.ibm.servicestation.web.ui.forms.FormSet;
import com.ibm.servicestation.web.ui.forms.Reason;

import java.io.IOException;
import java.util.List;

import org.osgi.util.tracker.ServiceTracker;
import org.xml.sax.SAXException;

/**
 * Base for form pages: loads the XML form, binds posted values, validates, then dispatches to the
 * do* hooks that subclasses override.
 */
public abstract class FormController extends AbstractController implements IAuditLogConstants {

    /**
     * Each request kind maps to the action written into the form, so the next post returns to
     * create or update.
     */
    public static enum Method {

        Create("create"),

        Edit("update"),

        /**
         * Index and Edit both post back as update; New posts as create.
         */
        Index("update"),

        New("create"),

        Update("update");

        private final String action;

        Method(String action) {
            this.action = action;
        }

        protected String getAction() {
            return action;
        }
    }

    private static Log logger = Log.getLog(FormController.class);

    // Standard form template; override to employ a specific template.
    public static final String DEFAULT_TEMPLATE = "appliance/edit.vtl"; //$NON-NLS-1$

    public final static String FORM_ATTR = "form"; //$NON-NLS-1$

    // Automatically attempt a restart.
    public static final String AUTO_RESTART = "auto"; //$NON-NLS-1$

    // Restart initiated by user.
    public static final String USER_RESTART = "user"; //$NON-NLS-1$

    // Restart (automatic or user initiated).
    public static final String RESTART_ATTR = "restart"; //$NON-NLS-1$

    // Indicates user should restart server manually.
    public static final String RESTART_REQUIRED_ATTR = "RestartRequired"; //$NON-NLS-1$

    private static final String I18N_NOT_ACQUIRED = "labelFormNotAcquired"; //$NON-NLS-1$

    private static final String I18N_HAS_ERRORS = "labelFormHasErrors"; //$NON-NLS-1$

    private static final String I18N_RESTART_REQUIRED = "labelFormRestartRequired"; //$NON-NLS-1$

    // Action name for updates.
    private static final String UPDATE = "update";

    // Action name for creation.
    private static final String CREATE = "create";

    // Copyright notice.
    private static final String COPYRIGHT = "IBM Confidential\n" + //$NON-NLS-1$
            "Service Station Version 1 Release 1\n" + //$NON-NLS-1$
            "(C) Copyright IBM Corp. 2011"; //$NON-NLS-1$

    // Responds to a create command from a submit button.
    public final void _create(IWebContext ctx) {
        // Final, so subclasses customise creation through doCreate rather than by replacing the
        // request flow.
        update(ctx, Method.Create);
    }

    // Responds to an update command from a button.
    public void _update(IWebContext ctx) {
        update(ctx, Method.Update);
    }

    // Standard edit method for a form controller.
    public void _edit(IWebContext ctx) {
        // The template is chosen before init, so the error handling below still renders the
        // standard page.
        ctx.render().template(DEFAULT_TEMPLATE);
        try {
            Form form = init(ctx, Method.Edit);
            doInit(ctx, form, Method.Edit);
            doEdit(ctx, form);
        } catch (Throwable t) {
            logger.error(Messages.unexpected_error, t);
            handle(ctx, I18N_NOT_ACQUIRED, t);
        }
    }

    // By default, show the result of an edit command.
    public void _index(IWebContext ctx) {
        ctx.render().template(DEFAULT_TEMPLATE);
        try {
            Form form = init(ctx, Method.Index);
            doInit(ctx, form, Method.Index);
            doIndex(ctx, form);
        } catch (Throwable t) {
            logger.error(Messages.unexpected_error, t);
            handle(ctx, I18N_NOT_ACQUIRED, t);
        }
    }

    // Shows the form, presumably for the purpose of creating some model entity.
    public final void _new(IWebContext ctx) {
        ctx.render().template(DEFAULT_TEMPLATE);
        try {
            Form form = init(ctx, Method.New);
            doInit(ctx, form, Method.New);
            doNew(ctx, form);
        } catch (Throwable t) {
            logger.error(Messages.unexpected_error, t);
            handle(ctx, I18N_NOT_ACQUIRED, t);
        }
    }

    // Respond to a create post event (generally should redirect on success).
    protected boolean doCreate(IWebContext ctx, Form form) {
        // Returning true marks the request handled; false leaves the form redisplayed.
        ctx.redirect().action("index");
        return true;
    }

    // Read model values into form.
    protected void doEdit(IWebContext ctx, Form form) {
    }

    // By default, index behaves like edit.
    protected void doIndex(IWebContext ctx, Form form) {
        doEdit(ctx, form);
    }

    // Initialize form anew.
    protected void doInit(IWebContext ctx, Form form, Method method) {
    }

    // Read model values into form.
    protected void doNew(IWebContext ctx, Form form) {
    }

    // Respond to an update post event (generally should redirect on success).
    protected boolean doUpdate(IWebContext ctx, Form form) {
        ctx.redirect().action("index");
        return true;
    }

    /**
     * Contract with form to validate using Action (i.e. update or create).
     * 
     * @param ctx
     * @param form
     * @param method
     *            the method being executed.
     */
    protected List<Reason> doValidate(IWebContext ctx, Form form, Method method) {
        // Null or an empty list both mean the form is valid.
        return form.validate();
    }

    // Reads form XML definition from default location.
    protected Form getForm(IWebContext ctx, Method method) throws IOException, SAXException {
        Form form = null;
        String fname = getFormFilename(ctx, method);
        if (fname != null) {
            // Loaded afresh for each request, so the locale and help settings apply only to this
            // copy.
            form = Form.load(fname);
            form.setLocale(ctx.getLocale());
            form.setSmallhelp(true);
        }
        return form;
    }

    // Generally overriden.
    protected String getFormFilename() {
        return null;
    }

    // Allow a choice of form filename depending on action.
    protected String getFormFilename(IWebContext ctx, Method method) throws IOException,
            SAXException {
        // Ignores ctx and method unless overridden; subclasses needing per-action forms override
        // this variant.
        return getFormFilename();
    }

    // On update and basic validation of form entries, perform a restart if
    // required by taking the appropriate action.
    protected void handleRestart(IWebContext ctx) {
        // Set from the posted "restart" field by restartPopupRequired; any other value, or none,
        // restarts nothing.
        Object reboot = ctx.getAttribute(RESTART_ATTR);
        if (AUTO_RESTART.equals(reboot)) {
            ServiceTracker tracker = new ServiceTracker(Activator.context,
                    IControl.class.getName(), null);
            tracker.open();
            try {
                IControl control = (IControl) tracker.getService();
                // The tracker is closed in finally whether or not the restart call succeeds.
                control.restart("System", RESTART_DELAY.getTime()); //$NON-NLS$
            } finally {
                tracker.close();
            }
        } else if (USER_RESTART.equals(reboot)) {
            ServiceTracker tracker = new ServiceTracker(Activator.context,
                    IControl.class.getName(), null);
            tracker.open();
            try {
                IControl control = (IControl) tracker.getService();
                // The user restart path only flags that a restart is needed; nothing restarts
                // here.
                control.markRestartRequired();
            } finally {
                tracker.close();
            }
        }
    }

    // Retrieves the template form, and sets its initial attributes. Throws
    // exceptions on failure to acquire.
    private Form init(IWebContext ctx, Method method) throws IOException, SAXException {
        Form form = getForm(ctx, method);
        if (form == null) {
            // A null form is turned into an exception, so callers never run the do* hooks without
            // a form.
            throw new NullPointerException(Messages.form_is_null);
        }
        // Stored on the request before any hook runs, so the template can render the form even if
        // a later step fails.
        ctx.setAttribute(FORM_ATTR, form);

        // Store entity id in form so it can be output for when XML is posted to
        // this controller.
        form.setEntityId(ctx.getEntityId());
        form.setAction(method.getAction());
        return form;
    }

    /**
     * Returns true if this form requires the user to restart the appliance to
     * complete the modification to the appliance. By default, returns false.
     */
    protected boolean isRestartRequired(Form form) {
        return false;
    }

    // Checks to see if the set of modifications to the model require a restart.
    // If so, sets the message to display and returns true; otherwise, returns
    // false.
    protected boolean restartPopupRequired(IWebContext ctx, Form form) {
        @SuppressWarnings("nls")
        String reboot = form.getString("restart");
        // Cleared first so no earlier value of the attribute carries into this request.
        ctx.setAttribute(RESTART_REQUIRED_ATTR, null);
        ctx.setAttribute(RESTART_ATTR, reboot);
        // Prompts only when the post has no "restart" field; setting it to "" means the
        // resubmitted form carries the field and goes ahead with the update.
        if (reboot == null && isRestartRequired(form)) {
            form.setValue("restart", "");
            ctx.setAttribute(RESTART_REQUIRED_ATTR, ctx.bind(I18N_RESTART_REQUIRED));
            return true;
        }
        return false;
    }

    // Responds to create and update commands.
    private void update(IWebContext ctx, Method method) {
        ctx.render().template(DEFAULT_TEMPLATE);

        try {
            Form form = init(ctx, method);
            String formName = ctx.getParameter("formName");
            // A FormSet post names one sub form, and only that sub form is bound and validated; an
            // unknown name fails the whole request.
            if (formName != null && form instanceof FormSet) {
                FormSet fs = (FormSet) form;
                Form subForm = fs.getForm(formName);
                if (subForm == null) {
                    throw new IllegalArgumentException("Sub form: " + formName + " not found!");
                }
                form = subForm;
            }
            doInit(ctx, form, method);

            // Read form settings but don't make any changes yet.
            form.bind(ctx);

            List<Reason> reasons = doValidate(ctx, form, method);
            if (reasons != null && !reasons.isEmpty()) {

                // Validation failed: report errors and redisplay the form.
                ctx.flash().error(ctx.bind(I18N_HAS_ERRORS));
                // Returning here keeps the bound values, so the form is redisplayed with the
                // user's input and errors.
                return;
            }

            // Process the update request. By ensuring that this block calls
            // doUpdate() only once, we prevent the scenario where a restart
            // is required and the user keep submitting the form by selecting
            // the "Submit" button on the restart panel instead of using the
            // "Restart Appliance" button.
            boolean handled = false;
            // Edit, Index and New never reach this method, so they fall through with handled
            // false.
            switch (method) {
            case Update:
                // When the restart popup is shown, doUpdate is skipped and the form renders with
                // the prompt.
                if (!restartPopupRequired(ctx, form)) {
                    handled = doUpdate(ctx, form);

                    // If doUpdate() failed, it should have set the status flash
                    // message. Otherwise, it succeeded and we may need to
                    // perform a restart.
                    if (handled) {
                        handleRestart(ctx);
                    }
                }
                break;
            case Create:
                handled = doCreate(ctx, form);
                break;
            }
            if (!handled) {
                return;
            }
        } catch (Throwable t) {
            logger.error(Messages.unexpected_error, t);
            handle(ctx, I18N_NOT_ACQUIRED, t);
            return;
        }
    }
}
