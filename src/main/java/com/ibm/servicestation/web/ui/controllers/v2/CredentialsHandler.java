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
import com.ibm.servicestation.web.ui.validation.CheckPassword;
import com.ibm.servicestation.web.ui.validation.CheckSshKey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.osgi.util.NLS;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Handles the credential commands. Each public underscore-prefixed method fills the given
 * AjaxResponse and always ends by calling setSuccess, even after a caught error.
 */
public class CredentialsHandler extends AbstractHandler
{
	public static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";

	/** Logger */
	private static final Log logger = Log.getLog( MethodHandles.lookup().lookupClass() );

	/** Localization labels (AjaxResponse warnings / errors) */
	private static final String I18N_CREDENTIAL_IP_ADDRESS_TEST_ERROR    = "labelDiscoCredsIPAddrMustSpecify";
	private static final String I18N_CREDENTIAL_NOT_VALID                = "labelDiscoCredsNotValid";
	private static final String I18N_CREDENTIAL_SPECIFY_VALID_HOST_OR_IP = "labelDiscoCredsSpecifyValidIPOrHost";
	private static final String I18N_CREDENTIAL_TEST_ERROR               = "labelDiscoCredsTestError";
	private static final String I18N_CREDENTIAL_TEST_UNSUPPORTED         = "labelDiscoCredsTestUnsupported";
	private static final String I18N_CREDENTIAL_VALID                    = "labelDiscoCredsValid";
	private static final String I18N_DELETED                             = "labelDiscoCredsDeleted";
	private static final String I18N_MISSING_SCOPE_SET                   = "labelDiscoCredsMissingScopeSet";
	private static final String I18N_MOVED                               = "labelDiscoCredsMoved";
	private static final String I18N_NOT_ACQUIRED                        = "labelDiscoCredsNotAcquired";
	private static final String I18N_NOT_CREATED                         = "labelDiscoCredsNotCreated";
	private static final String I18N_NOT_DELETED                         = "labelDiscoCredsNotDeleted";
	private static final String I18N_NOT_FOUND                           = "labelDiscoCredsNotFound";
	private static final String I18N_NOT_MOVED                           = "labelDiscoCredsNotMoved";
	private static final String I18N_NOT_UPDATED                         = "labelDiscoCredsNotUpdated";
	private static final String I18N_DUPLICATED_CRED                     = "labelErrorDuplicateAccessEntry";
	private static final String I18N_MISSING_DATA                        = "labelV2MissingData";
	private static final String I18N_SSH_KEY_NOT_SAVED                   = "labelDiscoCredsSSHKeyNotSaved";

	/*
	 * Suffixes appended to the names of ScopeSets "associated" with dynamically discovered credentials. DO NOT CHANGE
	 * THEM: the filters below rely on them.
	 */
	private static final String HMC_DYNAMIC_SCOPE_SET_CREDENTIAL_SUFFIX    = "_HMCCrt_";
	private static final String VMWARE_DYNAMIC_SCOPE_SET_CREDENTIAL_SUFFIX = "_VmwareCrt_";

	/** HTTP parameter names */
	private static final String PARAM_CRED_ID               = "pid";
	private static final String PARAM_MOVE_OFFSET           = "offset";
	private static final String PARAM_CRED_TYPE             = "CredentialType";
	private static final String PARAM_IP_ADDRESS            = "ipAddress";
	private static final String PARAM_CRED_NAME             = "name";
	private static final String PARAM_CRED_CLASS_NAME       = "ClassName";
	private static final String PARAM_CRED_RESTRICTION_TYPE = "RestrictionType"; // "limit" when restricted
	private static final String PARAM_CRED_SCOPE_NAME       = "scopename";
	private static final String PARAM_TEST_CREDENTIAL       = "testCredential";

	/** Form error labels */
	private static final String FORM_HAS_ERRORS = "labelFormHasErrors";

	/** General Error messages */
	private static final String FORM_ERROR_PASSWORD = "labelConfirmationPasswordMustMatch";

	/* Filter types */
	private static final String CREDS_FILTER_HMC    = "HMC";
	private static final String CREDS_FILTER_VMWARE = "Vmware";
	private static final String CREDS_FILTER_CREDS  = "CREDS";

	/* ***********************
	 *
	 * Constructor
	 *
	 * *********************** */

	public CredentialsHandler( V2Controller controller )
	{
		super( controller );
	}

	/* ***********************
	 *
	 * Authorized methods / authorization helper
	 *
	 * *********************** */

	@Override
	public boolean authorizeCommand( String command )
	{
		// Commands not listed in the switch leave permission null, so they are denied. An
		// exception from UserContext.authorize is also treated as a denial.
		boolean authorized = false;

		if( isUserLoggedIn() )
		{
			try
			{
				UserPermission permission = null;

				// Choose the permission depending on the command
				switch( command )
				{
					case "deleteCredential":
						permission = new UserPermission( "/admin/discovery/credentials", Action.DELETE );
						// Mutating commands are limited to POST. The read commands do not set any
						// HTTP methods here.
						setHttpAuthorizedMethods( "POST" );
						break;

					case "ajaxTestCredential":
					case "getCredential":
					case "getCredentials":
						logger.debug( "command: " + command );
						permission = new UserPermission( "/admin/discovery/credentials", Action.READ );
						break;

					case "postCredential":
						permission = new UserPermission( "/admin/discovery/credentials", Action.CREATE );
						setHttpAuthorizedMethods( "POST" );
						break;

					// Moving a credential requires UPDATE
					case "ajaxMoveCredential":
					case "putCredential":
						permission = new UserPermission( "/admin/discovery/credentials", Action.UPDATE );
						setHttpAuthorizedMethods( "POST" );
						break;
				}

				if( permission != null )
				{
					UserContext.authorize( permission );
					authorized = true;
				}
			}
			catch( Exception e )
			{
				logger.warn( "Unauthorized (command: " + command + ").", e );
			}
		}

		logger.debug( "authorized: " + authorized );

		return authorized;
	}

