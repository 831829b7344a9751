package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.connectivity.ecc.EntityIdProvider;
import com.ibm.servicestation.web.ui.forms.Form;

public class ContactAssociationBean extends ConfigAdminDesignateBean {


	static final String COPYRIGHT = "Example Corp Confidential\n" + //$NON-NLS-1$
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
			"(C) Copyright Example Corp. 2011, 2022"; //$NON-NLS-1$

	private static final String CONTACT_ASSOCIATION_PID = "com.ibm.servicestation.ContactAssociation"; //$NON-NLS-1$
	private static final String IBMID = "contactIBMid"; //$NON-NLS-1$
	private static final String CONTACT_IBMID = "contact.ibmid"; //$NON-NLS-1$
	private static final String PERSISTED = "contact.ibmid.persisted"; //$NON-NLS-1$
	/**
	 * Up to 15 tries of 20 s each, so at most 300 s of waiting for an entity id. A further 30 s
	 * pause follows before the association is attempted.
	 */
	static final int ENTITY_ID_RETRY_COUNT = 15;
	static final int ENTITY_ID_RETRY_WAIT = 20000;	// in milliseconds - 20 seconds
	static final int ESA_WAIT = 30000; // in milliseconds - 30 seconds
	/**
	 * Shared by every instance; 0 means no retry window is in effect.
	 */
	private static long retryTimeStamp = 0L;
	private static boolean deletedEntityId = false;
	

	public static ContactAssociationBean getContactAssociation() {
		return new ContactAssociationBean(CONTACT_ASSOCIATION_PID);
	}

	public ContactAssociationBean(String pid) {
		super(pid);
	}

	public Object getIBMid() {
		return get(CONTACT_IBMID);
	}

	public Object getPersisted() {
		return get(PERSISTED);
	}

	public void populate(Form form) {
		form.setValue(IBMID, get(CONTACT_IBMID));
		form.setValue(PERSISTED, get(PERSISTED));
	}

	public void update(Form form) {
		put(CONTACT_IBMID, form.getString(IBMID));
		put(PERSISTED, form.getString(PERSISTED));
	}
	
	private static synchronized String getAssociatedIBMid() throws Exception {
		String associatedIBMid = null;
		
		// open the contact association config file
		ConfigAdminDesignateBean contactAssociationBean = new ConfigAdminDesignateBean(CONTACT_ASSOCIATION_PID);
		contactAssociationBean.load();
		
		// Get the Associated Id
		if (contactAssociationBean.get(CONTACT_IBMID) != null) {
			associatedIBMid = (String) contactAssociationBean.get(CONTACT_IBMID);
		}
		
		return associatedIBMid;
	}
	
	private static synchronized boolean isIBMidPersisted() throws Exception {
		boolean isPersisted = false;
		
		// open the contact association config file
		ConfigAdminDesignateBean contactAssociationBean = new ConfigAdminDesignateBean(CONTACT_ASSOCIATION_PID);
		contactAssociationBean.load();
		
		// Get the Persisted boolean
		if (contactAssociationBean.get(PERSISTED) != null) {
			// Stored as a string; only "true", ignoring case, counts as persisted.
			if (((String) contactAssociationBean.get(PERSISTED)).equalsIgnoreCase("true")) { //$NON-NLS-1$
				isPersisted = true;
			}
		}
		
		return isPersisted;
	}

	private static synchronized boolean setIBMidPersisted(String associatedIBMid, boolean isPersisted) throws Exception {
		boolean success = false;

		// open the contact association config file
		ConfigAdminDesignateBean contactAssociationBean = new ConfigAdminDesignateBean(CONTACT_ASSOCIATION_PID);
		contactAssociationBean.load();

		// Update with the new Associated Id
		if (associatedIBMid.trim().isEmpty()) {
			contactAssociationBean.put(CONTACT_IBMID, "[not provided]"); //$NON-NLS-1$
		} else {
			contactAssociationBean.put(CONTACT_IBMID, associatedIBMid);
		}

		contactAssociationBean.put(PERSISTED, String.valueOf(isPersisted).toLowerCase());

		success = contactAssociationBean.save();

		return success;
	}

