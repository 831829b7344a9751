package com.ibm.servicestation.product;

/**
 * OSGi service describing the installed product, its components and the hardware. Each value is null when
 * unknown.
 */
public interface IProductInfo {

	/** @return version of the appliance product */
	String getProductVersion();

	/** @return patch level of the appliance */
	String getPatchLevel();

	/** @return entity id of the appliance */
	String getEntityId();

	/** @return name of the system */
	String getSystemName();

	/** @return manufacturer of the system */
	String getSystemManufacturer();

	/** @return serial number of the system */
	String getSystemSerial();

	/** @return version of the discovery sensors */
	String getSensorVersion();

	/** @return version of the SMcli tool */
	String getSmcliVersion();

	/** @return version of the DScli tool */
	String getDscliVersion();

	/** @return version of the XCLI tool */
	String getXcliVersion();

	/** @return version of the MCP update */
	String getMcpUpdateVersion();

	/** @return version of the database */
	String getDB2Version();

	/** @return version of the servlet container */
	String getWebsphereLibertyVersion();

	/** @return version of the discovery manager */
	String getDiscmgrVersion();

	/** @return version of the installed fixes */
	String getEfixVersion();
}
