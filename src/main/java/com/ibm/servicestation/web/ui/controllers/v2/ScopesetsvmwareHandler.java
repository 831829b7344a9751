/*
 * Serves the browser's AJAX commands for VMware dynamic scope sets. Each such set is a primary
 * scope set whose stored name ends with the _VmwareCrt_ token, plus Linux and Windows companion
 * scope sets named by swapping in their own tokens, each with a credential restricted to it.
 * authorizeCommand maps every command name to a permission on the discovery scopes resource, and
 * each _ajax method writes its messages, field errors and success flag into the AjaxResponse it is
 * given. Create and the three credential tests all start from validateCreateInputs, so they share
 * one set of form parameters and error keys. Create, delete and both discovery starters find the
 * related sets only by deriving names from the primary's name, so the token constants must match
 * between creation and lookup.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.credentials.ICredentialsTest;
import com.ibm.servicestation.discovery.ScopeSetSshKeyManager;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.IpAddressScope;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.CredentialBean;
import com.ibm.servicestation.web.ui.beans.DiscoveryHelper;
import com.ibm.servicestation.web.ui.beans.ModelApiHelper;
import com.ibm.servicestation.web.ui.controllers.V2Controller;
import com.ibm.servicestation.web.ui.validation.CheckIpv4OrHostname;
import com.ibm.servicestation.web.ui.validation.CheckKnownHostname;
import com.ibm.servicestation.web.ui.validation.CheckPassword;
import com.ibm.servicestation.web.ui.validation.CheckScopeSetName;
import com.ibm.servicestation.web.ui.validation.CheckSshKey;
import com.ibm.servicestation.web.ui.validation.InputValidator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.osgi.util.NLS;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Keeps no request state in fields of its own; every public _ajax method fills the AjaxResponse it
 * receives and ends by setting that response's success flag, which is where callers read the
 * outcome.
 */
@SuppressWarnings("nls")
public class ScopesetsvmwareHandler extends AbstractHandler {
    /* The copyright notice. */
    public static final String COPYRIGHT = "Example Corp Confidential\n" +
                                           "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
                                           "(C) Copyright Example Corp. 2011, 2022"; //$NON-NLS-1$

    /**
     * Named after the class that contains this line, found through MethodHandles.lookup() instead
     * of a class literal.
     */
    private static final Log logger = Log.getLog(MethodHandles.lookup()
                                                              .lookupClass());

    /**
     * Message keys, not text: each one is resolved through ctx.bind, sometimes with an argument
     * such as a base scope set name, an element display name or an IP address.
     */
    private static final String I18N_SSH_KEY_NOT_SAVED                 = "labelDiscoCredsSSHKeyNotSaved";
    private static final String I18N_NOT_FOUND                         = "labelScopeSetNotFound";
    private static final String I18N_CREATED                           = "labelVmwareScopeSetCreated";
    private static final String I18N_NOT_CREATED                       = "labelScopeSetNotCreated";
    private static final String I18N_DELETED                           = "labelVmwareScopeSetDeleted";
    private static final String I18N_NOT_DELETED                       = "labelScopeSetNotDeleted";
    private static final String I18N_DISCO_STARTED                     = "labelVmwareScopeSetDiscoveryStarted";
    private static final String I18N_DISCO_NOT_STARTED                 = "labelScopeSetDiscoveryNotStarted";
    private static final String I18N_VMWARE_NOT_PART_DELETED           = "labelErrorVmwareNotDeletedScope";
    private static final String I18N_DUPLICATED_CRED                   = "labelErrorDuplicateAccessEntry";
    private static final String I18N_DUPLICATED_SCOPESET               = "labelErrorVmwareDuplicateScopeSet";
    private static final String I18N_CREDENTIAL_TEST_ERROR             = "labelDiscoCredsTestError";
    private static final String I18N_CREDENTIAL_VMWARE_VALID           = "labelDiscoVmwareCredsVmwareValid";
    private static final String I18N_CREDENTIAL_VMWARE_INVALID         = "labelDiscoVmwareCredsVmwareInvalid";
    private static final String I18N_CREDENTIAL_LINUX_VALID            = "labelDiscoVmwareCredsLinuxValid";
    private static final String I18N_CREDENTIAL_LINUX_INVALID          = "labelDiscoVmwareCredsLinuxInvalid";
    private static final String I18N_CREDENTIAL_WINDOWS_VALID          = "labelDiscoVmwareCredsWindowsValid";
    private static final String I18N_CREDENTIAL_WINDOWS_INVALID        = "labelDiscoVmwareCredsWindowsInvalid";
    private static final String I18N_CREDENTIAL_IP_ADDRESS_TEST_ERROR  = "labelDiscoCredsIPAddrMustSpecify";
    /**
     * The moved message receives the part of the credential's display name that comes before the
     * scope set eyecatcher.
     */
    private static final String I18N_MOVED                             = "labelDiscoCredsMoved";
    private static final String I18N_NOT_MOVED                         = "labelDiscoCredsNotMoved";
    private static final String I18N_PASSWORD_NOT_MATCHED              = "labelConfirmationPasswordMustMatch";
    private static final String I18N_FORM_HAS_ERRORS                   = "labelFormHasErrors";

    /**
     * Suffix that marks the primary scope set, e.g. form name "lab" is stored as "lab_VmwareCrt_".
     * Both companion tokens end with this same text, so removing it from a companion name leaves
     * the OS part behind: "lab_LINUX_VmwareCrt_" becomes "lab_LINUX".
     */
    private final static String SCOPESET_NAME_VMWARE_TOKEN = "_VmwareCrt_";
    /**
     * Companion tokens replace the primary token to form the Linux and Windows scope set names.
     * The delete handler also uses the Linux one as a suffix test to decide which deleted scope
     * set has SSH keys to remove.
     */
    private final static String SCOPESET_NAME_VMWARE_TOKEN_LINUX = "_LINUX_VmwareCrt_";
    private final static String SCOPESET_NAME_VMWARE_TOKEN_WINDOWS = "_WINDOWS_VmwareCrt_";
    /**
     * Separator placed between the user's credential name and the form's scope set name in
     * generated credential names. The move handler cuts a credential's display name at its first
     * occurrence.
     */
    private final static String CREDENTIALS_NAME_SCOPESET_EYECATCHER = "_SCOPESET_";
    /**
     * Credential name suffixes per target. The Linux and Windows ones reuse the scope set tokens,
     * so credential "root" on scope set "lab" is named "root_SCOPESET_lab_LINUX_VmwareCrt_".
     */
    private static final String CREDENTIALS_NAME_VMWARE_TOKEN_VMWARE = "_VMWARE_VmwareCrt_";
    private final static String CREDENTIALS_NAME_VMWARE_TOKEN_LINUX = SCOPESET_NAME_VMWARE_TOKEN_LINUX;
    private final static String CREDENTIALS_NAME_VMWARE_TOKEN_WINDOWS = SCOPESET_NAME_VMWARE_TOKEN_WINDOWS;
    /**
     * Auth class names stored on the created access entries: the default one for the VMware and
     * Linux credentials, the Windows one only for the Windows credential.
     */
    private static final String CREDENTIAL_DEFAULT_HOST_AUTH = "com.collation.platform.security.auth.HostAuth";
    private static final String CREDENTIAL_WINDOWS_HOST_AUTH = "com.collation.platform.security.auth.WindowsHostAuth";
    /**
     * Form field names read with getHttpParameter. They are also the keys of the JSON errors
     * payload, so each message is tied to the field it concerns.
     */
    private static final String HTTP_PARAMETER_NAME = "name";
    private static final String HTTP_PARAMETER_VMWARE_CRED_NAME = "HostAuth_name";
    private static final String HTTP_PARAMETER_VMWARE_IP_ADDRESS = "aaddr";
    private static final String HTTP_PARAMETER_VMWARE_USERNAME = "HostAuth_username";
    private static final String HTTP_PARAMETER_VMWARE_PASSWORD = "HostAuth_password";
    private static final String HTTP_PARAMETER_VMWARE_PASSWORD_CONFIRM = "HostAuth_password_confirm";
    private static final String HTTP_PARAMETER_LINUX_USERNAME = "HostAuthLinux_username";
    private static final String HTTP_PARAMETER_LINUX_CRED_NAME = "HostAuthLinux_name";
    private static final String HTTP_PARAMETER_LINUX_PASSWORD = "HostAuthLinux_password";
    private static final String HTTP_PARAMETER_LINUX_PASSWORD_CONFIRM = "HostAuthLinux_password_confirm";
    private static final String HTTP_PARAMETER_LINUX_PASSWORD_AUTHTYPE = "HostAuthLinux_authtype";
    /**
     * Multipart file field that carries the uploaded private key. The validation, test and save
     * paths each read it through getFileInputStreamFromMultipartRequest.
     */
    private static final String HTTP_PARAMETER_LINUX_KEY = "HostAuthLinux_sshKey@0";
    private static final String HTTP_PARAMETER_LINUX_IP_ADDRESS = "aaddrlinux";
    private static final String HTTP_PARAMETER_WINDOWS_USERNAME = "HostAuthWindows_username";
    private static final String HTTP_PARAMETER_WINDOWS_CRED_NAME = "HostAuthWindows_name";
    private static final String HTTP_PARAMETER_WINDOWS_PASSWORD = "HostAuthWindows_password";
    private static final String HTTP_PARAMETER_WINDOWS_PASSWORD_CONFIRM = "HostAuthWindows_password_confirm";
    private static final String HTTP_PARAMETER_WINDOWS_IP_ADDRESS = "aaddrwindows";
    /**
     * Used with String.matches, which must cover the whole name, so a name qualifies only if it
     * ends with the Linux or Windows token. "lab_LINUX_VmwareCrt_" matches, while "lab_VmwareCrt_"
     * and "lab_LINUX_VmwareCrt_x" do not. Only the element discovery path uses it, together with a
     * startsWith test on the base name.
     */
    private static final String REGEX_VMWARE_VIRTUAL_MACHINE_SUFFIX = "(.*)" + SCOPESET_NAME_VMWARE_TOKEN_LINUX +
                                                                        "|" + "(.*)" + SCOPESET_NAME_VMWARE_TOKEN_WINDOWS;

