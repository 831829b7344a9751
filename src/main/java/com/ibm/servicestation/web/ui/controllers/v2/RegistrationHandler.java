/*
 * Serves the registration page: the read command loads the stored default contact, contact
 * association and default location and turns them into flat payload fields, and the update command
 * writes posted form fields into those same three beans, validates them, and saves them only when
 * no check failed. authorizeCommand maps each command to a read or update permission on the
 * registration admin path, and the update also accepts POST only. Both commands share a "[not
 * provided]" placeholder: the update stores it for blank optional contact fields, and the read
 * turns it back into an empty string. A successful update also starts a background thread that
 * runs the contact association job.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.ContactAssociationBean;
import com.ibm.servicestation.web.ui.beans.ContactBean;
import com.ibm.servicestation.web.ui.beans.LocationBean;
import com.ibm.servicestation.web.ui.controllers.V2Controller;
import com.ibm.servicestation.web.ui.utils.RegistrationFilesUpdater;
import com.ibm.servicestation.web.ui.validation.CheckEmailAddress;
import com.ibm.servicestation.web.ui.validation.CheckName;
import com.ibm.servicestation.web.ui.validation.CheckPhoneNumber;
import com.ibm.servicestation.web.ui.validation.CheckPostalCode;
import com.ibm.servicestation.web.ui.validation.CheckState;
import com.ibm.servicestation.web.ui.validation.InputValidator;

import java.lang.invoke.MethodHandles;
import java.security.AccessControlException;
import java.util.Locale;

import org.apache.wink.json4j.JSONObject;

/**
 * Handles the Registration information
 */
public class RegistrationHandler extends AbstractHandler {
    /** Copyright */
    public final static String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

    /** Log */
    private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    // Messages
    private static final String I18N_UPDATED     = "labelRegistrationUpdated"; //$NON-NLS-1$
    /**
     * Message key used when the update throws unexpectedly; validation failures send per-field
     * errors instead of this message.
     */
    private static final String I18N_NOT_UPDATED = "labelRegistrationNotUpdated"; //$NON-NLS-1$
    /**
     * Message key used when loading or reading the beans fails during the read command.
     */
    private static final String I18N_NOT_ACQUIRED = "labelRegistrationNotAcquired"; //$NON-NLS-1$

    // Constants
    private static final String CONTACT_COMPANY     = "contactCompany"; //$NON-NLS-1$
    /**
     * These names are both the HTTP parameter names read by the update and the payload keys
     * written by the read, so the page uses one set of names in both directions.
     */
    private static final String CONTACT_NAME        = "contactName"; //$NON-NLS-1$
    private static final String CONTACT_PHONE       = "contactPhone"; //$NON-NLS-1$
    private static final String CONTACT_EMAIL       = "contactEmail"; //$NON-NLS-1$
    private static final String CONTACT_IBMID       = "contactIBMid"; //$NON-NLS-1$
    private static final String LOCATION_ADDRESS    = "locationAddress"; //$NON-NLS-1$
    /**
     * This name carries the building value, which the update stores both as the location building
     * and as the contact's second address line.
     */
    private static final String LOCATION_BUILDING   = "locationName"; //$NON-NLS-1$
    private static final String LOCATION_CITY       = "locationCity"; //$NON-NLS-1$
    private static final String LOCATION_COUNTRY    = "locationCountry"; //$NON-NLS-1$
    private static final String LOCATION_PHONE      = "locationPhone"; //$NON-NLS-1$
    private static final String LOCATION_STATE      = "locationState"; //$NON-NLS-1$
    private static final String LOCATION_ZIPCODE    = "locationZip"; //$NON-NLS-1$
    /**
     * The two link parameters are added unchanged to every read response, ahead of the stored
     * fields.
     */
    private static final String REGISTRATION_LINK1_PARAM = "registrationContactIBMidInstructionsLink1"; //$NON-NLS-1$
    private static final String REGISTRATION_LINK1_VALUE = "https://clientinsightsportal.ibm.com/cip/"; //$NON-NLS-1$
    private static final String REGISTRATION_LINK2_PARAM = "registrationContactIBMidInstructionsLink2"; //$NON-NLS-1$
    private static final String REGISTRATION_LINK2_VALUE = "https://www.ibm.com/account"; //$NON-NLS-1$
    /**
     * Bean key for the stored contact ID; PERSISTED is that key plus a ".persisted" suffix, and
     * the update resets it to "false" on every call.
     */
    private static final String CONTACT_DOT_IBMID = "contact.ibmid"; //$NON-NLS-1$
    private static final String PERSISTED = CONTACT_DOT_IBMID + ".persisted"; //$NON-NLS-1$
    /**
     * Location property recording whether a separate location phone was entered; the read returns
     * the location phone only when this property equals the enabled value.
     */
    private static final String LOCATION_PHONE_ENABLE_PROPERTY = "location.phone.enabled"; //$NON-NLS-1$
    private static final String LOCATION_PHONE_ENABLED_VALUE = "true"; //$NON-NLS-1$
    private static final String LOCATION_PHONE_DISABLED_VALUE = "false"; //$NON-NLS-1$

