/*
 * Runs a fixed set of network diagnostic commands for the web UI and captures their output. Each
 * helper has a tool name, a command template split on ';', an access path for permission checks
 * and an optional working directory. findHelper picks an entry from the static table, and run
 * binds the caller's values into the {0} placeholders, checks EXECUTE permission, runs the process
 * through NativeCommand and returns a Result. The Result holds a masked echo of the command line,
 * the process output and a return code. The Ethernet entry overrides run to run the command once
 * per argument into one shared Result.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.utils.NativeCommand;
import com.ibm.servicestation.utils.TaddmCredentialProperties;
import com.ibm.servicestation.web.ui.Messages;

import org.eclipse.osgi.util.NLS;

/**
 * Generally useful methods for invoking network diagnostic tools.
 */
public class NetworkToolsHelper
{
	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Inc. 2011, 2022";
	private static final String TADDM_HOME_DIR = "/opt/ibm/taddm/dist";
	private static final String TADDM_SUPPORT_BIN_DIR =  TADDM_HOME_DIR + "/support/bin";
	/**
	 * Inner class that collects output from one or more doRun calls; isOK depends only on retCode,
	 * which stays 0 until a run fails.
	 */
	public class Result {
		private StringBuffer sb = new StringBuffer();
		private int retCode;

		public Result() {
		}
		
		public String getOutput() {
			return sb.toString();
		}

		public int getRetCode() {
			return retCode;
		}

		public boolean isOK() {
			return retCode == 0;
		}

		@Override
		public String toString() {
			return String.format("Result [sb=%s, rc=%s]", sb, retCode);
		}
	}

	public static final String PING = "ping";

	public static final String TRACEROUTE = "traceroute";
	
	public static final String INTERFACES = "interfaces";
	
	public static final String ETHERNET = "ethernet";
	
	public static final String ADDRESS = "address";

	public static final String ROUTES = "routes";

	public static final String ARP = "arp";
	
	public static final String SOCKETS = "sockets";
	
	public static final String IPS = "iptabs";

	public static final String TESTSSH = "testssh";

	/**
	 * Static fields initialize in textual order, so this must stay above HELPERS, whose testssh
	 * template concatenates it when the table is built.
	 */
	private static String taddmPasswd = TaddmCredentialProperties.getInstance().
			getTADDMPassword();
	
	public static NetworkToolsHelper findHelper(String name) {
		for (NetworkToolsHelper helper : HELPERS) {
			// Matches the exact tool name; name must be non-null.
			if (name.equals(helper.commandName_))
				return helper;
		}

		return null;
	}

	/**
	 * List of available tools. Arguments are separated by ';'.
	 */
	private static NetworkToolsHelper[] HELPERS = {
		new NetworkToolsHelper(PING, "ping;{0};-s;100;-c;5;-w;10", "/tools/nettools/ping"),
		new NetworkToolsHelper(TRACEROUTE, "traceroute;{0}", "/tools/nettools/traceroute"),
		new NetworkToolsHelper(TESTSSH,
				"sudo;-u;root;" + TADDM_SUPPORT_BIN_DIR + "/testssh.py;-u;administrator;-p;"
				 + taddmPasswd + ";{0};pwd", TADDM_SUPPORT_BIN_DIR, "/tools/nettools/testssh"),
		new NetworkToolsHelper(INTERFACES, "netstat;-i", "/tools/nettools/interfaces"),
		new NetworkToolsHelper(ETHERNET, "ethtool;{0}", "/tools/nettools/ethernet") {
			// Each binding value is passed alone, so {0} is that one value on each pass; for
			// example two interface names give two ethtool runs appended to the same buffer.
			@Override
			public Result run(Object... binding) {
				Result result = new Result();
				for (Object obj : binding) {
					doRun(result, obj);
				}
				return result;
			}
		}, /* {0} has to be a network interface */
		new NetworkToolsHelper(ADDRESS, "ifconfig", "/tools/nettools/address"),
		new NetworkToolsHelper(ROUTES, "netstat;-rn", "/tools/nettools/routes"),
		new NetworkToolsHelper(ARP, "arp;-vn", "/tools/nettools/arp"),
		new NetworkToolsHelper(SOCKETS, "netstat;-an", "/tools/nettools/sockets"),
		new NetworkToolsHelper(IPS, "sudo;-u;root;iptables;-L;-v", "/tools/nettools/ips"),
	};
	
	private String workingDirectory_;
    private String command_;
    private final String commandName_;
    private final String access_;
    private StringBuffer result_;
    
    private static char NL = '\n';
    
	/**
	 * 
	 * @param commandName
	 * @param command
	 * @param access
	 */
	public NetworkToolsHelper(String commandName, String command, String access) {
		this(commandName, command, null, access);
	}

	/**
	 * 
	 * @param commandName
	 * @param command
	 * @param workingDirectory
	 * @param access
	 */
	public NetworkToolsHelper(String commandName, String command, String workingDirectory, String access) {
		this.commandName_ = commandName;
		this.command_ = command;
		this.access_ = access;
    	// When no directory is given the field stays null and doRun leaves NativeCommand's default
    	// directory in place.
    	if (workingDirectory != null) {
    		this.workingDirectory_ = workingDirectory;
    	}
	}
	
	/*
	 * Actual command/return output depend on OS
	 */
	protected Result doRun(Result result, Object... binding) {
        // Permission is checked on the access path before any command text is built or run.
        UserContext.authorize(new UserPermission(access_, Action.EXECUTE));

        StringBuffer sb = result.sb;
        		
        String[] template = command_.split(";");
        String[] commandArray = new String[template.length];
        StringBuilder cmdReal = new StringBuilder();
        for (int i = 0; i < template.length; i++) {
        	commandArray[i] = NLS.bind(template[i], binding);
        	if (i > 0) {
        		cmdReal.append(' ');
        	}
        	cmdReal.append(commandArray[i]);
        }
        // Only this display copy is masked; commandArray still carries the real values to the
        // process.
        String cmdShow = cmdReal.toString().replace("administrator", "xxxxx");
        // Only a known password is masked.
        if (!taddmPasswd.isEmpty()) {
        	cmdShow = cmdShow.replace(taddmPasswd, "xxxxx");
        }
        sb.append(NLS.bind(Messages.nettools_command + NL + NL, cmdShow));
		
		NativeCommand nativeCommand = new NativeCommand();
		if (this.workingDirectory_ != null) {
			nativeCommand.setWorkingDirectory(this.workingDirectory_);
		}
		int rc = nativeCommand.execWait(commandArray);
		
		sb.append(nativeCommand.getCommandOutput());
		if (rc != 0) {
			// The failure notice goes to offset 0 of the shared buffer, ahead of output from any
			// earlier runs.
			sb.insert(0, NLS.bind(Messages.nettools_command_failed + NL + NL, rc));
		}

		// Only the first non-zero code is kept; for example return codes 0, 75, 0 leave retCode at
		// 75.
		if (result.retCode == 0) {
			result.retCode = rc;
		}
		
        return result;
	}

	public String getName() {
		return this.commandName_;
	}

	public String getResult() {
		if (this.result_ == null) {
			return null;
		}
		return this.result_.toString();
	}

	/**
	 * 
	 * @param binding
	 * @return
	 */
	public Result run(Object... binding) {
		return doRun(new Result(), binding);
	}
}
