/*
 * Serves the web UI's system update actions: checking whether an update is available, starting it,
 * and reporting the license level the update needs. When an action is not answered from the cache,
 * it looks up the update admin service through a short-lived OSGi ServiceTracker that a finally
 * block closes. Each action writes JSON payload and localized messages into the AjaxResponse and
 * sets the success flag last. A static cached UpdateContent links the calls: _getUpdate stores the
 * latest retrieved update, license-page requests to _getUpdate and _ajaxViewLicense reuse it
 * without querying the service, and _ajaxPerform clears it. Whether license acceptance is needed
 * comes from comparing the update's license version string with the accepted license release.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.AuditLogRecord;
import com.ibm.servicestation.audit.IAuditLogConstants;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.updatebase.IUpdateAdmin;
import com.ibm.servicestation.updatebase.IUpdateConstants;
import com.ibm.servicestation.updatebase.ReadmeGroupDetail;
import com.ibm.servicestation.updatebase.UpdateContent;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.LicenseSettingsBean;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Web UI business logic handler for system update related functions.
 */
public class UpdateHandler extends AbstractHandler implements IUpdateConstants, IAuditLogConstants {

    public static final String COPYRIGHT = "IBM Confidential\n" +
            "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
            "(C) Copyright IBM Corp. 2011, 2022";

    private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /**
     * These message keys are turned into localized text by the web context's bind. The
     * not-acquired key covers a missing update admin service or a failed update check. The
     * not-initiated key covers a failed update start, or a thrown error while reading the license
     * level.
     */
    private static final String I18N_NOT_ACQUIRED = "labelUpdateNotAcquired";
    private static final String I18N_INITIATED = "labelUpdateInitiated";
    private static final String I18N_INITIATED_WIZ = "labelUpdateInitiatedWizard";
    private static final String I18N_NOT_INITIATED = "labelUpdateNotInitiated";

    private static final String UPDATE_ATTR = "updates";
    /**
     * Because this field is static, one cached update is shared by every handler instance. It
     * holds the last update returned by _getUpdate until _ajaxPerform sets it back to null.
     */
    private static UpdateContent cachedUpdateContent = null;

    /**
     * Constructor.
     *
     * @param controller the owning controller
     */
    public UpdateHandler(V2Controller controller) {
        super(controller);
    }

