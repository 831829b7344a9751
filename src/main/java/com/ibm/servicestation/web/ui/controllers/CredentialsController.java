package com.ibm.servicestation.web.ui.controllers;

import com.ibm.esa.utils.Base64;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.Render;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.CredentialBean;
import com.ibm.servicestation.web.ui.beans.ModelApiHelper;
import com.ibm.servicestation.web.ui.forms.Form;
import com.ibm.servicestation.web.ui.forms.Reason;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Controller for discovery credentials.
 * 
 */
public class CredentialsController extends FormController implements
        IModelApiConstants {

    @SuppressWarnings("unused")
    private static final String COPYRIGHT = "Example Confidential\n"
                    + "Service Station Version 1 Release 1\n(C) Copyright Example Corp. 2011";

    /**
     * Iterates a linked list of CredentialBean objects by following the next
     * reference of each bean, until a null reference ends the list.
     */
    public class ListIterator implements Iterator<CredentialBean> {

        /**
         * Always points at the bean the next call to next() will return; null means the end of the
         * chain has been reached.
         */
        private CredentialBean next;

        /**
         * Constructs an iterator.
         * 
         * @param head
         *            head of the wrapped list
         */
        public ListIterator(CredentialBean head) {
            next = head;
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }

        @Override
        public CredentialBean next() {
            CredentialBean curr = next;
            if (curr == null) {
                throw new NoSuchElementException();
            }
            // Advancing through getNext is the only traversal step, so a chain that loops back on
            // itself would never end.
            next = curr.getNext();
            return curr;
        }

        /**
         * Removal is a no-op, so the chain stays unchanged while it is iterated.
         */
        @Override
        public void remove() {
            // noop
        }
    }

    private static Log logger = Log.getLog(CredentialsController.class);

    /* Form definitions. */
    public static final String FORM_FILENAME = "/data/CredentialsForm.xml";
    public static final String FORM_ATTR = "credentialsForm";

    /* Attributes for controller. */
    private static final String PID_ATTR = "pid";
    private static final String ANY_MISSING_ATTR = "anyMissing";

    /* I18N keys. */
    private static final String I18N_FORM_NOT_ACQUIRED = "labelFormNotAcquired";
    private static final String I18N_FORM_HAS_ERRORS = "labelFormHasErrors";
    private static final String I18N_CREATED = "labelDiscoCredsCreated";
    private static final String I18N_NOT_CREATED = "labelDiscoCredsNotCreated";
    private static final String I18N_NOT_FOUND = "labelDiscoCredsNotFound";
    private static final String I18N_DELETED = "labelDiscoCredsDeleted";
    private static final String I18N_NOT_DELETED = "labelDiscoCredsNotDeleted";
    private static final String I18N_NOT_ACQUIRED = "labelDiscoCredsNotAcquired";
    private static final String I18N_UPDATED = "labelDiscoCredsUpdated";
    private static final String I18N_NOT_UPDATED = "labelDiscoCredsNotUpdated";
    private static final String I18N_MISSING_SCOPE_SET = "labelDiscoCredsMissingScopeSet";

    /**
     * Deletes an access entry by PID, and redirects to the list action. Sets
     * state on flash scope to reflect success or failure.
     * 
     * If the entry requested to delete does not exist, an error is reported on
     * the flash scope.
     * 
     * @param ctx
     *            web context
     */
    public void _delete(IWebContext ctx) {
        String pid = ctx.getEntityId();
        ModelApiHelper api = new ModelApiHelper();
        // The helper is opened before any lookup and closed in the finally block, so every exit
        // path releases it.
        api.open();
        try {
            AccessEntry entry = api.getAccessEntry(pid);
            if (entry == null) {
                // A missing entry is only reported; the method still falls through to the redirect
                // to the list.
                ctx.flash().error(ctx.bind(I18N_NOT_FOUND));
            } else {
                // The display name is read before deletion so the success message can still name
                // the removed entry.
                String name = entry.getDisplayName();
                boolean deleted = api.deleteAccessEntry(entry);
                if (deleted) {
                    ctx.flash().info(ctx.bind(I18N_DELETED, name));
                } else {
                    ctx.flash().error(ctx.bind(I18N_NOT_DELETED));
                }
            }
        } catch (SecurityException e) {
            // user does NOT have permission to delete
            logger.error(Messages.bind(Messages.credentials_error, pid), e);
            ctx.flash().error(ctx.bind("labelAccessDenied"), e);
        } catch (ModelApiException e) {
            // ModelApiException may add detail to the client side failure
            // message
            logger.error(Messages.bind(Messages.credentials_error, pid), e);
            // The model exception is bound into the message so its detail can appear in the error
            // shown to the user.
            ctx.flash().error(Messages.bind(e, ctx.bind(I18N_NOT_DELETED)), e);
        } catch (Throwable t) {
            // catch all
            logger.error(Messages.bind(Messages.credentials_error, pid), t);
            ctx.flash().error(ctx.bind(I18N_NOT_DELETED), t);
        } finally {
            api.close();
        }
        // Every outcome, success or failure, ends in a redirect, so the flash message is shown by
        // the list view.
        ctx.redirect().action("list");
    }

    /**
     * Loads the edit form for the entry with the requested PID.
     * 
     * {@inheritDoc}
     */
    @Override
    public void _edit(IWebContext ctx) {
        try {
            Form form = getEditForm(ctx);
            // getEditForm returns null when the entry is missing or could not be read, and that
            // case is routed into the catch block below.
            if (form == null) {
                throw new NullPointerException(Messages.form_is_null);
            }
            ctx.setAttribute(FORM_ATTR, form);
            // The entity id is set only after the form is stored, and only when a form was
            // actually loaded.
            form.setEntityId(ctx.getEntityId());
        } catch (Throwable t) {
            logger.error(Messages.unexpected_error, t);
            ctx.flash().error(ctx.bind(I18N_FORM_NOT_ACQUIRED), t);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * Default action leads into {@link #_list(IWebContext)}.
     */
    @Override
    public void _index(IWebContext ctx) {
        // The list view is chosen before the list data is filled in, so _list only has to supply
        // attributes.
        ctx.render().action("list");
        _list(ctx);
    }

    /**
     * Lists discovery credential entries sorted by order.
     * 
     * For the Dojo console only the URL of the list content is set. Otherwise
     * the entries are chained into a linked list of credential beans, which
     * is assigned to the credentials attribute through a ListIterator.
     * 
     * Entries whose scope set is missing are logged and reported on the flash
     * scope.
     * 
     * @param ctx
     *            web context
     */
    public void _list(IWebContext ctx) {

        // In the Dojo console, the list view fetches its rows separately from _list_content, so no
        // model access happens here.
        if (isDojo) {
            String cp = (String) ctx.getAttribute("controllerPath");
            // the list view loads its content from this URL
            ctx.setAttribute("credentialsUrl", cp + "/list_content");
            return;
        }

        // tell layout provider to use 100% wide content
        ctx.setAttribute("wideContent", true);

        ModelApiHelper api = new ModelApiHelper();
        api.open();
        try {
            List<AccessEntry> creds = api.getAccessEntries();
            // When there are no entries, neither the credentials attribute nor the anyMissing
            // attribute is set.
            if (creds != null && !creds.isEmpty()) {
                // Entries are sorted by their order value before being chained, so list position
                // follows that order.
                Collections.sort(creds, AccessEntry.OrderByOrder);
                boolean missing = false;
                Iterator<AccessEntry> iter = creds.iterator();
                // The first entry is taken outside the loop because it starts the chain; the empty
                // check above guarantees that it exists.
                CredentialBean head = new CredentialBean(iter.next());
                if (head.isScopeSetMissing()) {
                    logger.error(Messages.bind(
                            Messages.scope_set_restriction_not_found,
                            head.getScopeName()));
                    // One flag covers every entry, so only one flash error is raised, however many
                    // scope sets are missing.
                    missing = true;
                }
                CredentialBean tail = head;
                while (iter.hasNext()) {
                    CredentialBean curr = new CredentialBean(iter.next());
                    if (curr.isScopeSetMissing()) {
                        logger.error(Messages.bind(
                                Messages.scope_set_restriction_not_found,
                                curr.getScopeName()));
                        missing = true;
                    }
                    // chain the bean into the list
                    tail.setNext(curr);
                    // Links are set in both directions, so each bean can reach both of its
                    // neighbours.
                    curr.setPrevious(tail);
                    tail = curr;
                }
                ctx.setAttribute("credentials", new ListIterator(head));
                if (missing) {
                    ctx.flash().error(ctx.bind(I18N_MISSING_SCOPE_SET));
                }
                // The flag is always set once any entries exist, so the view can test it even when
                // it is false.
                ctx.setAttribute(ANY_MISSING_ATTR, missing);
            }
        } catch (Throwable t) {
            logger.error(Messages.unexpected_error, t);
            handle(ctx, I18N_NOT_ACQUIRED, t);
        } finally {
            api.close();
        }
    }

    /** Renders the credential entries, sorted by order, as CSV text. 
     *  
     *  Each line holds the index, name, authentication class, user name and
     *  PID of one entry.
     */
    public void _list_content (IWebContext ctx) {
        // only the CSV format is produced
        String fmt = "csv";

        ModelApiHelper api = new ModelApiHelper();
        api.open();
        try {
            StringWriter sw = new StringWriter();
            List<AccessEntry> creds = api.getAccessEntries();

            if (creds != null && !creds.isEmpty()) {
                Collections.sort(creds, AccessEntry.OrderByOrder);
                // fmt is fixed to "csv", so this branch always runs whenever there are entries.
                if ("csv".equals(fmt)) {
                    PrintWriter out = new PrintWriter(sw);
                    // A header row is written first; with no entries, the body stays empty and not
                    // even the header is sent.
                    out.println("index,name,type,user,id");

                    // print CSV content
                    int inx = 0;
                    for (AccessEntry cred : creds) {
                        // The index starts at 1 and is incremented before printing, so the first
                        // row shows 1.
                        inx ++;
                        out.print(inx);out.print(",");
                        out.print(csvField(cred.getDisplayName())); out.print(",");
                        out.print(cred.getAuthClassName()); out.print(",");
                        out.print(csvField(cred.getUserName())); out.print(",");
                        // Names are quoted when needed, so a comma inside a name stays in its
                        // own column.
                        out.println(cred.getPid());
                    }
                }
            }

            // return CSV file  to the rendered view
            ctx.render().layout(Render.NO_LAYOUT).
                         contentType("text/csv").
                         text(sw.toString());
        } catch (Throwable t) {
            logger.error(Messages.unexpected_error, t);
            // On failure, only a 500 status is set; no CSV body is rendered.
            ctx.render().status(500);
        } finally {
            api.close();
        }
    }

    /** Quotes a CSV field when it holds a comma, quote or line break. */
    static String csvField(String value) {
        if (value == null || (value.indexOf(',') < 0 && value.indexOf('"') < 0
                && value.indexOf('\n') < 0 && value.indexOf('\r') < 0)) {
            return value;
        }
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /**
     * Re-orders credential entry with specified PID, and redirects to the list
     * action. Sets state on flash scope to reflect success or failure.
     * 
     * @param ctx
     *            web context
     */
    public void _order(IWebContext ctx) {
        String pid = ctx.getEntityId();
        ModelApiHelper api = new ModelApiHelper();
        api.open();
        try {
            AccessEntry entry = api.getAccessEntry(pid);
            if (entry == null) {
                ctx.flash().error(ctx.bind(I18N_NOT_FOUND));
            } else {
                String name = entry.getDisplayName();
                String pos = ctx.getParameter("p");
                try {
                    // A missing or non-numeric "p" parameter leaves the current order unchanged,
                    // but the update below still runs.
                    entry.setOrder(Integer.parseInt(pos));
                } catch (Exception e) {
                    logger.error("Missing or invalid order position: " + pos);
                }
                boolean updated = api.updateAccessEntry(entry);
                if (updated) {
                    ctx.flash().info(ctx.bind(I18N_UPDATED, name));
                } else {
                    ctx.flash().error(ctx.bind(I18N_NOT_UPDATED));
                }
            }
        } catch (Throwable t) {
            logger.error(Messages.bind(Messages.credentials_error, pid), t);
            handle(ctx, I18N_NOT_UPDATED, t);
        } finally {
            api.close();
        }
        ctx.redirect().action("list");
    }

    /**
     * Shows a discovery credentials entry, if acquired, with specified PID in
     * read only mode. The show view for a credentials entry is just the form in
     * read only mode.
     * 
     * @param ctx
     *            web context
     */
    public void _show(IWebContext ctx) {
        String pid = ctx.getEntityId();
        ctx.setAttribute("readonly", true);
        ModelApiHelper api = new ModelApiHelper();
        api.open();
        try {
            AccessEntry entry = api.getAccessEntry(pid);
            if (entry != null) {
                CredentialBean bean = new CredentialBean(entry);
                if (bean.isScopeSetMissing()) {
                    logger.error(Messages.bind(
                            Messages.scope_set_restriction_not_found,
                            bean.getScopeName()));
                    ctx.flash().error(ctx.bind(I18N_MISSING_SCOPE_SET));
                }
                ctx.setAttribute("entry", bean);
                // Returning here skips the redirect, so the show view renders with the entry
                // attribute set.
                return;
            }
            ctx.flash().error(ctx.bind(I18N_NOT_FOUND));
        } catch (Throwable t) {
            logger.error(Messages.bind(Messages.credentials_error, pid), t);
            handle(ctx, I18N_NOT_ACQUIRED, t);
        } finally {
            api.close();
        }
        // upon error, go back to list
        ctx.redirect().action("index");
    }

    /**
     * Updates a discovery credentials entry from data supplied as request.
     * Validates fields, and if any error is reported, sets an error on the
     * flash scope. Only if the validation passes, does this action update the
     * entry.
     * 
     * @param ctx
     *            web context
     */
    @Override
    public void _update(IWebContext ctx) {
        // The template is set first, so every failure path below still renders with it.
        ctx.render().template("appliance/edit.vtl");

        try {
            Method method = Method.Update;
            Form form = getForm(ctx, method);
            if (form == null) {
                throw new NullPointerException(Messages.form_is_null);
            }
            // initialize the form, then bind request data
            init(ctx, form, method);
            form.bind(ctx);
            // check fields
            List<Reason> reasons = form.validate();
            // A non-null list of reasons is treated as a failed validation, even when the list is
            // empty.
            if (reasons != null) {
                ctx.flash().error(ctx.bind(I18N_FORM_HAS_ERRORS));
            } else {
                // validation ok, update the entry
                doUpdate(ctx, form);
            }
        } catch (SecurityException e) {
            // user does NOT have permission to update
            logger.error(Messages.unexpected_error, e);
            ctx.flash().error(ctx.bind("labelAccessDenied"), e);
        } catch (Throwable t) {
            logger.error(Messages.unexpected_error, t);
            ctx.flash().error(ctx.bind(I18N_FORM_NOT_ACQUIRED), t);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * Creates an access entry from the validated form.
     */
    @Override
    protected boolean doCreate(IWebContext ctx, Form form) {
        ModelApiHelper api = new ModelApiHelper();
        api.open();
        try {
            CredentialBean bean = new CredentialBean(form);
            AccessEntry entry = bean.getWrapped();
            bean.addAccessEntry(api);
            // The name is read from the wrapped entry after addAccessEntry has succeeded, so the
            // message only appears for a created entry.
            ctx.flash().info(ctx.bind(I18N_CREATED, entry.getName()));
            ctx.redirect().action("list");
            return true;
        } catch (Throwable t) {
            logger.error(Messages.unexpected_error, t);
            handle(ctx, I18N_NOT_CREATED, t);
        } finally {
            api.close();
        }
        return false;
    }

    @Override
    protected void doNew(IWebContext ctx, Form form) {
        // a new entry only requires access control
        UserContext.authorize(new UserPermission("/admin/discovery/credentials",
                Action.CREATE));
    }

    /**
     * {@inheritDoc}
     * 
     * Updates the access entry from the validated form.
     */
    @Override
    protected boolean doUpdate(IWebContext ctx, Form form) {
        String pid = form.getString(PID_ATTR);
        ModelApiHelper api = new ModelApiHelper();
        api.open();
        try {
            CredentialBean bean = new CredentialBean(form);
            bean.updateAccessEntry(api);
            // redirect to list action but notify updated
            byte[] bytes = Base64.decode(form.getString(PID_ATTR));              
            String tempPid = new String(bytes);
            // If there is no '-', indexOf returns -1, so the whole decoded string is shown.
            ctx.flash().info(ctx.bind(I18N_UPDATED, tempPid.substring(tempPid.indexOf('-')+1)));
            ctx.redirect().action("list");
            return true;
        } catch (Throwable t) {
            logger.error(Messages.bind(Messages.credentials_error, pid), t);
            handle(ctx, I18N_NOT_UPDATED, t);
        } finally {
            api.close();
        }
        return false;
    }

    /**
     * Loads and populates the edit form for the entry with the requested PID.
     * 
     * @return the populated form, or null if the entry was not acquired
     */
    private Form getEditForm(IWebContext ctx) {

        Form form = null;

        String pid = ctx.getEntityId();
        // The edit action is chosen before the lookup, so it is set even when the form turns out
        // to be null.
        ctx.render().action("edit");

        ModelApiHelper api = new ModelApiHelper();
        api.open();
        try {
            AccessEntry entry = api.getAccessEntry(pid);
            if (entry == null) {
                ctx.flash().error(ctx.bind(I18N_NOT_FOUND));
            } else {
                CredentialBean credentialBean = new CredentialBean(entry);
                if (credentialBean.isScopeSetMissing()) {
                    logger.error(Messages.bind(
                            Messages.scope_set_restriction_not_found,
                            credentialBean.getScopeName()));
                    ctx.flash().error(ctx.bind(I18N_MISSING_SCOPE_SET));
                }
                ctx.setAttribute("entry", credentialBean);

                // This makes a second lookup of the same entry in order to pick a form template
                // matching its auth class.
                String editFormName = getEditFormName(ctx);
                // If getEditFormName returns null, this loads "/data/null.xml".
                form = Form.load("/data/" + editFormName + ".xml");
                form.setName(editFormName);
                form.setLocale(ctx.getLocale());
                form.setSmallhelp(true);
                form.setAllowCancel(true);
                form.setAllowSubmit(true);
                // The form is submitted to the update action, which reloads it through
                // getFormFilename.
                form.setAction("update");

                // The form is populated last, after its settings, so the entry's values fill the
                // configured form.
                credentialBean.populate(form);

            }
        } catch (ModelApiException e) {
            logger.error(Messages.bind(Messages.credentials_error, pid), e);
            ctx.flash().error(Messages.bind(e, ctx.bind(I18N_NOT_ACQUIRED)), e);
            return form;
        } catch (Throwable t) {
            logger.error(Messages.bind(Messages.credentials_error, pid), t);
            ctx.flash().error(ctx.bind(I18N_NOT_ACQUIRED), t);
            return form;
        } finally {
            api.close();
        }

        return form;
    }

    /**
     * Find the appropriate edit form  template for the selected credential with the specified pid
     * 
     * @param ctx
     * @return  filename of the edit template 
     */
    private String getEditFormName(IWebContext ctx) {
        String authClassTemplate = null;
        String pid = ctx.getEntityId();

        ModelApiHelper api = new ModelApiHelper();
        api.open();
        try {
            AccessEntry entry = api.getAccessEntry(pid);
            if (entry == null) {
                ctx.flash().error(ctx.bind(I18N_NOT_FOUND));
            } else {
                CredentialBean credentialBean = new CredentialBean(entry);
                String authClass = credentialBean.getAuthClassSimpleName();                 
                // Both host auth classes share the host form; any class not listed here falls back
                // to the user/password form.
                if (authClass.equals("HostAuth") || authClass.equals("WindowsHostAuth")){
                    authClassTemplate = "CredentialsHostForm";                    
                } else if (authClass.equals("WebSphereAuth")){
                    authClassTemplate = "CredentialsWebSphereForm";                    
                } else if (authClass.equals("SnmpAuth")){
                    authClassTemplate = "CredentialsSNMPForm";                    
                } else if (authClass.equals("SnmpV3Auth")){
                    authClassTemplate = "CredentialsSNMPv3Form";                    
                } else if (authClass.equals("CCMSServerAuth")) {
                    authClassTemplate = "CredentialsCCMSForm";
                }else if (authClass.equals("CiscoAuth")) {
                    authClassTemplate = "CredentialsCiscoForm";
                }else
                    authClassTemplate = "CredentialsUserPassForm";                    
            }
        } catch (ModelApiException e) {
            logger.error(Messages.bind(Messages.credentials_error, pid), e);
            ctx.flash().error(Messages.bind(e, ctx.bind(I18N_NOT_ACQUIRED)), e);
            return authClassTemplate;
        } catch (Throwable t) {
            logger.error(Messages.bind(Messages.credentials_error, pid), t);
            ctx.flash().error(ctx.bind(I18N_NOT_ACQUIRED), t);
            return authClassTemplate;
        } finally {
            api.close();
        }
        return authClassTemplate;
    }

    /**
     * Get the appropriate form filename
     */
    @Override
    protected String getFormFilename(IWebContext ctx, Method action) {
        // controllable by action
        if (action == Method.Update || action == Method.Edit) {
            String fileName = getEditFormName(ctx);
            // A null name, caused by a missing or unreadable entry, falls back to the default form
            // file.
            if (fileName != null) {
                return "/data/" + fileName + ".xml";
            }            
        }
        return FORM_FILENAME;
    }

    /**
     * Initializes the form passed as argument, and sets the entry being edited
     * as attribute.
     * 
     * @param ctx
     *            the web context
     * @param form
     *            the only form, if any exists on the request
     * @param method
     *            method that initializes the form
     */
    private void init(IWebContext ctx, Form form, Method method) {
        ctx.setAttribute(CredentialsController.FORM_ATTR, form);
        String pid = ctx.getEntityId();
        form.setEntityId(pid);
        form.setAction(method.getAction());

        // set default entry for the layout provider
        ModelApiHelper api = new ModelApiHelper();
        api.open();
        try {
            // A missing entry is passed on as null to the CredentialBean constructor.
            AccessEntry entry = api.getAccessEntry(ctx.getEntityId());
            CredentialBean credentialBean = new CredentialBean(entry);
            ctx.setAttribute("entry", credentialBean);
        } catch (ModelApiException e) {
            logger.error(Messages.bind(Messages.credentials_error, pid), e);
            ctx.flash().error(Messages.bind(e, ctx.bind(I18N_NOT_ACQUIRED)), e);
        } catch (Throwable t) {
            logger.error(Messages.bind(Messages.credentials_error, pid), t);
            ctx.flash().error(ctx.bind(I18N_NOT_ACQUIRED), t);
        } finally {
            api.close();
        }
        // This template replaces the one that _update set earlier, because it is the last render
        // setting applied.
        ctx.render().template("credentials/edit.vtl");
    }

}
