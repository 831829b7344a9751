package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.AuditLogRecord;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.updatebase.IUpdateAdmin;
import com.ibm.servicestation.updatebase.UpdateContent;
import com.ibm.servicestation.utils.DateTimeFormat;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.ContactBean;
import com.ibm.servicestation.web.ui.beans.LicenseSettingsBean;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.security.AccessControlException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Shows the license texts and records acceptance. Once all four license files exist in the
 * download directory, they take precedence over the texts bundled with the UI.
 */
public class LicenseHandler extends AbstractHandler
{

  public static final String COPYRIGHT =
                 "Example Corp Confidential\n" + 
                 "Technical Support Appliance Version 2 Release 11 Modification 0\n" + 
                 "(C) Copyright Example Corp. 2011, 2022";
  private static final Log logger =
            Log.getLog(MethodHandles.lookup().lookupClass());

  private static final String I18N_NOT_UPDATED =
                                "labelLicenseNotUpdated"; // $NON-NLS-1$

  private static final String LICENSE_FILE_READ_ERR =
                                "labelLicenseFileReadError"; // $NON-NLS-1$
  
  private static final String IS_TSA_REGISTERED = "isTsaRegistered";

  private static final String TSA_LICENSE_DIRECTORY = "/opt/ibm/servicestation/workspace/tsalicense"; // $NON-NLS-1$
    
  private static final String targetDownloadDirectory = "/opt/ibm/servicestation/workspace/ecc/downloads";   // $NON-NLS-1$

  public LicenseHandler(V2Controller controller)
  {
    super(controller);
  }

  @Override
  public boolean authorizeCommand(String command)
  {
    boolean result = false;

    UserPermission userPermission = null;

    // Only ajaxDelete needs DELETE on /admin/license, and the other three commands need READ. An
    // unknown command leaves userPermission null and is refused.
    switch(command)
    {
      case "getLicenseData":
        // List and return the license files to the user interface
        userPermission = new UserPermission("/admin/license", Action.READ);
        break;
      case "ajaxAccept":
        // Check if contact information is saved, log event of license accepted
        userPermission = new UserPermission("/admin/license", Action.READ);
        break;
      case "ajaxAcceptUpdate":
        // copy the files to the tsalicense folder and log event of license accepted
        userPermission = new UserPermission("/admin/license", Action.READ);
        break;  
      case "ajaxDelete":
        // delete the license settings
        userPermission = new UserPermission("/admin/license", Action.DELETE);
        break;
      default:
        result = false;     
    }

    if(!result && userPermission != null)
    {
      try
      {
        // Only AccessControlException means "not allowed" here. Any other exception from authorize
        // reaches the caller.
        UserContext.authorize(userPermission);
        result = true;
      }
      catch(AccessControlException ace)
      {
        result = false;
      }
    }

    return result;
  }

  /**
   * Gather the license text for all files and return it in the response
   * @param ajaxResponse
   */
  public void _getLicenseData(AjaxResponse ajaxResponse)
  {
    IWebContext ctx = getWebContext();
    boolean success = true;

    // Get the license files and convert to a string
    try
    {       
      // When the full downloaded set is present, the license directory is emptied and refilled on
      // every call, before any text is read.
      if (downloadLicenseExist())
      {
        // downloadLicenseFiles exist so get those files instead of the base ones
        // the updatedLicenseExist() method will check for the tsalicense directory files
        try
        {
          File file = new File(TSA_LICENSE_DIRECTORY);
          //  Make sure the license directory exists
            if (!file.exists()) {
        file.mkdir();
            } else
              {
                //Files exist, delete before moving the new ones
                delete(file);
              }
            copyLicenseFiles(new File(targetDownloadDirectory), file);   
        }
        catch (Throwable e) 
        {
                  logger.error(Messages.unexpected_error, e);
        }
      }
           
      // One check covers all four reads, so the texts come either all from the license directory
      // or all from the bundle, never mixed.
      boolean updatedLicenseExist = updatedLicenseExist();

      // Each key is bound to the file named beside it. noticesInfo is read from non_ibm_license
      // and nonIBMNoticesText from notices.
      ajaxResponse.addPayload("baseLicense", this.getLicenseText("LA_en", updatedLicenseExist).toString());
      ajaxResponse.addPayload("ibmLicenseText", this.getLicenseText("LI_en", updatedLicenseExist).toString());
      ajaxResponse.addPayload("noticesInfo", this.getLicenseText("non_ibm_license", updatedLicenseExist).toString());
      ajaxResponse.addPayload("nonIBMNoticesText", this.getLicenseText("notices", updatedLicenseExist).toString());         
    }
    catch(IOException e)
    {
      // An IOException from any read skips the payloads that follow it.
      logger.error(NLS.bind(Messages.license_file_read_error, e), e);
      ajaxResponse.error(ctx.bind(LICENSE_FILE_READ_ERR, e));
       
    }

    ajaxResponse.setSuccess(success);
  }
  
