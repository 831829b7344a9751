/*
 * Serves the connectivity page for the primary path: it reports the access type and proxy
 * settings, validates and saves new ones, and runs a connectivity test through an OSGi health
 * provider. _getConnectivity loads the ConnectivityBean and never sends the stored password back.
 * _ajaxUpdateConnectivity treats two empty password fields as a request to keep the stored
 * password. It validates proxy host and port, stages values in the bean, and saves only when every
 * check passes. _ajaxTestConnectivity finds the provider registered with
 * service.function=connectivity and maps its IStatus to a message and a successful/failed flag;
 * authorizeCommand requires a logged-in user and a per-command permission.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.connectivity.ecc.ConnectivityConfiguration;
import com.ibm.servicestation.health.IHealthProvider;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.ConnectivityBean;
import com.ibm.servicestation.web.ui.controllers.V2Controller;
import com.ibm.servicestation.web.ui.validation.CheckIpv4OrHostname;
import com.ibm.servicestation.web.ui.validation.CheckKnownHostname;
import com.ibm.servicestation.web.ui.validation.CheckRange;

import java.lang.invoke.MethodHandles;
import java.util.Locale;

import org.apache.wink.json4j.JSONObject;
import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Connectivity handler
 */
public class ConnectivityHandler extends AbstractHandler
{
	/* Fields */

	public static final String COPYRIGHT =
		"IBM Confidential\n" +  //$NON-NLS-1$
		"Technical Support Appliance Version 2 Release 11 Modification 0\n" +  //$NON-NLS-1$
		"(C) Copyright IBM Corp. 2011, 2022";  //$NON-NLS-1$

	private final static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	/**
	 * Parameters
	 */
	private static final String PROXY = "proxy";  //$NON-NLS-1$
	/**
	 * Access values that require a proxy host and port; only "authproxy" also stores a user and
	 * password.
	 */
	private static final String PROXY_AUTH = "authproxy";  //$NON-NLS-1$

	/**
	 * Payload keys for the connectivity test result message and its "successful"/"failed" flag.
	 */
	private static final String CONN_TEST_RESULT="connTestResult";  
	private static final String STATUS_TEST_CON="statusTestCon";

	/**
	 * Payload key for the audit log id, which is sent only when the test produced a status.
	 */
	private static final String AUDIT_LOG_RESULT="auditLogId";

	private static final String I18N_NOT_ACQUIRED ="labelIbmConnNotAcquired";  //$NON-NLS-1$

	private static final String I18N_UPDATED              = "labelIbmConnUpdated";  //$NON-NLS-1$

	private static final String I18N_NOT_UPDATED          = "labelIbmConnNotUpdated";  //$NON-NLS-1$

	private static final String I18N_CANNOT_RUN ="labelIbmConnCannotRun";

	/**
	 * Message keys chosen by the test status severity: error, warning (partial), or otherwise
	 * success.
	 */
	private static final String I18N_CONN_TEST_ERRORS = "labelConnCheckCompleteErrors"; //$NON-NLS-1$
	private static final String I18N_CONN_TEST_PARTIAL = "labelConncheckCompletepartial";
	private static final String I18N_CONN_TEST_SUCCESS = "labelConncheckCompleteSuccess";

	/*
	 * Request and response field names
	 */
	private static final String ERRORS    = "errors";  //$NON-NLS-1$
	/**
	 * The same names serve as request parameters and payload keys, so the form fields round-trip
	 * between _getConnectivity and _ajaxUpdateConnectivity.
	 */
	private static final String PORT = "port";  //$NON-NLS-1$
	private static final String HOST = "address";  //$NON-NLS-1$
	private static final String USER = "user"; //$NON-NLS-1$
	private static final String PASSWORD = "password";  //$NON-NLS-1$
	private static final String PASSWORD2 = "password_confirm";  //$NON-NLS-1$
	private static final String ACCESS = "access";  //$NON-NLS-1$

