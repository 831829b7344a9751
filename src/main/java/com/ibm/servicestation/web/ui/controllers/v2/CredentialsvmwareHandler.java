/*
 * Handles the ajax commands that create, update, delete and test discovery credentials (access
 * entries) for Vmware, Linux and Windows targets, each restricted to a scope set. authorizeCommand
 * maps every known command to a permission on "/admin/discovery/credentials" and allows only POST.
 * Each underscore-prefixed command then validates request parameters into a JSON errors object,
 * opens a ModelApiHelper, fills the entry wrapped by a CredentialBean, and in a finally block
 * closes the helper and records success on the AjaxResponse. Stored names are composed as the
 * user-given name, the scope set eyecatcher, the scope set name and an OS token. Deletion cuts
 * that name back at the eyecatcher for display. Linux key-based credentials also keep one SSH key
 * per scope set through ScopeSetSshKeyManager and remove other key-based entries on the same scope
 * set, while tests look up an ICredentialsTest OSGi service for each request.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.credentials.ICredentialsTest;
import com.ibm.servicestation.discovery.ScopeSetSshKeyManager;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.ModelApiException;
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
import com.ibm.servicestation.web.ui.beans.ModelApiHelper;
import com.ibm.servicestation.web.ui.controllers.V2Controller;
import com.ibm.servicestation.web.ui.validation.CheckIpv4OrHostname;
import com.ibm.servicestation.web.ui.validation.CheckKnownHostname;
import com.ibm.servicestation.web.ui.validation.CheckPassword;
import com.ibm.servicestation.web.ui.validation.CheckSshKey;
import com.ibm.servicestation.web.ui.validation.InputValidator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;
import java.util.Objects;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.osgi.util.NLS;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The CredentialsvmwareHandler adds, updates, tests or deletes access entries.
 */
public class CredentialsvmwareHandler extends AbstractHandler {

	public static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	/**
	 * The logger is keyed by this class through a method-handle lookup, so no class literal has to
	 * be written here.
	 */
	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/* TRANSLATORS - CredentialsvmwareHandler */
	private static final String I18N_CREDENTIAL_NOT_VALID = "labelDiscoCredsNotValid"; //$NON-NLS-1$
	/**
	 * Message keys, resolved to text through IWebContext.bind before being placed on the response.
	 */
	private static final String I18N_CREDENTIAL_TEST_ERROR = "labelDiscoCredsTestError"; //$NON-NLS-1$
	private static final String I18N_CREDENTIAL_VALID = "labelDiscoCredsValid"; //$NON-NLS-1$
	private static final String I18N_DUPLICATED_CREDENTIAL = "labelErrorDuplicateAccessEntry"; //$NON-NLS-1$
	private static final String I18N_NOT_CREATED = "labelDiscoCredsNotCreated"; //$NON-NLS-1$
	private static final String I18N_NOT_UPDATED = "labelDiscoCredsNotUpdated"; //$NON-NLS-1$
	private static final String I18N_DELETED = "labelDiscoCredsDeleted"; //$NON-NLS-1$
	private static final String I18N_NOT_DELETED = "labelDiscoCredsNotDeleted"; //$NON-NLS-1$
	private static final String I18N_NOT_FOUND = "labelDiscoCredsNotFound"; //$NON-NLS-1$
	private static final String I18N_MISSING_SCOPE_SET = "labelDiscoCredsMissingScopeSet"; //$NON-NLS-1$
	private static final String I18N_PASSWORD_NOT_MATCHED = "labelConfirmationPasswordMustMatch"; //$NON-NLS-1$

	/**
	 * Separates the user-visible name from the scope set name in stored credential names. For
	 * example, name "prod", scope set "east" and the Linux token give
	 * "prod_SCOPESET_east_LINUX_VmwareCrt_". Delete and conflict handling cut display names at the
	 * first occurrence of this marker, which yields "prod".
	 */
	private static final String CREDENTIALS_NAME_SCOPESET_EYECATCHER = "_SCOPESET_";
	/**
	 * Suffix tokens appended last to a composed name to mark its target type: Vmware, Linux or
	 * Windows.
	 */
	private static final String CREDENTIALS_NAME_VMWARE_TOKEN_VMWARE = "_VMWARE_VmwareCrt_";
	private static final String CREDENTIALS_NAME_VMWARE_TOKEN_LINUX = "_LINUX_VmwareCrt_";
	private static final String CREDENTIALS_NAME_VMWARE_TOKEN_WINDOWS = "_WINDOWS_VmwareCrt_";
	/**
	 * Auth class names stored on each entry. Vmware and Linux entries both use HostAuth, while
	 * Windows entries use WindowsHostAuth.
	 */
	private static final String CREDENTIAL_DEFAULT_HOST_AUTH = "com.collation.platform.security.auth.HostAuth";
	private static final String CREDENTIAL_WINDOWS_HOST_AUTH = "com.collation.platform.security.auth.WindowsHostAuth";

	/**
	 * Chooses the validation branch in validateEditInputs. The recognised values are "_VMWARE",
	 * "_LINUX" and "_WINDOWS".
	 */
	private static final String HTTP_PARAMETER_CRED_OS_NAME = "credentialOsName";
	private static final String HTTP_PARAMETER_DYNAMIC_SCOPE_SET_NAME = "dynamicScopeSetName";
	private static final String HTTP_PARAMETER_CREDENTIAL_NAME = "name";
	private static final String HTTP_PARAMETER_CREDENTIAL_CLASS_NAME = "ClassName";
	private static final String HTTP_PARAMETER_CREDENTIAL_PID = "pid";
	private static final String HTTP_PARAMETER_IP_ADDRESS = "ipAddress";
	private static final String HTTP_PARAMETER_SCOPE_SET_PID = "scopename";
	/**
	 * Vmware and Linux user name and password constants resolve to the same request field names,
	 * so the same posted fields feed both kinds.
	 */
	private static final String HTTP_PARAMETER_VMWARE_USER_NAME = "HostAuth_username";
	private static final String HTTP_PARAMETER_LINUX_USER_NAME = "HostAuth_username";
	private static final String HTTP_PARAMETER_WINDOWS_USER_NAME = "WindowsHostAuth_username";
	private static final String HTTP_PARAMETER_VMWARE_PASSWORD = "HostAuth_password";
	private static final String HTTP_PARAMETER_VMWARE_PASSWORD_CONFIRM = "HostAuth_password_confirm";
	private static final String HTTP_PARAMETER_LINUX_PASSWORD = "HostAuth_password";
	private static final String HTTP_PARAMETER_LINUX_PASSWORD_CONFIRM = "HostAuth_password_confirm";
	private static final String HTTP_PARAMETER_WINDOWS_PASSWORD = "WindowsHostAuth_password";
	private static final String HTTP_PARAMETER_WINDOWS_CONFIRM_PASSWORD = "WindowsHostAuth_password_confirm";