    /**
     * Determine if an update to the Technical Support Appliance is available.
     * <p/>
     * JSON response output:
     * <ul>
     * <li><code>success = (true|false) <i>request status</i></code></li>
     * <li><code>final = true</code></li>
     * <li><code>messages[n|text] = <i>localized message texts</i></code></li>
     * <li><code>payload[updates|JSONObject]</code>
     * <ul>
     * <li><code>   ...see {@link UpdateHandler#toJSON(UpdateContent)}...</code></li>
     * </ul>
     * </li>
     * </ul>
     *
     * @param ajaxResponse the response document being created
     */
    public void _getUpdate(AjaxResponse ajaxResponse) {

        final IWebContext ctx = getWebContext();
        UpdateContent update;
        boolean success = true;

        ctx.getEntityId();

        ServiceTracker<IUpdateAdmin, IUpdateAdmin> st = null;
        IUpdateAdmin ua = null;

        // Propagate the response of the setupWizard if it is set
        if (null != this.getHttpParameter("setupWizardEnabled") && this.getHttpParameter("setupWizardEnabled").equalsIgnoreCase("true")) {
            ajaxResponse.addPayload("setupWizardEnabled", "true");
        }

        // As with the wizard flag above, only a case-insensitive "true" is echoed back; an absent
        // parameter or any other value leaves the key out of the payload.
        if (null != this.getHttpParameter("setupWizardEnabledReboot") && this.getHttpParameter("setupWizardEnabledReboot").equalsIgnoreCase("true")) {
            ajaxResponse.addPayload("setupWizardEnabledReboot", "true");
        }

        // Only the presence of fromlicense matters here: any value, even an empty one, lets an
        // already cached update be served without contacting the service.
        String viewLicense = ctx.getParameter("fromlicense");

        try {
            if (viewLicense != null && cachedUpdateContent != null) {
                ajaxResponse
                        .addPayload(UPDATE_ATTR, toJSON(cachedUpdateContent));

                if (isViewLicenseRequired(cachedUpdateContent))
                    ajaxResponse.addPayload("licenseRequired", Boolean.TRUE);

            } else {

                // Each request gets a new tracker. open() must come before getService(), and the
                // finally block closes the tracker whether the lookup succeeded or not.
                st = new ServiceTracker<IUpdateAdmin, IUpdateAdmin>(Activator.context,
                        IUpdateAdmin.class.getName(), null);
                st.open();

                ua = st.getService();
                // A missing service is reported as a failure with the not-acquired message, but
                // unlike a thrown error it writes no audit record.
                if (ua == null) {
                    success = false;
                    logger.error(Messages.no_update_admin_found);

                    ajaxResponse.error(getWebContext().bind(I18N_NOT_ACQUIRED));

                } else {
                    update = ua.getUpdateContent("com.ibm.servicestation.update.servicestation");
                    if (update != null) {
                        ajaxResponse
                                .addPayload(UPDATE_ATTR, toJSON(update));
                        logger.debug("Update retrieved:\n" + update);

                        if (isViewLicenseRequired(update)) {
                            ajaxResponse.addPayload("licenseRequired", Boolean.TRUE);
                        }
                        // Caching happens only on this path, so later license-page requests and
                        // _ajaxViewLicense reuse the update returned here.
                        cachedUpdateContent = update;
                    } else {
                        // Having no update is not an error: success stays true and the response
                        // simply carries no updates payload.
                        logger.debug("No update retrieved");
                    }
                }
            }
        } catch (Throwable e) {
            // Catching Throwable also covers a JSONException from toJSON, so any failure during
            // the check ends with the not-acquired message and an audit record.
            success = false;
            logger.error(Messages.unexpected_error, e);

            IStatus status = new Status(IStatus.ERROR, "com.ibm.servicestation.web.ui", "labelAuditUpdateCheckFailed", e);
            AuditLogRecord rec = new AuditLogRecord(status);
            // ua is still null when the failure happened before the service was obtained; in that
            // case the audit record gets no child status from the update admin.
            if (ua != null) {
                IStatus error = ua.getUpdateError(e);
                if (error != null)
                    rec.addChild(new AuditLogRecord(error));
            }
            AuditLog.instance().log(rec);

            ajaxResponse.error(getWebContext()
                    .bind(I18N_NOT_ACQUIRED));
        } finally {
            if (st != null) {
                st.close();
            }
        }

        ajaxResponse.setSuccess(success);
    }

    /**
     * Perform a system update.
     * JSON response output:
     * <ul>
     * <li><code>success = (true|false) <i>request status</i></code></li>
     * <li><code>final = true</code></li>
     * <li><code>messages[n|text] = <i>localized message texts</i></code></li>
     * </ul>
     *
     * @param ajaxResponse the response document being created
     */
    public void _ajaxPerform(AjaxResponse ajaxResponse) {

        ServiceTracker<IUpdateAdmin, IUpdateAdmin> st = null;
        final String user = getUserName();
        IUpdateAdmin ua = null;
        boolean success = true;

        logger
                .debug("Update operation requested initiated by user \"" + user + "\"...");

        try {
            st = new ServiceTracker<IUpdateAdmin, IUpdateAdmin>(Activator.context,
                    IUpdateAdmin.class.getName(), null);
            st.open();

            ua = st.getService();
            if (ua == null) {
                // Throwing here sends a missing service down the same catch path as any other
                // failure, so the client receives the not-initiated message.
                throw new NullPointerException(
                        Messages.no_update_admin_found);
            }

            // perform update
            ua.performUpdate(user, "com.ibm.servicestation.update.servicestation", 0);
            // The audit entry is written only after performUpdate returns normally; a thrown error
            // skips it.
            AuditLog.instance().log(IStatus.OK, "labelAuditUpdateInitiated", new Object[]{user});

            String wizardEnabled = this.getHttpParameter("setupWizardEnabled");

            // The wizard variant of the "initiated" message is chosen only when setupWizardEnabled
            // is a case-insensitive "true".
            if (null != wizardEnabled && wizardEnabled.equalsIgnoreCase("true")) {
                ajaxResponse.info(getWebContext()
                        .bind(I18N_INITIATED_WIZ));
            } else {
                ajaxResponse.info(getWebContext()
                        .bind(I18N_INITIATED));
            }

        } catch (Throwable ex) {
            success = false;
            logger.error(Messages.unexpected_error, ex);

            ajaxResponse.error(getWebContext()
                    .bind(I18N_NOT_INITIATED));

        } finally {
            if (st != null) {
                st.close();
            }

        }
        // The cache is cleared after both success and failure, so the next _getUpdate asks the
        // service again rather than showing content from before the update request.
        cachedUpdateContent = null;
        logger.debug("...update operation request: finished.");
        ajaxResponse.setSuccess(success);
    }

