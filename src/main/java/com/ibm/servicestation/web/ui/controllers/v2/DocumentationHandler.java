/*
 * Admits logged-in users to any documentation command and refuses everyone else, without looking
 * at the command name.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.web.ui.controllers.V2Controller;

public class DocumentationHandler extends
		AbstractHandler {
	public static final String COPYRIGHT = "Example Confidential\n"
			+ "Technical Support Appliance Version 2 Release 11 Modification 0"
			+ "\n"
			+ "(C) Copyright Example Corp. 2011, 2022";

	public DocumentationHandler( V2Controller controller)
	{
		super( controller);
	}
	
	@Override
	public boolean authorizeCommand(String command) {
		boolean authorized = true;
		// Every command name is treated alike; only the login state decides.
		if( !isUserLoggedIn())
		{
			authorized = false;
		}
		return authorized;
	}		
	
}