	/* ***********************
	 *
	 * Command: getCredential (:GET)
	 *
	 * *********************** */

	/**
	 * Gets a credential. Failure can be either because of a problem found during execution, or because of missing data.
	 * <p>
	 * The HTTP parameters used for the request are:
	 * <ul>
	 * <li>pid : String - The credential PID from which to retrieve information.</li>
	 * </ul>
	 * An HTTP error code might be used when a failure is detected while executing the command itself (like caught
	 * errors). If the error is just a matter of the data not being available, a custom success value is returned in
	 * order to have a better interaction with the client side logic.
	 * </p>
	 *
	 * @param ajaxResponse the AJAX response to populate
	 */

	public void _getCredential( AjaxResponse ajaxResponse )
	{
		boolean success = false;

		ModelApiHelper api = null;

		String pid = getHttpParameter( PARAM_CRED_ID );

		try
		{
			if( pid == null )
			{
				throw new NullPointerException( "Credential PID not provided." );
			}

			api = new ModelApiHelper();
			api.open();

			AccessEntry entry = api.getAccessEntry( pid );

			// A missing entry leaves success false but sets no exception. The client can tell "not
			// found" apart from a failure by the absence of an exception.
			if( entry == null )
			{
				// No exception: this is not an execution failure
				ajaxResponse.error( getWebContext().bind( I18N_NOT_FOUND ) );
			}
			else
			{
				CredentialBean credential = new CredentialBean( entry );

				ScopeSet scopeSet = null;

				JSONObject jsonCredential = credential.toJSON();

				// A missing ScopeSet still returns the credential, with scopeSet set to JSON null,
				// and success stays true. Only an error message is added.
				if( credential.isScopeSetMissing() )
				{
					logger.error( NLS.bind( Messages.scope_set_restriction_not_found, credential.getScopeName() ) );
					ajaxResponse.error( getWebContext().bind( I18N_MISSING_SCOPE_SET ) );
				}
				else
				{
					scopeSet = entry.getScopeRestriction();
				}

				// Null is acceptable (means that there's no restriction)
				jsonCredential.put( "scopeSet", scopeSet != null ? ScopesetsHandler.scopeSetAsJSON( scopeSet, false ) : JSONObject.NULL );

				ajaxResponse.addPayload( "credential", jsonCredential );

				success = true;
			}
		}
		catch( Throwable t )
		{
			logger.error( NLS.bind( Messages.credentials_error, pid ), t );

			ajaxResponse.error( getWebContext().bind( I18N_NOT_ACQUIRED ) );
			ajaxResponse.setException( t );
		}
		finally
		{
			if( api != null )
			{
				try
				{
					api.close();
				}
				catch( Exception ignore ) {}
			}
		}

		ajaxResponse.setSuccess( success );
	}

	/* ***********************
	 *
	 * Command: getCredentials (:GET)
	 *
	 * *********************** */

	/**
	 * Gets the list of configured credentials. The returned object's <code>payload</code> contains a property with the
	 * list of stored credentials. Failure is always because of a problem found during execution.
	 * <p>
	 * The HTTP parameters used for the request are optional:
	 * <ul>
	 * <li>filter : String (CREDS | HMC | Vmware) - Optional filter for credentials list (CREDS by default)</li>
	 * </ul>
	 * An HTTP error code might be used when a failure is detected while executing the command itself.
	 * </p>
	 *
	 * @param ajaxResponse the AJAX response to populate
	 */
	public void _getCredentials( AjaxResponse ajaxResponse )
	{
		boolean success = false;

		ModelApiHelper api = null;

		String filter = getHttpParameter( "filter" );

		// An absent or empty filter means CREDS. A value matching none of the three constants
		// skips filtering and returns every entry.
		if( filter == null || filter.isEmpty() )
		{
			filter = "CREDS";
		}

		logger.info( "User requested credential list..." );

		try
		{
			api = new ModelApiHelper();
			api.open();

			List<AccessEntry> creds = api.getAccessEntries();

			// Filter the data...
			if( CREDS_FILTER_CREDS.equals( filter ) )
			{
				List<AccessEntry> prunedList = new ArrayList<AccessEntry>();
				CredentialBean credential = null;

				for( AccessEntry cred : creds )
				{
					credential = new CredentialBean( cred );

					// This keeps entries with no scope name, and entries whose scope name ends in
					// neither dynamic suffix. For example, "lab_HMCCrt_" is dropped and "lab" is
					// kept.
					if( credential.getScopeName() != null &&
						(!credential.getScopeName().endsWith( HMC_DYNAMIC_SCOPE_SET_CREDENTIAL_SUFFIX ) &&
						!credential.getScopeName().endsWith( VMWARE_DYNAMIC_SCOPE_SET_CREDENTIAL_SUFFIX )) ||
						credential.getScopeName() == null )
					{
						prunedList.add( cred );
					}
				}

				creds = prunedList;
			}
			else if( CREDS_FILTER_HMC.equals( filter ) )
			{
				List<AccessEntry> prunedList = new ArrayList<AccessEntry>();
				CredentialBean credential = null;

				for( AccessEntry cred : creds )
				{
					credential = new CredentialBean( cred );

					if( credential.getScopeName() != null &&
						credential.getScopeName().endsWith( HMC_DYNAMIC_SCOPE_SET_CREDENTIAL_SUFFIX ) )
					{
						prunedList.add( cred );
					}
				}

				creds = prunedList;
			}
			else if( CREDS_FILTER_VMWARE.equals( filter ) )
			{
				List<AccessEntry> prunedList = new ArrayList<AccessEntry>();
				CredentialBean credential = null;

				for( AccessEntry cred : creds )
				{
					credential = new CredentialBean( cred );

					if( credential.getScopeName() != null &&
						credential.getScopeName().endsWith( VMWARE_DYNAMIC_SCOPE_SET_CREDENTIAL_SUFFIX ) )
					{
						prunedList.add( cred );
					}
				}

				creds = prunedList;
			}

			boolean missing = false;

			Iterator<AccessEntry> iter = null;

			JSONArray jsonArray = new JSONArray();

			if( creds != null && !creds.isEmpty() )
			{
				// The list is sorted in place by AccessEntry.OrderByOrder, so the JSON array
				// follows the stored order values.
				Collections.sort( creds, AccessEntry.OrderByOrder );

				iter = creds.iterator();

				// Add credential restriction (ScopeSet) to every returned credential
				while( iter.hasNext() )
				{
					AccessEntry entry = iter.next();
					ScopeSet scopeSet = null;

					CredentialBean credentialBean = new CredentialBean( entry );
					JSONObject json = credentialBean.toJSON();

					// A missing ScopeSet does not drop the entry. The list still succeeds, and a
					// single error is added after the loop, however many entries are affected.
					if( credentialBean.isScopeSetMissing() )
					{
						logger.error( NLS.bind( Messages.scope_set_restriction_not_found, credentialBean.getScopeName() ) );
						missing = true;
					}
					else
					{
						scopeSet = entry.getScopeRestriction();
					}

					json.put( "scopeSet", scopeSet != null ? ScopesetsHandler.scopeSetAsJSON( scopeSet, false ) : JSONObject.NULL );

					jsonArray.add( json );
				}

				if( missing )
				{
					ajaxResponse.error( getWebContext().bind( I18N_MISSING_SCOPE_SET ) );
				}
			}

			ajaxResponse.addPayload( "credentials", jsonArray );

			success = true;
		}
		catch( Exception e )
		{
			logger.error( "Unexpected error", e );

			ajaxResponse.error( getWebContext().bind( I18N_NOT_ACQUIRED ) );
			ajaxResponse.setException( e );
		}
		finally
		{
			if( api != null )
			{
				try
				{
					api.close();
				}
				catch( Exception ignore ) {}
			}
		}

		logger.info( "...credential list will be returned (success: " + success + ")." );

		ajaxResponse.setSuccess( success );
	}

