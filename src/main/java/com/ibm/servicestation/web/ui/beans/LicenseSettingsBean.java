/*
 * Reads and writes the license acceptance record stored in the configuration entry named by its
 * pid. Values are held under two keys: the acceptance time in milliseconds and the release that
 * was accepted. accept sets both keys and logs the stored time, and delete clears only the time.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.DateTimeFormat;

import java.lang.invoke.MethodHandles;

public class LicenseSettingsBean extends ConfigAdminDesignateBean
{

    static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022"; //$NON-NLS-1$

    private static Log logger = Log.getLog( MethodHandles.lookup().lookupClass() );

    private static final String DEFAULT_LICENSE_SETTINGS_PID = "com.ibm.servicestation.license";

    private static final String LICENSE_ACCEPTANCE_TIMESTAMP = "licenseAcceptanceTime";

    private static final String LICENSE_TSA_RELEASE = "licenseAcceptanceRelease";

    /**
     * Uses the fixed default pid, so every caller works on the same stored record.
     */
    public static LicenseSettingsBean getLicenseSettings()
    {
        return new LicenseSettingsBean( DEFAULT_LICENSE_SETTINGS_PID );
    }

    public Long getLicenseAcceptanceTime()
    {
        // The cast requires the stored value to be a Long, or null when nothing has been accepted.
        return ( Long )this.get( LICENSE_ACCEPTANCE_TIMESTAMP );
    }

    public String getAcceptedLicenseRelease()
    {
        return ( String )this.get( LICENSE_TSA_RELEASE );
    }

    public LicenseSettingsBean( String pid )
    {
        super( pid );
    }

    public void accept( String tsaRelease )
    {
        this.put( LICENSE_ACCEPTANCE_TIMESTAMP, System.currentTimeMillis() );
        this.put( LICENSE_TSA_RELEASE, tsaRelease );
        // Reads the value back from the store and formats it for the log, so the logged time is
        // the one that was actually stored.
        logger.info( DateTimeFormat.Compact.format( this.get( LICENSE_ACCEPTANCE_TIMESTAMP ) ) );
    }

    public void delete()
    {
        // Only the timestamp is cleared; the accepted release value stays stored.
        this.put( LICENSE_ACCEPTANCE_TIMESTAMP, null );
    }

}
