package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.AccessControlException;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;

/**
 * The Class LicenseviewHandler.
 */
public class LicenseviewHandler extends AbstractHandler {

    /**
     * Only "getLicenseData" is mapped to a permission; every other command is refused without
     * consulting UserContext.
     */
    public static final String COPYRIGHT  = "IBM Confidential\n" +
        "Technical Support Appliance Version 2 Release 7 Modification 0\n" +
        "(C) Copyright IBM Corp. 2011, 2020";
    /** The logger */
    private final static Log logger =  Log.getLog(LicenseviewHandler.class);

    private static final String LICENSE_FILE_READ_ERR = "labelLicenseFileReadError"; //$NON-NLS-1$

    /*
     * Location of the updated licence files
     */
    private static final String TSA_LICENSE_DIRECTORY = "/opt/ibm/servicestation/workspace/tsalicense"; //$NON-NLS-1$

    /**
     * Instantiates a new licenseview handler.
     *
     * @param v2Controller the v2Controller
     */
    public LicenseviewHandler(V2Controller v2Controller) {
        super(v2Controller);
    }

    /* (non-Javadoc)
     * @see com.ibm.servicestation.web.ui.controllers.v2.AbstractHandler#authorizeCommand(java.lang.String)
     */
    @Override
    public boolean authorizeCommand(String command) {

        boolean result = false;
        UserPermission userPermission = null;

        switch (command) {
            case "getLicenseData":
                userPermission = new UserPermission("/admin/license", Action.READ);
                break;
            default:
                result = false;
                break;
        }

        // result is still false at this point, so this test reduces to whether the command was
        // mapped to a permission.
        if (!result && userPermission != null) {
            try {
                // UserContext.authorize signals denial by throwing AccessControlException, which
                // is turned into a false result.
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
            /*
             * Checking for updated license files. If exist, this will be used
             * otherwise the versions shipped are used.
             */
            boolean updatedLicenseExist = updatedLicenseExist();

            // The flag is computed once so that all four texts come from the same source, either
            // the updated directory or the bundle.
            ajaxResponse.addPayload("baseLicense", getLicenseText("LA_en", updatedLicenseExist).toString());
            ajaxResponse.addPayload("ibmLicenseText", getLicenseText("LI_en", updatedLicenseExist).toString());
            ajaxResponse.addPayload("noticesInfo", getLicenseText("non_ibm_license", updatedLicenseExist).toString());
            ajaxResponse.addPayload("nonIBMNoticesText", getLicenseText("notices", updatedLicenseExist).toString());
        }
        catch (IOException e) {
            logger.error(NLS.bind(Messages.license_file_read_error, e), e);
            ajaxResponse.error(ctx.bind(LICENSE_FILE_READ_ERR, e));
        }

        // success is not changed after a read failure, so the failure is carried only by the error
        // message, together with any payloads added before it.
        ajaxResponse.setSuccess(success);
    }

    /**
     * Check to see if updated license files exist.
     *
     * @return true if updated license files exist. False otherwise.
     */
    private boolean updatedLicenseExist() {

        File laEn = new File(TSA_LICENSE_DIRECTORY + File.separator + "LA_en"); //$NON-NLS-1$
        File liEn = new File(TSA_LICENSE_DIRECTORY + File.separator + "LI_en"); //$NON-NLS-1$
        File nonIbm = new File(TSA_LICENSE_DIRECTORY + File.separator + "non_ibm_license"); //$NON-NLS-1$
        File notices = new File(TSA_LICENSE_DIRECTORY + File.separator + "notices"); //$NON-NLS-1$

        // The updated directory is used only when all four files are present; if any one is
        // missing, every text falls back to the shipped copy.
        if (laEn.exists() &&
            liEn.exists() &&
            notices.exists() &&
            nonIbm.exists()) {

           return true;
        }

        return false;
    }

    /**
     * Read in the text from the updated license files OR versions shipped
     * with the appliance.
     *
     * @param licenseFile name of the license file to read
     * @param updatedLicenseExist whether the updated license files are used
     * @return filecontents
     * @throws IOException
     */
    private StringBuilder getLicenseText(String licenseFile, boolean updatedLicenseExist) throws IOException {

        String baseLicenseFile = null;
        BufferedReader in = null;

        if (!updatedLicenseExist) {
            // This path is resolved inside the web UI bundle through Bundle.getResource, not on
            // the file system.
            baseLicenseFile = "/app/resources/txt" + "/" + licenseFile; //$NON-NLS-1$ //$NON-NLS-2$
            Bundle bundle = Activator.getDefault().getBundle();
            URL url = bundle.getResource(baseLicenseFile);
            in = new BufferedReader(new InputStreamReader(url.openStream()));
        } else {
            File file = new File(TSA_LICENSE_DIRECTORY);
            baseLicenseFile = file.getAbsolutePath().toString() + File.separator + licenseFile;
            in = new BufferedReader(new FileReader(new File(baseLicenseFile)));
        }

        StringBuilder baseLicenseText = new StringBuilder();
        String inputLine;
        // readLine drops line terminators, so each line is rejoined with "\n"; CRLF input becomes
        // LF, the last line always ends with "\n", and an empty file gives an empty builder.
        while ((inputLine = in.readLine()) != null) {
            baseLicenseText.append(inputLine + "\n"); //$NON-NLS-1$
        }
        in.close();
        return baseLicenseText;
    }
}