	/* ***********************
	 *
	 * Command: ajaxTestCredential (:GET)
	 *
	 * *********************** */

	/**
	 * Tests a credential. The result of the test is provided as a localized message. Failure is always because of a
	 * problem found during execution.
	 * <p>
	 * The HTTP parameters used for the request depend on the credential type:
	 * <ul>
	 * <li>name : String - The name of the credential</li>
	 * <li>CredentialType : String - Credential type (i.e. HostAuth)</li>
	 * <li>ClassName : String - Fully qualified name of the class providing access to the credential</li>
	 * <li>RestrictionType : String - Credential restriction type (none | limit)</li>
	 * <li>scopename : String - If credential is restricted, the PID of the ScopeSet used for this purpose</li>
	 * <li>ipAddress : String - The IP address or host name of the test target</li>
	 * </ul>
	 * These plus specific information (i.e. user and password) are used to create a CredentialBean which serves as base
	 * for the test. An HTTP error code might be used when a failure is detected while executing the command itself.
	 * </p>
	 *
	 * @param ajaxResponse the AJAX response to populate
	 */

	public void _ajaxTestCredential( AjaxResponse ajaxResponse )
	{
		// Get the ICredentialsTest
		ServiceTracker<ICredentialsTest, ICredentialsTest> st = null;
		ICredentialsTest credTester = null;

		IWebContext ctx      = getWebContext();
		boolean     success  = true;
		String      ipAddress = getHttpParameter( PARAM_IP_ADDRESS );

		boolean testPassed = false;

		CredentialBean credential = null;

		File       sshKeyFile = null;

		try
		{
			try
			{
				// Build the credential from the received data. The process is performed only to get some credential
				// properties: in test mode it's not saved
				credential = Boolean.parseBoolean( getHttpParameter( PARAM_TEST_CREDENTIAL ) ) ? saveCredentialFromHttpRequest( ajaxResponse ) : null;
				success = (credential != null);

				if( !success )
				{
					ajaxResponse.error( ctx.bind( I18N_CREDENTIAL_TEST_ERROR ) );
				}

				// An IP address or host name is required
				if( success )
				{
					// A value that is only whitespace counts as missing.
					success = (ipAddress != null && ipAddress.trim().length() > 0);

					if( !success )
					{
						ajaxResponse.error( ctx.bind( I18N_CREDENTIAL_IP_ADDRESS_TEST_ERROR ) );
					}
				}

				// IP address or host is resolved
				if( success )
				{
					try
					{
						// The tester receives the resolved literal address, not the host name
						// typed by the user.
						ipAddress = InetAddress.getByName( ipAddress ).getHostAddress();
					}
					catch( UnknownHostException uhe )
					{
						ajaxResponse.error( ctx.bind( I18N_CREDENTIAL_SPECIFY_VALID_HOST_OR_IP ) );
						logger.error( "Unable to resolve IP address.", uhe );
						success = false;
					}
				}

				if( success )
				{
					String credentialType = getHttpParameter( PARAM_CRED_TYPE );

					// Get the ICredentialsTest and check that an instance was returned
					st = new ServiceTracker<>( Activator.context, ICredentialsTest.class.getName(), null );
					st.open();

					credTester = st.getService();

					if( credTester == null )
					{
						throw new NullPointerException( Messages.no_service );
					}

					// Verify the credential. Depending on the type, the test method (and its arguments) change
					if( credentialType.equals( "HostAuth" ) || credentialType.equals( "WindowsHostAuth" ) )
					{
						String user     = credential.getUserName();
						// String.valueOf turns a missing property into the text "null", so the
						// tester gets that string rather than a null reference.
						String password = String.valueOf( credential.getProperties().get( "password" ) );
						String authType = String.valueOf( credential.getProperties().get( "authtype" ) );
						// In test mode, the key bytes were put under "sshKeyData" by
						// saveCredentialFromHttpRequest. The value is null when no key file was
						// sent, or when the credential is unrestricted.
						byte[] sshKeyData = (byte[])credential.getProperties().get( "sshKeyData" );

						String sshKeyPath = null;

						if( sshKeyData != null )
						{
							// The key is written to a temporary file and restricted to mode 600 so
							// the tester can read it by path. The finally block removes the file
							// whether or not the test passes.
							sshKeyFile = Files.createTempFile( "temp_", null,
								PosixFilePermissions.asFileAttribute( PosixFilePermissions.fromString( "rw-------" ) ) ).toFile();

							try ( FileOutputStream fileOutputStream = new FileOutputStream( sshKeyFile ) )
							{
								fileOutputStream.write( sshKeyData );
								FileHelper.chmod( sshKeyFile, "600" );

								sshKeyPath = sshKeyFile.getAbsolutePath();
							}
							catch( Exception e )
							{
								throw new IOException( "Unexpected error when writing SSH Private Key file.", e );
							}
						}

						testPassed = credTester.verifyCredentials( user, password, sshKeyPath, ipAddress, credentialType, authType );
					}
					else if( credentialType.equals( "SnmpAuth" ) )
					{
						String communityString = String.valueOf( credential.getProperties().get( "communitystring" ) );

						testPassed = credTester.testSnmpV1Credentials( communityString, ipAddress );
					}
					else if( credentialType.equals( "SnmpV3Auth" ) )
					{
						String user              = credential.getUserName();
						String password          = String.valueOf( credential.getProperties().get( "password" ) );
						String privatePassword   = String.valueOf( credential.getProperties().get( "privpassword" ) );
						String authenticationProtocol = String.valueOf( credential.getProperties().get( "authprotocol" ) );

						testPassed = credTester.testSnmpV3Credentials( user, password, privatePassword, authenticationProtocol, ipAddress );
					}
					else // Skip (CiscoAuth, CiscoWorksAuth)
					{
						ajaxResponse.error( ctx.bind( I18N_CREDENTIAL_TEST_UNSUPPORTED ) );
						logger.info( "Test is unsupported on this credential (type: " + credentialType + ")." );
					}

					// Messages are localized. Failure is the results of the ICredentialsTest method, plus a specific
					// data check
					if( testPassed )
					{
						ajaxResponse.info( ctx.bind( I18N_CREDENTIAL_VALID ) );
					}
					else
					{
						success = false;
						ajaxResponse.error( ctx.bind( I18N_CREDENTIAL_NOT_VALID ) );
					}
				}
			}
			catch( Exception e )
			{
				// A serious error was caught
				ajaxResponse.error( ctx.bind( I18N_CREDENTIAL_TEST_ERROR ) );

				logger.error( "Unexpected error while testing credential.", e );
			}
		}
		finally
		{
			try
			{
				st.close();
			}
			catch( Exception ignore ) {}

			try
			{
				if( sshKeyFile != null && sshKeyFile.exists() )
				{
					sshKeyFile.delete();
				}
			}
			catch( Exception ignore ) {}
		}

		ajaxResponse.setSuccess( success );
	}

