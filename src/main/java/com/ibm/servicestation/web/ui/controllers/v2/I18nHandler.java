package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.I18nUtils;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.wink.json4j.JSONObject;

/**
 * The I18n handler, providing information retrieval on internationalized messages.
 * 
 */
public class I18nHandler extends AbstractHandler {

    /** The Constant copyright. */
    public static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";

    /** The Constant logger. */
    private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /**
     * Locations of the default resources.
     */
    private static final String[] MESSAGES_RESOURCES = {
                    "/com/ibm/servicestation/web/I18N.properties",
                    "/com/ibm/servicestation/web/ui/messages.properties",
                    "/app/i18n/ui/messages_en_US.properties",
                    "/app/i18n/help/messages_en_US.properties"
    };

    private static final String I18N_MESSAGE_UI_RESOURCE = "/app/i18n/ui/messages";

    /**
     * Base name of the help message resources.
     */
    private static final String I18N_MESSAGE_HELP_RESOURCE = "/app/i18n/help/messages";
    
    /**
     * Location of default message resource.
     */
    private static final String DEFAULT_I18N_MESSAGE_RESOURCE = "/app/i18n/ui/messages_en_US.properties";

    /**
     * Buffer of i18n messages.
     */
    private static final Map<String, String> i18nMsgsBuffer = new HashMap<String, String>();

    /**
     * Name of the buffer entry that holds the locale of the loaded messages, e.g. zh_TW.
     */
    private static final String PARAM_LANGUAGE = "language.code";

    private static final String PARAM_DEFAULT_LANGUAGE = "en_US";

    private static final String TOKEN_I18_MESSAGE = "_";
    


    /**
     * Instantiates a new i18n handler.
     * 
     * @param controller
     *            the controller
     */
    public I18nHandler(final V2Controller controller) {
        super(controller);
    }

