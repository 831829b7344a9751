/*
 * Serves discovery settings to the web UI as AJAX commands: one query reports three on/off
 * providers, and two commands switch one of them. Each provider is identified by its localized
 * label, so the label bound in the web context is both the name sent to the client and the key the
 * client must send back as the entity id. Level 1 discovery and the package and patch filters live
 * in properties files. The last-modified-time setting is read and written through a model API
 * session that is opened and closed on each call. The filter properties have inverted meaning: a
 * value of "false" means collection is on.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.text.ITextDocument;
import com.ibm.servicestation.utils.PropertiesDocumentHelper;
import com.ibm.servicestation.utils.PropertiesFileHelper;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.State;
import com.ibm.servicestation.web.ui.beans.ModelApiHelper;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.lang.invoke.MethodHandles;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.InvalidSyntaxException;

public class DiscoverysettingsHandler extends
		AbstractHandler {

	static final String COPYRIGHT = "Example Confidential\n"
			+ "Technical Support Appliance Version 2 Release 11 Modification 0"
			+ "\n"
			+ "(C) Copyright Example Corp. 2011, 2022";

	private static Log logger = Log.getLog( MethodHandles.lookup().lookupClass() );

	/**
	 * Properties file
	 */
	private static final String COLLECTION_PROPERTIES_FILE = "/opt/ibm/servicestation/workspace/.metadata/.plugins/com.ibm.servicestation.taddm/etc/collection.properties";
	/**
	 * The package and patch filters are read and written through this path. The Level 1 value is
	 * written to COLLECTION_PROPERTIES_FILE but read through a document helper instead.
	 */
	private static final String SENSOR_PROPERTIES_FILE = "/opt/ibm/taddm/dist/osgi/plugins/serviceStationSensor.properties";

	/**
	 * Common properties
	 */
	private static final String PROPERTY_L1_ENABLE = "com.ibm.servicestation.discovery.level1";
	/**
	 * Both filter properties are always written together with the same value, but each one is
	 * checked separately when reading.
	 */
	private static final String FILTER_INSTALLED_PACKAGES_PROPERTY = "com.ibm.servicestation.taddm.sensors.sunsparcwrap.filter.softwareComponent.installedPackages";
	private static final String FILTER_INSTALLED_PATCHES_PROPERTY = "com.ibm.servicestation.taddm.sensors.sunsparcwrap.filter.softwareComponent.installedPatches";
	/**
	 * Passed as the comment with every update of the last-modified-time setting.
	 */
	private static final String DEFAULT_COMMENT = "# Don't update last modified time (LMT) in "
			+ " target device during reconciliation of IpDeviceSensor created ComputerSystem"
			+ " when rediscovering same device\n"
			+ "# This prevents the LMT from being updated after a credential has expired";

	/*
	 * Provider Name I18N Key
	 */
	private static final String I18N_LEVEL1_DISCOVERY = "labelLevel1DiscoveryEnable", I18N_SUN_SW_DISCOVERY = "labelSunSwDiscoveryEnable", I18N_LAST_MODIFIED_TIME = "labelLastModifiedTime";

	public DiscoverysettingsHandler( V2Controller controller)
	{
		super( controller);
	}
	
	@Override
	public boolean authorizeCommand(String command) {
		boolean result = false;

		// Only the three AJAX commands below are authorized; any other command name is refused.
		switch (command) {
		case "getDiscoverySettingsInfo":
			result = true;
			break;
		case "ajaxDisableInventoryCollection":
			result = true;
			break;
		case "ajaxEnableInventoryCollection":
			result = true;
			break;
		default:
			result = false;
		}
		return result;
	}		
	
	/**
	 * Fetches Discovery Settings information
	 */
	public void _getDiscoverySettingsInfo(AjaxResponse ajaxResponse)
	{
		// Only a JSONException clears this flag. Lookup failures inside isDiscoveryEnable and
		// getLastModifiedTimeSetting are caught there and show up as a disabled provider instead.
		boolean success = true;
		JSONArray elements = new JSONArray();
		JSONObject element = new JSONObject();

		try {
			/**
			 * Level 1 discovery
			 */
			element.put("providerName", getWebContext().bind(I18N_LEVEL1_DISCOVERY));
			// The label is bound twice, once as the name and once to select the branch in
			// isDiscoveryEnable, so both must come from the same key.
			element.put("providerEnable", isDiscoveryEnable(getWebContext().bind(I18N_LEVEL1_DISCOVERY)));
			elements.add(element);

			element = new JSONObject();
			/**
			 * Sun software inventory collection
			 */
			element.put("providerName", getWebContext().bind(I18N_SUN_SW_DISCOVERY));
			element.put("providerEnable", isDiscoveryEnable(getWebContext().bind(I18N_SUN_SW_DISCOVERY)));
			elements.add(element);

			element = new JSONObject();
			/**
			 * The 'Last Modified Time' update setting
			 */
			element.put("providerName", getWebContext().bind(I18N_LAST_MODIFIED_TIME));
			// Read directly rather than through isDiscoveryEnable, which would end at the same
			// call.
			element.put("providerEnable", getLastModifiedTimeSetting());
			elements.add(element);

			// Added only when all three entries were built. After a JSONException the response
			// carries success false and no provider list.
			ajaxResponse.addPayload("provider", elements);
		}
		catch (JSONException e)
		{
			/**
			 * Swallow it but set the success to false on the JSON response
			 */
			success = false;
		}

		ajaxResponse.setSuccess(success);
	}

	/**
	 * Returns if a particular discovery provider is enabled
	 * 
	 * @param discoveryProvider the localized provider name
	 */
	private boolean isDiscoveryEnable(String discoveryProvider)
	{
		String discoveryEnable = null;

		try {
			/**
			 * Level 1
			 */
			if (discoveryProvider.equalsIgnoreCase(getWebContext().bind(I18N_LEVEL1_DISCOVERY))) 
			{
				try {
					PropertiesDocumentHelper propHelper = new PropertiesDocumentHelper(
							ITextDocument.class.getName(),
							"content=collection");
					discoveryEnable = propHelper.getValue(PROPERTY_L1_ENABLE);
					// A missing property counts as enabled. Only a present value without the
					// substring "true" disables: "false" gives false, while null or "true" falls
					// through to return true.
					if(discoveryEnable != null && !discoveryEnable.contains("true")){
						return false;
					}
				} catch (InvalidSyntaxException e) {
					logger.error("getCollectionProperty() - Unable to access property", e);
					return false;
				}
			}
			/**
			 * Sun Packages and Patches: collection is enabled only while neither filter is set to anything but "false"
			 */
			else if (discoveryProvider.equalsIgnoreCase(getWebContext().bind(I18N_SUN_SW_DISCOVERY))) 
			{
				PropertiesFileHelper helper = new PropertiesFileHelper(SENSOR_PROPERTIES_FILE);

				String packageProperty = helper.getPropertyValue(FILTER_INSTALLED_PACKAGES_PROPERTY);
				String patchProperty = helper.getPropertyValue(FILTER_INSTALLED_PATCHES_PROPERTY);
			
				// Either filter set to a value without "false" disables collection. For example,
				// packages "false" and patches "true" gives false, while both absent gives true.
				if(packageProperty != null && !packageProperty.contains("false")){
					return false;
				}
				else if(patchProperty != null && !patchProperty.contains("false")){
					return false;
				}

			/**
			 * The last modified time
			 */
			} else if (discoveryProvider.equalsIgnoreCase(getWebContext().bind(I18N_LAST_MODIFIED_TIME))) {

				return getLastModifiedTimeSetting();	
			} else {
				return false;
			}
		}
		catch (Throwable t) {
			// Any other failure, such as an unreadable file, is logged and reported as disabled
			// rather than thrown.
			logger.error(Messages.unexpected_error, t);
			return false;
		}

		// Reached for Level 1 and the filters when no check disabled the provider.
		return true;
	}

	/**
	 *  Returns the LMT setting for this system
	 */
	private boolean getLastModifiedTimeSetting() 
	{
		ModelApiHelper api = new ModelApiHelper();

		try {
			api.open();
			String strValue = api.getLastTimeModifiedSetting();
			// Boolean.valueOf is true only for "true", ignoring case; null or any other text gives
			// false.
			return Boolean.valueOf(strValue).booleanValue();
		}
		catch (ModelApiException e) {
			logger.error(NLS.bind(Messages.sensors_error, e), e);
			return false;
		}
		catch (Throwable t) {
			logger.error(NLS.bind(Messages.sensors_error, t), t);
			return false;
		} finally {
			// Runs on every path, including when open() threw, so each ModelApiHelper created here
			// is closed.
			api.close();
		}
	}

	/**
	 * Writes the given value for the provider matched by its localized label. Every failure is
	 * logged and swallowed, so callers cannot tell whether the write happened.
	 */
	private void setDiscoveryStatus(String discoveryProvider, String isEnable) {
		try {
			if (discoveryProvider.equalsIgnoreCase(getWebContext().bind(I18N_LEVEL1_DISCOVERY))) {
				PropertiesFileHelper helper = new PropertiesFileHelper(COLLECTION_PROPERTIES_FILE);
				helper.setPropertyValue(PROPERTY_L1_ENABLE, isEnable);
			} else if (discoveryProvider.equalsIgnoreCase(getWebContext().bind(I18N_SUN_SW_DISCOVERY))) {
				PropertiesFileHelper helper = new PropertiesFileHelper(SENSOR_PROPERTIES_FILE);
				helper.setPropertyValue(FILTER_INSTALLED_PACKAGES_PROPERTY, isEnable);
				// The same value goes to both filters, so the read side, which needs both to
				// contain "false", sees a consistent state.
				helper.setPropertyValue(FILTER_INSTALLED_PATCHES_PROPERTY, isEnable);
			} else if (discoveryProvider.equalsIgnoreCase(getWebContext().bind(I18N_LAST_MODIFIED_TIME))) {

				ModelApiHelper api = new ModelApiHelper();

				try {
					// A null value skips opening the session, yet close still runs in finally.
					if (isEnable != null)
					{
						api.open();
						api.updateLastModifiedTimeSetting(isEnable, DEFAULT_COMMENT);
					}
				}
				catch (Throwable t) {
					logger.error(Messages.unexpected_error, t);
				} finally {
					api.close();
				}
			} else {
				logger.debug("Discovery settings set for unknown provider");
			}
		}
		catch (Throwable t) {
			logger.error(Messages.unexpected_error, t);
		}
	}

	/**
	 * Disables inventory collection for the specified discovery provider
	 * 
	 * @param ajaxResponse
	 */
	public void _ajaxDisableInventoryCollection(
			AjaxResponse ajaxResponse) 
	{
		IWebContext ctx = getWebContext();
		boolean success = true;

		// The change is applied only in debug mode, either globally or through the session's DEBUG
		// attribute. Otherwise nothing is written and success is never set on the response.
		if (State.isDebug() || Boolean.TRUE.equals(ctx.getSessionAttribute("DEBUG"))){
			String discoveryProvider = ctx.getEntityId();

			// The filter provider is inverted: disabling collection means turning the filters on,
			// so it gets "true" while the others get "false".
			if (discoveryProvider.equalsIgnoreCase(getWebContext().bind(I18N_SUN_SW_DISCOVERY))) {
				setDiscoveryStatus(discoveryProvider, "true");
			} else {
				setDiscoveryStatus(discoveryProvider, "false");
			}
			// Always true, since setDiscoveryStatus reports no failure.
			ajaxResponse.setSuccess( success );
		}
	}

	/**
	 * Enables inventory collection for the specified discovery provider
	 * 
	 * @param ajaxResponse
	 */
	public void _ajaxEnableInventoryCollection(
			AjaxResponse ajaxResponse) 
	{
		IWebContext ctx = getWebContext();
		boolean success = true;

		if (State.isDebug() || Boolean.TRUE.equals(ctx.getSessionAttribute("DEBUG"))){
			String discoveryProvider = ctx.getEntityId();

			// Mirror of the disable command: enabling clears the filters with "false" and sets
			// every other provider to "true".
			if (discoveryProvider.equalsIgnoreCase(getWebContext().bind(I18N_SUN_SW_DISCOVERY))) {
				setDiscoveryStatus(discoveryProvider, "false");
			} else {
				setDiscoveryStatus(discoveryProvider, "true");
			}
			ajaxResponse.setSuccess( success );
		}
	}
}