	/**
	 * Create connectivity handler.
	 *
	 * @param controller
	 */
	public ConnectivityHandler(V2Controller controller)
	{
		super(controller);
	}

	/**
	 * Retrieve the current settings of the primary connectivity path.
	 *
	 * @param ajaxResponse
	 */
	public void _getConnectivity(AjaxResponse ajaxResponse)
	{
		// Setup
		IWebContext ctx = this.getWebContext();

		boolean success = true;

		// Create connectivity bean
		ConnectivityBean connect = ConnectivityBean.getPrimaryPath();

		// Get the connectivity
		try {

			// Load the existing settings from the system
			connect.load();

			// Null settings are sent as empty strings so the client always receives every key.
			ajaxResponse.addPayload(ACCESS, (connect.getPathType() != null)? connect.getPathType().toString() : "");  //$NON-NLS-1$
			ajaxResponse.addPayload(HOST, (connect.getProxyHost() != null)? connect.getProxyHost().toString() : "");  //$NON-NLS-1$
			ajaxResponse.addPayload(PORT, (connect.getProxyPort() != null)? connect.getProxyPort().toString() : "");  //$NON-NLS-1$
			ajaxResponse.addPayload(USER, (connect.getProxyUser() != null)? connect.getProxyUser().toString() : "");  //$NON-NLS-1$
			// The stored proxy password is kept on the server; an empty value on update keeps it.
			ajaxResponse.addPayload(PASSWORD, "");  //$NON-NLS-1$
			ajaxResponse.addPayload(PASSWORD2, "");  //$NON-NLS-1$

		} catch (Throwable t) {
			success = false;
			logger.error(Messages.unexpected_error, t);
			// The exception is attached to the response as well as the not-acquired message.
			ajaxResponse.setException(t);
			ajaxResponse.error(ctx.bind(I18N_NOT_ACQUIRED));
		}
		ajaxResponse.setSuccess(success);
	}

