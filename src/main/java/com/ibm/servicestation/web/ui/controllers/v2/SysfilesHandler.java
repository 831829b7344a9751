/*
 * Lets the System Files tab show and replace the two fixed files listed in FILES. _getSysFiles
 * reads each file into a JSON array of path and text entries. _ajaxUpdate writes the submitted
 * text to a temporary file under /home/tsa, gives it root ownership and mode 644, passes the
 * target path and the temp path to FileHelper.moveUsingRoot, and then writes an audit entry. Every
 * command, reading included, needs update permission on /debug/sysfiles.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.IAuditLogConstants;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.text.TextDocument;
import com.ibm.servicestation.text.TextDocumentException;
import com.ibm.servicestation.updatebase.IUpdateConstants;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.osgi.util.NLS;

/**
 * Handler class for System Files tab.
 * <p>
 */
public class SysfilesHandler extends AbstractHandler implements IUpdateConstants, IAuditLogConstants {

    /**
     * Eye-Catcher
     */
    public static final String COPYRIGHT = "Example Vendor Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Vendor 2011, 2022";

    private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    private static final String I18N_NOT_ACQUIRED = "labelSystemFileNotAcquired"; //$NON-NLS-1$
    private static final String I18N_UPDATED      = "labelSystemFileUpdated"; //$NON-NLS-1$
    private static final String I18N_NOT_UPDATED  = "labelSystemFileNotUpdated"; //$NON-NLS-1$

    private static final String SYSTEM_FILES = "sysFiles"; //$NON-NLS-1$
    private static final String TEXT         = "text"; //$NON-NLS-1$

    private static final String PATH         = "path"; //$NON-NLS-1$
    private static final String TSA_TMP_FILE = "tsaTmpConfFile.conf"; //$NON-NLS-1$
    private static final String TSA_HOME     = "/home/tsa"; //$NON-NLS-1$
    private static final String PERMISSION_MODE = "644"; //$NON-NLS-1$
    private static final String ROOT = "root"; //$NON-NLS-1$
    /**
     * Whitelist of editable paths; _ajaxUpdate accepts a path only if it matches one entry
     * exactly, and _getSysFiles returns the files in this order.
     */
    private static final String[] FILES = {"/etc/hosts", "/etc/resolv.conf"}; //$NON-NLS-1$ //$NON-NLS-2$


    /**
     * Constructor
     *
     * @param controller the controller
     */
    public SysfilesHandler(V2Controller controller) {
        super(controller);
    }


    /**
     * AJAX update.
     *
     * @param ajaxResponse an AjaxResponse object
     */
    public void _ajaxUpdate(AjaxResponse ajaxResponse) throws JSONException {
        String text = getHttpParameter(TEXT);
        String path = getHttpParameter(PATH);
        IWebContext ctx = getWebContext();
        boolean success = true;
        File tmpFile = null;
        try {
            // only the listed system files may be replaced
            if (text != null && !text.isEmpty() && path != null && !path.isEmpty() && Arrays.asList(FILES).contains(path)) {
                // Reached only when text and path are both non-empty and the path is in FILES;
                // otherwise the else branch reports not updated. For example "/etc//hosts" fails
                // the exact match.
                tmpFile = new File(TSA_HOME + File.separator + TSA_TMP_FILE);
                // A temp file left from an earlier request is removed first, so the new text goes
                // into a freshly created file.
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                TextDocument doc = new TextDocument(tmpFile.getPath());
                // Windows line endings become Unix ones before writing, e.g. "a\r\nb" is written
                // as "a\nb".
                doc.setText(text.replaceAll("\\r\\n", "\n")); //$NON-NLS-1$ //$NON-NLS-2$

                // Owner and mode are set on the temp file before the move, so they are already in
                // place when it reaches the system path.
                FileHelper.changeOwner(tmpFile.getPath(), ROOT, ROOT);
                FileHelper.chmod(tmpFile.getPath(), PERMISSION_MODE);

                FileHelper.moveUsingRoot (path, tmpFile.getPath());
                // The audit entry records the temp file's path from doc and the length of the text
                // as received, counted before the CRLF conversion.
                AuditLog.instance().log(0, "labelServiceUpdated", //$NON-NLS-1$
                                                       doc.getPath(), text.length() + " chars."); //$NON-NLS-1$
                ajaxResponse.info(ctx.bind(I18N_UPDATED));
            }
            else {
                success = false;
                // This branch covers empty text as well as an empty or unlisted path.
                logger.error(Messages.unexpected_error, new IllegalArgumentException("No text")); //$NON-NLS-1$
                ajaxResponse.error(ctx.bind(I18N_NOT_UPDATED));
            }
        }
        catch (Throwable t) {
            logger.error(NLS.bind(Messages.unexpected_error, path), t);
            ajaxResponse.error(ctx.bind(I18N_NOT_UPDATED));
            success = false;
        }
        finally {
            // Runs on every outcome; if the temp file is already gone after the move, File.delete
            // just returns false.
            if (tmpFile != null) {
                tmpFile.delete();
                tmpFile = null;
            }
        }
        ajaxResponse.setSuccess(success);
    }   //  _ajaxUpdate()




    /**
     * Fill the response with the path and content of each editable system file.
     *
     * @param ajaxResponse an AjaxResponse object
     */
    public void _getSysFiles(AjaxResponse ajaxResponse) throws JSONException, TextDocumentException {
        JSONArray files = new JSONArray();
        JSONObject json = null;

        boolean success = true;
        // Reads each listed file; a TextDocumentException is not caught here and leaves the method
        // before any payload or success flag is set.
        for (String systemFilePath: FILES) {
            TextDocument doc = new TextDocument(systemFilePath);
            json = new JSONObject();
            json.put(PATH, systemFilePath);
            json.put(TEXT, doc.getText());
            files.add(json);
        }
        // Failure is reported only when no entry was added to the array.
        if (files.isEmpty()) {
            ajaxResponse.error(getWebContext().bind(I18N_NOT_ACQUIRED));
            success = false;
        }
        ajaxResponse.addPayload(SYSTEM_FILES, files);
        ajaxResponse.setSuccess(success);
    }


    /**
     * Check the given command is authorized for this user
     *
     * @param command the command requested
     * @return <code>true</code> if the command is authorized
     */
    @Override
    public boolean authorizeCommand(String command) {

        boolean authorized = false;
        if (isUserLoggedIn()) {

            try {
                UserPermission permission = null;
                // The same UPDATE permission is required for every command name, including the
                // read done by _getSysFiles.
                permission = new UserPermission("/debug/sysfiles", Action.UPDATE);
                if (permission != null) {
                    UserContext.authorize(permission);
                    authorized = true;
                }
            }
            catch (Exception e) {
                logger.warn("Unauthorized (command: " + command + ").", e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return authorized;
    }   // authorizeCommand()

}
