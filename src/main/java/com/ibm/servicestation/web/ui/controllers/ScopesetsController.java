/*
 * Serves the web pages for scope sets: listing them as a page or as CSV rows, showing one,
 * creating one, deleting one and starting a discovery job for one. Each action opens its own
 * ModelApiHelper before a try block, does its work inside, and closes the helper in finally.
 * Failures are logged and passed to handle with an action-specific message key, and most actions
 * then redirect to the list or index action. doNew and doCreate override FormController hooks, and
 * getFormFilename names the form definition they work against.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.Anchor;
import com.ibm.servicestation.model.DiscoverySensor;
import com.ibm.servicestation.model.Gateway;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.Render;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.DiscoveryHelper;
import com.ibm.servicestation.web.ui.beans.ModelApiHelper;
import com.ibm.servicestation.web.ui.forms.Form;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;

import org.eclipse.osgi.util.NLS;

/**
 * Controller for scope sets
 * 
 */
public class ScopesetsController extends FormController implements IModelApiConstants {

    private static final String						COPYRIGHT	= "Example Confidential\n"		
                                                    +    	"Service Station Version 1 Release 1\n" 	
    														+ "(C) Copyright Example Corp. 2011";

    private static Log logger = Log.getLog(ScopesetsController.class);
    
    private static final String NAME_ATTR     = "name";
    private static final String SCOPESETS_ATTR     = "scopesets";
    private static final String SCOPESET_ATTR  = "scopeset";

    private static final String FORM_FILENAME     = "/data/ScopesetsForm.xml";
    
    /**
     * Message keys resolved through ctx.bind; I18N_CREATED, I18N_DELETED and I18N_DISCO_STARTED
     * are bound with the scope set's display name as an argument.
     */
    private static final String I18N_CREATED                      = "labelScopeSetCreated";
    private static final String I18N_NOT_CREATED                  = "labelScopeSetNotCreated";
    private static final String I18N_NOT_FOUND                    = "labelScopeSetNotFound";
    private static final String I18N_DELETED                      = "labelScopeSetDeleted";
    private static final String I18N_NOT_DELETED                  = "labelScopeSetNotDeleted";
    private static final String I18N_SETS_NOT_ACQUIRED            = "labelScopeSetsNotAcquired";
    private static final String I18N_NOT_ACQUIRED                 = "labelScopeSetNotAcquired";
    private static final String I18N_DISCO_STARTED                = "labelScopeSetDiscoveryStarted";
    private static final String I18N_DISCO_NOT_STARTED            = "labelScopeSetDiscoveryNotStarted";
    private static final String I18N_NOT_DELETED_BECAUSE_NOT_EMPTY   = "labelScopeSetNotDeletedBecauseNotEmpty";

    /**
     * Delete
     * 
     * @param ctx
     */
    public void _delete(IWebContext ctx) {
        // The scope set PID comes from the request's entity id, and the association checks below
        // compare it against each resource's scope restriction PID.
        String pid = ctx.getEntityId();
        ModelApiHelper api = new ModelApiHelper();
        api.open();
        try {
            ScopeSet scope = api.getScopeSet(pid);
            if (scope == null) {
                ctx.flash().error(ctx.bind(I18N_NOT_FOUND));
            }
            else {
            	// Becomes true at the first access entry, anchor or gateway restricted to this
            	// scope set. Each later list is fetched only while no match has been found, so a
            	// hit among the access entries skips the anchor and gateway queries.
            	boolean associatedResources = false;

            	/*
                 * Note that we cannot delete the scopeset if it is associated
                 * with any resources 
                 */
                List<AccessEntry> credentials = api.getAccessEntries();
                // A null list is treated like an empty one, meaning no associations of that kind.
                if (credentials != null) {
                	for (AccessEntry entry : credentials) {
                		if (pid.equals(entry.getScopeRestrictionPid())) {
                			associatedResources = true;
                			break;
                		}
                	}
                }

                if (!associatedResources) {
                	List<Anchor> anchors = api.getAnchors();
                	if (anchors != null) {
                		for (Anchor anchor : anchors) {
                			if (pid.equals(anchor.getScopeRestrictionPid())) {
                    			associatedResources = true;
                    			break;
                    		}
                		}
                	}
                }

                if (!associatedResources) {
                	List<Gateway> gateways = api.getGateways();
                	if (gateways != null) {
                		for (Gateway gateway : gateways) {
                			if (pid.equals(gateway.getScopeRestrictionPid())) {
                    			associatedResources = true;
                    			break;
                    		}
                		}
                	}
                }

            	// A scope set still referenced by any of the three resource kinds is left in
            	// place, and the user sees the not-empty message instead.
            	if (associatedResources) {
                	ctx.flash().error(ctx.bind(I18N_NOT_DELETED_BECAUSE_NOT_EMPTY));
                }
            	else {
                    // The display name is read before deletion so the confirmation message can
                    // still show it.
                    String name = scope.getDisplayName();
	                boolean deleted = api.deleteScopeSet(scope);
	                if (deleted) {
	                    ctx.flash().info(ctx.bind(I18N_DELETED, name));
	                }
	                else {
	                    // A false result from deleteScopeSet is reported with the not-found
	                    // message; the not-deleted message is used only when an exception is
	                    // caught.
	                    ctx.flash().error(ctx.bind(I18N_NOT_FOUND));
	                }
            	}
            }
        }
        catch (Throwable t) {
            logger.error(NLS.bind(Messages.scope_set_error, pid), t);
            handle(ctx, I18N_NOT_DELETED, t);
        }
        finally {
            api.close();
        }
        // Runs after finally has closed the helper, so every outcome, including a caught
        // exception, ends on the list action.
        ctx.redirect().action("list");
    }

