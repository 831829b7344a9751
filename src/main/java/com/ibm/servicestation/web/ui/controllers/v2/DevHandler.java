/*
 * Serves development and diagnostic AJAX commands to any logged-in user: a delayed reply, a paged
 * and sortable table built from fixed in-memory data, integer arithmetic on two request
 * parameters, and a dump of available updates plus installed component versions from the update
 * administration service. Each command method reads request parameters through the inherited
 * helpers, fills the given AjaxResponse with payload entries or an exception, and ends by setting
 * its success flag. The update command gets its service through an OSGi ServiceTracker that it
 * opens and closes within the one call, so no state is kept between requests.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.updatebase.IUpdateAdmin;
import com.ibm.servicestation.updatebase.ReadmeGroupDetail;
import com.ibm.servicestation.updatebase.UpdateContent;
import com.ibm.servicestation.updatebase.UpdateInfo;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.lang.invoke.MethodHandles;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.core.runtime.IStatus;
import org.osgi.util.tracker.ServiceTracker;

public class DevHandler extends AbstractHandler {



	public static final String	COPYRIGHT	= "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	private static final Log	logger		= Log.getLog(MethodHandles.lookup().lookupClass());


	public DevHandler(V2Controller controller) {
		super(controller);
	}

	@Override
	public boolean authorizeCommand(String command) {
		// Every command of this handler, whatever its name, is allowed exactly when a user is
		// logged in; there is no per-command check.
		return isUserLoggedIn();
	}

	/**
	 * Blocks the request thread for five seconds before reporting success, so clients can exercise
	 * their handling of a slow reply; an interrupt during the sleep ends the wait early and
	 * reports failure with the exception attached.
	 */
	public void _ajaxTestLongWait(AjaxResponse ajaxResponse) {
		logger.info("Executing the long ajax wait test.");
		try {
			Thread.sleep(5000);
			ajaxResponse.setSuccess(true);
		} catch (InterruptedException ie) {
			ajaxResponse.setException(ie);
			ajaxResponse.setSuccess(false);
		}
	}

	public void _getCountryAreas(AjaxResponse ajaxResponse) {
		boolean success = false;
		try {
			// Both paging parameters are required: a missing or non-numeric value makes parseInt
			// throw, and the catch below turns that into a failed response with no payload.
			int page = Integer.parseInt(getHttpParameter("page"),10);
			int entriesPerPage = Integer.parseInt(getHttpParameter("entriesPerPage"),10);
			// Sorting is switched on only by the presence of orderBy; ascending is then true only
			// for the text "true" in any letter case, so any other value, or none, sorts
			// descending. When orderBy is absent, ascending stays null and is never unboxed.
			boolean sort = getHttpParameter("orderBy") != null;
			String orderBy = sort ? getHttpParameter("orderBy") : null;
			Boolean ascending = sort ? Boolean.parseBoolean(getHttpParameter("ascending")) : null;
			// The collator follows the user's locale, so country names sort by that language's
			// rules rather than by raw character codes.
			final Collator collator = Collator.getInstance(UserContext.getLocale());
			// Pages are numbered from 1 and the index range is inclusive: page 2 with 10 per page
			// gives indices 10 to 19.
			int firstIndex = entriesPerPage * (page - 1);
			int lastIndex = firstIndex + entriesPerPage - 1;
			JSONArray jsonEntries = new JSONArray();
			// Local row type visible only inside this method; the comparator and the JSON loop
			// read its public fields directly.
			class DataEntry {
				public String country;
				public Integer area;
				public DataEntry(String country,int area) {
					this.country = country;
					this.area = area;
				}
			}
			List<DataEntry> list = new ArrayList<DataEntry>();
			list.add(new DataEntry("Rusia",17098250));
			list.add(new DataEntry("Canada",9984670));
			list.add(new DataEntry("United States",9831510));
			list.add(new DataEntry("China",9562911));
			list.add(new DataEntry("Brazil",8515770));
			list.add(new DataEntry("Australia",7741220));
			list.add(new DataEntry("India",3287260));
			list.add(new DataEntry("Argentina",2780400));
			list.add(new DataEntry("Kazakhstan",2724902));
			list.add(new DataEntry("Algeria",2381740));
			list.add(new DataEntry("Dem. Rep. Congo",2344860));
			list.add(new DataEntry("Saudi Arabia",2149690));
			list.add(new DataEntry("Mexico",1964380));
			list.add(new DataEntry("Indonesia",1910930));
			list.add(new DataEntry("Sudan",1879358));
			list.add(new DataEntry("Libya",1759540));
			list.add(new DataEntry("Iran",1745150));
			list.add(new DataEntry("Mongolia",1564120));
			list.add(new DataEntry("Peru",1285220));
			list.add(new DataEntry("Chad",1284000));
			list.add(new DataEntry("Niger",1267000));
			list.add(new DataEntry("Angola",1246700));
			list.add(new DataEntry("Mali",1240190));
			list.add(new DataEntry("South Africa",1219090));
			list.add(new DataEntry("Colombia",1141749));
			list.add(new DataEntry("Ethiopia",1104300));
			list.add(new DataEntry("Bolivia",1098580));
			list.add(new DataEntry("Mauritania",1030700));
			list.add(new DataEntry("Egypt",1001450));
			list.add(new DataEntry("Tanzania",947300));
			// Clamps the inclusive end to the last element: with 30 rows, page 3 at 12 per page
			// gives 24 to 35, which is cut to 24 to 29. Clamping before the sort does no harm
			// because sorting does not change the size.
			if (lastIndex > list.size() - 1) {
				lastIndex = list.size() - 1;
			}
			if (orderBy != null) {
				Comparator<DataEntry> comparator = new Comparator<DataEntry>() {
					@Override
					public int compare(DataEntry a,DataEntry b) {
						int result = 0;
						// An orderBy other than country or area makes every comparison 0;
						// Collections.sort is stable, so the list keeps its insertion order.
						if (orderBy.equals("country")) {
							result = collator.compare(a.country,b.country);
						} else if (orderBy.equals("area")) {
							result = Integer.compare(a.area,b.area);
						}
						// Negating the result reverses the order for descending sorts.
						return result * (ascending ? 1 : -1);
					}
				};
				Collections.sort(list,comparator);
			}
			// Slicing comes after sorting, so a page shows its slice of the sorted whole rather
			// than a sorted slice of the original order.
			List<DataEntry> subList = pageEntries(list, firstIndex, lastIndex);
			for(DataEntry dataEntry : subList) {
				JSONObject jsonEntry = new JSONObject();
				jsonEntry.put("country",dataEntry.country);
				jsonEntry.put("area",dataEntry.area);
				jsonEntries.add(jsonEntry);
			}
			ajaxResponse.addPayload("entries",jsonEntries);
			// total is the full row count, not the page size, so the client can work out how many
			// pages there are.
			ajaxResponse.addPayload("total",list.size());
			success = true;
		} catch(Exception e) {
			ajaxResponse.setException(e);
		}
		ajaxResponse.setSuccess(success);
	}

	public void _ajaxMath(AjaxResponse ajaxResponse) {
		boolean success = false;
		try {
			int op1 = Integer.parseInt(getHttpParameter("op1"),10);
			int op2 = Integer.parseInt(getHttpParameter("op2"),10);
			// Sums, differences and products use int arithmetic and wrap silently on overflow;
			// division truncates toward zero, so op1 7 and op2 2 give 9, 5, 14 and 3.
			ajaxResponse.addPayload("additionResult",op1 + op2);
			ajaxResponse.addPayload("subtractionResult",op1 - op2);
			ajaxResponse.addPayload("multiplicationResult",op1 * op2);
			// A zero divisor yields a text marker instead of a number, so this payload field may
			// hold either a string or an integer.
			ajaxResponse.addPayload("divisionResult",(op2 != 0) ? (op1 / op2) : "DIV BY ZERO");
			success = true;
		} catch(Exception e) {
			ajaxResponse.setException(e);
		}
		ajaxResponse.setSuccess(success);
	}

	public void _ajaxUpdateAnalysis(AjaxResponse ajaxResponse) {
		ServiceTracker<IUpdateAdmin,IUpdateAdmin> st = null;
		IUpdateAdmin ua = null;
		boolean success = false;
		try {
			// The tracker has no customizer and stays open just long enough to fetch the current
			// update administration service; the finally block closes it even when the query
			// fails. Exceptions thrown while creating or opening it are not caught here and
			// propagate without setSuccess being called.
			st = new ServiceTracker<IUpdateAdmin, IUpdateAdmin>(Activator.context,
																IUpdateAdmin.class.getName(),
																null);
			st.open();
			ua = st.getService();
			// When no service is registered, an error message is reported and the response stays
			// unsuccessful.
			if (ua == null) {
				logger.error(Messages.no_update_admin_found);
				ajaxResponse.error(Messages.no_update_admin_found);
			} else {
				try {
					List<UpdateInfo> uiList = ua.getUpdate("com.ibm.servicestation.update.servicestation",true);
					JSONObject payload = new JSONObject();
					JSONObject currentVer = new JSONObject();
					if (uiList != null) {
						for (UpdateInfo updateInfo : uiList) {
							if (updateInfo != null) {
								JSONObject uiJSON = new JSONObject();
								// The specific readme takes precedence; the default readme is used
								// only when it is absent.
								UpdateContent updateContent = updateInfo.getReadmeContent() != null ?
																updateInfo.getReadmeContent() :
																updateInfo.getDefaultReadmeContent();
								List<ReadmeGroupDetail> rgdList = updateContent != null ?
																updateContent.getGroupDetail() :
																null;
								String key = updateInfo.getId();
								uiJSON.put("size",updateInfo.getSize());
								// Missing values are written as empty strings or 0, so every entry
								// carries the same keys.
								uiJSON.put("dateTS",updateInfo.getDateTS() != null ? updateInfo.getDateTS() : "");
								uiJSON.put("date",updateInfo.getDate() != null ? updateInfo.getDate().getTimeInMillis() : 0);
								uiJSON.put("id",updateInfo.getId() != null ? updateInfo.getId() : "");
								uiJSON.put("description",updateInfo.getDescription() != null ? updateInfo.getDescription() : "");
								uiJSON.put("productKey",updateInfo.getProductKey() != null ? updateInfo.getProductKey() : "");
								uiJSON.put("version",updateInfo.getVersion() != null ? updateInfo.getVersion() : "");
								if (updateContent != null) {
									JSONObject ucJSON = new JSONObject();
									JSONArray rgdJSONArray = new JSONArray();
									if (rgdList != null) {
										for (ReadmeGroupDetail rgd : rgdList) {
											if (rgd != null) {
												// Each readme group becomes one line of text: the
												// heading, then the group date in parentheses when
												// there is one, then a period; heading "Fixes" with
												// date "D" gives "Fixes (D).".
												rgdJSONArray.put(   rgd.getHeading() +
																	(rgd.getDate() != null ? " (" + rgd.getDate() + ")" : "") +
																	".");
											}
										}
									}
									ucJSON.put("date",updateContent.getDate() != null ?
														updateContent.getDate().getTimeInMillis() : 0);
									ucJSON.put("dateTS",updateContent.getDateTS() != null ? updateContent.getDateTS() : "");
									ucJSON.put("vrm",updateContent.getVRM() != null ? updateContent.getVRM() : "");
									ucJSON.put("readmeGroupDetails",rgdJSONArray);
									uiJSON.put("updateContent",ucJSON);
								}
								// Entries are keyed by description when there is one, otherwise by
								// id; two updates with the same key overwrite each other, leaving
								// the later one.
								if (updateInfo.getDescription() != null) {
									key = updateInfo.getDescription();
								}
								payload.put(key,uiJSON);
							}
						}
					}
					currentVer.put("application",ua.getCurrentApplicationVersion());
					currentVer.put("db2",ua.getCurrentDB2Version());
					currentVer.put("discmgr",ua.getCurrentDiscmgrVersion());
					currentVer.put("dscli",ua.getCurrentDscliVersion());
					currentVer.put("efix",ua.getCurrentEfixVersion());
					currentVer.put("fullApplication",ua.getCurrentFullApplicationVersion());
					currentVer.put("mcp",ua.getCurrentMcpUpdateVersion());
					currentVer.put("mdc",ua.getCurrentMdcVersion());
					currentVer.put("websphere",ua.getCurrentWebsphereLibertyVersion());
					currentVer.put("sensor",ua.getCurrentSensorVersion());
					currentVer.put("smcli",ua.getCurrentSmcliVersion());
					currentVer.put("xcli",ua.getCurrentXcliVersion());
					// Payloads are added only after every value has been read, so a failure
					// partway through leaves the response without update data.
					ajaxResponse.addPayload("updateInfo",payload);
					ajaxResponse.addPayload("devMode",ua.isDevelopmentMode());
					ajaxResponse.addPayload("currentVer",currentVer);
					success = true;
				} catch (Throwable e) {
					logger.error(Messages.unexpected_error,e);
					// The service may translate the failure into a status with a code; that text
					// is added first, followed by the raw exception message, so the client
					// receives both.
					IStatus error = ua.getUpdateError(e);
					if (error != null) {
						ajaxResponse.error(error.getMessage() + " (" + error.getCode() + ").");
					}
					ajaxResponse.error(e.getMessage());
					ajaxResponse.setException(e);
				}
			}
		} finally {
			if (st != null) {
				st.close();
			}
		}
		ajaxResponse.setSuccess(success);
	}

}
