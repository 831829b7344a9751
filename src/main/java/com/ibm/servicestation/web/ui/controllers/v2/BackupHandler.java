/*
 * Serves the backup page: one command builds a read-only summary of the current configuration, one
 * writes a backup archive, one restores an uploaded archive, and one reports how old the last
 * backup is. The summary is a JSON object of sections. Each section is an array that starts with a
 * {group: label} header row, followed by one-entry {label: value} rows and optional subgroup
 * header rows. Backup and restore each open their own ServiceTracker for the IBackup service,
 * fetch the service, and close the tracker in a finally block. Temporary files are removed by
 * cleanup listeners registered on the web context. authorizeCommand maps each command name to a
 * required permission and, for the two writing commands, limits the HTTP method to POST.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.backup.IBackup;
import com.ibm.servicestation.jobs.Schedule;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.logging.LogLevel;
import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.network.Assignment;
import com.ibm.servicestation.network.NameServiceType;
import com.ibm.servicestation.network.NetworkDns;
import com.ibm.servicestation.network.NetworkGlobal;
import com.ibm.servicestation.network.NetworkInterface;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.utils.DateTimeFormat;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.utils.ScheduleFormat;
import com.ibm.servicestation.utils.ZipUtils;
import com.ibm.servicestation.web.IFormPart;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.WebContextListener;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.ClockBean;
import com.ibm.servicestation.web.ui.beans.ConnectivityBean;
import com.ibm.servicestation.web.ui.beans.ContactAssociationBean;
import com.ibm.servicestation.web.ui.beans.ContactBean;
import com.ibm.servicestation.web.ui.beans.DiscoMgrBean;
import com.ibm.servicestation.web.ui.beans.InventorySettingsBean;
import com.ibm.servicestation.web.ui.beans.JobBean;
import com.ibm.servicestation.web.ui.beans.LocationBean;
import com.ibm.servicestation.web.ui.beans.ModelApiHelper;
import com.ibm.servicestation.web.ui.beans.NetworkDnsBean;
import com.ibm.servicestation.web.ui.beans.NetworkGlobalBean;
import com.ibm.servicestation.web.ui.beans.NetworkInterfaceBean;
import com.ibm.servicestation.web.ui.beans.SourceBean;
import com.ibm.servicestation.web.ui.beans.SystemHealthBean;
import com.ibm.servicestation.web.ui.controllers.V2Controller;
import com.ibm.servicestation.web.ui.validation.CheckPassword;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The command names accepted by authorizeCommand match the public underscore-prefixed methods
 * below, minus the underscore.
 */
public class BackupHandler extends AbstractHandler
{
	public static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 " +
			"Modification 0\n(C) Copyright IBM Corp. 2011, 2022";

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * Message keys; every user-facing string is resolved through the web context's bind, so these
	 * are keys, not display text.
	 */
	private static final String RESTORE_STARTED = "labelBackupRestoreStarted";
	private static final String RESTORE_NOT_STARTED = "labelBackupRestoreNotStarted";
	private static final String CONFIG_NOT_ACQUIRED = "labelBackupConfigNotAcquired";
	private static final String DOWNLOAD_START = "labelBackUpConfigDownloadStart";
	private static final String TADDM_NOT_RUNNING = "labelTaddmNotRunning";
	private static final String I18N_BACKUP_AGE_MSG = "labelBackupAgeMessage";
	private static final String NOT_USED = "labelBackupSummaryNotUsed";
	private static final String I18N_BACKUP_NOT_YET_TAKEN = "labelBackupNotTakenMessage";
	private static final String INVALID_DECRYPT_PASSWORD = "labelInvalidDecryptPassword";
	private static final String PASSWORD_NOT_MATCHED = "labelConfirmationPasswordMustMatch";
	private static final String SCHEDULE = "labelConfigSummarySchedule";

	/**
	 * The first two are payload keys returned by _getBackupInfo; the next three are HTTP request
	 * parameter names read by the backup and restore commands.
	 */
	private static final String LAST_BACKUP = "lastBackup";
	private static final String PASSWORD = "backupPassword";
	private static final String CONFIRM_PASSWORD = "confirmPassword";
	private static final String RESTORE_PASSWORD = "restorePassword";
	private static final String BACKUP_CONFIG = "downloadFileName";
	/**
	 * Name under which the password-protected archive is copied into the storage directory.
	 */
	private static final String BACKUP_FILE_NAME = "backup.zip";
	/**
	 * Keys that mark header rows at three nesting levels inside the summary arrays; the browser
	 * tells headers from value rows by these keys.
	 */
	private static final String GROUP = "group";
	private static final String SUBGROUP = "subgroup";
	/**
	 * Multipart part name, also used as a prefix when searching part names during restore.
	 */
	private static final String FILE = "file";
	private static final String SUB_SUBGROUP = "sub_subgroup";
	/**
	 * Return code from ZipUtils.unZip that restore reports as a wrong decryption password instead
	 * of a generic failure.
	 */
	private static final int INVALID_DECRYPT_PASSWORD_CODE = 82;

	/*
	 * Number of trailing characters cut from HMC dynamic scope set names
	 * (the length of "_HMCCrt_").
	 */
	private static final int HMC_DYNAMIC_SCOPE_PRUNE_LENGTH = 8;

	/* Number of trailing characters cut from VMware dynamic scope set names (the length of "_VmwareCrt_"). */
	private static final int VMWARE_DYNAMIC_SCOPE_PRUNE_LENGTH = HMC_DYNAMIC_SCOPE_PRUNE_LENGTH + 3;

	/**
	 * A scope list object with more entries than this is split into one object per scope; with 0
	 * or 1 entries it is added whole.
	 */
	private static final int SCOPE_SET_SIZE = 1;

	/**
	 * Creates the handler for the given controller.
	 */
	public BackupHandler(V2Controller controller) {
		// All request, response and context access (getWebContext, getHttpParameter, getUserName)
		// comes from the superclass built on this controller.
		super(controller);
	}

