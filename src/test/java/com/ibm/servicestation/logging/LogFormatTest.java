/*
 * Logs one error with a unique marker and an exception, then reads the workspace log file back
 * through LogParser. The handler keeps only entries whose message starts with the marker and
 * collects every free-text line. The test then checks the entry's thread, severity, source and
 * message, and that the exception's first line appears among the text lines.
 */
package com.ibm.servicestation.logging;

import static org.junit.Assert.assertEquals;

import com.ibm.servicestation.utils.Locations;
import com.ibm.servicestation.web.ui.beans.LogParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * The workspace log is written in the form LogParser reads.
 */
public class LogFormatTest {

	@Test
	public void entriesParseBackWithTheirParts() throws Exception {
		// nanoTime makes the marker differ from entries that earlier runs left in the same file,
		// so the size check of one matches only this run's entry.
		String marker = "entry " + System.nanoTime();
		Log.getLog(LogFormatTest.class).error(marker + ": with colon", new IllegalStateException("boom"));

		final List<String[]> entries = new ArrayList<String[]>();
		final List<String> text = new ArrayList<String>();
		File log = new File(Locations.getWorkspace(), "logs/esa0.log");
		new LogParser(log, new LogParser.Handler() {
			public void begin() {
			}

			public void end() {
			}

			public void entry(int count, Date date, String thread, String severity, String source, String message) {
				if (message.startsWith(marker)) {
					entries.add(new String[] { thread, severity, source, message });
				}
			}

			public void text(String line) {
				text.add(line);
			}
		}, false).parse();

		assertEquals(1, entries.size());
		assertEquals(Thread.currentThread().getName(), entries.get(0)[0]);
		assertEquals("ERROR", entries.get(0)[1]);
		assertEquals("LogFormatTest", entries.get(0)[2]);
		// The message keeps its own colon, so the parser must not cut the message there.
		assertEquals(marker + ": with colon", entries.get(0)[3]);
		assertEquals(true, text.contains("java.lang.IllegalStateException: boom"));
	}
}