	/**
	 * Sleeps while holding the class lock, so the other synchronized static methods of this class
	 * wait until it returns.
	 */
	public static synchronized void persistContactAssociation(long timeStamp) {

		// Retrieve and cache timeStamp for the retry job
		retryTimeStamp = timeStamp;
		
		// Get the associatedIBMid
		String associatedIBMid = null;
		
		try {
			associatedIBMid = getAssociatedIBMid();
		} catch (Exception e) {
			// There was a problem - Bail out 
			associatedIBMid = null;
		}
		
		// Check to see if the Associated ID has been provided
		if (associatedIBMid == null) {
			// Not provided, set the persisted value to true and bail out
			try {
				setIBMidPersisted("", true); //$NON-NLS-1$
			} catch (Exception e) {
				// It would really be nice to have a log entry here
			}
			
			return;
		}
		
		int i = 0;
		
		while (i < ENTITY_ID_RETRY_COUNT) {
			// Wait for entity id 
			String entityId = ProductInfoBean.getProductData().getEntityId();
			
			// A null or empty entity id counts as not yet available.
			if (entityId == null || entityId.isEmpty()) {
				// There was a problem - Wait then try again
				try {
					Thread.sleep(ENTITY_ID_RETRY_WAIT);
				} catch (InterruptedException e) {
				}
				
				i++;
				
				continue;
			}
			
			// Delay before attempting registration to ESA
			try {
				Thread.sleep(ESA_WAIT);
			} catch (InterruptedException e) {
			}
			
			// If there is an Associated Id that has not been persisted, attempt registration again
			try {
				boolean success = false;
				
				// Re-read after the pause, because the stored id or persisted flag may have
				// changed in the meantime.
				associatedIBMid = getAssociatedIBMid();
				
				boolean isPersisted = isIBMidPersisted();
				
				if (associatedIBMid == null || isPersisted) {
					break;
				}
				
				// the following is only reached when associatedIBMid is not null and not yet persisted
				if (associatedIBMid.isEmpty() || "[not provided]".equals(associatedIBMid)) { //$NON-NLS-1$
					success = EntityIdProvider.removeAssociations();
				} else {
					// Try to associate with ESA
					success = EntityIdProvider.setIBMid(associatedIBMid);
				}
				
				// If we were successful in setting the IBM id, persist the status
				if (success) {
					success = setIBMidPersisted(associatedIBMid, true);
				}
			} catch (Exception e) {
			}
			
			// At most one attempt is made once an entity id is seen. Failures are not reported.
			break;
		}
	}
	
	public static boolean setLastIBMidPersisted(boolean isPersisted) throws Exception {
		boolean success = false;

		// open the contact association config file
		ConfigAdminDesignateBean contactAssociationBean = new ConfigAdminDesignateBean(CONTACT_ASSOCIATION_PID);
		contactAssociationBean.load();

		contactAssociationBean.put(PERSISTED, String.valueOf(isPersisted).toLowerCase());

		success = contactAssociationBean.save();

		return success;
	}
	
	public static boolean isRetryJobAllowed(long timeStamp) {
		boolean retryJob = false;
		
		if (retryTimeStamp == 0L) {
			retryJob = true;
		} else if (timeStamp - retryTimeStamp > 12 * 60 * 60 * 1000) {
			retryJob = true;
		}
		
		return retryJob;
	}
	
	public static void resetRetryTimeStamp() {
		retryTimeStamp = 0L;
	}
	
	public static void setDeletedEntityId(boolean value) {
		deletedEntityId = value;
	}
	
	public static boolean isDeletedEntityId() {
		return deletedEntityId;
	}
}
