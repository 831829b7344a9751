/*
 * Serves the certificate administration page's AJAX commands: it reports the installed server
 * certificate, validates and generates a signing request, generates a self-signed certificate,
 * imports a CA chain with a signed certificate, and imports an uploaded password-protected
 * keystore. Each command method opens an OSGi ServiceTracker for ISslServerCertificate and fetches
 * the service. It raises an error that ends in a localized AjaxResponse message when the service
 * is absent, and it calls setSuccess last. Commands that replace the installed certificate call
 * restart, which asks the IControl service to restart the system. authorizeCommand gates every
 * command name with a path permission before a command runs.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.control.IControl;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.ssl.ICertificateInfo;
import com.ibm.servicestation.ssl.ISslServerCertificate;
import com.ibm.servicestation.utils.Duration;
import com.ibm.servicestation.web.IFormPart;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.controllers.V2Controller;
import com.ibm.servicestation.web.ui.validation.CheckCommonName;
import com.ibm.servicestation.web.ui.validation.CheckName;
import com.ibm.servicestation.web.ui.validation.CheckPassword;
import com.ibm.servicestation.web.ui.validation.CheckState;
import com.ibm.servicestation.web.ui.validation.InputValidator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AccessControlException;
import java.security.KeyStoreException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.wink.json4j.JSONObject;
import org.osgi.util.tracker.ServiceTracker;

public class CertificatesHandler extends AbstractHandler {
  public static final String COPYRIGHT = "Example Confidential\n" + 
      "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
      "(C) Copyright Example Corp. 2011, 2022";
  /**
   * Logger keyed on this class through the MethodHandles lookup, so no class literal has to be
   * repeated here.
   */
  private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

  /**
   * Message keys below are turned into localized text by IWebContext.bind before they are placed
   * in the response.
   */
  private static final String INFO_ERR = "labelCertificateInfoNotAcquired";
  private static final String CERT_GEN_ERR = "labelCertificateServerCertNotGenerated";
  private static final String CERT_CSR_ERR = "labelCertificateCSRNotGenerated";
  private static final String CERT_GEN_OK = "labelCertificateServerCertGenerated";
  private static final String CERT_UPLOAD_ERR = "labelCertificateServerCertNotUploaded";
  private static final String CERT_UPLOAD_OK = "labelCertificateServerCertUploaded";

  /**
   * Status label keys; _getInfo picks one from the certificate type name.
   */
  private static final String SELF_SIGNED = "labelCertificateSSLServerSelfSignedCertInstalled";
  private static final String DEFAULT = "labelCertificateSSLServerDefaultCertInstalled";
  private static final String LWI = "labelCertificateSSLServerLwiCertInstalled";
  private static final String CUSTOM = "labelCertificateSSLServerCustomCertInstalled";

  /**
   * Part-name prefix that _ajaxUploadCACert searches for in the multipart upload.
   */
  private static final String FILE = "file";
  // constants for Import CRT file and CA
  private static final String CERT_FILE = "cert";
  /**
   * ROOT_CERT is both a form part name and the alias passed to importCACertificate for the root
   * CA.
   */
  private static final String ROOT_CERT = "rootCert";
  private static final String INTER_CERT_0 = "interCert0";
  private static final String INTER_CERT_1 = "interCert1";
  private static final String INTER_CERT_2 = "interCert2";

  // constants for certificate signing request
  private static final String LOCATION_COUNTRY = "locationCountry";
  /**
   * Request parameter names for the signing request; COMMON_NAME, CITY, STATE and DURATION are
   * also the keys of the errors object, so the page can show each message next to its field.
   */
  private static final String COMMON_NAME = "cnInfo";
  private static final String ORGANIZATION_UNIT = "organizationUnit";
  private static final String ORGANIZATION = "organization";
  private static final String CITY = "city";
  private static final String STATE = "state";
  private static final String DURATION = "duration";
  /**
   * Warning key bound with the remaining day count as its argument.
   */
  private static final String CERT_CERTIFICATE_AGE_ERR = "labelCertificateAgeExceed";

  private static final String PASSWORD = "password";
  private static final String CONFIRM_PASSWORD = "confirmPassword";
  private static final String PASSWORD_NOT_MATCHED = "labelConfirmationPasswordMustMatch";

  /**
   * Passed through getTime() to IControl.restart by every command that restarts.
   */
  private static final Duration RESTART_DELAY = new Duration(0, 0, 0, 30);

  /**
   * Relative to the installation directory; _ajaxImportMultiSignCert only imports when this
   * keystore file exists.
   */
  private static final String CUSTOMER_CERTIFICATE_KEYSTORE_LIBERTY_TEMP_PATH = "keystore/customcert.jks";

  public CertificatesHandler(V2Controller controller) {
    super(controller);
  }
  
  /**
   * Joins the installation directory and the relative keystore path with the platform separator.
   */
  private static String getLibertyCustomCertPath() {
    return "/opt/ibm/servicestation" + File.separator + CUSTOMER_CERTIFICATE_KEYSTORE_LIBERTY_TEMP_PATH;
  }
  
  /**
   * Fills the response with the certificate's type flags, issuer, subject, serial, algorithm and
   * validity dates, and a suggested common name for self-signed certificates. No certificate
   * yields hasCert false only, and any failure yields INFO_ERR.
   */
  public void _getInfo(AjaxResponse ajaxResponse) {
    boolean success = true;
    IWebContext ctx = getWebContext();
    // The tracker is opened before the try block so that the finally block can close it on every
    // path.
    ServiceTracker<ISslServerCertificate, ISslServerCertificate> st = 
        new ServiceTracker<>(Activator.context, ISslServerCertificate.class.getName(), null);
    st.open();
    try {
      ISslServerCertificate ssl = st.getService();
      if (ssl == null) {
        // The thrown exception lands in the Throwable handler, which sets success to false and
        // reports INFO_ERR.
        throw new NullPointerException(Messages.certificate_missing_key_service);
      }
      ICertificateInfo certInfo = ssl.getCertificateInfo();
      // The pending flag is sent whether or not a certificate is installed.
      ajaxResponse.addPayload("isNewCertPending", ssl.isNewCertificatePending());      
      if (certInfo == null) {
        ajaxResponse.addPayload("hasCert", Boolean.FALSE);
      } else {
        // Compared by enum constant name; any type other than the three named ones is labelled as
        // custom.
        String type = certInfo.getType().name();
        if (type.equals("SELF_SIGNED"))
        {
          ajaxResponse.addPayload("status", ctx.bind(SELF_SIGNED));
          ajaxResponse.addPayload("selfSignedCert", Boolean.TRUE);
        }
        else if (type.equals("DEFAULT"))
        {
          ajaxResponse.addPayload("status", ctx.bind(DEFAULT));
          ajaxResponse.addPayload("defaultCert", Boolean.TRUE);          
        }
        else if (type.equals("LWI"))
        {
          ajaxResponse.addPayload("status", ctx.bind(LWI));
          ajaxResponse.addPayload("defaultCert", Boolean.FALSE);
        }        
        else
        {
          ajaxResponse.addPayload("status", ctx.bind(CUSTOM));
          ajaxResponse.addPayload("customCert", Boolean.TRUE);
        }
                
        String fqdn = null; 
   
        try {
          // Reverse lookup of the local address: every output line containing "name = " is cut
          // after that marker, and the last such line wins. For example, "4.3.2.1.in-addr.arpa
          // name = srv.local." ends with a dot, so the substring stops one character early and the
          // replace leaves "srv.local".
          String[] nslookupArgs = {"nslookup", InetAddress.getLocalHost().getHostAddress() };
          List<String> rc= runtoolCmd(nslookupArgs);
          
          for (String str : rc) {
             if (str.contains("name = ")) {             		  
        		  if (str.endsWith(".")) {
        			  // Remove last dot from FQDN, if any
        			  fqdn =  str.substring(str.indexOf("name = "), str.length()-1).replace("name = ", "");
        		  } else {
            		  fqdn =  str.substring(str.indexOf("name = "), str.length()).replace("name = ", "");	  
        		  }
              }
           }

        } catch (UnknownHostException e) {
            logger.error(Messages.certificate_error, e);
        }
        
        // A common name is suggested only for self-signed certificates, and only when the lookup
        // produced a non-empty name that differs, ignoring case, from the local host name.
        if (type.equals("SELF_SIGNED") && 
        	   fqdn != null && 
        	   !fqdn.equalsIgnoreCase("") && 
        	   !fqdn.equalsIgnoreCase(InetAddress.getLocalHost().getHostName()))        	
                {
                   ajaxResponse.addPayload("commonName", fqdn); 
                }
            
        ajaxResponse.addPayload("type", type);
        ajaxResponse.addPayload("hasCert", Boolean.TRUE);
        ajaxResponse.addPayload("issuedBy", certInfo.getIssuerDN());
        ajaxResponse.addPayload("issuedTo", certInfo.getSubjectDN());
        ajaxResponse.addPayload("serial", certInfo.getSerialNumber());
        ajaxResponse.addPayload("algorithm", certInfo.getSignatureAlgorithmName());
        // The pattern gives weekday, abbreviated month, day, 1–24 hour clock, time zone and year.
        String date_format = "EEEE MMM dd kk:mm:ss z yyyy";
        DateFormat df = new SimpleDateFormat(date_format);
        String timestamp = "";
        if (certInfo.getNotBefore() != null) {
          timestamp = df.format(certInfo.getNotBefore());
          ajaxResponse.addPayload("issuedOn", timestamp);
        }
        if (certInfo.getNotAfter() != null) {
          timestamp = df.format(certInfo.getNotAfter());
          ajaxResponse.addPayload("expiresOn", timestamp);
          
          // Check whether this certificate is about to expire, 
          // and if then alert the customer to renew the certificate.
          Date now = new Date();
          // Only certificates that have not yet expired are checked, so an expired certificate
          // gets no age warning.
          if (certInfo.getNotAfter().getTime() > now.getTime()) {            
            // DAYS.between counts whole days and truncates. An expiry 89 days and 23 hours away
            // gives 89 and warns, while exactly 90 days away gives 90 and does not.
            long cert_expiry_days = ChronoUnit.DAYS.between(now.toInstant(),
                                                            certInfo.getNotAfter().toInstant());
            // Alert admin to renew certificate if it is about to be expired in less than 90 days
            // from today
            if (cert_expiry_days < 90) {
              ajaxResponse.warn(getWebContext().bind(CERT_CERTIFICATE_AGE_ERR, cert_expiry_days));
            }
          }
        }
      } 
    } catch (Throwable t) {
      success = false;
      logger.error(Messages.certificate_error, t);
      ajaxResponse.error(getWebContext().bind(INFO_ERR));
    } finally {
      st.close();
    }
    // Set after the finally block, so the tracker is closed before the result is recorded.
    ajaxResponse.setSuccess(success);
  }
  
  /**
   * Validates state, city, common name and duration, gathering every field error before it
   * reports. Only when all pass does it ask the SSL service to generate the signing request.
   */
  public void _ajaxGenerateCSR(AjaxResponse ajaxResponse) {
    boolean success = true;
    IWebContext ctx = getWebContext();
    JSONObject errors = new JSONObject();
    String commonName = getHttpParameter(COMMON_NAME);
    String orgUnit = getHttpParameter(ORGANIZATION_UNIT);
    String organization = getHttpParameter(ORGANIZATION);
    String city = getHttpParameter(CITY);
    String state = getHttpParameter(STATE);
    String country = getHttpParameter(LOCATION_COUNTRY);
    String duration = getHttpParameter(DURATION);
    ServiceTracker<ISslServerCertificate, ISslServerCertificate> st = null;
    
    try {
      // Handle input validation for fields
      InputValidator validator = new CheckState();
      String fieldToValidate = null;
      ((CheckState)validator).setCountry(country);
      // validate returns null for an accepted value, or else the message that is stored under the
      // field's key.
      if ((fieldToValidate = validator.validate(state, ctx)) != null) {
        errors.put(STATE,  fieldToValidate);
        success = false;
      }
      
      validator = new CheckName();
      if ((fieldToValidate = validator.validate(city, ctx)) != null) {
        errors.put(CITY,  fieldToValidate);
        success = false;
      }
      
      validator = new CheckCommonName();
      if ((fieldToValidate = validator.validate(commonName, ctx)) != null) {
        errors.put(COMMON_NAME,  fieldToValidate);
        success = false;
      }
      
      try {
        // The duration must parse as an int. Values below zero are rejected, while zero passes
        // this check; the original string, not the parsed number, is what goes on to generateCSR.
        Integer days = Integer.parseInt(duration);  
        if (days < 0) {
          success = false;
          errors.put(DURATION, "Required field should be greater than zero");
        }
      } catch (NumberFormatException e) {
        success = false;
        errors.put(DURATION, "Required field is not integer");
      }
      
      // The tracker is only created when validation passed, which is why the finally block checks
      // it for null.
      if (success) {
        st = new ServiceTracker<>(Activator.context,
                                  ISslServerCertificate.class.getName(), null);
        st.open();
        ISslServerCertificate ssl = st.getService();
    
        if (ssl == null) {
          throw new NullPointerException(Messages.certificate_missing_key_service);
        }
      
        byte[] key = ssl.generateCSR(commonName, 
                                     orgUnit,
                                     organization, 
                                     city, 
                                     state, 
                                     country, 
                                     duration);
      
        // A null result is turned into an exception, so it is reported as CERT_CSR_ERR like any
        // other failure.
        if (key == null) {
          success = false;
          throw new NullPointerException(Messages.certificate_no_csr_file);
        }
      } else {
        // Field errors are attached only on validation failure, so the page receives success false
        // together with a field-to-message map.
        ajaxResponse.addPayload("errors", errors);
      }
    } catch (Throwable t) {
      success = false;
      logger.error(Messages.certificate_error, t);
      ajaxResponse.error(ctx.bind(CERT_CSR_ERR));
    } finally {
      if (st != null) {
        st.close();
      }
    }
    ajaxResponse.setSuccess(success);
    
  }

  /**
   * Generates a self-signed certificate and then restarts. The restart runs only if generation did
   * not throw, and a restart failure is also reported as CERT_GEN_ERR.
   */
  public void _ajaxGenSelfSignCert(AjaxResponse ajaxResponse) {
    boolean success = true;
    IWebContext ctx = getWebContext();
    ServiceTracker<ISslServerCertificate, ISslServerCertificate> st = 
        new ServiceTracker<>(Activator.context, ISslServerCertificate.class.getName(), null);
    st.open();
    try {
      ISslServerCertificate ssl = st.getService();
      if (ssl == null) {
        throw new NullPointerException(Messages.certificate_missing_key_service);
      }

      ssl.generateCertificate();
      ajaxResponse.info(ctx.bind(CERT_GEN_OK));
      restart();
    } catch (Throwable t) {
      success = false;
      logger.error(Messages.certificate_error, t);
      ajaxResponse.error(ctx.bind(CERT_GEN_ERR));
    } finally {
      st.close();
    }
    ajaxResponse.setSuccess(success);
  }
  
  /**
   * Writes the uploaded root, optional intermediate and server certificate parts to files, imports
   * them as CA entries, and then imports the keystore file. It restarts on success, and its
   * finally block deletes every file it created.
   */
  public void _ajaxImportMultiSignCert(AjaxResponse ajaxResponse) {
    boolean success = true;
    IWebContext ctx = getWebContext();
    ServiceTracker<ISslServerCertificate, ISslServerCertificate> st =
        new ServiceTracker<>(Activator.context, ISslServerCertificate.class.getName(), null);
        st.open();
    
    File rootCert = null;
    File intermediateCert0= null;
    File intermediateCert1 = null;
    File intermediateCert2 = null;
    // This keystore file is deleted in the finally block whether or not the import succeeded.
    File tmpCustomCertFile = new File(
        "/opt/ibm/servicestation" + File.separator + "keystore/tmpcustomCert.jks");
    File tsaCert = null;

    try {
    
      IFormPart certPart = ctx.getPart(CERT_FILE);
      IFormPart rootPart = ctx.getPart(ROOT_CERT);
      IFormPart interPart0 = ctx.getPart(INTER_CERT_0);
      IFormPart interPart1 = ctx.getPart(INTER_CERT_1);
      IFormPart interPart2 = ctx.getPart(INTER_CERT_2);

      // Part names are matched by prefix, so suffixed names are accepted as well
      String[] names = ctx.getPartNames();
      for(int i=0; i<names.length; ++i) {
        if (names[i].startsWith(CERT_FILE)) {
          certPart = ctx.getPart(names[i]);
        } else if (names[i].startsWith(ROOT_CERT)) {
          rootPart = ctx.getPart(names[i]);
        } else if (names[i].startsWith(INTER_CERT_0)) {
          interPart0 = ctx.getPart(names[i]);
        } else if (names[i].startsWith(INTER_CERT_1)) {
          interPart1 = ctx.getPart(names[i]);
        } else if (names[i].startsWith(INTER_CERT_2)) {
          interPart2 = ctx.getPart(names[i]);
        }
      }
    
    // Import the CA chain and the server certificate only when the
    // custom keystore exists
    if (new File(getLibertyCustomCertPath()).isFile()) {
          
                
      // The service is looked up only once the custom keystore is confirmed to exist.
      ISslServerCertificate ssl = st.getService();
      if (ssl == null) {
        throw new NullPointerException(Messages.certificate_missing_key_service);
      }
      // rootPart and certPart are used without a null check, so a missing part raises an exception
      // that the generic handler reports as CERT_UPLOAD_ERR.
      rootCert = getInputStreamFile(rootPart.getInputStream(), "keystore/carootcert.der");            
      // The chain is imported root first, then each intermediate present, and then the server
      // certificate.
      ssl.importCACertificate(ROOT_CERT, rootCert);
      
      // Each intermediate part is optional; a missing one is skipped and its file variable stays
      // null for the cleanup.
      if (interPart0 != null) {
         intermediateCert0 = getInputStreamFile(interPart0.getInputStream(),
                                                "keystore/caintermediatecert0.der");            
         ssl.importCACertificate("intermediateCert0", intermediateCert0);
      }
      
      if (interPart1 != null) {
        intermediateCert1 = getInputStreamFile(interPart1.getInputStream(),
                                               "keystore/caintermediatecert1.der");
        ssl.importCACertificate("intermediateCert1", intermediateCert1);
      }
      
      if (interPart2 != null) {
        intermediateCert2 = getInputStreamFile(interPart2.getInputStream(),
                                               "keystore/caintermediatecert2.der");
        ssl.importCACertificate("intermediateCert2", intermediateCert2);
      }
      
      // The server certificate is added as a CA entry under its own alias before the keystore file
      // is imported.
      tsaCert = getInputStreamFile(certPart.getInputStream(), "keystore/cert.crt");
      ssl.importCACertificate("tsaCert", tsaCert);
      ssl.importCertificate(new FileInputStream(tmpCustomCertFile), 
                            "customcert");
      ajaxResponse.info(ctx.bind(CERT_UPLOAD_OK));
            
      // If everything went well, restart the server
      restart();
    } else {
      // Without the custom keystore nothing is imported, and the request fails with an info-level
      // CERT_GEN_ERR message.
      success = false;
      ajaxResponse.info(ctx.bind(CERT_GEN_ERR));
    }
    } catch (IOException e) {
      // The handlers differ only in their debug log text; each one fails the request with
      // CERT_UPLOAD_ERR.
      logger.debug("IOException Error occurred while import key file " + e.getMessage());
      success = false;
      ajaxResponse.error(ctx.bind(CERT_UPLOAD_ERR));
    } catch (KeyStoreException e) {
      logger.debug("KeyStore Error occurred while import key file " + e.getMessage());
      success = false;
      ajaxResponse.error(ctx.bind(CERT_UPLOAD_ERR));
    } catch (Exception e) {
      logger.debug("Exception occurred while import key file " + e.getMessage());
      success = false;
      ajaxResponse.error(ctx.bind(CERT_UPLOAD_ERR));
    } finally {
      // Each temporary file is checked for null because a failure can happen before it is
      // assigned.
      if (st != null) {
        st.close();
      }
      if (rootCert != null && rootCert.exists()) {
        rootCert.delete();
      }
      if (intermediateCert0 != null && intermediateCert0.exists()) {
        intermediateCert0.delete();
      }
      if (intermediateCert1 != null && intermediateCert1.exists()) {
        intermediateCert1.delete();
      }
      if (intermediateCert2 != null && intermediateCert2.exists()) {
        intermediateCert2.delete();
      }
      if (tsaCert != null && tsaCert.exists()) {
        tsaCert.delete();
      }
      if (tmpCustomCertFile != null && tmpCustomCertFile.exists()) {
        tmpCustomCertFile.delete();
      }
    }
    ajaxResponse.setSuccess(success);
  }
  

  /**
   * Imports an uploaded certificate keystore protected by the given password,
   * then restarts the server.
   */

  public void _ajaxUploadCACert(AjaxResponse ajaxResponse) {
    // Each step runs only if the earlier ones left success true: password confirmation, character
    // check, part lookup, import, then restart.
    boolean success = true;
    IWebContext ctx = getWebContext();
    ServiceTracker<ISslServerCertificate, ISslServerCertificate> st = 
        new ServiceTracker<ISslServerCertificate, ISslServerCertificate>(Activator.context, 
                                    ISslServerCertificate.class.getName(), null);
    st.open();
    try {

      String password = getHttpParameter(PASSWORD);
      String confirmPassword = getHttpParameter(CONFIRM_PASSWORD);
      // A mismatch stops the rest of the steps and reports PASSWORD_NOT_MATCHED.
      if (!password.equals(confirmPassword)) {
        ajaxResponse.error(ctx.bind(PASSWORD_NOT_MATCHED));
        success = false;
      }

      if (success) {
        CheckPassword checkPass = new CheckPassword();
        // Returns null when the password's characters are accepted, or else a message that is sent
        // back unchanged.
        String resultCheckPass = checkPass.validateInvalidChars(password, ctx);
        if (resultCheckPass != null) {
          ajaxResponse.error(resultCheckPass);
          success = false;
        }
      }

      if (success) {
        // The break keeps the first part whose name starts with "file", unlike the chain import,
        // which keeps the last match.
        IFormPart part = ctx.getPart(FILE);
        String[] names = ctx.getPartNames();
        for (int i=0; i < names.length; ++i) {
          if (names[i].startsWith(FILE)) {
            part = ctx.getPart(names[i]);
            break;
          }
        }

        if (part != null) {
          // The inner finally closes the upload stream even when the service is missing or the
          // import throws; the outer handler then reports the failure.
          InputStream is = new BufferedInputStream(part.getInputStream());
          try {
            ISslServerCertificate ssl = st.getService();
            if (ssl == null) {
              throw new NullPointerException(Messages.certificate_missing_key_service);
            }
            ssl.importCertificate(is, password);
          } finally {
            is.close();
          }
          ajaxResponse.info(ctx.bind(CERT_UPLOAD_OK));
          // The restart is reached only after importCertificate returned without throwing.
          restart();
        } else {
          success = false;
          logger.error("Certificate could not be found");
          ajaxResponse.error(ctx.bind(CERT_UPLOAD_ERR));
        }
      }
    } catch (Throwable t) {
      success = false;
      logger.error(Messages.certificate_error, t);
      ajaxResponse.error(ctx.bind(CERT_UPLOAD_ERR));
    } finally {
      st.close();
    }
    ajaxResponse.setSuccess(success);
  }
  
  /**
   * Copies the given stream to a file below the installation directory.
   * @param in the content to write
   * @param fileName the file path relative to the installation directory
   * @return the written file, or null if it could not be written
   */
    
  private File getInputStreamFile(final InputStream in,
                                  final String fileName) {    
    // The target is deleted first because Files.copy without options fails when the target already
    // exists. On an IOException the method returns null.
    String outputFile = "/opt/ibm/servicestation" + File.separator + fileName;
    File file = null;
    try {
      File outFile = new File(outputFile);
      if (outFile.exists()) {
        outFile.delete();
      }
      Files.copy(in, Paths.get(outputFile));
      file = new File(outputFile);
    } catch (IOException e) {
    }                    
    return file;
  }
  
  
  /**
   * Uses a short-lived tracker for each call and closes it even if the restart call throws.
   */
  private static void restart() {
    ServiceTracker<IControl, IControl> tracker = new ServiceTracker<>(Activator.context, IControl.class.getName(),
        null);
    tracker.open();
    try {
      IControl control = tracker.getService();
      control.restart("System", RESTART_DELAY.getTime());
    } finally {
      tracker.close();
    }
  }

  /**
   * Allows a command only for a logged-in user who holds the permission mapped to that command
   * name; unknown names are denied.
   */
  @Override
  public boolean authorizeCommand(final String command) {
    boolean authorized = false;
    UserPermission userPermission = null;

    // Every command is limited to POST, and this is set before the login check.
    setHttpAuthorizedMethods("POST");

    if (isUserLoggedIn()) {
      // getInfo needs READ on the base path, ajaxGenerateCSR needs EXECUTE on download, and the
      // other listed commands need EXECUTE on generate; any other name leaves the permission null.
      switch (command) {
      case "getInfo":
        userPermission = new UserPermission("/admin/certificates",
            Action.READ);
        break;
      case "ajaxGenSelfSignCert":
        userPermission = new UserPermission("/admin/certificates/generate", Action.EXECUTE);
        break;
      case "ajaxGenerateCSR":
        userPermission = new UserPermission("/admin/certificates/download", Action.EXECUTE);
        break;
      case "ajaxImportMultiSignCert":
        userPermission = new UserPermission("/admin/certificates/generate", Action.EXECUTE);
        break;     
      case "ajaxUploadServerCert":
        userPermission = new UserPermission("/admin/certificates/generate", Action.EXECUTE);
        break;
      case "ajaxUploadCACert":
        userPermission = new UserPermission("/admin/certificates/generate", Action.EXECUTE);
        break;
      default:
        authorized = false;
        break;
      }

      // authorize signals denial by throwing AccessControlException, so returning from it normally
      // means the permission is granted.
      if (!authorized && userPermission != null) {
        try {
          UserContext.authorize(userPermission);
          authorized = true;
        } catch (AccessControlException ace) {
          authorized = false;
        }
      }
    }
    return authorized;
  }

