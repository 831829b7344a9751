/*
 * Serves the AJAX commands that create, discover, delete and test HMC scope sets and their
 * partition scope sets, and that reorder the credentials bound to them. authorizeCommand maps each
 * command to a permission on the discovery scopes path and allows only POST. The underscore
 * methods then read request parameters, open a ModelApiHelper (and, for discovery, a
 * DiscoveryHelper), do their work in a try block, close the helpers in finally and only then call
 * setSuccess. Scope sets are tied together only by name: an HMC set named base plus "_HMCCrt_" has
 * AIX, Linux and VIOS siblings in which a partition token replaces that token. Credentials are
 * named with "_SCOPESET_", the base name and a matching token. Create and every credential test
 * share validateCreateInputs, which collects field errors into a JSON object keyed by parameter
 * name.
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
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.osgi.util.NLS;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Instances get their web context, request parameters, uploads and user from AbstractHandler. Each
 * method whose name is a leading underscore plus a command name handles that command, and writes
 * its messages and final success flag into the AjaxResponse it receives.
 */
public class ScopesetshmcHandler extends AbstractHandler {

	public static final String COPYRIGHT = "Acme Confidential\n" + // $NON-NLS-1$
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" + // $NON-NLS-1$
			"(C) Copyright Acme Corp. 2011, 2022"; // $NON-NLS-1$

	/**
	 * Logger keyed to this class through MethodHandles.lookup, so the declaration needs no class
	 * literal.
	 */
	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * Keys passed to ctx.bind to get localized messages. Where a second argument is given, it
	 * fills the message's placeholder, such as the scope set base name or the tested address.
	 */
	private static final String I18N_SSH_KEY_NOT_SAVED = "labelDiscoCredsSSHKeyNotSaved";//$NON-NLS-1$

	private static final String I18N_NOT_FOUND = "labelScopeSetNotFound";//$NON-NLS-1$
	private static final String I18N_CREATED = "labelHMCScopeSetCreated";//$NON-NLS-1$
	private static final String I18N_NOT_CREATED = "labelScopeSetNotCreated";//$NON-NLS-1$
	private static final String I18N_DELETED = "labelHMCScopeSetDeleted";//$NON-NLS-1$
	private static final String I18N_NOT_DELETED = "labelScopeSetNotDeleted";//$NON-NLS-1$
	private static final String I18N_DISCO_STARTED = "labelHMCScopeSetDiscoveryStarted";//$NON-NLS-1$
	private static final String I18N_DISCO_NOT_STARTED = "labelScopeSetDiscoveryNotStarted";//$NON-NLS-1$
	private static final String I18N_HMC_NOT_PART_DELETED = "labelErrorHMCNotDeletedScope";//$NON-NLS-1$
	private static final String I18N_DUPLICATED_CRED = "labelErrorDuplicateAccessEntry";//$NON-NLS-1$
	private static final String I18N_DUPLICATED_SCOPESET = "labelErrorHMCDuplicateScopeSet";//$NON-NLS-1$

	private static final String I18N_CREDENTIAL_TEST_ERROR = "labelDiscoCredsTestError"; //$NON-NLS-1$
	private static final String I18N_CREDENTIAL_IP_ADDRESS_TEST_ERROR = "labelDiscoCredsIPAddrMustSpecify";
	private static final String I18N_CREDENTIAL_HMC_VALID = "labelDiscoHMCCredsHmcValid"; //$NON-NLS-1$
	private static final String I18N_CREDENTIAL_HMC_INVALID = "labelDiscoHMCCredsHmcInvalid"; //$NON-NLS-1$
	private static final String I18N_CREDENTIAL_AIX_VALID = "labelDiscoHMCCredsAixValid"; //$NON-NLS-1$
	private static final String I18N_CREDENTIAL_AIX_INVALID = "labelDiscoHMCCredsAixInvalid"; //$NON-NLS-1$
	private static final String I18N_CREDENTIAL_LINUX_VALID = "labelDiscoHMCCredsLinuxValid"; //$NON-NLS-1$
	private static final String I18N_CREDENTIAL_LINUX_INVALID = "labelDiscoHMCCredsLinuxInvalid"; //$NON-NLS-1$
	private static final String I18N_CREDENTIAL_VIOS_VALID = "labelDiscoHMCCredsViosValid"; //$NON-NLS-1$
	private static final String I18N_CREDENTIAL_VIOS_INVALID = "labelDiscoHMCCredsViosInvalid"; //$NON-NLS-1$

	private static final String I18N_MOVED = "labelDiscoCredsMoved"; //$NON-NLS-1$
	private static final String I18N_NOT_MOVED = "labelDiscoCredsNotMoved"; //$NON-NLS-1$
	private static final String I18N_PASSWORD_NOT_MATCHED = "labelConfirmationPasswordMustMatch"; //$NON-NLS-1$

	private static final String I18N_FORM_HAS_ERRORS = "labelFormHasErrors"; //$NON-NLS-1$

	/**
	 * Name tokens joined to the user's base name. The partition tokens are produced by
	 * String.replace on the HMC token, so "lab1_HMCCrt_" becomes "lab1_AIX_HMCCrt_". Because each
	 * partition token ends with the HMC token, replacing "_HMCCrt_" in a partition name also
	 * shortens it, e.g. "lab1_AIX_HMCCrt_" gives "lab1_AIX".
	 */
	private static final String	SCOPESET_NAME_HMC_TOKEN = "_HMCCrt_"; //$NON-NLS-1$
	private static final String	SCOPESET_NAME_HMC_TOKEN_AIX = "_AIX_HMCCrt_"; //$NON-NLS-1$
	private static final String	SCOPESET_NAME_HMC_TOKEN_LINUX = "_LINUX_HMCCrt_"; //$NON-NLS-1$
	private static final String	SCOPESET_NAME_HMC_TOKEN_VIOS = "_VIOS_HMCCrt_"; //$NON-NLS-1$

	/**
	 * Credential names are built as the user's credential name + "_SCOPESET_" + base name + one of
	 * these tokens. For example, credential "admin" for base "lab1" gives
	 * "admin_SCOPESET_lab1_HMC_HMCCrt_". _ajaxMoveCredential cuts a display name at the first
	 * eyecatcher to recover the leading part.
	 */
	private static final String	CREDENTIALS_NAME_SCOPESET_EYECATCHER = "_SCOPESET_"; //$NON-NLS-1$
	private static final String	CREDENTIALS_NAME_HMC_TOKEN_HMC = "_HMC_HMCCrt_"; //$NON-NLS-1$
	private static final String	CREDENTIALS_NAME_HMC_TOKEN_AIX = "_AIX_HMCCrt_"; //$NON-NLS-1$
	private static final String	CREDENTIALS_NAME_HMC_TOKEN_LINUX = "_LINUX_HMCCrt_"; //$NON-NLS-1$
	private static final String	CREDENTIALS_NAME_HMC_TOKEN_VIOS = "_VIOS_HMCCrt_"; //$NON-NLS-1$
	/**
	 * Auth class name set on every credential this handler creates, whatever the target system.
	 */
	private static final String	CREDENTIAL_DEFAULT_HOST_AUTH =
			"com.collation.platform.security.auth.HostAuth"; //$NON-NLS-1$

	/**
	 * Form field names read through getHttpParameter. The HMC, AIX, Linux and VIOS groups share
	 * one layout (credential name, username, password, confirmation, auth type, key upload,
	 * address), so the test handlers can hand a whole group to testCredential.
	 */
	private static final String HTTP_PARAMETER_NAME = "name"; //$NON-NLS-1$
	private static final String HTTP_PARAMETER_HMC_IP_ADDRESS = "aaddr"; //$NON-NLS-1$
	private static final String HTTP_PARAMETER_HMC_CRED_NAME = "HostAuth_name"; //$NON-NLS-1$
	private static final String HTTP_PARAMETER_HMC_USERNAME = "HostAuth_username"; //$NON-NLS-1$
	private static final String HTTP_PARAMETER_HMC_PASSWORD = "HostAuth_password"; //$NON-NLS-1$
	private static final String HTTP_PARAMETER_HMC_PASSWORD_CONFIRM = "HostAuth_password_confirm"; //$NON-NLS-1$
	private static final String HTTP_PARAMETER_HMC_PASSWORD_AUTHTYPE = "HostAuth_authtype"; //$NON-NLS-1$
	private static final String HTTP_PARAMETER_HMC_KEY = "HostAuth_sshKey@0"; //$NON-NLS-1$

