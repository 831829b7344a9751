package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.AuditLogRecord;
import com.ibm.servicestation.audit.IAuditLogConstants;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.updatebase.IUpdateAdmin;
import com.ibm.servicestation.updatebase.IUpdateConstants;
import com.ibm.servicestation.updatebase.UpdateContent;
import com.ibm.servicestation.utils.DateTimeFormat;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.LicenseSettingsBean;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.security.AccessControlException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The Class UpdatelicenseHandler.
 */
public class UpdatelicenseHandler extends AbstractHandler implements IUpdateConstants, IAuditLogConstants {

    public static final String COPYRIGHT  = "IBM Confidential\n" +
        "Technical Support Appliance Version 2 Release 7 Modification 0\n" +
        "(C) Copyright IBM Corp. 2011, 2020";
    /** The logger */
    private final static Log logger =  Log.getLog(MethodHandles.lookup().lookupClass());

    /*
     * Location of the updated licence files
     */
    private static final String TSA_LICENSE_DIRECTORY = "/opt/ibm/servicestation/workspace/tsalicense"; //$NON-NLS-1$

    /*
     * Directory to which updated installable content is downloaded
     */
    private static final String targetDownloadDirectory = "/opt/ibm/servicestation/workspace/ecc/downloads";//$NON-NLS-1$

    /**
     * Instantiates a new UpdatelicenseHandler.
     *
     * @param v2Controller the v2Controller
     */
    public UpdatelicenseHandler(V2Controller v2Controller) {
        super(v2Controller);
    }

    /* (non-Javadoc)
     * @see com.ibm.servicestation.web.ui.controllers.v2.AbstractHandler#authorizeCommand(java.lang.String)
     */
    @Override
    public boolean authorizeCommand(String command) {

        boolean result = false;
        UserPermission userPermission = null;

        // Both commands require only READ on /admin/license; any other command is refused.
        switch (command) {
            case "getLicenseData":
                userPermission = new UserPermission("/admin/license", Action.READ);
                break;
            case "ajaxAccept":
                userPermission = new UserPermission("/admin/license", Action.READ);
                break;
            default:
                result = false;
                break;
        }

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
     * Gets the license data.
     *
     * @param ajaxResponse the ajax response
     */
    public void _getLicenseData(AjaxResponse ajaxResponse) {
        IWebContext ctx = getWebContext();
        boolean success = true;

        try {
            // These texts come from the download directory, so they show the content awaiting
            // acceptance rather than the accepted copy kept in TSA_LICENSE_DIRECTORY.
            ajaxResponse.addPayload("baseLicense", getLicenseText("LA_en").toString());
            ajaxResponse.addPayload("ibmLicenseText", getLicenseText("LI_en").toString());
            ajaxResponse.addPayload("noticesInfo", getLicenseText("non_ibm_license").toString());
            ajaxResponse.addPayload("nonIBMNoticesText", getLicenseText("notices").toString());
        } catch (IOException e) {
            logger.error(NLS.bind(Messages.license_file_read_error, e), e);
            ajaxResponse.error(ctx.bind("labelLicenseFileReadError", e));
        }

        ajaxResponse.setSuccess(success);
    }

    /**
     * Read in the text from the installable content files in the download directory.
     *
     * @param licenseFile name of the license file to read
     * @return the file contents, or null if the file does not exist
     * @throws IOException
     */
    private StringBuilder getLicenseText(String licenseFile) throws IOException {
        // Stays null when the file is absent, so a missing file can be told apart from an empty
        // one, which yields an empty builder.
        StringBuilder updatedLicenseText = null;
        String baseLicenseFile = targetDownloadDirectory + File.separator + licenseFile;

        if (new File(baseLicenseFile).exists()) {
            BufferedReader in = new BufferedReader(new FileReader(
                new File(baseLicenseFile)));

            updatedLicenseText = new StringBuilder();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                updatedLicenseText.append(inputLine + "\n"); //$NON-NLS-1$
            }
            in.close();

        }
        else {
            logger.debug("No update license file retrieved..."); //$NON-NLS-1$
        }

        return updatedLicenseText;
    }