  /**
   * Verify that the license files exist in the tsalicense folder
   * @return
   */
  private boolean updatedLicenseExist() 
  {
    File laEnFile = new File(TSA_LICENSE_DIRECTORY + File.separator + "LA_en");   // $NON-NLS-1$
    File liEnFile = new File(TSA_LICENSE_DIRECTORY + File.separator + "LI_en");   // $NON-NLS-1$
    File nonIBM = new File(TSA_LICENSE_DIRECTORY + File.separator + "non_ibm_license");   // $NON-NLS-1$
    File notices = new File(TSA_LICENSE_DIRECTORY + File.separator + "notices");   // $NON-NLS-1$
     
    // All four files must exist. A partial set counts as no updated license.
    if(laEnFile.exists() && liEnFile.exists() && notices.exists() && nonIBM.exists())
    {
      return true;  
    }
    return false;  
  }

  /**
   * Verify that the license files exist in the download folder
   * @return
   */
  private boolean downloadLicenseExist() 
  {
    File laEnFile = new File(targetDownloadDirectory + File.separator + "LA_en");   // $NON-NLS-1$
    File liEnFile = new File(targetDownloadDirectory + File.separator + "LI_en");   // $NON-NLS-1$
    File nonIBM = new File(targetDownloadDirectory + File.separator + "non_ibm_license");   // $NON-NLS-1$
    File notices = new File(targetDownloadDirectory + File.separator + "notices");   // $NON-NLS-1$
       
    if(laEnFile.exists() && liEnFile.exists() && notices.exists() && nonIBM.exists())
    {
      return true;  
    }
    return false;  
  }

  /**
   * Reads the text of the given license file.
   *
   * @param licenseFile Name of the file to use for StringBuilder
   * @param updatedLicenseExist True if there is an updated license (ecc)
   * @return String of the license text
   * @throws IOException
   */
  private StringBuilder getLicenseText(String licenseFile, boolean updatedLicenseExist ) throws IOException
  {
    String baseLicenseFile = null;
    BufferedReader in = null;
     
    // Bundled texts are read from the UI bundle's resources and updated texts from the license
    // directory. Both are decoded with the platform default charset.
    if(!updatedLicenseExist)
    {
      baseLicenseFile = "/app/resources/txt/" + licenseFile; // $NON-NLS-1$
      
      Bundle bundle = Activator.getDefault().getBundle();
      URL url = bundle.getResource(baseLicenseFile);
      in = new BufferedReader(new InputStreamReader(url.openStream()));         
    }
    else
    {
         
      File file = new File(TSA_LICENSE_DIRECTORY);
      baseLicenseFile = file.getAbsolutePath().toString() + File.separator + licenseFile; // $NON-NLS-1$
      in = new BufferedReader(new FileReader(new File(baseLicenseFile)));
    }
 
    StringBuilder builder = new StringBuilder();
    String inputLine;

    while ((inputLine = in.readLine()) != null)
    {
      // readLine drops the line ending, so every line, including the last, ends with a single
      // "\n".
      builder.append(inputLine + "\n");  // $NON-NLS-1$;
    }

    in.close();
    return builder;
  }

