/*
 * Serves the Support tab's trace settings: the process-wide log level held by Log, and the
 * discovery log-level properties stored in collation.properties. _getTraceInfo reports the global
 * level and the Discover property's value. _ajaxUpdateTraceInfo sets the global level first. Then,
 * if the submitted level differs from any stored value in the chosen property group, it writes
 * that one level to every property of the group. Each request builds its own PropertiesFileHelper
 * on the file and reports the outcome through AjaxResponse with a localized message key.
 * authorizeCommand gates the two commands with read and update permissions on the same resource.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.logging.LogLevel;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.utils.PropertiesFileHelper;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.lang.invoke.MethodHandles;

/**
 * Handler class for Support tab.
 * <p>
 */
public class SupportHandler extends AbstractHandler {

    /**
     * Eye-Catcher
     */
    public static final String COPYRIGHT = "Example Vendor Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Vendor 2011, 2022";

    private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /**
     * LEVEL, DISC_MGR_LEVEL and SELECT_ALL are both the HTTP parameter names read by the update
     * and the payload keys written by the read, so the same names travel in both directions.
     */
    private static final String LEVEL = "level";
    private static final String DISC_MGR_LEVEL = "discMgrLevel";
    private static final String SELECT_ALL = "selectAll";
    /**
     * When the selectAll parameter equals this value, the update checks and writes ALL_PROPERTIES
     * instead of DISCOVERY_PROPERTIES.
     */
    private static final String FORM_ALL_SELECT_OPTION = "ALL_SELECTED"; //$NON-NLS-1$
    private static final String I18N_NOT_ACQUIRED = "labelSupportLevelNotAcquired"; //$NON-NLS-1$
    private static final String I18N_UPDATED      = "labelSupportLevelUpdated"; //$NON-NLS-1$
    private static final String I18N_NOT_UPDATED  = "labelSupportLevelNotUpdated"; //$NON-NLS-1$

    private static final String PROPERTY_LOG_LEVEL_TOPOLOGY = "com.collation.log.level.vm.Topology"; //$NON-NLS-1$
    private static final String PROPERTY_LOG_LEVEL_DISCOVER = "com.collation.log.level.vm.Discover"; //$NON-NLS-1$
    private static final String PROPERTY_LOG_LEVEL_DISCOVER_ADMIN = "com.collation.log.level.vm.DiscoverAdmin"; //$NON-NLS-1$
    private static final String PROPERTY_LOG_LEVEL_DISCOVERY_SERVICE = "com.collation.log.level.vm.DiscoveryService"; //$NON-NLS-1$
    private static final String PROPERTY_LOG_LEVEL_EVENTSCORE = "com.collation.log.level.vm.EventsCore"; //$NON-NLS-1$
    private static final String PROPERTY_LOG_LEVEL_PROXY = "com.collation.log.level.vm.Proxy"; //$NON-NLS-1$
    private static final String PROPERTY_LOG_LEVEL_ECMDBCORE = "com.collation.log.level.vm.EcmdbCore"; //$NON-NLS-1$
    private static final String PROPERTY_LOG_LEVEL_STORAGE_SERVICE = "com.collation.log.level.vm.StorageService"; //$NON-NLS-1$
    /**
     * Absolute path of the properties file used by both request methods; each call builds a new
     * helper on it, so no file state is kept between requests.
     */
    private static final String COLLATION_PROPERTIES_FILE = "/opt/ibm/taddm/dist/etc/collation.properties"; //$NON-NLS-1$

    /**
     * The four discovery properties, which are also the first four entries of ALL_PROPERTIES, so a
     * select-all update covers everything the default update does.
     */
    private static final String[] DISCOVERY_PROPERTIES = new String[] { PROPERTY_LOG_LEVEL_TOPOLOGY,
                                                                        PROPERTY_LOG_LEVEL_DISCOVER,
                                                                        PROPERTY_LOG_LEVEL_DISCOVER_ADMIN,
                                                                        PROPERTY_LOG_LEVEL_DISCOVERY_SERVICE };
    /**
     * Eight properties written when select-all is chosen: the four discovery ones plus four more.
     */
    private static final String[] ALL_PROPERTIES = new String[] { PROPERTY_LOG_LEVEL_TOPOLOGY,
                                                                  PROPERTY_LOG_LEVEL_DISCOVER,
                                                                  PROPERTY_LOG_LEVEL_DISCOVER_ADMIN,
                                                                  PROPERTY_LOG_LEVEL_DISCOVERY_SERVICE,
                                                                  PROPERTY_LOG_LEVEL_EVENTSCORE,
                                                                  PROPERTY_LOG_LEVEL_PROXY,
                                                                  PROPERTY_LOG_LEVEL_ECMDBCORE,
                                                                  PROPERTY_LOG_LEVEL_STORAGE_SERVICE };
    /**
     * Constructor
     *
     * @param controller the controller
     */
    public SupportHandler(V2Controller controller) {
        super(controller);
    }


    /**
     * Fill the response with the global log level and the discovery manager's trace level.
     *
     * @param ajaxResponse an AjaxResponse object
     */
    public void _getTraceInfo(AjaxResponse ajaxResponse) {
        IWebContext ctx = getWebContext();
        boolean success = false;
        try {
            // Any Throwable from reading the global level or the properties file drops to the
            // catch below, leaving success false.
            LogLevel logLevel = Log.getGlobalLogLevel();
            String level = logLevel.getName();

            PropertiesFileHelper helper = new PropertiesFileHelper(COLLATION_PROPERTIES_FILE);
            String discMgrLevel = helper.getPropertyValue(PROPERTY_LOG_LEVEL_DISCOVER);

            // The discovery manager level sent is only the Discover property, so if the other
            // discovery properties hold different values the response shows just this one.
            ajaxResponse.addPayload(LEVEL, level);           // global log level
            ajaxResponse.addPayload(DISC_MGR_LEVEL, discMgrLevel);   // discMgrLevel
            // selectAll is always sent as null, so the read never reports the select-all option,
            // whatever the stored properties hold.
            ajaxResponse.addPayload(SELECT_ALL, null);       // option if "select All" is selected from dropdown

            success = true;
        }
        catch (Throwable t) {
            logger.error(Messages.unexpected_error, t);
            ajaxResponse.error(ctx.bind(I18N_NOT_ACQUIRED));
        }
        ajaxResponse.setSuccess(success);
    }   // _getTraceInfo()


