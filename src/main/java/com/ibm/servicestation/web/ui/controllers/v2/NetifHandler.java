package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.network.Assignment;
import com.ibm.servicestation.network.NetworkGlobal;
import com.ibm.servicestation.network.NetworkInterface;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.NetworkGlobalBean;
import com.ibm.servicestation.web.ui.beans.NetworkInterfaceBean;
import com.ibm.servicestation.web.ui.controllers.V2Controller;
import com.ibm.servicestation.web.ui.validation.CheckHostname;
import com.ibm.servicestation.web.ui.validation.CheckIpv4Address;
import com.ibm.servicestation.web.ui.validation.InputValidator;

import java.lang.invoke.MethodHandles;
import java.security.AccessControlException;
import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.osgi.util.NLS;

/**
 * Handler for the Network Interface page.
 */
public class NetifHandler extends AbstractHandler {

	/**
	 * Class logger.
	 */
	private static final Log logger = Log.getLog(MethodHandles.lookup()
			.lookupClass());

	public NetifHandler(V2Controller controller) {
		super(controller);
	}

	/**
	 * Only the commands listed below get a permission; any other command leaves it null, so it is
	 * always refused. The update command is also limited to HTTP POST.
	 */
	@Override
	public boolean authorizeCommand(final String command) {
		boolean result = false;
		UserPermission userPermission = null;

		// special permissions depends on the operation type
		switch (command) {
		case "getNetworkData":
			userPermission = new UserPermission("/network", Action.READ);
			break;
		case "putUpdateNetwork":
			userPermission = new UserPermission("/network", Action.UPDATE);
			setHttpAuthorizedMethods("POST");
			break;

		default:
			result = false;
		}

		// check for the user's authorization.
		if (!result && userPermission != null) {
			// Only AccessControlException counts as a refusal; any other exception from authorize
			// propagates to the caller.
			try {
				UserContext.authorize(userPermission);
				result = true;
			} catch (AccessControlException ace) {
				result = false;
			}
		}

		return result;

	}
	/** Label attribute of the page. */
	private static final String INTERFACES_ATTR = "interfaces";

	/** Label attribute of the page. */
	private static final String INTERFACES_SIZE_ATTR = "interfacesSize";

	/** Label attribute of the page. */
	private static final String IF_NAME_ATTR = "ifName";

	/** Name of the primary interface. */
	private static final String ETH0 = "eth0";

	/** Name of the secondary interface. */
	private static final String ETH1 = "eth1";

	/** Label attribute of the page. */
	private static final String FORM_HAS_ERRORS = "labelFormHasErrors";

	/** Label attribute of the page. */
	private static final String ADDRESS = "address";

	/** Label attribute of the page. */
	private static final String HTTPPARAM_NPUTINTERFACE = "inputInterface";

	/** Label attribute of the page. */
	private static final String ASSIGNMENT = "assignment";

	/** Label attribute of the page. */
	private static final String SUBNET = "subnet";

	/** Label attribute of the page. */
	private static final String GATEWAY = "gateway";

	/** Label attribute of the page. */
	private static final String IS_DEFAULT_GATEWAY_IF = "isDefGatewayIf";

	/** Static address assignment value. */
	private static final String STATIC = "STATIC";

	/**
	 * Name of the network interface being edited or viewed.
	 */
	private String ifName;

	/**
	 * POJO that wraps the {@link NetworkInterface} being edited or viewed.
	 */
	private NetworkInterfaceBean nifBean;

	/** Wraps the {@link NetworkGlobal} settings. */
	private NetworkGlobalBean globalBean;

	private boolean isDefaultGatewayIf;

	private boolean restart;

	/** I18N constant. */
	private static final String I18N_IFS_NOT_ACQUIRED = "labelNetifsNotAcquired";

	/** I18N constant. */
	private static final String I18N_IF_NOT_ACQUIRED = "labelNetifNotAcquired";

	/** I18N constant. */
	private static final String I18N_GLOBAL_NOT_ACQUIRED = "labelNetglobalNotAcquired";

	/** I18N constant. */
	private static final String I18N_NOT_FOUND = "labelNetifNotFound";

	/** I18N constant. */
	private static final String I18N_NOT_UPDATED = "labelNetifNotUpdated";

	/** I18N constant. */
	private static final String I18N_UPDATED = "labelNetifUpdated";