    /**
     * Retrieve the license VRM of the available update.
     * JSON response output:
     * <ul>
     * <li><code>success = (true|false) <i>request status</i></code></li>
     * <li><code>final = true</code></li>
     * <li><code>messages[n|text] = <i>localized message texts</i></code></li>
     * <li><code>payload[updateLicenseVRM] = <i>license VRM of the update</i></code></li>
     * </ul>
     *
     * @param ajaxResponse the response document being created
     */
    public void _ajaxViewLicense(AjaxResponse ajaxResponse) {

        ServiceTracker<IUpdateAdmin, IUpdateAdmin> st = null;
        getUserName();
        IUpdateAdmin ua = null;
        boolean success = true;

        String target = "com.ibm.servicestation.update.servicestation";
        UpdateContent update;

        // A cached update is answered without opening a tracker, and success stays true. A lookup
        // through the service on the other branch does not fill the cache.
        if (cachedUpdateContent != null)
            ajaxResponse.addPayload("updateLicenseVRM", cachedUpdateContent.getLicenseVRM());
        else {
            try {
                st = new ServiceTracker<IUpdateAdmin, IUpdateAdmin>(Activator.context,
                        IUpdateAdmin.class.getName(), null);
                st.open();

                ua = st.getService();
                if (ua == null) {
                    success = false;
                    logger.error(Messages.no_update_admin_found);
                    ajaxResponse.error(getWebContext()
                            .bind(I18N_NOT_ACQUIRED));
                } else {
                    update = ua.getUpdateContent(target);

                    if (update != null) {
                        ajaxResponse.addPayload("updateLicenseVRM", update.getLicenseVRM());
                    } else {
                        logger.debug("No update retrieved");
                    }
                }
            } catch (Throwable ex) {
                success = false;
                logger.error(Messages.unexpected_error, ex);

                // Thrown errors report the not-initiated message here, while a missing service
                // reports not-acquired.
                ajaxResponse.error(getWebContext()
                        .bind(I18N_NOT_INITIATED));

            } finally {
                if (st != null) {
                    st.close();
                }

            }
        }
        ajaxResponse.setSuccess(success);
    }


    /**
     * Convert the update content into a JSON structured response.
     * <ul>
     * <li><code>payload[updates|JSONObject]</code>
     * <ul>
     * <li><code>version = <i>update version VRM</i></code></li>
     * <li><code>releaseDate = <i>UTC timestamp</i></code></li>
     * <li><code>readmeDetails[n|<i>readme details</i>]</code></li>
     * <ul>
     * <li><code> heading = <i>heading/section</i></code></li>
     * <li><code> date = <i>release date of the section</i></code></li>
     * <li><code> enhancements[n|<i>text</i>] = <i>enhancement that was added</i></code></li>
     *
     * @param update UpdateContent containing the update information.
     * @return Update object converted into a JSON representation.
     * @throws JSONException
     */
    private JSONObject toJSON(UpdateContent update) throws JSONException {

        JSONObject json = new JSONObject();
        JSONObject jsonDetails = new JSONObject();
        JSONArray enhancements = new JSONArray();
        JSONArray readmeDetails = new JSONArray();
        List<ReadmeGroupDetail> readmeList;
        ReadmeGroupDetail rgd;
        int x = 0;


        readmeList = update.getGroupDetail();

        // Builds one JSON object per readme group, in list order, each holding the heading, the
        // date and an array of that group's enhancement texts. An empty group list gives an empty
        // readmeDetails array.
        for (x = 0; x < readmeList.size(); x++) {
            rgd = readmeList.get(x);

            enhancements = new JSONArray();
            for (String text : rgd.getEnhancements()) {
                enhancements.add(text);
            }

            jsonDetails = new JSONObject();
            jsonDetails.put("heading", rgd.getHeading());
            jsonDetails.put("date", rgd.getDate());
            jsonDetails.put("enhancements", enhancements);

            readmeDetails.add(jsonDetails);
        }

        json.put("releaseDate", update.getDateTS());
        json.put("version", update.getVRM());
        json.put("readmeDetails", readmeDetails);

        return json;
    }