	/* ***********************
	 *
	 * Command: deleteCredential (:POST)
	 *
	 * *********************** */

	/**
	 * Deletes a credential. An HTTP error code might be used when a failure is detected while executing the command
	 * itself.
	 * <p>
	 * The HTTP parameters used for the request are:
	 * <ul>
	 * <li>pid : String - The PID of the credential to be deleted</li>
	 * </ul>
	 * </p>
	 *
	 * @param ajaxResponse the AJAX response to populate
	 */

	public void _deleteCredential( AjaxResponse ajaxResponse )
	{
		boolean success = false;

		ModelApiHelper api = null;

		String pid = getHttpParameter( PARAM_CRED_ID );
		IWebContext ctx = getWebContext();

		// The quotes in the log line make an empty PID distinguishable from a missing one.
		logger.debug( "Deleting credential (ID: " + (pid == null ? "null" : "\"" + pid + "\"") + ")..." );

		try
		{
			if( pid == null )
			{
				throw new NullPointerException( "Credential PID not provided." );
			}

			api = new ModelApiHelper();
			api.open();

			AccessEntry entry = api.getAccessEntry( pid );

			if( entry == null )
			{
				// No exception: this is not an execution failure
				ajaxResponse.error( getWebContext().bind( I18N_NOT_FOUND ) );
			}
			else
			{
				// The authtype is compared exactly to "authType_pki" here.
				boolean isPKI      = "authType_pki".equals( entry.getProperty( "authtype", null ) );
				ScopeSet scopeSet     = entry.getScopeRestriction();
				boolean  isRestricted = (scopeSet != null);

				// If present, delete the SSH key
				if( isRestricted && isPKI )
				{
					logger.debug( "The associated SSH Key (if it exists) will be deleted..." );

					ScopeSetSshKeyManager.deleteSshKeys( scopeSet );
				}

				success = api.deleteAccessEntry( entry );

				if( success )
				{
					ajaxResponse.info( ctx.bind( I18N_DELETED, entry.getDisplayName() ) );
				}
				else
				{
					ajaxResponse.error( ctx.bind( I18N_NOT_DELETED ) );
				}
			}
		}
		catch( Throwable t )
		{
			logger.error( NLS.bind( Messages.credentials_error, pid ), t );

			ajaxResponse.error( getWebContext().bind( I18N_NOT_DELETED ) );
			ajaxResponse.setException( t );
		}
		finally
		{
			if( api != null )
			{
				try
				{
					api.close();
				}
				catch( Exception ignore ) {}
			}
		}

		ajaxResponse.setSuccess( success );

		logger.debug( "...credential deletion finished (success: " + success + ")." );
	}

	/* ***********************
	 *
	 * Command: ajaxMoveCredential (:POST)
	 *
	 * *********************** */

