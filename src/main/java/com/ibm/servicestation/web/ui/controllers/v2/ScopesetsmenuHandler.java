package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.web.ui.controllers.V2Controller;

/**
 * Handles the 'Scopesetsmenu' controller commands.
 */
public class ScopesetsmenuHandler extends AbstractHandler {

    /** Copyright */
    public final static String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

    /**
     * Constructor.
     *
     * @param controller The request controller.
     */
    public ScopesetsmenuHandler(final V2Controller controller) {
        super(controller);
    }

    /**
     * Determines the authorization state of the current request (based on the request command).
     *
     * @param command The command associated with the current request.
     *
     * @return The authorization state for the current request.
     */
    @Override
    public boolean authorizeCommand(String command) {
        // Any logged-in user is authorized. The command string is ignored, because this handler
        // defines no command methods.
        boolean authorized = true;
        if (!isUserLoggedIn()) {
            authorized = false;
        }
        return authorized;
    }

    // There are no methods (commands) in this handler.
}