    /**
     * Construct Registration Handler.
     *
     * @param controller
     */
    public RegistrationHandler(final V2Controller controller) {
        super(controller);
    }

    /**
     * Authorize
     *
     * @return boolean
     */
    @Override
    public boolean authorizeCommand(final String command) {
        // A command not listed in the switch leaves result false, so unknown commands are refused
        // without any permission check.
        boolean result = false;

        UserPermission userPermission = null;

        switch (command) {
            case "getRegistration":
                userPermission = new UserPermission("/admin/registration", Action.READ);
                result = true;
            break;

            case "ajaxUpdateRegistration":
                userPermission = new UserPermission("/admin/registration", Action.UPDATE);
                // Besides needing update permission, the update command is limited to the POST
                // method.
                setHttpAuthorizedMethods("POST");
                result = true;
            break;
        }

        // Only do the permissions processing if result is already 'true'
        if (result && userPermission != null) {
            try {
                // authorize signals denial by throwing AccessControlException, which becomes a
                // false result; other exceptions are not caught here.
                UserContext.authorize(userPermission);
                result = true;
            } catch (AccessControlException ace) {
                result = false;
            }
        }

        return result;
    }

    /**
     * getRegistration
     *
     * @param ajaxResponse
     */
    public void _getRegistration(final AjaxResponse ajaxResponse) {
        boolean result = true;

        IWebContext ctx = getWebContext();

        ContactBean contact = ContactBean.getDefaultContact();
        ContactAssociationBean association = ContactAssociationBean.getContactAssociation();
        LocationBean location = LocationBean.getDefaultLocation();

        // If loading or reading throws, success is set false, the exception is attached and the
        // not-acquired message is reported.
        try {
            contact.load();
            association.load();
            location.load();

            ajaxResponse.addPayload(REGISTRATION_LINK1_PARAM, REGISTRATION_LINK1_VALUE);
            ajaxResponse.addPayload(REGISTRATION_LINK2_PARAM, REGISTRATION_LINK2_VALUE);
            ajaxResponse.addPayload(CONTACT_COMPANY, (contact.getCompany() != null) ? contact.getCompany().toString() : "");
            // The update stores the placeholder for a blank name, phone, email or contact ID, so
            // it is mapped back to an empty string here; company and location fields never get the
            // placeholder and only need a null check.
            if (contact.getName() != null && !("[not provided]").equals(contact.getName().toString())) {
                ajaxResponse.addPayload(CONTACT_NAME, contact.getName().toString());
            } else {
                ajaxResponse.addPayload(CONTACT_NAME, "");
            }
            if (contact.getPhone() != null && !("[not provided]").equals(contact.getPhone().toString())) {
                ajaxResponse.addPayload(CONTACT_PHONE, contact.getPhone().toString());
            } else {
                ajaxResponse.addPayload(CONTACT_PHONE, "");
            }
            if (contact.getEmail() != null && !("[not provided]").equals(contact.getEmail().toString())) {
                ajaxResponse.addPayload(CONTACT_EMAIL, contact.getEmail().toString());
            } else {
                ajaxResponse.addPayload(CONTACT_EMAIL, "");
            }
            if (association.getIBMid() != null && !("[not provided]").equals(association.getIBMid().toString())) {
                ajaxResponse.addPayload(CONTACT_IBMID, association.getIBMid().toString());
            } else {
                ajaxResponse.addPayload(CONTACT_IBMID, "");
            }
            ajaxResponse.addPayload(LOCATION_COUNTRY, (location.getCountry() != null) ? location.getCountry().toString() : "");
            ajaxResponse.addPayload(LOCATION_STATE, (location.getState() != null) ? location.getState().toString() : "");
            ajaxResponse.addPayload(LOCATION_ZIPCODE, (location.getZipCode() != null) ? location.getZipCode().toString() : "");
            ajaxResponse.addPayload(LOCATION_CITY, (location.getCity() != null) ? location.getCity().toString() : "");
            ajaxResponse.addPayload(LOCATION_ADDRESS, (location.getAddress() != null) ? location.getAddress().toString() : "");
            ajaxResponse.addPayload(LOCATION_BUILDING, (location.getBuilding() != null) ? location.getBuilding().toString() : "");
            // When the flag is missing or not "true", the stored location phone is a copy of the
            // contact phone made by the update, so an empty string is sent to keep that form field
            // blank.
            if (location.get(LOCATION_PHONE_ENABLE_PROPERTY) != null &&
                    location.get(LOCATION_PHONE_ENABLE_PROPERTY).toString().equals(LOCATION_PHONE_ENABLED_VALUE)) {
                ajaxResponse.addPayload(LOCATION_PHONE, (location.getPhone() != null) ? location.getPhone().toString() : "");
            } else {
                ajaxResponse.addPayload(LOCATION_PHONE, "");
            }
        } catch (Throwable t) {
            result = false;
            logger.error(Messages.unexpected_error, t);
            ajaxResponse.setException(t);
            ajaxResponse.error(ctx.bind(I18N_NOT_ACQUIRED));
        }

        ajaxResponse.setSuccess(result);
    }