    /**
     * Discover
     * 
     * @param ctx
     */
    public void _discover(IWebContext ctx) {
        String pid = ctx.getEntityId();
        // The current user's name is passed to the discovery job along with the scope set and its
        // display name.
        String user = getUserName(ctx);
        ModelApiHelper api = new ModelApiHelper();
        DiscoveryHelper disco = new DiscoveryHelper();
        // Both helpers are opened before the try, and finally closes the model helper first and
        // then the discovery helper.
        disco.open();
        api.open();
        try {
            ScopeSet scope = api.getScopeSet(pid);
            if (scope == null) {
                ctx.flash().error(ctx.bind(I18N_NOT_FOUND));
            }
            else {
                String name = scope.getDisplayName();
                disco.startDiscoveryJob(user, name, scope);
                // The message confirms only that the job was started; the job's outcome is not
                // checked here.
                ctx.flash().info(ctx.bind(I18N_DISCO_STARTED, name));
            }
        }
        catch (Throwable t) {
            logger.error(NLS.bind(Messages.scope_set_error, pid), t);
            handle(ctx, I18N_DISCO_NOT_STARTED, t);
        }
        finally {
            api.close();
            disco.close();
        }
        ctx.redirect().action("list");
    }

    @Override
    public void _edit(IWebContext ctx) {
        // Edit renders the show view and loads the same data that _show loads, with readonly
        // false.
        ctx.render().action("show");
        _show(ctx, false);
    }

    @Override
    public void _index(IWebContext ctx) {
        // Index renders the list view and fills it through _list.
        ctx.render().action("list");
        _list(ctx);
    }

    /*
     * Start of Get All functions
     */

    /**
     * List all scope sets
     * 
     * @param ctx
     *            Context
     */
    public void _list(IWebContext ctx) {
    	
        // In dojo mode no sets are loaded here: the view only receives the list_content URL under
        // the current controller path, so a controllerPath of P yields P/list_content.
        if (isDojo) {
        	String cp = (String) ctx.getAttribute("controllerPath");
            ctx.setAttribute("scopeSetsUrl", cp+"/list_content");
            return;
        }
        
    	
        ModelApiHelper api = new ModelApiHelper();
        api.open();

        try {
            // Sets are fetched with metrics included and sorted by display name with the
            // DiscoverySensor comparator; a null result is stored in the attribute as it is.
            boolean includeMetrics = true;
            List<ScopeSet> sets = api.getScopeSets(includeMetrics);
            if (sets != null) {
                Collections.sort(sets, DiscoverySensor.OrderByName); // order the list by display name
            }
            ctx.setAttribute("scopesets", sets);        	
        }
        catch (Throwable t) {
            // On failure the scopesets attribute is never set, and handle records the not-acquired
            // message.
            logger.error(Messages.unexpected_error, t);
            handle(ctx, I18N_SETS_NOT_ACQUIRED, t);
        }
        finally {
            api.close();
        }
    }

