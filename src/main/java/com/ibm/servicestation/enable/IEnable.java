package com.ibm.servicestation.enable;

/**
 * OSGi service telling which modes of the appliance are enabled.
 */
public interface IEnable {

	/**
	 * @return the enable code, a bit mask of the enabled modes
	 */
	int getCode();
}