	private static final String HTTP_PARAMETER_AIX_USERNAME = "HostAuthAix_username"; //$NON-NLS-1$
	private static final String HTTP_PARAMETER_AIX_CRED_NAME = "HostAuthAix_name"; //$NON-NLS-1$
	private static final String HTTP_PARAMETER_AIX_PASSWORD = "HostAuthAix_password"; //$NON-NLS-1$
	private static final String HTTP_PARAMETER_AIX_PASSWORD_CONFIRM = "HostAuthAix_password_confirm"; //$NON-NLS-1$
	private static final String HTTP_PARAMETER_AIX_PASSWORD_AUTHTYPE = "HostAuthAix_authtype"; //$NON-NLS-1$
	private static final String HTTP_PARAMETER_AIX_KEY = "HostAuthAix_sshKey@0"; //$NON-NLS-1$
	private static final String HTTP_PARAMETER_AIX_IP_ADDRESS = "aaddraix"; //$NON-NLS-1$

	private static final String HTTP_PARAMETER_LINUX_USERNAME = "HostAuthLinux_username"; //$NON-NLS-1$
	private static final String HTTP_PARAMETER_LINUX_CRED_NAME = "HostAuthLinux_name"; //$NON-NLS-1$
	private static final String HTTP_PARAMETER_LINUX_PASSWORD = "HostAuthLinux_password"; //$NON-NLS-1$
	private static final String HTTP_PARAMETER_LINUX_PASSWORD_CONFIRM = "HostAuthLinux_password_confirm"; //$NON-NLS-1$
	private static final String HTTP_PARAMETER_LINUX_PASSWORD_AUTHTYPE = "HostAuthLinux_authtype"; //$NON-NLS-1$
	private static final String HTTP_PARAMETER_LINUX_KEY = "HostAuthLinux_sshKey@0"; //$NON-NLS-1$
	private static final String HTTP_PARAMETER_LINUX_IP_ADDRESS = "aaddrlinux"; //$NON-NLS-1$

	private static final String HTTP_PARAMETER_VIOS_USERNAME = "HostAuthVios_username"; //$NON-NLS-1$
	private static final String HTTP_PARAMETER_VIOS_CRED_NAME = "HostAuthVios_name"; //$NON-NLS-1$
	private static final String HTTP_PARAMETER_VIOS_PASSWORD = "HostAuthVios_password"; //$NON-NLS-1$
	private static final String HTTP_PARAMETER_VIOS_PASSWORD_CONFIRM = "HostAuthVios_password_confirm"; //$NON-NLS-1$
	private static final String HTTP_PARAMETER_VIOS_PASSWORD_AUTHTYPE = "HostAuthVios_authtype"; //$NON-NLS-1$
	private static final String HTTP_PARAMETER_VIOS_KEY = "HostAuthVios_sshKey@0"; //$NON-NLS-1$
	private static final String HTTP_PARAMETER_VIOS_IP_ADDRESS = "aaddrvios"; //$NON-NLS-1$

	// Matches the names of the Linux, AIX and VIOS partition scope sets
	private static final String REGEX_HMC_PARTITION_SUFFIX = "(.*)" + SCOPESET_NAME_HMC_TOKEN_LINUX + "|(.*)" + SCOPESET_NAME_HMC_TOKEN_AIX + "|(.*)" + SCOPESET_NAME_HMC_TOKEN_VIOS;

	/**
	 * @param controller V2Controller
	 */
	public ScopesetshmcHandler(V2Controller controller) {
		super(controller);
	}

	/**
	 * @see com.ibm.servicestation.web.ui.controllers.v2.AbstractHandler#authorizeCommand
	 * 		(java.lang.String)
	 */
	@Override
	public boolean authorizeCommand(String command) {
		// Starts false, so an unknown command, a user who is not logged in or a failed
		// authorization all deny.
		boolean authorized = false;
		if (this.isUserLoggedIn()) {

			try {
				UserPermission permission = null;

				// Each known command needs a permission on the discovery scopes path: create for
				// create and the four tests, delete for delete, execute for toggle and both
				// discoveries, and update for move. Each of them also limits the HTTP method to
				// POST. Any other command falls to default and leaves permission null.
				switch (command) {
				case "ajaxCreate": {
					permission = new UserPermission("/admin/discovery/scopes", Action.CREATE); //$NON-NLS-1$
					this.setHttpAuthorizedMethods("POST"); //$NON-NLS-1$
					break;
				}
				case "ajaxDelete": {
					permission = new UserPermission("/admin/discovery/scopes", Action.DELETE); //$NON-NLS-1$
					this.setHttpAuthorizedMethods("POST"); //$NON-NLS-1$
					break;
				}
				case "ajaxToggle": {
					permission = new UserPermission("/admin/discovery/scopes", Action.EXECUTE); //$NON-NLS-1$
					this.setHttpAuthorizedMethods("POST"); //$NON-NLS-1$
					break;
				}
				case "ajaxDiscoverScopeSet": {
					permission = new UserPermission("/admin/discovery/scopes", Action.EXECUTE); //$NON-NLS-1$
					this.setHttpAuthorizedMethods("POST"); //$NON-NLS-1$
					break;
				}
				case "ajaxDiscoverScopeElement": {
					permission = new UserPermission("/admin/discovery/scopes", Action.EXECUTE); //$NON-NLS-1$
					this.setHttpAuthorizedMethods("POST"); //$NON-NLS-1$
					break;
				}
				case "ajaxTestHmcCredential": { //$NON-NLS-1$
					permission = new UserPermission("/admin/discovery/scopes", Action.CREATE); //$NON-NLS-1$
					this.setHttpAuthorizedMethods("POST"); //$NON-NLS-1$
					break;
				}
				case "ajaxTestAixCredential": { //$NON-NLS-1$
					permission = new UserPermission("/admin/discovery/scopes", Action.CREATE); //$NON-NLS-1$
					this.setHttpAuthorizedMethods("POST"); //$NON-NLS-1$
					break;
				}
				case "ajaxTestLinuxCredential": { //$NON-NLS-1$
					permission = new UserPermission("/admin/discovery/scopes", Action.CREATE); //$NON-NLS-1$
					this.setHttpAuthorizedMethods("POST"); //$NON-NLS-1$
					break;
				}
				case "ajaxTestViosCredential": { //$NON-NLS-1$
					permission = new UserPermission("/admin/discovery/scopes", Action.CREATE); //$NON-NLS-1$
					this.setHttpAuthorizedMethods("POST"); //$NON-NLS-1$
					break;
				}
				case "ajaxMoveCredential": { //$NON-NLS-1$
					permission = new UserPermission("/admin/discovery/scopes", Action.UPDATE); //$NON-NLS-1$
					this.setHttpAuthorizedMethods("POST"); //$NON-NLS-1$
					break;
				}
				default:
					break;
				}

				// authorized is set only after UserContext.authorize returns. An exception from it
				// jumps to the catch and leaves the result false.
				if (permission != null) {
					UserContext.authorize(permission);
					authorized = true;
				}

			}catch(Exception e) {
				// The exception is logged with the command, and the method still returns false.
				logger.warn("Unauthorized (command: " +command + ")." ,e);
			}
		}
		return authorized;

	}

