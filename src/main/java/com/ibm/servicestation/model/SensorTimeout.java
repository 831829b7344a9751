package com.ibm.servicestation.model;

/**
 * The timeout setting of one discovery sensor: its default and its current value, both as
 * the text the discovery engine uses (a number of minutes).
 */
public class SensorTimeout implements INamed {

	private String name;
	private String defaultTimeout;
	private String currentTimeout;

	/**
	 * Creates an empty timeout setting.
	 */
	public SensorTimeout() {
		// All fields stay null, so getCurrentTimeout returns null until a default or a value is
		// set.
		super();
	}

	/**
	 * @param name           the sensor name
	 * @param defaultTimeout the default timeout
	 * @param currentTimeout the timeout in effect
	 */
	public SensorTimeout(String name, String defaultTimeout, String currentTimeout) {
		this.name = name;
		this.defaultTimeout = defaultTimeout;
		this.currentTimeout = currentTimeout;
	}

	/**
	 * @return the name of the sensor the timeout applies to
	 */
	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDefaultTimeout() {
		return defaultTimeout;
	}

	public void setDefaultTimeout(String defaultTimeout) {
		this.defaultTimeout = defaultTimeout;
	}

	/**
	 * @return the timeout in effect; the default unless it was changed
	 */
	public String getCurrentTimeout() {
		// A null current value means unchanged, so setting it back to null restores the default.
		// Values are text such as "20" and are not parsed here.
		return (currentTimeout != null) ? currentTimeout : defaultTimeout;
	}

	public void setCurrentTimeout(String currentTimeout) {
		this.currentTimeout = currentTimeout;
	}

	@Override
	public String toString() {
		// Shows the timeout in effect, not the stored current value.
		return "SensorTimeout[" + name + ": " + getCurrentTimeout() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