    /**
     * Hands the controller to AbstractHandler; nothing else is set up here.
     */
    public ScopesetsvmwareHandler(V2Controller controller) {
        super(controller);
    }

    /**
     * Grants a command only when the user is logged in and UserContext.authorize accepts the
     * permission mapped to it. Any exception from that check is logged and yields false. A command
     * name with no case below also yields false, because permission stays null and authorize is
     * never called.
     */
    @Override
    public boolean authorizeCommand(String command) {
        boolean authorized = false;

        if (isUserLoggedIn()) {
            try {
                UserPermission permission = null;
                // All commands share the /admin/discovery/scopes resource and differ only in
                // action: the two reads need READ, create and the three credential tests need
                // CREATE, delete needs DELETE, move needs UPDATE, and toggle and both discovery
                // starts need EXECUTE.
                switch (command) {
                case "ajaxCreate":
                    permission = new UserPermission("/admin/discovery/scopes", Action.CREATE);

                    // Commands that change state or run a test are limited to POST. getScopeSet
                    // and getScopeSets set no method limit here.
                    setHttpAuthorizedMethods("POST");
                    break;
                case "getScopeSet":
                    permission = new UserPermission("/admin/discovery/scopes", Action.READ);

                    break;
                case "getScopeSets":
                    permission = new UserPermission("/admin/discovery/scopes", Action.READ);

                    break;
                case "ajaxDelete":
                    permission = new UserPermission("/admin/discovery/scopes", Action.DELETE);

                    setHttpAuthorizedMethods("POST");
                    break;
                case "ajaxToggle":
                    permission = new UserPermission("/admin/discovery/scopes", Action.EXECUTE);

                    setHttpAuthorizedMethods("POST");
                    break;
                case "ajaxDiscoverScopeSet":
                    permission = new UserPermission("/admin/discovery/scopes", Action.EXECUTE);

                    setHttpAuthorizedMethods("POST");
                    break;
                case "ajaxDiscoverScopeElement":
                    permission = new UserPermission("/admin/discovery/scopes", Action.EXECUTE);

                    setHttpAuthorizedMethods("POST");
                    break;
                case "ajaxTestVmwareCredential":
                    permission = new UserPermission("/admin/discovery/scopes", Action.CREATE);

                    setHttpAuthorizedMethods("POST");
                    break;
                case "ajaxTestLinuxCredential":
                    permission = new UserPermission("/admin/discovery/scopes", Action.CREATE);

                    setHttpAuthorizedMethods("POST");
                    break;
                case "ajaxTestWindowsCredential":
                    permission = new UserPermission("/admin/discovery/scopes", Action.CREATE);

                    setHttpAuthorizedMethods("POST");
                    break;
                case "ajaxMoveCredential":
                    permission = new UserPermission("/admin/discovery/scopes", Action.UPDATE);

                    setHttpAuthorizedMethods("POST");
                    break;
                }
                // authorized becomes true only when authorize returns without throwing; a throw
                // skips this line and lands in the catch.
                if (permission != null) {
                    UserContext.authorize(permission);

                    authorized = true;
                }
            } catch (Exception e) {
                logger.warn("Unauthorized (command: " + command + ").", e);
            }
        }
        return authorized;
    }

