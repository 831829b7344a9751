/*
 * Builds the sensor matrix for a debug page. It returns a list of chosen discovery profiles and,
 * for each discovery sensor, one enabled flag per listed profile. authorizeCommand admits only
 * getSensorsList, from a logged-in user holding UPDATE on /debug/sensors. _getSensorsList opens a
 * ModelApiHelper and reads both profiles and sensors through it. It closes the helper in finally
 * whatever the outcome.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.DiscoveryProfile;
import com.ibm.servicestation.model.DiscoverySensor;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.ModelApiHelper;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.osgi.util.NLS;

public class SensorsHandler extends AbstractHandler {
    static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022"; //$NON-NLS-1$

    private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    private static final String I18N_NOT_ACQUIRED = "labelSensorsNotAcquired";

    /**
     * These are the profiles shown, in display order. Both the profiles array and every sensor's
     * enabled array follow this order. Names that match no profile in the model are skipped.
     */
    private static final String[] DISPLAYED_DISCOVERY_PROFILE_NAMES = new String[] {
        "Level 1 Discovery",
        "TSA Discovery",
        "TSA HMC Dynamic Discovery",
        "TSA HMC Dynamic Discovery AIX LPAR",
        "TSA HMC Dynamic Discovery Linux LPAR",
        "TSA HMC Dynamic Discovery VIOS LPAR",
        "TSA VMware Dynamic Discovery",
        "TSA VMware Dynamic Discovery Linux VM",
        "TSA VMware Dynamic Discovery Windows VM"
    };

    public SensorsHandler(final V2Controller controller) {
        super(controller);
    }

    @Override
    public boolean authorizeCommand(final String command) {
        boolean authorized = false;

        if (isUserLoggedIn()) {
            try {
                UserPermission permission = null;

                // Only getSensorsList maps to a permission, so any other command returns false.
                switch (command) {
                    case "getSensorsList":
                        permission = new UserPermission("/debug/sensors", Action.UPDATE);
                        break;
                    default:
                        authorized = false;
                }

                if (permission != null) {
                    UserContext.authorize(permission);
                    authorized = true;
                }
            } catch (final Exception e) {
                logger.warn("Unauthorized (command: " + command + ").", e);
            }
        }

        return authorized;
    }

    /**
     * Returns a list of discovery sensors plus info about what profiles use these sensors.
     * 
     * @param ajaxResponse
     */
    public void _getSensorsList(final AjaxResponse ajaxResponse) {
        final IWebContext ctx = getWebContext();
        final ModelApiHelper api = new ModelApiHelper();
        boolean success = true;

        try {
            api.open();
            final List<DiscoveryProfile> profiles = api.getProfiles(false);
            final List<DiscoveryProfile> displayedProfiles = new ArrayList<>(); 

            // Looping over the fixed names keeps the output order independent of the model's
            // order. The break keeps only the first profile that matches each name.
            for (final String profileName : DISPLAYED_DISCOVERY_PROFILE_NAMES) {
                for (DiscoveryProfile profile : profiles) {
                    String currentProfileName = profile.getName();
                    if (currentProfileName.equals(profileName)) {
                        displayedProfiles.add(profile);
                        break;
                    }
                }
            }
            final List<DiscoverySensor> sensors = api.getSensors();
            if (sensors != null) {
                // Sensors are sorted by name so the rows appear alphabetically.
                Collections.sort(sensors, DiscoverySensor.OrderByName);
            }

            JSONArray jProfiles = new JSONArray();
            JSONObject jProfiles_data = null;
            JSONArray jSensors = new JSONArray();
            JSONObject jSensors_data = null;
            JSONArray jEnabled_Profiles_data = new JSONArray();

            for (DiscoveryProfile profile : displayedProfiles) {
                jProfiles_data =  new JSONObject();
                jProfiles_data.put("name", profile.getName());
                jProfiles.add(jProfiles_data);
            }
            // Each sensor gets a fresh enabled array whose index i matches profiles[i]. For
            // example, with two displayed profiles, a sensor enabled only in the second yields
            // [false, true].
            for (DiscoverySensor sensor : sensors) {
                jSensors_data = new JSONObject();
                jEnabled_Profiles_data = new JSONArray();
                jSensors_data.put("name", sensor.getName());

                for (DiscoveryProfile profile : displayedProfiles) {
                    jEnabled_Profiles_data.add(profile.isEnabled(sensor));
                    // The same array is put again on each pass, with no effect beyond the first.
                    // With no displayed profiles, a sensor entry has no enabled key at all.
                    jSensors_data.put("enabled", jEnabled_Profiles_data);
                }
                jSensors.add(jSensors_data);
            }          
            // Payload keys are added only after both lists were built, so a failure part-way adds
            // neither.
            ajaxResponse.addPayload("profiles", jProfiles); //$NON-NLS-1$
            ajaxResponse.addPayload("sensors", jSensors);
        } catch (final ModelApiException e) {
            success = false;
            logger.error(NLS.bind(Messages.sensors_error, e), e);
            ajaxResponse.error(ctx.bind(I18N_NOT_ACQUIRED));
        } catch (final Throwable t) {
            success = false;
            logger.error(NLS.bind(Messages.sensors_error, t), t);
            ajaxResponse.error(ctx.bind(I18N_NOT_ACQUIRED));
        } finally {
            api.close();
        }
        ajaxResponse.setSuccess(success);
    }
}
