/*
 * Serves scope set requests for a web UI: authorizeCommand maps each command name to a read,
 * delete, execute or create permission on the discovery scopes path, and the underscore-prefixed
 * handlers then create, enable or disable, start discovery for, delete, list or fetch scope sets.
 * Each handler that reaches the model opens its own ModelApiHelper, does its work inside a try,
 * and closes the helper in finally. Results go back through the AjaxResponse as localized
 * messages, a payload and a success flag. Names ending with the HMC or Vmware tokens are hidden,
 * selected or shown without the token, depending on the request. The static scopeSetAsJSON and
 * scopeSetsAsJSON build the JSON form of scope sets and, when asked, attach the credentials
 * restricted to each set.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.discovery.ScopeSetSshKeyManager;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.utils.StringHelper;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.CredentialBean;
import com.ibm.servicestation.web.ui.beans.DiscoveryHelper;
import com.ibm.servicestation.web.ui.beans.ModelApiHelper;
import com.ibm.servicestation.web.ui.controllers.V2Controller;
import com.ibm.servicestation.web.ui.validation.CheckScopeSetName;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.osgi.util.NLS;

/**
 * REST API for scope set's management.
 */
public class ScopesetsHandler extends AbstractHandler {

    public static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n" //$NON-NLS-1$
            + "(C) Copyright IBM Corp. 2011, 2022"; //$NON-NLS-1$

    /** <code>logger</code> Logger instance. */
    private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /** The following constants are i18n keys. */
    private static final String I18N_NOT_ACQUIRED = "labelScopeSetsNotAcquired";
    /**
     * Message keys below are passed to the web context's bind, sometimes with a scope set name or
     * resource list as the argument.
     */
    private static final String I18N_NOT_FOUND = "labelScopeSetNotFound";
    private static final String I18N_CREATED = "labelScopeSetCreated";
    private static final String I18N_NOT_CREATED = "labelScopeSetNotCreated";
    private static final String I18N_DELETED = "labelScopeSetDeleted";
    private static final String I18N_NOT_DELETED = "labelScopeSetNotDeleted";
    private static final String I18N_EMPTY = "labelScopeSetEmpty";
    private static final String I18N_SCOPESET_ENABLED = "labelScopeSetStatusEnabled";
    private static final String I18N_SCOPESET_DISABLED = "labelScopeSetStatusDisabled";
    private static final String I18N_NOT_UPDATED = "labelScopeSetNotUpdated";
    private static final String I18N_CAN_NOT_RUN = "labelScopeSetCanNotRun";
    private static final String I18N_DISCO_STARTED = "labelScopeSetDiscoveryStarted";
    private static final String I18N_DISCO_NOT_STARTED = "labelScopeSetDiscoveryNotStarted";
    private static final String I18N_NOT_DELETED_BECAUSE_NOT_EMPTY = "labelScopeSetNotDeletedBecauseNotEmpty";
    private static final String I18N_CREDENTIALS = "labelCredentials";

    /** Supported filters */
    private static final String FILTER_SCOPESETS_ALL = "ALL";
    /**
     * Values accepted for the filter request parameter of _getScopeSets, matched with
     * case-sensitive equals; SCOPESET is used when the parameter is missing or blank.
     */
    private static final String FILTER_SCOPESETS_DEFAULT = "SCOPESET";
    private static final String FILTER_SCOPESETS_HMCSCOPESET = "HMC";
    private static final String FILTER_SCOPESETS_VMWARESCOPESET = "Vmware";
    /**
     * Name suffixes that mark HMC and Vmware scope sets; depending on the view they hide a set,
     * select it or are stripped before display, e.g. Lab_HMCCrt_ is shown as Lab.
     */
    private static final String TOKEN_HMC_SCOPESETS = "_HMCCrt_";
    private static final String TOKEN_VMWARE_SCOPESETS = "_VmwareCrt_";

    /**
     * Default constructor.
     *
     * @param controller
     *            The parent {@link V2Controller} instance.
     */
    public ScopesetsHandler(V2Controller controller) {
        super(controller);
    }

