/*
 * Handles the credential commands for access entries restricted to a scope set: create, update,
 * delete and a connection test. Each command first validates request parameters into a JSON errors
 * object and returns it as the "errors" payload, with success false, when anything fails.
 * Otherwise it opens a ModelApiHelper, does its work and closes the helper in finally. For
 * "authType_pki" entries, the uploaded SSH key is stored for the scope set through
 * ScopeSetSshKeyManager, and other "authType_pki" entries on the same scope set are deleted.
 * authorizeCommand must accept a command before it runs; it maps each command to a permission and
 * allows POST only.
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
import java.util.Map;
import java.util.Objects;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.osgi.util.NLS;
import org.osgi.util.tracker.ServiceTracker;

public class CredentialshmcHandler extends AbstractHandler {

    /**
     * Logger
     */
    private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /**
     * Message keys resolved through IWebContext.bind; the deleted message takes the visible
     * credential name as its one argument.
     */
    private static final String I18N_CREDENTIAL_NOT_VALID = "labelDiscoCredsNotValid";
    private static final String I18N_CREDENTIAL_TEST_ERROR = "labelDiscoCredsTestError";
    private static final String I18N_CREDENTIAL_VALID = "labelDiscoCredsValid";
    
    private static final String I18N_DUPLICATED_CREDENTIAL = "labelErrorDuplicateAccessEntry";
    private static final String I18N_NOT_CREATED = "labelDiscoCredsNotCreated";
    private static final String I18N_NOT_UPDATED = "labelDiscoCredsNotUpdated";
    private static final String I18N_DELETED = "labelDiscoCredsDeleted";
    private static final String I18N_NOT_DELETED = "labelDiscoCredsNotDeleted";
    private static final String I18N_NOT_FOUND = "labelDiscoCredsNotFound";
    private static final String I18N_MISSING_SCOPE_SET = "labelDiscoCredsMissingScopeSet";
    private static final String I18N_PASSWORD_NOT_MATCHED = "labelConfirmationPasswordMustMatch";
    
    /**
     * Stored names are built as name + "_SCOPESET_" + scope set name + OS name + "_HMCCrt_". For
     * example, name "admin", scope set "S1" and OS "Linux" give "admin_SCOPESET_S1Linux_HMCCrt_".
     * Delete and conflict messages cut the name at the first eyecatcher, so the user sees "admin".
     */
    private static final String CREDENTIALS_NAME_SCOPESET_EYECATCHER = "_SCOPESET_";
    private static final String CREDENTIALS_NAME_SUFFIX = "_HMCCrt_";
    
    /**
     * Auth class name set on every entry this handler creates or updates.
     */
    private static final String CREDENTIAL_DEFAULT_HOST_AUTH = "com.collation.platform.security.auth.HostAuth";
    
    //Credential fields
    private static final String HTTP_PARAMETER_DYNAMIC_SCOPE_SET_NAME = "dynamicScopeSetName";
    private static final String HTTP_PARAMETER_CREDENTIAL_OS_NAME = "credentialOsName";
    private static final String HTTP_PARAMETER_CREDENTIAL_NAME = "name";
    private static final String HTTP_PARAMETER_CREDENTIAL_CLASS_NAME = "ClassName";
    private static final String HTTP_PARAMETER_CREDENTIAL_PID = "pid";
    
    private static final String HTTP_PARAMETER_IP_ADDRESS = "ipAddress";
    /**
     * Carries the scope set pid, which is used both to fetch the ScopeSet and to match entries by
     * scope restriction.
     */
    private static final String HTTP_PARAMETER_SCOPE_SET_PID = "scopename";
    
    private static final String HTTP_PARAMETER_USER_NAME = "HostAuth_username";
    private static final String HTTP_PARAMETER_PASSWORD = "HostAuth_password";
	private static final String HTTP_PARAMETER_PASSWORD_CONFIRM = "HostAuth_password_confirm";
	private static final String HTTP_PARAMETER_AUTHTYPE = "HostAuth_authtype";
	/**
	 * Name of the multipart part that holds the uploaded key file; validation, storage and testing
	 * all read the key from this part.
	 */
	private static final String HTTP_PARAMETER_SCOPED_SSH_KEY = "HostAuth_sshKey@0";
	
	
	public CredentialshmcHandler(V2Controller controller)  {
		super(controller);
	}
	
	/**
	 * Returns true only when a user is logged in, the command is one of the four known names and
	 * UserContext.authorize does not throw. Any exception, including a refused permission, is
	 * logged and yields false. The test command needs the same CREATE permission as adding a
	 * credential.
	 */
	@Override
	public boolean authorizeCommand(String command) {
		boolean authorized = false;
		
		if (isUserLoggedIn()) {
	        try {
	            UserPermission permission = null;
	            // A null command makes the String switch throw, and the catch below turns that
	            // into false; unknown names leave permission null.
	            switch (command) {
	            case "postCredential":
	                permission =
	                new UserPermission("/admin/discovery/credentials", Action.CREATE);
	                // The allowed HTTP method is set before authorization, so it is recorded even
	                // when the permission check then fails.
	                setHttpAuthorizedMethods("POST");
	                break;
	            case "putCredential":
	                permission =
	                new UserPermission("/admin/discovery/credentials", Action.UPDATE);
	                setHttpAuthorizedMethods("POST");
	                break;
	            case "deleteCredential":
	                permission =
	                new UserPermission("/admin/discovery/credentials", Action.DELETE);
	                setHttpAuthorizedMethods("POST");
	                break;
	            case "ajaxTestCredential":
	                permission =
	                new UserPermission("/admin/discovery/credentials", Action.CREATE);
	                setHttpAuthorizedMethods("POST");
	                break;
	            }
	            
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
     * Validates the add inputs, including the duplicate-name check, then looks up the scope set.
     * For key-based auth it stores the key and removes other key-based entries first, then adds a
     * new entry with the composed name.
     */
    public void _postCredential(AjaxResponse ajaxResponse) {
    	logger.debug("Creating credential...");
        
        boolean success = false;
        IWebContext webContext = getWebContext();
        ModelApiHelper api = null;
        try {
        	//Validate input
        	JSONObject errors = new JSONObject();
            validateAddInputs(errors);
            // Returning here still runs finally, where api is null and success false, so
            // setSuccess(false) is applied again.
            if (errors.size() > 0) {
                ajaxResponse.addPayload("errors", errors);
                ajaxResponse.setSuccess(false);
                return;
            }
            
            String credentialOsName = getHttpParameter(HTTP_PARAMETER_CREDENTIAL_OS_NAME);
            String scopeSetName = getHttpParameter(HTTP_PARAMETER_DYNAMIC_SCOPE_SET_NAME);
            String username = getHttpParameter(HTTP_PARAMETER_USER_NAME);
            String password = getHttpParameter(HTTP_PARAMETER_PASSWORD);
            String scopeSetPid = getHttpParameter(HTTP_PARAMETER_SCOPE_SET_PID);
            String authenticationType = getHttpParameter(HTTP_PARAMETER_AUTHTYPE);
            
            api = new ModelApiHelper();
            api.open();
            
            ScopeSet scopeSet = api.getScopeSet(scopeSetPid);
            
            //If scopeSet is null, then return error
            if (scopeSet == null) {
            	success = false;
            	// A missing scope set is reported as an error message, not as field errors, and
            	// nothing is stored.
            	ajaxResponse.error(webContext.bind(I18N_MISSING_SCOPE_SET, new Object[0]));
            	logger.debug("HMC Dynamic Scope Set credential creation failed; unable to find scope set: " + scopeSetPid);
	            return;
            }
            
            // The key is saved and the conflicting entries are deleted before the new entry is
            // added. A null pid means no entry is spared, so every existing "authType_pki" entry
            // on this scope set is removed, each adding a warning to the response.
            if (authenticationType.equals("authType_pki")) {
            	processNewSshKey(scopeSet, password);
            	processConflictingSshKey(api, ajaxResponse, null, scopeSetPid);
            }
            
            AccessEntry accessEntry = null;
            // This must compose the same string as validateAddInputs, or the duplicate check would
            // look up a different name from the one stored.
            String credentialName = getHttpParameter(HTTP_PARAMETER_CREDENTIAL_NAME);
            credentialName += CREDENTIALS_NAME_SCOPESET_EYECATCHER;
            credentialName += scopeSetName;
            credentialName += credentialOsName;
            credentialName += CREDENTIALS_NAME_SUFFIX;
            
            //Create the credential with the specific properties
            CredentialBean credentialBean = new CredentialBean();
            // The setters below act on the entry the bean wraps, and addAccessEntry persists that
            // entry.
            accessEntry = credentialBean.getWrapped();
              
              accessEntry.setName(credentialName);
              accessEntry.setAuthClassName(CREDENTIAL_DEFAULT_HOST_AUTH);
              accessEntry.setScopeRestriction(scopeSet);
              accessEntry.setProperty("authtype", authenticationType);
              accessEntry.setProperty("username", username);
              accessEntry.setProperty("password", password);
            credentialBean.addAccessEntry(api);
            
            logger.debug("HMC Dynamic Scope Credential for Scope Set " + scopeSet.getName() + " successfully created");

            success = true;
        } catch (Exception e) {
            // If we reach here, something went really wrong
            logger.error("Unexpected error. Credential not created.", e);
            ajaxResponse.error(webContext.bind(I18N_NOT_CREATED, new Object[0]));
            ajaxResponse.setException(e);
        } finally {
            if (api != null) {
                try {
                    api.close();
                } catch (Exception e) {
                }
            }
            
            logger.debug("...Credential creation finished (success: " + success + ").");
            // Done in finally so that every exit, including the early returns, ends with the
            // response's success flag matching the local flag.
            ajaxResponse.setSuccess(success);
        }
    }

    /**
     * Like the create command, but the pid from the request ties the entry to the existing one,
     * and the name field is saved as sent, with no eyecatcher or suffix added.
     */
    public void _putCredential(AjaxResponse ajaxResponse) {
    	logger.debug("Updating credential...");

        boolean success = false;
        IWebContext webContext = getWebContext();
        ModelApiHelper api = null;
        try {
        	//Validate input
        	JSONObject errors = new JSONObject();
            // Only the edit checks run here, so no duplicate-name lookup is made for updates.
            validateEditInputs(errors);
            if (errors.size() > 0) {
            	ajaxResponse.addPayload("errors", errors);
                ajaxResponse.setSuccess(false);
                return;
            }

            String credentialPid = getHttpParameter(HTTP_PARAMETER_CREDENTIAL_PID);
            String username = getHttpParameter(HTTP_PARAMETER_USER_NAME);
            String password = getHttpParameter(HTTP_PARAMETER_PASSWORD);
            String scopeSetPid = getHttpParameter(HTTP_PARAMETER_SCOPE_SET_PID);
            String authenticationType = getHttpParameter(HTTP_PARAMETER_AUTHTYPE);
            
            api = new ModelApiHelper();
            api.open();
            
            ScopeSet scopeSet = api.getScopeSet(getHttpParameter(HTTP_PARAMETER_SCOPE_SET_PID));
            
            //If scopeSet is null, then return error
            if (scopeSet == null) {
            	success = false;
            	ajaxResponse.error(webContext.bind(I18N_MISSING_SCOPE_SET, new Object[0]));
            	logger.debug("Credential creation failed; unable to find scope set: " + scopeSetPid);
    			return;
            }
            
            // With key auth the new key replaces the scope set's key, and other key-based entries
            // are deleted while this pid is kept. With any other auth type, a previous key-based
            // setting on this entry means the scope set's key files are removed.
            if (authenticationType.equals("authType_pki")) {
            	processNewSshKey(scopeSet, password);
            	processConflictingSshKey(api, ajaxResponse, credentialPid, scopeSetPid);
            } else {
            	AccessEntry previousSelf = api.getAccessEntry(credentialPid);
            	if (previousSelf != null) {
            		if (previousSelf.getProperty("authtype", null).equals("authType_pki")) {
            			logger.debug("The previous associated SSH Key will be deleted (it became orphan).");
            			ScopeSetSshKeyManager.deleteSshKeys(scopeSet);
            		}
            	} else {
            		// An unknown pid is thrown so the catch below reports it as "not updated".
            		throw new IllegalArgumentException("Credential could not be updated: ID not found (" + credentialPid + ").");
            	}
            }
            
            AccessEntry accessEntry = null;
            String credentialName = getHttpParameter(HTTP_PARAMETER_CREDENTIAL_NAME);

            //Create the credential with the specific properties
            CredentialBean credentialBean = new CredentialBean();
            accessEntry = credentialBean.getWrapped();
              
              // Setting the pid makes updateAccessEntry overwrite the existing entry instead of
              // adding one.
              accessEntry.setPid(credentialPid);
              accessEntry.setName(credentialName);
              accessEntry.setAuthClassName(CREDENTIAL_DEFAULT_HOST_AUTH);
              accessEntry.setScopeRestriction(scopeSet);
              accessEntry.setProperty("authtype", authenticationType);
              accessEntry.setProperty("username", username);
              accessEntry.setProperty("password", password);
            credentialBean.updateAccessEntry(api);
            
            logger.debug("HMC Dynamic Scope Credential for Scope Set " + scopeSet.getName() + " successfully updated");

            success = true;
        } catch (Exception e) {
            // If we reach here, something went really wrong
            logger.error("Unexpected error. Credential not updated.", e);
            ajaxResponse.error(webContext.bind(I18N_NOT_UPDATED, new Object[0]));
            ajaxResponse.setException(e);
        } finally {
            if (api != null) {
                try {
                    api.close();
                } catch (Exception e) {
                }
            }

            logger.debug("...Credential update finished (success: " + success + ").");
            ajaxResponse.setSuccess(success);
        }    	
    }

	/**
	 * Deletes the entry named by the pid parameter. Key files of the entry's scope set are deleted
	 * first when it uses "authType_pki", and the response reports the visible part of the name.
	 */
	public void _deleteCredential(AjaxResponse ajaxResponse) {
		boolean success = false;
		ModelApiHelper api = null;
		String pid = null;
		
		pid = getHttpParameter(HTTP_PARAMETER_CREDENTIAL_PID);
		IWebContext ctx = getWebContext();

		logger.debug("Deleting credential (ID: " + (pid == null ? "null" : "\"" + pid + "\"") + ")...");
		
		try {
			if (pid == null) {
				// Thrown on purpose so the shared catch reports the "not deleted" message and
				// attaches the exception.
				throw new NullPointerException("Credential PID not provided.");
			}
			
			api = new ModelApiHelper();
		    api.open();
			AccessEntry entry = api.getAccessEntry(pid);
			
			if (entry == null) {
				// An unknown pid returns with success still false, reported through finally.
				ajaxResponse.error(getWebContext().bind(I18N_NOT_FOUND, new Object[0]));
				return;
			}
			
			String authenticationType = (String) entry.getProperty("authtype", null);
            if (authenticationType.equals("authType_pki")) {
            	logger.debug("The associated SSH Key (if it exists) will be deleted...");
            	ScopeSet scopeSet = entry.getScopeRestriction();
            	// Key files are removed before the entry itself. If the entry deletion then fails,
            	// the entry remains but its scope set has no stored key.
            	ScopeSetSshKeyManager.deleteSshKeys(scopeSet);
            }
			
			success = api.deleteAccessEntry(entry);
			if (success) {
				
				String visibleCredentialName = null;
				// For "admin_SCOPESET_S1Linux_HMCCrt_" the index is 5, so "admin" is shown. A name
				// without the eyecatcher is logged as an error and shown whole.
				int indexEnd = entry.getDisplayName().indexOf(CREDENTIALS_NAME_SCOPESET_EYECATCHER);
				if (indexEnd > -1) {
					visibleCredentialName = entry.getDisplayName().substring(0, entry.getDisplayName().indexOf(CREDENTIALS_NAME_SCOPESET_EYECATCHER));
				} else {
					logger.error("Invalid scope set name: " + entry.getDisplayName());	
					visibleCredentialName = entry.getDisplayName();
				}
				
				ajaxResponse.info(ctx.bind(I18N_DELETED, new Object[] {visibleCredentialName}));
			} else {
				ajaxResponse.error(ctx.bind(I18N_NOT_DELETED, new Object[0]));
			}
		} catch(Throwable t) {
			logger.error(NLS.bind(Messages.credentials_error, pid), t);
			ajaxResponse.error(getWebContext().bind(I18N_NOT_DELETED, new Object[0]));
			ajaxResponse.setException(t);
		} finally {
			if (api != null) {
				try {
					api.close();
				} catch (Exception e) {
					// Ignore
				}
			}

			ajaxResponse.setSuccess(success);
        logger.debug("...credential deletion finished (success: " + success + ").");
		}
	}	
    
	/**
	 * Checks request inputs and runs a live credential test through the ICredentialsTest service.
	 * success starts true and is cleared by a failed test or any exception. An uploaded key is
	 * written to a temporary file only for the call.
	 */
	public void _ajaxTestCredential(AjaxResponse ajaxResponse) {
        ServiceTracker<ICredentialsTest, ICredentialsTest> serviceTracker = null;
        IWebContext ctx = getWebContext();
        boolean success = true;

        String ipAddress = getHttpParameter(HTTP_PARAMETER_IP_ADDRESS);
        
        boolean testPassed = false;
        
        File sshKeyFile = null;
        
        try {
        	JSONObject errors = new JSONObject();
			// No pid means a new credential, so add validation, including the duplicate-name
			// check, is used; with a pid, the edit checks are used. Both also check the target
			// address.
			if (getHttpParameter(HTTP_PARAMETER_CREDENTIAL_PID) == null) {
				validateTestAddInputs(errors);
			} else {
				validateTestEditInputs(errors);
			}
			
			if (errors.size() > 0) {
				ajaxResponse.addPayload("errors", errors);
				ajaxResponse.setSuccess(false);
                return;
            }
			
			// No customizer is given, so getService returns the tracked service, or null when none
			// is registered; null is turned into an exception and reported as a test error.
			serviceTracker = new ServiceTracker<>(Activator.context, ICredentialsTest.class.getName(), null);
			serviceTracker.open();
			ICredentialsTest credentialsTester = serviceTracker.getService();
			if (credentialsTester == null) {
				throw new NullPointerException(Messages.no_service);
			}
			
			String username = getHttpParameter(HTTP_PARAMETER_USER_NAME);
            String password = getHttpParameter(HTTP_PARAMETER_PASSWORD);
            String authenticationType =  getHttpParameter(HTTP_PARAMETER_AUTHTYPE); 
            
			String sshKeyPath = null;
			
	        // Compared case-insensitively here, unlike the exact match used by the commands that
	        // store entries.
	        if (authenticationType.equalsIgnoreCase("authType_pki")) {
	        	InputStream keyInputStream = getFileInputStreamFromMultipartRequest(HTTP_PARAMETER_SCOPED_SSH_KEY);
	        	if (keyInputStream != null) {
					byte[] sshKeyData = AbstractHandler.inputStreamToByteArray(keyInputStream);	
					
					//Write the uploaded key into a temporary file used only for the test
	        		sshKeyFile = File.createTempFile("temp_", null);
	        		//Writing using a resource, not needed to explicitly close the stream
	        		try (FileOutputStream fos = new FileOutputStream(sshKeyFile)) {
	        			//Restrict access to the owner only
	        			FileHelper.chmod(sshKeyFile, "600");
	        			// Permissions are narrowed before the key bytes are written into the file.
	        			fos.write(sshKeyData);
	        			sshKeyPath = sshKeyFile.getAbsolutePath();
	        		} catch (Exception e) {
	        			throw new IOException("Unexpected error when writing SSH Private Key file.", e);
	        		}
				}
	        }

            // sshKeyPath stays null when the auth type is not key-based or no key file was
            // uploaded.
            testPassed = credentialsTester.verifyDynamicSshCredentials(username, password, sshKeyPath, ipAddress, authenticationType);

            if (testPassed) {
                ajaxResponse.info(ctx.bind(I18N_CREDENTIAL_VALID, new Object[0]));
            } else {
                success = false;
                ajaxResponse.error(ctx.bind(I18N_CREDENTIAL_NOT_VALID, new Object[0]));
            }
            
        } catch (Exception e) {
            success = false;
            ajaxResponse.error(ctx.bind(I18N_CREDENTIAL_TEST_ERROR, new Object[0]));
             
            logger.error("Unexpected error while testing credential.", e);
		} finally {
			if (serviceTracker != null) {
				try { serviceTracker.close(); } catch (Exception e) {}
			}
			
	        // The temporary key file is removed on every outcome; a delete failure is ignored.
	        if (sshKeyFile != null && sshKeyFile.exists()) {
	        	try { sshKeyFile.delete(); } catch (Exception e) {}
	        }
		}

        // Runs after finally, so it applies to test results and caught exceptions; the validation
        // early return has already set false itself.
        ajaxResponse.setSuccess(success);        
    }
	
	//Check the password for invalid characters and, for authType_pki, validate the SSH key
	private void validateEditInputs(JSONObject errors) {
	    IWebContext ctx = getWebContext();
	    
	    try {
		    boolean passwordCheckRequired = false;
		    
			String authenticationType = getHttpParameter(HTTP_PARAMETER_AUTHTYPE);
			// Password auth always checks the characters. Other types check only when a password
			// or passphrase was sent.
			if (authenticationType.equals("authType_password")) {
			    passwordCheckRequired = true;
			} else {
			    if (getHttpParameter(HTTP_PARAMETER_PASSWORD) != null) {
				passwordCheckRequired = true;
			    }
			}
			
			if (passwordCheckRequired) {
			    String password = getHttpParameter(HTTP_PARAMETER_PASSWORD);
			    String resultVerifyPass = CheckPassword.instance().validateInvalidChars(password, ctx);
			    if (resultVerifyPass != null) {
				// The same message goes on both fields so the form marks the password and its
				// confirmation together.
				errors.put(HTTP_PARAMETER_PASSWORD, resultVerifyPass);
				errors.put(HTTP_PARAMETER_PASSWORD_CONFIRM, resultVerifyPass);
			    }
			}
			
	        if (authenticationType.equalsIgnoreCase("authType_pki")) {
		        // For key auth this may put a second message on the same two keys; put replaces
		        // the one added above.
		        validateSshKey(errors);
	        }
	
		} catch (JSONException e) {
            logger.error("Unexpected exception adding error information into JSONObject", e);
		}
	}
	
	//Validate as for edit and check that no credential with the same name and class name exists
	private void validateAddInputs(JSONObject errors) {
        logger.debug("in validateAddInputs");

        IWebContext ctx = getWebContext();
        // Edit checks run first, so the duplicate-name error on the name field comes in addition
        // to any password or key errors.
        validateEditInputs(errors);
        
		ModelApiHelper api = null;
		
        try {
            try {
                api = new ModelApiHelper();
                api.open();
                
                //Verify that there isn't an associated AccessEntry with the same name and className
                String className = getHttpParameter(HTTP_PARAMETER_CREDENTIAL_CLASS_NAME);
                String credentialName = getHttpParameter(HTTP_PARAMETER_CREDENTIAL_NAME)
                        + CREDENTIALS_NAME_SCOPESET_EYECATCHER
                        + getHttpParameter(HTTP_PARAMETER_DYNAMIC_SCOPE_SET_NAME)
                        + getHttpParameter(HTTP_PARAMETER_CREDENTIAL_OS_NAME)
                        + CREDENTIALS_NAME_SUFFIX;
                // Looks up by class name and the name as it is stored. A lookup failure is only logged,
                // so it adds no error and does not block the add.
                AccessEntry entry = api.getAccessEntry(className, credentialName);
                
                // Only an existing entry adds an error; the message is placed on the name field.
                if (entry != null) {
                    errors.put(HTTP_PARAMETER_CREDENTIAL_NAME, ctx.bind(I18N_DUPLICATED_CREDENTIAL, new Object[0]));
                    logger.debug("entry exists: " + entry.toString());
                } else {
                    logger.debug("entry not found");
                }
            } catch (JSONException e) {
                logger.error("Unexpected exception adding error information into JSONObject", e);
            } catch (ModelApiException e) {
                logger.error("Error attempting to get access entry", e);
            }
        } finally {
            // The helper opened only for this lookup is closed here, separately from the one the
            // command opens later.
            if (api != null) {
                try {
                    api.close();
                } catch (Exception e) {
                }
            }
        }
	}

	/**
	 * Edit checks plus the address check, used when testing a credential that already has a pid.
	 */
	private void validateTestEditInputs(JSONObject errors) {
		validateEditInputs(errors);
		validateTestIpAddress(errors);
	}
	
	/**
	 * Add checks, including the duplicate-name lookup, plus the address check, used when testing
	 * before creation.
	 */
	private void validateTestAddInputs(JSONObject errors) {
		validateAddInputs(errors);
		validateTestIpAddress(errors);
	}
	
    /**
     * Runs the format check first and the known-hostname check only if the format passes. At most
     * one message is placed on the ipAddress field.
     */
    private void validateTestIpAddress(JSONObject errors) {
        IWebContext ctx = getWebContext();

        String value = getHttpParameter(HTTP_PARAMETER_IP_ADDRESS);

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
	
	//Check the passphrase confirmation, its characters and that it opens the uploaded SSH key
	private void validateSshKey(JSONObject errors) throws JSONException {
        IWebContext ctx = getWebContext();
        
		InputStream keyInputStream = null;
		
		String passphrase = getHttpParameter(HTTP_PARAMETER_PASSWORD);
        String confirmPassphrase = getHttpParameter(HTTP_PARAMETER_PASSWORD_CONFIRM);
        
        //Verify that the passphrases match
        if (!Objects.equals(passphrase, confirmPassphrase)) {
        	errors.put(HTTP_PARAMETER_PASSWORD, ctx.bind(I18N_PASSWORD_NOT_MATCHED, new Object[0]));
        	errors.put(HTTP_PARAMETER_PASSWORD_CONFIRM, ctx.bind(I18N_PASSWORD_NOT_MATCHED, new Object[0]));
        	// Each failed check returns at once, so the fields carry at most one message from this
        	// method.
        	return;
        }
        
        //Check if the password doesn't have invalid characters
        CheckPassword verifyPassword = new CheckPassword();
        String resultVerifyPass = verifyPassword.validateInvalidChars(passphrase, ctx);
        if (resultVerifyPass != null) {
        	errors.put(HTTP_PARAMETER_PASSWORD, resultVerifyPass);
        	errors.put(HTTP_PARAMETER_PASSWORD_CONFIRM, resultVerifyPass);
        	return;
        }
        
        try {
            keyInputStream = getFileInputStreamFromMultipartRequest(HTTP_PARAMETER_SCOPED_SSH_KEY);
            // The passphrase is only checked against a key when one was uploaded; without one,
            // nothing more is added.
            if (keyInputStream == null) {
            	//No key uploaded, nothing more to check
                return;
            }
                        
        //Check the passphrase against the uploaded key
        byte[] sshKeyData = AbstractHandler.inputStreamToByteArray(keyInputStream);
        String errorMessage = null;
        
        // A null result means the passphrase opens the key; otherwise the returned message goes on
        // both password fields.
        errorMessage = CheckSshKey.verifyKeyPassphrase(sshKeyData, passphrase, ctx);
        if (errorMessage == null) {
        	return;
        }

        errors.put(HTTP_PARAMETER_PASSWORD, errorMessage);
        errors.put(HTTP_PARAMETER_PASSWORD_CONFIRM, errorMessage);

        } catch (Throwable t) {
            logger.error("Error processing SSH key", t);   
        }
	}
	
	/**
	 * Reads the uploaded key and stores it for the scope set, using the password as the key's
	 * passphrase. A PuTTY-format key is first converted to OpenSSH format; if that conversion
	 * fails, the original bytes are stored.
	 */
	private void processNewSshKey(ScopeSet scopeSet, String password) throws IOException {
		InputStream keyInputStream = null;
		keyInputStream = getFileInputStreamFromMultipartRequest(HTTP_PARAMETER_SCOPED_SSH_KEY);

		byte[] sshKeyData = AbstractHandler.inputStreamToByteArray(keyInputStream);	
		
		if (ScopeSetSshKeyManager.isPuttyKey(sshKeyData)) {
			try {
				sshKeyData = ScopeSetSshKeyManager.convertPuttyToOpenSsh(sshKeyData, password);
			} catch (IOException ioe) {
				logger.error("Unable to convert PuTTY SSH key to Open SSH key", ioe);
			}
		}
		
		try {
			// A storage failure is only logged, so the calling command goes on to save the
			// credential.
			ScopeSetSshKeyManager.saveScopeSetSshKey(scopeSet, sshKeyData, password);
		} catch (Exception e) {
			logger.error("Unable to store SSH key");
		}
	}
	
	/**
	 * Scans every access entry and deletes each one restricted to this scope set pid whose
	 * authtype is "authType_pki". The entry whose pid equals credentialPid is kept, and none is
	 * kept when credentialPid is null. Each deletion, or failed deletion, adds a warning to the
	 * response. Exceptions from api.getAccessEntries are thrown to the caller, while a failed
	 * delete is only logged.
	 */
	private void processConflictingSshKey(ModelApiHelper api, AjaxResponse ajaxResponse, String credentialPid, String scopeSetPid) throws ModelApiException {
		
		IWebContext webContext = getWebContext();
		
		boolean deleted = false;
        boolean self = false;
        
		//Delete the other PKI credentials restricted to the same scope set
		for (AccessEntry anAccessEntry : api.getAccessEntries()) {
        	//Scope sets don't match, skip entry
        	if (!scopeSetPid.equals(anAccessEntry.getScopeRestrictionPid())) {
            	continue;
        	}
        	
        	Map<String, Object> properties = anAccessEntry.getProperties();
        	//The credential being updated is kept
        	self = ((credentialPid != null) && credentialPid.equals(anAccessEntry.getPid())) ? true : false;
			
        	if (!self && "authType_pki".equals(properties.get("authtype"))) {
				// Reset for each entry, so a previous success cannot make a failed delete be
				// reported as done.
				deleted = false;
				try {
					deleted = api.deleteAccessEntry(anAccessEntry);
				} catch (Exception e) {
					logger.error("Restricted PKI credential could not be deleted (Name: \"" + anAccessEntry.getDisplayName() + "\" (ID: " + anAccessEntry.getPid() + ").", e);
				}
					if (deleted) {
					int indexEnd = anAccessEntry.getDisplayName().indexOf(CREDENTIALS_NAME_SCOPESET_EYECATCHER);
					// Cut at the eyecatcher as in the delete command, so only the visible name
					// appears in the warning.
					String displayName = indexEnd > -1 ? anAccessEntry.getDisplayName().substring(0, indexEnd) : anAccessEntry.getDisplayName();
					ajaxResponse.warn(webContext.bind(I18N_DELETED, new Object[] {displayName}));
					logger.info("Restricted PKI credential deleted: \"" + anAccessEntry.getDisplayName() + "\".");
				} else {
					ajaxResponse.warn(webContext.bind(I18N_NOT_DELETED, new Object[0]) + " (" + anAccessEntry.getDisplayName() + ").");
				}
			}
		}//for accessentry
	}
}