    /**
     * Starts one discovery job for a primary VMware scope set, identified by the entity id,
     * together with its Linux and Windows companions. The primary goes into the list first. Then
     * come the scope sets whose names equal the primary's name with a companion token in its place.
     */
    public void _ajaxDiscoverScopeSet(AjaxResponse ajaxResponse) {
        IWebContext ctx = getWebContext();
        boolean success = true;
        // The entity id is the pid of the primary VMware scope set.
        String pid = ctx.getEntityId();
        String user = getUserName();
        ModelApiHelper api = null;
        DiscoveryHelper disco = new DiscoveryHelper();
        ArrayList<ScopeSet> vmwareList = new ArrayList<ScopeSet>();

        // Both helpers are opened before the try and closed in its finally, so they are released
        // on every exit, including a not-found scope set.
        disco.open();
        api = new ModelApiHelper();
        api.open();
        try {
            ScopeSet vmwareScopeSet = api.getScopeSet(pid);

            // An unknown pid ends the request with a not-found error and starts no job.
            if (vmwareScopeSet == null) {
                ajaxResponse.error(ctx.bind(I18N_NOT_FOUND));
                success = false;
            } else {
                String originalName = vmwareScopeSet.getName();
                // Base name without the token, e.g. "lab_VmwareCrt_" becomes "lab". It is the name
                // given to the job.
                String name = originalName.replace(SCOPESET_NAME_VMWARE_TOKEN, "");

                vmwareList.add(vmwareScopeSet);//add the main VMware ScopeSet to list for discovery

                //add the associated ScopeSets to add to vmwareList for disco
                //Virtual machine
                try {
                    // Missing companions are not an error: the list then holds only the primary. A
                    // failure of the lookup itself sets success false and skips the job without
                    // adding a message to the response.
                    vmwareList.addAll(getCompanionScopeSets(api, originalName));
                } catch (Exception e) {
                    success = false;
                    logger.warn("Not able to retrieve the virtual machine scopeSets");
                }
                if (success) {
                    // The filter drops names that contain the primary's full name, so only
                    // companions are logged. For "lab_VmwareCrt_", "lab_LINUX_VmwareCrt_" is kept
                    // because it does not contain that text.
                    logger.debug("Scope set discovery started for VMware scope set: " + originalName +//
                                 "\n    associated virtual machine Scope Sets: " +
                                 vmwareList.stream()
                                           .filter(x -> !x.getName()
                                                          .contains(originalName))
                                           .map(x -> x.getName() + ", ")
                                           .collect(Collectors.joining()));
                    // The job receives the base name and the full list with the primary first; the
                    // info message shows the same base name.
                    disco.startVMwareDiscoveryJob(user, name, vmwareList);
                    ajaxResponse.info(ctx.bind(I18N_DISCO_STARTED, name));
                }
            }
        } catch (Throwable t) {
            // Any failure here, including one from starting the job, becomes a generic not-started
            // message, while the pid and the stack trace go to the log.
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
     * Starts a discovery job limited to one scope element of a VMware scope set. The entity id
     * here is the element's pid, not a scope set's. The owning scope set is loaded through the
     * element, its base name becomes the job name, and the Linux and Windows companions are
     * gathered by pattern. Unlike the scope set variant, the primary is not put in the list; the
     * element is passed to the job separately.
     */
    public void _ajaxDiscoverScopeElement(AjaxResponse ajaxResponse) {
        IWebContext ctx = getWebContext();
        boolean success = true;
        String pid = ctx.getEntityId();
        String user = getUserName();
        ModelApiHelper api = null;
        DiscoveryHelper disco = new DiscoveryHelper();
        ArrayList<ScopeSet> vmwareList = new ArrayList<ScopeSet>();

        disco.open();
        api = new ModelApiHelper();
        api.open();
        try {
            ScopeElement scopeElement = api.getScopeElement(pid);

            if (scopeElement == null) {
                ajaxResponse.error(ctx.bind(I18N_NOT_FOUND));
                success = false;
            } else {
                String associatedScopeSetPid = scopeElement.getScopeSetPid();
                // The owner is loaded with getScopeSetUserThread, and its result is used without a
                // null test. A missing owner therefore ends in the Throwable catch with the
                // not-started message.
                ScopeSet associatedScopeSet = api.getScopeSetUserThread(associatedScopeSetPid);
                String originalName = associatedScopeSet.getName();
                // Base name for the job and for the companion search, e.g. "lab_VmwareCrt_" gives
                // "lab".
                String name = originalName.replace(SCOPESET_NAME_VMWARE_TOKEN, "");
                //add the associated ScopeSets to add to vmwareList for disco
                //Virtual machine
                try {
                    // Companions are found by prefix plus pattern rather than by the exact swapped
                    // names that getCompanionScopeSets uses. A set is kept when its name begins
                    // with the base name and ends with a Linux or Windows token, so
                    // "lab_LINUX_VmwareCrt_" qualifies for base "lab".
                    List<ScopeSet> scopeSetList = api.getScopeSets(false);
                    for (ScopeSet virtualMachineScopeSet : scopeSetList) {
                        String scopeSetName = virtualMachineScopeSet.getName();
                        if (scopeSetName.startsWith(name) && scopeSetName.matches(REGEX_VMWARE_VIRTUAL_MACHINE_SUFFIX)) {

                            vmwareList.add(virtualMachineScopeSet);
                        }
                    }
                } catch (Exception e) {
                    success = false;
                    logger.warn("Not able to retrieve the virtual machine scopeSets");
                }
                if (success) {
                    logger.debug("Scope Element discovery started for VMware Scope Set " + originalName +//
                                 "\n    selected Scope Element: " + scopeElement.getDisplayName() +//
                                 "    associated virtual machine Scope Sets: " +
                                 vmwareList.stream()
                                           .filter(x -> !x.getName()
                                                          .contains(originalName))
                                           .map(x -> x.getName() + " ")
                                           .collect(Collectors.joining()));

                    // The element and the companion list go to the job. The info message names the
                    // element's display name, not the base name.
                    disco.startVMwareDiscoveryJob(user, name, scopeElement, vmwareList);
                    ajaxResponse.info(ctx.bind(I18N_DISCO_STARTED,
                                               scopeElement.getDisplayName()));
                }
            }
        } catch (Throwable t) {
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
     * Deletes the primary VMware scope set named by the entity id, its companions, and every
     * credential restricted to any of them. Credentials are removed first, then the scope sets,
     * primary first. Failures on credentials are only logged and failures on companions only
     * warned; only a failed delete of the primary marks the request as failed.
     */
    public void _ajaxDelete(AjaxResponse ajaxResponse) {
        IWebContext ctx = getWebContext();
        boolean success = true;
        String pid = ctx.getEntityId();
        ModelApiHelper api = null;
        String strVmwareName = null;

        api = new ModelApiHelper();
        api.open();
        try {
            ScopeSet vmwareScopeSet = api.getScopeSet(pid);

            if (vmwareScopeSet == null) {
                ajaxResponse.error(ctx.bind(I18N_NOT_FOUND));
                success = false;
            } else {
                strVmwareName = vmwareScopeSet.getName();
                ArrayList<ScopeSet> vmwareScopeSetList = new ArrayList<ScopeSet>();

                vmwareScopeSetList.add(vmwareScopeSet);
                // Companions are matched by exact swapped name. The primary sits at index 0 for
                // ordering only; the loop below recognises it by its name.
                vmwareScopeSetList.addAll(getCompanionScopeSets(api, strVmwareName));
                // A null list skips credential removal entirely and goes straight to deleting the
                // scope sets.
                List<AccessEntry> credentials = api.getAccessEntries();
                //for  credentials
                if (credentials != null) {
                    for (ScopeSet vmwareScopeSetLoop : vmwareScopeSetList) {
                        for (AccessEntry credential : credentials) {
                            // A credential belongs to a scope set when its scope restriction pid
                            // equals the set's pid. Each delete failure is logged and the loops
                            // continue with the next credential.
                            if (vmwareScopeSetLoop.getPid()
                                                  .equals(credential.getScopeRestrictionPid())) {
                                try {
                                    api.deleteAccessEntry(credential);
                                    logger.debug("VMware Dynamic Scope Set Credential " + credential.getName() +//
                                                 " deleted");
                                } catch (Exception e) {
                                    logger.warn("Not able to delete VMware Credential " + credential.getName() +//
                                                " associated to VMware Scope Set " + vmwareScopeSetLoop.getName());
                                }
                            }
                        }
                    }
                }
                for (ScopeSet vmwareScope : vmwareScopeSetList) {
                    String name = vmwareScope.getDisplayName(); //store copy of name before deleting
                    // deleteScopeSet reports failure through its return value, handled in the else
                    // branch; exceptions go to the catch blocks at the end of the method.
                    boolean deleteSuccess = api.deleteScopeSet(vmwareScope);
                    String scopeName = vmwareScope.getName();
                    if (deleteSuccess) {
                        // Only a deleted Linux companion has its SSH keys removed, and only after
                        // its scope set is gone; a failed delete leaves the keys in place.
                        if (scopeName.endsWith(SCOPESET_NAME_VMWARE_TOKEN_LINUX)) {
                            ScopeSetSshKeyManager.deleteSshKeys(vmwareScope);
                        }
                        logger.debug("VMware Dynamic Scope Set " + scopeName + " deleted");
                    } else {
                        // The primary is recognised by its full stored name. Its failure is an
                        // error and fails the request. A companion's failure is only a warning
                        // such as "Not able to delete virtual machine: lab_LINUX", because
                        // removing the primary token leaves the OS part of the name.
                        if (strVmwareName.equals(scopeName)) {
                            ajaxResponse.error(ctx.bind(I18N_VMWARE_NOT_PART_DELETED,
                                                        name.replace(SCOPESET_NAME_VMWARE_TOKEN, "")));
                            success = false;
                        } else {
                            ajaxResponse.warn("Not able to delete virtual machine: " +
                                              name.replace(SCOPESET_NAME_VMWARE_TOKEN, ""));
                        }
                    }
                }
                // The info message shows the base name, e.g. "lab".
                if (success) {
                    ajaxResponse.info(ctx.bind(I18N_DELETED,
                                               vmwareScopeSet.getName()
                                                             .replace(SCOPESET_NAME_VMWARE_TOKEN, "")));
                }
            }
        } catch (ModelApiException mae) {
            success = false;
            // Messages.bind builds text from the model exception, with the not-deleted text as its
            // second argument. When the result contains "${i18n.", the code drops the first 7
            // characters (the length of that prefix) and the last character, then binds what is
            // left as a key: "${i18n.labelX}" becomes "labelX".
            String message = Messages.bind(mae, ctx.bind(I18N_NOT_DELETED));

            if (message.contains("${i18n.")) {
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
     * Creates a VMware dynamic scope set from the form: the primary scope set with an IP address
     * element, its Linux and Windows companions, the VMware credential and, when named, the Linux
     * and Windows credentials. When validateCreateInputs returns errors, nothing is written and
     * the errors go back as payload. The steps run in order with no rollback, so a failure part
     * way leaves whatever was already created.
     */
    public void _ajaxCreate(AjaxResponse ajaxResponse) {
        boolean success = true;
        IWebContext ctx = getWebContext();
        ModelApiHelper api = null;
        JSONObject errors = new JSONObject();
        String strScopeVmwareName = null;

        logger.debug("VMware Dynamic Scope Set creation started...");
        // Validation reads the same request parameters and opens its own ModelApiHelper; the one
        // below is opened only after the input passes.
        errors = validateCreateInputs();
        if (errors.size() > 0) {
            ajaxResponse.addPayload("errors", errors);
            success = false;
        } else {
            //create the scopes and credentials
            api = new ModelApiHelper();
            api.open();
            try {

                //create the vmware scope using the user provide name plus _VmwareCrt_
                ScopeSet scopeSetVmware = null;
                String displayScopeVmwareName = getHttpParameter(HTTP_PARAMETER_NAME);

                // Stored name of the primary, e.g. form name "lab" gives "lab_VmwareCrt_". The
                // plain form name is kept for the credential names and the final message.
                strScopeVmwareName = displayScopeVmwareName + SCOPESET_NAME_VMWARE_TOKEN;
                // A null result sets success false through the assignment in the condition below.
                // That skips every later step without an error message, and the request ends
                // unsuccessful.
                scopeSetVmware = api.addScopeSet(strScopeVmwareName);
                //check if the scope was created successfully
                if (!(success = (scopeSetVmware != null))) {
                } else {
                    logger.debug("VMware scope set added: " + strScopeVmwareName);

                    //create address scope for the VMware scope
                    ScopeElement element = createScopeElementBean();
                    // Only the primary receives an address element; the companions are created
                    // with none here.
                    api.addScopeElement(scopeSetVmware.getPid(), element, null);
                    logger.debug("IP address scope added to VMware scope set: " + element.getDisplayName());

                    //create the 2 related scopes to vmware
                    String linuxName = strScopeVmwareName.replace(SCOPESET_NAME_VMWARE_TOKEN, SCOPESET_NAME_VMWARE_TOKEN_LINUX);
                    // Companion names swap the token, e.g. "lab_VmwareCrt_" gives
                    // "lab_LINUX_VmwareCrt_" and "lab_WINDOWS_VmwareCrt_". Their results are not
                    // tested here; a null companion only skips that OS's credential below.
                    String windowsName = strScopeVmwareName.replace(SCOPESET_NAME_VMWARE_TOKEN, SCOPESET_NAME_VMWARE_TOKEN_WINDOWS);

                    ScopeSet scopeSetLinux = api.addScopeSet(linuxName);
                    logger.debug("Linux scope set added: " + scopeSetLinux);

                    ScopeSet scopeSetWindows = api.addScopeSet(windowsName);
                    logger.debug("VMware scope set added: " + scopeSetWindows);

                    if (success) {
                        //create the credentials for vmware scope
                        AccessEntry accessEntryVmware = null;
                        // The credential name joins the user's name, the eyecatcher, the form
                        // scope set name and the VMware token, e.g. "admin" for "lab" gives
                        // "admin_SCOPESET_lab_VMWARE_VmwareCrt_".
                        String vmwareCredentialName = getHttpParameter(HTTP_PARAMETER_VMWARE_CRED_NAME);

                        vmwareCredentialName = vmwareCredentialName + CREDENTIALS_NAME_SCOPESET_EYECATCHER;
                        vmwareCredentialName = vmwareCredentialName + displayScopeVmwareName;
                        vmwareCredentialName = vmwareCredentialName + CREDENTIALS_NAME_VMWARE_TOKEN_VMWARE;

                        String vmwareUsername = getHttpParameter(HTTP_PARAMETER_VMWARE_USERNAME);
                        String vmwarePassword = getHttpParameter(HTTP_PARAMETER_VMWARE_PASSWORD);

                        // The bean wraps an AccessEntry, which is filled through getWrapped and
                        // then saved by addAccessEntry with the open api.
                        CredentialBean credentialBeanVmware = new CredentialBean();

                        accessEntryVmware = credentialBeanVmware.getWrapped();
                        accessEntryVmware.setName(vmwareCredentialName);
                        accessEntryVmware.setAuthClassName(CREDENTIAL_DEFAULT_HOST_AUTH);
                        accessEntryVmware.setScopeRestriction(scopeSetVmware);
                        // The VMware credential always uses password authentication and is
                        // restricted to the primary scope set.
                        accessEntryVmware.setProperty("authtype", "authType_password");
                        accessEntryVmware.setProperty("username", vmwareUsername);
                        accessEntryVmware.setProperty("password", vmwarePassword);
                        // Unlike the Linux and Windows credentials, a failure here is not caught
                        // locally. It reaches the outer catch and fails the whole request,
                        // although the three scope sets already exist.
                        credentialBeanVmware.addAccessEntry(api);
                        logger.debug("VMware credentials created: " + credentialBeanVmware.getName());
                    }
                    // The Linux credential is created only when its name field is non-blank and
                    // the Linux scope set was created.
                    if (success && getHttpParameter(HTTP_PARAMETER_LINUX_CRED_NAME) != null && !getHttpParameter(HTTP_PARAMETER_LINUX_CRED_NAME).trim()
                                                                                                                                                  .isEmpty() //
                        && (scopeSetLinux != null)) {
                        AccessEntry accessEntryLinux = null;
                        String linuxCredentialName = getHttpParameter(HTTP_PARAMETER_LINUX_CRED_NAME);

                        // Same naming scheme with the Linux token, e.g. "root" for "lab" gives
                        // "root_SCOPESET_lab_LINUX_VmwareCrt_".
                        linuxCredentialName = linuxCredentialName + CREDENTIALS_NAME_SCOPESET_EYECATCHER;
                        linuxCredentialName = linuxCredentialName + displayScopeVmwareName;

                        linuxCredentialName = linuxCredentialName + CREDENTIALS_NAME_VMWARE_TOKEN_LINUX;

                        String linuxUsername = getHttpParameter(HTTP_PARAMETER_LINUX_USERNAME);
                        String linuxPassword = getHttpParameter(HTTP_PARAMETER_LINUX_PASSWORD);
                        String linuxAuthType = getHttpParameter(HTTP_PARAMETER_LINUX_PASSWORD_AUTHTYPE);
                        CredentialBean credentialBeanLinux = new CredentialBean();

                        accessEntryLinux = credentialBeanLinux.getWrapped();
                        accessEntryLinux.setName(linuxCredentialName);
                        accessEntryLinux.setAuthClassName(CREDENTIAL_DEFAULT_HOST_AUTH);
                        accessEntryLinux.setScopeRestriction(scopeSetLinux);
                        // The auth type comes from the form and chooses between password and key.
                        // For a key, the password field carries the key's passphrase, as
                        // validateLinuxSshKey also assumes.
                        accessEntryLinux.setProperty("authtype", linuxAuthType);
                        accessEntryLinux.setProperty("username", linuxUsername);
                        accessEntryLinux.setProperty("password", linuxPassword);
                        // For key authentication, the uploaded key is saved against the Linux
                        // scope set before the credential is added. processLinuxSshkey reports a
                        // save failure on the response but leaves success unchanged, so creation
                        // continues.
                        if (linuxAuthType.equals("authType_pki")) {
                            processLinuxSshkey(ajaxResponse, ctx, linuxPassword, scopeSetLinux);
                        }

                        // Failures to add the Linux credential are caught here, so the scope sets
                        // remain and the request can still report success. Only a duplicate name
                        // adds an error message to the response.
                        try {
                            credentialBeanLinux.addAccessEntry(api);
                            logger.info("Linux credentials created: " + credentialBeanLinux.getName());
                        } catch (Throwable t) {
                            // DUPLICATE_ACCESS_ENTRY is singled out so the user sees a specific
                            // message; any other failure is only logged.
                            if (t instanceof ModelApiException && ((ModelApiException) t).getErrorCode() == ModelApiException.DUPLICATE_ACCESS_ENTRY) {

                                ajaxResponse.error(ctx.bind(I18N_DUPLICATED_CRED));

                                logger.error("Duplicated Linux credential: " + credentialBeanLinux.getName());
                            } else {
                                logger.error("Unable to create Linux credential", t);
                            }
                        }
                    }

                    // The Windows credential follows the Linux rules, but always uses password
                    // authentication and the Windows auth class; "winadm" for "lab" gives
                    // "winadm_SCOPESET_lab_WINDOWS_VmwareCrt_".
                    if (success && getHttpParameter(HTTP_PARAMETER_WINDOWS_CRED_NAME) != null && !getHttpParameter(HTTP_PARAMETER_WINDOWS_CRED_NAME).trim()
                                                                                                                                                        .isEmpty() //
                        && (scopeSetWindows != null)) {
                        AccessEntry accessEntryWindows = null;
                        String windowsCredentialName = getHttpParameter(HTTP_PARAMETER_WINDOWS_CRED_NAME);

                        windowsCredentialName = windowsCredentialName + CREDENTIALS_NAME_SCOPESET_EYECATCHER;
                        windowsCredentialName = windowsCredentialName + displayScopeVmwareName;

                        windowsCredentialName = windowsCredentialName + CREDENTIALS_NAME_VMWARE_TOKEN_WINDOWS;

                        String windowsUsername = getHttpParameter(HTTP_PARAMETER_WINDOWS_USERNAME);
                        String windowsPassword = getHttpParameter(HTTP_PARAMETER_WINDOWS_PASSWORD);

                        CredentialBean credentialBeanWindows = new CredentialBean();

                        accessEntryWindows = credentialBeanWindows.getWrapped();
                        accessEntryWindows.setName(windowsCredentialName);
                        accessEntryWindows.setAuthClassName(CREDENTIAL_WINDOWS_HOST_AUTH);
                        accessEntryWindows.setScopeRestriction(scopeSetWindows);
                        accessEntryWindows.setProperty("authtype", "authType_password");
                        accessEntryWindows.setProperty("username", windowsUsername);
                        accessEntryWindows.setProperty("password", windowsPassword);
                        //check if the credential saved successfully
                        try {
                            credentialBeanWindows.addAccessEntry(api);
                            logger.debug("Windows credential created: " + credentialBeanWindows.getName());
                        } catch (Throwable t) {
                            if (t instanceof ModelApiException && ((ModelApiException) t).getErrorCode() == ModelApiException.DUPLICATE_ACCESS_ENTRY) {

                                ajaxResponse.error(ctx.bind(I18N_DUPLICATED_CRED));

                                logger.error("Duplicated Windows credential: " + credentialBeanWindows.getName());
                            } else {
                                logger.error("Unable to create Windows credential", t);
                            }
                        }
                    }
                }
            } catch (ModelApiException mae) {
                // Reached when a scope set, the address element or the VMware credential fails.
                // The message is built as in the delete handler, including the "${i18n." key
                // unwrapping.
                logger.error(Messages.unexpected_error, mae);
                success = false;
                String message = Messages.bind(mae, ctx.bind(I18N_NOT_CREATED));

                if (message.contains("${i18n.")) {
                    message = ctx.bind(message.substring(7, message.length() - 1));
                }

                ajaxResponse.error(message);

            } catch (Throwable t) {
                // Any other failure gets the generic not-created message.
                logger.error(Messages.unexpected_error, t);
                success = false;
                ajaxResponse.error(ctx.bind(I18N_NOT_CREATED));
            } finally {
                // api is non-null here because it is assigned before the try begins.
                api.close();
            }
        }
        // The success message uses the plain form name, e.g. "lab". It can appear next to earlier
        // error messages from the Linux or Windows credential steps or from the key save.
        if (success) {
            logger.info("VMware Dynamic Scope Set successfully created: " + strScopeVmwareName);
            ajaxResponse.info(ctx.bind(I18N_CREATED, getHttpParameter(HTTP_PARAMETER_NAME)));
        }
        logger.debug("VMware Dynamic Scope Set creation completed.");
        ajaxResponse.setSuccess(success);
    }

    /**
     * Tests the VMware user name and password against the address field through an
     * ICredentialsTest service taken from the OSGi registry. The whole create form is validated
     * first, so an invalid scope set name or password also blocks the test, and those problems
     * come back in the errors payload.
     */
    public void _ajaxTestVmwareCredential(AjaxResponse ajaxResponse)
    {
        ServiceTracker<ICredentialsTest, ICredentialsTest> serviceTracker = null;
        IWebContext ctx = getWebContext();

        boolean success = true;

        JSONObject errors = validateCreateInputs();

        if (errors.size() > 0) {
            //if it is not an exception that it is a validation error

            ajaxResponse.addPayload("errors", errors);
            success = false;
        }
        try {
            if (success) {
                // The tracker is opened for this request and closed in the finally. A null from
                // getService means no service is registered; it is turned into an exception that
                // ends in the generic test-error message.
                serviceTracker = new ServiceTracker<ICredentialsTest, ICredentialsTest>(Activator.context, ICredentialsTest.class.getName(), null);

                serviceTracker.open();

                ICredentialsTest credentialsTester = serviceTracker.getService();
                if (credentialsTester == null) {
                    throw new NullPointerException(Messages.no_service);
                }
                String username = getHttpParameter(HTTP_PARAMETER_VMWARE_USERNAME);
                String password = getHttpParameter(HTTP_PARAMETER_VMWARE_PASSWORD);
                String ipAddress = getHttpParameter(HTTP_PARAMETER_VMWARE_IP_ADDRESS);
                // A false result is a rejected login, reported together with the address.
                // Exceptions thrown by the tester are reported with the generic message.
                boolean testPassed = credentialsTester.verifyDynamicVmwareCredentials(username, password, ipAddress);
                if (testPassed) {
                    ajaxResponse.info(ctx.bind(I18N_CREDENTIAL_VMWARE_VALID, ipAddress));
                } else {
                    success = false;
                    ajaxResponse.error(ctx.bind(I18N_CREDENTIAL_VMWARE_INVALID, ipAddress));
                }
            }
        } catch (Exception e) {
            success = false;
            ajaxResponse.error(ctx.bind(I18N_CREDENTIAL_TEST_ERROR));
            logger.error("Unexpected error while testing credential.", e);
        } finally {
            try {
                if (serviceTracker != null) {
                    serviceTracker.close();
                }
            } catch (Exception ignore) {}
        }

        ajaxResponse.setSuccess(success);
    }

    /**
     * Tests Linux credentials against the Linux address field, by password or by an uploaded
     * private key. Steps run in order: create-form validation, non-blank address, address syntax,
     * known host, the passphrase check for keys, and finally the service call. Most later steps
     * run only while success is still true; the address syntax check runs either way.
     */
    public void _ajaxTestLinuxCredential(AjaxResponse ajaxResponse) {
        ServiceTracker<ICredentialsTest, ICredentialsTest> serviceTracker = null;
        IWebContext ctx = getWebContext();
        boolean success = true;
        // Set only once a temporary key file exists; the finally block deletes the file when this
        // is non-null.
        String sshKeyPath = null;
        JSONObject errors = validateCreateInputs();

        if (errors.size() > 0) {
            //if it is not an exception that it is a validation error
            ajaxResponse.addPayload("errors", errors);
            success = false;
        }
        try {
            // Parameters are read even after a failed validation, because the syntax check below
            // runs regardless.
            String username = getHttpParameter(HTTP_PARAMETER_LINUX_USERNAME);
            String password = getHttpParameter(HTTP_PARAMETER_LINUX_PASSWORD);
            String authType = getHttpParameter(HTTP_PARAMETER_LINUX_PASSWORD_AUTHTYPE);
            String ipAddress = getHttpParameter(HTTP_PARAMETER_LINUX_IP_ADDRESS);

            if (success) {
                // A null or blank address fails with the must-specify message; because of trim, "
                // " counts as blank.
                if (!(success = ((ipAddress != null) && (ipAddress.trim()
                                                                  .length() > 0)))) {
                    ajaxResponse.error(ctx.bind(I18N_CREDENTIAL_IP_ADDRESS_TEST_ERROR));
                }
            }
            //verify Host is valid entry
            InputValidator validatorScope = new CheckIpv4OrHostname();
            String errorMessage = null;

            // This syntax check is not guarded by success, so its message can be added on top of
            // earlier failures. It writes into the same errors object that validation returned and
            // adds it as payload again.
            if ((errorMessage = validatorScope.validate(ipAddress, ctx)) != null) {
                errors.put(HTTP_PARAMETER_LINUX_IP_ADDRESS, errorMessage);
                ajaxResponse.error(ctx.bind(I18N_FORM_HAS_ERRORS));
                ajaxResponse.addPayload("errors", errors);

                success = false;

            }
            if (success) {
                //verify Host is valid entry
                validatorScope = new CheckKnownHostname();

                // The known-host check runs only after every earlier check passed, so an address
                // gets at most one of the two host messages from this pair.
                if ((errorMessage = validatorScope.validate(ipAddress, ctx)) != null) {
                    errors.put(HTTP_PARAMETER_LINUX_IP_ADDRESS, errorMessage);
                    ajaxResponse.error(ctx.bind(I18N_FORM_HAS_ERRORS));
                    ajaxResponse.addPayload("errors", errors);

                    success = false;
                }
            }
            // For key authentication, the passphrase is verified against the uploaded key first.
            // Only then is the key written to a temporary file with mode 600, and that file's
            // path is handed to the tester. The file is removed when the test ends.
            if (success && authType.equals("authType_pki")) {
                //import the key

                InputStream keyInputStream = getFileInputStreamFromMultipartRequest(HTTP_PARAMETER_LINUX_KEY);

                // A null stream means no key file came with the request; this is logged and
                // reported as a test error.
                if (keyInputStream != null) {

                    // The whole key is read into memory so the same bytes feed both the passphrase
                    // check and the temporary file.
                    byte[] sshKeyData = inputStreamToByteArray(keyInputStream);

                    boolean hasError = false;
                    if (!(hasError = ((errorMessage = CheckSshKey.verifyKeyPassphrase(sshKeyData, password, ctx)) != null))) {
                        // With a null suffix, createTempFile uses its default suffix; the name
                        // starts with "temp_". The mode is set after the bytes are written, inside
                        // the same try-with-resources.
                        File sshKeyFile = Files.createTempFile("temp_", null).toFile();
                        sshKeyPath = sshKeyFile.getAbsolutePath();

                        try (FileOutputStream fileOutputStream = new FileOutputStream(sshKeyFile)) {
                            fileOutputStream.write(sshKeyData);
                            FileHelper.chmod(sshKeyFile, "600");
                        } catch (Exception e) {
                            // Write or chmod failures are rethrown as IOException. The outer catch
                            // reports the generic test error, and the finally still deletes the
                            // file because sshKeyPath was already set.
                            throw new IOException("Unexpected error when writing SSH Private Key file.", e);
                        }
                    } else {
                        // A passphrase that does not open the key marks both password fields with
                        // the checker's message.
                        errors.put(HTTP_PARAMETER_LINUX_PASSWORD, errorMessage);
                        errors.put(HTTP_PARAMETER_LINUX_PASSWORD_CONFIRM, errorMessage);
                        ajaxResponse.error("<TPS> - fail verify of SSH key password");
                    }
                } else {
                    logger.error("Unexpected error - SSH key file does not exist");
                    ajaxResponse.error(ctx.bind(I18N_CREDENTIAL_TEST_ERROR));
                }
            }
            if (success) {
                serviceTracker = new ServiceTracker<ICredentialsTest, ICredentialsTest>(Activator.context, ICredentialsTest.class.getName(), null);
                serviceTracker.open();

                ICredentialsTest credentialsTester = serviceTracker.getService();
                if (credentialsTester == null) {
                    throw new NullPointerException(Messages.no_service);
                }
                // sshKeyPath stays null for password authentication; the tester receives both that
                // path and authType.
                boolean testPassed = credentialsTester.verifyDynamicSshCredentials(username, password, sshKeyPath, ipAddress, authType);
                if (testPassed) {
                    ajaxResponse.info(ctx.bind(I18N_CREDENTIAL_LINUX_VALID, ipAddress));
                } else {
                    success = false;
                    ajaxResponse.error(ctx.bind(I18N_CREDENTIAL_LINUX_INVALID, ipAddress));
                }
            }
        } catch (Exception e) {
            success = false;
            ajaxResponse.error(ctx.bind(I18N_CREDENTIAL_TEST_ERROR));
            logger.error("Unexpected error while testing credential.", e);
        } finally {
            try {
                if (serviceTracker != null) {
                    serviceTracker.close();
                }
            } catch (Exception ignore) {}
            // Removes the temporary key file on every exit once it exists, whether the test
            // passed, failed or threw.
            if (sshKeyPath != null) {
                new File(sshKeyPath).delete();
            }
        }

        ajaxResponse.setSuccess(success);

    }

    /**
     * Tests Windows credentials against the Windows address field. The steps match the Linux test
     * without the key part: create-form validation, non-blank address, an unguarded syntax check,
     * a guarded known-host check, then the service call.
     */
    public void _ajaxTestWindowsCredential(AjaxResponse ajaxResponse) {
        ServiceTracker<ICredentialsTest, ICredentialsTest> serviceTracker = null;
        IWebContext ctx = getWebContext();
        boolean success = true;

        JSONObject errors = validateCreateInputs();

        if (errors.size() > 0) {
            //if it is not an exception that it is a validation error
            ajaxResponse.addPayload("errors", errors);
            success = false;
            }
        try {
            String username = getHttpParameter(HTTP_PARAMETER_WINDOWS_USERNAME);
            String password = getHttpParameter(HTTP_PARAMETER_WINDOWS_PASSWORD);
            String ipAddress = getHttpParameter(HTTP_PARAMETER_WINDOWS_IP_ADDRESS);

            if (success) {
                // The assignment in the condition makes success the non-blank test's result; only
                // the blank case adds a message.
                if ((success = ((ipAddress != null) && (ipAddress.trim()
                                                                  .length() > 0)))) {
                } else {
                    ajaxResponse.error(ctx.bind(I18N_CREDENTIAL_IP_ADDRESS_TEST_ERROR));
                }
            }
            //verify Host is valid entry
            InputValidator validatorScope = new CheckIpv4OrHostname();
            String errorMessage = null;

            if ((errorMessage = validatorScope.validate(ipAddress, ctx)) != null) {
                errors.put(HTTP_PARAMETER_WINDOWS_IP_ADDRESS, errorMessage);
                ajaxResponse.error(ctx.bind(I18N_FORM_HAS_ERRORS));
                ajaxResponse.addPayload("errors", errors);

                success = false;
            }
            if (success) {
                //verify Host is valid entry
                validatorScope = new CheckKnownHostname();

                if ((errorMessage = validatorScope.validate(ipAddress, ctx)) != null) {
                    errors.put(HTTP_PARAMETER_WINDOWS_IP_ADDRESS, errorMessage);
                    ajaxResponse.error(ctx.bind(I18N_FORM_HAS_ERRORS));
                    ajaxResponse.addPayload("errors", errors);

                    success = false;
                }
            }

            if (success) {
                serviceTracker = new ServiceTracker<ICredentialsTest, ICredentialsTest>(Activator.context, ICredentialsTest.class.getName(), null);
                serviceTracker.open();

                ICredentialsTest credentialsTester = serviceTracker.getService();
                if (credentialsTester == null) {
                    throw new NullPointerException(Messages.no_service);
                }
                // Password authentication only; a false result is reported with the address as
                // invalid credentials.
                boolean testPassed = credentialsTester.verifyDynamicWindowsCredentials(username, password, ipAddress);
                if (testPassed) {
                    ajaxResponse.info(ctx.bind(I18N_CREDENTIAL_WINDOWS_VALID, ipAddress));
                } else {
                    success = false;
                    ajaxResponse.error(ctx.bind(I18N_CREDENTIAL_WINDOWS_INVALID, ipAddress));
                }
            }
        } catch (Exception e) {
            success = false;
            ajaxResponse.error(ctx.bind(I18N_CREDENTIAL_TEST_ERROR));
            logger.error("Unexpected error while testing credential.", e);
        } finally {
            try {
                if (serviceTracker != null) {
                    serviceTracker.close();
                }
            } catch (Exception ignore) {}
        }

        ajaxResponse.setSuccess(success);
    }

    /**
     * Moves a credential among the credentials restricted to the same scope set by giving it the
     * order value of its neighbour. Only the sign of offset counts: negative scans
     * getAccessEntries backwards, positive scans forwards, and zero succeeds without touching the
     * model.
     */
    public void _ajaxMoveCredential(AjaxResponse ajaxResponse) {
        // Starts false, unlike the other handlers. It becomes true only for a zero offset or a
        // successful update.
        boolean success = false;
        ModelApiHelper api = null;
        // Both values come from request parameters, not from the entity id. A missing one throws
        // and ends in the not-moved message.
        String pid = getHttpParameter("pid");
        String strOffset = getHttpParameter("offset");
        int offset = 0;

        IWebContext ctx = getWebContext();
        try {
            if (pid == null) {
                throw new NullPointerException("Credential PID not provided.");
            }
            if (strOffset == null) {
                throw new NullPointerException("Movement offset not provided.");
            }
            // A non-numeric offset throws NumberFormatException, which the catch below handles.
            // The magnitude is ignored: -3 acts like -1.
            offset = Integer.parseInt(strOffset,
                                      10);
            logger.debug("move credential - offset: " + strOffset);
            // adjust order for access entry and set
            if (offset != 0) {
                // The model is opened only for a non-zero offset, which is why the finally block
                // tests api for null.
                api = new ModelApiHelper();
                api.open();

                AccessEntry entry = api.getAccessEntry(pid);

                if (entry == null) {
                    logger.error("Unable to find access entry for specified pid: " + pid);
                    ajaxResponse.error(getWebContext().bind(I18N_NOT_FOUND));
                } else {
                    ScopeSet scopeSetRestriction = entry.getScopeRestriction();

                    // A credential without a scope set restriction cannot be moved here, because
                    // neighbours are found by restriction name.
                    if (scopeSetRestriction == null) {
                        logger.error("Access entry does not have scope set restriction - pid: " + pid);
                        ajaxResponse.error(getWebContext().bind(I18N_NOT_FOUND));
                    } else {
                        String scopeSetRestrictionName = scopeSetRestriction.getName();
                        List<AccessEntry> creds = null;
                        AccessEntry cred = null;
                        // -1 in both means not found yet. matchingEntryIndex changes once the
                        // credential itself is met; nextEntryOrder changes at the first credential
                        // with the same restriction that comes after it in scan order.
                        int matchingEntryIndex = -1;
                        int nextEntryOrder = -1;

                        logger.trace("move credential - restriction name: " + scopeSetRestrictionName);

                        creds = api.getAccessEntries();

                        // Backward scan for a negative offset. If A, B and C share a restriction
                        // with orders 5, 7 and 9 in list order, moving C up meets C first and then
                        // B, so nextEntryOrder is 7.
                        if (offset < 0) {
                            for (int i = (creds.size() - 1); i > -1; i--) {
                                cred = creds.get(i);
                                if ((cred.getScopeRestriction() != null) && scopeSetRestrictionName.equals(cred.getScopeRestriction()
                                                                                                               .getName())) {
                                    if (cred.getPid()
                                            .equals(pid)) {
                                        matchingEntryIndex = i;
                                    } else if (matchingEntryIndex > -1) {
                                        nextEntryOrder = cred.getOrder();
                                        break;
                                    }
                                }
                            }
                        } else {
                            // Forward scan for a positive offset. With the same list, moving A
                            // down meets A and then B, so nextEntryOrder is 7. Credentials with
                            // other restrictions in between are skipped.
                            for (int i = 0; i < creds.size(); i++) {
                                cred = creds.get(i);

                                if ((cred.getScopeRestriction() != null) && scopeSetRestrictionName.equals(cred.getScopeRestriction()
                                                                                                               .getName())) {
                                    if (cred.getPid()
                                            .equals(pid)) {
                                        matchingEntryIndex = i;
                                    } else if (matchingEntryIndex > -1) {
                                        nextEntryOrder = cred.getOrder();
                                        break;
                                    }
                                }
                            }
                        }
                        // Only the moved credential is written. When no neighbour exists, as when
                        // the last one is moved down, nothing is updated and the not-moved message
                        // follows.
                        if (nextEntryOrder != -1) {
                            // Take the order of the neighbouring credential.
                            entry.setOrder(nextEntryOrder);

                            success = api.updateAccessEntry(entry);
                        } else {
                            logger.error("No matching credential found to move with");
                        }
                        if (success) {
                            // The message uses the text before the first eyecatcher, e.g.
                            // "root_SCOPESET_lab_LINUX_VmwareCrt_" gives "root". A display name
                            // without the eyecatcher makes indexOf return -1 and substring throw,
                            // which lands in the catch below.
                            String dynamicScopeDisplayName = entry.getDisplayName()
                                                                  .substring(0,
                                                                             entry.getDisplayName()
                                                                                  .indexOf(CREDENTIALS_NAME_SCOPESET_EYECATCHER));

                            ajaxResponse.info(ctx.bind(I18N_MOVED, dynamicScopeDisplayName));
                        } else {
                            ajaxResponse.error(ctx.bind(I18N_NOT_MOVED));
                        }
                    }
                }
            } else {
                success = true;
            }
        } catch (Throwable t) {
            // Any failure is logged with the pid, reported as not moved, and attached to the
            // response as its exception.
            logger.error(NLS.bind(Messages.credentials_error, pid), t);
            ajaxResponse.error(getWebContext().bind(I18N_NOT_MOVED));
            ajaxResponse.setException(t);
        } finally {
            if (api != null) {
                try {
                    api.close();
                } catch (Exception e) {}
            }
        }

        ajaxResponse.setSuccess(success);

    }

    /**
     * Saves the uploaded private key for the given Linux scope set, converting a PuTTY key to
     * OpenSSH first with the passphrase. A failed conversion is only logged, and the original
     * bytes are saved instead. A failed save is reported on the response but not thrown, so the
     * caller continues.
     */
    private void processLinuxSshkey(AjaxResponse ajaxResponse, IWebContext ctx, String password, ScopeSet scopeSet) throws IOException, ModelApiException {
        byte[] sshKeyData = null;

        InputStream keyInputStream = getFileInputStreamFromMultipartRequest(HTTP_PARAMETER_LINUX_KEY);

        // Reads the multipart key field again; the create handler calls this method only for key
        // authentication.
        sshKeyData = inputStreamToByteArray(keyInputStream);

        // Only a key that isPuttyKey recognises is converted; any other key is saved unchanged.
        if (ScopeSetSshKeyManager.isPuttyKey(sshKeyData)) {
            try {
                sshKeyData = ScopeSetSshKeyManager.convertPuttyToOpenSsh(sshKeyData, password);
            } catch (IOException ioe) {
                logger.error("Unable to convert Putty SSH key", ioe);
            }
        }

        // The key is stored with its passphrase against the scope set, not the credential, which
        // is why the delete handler removes keys per Linux scope set.
        try {
            ScopeSetSshKeyManager.saveScopeSetSshKey(scopeSet, sshKeyData, password);

            logger.info("VMware Dynamic Scope Set SSH Key file saved (ScopeSet: \"" + scopeSet.getDisplayName() + "\").");
        } catch (Exception e) {
            logger.error("VMware Dynamic Scope Set SSH Key could not be saved.", e);
            ajaxResponse.error(ctx.bind(I18N_SSH_KEY_NOT_SAVED));
        }
    }

    /**
     * Returns the Linux and Windows companions of a VMware scope set: those whose name is the
     * primary's name with its token swapped, e.g. "lab_VmwareCrt_" gives "lab_LINUX_VmwareCrt_".
     */
    private static List<ScopeSet> getCompanionScopeSets(ModelApiHelper api, String vmwareName) throws ModelApiException {
        // replace swaps every occurrence of the token; a primary name such as "lab_VmwareCrt_"
        // holds it once.
        List<String> names = Arrays.asList(vmwareName.replace(SCOPESET_NAME_VMWARE_TOKEN, SCOPESET_NAME_VMWARE_TOKEN_LINUX),
                vmwareName.replace(SCOPESET_NAME_VMWARE_TOKEN, SCOPESET_NAME_VMWARE_TOKEN_WINDOWS));
        // Names must match exactly, so a set is returned only when its whole name equals one of
        // the swapped names. The result follows the order of getScopeSets(false); companions that
        // do not exist leave the list shorter or empty.
        return api.getScopeSets(false).stream().filter(set -> names.contains(set.getName())).collect(Collectors.toList());
    }

    /**
     * Builds the IP address scope element from the "aaddr" field, which is the same field as
     * HTTP_PARAMETER_VMWARE_IP_ADDRESS. The name and display name keep the text as typed; the IP
     * address holds the resolved form.
     */
    private ScopeElement createScopeElementBean() {
        String address = getHttpParameter("aaddr");
        IpAddressScope iab = new IpAddressScope();
        String resolvedAddress = "";

        try {
            resolvedAddress = InetAddress.getByName(address)
                                         .getHostAddress();
        } catch (UnknownHostException e) {
            // On a resolution failure resolvedAddress stays empty, so the else branch runs with an
            // empty IP address.
            logger.error("Unable to resolve", e);
        }
        if (resolvedAddress.equals(address)) {
            iab.setIpAddress(address);
            iab.setDisplayName(address);
        } else {
            iab.setIpAddress(resolvedAddress);
            iab.setDisplayName(address);
        }
        iab.setName(address);
        return iab;
    }

    /**
     * Collects errors for the create form, and for the three credential tests, into a JSON object
     * keyed by field name; an empty object means the input passed. Checks run in order: scope set
     * name and uniqueness, VMware address, VMware password characters, Linux and Windows password
     * characters when their credential names are sent, then the Linux key when key authentication
     * is chosen. Any exception stops the checks and is logged, and the errors found so far are
     * returned.
     */
    private JSONObject validateCreateInputs() {
        JSONObject errors = new JSONObject();
        IWebContext ctx = getWebContext();
        String result;

        ModelApiHelper api = new ModelApiHelper();

        api.open();
        try {
            // The name is checked with the token appended, e.g. "lab" as "lab_VmwareCrt_", so the
            // scope set name rules apply to the stored name. A missing name field becomes the text
            // "null_VmwareCrt_" through string concatenation.
            String strScopeVmwareName = getHttpParameter(HTTP_PARAMETER_NAME) + SCOPESET_NAME_VMWARE_TOKEN;
            CheckScopeSetName validator = new CheckScopeSetName();

            if ((result = validator.validate(strScopeVmwareName, ctx.getLocale(), ctx)) != null) {
                errors.put(HTTP_PARAMETER_NAME, result);
            } else {
                try {
                    // Uniqueness is checked only against the primary name; companion names are not
                    // compared. A failed lookup is logged and treated as no duplicate.
                    List<ScopeSet> scopeSet = api.getScopeSets(false);
                    if (scopeSet != null && scopeSet.stream()
                                                    .anyMatch(x -> x.getName()
                                                                    .equals(strScopeVmwareName))) {
                        errors.put(HTTP_PARAMETER_NAME, ctx.bind(I18N_DUPLICATED_SCOPESET));
                    }
                } catch (Throwable t) {
                    logger.error("Unexpected error comparing new scope set name with existing scope sets", t);
                }
            }
            String value = getHttpParameter(HTTP_PARAMETER_VMWARE_IP_ADDRESS);
            InputValidator validatorScope = new CheckIpv4OrHostname();
            String fieldToValidate = null;

            // The known-host check runs only after the syntax check passes, so the field carries
            // at most one address message.
            if ((fieldToValidate = validatorScope.validate(value, ctx)) != null) {
                errors.put(HTTP_PARAMETER_VMWARE_IP_ADDRESS, fieldToValidate);
            } else {
                //verify Host is valid entry
                validatorScope = new CheckKnownHostname();

                if ((fieldToValidate = validatorScope.validate(value, ctx)) != null) {
                    errors.put(HTTP_PARAMETER_VMWARE_IP_ADDRESS, fieldToValidate);
                }
            }

            //verify psw and confirmation
            String vmwarePassword = getHttpParameter(HTTP_PARAMETER_VMWARE_PASSWORD);

            // Only invalid characters are checked here; the VMware password is not compared with
            // its confirmation, although any error is put on both fields.
            String resultVerifyPass = CheckPassword.instance()
                                                   .validateInvalidChars(vmwarePassword, ctx);

            if (resultVerifyPass != null) {
                errors.put(HTTP_PARAMETER_VMWARE_PASSWORD, resultVerifyPass);
                errors.put(HTTP_PARAMETER_VMWARE_PASSWORD_CONFIRM, resultVerifyPass);
            }

            // The presence of the Linux credential name, not its content, triggers these checks,
            // so an empty name still triggers them, while create skips a blank name.
            if (getHttpParameter(HTTP_PARAMETER_LINUX_CRED_NAME) != null) {
                boolean linuxPasswordCheckRequired = false;

                String authenticationType = getHttpParameter(HTTP_PARAMETER_LINUX_PASSWORD_AUTHTYPE);

                // Password authentication always checks the password; any other type checks it
                // only when the field was sent.
                if (authenticationType.equals("authType_password")) {
                    //PASSWORD authentication type
                    linuxPasswordCheckRequired = true;
                } else {
                    //SSH key
                    if (getHttpParameter(HTTP_PARAMETER_LINUX_PASSWORD) != null) {
                        linuxPasswordCheckRequired = true;//if password is provided for SSH Key, then check it
                    }
                }

                if (linuxPasswordCheckRequired) {
                    String linuxPassword = getHttpParameter(HTTP_PARAMETER_LINUX_PASSWORD);

                    resultVerifyPass = CheckPassword.instance()
                                                    .validateInvalidChars(linuxPassword, ctx);
                    if (resultVerifyPass != null) {
                        errors.put(HTTP_PARAMETER_LINUX_PASSWORD, resultVerifyPass);
                        errors.put(HTTP_PARAMETER_LINUX_PASSWORD_CONFIRM, resultVerifyPass);
                    }
                }
            }
            if (getHttpParameter(HTTP_PARAMETER_WINDOWS_CRED_NAME) != null) {
                String windowsPassword = getHttpParameter(HTTP_PARAMETER_WINDOWS_PASSWORD);

                resultVerifyPass = CheckPassword.instance()
                                                .validateInvalidChars(windowsPassword, ctx);
                if (resultVerifyPass != null) {
                    errors.put(HTTP_PARAMETER_WINDOWS_PASSWORD, resultVerifyPass);
                    errors.put(HTTP_PARAMETER_WINDOWS_PASSWORD_CONFIRM, resultVerifyPass);
                }

            }
            // The key checks run for "authType_pki" in any letter case and after trimming, while
            // create and the Linux test compare the auth type exactly.
            if (getHttpParameter(HTTP_PARAMETER_LINUX_PASSWORD_AUTHTYPE) != null) {
                String authType = getHttpParameter(HTTP_PARAMETER_LINUX_PASSWORD_AUTHTYPE)
                                                                                          .trim();

                if (authType.equalsIgnoreCase("authType_pki")) {
                    //verify ssh key onlyif is provided
                    validateLinuxSshKey(errors);
                }
            }
        } catch (Throwable t) {
            logger.error("Error processing create VMware Dynamic Scope Set creation validation", t);

        } finally {
            if (api != null) {
                api.close();
            }
        }
        return errors;

    }

    /**
     * Checks the Linux key passphrase. It must equal its confirmation and pass the
     * invalid-character check, and, when a key file was uploaded, it must open that key. Each
     * failure marks both passphrase fields. A missing upload adds no error here, and any exception
     * while reading or checking the key is only logged.
     */
    private void validateLinuxSshKey(JSONObject errors) throws JSONException {
        IWebContext ctx = getWebContext();

        String passphrase = getHttpParameter(HTTP_PARAMETER_LINUX_PASSWORD);
        String confirmPassphrase = getHttpParameter(HTTP_PARAMETER_LINUX_PASSWORD_CONFIRM);

        // A missing passphrase field throws here; validateCreateInputs catches and logs it, which
        // ends the remaining validation.
        if (!passphrase.equals(confirmPassphrase)) {
            errors.put(HTTP_PARAMETER_LINUX_PASSWORD, ctx.bind(I18N_PASSWORD_NOT_MATCHED));
            errors.put(HTTP_PARAMETER_LINUX_PASSWORD_CONFIRM, ctx.bind(I18N_PASSWORD_NOT_MATCHED));
        } else {
            CheckPassword verifyPassword = new CheckPassword();
            String resultVerifyPass = verifyPassword.validateInvalidChars(passphrase, ctx);

            if (resultVerifyPass != null) {
                errors.put(HTTP_PARAMETER_LINUX_PASSWORD, resultVerifyPass);
                errors.put(HTTP_PARAMETER_LINUX_PASSWORD_CONFIRM, resultVerifyPass);
            } else {
                try {
                    InputStream keyInputStream = getFileInputStreamFromMultipartRequest(HTTP_PARAMETER_LINUX_KEY);

                    if (keyInputStream == null) {
                    } else {
                        // The stream is read fully and the bytes are only checked here; saving
                        // happens in processLinuxSshkey during create.
                        byte[] sshKeyData = inputStreamToByteArray(keyInputStream);

                        String errorMessage = CheckSshKey.verifyKeyPassphrase(sshKeyData, passphrase, ctx);

                        if (errorMessage == null) {
                        } else {
                            errors.put(HTTP_PARAMETER_LINUX_PASSWORD, errorMessage);
                            errors.put(HTTP_PARAMETER_LINUX_PASSWORD_CONFIRM, errorMessage);
                        }
                    }
                } catch (Throwable t) {
                    logger.error("Error processing SSH key", t);
                }
            }
        }
    }
}
