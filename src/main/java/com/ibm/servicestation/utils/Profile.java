package com.ibm.servicestation.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * Measures the elapsed time and the CPU time of the current thread between {@link #open()} and
 * {@link #close()}; {@link #toString()} reports them.
 */
public class Profile {

	private long startNanos = -1;
	private long endNanos = -1;
	/**
	 * -1 means not taken or not supported, and toString then leaves out the cpu part.
	 */
	private long startCpu = -1;
	private long endCpu = -1;

	/** Starts (or restarts) the measurement. */
	public void open() {
		// The wall clock is read innermost (last here, first in close), so the CPU bean calls stay
		// outside the elapsed time.
		startCpu = cpuTime();
		endCpu = -1;
		endNanos = -1;
		startNanos = System.nanoTime();
	}

	/** Ends the measurement; without a prior {@link #open()} nothing is measured. */
	public void close() {
		if (startNanos >= 0) {
			endNanos = System.nanoTime();
			endCpu = cpuTime();
		}
	}

	private static long cpuTime() {
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		if (bean.isCurrentThreadCpuTimeSupported()) {
			try {
				return bean.getCurrentThreadCpuTime();
			} catch (UnsupportedOperationException e) {
				// CPU time measurement disabled
			}
		}
		// -1 when the JVM cannot measure thread CPU time or measurement is switched off.
		return -1;
	}

	/**
	 * @return e.g. "1.234s (cpu 0.120s)", "running" before close, "not run" before open
	 */
	@Override
	public String toString() {
		if (startNanos < 0) {
			return "not run"; //$NON-NLS-1$
		}
		if (endNanos < 0) {
			return "running"; //$NON-NLS-1$
		}
		String s = String.format("%.3fs", (endNanos - startNanos) / 1e9); //$NON-NLS-1$
		if (startCpu >= 0 && endCpu >= 0) {
			// Nanoseconds to seconds, e.g. 120000000 ns gives " (cpu 0.120s)".
			s += String.format(" (cpu %.3fs)", (endCpu - startCpu) / 1e9); //$NON-NLS-1$
		}
		return s;
	}
}