	private static final String HTTP_PARAMETER_LINUX_AUTHTYPE = "HostAuth_authtype";
	/**
	 * Name of the multipart part that carries the uploaded private key file.
	 */
	private static final String HTTP_PARAMETER_LINUX_SSH_KEY = "HostAuthLinux_sshKey@0";

	/**
	 * Passed as the isAdd argument of the process methods; EDIT_CREDENTIAL is simply its negation.
	 */
	private static final boolean ADD_CREDENTIAL = true;
	private static final boolean EDIT_CREDENTIAL = !ADD_CREDENTIAL;

	/**
	 * Constructor
	 *
	 * @param controller Parent controller
	 */
	public CredentialsvmwareHandler(V2Controller controller) {
		super(controller);
	}

	/**
	 * Determines whether or not the logged user is allowed to process the received command. (note that a
	 * command is the (ajax) entry-point in this handler).
	 *
	 * @param command
	 *            The received command.
	 * @return True if the user is allowed to execute the command, false otherwise.
	 */
	@Override
	public boolean authorizeCommand(String command) {

		// Stays false when no user is logged in, when the command is unknown, or when
		// authorization throws. A thrown exception is logged as a warning instead of being
		// propagated.
		boolean authorized = false;
		if (isUserLoggedIn()) {
			try {
				// Get the required authorization path and actions for the received command.
				UserPermission permission = null;
				// Every known command is POST-only. The post and ajaxTest commands need CREATE,
				// the put commands need UPDATE and deleteCredential needs DELETE, so testing a
				// credential requires create rights.
				switch (command) {
				case "postVmwareCredential":
					permission = new UserPermission("/admin/discovery/credentials", Action.CREATE);
					setHttpAuthorizedMethods("POST");
					break;
				case "postLinuxCredential":
					permission = new UserPermission("/admin/discovery/credentials", Action.CREATE);
					setHttpAuthorizedMethods("POST");
					break;
				case "postWindowsCredential":
					permission = new UserPermission("/admin/discovery/credentials", Action.CREATE);
					setHttpAuthorizedMethods("POST");
					break;
				case "putVmwareCredential":
					permission = new UserPermission("/admin/discovery/credentials", Action.UPDATE);
					setHttpAuthorizedMethods("POST");
					break;
				case "putLinuxCredential":
					permission = new UserPermission("/admin/discovery/credentials", Action.UPDATE);
					setHttpAuthorizedMethods("POST");
					break;
				case "putWindowsCredential":
					permission = new UserPermission("/admin/discovery/credentials", Action.UPDATE);
					setHttpAuthorizedMethods("POST");
					break;
				case "deleteCredential":
					permission = new UserPermission("/admin/discovery/credentials", Action.DELETE);
					setHttpAuthorizedMethods("POST");
					break;
				case "ajaxTestVmwareCredential":
					permission = new UserPermission("/admin/discovery/credentials", Action.CREATE);
					setHttpAuthorizedMethods("POST");
					break;
				case "ajaxTestLinuxCredential":
					permission = new UserPermission("/admin/discovery/credentials", Action.CREATE);
					setHttpAuthorizedMethods("POST");
					break;
				case "ajaxTestWindowsCredential":
					permission = new UserPermission("/admin/discovery/credentials", Action.CREATE);
					setHttpAuthorizedMethods("POST");
					break;
				default:
					permission = null;
					break;
				}

				// Authorize the permission for current logged user.
				if (permission != null) {
					// UserContext.authorize reports denial by throwing, so authorized becomes true
					// only when this call returns normally.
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
	 * Creates a Vmware credential. Validation runs before the model API is opened, so a rejected
	 * request never touches stored entries. Every exit, including the early validation return,
	 * passes through finally, which sets the final success flag.
	 */
	public void _postVmwareCredential(AjaxResponse ajaxResponse) {
		logger.debug("Creating VMware credential...");

		boolean success = false;
		final IWebContext ctx = getWebContext();
		ModelApiHelper api = null;

		try {
			// Validate on server side, the user inputs which were already validated on the client side.
			JSONObject errors = new JSONObject();
			// Beyond the password checks, the add validation also rejects a duplicate name; it
			// opens and closes its own ModelApiHelper to do so.
			validateAddInputs(errors);

			// If there were any validation failure(s) then send them back to the client.
			if (errors.size() > 0) {
				ajaxResponse.addPayload("errors", errors);
				ajaxResponse.setSuccess(false);
				return;
			}

			api = new ModelApiHelper();
			api.open();
			// Returns false when the scope set is missing; in that case an error message has
			// already been placed on the response.
			success = processVmwareCredential(api, ajaxResponse, ADD_CREDENTIAL);
		} catch (Exception e) {
			logger.error("Unexpected error. Credential not created.", e);
			// Any failure during validation or storage gives the generic "not created" message,
			// and the exception is attached to the response.
			ajaxResponse.error(ctx.bind(I18N_NOT_CREATED));
			ajaxResponse.setException(e);
		} finally {
			// A failure while closing is swallowed so that it cannot replace the outcome already
			// recorded.
			try {
				if (api != null) {
					api.close();
				}
			} catch (Exception e) {
				// Ignore.
			}

			logger.debug("...VMware credential creation finished (success: " + success + ").");
			ajaxResponse.setSuccess(success);
		}
	}

	/**
	 * Creates a Linux credential inline rather than through a process method, because key-based
	 * authentication also stores a key and removes conflicting entries.
	 */
	public void _postLinuxCredential(AjaxResponse ajaxResponse) {
		logger.debug("Creating Linux credential...");

		boolean success = false;
		final IWebContext webContext = getWebContext();
		ModelApiHelper api = null;
		try {
			// Validate on server side, the user inputs which were already validated on the client side.
			JSONObject errors = new JSONObject();
			validateAddInputs(errors);

			// If there were any validation failure(s) then send them back to the client.
			if (errors.size() > 0) {
				ajaxResponse.addPayload("errors", errors);
				ajaxResponse.setSuccess(false);
				return;
			}

			final String scopeSetName = getHttpParameter(HTTP_PARAMETER_DYNAMIC_SCOPE_SET_NAME);
			final String username = getHttpParameter(HTTP_PARAMETER_LINUX_USER_NAME);
			final String password = getHttpParameter(HTTP_PARAMETER_LINUX_PASSWORD);
			final String scopeSetLinuxPid = getHttpParameter(HTTP_PARAMETER_SCOPE_SET_PID);
			final String authenticationType = getHttpParameter(HTTP_PARAMETER_LINUX_AUTHTYPE);

			// Retrieve the associated ScopeSet.
			api = new ModelApiHelper();
			api.open();
			// The scope set is looked up by the PID sent as "scopename"; a missing scope set ends
			// the request with an error and success false.
			ScopeSet scopeSetLinux = api.getScopeSet(scopeSetLinuxPid);
			if (scopeSetLinux == null) {
				success = false;
				ajaxResponse.error(webContext.bind(I18N_MISSING_SCOPE_SET));
				logger.debug("VMware credential creation failed; unable to find scope set: " + scopeSetLinux);
				return;
			}

			// Associate the SSH Private Key to the ScopeSet Credential
			if (authenticationType.equals("authType_pki")) {
				processNewLinuxSshKey(scopeSetLinux, password);
				processConflictingLinuxSshKey(api, ajaxResponse, null, scopeSetLinuxPid);
			}

			// Linux
			AccessEntry accessEntryLinux = null;
			// Composes the stored name, e.g. "prod" + "_SCOPESET_" + "east" + "_LINUX_VmwareCrt_".
			String linuxCredentialName = getHttpParameter(HTTP_PARAMETER_CREDENTIAL_NAME);
			linuxCredentialName += CREDENTIALS_NAME_SCOPESET_EYECATCHER;
			linuxCredentialName += scopeSetName;
			linuxCredentialName += CREDENTIALS_NAME_VMWARE_TOKEN_LINUX;
			CredentialBean credentialBean = new CredentialBean();
			// The setters below fill the entry wrapped by the bean; addAccessEntry is then called
			// with the open api to store it.
			accessEntryLinux = credentialBean.getWrapped();
			accessEntryLinux.setName(linuxCredentialName);
			accessEntryLinux.setAuthClassName(CREDENTIAL_DEFAULT_HOST_AUTH);
			accessEntryLinux.setScopeRestriction(scopeSetLinux);
			// authtype is kept on the entry so later updates and deletes can tell key-based
			// entries from password ones.
			accessEntryLinux.setProperty("authtype", authenticationType);
			accessEntryLinux.setProperty("username", username);
			accessEntryLinux.setProperty("password", password);
			credentialBean.addAccessEntry(api);
			logger.debug(
					"VMware Dynamic Scope Credential for Scope Set " + scopeSetLinux.getName() + " successfully created");

			success = true;
		} catch (Exception e) {
			logger.error("Unexpected error. Credential not created.", e);
			ajaxResponse.error(webContext.bind(I18N_NOT_CREATED));
			ajaxResponse.setException(e);
		} finally {
			try {
				if (api != null) {
					api.close();
				}
			} catch (Exception e) {
				// Ignore.
			}

			logger.debug("...Linux credential creation finished (success: " + success + ").");
			ajaxResponse.setSuccess(success);
		}
	}

	/**
	 * Creates a Windows credential, following the same validate, open, process and close sequence
	 * as the Vmware create.
	 */
	public void _postWindowsCredential(AjaxResponse ajaxResponse) {
		logger.debug("Creating Windows credential...");

		boolean success = false;
		final IWebContext ctx = getWebContext();
		ModelApiHelper api = null;

		try {
			// Validate on server side, the user inputs which were already validated on the client side.
			JSONObject errors = new JSONObject();
			validateAddInputs(errors);

			// If there were any validation failure(s) then send them back to the client.
			if (errors.size() > 0) {
				ajaxResponse.addPayload("errors", errors);
				ajaxResponse.setSuccess(false);
				return;
			}

			api = new ModelApiHelper();
			api.open();
			success = processWindowsCredential(api, ajaxResponse, ADD_CREDENTIAL);
		} catch (Exception e) {
			logger.error("Unexpected error. Credential not created.", e);
			ajaxResponse.error(ctx.bind(I18N_NOT_CREATED));
			ajaxResponse.setException(e);
		} finally {
			try {
				if (api != null) {
					api.close();
				}
			} catch (Exception e) {
				// Ignore.
			}

			logger.debug("...Windows credential creation finished (success: " + success + ").");
			ajaxResponse.setSuccess(success);
		}
	}

	/**
	 * Updates a Vmware credential. It uses the edit validation, which skips the duplicate-name
	 * lookup because the entry already exists.
	 */
	public void _putVmwareCredential(AjaxResponse ajaxResponse) {
		logger.debug("Updating VMware credential...");

		boolean success = false;
		final IWebContext ctx = getWebContext();
		ModelApiHelper api = null;
		try {
			// Validate on server side, the user inputs which were already validated on the client side.
			JSONObject errors = new JSONObject();
			validateEditInputs(errors);

			// If there were any validation failure(s) then send them back to the client.
			if (errors.size() > 0) {
				ajaxResponse.addPayload("errors", errors);
				ajaxResponse.setSuccess(false);
				return;
			}

			api = new ModelApiHelper();
			api.open();
			success = processVmwareCredential(api, ajaxResponse, EDIT_CREDENTIAL);
		} catch (Exception e) {
			logger.error("Unexpected error. Credential not updated.", e);
			ajaxResponse.error(ctx.bind(I18N_NOT_UPDATED));
			ajaxResponse.setException(e);
		} finally {
			try {
				if (api != null) {
					api.close();
				}
			} catch (Exception e) {
				// Ignore.
			}
			logger.debug("...VMware credential update finished (success: " + success + ").");
			ajaxResponse.setSuccess(success);
		}
	}

	/**
	 * Updates a Linux credential, also reconciling the scope set's stored SSH key with the new
	 * authentication type.
	 */
	public void _putLinuxCredential(AjaxResponse ajaxResponse) {

		logger.debug("Updating Linux credential...");

		boolean success = false;
		final IWebContext webContext = getWebContext();
		ModelApiHelper api = null;
		try {
			// Validate on server side, the user inputs which were already validated on the client side.
			JSONObject errors = new JSONObject();
			validateEditInputs(errors);

			// If there were any validation failure(s) then send them back to the client.
			if (errors.size() > 0) {
				ajaxResponse.addPayload("errors", errors);
				ajaxResponse.setSuccess(false);
				return;
			}

			final String scopeSetName = getHttpParameter(HTTP_PARAMETER_DYNAMIC_SCOPE_SET_NAME);
			final String credentialPid = getHttpParameter(HTTP_PARAMETER_CREDENTIAL_PID);
			final String username = getHttpParameter(HTTP_PARAMETER_LINUX_USER_NAME);
			final String password = getHttpParameter(HTTP_PARAMETER_LINUX_PASSWORD);
			final String scopeSetLinuxPid = getHttpParameter(HTTP_PARAMETER_SCOPE_SET_PID);
			final String authenticationType = getHttpParameter(HTTP_PARAMETER_LINUX_AUTHTYPE);

			// Retrieve the associated ScopeSet.
			api = new ModelApiHelper();
			api.open();
			ScopeSet scopeSetLinux = api.getScopeSet(getHttpParameter(HTTP_PARAMETER_SCOPE_SET_PID));
			if (scopeSetLinux == null) {
				success = false;
				ajaxResponse.error(webContext.bind(I18N_MISSING_SCOPE_SET));
				logger.debug("Linux credential creation failed; unable to find scope set: " + scopeSetLinux);
				return;
			}

			// Associate the SSH Private Key to the ScopeSet Credential
			if (authenticationType.equals("authType_pki")) {
				processNewLinuxSshKey(scopeSetLinux, password);
				processConflictingLinuxSshKey(api, ajaxResponse, credentialPid, scopeSetLinuxPid);
			} else {
				// When switching to password authentication, the previous entry is read. If it was
				// key-based, the scope set's keys are deleted because nothing uses them any more.
				// An unknown PID throws and ends in the "not updated" message.
				AccessEntry previousSelf = api.getAccessEntry(credentialPid);
				if (previousSelf == null) {
					throw new IllegalArgumentException(
							"Credential could not be updated: ID not found (" + credentialPid + ").");
				}

				if (previousSelf.getProperty("authtype", null).equals("authType_pki")) {
					logger.debug("The previous associated SSH Key will be deleted (it became orphan).");
					ScopeSetSshKeyManager.deleteSshKeys(scopeSetLinux);
				}
			}

			// Linux
			AccessEntry accessEntryLinux = null;
			String linuxCredentialName = getHttpParameter(HTTP_PARAMETER_CREDENTIAL_NAME);
			linuxCredentialName += CREDENTIALS_NAME_SCOPESET_EYECATCHER;
			linuxCredentialName += scopeSetName;
			linuxCredentialName += CREDENTIALS_NAME_VMWARE_TOKEN_LINUX;
			CredentialBean credentialBean = new CredentialBean();
			accessEntryLinux = credentialBean.getWrapped();
			// The PID tells updateAccessEntry which stored entry the rebuilt one replaces; name,
			// scope set and properties are all rewritten.
			accessEntryLinux.setPid(credentialPid);
			accessEntryLinux.setName(linuxCredentialName);
			accessEntryLinux.setAuthClassName(CREDENTIAL_DEFAULT_HOST_AUTH);
			accessEntryLinux.setScopeRestriction(scopeSetLinux);
			accessEntryLinux.setProperty("authtype", authenticationType);
			accessEntryLinux.setProperty("username", username);
			accessEntryLinux.setProperty("password", password);
			credentialBean.updateAccessEntry(api);
			logger.debug(
					"VMware Dynamic Scope Credential for Scope Set " + scopeSetLinux.getName() + " successfully updated");

			success = true;
		} catch (Exception e) {
			logger.error("Unexpected error. Credential not updated.", e);
			ajaxResponse.error(webContext.bind(I18N_NOT_UPDATED));
			ajaxResponse.setException(e);
		} finally {
			try {
				if (api != null) {
					api.close();
				}
			} catch (Exception e) {
				// Ignore.
			}
			logger.debug("...Linux credential update finished (success: " + success + ").");
			ajaxResponse.setSuccess(success);
		}
	}

	/**
	 * Updates a Windows credential through processWindowsCredential in edit mode.
	 */
	public void _putWindowsCredential(AjaxResponse ajaxResponse) {
		logger.debug("Updating Windows credential...");

		boolean success = false;
		final IWebContext ctx = getWebContext();
		ModelApiHelper api = null;

		try {
			// Validate on server side, the user inputs which were already validated on the client side.
			JSONObject errors = new JSONObject();
			validateEditInputs(errors);

			// If there were any validation failure(s) then send them back to the client.
			if (errors.size() > 0) {
				ajaxResponse.addPayload("errors", errors);
				ajaxResponse.setSuccess(false);
				return;
			}

			api = new ModelApiHelper();
			api.open();
			success = processWindowsCredential(api, ajaxResponse, EDIT_CREDENTIAL);
		} catch (Exception e) {
			logger.error("Unexpected error. Credential not updated.", e);
			ajaxResponse.error(ctx.bind(I18N_NOT_UPDATED));
			ajaxResponse.setException(e);
		} finally {
			try {
				if (api != null) {
					api.close();
				}
			} catch (Exception e) {
				// Ignore.
			}
			logger.debug("...Windows credential update finished (success: " + success + ").");
			ajaxResponse.setSuccess(success);
		}
	}

	public void _deleteCredential(AjaxResponse ajaxResponse) {
		boolean success = false;
		ModelApiHelper api = null;
		// The PID is read before the try block so that the debug line and the error log can both
		// show it.
		String pid = getHttpParameter(HTTP_PARAMETER_CREDENTIAL_PID);
		final IWebContext ctx = getWebContext();

		logger.debug("Deleting credential (ID: " + ((pid == null) ? "null" : ("\"" + pid + "\"")) + ")...");
		try {
			// A missing PID is raised as an exception. The Throwable handler below then turns it
			// into the "not deleted" message with success false.
			if (pid == null) {
				throw new NullPointerException("Credential PID not provided.");
			}

			api = new ModelApiHelper();
			api.open();

			// An unknown PID is reported as "not found"; the finally block then records success
			// false.
			AccessEntry entry = api.getAccessEntry(pid);
			if (entry == null) {
				ajaxResponse.error(getWebContext().bind(I18N_NOT_FOUND));
				return;
			}

			// For key-based entries the scope set's stored SSH keys are removed before the entry
			// itself is deleted.
			String authenticationType = (String) entry.getProperty("authtype", null);
			if (authenticationType.equals("authType_pki")) {
				logger.debug("The associated SSH Key (if it exists) will be deleted...");
				ScopeSet scopeSet = entry.getScopeRestriction();
				ScopeSetSshKeyManager.deleteSshKeys(scopeSet);
			}

			success = api.deleteAccessEntry(entry);
			if (success) {
				String visibleCredentialName = null;
				// Shows the part before the first eyecatcher, e.g.
				// "prod_SCOPESET_east_VMWARE_VmwareCrt_" becomes "prod". A name without the marker
				// is logged as an error and shown whole.
				int indexEnd = entry.getDisplayName().indexOf(CREDENTIALS_NAME_SCOPESET_EYECATCHER);
				if (indexEnd > -1) {
					visibleCredentialName = entry.getDisplayName().substring(0,
							entry.getDisplayName().indexOf(CREDENTIALS_NAME_SCOPESET_EYECATCHER));
				} else {
					logger.error("Invalid scope set name: " + entry.getDisplayName());
					visibleCredentialName = entry.getDisplayName();
				}
				ajaxResponse.info(ctx.bind(I18N_DELETED, visibleCredentialName));
			} else {
				ajaxResponse.error(ctx.bind(I18N_NOT_DELETED));
			}
		} catch (Throwable t) {
			// Catches Throwable rather than Exception, so errors are also logged and reported as
			// "not deleted".
			logger.error(NLS.bind(Messages.credentials_error, pid), t);
			ajaxResponse.error(getWebContext().bind(I18N_NOT_DELETED));
			ajaxResponse.setException(t);
		} finally {
			try {
				if (api != null) {
					api.close();
				}
			} catch (Exception e) {
				// Ignore.
			}
			ajaxResponse.setSuccess(success);

			logger.debug("...credential deletion finished (success: " + success + ").");
		}
	}

	/**
	 * Tests a Vmware credential against the given host without storing anything. success starts
	 * true and is cleared by a failed test or an exception. On the validation early return,
	 * setSuccess(false) has already run, and the setSuccess call after finally is not reached.
	 */
	public void _ajaxTestVmwareCredential(AjaxResponse ajaxResponse) {

		ServiceTracker<ICredentialsTest, ICredentialsTest> serviceTracker = null;
		final IWebContext ctx = getWebContext();

		boolean success = true;

		final String ipAddress = getHttpParameter(HTTP_PARAMETER_IP_ADDRESS);
		boolean testPassed = false;
		File sshKeyFile = null;
		try {
			// Validate on server side, the user inputs which were already validated on the client side.
			JSONObject errors = new JSONObject();

			// A request without a credential PID is treated as a new credential and gets the add
			// checks, including the duplicate-name lookup. With a PID it gets the edit checks.
			// Both add the host check.
			if (getHttpParameter(HTTP_PARAMETER_CREDENTIAL_PID) == null) {
				validateTestAddInputs(errors);
			} else {
				validateTestEditInputs(errors);
			}

			// If there were any validation failure(s) then send them back to the client.
			if (errors.size() > 0) {
				ajaxResponse.addPayload("errors", errors);
				ajaxResponse.setSuccess(false);
				return;
			}

			// The tracker is opened for this request and closed in finally. When no
			// ICredentialsTest service is registered, getService returns null and the request ends
			// with the test-error message.
			serviceTracker = new ServiceTracker<>(Activator.context, ICredentialsTest.class.getName(), null);
			serviceTracker.open();

			ICredentialsTest credentialsTester = serviceTracker.getService();
			if (credentialsTester == null) {
				throw new NullPointerException(Messages.no_service);
			}

			final String username = getHttpParameter(HTTP_PARAMETER_VMWARE_USER_NAME);
			final String password = getHttpParameter(HTTP_PARAMETER_VMWARE_PASSWORD);

			// A false result means the credentials were rejected (NOT_VALID), which is kept
			// distinct from an exception during the test (TEST_ERROR).
			testPassed = credentialsTester.verifyDynamicVmwareCredentials(username, password, ipAddress);

			if (testPassed) {
				ajaxResponse.info(ctx.bind(I18N_CREDENTIAL_VALID));
			} else {
				success = false;
				ajaxResponse.error(ctx.bind(I18N_CREDENTIAL_NOT_VALID));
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
			} catch (Exception e) {
				// Ignore.
			}
			try {
				if (sshKeyFile != null && sshKeyFile.exists()) {
					sshKeyFile.delete();
				}
			} catch (Exception e) {
				// Ignore.
			}
		}

		ajaxResponse.setSuccess(success);
	}

	/**
	 * Tests a Linux credential by password or by key. An uploaded key is written to a temporary
	 * file so the tester can be handed a path.
	 */
	public void _ajaxTestLinuxCredential(AjaxResponse ajaxResponse) {

		ServiceTracker<ICredentialsTest, ICredentialsTest> serviceTracker = null;
		final IWebContext ctx = getWebContext();

		boolean success = true;

		final String ipAddress = getHttpParameter(HTTP_PARAMETER_IP_ADDRESS);

		boolean testPassed = false;
		File sshKeyFile = null;
		try {
			// Validate on server side, the user inputs which were already validated on the client side.
			JSONObject errors = new JSONObject();

			if (getHttpParameter(HTTP_PARAMETER_CREDENTIAL_PID) == null) {
				validateTestAddInputs(errors);
			} else {
				validateTestEditInputs(errors);
			}

			// If there were any validation failure(s) then send them back to the client.
			if (errors.size() > 0) {
				ajaxResponse.addPayload("errors", errors);
				ajaxResponse.setSuccess(false);
				return;
			}

			serviceTracker = new ServiceTracker<>(Activator.context, ICredentialsTest.class.getName(), null);
			serviceTracker.open();

			ICredentialsTest credentialsTester = serviceTracker.getService();
			if (credentialsTester == null) {
				throw new NullPointerException(Messages.no_service);
			}

			final String username = getHttpParameter(HTTP_PARAMETER_LINUX_USER_NAME);
			final String password = getHttpParameter(HTTP_PARAMETER_LINUX_PASSWORD);
			final String authenticationType = getHttpParameter(HTTP_PARAMETER_LINUX_AUTHTYPE);

			String sshKeyPath = null;
			// sshKeyPath stays null for password authentication, or when key authentication is
			// chosen but no file part was sent.
			if (authenticationType.equalsIgnoreCase("authType_pki")) {
				InputStream keyInputStream = getFileInputStreamFromMultipartRequest(HTTP_PARAMETER_LINUX_SSH_KEY);
				if (keyInputStream != null) {
					final byte[] sshKeyData = inputStreamToByteArray(keyInputStream);
					// The temporary file is created with owner-only read/write permissions; chmod
					// 600 is applied again after writing. Any write failure is wrapped as an
					// IOException and ends as a test error.
					sshKeyFile = Files.createTempFile("temp_", null,
							PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))).toFile();
					try (FileOutputStream fileOutputStream = new FileOutputStream(sshKeyFile)) {
						fileOutputStream.write(sshKeyData);
						FileHelper.chmod(sshKeyFile, "600");
						sshKeyPath = sshKeyFile.getAbsolutePath();
					} catch (Exception e) {
						throw new IOException("Unexpected error when writing SSH Private Key file.", e);
					}
				}
			}

			// For key authentication the password argument carries the key passphrase, matching
			// how the create and update commands store it.
			testPassed = credentialsTester.verifyDynamicSshCredentials(username, password, sshKeyPath, ipAddress,
					authenticationType);
			if (testPassed) {

				ajaxResponse.info(ctx.bind(I18N_CREDENTIAL_VALID));
			} else {
				success = false;
				ajaxResponse.error(ctx.bind(I18N_CREDENTIAL_NOT_VALID));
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
			} catch (Exception e) {
				// Ignore.
			}
			try {
				// The temporary key file is removed whether the test passes, fails or throws.
				if (sshKeyFile != null && sshKeyFile.exists()) {
					sshKeyFile.delete();
				}
			} catch (Exception e) {
				// Ignore.
			}
		}

		ajaxResponse.setSuccess(success);
	}

	/**
	 * Tests a Windows credential; the flow and outcomes mirror the Vmware test, using the Windows
	 * user name and password fields.
	 */
	public void _ajaxTestWindowsCredential(AjaxResponse ajaxResponse) {

		ServiceTracker<ICredentialsTest, ICredentialsTest> serviceTracker = null;
		final IWebContext ctx = getWebContext();

		boolean success = true;

		final String ipAddress = getHttpParameter(HTTP_PARAMETER_IP_ADDRESS);
		boolean testPassed = false;
		File sshKeyFile = null;
		try {
			// Validate on server side, the user inputs which were already validated on the client side.
			JSONObject errors = new JSONObject();

			if (getHttpParameter(HTTP_PARAMETER_CREDENTIAL_PID) == null) {
				validateTestAddInputs(errors);
			} else {
				validateTestEditInputs(errors);
			}

			// If there were any validation failure(s) then send them back to the client.
			if (errors.size() > 0) {
				ajaxResponse.addPayload("errors", errors);
				ajaxResponse.setSuccess(false);
				return;
			}

			serviceTracker = new ServiceTracker<>(Activator.context, ICredentialsTest.class.getName(), null);
			serviceTracker.open();

			ICredentialsTest credentialsTester = serviceTracker.getService();
			if (credentialsTester == null) {
				throw new NullPointerException(Messages.no_service);
			}

			final String username = getHttpParameter(HTTP_PARAMETER_WINDOWS_USER_NAME);
			final String password = getHttpParameter(HTTP_PARAMETER_WINDOWS_PASSWORD);

			testPassed = credentialsTester.verifyDynamicWindowsCredentials(username, password, ipAddress);

			if (testPassed) {
				ajaxResponse.info(ctx.bind(I18N_CREDENTIAL_VALID));
			} else {
				success = false;
				ajaxResponse.error(ctx.bind(I18N_CREDENTIAL_NOT_VALID));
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
			} catch (Exception e) {
				// Ignore.
			}
			try {
				if (sshKeyFile != null && sshKeyFile.exists()) {
					sshKeyFile.delete();
				}
			} catch (Exception e) {
				// Ignore.
			}
		}

		ajaxResponse.setSuccess(success);
	}

	/**
	 * VALIDATIONS
	 **/

	private void validateEditInputs(JSONObject errors) {

		// Checks password characters for the type named by credentialOsName. Each message is put
		// under both the password and the confirm field so both are flagged. An unknown type is
		// only logged and adds no error.
		final IWebContext ctx = getWebContext();
		try {
			final String targetType = getHttpParameter(HTTP_PARAMETER_CRED_OS_NAME);
			if (targetType.equals("_VMWARE")) {
				final String vmwarePassword = getHttpParameter(HTTP_PARAMETER_VMWARE_PASSWORD);
				String resultVerifyPass = CheckPassword.instance().validateInvalidChars(vmwarePassword, ctx);
				if (resultVerifyPass != null) {
					errors.put(HTTP_PARAMETER_VMWARE_PASSWORD, resultVerifyPass);
					errors.put(HTTP_PARAMETER_VMWARE_PASSWORD_CONFIRM, resultVerifyPass);
				}
			} else if (targetType.equals("_LINUX")) {
				boolean passwordCheckRequired = false;
				final String authenticationType = getHttpParameter(HTTP_PARAMETER_LINUX_AUTHTYPE);
				// A Linux password is checked when authtype is password authentication, and also
				// for other types whenever a password or passphrase was sent.
				if (authenticationType.equals("authType_password")) {
					passwordCheckRequired = true;
				} else if (getHttpParameter(HTTP_PARAMETER_LINUX_PASSWORD) != null) {
					passwordCheckRequired = true;
				}
				if (passwordCheckRequired) {
					final String linuxPassword = getHttpParameter(HTTP_PARAMETER_LINUX_PASSWORD);
					String resultVerifyPass = CheckPassword.instance().validateInvalidChars(linuxPassword, ctx);
					if (resultVerifyPass != null) {
						errors.put(HTTP_PARAMETER_LINUX_PASSWORD, resultVerifyPass);
						errors.put(HTTP_PARAMETER_LINUX_PASSWORD_CONFIRM, resultVerifyPass);
					}
				}
				// Key authentication adds the confirm-match and key-unlock checks. Its character
				// check may rewrite the same two keys with the same message.
				if (authenticationType.equalsIgnoreCase("authType_pki")) {
					validateLinuxSshKey(errors);
				}
			} else if (targetType.equals("_WINDOWS")) {
				final String windowsPassword = getHttpParameter(HTTP_PARAMETER_WINDOWS_PASSWORD);
				String resultVerifyPass = CheckPassword.instance().validateInvalidChars(windowsPassword, ctx);
				if (resultVerifyPass != null) {
					errors.put(HTTP_PARAMETER_WINDOWS_PASSWORD, resultVerifyPass);
					errors.put(HTTP_PARAMETER_WINDOWS_CONFIRM_PASSWORD, resultVerifyPass);
				}
			} else {
				logger.error("Unknown target type: " + targetType);
			}
		} catch (JSONException e) {
			logger.error("Unexpected exception adding error information into JSONObject", e);
		}

	}

	private void validateAddInputs(JSONObject errors) {
		logger.debug("in validateAddInputs");
		final IWebContext ctx = getWebContext();
		// Add validation is the edit validation followed by a lookup for an existing entry with
		// the posted ClassName and name.
		validateEditInputs(errors);
		ModelApiHelper api = null;
		try {
			api = new ModelApiHelper();
			api.open();
			final String className = getHttpParameter(HTTP_PARAMETER_CREDENTIAL_CLASS_NAME);
			final String credentialName = getHttpParameter(HTTP_PARAMETER_CREDENTIAL_NAME);

			// The lookup uses the name parameter exactly as sent, not the composed stored name.
			AccessEntry entry = api.getAccessEntry(className, credentialName);

			if (entry != null) {
				errors.put(HTTP_PARAMETER_CREDENTIAL_NAME, ctx.bind(I18N_DUPLICATED_CREDENTIAL));
				logger.debug("entry exists: " + entry.toString());
			} else {
				logger.debug("entry not found");
			}
		} catch (JSONException e) {
			logger.error("Unexpected exception adding error information into JSONObject", e);
		} catch (ModelApiException e) {
			logger.error("Error attempting to get access entry", e);
		} finally {
			try {
				if (api != null) {
					api.close();
				}
			} catch (Exception ignore) {
			}
		}
	}

	private void validateTestEditInputs(JSONObject errors) {
		// Test validation is edit validation plus the host check; the add variant below differs
		// only in starting from add validation.
		validateEditInputs(errors);
		validateTestIpAddress(errors);
	}

	private void validateTestAddInputs(JSONObject errors) {
		validateAddInputs(errors);
		validateTestIpAddress(errors);
	}

	private void validateTestIpAddress(JSONObject errors) {
		// The value is checked first as an IPv4 address or hostname. Only a well-formed value is
		// then checked as a known hostname, so at most one message is stored for the field.
		final IWebContext ctx = getWebContext();

		final String value = getHttpParameter(HTTP_PARAMETER_IP_ADDRESS);

		InputValidator validatorScope = new CheckIpv4OrHostname();
		String fieldToValidate = null;
		try {
			if ((fieldToValidate = validatorScope.validate(value, ctx)) != null) {
				errors.put(HTTP_PARAMETER_IP_ADDRESS, fieldToValidate);
			} else {
				validatorScope = new CheckKnownHostname();
				if ((fieldToValidate = validatorScope.validate(value, ctx)) != null) {
					errors.put(HTTP_PARAMETER_IP_ADDRESS, fieldToValidate);
				}
			}
		} catch (JSONException e) {
			logger.error("Unexpected exception adding error information into JSONObject", e);
		}
	}

	/**
	 * Check if the provided Linux SSH key can be used with the provided SSH passphrase.
	 *
	 * @param errors The object collecting the validation errors.
	 * @throws JSONException
	 */
	private void validateLinuxSshKey(JSONObject errors) throws JSONException {

		// Checks run in order: confirmation match, then passphrase characters, then whether the
		// key unlocks. The first failure records its message and returns.
		final IWebContext ctx = getWebContext();
		final String passphrase = getHttpParameter(HTTP_PARAMETER_LINUX_PASSWORD);
		final String confirmPassphrase = getHttpParameter(HTTP_PARAMETER_LINUX_PASSWORD_CONFIRM);
		// Objects.equals counts two absent values as matching, so an empty passphrase pair passes
		// this step.
		if (!Objects.equals(passphrase, confirmPassphrase)) {
			errors.put(HTTP_PARAMETER_LINUX_PASSWORD, ctx.bind(I18N_PASSWORD_NOT_MATCHED));
			errors.put(HTTP_PARAMETER_LINUX_PASSWORD_CONFIRM, ctx.bind(I18N_PASSWORD_NOT_MATCHED));
			return;
		}

		CheckPassword verifyPassword = new CheckPassword();
		String resultVerifyPass = verifyPassword.validateInvalidChars(passphrase, ctx);
		if (resultVerifyPass != null) {
			errors.put(HTTP_PARAMETER_LINUX_PASSWORD, resultVerifyPass);
			errors.put(HTTP_PARAMETER_LINUX_PASSWORD_CONFIRM, resultVerifyPass);
			return;
		}

		try {
			InputStream keyInputStream = getFileInputStreamFromMultipartRequest(HTTP_PARAMETER_LINUX_SSH_KEY);
			// No uploaded key means only the passphrase checks apply.
			if (keyInputStream == null) {
				/*
				 * If no SSH Key input stream is returned, then this means that no SSH Key will be uploaded with this
				 * AccessEntry (Credential).
				 */
				return;
			}

			// The whole key is read into memory and handed with the passphrase to CheckSshKey; a
			// null result means the key can be unlocked.
			final byte[] sshKeyData = inputStreamToByteArray(keyInputStream);

			/*
			 * Verify that the provided SSH Key can be unlocked with the provided passphrase.
			 */
			final String errorMessage = CheckSshKey.verifyKeyPassphrase(sshKeyData, passphrase, ctx);
			if (errorMessage == null) {
				return;
			}
			errors.put(HTTP_PARAMETER_LINUX_PASSWORD, errorMessage);
			errors.put(HTTP_PARAMETER_LINUX_PASSWORD_CONFIRM, errorMessage);
		} catch (Throwable t) {
			// Any failure while reading or checking the key is logged only and adds no validation
			// error.
			logger.error("Error processing SSH key", t);
		}

	}

	/**
	 * PROCESSESS
	 **/

	/**
	 * Creates or updates a VMware credential restricted to the requested ScopeSet.
	 *
	 * @param api          The ModelApiHelper instance.
	 * @param ajaxResponse The response receiving error messages.
	 * @param isAdd        True to create the credential, false to update it.
	 * @return False if the ScopeSet could not be found, true otherwise.
	 * @throws Exception
	 */
	private boolean processVmwareCredential(ModelApiHelper api, AjaxResponse ajaxResponse, boolean isAdd)
			throws Exception {

		// Shared by the Vmware create and update commands; isAdd chooses between addAccessEntry
		// and updateAccessEntry on the same filled entry.
		final IWebContext webContext = getWebContext();
		// A missing scope set returns false, which the calling command records as success false.
		ScopeSet scopeSetVmware = api.getScopeSet(getHttpParameter(HTTP_PARAMETER_SCOPE_SET_PID));
		if (scopeSetVmware == null) {
			ajaxResponse.error(webContext.bind(I18N_MISSING_SCOPE_SET));
			logger.debug("VMware credential creation failed; unable to find scope set: " + scopeSetVmware);
			return false;
		}

		final String scopeSetName = getHttpParameter(HTTP_PARAMETER_DYNAMIC_SCOPE_SET_NAME);

		// Vmware
		AccessEntry accessEntryVmware = null;
		String vmwareCredentialName = getHttpParameter(HTTP_PARAMETER_CREDENTIAL_NAME);
		vmwareCredentialName += CREDENTIALS_NAME_SCOPESET_EYECATCHER;
		vmwareCredentialName += scopeSetName;
		vmwareCredentialName += CREDENTIALS_NAME_VMWARE_TOKEN_VMWARE;
		final String username = getHttpParameter(HTTP_PARAMETER_VMWARE_USER_NAME);
		final String password = getHttpParameter(HTTP_PARAMETER_VMWARE_PASSWORD);
		CredentialBean credentialBean = new CredentialBean();
		accessEntryVmware = credentialBean.getWrapped();
		accessEntryVmware.setName(vmwareCredentialName);
		accessEntryVmware.setAuthClassName(CREDENTIAL_DEFAULT_HOST_AUTH);
		accessEntryVmware.setScopeRestriction(scopeSetVmware);
		// Vmware entries are always stored with password authentication, whatever authtype was
		// posted.
		accessEntryVmware.setProperty("authtype", "authType_password");
		accessEntryVmware.setProperty("username", username);
		accessEntryVmware.setProperty("password", password);
		if (isAdd) {
			credentialBean.addAccessEntry(api);
			logger.debug(
					"VMware Dynamic Scope Credential for Scope Set " + scopeSetVmware.getName() + " successfully created");
		} else {
			// The credential PID is read only when editing; it tells updateAccessEntry which
			// stored entry to replace.
			final String credentialPid = getHttpParameter(HTTP_PARAMETER_CREDENTIAL_PID);
			accessEntryVmware.setPid(credentialPid);
			credentialBean.updateAccessEntry(api);
			logger.debug("VMware Dynamic Scope Credential for Scope Set " + scopeSetVmware.getName()
					+ " successfully updated");
		}

		return true;
	}

	private boolean processWindowsCredential(ModelApiHelper api, AjaxResponse ajaxResponse, boolean isAdd)
			throws Exception {
		// Mirrors processVmwareCredential, except that it uses the Windows user name and password
		// fields, the Windows name token and WindowsHostAuth. A missing scope set returns false.
		final IWebContext webContext = getWebContext();
		ScopeSet scopeSetWindows = api.getScopeSet(getHttpParameter(HTTP_PARAMETER_SCOPE_SET_PID));
		if (scopeSetWindows == null) {
			ajaxResponse.error(webContext.bind(I18N_MISSING_SCOPE_SET));
			logger.debug("VMware credential creation failed; unable to find scope set: " + scopeSetWindows);
			return false;
		}
		final String scopeSetName = getHttpParameter(HTTP_PARAMETER_DYNAMIC_SCOPE_SET_NAME);
		AccessEntry accessEntryWindows = null;
		String windowsCredentialName = getHttpParameter(HTTP_PARAMETER_CREDENTIAL_NAME);
		windowsCredentialName += CREDENTIALS_NAME_SCOPESET_EYECATCHER;
		windowsCredentialName += scopeSetName;
		windowsCredentialName += CREDENTIALS_NAME_VMWARE_TOKEN_WINDOWS;
		final String username = getHttpParameter(HTTP_PARAMETER_WINDOWS_USER_NAME);
		final String password = getHttpParameter(HTTP_PARAMETER_WINDOWS_PASSWORD);
		CredentialBean credentialBean = new CredentialBean();
		accessEntryWindows = credentialBean.getWrapped();
		accessEntryWindows.setName(windowsCredentialName);
		accessEntryWindows.setAuthClassName(CREDENTIAL_WINDOWS_HOST_AUTH);
		accessEntryWindows.setScopeRestriction(scopeSetWindows);
		accessEntryWindows.setProperty("authtype", "authType_password");
		accessEntryWindows.setProperty("username", username);
		accessEntryWindows.setProperty("password", password);
		if (isAdd) {
			credentialBean.addAccessEntry(api);
			logger.debug("VMware Dynamic Scope Credential for Scope Set " + scopeSetWindows.getName()
					+ " successfully created");
		} else {
			final String credentialPid = getHttpParameter(HTTP_PARAMETER_CREDENTIAL_PID);
			accessEntryWindows.setPid(credentialPid);
			credentialBean.updateAccessEntry(api);
			logger.debug("VMware Dynamic Scope Credential for Scope Set " + scopeSetWindows.getName()
					+ " successfully updated");
		}

		return true;
	}

	/**
	 * Associates a new SSH Private Key with the current ScopeSet.
	 *
	 * @param scopeSetLinux The current ScopeSet along with its associated Credential.
	 * @param password      The SSH key passphrase.
	 * @throws IOException
	 */
	private void processNewLinuxSshKey(ScopeSet scopeSetLinux, String password) throws IOException {
		// Without an uploaded key part it returns at once, leaving any key already stored for the
		// scope set untouched.
		InputStream keyInputStream = null;
		keyInputStream = getFileInputStreamFromMultipartRequest(HTTP_PARAMETER_LINUX_SSH_KEY);
		if (keyInputStream == null) {
			return;
		}
		byte[] sshKeyData = inputStreamToByteArray(keyInputStream);

		// A PuTTY-format key is converted using the passphrase. If conversion fails it is logged,
		// and the original bytes are saved instead.
		if (ScopeSetSshKeyManager.isPuttyKey(sshKeyData)) {
			try {
				sshKeyData = ScopeSetSshKeyManager.convertPuttyToOpenSsh(sshKeyData, password);
			} catch (IOException ioe) {
				logger.error("Unable to convert PuTTY SSH key to Open SSH key", ioe);
			}
		}

		try {
			// A save failure is only logged, so the calling command still goes on to store the
			// access entry.
			ScopeSetSshKeyManager.saveScopeSetSshKey(scopeSetLinux, sshKeyData, password);
		} catch (Exception e) {
			logger.error("Unable to store SSH key");
		}
	}

	/**
	 * Deletes every other AccessEntry restricted to the same ScopeSet whose authentication type is PKI, and reports
	 * each deletion (or failure) as a warning.
	 *
	 * @param api              The ModelApiHelper instance.
	 * @param ajaxResponse     The response receiving the warnings.
	 * @param credentialPid    The current Credential PID.
	 * @param scopeSetLinuxPid The current ScopeSet PID.
	 * @throws ModelApiException
	 */
	private void processConflictingLinuxSshKey(ModelApiHelper api, AjaxResponse ajaxResponse, String credentialPid,
			String scopeSetLinuxPid) throws ModelApiException {
		final IWebContext webContext = getWebContext();
		// Scans every access entry and keeps only those restricted to the given scope set PID.
		for (AccessEntry anAccessEntry : api.getAccessEntries()) {
			if (scopeSetLinuxPid.equals(anAccessEntry.getScopeRestrictionPid())) {
				final Map<String, Object> properties = anAccessEntry.getProperties();

				// The AccessEntry being updated is excluded from the check.
				boolean self = credentialPid != null && credentialPid.equals(anAccessEntry.getPid());
				if (!self && "authType_pki".equals(properties.get("authtype"))) {
					// current key-based credential restricted to the same scope set must be deleted
					boolean deleted = false;
					try {
						// A failed delete is logged and reported below as a warning; the loop
						// continues with the remaining entries.
						deleted = api.deleteAccessEntry(anAccessEntry);
					} catch (Exception e) {
						logger.error("Restricted PKI credential could not be deleted (Name: \""
								+ anAccessEntry.getDisplayName() + "\" (ID: " + anAccessEntry.getPid() + ").", e);
					}
					if (deleted) {
						// Warns with the prefix before the eyecatcher, e.g.
						// "old_SCOPESET_east_LINUX_VmwareCrt_" is shown as "old".
						String displayName = anAccessEntry.getDisplayName().substring(0,
								anAccessEntry.getDisplayName().indexOf(CREDENTIALS_NAME_SCOPESET_EYECATCHER));
						ajaxResponse.warn(webContext.bind(I18N_DELETED, displayName));
						logger.info("Restricted PKI credential deleted: \"" + anAccessEntry.getDisplayName() + "\".");
					} else {
						// A failed delete produces a warning naming the full stored name.
						ajaxResponse.warn(webContext.bind(I18N_NOT_DELETED) + " (" + anAccessEntry.getDisplayName()
								+ ").");
					}
				}
			}
		}
	}

}
