/*
 * Serves the AJAX commands for listing and deleting discovery runs, allowing only getEntries and
 * deleteEntry and only to logged-in users. Listing reads the paging parameters and asks a
 * Paginator for one page; the Paginator's fetch callback opens a fresh ModelApiHelper for each
 * call and closes it afterwards, and each run is converted to JSON through
 * discoveryRunEntryToJSON. Deletion checks that the run exists before asking the model API to
 * delete it. Apart from the static logger, no state is shared between requests.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.DiscoveryRun;
import com.ibm.servicestation.model.ResultsProperties;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.DiscoveryRunBean;
import com.ibm.servicestation.web.ui.beans.ModelApiHelper;
import com.ibm.servicestation.web.ui.beans.Paginator;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.lang.invoke.MethodHandles;
import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.osgi.util.NLS;

public class DiscorunsHandler extends AbstractHandler {



	public static final String	COPYRIGHT	= "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	private static final Log	logger		= Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * Message key, resolved through the web context, that is reported when a page of runs cannot
	 * be loaded.
	 */
	private static final String I18N_NOT_ACQUIRED = "labelDiscoRunsNotAcquired"; //$NON-NLS-1$


	public DiscorunsHandler(V2Controller controller) {
		super(controller);
	}


	@Override
	public boolean authorizeCommand(String command) {
		boolean result = false;
		// Unknown command names are refused outright; both known commands need only a login.
		switch(command) {
			case "getEntries":
				result = isUserLoggedIn();
				break;
			case "deleteEntry":
				result = isUserLoggedIn();
				break;
			default:
				result = false;
		}
		return result;
	}

	public void _getEntries(AjaxResponse ajaxResponse) {

		// Parameters
		IWebContext         ctx             = getWebContext();
		String              pPage           = ctx.getParameter("page");                           //$NON-NLS-1$
		String              pEntriesPerPage = ctx.getParameter("entriesPerPage");                 //$NON-NLS-1$
		String              pOrderBy        = ctx.getParameter("orderBy");                        //$NON-NLS-1$
		String              pAscending      = ctx.getParameter("ascending");                      //$NON-NLS-1$
		// Only the text "true", in any letter case, selects ascending; the value is read here
		// solely for the warning below.
		Boolean             ascending       = pAscending != null && Boolean.parseBoolean(pAscending);

		// Pagination
		int                 page            = 1;
		int                 entriesPerPage  = 20;
		boolean             success         = true;
		try {
			if (pPage != null) {
				page = Integer.parseInt(pPage,10);
			}
			if(pEntriesPerPage != null) {
				entriesPerPage = Integer.parseInt( pEntriesPerPage,10);
			}
		} catch (NumberFormatException nfe) {
			success = false;
			logger.error("Invalid parameters.");
		}
		// Ordering parameters are accepted but ignored, so results come in whatever order the
		// model API returns.
		if (success && (pOrderBy != null)) {
			logger.warn("Ordering is not supported; related parameters will be ignored " +
						"(order by: " + pOrderBy + "; ascending: " + ascending + ").");
		}

		if (success) {
			try {
				// Zero-based offset of the first run on the page; page 3 at 20 per page gives 40,
				// so the paginator is handed "41" and "20" as strings.
				int                             from        = (page - 1) * entriesPerPage;
				List<DiscoveryRun>           	entries     = null;
				JSONArray                       jsonEntries = new JSONArray();
				Paginator<DiscoveryRun> paginator = new Paginator<DiscoveryRun>() {
					@Override
					protected List<DiscoveryRun> fetch(int start,int count) throws Exception {
						ResultsProperties 			props  = new ResultsProperties();
						List<DiscoveryRun>			result = null;
						ModelApiHelper 				api    = null;
						props.setPosition(start);
						props.setFetchSize(count);
						try {
							api = new ModelApiHelper();
							api.open();
							result = api.getDiscoveryRuns(null,props);
						} finally {
							if (api != null) {
								// Failures on close are swallowed so they cannot hide the query's
								// result or its exception.
								try {
									api.close();
								} catch (Exception e) {
									/* no-op */
								}
							}
						}
						return result;
					}
				};
				paginator.fetch(String.valueOf(from+1),String.valueOf(entriesPerPage));
				entries = paginator.getResults();
				if (entries != null) {
					for(DiscoveryRun entry : entries) {
						jsonEntries.add(discoveryRunEntryToJSON(entry));
					}
				}
				ajaxResponse.addPayload("entries",jsonEntries); //$NON-NLS-1$
				// total comes from the paginator rather than from the page, so the client can size
				// its pager.
				ajaxResponse.addPayload("total",paginator.getTotalSize()); //$NON-NLS-1$
			} catch (Throwable t) {
				// Any Throwable, errors included, fails the request with a localized message and
				// the exception attached.
				success = false;
				logger.error(Messages.log_error,t);
				ajaxResponse.error(ctx.bind(I18N_NOT_ACQUIRED));
				ajaxResponse.setException(t);
			}
		}

		ajaxResponse.setSuccess(success);

	}

	public void _deleteEntry(AjaxResponse ajaxResponse) {

		boolean success = false;
		String paramId = getHttpParameter("id");

		// Without an id the request fails quietly, with no model access and no exception attached.
		if (paramId != null) {
			ModelApiHelper api = new ModelApiHelper();
			api.open();
			try {
				// The bean lookup guards the delete: an unknown id leaves success false without
				// deleteDiscoveryRun being called.
				DiscoveryRunBean bean = DiscoveryRunBean.getDiscoveryRun(paramId);
				if (bean != null) {
					// Success mirrors the model API's own result rather than just the absence of
					// an exception.
					success = api.deleteDiscoveryRun(paramId,true);
				}
			} catch (Throwable t) {
				logger.error(NLS.bind(Messages.disco_runs_error,paramId),t);
				ajaxResponse.setException(t);
			} finally {
				try {
					api.close();
				} catch (Exception e) {
					/* no-op */
				}
			}
		}
		ajaxResponse.setSuccess(success);
	}

	/**
	 * Returns null for a null run. Display fields come from the bean wrapper, while runType,
	 * serverId, status and terminationType are raw model values, so statusLabel and status can
	 * differ in form.
	 */
	public JSONObject discoveryRunEntryToJSON(DiscoveryRun entry) {
		JSONObject jsonEntry = null;
		if(entry != null) {
			DiscoveryRunBean uiBean = new DiscoveryRunBean(entry);
			jsonEntry = new JSONObject();
			try {
				jsonEntry.put("complete",uiBean.isComplete()); //$NON-NLS-1$
				jsonEntry.put("displayName",uiBean.getDisplayName()); //$NON-NLS-1$
				jsonEntry.put("endTS",uiBean.getEndTS()); //$NON-NLS-1$
				jsonEntry.put("pid",uiBean.getPid()); //$NON-NLS-1$
				jsonEntry.put("profileName",uiBean.getProfileName()); //$NON-NLS-1$
				jsonEntry.put("runId",uiBean.getRunId()); //$NON-NLS-1$
				jsonEntry.put("runType",entry.getRunType()); //$NON-NLS-1$
				jsonEntry.put("serverId",entry.getServerId()); //$NON-NLS-1$
				jsonEntry.put("startTS",uiBean.getStartTS()); //$NON-NLS-1$
				jsonEntry.put("statusLabel",uiBean.getStatus()); //$NON-NLS-1$
				jsonEntry.put("status",entry.getStatus()); //$NON-NLS-1$
				jsonEntry.put("terminationType",entry.getTerminationType()); //$NON-NLS-1$
			} catch (JSONException jsonException) {
				// A JSON failure is only logged; the object is still returned with whatever keys
				// were set before it.
				logger.error(Messages.log_error,jsonException);
			}
		}
		return jsonEntry;
	}

}
