package com.ibm.servicestation.enable.internal;

import com.ibm.servicestation.enable.IEnable;
import com.ibm.servicestation.enable.IEnableAdmin;
import com.ibm.servicestation.logging.Log;

import java.lang.invoke.MethodHandles;
import java.util.Map;

/**
 * The enable code of the appliance: a bit mask of its modes. Bit 0x4000 is embedded mode; debug
 * mode is on when both 0x8000 and 0x4000 are set. The code starts from the component property
 * {@value #CODE_PROPERTY} (0 when absent); {@link #setDebug(boolean)} turns debug mode on and off
 * for the life of the program, leaving the configured embedded bit as it was when debug goes off.
 */
public class Enable implements IEnable, IEnableAdmin {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/** Component property holding the configured enable code. */
	public static final String CODE_PROPERTY = "enable.code"; //$NON-NLS-1$

	/** The bits that are all set in debug mode. */
	static final int DEBUG_MASK = 0xC000;

	/** The bit that only debug mode sets. */
	private static final int DEBUG_ONLY = 0x8000;

	/**
	 * Written only in activate. It keeps the configured bits, and getCode derives the debug bits
	 * from the flag.
	 */
	private int configured;

	/**
	 * Volatile because setDebug may run on another thread than the callers of getCode.
	 */
	private volatile boolean debug;

	/**
	 * Reads the configured code.
	 */
	protected void activate(Map<String, Object> properties) {
		Object code = properties == null ? null : properties.get(CODE_PROPERTY);
		// A Number is truncated to int. Text goes through Integer.decode, so "0xC000", "#C000" and
		// decimal all work. Non-numeric text throws NumberFormatException out of activate.
		configured = code instanceof Number ? ((Number) code).intValue() : code == null ? 0 : Integer.decode(code.toString().trim());
		// Debug starts on only when both bits 0xC000 are configured.
		debug = (configured & DEBUG_MASK) == DEBUG_MASK;
		logger.info("Enable code: 0x" + Integer.toHexString(getCode())); //$NON-NLS-1$
	}

	@Override
	public int getCode() {
		// Debug on sets both bits; off clears only 0x8000. For example, with configured 0x4001
		// this gives 0xC001 on and 0x4001 off; with configured 0x8001 it gives 0x0001 off.
		return debug ? configured | DEBUG_MASK : configured & ~DEBUG_ONLY;
	}

	@Override
	public void setDebug(boolean debug) {
		this.debug = debug;
		logger.info("Debug mode " + (debug ? "on" : "off") + ", enable code: 0x" + Integer.toHexString(getCode())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Override
	public String toString() {
		return "Enable [code=0x" + Integer.toHexString(getCode()) + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