/**
 * Runs an external command, waits for it to exit, and returns its standard output lines; standard
 * error and the exit code go only to the debug log. Any failure is logged and whatever lines were
 * gathered so far are returned, possibly none.
 */
public List<String> runtoolCmd(String[] Args) {
		
	int rc=1;
	List<String> result = new ArrayList<String>();	
	
	try {

        Process process = Runtime.getRuntime().exec(Args);
   
         //wait until the running processed completed
        while (true) {
            // waitFor is retried after each interruption until an exit code is obtained; the
            // interruption itself is dropped.
            try {
                rc = process.waitFor();
                break;
            } catch (InterruptedException ignore) {            
            }
        }

        // The buffer only builds the debug log text and does not affect the returned list.
        StringBuffer buffer = new StringBuffer();

        buffer.append("Keytool params used :\n" + Arrays.toString(Args) + '\n');


        BufferedReader stdInput = new BufferedReader(new InputStreamReader(
                process.getInputStream()));

        BufferedReader stdError = new BufferedReader(new InputStreamReader(
                process.getErrorStream()));
        
        // read the output by the command
        buffer.append("Keytool standard output of the command:\n");
        String str = null;              
        // Only standard output lines go into the returned list; _getInfo scans them for the host
        // name.
        while ((str = stdInput.readLine()) != null) {
            buffer.append(str);
            result.add(str);
        }
        
        buffer.append("Keytool standard error of the command:\n");
        // read any errors from the attempted command           
        
        while ((str = stdError.readLine()) !=  null ) {
            buffer.append(str);                
        }
        buffer.append("\nKeytool completed, rc=" + rc);
        if (logger.isDebugEnabled()) {
            logger.debug(buffer.toString());           
        }

    } catch (Exception e) {
    	
        // An exec or read failure ends the method with a partial or empty list, which leaves
        // _getInfo without a resolved name.
        logger.error("Error generating keystore: " + e.getMessage());
        
    }
	return result;

}
  
  }
