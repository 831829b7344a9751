package com.ibm.servicestation.slim;

/**
 * Global settings of storage device collection: whether it is enabled, and whether and how the
 * database of a storage management server is used as a source (the {@code tpcDb*} settings).
 */
public class SlimGlobal {

	private boolean enable;
	private boolean useTPC;
	private String tpcDbHost;
	/**
	 * Integer, not int, so an unset port stays null and is left out of the file.
	 */
	private Integer tpcDbPort;
	private String tpcDbName;
	private String tpcDbSchema;
	private String tpcDbUser;
	private String tpcDbPassword;

	public boolean isEnable() {
		return enable;
	}

	/**
	 * @param enable true to enable collection; null counts as false
	 */
	public void setEnable(Boolean enable) {
		// null gives false, so a missing value never enables collection.
		this.enable = Boolean.TRUE.equals(enable);
	}

	public boolean isUseTPC() {
		return useTPC;
	}

	/**
	 * @param useTPC true to read from the storage management database; null counts as false
	 */
	public void setUseTPC(Boolean useTPC) {
		// null gives false, like setEnable.
		this.useTPC = Boolean.TRUE.equals(useTPC);
	}

	public String getTpcDbHost() {
		return tpcDbHost;
	}

	public void setTpcDbHost(String tpcDbHost) {
		this.tpcDbHost = tpcDbHost;
	}

	public Integer getTpcDbPort() {
		return tpcDbPort;
	}

	public void setTpcDbPort(Integer tpcDbPort) {
		this.tpcDbPort = tpcDbPort;
	}

	public String getTpcDbName() {
		return tpcDbName;
	}

	public void setTpcDbName(String tpcDbName) {
		this.tpcDbName = tpcDbName;
	}

	public String getTpcDbSchema() {
		return tpcDbSchema;
	}

	public void setTpcDbSchema(String tpcDbSchema) {
		this.tpcDbSchema = tpcDbSchema;
	}

	public String getTpcDbUser() {
		return tpcDbUser;
	}

	public void setTpcDbUser(String tpcDbUser) {
		this.tpcDbUser = tpcDbUser;
	}

	public String getTpcDbPassword() {
		return tpcDbPassword;
	}

	public void setTpcDbPassword(String tpcDbPassword) {
		this.tpcDbPassword = tpcDbPassword;
	}

	@Override
	public String toString() {
		// The database password is left out of the text, so logging the settings does not write
		// it.
		return "SlimGlobal [enable=" + enable + ", useTPC=" + useTPC + ", tpcDbHost=" + tpcDbHost //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ ", tpcDbPort=" + tpcDbPort + ", tpcDbName=" + tpcDbName + ", tpcDbSchema=" + tpcDbSchema //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ ", tpcDbUser=" + tpcDbUser + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
