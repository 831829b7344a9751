package com.ibm.servicestation.enable;

/**
 * OSGi service changing the enabled modes of the appliance.
 */
public interface IEnableAdmin {

	/**
	 * @param debug whether debug mode is enabled
	 */
	void setDebug(boolean debug);
}
