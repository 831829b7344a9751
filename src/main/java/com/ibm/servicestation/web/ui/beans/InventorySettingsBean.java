/*
 * Edits the inventory configuration from a web form; it is stored under a fixed pid through the
 * ConfigAdminDesignateBean base. populate fills the form with the expiry age, using 60 when it is
 * unset, and then with the schedule of the persistent job stored under the same pid. update writes
 * the expiry age, the enable flag and the schedule back as configuration properties.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.jobs.Schedule;
import com.ibm.servicestation.utils.StringHelper;
import com.ibm.servicestation.web.ui.forms.Form;

public class InventorySettingsBean extends ConfigAdminDesignateBean {
    
    static final String COPYRIGHT = 
        "Acme Example Confidential\n" +
        "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
        "(C) Copyright Acme Example 2011, 2022";

    private static final String   DEFAULT_INVENTORY_SETTINGS_PID = "com.ibm.servicestation.inventory"; 
    
    private static final String   INVENTORY_EXPIRY_AGE  = "expiryAge";
    private static final String   ENABLE                = "enable";
    /**
     * Used whenever the stored expiry age is missing or empty.
     */
    private static final int      INVENTORY_DEFAULT_EXPIRY_AGE = 60;
    
    public static InventorySettingsBean getInventorySettings() {
		return new InventorySettingsBean(DEFAULT_INVENTORY_SETTINGS_PID);
	}
    
    public InventorySettingsBean(final String pid) {
        super(pid);
    }


    public int getInventoryExpiryAge() {
        String expiryAge = (String)this.get(INVENTORY_EXPIRY_AGE);
        if ( StringHelper.isEmpty(expiryAge) ) {
            return INVENTORY_DEFAULT_EXPIRY_AGE;
        }
        // An empty or missing value, as judged by StringHelper.isEmpty, takes the default of 60; a
        // non-numeric stored value makes parseInt throw NumberFormatException.
        return Integer.parseInt(expiryAge);
    }
    
    @Override
	public void populate(final Form form) {
        // Mirrors getInventoryExpiryAge but puts the raw stored value into the form rather than a
        // parsed int.
        if ( StringHelper.isEmpty((String)this.get(INVENTORY_EXPIRY_AGE) )) {
            form.setValue(INVENTORY_EXPIRY_AGE, INVENTORY_DEFAULT_EXPIRY_AGE);
        }
        else {
            form.setValue(INVENTORY_EXPIRY_AGE, this.get(INVENTORY_EXPIRY_AGE));
        }
            
		JobBean job = JobBean.getPersistentJob(DEFAULT_INVENTORY_SETTINGS_PID);
		ScheduleBean bean = new ScheduleBean(job.getSchedule());
		
		// The schedule fields are written into the same form after the expiry age, so both appear
		// on one page.
		bean.populate(form);
    }
    
    @Override
	public void update(final Form form) {
		
        // Both values are stored as the form's strings without being parsed, so any check of the
        // expiry age happens elsewhere.
        this.put(INVENTORY_EXPIRY_AGE, form.getString(INVENTORY_EXPIRY_AGE));
        this.put(ENABLE, form.getString(ENABLE));
        
        ScheduleBean bean = new ScheduleBean(form);
		Schedule schedule = bean.getSchedule();
		
		// When the ScheduleBean derives no schedule from the form, null is stored under
		// job.schedule; otherwise the schedule's external string form is stored.
		if ( schedule != null ) {
			this.put("job.schedule", schedule.toExternal());
		} 
		else {
			this.put("job.schedule", null);
		}
    }
     
}
