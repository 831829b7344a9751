/*
 * Checks that setDebug sets and clears the 0x8000 bit of the code while the other bits stay as
 * configured, whether CODE_PROPERTY is given as a hex string or as an Integer.
 */
package com.ibm.servicestation.enable.internal;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

/**
 * Debug mode on and off over the configured enable code.
 */
public class EnableTest {

	@Test
	public void debugOffKeepsTheConfiguredEmbeddedMode() {
		Enable enable = new Enable();
		enable.activate(Collections.<String, Object> singletonMap(Enable.CODE_PROPERTY, "0x4001"));
		enable.setDebug(true);
		// 0x4001 with the 0x8000 bit set gives 0xC001.
		assertEquals(0xC001, enable.getCode());
		enable.setDebug(false);
		assertEquals(0x4001, enable.getCode());
	}

	@Test
	public void configuredDebugCanBeTurnedOff() {
		Enable enable = new Enable();
		enable.activate(Collections.<String, Object> singletonMap(Enable.CODE_PROPERTY, Integer.valueOf(0xC000)));
		assertEquals(0xC000, enable.getCode());
		enable.setDebug(false);
		// Only the debug bit is cleared: 0xC000 becomes 0x4000.
		assertEquals(0x4000, enable.getCode());
	}
}
