package com.ibm.servicestation.utils;

import com.ibm.servicestation.logging.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * Runs an operating system command and keeps what it printed. Each exec call starts the command,
 * waits for it to end and returns its exit code; a command that cannot be started gives
 * {@value #START_FAILED}.
 */
public class NativeCommand {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/** Exit code returned when the command could not be started or waited for. */
	public static final int START_FAILED = -1;

	private String workingDirectory;
	private String output = ""; //$NON-NLS-1$
	private String errorOutput = ""; //$NON-NLS-1$

	/**
	 * Sets the folder the next commands run in; null means the current folder of this process.
	 */
	public void setWorkingDirectory(String workingDirectory) {
		this.workingDirectory = workingDirectory;
	}

	/**
	 * Runs a command line, split into words at blanks (no shell, no quoting).
	 *
	 * @param commandLine e.g. "hostnamectl status --static"
	 * @return the exit code
	 */
	public int exec(String commandLine) {
		// The line is split at spaces, tabs and line breaks, so one argument cannot contain a
		// blank; use exec(String[]) for that. A blank line gives an empty array, which run rejects
		// with IllegalArgumentException.
		StringTokenizer st = new StringTokenizer(commandLine);
		String[] command = new String[st.countTokens()];
		for (int i = 0; st.hasMoreTokens(); i++) {
			command[i] = st.nextToken();
		}
		return exec(command);
	}

	/**
	 * Runs a command. Standard output becomes {@link #getCommandOutput()}; standard error is kept
	 * apart and logged at debug level.
	 *
	 * @param command the program and its arguments
	 * @return the exit code
	 */
	public int exec(String[] command) {
		return run(command, false);
	}

	/**
	 * Runs a command and waits for it, keeping standard output and standard error together, in
	 * the order written, as {@link #getCommandOutput()}. Suited to diagnostic tools whose error
	 * text is part of what the user needs to see.
	 *
	 * @param command the program and its arguments
	 * @return the exit code
	 */
	public int execWait(String[] command) {
		return run(command, true);
	}

	/**
	 * @return what the last command wrote, without trailing white space; empty if nothing
	 */
	public String getCommandOutput() {
		return output;
	}

	private int run(String[] command, boolean mergeErrors) {
		// Cleared before anything else, so a run that fails or is rejected never leaves the
		// previous command's text behind.
		output = ""; //$NON-NLS-1$
		errorOutput = ""; //$NON-NLS-1$
		if (command == null || command.length == 0) {
			throw new IllegalArgumentException("No command"); //$NON-NLS-1$
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Running: " + Arrays.toString(command)); //$NON-NLS-1$
		}
		ProcessBuilder builder = new ProcessBuilder(command);
		if (workingDirectory != null) {
			builder.directory(new File(workingDirectory));
		}
		builder.redirectErrorStream(mergeErrors);
		Process process;
		try {
			process = builder.start();
		} catch (IOException e) {
			errorOutput = String.valueOf(e.getMessage());
			// With merged streams the start error becomes the visible output, like the error text
			// of a command that did run.
			output = mergeErrors ? errorOutput : ""; //$NON-NLS-1$
			logger.error("Cannot run " + command[0] + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			return START_FAILED;
		}
		try {
			// With standard input closed, a command that reads input sees end of file at once and
			// does not wait.
			process.getOutputStream().close();
			Reader err = null;
			if (!mergeErrors) {
				// drained on its own thread, so that neither pipe can fill up and block the command
				err = new Reader(process.getErrorStream());
				err.start();
			}
			// Read to end of stream before waitFor, so the pipe keeps draining while the command
			// runs.
			output = read(process.getInputStream());
			int rc = process.waitFor();
			if (err != null) {
				// Joining makes err.text complete before it is copied.
				err.join();
				errorOutput = err.text;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Command " + command[0] + " ended with " + rc //$NON-NLS-1$ //$NON-NLS-2$
						+ (errorOutput.isEmpty() ? "" : ", error output: " + errorOutput)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return rc;
		} catch (IOException e) {
			logger.error("Error reading the output of " + command[0], e); //$NON-NLS-1$
			// A read failure is reported with the same code as a start failure, and the process is
			// destroyed so it does not go on running unwatched.
			process.destroy();
			return START_FAILED;
		} catch (InterruptedException e) {
			// Restores the interrupt flag so that callers further up can still see it.
			Thread.currentThread().interrupt();
			process.destroy();
			logger.warn("Interrupted while waiting for " + command[0]); //$NON-NLS-1$
			return START_FAILED;
		}
	}

	private static String read(InputStream is) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = is) {
			in.transferTo(bytes);
		}
		// Decoded in the platform charset, and trailing line breaks and blanks are dropped.
		return new String(bytes.toByteArray(), Charset.defaultCharset()).stripTrailing();
	}

	/** Reads a stream to its end on its own thread. */
	private static class Reader extends Thread {
		private final InputStream stream;
		private volatile String text = ""; //$NON-NLS-1$

		Reader(InputStream stream) {
			super("NativeCommand.stderr"); //$NON-NLS-1$
			// A daemon thread, so a reader still blocked on the pipe cannot keep the JVM from
			// exiting.
			setDaemon(true);
			this.stream = stream;
		}

		@Override
		public void run() {
			try {
				text = read(stream);
			} catch (IOException e) {
				text = String.valueOf(e.getMessage());
			}
		}
	}
}