    @Override
    public boolean authorizeCommand(final String command) {
        boolean result = false;       

        switch (command) {           
            case "getI18nLabels":              
                result = isUserLoggedIn();
                setCsrfTokenRequired(false);
                break;
            case "getI18nBasicLabels":
                result = true;
                setCsrfTokenRequired(false);
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Convenience method that retrieves the i18n label, details given by the request parameter.
     * 
     * @param name
     *            the name, the name of the i18n label to display
     * @param locale
     *            the locale, the locale of the buffer to get the message text from
     * @return the i18n label
     */
    public static String getI18nLabel(final String name, final Locale locale) {
        if (locale != null) {
            loadBufferIfNeeded(locale);
        }

        final String label = i18nMsgsBuffer.get(name);
        return label != null ? label : "";
    }

    /**
     * Loads the i18n message buffer if needed.
     * 
     * @param locale
     *            the locale
     */
    private static void loadBufferIfNeeded(final Locale locale) {
        // processing for i18n messages
        synchronized (i18nMsgsBuffer) {
            // The locale of the translation to use, which the buffer records once loaded
            Locale localeToLoad = I18nUtils.getDefaultLocaleByLanguage(locale);
            if (i18nMsgsBuffer.size() == 0 || !localeToLoad.toString().equals(i18nMsgsBuffer.get(PARAM_LANGUAGE))) {

                List<InputStream> inputStreams = new ArrayList<InputStream>();
                try {
                    Properties properties = new Properties();
                    Enumeration<?> names = null;
                    ArrayList<String> resourceList = new ArrayList<String>();

                    if (i18nMsgsBuffer.size() == 0 ) {
                        resourceList.addAll(Arrays.asList(MESSAGES_RESOURCES)) ;
                    }
                    
                    
                    if ((!localeToLoad.getLanguage().equals(Locale.US.getLanguage()) && i18nMsgsBuffer.size() == 0) ||  i18nMsgsBuffer.size() > 0) {
                        resourceList.add(I18nUtils.resolveNameProperties(I18N_MESSAGE_UI_RESOURCE, localeToLoad));
                        resourceList.add(I18nUtils.resolveNameProperties(I18N_MESSAGE_HELP_RESOURCE, localeToLoad));
                    }
            
                    for (String resource : resourceList) {
                        InputStream inputStream = resolveResource(resource,localeToLoad);
                        
                        // skip if inputStream is null, resource may not exists.
                        if (inputStream == null) {
                            continue;
                        }
                        
                        inputStreams.add(inputStream);
                        properties.load(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
                        names = properties.propertyNames();
                        String name;
                        while (names.hasMoreElements()) {
                            name = String.valueOf(names.nextElement());
                            i18nMsgsBuffer.put(name, properties.getProperty(name));
                        }
                    } 
                    
                } catch (Exception e) {
                    String errorMsg = "I18n buffer couldn't be loaded.";
                    logger.error(errorMsg, e);
                    throw new RuntimeException(errorMsg, e);
                } finally {                    
                    for (InputStream inputStream : inputStreams) {
                        try {
                            inputStream.close();
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
            // The bad e-mail address message is never handed out.
            i18nMsgsBuffer.remove("emailValidationBadEmailAddress");
        }

    }

    /**
     * Gets the i18n labels via ajax.
     * 
     * @param ajaxResponse
     *            the ajax response block
     */
    public void _getI18nBasicLabels(final AjaxResponse ajaxResponse) {
        boolean success = true;
        final Locale localeClient = getWebContext().getLocale();
        ArrayList<String> i18nNames = new ArrayList<String>();
        i18nNames.add("labelOK");
        i18nNames.add("buttonCancel");
        i18nNames.add("buttonBackToTop");
        i18nNames.add("labelBannerTitle");
        i18nNames.add("labelBannerSiteName");
        i18nNames.add("labelBannerSiteNameInsight");
        i18nNames.add("labelTSA");
        i18nNames.add("labelPleaseWait");
        i18nNames.add("imageTsaIcon");
        i18nNames.add("labelBannerWelcome");
        i18nNames.add("labelBannerLogout");
        i18nNames.add("labelLoginHeading");
        i18nNames.add("labelLoginCaption");
        i18nNames.add("labelLoginUser");
        i18nNames.add("labelLoginPassword");
        i18nNames.add("buttonLogin");
        i18nNames.add("labelLogoutHeading");
        i18nNames.add("labelLogoutCaption");
        i18nNames.add("labelLogoutNote");
        i18nNames.add("labelLogoutHome");
        i18nNames.add("labelInfo");
        i18nNames.add("labelWarn");
        i18nNames.add("labelError");
        i18nNames.add("labelUnknown");
        i18nNames.add("imageStatusInfo16");
        i18nNames.add("imageStatusWarn16");
        i18nNames.add("imageStatusError16");
        i18nNames.add("imageStatusUnknown16");
        i18nNames.add("labelLoginErrorHeading");
        i18nNames.add("labelLoginErrorCaption");
        i18nNames.add("labelLoginDurationPre");
        i18nNames.add("labelLoginDurationPost");
        i18nNames.add("labelGoBackToOldUI");
        i18nNames.add("labelRequiredFieldIsBlank");
        i18nNames.add("labelLoginResetAdminPassword");
        i18nNames.add("labelLoginResetUserPassword");
        i18nNames.add("labelFormHasErrors");
        i18nNames.add("labelLoginContactIBM");
        
        try {
            JSONObject i18nLabels = new JSONObject();
            loadBufferIfNeeded(localeClient);

            for (String i18nLabelName : i18nNames) {
                if (i18nMsgsBuffer.containsKey(i18nLabelName)) {
                    i18nLabels.put(i18nLabelName, i18nMsgsBuffer.get(i18nLabelName));
                }
            }

            ajaxResponse.addPayload("i18nBasicLabels", i18nLabels);

        } catch (Exception e) {
            success = false;
            ajaxResponse.setException(e);
            logger.error(e.getMessage(), e);
        }

        ajaxResponse.setSuccess(success);
    }

    /**
     * Gets the i18n labels via ajax.
     * 
     * @param ajaxResponse
     *            the ajax response block
     */
    public void _getI18nLabels(final AjaxResponse ajaxResponse) {
        boolean success = true;

        final Locale localeClient = getWebContext().getLocale();

        try {

            // Retrieve i18n labels names from the request. If no names are retrieved, it is assumed to deliver
            // all i18n labels that we have for this locale.
            String[] i18nLabelNames = getWebContext().getParameters("name");
            JSONObject i18nLabels = new JSONObject();

            loadBufferIfNeeded(localeClient);

            if (i18nLabelNames == null) {
                for (String i18nLabelName : i18nMsgsBuffer.keySet()) {
                    i18nLabels.put(i18nLabelName, i18nMsgsBuffer.get(i18nLabelName));
                }
            } else {
                for (String i18nLabelName : i18nLabelNames) {
                    if (i18nMsgsBuffer.containsKey(i18nLabelName)) {
                        i18nLabels.put(i18nLabelName, i18nMsgsBuffer.get(i18nLabelName));
                    }
                }
            }

            Locale localeToLoad = getWebContext().getLocale();
            String languge_code = "";
            
            if (Locale.CHINA.getLanguage().equals(localeToLoad.getLanguage())){
                if (localeToLoad.equals(Locale.CHINA) || localeToLoad.equals(Locale.TAIWAN)){
                    languge_code = localeToLoad.toString().toLowerCase();
                }else{
                    languge_code = Locale.TAIWAN.toString().toLowerCase();
                }
            }else{
                localeToLoad = I18nUtils.getDefaultLocaleByLanguage(localeToLoad);
                languge_code = localeToLoad.getLanguage();
            }
            i18nLabels.put("lang_code", languge_code);
            
            ajaxResponse.addPayload("i18nLabels", i18nLabels);

        } catch (Exception e) {
            success = false;
            ajaxResponse.setException(e);
            logger.error(e.getMessage(), e);
        }

        ajaxResponse.setSuccess(success);
    }
       
    /**
     * Resolve the correct message file added by user. if there is no file with exist, returned the default en_US message file
     * 
     * @param resource path
     * @return The inputSteam of the message file
     */
    private static InputStream resolveResource(String resource, Locale locale) {
        InputStream inputStream = I18nHandler.class.getResourceAsStream(resource);
        if (inputStream != null) {
        	if (resource.contains(TOKEN_I18_MESSAGE)) {
        		i18nMsgsBuffer.put(PARAM_LANGUAGE, locale.toString());
                logger.info("I18n using resource message file: " + resource);
        	}
           return inputStream;
        }
        
        // inputStream is null and not existing other message file,so we use default_US file.
        // sometimes lang_code is not set, the value is null, use default_US file
        // A missing help file is skipped, so the UI labels already loaded stay.
        if ((i18nMsgsBuffer.get(PARAM_LANGUAGE) != null && i18nMsgsBuffer.get(PARAM_LANGUAGE).equals(PARAM_DEFAULT_LANGUAGE) && resource.contains(TOKEN_I18_MESSAGE))
                        || resource.startsWith(I18N_MESSAGE_HELP_RESOURCE)) {
        	return null;
        } else {
	        i18nMsgsBuffer.put(PARAM_LANGUAGE, PARAM_DEFAULT_LANGUAGE);
	        logger.info("I18n Resource messages [" + resource + "] not found, using default message_en_US.properties");
	        return I18nHandler.class.getResourceAsStream(DEFAULT_I18N_MESSAGE_RESOURCE);
        }
    }
    
}
