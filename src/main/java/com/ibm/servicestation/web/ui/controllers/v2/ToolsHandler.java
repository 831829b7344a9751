package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.web.ui.controllers.V2Controller;

/**
 * Handler for 'Tools' entries and requests
 */
public class ToolsHandler extends AbstractHandler {

    /**
     * Eye-Catcher
     */
    public static final String COPYRIGHT = "Example Vendor Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Vendor 2011, 2022";

    /**
     * Constructor
     *
     * @param controller the controller
     */
    public ToolsHandler(V2Controller controller) {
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

        // Any logged-in user is authorized for every command here. No permission check is made for
        // this tab.
        boolean authorized = true;
        if (!isUserLoggedIn()) {
            authorized = false;
        }
        return authorized;
    }   // authorizeCommand()

}
