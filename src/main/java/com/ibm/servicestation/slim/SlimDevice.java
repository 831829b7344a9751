package com.ibm.servicestation.slim;

import java.util.Calendar;

/**
 * A storage or storage network device whose inventory is collected.
 * <p>
 * For devices that authenticate with a key, the password field holds the relative path of the
 * private key file and the certificate holds the uploaded key.
 */
public class SlimDevice {

	/**
	 * Assigned by SlimAdmin when the device is added; it names the device's key and data files.
	 */
	private String pid;
	private DeviceType deviceType;
	private String ipAddress;
	private String userName;
	private String password;
	/**
	 * Not written to slim.json. It is kept in its own key file and is loaded back only for SVC
	 * devices.
	 */
	private byte[] certificate;
	private String model;
	private String serialNumber;
	private String description;
	private String controlGroup;
	private String fabricName;
	private String fabricFlag;
	/**
	 * A device with false is removed by clean-up once it has not changed within the clean-up age.
	 */
	private boolean userDefined;
	/**
	 * Set on each add and update; clean-up compares it with its age limit.
	 */
	private Calendar lastModified;

	/**
	 * @return the pid, or null for a device not stored yet
	 */
	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * @return host name or IP address of the device
	 */
	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the uploaded key or certificate used to log in, or null
	 */
	public byte[] getCertificate() {
		// Returns the array itself, so changing its bytes changes the device.
		return certificate;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getControlGroup() {
		return controlGroup;
	}

	public void setControlGroup(String controlGroup) {
		this.controlGroup = controlGroup;
	}

	/**
	 * @return name of the SAN fabric of a switch
	 */
	public String getFabricName() {
		return fabricName;
	}

	public void setFabricName(String fabricName) {
		this.fabricName = fabricName;
	}

	/**
	 * @return for a switch, its fabric name if it is the main switch of the fabric, otherwise the
	 *         marker for a subordinate switch
	 */
	public String getFabricFlag() {
		return fabricFlag;
	}

	public void setFabricFlag(String fabricFlag) {
		this.fabricFlag = fabricFlag;
	}

	/**
	 * @return true if the device was entered by a user rather than found by collection
	 */
	public boolean isUserDefined() {
		return userDefined;
	}

	public void setUserDefined(boolean userDefined) {
		this.userDefined = userDefined;
	}

	public Calendar getLastModified() {
		return lastModified;
	}

	public void setLastModified(Calendar lastModified) {
		this.lastModified = lastModified;
	}

	@Override
	public String toString() {
		// Password and certificate are left out of the text, so logging a device does not write
		// them.
		return "SlimDevice [pid=" + pid + ", deviceType=" + deviceType + ", ipAddress=" + ipAddress //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ ", userName=" + userName + ", model=" + model + ", serialNumber=" + serialNumber //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ ", userDefined=" + userDefined + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