    /**
     * ajaxUpdateRegistration
     *
     * @param ajaxResponse
     */
    public void _ajaxUpdateRegistration(final AjaxResponse ajaxResponse) {
        boolean result = true;

        IWebContext ctx = getWebContext();
        String user = getUserName();
        // Holds one localized message per failing field, keyed by the same parameter names; it is
        // sent only when validation fails.
        JSONObject errors = new JSONObject();

        ContactBean contact = ContactBean.getDefaultContact();
        ContactAssociationBean association = ContactAssociationBean.getContactAssociation();
        LocationBean location = LocationBean.getDefaultLocation();

        try {
            // Posted values go into the beans first, and the validators below read them back from
            // the beans rather than from the request; nothing is saved unless every check passes.
            contact.put("contact.company", getHttpParameter(CONTACT_COMPANY));
            contact.put("contact.name", getHttpParameter(CONTACT_NAME));
            contact.put("contact.phone", getHttpParameter(CONTACT_PHONE));
            contact.put("contact.email", getHttpParameter(CONTACT_EMAIL));
            // The contact keeps its own copy of the location fields, so country, state, zip, city
            // and first address line are written to both beans.
            contact.put("contact.country", getHttpParameter(LOCATION_COUNTRY));
            contact.put("contact.address.1", getHttpParameter(LOCATION_ADDRESS));
            contact.put("contact.state", getHttpParameter(LOCATION_STATE));
            contact.put("contact.zip", getHttpParameter(LOCATION_ZIPCODE));
            contact.put("contact.city", getHttpParameter(LOCATION_CITY));

            // String (optional)
            contact.put("contact.address.2", (getHttpParameter(LOCATION_BUILDING) != null) ? getHttpParameter(LOCATION_BUILDING) : "");
            location.put("location.country", getHttpParameter(LOCATION_COUNTRY));
            location.put("location.state", getHttpParameter(LOCATION_STATE));
            location.put("location.zip", getHttpParameter(LOCATION_ZIPCODE));
            location.put("location.city", getHttpParameter(LOCATION_CITY));
            location.put("location.address.1", getHttpParameter(LOCATION_ADDRESS));
            location.put("location.phone", getHttpParameter(LOCATION_PHONE));

            // String (optional)
            location.put("location.building", (getHttpParameter(LOCATION_BUILDING) != null) ? getHttpParameter(LOCATION_BUILDING) : "");

            // The wizard flag is only echoed back to the page when it equals "true", ignoring
            // case; it does not affect what is saved.
            String setupWizardEnabled = getHttpParameter("setupWizardEnabled");
            if ((null != setupWizardEnabled) && (setupWizardEnabled.equalsIgnoreCase("true"))) {
                ajaxResponse.addPayload("setupWizardEnabled", "true");
            }

            // Decides whether the association is saved. Examples: stored ID blank and new ID given
            // gives true; stored ID set and new ID blank or different gives true; both blank, or
            // both equal, leaves it false.
            boolean storeIBMid = false;
            association.load();
            String oldIBMid = (String) association.getIBMid();
            String newIBMid = getHttpParameter(CONTACT_IBMID);
            if (oldIBMid == null || oldIBMid.isEmpty() || oldIBMid.equals("[not provided]")) {
                // If the new ID is provided, then update the DB
                if (!(newIBMid == null || newIBMid.isEmpty() || newIBMid.equals("[not provided]"))) {
                        storeIBMid = true;
                }
            } else {
                // If the new ID is not provided, or they are different, then update the DB
                if (newIBMid == null || newIBMid.isEmpty() || newIBMid.equals("[not provided]") || !newIBMid.equals(oldIBMid)) {
                    storeIBMid = true;
                }
            }
            // The new ID and a reset persisted marker are put into the bean whatever storeIBMid
            // is, but they only reach storage if the association is saved below.
            association.put(CONTACT_DOT_IBMID, newIBMid);
            association.put(PERSISTED, "false");

            String fieldToValidate = null;
            // One CheckName instance checks company, name, city, address and contact ID; validate
            // returns null for a valid value, otherwise the message that is stored in errors.
            InputValidator validator = new CheckName();
            if ((fieldToValidate = validator.validate(contact.getCompany().toString(), ctx)) != null) {
                errors.put(CONTACT_COMPANY, fieldToValidate);
                result = false;
            }
            // Name, contact ID, email and both phones are optional and skipped when blank, while
            // company, city, address, state and zip are always validated.
            if (!(contact.getName().toString().trim().isEmpty()) && (fieldToValidate = validator.validate(contact.getName().toString(), ctx)) != null) {
                errors.put(CONTACT_NAME, fieldToValidate);
                result = false;
            }
            if ((fieldToValidate = validator.validate(location.getCity().toString(), ctx)) != null) {
                errors.put(LOCATION_CITY, fieldToValidate);
                result = false;
            }
            if ((fieldToValidate = validator.validate(location.getAddress().toString(), ctx)) != null) {
                errors.put(LOCATION_ADDRESS, fieldToValidate);
                result = false;
            }
            if (!(association.getIBMid().toString().trim().isEmpty()) && (fieldToValidate = validator.validate(association.getIBMid().toString(), ctx)) != null) {
                errors.put(CONTACT_IBMID, fieldToValidate);
                result = false;
            }

            validator = new CheckEmailAddress();
            if (!(contact.getEmail().toString().trim().isEmpty()) && (fieldToValidate = validator.validate(contact.getEmail().toString(), ctx)) != null) {
                errors.put(CONTACT_EMAIL, fieldToValidate);
                result = false;
            }

            // Phone, state and postal code rules depend on the posted country, so the country is
            // set on each of these validators before validate is called.
            validator = new CheckPhoneNumber();
            ((CheckPhoneNumber) validator).setCountry(location.getCountry().toString());
            if (!(contact.getPhone().toString().trim().isEmpty()) && ((fieldToValidate = validator.validate(contact.getPhone().toString(), ctx)) != null)) {
                errors.put(CONTACT_PHONE, fieldToValidate);
                result = false;
            }
            // The same country-aware phone validator also checks the location phone.
            if (!(location.getPhone().toString().trim().isEmpty()) && ((fieldToValidate = validator.validate(location.getPhone().toString(), ctx)) != null)) {
                errors.put(LOCATION_PHONE, fieldToValidate);
                result = false;
            }

            validator = new CheckState();
            ((CheckState) validator).setCountry(location.getCountry().toString());
            if ((fieldToValidate = validator.validate(location.getState().toString(), ctx)) != null) {
                errors.put(LOCATION_STATE, fieldToValidate);
                result = false;
            }

            validator = new CheckPostalCode();
            ((CheckPostalCode) validator).setCountry(location.getCountry().toString());
            if ((fieldToValidate = validator.validate(location.getZipCode().toString(), ctx)) != null) {
                errors.put(LOCATION_ZIPCODE, fieldToValidate);
                result = false;
            }

            // Set "not provided" for missing contact values
            if (contact.getName().toString().trim().isEmpty()) {
                // Placeholders are written after validation so they are never validated, and they
                // are written even when validation failed, though nothing is saved then.
                contact.put("contact.name", "[not provided]");
            }
            if (contact.getPhone().toString().trim().isEmpty()) {
                contact.put("contact.phone", "[not provided]");
            }
            if (contact.getEmail().toString().trim().isEmpty()) {
                contact.put("contact.email", "[not provided]");
            }
            if (association.getIBMid().toString().trim().isEmpty()) {
                association.put(CONTACT_DOT_IBMID, "[not provided]");
            }

            // If no location phone is given, disable it and fall back to the contact phone
            if (location.getPhone() != null && location.getPhone().toString().trim().isEmpty()) {
                // Example: a blank location phone with contact phone filled stores the flag as
                // "false" and copies the contact phone into the location, so a later read shows
                // the location phone as empty.
                location.put(LOCATION_PHONE_ENABLE_PROPERTY, LOCATION_PHONE_DISABLED_VALUE);
                location.put("location.phone", contact.getPhone().toString());
            } else {
                // Any other case, including a null location phone, sets the flag to "true" so the
                // read returns the location phone.
                location.put(LOCATION_PHONE_ENABLE_PROPERTY, LOCATION_PHONE_ENABLED_VALUE);
            }

            // Saving happens only when every validator passed; otherwise the collected errors are
            // returned and the beans are left unsaved.
            if (result) {
                // Save the IBM ID if it was added/changed or the entity id had been deleted;
                // in the latter case also refresh contact.fax.
                if (storeIBMid || ContactAssociationBean.isDeletedEntityId()) {
                    // The association is saved when its ID changed or when the static
                    // deleted-entity flag is set, even if the ID itself did not change.
                    association.save();
                }
                if (ContactAssociationBean.isDeletedEntityId()) {
                    // The flag is cleared only after the association save returned, and the
                    // contact then gets a new random fax value so the contact save below stores
                    // it.
                    ContactAssociationBean.setDeletedEntityId(false);
                    contact.put("contact.fax", RegistrationFilesUpdater.getRandomNaValue());
                }

                // Contact and location are saved after the association, so a throw from either
                // reaches the outer catch with the association already saved.
                contact.save();
                location.save();

                // Brief pause before the contact association job is started.
                try {
                    // Waits one second before starting the job; an interrupt just ends the wait
                    // early and the update continues.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    // We'll just continue
                }
                // Trigger the contact association job right away
                logger.debug("Contact Association job triggered by the Registration page.");
                // The job runs on a new thread so the response does not wait for it; the job's
                // outcome is never reported back to the page.
                Thread jobThread = new Thread(new Runnable() {
                    public void run() {
                        ContactAssociationBean.persistContactAssociation(0);
                    }
                });
                jobThread.start();
                // The same audit key goes to the server log in US English and to the audit log,
                // both with the user name read at the start of the method.
                logger.info(ctx.bind(Locale.US, "labelAuditRegistrationUpdated", new Object[]{user}));
                AuditLog.instance().log(0, "labelAuditRegistrationUpdated", new Object[] { user });

                // The success message is only added after the saves returned and the job thread
                // was started.
                ajaxResponse.info(ctx.bind(I18N_UPDATED));
            } else {
                // Send back each localized error.
                ajaxResponse.addPayload("errors", errors);
            }
        } catch (Throwable t) {
            // Any throwable gives a generic not-updated error; unlike the read, the exception is
            // not attached and any field errors collected so far are not sent.
            result = false;
            logger.error(Messages.unexpected_error, t);
            ajaxResponse.error(ctx.bind(I18N_NOT_UPDATED));
        }

        // Success is true only when validation passed and every save returned without throwing.
        ajaxResponse.setSuccess(result);
    }
}