    /**
     * AJAX update of the support trace levels.
     *
     * @param ajaxResponse an AjaxResponse object
     */
    public void _ajaxUpdateTraceInfo(AjaxResponse ajaxResponse) {

        IWebContext ctx = getWebContext();
        boolean success = false;

        try {

            // The global level is applied before the file is touched, so a later failure in the
            // file update still leaves the new global level in effect while the response reports
            // not updated.
            String level = getHttpParameter(LEVEL);
            String allSelectedValue = getHttpParameter(SELECT_ALL);
            String newDiscMgrLevel = getHttpParameter(DISC_MGR_LEVEL);

            // set global log level based on user's selection.
            Log.setGlobalLogLevel(LogLevel.forName(level));

            // update discovery manager's trace level if it has been passed from UI
            PropertiesFileHelper helper = new PropertiesFileHelper(COLLATION_PROPERTIES_FILE);

            // The file is written only when at least one stored property in the selected group is
            // present and differs from the new level; a null discMgrLevel therefore skips the file
            // entirely. Example: Topology=INFO, Discover=DEBUG and new level DEBUG gives true
            // because Topology differs, and all four discovery properties are then set to DEBUG.
            if (isTraceLevelChanged(newDiscMgrLevel, allSelectedValue, helper)) {
                String[] properties = null;

                // Same test as in isTraceLevelChanged, so the group that was checked is the group
                // that gets written.
                if (FORM_ALL_SELECT_OPTION.equals(allSelectedValue)) {
                    properties = ALL_PROPERTIES;
                }
                else {
                    properties = DISCOVERY_PROPERTIES;
                }

                // set oldValues and newValues array according to properties
                String[] oldValues = new String[properties.length];
                // oldValues and newValues run parallel to properties: index i of each array
                // belongs to properties[i].
                String[] newValues = new String[properties.length];

                // fill oldValues and newValues array

                fillTraceLevelValues(helper, properties, oldValues, newValues, newDiscMgrLevel);

                // update property values
                helper.updatePropertyValue(properties, oldValues, newValues);
            }

            ajaxResponse.info(ctx.bind(I18N_UPDATED));
            success = true;
        }
        catch (Throwable t) {
            logger.error(Messages.unexpected_error, t);
            ajaxResponse.error(ctx.bind(I18N_NOT_UPDATED));
        }
        ajaxResponse.setSuccess(success);
    }   //  _ajaxUpdateTraceInfo()


    /**
     * Picks the same property group that the update will write and delegates the comparison to
     * isChanged.
     */
    private boolean isTraceLevelChanged(String newDiscMgrLevel, String allSelectedValue, PropertiesFileHelper helper) {
        boolean isChanged = false;
        if (FORM_ALL_SELECT_OPTION.equals(allSelectedValue)) {
            isChanged = isChanged(helper, ALL_PROPERTIES, newDiscMgrLevel);
        }
        else {
            isChanged = isChanged(helper, DISCOVERY_PROPERTIES, newDiscMgrLevel);
        }
        return isChanged;
    }


    /**
     * Returns true at the first property whose stored value is non-null and differs from
     * newTraceLevel. Properties absent from the file are skipped, and a null newTraceLevel always
     * yields false. Example: stored INFO, null, INFO, INFO with new INFO gives false.
     */
    private boolean isChanged(PropertiesFileHelper helper, String[] properties, String newTraceLevel) {
        for(String property: properties) {
            String value = helper.getPropertyValue(property);
            if (value != null && newTraceLevel != null && !newTraceLevel.equals(value)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Fill old and new values of the given properties.
     * @param helper helper for accessing property file.
     * @param properties list of properties.
     * @param oldValues array for old values.
     * @param newValues array for new values
     * @param newValue the new value for every property
     */
    private void fillTraceLevelValues(PropertiesFileHelper helper, String[] properties, String[] oldValues, String[] newValues, String newValue) {
        // Copies each current file value into oldValues (null where absent) and puts the single
        // new level in every newValues slot; both arrays must be at least properties.length long.
        for (int i = 0; i < properties.length; i++ ) {
            oldValues[i] = helper.getPropertyValue(properties[i]);
            newValues[i] = newValue;
        }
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
                // Unknown command names leave permission null and fall through to return false.
                switch (command) {
                    case "getTraceInfo":
                        permission = new UserPermission("/admin/tracelevel", Action.READ);
                        break;
                    case "ajaxUpdateTraceInfo":
                        permission = new UserPermission("/admin/tracelevel", Action.UPDATE);
                        // Only the update command passes POST to setHttpAuthorizedMethods.
                        setHttpAuthorizedMethods("POST");
                        break;
                    default:
                        break;
                }
                if (permission != null) {
                    // authorized is set only if authorize returns normally; an exception from it
                    // is logged below and the method returns false.
                    UserContext.authorize(permission);
                    authorized = true;
                }
            }
            catch (Exception e) {
                logger.warn("Unauthorized (command: " + command + ").", e);
            }
        }
        return authorized;
    }

}
