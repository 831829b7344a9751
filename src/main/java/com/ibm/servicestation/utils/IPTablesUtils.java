package com.ibm.servicestation.utils;

import com.ibm.servicestation.logging.Log;

import java.lang.invoke.MethodHandles;

/**
 * Opens and closes TCP ports in the running firewall (the INPUT chain of iptables, changed as
 * root). A change lasts until the firewall tables are loaded again, e.g. at the next start.
 */
public class IPTablesUtils {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/** Target of a rule that lets packets in. */
	public static final String ACCEPT = "ACCEPT"; //$NON-NLS-1$
	/** Target of a rule that throws packets away. */
	public static final String DROP = "DROP"; //$NON-NLS-1$
	/** Status reported when the rules cannot be read. */
	public static final String UNKNOWN = "UNKNOWN"; //$NON-NLS-1$

	private static final String CHAIN = "INPUT"; //$NON-NLS-1$
	/** Most rules removed for one port in one change; a guard against endless loops. */
	private static final int MAX_REMOVALS = 100;

	/**
	 * What the firewall does with TCP packets sent to a port: the target of the first INPUT rule
	 * naming the port, or the chain's policy when no rule does.
	 *
	 * @param port the port number, e.g. "9430"
	 * @return "ACCEPT", "DROP", "REJECT"... or {@value #UNKNOWN} if the rules cannot be read
	 */
	public String getPortFirewallStatus(String port) {
		NativeCommand cmd = new NativeCommand();
		int rc = cmd.exec(FileHelper.asRoot("iptables", "-S", CHAIN)); //$NON-NLS-1$ //$NON-NLS-2$
		if (rc != 0) {
			logger.error("Cannot list the firewall rules, rc " + rc + ": " + cmd.getCommandOutput()); //$NON-NLS-1$ //$NON-NLS-2$
			return UNKNOWN;
		}
		String policy = UNKNOWN;
		for (String line : cmd.getCommandOutput().split("\n")) { //$NON-NLS-1$
			String[] words = line.trim().split("\\s+"); //$NON-NLS-1$
			if (words.length >= 3 && "-P".equals(words[0]) && CHAIN.equals(words[1])) { //$NON-NLS-1$
				policy = words[2];
			} else if (words.length >= 2 && "-A".equals(words[0]) && CHAIN.equals(words[1]) //$NON-NLS-1$
					&& isTcp(words) && namesPort(words, port)) {
				String target = valueOf(words, "-j"); //$NON-NLS-1$
				if (target != null) {
					return target;
				}
			}
		}
		return policy;
	}

	/**
	 * Makes the firewall accept or drop TCP packets sent to a port, by putting a rule for the port
	 * at the head of the INPUT chain (replacing the rules an earlier call put there).
	 *
	 * @param port the port number, e.g. "9430"
	 * @param status "DROP" to close the port, "ACCEPT" to open it
	 * @return true if the port now has the status
	 */
	public boolean setPortFirewallStatus(String port, String status) {
		if (!ACCEPT.equals(status) && !DROP.equals(status)) {
			logger.error("Unsupported firewall status: " + status); //$NON-NLS-1$
			return false;
		}
		if (port == null || !port.matches("\\d{1,5}")) { //$NON-NLS-1$
			logger.error("Invalid port: " + port); //$NON-NLS-1$
			return false;
		}
		for (String target : new String[] { ACCEPT, DROP }) {
			for (int i = 0; i < MAX_REMOVALS && iptables("-D", target, port) == 0; i++) { //$NON-NLS-1$
				// removed one more rule for this port
			}
		}
		NativeCommand cmd = new NativeCommand();
		int rc = cmd.execWait(FileHelper.asRoot("iptables", "-I", CHAIN, "1", "-p", "tcp", "-m", "tcp", "--dport", port, "-j", status)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		if (rc != 0) {
			logger.error("Cannot set port " + port + " to " + status + ", rc " + rc + ": " + cmd.getCommandOutput()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return false;
		}
		boolean done = status.equals(getPortFirewallStatus(port));
		logger.info("Firewall port " + port + " set to " + status + (done ? "" : " but not in effect")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return done;
	}

	/** Runs "iptables &lt;action&gt; INPUT -p tcp -m tcp --dport &lt;port&gt; -j &lt;target&gt;" quietly. */
	private static int iptables(String action, String target, String port) {
		return new NativeCommand().execWait(FileHelper.asRoot("iptables", action, CHAIN, "-p", "tcp", "-m", "tcp", "--dport", port, "-j", target)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
	}

	private static boolean isTcp(String[] words) {
		String protocol = valueOf(words, "-p"); //$NON-NLS-1$
		return protocol == null || "tcp".equals(protocol) || "6".equals(protocol); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** True if the rule's destination port (or port list or range) includes the port. */
	private static boolean namesPort(String[] words, String port) {
		String ports = valueOf(words, "--dport"); //$NON-NLS-1$
		if (ports == null) {
			ports = valueOf(words, "--dports"); //$NON-NLS-1$
		}
		if (ports == null) {
			return false;
		}
		int p;
		try {
			p = Integer.parseInt(port.trim());
		} catch (NumberFormatException e) {
			return false;
		}
		for (String item : ports.split(",")) { //$NON-NLS-1$
			String[] range = item.split(":"); //$NON-NLS-1$
			try {
				int low = Integer.parseInt(range[0]);
				int high = range.length > 1 ? Integer.parseInt(range[1]) : low;
				if (p >= low && p <= high) {
					return true;
				}
			} catch (NumberFormatException e) {
				// a service name: not a port number
			}
		}
		return false;
	}

	/** The word after an option, or null; a rule negated with "!" does not count. */
	private static String valueOf(String[] words, String option) {
		for (int i = 0; i < words.length - 1; i++) {
			if (option.equals(words[i]) && (i == 0 || !"!".equals(words[i - 1]))) { //$NON-NLS-1$
				return words[i + 1];
			}
		}
		return null;
	}
}
