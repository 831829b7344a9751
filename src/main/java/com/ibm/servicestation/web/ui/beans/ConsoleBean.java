/*
 * Runs one console command line against the registered CommandProvider services and captures what
 * it prints. processCmdline hands the text to a CmdlineProcessor, whose first token names the
 * command; execute then reflectively calls, on the first suitable provider, a public method named
 * underscore plus the command that takes a CommandInterpreter. The processor passes itself, so the
 * provider reads further arguments and prints through it into one StringWriter, which becomes
 * output while the method's return value becomes result.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.web.ui.Activator;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Simple JavaBean that processes an OSGi console command req.
 * 
 */
@SuppressWarnings("deprecation")
public class ConsoleBean {

	static final String COPYRIGHT = "Example Corp Confidential\n" + //$NON-NLS-1$
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
			"(C) Copyright Example Corp. 2011, 2022"; //$NON-NLS-1$

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	// Add the names of command providers to exclude from use or help.
	static final String[] providersToExclude = new String[]{
		"com.ibm.rcp.core.internal.script.ScriptCommandProvider" //$NON-NLS-1$
	};

	/**
	 * Implements CommandInterpreter over a tokenized command line; one instance serves a single
	 * command and is closed after its output is read.
	 */
	private static class CmdlineProcessor implements CommandInterpreter {
		private StringTokenizer args;
		private PrintWriter pw;
		private StringWriter sw;

		private CmdlineProcessor(String cmdline) {
			args = new StringTokenizer(cmdline);
			sw = new StringWriter();
			pw = new PrintWriter(sw,true);
		}

		private void close() {
			pw.close();
		}

		public Object execute(String cmd) throws IllegalArgumentException {
			Class[] types = new Class[]{ CommandInterpreter.class };
			Object[] params = new Object[]{ this };
			ProviderTracker tracker = new ProviderTracker();
			tracker.open();

			try {
				CommandProvider[] providers = tracker.getProviders();

				// With no provider registered, getProviders returns null and the command returns
				// null with no output or error.
				if (providers != null) {
					for(int i=0;i<providers.length;i++) {
						Object result = null;
						CommandProvider cp = providers[i];
						Class clazz = cp.getClass();

						if (!excludeProvider(cp)) {
							try {
								// Providers are tried in the tracker's order; one without a
								// matching method throws NoSuchMethodException and the next is
								// tried, while the first match ends the search.
								Method m = clazz.getMethod("_".concat(cmd),types); //$NON-NLS-1$
								result = m.invoke(cp,params);
								return result;
							} catch(NoSuchMethodException e) {
								/* fall through and try the next one */
							} catch(InvocationTargetException e) {
								// A failure inside the command, or any reflective failure, is
								// printed into the captured output instead of thrown, and the
								// result stays null.
								printStackTrace(e.getTargetException());
								return result;
							} catch(Exception e) {
								printStackTrace(e);
								return result;
							}
						} else {
							logger.debug("Provider excluded from execute: " + cp.getClass().getName()); //$NON-NLS-1$
						}
					}

					// Reached only when no provider handles the command: "?" or an empty command
					// (a quoted "" token is empty once its quotes are stripped) prints every
					// non-excluded provider's help; anything else is rejected with the command as
					// message.
					if ("?".equals(cmd) || "".equals(cmd)) { //$NON-NLS-1$ //$NON-NLS-2$
						for(int i=0;i<providers.length;i++) {
							try {
								CommandProvider cp = providers[i];
								if (!excludeProvider(cp)) {
									String h = cp.getHelp();
									if (h != null) pw.print(h);
								} else {
									logger.debug("Provider excluded from help: " + cp.getClass().getName()); //$NON-NLS-1$
								}
							} catch(Exception e) {
								printStackTrace(e);
							}
						}
					} else {
						throw new IllegalArgumentException(cmd);
					}
				}
			} finally {
				tracker.close();
			}
			return null;
		}

		private boolean excludeProvider(CommandProvider cmdP) {
			for(int k=0; k < providersToExclude.length; k++) {
				if (providersToExclude[k].equalsIgnoreCase(cmdP.getClass().getName())) {
					return true;
				}
			}
			return false;
		}


		private String getOutput() {
			return sw.toString();
		}