    @Override
    public boolean authorizeCommand(String command) {
        // Starts denied, so a user who is not logged in, an unknown command or any exception
        // during the check all end in false.
        boolean authorized = false;

        if (isUserLoggedIn()) {
            try {
                // Permission is implied by permission on scopes.
                UserPermission permission = null;

                // A null command makes this String switch throw NullPointerException, which the
                // catch below turns into a denial.
                switch (command) {
                    // GETs
                    case "getScopeSet":
                    // Read commands set no HTTP method restriction here, unlike the POST commands
                    // below.
                    case "getScopeSets":
                        permission = new UserPermission("/admin/discovery/scopes", Action.READ);
                        break;
                    // POSTs
                    case "ajaxDelete":
                        permission = new UserPermission("/admin/discovery/scopes", Action.DELETE);
                        // Restricts the command to POST requests in addition to requiring the
                        // delete permission.
                        setHttpAuthorizedMethods("POST");
                        break;
                    // Enabling or disabling a set and running discovery both need execute
                    // permission on the same path.
                    case "ajaxToggle":
                        permission = new UserPermission("/admin/discovery/scopes", Action.EXECUTE);
                        setHttpAuthorizedMethods("POST");
                        break;
                    case "ajaxDiscover":
                        permission = new UserPermission("/admin/discovery/scopes", Action.EXECUTE);
                        setHttpAuthorizedMethods("POST");
                        break;
                    case "ajaxCreate":
                        permission = new UserPermission("/admin/discovery/scopes", Action.CREATE);
                        setHttpAuthorizedMethods("POST");
                        break;
                    default:
                        // permission remains null.
                        break;
                }

                // Only a recognised command reaches authorize; the code ignores any return value
                // and sets authorized once authorize returns without throwing, so a denial must
                // surface as an exception.
                if (permission != null) {
                    UserContext.authorize(permission);
                    authorized = true;
                }
            } catch (Exception ex) {
                // Logs the command and cause; the method then returns false.
                logger.warn("Unauthorized (command: " + command + ").", ex); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        return authorized;
    }

    /**
     * Creates a Scope Set from a name
     *
     * @param ajaxResponse
     *            The {@link AjaxResponse} instance.
     */
    public void _ajaxCreate(AjaxResponse ajaxResponse) {
        // Stays true unless validation fails or a call throws; it is written into the response
        // after the helper is closed.
        boolean success = true;
        IWebContext ctx = getWebContext();
        ModelApiHelper api = new ModelApiHelper();
        // Opened before the try so that the finally block closes it on every path.
        api.open();

        try {
            String name = getHttpParameter("name");

            // Check name
            CheckScopeSetName validator = new CheckScopeSetName();
            // The validator returns null for an acceptable name and otherwise the message to show.
            String result = validator.validate(name, ctx.getLocale(), ctx);

            if (result == null) {
                ScopeSet scope = api.addScopeSet(name);
                ajaxResponse.info(ctx.bind(I18N_CREATED, name));

                // Send the pid back so the GUI can store it
                String pid = scope.getPid();
                // The new set's pid is returned under the pid key.
                ajaxResponse.addPayload("pid", pid);
            }
            // Otherwise return error message
            else {
                // Validation errors go under errors.name, keyed by the field, and the model is not
                // touched.
                JSONObject errors = new JSONObject();
                errors.put("name", result);
                ajaxResponse.addPayload("errors", errors);
                success = false;
            }
        } catch (ModelApiException mae) {
            logger.error(Messages.unexpected_error, mae);
            success = false;

            // Messages.bind turns the exception into text, with the not-created message given as
            // the second argument.
            String message = Messages.bind(mae, ctx.bind(I18N_NOT_CREATED));

            // A message still carrying a ${i18n.key} placeholder is resolved again: substring(7,
            // length-1) drops the 7-character ${i18n. prefix and the closing brace, so
            // ${i18n.labelX} becomes labelX before bind. This assumes the placeholder is the whole
            // message.
            if (message.contains("${i18n.")) //$NON-NLS-1$
            {
                message = ctx.bind(message.substring(7, message.length() - 1));
            }

            ajaxResponse.error(message);
        } catch (Throwable t) {
            // Any other failure yields the generic not-created message.
            logger.error(Messages.unexpected_error, t);
            success = false;
            ajaxResponse.error(ctx.bind(I18N_NOT_CREATED));
        } finally {
            api.close();
        }

        ajaxResponse.setSuccess(success);
    }

    /**
     * Either disables or enables the Scope Set
     *
     * @param ajaxResponse
     *            The {@link AjaxResponse} instance.
     */
    public void _ajaxToggle(AjaxResponse ajaxResponse) {
        boolean success = true;
        IWebContext ctx = getWebContext();
        // The scope set is addressed by the request's entity id, which is used as its pid.
        String pid = ctx.getEntityId();
        ModelApiHelper api = new ModelApiHelper();
        String userName = getUserName();

        // scopesetType picks the audit keys: null or GENERAL (in any case) gives the plain keys,
        // HMC gives the HMC keys, and any other value, for example VMWARE or a typo, gives the
        // VMWare keys.
        String scopesetType = getHttpParameter("scopesetType");

        //default: 'labelAuditScopeSetStatusEnabled', 'labelAuditScopeSetStatusDisabled'
        String LABEL_SCOPE_ENABLED = (scopesetType == null || "GENERAL".equalsIgnoreCase(scopesetType))
                ? "labelAuditScopeSetStatusEnabled"
                : ("HMC".equalsIgnoreCase(scopesetType))
                        ? "labelAuditHMCScopeSetStatusEnabled"
                        : "labelAuditVMWareScopeSetStatusEnabled";
        String LABEL_SCOPE_DISABLED = (scopesetType == null || "GENERAL".equalsIgnoreCase(scopesetType))
                ? "labelAuditScopeSetStatusDisabled"
                : ("HMC".equalsIgnoreCase(scopesetType))
                        ? "labelAuditHMCScopeSetStatusDisabled"
                        : "labelAuditVMWareScopeSetStatusDisabled";

        // Opened after the labels are computed; the try that follows always closes it.
        api.open();

        // Find the scope set with the given pid
        try {
            ScopeSet scope = api.getScopeSet(pid);
            if (scope == null) {
                ajaxResponse.error(ctx.bind(I18N_NOT_FOUND));
                success = false;
            } else {
                // Requests the opposite of the current status, passing both the name and the pid.
                boolean toggled = api.toggleScopeSetStatus(scope.getName(), pid, !scope.isEnabled());

                // Did we perform the operation?
                if (toggled) {
                    // This branch treats isEnabled() as the status before the toggle, so false
                    // leads to the enabled message and audit entry. Names are shown and audited
                    // with both tokens removed, e.g. Lab_VmwareCrt_ becomes Lab.
                    if (scope.isEnabled() == false) {
                        ajaxResponse
                                .info(ctx.bind(I18N_SCOPESET_ENABLED,
                                        scope.getName().replace(TOKEN_HMC_SCOPESETS, "").replace(TOKEN_VMWARE_SCOPESETS, "")));
                        // Writes an audit record with the chosen key, the bare name and the acting
                        // user.
                        AuditLog.instance().log(0,
                                LABEL_SCOPE_ENABLED,
                                scope.getName().replace(TOKEN_HMC_SCOPESETS, "").replace(TOKEN_VMWARE_SCOPESETS, ""), userName);
                    } else {
                        ajaxResponse
                                .info(ctx.bind(I18N_SCOPESET_DISABLED, scope.getName().replace(TOKEN_HMC_SCOPESETS, "").replace(TOKEN_VMWARE_SCOPESETS, "")));
                        AuditLog.instance().log(0,
                                LABEL_SCOPE_DISABLED,
                                scope.getName().replace(TOKEN_HMC_SCOPESETS, "").replace(TOKEN_VMWARE_SCOPESETS, ""), userName);
                    }
                } else {
                    // A toggle that reports false is answered with the not-found message.
                    success = false;
                    ajaxResponse.error(ctx.bind(I18N_NOT_FOUND));
                }
            }
        } catch (Throwable t) {
            success = false;
            // Failures are logged with the pid and reported to the user as not updated.
            logger.error(NLS.bind(Messages.scope_set_error, pid), t);
            ajaxResponse.error(ctx.bind(I18N_NOT_UPDATED));
        } finally {
            api.close();
        }

        ajaxResponse.setSuccess(success);
    }

    /**
     * Execute a discovery job for the Scope Set
     *
     * @param ajaxResponse
     *            The {@link AjaxResponse} instance.
     */
    public void _ajaxDiscover(AjaxResponse ajaxResponse) {
        IWebContext ctx = getWebContext();

        boolean success = true;
        String pid = ctx.getEntityId();
        String user = getUserName();
        ModelApiHelper api = new ModelApiHelper();
        DiscoveryHelper disco = new DiscoveryHelper();
        // Both helpers are opened before the try and closed in its finally, the model helper
        // first.
        disco.open();
        api.open();

        try {
            // Find the scope set with the given pid
            ScopeSet scope = api.getScopeSet(pid);
            if (scope == null) {
                ajaxResponse.error(ctx.bind(I18N_NOT_FOUND));
                success = false;
            }
            // Don't run if it is not enabled
            else if (scope.isEnabled() == false) {
                // A disabled set gets an info message while success stays true, and no job is
                // started.
                ajaxResponse.info(ctx.bind(I18N_CAN_NOT_RUN, scope.getName()));
            } else {
                // The job and its started message use the display name, while the disabled and
                // empty messages use the internal name.
                String name = scope.getDisplayName();
                // Empty scopesets should not cause Discovery to be launched
                if (scope.getScopeElements() != null) {
                    // Only a null element list counts as empty here; a non-null empty list still
                    // starts a job.
                    disco.startDiscoveryJob(user, name, scope);
                    ajaxResponse.info(ctx.bind(I18N_DISCO_STARTED, name));
                } else {
                    ajaxResponse.info(ctx.bind(I18N_EMPTY, scope.getName()));
                }
            }
        } catch (Throwable t) {
            // Any failure, including one from starting the job, is logged with the pid and
            // reported as not started.
            success = false;
            logger.error(NLS.bind(Messages.scope_set_error, pid), t);
            ajaxResponse.error(ctx.bind(I18N_DISCO_NOT_STARTED));
        } finally {
            api.close();
            disco.close();
        }

        ajaxResponse.setSuccess(success);
    }

    /**
     * Delete a Scope Set from the server
     *
     * @param ajaxResponse
     *            The {@link AjaxResponse} instance.
     */
    public void _ajaxDelete(AjaxResponse ajaxResponse) {
        IWebContext ctx = getWebContext();

        boolean success = true;
        String pid = ctx.getEntityId();
        ModelApiHelper api = new ModelApiHelper();
        api.open();

        try {
            // Find the scope set with the given pid
            ScopeSet scope = api.getScopeSet(pid);
            if (scope == null) {
                ajaxResponse.error(ctx.bind(I18N_NOT_FOUND));
                success = false;
            } else {
                // Collects labels of resources that block deletion; only the credentials label is
                // ever added.
                List<String> associatedResources = new ArrayList<String>();

                List<AccessEntry> credentials = api.getAccessEntries();

                // These are credentials associated with this Scope Set
                if (credentials != null) {
                    // Stops at the first access entry restricted to this pid, so the credentials
                    // label appears at most once however many entries match.
                    for (AccessEntry entry : credentials) {
                        if (pid.equals(entry.getScopeRestrictionPid())) {
                            associatedResources.add(ctx.bind(I18N_CREDENTIALS));
                            break;
                        }
                    }
                }
                // Advise the user of any associated resources that are preventing the Scope Set from being deleted
                if (associatedResources.size() > 0) {
                    // Joins the labels with commas for the refusal message; with one label the
                    // result is just that label.
                    String resources = StringHelper.concat(associatedResources.toArray(), ","); //$NON-NLS-1$
                    ajaxResponse.error(ctx.bind(I18N_NOT_DELETED_BECAUSE_NOT_EMPTY, resources));
                    success = false;
                } else {
                    String name = scope.getDisplayName();
                    boolean deleted = api.deleteScopeSet(scope);
                    // Was the scope set removed?
                    if (deleted) {

                        // SSH keys of the set are removed only after the model deletion succeeded,
                        // so a failed delete leaves them in place.
                        ScopeSetSshKeyManager.deleteSshKeys(scope);

                        ajaxResponse.info(ctx.bind(I18N_DELETED, name));
                    } else {
                        // A false result from the delete is reported as not found.
                        ajaxResponse.error(ctx.bind(I18N_NOT_FOUND));
                        success = false;
                    }
                }
            }
        } catch (ModelApiException mae) {
            success = false;

            // Same placeholder handling as in _ajaxCreate: a ${i18n.key} message is reduced to key
            // and bound again. Unlike the generic catch, this path does not log the exception.
            String message = Messages.bind(mae, ctx.bind(I18N_NOT_DELETED));

            if (message.contains("${i18n.")) //$NON-NLS-1$
            {
                message = ctx.bind(message.substring(7, message.length() - 1));
            }

            ajaxResponse.error(message);
        } catch (Throwable t) {
            ajaxResponse.error(ctx.bind(I18N_NOT_DELETED));
            logger.error(NLS.bind(Messages.scope_set_error, pid), t);
            success = false;
        } finally {
            api.close();
        }

        ajaxResponse.setSuccess(success);
    }

    /**
     * This method sets the Scope Sets portion of the {@link AjaxResponse} payload.
     *
     * @param ajaxResponse
     *            The {@link AjaxResponse} instance.
     */
    public void _getScopeSets(AjaxResponse ajaxResponse) {

        // Boolean.valueOf treats only the text true, ignoring case, as true, so a missing or other
        // withCredentials value leaves credentials out.
        boolean success = true;
        // Should credentials be returned?
        boolean withCredentials = Boolean.valueOf(getHttpParameter("withCredentials")).booleanValue();

        // Declared outside the try so the finally can close the helper and the payload step can
        // see the array.
        ModelApiHelper api = null;
        JSONArray jsonScopeSetArray = null;
        Map<String, JSONObject> jsonScopeSetMap = null;

        String filter = getHttpParameter("filter");
        // A missing or blank filter falls back to SCOPESET; any value other than the four
        // constants, compared case-sensitively, matches no branch and yields an empty list.
        if (filter == null || filter.trim().isEmpty()) {
            filter = FILTER_SCOPESETS_DEFAULT; // set default
        }
        logger.info("User requested scope set list..."); //$NON-NLS-1$

        try {
            api = new ModelApiHelper();
            api.open();

            // The model returns the list already as JSON text; null means no payload is added
            // while success stays true.
            String response = api.getJsonScopeSetList();
            if (response != null) {
                if (withCredentials) {
                    // Created only when credentials are wanted; it maps each kept object's guid to
                    // that object so credentials can be attached after filtering.
                    jsonScopeSetMap = new HashMap<String, JSONObject>();
                }
                // Structure: JSON Array
                jsonScopeSetArray = new JSONArray(response);
                List<JSONObject> prunedList = new ArrayList<JSONObject>();

                // Default view: a name is kept unless, after trimming, it ends with either token;
                // kept names are not rewritten.
                if (FILTER_SCOPESETS_DEFAULT.equals(filter)) {
                    for (int i = 0; i < jsonScopeSetArray.length(); i++) {
                        JSONObject object = jsonScopeSetArray.getJSONObject(i);
                        // Do not return ScopeSets ending with "_XXCrt_".
                        String scopeName = object.getString("name").trim();
                        // For example Lab and Lab_2 are kept, while Lab_HMCCrt_ and Lab_VmwareCrt_
                        // are dropped.
                        if (!(scopeName.endsWith(TOKEN_HMC_SCOPESETS) || scopeName.endsWith(TOKEN_VMWARE_SCOPESETS))) {
                            prunedList.add(object);
                            // If required, add an empty list of credentials
                             if (withCredentials) {
                             // Each kept object starts with an empty credentials array that the
                             // access-entry pass below fills.
                             object.put("credentials", new JSONArray());
                             jsonScopeSetMap.put(object.getString("guid"), object);
                             }
                        }
                    }
                } else if (FILTER_SCOPESETS_HMCSCOPESET.equals(filter)) {
                    for (int i = 0; i < jsonScopeSetArray.length(); i++) {
                        JSONObject object = jsonScopeSetArray.getJSONObject(i);
                        // Only return ScopeSets ending with "_HMCCrt_".
                        String scopeName = object.getString("name");
                        if (scopeName != null) {
                            scopeName = scopeName.trim();
                            // HMC view keeps only names ending with the HMC token and rewrites
                            // name and displayName without it, e.g. Rack_HMCCrt_ becomes Rack;
                            // replace removes every occurrence of the token, not just the suffix.
                            if (scopeName.endsWith(TOKEN_HMC_SCOPESETS)) {
                                // JSONObject property name intended to be shown in the dropdown (remove HMC suffix).
                                scopeName = scopeName.replace(TOKEN_HMC_SCOPESETS, "");
                                object.put("name", scopeName);
                                object.put("displayName", scopeName);
                                prunedList.add(object);
                                // If required, add an empty list of credentials
                                 if (withCredentials) {
                                 object.put("credentials", new JSONArray());
                                 jsonScopeSetMap.put(object.getString("guid"), object);
                                 }
                            }
                        }
                    }
                } else if (FILTER_SCOPESETS_VMWARESCOPESET.equals(filter)) {
                    for (int i = 0; i < jsonScopeSetArray.length(); i++) {
                        JSONObject object = jsonScopeSetArray.getJSONObject(i);
                        // Only return ScopeSets ending with "_VmwareCrt_".
                        String scopeName = object.getString("name");
                        if (scopeName != null) {
                            scopeName = scopeName.trim();
                            // Vmware view works the same way with the Vmware token, e.g.
                            // Farm_VmwareCrt_ becomes Farm.
                            if (scopeName.endsWith(TOKEN_VMWARE_SCOPESETS)) {
                                // JSONObject property name intended to be shown in the dropdown (remove Vmware suffix).
                                scopeName = scopeName.replace(TOKEN_VMWARE_SCOPESETS, "");
                                object.put("name", scopeName);
                                object.put("displayName", scopeName);
                                prunedList.add(object);
                                // If required, add an empty list of credentials
                                if (withCredentials) {
                                object.put("credentials", new JSONArray());
                                jsonScopeSetMap.put(object.getString("guid"), object);
                                }
                            }
                        }
                    }
                } else if (FILTER_SCOPESETS_ALL.equals(filter)) {
                    for (int i = 0; i < jsonScopeSetArray.length(); i++) {
                        JSONObject object = jsonScopeSetArray.getJSONObject(i);
                        // Do not return ScopeSets ending with "AIX_HMCCrt_", "LINUX_HMCCrt_", "VIOS_HMCCrt_", "LINUX_VmwareCrt_" or "WINDOWS_VmwareCrt_".
                        String scopeName = object.getString("name");
                        // ALL view drops names ending with the AIX, LINUX or VIOS HMC tokens or
                        // the LINUX or WINDOWS Vmware tokens, checked on the untrimmed name; e.g.
                        // X_AIX_HMCCrt_ is dropped while Rack_HMCCrt_ is kept.
                        if (!(scopeName.endsWith("AIX" + TOKEN_HMC_SCOPESETS) || scopeName.endsWith("LINUX" + TOKEN_HMC_SCOPESETS)
                                || scopeName.endsWith("VIOS" + TOKEN_HMC_SCOPESETS) || scopeName.endsWith("LINUX" + TOKEN_VMWARE_SCOPESETS)
                                || scopeName.endsWith("WINDOWS" + TOKEN_VMWARE_SCOPESETS))) {
                            // Tokens need to be removed for enhanced readability
                            if (scopeName.endsWith(TOKEN_HMC_SCOPESETS)) {
                                // Remaining token names lose their token, so Rack_HMCCrt_ is
                                // listed as Rack alongside plain names.
                                scopeName = scopeName.replace(TOKEN_HMC_SCOPESETS, "");
                                object.put("name", scopeName);
                                object.put("displayName", scopeName);
                            } else if (scopeName.endsWith(TOKEN_VMWARE_SCOPESETS)) {
                                scopeName = scopeName.replace(TOKEN_VMWARE_SCOPESETS, "");
                                object.put("name", scopeName);
                                object.put("displayName", scopeName);
                            }
                            // The decorated list is still intended to be shown in the dropdown (remove relevant Crt suffix).
                            prunedList.add(object);
                            // If required, add an empty list of credentials
                            if (withCredentials) {
                                object.put("credentials", new JSONArray());
                                jsonScopeSetMap.put(object.getString("guid"), object);
                            }
                        }
                    }
                }

                if (withCredentials) {
                    // Add credentials to existing JSON scope sets
                    List<AccessEntry> accessEntries = api.getAccessEntries();

                    // A null access-entry list is skipped and the kept sets keep empty credential
                    // arrays.
                    Iterator<AccessEntry> accessEntryIterator = (accessEntries != null) ? accessEntries.iterator() : null;
                    if (accessEntryIterator != null) {
                        while (accessEntryIterator.hasNext()) {
                            AccessEntry accessEntry = accessEntryIterator.next();

                            ScopeSet scopeSetRestriction = accessEntry.getScopeRestriction();

                            if (scopeSetRestriction != null) {
                                // Matches an entry to a set by comparing the restriction's pid
                                // with the guid key stored above; entries for filtered-out sets or
                                // without a restriction are skipped.
                                if (jsonScopeSetMap.containsKey(scopeSetRestriction.getPid())) {
                                    JSONObject jsonScopeSet = jsonScopeSetMap.get(scopeSetRestriction.getPid());
                                    JSONArray jsonCredentials = jsonScopeSet.getJSONArray("credentials");

                                    CredentialBean credentialBean = new CredentialBean(accessEntry);
                                    // The same object held in prunedList is changed, so the
                                    // credentials show up in the returned array.
                                    jsonCredentials.add(credentialBean.toJSON());
                                }
                            }
                        }
                    }
                }

                // Sort by name
                Collections.sort(prunedList, new SortByScopeSetName());
                // Replace the original JSONArray with the filtered, sorted list.
                jsonScopeSetArray = new JSONArray(prunedList);
            }
        } catch (Exception e) {
            // Any failure, such as a JSON read that throws, drops the payload, sets the
            // not-acquired message and the exception, and marks failure.
            logger.error("Unexpected error", e); //$NON-NLS-1$
            ajaxResponse.error(getWebContext().bind(I18N_NOT_ACQUIRED));
            ajaxResponse.setException(e);
            success = false;
        } finally {
            if (api != null) {
                try {
                    // Errors from close are swallowed so they cannot replace the result.
                    api.close();
                } catch (Exception e) {
                    // Ignored
                }
            }
        }

        // The sorted list is added under scopeSets only on success; sorting used the names after
        // token removal, so Rack_HMCCrt_ sorts as Rack.
        if (success && jsonScopeSetArray != null) {
            ajaxResponse.addPayload("scopeSets", jsonScopeSetArray);
        }

        logger.info("...scope set list will be returned (success: " + success + ")."); //$NON-NLS-1$ //$NON-NLS-2$

        ajaxResponse.setSuccess(success);
    }

    /**
     * This method sets the Scope Set portion of the {@link AjaxResponse} payload.
     *
     * @param ajaxResponse
     *            The {@link AjaxResponse} instance.
     */
    public void _getScopeSet(AjaxResponse ajaxResponse) {

        // Starts false, unlike _getScopeSets, so only a found and converted set reports success.
        boolean success = false;
        String name = getHttpParameter("name");
        boolean withCreds = Boolean.valueOf(getHttpParameter("withCredentials")).booleanValue();

        ModelApiHelper api = null;
        ScopeSet scopeSet = null;
        IWebContext ctx = getWebContext();

        logger.info("User requested scope set (name: " + name + ")..."); //$NON-NLS-1$ //$NON-NLS-2$

        // A null name skips the model entirely and answers not found with (null) appended.
        if (name != null) {
            try {
                api = new ModelApiHelper();
                api.open();

                // Keep it simple. Ask for the scope set by name.
                scopeSet = api.getScopeSet(name);
                // The name parameter is passed to the same getScopeSet call that the action
                // handlers use with a pid; a null result is reported as not found with the name
                // appended.
                success = scopeSet != null;
                if (!success) {
                    ajaxResponse.error(ctx.bind(I18N_NOT_FOUND) + " (" + name + ")");
                }
            } catch (Exception e) {
                logger.error("Unexpected error", e); //$NON-NLS-1$
                ajaxResponse.error(getWebContext().bind(I18N_NOT_ACQUIRED));
                ajaxResponse.setException(e);
            } finally {
                if (api != null) {
                    try {
                        api.close();
                    } catch (Exception e) {
                        // Ignored
                    }
                }
            }

            // Conversion happens after this helper is closed; scopeSetAsJSON opens its own
            // ModelApiHelper to read the scope limit and credentials.
            if (success) {
                try {
                    // Structure: JSON Object
                    JSONObject jsonScopeSet = scopeSetAsJSON(scopeSet, withCreds);
                    // Logs the whole JSON object at info level before adding it under scopeSet.
                    logger.info("result:" + jsonScopeSet.toString());
                    ajaxResponse.addPayload("scopeSet", jsonScopeSet);
                } catch (JSONException jsonException) {
                    // A conversion failure turns success false but adds no error message to the
                    // response.
                    success = false;
                    logger.error("Unable to build JSON from ScopeSet.", jsonException); //$NON-NLS-1$
                }
            }
        } else {
            ajaxResponse.error(ctx.bind(I18N_NOT_FOUND) + " (null)");
        }

        logger.info("...scope set will be returned (success: " + success + ")."); //$NON-NLS-1$ //$NON-NLS-2$

        ajaxResponse.setSuccess(success);
    }

    /**
     * This method converts the given ScopeSet instance to JSON object bean.
     *
     * @param scopeSet
     *            The instance to convert into a JSON object.
     * @param withCredentials
     *            Whether the credential list is part of the JSON object.
     * @return JSON object bean matching the given ScopeSet.
     *
     * @exception NullPointerException
     *                If the scopeSet parameter is <code>null</code>.
     * @exception JSONException
     *                if scope set cannot be converted to JSONObject.
     */
    public static JSONObject scopeSetAsJSON(ScopeSet scopeSet, boolean withCredentials) throws JSONException {
        // Wraps the set in a one-element list and reuses scopeSetsAsJSON, so the single object
        // gets the same fields and credential handling; index 0 is that object.
        JSONObject jsonScopeSet = null;

        // Validation
        if (scopeSet != null) {
            List<ScopeSet> jsonScopeSetList = new ArrayList<ScopeSet>();
            JSONArray jsonScopeSetArray = null;
            jsonScopeSetList.add(scopeSet);

            jsonScopeSetArray = scopeSetsAsJSON(jsonScopeSetList, withCredentials);
            jsonScopeSet = jsonScopeSetArray.getJSONObject(0);
        } else {
            // A null set throws here instead of returning null.
            throw new NullPointerException("Could not convert scope set to JSON: null scope set.");
        }

        return jsonScopeSet;
    }

    /**
     * This method converts the given ScopeSet List to JSONArray bean.
     *
     * @param scopeSetList
     *            The List instance to convert into a JSONArray.
     * @param withCredentials
     *            the information (credential list) is part of the API (JSON) response.
     * @return JSON array matching the given ScopeSet List.
     *
     * @exception NullPointerException
     *                If the scopeSetList parameter is <code>null</code>.
     * @exception JSONException
     *                if scope set cannot be converted to JSONObject.
     */
    public static JSONArray scopeSetsAsJSON(List<ScopeSet> scopeSetList, boolean withCredentials) throws JSONException {
        // Structure: JSON Array
        JSONArray jsonScopeSetArray = null;
        // Maps each pid to its JSON object so access entries can be attached after the first pass.
        Map<String, JSONObject> jsonScopeSetMap = null;

        ModelApiHelper api = null;

        // Validation
        if (scopeSetList != null) {
            try {
                api = new ModelApiHelper();
                // Opened per call; the finally closes it even when a JSON step fails.
                api.open();

                jsonScopeSetArray = new JSONArray();
                jsonScopeSetMap = new HashMap<String, JSONObject>();
                // Read once and copied into every object as scopeSetRecommendedIPCount.
                int scopeLimit = api.getScopeSetLimit();
                for (ScopeSet scopeSet : scopeSetList) {
                    // Null entries in the list are skipped, so the array can be shorter than the
                    // list.
                    if (scopeSet != null) {
                        JSONObject jsonScopeSet = new JSONObject();

                        boolean isEnabled = scopeSet.isEnabled();
                        String pid = scopeSet.getPid();
                        String name = scopeSet.getName();
                        String displayName = scopeSet.getDisplayName();
                        long lastModified = scopeSet.getLastModified();
                        File sshKey = ScopeSetSshKeyManager.getScopeSetPrivateKey(scopeSet);
                        // hasSSHKey is true when a private key file is found for the set.
                        boolean hasSSHKey = sshKey != null;
                        long scopeSetCount = scopeSet.getScopeSetCount();
                        // A null pid, name or displayName is written as JSON null rather than left
                        // out.
                        jsonScopeSet.put("pid", (pid != null) ? pid : JSONObject.NULL);
                        jsonScopeSet.put("name", (name != null) ? name : JSONObject.NULL);
                        jsonScopeSet.put("displayName", (displayName != null) ? displayName : JSONObject.NULL);
                        jsonScopeSet.put("lastModified", lastModified);
                        jsonScopeSet.put("hasSSHKey", hasSSHKey);
                        jsonScopeSet.put("scopeSetCount", scopeSetCount);
                        jsonScopeSet.put("scopeSetRecommendedIPCount", scopeLimit);
                        jsonScopeSet.put("enabled", isEnabled);

                        // Handle scope elements
                        if (scopeSet.getScopeElements() != null) {
                            JSONArray arrayElements = new JSONArray();
                            for (ScopeElement element : scopeSet.getScopeElements()) {
                                JSONObject jsonElement = new JSONObject();
                                jsonElement.put("type", element.getType());
                                jsonElement.put("externalForm", element.toExternalForm());
                                jsonElement.put("displayName", element.getDisplayName());
                                jsonElement.put("pid", element.getPid());
                                jsonElement.put("name", element.getName());
                                arrayElements.put(jsonElement);
                            }
                            jsonScopeSet.put("scopeElements", arrayElements);
                        }

                        // Sets sharing a pid share one map entry, so credentials for that pid land
                        // only on the last such object.
                        jsonScopeSetMap.put(scopeSet.getPid(), jsonScopeSet);

                        jsonScopeSetArray.add(jsonScopeSet);

                        // If required, add an empty list of credentials
                        if (withCredentials) {
                            // The empty array is placed before the access-entry pass, so every
                            // returned set has a credentials key even with no matching entries.
                            jsonScopeSet.put("credentials", new JSONArray());
                        }
                    }
                }

                // Credentials are read only when asked for and when at least one set was
                // converted.
                if (withCredentials && !jsonScopeSetArray.isEmpty()) {
                    // Add credentials to current scope sets
                    List<AccessEntry> accessEntries = api.getAccessEntries();

                    Iterator<AccessEntry> accessEntryIterator = (accessEntries != null) ? accessEntries.iterator() : null;
                    if (accessEntryIterator != null) {
                        while (accessEntryIterator.hasNext()) {
                            AccessEntry accessEntry = accessEntryIterator.next();

                            ScopeSet scopeSetRestriction = accessEntry.getScopeRestriction();

                            if (scopeSetRestriction != null) {
                                // Entries restricted to sets outside this list, or with no
                                // restriction, are ignored.
                                if (jsonScopeSetMap.containsKey(scopeSetRestriction.getPid())) {
                                    JSONObject jsonScopeSet = jsonScopeSetMap.get(scopeSetRestriction.getPid());
                                    JSONArray jsonCredentials = jsonScopeSet.getJSONArray("credentials");

                                    CredentialBean credentialBean = new CredentialBean(accessEntry);
                                    jsonCredentials.add(credentialBean.toJSON());
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Unexpected error", e); //$NON-NLS-1$
                // Any failure, even an unchecked one from the model or key manager, reaches the
                // caller as a JSONException wrapping the cause.
                throw new JSONException(e);
            } finally {
                if (api != null) {
                    try {
                        api.close();
                    } catch (Exception e) {
                        // Ignored
                    }
                }
            }
        } else {
            // A null list throws here instead of returning null or an empty array.
            throw new NullPointerException("Could not convert ScopeSet List to JSONArray: the given List is null.");
        }

        return jsonScopeSetArray;
    }

    /**
     * Orders scope set objects by their name field with String.compareTo, which is case-sensitive:
     * Zeta sorts before alpha because uppercase letters have lower code units.
     */
    private class SortByScopeSetName implements Comparator<JSONObject> {
        // Use the name field for sorting the list of scopesets
        @Override
        public int compare(JSONObject a, JSONObject b) {
            try {
                String aName = a.getString("name");
                String bName = b.getString("name");
                // result = positive if this string is greater than the string argument, negative if this string is less than the parameter, and zero if they are equal.
                return aName.compareTo(bName);
            } catch (JSONException e) {
                logger.error("Scope set name compare failed", e);
                // An object whose name cannot be read compares as equal to anything, so its
                // position is not decided by name.
                return 0;
            }
        }
    }

}
