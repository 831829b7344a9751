/*
 * Exposes a cleanup archive from the model to the web UI by forwarding reads of the display name,
 * cleanup time, pid and JSON report to the wrapped object. The static factory opens a
 * ModelApiHelper, looks the archive up by pid and closes the helper in a finally block, so the
 * helper is released even when the lookup throws.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.model.InventoryCleanupArchive;

/**
 * Wraps an InventoryCleanupArchive object to expose its properties.
 */

public class InventoryCleanupArchiveBean implements IWrapper<InventoryCleanupArchive> {
	
	static final String COPYRIGHT = 
			"Acme Example Confidential\n" +
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" +
			"(C) Copyright Acme Example 2011, 2022";

	private InventoryCleanupArchive wrapped;
	
	
	// ----------------------------------------
	// Static helper for getting a new instance
	// ----------------------------------------   
	
	public static InventoryCleanupArchiveBean getInventoryCleanupArchive(String pid) throws Exception {
		ModelApiHelper api = new ModelApiHelper();
		InventoryCleanupArchiveBean bean = null;
		api.open();
		try {
			InventoryCleanupArchive archive = api.getInventoryCleanupArchive(pid);
			// A pid with no matching archive yields null rather than an empty bean, so callers
			// must check the result.
			if ( archive != null ) {
				bean = new InventoryCleanupArchiveBean(archive);
			}
		} finally {
			api.close();
		}
		return bean;
	}
	
	// ----------------------
	// Constructor methods...
	// ----------------------
	
	public InventoryCleanupArchiveBean() {
	}
	
	public InventoryCleanupArchiveBean(final InventoryCleanupArchive wrapped) {
		this.wrapped = wrapped;
	}
	
	// ---------------
	// Wrapped methods
	// ---------------
	
	public String getDisplayName() {
		// Each getter dereferences the wrapped object, so calling one on a bean made with the
		// no-argument constructor before setWrapped throws a NullPointerException.
		return wrapped.getDisplayName();
	}

	public long getCleanupTime() {
		return wrapped.getCleanupTime();
	}

	public String getPid() {
		return wrapped.getPid();
	}
	
	public String getJSONReport() {
		return wrapped.getJSONReport();
	}
	
	// -------------------------------------------
	// Interface IWrapper<InventoryCleanupArchive>
	// -------------------------------------------
	
	@Override
	public InventoryCleanupArchive getWrapped() {
		return wrapped;
	}

	@Override
	public void setWrapped(final InventoryCleanupArchive wrapped) {
		this.wrapped = wrapped;
	}
	
	// -------
	// Utility
	// -------
	
	@Override
	public String toString() {
		// Falls back to the default Object text while nothing is wrapped, which avoids calling
		// toString on null.
		return (wrapped==null) ? super.toString() : getClass().getSimpleName()+" ["+"wrapped=" + wrapped.toString() + "]";
	}
	
}
