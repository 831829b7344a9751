/*
 * Handles the sensor timeout page: it lists each discovery sensor's current and default timeout,
 * resets changed timeouts to their defaults, and updates one sensor's timeout. Each request method
 * opens its own ModelApiHelper, does its reads or updates through it, and closes it in a finally
 * block. Success or a localized error goes back through AjaxResponse. _putTimeout validates the
 * new value with CheckRange before opening the helper, so invalid input is rejected before any
 * model call. authorizeCommand maps the list to read permission and both changes to update
 * permission on /debug/timeouts.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.DiscoverySensor;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.model.SensorTimeout;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.ModelApiHelper;
import com.ibm.servicestation.web.ui.controllers.V2Controller;
import com.ibm.servicestation.web.ui.validation.CheckRange;

import java.lang.invoke.MethodHandles;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.osgi.util.NLS;

/**
 * Handler for 'Timeouts' entries and requests
 */
public class TimeoutsHandler  extends AbstractHandler {

    /**
     * Eye-Catcher
     */
    static final String COPYRIGHT = "Example Vendor Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Vendor 2011, 2022";

    private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /**
     * Message key whose localized text replaces the number in the list when a sensor's current
     * timeout equals its default.
     */
    private static final String DEFAULT = "labelTimeoutsDefaultValue"; //$NON-NLS-1$
    private static final String I18N_NOT_ACQUIRED = "labelTimeoutsNotAcquired"; //$NON-NLS-1$
    private static final String NOT_UPDATED = "labelTimeoutsNotUpdated"; //$NON-NLS-1$
    private static final String NOT_RESET = "labelTimeoutsResetFailed"; //$NON-NLS-1$
    /**
     * 72 * 60 = 4320; passed to CheckRange as the upper bound for a new timeout.
     */
    private static final int SEVENTY_TWO_HOURS = 72 * 60; // 72 hours expressed in minutes


    /**
     * Constructor
     *
     * @param controller the controller
     */
    public TimeoutsHandler(V2Controller controller) {
        super(controller);
    }