    /**
     * Accept the installable content license agreement.
     *
     * @param ajaxResponse the ajax response
     */
    public void _ajaxAccept(AjaxResponse ajaxResponse) {

        IWebContext ctx = getWebContext();
        boolean success = true;
        String updateLicenseVRM = null;

        // A VRM supplied with the request takes precedence; the update service is queried only
        // when the parameter is absent.
        String cachedLicenseVRM = ctx.getParameter("updateLicenseVRM");

        LicenseSettingsBean settings = LicenseSettingsBean.getLicenseSettings();

        if (cachedLicenseVRM != null) {
            updateLicenseVRM = cachedLicenseVRM;
        } else {
            ServiceTracker<IUpdateAdmin, IUpdateAdmin> st = null;
            IUpdateAdmin ua = null;

            try {
                // The tracker is opened for this request only and is closed in the finally block
                // whatever the outcome.
                st = new ServiceTracker<IUpdateAdmin, IUpdateAdmin>(Activator.context, IUpdateAdmin.class.getName(), null);
                st.open();

                ua = st.getService();
                if (ua == null) {
                    logger.error(Messages.no_update_admin_found);
                    ajaxResponse.error(ctx.bind("labelNoUpdateAdminFound"));
                    success = false;
                } else {
                    UpdateContent update = ua.getUpdateContent("com.ibm.servicestation.update.servicestation"); //$NON-NLS-1$

                    if (update != null) {
                        // If no update content is found, updateLicenseVRM stays null and is still
                        // passed to settings.accept below.
                        updateLicenseVRM = update.getLicenseVRM();
                    }
                }
            } catch (Throwable e) {
                success = false;
                logger.error(Messages.unexpected_error, e);
                IStatus status = new Status(IStatus.ERROR, "com.ibm.servicestation.web.ui", "labelAuditUpdateCheckFailed", e); //$NON-NLS-1$ //$NON-NLS-2$
                AuditLogRecord rec = new AuditLogRecord(status);
                IStatus error = ua.getUpdateError(e);
                if (error != null) {
                    rec.addChild(new AuditLogRecord(error));
                }
                AuditLog.instance().log(rec);
                ajaxResponse.error(ctx.bind("labelLicenseNotUpdated", e));
            } finally {
                if (st != null) {
                    st.close();
                }
            }
        }

        if (success) {
            try {
                // The acceptance is saved before any files are copied, so a later copy failure
                // leaves the acceptance recorded. Errors in this block are only logged and do not
                // change success.
                settings.accept(updateLicenseVRM);
                settings.save();

                /*
                 * Copies the updated license files to the required directory
                 * where they will be displayed when the license page is viewed
                 */
                File file = new File(TSA_LICENSE_DIRECTORY);

                // mkdir creates only the last directory level. An existing directory is emptied of
                // plain files first, so files no longer in the download directory are not carried
                // over.
                if (!file.exists()) {
                    file.mkdir();
                } else {
                    delete(file);
                }

                // The whole download directory is copied, including any subdirectories, not just
                // the four license files.
                copyLicenseFiles(new File(targetDownloadDirectory), file);

                Thread.sleep(1000);
                // The audit entry records the stored acceptance time in compact form together with
                // the accepted VRM.
                AuditLog.instance().log(0, "labelAuditLicenseAccepted", //$NON-NLS-1$
                        DateTimeFormat.Compact.format(settings.getLicenseAcceptanceTime()), updateLicenseVRM);
            } catch (Throwable t) {
                logger.error(Messages.unexpected_error, t);
            }
        }
        ajaxResponse.setSuccess(success);
    }

        /**
         * Deletes all plain files (not subdirectories) from the specified directory
         *
         * @param dir the directory whose files are deleted
         */
        private void delete(File dir) {
                // Only plain files are removed; subdirectories stay, and the copy that follows
                // writes into them.
                File files[] = dir.listFiles();

                for (File file : files) {
                        if (!file.isDirectory()) {
                                file.delete();
                        }
                }
        }

        /**
     * Copies the installable content license files from the download folder
     * to the required directory where they can be displayed to the user
         *
         * @param src the source file or directory
         * @param dest the destination file or directory
         */
        private void copyLicenseFiles(File src, File dest) throws IOException {

                /*
                 * Directories are copied recursively, plain files byte by byte
                 */
                if (src.isDirectory()) {

                        /*
                         * Create directory if it doesn't exist
                         */
                        if (!dest.exists()) {
                                // mkdir creates a single level, so the parent of dest must already
                                // exist.
                                dest.mkdir();
                        }

                        /*
                         * Recursive call copyLicenseFiles to copy the files under
                         * the specified download directory
                         */
                        String files[] = src.list();

                        for (String file : files) {
                                File srcFile = new File(src, file);
                                File destFile = new File(dest, file);
                                // Each entry keeps its name under dest, so the source tree is
                                // reproduced beneath the destination.
                                copyLicenseFiles(srcFile, destFile);
                        }
                } else {

                        InputStream in = new FileInputStream(src);
                        // FileOutputStream truncates an existing destination file, so a copied
                        // file replaces its earlier contents.
                        OutputStream out = new FileOutputStream(dest);

                        byte[] buffer = new byte[1024];
                        int length;
                        // With a non-empty buffer, read returns -1 only at end of stream and never
                        // 0. For example, a 2500-byte file is written in chunks of 1024, 1024 and
                        // 452 bytes.
                        while ((length = in.read(buffer)) > 0) {
                                out.write(buffer, 0, length);
                        }

                        in.close();
                        out.close();
                }
        }
}
