/*
 * Reads a log file line by line and reports each line to a Handler. A line is sent as a structured
 * entry when it has the form date "[thread] severity (source): message", and as plain text
 * otherwise. In normal mode parse reads the file once on the caller's thread. In tail mode parse
 * starts a background thread that rereads newly appended lines every two seconds until stop is
 * called. The handler receives calls in the order begin, any number of entries or text lines, then
 * end.
 */
package com.ibm.servicestation.web.ui.beans;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;

public class LogParser {

	/**
	 * SimpleDateFormat is not thread-safe, so every use of this shared instance is synchronized on
	 * it.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss_z");

	static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022"; //$NON-NLS-1$

	private int count;

	private Handler handler;

	private File logFile;

	private boolean running;

	private boolean tail;

	private Thread thread;

	public LogParser(File logFile, Handler handler, boolean tail) {
		if (logFile == null) {
			throw new IllegalArgumentException("Log file not specified"); //$NON-NLS-1$
		}
		if (handler == null) {
			throw new IllegalArgumentException("Handler not specified"); //$NON-NLS-1$
		}

		this.logFile = logFile;
		this.tail = tail;
		this.handler = handler;
	}

	public LogParser(Handler handler) {
		this(handler, false);
	}

	public LogParser(Handler handler, boolean tail) {
		if (handler == null) {
			throw new IllegalArgumentException("Handler not specified"); //$NON-NLS-1$
		}

		this.tail = tail;
		this.handler = handler;

		IPath ws = Platform.getLocation();
		File logPath = new File(ws.toFile(), "logs");
		logFile = new File(logPath, "esa0.log");
		if (!logFile.exists()) {
			logFile = new File(logPath, "esa.log");
		}
	}

	protected void beginParse() {
		handler.begin();
	}

	/**
	 * The Exception catches swallow all failures, but endParse still runs afterwards. A file that
	 * is missing therefore gives an end call with no begin call.
	 */
	private void doParse() {
		FileReader fr = null;
		BufferedReader br;
		br = null;
		try {
			fr = new FileReader(logFile);
			br = new BufferedReader(fr);

			beginParse();
			if (!tail) {
				process(br);
			}
			else {
				// Keeps looping only while running and while this thread is still the registered
				// one, so stop, which clears the thread field, ends the loop.
				while (running && thread == Thread.currentThread()) {
					process(br);
					if (running && thread == Thread.currentThread()) {
						try {
							synchronized (this) {
								// wait releases the lock. stop's notify wakes the thread early
								// instead of letting it sleep the full two seconds.
								wait(2000);
							}
						}
						catch (InterruptedException e) {
							// OK
						}
					}
				}
			}
		}
		catch (FileNotFoundException e) {
		}
		catch (IOException e) {
		}
		catch (Exception e) {
		}
		finally {
			if (br != null) {
				try {
					br.close();
				}
				catch (Exception e) {
				}
			}
			if (fr != null) {
				try {
					fr.close();
				}
				catch (Exception e) {
				}
			}
		}
		endParse();
	}

	protected void endParse() {
		handler.end();
	}

	public int getEntryCount() {
		return count;
	}

	/**
	 * Resets count before each run. In tail mode a second call before stop throws; after stop the
	 * field is null, so tailing can start again.
	 */
	public void parse() {
		if (!tail) {
			count = 0;
			doParse();
		}
		else {
			synchronized (this) {
				if (thread != null) {
					throw new IllegalStateException("Tailing thread already running"); //$NON-NLS-1$
				}

				running = true;
				count = 0;
				thread = new Thread("EsaLogParser." + logFile) { //$NON-NLS-1$
					@Override
					public void run() {
						doParse();
					}
				};
				thread.start();
			}
		}
	}

	/**
	 * Reads only while the reader reports data ready, so a tail pass returns at the current end of
	 * file and the next pass resumes from there. Both entries and plain text lines advance count,
	 * which makes count the zero-based line index.
	 */
	protected void process(BufferedReader reader) throws IOException {
		String line;
		while (reader.ready()) {
			line = reader.readLine();
			if (line == null) {
				break;
			}

			Date d;
			String thread;
			String source;
			String sev;
			String msg;
			int pos, end;

			try {
				synchronized (dateFormat) {
					d = dateFormat.parse(line);
				}
				// Trace for "<date> [main] INFO (core): hello": thread is "main", end then moves
				// past ']', sev is the trimmed text up to '(', giving "INFO", source is "core",
				// and msg starts two characters after the ':', giving "hello". A missing bracket
				// makes indexOf return -1 and substring throw, which sends the line to the text
				// path.
				pos = line.indexOf('[');
				end = line.indexOf(']', pos + 1);
				thread = line.substring(pos + 1, end++);
				pos = line.indexOf('(', end);
				sev = line.substring(end, pos).trim();
				end = line.indexOf(')', pos + 1);
				source = line.substring(pos + 1, end);
				msg = line.substring(line.indexOf(':', end + 1) + 2);
			}
			catch (Exception e) {
				// not a formatted entry, pass it on as plain text
				handler.text(line);
				count++;
				continue;
			}
			handler.entry(count, d, thread, sev, source, msg);

			count++;
		}
	}

	/**
	 * Clears both flags and notifies the tailing thread while holding the lock, so the loop sees
	 * the change as soon as it wakes.
	 */
	public void stop() {
		synchronized (this) {
			running = false;
			thread = null;
			notify();
		}
	}

	/**
	 * Callback target for parsed lines. entry's count is the line's zero-based index within the
	 * current run.
	 */
	public interface Handler {

		public void begin();

		public void end();

		public void entry(int count, Date date, String thread, String severity, String source, String message);

		public void text(String line);
	}
}