	/**
	 * Changes the order of a credential by moving it up or down in the list. An HTTP error code might be used when a
	 * failure is detected while executing the command itself.
	 * <p>
	 * The HTTP parameters used for the request are:
	 * <ul>
	 * <li>pid : String - The PID of the credential to be moved</li>
	 * <li>offset : int - How to move the credential (positive = down ; negative = up)</li>
	 * </ul>
	 * </p>
	 *
	 * @param ajaxResponse the AJAX response to populate
	 */
	public void _ajaxMoveCredential( AjaxResponse ajaxResponse )
	{
		boolean success = false;

		ModelApiHelper api = null;

		String pid = getHttpParameter( PARAM_CRED_ID );
		String strOffset = getHttpParameter( PARAM_MOVE_OFFSET );
		int offset = 0;

		IWebContext ctx = getWebContext();

		try
		{
			if( pid == null )
			{
				throw new NullPointerException( "Credential PID not provided." );
			}

			if( strOffset == null )
			{
				throw new NullPointerException( "Movement offset not provided." );
			}

			// A non-numeric offset throws NumberFormatException, which is reported as "not moved".
			offset = Integer.parseInt( strOffset, 10 );

			// As the moved credential will not change position, success is set by default
			if( offset != 0 )
			{
				api = new ModelApiHelper();
				api.open();

				AccessEntry entry = api.getAccessEntry( pid );

				if( entry == null )
				{
					// No exception: this is not an execution failure
					ajaxResponse.error( getWebContext().bind( I18N_NOT_FOUND ) );
				}
				else
				{
					// Positions come from the order in which getAccessEntries returns them. This
					// list is not sorted by OrderByOrder, unlike the one in getCredentials.
					List<AccessEntry> creds = api.getAccessEntries();

					int matchingEntryIndex = -1;
					int nextEntryOrder = -1;

					// Negative: user moves UP, so iteration is bottom to top
					if( offset < 0 )
					{
						for( int i = creds.size() - 1; i > -1; i-- )
						{
							AccessEntry cred = creds.get( i );

							if( cred.getPid().equals( pid ) )
							{
								matchingEntryIndex = i;
							}
							else if( matchingEntryIndex > -1 )
							{
								// Can't move before the *_HMCCrt_* Credentials
								if( !cred.getName().endsWith( "_HMCCrt_" ) && !cred.getName().endsWith(
									"_VmwareCrt_" ) )
								 {
									nextEntryOrder = cred.getOrder();
									break;
								}
							}
						}
					}
					else
					{
						for( int i = 0; i < creds.size(); i++ )
						{
							AccessEntry cred = creds.get( i );

							if( cred.getPid().equals( pid ) )
							{
								matchingEntryIndex = i;
							}
							else if( matchingEntryIndex > -1 )
							{
								// Can't move before the *_HMCCrt_* Credentials
								if( !cred.getName().endsWith( "_HMCCrt_" ) && !cred.getName().endsWith(
										"_VmwareCrt_" ) )
								{
									nextEntryOrder = cred.getOrder();
									break;
								}
							}
						}
					}

					// Only move when a neighbouring credential was found
					if( nextEntryOrder != -1 )
					{
						// Only the moved entry is updated, taking the neighbour's order value. For
						// example, moving an entry with order 3 up past one with order 2 sets it
						// to 2. The neighbour keeps 2.
						entry.setOrder( nextEntryOrder );
						success = api.updateAccessEntry( entry );
					}
					else
					{
						logger.error( "No matching credential found to move with" );
					}

					// Depending on the end of the process, information is added to the payload
					if( success )
					{
						ajaxResponse.info( ctx.bind( I18N_MOVED, entry.getDisplayName() ) );
					}
					else
					{
						ajaxResponse.error( ctx.bind( I18N_NOT_MOVED ) );
					}
				}
			}
			else
			{
				success = true;
			}
		}
		catch( Throwable t )
		{
			logger.error( NLS.bind( Messages.credentials_error, pid ), t );

			ajaxResponse.error( getWebContext().bind( I18N_NOT_MOVED ) );
			ajaxResponse.setException( t );
		}
		finally
		{
			if( api != null )
			{
				try
				{
					api.close();
				}
				catch( Exception ignore ) {}
			}
		}

		ajaxResponse.setSuccess( success );
	}

	/* ***********************
	 *
	 * Command: postCredential (:POST)
	 *
	 * *********************** */

	/**
	 * Saves a credential specified by the request. The resource is considered to be new. If everything goes as
	 * expected, <strong>a credential is created</strong>. An HTTP error code might be used when a failure is detected
	 * while executing the command itself.
	 * <p>
	 * The HTTP parameters used for the request depend on the credential type:
	 * <ul>
	 * <li>name : String - The name of the credential</li>
	 * <li>CredentialType : String - Credential type (i.e. HostAuth)</li>
	 * <li>ClassName : String - Fully qualified name of the class providing access to the credential</li>
	 * <li>RestrictionType : String - Credential restriction type (none | limit)</li>
	 * <li>scopename : String - If credential is restricted, the PID of the ScopeSet used for this purpose</li>
	 * </ul>
	 * These plus specific information (i.e. user and password) are used to create a CredentialBean which is persisted.
	 * </p>
	 *
	 * @param ajaxResponse the AJAX response to populate
	 */

	public void _postCredential( AjaxResponse ajaxResponse )
	{
		logger.debug( "Creating credential..." );

		boolean success = false;

		IWebContext ctx = getWebContext();

		try
		{
			CredentialBean credentialBean = saveCredentialFromHttpRequest( ajaxResponse );

			// A null bean means saveCredentialFromHttpRequest has already added its own error
			// messages, so none is added here.
			if( credentialBean != null )
			{
				ajaxResponse.addPayload( "credential", credentialBean.toJSON() );

				success = true;
			}
		}
		catch( Exception e )
		{
			logger.error( "Unexpected error. Credential not created.", e );

			ajaxResponse.error( ctx.bind( I18N_NOT_CREATED ) );
			ajaxResponse.setException( e );
		}

		logger.debug( "...credential creation finished (success: " + success + ")." );

		ajaxResponse.setSuccess( success );
	}

