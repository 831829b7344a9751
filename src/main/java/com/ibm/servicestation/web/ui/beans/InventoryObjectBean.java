/*
 * Presents an inventory object from the model to the web UI, reading its name, class, pid and
 * timestamp, and turning its property map into PropertyBean lists. The static getObject factory
 * fetches the object by pid through a ModelApiHelper, which is closed in a finally block, and it
 * returns null when nothing matches. The wrapped field is protected, and the summary subclass sets
 * it directly in its constructor.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.model.InventoryObject;
import com.ibm.servicestation.utils.DateTimeFormat;

import java.util.List;

/**
 * Wraps an InventoryObject to expose it's properties.
 */
public class InventoryObjectBean implements IWrapper<InventoryObject> {
	
	static final String COPYRIGHT = 
		"Acme Example Confidential\n" +
		"Technical Support Appliance Version 2 Release 11 Modification 0\n" +
		"(C) Copyright Acme Example 2011, 2022";

	protected InventoryObject wrapped;
	
	
	// ----------------------------------------
	// Static helper for getting a new instance
	// ----------------------------------------   
	
	public static InventoryObjectBean getObject(String pid) throws Exception {
		ModelApiHelper api = new ModelApiHelper();
		api.open();
		try {
			// Only the pid is passed to the lookup; the first and third arguments are left null.
			InventoryObject obj = api.getInventoryObject(null, pid, null);
			if ( obj == null ) {
				return null;
			}			
			return new InventoryObjectBean(obj);
		} 
		finally {
			api.close();
		}
	}
	
	// ----------------------
	// Constructor methods...
	// ----------------------
	
	public InventoryObjectBean() {
	}
	
	public InventoryObjectBean(final InventoryObject wrapped) {
		this.wrapped = wrapped;
	}
	
	// ---------------
	// Wrapped methods
	// ---------------
	
	public String getAddress() {
		// Reads the raw contextIp property and casts it to String; a missing key gives null.
		return (String) wrapped.getProperties().get("contextIp");
	}
	
	public String getClassName() {
		return wrapped.getClassName();
	}
	
	public String getDisplayName() {
		return wrapped.getDisplayName();
	}
	
	public String getLastModifiedTS() {
		// The last-modified value is formatted with the shared compact date-time format.
		return DateTimeFormat.Compact.format(wrapped.getLastModified());
	}
	
	public String getName() {
		return wrapped.getName();
	}
	
	public String getPid() {
		return wrapped.getPid();
	}
	
	public List<PropertyBean> getProperties() {
		return PropertyBean.getProperties(wrapped.getProperties());
	}
	
	public String getSimpleClassName() {
		String s = wrapped.getClassName();
		
		if( s != null ) {
			int p = s.lastIndexOf('.');
			// Strips the package part only when a dot follows the first character, so
			// com.acme.Host gives Host, while Host, .Host or null are returned unchanged.
			if( p > 0 ) {
				try {
					return s.substring(p+1);
				}
				catch(Exception e) {} // nothing to trap
			}
		}
		
		return s;
	}
	
	// -----------------------------------
	// Interface IWrapper<InventoryObject>
	// -----------------------------------
	
	@Override
	public InventoryObject getWrapped() {
		return wrapped;
	}

	@Override
	public void setWrapped(final InventoryObject wrapped) {
		this.wrapped = wrapped;
	}
	
	// -------
	// Utility
	// -------
	
	@Override
	public String toString() {
		// Delegates to the wrapped object's own text and adds no bean class name.
		if ( wrapped == null )
			return super.toString();
		else
			return wrapped.toString();
	}

}
