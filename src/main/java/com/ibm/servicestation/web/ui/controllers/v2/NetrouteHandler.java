/*
 * Serves the JSON endpoints for the network route pages: listing, showing, creating, updating and
 * deleting routes, plus the list of interfaces a route can use. Each public `_` method reads the
 * entity id or HTTP parameters from the shared web context, works through `NetworkRouteBean`, and
 * writes payload, messages and a success flag into the given `AjaxResponse`. `authorizeCommand`
 * gates each command by a `/network` permission before it runs. Create and update call
 * `validateInputs` first and touch the route only when it returns no errors. Failures are caught
 * per request, logged and turned into a localized error message.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.network.NetworkRoute;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.NetworkInterfaceBean;
import com.ibm.servicestation.web.ui.beans.NetworkRouteBean;
import com.ibm.servicestation.web.ui.controllers.V2Controller;
import com.ibm.servicestation.web.ui.validation.CheckIpv4Address;
import com.ibm.servicestation.web.ui.validation.CheckIpv4OrHostname;
import com.ibm.servicestation.web.ui.validation.InputValidator;

import java.lang.invoke.MethodHandles;
import java.security.AccessControlException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.osgi.util.NLS;

public class NetrouteHandler extends AbstractHandler {

	/**
	 * Class logger.
	 */
	private static Log logger = Log
			.getLog(MethodHandles.lookup().lookupClass());

	public NetrouteHandler(V2Controller controller) {
		super(controller);
	}

	/**
	 * Maps each command name to a permission on `/network`; read commands need READ, and the three
	 * that change routes also restrict the HTTP method to POST. A command not listed leaves
	 * `userPermission` null, so it is refused without consulting `UserContext`.
	 */
	@Override
	public boolean authorizeCommand(final String command) {
		boolean result = false;
		UserPermission userPermission = null;

		// special permissions depends on the operation type
		switch (command) {
		case "ajaxDelete":
			userPermission = new UserPermission("/network", Action.DELETE);
			setHttpAuthorizedMethods("POST");
			break;
		case "getInterfaces":
			userPermission = new UserPermission("/network", Action.READ);
			break;
		case "getListNetworkData":
			userPermission = new UserPermission("/network", Action.READ);
			break;
		case "ajaxShowRoute":
			userPermission = new UserPermission("/network", Action.READ);
			break;
		case "ajaxCreateRoute":
			userPermission = new UserPermission("/network", Action.CREATE);
			setHttpAuthorizedMethods("POST");
			break;
		case "getNetworkRouteData":
			userPermission = new UserPermission("/network", Action.READ);
			break;
		case "putUpdateNetworkData":
			userPermission = new UserPermission("/network", Action.UPDATE);
			setHttpAuthorizedMethods("POST");
			break;

		default:
			result = false;
		}

		// check for the user's authorization.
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
	 * Label attribute of the page.
	 */

	private static final String DESTINATION = "destination";

	/**
	 * Used both as the HTTP parameter name and as the JSON key for the gateway.
	 */
	private static final String GATEWAY = "gateway";

	/**
	 * Form parameter and JSON key holding the interface a route is bound to.
	 */
	private static final String INTERFACE_NAME = "interfaceName";

	/**
	 * Label attribute of the page.
	 */
	private static final String ROUTE_ATTR = "theRoute";

	/**
	 * Label attribute of the page.
	 */
	private static final String SUBNET_MASK = "subnetMask";

	/**
	 * Label attribute of the page.
	 */
	private static final String FORM_HAS_ERRORS = "labelFormHasErrors";

	/**
	 * I18N constant.
	 */
	private static final String I18N_NOT_ACQUIRED = "labelNetrouteNotAcquired";

	private static final String I18N_NOT_FOUND = "labelNetrouteNotFound";

	private static final String I18N_DELETED = "labelNetrouteDeleted";

	private static final String I18N_NOT_DELETED = "labelNetrouteNotDeleted";

	private static final String I18N_CREATED = "labelNetrouteCreated";

	private static final String I18N_NOT_CREATED = "labelNetrouteNotCreated";

	private static final String I18N_UPDATED = "labelNetrouteUpdated";

	private static final String I18N_NOT_UPDATED = "labelNetrouteNotUpdated";

	private static final String I18N_INTEFACE_NOT_FOUND = "labelNetrouteIfNotFound";

	/**
	 * Deletes the route named by the entity id in the path and reports its display name. Any
	 * exception from the lookup or the delete is logged and reported, and success is set to false.
	 */
	public void _ajaxDelete(AjaxResponse ajaxResponse) {
		final IWebContext ctx = getWebContext();
		boolean success = true;
		final String pid = ctx.getEntityId();

		try {
			final NetworkRouteBean route = NetworkRouteBean.getRouteByPid(pid);
			route.delete();
			ajaxResponse.info(ctx.bind(I18N_DELETED, route.getDisplayName()));

		} catch (Throwable t) {
			success = false;
			logger.error(NLS.bind(Messages.netroute_error, pid), t);
			ajaxResponse.error(ctx.bind(I18N_NOT_DELETED, t));
		}

		ajaxResponse.setSuccess(success);
	}

	/**
	 * Lists the interfaces offered for routes, from `getInterfacesRoute` rather than the plain
	 * interface list, as name and pid pairs.
	 */
	public void _getInterfaces(AjaxResponse ajaxResponse) {

		final IWebContext ctx = getWebContext();
		boolean success = true;

		JSONArray elements = new JSONArray();
		JSONObject element = null;

		try {
			final List<NetworkInterfaceBean> list = NetworkInterfaceBean
					.getInterfacesRoute();
			for (final NetworkInterfaceBean nif : list) {
				element = new JSONObject();
				element.put("name", nif.getName());
				element.put("pid", nif.getPid());
				elements.put(element);
			}
		} catch (Throwable t) {
			success = false;
			logger.error(Messages.unexpected_error,t);
			ajaxResponse.error(ctx.bind(I18N_INTEFACE_NOT_FOUND, t));
		}

		// Added even after a failure, so the client may receive an empty or partly filled array
		// together with the error.
		ajaxResponse.addPayload("interfaces", elements);

		ajaxResponse.setSuccess(success);
	}

	/**
	 * Returns one page of routes, optionally sorted, plus the total count so the client can build
	 * its pager.
	 */
	public void _getListNetworkData(AjaxResponse ajaxResponse) {
		boolean success = true;
		int page = Integer.parseInt(getHttpParameter("page"), 10);
		int entriesPerPage = Integer.parseInt(getHttpParameter("entriesPerPage"), 10);
		boolean sort = (getHttpParameter("orderBy") != null);
		String orderBy = sort ? getHttpParameter("orderBy") : null;
		Boolean ascending = sort ? Boolean.parseBoolean(getHttpParameter("ascending")) : null;

		// Locale-aware comparison, so sorting follows the signed-in user's language rather than
		// raw character codes.
		final Collator collator = Collator.getInstance(UserContext.getLocale());


		// update the positions for the page we're grabbing.
		final int firstIndex = (entriesPerPage) * (page - 1);
		int lastIndex = firstIndex + entriesPerPage - 1;

		JSONArray jsonEntries = new JSONArray();

		// Snapshot of each route's fields, taken once so the comparator works on plain strings
		// instead of calling the beans repeatedly.
		class DataEntry {
			public String destination;
			public String mask;
			public String gateway;
			public String nif;
			public String pid;
			public boolean staticRoute;

			public DataEntry(String destination, String mask, String gateway, String nif, String pid, boolean staticRoute) {
				super();
				this.mask = mask;
				this.destination = destination;
				this.gateway = gateway;
				this.nif = nif;
				this.pid = pid;
				this.staticRoute = staticRoute;
			}
		}

		List<DataEntry> list = new ArrayList<DataEntry>();

		for (NetworkRouteBean r : NetworkRouteBean.getRoutes()) {
			list.add(new DataEntry(r.getDestination(), r.getSubnetMask(), r.getGateway(), r.getNetworkIfName(), r.getPid(), r.isStaticRoute()));
		}

		// Clamps the end of the page to the last entry: with 15 routes, the 19 above becomes 14.
		// This depends only on the count, so doing it before sorting is fine.
		if (lastIndex > list.size() - 1) {
			lastIndex = list.size() - 1;
		}

		// sort if necessary
		if (orderBy != null) {
			Comparator<DataEntry> comparator = new Comparator<DataEntry>() {

				@Override
				public int compare(DataEntry o1, DataEntry o2) {
					int result = 0;
					// The sort keys "mask" and "interface" differ from the JSON keys sent back
					// (`subnetMask`, `networkIfName`). An unknown key compares every pair as
					// equal, and because `Collections.sort` is stable the original order is kept.
					if (orderBy.equals(DESTINATION)) {
						result = collator.compare(o1.destination, o2.destination);
					} else if (orderBy.equals("mask")) {
						result = collator.compare(o1.mask, o2.mask);
					} else if (orderBy.equals(GATEWAY)) {
						result = collator.compare(o1.gateway, o2.gateway);
					} else if (orderBy.equals("interface")) {
						result = collator.compare(o1.nif, o2.nif);
					}
					// `ascending` is parsed with `Boolean.parseBoolean`, so any value other than
					// "true" sorts descending.
					return result * (ascending ? 1 : -1);
				}			
			};

			Collections.sort(list, comparator);
		}
		// limit the subset to be sent
		List<DataEntry> subList = pageEntries(list, firstIndex, lastIndex);
		JSONObject jsonObject = null;
		for (DataEntry dataEntry : subList) {
			try {
				jsonObject = new JSONObject();
				jsonObject.put(DESTINATION, dataEntry.destination);
				jsonObject.put(SUBNET_MASK, dataEntry.mask);
				jsonObject.put(GATEWAY, dataEntry.gateway);
				jsonObject.put("networkIfName", dataEntry.nif);
				jsonObject.put("pid", dataEntry.pid);
				jsonObject.put("staticRoute", dataEntry.staticRoute);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonEntries.add(jsonObject);
		}

		ajaxResponse.addPayload("entries", jsonEntries);
		// The total counts all routes, not just the entries on this page.
		ajaxResponse.addPayload("total", list.size());
		ajaxResponse.setSuccess(success);
	}

	/**
	 * Shows one route in full, including its route type and whether it is static. A pid with no
	 * route adds the not-found message but leaves success true, since nothing was thrown.
	 */
	public void _ajaxShowRoute(AjaxResponse ajaxResponse) {
		final IWebContext ctx = getWebContext();
		boolean success = true;
		final String pid = ctx.getEntityId();

		try {
			final NetworkRouteBean route = NetworkRouteBean.getRouteByPid(pid);


			if (route == null) {
				ajaxResponse.error(ctx.bind(I18N_NOT_FOUND));
			} else {
				JSONObject element = new JSONObject();
				element.put("routeType", route.getRouteType().toString());
				element.put(DESTINATION, route.getDestination());
				element.put("mask", route.getSubnetMask());
				element.put(GATEWAY, route.getGateway());
				element.put("isStaticRoute", route.isStaticRoute());
				element.put("ifName", route.getNetworkIfName());
				ajaxResponse.addPayload(ROUTE_ATTR, element);
			}
		} catch (Throwable t) {
			success = false;
			logger.error(NLS.bind(Messages.netroute_error, pid), t);
			ajaxResponse.error(ctx.bind(I18N_NOT_ACQUIRED, t));
		}

		ajaxResponse.setSuccess(success);

	}

	/**
	 * Creates a route from the form. The route is built and saved only when validation returns no
	 * errors; otherwise the field errors are sent back under "errors" and nothing is stored.
	 */
	public void _ajaxCreateRoute(AjaxResponse ajaxResponse) {

		final IWebContext ctx = getWebContext();
		boolean success = true;

		try {
			JSONObject errors = new JSONObject();
			errors = validateInputs(ctx);
			if (errors.size() == 0) {
				final NetworkRoute route = new NetworkRoute();
				// The bean wraps the same `NetworkRoute` instance, so the setters below determine
				// what `bean.save()` persists.
				final NetworkRouteBean bean = new NetworkRouteBean(route);
				route.setDestination(getHttpParameter(DESTINATION));
				route.setGateway(getHttpParameter(GATEWAY));
				route.setSubnetMask(getHttpParameter(SUBNET_MASK));
				route.setNetworkIfName(getHttpParameter(INTERFACE_NAME));

				bean.save();
				
				// Written after `save`, so the audit entry exists only if saving did not throw.
				AuditLog.instance().log(0, "labelAuditNetrouteCreated",
						new Object[] { bean.getDisplayName(), getUserName() });
				ajaxResponse
						.info(ctx.bind(I18N_CREATED, bean.getDisplayName()));
			} else {
				success = false;
				ajaxResponse.error(ctx.bind(FORM_HAS_ERRORS));
				ajaxResponse.addPayload("errors", errors);
			}

		} catch (Throwable t) {
			success = false;
			logger.error(Messages.unexpected_error, t);
			ajaxResponse.error(ctx.bind(I18N_NOT_CREATED, t));
		}

		ajaxResponse.setSuccess(success);

	}

	/**
	 * Loads the stored fields of one route for the edit form and echoes its pid back as
	 * "entityId".
	 */
	public void _getNetworkRouteData(AjaxResponse ajaxResponse) {

		final IWebContext ctx = getWebContext();
		boolean success = true;

		// Get the route entity from the path.
		String pid = ctx.getEntityId();

		JSONObject networkData = new JSONObject();

		// Create the POJO wrapper for the route.
		try {
			NetworkRouteBean bean = NetworkRouteBean.getRouteByPid(pid);
			NetworkRoute route = bean.getWrapped();
			if (pid != null) {
				ajaxResponse.addPayload("entityId", pid);
			}
			networkData.put(DESTINATION, route.getDestination());
			networkData.put(GATEWAY, route.getGateway());
			networkData.put(SUBNET_MASK, route.getSubnetMask());
			networkData.put(INTERFACE_NAME, route.getNetworkIfName());
			ajaxResponse.addPayload("networkData", networkData);
		} catch (Throwable t) {
			success = false;
			logger.error(NLS.bind(Messages.netroute_error, pid), t);
			ajaxResponse.error(ctx.bind(I18N_NOT_ACQUIRED, t));
		}

		ajaxResponse.setSuccess(success);
	}

	/**
	 * Updates an existing route. The route is looked up only after validation passes, so an
	 * invalid form leaves the stored route untouched.
	 */
	public void _putUpdateNetworkData(AjaxResponse ajaxResponse) {
		final IWebContext ctx = getWebContext();
		boolean success = true;
		// Get the route entity from the path.
		String pid = ctx.getEntityId();

		try {

			JSONObject errors = validateInputs(ctx);
			if (errors.size() == 0) {
				// Create the POJO wrapper for the route.
				NetworkRouteBean bean = NetworkRouteBean.getRouteByPid(pid);
				NetworkRoute route = bean.getWrapped();

				route.setDestination(getHttpParameter(DESTINATION));
				route.setGateway(getHttpParameter(GATEWAY));
				route.setSubnetMask(getHttpParameter(SUBNET_MASK));
				route.setNetworkIfName(getHttpParameter(INTERFACE_NAME));
				bean.save();
				AuditLog.instance().log(0, "labelAuditNetrouteUpdated",
						new Object[] { bean.getDisplayName(), getUserName() });
				ajaxResponse.info(ctx.bind(I18N_UPDATED, bean.getDisplayName()));
			} else {
				success = false;
				ajaxResponse.error(ctx.bind(FORM_HAS_ERRORS));
				ajaxResponse.addPayload("errors", errors);
			}

		} catch (Throwable t) {
			success = false;
			logger.error(NLS.bind(Messages.netroute_error, pid), t);
			ajaxResponse.error(ctx.bind(I18N_NOT_UPDATED, t));
		}

		ajaxResponse.setSuccess(success);
	}

	/**
	 * Returns an empty object when the input is valid, which callers test with `size() == 0`. A
	 * validator returns null on success and a message on failure, and that message is stored under
	 * the field's name. The destination may be an IPv4 address or a hostname, while the gateway
	 * must be an IPv4 address. The subnet mask and interface name are not checked here.
	 */
	private JSONObject validateInputs(IWebContext ctx) throws Exception {
		JSONObject errors = new JSONObject();
		String fieldToValidate = null;
		String value = getHttpParameter(DESTINATION);
		InputValidator validator = new CheckIpv4OrHostname();
		
		if ((fieldToValidate = validator.validate(value, ctx))!= null) {
			errors.append(DESTINATION, fieldToValidate);
		}
		
		value = getHttpParameter(GATEWAY);
		validator = new CheckIpv4Address();
		if ((fieldToValidate = validator.validate(value, ctx))!= null) {
			errors.append(GATEWAY, fieldToValidate);
		}
		
		return errors;
	}
}