	/**
	 * Handler method for <code>ajaxDiscoverScopeSet</code>. This method retrieves the scope ID from
	 * the command's entity ID.
	 *
	 * @param ajaxResponse The AJAX response.
	 */
	public void _ajaxDiscoverScopeSet(AjaxResponse ajaxResponse) {
		final IWebContext ctx = this.getWebContext();

		boolean success = true;
		// The entity ID is the PID of the HMC scope set; the scope set itself is read from the
		// model below.
		String pid = ctx.getEntityId();
		String user = this.getUserName();

		// Open the model API helper
		ModelApiHelper api = new ModelApiHelper();
		DiscoveryHelper disco = new DiscoveryHelper();
		// HMC scope set and its partition scope sets to discover
		ArrayList<ScopeSet> hmcList = new ArrayList<>();
		// Both helpers are opened before the try and closed in its finally, so every path through
		// the method releases them.
		disco.open();
		api.open();
		try {
			ScopeSet hmcScopeSet = api.getScopeSet(pid);
			// A missing scope set is reported as not found, success becomes false and no job is
			// started.
			if (hmcScopeSet == null) {
				ajaxResponse.error(ctx.bind(I18N_NOT_FOUND));
				success = false;
			} else {
				String originalName = hmcScopeSet.getName();
				// Removing the HMC token gives the base name, e.g. "lab1_HMCCrt_" becomes "lab1".
				String name = originalName.replace(SCOPESET_NAME_HMC_TOKEN, ""); //$NON-NLS-1$

				// The HMC set goes first in the list handed to the discovery job. It is followed
				// by whichever partition sets exist under the exact derived names.
				hmcList.add(hmcScopeSet);
				// A failed partition lookup only logs a warning here, but it clears success, so no
				// discovery starts, not even for the HMC set alone.
				try {
					hmcList.addAll(getPartitionScopeSets(api, originalName));
				}catch (Exception e) {
					success = false;
					logger.warn("Not able to retrieve the partition scopeSets");
				}
				if (success) {
					// The log filter drops the HMC set itself: its name contains originalName,
					// while partition names such as "lab1_AIX_HMCCrt_" do not contain
					// "lab1_HMCCrt_".
					logger.debug("Scope set discovery started for HMC scope set: " + originalName + //$NON-NLS-1$
							"\n     associated partition scope sets: " + //$NON-NLS-1$
							hmcList.stream().filter(x -> !x.getName().contains(originalName))
							.map(x -> x.getName() + " ").collect(Collectors.joining())); //$NON-NLS-1$

					// The job gets the base name without the token. The same base name is shown in
					// the started message.
					disco.startHMCDiscoveryJob(user, name, hmcList);
					ajaxResponse.info(ctx.bind(I18N_DISCO_STARTED, name));
				}
			}
		} catch (Throwable t) {
			// Any failure, including one from starting the job, logs the PID and reports that
			// discovery did not start.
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
	 * Handler method for <code>ajaxDiscoverScopeElement</code>. This method retrieves the scope ID from
	 * the command's entity ID.
	 *
	 * @param ajaxResponse The AJAX response.
	 */
	public void _ajaxDiscoverScopeElement(AjaxResponse ajaxResponse) {
		final IWebContext ctx = this.getWebContext();

		boolean success = true;
		// Here the entity ID names a scope element, not a scope set. The element's owning scope
		// set supplies the HMC name, and through it the base name.
		String pid = ctx.getEntityId();
		String user = this.getUserName();

		// Open the model API helper
		ModelApiHelper api = new ModelApiHelper();
		DiscoveryHelper disco = new DiscoveryHelper();
		// partition scope sets to discover
		ArrayList<ScopeSet> hmcList = new ArrayList<>();
		disco.open();
		api.open();
		try {
			ScopeElement scopeElement = api.getScopeElement(pid);
			if (scopeElement == null) {
				ajaxResponse.error(ctx.bind(I18N_NOT_FOUND));
				success = false;
			} else {
				String associatedScopeSetPid = scopeElement.getScopeSetPid();
				ScopeSet associatedScopeSet = api.getScopeSetUserThread(associatedScopeSetPid);
				String originalName = associatedScopeSet.getName();
				String name = originalName.replace(SCOPESET_NAME_HMC_TOKEN, ""); //$NON-NLS-1$

				try {
					@SuppressWarnings("unchecked")
					List<ScopeSet> scopeSetList = api.getScopeSets(false);
					// Partitions are chosen by prefix plus REGEX_HMC_PARTITION_SUFFIX, which
					// matches() tests against the whole name. With base "lab1",
					// "lab1_VIOS_HMCCrt_" is accepted but "lab1_HMCCrt_" is not, so the list holds
					// only partition sets.
					for(ScopeSet partitionScopeSet : scopeSetList) {
						String scopeSetName = partitionScopeSet.getName();
						if(scopeSetName.startsWith(name) &&
								scopeSetName.matches(REGEX_HMC_PARTITION_SUFFIX)) {
							hmcList.add(partitionScopeSet);
						}
					}
				}catch (Exception e) {
					// As in _ajaxDiscoverScopeSet, a listing failure cancels discovery instead of
					// discovering the element alone.
					success = false;
					logger.warn("Not able to retrieve the partition scopeSets");
				}
				if (success) {
					logger.debug("Scope Element discovery started for HMC Scope Set: " + originalName + //$NON-NLS-1$
							"\n    selected Scope Element: " + scopeElement.getDisplayName() + //$NON-NLS-1$
							"    associated partition Scope Sets: " + //$NON-NLS-1$
							hmcList.stream().filter(x -> !x.getName().contains(originalName))
							.map(x -> x.getName() + " ").collect(Collectors.joining())); //$NON-NLS-1$

					// The chosen element is passed separately from the partition list, and the HMC
					// scope set itself is not in that list.
					disco.startHMCDiscoveryJob(user, name, scopeElement, hmcList);
					ajaxResponse.info(ctx.bind(I18N_DISCO_STARTED, scopeElement.getDisplayName()));
					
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
	 * Handler method for <code>ajaxDelete</code>. This method retrieves the scope PID from
	 * the command's entity ID.
	 * @param ajaxResponse The AJAX response.
	 */
	public void _ajaxDelete(AjaxResponse ajaxResponse) {
		final IWebContext ctx = this.getWebContext();
		boolean success = true;

		String pid = ctx.getEntityId();
		// Declared outside the else so the delete loop can tell the HMC set from its partitions by
		// comparing names.
		String strHMCName = null;

		ModelApiHelper api = new ModelApiHelper();
		api.open();

		try {
			ScopeSet hmcScopeSet = api.getScopeSet(pid);
			if (hmcScopeSet == null) {
				ajaxResponse.error(ctx.bind(I18N_NOT_FOUND));
				success = false;
			} else {
				strHMCName = hmcScopeSet.getName();

				ArrayList<ScopeSet> hmcScopeSetList = new ArrayList<>();
				hmcScopeSetList.add(hmcScopeSet);
				// getPartitionScopeSets can throw ModelApiException. That skips every deletion and
				// lands in the ModelApiException handler below.
				hmcScopeSetList.addAll(getPartitionScopeSets(api, strHMCName));

				@SuppressWarnings("unchecked")
				List<AccessEntry> credentials = api.getAccessEntries();
				// Credentials go first: each one whose scope restriction PID equals the PID of any
				// set being deleted is removed. A failure on one credential is only logged, and
				// the loops carry on.
				if (credentials != null) {
					for (ScopeSet hmcScopeSetLoop : hmcScopeSetList) {
						for (AccessEntry credential : credentials) {
							if (hmcScopeSetLoop.getPid().equals(credential.getScopeRestrictionPid()))
								try{
									api.deleteAccessEntry(credential);
									logger.debug("HMC Dynamic Scope Set Credential " + //$NON-NLS-1$
											credential.getName() + " deleted");//$NON-NLS-1$
								}catch(Exception e) {
									logger.warn("Not able to delete HMC Credential "+credential.getName() + //$NON-NLS-1$
											" associated to HMC Scope Set " + hmcScopeSetLoop.getName());//$NON-NLS-1$
								}
						}
					}
				}

				// Each set is deleted on its own, and its SSH keys are removed only when its
				// delete returns true. Failing on the HMC set reports an error and clears success.
				// Failing on a partition only adds a warning that shows the display name with the
				// HMC token removed, e.g. "lab1_AIX_HMCCrt_" becomes "lab1_AIX".
				for(ScopeSet hmcScope:hmcScopeSetList) {
					String name = hmcScope.getDisplayName();
					boolean deleteSuccess = api.deleteScopeSet(hmcScope);
					if(deleteSuccess) {
						ScopeSetSshKeyManager.deleteSshKeys(hmcScope);
						logger.debug("HMC Dynamic Scope Set " + hmcScope.getName() + //$NON-NLS-1$
								" deleted");//$NON-NLS-1$
					}else {
						if(strHMCName.equals(hmcScope.getName())) {
							ajaxResponse.error(ctx.bind(I18N_HMC_NOT_PART_DELETED,
									name.replace(SCOPESET_NAME_HMC_TOKEN, ""))); //$NON-NLS-1$
							success = false;
						}else {
							ajaxResponse.warn("Not able to delete partition: " + //$NON-NLS-1$
									name.replace(SCOPESET_NAME_HMC_TOKEN, "")); //$NON-NLS-1$
						}
					}

				}
				// Still true only if the HMC set itself was deleted; partition warnings do not
				// suppress the deleted message.
				if (success) {
					ajaxResponse.info(ctx.bind(I18N_DELETED, hmcScopeSet.getName().replace(SCOPESET_NAME_HMC_TOKEN, ""))); //$NON-NLS-1$
				}
			}
		} catch (ModelApiException mae) {
			success = false;
			String message = Messages.bind(mae, ctx.bind(I18N_NOT_DELETED));
			// When the bound text holds an "${i18n.key}" reference, substring(7, length - 1)
			// strips the seven-character "${i18n." prefix and the closing brace. For example,
			// "${i18n.labelX}" gives "labelX", which is then bound as a message key.
			if (message.contains("${i18n.")) //$NON-NLS-1$
				message = ctx.bind(message.substring(7, message.length() - 1));
			ajaxResponse.error(message);
		} catch (Throwable t) {
			// Any other failure reports the generic not-deleted message and logs the PID with the
			// cause.
			ajaxResponse.error(ctx.bind(I18N_NOT_DELETED));
			logger.error(NLS.bind(Messages.scope_set_error, pid), t);
			success = false;
		} finally {
			api.close();
		}

		ajaxResponse.setSuccess(success);
	}

	/**
	 * Handler method for <code>ajaxCreate</code>. This method creates the HMC scope set, its
	 * AIX, Linux and VIOS partition scope sets and the associated credentials in the model.
	 * @param ajaxResponse The AJAX response.
	 */
	public void _ajaxCreate(AjaxResponse ajaxResponse) {
		boolean success = true;
		IWebContext ctx = this.getWebContext();
		ModelApiHelper api = new ModelApiHelper();

		JSONObject errors = new JSONObject();

		String strScopeHmcName = null;

		logger.debug("HMC Dynamic Scope Set creation started...");

		// Validation runs before the model helper is opened. A form with errors returns only the
		// field errors under "errors" and never touches the model.
		errors = validateCreateInputs();

		if (errors.size() > 0) {
			ajaxResponse.addPayload("errors", errors); //$NON-NLS-1$
			success = false;
		}else {
			api.open();
			try {
				ScopeSet scopeSetHmc = null;
				String displayScopeHmcName = getHttpParameter(HTTP_PARAMETER_NAME);
				// The stored name is the user's base name plus the HMC token, e.g. "lab1" becomes
				// "lab1_HMCCrt_". displayScopeHmcName keeps the bare base for credential names.
				strScopeHmcName = displayScopeHmcName + SCOPESET_NAME_HMC_TOKEN;

				scopeSetHmc = api.addScopeSet(strScopeHmcName);
				// Only the HMC set's creation decides success inside this block. Credential
				// problems below are written to the response but leave success true; only an
				// exception reaching the outer catch clears it.
				success = (scopeSetHmc != null);

				if (success) {
					logger.debug("HMC Dynamic Scope Set added: " + strScopeHmcName);
					// The HMC set gets one IP address scope element, built from the HMC address
					// parameter.
					ScopeElement element = createScopeElementBean();
					api.addScopeElement(scopeSetHmc.getPid(), element, null);
					logger.debug("IP address scope added to HMC scope set: " + element.getDisplayName());

					// Partition names swap the token: "lab1_HMCCrt_" gives "lab1_AIX_HMCCrt_",
					// "lab1_LINUX_HMCCrt_" and "lab1_VIOS_HMCCrt_". These are the exact names
					// getPartitionScopeSets later looks for when discovering or deleting.
					String aixName = strScopeHmcName.replace(SCOPESET_NAME_HMC_TOKEN,
							SCOPESET_NAME_HMC_TOKEN_AIX);
					String linuxName = strScopeHmcName.replace(SCOPESET_NAME_HMC_TOKEN,
							SCOPESET_NAME_HMC_TOKEN_LINUX);
					String viosName = strScopeHmcName.replace(SCOPESET_NAME_HMC_TOKEN,
							SCOPESET_NAME_HMC_TOKEN_VIOS);
					ScopeSet scopeSetAix = api.addScopeSet(aixName);
					logger.debug("AIX scope set added: " + scopeSetAix);
					ScopeSet scopeSetLinux = api.addScopeSet(linuxName);
					logger.debug("Linux scope set added: " + scopeSetLinux);
					ScopeSet scopeSetVios = api.addScopeSet(viosName);
					logger.debug("VIOS scope set added: " + scopeSetVios);

					if (success) {
						AccessEntry accessEntryHmc = null;
						// Create credential associated to the HMC IP address scope
						String hmcCredentialName = getHttpParameter(HTTP_PARAMETER_HMC_CRED_NAME);
						// For example, credential name "admin" and base "lab1" end up as
						// "admin_SCOPESET_lab1_HMC_HMCCrt_".
						hmcCredentialName += CREDENTIALS_NAME_SCOPESET_EYECATCHER;
						hmcCredentialName += displayScopeHmcName;
						hmcCredentialName += CREDENTIALS_NAME_HMC_TOKEN_HMC;
						String hmcUsername = getHttpParameter(HTTP_PARAMETER_HMC_USERNAME);
						String hmcPassword = getHttpParameter(HTTP_PARAMETER_HMC_PASSWORD);
						String hmcAuthType = getHttpParameter(HTTP_PARAMETER_HMC_PASSWORD_AUTHTYPE);
						CredentialBean credentialBeanHmc = new CredentialBean();
						// The access entry is filled in place through the bean's wrapped object,
						// and then the bean is saved.
						accessEntryHmc = credentialBeanHmc.getWrapped();
						accessEntryHmc.setName(hmcCredentialName);
						accessEntryHmc.setAuthClassName(CREDENTIAL_DEFAULT_HOST_AUTH);
						accessEntryHmc.setScopeRestriction(scopeSetHmc);
						accessEntryHmc.setProperty("authtype", hmcAuthType); //$NON-NLS-1$ 
						accessEntryHmc.setProperty("username", hmcUsername); //$NON-NLS-1$
						accessEntryHmc.setProperty("password", hmcPassword); //$NON-NLS-1$

						// For the pki auth type, the uploaded key is stored for the HMC set before
						// the credential is added. The credential's password is used as the key's
						// passphrase.
						if (hmcAuthType.equals("authType_pki"))
							processSshKeyCredential(ajaxResponse, HTTP_PARAMETER_HMC_KEY, hmcPassword, scopeSetHmc);

						try {
							credentialBeanHmc.addAccessEntry(api);
							logger.debug("HMC credentials created: " + credentialBeanHmc.getName());
						} catch (Throwable t) {
							// A duplicate access entry is shown to the user, while other failures
							// are only logged; neither case changes success.
							if (t instanceof ModelApiException && ((ModelApiException) t).getErrorCode() == ModelApiException.DUPLICATE_ACCESS_ENTRY) {
								ajaxResponse.error(ctx.bind(I18N_DUPLICATED_CRED));
								logger.error("Duplicated HMC credential: " + credentialBeanHmc.getName()); //$NON-NLS-1$
							}else {
								logger.error("Unable to create HMC credential", t); //$NON-NLS-1$
							}
						}
					}
					// A partition credential is created only when its credential name is sent and
					// not blank and its partition set was created. The AIX, Linux and VIOS blocks
					// repeat the HMC block with their own parameters, scope set and token.
					if (success && getHttpParameter(HTTP_PARAMETER_AIX_CRED_NAME) != null &&
							!getHttpParameter(HTTP_PARAMETER_AIX_CRED_NAME).trim().isEmpty() && scopeSetAix != null) {
						AccessEntry accessEntryAix = null;
						// Create credential associated to the HMC partition AIX scope
						String aixCredentialName = getHttpParameter(HTTP_PARAMETER_AIX_CRED_NAME);
						aixCredentialName += CREDENTIALS_NAME_SCOPESET_EYECATCHER;
						aixCredentialName += displayScopeHmcName;
						aixCredentialName += CREDENTIALS_NAME_HMC_TOKEN_AIX;
						String aixUsername = getHttpParameter(HTTP_PARAMETER_AIX_USERNAME);
						String aixPassword = getHttpParameter(HTTP_PARAMETER_AIX_PASSWORD);
						String aixAuthType = getHttpParameter(HTTP_PARAMETER_AIX_PASSWORD_AUTHTYPE);
						CredentialBean credentialBeanAix = new CredentialBean();
						accessEntryAix = credentialBeanAix.getWrapped();
						accessEntryAix.setName(aixCredentialName);
						accessEntryAix.setAuthClassName(CREDENTIAL_DEFAULT_HOST_AUTH);
						accessEntryAix.setScopeRestriction(scopeSetAix);
						accessEntryAix.setProperty("authtype", aixAuthType); //$NON-NLS-1$ 
						accessEntryAix.setProperty("username", aixUsername); //$NON-NLS-1$
						accessEntryAix.setProperty("password", aixPassword); //$NON-NLS-1$

						if (aixAuthType.equals("authType_pki"))
							processSshKeyCredential(ajaxResponse, HTTP_PARAMETER_AIX_KEY, aixPassword, scopeSetAix);

						try {
							credentialBeanAix.addAccessEntry(api);
							logger.debug("AIX credentials created: " + credentialBeanAix.getName());
						} catch (Throwable t) {
							if (t instanceof ModelApiException && ((ModelApiException) t).getErrorCode() == ModelApiException.DUPLICATE_ACCESS_ENTRY) {
								ajaxResponse.error(ctx.bind(I18N_DUPLICATED_CRED));
								logger.error("Duplicated AIX credential: " + credentialBeanAix.getName()); //$NON-NLS-1$
							}else {
								logger.error("Unable to create AIX credential", t); //$NON-NLS-1$
							}
						}
					}
					// Same steps as the AIX block, using the Linux fields, the Linux scope set and
					// the Linux credential token.
					if (success && getHttpParameter(HTTP_PARAMETER_LINUX_CRED_NAME) != null &&
							!getHttpParameter(HTTP_PARAMETER_LINUX_CRED_NAME).trim().isEmpty() && scopeSetLinux != null) {
						AccessEntry accessEntryLinux = null;
						// Create credential associated to the HMC partition Linux scope
						String linuxCredentialName = getHttpParameter(HTTP_PARAMETER_LINUX_CRED_NAME);
						linuxCredentialName += CREDENTIALS_NAME_SCOPESET_EYECATCHER;
						linuxCredentialName += displayScopeHmcName;
						linuxCredentialName += CREDENTIALS_NAME_HMC_TOKEN_LINUX;
						String linuxUsername = getHttpParameter(HTTP_PARAMETER_LINUX_USERNAME);
						String linuxPassword = getHttpParameter(HTTP_PARAMETER_LINUX_PASSWORD);
						String linuxAuthType = getHttpParameter(HTTP_PARAMETER_LINUX_PASSWORD_AUTHTYPE);
						CredentialBean credentialBeanLinux = new CredentialBean();
						accessEntryLinux = credentialBeanLinux.getWrapped();
						accessEntryLinux.setName(linuxCredentialName);
						accessEntryLinux.setAuthClassName(CREDENTIAL_DEFAULT_HOST_AUTH);
						accessEntryLinux.setScopeRestriction(scopeSetLinux);
						accessEntryLinux.setProperty("authtype", linuxAuthType); //$NON-NLS-1$ 
						accessEntryLinux.setProperty("username", linuxUsername); //$NON-NLS-1$
						accessEntryLinux.setProperty("password", linuxPassword); //$NON-NLS-1$

						if (linuxAuthType.equals("authType_pki"))
							processSshKeyCredential(ajaxResponse, HTTP_PARAMETER_LINUX_KEY, linuxPassword, scopeSetLinux);

						try {
							credentialBeanLinux.addAccessEntry(api);
							logger.info("Linux credentials created: " + credentialBeanLinux.getName());
						} catch (Throwable t) {
							if (t instanceof ModelApiException && ((ModelApiException) t).getErrorCode() == ModelApiException.DUPLICATE_ACCESS_ENTRY) {
								ajaxResponse.error(ctx.bind(I18N_DUPLICATED_CRED));
								logger.error("Duplicated Linux credential: " + credentialBeanLinux.getName()); //$NON-NLS-1$
							}else {
								logger.error("Unable to create Linux credential", t); //$NON-NLS-1$
							}
						}
					}
					// Same steps as the AIX block, using the VIOS fields, the VIOS scope set and
					// the VIOS credential token.
					if (success && getHttpParameter(HTTP_PARAMETER_VIOS_CRED_NAME) != null &&
							!getHttpParameter(HTTP_PARAMETER_VIOS_CRED_NAME).trim().isEmpty() && scopeSetVios != null) {
						AccessEntry accessEntryVios = null;
						// Create credential associated to the HMC partition VIOS scope
						String viosCredentialName = getHttpParameter(HTTP_PARAMETER_VIOS_CRED_NAME);
						viosCredentialName += CREDENTIALS_NAME_SCOPESET_EYECATCHER;
						viosCredentialName += displayScopeHmcName;
						viosCredentialName += CREDENTIALS_NAME_HMC_TOKEN_VIOS;
						String viosUsername = getHttpParameter(HTTP_PARAMETER_VIOS_USERNAME);
						String viosPassword = getHttpParameter(HTTP_PARAMETER_VIOS_PASSWORD);
						String viosAuthType = getHttpParameter(HTTP_PARAMETER_VIOS_PASSWORD_AUTHTYPE);

						CredentialBean credentialBeanVios = new CredentialBean();
						accessEntryVios = credentialBeanVios.getWrapped();
						accessEntryVios.setName(viosCredentialName);
						accessEntryVios.setAuthClassName(CREDENTIAL_DEFAULT_HOST_AUTH);
						accessEntryVios.setScopeRestriction(scopeSetVios);
						accessEntryVios.setProperty("authtype", viosAuthType); //$NON-NLS-1$ 
						accessEntryVios.setProperty("username", viosUsername); //$NON-NLS-1$
						accessEntryVios.setProperty("password", viosPassword); //$NON-NLS-1$

						if (viosAuthType.equals("authType_pki"))
							processSshKeyCredential(ajaxResponse, HTTP_PARAMETER_VIOS_KEY, viosPassword, scopeSetVios);

						try {
							credentialBeanVios.addAccessEntry(api);
							logger.info("Credential for Scope Set " + credentialBeanVios.getName() //$NON-NLS-1$
									+ " successfully created"); //$NON-NLS-1$
						} catch (Throwable t) {
							if (t instanceof ModelApiException && ((ModelApiException) t).getErrorCode() == ModelApiException.DUPLICATE_ACCESS_ENTRY) {
								ajaxResponse.error(ctx.bind(I18N_DUPLICATED_CRED));
								logger.error("Duplicated VIOS credential: " + credentialBeanVios.getName()); //$NON-NLS-1$
							}else {
								logger.error("Unable to create VIOS credential", t); //$NON-NLS-1$
							}
						}
					}
				}

			} catch (ModelApiException mae) {
				// Model errors get the same "${i18n." key mapping as in _ajaxDelete. Anything else
				// reports the generic not-created message.
				logger.error(Messages.unexpected_error, mae);
				success = false;
				String message = Messages.bind(mae, ctx.bind(I18N_NOT_CREATED));
				if (message.contains("${i18n.")) //$NON-NLS-1$
					message = ctx.bind(message.substring(7, message.length() - 1));
				ajaxResponse.error(message);
			} catch (Throwable t) {
				logger.error(Messages.unexpected_error, t);
				success = false;
				ajaxResponse.error(ctx.bind(I18N_NOT_CREATED));
			} finally {
				api.close();
			}
		}

		if(success) {
			logger.info("HMC Dynamic Scope Set successfully creeated: " + strScopeHmcName); //$NON-NLS-1$
			// The created message uses the raw base name parameter, not the tokenized scope set
			// name.
			ajaxResponse.info(ctx.bind(I18N_CREATED, getHttpParameter(HTTP_PARAMETER_NAME)));
		}

		ajaxResponse.setSuccess(success);

	}

	/**
	 * Handler method for <code>ajaxTestHmcCredential</code>.
	 * @param ajaxResponse
	 */
	public void _ajaxTestHmcCredential(AjaxResponse ajaxResponse) {
		// Passes the HMC field group, its address field and the HMC valid/invalid message keys to
		// testCredential, which does all the work.
		testCredential(ajaxResponse, HTTP_PARAMETER_HMC_PASSWORD_AUTHTYPE, HTTP_PARAMETER_HMC_USERNAME,
				HTTP_PARAMETER_HMC_PASSWORD, HTTP_PARAMETER_HMC_PASSWORD_CONFIRM, HTTP_PARAMETER_HMC_KEY,
				HTTP_PARAMETER_HMC_IP_ADDRESS, I18N_CREDENTIAL_HMC_VALID, I18N_CREDENTIAL_HMC_INVALID);
	}

	/**
	 * Handler method for <code>ajaxTestAixCredential</code>.
	 * @param ajaxResponse
	 */
	public void _ajaxTestAixCredential(AjaxResponse ajaxResponse) {
		// Same as the HMC test, but with the AIX field group and the address read from aaddraix.
		testCredential(ajaxResponse, HTTP_PARAMETER_AIX_PASSWORD_AUTHTYPE, HTTP_PARAMETER_AIX_USERNAME,
				HTTP_PARAMETER_AIX_PASSWORD, HTTP_PARAMETER_AIX_PASSWORD_CONFIRM, HTTP_PARAMETER_AIX_KEY,
				HTTP_PARAMETER_AIX_IP_ADDRESS, I18N_CREDENTIAL_AIX_VALID, I18N_CREDENTIAL_AIX_INVALID);
	}

	/**
	 * Handler method for <code>ajaxTestLinuxCredential</code>.
	 * @param ajaxResponse
	 */
	public void _ajaxTestLinuxCredential(AjaxResponse ajaxResponse) {
		// Same as the HMC test, but with the Linux field group and the address read from
		// aaddrlinux.
		testCredential(ajaxResponse, HTTP_PARAMETER_LINUX_PASSWORD_AUTHTYPE, HTTP_PARAMETER_LINUX_USERNAME,
				HTTP_PARAMETER_LINUX_PASSWORD, HTTP_PARAMETER_LINUX_PASSWORD_CONFIRM, HTTP_PARAMETER_LINUX_KEY,
				HTTP_PARAMETER_LINUX_IP_ADDRESS, I18N_CREDENTIAL_LINUX_VALID, I18N_CREDENTIAL_LINUX_INVALID);
	}

	/**
	 * Handler method for <code>ajaxTestViosCredential</code>.
	 * @param ajaxResponse
	 */
	public void _ajaxTestViosCredential(AjaxResponse ajaxResponse) {
		// Same as the HMC test, but with the VIOS field group and the address read from aaddrvios.
		testCredential(ajaxResponse, HTTP_PARAMETER_VIOS_PASSWORD_AUTHTYPE, HTTP_PARAMETER_VIOS_USERNAME,
				HTTP_PARAMETER_VIOS_PASSWORD, HTTP_PARAMETER_VIOS_PASSWORD_CONFIRM, HTTP_PARAMETER_VIOS_KEY,
				HTTP_PARAMETER_VIOS_IP_ADDRESS, I18N_CREDENTIAL_VIOS_VALID, I18N_CREDENTIAL_VIOS_INVALID);
	}

	/**
	 * Handle move credential for both up and down move
	 * <p>
	 * Only the sign of the HTTP parameter 'offset' is used: the credential takes the
	 * order of the next credential with the same scope set restriction in that direction.
	 * <p>
	 * When moving down, the offset is positive.
	 * <br> When moving up, the offset is negative.
	 * <br> An offset of zero does nothing.
	 * @param ajaxResponse Holds the Ajax response.
	 */
	public void _ajaxMoveCredential(AjaxResponse ajaxResponse) {
		// Starts false, so any early exit, such as a missing entry or no neighbour to move past,
		// reports failure. Only a zero offset or a stored update sets it true.
		boolean success = false;
		com.ibm.servicestation.web.ui.beans.ModelApiHelper api = null;

		String pid = getHttpParameter("pid");
		String strOffset = getHttpParameter("offset"); 
		int offset = 0;
		IWebContext ctx = this.getWebContext();

		try {
			// Missing parameters are thrown into the catch, which reports not moved. A non-numeric
			// offset fails the same way through parseInt's NumberFormatException.
			if (pid == null) {
				throw new NullPointerException("Credential PID not provided.");
			}
			if (strOffset == null) {
				throw new NullPointerException("Movement offset not provided.");
			}
			offset=   Integer.parseInt(strOffset, 10);

			logger.debug("move credential - offset: " + strOffset);
			// A zero offset needs no model access, so the helper is created only here. That is why
			// finally checks api for null.
			if (offset != 0 ) {
				api = new ModelApiHelper();
				api.open();

				AccessEntry entry = api.getAccessEntry(pid);
				if (entry == null) {
					logger.error("Unable to find access entry for specified pid: " + pid);
					ajaxResponse.error(this.getWebContext().bind(I18N_NOT_FOUND));
				} else {
					ScopeSet scopeSetRestriction = entry.getScopeRestriction();
					if (scopeSetRestriction == null) {
						logger.error("Access entry does not have scope set restriction - pid: " + pid);
						ajaxResponse.error(this.getWebContext().bind(I18N_NOT_FOUND));
					} else {
						// Neighbours are matched by the restriction's name, not by its PID.
						String scopeSetRestrictionName = scopeSetRestriction.getName();
						logger.trace("move credential - restriction name: " + scopeSetRestrictionName);

						@SuppressWarnings("unchecked")
						List<AccessEntry> creds = api.getAccessEntries();
						int matchingEntryIndex =  -1;
						int nextEntryOrder =  -1;

						// The scan walks getAccessEntries in list order, forward to move down and
						// backward to move up. It records where the moved entry is and stops at
						// the first later entry with the same restriction. With A, B, C in that
						// order at orders 1, 2, 3, moving B up scans C (skipped, B not yet found),
						// then B, then A, so B takes order 1; moving B down takes C's order 3.
						if (offset < 0) {
							//moving up - go backwards...
							for (int i = creds.size() - 1; i > -1; i--) {
								AccessEntry cred = creds.get(i);
								if (cred.getScopeRestriction() != null &&
										scopeSetRestrictionName.equals(cred.getScopeRestriction().getName())) {
									// located a entry with matching scope set restriction
									if (cred.getPid().equals(pid)) {
										// this is the entry to move - record index of location
										matchingEntryIndex = i;
									} else {
										if (matchingEntryIndex > -1) {
											// we just found the next matching credential - take its order
											nextEntryOrder = cred.getOrder();
											break;
										}
									}
								}
							}
						} else {
							//moving down - moving forwards
							for (int i = 0; i < creds.size(); i++) {
								AccessEntry cred = creds.get(i);
								if (cred.getScopeRestriction() != null &&
										scopeSetRestrictionName.equals(cred.getScopeRestriction().getName())) {
									// located a entry with matching scope set restriction
									if (cred.getPid().equals(pid)) {
										// this is the entry to move - record index of location
										matchingEntryIndex = i;
									} else {
										if (matchingEntryIndex > -1) {
											// we just found the next matching credential - take its order
											nextEntryOrder = cred.getOrder();
											break;
										}
									}
								}
							}
						}
						// Only the moved entry is updated with the neighbour's order; the
						// neighbour keeps its own. When the entry is already first or last in that
						// direction, nextEntryOrder stays -1 and nothing is stored.
						if (nextEntryOrder != -1) {
							entry.setOrder(nextEntryOrder);
							success = api.updateAccessEntry(entry);
						} else {
							logger.error("No matching credential found to move with");
						}

						if (success) {
							// The message shows the display name up to the eyecatcher, e.g.
							// "admin_SCOPESET_lab1_HMC_HMCCrt_" gives "admin".
							String dynamicScopeDisplayName = entry.getDisplayName().substring(0,entry.getDisplayName().indexOf(CREDENTIALS_NAME_SCOPESET_EYECATCHER));
							ajaxResponse.info(ctx.bind(I18N_MOVED,
									dynamicScopeDisplayName)); 
						} else {
							ajaxResponse.error(ctx.bind(I18N_NOT_MOVED));
						}
					}
				}
			} else {
				// dont need to do anything here..
				success = true;
			}
		} catch (Throwable t) {
			// Any failure is reported as not moved, the throwable is attached to the response and
			// success stays false.
			logger.error(NLS.bind(Messages.credentials_error, pid), t);		
			ajaxResponse.error(this.getWebContext().bind(I18N_NOT_MOVED));
			ajaxResponse.setException(t);
		} finally {
			// Close errors are swallowed so they cannot replace the outcome already written to the
			// response.
			if (api != null) {
				try {
					api.close();
				} catch (Exception mae) {
					//ignore - just closing
				}
			}
		}
		ajaxResponse.setSuccess(success);
	}    

	/**
	 * Helper method for creating and storing the SSH Key for a Dynamic Scope Set
	 *         during Create HMC Dynamic Scope Set processing.
	 *
	 * @param ajaxResponse
	 * @param sshKeyParameterName
	 * @param password
	 * @param scopeSet
	 * @throws IOException
	 */
	private void processSshKeyCredential(AjaxResponse ajaxResponse,
			String sshKeyParameterName, String password, ScopeSet scopeSet) throws IOException{
		IWebContext ctx = this.getWebContext();
		byte[] sshKeyData = null;

		// load the temporary file location
		InputStream keyInputStream = this.getFileInputStreamFromMultipartRequest(sshKeyParameterName);
		// The whole upload is read into memory from the multipart part named by
		// sshKeyParameterName.
		sshKeyData = AbstractHandler.inputStreamToByteArray(keyInputStream);

		// Keys that isPuttyKey recognizes are converted to OpenSSH format with the passphrase. If
		// conversion fails, the original bytes are still saved below.
		if (ScopeSetSshKeyManager.isPuttyKey(sshKeyData)) {
			//convert key into openSSH format
			try {
				sshKeyData = ScopeSetSshKeyManager.convertPuttyToOpenSsh(sshKeyData, password);
			}catch(IOException ioe) {
				logger.error("Unable to convert Putty SSH key", ioe);
			}
		}

		try {
			// A save failure adds an error to the response but is not thrown, so _ajaxCreate still
			// goes on to add the credential.
			ScopeSetSshKeyManager.saveScopeSetSshKey(scopeSet, sshKeyData, password);
			logger.info("HMC Dynamic Scope Set SSH Key file saved (ScopeSet: \"" + scopeSet.getDisplayName() + "\")."); //$NON-NLS-1$//$NON-NLS-2$
		}catch (Exception e) {
			logger.error("HMC Dynamic Scope Set SSH Key could not be saved.", e); //$NON-NLS-1$
			ajaxResponse.error(ctx.bind(I18N_SSH_KEY_NOT_SAVED));
		}

	}

	/**
	 * Helper method for creating the ScopeElement with an IP address for a Dynamic Scope Set
	 *
	 * @return
	 */
	/**
	 * Returns the partition scope sets of an HMC scope set: those whose name is the HMC's name with
	 * its token swapped, e.g. "lab1_HMCCrt_" gives "lab1_AIX_HMCCrt_", "lab1_LINUX_HMCCrt_" and
	 * "lab1_VIOS_HMCCrt_".
	 */
	private static List<ScopeSet> getPartitionScopeSets(ModelApiHelper api, String hmcName) throws ModelApiException {
		// Only exact name matches count, so a missing partition set is simply left out. With
		// unique names, the list holds zero to three sets.
		List<String> names = Arrays.asList(hmcName.replace(SCOPESET_NAME_HMC_TOKEN, SCOPESET_NAME_HMC_TOKEN_AIX),
				hmcName.replace(SCOPESET_NAME_HMC_TOKEN, SCOPESET_NAME_HMC_TOKEN_LINUX),
				hmcName.replace(SCOPESET_NAME_HMC_TOKEN, SCOPESET_NAME_HMC_TOKEN_VIOS));
		return api.getScopeSets(false).stream().filter(set -> names.contains(set.getName())).collect(Collectors.toList());
	}

	/**
	 * Builds an IP address scope from the HMC address parameter, which may be a host name or an
	 * IPv4 address.
	 */
	private ScopeElement createScopeElementBean() {
		String address = getHttpParameter(HTTP_PARAMETER_HMC_IP_ADDRESS);
		IpAddressScope iab = new IpAddressScope();
		String resolvedAddress = "";
		try {
			resolvedAddress = InetAddress.getByName(address).getHostAddress();
		} catch (UnknownHostException e) {
			logger.error("Unable to resolve", e);
		}
		if (resolvedAddress.equals(address)) {
			iab.setIpAddress(address);
			iab.setDisplayName(address);
		} else {
			iab.setIpAddress(resolvedAddress);
			iab.setDisplayName(address);
		}
		// The element name always keeps the user's input as typed.
		iab.setName(address);
		return iab;
	}

	/**
	 * Test a credential to verify connectivity and log-in
	 *
	 * @param ajaxResponse Ajax manage
	 * @param authtypeParameter The authentication type parameter
	 * @param usernameParameter The username parameter
	 * @param passwordParameter The password parameter
	 * @param confirmPasswordParameter The confirm password parameter
	 * @param sshKeyParameter The SSH Key parameter
	 * @param ipAddressParameter The IP address parameter
	 *
	 */
	public void testCredential(AjaxResponse ajaxResponse, String authtypeParameter,
			String usernameParameter, String passwordParameter, String confirmPasswordParameter,
			String sshKeyParameter, String ipAddressParameter,
			String validMessage, String invalidMessage) {
		IWebContext ctx = this.getWebContext();
		ServiceTracker<ICredentialsTest, ICredentialsTest> serviceTracker = null;
		boolean success = true;

		// Runs the whole create-form validation, so testing one credential also fails on errors in
		// other fields, such as a duplicate scope set name.
		JSONObject errors = validateCreateInputs();
		if (errors.size() > 0) {
			ajaxResponse.addPayload("errors", errors); //$NON-NLS-1$
			success = false;
		}

		String sshKeyPath = null;
		try {
			String username = getHttpParameter(usernameParameter);
			String password = getHttpParameter(passwordParameter);
			String authType = getHttpParameter(authtypeParameter);
			String ipAddress = getHttpParameter(ipAddressParameter);

			// sanity check ip address setup
			if (success) {
				// A missing or blank address fails before any host lookup is tried.
				success = ((ipAddress != null) && (ipAddress.trim().length() > 0));
				if (!success) {
					ajaxResponse.error(ctx.bind(I18N_CREDENTIAL_IP_ADDRESS_TEST_ERROR));
				}
			}

			InputValidator validatorScope;
			String errorMessage = null;
			// sanity check & validate hmc machine name (IPv4 address or host name)
			validatorScope = new CheckIpv4OrHostname();
			// This format check runs even after an earlier failure. The known-host check below
			// runs only while everything before it has passed.
			if ((errorMessage = validatorScope.validate(ipAddress, ctx)) != null) {
				errors.put(ipAddressParameter, errorMessage);

				ajaxResponse.error(ctx.bind(I18N_FORM_HAS_ERRORS));
				ajaxResponse.addPayload("errors", errors); //$NON-NLS-1$
				success = false;
			}

			// sanity check & validate hmc machine name (must map to known name)
			if (success) {
				validatorScope = new CheckKnownHostname();
				if ((errorMessage = validatorScope.validate(ipAddress, ctx)) != null) {
					errors.put(ipAddressParameter, errorMessage);
					ajaxResponse.error(ctx.bind(I18N_FORM_HAS_ERRORS));
					ajaxResponse.addPayload("errors", errors); //$NON-NLS-1$
					success = false;
				}
			}

			if (success) {
				// processing based on auth type
				if (authType.equals("authType_pki")) {
					// load the temporary file location
					InputStream keyInputStream = this.getFileInputStreamFromMultipartRequest(sshKeyParameter);
					if (keyInputStream != null) {

						byte[] sshKeyData = AbstractHandler.inputStreamToByteArray(keyInputStream);
						// verify passphrase can decrypt private key
						errorMessage = CheckSshKey.verifyKeyPassphrase(sshKeyData, password, ctx);
						if (errorMessage != null) {
							// A passphrase that does not open the key is recorded against both the
							// password field and its confirmation.
							errors.put(passwordParameter, errorMessage);
							errors.put(confirmPasswordParameter, errorMessage);
							logger.error("Unexpected error - SSH key file does not exist");
							ajaxResponse.error(ctx.bind(I18N_CREDENTIAL_TEST_ERROR));
						}else {
							// The key goes to a temp file under /tmp created with owner-only
							// read/write permissions. The chmod to 600 after writing keeps the
							// same mode, and the file's path is what the tester receives.
							File sshKeyFile = Files.createTempFile(Paths.get("/tmp"), "temp_", null, //$NON-NLS-1$ //$NON-NLS-2$
									PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))).toFile(); //$NON-NLS-1$
							sshKeyPath = sshKeyFile.getAbsolutePath();
							try (FileOutputStream fileOutputStream = new FileOutputStream(sshKeyFile)) {
								fileOutputStream.write(sshKeyData);
								FileHelper.chmod(sshKeyFile, "600");// $NON-NLS-1$
							}catch(Exception e) {
								throw new IOException("Unexpected error when writing SSH Private Key file.", e);
							}
						}

					} else {
						logger.error("Unexpected error - SSH key file does not exist");
						ajaxResponse.error(ctx.bind(I18N_CREDENTIAL_TEST_ERROR));
					}
				}
			}

			if (success) {
				// create service tracker
				serviceTracker = new ServiceTracker<>(Activator.context, ICredentialsTest.class.getName(), null);
				serviceTracker.open();

				// pickup the credential tester service
				ICredentialsTest credentialsTester = serviceTracker.getService();
				if (credentialsTester == null)
					throw new NullPointerException(Messages.no_service);

				// sshKeyPath is null unless a pki key file was written above.
				boolean testPassed = credentialsTester.verifyDynamicSshCredentials(username, password,
						sshKeyPath, ipAddress, authType);
				if (testPassed) {
					ajaxResponse.info(ctx.bind(validMessage, ipAddress));
				} else {
					success = false;
					ajaxResponse.error(ctx.bind(invalidMessage, ipAddress));
				}
			}

		} catch (Exception e) {
			success = false;
			ajaxResponse.error(ctx.bind(I18N_CREDENTIAL_TEST_ERROR));
			logger.error("Unexpected error while testing credential.", e);
		} finally {
			// The tracker is closed and the temporary key file deleted on every path, including
			// failures after the file was written.
			try {
				if (serviceTracker != null) {
					serviceTracker.close();
				}
			} catch (Exception closingException) {
				//do nothing
			}
			if (sshKeyPath != null) {
				try {
					Files.deleteIfExists(Paths.get(sshKeyPath));
				} catch (Exception deleteException) {
					logger.warn("Unable to delete temporary SSH key file.", deleteException); //$NON-NLS-1$
				}
			}
		}
		ajaxResponse.setSuccess(success);


	}

	/**
	 * Helper method uses for validation of fields of Create. It is also used by the credential tests
	 *         to validate the required fields.
	 *
	 * @return JSONObject with errors
	 */
	private JSONObject validateCreateInputs() {
		JSONObject errors = new JSONObject();
		IWebContext ctx = this.getWebContext();
		ModelApiHelper api = new ModelApiHelper();
		// Opens its own model helper, separate from any helper the caller holds, and closes it in
		// finally.
		api.open();
		try {
			// check name is still valid and unique
			String strScopeHmcName = getHttpParameter(HTTP_PARAMETER_NAME) + SCOPESET_NAME_HMC_TOKEN;
			CheckScopeSetName validator = new CheckScopeSetName();
			String result = validator.validate(strScopeHmcName, ctx.getLocale(), ctx);
			if (result != null) {
				errors.put(HTTP_PARAMETER_NAME, result);
			} else {
				// no errors, check there are no other entries with the same name in our collection
				try {
					@SuppressWarnings("unchecked")
					List<ScopeSet> scopeSet = api.getScopeSets(false);
					if (scopeSet != null) {
						if(scopeSet.stream().anyMatch(x -> x.getName().equals(strScopeHmcName)))
							errors.put(HTTP_PARAMETER_NAME, ctx.bind(I18N_DUPLICATED_SCOPESET));
					}
				} catch (Throwable t) {
					// If listing existing sets fails, the duplicate check is skipped and the
					// failure is only logged.
					logger.error("Unexpected error comparing new scope set name with existing scope sets", t); //$NON-NLS-1$
				}
			}

			InputValidator validatorScope;
			String value=null;
			String fieldToValidate=null;

			// sanity check & validate hmc machine name (IPv4 address or host name)
			value = getHttpParameter(HTTP_PARAMETER_HMC_IP_ADDRESS);
			validatorScope = new CheckIpv4OrHostname();
			// The known-host check runs only when the format check passes, so the address field
			// gets at most one error.
			if ((fieldToValidate=validatorScope.validate(value, ctx))!=null)
				errors.put(HTTP_PARAMETER_HMC_IP_ADDRESS, fieldToValidate);
			else {

				// sanity check & validate hmc machine name (must map to known name)

				validatorScope = new CheckKnownHostname();
				if ((fieldToValidate=validatorScope.validate(value, ctx))!=null)
					errors.put(HTTP_PARAMETER_HMC_IP_ADDRESS, fieldToValidate);
			}

			// password validation
			validatePassword(errors,HTTP_PARAMETER_HMC_PASSWORD_AUTHTYPE,HTTP_PARAMETER_HMC_PASSWORD, HTTP_PARAMETER_HMC_PASSWORD_CONFIRM);

			// A partition group is validated whenever its credential name parameter is sent, even
			// if blank, while _ajaxCreate creates that credential only for a non-blank name.
			if (getHttpParameter(HTTP_PARAMETER_AIX_CRED_NAME) != null){
				// password validation
				validatePassword(errors,HTTP_PARAMETER_AIX_PASSWORD_AUTHTYPE,HTTP_PARAMETER_AIX_PASSWORD, HTTP_PARAMETER_AIX_PASSWORD_CONFIRM);
			}

			if (getHttpParameter(HTTP_PARAMETER_LINUX_CRED_NAME) != null){
				// password validation
				validatePassword(errors,HTTP_PARAMETER_LINUX_PASSWORD_AUTHTYPE,HTTP_PARAMETER_LINUX_PASSWORD, HTTP_PARAMETER_LINUX_PASSWORD_CONFIRM);
			}

			if (getHttpParameter(HTTP_PARAMETER_VIOS_CRED_NAME) != null){
				// password validation
				validatePassword(errors,HTTP_PARAMETER_VIOS_PASSWORD_AUTHTYPE,HTTP_PARAMETER_VIOS_PASSWORD, HTTP_PARAMETER_VIOS_PASSWORD_CONFIRM);
			}

			//SSH Key pass and file validation
			validateExternalSshKey(errors,HTTP_PARAMETER_HMC_PASSWORD,HTTP_PARAMETER_HMC_PASSWORD_CONFIRM,HTTP_PARAMETER_HMC_KEY);

			if (getHttpParameter(HTTP_PARAMETER_AIX_CRED_NAME) != null){
				validateExternalSshKey(errors,HTTP_PARAMETER_AIX_PASSWORD,HTTP_PARAMETER_AIX_PASSWORD_CONFIRM,HTTP_PARAMETER_AIX_KEY);
			}

			if (getHttpParameter(HTTP_PARAMETER_LINUX_CRED_NAME) != null){
				validateExternalSshKey(errors,HTTP_PARAMETER_LINUX_PASSWORD,HTTP_PARAMETER_LINUX_PASSWORD_CONFIRM,HTTP_PARAMETER_LINUX_KEY);
			}

			if (getHttpParameter(HTTP_PARAMETER_VIOS_CRED_NAME) != null){
				validateExternalSshKey(errors,HTTP_PARAMETER_VIOS_PASSWORD,HTTP_PARAMETER_VIOS_PASSWORD_CONFIRM,HTTP_PARAMETER_VIOS_KEY);
			}
		} catch (Throwable t) {
			// An unexpected failure stops the remaining checks and returns whatever errors were
			// collected up to that point.
			logger.error("Error processing create VMware Dynamic Scope Set creation validation", t); //$NON-NLS-1$
		}finally {
			if(api!=null) {
				api.close();
			}
		}
		return errors;
	}

	/**
	 * Checks only for invalid characters, since an empty password is allowed.
	 */
	private void validatePassword(JSONObject errors,String authtypeParameter,String passwordParameter, String confirmPasswordParameter) throws JSONException {
		//no need the check for password empty - it can be an empty password
		IWebContext ctx = this.getWebContext();
		String password = getHttpParameter(passwordParameter);
		String resultVerifyPass = CheckPassword.instance().validateInvalidChars(password, ctx);
		// The same message goes on both the password and its confirmation so the form marks both
		// fields.
		if (resultVerifyPass != null) {
			errors.put(passwordParameter, resultVerifyPass);
			errors.put(confirmPasswordParameter, resultVerifyPass);
		}
	}

	/**
	 * Checks that the confirmation matches, then the characters, then whether an uploaded key
	 * opens with the passphrase. Each stage runs only when the one before it passed.
	 */
	private void validateExternalSshKey(JSONObject errors,String passwordParameter, String confirmPasswordParameter, String sshKeyParameter) throws JSONException {
		IWebContext ctx = this.getWebContext();
		// password validation
		String resultVerifyPass = null;
		String passphrase = getHttpParameter(passwordParameter);
		String confirmPassphrase = getHttpParameter(confirmPasswordParameter);

		// sanity checks (with respect to ssh key requirements)
		// a) passwords must be confirmed match
		if (!passphrase.equals(confirmPassphrase)) {
			// A mismatch is reported on both fields, and the character and key checks are skipped.
			errors.put(passwordParameter, ctx.bind(I18N_PASSWORD_NOT_MATCHED));
			errors.put(confirmPasswordParameter, ctx.bind(I18N_PASSWORD_NOT_MATCHED));
		} else {
			CheckPassword verifyPassword = new CheckPassword();
			resultVerifyPass = verifyPassword.validateInvalidChars(passphrase, ctx);
			if (resultVerifyPass != null) {
				errors.put(passwordParameter, resultVerifyPass);
				errors.put(confirmPasswordParameter, resultVerifyPass);
			} else {
				try {
					// load the temporary file location
					InputStream keyInputStream = this.getFileInputStreamFromMultipartRequest(sshKeyParameter);
					// Without an upload there is nothing to decrypt, so password-only credentials
					// pass here.
					if (keyInputStream == null) {
						// no ssh key uploaded - nothing more to check
						return;
					}
					
					byte[] sshKeyData = AbstractHandler.inputStreamToByteArray(keyInputStream);

					// verify passphrase can decrypt private key
					final String errorMessage = CheckSshKey.verifyKeyPassphrase(sshKeyData, passphrase, ctx);
					if (errorMessage == null) {
						return;
					}else {
						errors.put(passwordParameter, errorMessage);
						errors.put(confirmPasswordParameter, errorMessage);
					}
				} catch (Throwable t) {
					// Errors while reading or checking the key are only logged and add no field
					// error.
					logger.error("Error processing SSH key", t); //$NON-NLS-1$
				}
			}
		}
		return ;
	}
}