	/**
	 * Loads the interface list, the selected interface and the global settings. Each step has its
	 * own try, so one failure still lets the others run, and each adds its own error message to
	 * the response.
	 */
	private void doInit(IWebContext ctx, AjaxResponse ajaxResponse,
			boolean success) {
		// Get the ethernet port name from the path.
		ifName = ctx.getEntityId();

		// Check if the interface was provided. If not, assume it's the primary
		// interface.
		if (ifName == null) {
			// A request without an entity id shows the primary interface.
			ifName = ETH0;
		}
		
		ajaxResponse.addPayload(IF_NAME_ATTR, ifName);

		try {
			final List<NetworkInterfaceBean> list = NetworkInterfaceBean
					.getInterfaces();

			// Create data structure format for json array

			JSONArray elements = new JSONArray();
			JSONObject element = null;
			// The page needs only name and pid, not the full bean, for each interface.
			for (final NetworkInterfaceBean bean : list) {
				element = new JSONObject();
				element.put("name", bean.getName());
				element.put("pid", bean.getPid());
				elements.add(element);
			}

			ajaxResponse.addPayload(INTERFACES_ATTR, elements);
			ajaxResponse.addPayload(INTERFACES_SIZE_ATTR, list.size());
		} catch (Throwable t) {
			success = false;
			logger.error(Messages.unexpected_error, t);
			ajaxResponse.error(ctx.bind(I18N_IFS_NOT_ACQUIRED, t));
		}

		// Create the POJO wrapper for the interface.
		try {
			nifBean = NetworkInterfaceBean.getInterfaceByPid(ifName);
		} catch (Throwable t) {
			success = false;
			logger.error(NLS.bind(Messages.netif_error, ifName), t);
			ajaxResponse.error(ctx.bind(I18N_IF_NOT_ACQUIRED, t));
		}

		// Create the POJO wrapper for the global settings.
		try {
			globalBean = NetworkGlobalBean.getInstance();
			final NetworkGlobal global = globalBean.getWrapped();
			// ifName is never null here, so a global setting with no default-gateway interface
			// simply gives false.
			isDefaultGatewayIf = ifName.equals(global.getDefaultGatewayIfName());
			ajaxResponse.addPayload(IS_DEFAULT_GATEWAY_IF, isDefaultGatewayIf);
		} catch (Throwable t) {
			success = false;
			logger.error(Messages.unexpected_error, t);
			ajaxResponse.error(ctx.bind(I18N_GLOBAL_NOT_ACQUIRED, t));
		}
	}

	/**
	 * Returns the settings of the network interface.
	 * 
	 * @param ajaxResponse
	 *            an opaque object where to store results
	 */
	public void _getNetworkData(AjaxResponse ajaxResponse) {
		final IWebContext ctx = getWebContext();
		boolean success = true;

		// Initialize the request.
		doInit(ctx, ajaxResponse, success);

		try {

			final NetworkInterface ni = nifBean.getWrapped();
			JSONObject networkData = new JSONObject();
			// Concatenation gives the assignment's string form, and "null" when none is set, so
			// the client always gets a string.
			networkData.put("assignment", ni.getAssignment() + "");
			networkData.put(ADDRESS, ni.getStaticAddress());
			networkData.put(SUBNET, ni.getStaticSubnetMask());
			networkData.put(IS_DEFAULT_GATEWAY_IF, isDefaultGatewayIf);

			final NetworkGlobal global = globalBean.getWrapped();

			networkData.put(GATEWAY, global.getDefaultGateway());

			ajaxResponse.addPayload("networkData", networkData);
		} catch (Throwable t) {
			success = false;
			logger.error(NLS.bind(Messages.netif_error, ifName), t);
			ajaxResponse.error(ctx.bind(I18N_IF_NOT_ACQUIRED, t));
		}

		ajaxResponse.setSuccess(success);

	}

	/**
	 * Called to save the properties of the network interface.
	 * 
	 * @param ajaxResponse
	 *            an opaque object where to store results
	 */

