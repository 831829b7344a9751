/*
 * Serves the sensor-settings commands of the web UI: it reads every sensor property with its
 * default, override and effective value, and it writes overrides from request parameters named
 * after the property constants. All three commands share one SensorProperties instance held by the
 * handler. authorizeCommand grants access on the /tools/dbtools EXECUTE permission and limits the
 * two put commands to POST.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.discovery.SensorProperties;
import com.ibm.servicestation.discovery.SensorProperties.SensorProperty;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.lang.invoke.MethodHandles;

import org.apache.wink.json4j.JSONObject;

public class ConnsettingsHandler extends AbstractHandler {
	public static final String COPYRIGHT="IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";

	private static final Log logger=Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * The get command reads values back through this instance, and both put commands write their
	 * overrides through it.
	 */
	private final SensorProperties sensorProperties=new SensorProperties();

	private static final String SLP_DISCOVERY_ENABLED = "enabled";
	private static final String SLP_DISCOVERY_DISABLED = "disabled";

	public ConnsettingsHandler(final V2Controller controller) {
		super(controller);
	}

	@Override
	public boolean authorizeCommand(final String command) {
		boolean authorized=false;

		if (isUserLoggedIn()) {
			try {
				// authorize signals refusal by throwing, so authorized becomes true only when this
				// call returns; the catch path leaves it false.
				UserContext.authorize(new UserPermission("/tools/dbtools",Action.EXECUTE));
				authorized=true;
				// Only the two put commands get a POST restriction; any other command, such as
				// getSensorSettings, passes through the switch without setting methods.
				switch(command) {
				case "putSensorSettings":
					setHttpAuthorizedMethods("POST");
					break;

				case "putLegacyProtocolsSettings":
				{
					logger.info("Authorize the method: " + command);
					setHttpAuthorizedMethods("POST");
				}
				break;
				}
			} catch (Exception e) {
				logger.warn("Unauthorized (command: "+command+").",e);
			}
		}

		logger.info("authorized: " + authorized);

		return authorized;
	}

	public void _getSensorSettings(final AjaxResponse ajaxResponse) {
		boolean success=false;
		JSONObject jsonSettings = new JSONObject();
		logger.info("Client requested sensor settings.");

		try {
			for (final SensorProperty sp: SensorProperty.values()) {
				final boolean overridden=sensorProperties.isValueOverriddenFor(sp);
				final String defaultValue=sensorProperties.getDefaultValueOf(sp);
				// Null when no override exists; the JSON below then stores JSONObject.NULL, so
				// overriddenValue is written for every property.
				final String overriddenValue=overridden ? sensorProperties.getValueOf(sp) : null;
				final String effectiveValue=sensorProperties.getValueOf(sp);

				JSONObject jsonSensorProp = new JSONObject();
				jsonSensorProp.put("name", sp.getKey());
				jsonSensorProp.put("defaultValue", defaultValue);
				jsonSensorProp.put("overriddenValue", overridden ? overriddenValue : JSONObject.NULL);
				jsonSensorProp.put("effectiveValue", effectiveValue);

				// Keyed by the enum constant name, the same name the put commands read as a
				// request parameter, while the inner name field holds sp.getKey().
				jsonSettings.put(sp.name(), jsonSensorProp);
			}

			ajaxResponse.addPayload("sensorSettings", jsonSettings);

			success=true;

		} catch (Exception e) {
			logger.error("Unexpected error",e);
			ajaxResponse.setException(e);
		}

		ajaxResponse.setSuccess(success);
	}

	public void _putSensorSettings(final AjaxResponse ajaxResponse) {
		boolean success = false;

		logger.info("Client requested to update the sensor settings.");

		// With SLP_DISCOVERY=disabled and EMC_SMIS_HTTP_PORTS=5988, both are overridden from the
		// request. With SLP_DISCOVERY=enabled, other parameters are ignored and both EMC SMI-S
		// port lists are reset to empty strings. With any other or absent value, nothing is
		// written and success stays false.
		if (getHttpParameter(SensorProperty.SLP_DISCOVERY.name()) != null &&
				getHttpParameter(SensorProperty.SLP_DISCOVERY.name()).equals(SLP_DISCOVERY_DISABLED)) {
			for (final SensorProperty sp: SensorProperty.values()) {
				if (getHttpParameter(sp.name()) != null) {
					final String receivedValue=getHttpParameter(sp.name());
					sensorProperties.overrideValueOf(sp,receivedValue);
					success = true;
				}
			}
		} else if (getHttpParameter(SensorProperty.SLP_DISCOVERY.name()) != null &&
				getHttpParameter(SensorProperty.SLP_DISCOVERY.name()).equals(SLP_DISCOVERY_ENABLED)) {
			sensorProperties.overrideValueOf(SensorProperty.SLP_DISCOVERY,SLP_DISCOVERY_ENABLED);
			sensorProperties.overrideValueOf(SensorProperty.EMC_SMIS_HTTP_PORTS,"");
			sensorProperties.overrideValueOf(SensorProperty.EMC_SMIS_HTTPS_PORTS,"");
			success = true;
		}

		ajaxResponse.setSuccess(success);
	}

	public void _putLegacyProtocolsSettings(final AjaxResponse ajaxResponse)
	{
		boolean success = false;

		logger.info("Client requested to update legacy protocols sensor settings.");

		// Unlike _putSensorSettings, no SLP_DISCOVERY value is needed: any property present in the
		// request is overridden, and success stays false only when none is present.
		for (final SensorProperty sp: SensorProperty.values()) {
			if (getHttpParameter(sp.name()) != null) {
				final String receivedValue=getHttpParameter(sp.name());
				sensorProperties.overrideValueOf(sp,receivedValue);
				success = true;
			}
		}

		ajaxResponse.setSuccess(success);
	}
}
