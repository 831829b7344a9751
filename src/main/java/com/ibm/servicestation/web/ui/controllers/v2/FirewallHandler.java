package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.utils.IPTablesUtils;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.State;
import com.ibm.servicestation.web.ui.beans.PortInfoBean;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * The Class FirewallHandler.
 */
public class FirewallHandler extends AbstractHandler {

    /** The Constant COPYRIGHT. */
    public static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";

    /** The Constant PORTINFO_ATTR. */
    private static final String PORTINFO_ATTR = "portInfoList";

    /** The i18n enable success. */
    private static final String I18N_ENABLE_SUCCESS = "labelFirewallEnableSuccess";
    
    /** The i18n enable failed. */
    private static final String I18N_ENABLE_FAILED = "labelFirewallEnableFailed";
    
    /** The i18n disable success. */
    private static final String I18N_DISABLE_SUCCESS = "labelFirewallDisableSuccess";
    
    /** The i18n disable failed. */
    private static final String I18N_DISABLE_FAILED = "labelFirewallDisableFailed";
    
    /** The i18n firewall on off not supported. */
	private static final String I18N_FIREWALL_ON_OFF_NOT_SUPPORTED = "labelFirewallOnOffNotSupported";

	/** The i18n debug mode off. */
	private static final String I18N_DEBUG_MODE_OFF = "labelDebugModeOff";
    
    

    /**
     * Instantiates a new firewall handler.
     *
     * @param controller
     *            the controller
     */
    public FirewallHandler(final V2Controller controller) {
        super(controller);
    }