	/**
	 * Updates current connectivity settings.
	 * 
	 * Do not throw exceptions, return the error message into the response and set success var to false!
	 *  
	 * @param ajaxResponse
	 */
	@SuppressWarnings("boxing")
	public void _ajaxUpdateConnectivity(AjaxResponse ajaxResponse) {
		IWebContext ctx = getWebContext();

		boolean success = true;

		String userName = this.getUserName();
		JSONObject errors = new JSONObject();

		// Values are staged on this bean with put and written only by connect.save after every
		// check passes.
		ConnectivityBean connect = ConnectivityBean.getPrimaryPath();

		try {
			// Get new connectivity data from the request
			String access = this.getHttpParameter(ACCESS);
			String host = this.getHttpParameter(HOST);
			// access is required; a null value throws on equals below and ends in the not-updated
			// error.
			String port = this.getHttpParameter(PORT); 
			String user = this.getHttpParameter(USER);
			String password = this.getHttpParameter(PASSWORD);
			String password2 = this.getHttpParameter(PASSWORD2);

			// Echo the setup wizard flags back in the response
			String wizard = this.getHttpParameter("setupWizardEnabled");

			// Each wizard flag is echoed only when it equals "true", ignoring case; otherwise it
			// is left out of the payload.
			if (null != wizard && wizard.equalsIgnoreCase("true"))
				ajaxResponse.addPayload("setupWizardEnabled", "true");
			
			String setupWizardEnabledReboot = this.getHttpParameter("setupWizardEnabledReboot");

			if (null != setupWizardEnabledReboot && setupWizardEnabledReboot.equalsIgnoreCase("true"))
				ajaxResponse.addPayload("setupWizardEnabledReboot", "true");
			
			// Validate user input
			if (access.equals(PROXY) || access.equals(PROXY_AUTH)) {

				// Validate hostname or IPv4 address
				String reasonForFailure = CheckIpv4OrHostname.instance().validate(host, Locale.getDefault(), ctx);
				// The known-hostname check runs only when the format check passes, so at most one
				// host error is reported.
				if (reasonForFailure == null) {
					// Validate if hostname exists
					reasonForFailure = CheckKnownHostname.instance().validate(host, Locale.getDefault(), ctx);
					if (reasonForFailure != null) {
						errors.put(HOST, reasonForFailure);
						success = false;
					}
				} else {
					errors.put(HOST, reasonForFailure);
					success = false;
				}

				// Ports outside 0 to 65535 are rejected. Because a failure stops the save,
				// Integer.valueOf below runs only on a port that passed this check.
				reasonForFailure = (new CheckRange(0L, 65535L)).validate(port, Locale.getDefault(), ctx);
				if (reasonForFailure != null) {
					errors.put(PORT, reasonForFailure);
					success = false;
				}
			}

			// Set the new connectivity
			if (success) {
				
				// Update the properties in the ConnectivityBean, but don't save them yet.
				// This is only done if no validation errors occurred.
				connect.put("path.type",access);

				// Update the properties in the ConnectivityBean, but don't save them yet.
				// This is only done if no validation errors occurred.
				if (access.equals(PROXY) || access.equals(PROXY_AUTH)){
					// Non-proxy access skips validation and stages only path.type.
					connect.put("path.proxy.host", host);
					connect.put("path.proxy.port", Integer.valueOf(port));
					if (access.equals(PROXY_AUTH)) {
						// The stored pair is reused only when both fields are empty. If just one
						// is filled in, both are staged exactly as entered.
						if ((password == null || password.isEmpty()) && (password2 == null || password2.isEmpty())) {
							// Keep the stored proxy password when none is entered
							ConnectivityBean stored = ConnectivityBean.getPrimaryPath();
							// Loads the saved settings to read the stored password and its
							// confirmation.
							stored.load();
							password = (stored.getProxyPassword() != null) ? stored.getProxyPassword().toString() : "";  //$NON-NLS-1$
							password2 = (stored.getProxyPassword2() != null) ? stored.getProxyPassword2().toString() : "";  //$NON-NLS-1$
						}
						connect.put("path.proxy.user", user);
						connect.put("path.proxy.password", password);
						connect.put("path.proxy.password_confirm", password2);
					}
				}
			}

			// Save changes
			if (success) {
				// Update configuration property files
				connect.save();
				
		 		// Pauses 1000 ms after the save before logging and replying; an interruption ends
		 		// the pause early.
		 		try {
		 			Thread.sleep(1000);
		 		} catch (InterruptedException e) {
		 		}

		 		// The log line is bound in Locale.US, while the audit entry records the key and
		 		// user name.
		 		logger.info(ctx.bind(Locale.US, "labelAuditConnectivityUpdated", userName)); //$NON-NLS-1$
		 		AuditLog.instance().log(0, "labelAuditConnectivityUpdated", userName); //$NON-NLS-1$
		 		ajaxResponse.info(ctx.bind(I18N_UPDATED));
				
			} else {
				// Validation messages keyed by field go back instead of saving.
				ajaxResponse.addPayload(ERRORS, errors);
			}

		} catch (Throwable t) {
			// Any Throwable, including one from save, becomes a not-updated error with success
			// false.
			success = false;
			logger.error(Messages.unexpected_error, t);
			ajaxResponse.error(ctx.bind(I18N_NOT_UPDATED));
		}

		ajaxResponse.setSuccess(success);
	}