  /**
   * Accept the license and check for saved contact information
   * @param ajaxResponse
   */
  public void _ajaxAccept(AjaxResponse ajaxResponse)
  {
    IWebContext ctx = getWebContext();
    boolean success = true;
    boolean isTsaRegistered = false; 
      
    // The appliance counts as registered when the saved contact has a company. A failed load
    // counts as not registered.
    ContactBean contact = ContactBean.getDefaultContact();
    
    try
    {
      contact.load();
      if(contact.getCompany()!=null)
      {
        isTsaRegistered = true;
      }
    }
    catch(IOException e)
    {
      isTsaRegistered = false;
    }
    
    ajaxResponse.addPayload(IS_TSA_REGISTERED, isTsaRegistered);
    
    // If TSA is not registered, signal the web UI to show the wizard.
    if(!isTsaRegistered)
    {
      ctx.setSessionAttribute("executeWizard", "true");    // $NON-NLS-1$ $NON-NLS-2$
    }

    LicenseSettingsBean settings = LicenseSettingsBean.getLicenseSettings();

    ServiceTracker<IUpdateAdmin, IUpdateAdmin> st = null;
    IUpdateAdmin ua = null;
    
    try
    {
      // The tracker is opened for this request only and closed in finally, so the service is not
      // held after the call.
      st = new ServiceTracker<IUpdateAdmin, IUpdateAdmin>(Activator.context, IUpdateAdmin.class.getName(), null);
      st.open();
      ua = st.getService();
      if(ua == null)
      {
        logger.error(Messages.no_update_admin_found);
        ajaxResponse.error(ctx.bind("labelNoUpdateAdminFound"));
      }
      else
      {
        // Acceptance is recorded against the version that is installed now.
        settings.accept(ua.getCurrentFullApplicationVersion());
        settings.save();
        try
        {
          // An interrupt only shortens the pause, and the audit entry is still written.
          Thread.sleep(1 * 1000);
        }
        catch(InterruptedException e)
        {
        }
        AuditLog.instance().log(IStatus.OK, "labelAuditLicenseAccepted", new Object[] {
          DateTimeFormat.Compact.format(settings.getLicenseAcceptanceTime()),
          ua.getCurrentFullApplicationVersion()
        });

      }

    }
    catch(IOException e)
    {
      success = false;
      logger.error(Messages.unexpected_error, e);
      ajaxResponse.error(ctx.bind(I18N_NOT_UPDATED, e));
    }
    finally
    {
      if(st != null)
      {
        st.close();
      }
    }

    ajaxResponse.setSuccess(success);
  }