	/* ***********************
	 *
	 * Command: putCredential (:POST)
	 *
	 * *********************** */

	/**
	 * Saves a credential specified by the request. The resource is considered to be existing and its PID is expected.
	 * If everything goes as expected, <strong>a credential is updated</strong>. An HTTP error code might be used when a
	 * failure is detected while executing the command itself.
	 * <p>
	 * The HTTP parameters used for the request depend on the credential type:
	 * <ul>
	 * <li>name : String - The name of the credential</li>
	 * <li>CredentialType : String - Credential type (i.e. HostAuth)</li>
	 * <li>ClassName : String - Fully qualified name of the class providing access to the credential</li>
	 * <li>RestrictionType : String - Credential restriction type (none | limit)</li>
	 * <li>scopename : String - If credential is restricted, the PID of the ScopeSet used for this purpose</li>
	 * <li>pid : String - The PID of the credential to be updated</li>
	 * </ul>
	 * These plus specific information (i.e. user and password) are used to create a CredentialBean which is persisted.
	 * </p>
	 *
	 * @param ajaxResponse the AJAX response to populate
	 */

	public void _putCredential( AjaxResponse ajaxResponse )
	{
		logger.debug( "Updating credential..." );

		boolean success = false;

		IWebContext ctx = getWebContext();

		try
		{
			CredentialBean credentialBean = saveCredentialFromHttpRequest( ajaxResponse );

			// Create and update share the same builder. The presence of the "pid" parameter
			// decides which one happens.
			if( credentialBean != null )
			{
				ajaxResponse.addPayload( "credential", credentialBean.toJSON() );

				success = true;
			}
		}
		catch( Exception e )
		{
			logger.error( "Unexpected error. Credential not updated.", e );

			ajaxResponse.error( ctx.bind( I18N_NOT_UPDATED ) );
			ajaxResponse.setException( e );
		}

		logger.debug( "...credential update finished (success: " + success + ")." );

		ajaxResponse.setSuccess( success );
	}

	/* ***********************
	 *
	 * Private methods
	 *
	 * *********************** */