	/** Collect all config values into the response */
	public void _ajaxView(AjaxResponse ajaxResponse) {

		// Cleared only by the catch block, so any failure while gathering data yields an error
		// response with no partial config payload.
		boolean success = true;
		IWebContext ctx = getWebContext();
		// The phone row in the location section is filled only when the property's string form
		// equals this text exactly.
		final String enabled = "true";
		final String phoneProp = "location.phone.enabled";

		// A single try covers every section, so one failing bean or lookup drops the whole payload
		// rather than one section.
		try {
			// configuration beans
			ContactBean contact = ContactBean.getDefaultContact();
			ContactAssociationBean association = ContactAssociationBean.getContactAssociation();
			LocationBean location = LocationBean.getDefaultLocation();
			ClockBean clock = ClockBean.getSystemClock();
			ConnectivityBean conn = ConnectivityBean.getPrimaryPath();
			LogLevel level = Log.getGlobalLogLevel();
			InventorySettingsBean inventory = InventorySettingsBean.getInventorySettings();
			SourceBean source;
			DiscoMgrBean dm;

			// Json Object and array
			JSONObject json = new JSONObject();
			JSONObject jsonContact;
			JSONObject jsonLocation;
			JSONObject jsonClock;
			JSONObject jsonConnect;
			JSONObject jsonLog;
			JSONObject jsonDiscovery;
			JSONObject jsonInventory;
			JSONObject jsonTransmission;
			JSONObject jsonMgr;
			JSONArray contactList;
			JSONArray locationList;
			JSONArray clockList;
			JSONArray connectList;
			JSONArray logList;
			JSONArray discoveryList;
			JSONArray inventoryList;
			JSONArray transmissionList;
			JSONArray mgrList;

			// String label
			String disSchedule;
			String invSchedule;
			String tranSchedule;
			String dmType = null;

			// Populate contact config

			contact.load();
			association.load();
			jsonContact = new JSONObject();
			contactList = new JSONArray();
			// The header row goes first so the client can title the section before its value rows.
			jsonContact.put(GROUP, ctx.bind("labelConfigSummaryContact"));
			contactList.add(jsonContact);

			jsonContact = new JSONObject();
			jsonContact.put(ctx.bind("labelConfigSummaryCompany"),
							contact.getCompany() != null ? contact.getCompany().toString() :
									ctx.bind(NOT_USED));
			contactList.add(jsonContact);

			jsonContact = new JSONObject();
			jsonContact.put(ctx.bind("labelConfigSummaryContactName"),
							contact.getName() != null ? contact.getName().toString() :
									ctx.bind(NOT_USED));
			contactList.add(jsonContact);

			jsonContact = new JSONObject();
			jsonContact.put(ctx.bind("labelConfigSummaryPhone"),
							contact.getPhone() != null ? contact.getPhone().toString() :
									ctx.bind(NOT_USED));

			contactList.add(jsonContact);

			jsonContact = new JSONObject();
			jsonContact.put(ctx.bind("labelConfigSummaryEmail"),
							contact.getEmail() != null ? contact.getEmail().toString() :
									ctx.bind(NOT_USED));
			contactList.add(jsonContact);

			jsonContact = new JSONObject();
			// This value comes from the association bean rather than the contact bean, which is
			// why both are loaded above.
			jsonContact.put(ctx.bind("labelConfigSummaryIBMid"),
							association.getIBMid() != null ? association.getIBMid().toString() :
									ctx.bind(NOT_USED));
			contactList.add(jsonContact);
			// The contact section is complete only here; later sections are added under their own
			// keys in the same object.
			json.put("contact", contactList);

			// location config data
			location.load();
			jsonLocation = new JSONObject();
			locationList = new JSONArray();
			jsonLocation.put(GROUP, ctx.bind("labelConfigSummarySysLoc"));
			locationList.add(jsonLocation);

			jsonLocation = new JSONObject();
			jsonLocation.put(ctx.bind("labelConfigSummaryCountry"),
							location.getCountry() != null ? location.getCountry().toString() :
									ctx.bind(NOT_USED));
			locationList.add(jsonLocation);

			jsonLocation = new JSONObject();
			jsonLocation.put(ctx.bind("labelConfigSummaryState"),
							location.getState() != null ? location.getState().toString() :
									ctx.bind(NOT_USED));
			locationList.add(jsonLocation);

			jsonLocation = new JSONObject();
			jsonLocation.put(ctx.bind("labelConfigSummaryZipcode"),
							location.getZipCode() != null ? location.getZipCode().toString() :
									ctx.bind(NOT_USED));
			locationList.add(jsonLocation);

			jsonLocation = new JSONObject();
			jsonLocation.put(ctx.bind("labelConfigSummaryCity"),
							location.getCity() != null ? location.getCity().toString() :
									ctx.bind(NOT_USED));
			locationList.add(jsonLocation);

			jsonLocation = new JSONObject();
			jsonLocation.put(ctx.bind("labelConfigSummaryAddress"),
							location.getAddress() != null ? location.getAddress().toString() :
									ctx.bind(NOT_USED));
			locationList.add(jsonLocation);

			jsonLocation = new JSONObject();
			// The phone value is shown only when the phone property is present and set to "true";
			// otherwise NOT_USED is shown even if a number is stored.
			if (location.get(phoneProp) != null && location.get(phoneProp).toString().equals(enabled)) {
				jsonLocation.put(ctx.bind("labelConfigSummaryPhone"),
								location.getPhone() != null ? location.getPhone().toString() :
										ctx.bind(NOT_USED));
			} else {
				jsonLocation.put(ctx.bind("labelConfigSummaryPhone"), ctx.bind(NOT_USED));
			}

			locationList.add(jsonLocation);

			jsonLocation = new JSONObject();
			jsonLocation.put(ctx.bind("labelConfigSummaryBuilding"),
							location.getBuilding() != null ? location.getBuilding().toString() :
									ctx.bind(NOT_USED));
			locationList.add(jsonLocation);
			json.put("location", locationList);

			// clock config data
			clock.load();
			jsonClock = new JSONObject();
			clockList = new JSONArray();
			jsonClock.put(GROUP, ctx.bind("labelConfigSummaryClock"));
			clockList.add(jsonClock);

			jsonClock = new JSONObject();
			// Unlike the other rows, the timezone has no NOT_USED fallback, so a missing value is
			// put as null.
			jsonClock.put(ctx.bind("labelConfigSummaryClockTimezone"), clock.get("clock.timezone"));
			clockList.add(jsonClock);

			// Default is Manual (without DST)
			Object dstAutoAdjust = clock.get("clock.dst.auto", Boolean.FALSE);
			jsonClock = new JSONObject();
			if (Boolean.TRUE.equals(dstAutoAdjust)) {
				jsonClock.put(ctx.bind("labelConfigSummaryClockDstAdjust"),
								ctx.bind("labelClockDstAdjustAuto"));
			} else {
				jsonClock.put(ctx.bind("labelConfigSummaryClockDstAdjust"),
								ctx.bind("labelClockDstAdjustManual"));
			}
			clockList.add(jsonClock);

			// Default is Manual
			Object ntpServerEnable = clock.get("clock.ntp.enable", Boolean.FALSE);
			jsonClock = new JSONObject();
			if (Boolean.TRUE.equals(ntpServerEnable)) {
				jsonClock.put(ctx.bind("labelConfigSummaryClockAssign"), ctx.bind("labelClockTimeAssignNtp"));
			} else {
				jsonClock.put(ctx.bind("labelConfigSummaryClockAssign"), ctx.bind("labelClockTimeAssignManual"));
			}
			clockList.add(jsonClock);

			jsonClock = new JSONObject();
			jsonClock.put(SUBGROUP, ctx.bind("labelConfigSummaryClockNtp"));
			clockList.add(jsonClock);
			// With NTP disabled, both server rows show NOT_USED even if server names are still
			// stored, so stale entries are never shown.
			if (Boolean.TRUE.equals(ntpServerEnable)) {
				jsonClock = new JSONObject();
				jsonClock.put(ctx.bind("labelConfigSummaryClockNtpServer1"),
								clock.get("clock.ntp.server1") != null ?
										clock.get("clock.ntp.server1").toString() : ctx.bind(NOT_USED));
				clockList.add(jsonClock);
				jsonClock = new JSONObject();
				jsonClock.put(ctx.bind("labelConfigSummaryClockNtpServer2"),
								clock.get("clock.ntp.server2") != null ?
										clock.get("clock.ntp.server2").toString() : ctx.bind(NOT_USED));
				clockList.add(jsonClock);
			} else {
				jsonClock = new JSONObject();
				jsonClock.put(ctx.bind("labelConfigSummaryClockNtpServer1"), ctx.bind(NOT_USED));
				clockList.add(jsonClock);
				jsonClock = new JSONObject();
				jsonClock.put(ctx.bind("labelConfigSummaryClockNtpServer2"), ctx.bind(NOT_USED));
				clockList.add(jsonClock);
			}
			json.put("clock", clockList);

			// Network config data
			JSONArray jsonNetwork = getNetwork();
			json.put("network", jsonNetwork);

			// Connectivitybean config data
			conn.load();
			// a path that was never saved is a direct connection
			String pathType = conn.get("path.type", "direct"); //$NON-NLS-1$ //$NON-NLS-2$
			jsonConnect = new JSONObject();
			connectList = new JSONArray();
			jsonConnect.put(GROUP, ctx.bind("labelConfigSummaryIbmConn"));
			connectList.add(jsonConnect);

			jsonConnect = new JSONObject();
			jsonConnect.put(ctx.bind("labelConfigSummaryIbmConnPathType"),
							pathType);
			connectList.add(jsonConnect);

			// first scenario if direct we will get into this
			if (pathType.
				equalsIgnoreCase(ctx.bind("labelConfigSummaryIbmConnDirect"))) {

				jsonConnect = new JSONObject();
				jsonConnect.put(SUBGROUP, ctx.bind("labelConfigSummaryIbmConnProxy"));
				connectList.add(jsonConnect);
				// The direct path still emits both proxy subgroups, filled with NOT_USED rows, so
				// every path type shows the same layout.
				connectList.addAll(getNotUsedProxyDetails(ctx));
				// authorized proxy
				jsonConnect = new JSONObject();
				jsonConnect.put(SUBGROUP, ctx.bind("labelConfigSummaryIbmConnProxyAuth"));
				connectList.add(jsonConnect);
				connectList.addAll(getNotUsedAuthProxyDetails(ctx));
				// second scenario if proxy we will get into this

			} else if (pathType.
						equalsIgnoreCase(ctx.bind("labelConfigSummaryIbmConnProxyDetails"))) {
				jsonConnect = new JSONObject();
				jsonConnect.put(SUBGROUP, ctx.bind("labelConfigSummaryIbmConnProxy"));
				connectList.add(jsonConnect);
				connectList.addAll(getProxyDetails(ctx, conn));
				// authorized proxy
				jsonConnect = new JSONObject();
				jsonConnect.put(SUBGROUP, ctx.bind("labelConfigSummaryIbmConnProxyAuth"));
				connectList.add(jsonConnect);
				connectList.addAll(getNotUsedAuthProxyDetails(ctx));

				// third scenario if authorized proxy we will get into this
			} else if (pathType.// NOSONAR
						equalsIgnoreCase(ctx.bind("labelConfigSummaryIbmConnAuthProxyDetails"))) {
				jsonConnect = new JSONObject(); // NOSONAR
				jsonConnect.put(SUBGROUP, ctx.bind("labelConfigSummaryIbmConnProxy"));
				connectList.add(jsonConnect);
				// proxy
				connectList.addAll(getProxyDetails(ctx, conn));

				// authorized proxy
				jsonConnect = new JSONObject();
				jsonConnect.put(SUBGROUP, ctx.bind("labelConfigSummaryIbmConnProxyAuth"));
				connectList.add(jsonConnect);
				connectList.addAll(getAuthProxyDetails(ctx, conn));
			}
			json.put("connect", connectList);

			// Support logging level
			logList = new JSONArray();
			jsonLog = new JSONObject();
			jsonLog.put(GROUP, ctx.bind("labelConfigSummarySupport"));
			logList.add(jsonLog);

			jsonLog = new JSONObject();
			jsonLog.put(ctx.bind("labelConfigSummarySupportLevel"), level.getName());
			logList.add(jsonLog);
			json.put("log", logList);

			// Discovery schedule
			discoveryList = new JSONArray();
			jsonDiscovery = new JSONObject();
			// getSchedule returns null when no persistent job or schedule exists; the section then
			// shows the disabled label instead.
			disSchedule = getSchedule("com.ibm.servicestation.DiscoverySchedule");
			if (disSchedule == null) {
				disSchedule = ctx.bind("labelDiscoSchedStatusDisabled");
			}
			jsonDiscovery.put(GROUP, ctx.bind("labelConfigSummaryDiscoSched"));
			discoveryList.add(jsonDiscovery);

			jsonDiscovery  = new JSONObject();
			jsonDiscovery.put(ctx.bind(SCHEDULE), disSchedule);
			discoveryList.add(jsonDiscovery);
			json.put("discovery", discoveryList);

			// Inventory config data
			inventory.load();
			inventoryList = new JSONArray();
			jsonInventory = new JSONObject();
			// The inventory schedule uses the same null-to-disabled rule, with an
			// inventory-specific label.
			invSchedule = getSchedule("com.ibm.servicestation.inventory");
			if (invSchedule == null) {
				invSchedule = ctx.bind("labelInventoryCleanupSchedStatusDisabled");
			}

			jsonInventory = new JSONObject();
			jsonInventory.put(GROUP, ctx.bind("labelConfigSummaryInventory"));
			inventoryList.add(jsonInventory);

			jsonInventory = new JSONObject();
			jsonInventory.put(ctx.bind(SCHEDULE), invSchedule);
			inventoryList.add(jsonInventory);

			jsonInventory = new JSONObject();
			jsonInventory.put(ctx.bind("labelConfigSummaryInventoryAge"),
							inventory.getInventoryExpiryAge());
			inventoryList.add(jsonInventory);
			json.put("inventory", inventoryList);

			// Transmission scheduler data
			transmissionList = new JSONArray();
			jsonTransmission = new JSONObject();

			tranSchedule = getSchedule("com.ibm.servicestation.FullCollectionJob");
			if (tranSchedule == null) {
				tranSchedule = ctx.bind("labelCollectionSchedStatusDisabled");
			}

			jsonTransmission.put(GROUP, ctx.bind("labelConfigSummaryCollectionSched"));
			transmissionList.add(jsonTransmission);

			jsonTransmission = new JSONObject();
			jsonTransmission.put(ctx.bind(SCHEDULE), tranSchedule);
			transmissionList.add(jsonTransmission);
			json.put("transmission", transmissionList);

			// Discovery Manager data
			source = SourceBean.getLinkedSource();
			if (source != null) {
				dm = DiscoMgrBean.getMgr(source.getPid());
				dmType = getSourceLabel(source, ctx);
			} else {
				dm = null;
				dmType = null;
			}
			// load() runs only when a manager exists; the null checks in the rows below depend on
			// dm staying null otherwise.
			if (dm != null) {
				dm.load();
			}

			mgrList = new JSONArray();
			jsonMgr = new JSONObject();
			jsonMgr.put(GROUP, ctx.bind("labelConfigSummarySource"));
			mgrList.add(jsonMgr);

			jsonMgr = new JSONObject();
			jsonMgr.put(ctx.bind("labelConfigSummarySourceManager"), dmType);
			mgrList.add(jsonMgr);

			jsonMgr = new JSONObject();
			jsonMgr.put(SUBGROUP, ctx.bind("labelConfigSummarySourceLinked"));
			mgrList.add(jsonMgr);

			jsonMgr = new JSONObject();
			jsonMgr.put(ctx.bind("labelConfigSummarySourceHost"),
							dm != null && dm.getHost() != null ? dm.getHost().toString() : ctx.bind(NOT_USED));
			mgrList.add(jsonMgr);

			jsonMgr = new JSONObject();
			jsonMgr.put(ctx.bind("labelConfigSummarySourcePort"),
							dm != null && dm.getPort() != null ? dm.getPort().toString() : ctx.bind(NOT_USED));
			mgrList.add(jsonMgr);

			jsonMgr = new JSONObject();
			jsonMgr.put(ctx.bind("labelConfigSummarySourceUser"),
							dm != null && dm.getUser() != null ? dm.getUser().toString() : ctx.bind(NOT_USED));

			mgrList.add(jsonMgr);

			jsonMgr = new JSONObject();
			// Only the obscured form of the manager password reaches the response.
			jsonMgr.put(ctx.bind("labelConfigSummarySourcePassw"),
							dm != null && dm.getObscuredPassword() != null ?
									dm.getObscuredPassword().toString() : ctx.bind(NOT_USED));
			mgrList.add(jsonMgr);
			json.put("manager", mgrList);

			// getScopes and getCredentials catch their own errors and return what they built, so a
			// model failure there leaves those sections short without failing the view.
			JSONArray scopeList = getScopes();
			json.put("scopes", scopeList);

			JSONArray credList = getCredentials();
			json.put("creds", credList);

			// The config payload is attached only after every section has been built.
			ajaxResponse.addPayload("config", json);
		} catch (Throwable t) {
			success = false;
			logger.error(Messages.backup_error, t);
			// The stack trace goes only to the log; the client receives just the localized "not
			// acquired" message.
			ajaxResponse.error(getWebContext().bind(CONFIG_NOT_ACQUIRED));
		}

		ajaxResponse.setSuccess(success);
	}

