/*
 * Backs the network tools page by listing its tab identifiers and running the helper for a chosen
 * tab. _getToolOutput looks up a NetworkToolsHelper by the selected tab id and picks that tool's
 * arguments: a resolved address for ping, traceroute and testssh, the interface names for
 * ethernet, and none otherwise. It hands them to run, which puts the command output into the
 * response. Any throwable during lookup, resolution or execution becomes a generic error message
 * plus a logged error. authorizeCommand admits every command only for a logged-in user who holds
 * read permission on the nettools path.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.audit.IAuditLogConstants;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.updatebase.IUpdateConstants;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.NetworkInterfaceBean;
import com.ibm.servicestation.web.ui.beans.NetworkToolsHelper;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.lang.invoke.MethodHandles;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.osgi.util.NLS;

public class NettoolsHandler extends AbstractHandler implements IUpdateConstants, IAuditLogConstants {
	/* @formatter:off */
	public static final String COPYRIGHT = "IBM Confidential"                                                               //$NON-NLS-1$
			+ "\nTechnical Support Appliance Version 2 Release 11 Modification 0"                                            //$NON-NLS-1$
			+ "\n(C) Copyright IBM Corp. 2011, 2022" ;              //$NON-NLS-1$

	/* @formatter:on */

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * Message resource keys, bound to localized text through the web context.
	 */
	private static final String I18N_OP_NOT_SUPPORTED = "labelNettoolsOpNotSupported";
	private static final String I18N_OP_ERROR = "labelNettoolsOpError";
	private static final String I18N_COMMAND_FAILED = "labelNettoolsCommandFailed";

	private static final String TABS = "tabs";
	private static final String TAB_ID = "selectedTabId";
	private static final String ID = "id";
	private static final String RESULTS = "results";
	private static final String ADDR = "addr";

	private static final String PING = "ping";
	private static final String TRACEROUTE = "traceroute";
	private static final String TESTSSH = "testssh";
	private static final String ETHERNET = "ethernet";

	/**
	 * The client receives the tabs in this order, and ping is the tab reported as selected.
	 */
	private static final String[] TAB_LIST = { PING, TRACEROUTE, TESTSSH,
			"interfaces", ETHERNET, "address", "routes", "arp", "sockets",
			"iptabs" };

	public NettoolsHandler(V2Controller controller) {
		super(controller);
	}

	/**
	 * Lists the available network tool tabs, with ping selected.
	 */
	public void _getTools(AjaxResponse ajaxResponse) throws JSONException {
		JSONObject json = null;
		JSONArray tabs = new JSONArray();
		for (String tabid : TAB_LIST) {
			// A new object is made on each pass so each array entry is its own {"id": tabid}, for
			// example {"id":"ping"}.
			json = new JSONObject();

			json.put(ID, tabid);
			tabs.add(json);
		}
		ajaxResponse.addPayload(TABS, tabs);
		ajaxResponse.addPayload(TAB_ID, PING);
		ajaxResponse.setSuccess(true);
	}

	/**
	 * Runs the tool of the selected tab and returns its output.
	 */
	public void _getToolOutput(AjaxResponse ajaxResponse) {

		String tabid = getHttpParameter(TAB_ID);
		NetworkToolsHelper helper = null;
		IWebContext ctx = getWebContext();

		boolean success = true;

		try {

			helper = NetworkToolsHelper.findHelper(tabid);
			// A tab id with no helper gets the not-supported message and success false, without
			// running anything.
			if (helper == null) {

				ajaxResponse.error(ctx.bind(I18N_OP_NOT_SUPPORTED));
				success = false;

			} else {
				if (tabid.equals(PING) || tabid.equals(TRACEROUTE)) {

					// resolveHost throws UnknownHostException for a name that does not resolve;
					// the catch below turns that into the generic operation error.
					run(ajaxResponse, helper, resolveHost(getHttpParameter(ADDR)));

				} else if (tabid.equals(TESTSSH)) {

					run(ajaxResponse, helper, resolveHost(getHttpParameter(ADDR)));

				} else if (tabid.equals(ETHERNET)) {

					// The array is passed as the varargs array itself, so each interface name
					// becomes a separate binding rather than one nested array.
					Object[] nifNames = NetworkInterfaceBean
							.getInterfaceNames().toArray();

					run(ajaxResponse, helper, nifNames);

				} else {

					// The remaining tabs run with an empty bindings array.
					run(ajaxResponse, helper);
				}
			}

		} catch (Throwable t) {

			// Throwable is caught so that runtime errors from the helper still produce an error
			// response instead of escaping the handler.
			success = false;
			ajaxResponse.error(ctx.bind(I18N_OP_ERROR));
			logger.error(NLS.bind(Messages.nettools_error, tabid), t);
		}

		ajaxResponse.setSuccess(success);
	}

	private void run(AjaxResponse ajaxResponse, NetworkToolsHelper helper,
			Object... bindings) {

		NetworkToolsHelper.Result result = helper.run(bindings);

		// A failed command only adds a warning with its return code; the output is still returned
		// and the caller leaves success true.
		if (!result.isOK()) {

			ajaxResponse.warn(getWebContext().bind(I18N_COMMAND_FAILED,
					result.getRetCode()));
		}

		ajaxResponse.addPayload(RESULTS, result.getOutput());

	}

	/**
	 * If the given param is a hostname, return the IP
	 */
	private static String resolveHost(String nameOrAddress)
			throws UnknownHostException {
		if (nameOrAddress != null) {
			return InetAddress.getByName(nameOrAddress).getHostAddress();
		}
		return nameOrAddress;
	}

	@Override
	public boolean authorizeCommand(String command) {
		// Stays false when nobody is logged in or when authorization throws.
		boolean authorized = false;
		// all handler commands require an authenticated user with read
		// access to the network tools
		if (isUserLoggedIn()) {
			try {
				UserPermission permission = null;
				permission = new UserPermission("/tools/nettools", Action.READ);
				if (permission != null) {
					// UserContext.authorize signals denial by throwing, which is caught below and
					// logged as a warning; authorized is set only if it returns.
					UserContext.authorize(permission);
					authorized = true;
				}

			} catch (Exception e) {

				logger.warn("Unauthorized (command: " + command + ").", e);
			}
		}
		return authorized;
	}
}