  /**
   * Accept the license of the pending update, copy the downloaded license files and log the event
   * @param ajaxResponse
   */
  public void _ajaxAcceptUpdate(AjaxResponse ajaxResponse)
  {
    IWebContext ctx = getWebContext();
    boolean success = true;
     
    String updateLicenseVRM = null;
    // Get the license we are updating to
    String cachedLicenseVRM = ctx.getParameter("updateLicenseVRM");
    LicenseSettingsBean settings = LicenseSettingsBean.getLicenseSettings();
         
    if (cachedLicenseVRM != null)
    {
      updateLicenseVRM = cachedLicenseVRM;
    }
    else
    {
      ServiceTracker<IUpdateAdmin, IUpdateAdmin> st = null;
      IUpdateAdmin ua = null;
            
      try
      {
        st =
          new ServiceTracker<IUpdateAdmin, IUpdateAdmin>(Activator.context, IUpdateAdmin.class.getName(), null);
        st.open();
        ua = st.getService();
        if(ua == null)
        {
          logger.error(Messages.no_update_admin_found);
          ajaxResponse.error(ctx.bind("labelNoUpdateAdminFound"));
          success = false;
        }
        else
        {
          UpdateContent update = ua.getUpdateContent("com.ibm.servicestation.update.servicestation");
          // When there is no pending update content, updateLicenseVRM stays null and that null is
          // still passed to accept.
          if(update != null)
          {
            updateLicenseVRM = update.getLicenseVRM();
          }
        }

      }
      catch(Throwable e)
      {
        success = false;
        logger.error(Messages.unexpected_error, e);

        IStatus status =
          new Status(IStatus.ERROR, "com.ibm.servicestation.web.ui",
                     "labelAuditUpdateCheckFailed", e);
        AuditLogRecord rec = new AuditLogRecord(status);
        // ua is null when the failure happened before or during the service lookup, and then no
        // update error child is attached.
        IStatus error = ua != null ? ua.getUpdateError(e) : null;
        if(error != null)
        {
          rec.addChild(new AuditLogRecord(error));
        }
        AuditLog.instance().log(rec);
        ajaxResponse.error(ctx.bind(I18N_NOT_UPDATED, e));

      }
      finally
      {
        if(st != null)
        {
          st.close();
        }
      }
    }

    if (success)
    {
      try
      {
        // Acceptance is saved before the files are copied. Any failure in this block is only
        // logged and leaves success unchanged.
        settings.accept(updateLicenseVRM);
        settings.save();
        
        // Target directory for the license files
        File file = new File(TSA_LICENSE_DIRECTORY);

        //  Make sure the license directory exists
        if (!file.exists()) {
          file.mkdir();
        } else
          {
            //Files exist, delete before moving the new ones
            delete(file);
          }

        // delete removes only regular files at the top level, so subdirectories stay and copied
        // files overwrite any file of the same name.
        copyLicenseFiles(new File(targetDownloadDirectory), file);

        //  Wait one second before logging the acceptance
        Thread.sleep(1 * 1000);
        // On each license update, record in audit the details
        AuditLog.instance().log(IStatus.OK, "labelAuditLicenseAccepted", new Object[] {
          DateTimeFormat.Compact.format(settings.getLicenseAcceptanceTime()),
          updateLicenseVRM
        });

      }
      catch(Throwable e)
      {
        logger.error(Messages.unexpected_error, e);
      }
    } // End success
    ajaxResponse.setSuccess(success);
  } 
  

  
  /**
   * Delete the license acceptance settings
   * @param ajaxResponse
   */
  public void _ajaxDelete(AjaxResponse ajaxResponse)
  {
    boolean success = true;
    
    LicenseSettingsBean settings = LicenseSettingsBean.getLicenseSettings();
      
    try
    {
      // Settings are loaded first so that delete and save act on the stored state. Any IOException
      // reports failure.
      settings.load();
      settings.delete();
      settings.save();
    }
    catch(IOException e)
    {
      success = false;
    }
    
    
    ajaxResponse.setSuccess(success);
  }

  /**
   * Delete license files
   * @param dir
   */
  private void delete(File dir){
    // Only regular files directly inside dir are removed. Subdirectories and their contents are
    // left in place.
    for (File file : dir.listFiles())
    {
      if (!file.isDirectory())
          file.delete();
    }
  }

  /**
   * Copy the delivered license files to the tsalicense folder
   * @param src
   * @param dest
   * @throws IOException
   */
  private void copyLicenseFiles(File src, File dest) throws IOException{
     
    // Copies recursively and creates each missing target directory one level at a time. An
    // existing target file is overwritten.
    if(src.isDirectory())
    {
      //if directory not exists, create it
      if(!dest.exists())
      {
        dest.mkdir();
      }

      //list all the directory contents
      String files[] = src.list();

      for (String file : files)
      {
        //construct the src and dest file structure
        File srcFile = new File(src, file);
        File destFile = new File(dest, file);
        //recursive copy
        copyLicenseFiles(srcFile,destFile);
      }

    }
    else
    {
    //if file, then copy it
    //Use bytes stream to support all file types
      InputStream in = new FileInputStream(src);
      OutputStream out = new FileOutputStream(dest);

      byte[] buffer = new byte[1024];

      int length;
      //copy the file content in bytes
      while ((length = in.read(buffer)) > 0){
        out.write(buffer, 0, length);
      }
      in.close();
      out.close();
    }
  }
  
}
