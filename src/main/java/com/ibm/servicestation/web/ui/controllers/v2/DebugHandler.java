package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.web.ui.controllers.V2Controller;

/**
 * Handler that gates debug pages on login alone.
 */
public class DebugHandler extends AbstractHandler {
	public static final String COPYRIGHT="IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";

	public DebugHandler(V2Controller controller) {
		super(controller);
	}

	/**
	* Any command is authorized as long as a user is logged in.
	*/
	@Override
	public boolean authorizeCommand(final String command) {
		// No UserPermission is checked and no POST restriction is set here.
		boolean authorized=true;				// be optimistic

		if (!isUserLoggedIn()) {
			authorized=false;
		}

		return authorized;
	}
}