	/**
	 * Placeholder host and port rows, all NOT_USED, used when no proxy is configured so the proxy
	 * subgroup keeps its two-row shape.
	 */
	public JSONArray getNotUsedProxyDetails(IWebContext ctx) throws JSONException {
		JSONObject jsonConnect = new JSONObject();

		JSONArray sampleconnectList = new JSONArray();
		jsonConnect.put(ctx.bind("labelConfigSummaryIbmConnProxyHost"), ctx.bind(NOT_USED));
		sampleconnectList.add(jsonConnect);

		jsonConnect = new JSONObject();
		jsonConnect.put(ctx.bind("labelConfigSummaryIbmConnProxyPort"), ctx.bind(NOT_USED));
		sampleconnectList.add(jsonConnect);
		return sampleconnectList;

	}

	/**
	 * Proxy host and port from the connectivity bean, each falling back to NOT_USED when null.
	 */
	public JSONArray getProxyDetails(IWebContext ctx, ConnectivityBean conn) throws JSONException {
		JSONObject jsonConnect = new JSONObject();

		JSONArray sampleconnectList = new JSONArray();
		jsonConnect.put(ctx.bind("labelConfigSummaryIbmConnProxyHost"),
                        conn.getProxyHost() != null ? conn.getProxyHost().toString() : ctx.bind(NOT_USED));
		sampleconnectList.add(jsonConnect);

		jsonConnect = new JSONObject();
		jsonConnect.put(ctx.bind("labelConfigSummaryIbmConnProxyPort"),
                        conn.getProxyPort() != null ? conn.getProxyPort().toString() : ctx.bind(NOT_USED));
		sampleconnectList.add(jsonConnect);
		return sampleconnectList;
	}

	/**
	 * Placeholder user and password rows for the authenticated-proxy subgroup when proxy
	 * authentication is not in use.
	 */
	public JSONArray getNotUsedAuthProxyDetails(IWebContext ctx) throws JSONException {
		JSONObject jsonConnect = new JSONObject();

		JSONArray sampleconnectList = new JSONArray();
		jsonConnect.put(ctx.bind("labelConfigSummaryIbmConnProxyUser"), ctx.bind(NOT_USED));
		sampleconnectList.add(jsonConnect);

		jsonConnect = new JSONObject();
		jsonConnect.put(ctx.bind("labelConfigSummaryIbmConnProxyPassw"), ctx.bind(NOT_USED));
		sampleconnectList.add(jsonConnect);
		return sampleconnectList;
	}

