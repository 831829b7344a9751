package com.ibm.servicestation.web.ui.utils;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.web.ui.beans.ContactAssociationBean;
import com.ibm.servicestation.web.ui.beans.ContactBean;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Keeps the registration settings (the contact and the contact association Config Admin configurations) in line
 * with the appliance's call-home entity id. The association records the entity id it belongs to; when the entity id
 * changes (the old one was deleted and a new one obtained), the registration must reach the call-home server again
 * for the new entity: the contact's user id association is marked as not persisted and the contact settings are changed.
 */
public final class RegistrationFilesUpdater {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/** Key of the contact association: the entity id the registration was last made for. */
	private static final String ENTITY_ID = "contact.entityid"; //$NON-NLS-1$

	/**
	 * Stored as the text "false", not as a boolean.
	 */
	private static final String PERSISTED = "contact.ibmid.persisted"; //$NON-NLS-1$

	/**
	 * The field that is changed so that the contact settings differ and are sent again.
	 */
	private static final String FAX = "contact.fax"; //$NON-NLS-1$

	private RegistrationFilesUpdater() {
	}

	/**
	 * Moves the registration over to the given entity id when it was made for another (deleted) one: records the
	 * new id, marks the user id association as not persisted (so the contact association job sends it again) and
	 * changes the contact's fax field to a fresh not-applicable value (so the contact settings change). A first id
	 * on an appliance that is not registered yet is only recorded.
	 *
	 * @param entityId the current entity id, null if the appliance has none
	 * @return true if the registration settings were updated for a new entity id
	 */
	public static synchronized boolean updatePostDeletedEntityId(String entityId) {
		// A null or empty id changes nothing and loads nothing.
		if (entityId == null || entityId.isEmpty()) {
			return false;
		}
		try {
			ContactAssociationBean association = ContactAssociationBean.getContactAssociation();
			association.load();
			Object recorded = association.get(ENTITY_ID);
			// The same id as recorded means nothing to do, so repeated calls with one id do
			// nothing after the first.
			if (entityId.equals(recorded)) {
				return false;
			}
			ContactBean contact = ContactBean.getDefaultContact();
			contact.load();
			// The appliance counts as registered when the contact has a company.
			boolean registered = contact.getCompany() != null;
			// Put before the first-id branch so that both paths record the new id.
			association.put(ENTITY_ID, entityId);
			// A first id on an appliance that is not registered is saved without triggering a
			// resend.
			if (recorded == null && !registered) {
				association.save();
				return false;
			}
			// Only an association that has a user id is marked to be sent again.
			if (association.getIBMid() != null) {
				association.put(PERSISTED, "false"); //$NON-NLS-1$
			}
			association.save();
			// A contact that is not registered is neither changed nor saved.
			if (registered) {
				contact.put(FAX, getRandomNaValue());
				contact.save();
			}
			// Reached only when every save before it succeeded; an exception skips it.
			ContactAssociationBean.setDeletedEntityId(false);
			logger.info("Registration settings updated for entity id " + entityId + " (was " + recorded + ")."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return true;
		} catch (IOException | RuntimeException e) {
			logger.error("Cannot update the registration settings for entity id " + entityId, e); //$NON-NLS-1$
			return false;
		}
	}

	/**
	 * @return a not-applicable value that differs from call to call ("N/A-" and six random digits), for a contact
	 *         field that must change without carrying data
	 */
	public static String getRandomNaValue() {
		// nextInt(1000000) gives 0 to 999999 and %06d pads it, e.g. 42 gives "N/A-000042". Two
		// calls match with a chance of one in a million.
		return String.format("N/A-%06d", Integer.valueOf(ThreadLocalRandom.current().nextInt(1000000))); //$NON-NLS-1$
	}
}