		public String nextArgument() {
			if (args!=null && args.hasMoreElements()) {
				String arg = args.nextToken();

				// A token holding one quote starts a quoted argument: text up to the next quote is
				// appended and every quote is then removed, so for the line cmd "a b" the second
				// call reads "a, appends " b" up to the closing quote and returns a b.
				// StringTokenizer keeps the quote as its delimiter for later tokens, and with no
				// closing quote left nextToken throws NoSuchElementException.
				int p = arg.indexOf('"');
				if (p != -1) {
					if (p == arg.lastIndexOf('"')) {
						arg += args.nextToken("\""); //$NON-NLS-1$
					}
					StringBuffer sb = new StringBuffer(arg);
					for(;p!=-1;p=arg.indexOf('"')) {
						sb.deleteCharAt(p);
						arg = sb.toString();
					}
					return sb.toString();
				}
				return arg;
			}

			return null;
		}

		public void print(Object o) {
			pw.print(o);
		}

		public void printBundleResource(Bundle bundle, String resource) {
			URL url = bundle.getEntry(resource);
			if (url != null) {
				try {
					InputStream in = url.openStream();
					byte[] buf = new byte[1024];
					int sz = 0;
					try {
						while((sz=in.read(buf))!=-1) {
							pw.print(new String(buf,0,sz));
						}
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch(IOException e) {
							}
						}
					}
				} catch(Exception e) {
					// Read failures and a missing entry are reported into the captured output
					// rather than thrown.
					println(NLS.bind("Error reading resource '{0}' from bundle '{1}'",resource,bundle.getSymbolicName())); //$NON-NLS-1$
					printStackTrace(e);
				}
			} else {
				println(NLS.bind("Resource '{0}' was not found in bundle '{1}'",resource,bundle.getSymbolicName())); //$NON-NLS-1$
			}
		}

		public void printDictionary(Dictionary properties, String title) {
			if (properties == null) return;

			// Keys are sorted, which needs them to be mutually comparable; each entry prints as an
			// indented key = value line, followed by one blank line.
			List keys = Collections.list(properties.keys());
			Collections.sort(keys);

			if (title != null) println(title);

			for(Iterator i = keys.iterator(); i.hasNext(); ) {
				Object key = i.next();
				print(" "); //$NON-NLS-1$
				print(key);
				print(" = "); //$NON-NLS-1$
				println(properties.get(key));
			}
			println();
		}

		public void println() {
			pw.println();
		}

		public void println(Object o) {
			pw.println(o);
		}

		public void printStackTrace(Throwable t) {
			t.printStackTrace(pw);
		}

		/**
		 * A whitespace-only line yields no token, so it is rejected as Missing command before any
		 * provider is looked up.
		 */
		public Object process() throws IllegalArgumentException {
			String command = nextArgument();
			if (command == null) {
				throw new IllegalArgumentException("Missing command"); //$NON-NLS-1$
			}
			return execute(command);
		}
	}

	private static class ProviderTracker extends ServiceTracker<CommandProvider, CommandProvider> {

		private ProviderTracker() {
			super(Activator.context,CommandProvider.class.getName(),null);
		}

		public CommandProvider[] getProviders() {
			CommandProvider[] providers = null;

			ServiceReference<CommandProvider>[] refs = getServiceReferences();
			if (refs != null) {
				// Reverse natural order of ServiceReference puts the highest service ranking first
				// and, among equal rankings, the lowest service id first.
				Arrays.sort(refs,Collections.reverseOrder());
				int sz = refs.length;
				providers = new CommandProvider[sz];

				for(int i=0; i<sz; i++) {
					providers[i] = getService(refs[i]);
				}
			}

			return providers;
		}
	}

	/**
	 * Both stay null until processCmdline runs a non-empty line, and each call resets them first.
	 */
	private String output;
	private Object result;

	public String getOutput() {
		return(output);
	}

	public Object getResult() {
		return(result);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ConsoleBean [output="); //$NON-NLS-1$
		builder.append(output);
		builder.append(", result="); //$NON-NLS-1$
		builder.append(result);
		builder.append("]"); //$NON-NLS-1$
		return(builder.toString());
	}

	public void processCmdline(String cmdline) {
		result = null;
		output = null;

		if (cmdline != null && cmdline.length() > 0) {
			CmdlineProcessor proc = new CmdlineProcessor(cmdline);
			try {
				// If process throws, the exception leaves this method and output stays null,
				// though the writer is still closed.
				result = proc.process();
				output = proc.getOutput();
			} finally {
				proc.close();
			}
		}
	}
}
