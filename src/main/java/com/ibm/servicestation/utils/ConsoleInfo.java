package com.ibm.servicestation.utils;

/**
 * Builds the help text of an OSGi console command provider:
 * <pre>
 * ---Caption---
 * 	help line of a command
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
	 * @param command the command name
	 * @param help the help line of the command, which names it with its parameters, e.g.
	 *        "sshkeyd yes - delete the SSH key pair"
	 */
	public void addCommand(String command, String help) {
		commands.append('\t').append(help != null ? help : command).append(NL);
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
