/*
 * Tells the client whether to launch the setup wizard, based on the executeWizard session
 * attribute. authorizeCommand requires READ on /tools/setupwizard for getSetupWizard and rejects
 * every other command. It checks neither login state nor HTTP method.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.lang.invoke.MethodHandles;
import java.security.AccessControlException;

/**
 * Setup wizard section.
 *
 */
public class SetupwizardHandler extends AbstractHandler {

    public static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022"; //$NON-NLS-1$

    private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    public SetupwizardHandler(V2Controller controller) {
        super(controller);
    }

    @Override
    public boolean authorizeCommand(String command) {

        boolean result = false;
        UserPermission userPermission = null;

        switch(command) {

            case "getSetupWizard":
                userPermission = new UserPermission("/tools/setupwizard", Action.READ);
                break;

            default:
                result = false;
        }

        // Denial is detected as AccessControlException. Any other exception from authorize is not
        // caught here.
        if (!result && userPermission != null) {
            try {
                UserContext.authorize(userPermission);
                result = true;
            } catch (AccessControlException ace) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Tells the client to show the setup wizard if the session requests it,
     * then clears the request.
     *
     * @param ajaxResponse
     */
    public void _getSetupWizard(AjaxResponse ajaxResponse) {

        IWebContext ctx = getWebContext();
        boolean success = true;

        // The attribute is compared as text, ignoring case. When it is true, it is reset to false
        // so the wizard is offered only once. Any other value adds no payload, and success stays
        // true even if the reset throws.
        if(ctx.getSessionAttribute("executeWizard") != null){
            String wizard = String.valueOf(ctx.getSessionAttribute("executeWizard"));
            if(wizard.equalsIgnoreCase("true")){
                 try {
                    ctx.setSessionAttribute("executeWizard", "false");
                    ajaxResponse.addPayload("wizardEnable", "true");

                } catch (Exception e) {
                    logger.error("Error wizard redirect: " + e);
                }
            }
        }
        ajaxResponse.setSuccess(success);
    }
}
