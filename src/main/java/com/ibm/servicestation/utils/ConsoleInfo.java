package com.ibm.servicestation.utils;

/**
 * Builds the help text of an OSGi console command provider:
 * <pre>
 * ---Caption---
 * 	command - help
 * </pre>
 */
public class ConsoleInfo {

	private static final String NL = System.lineSeparator();

	private String caption;
	private final StringBuilder commands = new StringBuilder();

	public void setCaption(String caption) {
		this.caption = caption;
	}

	/**
	 * @param command the command name, with its parameters if any
	 * @param help what the command does
	 */
	public void addCommand(String command, String help) {
		commands.append('\t').append(command).append(" - ").append(help).append(NL); //$NON-NLS-1$
	}

	/**
	 * @return the caption line followed by one line per command
	 */
	public String getHelp() {
		StringBuilder sb = new StringBuilder(NL);
		if (caption != null) {
			sb.append("---").append(caption).append("---").append(NL); //$NON-NLS-1$ //$NON-NLS-2$
		}
		sb.append(commands);
		return sb.toString();
	}
}