	/**
	 * Proxy user and obscured password from the connectivity bean; only the obscured password is
	 * exposed.
	 */
	public JSONArray getAuthProxyDetails(IWebContext ctx, ConnectivityBean conn) throws JSONException {
		JSONObject jsonConnect = new JSONObject();

		JSONArray sampleconnectList = new JSONArray();
		jsonConnect.put(ctx.bind("labelConfigSummaryIbmConnProxyUser"),
                        conn.getProxyUser() != null ? conn.getProxyUser().toString() : ctx.bind(NOT_USED));
		sampleconnectList.add(jsonConnect);
		jsonConnect = new JSONObject();
		jsonConnect.put(ctx.bind("labelConfigSummaryIbmConnProxyPassw"),
                        conn.getObscuredProxyPassword() != null ?
                                conn.getObscuredProxyPassword().toString() : ctx.bind(NOT_USED));
		sampleconnectList.add(jsonConnect);
		return sampleconnectList;
	}

	/** Perform backup and store the resulting password protected zip */
	public void _ajaxBackup(AjaxResponse ajaxResponse) {
		// True until a validation, precondition or exception clears it; the final setSuccess
		// reports it.
		boolean success = true;
		IWebContext ctx = getWebContext();

		// The tracker is created per request, opened before the service is fetched and closed in
		// finally, so the tracker is released even when the backup fails.
		@SuppressWarnings("unchecked")
		ServiceTracker<IBackup, IBackup> st =
			new ServiceTracker(Activator.context, IBackup.class.getName(), null);
		st.open();
		try {
			// A missing password parameter makes the equals call throw, which lands in the generic
			// error branch instead of a validation message.
			String password = getHttpParameter(PASSWORD);
			String confirmPassword = getHttpParameter(CONFIRM_PASSWORD);

			// Validate both the passwords
			if (password.equals(confirmPassword)) {
				// CheckPassword returns null when the password is acceptable, or a localized
				// message that is sent back as the error.
				String validation = CheckPassword.instance().validate(password, Locale.getDefault(), ctx);
				if (validation != null) {
					ajaxResponse.error(validation);
					success = false;
				}
			} else {
				ajaxResponse.error(ctx.bind(PASSWORD_NOT_MATCHED));
				success = false;
			}

			// Neither the backup service nor the discovery manager health check is consulted until
			// the passwords pass.
			if (success) {

				IBackup bs = st.getService();
				if (bs == null) {
					// A missing service is raised as an exception so it follows the common catch
					// path: logged, reported as not acquired, success false.
					throw new NullPointerException(Messages.no_backup_service_found);
				}
				// No backup is taken unless the discovery manager's health entry reports OK.
				if (!isTADDMRunning()) {
					success = false;
					ajaxResponse.error(ctx.bind(TADDM_NOT_RUNNING));
				} else {
					// Deletion of the raw temporary archive is tied to web context cleanup, so the
					// file stays until the request's context ends.
					final File file = File.createTempFile("backup_", ".zip"); //$NON-NLS-1$ //$NON-NLS-2$
					ctx.addListener(new WebContextListener() {
						@Override
						public void contextCleanup(IWebContext context) {
							file.delete();
						}
					});
					ZipOutputStream zos = null;

					// Retrieve the data from the backup service into the temporary zip file
					try {
						// The service writes the backup entries straight into this zip stream; the
						// first argument is passed as null.
						zos = new ZipOutputStream(new FileOutputStream(file));
						bs.backup(null, zos);
						// Closing before recording the backup time means the time is updated only
						// after the archive has been fully written.
						zos.close();
						bs.setLastUpdatedBackupTime();
					} finally {
						if (zos != null) {
							// Runs only when the body threw before its own close, or repeats a
							// close already done; errors from this close are ignored.
							try { zos.close(); } catch (IOException e) {}
						}
					}

					// The raw archive is wrapped again, protected by the user's password;
					// result.resultFile_ is the protected file.
					ZipUtils.ZipResult result = ZipUtils.zip(file, password); // protect the zip with the password
					// The protected archive is copied into the storage directory under the fixed
					// name backup.zip.
					FileHelper.copy(FileHelper.getStorageDir(), BACKUP_FILE_NAME, result.resultFile_);

					// The protected result file is also deleted at context cleanup; the copy in
					// the storage directory is left in place.
					ctx.addListener(new WebContextListener() {
							@Override
							public void contextCleanup(IWebContext context) {
								result.resultFile_.delete();
							}
						});

					// Success is reported with an informational message telling the client the
					// download can start.
					ajaxResponse.info(ctx.bind(DOWNLOAD_START));
				}
			}
		} catch (Throwable t) {
			success = false;
			logger.error(Messages.backup_error, t);
			ajaxResponse.error(ctx.bind("labelBackupConfigNotAcquired"));
		} finally {
			st.close();
		}

		ajaxResponse.setSuccess(success);
	}

	/** Upload and restore a backup from a password protected zip */
	public void _ajaxRestore(AjaxResponse ajaxResponse) {
		boolean success = true;
		IWebContext ctx = getWebContext();
		// The user name is read up front and passed to the restore job.
		String user = getUserName();

		@SuppressWarnings("unchecked")
		ServiceTracker<IBackup, IBackup> st =
			new ServiceTracker(Activator.context, IBackup.class.getName(), null);
		st.open();
		try {
			// Unlike backup, restore checks for the service before reading any request data.
			IBackup bs = st.getService();
			if (bs == null) {
				throw new NullPointerException(Messages.no_backup_service_found);
			}
			if (!isTADDMRunning()) {
					success = false;
					ajaxResponse.error(ctx.bind(TADDM_NOT_RUNNING));
			} else {
				// The restore password is sent separately from the uploaded file and is used only
				// to decrypt it.
				String password = getHttpParameter(RESTORE_PASSWORD);
				// Starts with the part named exactly "file", then takes the first part whose name
				// starts with "file". If neither exists, the null part fails on the next line and
				// goes to the generic error.
				IFormPart part = ctx.getPart(FILE);
				String[] names = ctx.getPartNames();
				for(int i = 0; i < names.length; i++) {
					if (names[i].startsWith(FILE)) {
						part = ctx.getPart(names[i]);
						break;
					}
				}
				InputStream zis = new BufferedInputStream(part.getInputStream());
				// The result code decides the outcome: RC_OK proceeds, the invalid-password code
				// gives a specific error, and anything else is thrown as an IOException.
				ZipUtils.ZipResult result = ZipUtils.unZip(zis, password);

				// The decrypted content is searched for files with a zip extension to find the
				// backup archive to hand to the service.
				if (result.rc_ == ZipUtils.RC_OK) {
					List<File> files = FileHelper.getFiles(result.resultFile_, new String[] { "zip" }); //$NON-NLS-1$
					File zipFile = null;
					// With exactly one inner zip, that archive is streamed to the restore job.
					if (files.size() == 1) {
						zipFile = FileHelper.getFiles(result.resultFile_, new String[] { "zip" }).get(0); //$NON-NLS-1$
						zis = new BufferedInputStream(new FileInputStream(zipFile));
					} else {
						FileHelper.remove(result.resultFile_);
						zis = new BufferedInputStream(new FileInputStream(result.zipFile_));
					}
					try {
						// The job runs asynchronously; a null job is turned into an exception so
						// the client sees "restore not started".
						Job job = bs.startRestoreJob(user, zis);
						if (job == null) {
							throw new NullPointerException("Job is null"); //$NON-NLS-1$
						}
					} finally {
						// Closes the stream and removes both the extracted output and the
						// decrypted archive whether or not the job started.
						zis.close();
						FileHelper.remove(result.resultFile_);
						FileHelper.remove(result.zipFile_);
					}
					// Success means only that the restore job was started, not that the restore
					// finished.
					ajaxResponse.info(ctx.bind(RESTORE_STARTED));
				} else if (result.rc_ == INVALID_DECRYPT_PASSWORD_CODE) {
					ajaxResponse.error(ctx.bind(INVALID_DECRYPT_PASSWORD));
				} else {
					// Any other unzip code becomes an exception so it is logged with the code and
					// reported as "restore not started".
					throw new IOException("Unable to extract the zip file " + result.rc_); //$NON-NLS-1$
				}
			}
		} catch (Throwable t) {
			success = false;
			logger.error(Messages.backup_restore_error, t);
			ajaxResponse.error(ctx.bind(RESTORE_NOT_STARTED));
		} finally {
			st.close();
		}
		ajaxResponse.setSuccess(success);
	}

