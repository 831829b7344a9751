/*
 * Builds a four-field summary of an inventory object: context address, manufacturer, model and
 * serial number, each read from the object's property map with n/a in place of a missing value.
 * toJSON collects the four getters into a JSON object keyed by the same property names, so missing
 * values appear as n/a and are never left out. getObject follows the parent's factory but returns
 * this subclass.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.model.InventoryObject;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Wraps an InventoryObject to expose some of it's properties (context address, manufacturer, model and serial number).
 * </br></br>
 * Offers method "toJSON" which packages the above properties in a serialized JSONObject. 
 */
public class InventorySummaryObjectDetailsBean extends InventoryObjectBean {
	
	static final String COPYRIGHT = 
		"Acme Example Confidential\n" +
		"Technical Support Appliance Version 2 Release 11 Modification 0\n" +
		"(C) Copyright Acme Example 2011, 2022";

	private final static String CONTEXT_IP = "contextIp";
	private final static String MODEL_PROPERTY = "model";
	private final static String MANUFACTURER_PROPERTY = "manufacturer";
	private final static String SERIAL_NUMBER_PROPERTY = "serialNumber";
	
	// ----------------------
	// Constructor methods...
	// ----------------------
	
	public InventorySummaryObjectDetailsBean() {
	}
	
	public InventorySummaryObjectDetailsBean(final InventoryObject wrapped) {
		// Sets the inherited protected field directly; the implicit super() call runs the parent's
		// no-argument constructor first.
		this.wrapped = wrapped;
	}
	
	public static InventorySummaryObjectDetailsBean getObject(String pid) throws Exception {
		ModelApiHelper api = new ModelApiHelper();
		api.open();
		try {
			InventoryObject obj = api.getInventoryObject(null, pid, null);
			if ( obj == null ) {
				return null;
			}
			return new InventorySummaryObjectDetailsBean(obj);
		} 
		finally {
			// The helper is closed on both the null path and the found path.
			api.close();
		}
	}
	
	// -------------------------
	// Getters for the 4 values
	// -------------------------
	
	public String getContextIp() {
		String contextIp = (String) wrapped.getProperties().get(CONTEXT_IP);
		// The address also becomes n/a when the stored value is the NULL_CONTEXT marker, so
		// callers never see that marker, while any other string passes through unchanged.
		if (contextIp == null || contextIp.equals("NULL_CONTEXT")) {
			contextIp = "n/a";
		}
		return contextIp;
	}
	
	public String getManufacturer() {
		String manufacturer = (String) wrapped.getProperties().get(MANUFACTURER_PROPERTY);
		// Unlike the address, manufacturer, model and serial number map only null to n/a, and an
		// empty string passes through as is.
		if (manufacturer == null) {
			manufacturer = "n/a";
		}
		return manufacturer;
	}
	
	public String getModel() {
		String model = (String) wrapped.getProperties().get(MODEL_PROPERTY);
		if (model == null) {
			model = "n/a";
		}
		return model;
	}
	
	public String getSerialNumber() {
		String serialNumber = (String) wrapped.getProperties().get(SERIAL_NUMBER_PROPERTY);
		if (serialNumber == null) {
			serialNumber = "n/a";
		}
		return serialNumber;
	}
	
	// ----
	// JSON
	// ----
	
	public JSONObject toJSON() throws JSONException {
		final JSONObject summaryBeanJson = new JSONObject(); 
		// Each value goes through its getter, so the JSON carries the same n/a substitutions the
		// UI shows.
		summaryBeanJson.put(CONTEXT_IP,  getContextIp());
		summaryBeanJson.put(MANUFACTURER_PROPERTY,  getManufacturer());
		summaryBeanJson.put(MODEL_PROPERTY,  getModel());
		summaryBeanJson.put(SERIAL_NUMBER_PROPERTY,  getSerialNumber());
		return summaryBeanJson;
	}
	
}