    /* (non-Javadoc)
     * @see com.ibm.servicestation.web.ui.controllers.v2.AbstractHandler#authorizeCommand(java.lang.String)
     */
    @Override
    public boolean authorizeCommand(final String command) {
        // All three commands require the same UPDATE permission on "/debug/firewall", so even the
        // read-only port listing needs update rights. Unknown commands leave userPermission null
        // and are refused without any authorize call.
        boolean result = false;
        UserPermission userPermission = null;
        switch (command) {
            case "getFirewallPorts":           
                userPermission = new UserPermission("/debug/firewall",Action.UPDATE);
                break;
            case "ajaxEnableFirewallPort":
                userPermission = new UserPermission("/debug/firewall",Action.UPDATE);
                break;
            case "ajaxDisableFirewallPort":           
                userPermission = new UserPermission("/debug/firewall",Action.UPDATE);
                break;
            default:
                result = false;
                break;
        }
        // result is always false at this point, so only a non-null permission leads to an
        // authorize call. A refusal arrives as AccessControlException and becomes false instead of
        // propagating.
        if (!result && userPermission != null) {
            try {
                UserContext.authorize(userPermission);
                result = true;
            } catch (final AccessControlException ace) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Ajax Get Firewall On/Off (Enabled/Disabled) for all the ports supported by TSA.
     *
     * @param ajaxResponse
     *            the ajax response
     */
    public void _getFirewallPorts(final AjaxResponse ajaxResponse) {
        final IWebContext ctx = getWebContext();
        boolean success = true;
        
        // The debug gate opens on the global debug state, or on a session attribute "DEBUG"
        // holding Boolean.TRUE. A String "true" does not pass. When the gate is closed, the client
        // gets an error plus a redirect flag.
        if (State.isDebug() || Boolean.TRUE.equals(ctx.getSessionAttribute("DEBUG"))) {
            final List<PortInfoBean> portInfoList = getAllPortsInfo();

            JSONArray elements = new JSONArray();
            JSONObject element = null;
            // A JSONException on any port marks the whole response failed. The payload is then
            // left out entirely rather than sent in part.
            for (PortInfoBean port : portInfoList) {
                element = new JSONObject();
                try {
                    element.put("port", port.getPort());
                    element.put("firewallOn", port.isFirewallOn());
                    elements.add(element);

                } catch (final JSONException e) {
                    success = false; 
                }
            }
            if (success) {
                ajaxResponse.addPayload(PORTINFO_ATTR, elements);
            }
            
        } else {            
            success = false;
            ajaxResponse.error(ctx.bind(I18N_DEBUG_MODE_OFF));
            ajaxResponse.addPayload("redirect", true);
        }

        ajaxResponse.setSuccess(success);
    } 
    
    
    /**
     * Get firewall status of all the ports supported by TSA.
     *
     * @return the all ports info
     */
    private List<PortInfoBean> getAllPortsInfo(){
        
        final IPTablesUtils utils = new IPTablesUtils();
        final String[] ports = getAllPorts(); //get all the ports supported by TSA
        final List<PortInfoBean> portInfoList = new ArrayList<>();
        
        // get firewall info for each port supported by TSA
        for (String port : ports) {  
            // Only an exact "DROP" counts as firewall on. Any other status, such as "ACCEPT",
            // reads as off. The status must be non-null, or equals throws.
            final String status = utils.getPortFirewallStatus(port);
            boolean firewallOn = false;
            if (status.equals("DROP")) {
                firewallOn = true;
            } 
            
            PortInfoBean portInfo = new PortInfoBean(port, firewallOn);
            portInfoList.add(portInfo);
        }
        return portInfoList;
    }
    
    /**
     * Gets all the ports supported by TSA.
     *
     * @return the all ports
     */
    private String[] getAllPorts() {
        // These are the only ports the handler accepts. Enable and disable reject any other entity
        // id, and the listing queries exactly these, in this order.
        final String[] ports = {"9430", "9433", "9435"};
        return ports;
    }

    /**
     * Ajax request to enable firewall for specified port.
     * If port specified is not supported, the request fails with an error message and a redirect.
     *
     * @param ajaxResponse
     *            the ajax response
     */
    public void _ajaxEnableFirewallPort(final AjaxResponse ajaxResponse){
        final IWebContext ctx = getWebContext();
        boolean success = true;

        if (State.isDebug() || Boolean.TRUE.equals(ctx.getSessionAttribute("DEBUG"))) {           
            //get specified port to be enabled firewall 
            final String port = ctx.getEntityId();
            final String[] ports = getAllPorts();
            final List<String> portsList = Arrays.asList(ports);
            
            //check if port is supported before trying to enable firewall
            if (portsList.contains(port)) {
                final IPTablesUtils utils = new IPTablesUtils();
                //enable firewall for specified port
                final boolean result = utils.setPortFirewallStatus(port, "DROP");
                // A false result means iptables was not updated. The error then names the port but
                // carries no redirect flag.
                if (result) {
                    ajaxResponse.info(ctx.bind(I18N_ENABLE_SUCCESS, port));
                } else {
                    success = false;
                    ajaxResponse.error(ctx.bind(I18N_ENABLE_FAILED, port));
                }
            } else {
                // fail gracefully the port that is unsupported.
                success = false;            
                // An unsupported port gets a redirect flag as well as the error, as in the
                // debug-off case.
                ajaxResponse.addPayload("redirect", true);
                ajaxResponse.error(ctx.bind(I18N_FIREWALL_ON_OFF_NOT_SUPPORTED, port));
            }
            
        } else {
            success = false;
            ajaxResponse.error(ctx.bind(I18N_DEBUG_MODE_OFF));
            ajaxResponse.addPayload("redirect", true);
        }
        ajaxResponse.setSuccess(success);
    }

    /**
     * Ajax request to disable firewall for specified port.
     * If port specified is not supported, the request fails with an error message and a redirect.
     *
     * @param ajaxResponse
     *            the ajax response
     */
    public void _ajaxDisableFirewallPort(final AjaxResponse ajaxResponse) {    
        final IWebContext ctx = getWebContext();
        boolean success = true;
        if (State.isDebug() || Boolean.TRUE.equals(ctx.getSessionAttribute("DEBUG"))){          
            //get specified port to be disabled firewall 
            final String port = ctx.getEntityId();
            final String[] ports = getAllPorts();
            final List<String> portsList = Arrays.asList(ports);
            
            // This is the same exact-match check against the fixed port list as in the enable
            // path.
            if (portsList.contains(port)) {
                final IPTablesUtils utils = new IPTablesUtils();
                //disable firewall for specified port
                final boolean result = utils.setPortFirewallStatus(port, "ACCEPT");
                if (result) {
                    ajaxResponse.info(ctx.bind(I18N_DISABLE_SUCCESS, port));
                } else {
                    success = false;
                    ajaxResponse.error(ctx.bind(I18N_DISABLE_FAILED, port));
                } 
            } else {
                // fail gracefully the port that is unsupported.
                ajaxResponse.error(ctx.bind(I18N_FIREWALL_ON_OFF_NOT_SUPPORTED, port));
                ajaxResponse.addPayload("redirect", true);
                success = false;
            }
            
        } else {
            ajaxResponse.error(ctx.bind(I18N_DEBUG_MODE_OFF));
            ajaxResponse.addPayload("redirect", true);
            success = false;
        }  

        ajaxResponse.setSuccess(success);
    }

}