	/** Return the last backup age message and the download file name */
	public void _getBackupInfo(AjaxResponse ajaxResponse) {
		boolean success = true;
		IWebContext ctx = getWebContext();
		@SuppressWarnings("unchecked")
		ServiceTracker<IBackup, IBackup> st =
			new ServiceTracker(Activator.context, IBackup.class.getName(), null);
		st.open();
		// Default message, kept when the service reports a negative age, meaning no backup has
		// been taken.
		String lastBackup = ctx.bind(I18N_BACKUP_NOT_YET_TAKEN);
		// -1 marks "no backup"; any age of 0 or more replaces the message with one showing the
		// last backup time.
		int currentBackupAge = -1;

		try {
			IBackup bs = st.getService();
			if (bs == null) {
				throw new NullPointerException(Messages.no_backup_service_found);
			}

			// Only the sign of the age is used; the message shows the formatted last update time,
			// not the age itself.
			currentBackupAge = bs.getCurrentBackupAge();
			if (currentBackupAge >= 0) {
				lastBackup = ctx.bind(I18N_BACKUP_AGE_MSG,
									DateTimeFormat.Compact.format(bs.getLastBackupUpdateTime()));
			}
			ajaxResponse.addPayload(LAST_BACKUP, lastBackup);
			// The client receives the context's entity id under the download file name key.
			ajaxResponse.addPayload(BACKUP_CONFIG, ctx.getEntityId());
		} catch (Throwable t) {
			success = false;
			// The exception is both bound into the log message text and passed as the cause.
			logger.error(NLS.bind(Messages.backup_error, t), t);
			ajaxResponse.error(ctx.bind("labelBackupConfigNotAcquired"));
		}
		ajaxResponse.setSuccess(success);
	}

	@Override
	public boolean authorizeCommand(String command ) {
		/*
		 * If security roles or groups are added/removed, then the following case lists will need
		 * to be modified or refactored.
		 */
		boolean authorized = false;
		UserPermission userPermission = null;

		// With no logged-in user, every command is refused without touching permissions.
		if (isUserLoggedIn()) {
			try {
				switch (command) {
				case "ajaxView" :
					// The view needs only read access on the backup view path.
					userPermission = new UserPermission("/admin/backup/view", Action.READ);
					break;
				case "ajaxBackup" :
					userPermission = new UserPermission("/admin/backup/view", Action.READ);
					// Taking a backup needs the same read permission as the view, but is
					// restricted to POST requests.
					setHttpAuthorizedMethods("POST");
					break;
				case "getBackupInfo" :
					// Backup info needs read access on the parent backup path rather than the view
					// path.
					userPermission = new UserPermission("/admin/backup", Action.READ);
					break;
				case "ajaxRestore" :
					// Restore is the only command that needs update access, and it is also limited
					// to POST.
					userPermission = new UserPermission("/admin/backup", Action.UPDATE);
					setHttpAuthorizedMethods("POST");
					break;
				default:
					// Unknown commands leave userPermission null, so no permission check runs and
					// false is returned.
					authorized = false;
				}

				// authorize signals denial by throwing, so reaching the next line means the
				// permission was granted.
				if (userPermission != null) {
					UserContext.authorize(userPermission);
					authorized = true;
				}
			} catch (Exception e) {
				// Denials are logged as warnings with the command name, and false is returned.
				logger.warn("Unauthorized (command: " + command + ").", e);
			}
		}
		return authorized;
	}

	/**
	 * Maps a scope element type constant to its display text; an unknown type falls back to its
	 * number as a string, e.g. type 7 gives "7".
	 */
	private static String getScopeType(int type) {
		switch(type) {
		case ScopeElement.TYPE_ADDRESS: return Messages.scope_address_type;
		case ScopeElement.TYPE_RANGE: return Messages.scope_range_type;
		case ScopeElement.TYPE_NETWORK: return Messages.scope_network_type;
		default: return String.valueOf(type);
		}
	}

	/**
	 * With no label prefix the source's own name is used. Otherwise the key is built from the mode
	 * and prefix, e.g. prefix "Foo" on a non-embedded source gives "labelConfigSummaryLinkedFoo".
	 */
	private static String getSourceLabel(SourceBean source, IWebContext ctx) {
		String who = source.getTypeLabelPrefix();
		if (who == null) {
			return source.getName();
		}
		String mode = "Embedded"; //$NON-NLS-1$
		if (!source.isEmbedded()) {
			mode = "Linked"; //$NON-NLS-1$
		}
		return ctx.bind("labelConfigSummary" + mode + who); //$NON-NLS-1$
	}

	/**
	 * Builds the network section: global host, domain and gateway rows, a name-services subgroup
	 * with DNS type and search entries, then one subgroup per network interface.
	 */
	private JSONArray getNetwork() throws JSONException {
		IWebContext ctx = getWebContext();
		NetworkGlobalBean globalBean = NetworkGlobalBean.getInstance();
		NetworkGlobal global = globalBean.getWrapped();
		JSONArray networkList = new JSONArray();
		JSONObject jsonNetwork = new JSONObject();
		jsonNetwork.put(GROUP, ctx.bind("labelConfigSummaryNetwork"));
		networkList.add(jsonNetwork);

		jsonNetwork = new JSONObject();
		jsonNetwork.put(ctx.bind("labelConfigSummaryNetworkHost"), global.getHostName());
		networkList.add(jsonNetwork);

		jsonNetwork = new JSONObject();
		jsonNetwork.put(ctx.bind("labelConfigSummaryNetworkDomain"), global.getDomainName());
		networkList.add(jsonNetwork);

		jsonNetwork = new JSONObject();
		jsonNetwork.put(ctx.bind("labelConfigSummaryNetworkGateway"), global.getDefaultGateway());
		networkList.add(jsonNetwork);

		jsonNetwork = new JSONObject();
		jsonNetwork.put(ctx.bind("labelConfigSummaryNetworkGatewayIf"), global.getDefaultGatewayIfName());
		networkList.add(jsonNetwork);
		// This object is filled only after the DNS value is worked out below and then becomes the
		// name-services subgroup header.
		jsonNetwork = new JSONObject();
		// NET DNS ...
		NetworkDnsBean dnsBean = NetworkDnsBean.getInstance();
		NetworkDns dns = dnsBean.getWrapped();

		// Any name service type other than DHCP is shown as static.
		String value = ctx.bind("labelNetdnsDnsStatic");
		if (dns.getNameServiceType() == NameServiceType.DHCP) {
			value = ctx.bind("labelNetdnsDnsDhcp");
		}

		jsonNetwork.put(SUBGROUP, ctx.bind("labelConfigSummaryNetworkNameServices"));
		networkList.add(jsonNetwork);

		jsonNetwork = new JSONObject();
		jsonNetwork.put(ctx.bind("labelConfigSummaryNetworkDNS"), value);
		networkList.add(jsonNetwork);

		jsonNetwork = new JSONObject();
		jsonNetwork.put(ctx.bind("labelConfigSummaryNetworkDHCPIf"), dns.getDhcpIfName());
		networkList.add(jsonNetwork);

		int i;
		int sz;

		List<String> servers = dns.getSearchServers();
		// Always emits at least three server rows: with one configured server, rows 1 and 2 go
		// past the list end.
		sz = Math.max(servers.size(), 3);
		for (i = 0; i < sz; i++) {
			// Need to be careful here, as we not sure how many values
			String server = null;
			// get() past the end throws and the exception is swallowed, leaving server null, so
			// padding rows hold null while configured blank entries show NOT_USED.
			try {
				server = servers.get(i);
				if (server == null || server.isEmpty()) {
					server = ctx.bind(NOT_USED);
				}
			} catch (Exception e) {}
			// Labels number from 0 and are capped at 3, so with five servers the fourth and fifth
			// rows share the label ending in 3.
			String label = String.format(ctx.bind("labelConfigSummaryNetworkDNS") + " %s", Math.min(i, 3));
			jsonNetwork = new JSONObject();
			jsonNetwork.put(label, server);
			networkList.add(jsonNetwork);
		}

		List<String> domains = dns.getSearchDomains();
		// Search domains follow the same padding and labeling rules as the servers above.
		sz = Math.max(domains.size(), 3);
		for (i = 0; i < sz; i++) {
			// Need to be careful here, as we not sure how many values
			String domain = null;
			try {
				domain = domains.get(i);
				if (domain == null || domain.isEmpty()) {
					domain = ctx.bind(NOT_USED);
				}
			} catch (Exception e) {}
			String label = String.format(ctx.bind("labelConfigSummaryNetworkDomain") + " %s", Math.min(i, 3));
			jsonNetwork = new JSONObject();
			jsonNetwork.put(label, domain);
			networkList.add(jsonNetwork);
		}

		i = 0;
		// The interface counter starts at 0 and the label number is capped at 6, so from the
		// seventh interface on every subgroup header shows 6.
		for (NetworkInterfaceBean nif : NetworkInterfaceBean.getInterfaces()) {
			NetworkInterface ni = nif.getWrapped();
			String assignment = ctx.bind("labelNetifAssignStatic");
			// Any assignment other than DYNAMIC is shown as static.
			if (ni.getAssignment() == Assignment.DYNAMIC) {
				assignment = ctx.bind("labelNetifAssignDynamic");
			}
			jsonNetwork = new JSONObject();
			String label = String.format(ctx.bind("labelNetworkIfName") + " %s ", Math.min(i++, 6));
			jsonNetwork.put(SUBGROUP, label);
			networkList.add(jsonNetwork);

			jsonNetwork = new JSONObject();
			jsonNetwork.put(ctx.bind("labelConfigSummaryNetworkIfName"),
					nif.getName() != null ? nif.getName() : ctx.bind(NOT_USED));
			networkList.add(jsonNetwork);

			jsonNetwork = new JSONObject();
			jsonNetwork.put(ctx.bind("labelConfigSummaryNetworkAssignment"), assignment);
			networkList.add(jsonNetwork);

			jsonNetwork = new JSONObject();
			jsonNetwork.put(ctx.bind("labelConfigSummaryNetworkStaticIP"),
						ni.getStaticAddress() != null ? ni.getStaticAddress(): ctx.bind(NOT_USED));
			networkList.add(jsonNetwork);

			jsonNetwork = new JSONObject();
			jsonNetwork.put(ctx.bind("labelConfigSummaryNetworkSubnet"),
					ni.getStaticSubnetMask() != null ? ni.getStaticSubnetMask() : ctx.bind(NOT_USED));
			networkList.add(jsonNetwork);
		}
		return networkList;
	}

