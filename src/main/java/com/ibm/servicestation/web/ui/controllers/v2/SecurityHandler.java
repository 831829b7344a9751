/*
 * Serves the Security Settings page: it reads the session timeout and the maximum password age,
 * and updates each one. authorizeCommand accepts only POST requests from a logged-in user. It maps
 * getInfo to READ and the two update commands to UPDATE on /security. The methods _getInfo,
 * _ajaxUpdateTimeout and _ajaxUpdatePwdAge carry those same command names. Each one fetches the
 * shared SecurityBean and calls load before reading or changing it. The update methods call save
 * afterwards. The timeout is stored in seconds but exchanged with the client in minutes.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.utils.PropertiesFileHelper;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.SecurityBean;
import com.ibm.servicestation.web.ui.controllers.V2Controller;
import com.ibm.servicestation.web.ui.validation.CheckSessionTimeoutSettings;
import com.ibm.servicestation.web.ui.validation.InputValidator;

import java.lang.invoke.MethodHandles;

import org.apache.wink.json4j.JSONObject;

public class SecurityHandler extends AbstractHandler {
    public static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022"; 

    private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /**
     * These message keys are resolved through the web context's bind before they are placed in the
     * response.
     */
    private static final String INFO_ERR = "labelSecurityInfoNotAcquired";
    private static final String SESSION_SETTINGS_OK = "labelSessionTimeoutSettingsUpdated";
    private static final String SESSION_SETTINGS_ERR = "labelSessionTimeoutSettingsNotUpdated";
    private static final String MAX_PASSWORD_AGE_OK = "labelMaximumPasswordAgeUpdated";
    private static final String MAX_PASSWORD_AGE_ERR = "labelMaximumPasswordAgeNotUpdated";

    /**
     * _ajaxUpdatePwdAge edits this properties file directly, in addition to saving the value in
     * the SecurityBean.
     */
    private static final String CONFIG_PROPERTIES_FILE =
            "/opt/ibm/servicestation/workspace/.metadata/.plugins/com.ibm.servicestation.core/etc/config.properties";
    private static final String DISABLE_SESSION_TIMEOUT = "tsa.disableSessionTimeout";
    private static final String SESSION_TIMEOUT = "tsa.sessionTimeout";
    private static final String TIMEOUT = "timeout";
    /**
     * _ajaxUpdateTimeout writes this marker under DISABLE_SESSION_TIMEOUT, and _getInfo compares
     * against the same literal to report the timeout as disabled.
     */
    private static final String TIMEOUT_DISABLED_PROP = "SESSION_TIMEOUT_DISABLED";
    private static final String TIMEOUT_IS_DISABLED = "timeoutIsDisabled";
    /**
     * This name is both the HTTP parameter and the payload key for the password age. It is
     * separate from MAX_PASSWORD_AGE, which is the stored property name.
     */
    private static final String MAX_AGE = "maxPwdAge";
    private static final String MAX_PASSWORD_AGE = "password.maxAge";
    
    public SecurityHandler(final V2Controller controller) {
        super(controller);
    }

    @Override
    public boolean authorizeCommand(final String command) {
        boolean authorized = false;
        UserPermission userPermission = null;

        // Every command of this handler must arrive as POST.
        setHttpAuthorizedMethods("POST");

        if (isUserLoggedIn()) {
            try {
                // Each known command maps to a permission. Any other command leaves userPermission
                // null, so the method returns false.
                switch (command) {
                    case "getInfo":
                        userPermission =  new UserPermission("/security", Action.READ);
                        break;
                    case "ajaxUpdateTimeout": 
                        userPermission = new UserPermission("/security", Action.UPDATE);
                        break;
                    case "ajaxUpdatePwdAge": 
                        userPermission = new UserPermission("/security", Action.UPDATE);
                        break;
                    default:
                        authorized = false;
                        break;
                }

                if (userPermission != null) {
                    if (command.equals("getInfo")) {
                        final UserPermission userPermission2 =  new UserPermission("/security", Action.READ);
                        UserContext.authorize(userPermission2);
                    }
                    // authorize signals denial by throwing. The catch below logs that and leaves
                    // authorized false.
                    UserContext.authorize(userPermission);
                    authorized = true;
                }
            } catch (final Exception e) {
                logger.warn("Unauthorized (command: " + command + ").", e);
            }
        }

        return authorized;
    }

    /**
     * Retrieve data to be displayed on Security Settings page
     * 
     * @param ajaxResponse
     */
    public void _getInfo(final AjaxResponse ajaxResponse) {
        boolean success = true;
        
        try {
            final SecurityBean security = SecurityBean.getSecurityBean();
            security.load();
            
            boolean timeoutIsDisabled = false;
            // The timeout counts as disabled only when the bean holds exactly the disabled marker.
            // A null or any other value reports it as enabled.
            if (security.getDisableSessionTimeout() != null && security.getDisableSessionTimeout().equals("SESSION_TIMEOUT_DISABLED")) {
                timeoutIsDisabled = true;                
            }  
            ajaxResponse.addPayload(TIMEOUT_IS_DISABLED, timeoutIsDisabled);                  
            String timeout =  security.getSessionTimeout();
            // A missing timeout is reported as 20. Otherwise the stored seconds become whole
            // minutes by integer division, so 1800 becomes 30 and 90 becomes 1.
            if (timeout == null) {
                timeout = "20";
            } else {
                final int timeoutValue = Integer.parseInt(timeout)/60;
                timeout = Integer.toString(timeoutValue);
            }            
            ajaxResponse.addPayload("timeout", timeout);
            String maxPwdAge = security.getMaxPasswordAge();
            // A missing maximum password age is reported as 90.
            if (maxPwdAge == null) {
                maxPwdAge = "90";
            }
            ajaxResponse.addPayload(MAX_AGE, maxPwdAge);              
            
        } catch (final Throwable t) {
            success = false;
            logger.error(Messages.security_error, t);
            ajaxResponse.error(getWebContext().bind(INFO_ERR));
        }

        ajaxResponse.setSuccess(success);
    }

    /**
     * Update the session timeout
     * 
     * @param ajaxResponse
     */
    public void _ajaxUpdateTimeout(final AjaxResponse ajaxResponse) {
        boolean success = true;

        final IWebContext ctx = getWebContext();
        final InputValidator validator = new CheckSessionTimeoutSettings();
        JSONObject errors = new JSONObject();
        String field = null;

        // The timeout parameter is in minutes. For timeoutIsDisabled only presence matters: any
        // non-null value disables the timeout.
        final String timeout = getHttpParameter(TIMEOUT);
        final String timeoutIsDisabled = getHttpParameter(TIMEOUT_IS_DISABLED);
        
        try {
            final SecurityBean security = SecurityBean.getSecurityBean();            
            security.load();

            // Without the disable flag, the timeout must pass CheckSessionTimeoutSettings.
            // validate returns null when the value is valid; otherwise its result is stored under
            // errors.timeout.
            if (timeoutIsDisabled == null ) {
                if ((field = validator.validate(timeout, ctx)) == null) {
                    // Minutes are converted to seconds, so 30 becomes 1800. Setting
                    // DISABLE_SESSION_TIMEOUT to null turns the timeout back on.
                    final int timeoutSeconds = Integer.parseInt(timeout) * 60;
                    final String timeoutSecondsStr = Integer.toString(timeoutSeconds);                    
                    security.put(SESSION_TIMEOUT, timeoutSecondsStr);
                    security.put(DISABLE_SESSION_TIMEOUT, null);
                } else {
                    errors.put(TIMEOUT, field);
                    success = false;
                }
            } else {
                // Disabling leaves the stored timeout seconds untouched.
                security.put(DISABLE_SESSION_TIMEOUT, TIMEOUT_DISABLED_PROP);
            }

            // Only a valid request is saved. Invalid input returns the field errors with success
            // false, and nothing is written.
            if (success == true) {
                security.save();                              

                try {
                    // The method pauses for one second after saving. An interrupt sets success to
                    // false, but the save has already happened and the info message below is still
                    // added.
                    Thread.sleep(1000);
                } catch (final InterruptedException e) {
                    success = false;
                    logger.error("Session Config update error", e);
                }

                ajaxResponse.info(ctx.bind(SESSION_SETTINGS_OK));
            } else {
                ajaxResponse.addPayload("errors", errors);
            }
        } catch (final Throwable t) {
            success = false;
            logger.error(Messages.unexpected_error, t);
            ajaxResponse.error(ctx.bind(SESSION_SETTINGS_ERR));
        }

        ajaxResponse.setSuccess(success);
    }
    
    /**
     * Updates max password age
     *
     * @param ajaxResponse
     */
    public void _ajaxUpdatePwdAge(final AjaxResponse ajaxResponse) {
        boolean success = true;
        final IWebContext ctx = getWebContext();
        final String maxPwdAge = getHttpParameter(MAX_AGE);
        
        final SecurityBean security;
        
        try {
            // Parsing only checks that a supplied age is an integer. A non-numeric value throws
            // into the catch before anything is written.
            if (maxPwdAge != null) {
                Integer.parseInt(maxPwdAge);
            }
            security = SecurityBean.getSecurityBean();
            security.load();  
            // The age is kept both in the config properties file and in the SecurityBean, and the
            // file is written first.
            final PropertiesFileHelper helper = new PropertiesFileHelper(CONFIG_PROPERTIES_FILE);
            final String maxAge = helper.getPropertyValue(MAX_PASSWORD_AGE);   
            // If the key is absent, it is appended with a header comment. If its value is blank,
            // the empty string is passed as the old value. Otherwise the bean's current
            // password.maxAge is passed as the old value.
            if (maxAge == null) {
                helper.appendProperty(MAX_PASSWORD_AGE, maxPwdAge, "## Maximum age for TSA password ###");
            } else if (maxAge.trim().equals("")) {                             
                helper.updatePropertyValue(MAX_PASSWORD_AGE, "", maxPwdAge); 
            } else {
                helper.updatePropertyValue(MAX_PASSWORD_AGE, (String)security.get(MAX_PASSWORD_AGE), maxPwdAge);
            } 
            // A missing parameter leaves the bean's previous age in place, although the bean is
            // still saved.
            if (maxPwdAge != null) {
                security.put(MAX_PASSWORD_AGE, maxPwdAge);                
            }            
            security.save();            
            // Here an interrupted pause is only logged and does not change success.
            try {
                Thread.sleep(1000);
            } catch (final InterruptedException e) {
                logger.error("Maximum password age update error", e);
            }
            
            ajaxResponse.info(ctx.bind(MAX_PASSWORD_AGE_OK));            
        } catch (final Throwable t) {
            success = false;
            logger.error("Maximum password age property update error", t);
            ajaxResponse.error(ctx.bind(MAX_PASSWORD_AGE_ERR));            
        }
        ajaxResponse.setSuccess(success);
    }
}
