/*
 * Serves two AJAX commands about the authentication status of network endpoints: a detail view of
 * one endpoint and a paged, optionally sorted list of all endpoints. authorizeCommand gates both
 * behind read access to the authentication status tool path. Each request builds a new
 * AuthenticationStatusProcessor, runs process() to gather endpoints, and turns each endpoint into
 * an AuthenticationStatusBean whose fields are copied into a JSON payload. Failures are logged,
 * and the response is marked unsuccessful rather than the exception being thrown on.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.AuthenticationStatusBean;
import com.ibm.servicestation.web.ui.controllers.V2Controller;
import com.ibm.servicestation.web.ui.utils.AuthenticationStatusProcessor;
import com.ibm.servicestation.web.ui.utils.AuthenticationStatusProcessor.IpEndpoint;

import java.lang.invoke.MethodHandles;
import java.security.AccessControlException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;

public class AuthenticationstatusHandler extends AbstractHandler {
    public static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022";
    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
    /**
     * Payload key under which _getInfo returns its single endpoint object.
     */
    private static final String OBJECT_ATTR = "object";
    /**
     * Message key bound with the caught throwable to form the error text sent to the client when
     * the list cannot be built.
     */
    private static final String I18N_NOT_ACQUIRED = "labelAuthenticationStatusNotAcquired";

    public AuthenticationstatusHandler(V2Controller controller) {
        super(controller);
    }

    /**
     * Only "getList" and "getInfo" can yield true, and both need READ on
     * "/tools/authenticationstatus"; any other command returns false without consulting
     * UserContext.
     */
    public boolean authorizeCommand(String command) {
        boolean result = false;
        UserPermission userPermission = null;
        switch (command) {
            case "getList":
                userPermission = new UserPermission("/tools/authenticationstatus", Action.READ);
                break;
            case "getInfo":
                userPermission = new UserPermission("/tools/authenticationstatus", Action.READ);
                break;
            default:
                result = false;
        }

        if (!result && (userPermission != null)) {
            try {
                // Denial is signalled by AccessControlException, so result turns true only when
                // authorize returns normally.
                UserContext.authorize(userPermission);
                result = true;
            } catch (AccessControlException ace) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Looks up the endpoint named by the request's entity id and returns its full set of fields
     * under the "object" key.
     */
    public void _getInfo(AjaxResponse ajaxResponse) {
        IWebContext ctx = getWebContext();
        boolean success = true;
        String id = ctx.getEntityId();
        AuthenticationStatusProcessor problemDeviceProcessor = new AuthenticationStatusProcessor();
        // process() must run before getEndpoint so the lookup sees freshly gathered endpoints;
        // nothing is cached between requests.
        problemDeviceProcessor.process();
        IpEndpoint ipEndpoint = problemDeviceProcessor.getEndpoint(id);
        AuthenticationStatusBean bean = new AuthenticationStatusBean(ipEndpoint, true);
        try {
            JSONObject object = new JSONObject();
            object.put("ipAddress", bean.getIpAddress());
            object.put("lastAttempted", bean.getLastAttempted());
            object.put("lastSuccessful", bean.getLastSuccessful());
            object.put("portsOpen", bean.getPortsOpen());
            object.put("successfulCredential", bean.getSuccessfulCredential());
            object.put("credentialChangeDate", bean.getCredentialChangeDate());
            object.put("applicableCredentials", bean.getApplicableCredentials());
            object.put("deviceScopes", bean.getDeviceScopes());
            ajaxResponse.addPayload(OBJECT_ATTR, object);
        } catch (Throwable t) {
            success = false;
            logger.error(ctx.bind(Messages.authentication_status_device_error, id), t);
        }
        ajaxResponse.setSuccess(success);
    }

    public void _getList(AjaxResponse ajaxResponse) {
        IWebContext ctx = getWebContext();
        boolean success = true;
        JSONObject jsonObject = null;
        try {
            AuthenticationStatusProcessor problemDevices = new AuthenticationStatusProcessor();
            List<IpEndpoint> deviceList = problemDevices.process();

            // Both paging values must be decimal integers; a missing or non-numeric value throws
            // NumberFormatException, which the catch below turns into an error response.
            int page = Integer.parseInt(getHttpParameter("page"), 10);
            int entriesPerPage = Integer.parseInt(getHttpParameter("entriesPerPage"), 10);
            boolean sort = getHttpParameter("orderBy") != null;
            final String orderBy = sort ? getHttpParameter("orderBy") : null;
            // Only the text "true", in any case, gives ascending order; a missing or other value
            // gives descending order whenever orderBy is present.
            final Boolean ascending = sort ? Boolean.valueOf(Boolean.parseBoolean(getHttpParameter("ascending"))) : null;
            // Compares strings by the user's locale, so accents and case order as that locale
            // expects rather than by raw character codes.
            final Collator collator = Collator.getInstance(UserContext.getLocale());

            // Pages are 1-based and the range is inclusive: page 3 with 10 entries per page gives
            // firstIndex 20 and lastIndex 29.
            int firstIndex = entriesPerPage * (page-1);
            int lastIndex = firstIndex + entriesPerPage - 1;
            JSONArray jsonEntries = new JSONArray();

            // Holds just the three columns the list shows, so sorting and paging work on plain
            // strings instead of beans.
            class DataEntry {
                public String attempt;
                public String address;
                public String successful;

                public DataEntry(String address, String attempt, String successful) {
                    this.attempt = attempt;
                    this.address = address;
                    this.successful = successful;
                }
            };
            List<DataEntry> list = new ArrayList<DataEntry>();
            for (IpEndpoint device : deviceList) {
                AuthenticationStatusBean bean = new AuthenticationStatusBean(device, false);
                list.add(new DataEntry(bean.getIpAddress(), bean.getLastAttempted(), bean.getLastSuccessful()));
            }

            // Keeps the range inside the list: with 25 entries, lastIndex 29 becomes 24, so page 3
            // shows five rows.
            if (lastIndex > (list.size()-1)) {
                lastIndex = list.size()-1;
            }

            if (orderBy != null) {
                Comparator<DataEntry> comp = new Comparator<DataEntry>() {
                    public int compare(DataEntry obj1, DataEntry obj2) {
                        int result = 0;
                        // An orderBy value other than these three makes every pair compare equal,
                        // and since Collections.sort is stable the processor's order is kept.
                        if (orderBy.equals("address")) {
                            result = collator.compare(obj1.address, obj2.address);
                        } else if (orderBy.equals("attempt")) {
                            result = collator.compare(obj1.attempt, obj2.attempt);
                        } else if (orderBy.equals("successful")) {
                            result = collator.compare(obj1.successful, obj2.successful);
                        }
                        // Multiplying by -1 reverses the collator's result, turning the ascending
                        // order into descending.
                        return ((ascending.booleanValue()) ? 1 : -1) * result;
                    }
                };
                Collections.sort(list, comp);
            }

            // The page is sliced only after sorting, so each page is a window on the ordered list.
            // A page past the end, or before the first, gives an empty page.
            List<DataEntry> subList = pageEntries(list, firstIndex, lastIndex);
            for (DataEntry dataEntry : subList) {
                jsonObject = new JSONObject();
                jsonObject.put("ipAddress", dataEntry.address);
                jsonObject.put("lastAttempted", dataEntry.attempt);
                jsonObject.put("lastSuccessful", dataEntry.successful);
                jsonEntries.add(jsonObject);
            }

            ajaxResponse.addPayload("entries", jsonEntries);
            // Reports the size of the whole list, not of the page, so the client can work out how
            // many pages exist.
            ajaxResponse.addPayload("total", list.size());
        } catch (Throwable t) {
            success = false;
            logger.error(Messages.authentication_status_devices_error, t);
            // Besides logging, sends the client a localized message built from the not-acquired
            // key and the throwable.
            ajaxResponse.error(ctx.bind(I18N_NOT_ACQUIRED, t));
        }
        ajaxResponse.setSuccess(success);
    }
}