	/**
	 * Scans the system health issues for the entry labeled with the discovery manager key and
	 * returns whether its message is exactly "OK". Returns false when no such entry exists.
	 */
	private boolean isTADDMRunning() {
		boolean result = false;
		List<SystemHealthBean.ServiceHealth> healthList = SystemHealthBean.getInstance().getIssues();
		for (int i = 0; i < healthList.size(); i++) {
			if (healthList.get(i).getLabel().equals("${i18n.labelSummaryDiscoManager}")) {
				return healthList.get(i).getMessage().equals("OK");
			}
		}
		return result;
	}

	/**
	 * Formats the schedule of the persistent job with the given pid; returns null when either the
	 * job or its schedule is missing, and callers show a disabled label in that case.
	 */
	private String getSchedule(String pid) {
		JobBean job = JobBean.getPersistentJob(pid);
		if (job != null) {
			Schedule s = job.getSchedule();
			if (s != null) {
				ScheduleFormat format = new ScheduleFormat();
				return format.format(s);
			}
		}
		return null;
	}

	/**
	 * Cuts everything from the first "_SC" onward when the name contains "_SCOPESET_", e.g.
	 * "dbCred_SCOPESET_Site" becomes "dbCred"; other names are returned unchanged.
	 */
	private String getCredentialRename(String credentialName) {
		String credentialRename = null;
		int index = 0;
		if (credentialName.contains("_SCOPESET_")) {
			index = credentialName.indexOf("_SC");
			credentialRename = credentialName.replace(credentialName.substring(index,
																credentialName.length()), "");
		} else {
			credentialRename = credentialName;
		}
		return credentialRename;
	}

	/**
	 * Cuts a fixed count of trailing characters, so it gives the base name only when the marker
	 * ends the name: "Site_HMCCrt_" (12 characters) minus 8 gives "Site", and "Site_VmwareCrt_"
	 * (15) minus 11 gives "Site".
	 */
	private String getScopeSetRename(String scopeSetName) {
		String scopeSetRename = null;
			if (scopeSetName.contains("_HMCCrt_")) {
				scopeSetRename = scopeSetName.substring(0, scopeSetName.length() - HMC_DYNAMIC_SCOPE_PRUNE_LENGTH);
			} else if (scopeSetName.contains("_VmwareCrt_")) {
				scopeSetRename = scopeSetName.substring(0, scopeSetName.length() - VMWARE_DYNAMIC_SCOPE_PRUNE_LENGTH);
			} else {
				scopeSetRename = scopeSetName;
			}
		return scopeSetRename;
	}

	/**
	 * Returns a one-entry {sub_subgroup: text} header naming the set with its enabled or disabled
	 * wording; if binding fails the error is logged and an empty object is returned.
	 */
	private JSONObject getScopeState(String setName, ScopeSet set) {
		JSONObject jsonScope = new JSONObject();
		String scopeGroup = "";
		scopeGroup = getScopeSetRename(setName);
		try {
			if (set.isEnabled()) {
				scopeGroup = NLS.bind(Messages.scope_group_enabled, getScopeSetRename(setName));
			} else {
				scopeGroup = NLS.bind(Messages.scope_group_disabled, getScopeSetRename(setName));
			}
			jsonScope.put(SUB_SUBGROUP, scopeGroup);
		} catch (Throwable t) {
			logger.error(Messages.unexpected_error, t);
		}
		return jsonScope;
	}

	/**
	 * Maps each scope element's label (renamed display name plus type text) to its external form.
	 * Elements whose labels collide overwrite each other, and a failure returns whatever was
	 * collected so far.
	 */
	private JSONObject getScopeList(String setName, ScopeSet set) {
		JSONObject jsonScope = new JSONObject();
		try {
			List<ScopeElement> scopes = set.getScopeElements();
			if (scopes != null) {
				for (ScopeElement scope: scopes) {
					String scopeElementName = scope.getDisplayName();
						String val = NLS.bind(Messages.scope_group_scope_label,
									  getScopeSetRename(scopeElementName), getScopeType(scope.getType()));
						jsonScope.put(val, scope.toExternalForm());
				}
			}
		} catch (Throwable t) {
			logger.error(Messages.unexpected_error, t);
		}
		return jsonScope;
	}

	/**
	 * Splits the scope list into one single-entry object per key so each scope becomes its own
	 * row; the list is rebuilt by calling getScopeList again for each key.
	 */
	private JSONArray getSingleObject(String setName, ScopeSet set) throws JSONException {
		JSONObject jsonScope = new JSONObject();
		JSONArray scopeList = new JSONArray();
		Iterator keys = getScopeList(setName, set).keys();
			while (keys.hasNext()) {
				jsonScope = new JSONObject();
				String currentDynamicKey = (String)keys.next();
				jsonScope.put(currentDynamicKey, getScopeList(setName, set).get(currentDynamicKey));
				scopeList.add(jsonScope);
			}
		return scopeList;
	}