    /**
     * Check the given command is authorized for this user
     *
     * @param command the command requested
     * @return <code>true</code> if the command is authorized
     */
    @Override
    public boolean authorizeCommand(String command) {

        boolean authorized = false;
        if (isUserLoggedIn()) {

            try {
                UserPermission permission = null;
                // putTimeout and ajaxResetDefaults share the UPDATE permission; any other name
                // keeps permission null and the method returns false.
                switch (command) {
                case "getTimeoutsList":
                    permission = new UserPermission("/debug/timeouts", Action.READ);
                    break;
                case "putTimeout":
                case "ajaxResetDefaults":
                    permission = new UserPermission("/debug/timeouts", Action.UPDATE);
                    break;
                default:
                    authorized = false;
                    break;
                }
                if (permission != null) {
                    // authorized becomes true only if authorize returns without throwing; an
                    // exception is logged by the catch and leaves it false.
                    UserContext.authorize(permission);
                    authorized = true;
                }
            }
            catch (Exception e) {
                logger.warn("Unauthorized (command: " + command + ").", e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return authorized;
    }   // authorizeCommand()


    /**
     * Fill the response with all the Sensor Timeout settings.
     *
     * @param ajaxResponse  an AjaxResponse object
     */
    public void _getTimeoutsList(AjaxResponse ajaxResponse) {
        IWebContext ctx = getWebContext();
        ModelApiHelper api = new ModelApiHelper();
        boolean success = true;
        try {
            api.open();
            List<SensorTimeout> sensorTimeoutList = api.getSensorTimeouts();
            if (sensorTimeoutList != null) {
                // Sorted with DiscoverySensor.OrderByName so the sensors appear ordered by name.
                Collections.sort(sensorTimeoutList, DiscoverySensor.OrderByName);
            }
            JSONArray jsonTimeouts = new JSONArray();
            JSONObject jsonTimeoutData = null;
            for (SensorTimeout sensorTimeout: sensorTimeoutList) {
                jsonTimeoutData = new JSONObject();
                jsonTimeoutData.put("name", sensorTimeout.getName()); //$NON-NLS-1$
                String currentTimeout = sensorTimeout.getCurrentTimeout();
                String defaultTimeout = sensorTimeout.getDefaultTimeout();
                jsonTimeoutData.put("defaultTimeout", defaultTimeout); //$NON-NLS-1$
                // Compares the two strings as returned. Example: default "60" with current "60"
                // shows the default label, while current "120" shows "120". The defaultTimeout
                // field always carries the number.
                if (currentTimeout.equals(defaultTimeout)) {
                    jsonTimeoutData.put("currentTimeout", ctx.bind(DEFAULT)); //$NON-NLS-1$
                }
                else {
                    jsonTimeoutData.put("currentTimeout", currentTimeout); //$NON-NLS-1$
                }
                jsonTimeouts.add(jsonTimeoutData);
            }
            ajaxResponse.addPayload("timeouts", jsonTimeouts); //$NON-NLS-1$
        }
        catch (ModelApiException e) {
            success = false;
            logger.error(NLS.bind(Messages.sensors_error, e), e);
            ajaxResponse.error(ctx.bind(I18N_NOT_ACQUIRED));
        }
        catch (Throwable t) {
            success = false;
            logger.error(NLS.bind(Messages.sensors_error, t), t);
            ajaxResponse.error(ctx.bind(I18N_NOT_ACQUIRED));
        }
        finally {
            // Closes the helper on every path, including when open or the query failed.
            api.close();
        }
        ajaxResponse.setSuccess(success);
    }


    /**
     * Reset 'Timeouts' to their default values.
     *
     * @param ajaxResponse an AjaxResponse object
     */
    public void _ajaxResetDefaults(AjaxResponse ajaxResponse) {
        IWebContext ctx = getWebContext();
        ModelApiHelper api = new ModelApiHelper();
        boolean success = true;
        try {
            api.open();
            List<SensorTimeout> sensorTimeoutList = api.getSensorTimeouts();
            // Only sensors whose current timeout differs from the default are updated, each by its
            // own call. An exception partway stops the loop; sensors already reset stay reset
            // while the response reports failure.
            for (SensorTimeout sensorTimeout: sensorTimeoutList) {
                String currentTimeout = sensorTimeout.getCurrentTimeout();
                String defaultTimeout = sensorTimeout.getDefaultTimeout();
                if (!currentTimeout.equals(defaultTimeout)) {
                    String name = sensorTimeout.getName();
                    api.updateSensorTimeout(name, defaultTimeout);
                    logger.info("Resetting sensor time - sensor: " + name); //$NON-NLS-1$
                }
            }
        }
        catch (ModelApiException e) {
            success = false;
            logger.error(NLS.bind(Messages.sensors_error, e), e);
            ajaxResponse.error(ctx.bind(NOT_RESET));
        }
        catch (Throwable t) {
            success = false;
            logger.error(NLS.bind(Messages.sensors_error, t), t);
            ajaxResponse.error(ctx.bind(NOT_RESET));
        }
        finally {
            api.close();
        }
        ajaxResponse.setSuccess(success);
    }   // _ajaxResetDefaults()


    /**
     * Put/update a 'Timeouts' field.
     *
     * @param ajaxResponse an AjaxResponse object
     */
    public void _putTimeout(AjaxResponse ajaxResponse) {
        logger.debug("Updating current timeout..."); //$NON-NLS-1$
        IWebContext ctx = getWebContext();
        ModelApiHelper api = new ModelApiHelper();
        boolean success = true;
        JSONObject errors = new JSONObject();
        try {
            String name = getHttpParameter("name"); //$NON-NLS-1$
            String defaultTimeout = getHttpParameter("defaultTimeout"); //$NON-NLS-1$
            String newTimeout = getHttpParameter("currentTimeout"); //$NON-NLS-1$
            logger.debug("_putTimeout(): name - " + name + "    default timeout: " + defaultTimeout + "    new timeout: " + newTimeout); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // defaultTimeout comes from the request, not from the model; a non-numeric value
            // throws NumberFormatException, which the catch below turns into a not-updated error.
            int defaultTimeoutNumber = Integer.parseInt(defaultTimeout);
            // validate returns null when newTimeout passes, or a localized reason otherwise; with
            // default 60 the bounds given are 60 and 4320.
            String reasonForFailure = new CheckRange(defaultTimeoutNumber, SEVENTY_TWO_HOURS).validate(newTimeout, Locale.getDefault(), ctx);

            if (reasonForFailure != null) {
                // A validation failure goes into an errors object keyed by the form field name
                // currentTimeout, instead of a general error message, and the model is not opened.
                errors.put("currentTimeout", reasonForFailure); //$NON-NLS-1$
                ajaxResponse.addPayload("errors", errors); //$NON-NLS-1$
                success = false;
                logger.debug("_putTimeout(): reasonFailure: - " + reasonForFailure); //$NON-NLS-1$
            }
            if (success) {
                // update only if data field is valid
                api.open();
                // The name from the request is passed straight to the model and echoed back in the
                // payload on success.
                api.updateSensorTimeout(name, newTimeout);
                ajaxResponse.addPayload("name", name);  //$NON-NLS-1$
            }
        }
        catch (Throwable t) {
            success = false;
            logger.error(Messages.unexpected_error, t);
            ajaxResponse.error(ctx.bind(NOT_UPDATED));
        }
        finally {
            api.close();
        }
        ajaxResponse.setSuccess(success);
    }   // _putTimeout()

}