    /**
     * Always returns true. The method is matched by substring, so any command containing
     * ajaxPerform or ajaxViewLicense is limited to POST; other commands are left unchanged here.
     */
    @Override
    public boolean authorizeCommand(String cmd) {
        boolean retcode = true;

        if (cmd.contains("ajaxPerform")) {
            setHttpAuthorizedMethods("POST");

        } else if (cmd.contains("ajaxViewLicense")) {
            setHttpAuthorizedMethods("POST");

        }

        return retcode;

    }

    /**
     * Acceptance is required when the update carries a license level and either no license has
     * been accepted yet or the accepted release compares lower. For example, accepted "2.10.0"
     * against update "2.11.0" gives a negative comparison, so the result is true. An update
     * without a license level never requires acceptance.
     */
    private boolean isViewLicenseRequired(UpdateContent content) {
        boolean result = false;
        String updateLicenseVRM = null;
        updateLicenseVRM = content.getLicenseVRM();
        if (updateLicenseVRM != null) {
            LicenseSettingsBean licenseSettings = LicenseSettingsBean.getLicenseSettings();
            try {
                // An IOException from load leaves the result false, so a failure to read the
                // license settings does not prompt for acceptance.
                licenseSettings.load();
                String acceptedLicense = licenseSettings.getAcceptedLicenseRelease();
                if (acceptedLicense != null) {
                    if (compareVersion(acceptedLicense, updateLicenseVRM) < 0)
                        result = true;
                } else
                    result = true;
            } catch (IOException e) {
                // working with defaults - no action required.
            }
        }
        return result;
    }

    /*
     * compares two version strings:
     * returns +1 - ver1 > ver2
     * 0 - ver1 == ver2 (or either is null/empty)
     * -1 - ver1 < ver2
     */
    private int compareVersion(String ver1, String ver2) {
        int returnVal = 0;

        // Null or empty input compares as equal; for an empty accepted release this makes
        // isViewLicenseRequired return false.
        if ( ver1 == null || ver2 == null || ver1.length() == 0 || ver2.length() == 0 )
            return returnVal;

        // letters are replaced by zeros so the strings parse as versions
        String temp1 = ver1.replaceAll("[A-Za-z]", "0");
        String temp2 = ver2.replaceAll("[A-Za-z]", "0");

        Version v1 = new Version(temp1);
        Version v2 = new Version(temp2);

        // pad missing segments so every version has a qualifier
        if (v1.getQualifier() == "") {
            v1 = new Version(temp1.concat(".0"));
            if (v1.getQualifier() == "") {
                temp1 = v1.toString();
                v1 = new Version(temp1.concat(".0"));
            }
        }

        if (v2.getQualifier() == "") {
            v2 = new Version(temp2.concat(".0"));
            if (v2.getQualifier() == "") {
                temp2 = v2.toString();
                v2 = new Version(temp2.concat(".0"));
            }
        }

        // same base version: compare the qualifiers numerically
        if ((v1.getMajor() == v2.getMajor()) &&
                (v1.getMinor() == v2.getMinor()) &&
                (v1.getMicro() == v2.getMicro())) {
            // Qualifiers are compared as numbers because Version.compareTo compares them as
            // strings: "3" against "12" would rank 3 higher there, while here 3 < 12 gives -1.
            // When the base versions differ, only the sign of Version.compareTo is meaningful to
            // callers.
            long v1Q = Long.valueOf(v1.getQualifier());
            long v2Q = Long.valueOf(v2.getQualifier());
            if (v1Q == v2Q)
                returnVal = 0;
            else if (v1Q > v2Q)
                returnVal = 1;
            else
                returnVal = -1;
        }
        else
            returnVal = v1.compareTo(v2);
            
        logger.debug("v1: " + v1 + " v2: " + v2 + " Compare: " + returnVal);

        return returnVal;
    }
}