	/**
	 * Splits scope sets into three groups by name marker and emits them in a fixed order (general,
	 * then the _HMCCrt_ group, then the _VmwareCrt_ group) whatever the order returned by the
	 * model.
	 */
	private JSONArray getScopes() throws JSONException {

		IWebContext ctx = getWebContext();
		// The model helper is opened before the try, and the finally block closes it on every path
		// once the try is entered.
		ModelApiHelper api = new ModelApiHelper();
		api.open();
		JSONArray scopeList = new JSONArray();
		JSONObject jsonScope = new JSONObject();
		jsonScope.put(GROUP, ctx.bind("labelConfigSummaryScopeSets"));
		scopeList.add(jsonScope);
		JSONArray generalScopeList = new JSONArray();
		JSONArray hmcScopeList = new JSONArray();
		JSONArray vmwareScopeList = new JSONArray();
		try {
			List<ScopeSet> sets = api.getScopeSets(true);
			// Each flag makes its subgroup header appear once, before the first set of that kind,
			// and not at all when no such set exists.
			boolean checkGeneralScopeSet = false;
			boolean checkHMCDynamicScopeSet = false;
			boolean checkVMwareDynamicScopeSet = false;
			if (sets != null && !sets.isEmpty()) {
				for (ScopeSet set : sets) {
					String setName = set.getDisplayName();
					// General sets are those with neither dynamic marker in their display name.
					if (!setName.contains("_HMCCrt_") && !setName.contains("_VmwareCrt_")) { // general scope set
						jsonScope = new JSONObject();
						if (!checkGeneralScopeSet) {
							jsonScope.put(SUBGROUP,
								ctx.bind("labelConfigSummaryGeneralDiscoveryScopeSets"));
							generalScopeList.add(jsonScope);
							checkGeneralScopeSet =  true;
						}
						generalScopeList.add(getScopeState(setName, set));
						// Scope lists with two or more entries are split into one row per scope;
						// smaller ones, including empty lists, are added as a single object.
						if (getScopeList(setName, set).size() > SCOPE_SET_SIZE) {
							generalScopeList.addAll(getSingleObject(setName, set));
						}  else {
							generalScopeList.add(getScopeList(setName, set));
						}
					} else if (setName.contains("_HMCCrt_")) { // HMC dynamic scope set
						// Only top-level _HMCCrt_ sets are listed; names with the "_AIX_HMCCrt_",
						// "_LINUX_HMCCrt_" or "_VIOS_HMCCrt_" markers are left out.
						if (!setName.contains("_AIX_HMCCrt_") && !setName.contains("_LINUX_HMCCrt_") // exclusion of subscope
								&& !setName.contains("_VIOS_HMCCrt_")) {
							jsonScope = new JSONObject();
							if (!checkHMCDynamicScopeSet) {
								jsonScope.put(SUBGROUP,
									ctx.bind("labelConfigSummaryHMCDynamicScopeSets"));
								hmcScopeList.add(jsonScope);
								checkHMCDynamicScopeSet = true;
							}
							hmcScopeList.add(getScopeState(setName, set));
							if (getScopeList(setName, set).size() > SCOPE_SET_SIZE) {
								hmcScopeList.addAll(getSingleObject(setName, set));
							} else {
								hmcScopeList.add(getScopeList(setName, set));
							}
						}
					} else if (setName.contains("_LINUX_VmwareCrt") ||
					setName.contains("_WINDOWS_VmwareCrt_")) {
						// exclusion of Linux and Windows subscopes
						continue;
					} else { // vmware dynamic scope set
						// Sets reaching this branch contain "_VmwareCrt_" but not the Linux or
						// Windows subset markers skipped just above.
						jsonScope = new JSONObject();
						if (!checkVMwareDynamicScopeSet) {
							jsonScope.put(SUBGROUP,
								ctx.bind("labelConfigSummaryVMwareDynamicScopeSets"));
							vmwareScopeList.add(jsonScope);
							checkVMwareDynamicScopeSet = true;
						}
						vmwareScopeList.add(getScopeState(setName, set));
						if (getScopeList(setName, set).size() > SCOPE_SET_SIZE) {
							vmwareScopeList.addAll(getSingleObject(setName, set));
						} else {
							vmwareScopeList.add(getScopeList(setName, set));
						}
					}
				}
				// Groups are appended only when the model returned at least one set; otherwise the
				// section holds just its header.
				scopeList.addAll(generalScopeList);
				scopeList.addAll(hmcScopeList);
				scopeList.addAll(vmwareScopeList);
			}
		} catch (Throwable t) {
			// Errors are logged and the section is returned as far as it was built, so the view
			// still succeeds.
			logger.error(Messages.unexpected_error, t);
		} finally {
			api.close();
		}
		return scopeList;
	}

	/**
	 * Wraps one credential as {label + "_credential": user name}, with NOT_USED standing in for a
	 * null user.
	 */
	private JSONObject getUserNamesForCredentials(String user, String label, IWebContext ctx) {

		JSONObject jsonCreds = new JSONObject();
		try {
			if (user == null) {
				user = ctx.bind(NOT_USED);
			}
			StringBuffer sb = new StringBuffer();
			sb.append(user);
			jsonCreds = new JSONObject();
			jsonCreds.put(label + "_credential", sb.toString());
		} catch (Throwable t) {
			logger.error(Messages.unexpected_error, t);
		}
		return jsonCreds;
	}

	/**
	 * For each HMC scope set name, collects the credentials whose names contain it, ordered by
	 * marker: "_HMC_HMCCrt_" first, then "_AIX_HMCCrt_", "_LINUX_HMCCrt_" and "_VIOS_HMCCrt_".
	 * Credentials matching none of these are dropped.
	 */
	private JSONArray getOrderedDynamicHmcCredentials(Set<String> hmcScopeSetNames, ArrayList<String>
														hmcScopeSetCredentialNames) {
		JSONArray dynamicHMCCredentials = new JSONArray();
		JSONArray aixCredentials = new JSONArray();
		JSONArray hmcCredentials = new JSONArray();
		JSONArray linuxCredentials = new JSONArray();
		JSONArray viosCredentials = new JSONArray();
		for (String scopeSetName: hmcScopeSetNames) {
			for (String credential: hmcScopeSetCredentialNames) {
				if (credential.contains(scopeSetName)) {
					if (credential.contains("_HMC_HMCCrt_")) {
						hmcCredentials.add(credential);
					} else if (credential.contains("_AIX_HMCCrt_")) {
						aixCredentials.add(credential);
					} else if (credential.toString().contains("_LINUX_HMCCrt_")) {
						linuxCredentials.add(credential);
					} else if (credential.toString().contains("_VIOS_HMCCrt_")) {
						viosCredentials.add(credential);
					}
				}
			}
			// The per-kind lists are flushed and cleared after each scope set, so credentials stay
			// grouped by scope set; the order of the sets follows the HashSet.
			dynamicHMCCredentials.addAll(hmcCredentials);
			dynamicHMCCredentials.addAll(aixCredentials);
			dynamicHMCCredentials.addAll(linuxCredentials);
			dynamicHMCCredentials.addAll(viosCredentials);
			hmcCredentials.clear();
			aixCredentials.clear();
			linuxCredentials.clear();
			viosCredentials.clear();

		}
		return dynamicHMCCredentials;

	}

	/**
	 * Same grouping for the _VmwareCrt_ credentials, per scope set: "_VMWARE_VmwareCrt_", then
	 * Linux, then Windows.
	 */
	private JSONArray getOrderedDynamicVMwareCredentials(Set<String> vmWareScopeSetNames,
										ArrayList<String> vmWareScopeSetCredentialNames) {
		JSONArray dynamicVMwareEsxiCredentials = new JSONArray();
		JSONArray vmwareEsxi = new JSONArray();
		JSONArray vmwareLinux = new JSONArray();
		JSONArray vmwareWindows = new JSONArray();
		for (String scopeSetName: vmWareScopeSetNames) {
			for (String credential: vmWareScopeSetCredentialNames) {
				if (credential.contains(scopeSetName)) {
					if (credential.contains("_VMWARE_VmwareCrt_")) {
						vmwareEsxi.add(credential);
					} else if (credential.contains("_LINUX_VmwareCrt")) {
						vmwareLinux.add(credential);
					} else if (credential.contains("_WINDOWS_VmwareCrt_")) {
						vmwareWindows.add(credential);
					}
				}
			}
			// Clearing after each scope set keeps one set's credentials from carrying over into
			// the next.
			dynamicVMwareEsxiCredentials.addAll(vmwareEsxi);
			dynamicVMwareEsxiCredentials.addAll(vmwareLinux);
			dynamicVMwareEsxiCredentials.addAll(vmwareWindows);
			vmwareEsxi.clear();
			vmwareLinux.clear();
			vmwareWindows.clear();
		}
		return dynamicVMwareEsxiCredentials;
	}