    /**
     * List all scope sets as CSV text
     * 
     * @param ctx
     *            Context
     */
    public void _list_content(IWebContext ctx) {
        // The format is fixed to csv, so the CSV branch runs whenever sets is not null.
        String fmt = "csv";
        ModelApiHelper api = new ModelApiHelper();
        api.open();

        try {
            StringWriter sw = new StringWriter();
            boolean includeMetrics = true;
            List<ScopeSet> sets = api.getScopeSets(includeMetrics);
            if (sets != null) {
                Collections.sort(sets, DiscoverySensor.OrderByName);                
                if ("csv".equals(fmt)) {
                    PrintWriter out = new PrintWriter(sw);
                    out.println("index,name,id"); //$NON-NLS-1$
                    // Rows are numbered from 1 in name order; only the name goes through csvField,
                    // while the PID is written as it is. With two sets the output is the header
                    // line followed by "1,<name>,<pid>" and "2,<name>,<pid>".
                    int inx = 0;
                    for (ScopeSet set : sets){
                    	inx++;
                        out.print(inx);
                        out.print(","); //$NON-NLS-1$
                        out.print(CredentialsController.csvField(set.getDisplayName()));
                        out.print(","); //$NON-NLS-1$
                        out.println(set.getPid());
                    }
                }
            }
            // Rendered without a layout as text/csv; if sets is null the body is empty.
            ctx.render().layout(Render.NO_LAYOUT).contentType("text/csv").text(sw.toString());
        }
        catch (Throwable t) {
            logger.error(NLS.bind(Messages.unexpected_error, t), t);
            // Errors end with a bare 500 status and no flash message.
            ctx.render().status(500);
        }
        finally {
            api.close();
        }
    }


    /*
     * End of Get All functions
     */

    /**
     * Show
     * 
     * @param ctx
     */
    public void _show(IWebContext ctx) {
        _show(ctx, false);
    }

    /**
     * Show
     * 
     * @param ctx
     * @param readonly
     */
    private void _show(IWebContext ctx, boolean readonly) {
        String pid = ctx.getEntityId();
        // The readonly flag is stored as a request attribute whatever the lookup outcome.
        ctx.setAttribute("readonly", readonly);
        ModelApiHelper api = new ModelApiHelper();
        api.open();
        try {
            ScopeSet scope = api.getScopeSet(pid);
            if (scope != null) {
                ctx.setAttribute(SCOPESET_ATTR, scope);
                // Returning here skips the redirect below, though finally still closes the helper;
                // only a missing set or a caught exception reaches the index redirect.
                return;
            }
            else {
                ctx.flash().error(ctx.bind(I18N_NOT_FOUND));
            }
        }
        catch (Throwable t) {
            logger.error(NLS.bind(Messages.scope_set_error, pid), t);
            handle(ctx, "labelScopeSetNotAcquired", t);
        }
        finally {
            api.close();
        }
        ctx.redirect().action("index");
    }

    @Override
    protected void doNew(IWebContext ctx, Form form) {
    	// Check the security privileges
    	UserContext.authorize(new UserPermission("/admin/discovery/scopes", Action.CREATE));
    }
    
    @Override
    protected boolean doCreate(IWebContext ctx, Form form) {
        ModelApiHelper api = new ModelApiHelper();
        api.open();
        try {
            String name = form.getString(NAME_ATTR);
            ScopeSet scope = api.addScopeSet(name);
            ctx.flash().info(ctx.bind(I18N_CREATED, name));

            // After creation the user is sent to the new action of the scopes controller for the
            // new set's PID rather than back to this list.
            String pid = scope.getPid();
            ctx.redirect().controller("scopes").action("new").entityId(pid);

            return true;
        }
        catch (Throwable t) {
            logger.error(Messages.unexpected_error, t);
            handle(ctx, I18N_NOT_CREATED, t);
        }
        finally {
            api.close();
        }
        // Reached only after an exception; the success path returns true from inside the try.
        return false;
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.servicestation.web.ui.controllers.FormController#getFormFilename()
     */
    @Override
    protected String getFormFilename() {
        return FORM_FILENAME;
    }

}
