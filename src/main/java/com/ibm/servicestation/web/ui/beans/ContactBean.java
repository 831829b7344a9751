/*
 * Maps the default contact's configuration keys to and from a web form: populate fills four
 * contact fields from contact.* keys, and update writes those four back along with six location
 * fields.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.web.ui.forms.Form;

public class ContactBean extends ConfigAdminDesignateBean {

	static final String COPYRIGHT = "Example Corp Confidential\n" + //$NON-NLS-1$
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
			"(C) Copyright Example Corp. 2011, 2022"; //$NON-NLS-1$

	private static final String COMPANY = "contactCompany"; //$NON-NLS-1$
	private static final String NAME = "contactName"; //$NON-NLS-1$
	private static final String PHONE = "contactPhone"; //$NON-NLS-1$
	private static final String EMAIL = "contactEmail"; //$NON-NLS-1$

	/**
	 * Each call returns a new bean for the default contact pid; nothing is loaded here.
	 */
	public static ContactBean getDefaultContact() {
		return new ContactBean("com.ibm.esa.DefaultContact"); //$NON-NLS-1$
	}

	public ContactBean(String pid) {
		super(pid);
	}

	public Object getCompany() {
		return get("contact.company"); //$NON-NLS-1$
	}

	public Object getEmail() {
		return get("contact.email"); //$NON-NLS-1$
	}

	public Object getName() {
		return get("contact.name"); //$NON-NLS-1$
	}

	public Object getPhone() {
		return get("contact.phone"); //$NON-NLS-1$
	}

	/**
	 * Only the four contact fields are filled; the location fields that update writes are not
	 * copied back to the form here.
	 */
	public void populate(Form form) {
		form.setValue(COMPANY,get("contact.company")); //$NON-NLS-1$
		form.setValue(NAME,get("contact.name")); //$NON-NLS-1$
		form.setValue(PHONE,get("contact.phone")); //$NON-NLS-1$
		form.setValue(EMAIL,get("contact.email")); //$NON-NLS-1$
	}

	public void update(Form form) {
		put("contact.company",form.getString(COMPANY)); //$NON-NLS-1$
		put("contact.name",form.getString(NAME)); //$NON-NLS-1$
		put("contact.phone",form.getString(PHONE)); //$NON-NLS-1$
		put("contact.email",form.getString(EMAIL)); //$NON-NLS-1$
		// Location form fields go to contact.* keys, with locationAddress stored as
		// contact.address.1 and locationName as contact.address.2.
		put("contact.country",form.getString("locationCountry")); //$NON-NLS-1$ //$NON-NLS-2$
		put("contact.address.1",form.getString("locationAddress")); //$NON-NLS-1$ //$NON-NLS-2$
		put("contact.state",form.getString("locationState")); //$NON-NLS-1$ //$NON-NLS-2$
		put("contact.zip",form.getString("locationZip")); //$NON-NLS-1$ //$NON-NLS-2$
		put("contact.city",form.getString("locationCity")); //$NON-NLS-1$ //$NON-NLS-2$
		put("contact.address.2",form.getString("locationName")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