	/**
	 * Builds the credentials section. The first pass sorts access entries by name marker and
	 * records user names and scope set names. The second pass walks the credentials in display
	 * order and inserts subgroup headers as each scope set or kind begins.
	 */
	private JSONArray getCredentials() throws JSONException {
		ModelApiHelper api = new ModelApiHelper();
		IWebContext ctx = getWebContext();
		JSONArray credList = new JSONArray();
		JSONObject jsonCreds = new JSONObject();
		JSONArray consolidatedCredentialList = new JSONArray();
		JSONArray generalScopeSetCredentialList = new JSONArray();
		JSONArray hmcScopeSetCredentialList = new JSONArray();
		JSONArray vmwareScopeSetCredentialList = new JSONArray();
		ArrayList<String> hmcScopeSetCredentialNames = new ArrayList<String>();
		ArrayList<String> vmWareScopeSetCredentialNames = new ArrayList<String>();
		ArrayList<String> generalScopeSetCredentialNames = new ArrayList<String>();
		Set<String> hmcScopeSetNames = new HashSet<String>();
		Set<String> vmWareScopeSetNames = new HashSet<String>();
		// Holds the dynamic scope set names that still need a subgroup header; names are removed
		// as their headers are emitted.
		Set<String> ScopesNames = new HashSet<String>();
		jsonCreds.put(GROUP, ctx.bind("labelConfigSummaryDiscoCreds"));
		credList.add(jsonCreds);
		try {
			api.open();
			List<AccessEntry> beans = api.getAccessEntries();
			// Keyed by display name, so entries with the same name keep the last user seen.
			HashMap<String, String> credentialsAndUserNames = new HashMap<String, String>();

			// Per-kind header flags; they are reset whenever a new top-level dynamic scope set
			// header is emitted, so each set gets its own kind headers.
			boolean aixSubgroup = false;
			boolean linuxSubgroup = false;
			boolean viosSubgroup = false;
			boolean vmLinuxSubgroup = false;
			boolean vmWindowsSubgroup = false;

			if (beans != null && !beans.isEmpty()) {
				for (AccessEntry bean : beans) {
					String beanName = bean.getDisplayName();
					String user = bean.getUserName();
					// Every _HMCCrt_ credential is kept, but only "_HMC_HMCCrt_" ones add a scope
					// set name, taken from the renamed display name of their scope restriction.
					if (beanName.contains("_HMCCrt_")) {
						// store all dynamic scope set credentials for HMC
						hmcScopeSetCredentialNames.add(beanName);
						if (beanName.contains("_HMC_HMCCrt_")) {
							ScopeSet scope = bean.getScopeRestriction();
							String scopeName = scope.getDisplayName();
							// store all dynamic scope sets corresponding to HMC
							hmcScopeSetNames.add(getScopeSetRename(scopeName));
						}
					} else if (beanName.contains("_VmwareCrt_")) {
						// store all dynamic scope set credentials for VMware
						vmWareScopeSetCredentialNames.add(beanName);
						if (beanName.contains("_VMWARE_VmwareCrt_")) {
							ScopeSet scope = bean.getScopeRestriction();
							String scopeName = scope.getDisplayName();
							// store all dynamic scope sets corresponding to VMware
							vmWareScopeSetNames.add(getScopeSetRename(scopeName));
						}
					} else {
						// store all general scope set credentials
						generalScopeSetCredentialNames.add(beanName);
					}
					// User names are recorded for every entry, whatever its group.
					credentialsAndUserNames.put(beanName, user);
				}
				ScopesNames.addAll(hmcScopeSetNames);
				ScopesNames.addAll(vmWareScopeSetNames);
				boolean checkGeneralScopeSetCredentials = false;

				// Display order is the general credentials in model order, then the HMC group and
				// then the VMware group, as ordered by the two helpers; this order is what makes
				// the header insertion below work.
				consolidatedCredentialList.addAll(generalScopeSetCredentialNames);
				consolidatedCredentialList.addAll(getOrderedDynamicHmcCredentials(hmcScopeSetNames,
																hmcScopeSetCredentialNames));
				consolidatedCredentialList.addAll(getOrderedDynamicVMwareCredentials(vmWareScopeSetNames,
																vmWareScopeSetCredentialNames));
				for (Object obj: consolidatedCredentialList) {
					// A fresh iterator is created per credential, but names removed earlier stay
					// gone, so each scope set header is emitted at most once.
					Iterator<String> ScopeName = ScopesNames.iterator();
					String beanName = obj.toString();
						// The label uses the credential name with its "_SC…" tail removed by
						// getCredentialRename.
						String label = NLS.bind(Messages.scope_group_credential_label,
													getCredentialRename(beanName));
					// Names without "_SCOPESET_" are general; a general name containing
					// "_SCOPESET_" without a dynamic marker falls to the unknown-type log at the
					// end.
					if (!beanName.contains("_SCOPESET_")) { // general scope set credentials
						jsonCreds = new JSONObject();
						if (!checkGeneralScopeSetCredentials) {
							jsonCreds.put(SUBGROUP,
											ctx.bind("labelConfigSummaryGeneralDiscoCreds"));
							generalScopeSetCredentialList.add(jsonCreds);
							checkGeneralScopeSetCredentials = true;
						}
						generalScopeSetCredentialList.add(
								getUserNamesForCredentials(credentialsAndUserNames.get(beanName), label, ctx));
					} else if (beanName.contains("_HMCCrt_")) {
						// HMC dynamic scope set credentials
						if (beanName.contains("_HMC_HMCCrt_")) {
							jsonCreds = new JSONObject();
							// Finds the remaining scope set whose name directly precedes
							// "_HMC_HMCCrt_" in this credential and emits the scope set header and
							// the HMC sub-header for it.
							while (ScopeName.hasNext()) {
								String name = ScopeName.next();
								if (beanName.contains(name + "_HMC_HMCCrt_")) {
									jsonCreds.put(SUBGROUP,
										ctx.bind("labelConfigSummaryHMCDynamicCreds") + name);
									hmcScopeSetCredentialList.add(jsonCreds);
									jsonCreds = new JSONObject();
									jsonCreds.put(SUB_SUBGROUP,
										ctx.bind("labelConfigSummaryHMCDynamicHMCCreds"));
									// Removing the name keeps later credentials from producing a
									// duplicate scope set header.
									ScopeName.remove();
									// Resetting the kind flags lets the next scope set show its
									// own AIX, Linux and VIOS sub-headers.
									aixSubgroup = false;
									linuxSubgroup = false;
									viosSubgroup = false;
									hmcScopeSetCredentialList.add(jsonCreds);
								}
							}
						} else if (beanName.contains("_AIX_HMCCrt_")) {
							// Each kind sub-header is emitted once per scope set, before its first
							// credential.
							if (!aixSubgroup) {
								jsonCreds = new JSONObject();
								jsonCreds.put(SUB_SUBGROUP,
									ctx.bind("labelConfigSummaryHMCDynamicAIXCreds"));
								aixSubgroup = true;
								hmcScopeSetCredentialList.add(jsonCreds);
							}
						} else if (beanName.contains("_LINUX_HMCCrt_")) {
							if (!linuxSubgroup) {
								jsonCreds = new JSONObject();
								jsonCreds.put(SUB_SUBGROUP,
									ctx.bind("labelConfigSummaryHMCDynamicLINUXCreds"));
								linuxSubgroup = true;
								hmcScopeSetCredentialList.add(jsonCreds);
							}
						} else if (beanName.contains("_VIOS_HMCCrt_")) {
							if (!viosSubgroup) {
								jsonCreds = new JSONObject();
								jsonCreds.put(SUB_SUBGROUP,
									ctx.bind("labelConfigSummaryHMCDynamicVIOSCreds"));
								viosSubgroup = true;
								hmcScopeSetCredentialList.add(jsonCreds);
							}
						}
						// The credential row is added after any header, for every _HMCCrt_
						// credential whatever its kind.
						hmcScopeSetCredentialList.add(getUserNamesForCredentials(
													credentialsAndUserNames.get(beanName), label, ctx));
					} else if (beanName.contains("_VmwareCrt_")) {
						// Works the same way as the HMC branch, keyed on "_VMWARE_VmwareCrt_" and
						// resetting only the Linux and Windows flags.
						if (beanName.contains("_VMWARE_VmwareCrt_")) {
							jsonCreds = new JSONObject();
							while (ScopeName.hasNext()) {
								String name = ScopeName.next();
									if (beanName.contains(name + "_VMWARE_VmwareCrt_")) {
										jsonCreds.put(SUBGROUP,
											ctx.bind("labelConfigSummaryVMwareDynamicCreds") + name);
										vmwareScopeSetCredentialList.add(jsonCreds);
										jsonCreds = new JSONObject();
										jsonCreds.put(SUB_SUBGROUP, ctx.bind(""
															+ "labelConfigSummaryVMwareDynamicVcenterEsxiCreds"));
										ScopeName.remove();
										vmLinuxSubgroup = false;
										vmWindowsSubgroup = false;
										vmwareScopeSetCredentialList.add(jsonCreds);
									}
								}
						} else if (beanName.contains("_LINUX_VmwareCrt")) {
							if (!vmLinuxSubgroup) {
								jsonCreds = new JSONObject();
								jsonCreds.put(SUB_SUBGROUP,
									ctx.bind("labelConfigSummaryVMwareDynamicLinuxCreds"));
								vmLinuxSubgroup = true;
								vmwareScopeSetCredentialList.add(jsonCreds);
							}
						} else if (beanName.contains("_WINDOWS_VmwareCrt_")) {
							if (!vmWindowsSubgroup) {
								jsonCreds = new JSONObject();
								jsonCreds.put(SUB_SUBGROUP,
									ctx.bind("labelConfigSummaryVMwareDynamicWindowsCreds"));
								vmWindowsSubgroup = true;
								vmwareScopeSetCredentialList.add(jsonCreds);
							}
						}
						// Every _VmwareCrt_ credential gets its row after any header emitted for
						// it.
						vmwareScopeSetCredentialList.add(getUserNamesForCredentials(
														credentialsAndUserNames.get(beanName), label, ctx));
					} else {
						// Names containing "_SCOPESET_" but neither dynamic marker are logged and
						// left out of the section.
						logger.error("unknown bean type: " + beanName);
					}
				}
				// The three groups are appended in fixed order, and only when the model returned
				// access entries.
				credList.addAll(generalScopeSetCredentialList);
				credList.addAll(hmcScopeSetCredentialList);
				credList.addAll(vmwareScopeSetCredentialList);

			}
		} catch (Throwable t) {
			logger.error(Messages.unexpected_error, t);
		} finally {
			api.close();
		}
		// On failure the section is returned with whatever was appended, at least its group
		// header.
		return credList;
	}
}