	/**
	 * Creates and saves a credential based on the data provided by the HTTP Request.
	 * <p>
	 * The HTTP parameters used depend on the credential type with one special case: PKI credentials, which might also
	 * have a file involved for the SSH key. This file is uploaded directly and specific checks are performed in order
	 * to decide if the information obtained this way is important or not. In test mode nothing is persisted.
	 * </p>
	 *
	 * @param ajaxResponse the AJAX response to populate in case of error
	 * @return The persisted credential (or the built one in test mode); <code>null</code> if the process failed
	 */
	private CredentialBean saveCredentialFromHttpRequest( AjaxResponse ajaxResponse ) throws IOException
	{
		logger.debug( "Saving credential based on HTTP Request data..." );

		boolean success     = false;
		IWebContext ctx     = getWebContext();
		ModelApiHelper api     = null;
		CredentialBean credentialBean  = null;
		ScopeSet scopeSet         = null;
		byte[] sshKeyData      = null;
		String password = null;

		String  pid             = getHttpParameter( PARAM_CRED_ID );
		String  name            = getHttpParameter( PARAM_CRED_NAME );
		String  credentialType  = getHttpParameter( PARAM_CRED_TYPE );
		String  className       = getHttpParameter( PARAM_CRED_CLASS_NAME );
		// Test mode builds the bean but skips the ScopeSet lookup, every key and credential
		// cleanup, and persistence.
		boolean isTestMode      = Boolean.parseBoolean( getHttpParameter( PARAM_TEST_CREDENTIAL ) );
		// Only the exact value "limit" marks the credential as restricted. Any other value, or
		// none, means unrestricted.
		boolean isRestricted    = "limit".equals( getHttpParameter( PARAM_CRED_RESTRICTION_TYPE ) );
		boolean isPKI           = false;
		// scopeSetPID is null for unrestricted credentials. The orphan-key check below relies on
		// that null to detect a removed restriction.
		String  scopeSetPID        = (isRestricted ? getHttpParameter( PARAM_CRED_SCOPE_NAME ) : null);
		AccessEntry previousSelf = null;

		String[] paramNames = null;
		InputStream keyInputStream = null;

		String[] validTypes = {
			"HostAuth",
			"WindowsHostAuth",
			"SnmpAuth",
			"SnmpV3Auth",
			"CiscoAuth",
			"CiscoWorksAuth" };

		// The data is reasonably valid
		if( name != null && name.length() > 0
			&& credentialType != null && Arrays.asList( validTypes ).contains( credentialType )
			&& className != null && className.length() > 0
			&& ((isRestricted && (scopeSetPID != null && scopeSetPID.length() > 0)) || !isRestricted) )
		{
			logger.debug( "Credential information: \n" +
				"  Credential ID : " + (pid != null ? "\"" + pid + "\" (credential will be updated)" : "none (credential will be created)") + "\n" +
				"  Name          : " + name + "\n" +
				"  CredentialType: " + credentialType + "\n" +
				"  Class         : " + className + "\n" +
				"  Restricted    : " + isRestricted + (isRestricted ? " (" + scopeSetPID + ")" : "") );

			try
			{
				AccessEntry accessEntry = null;
				// success starts true so that every later step can be chained on it. Any step that
				// clears it blocks persistence and makes the method return null.
				success = true;

				api = new ModelApiHelper();
				api.open();

				// If PID is specified (means that the credential exists), the existing credential must be found
				if( pid != null )
				{
					previousSelf = api.getAccessEntry( pid );

					if( previousSelf == null )
					{
						throw new IllegalArgumentException( "Credential could not be updated: ID not found (" + pid + ")." );
					}
				}

				credentialBean = new CredentialBean();
				// The bean is always new, even on update. Only the properties present in this
				// request end up on the stored entry.
				accessEntry = credentialBean.getWrapped();

				accessEntry.setName( name );
				accessEntry.setAuthClassName( className );

				// Restriction data
				if( isRestricted && !isTestMode )
				{
					try
					{
						// Any exception from the lookup is treated the same as a missing ScopeSet.
						scopeSet = api.getScopeSet( scopeSetPID );
						logger.debug( "Credential will be restricted to Scope Set: \"" + scopeSet.getDisplayName() + "\"." );
					}
					catch( Exception ignore ) {}

					if( scopeSet != null )
					{
						accessEntry.setScopeRestriction( scopeSet );
					}
					else
					{
						success = false;

						ajaxResponse.error( ctx.bind( I18N_MISSING_SCOPE_SET ) );
						logger.warn( "ScopeSet provided as restriction was not found (PID: \"" + scopeSetPID + "\")." );
					}
				}

				if( success )
				{
					// Process all the other parameters that apply to the specific credential type
					paramNames = ctx.isMultipartContent() ?
						ctx.getPartNames() :
						ctx.getParameterNames();

					for( String paramName : paramNames )
					{
						// Type-specific parameters carry the type as a prefix. For example,
						// "HostAuth_password" becomes the property "password".
						// "HostAuth_password_confirm" is excluded here and handled by the confirm
						// branch below.
						String credentialTypePrefix = credentialType + "_";

						// Only process the unspecific parameters that belong to the specific type. In this form, name,
						// className, RestrictionType and scopename are not specific to a credentialType, those are used
						// for other purposes
						if( paramName.startsWith( credentialTypePrefix ) && !paramName.endsWith( "_confirm" ) )
						{
							String  propertyName  = paramName.substring( credentialTypePrefix.length() );
							String  propertyValue = getHttpParameter( paramName );
							boolean propertySet   = false;

							// isPKI stays true once set. Here it matches any authtype value
							// starting with "authType_pki", while stored entries are compared with
							// equals.
							isPKI = isPKI || (propertyName.equals( "authtype" ) && propertyValue.startsWith( "authType_pki" ));

							if( propertyName.equals( "password" ) )
							{
								// The password is kept aside because the key passphrase check and
								// the PuTTY conversion need it.
								password = propertyValue;
							}

							// SSH key file: its data is read from the multipart request. The store of the file is done
							// later in this method, once it's really necessary
							if( propertyName.equals( "sshKey@0" ) )
							{
								if( isRestricted )
								{
									// The stream is taken only for restricted credentials. An
									// unrestricted credential never gets a key saved, and in test
									// mode it gets no sshKeyData.
									keyInputStream = getFileInputStreamFromMultipartRequest( paramName );
								}
								else
								{
									logger.warn( "SSH Key file received, but it was unexpected as the credential is unrestricted." );
								}
							}
							// Regular properties are directly set as the file is a special case which makes the process
							// a bit more complicated
							else
							{
								accessEntry.setProperty( propertyName, propertyValue );
								propertySet = true;
							}

							if( propertySet )
							{
								logger.debug( "Credential property set (" + propertyName + ")." );
							}
							else
							{
								logger.debug( "Credential property either ignored or handled in a special way (" + propertyName + ")." );
							}
						}
						else if( paramName.contains("password") && paramName.endsWith( "_confirm" ) )
						{
							// Check if password and confirmation password match.
							String pass = getHttpParameter( paramName.replace( "_confirm", "" ) );
							String pass_conf = getHttpParameter( paramName );
							if( pass != null && pass_conf != null )
							{
								if( !pass.equals( pass_conf ) )
								{
									JSONObject errors = new JSONObject();
									errors.put( paramName, ctx.bind( FORM_ERROR_PASSWORD ) );
									ajaxResponse.addPayload( "errors", errors );
									ajaxResponse.error( ctx.bind( FORM_HAS_ERRORS ) );
									success = false;
								}
							}

							// Check if password has invalid characters
							if( success )
							{
								CheckPassword verifyPassword = new CheckPassword();
								String result = verifyPassword.validateInvalidChars( pass, ctx );
								if( result != null )
								{
									JSONObject errors = new JSONObject();
									errors.put( paramName, result );
									errors.put( paramName.replace( "_confirm", "" ), result );
									ajaxResponse.addPayload( "errors", errors );
									ajaxResponse.error( ctx.bind( FORM_HAS_ERRORS ) );
									success = false;
								}
							}
						}

						// The first parameter that fails stops the loop, so at most one field
						// error set is reported.
						if( !success )
						{
							break;
						}
					}
				}

				// SSH key data is processed as a stream (if needed) and it goes into a specific method for comparison
				// purposes. The result of the method might be either an error message or a processed key (if the given
				// key was a PuTTY one)
				if( success && keyInputStream != null )
				{
					sshKeyData = inputStreamToByteArray( keyInputStream );

					// Some checks for a (possible) PKI key
					String errorMessage = CheckSshKey.verifyKeyPassphrase( sshKeyData, password, ctx );

					if( errorMessage != null )
					{
						ajaxResponse.warn( errorMessage );
						success = false;
					}
					else
					{
						// A PuTTY key is converted using the password as its passphrase. If
						// conversion fails, the original bytes are kept and saved as received.
						if( ScopeSetSshKeyManager.isPuttyKey( sshKeyData ) )
						{
							try
							{
								sshKeyData = ScopeSetSshKeyManager.convertPuttyToOpenSsh( sshKeyData, password );
							}
							catch( IOException ioe )
							{
								// Conversion failure is ignored: the key data is kept as received
							}
						}
					}
				}

				// Outside of test mode, the credential is persisted first, so that a failed store changes nothing
				// else; then the SSH key is saved (only when provided) and orphaned keys and other PKI credentials
				// restricted to the same ScopeSet are cleaned
				if( !isTestMode )
				{
					// Store the credential
					if( success )
					{
						if( pid != null )
						{
							// The bean was built fresh, so the existing PID must be copied onto
							// it. Without it, the update cannot target the stored entry.
							credentialBean.getWrapped().setPid( pid );
							credentialBean.updateAccessEntry( api );
						}
						else
						{
							credentialBean.addAccessEntry( api );
						}
					}

					// PKI credential part of a restricted process: its SSH Key (if present) is saved as well
					if( success && isPKI && isRestricted )
					{
						if( keyInputStream != null )
						{
							try
							{
								ScopeSetSshKeyManager.saveScopeSetSshKey( scopeSet, sshKeyData, password );
								logger.info( "SSH Key file saved (ScopeSet: \"" + scopeSet.getDisplayName() + "\" )" );
							}
							catch( Exception e )
							{
								success = false;
								logger.error( "SSH Key could not be saved.", e );

								ajaxResponse.error( ctx.bind( I18N_SSH_KEY_NOT_SAVED ) );
							}
						}
						else
						{
							logger.info( "SSH Key file not provided; the current one (if any) will not be overwritten." );
						}
					}
					// Previous key cleaning
					if( success && previousSelf != null )
					{
						boolean wasPKI         = "authType_pki".equals( previousSelf.getProperty( "authtype", null ) );
						ScopeSet previousScopeSet    = previousSelf.getScopeRestriction();
						boolean  wasRestricted = (previousScopeSet != null);
						String   prevScopeSetPID  = (wasRestricted ? previousScopeSet.getPid() : null);

						// The credential used to be a restricted PKI credential and its restriction changed: the key of
						// the previous ScopeSet became orphan
						if( wasRestricted && wasPKI && 
							(prevScopeSetPID != null && !prevScopeSetPID.equals( scopeSetPID )) )
						{
							logger.debug( "The previous associated SSH Key will be deleted (it became orphan)." );

							ScopeSetSshKeyManager.deleteSshKeys( previousScopeSet );
						}
					}

					// One more step that cleans other credentials: if this is a PKI credential restricted to a ScopeSet,
					// the other PKI credentials associated to the same ScopeSet are deleted. If the deletion fails then a
					// warning is added, but the operation for this credential is still counted as successful
					if( success )
					{
						// These deletions happen after this credential is stored. The credential
						// being saved is excluded by the PID it was stored under.
						if( isPKI && isRestricted && scopeSetPID != null )
						{
							logger.debug( "This is a PKI credential restricted to a Scope Set; other PKI credentials restricted to the same Scope Set will be deleted..." );

							for( AccessEntry anAccessEntry : api.getAccessEntries() )
							{
								if( scopeSetPID.equals( anAccessEntry.getScopeRestrictionPid() ) )
								{
									Map<String, Object> properties = anAccessEntry.getProperties();
									boolean  isAuthTypePKI = "authType_pki".equals( properties.get( "authtype" ) );
									boolean  self         = anAccessEntry.getPid().equals( credentialBean.getWrapped().getPid() );

									if( isAuthTypePKI && !self )
									{
										boolean deleted = false;

										try
										{
											deleted = api.deleteAccessEntry( anAccessEntry );
										}
										catch( Exception e )
										{
											logger.error( "Restricted PKI credential could not be deleted (Name: \"" + anAccessEntry.getDisplayName() + "\" (ID: " + anAccessEntry.getPid() + ").", e );
										}

										// A false result and an exception both produce the
										// not-deleted warning. Neither one changes success.
										if( deleted )
										{
											logger.info( "Restricted PKI credential deleted: \"" + anAccessEntry.getDisplayName() + "\"." );
											ajaxResponse.warn( ctx.bind( I18N_DELETED, anAccessEntry.getDisplayName() ) );
										}
										else
										{
											ajaxResponse.warn( ctx.bind( I18N_NOT_DELETED ) + " (" + anAccessEntry.getDisplayName() + ")." );
										}
									}
								}
							}
						}
						else
						{
							logger.debug( "Skipping the overwriting of other credentials\n" +
								"  isPKI        : " + isPKI + "\n" +
								"  isRestricted : " + isRestricted + "\n" +
								"  scopeSetPID  : " + scopeSetPID );
						}
					}
				}
				else
				{
					// The key data is kept in the credential so that it can be tested
					credentialBean.getWrapped().setProperty( "sshKeyData", sshKeyData );
					logger.debug( "Credential not persisted: test mode is enabled." );
				}
			}
			catch( Throwable t )
			{
				success = false;

				String errMsg = ctx.bind( (pid == null ? I18N_NOT_CREATED : I18N_NOT_UPDATED) );
				logger.error( errMsg + " (" + t.getMessage() + ").", t );

				// ModelApiException code 11 gets the duplicate-entry message. Every other failure
				// gets the create or update message, chosen by whether a PID was sent.
				if( t instanceof ModelApiException && ((ModelApiException)t).getErrorCode() == ModelApiException.DUPLICATE_ACCESS_ENTRY )
				{
					// User already has a credential with the same name. The type of error is captured here to generate a
					// message
					ajaxResponse.error( ctx.bind( I18N_DUPLICATED_CRED ) );
				}
				else
				{
					ajaxResponse.error( errMsg );
				}
				ajaxResponse.setException( t );
			}
			finally
			{
				if( api != null )
				{
					try
					{
						api.close();
					}
					catch( Exception ignore ) {}
				}
			}
		}
		else
		{
			logger.warn( "Credential could not be built from HTTP Request: missing data." );
			ajaxResponse.error( ctx.bind( I18N_MISSING_DATA ) );
		}

		// Any failure returns null, even if the credential was already stored above.
		if( !success )
		{
			// Nothing is returned when the process failed
			credentialBean = null;
		}

		logger.debug( "The credential saving process from HTTP Request finished (success: " + success + ")." );

		return credentialBean;
	}
}