	public void _putUpdateNetwork(AjaxResponse ajaxResponse) {

		final IWebContext ctx = getWebContext();
		boolean success = true;

		// Get the ethernet port name from the path.
		ifName = ctx.getEntityId();

		// Check if the interface was provided. If not, get from the html form.
		if (ifName == null) {
			// The path id wins, then the form field, then the primary interface.
			ifName = (getHttpParameter(HTTPPARAM_NPUTINTERFACE) != null) ? getHttpParameter(HTTPPARAM_NPUTINTERFACE)
					: ETH0;
		}

		// These two lookups sit outside the try below, so an exception from them leaves this
		// method instead of becoming an error response.
		nifBean = NetworkInterfaceBean.getInterfaceByPid(ifName);
		globalBean = NetworkGlobalBean.getInstance();

		try {
			JSONObject errors = new JSONObject();
			// Validation runs before any setter, so a rejected form leaves the interface and
			// global settings untouched.
			errors = validateInputs(ctx);
			if (errors.size() == 0) {

				// Update the network interface.

				final NetworkInterface ni = nifBean.getWrapped();
				final String assignment = getHttpParameter(ASSIGNMENT);
				// An unknown or missing assignment name throws here before anything is written,
				// and is reported as "not updated".
				ni.setAssignment(Assignment.valueOf(assignment));
				// An absent address or mask is stored as an empty string, not null.
				ni.setStaticAddress((getHttpParameter(ADDRESS) != null) ? getHttpParameter(ADDRESS)
						: "");
				ni.setStaticSubnetMask((getHttpParameter(SUBNET) != null) ? getHttpParameter(SUBNET)
						: "");

				// Save the network interface.
				restart = nifBean.save();

				// parseBoolean never returns null; only "true", in any case, gives TRUE, and an
				// absent value gives FALSE.
				Boolean defaultGatewayIf = Boolean.parseBoolean(getHttpParameter(IS_DEFAULT_GATEWAY_IF));
				if (Boolean.TRUE.equals(defaultGatewayIf)) {
					final NetworkGlobal global = globalBean.getWrapped();
					global.setDefaultGateway(getHttpParameter(GATEWAY));
					global.setDefaultGatewayIfName(ifName);
					// |= keeps a restart request from the interface save even when the global save
					// needs none. A restart from either save is reported as "reboot".
					restart |= globalBean.save();
					ajaxResponse.addPayload("reboot", restart);

				} else if (Boolean.FALSE.equals(defaultGatewayIf)
						&& ifName.equalsIgnoreCase(ETH1)) {

					final NetworkGlobal global = globalBean.getWrapped();
					global.setDefaultGateway(getHttpParameter(GATEWAY));
					global.setDefaultGatewayIfName(ifName);
					restart |= globalBean.save();
					ajaxResponse.addPayload("reboot", restart);
				} else {
					ajaxResponse.addPayload("reboot", restart);
				}
				// The audit entry is written only after the saves return without an exception.
				AuditLog.instance().log(0, "labelAuditNetifUpdated",
						new Object[] { nifBean.getName(), getUserName() });
				ajaxResponse.info(ctx.bind(I18N_UPDATED));
				ajaxResponse.addPayload("entityId", ifName);

			} else {
				success = false;
				ajaxResponse.error(ctx.bind(FORM_HAS_ERRORS));
				ajaxResponse.addPayload("errors", errors);

			}
		} catch (Throwable t) {
			success = false;
			logger.error(NLS.bind(Messages.netif_error, ifName), t);
			ajaxResponse.error(ctx.bind(I18N_NOT_UPDATED, t));
		}

		ajaxResponse.setSuccess(success);

	}
	
	private JSONObject validateInputs(IWebContext ctx) throws Exception {
		JSONObject errors = new JSONObject();
		// validate static assignments
		
		if (STATIC.equals(getHttpParameter(ASSIGNMENT))) {
			String fieldToValidate = null;
			String value = getHttpParameter(ADDRESS);
			InputValidator validator = new CheckHostname();
			value = getHttpParameter(ADDRESS);
			validator = new CheckIpv4Address();
			// Address and subnet are checked even when absent, but the gateway only when it was
			// sent.
			if ((fieldToValidate = validator.validate(value, ctx)) != null) {
				errors.put(ADDRESS, fieldToValidate);
			}
			value = getHttpParameter(SUBNET);
			// The subnet mask goes through the same IPv4-address validator as the address.
			if ((fieldToValidate = validator.validate(value, ctx))!= null) {
				errors.put(SUBNET, fieldToValidate);
			}
			value = getHttpParameter(GATEWAY);
			if (value != null) {
				if((fieldToValidate = validator.validate(value, ctx)) != null) {
					errors.put(GATEWAY, fieldToValidate);
				}
			}

		}
		// An empty object means the form is valid; otherwise each key is a field name mapped to
		// the validator's message.
		return errors;
	}

}