	public void _ajaxTestConnectivity(AjaxResponse ajaxResponse) {

		IWebContext ctx = this.getWebContext();

		boolean success = true;

		ServiceTracker<IHealthProvider, IHealthProvider> st = null;
		try {

			// Filter syntax selecting IHealthProvider services whose service.function property is
			// "connectivity".
			String filterString = "(&(objectClass=" + IHealthProvider.class.getName() 
									+ ")(service.function=connectivity))";

			Filter filter;

			filter = Activator.context.createFilter(filterString);
			st = new ServiceTracker<>(Activator.context, filter, null);
			st.open();
			// The tracker picks one matching reference, and its service is cast to
			// ConnectivityConfiguration. Any failure here, including a failed cast, lands in the
			// catch below.
			ServiceReference<IHealthProvider> ref = st.getServiceReference();
			ConnectivityConfiguration connectConfig;

			connectConfig = (ConnectivityConfiguration) st.getService(ref);
			ConnectivityConfiguration.TestConnectivityResult testResult = connectConfig.testConnectivity(getUserName());
			
			IStatus eccverify = testResult.getResults();
			
 
			// A code of -1 with the already-running message means another test is in progress. The
			// method waits 4 s and retries once, then uses the second result whatever it is.
			if((eccverify.getCode() == -1) && (eccverify.getMessage().contains(com.ibm.servicestation.connectivity.ecc.Messages.jobAlreadyRunning))) {
				
				Thread.sleep(4000);
				testResult = connectConfig.testConnectivity(getUserName());
				eccverify = testResult.getResults();
					 
			}
			
			// With a usable status, ERROR severity maps to the errors message, WARNING to the
			// partial message (both "failed"), and any other severity to success.
			if(eccverify.getCode() != -1 ) {
				String status = ctx.bind(I18N_CONN_TEST_SUCCESS);
				String statusConn = "successful";
				if(eccverify.getSeverity() == IStatus.ERROR) {
					
						status = ctx.bind(I18N_CONN_TEST_ERRORS);
						statusConn = "failed";
				}else if(eccverify.getSeverity() == IStatus.WARNING) {
					
					status = ctx.bind(I18N_CONN_TEST_PARTIAL);
					statusConn = "failed";
				}
				
				ajaxResponse.addPayload(CONN_TEST_RESULT, status);
				ajaxResponse.addPayload(AUDIT_LOG_RESULT, testResult.getAuditLogId());
				ajaxResponse.addPayload(STATUS_TEST_CON, statusConn);  
			} else {
				// A -1 code reports the provider's own message with no audit id.
				ajaxResponse.addPayload(CONN_TEST_RESULT, eccverify.getMessage());
				ajaxResponse.addPayload(STATUS_TEST_CON, "failed");  
			}

		} catch(Throwable t) {
			// A failure is reported only through the payload; success is left true, so the outcome
			// is carried by statusTestCon.
			logger.error(Messages.unexpected_error, t);
			ajaxResponse.addPayload(CONN_TEST_RESULT, I18N_CANNOT_RUN);
			ajaxResponse.addPayload(STATUS_TEST_CON, "failed");  
		} finally {
			// The tracker is closed whenever it was created, whether or not the test ran.
			if (st != null) {
				st.close();
			}
		}


		ajaxResponse.setSuccess(success);

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.ibm.servicestation.web.ui.controllers.v2.AbstractHandler#authorizeCommand
	 * (java.lang.String)
	 */
	@Override
	public boolean authorizeCommand(String command) {
		// Without a logged-in user every command is refused and no permission is checked.
		boolean authorized = false;
		if (isUserLoggedIn()) {
			try {
			switch (command) {
			case "ajaxTestConnectivity":
				UserContext.authorize(new UserPermission("/admin/connectivity", Action.EXECUTE));
				authorized = true;
				break;
			case "ajaxUpdateConnectivity":
				// POST is required for the update, and that requirement is set before the
				// permission check.
				setHttpAuthorizedMethods("POST");
				UserContext.authorize(new UserPermission("/admin/connectivity", Action.UPDATE));
				authorized = true;
				break;
			case "getConnectivity":
				UserContext.authorize(new UserPermission("/admin/connectivity", Action.READ));
				authorized = true;
				break;
			default:
				authorized = false;
			}
			} catch (Exception e) {
				// Any exception from authorize is logged with the command name and refuses access.
				logger.warn("Unauthorized (command: " + command + ").", e);
				authorized = false;
			}
		}
		return authorized;
	}
}
