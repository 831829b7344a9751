package com.ibm.servicestation.platform.internal.adminconfig;

import com.ibm.servicestation.backup.IBackupProvider;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.platform.linux.Activator;
import com.ibm.servicestation.platform.linux.Messages;
import com.ibm.servicestation.product.IProductInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Backup for appliance version details
 * This retrieves the installed version of the appliance and stores it in the backup.
 */
public class ApplicationVersionConfiguration 
implements IBackupProvider
{

	static final String COPYRIGHT =                                                                                                            
		"Examplesoft Confidential\n"+
		"Technical Support Appliance Version 2 Release 11 Modification 0\n"+
	"(C) Copyright Examplesoft Ltd. 2011, 2022";
	private static Log logger =Log.getLog(MethodHandles.lookup().lookupClass());

	private static final String BACKUP_PATH = "backup/appversion";

	private static final String APPLIANCE_VER_FILE = BACKUP_PATH + "/appliance_version.conf";



	/**
	 * @see com.ibm.servicestation.backup.IBackupProvider#record(ZipOutputStream)
	 */
	@Override
	public void record(ZipOutputStream zip)
	throws Exception 
	{
		if (logger.isDebugEnabled()) {
			logger.debug(Messages.backup_record_begin);
		}

		// Any failure is logged and swallowed, so record never throws despite its signature, and
		// the backup goes on without this entry's content.
		try {
			// record appliance version
			ZipEntry appLogEntry = new ZipEntry(APPLIANCE_VER_FILE);
			ByteArrayOutputStream output = null;
			zip.putNextEntry(appLogEntry);
			Properties appProp = new Properties();
			output = new ByteArrayOutputStream();
			appProp.setProperty("APPLIANCE_VERSION", getTSAVersion());
			// A null comment still makes store write a timestamp comment line before the
			// APPLIANCE_VERSION line.
			appProp.store(output, null);
			try {
				zip.write(output.toByteArray());
			}
			finally {
				// Runs even if the write fails, so the entry is closed before the next provider
				// writes; close errors are ignored.
				try {
					zip.closeEntry();
					output.close();
				} catch (IOException e){}
			} //finish recording the application version
		} catch (Exception e){
			logger.error(NLS.bind(Messages.backup_record_error, e));
		}

		if (logger.isDebugEnabled()) {
			logger.debug(Messages.backup_record_end);
		}

	}

	/**
	 * @see com.ibm.servicestation.backup.IBackupProvider#prepare(ZipFile)
	 */
	@Override
	public IStatus prepare(ZipFile file)
	{
		// Nothing is restored from the archive; null is returned in place of a status.
		return null;
	}

	/**
	 * @see com.ibm.servicestation.backup.IBackupProvider#commit()
	 */
	@Override
	public void commit()
	{
	}

	/**
	 * @see com.ibm.servicestation.backup.IBackupProvider#rollback()
	 */  
	@Override
	public void rollback()
	{
	}

	/**
	 * Uses the first registered IProductInfo service. No service, or a null product version,
	 * yields "0.0.0".
	 */
	private String getTSAVersion()
	throws InvalidSyntaxException
	{
		// Gets the version from the product metadata, if available.
		// If not, it falls back to the default version.

		String tsaVersion = null;
		ServiceReference<?>[] refs = Activator.getContext()
				.getServiceReferences(IProductInfo.class.getName(), null);
		// getServiceReferences returns null, not an empty array, when no service matches.
		if (refs != null && refs.length > 0 && refs[0] != null) {
			IProductInfo pi = (IProductInfo)Activator.getContext().getService(refs[0]);
			tsaVersion = pi.getProductVersion();
		}
		if (tsaVersion == null) {
			// could not get the version from metadata, use the default version
			tsaVersion = getVersion();
		}

		return tsaVersion;
	}

	private String getVersion(){

		return "0.0.0";
	}

}
