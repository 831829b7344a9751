package com.ibm.servicestation.web.ui;

import com.ibm.servicestation.jobs.RepeatedDateSchedule;
import com.ibm.servicestation.jobs.Schedule;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.web.ui.reports.InventoryGroup;
import com.ibm.servicestation.web.ui.reports.InventoryObjectsModel;
import com.ibm.servicestation.web.ui.reports.InventoryType;

import java.text.ChoiceFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Dictionary;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.component.ComponentContext;

/**
 * Closed console, used to perform simple tests of functionality, i18n evaluations and stuff like that..
 */
public class Console implements CommandProvider
{
  /**
   * The name of the file containing the CallHome Definition.
   */
  public static final String CALLHOME_DEF_FILENAME =
    "/data/CallHomeDef.xml";

  /**
   * Copyright string that is compiled into the class files.
   */
  static final String COPYRIGHT = "Examplesoft Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Examplesoft Ltd. 2011, 2022";

  /**
   * Get the logger instance.
   */
  private static Log logger = Log.getLog(Console.class);

  /**
   * The name of the file containing the network definition.
   */
  public static final String NETWORK_DEF_FILENAME =
    "/data/NetworkDef.xml";

  /**
   * Platform line separator used to end each help line.
   */
  private static final String NL = System.getProperty("line.separator");

  /**
   * The name of the file containing the system clock definition.
   */
  public static final String SYSTEM_CLOCK_DEF_FILENAME =
    "/data/SystemClockDef.xml";

  /**
   * The name of the file containing the system registration definition.
   */
  public static final String SYSTEM_REG_DEF_FILENAME =
    "/data/SystemRegistrationDef.xml";

  /**
   * Flag indicating that this service is alive and functioning.
   */
  private boolean alive;

  /**
   * Gets an integer from the specified string.
   * @param s the string to parse; can be null.
   * @param def the default value.
   * @return the integer parsed from the string, or def if unavailable.
   */
  private static int getInt(String s, int def)
  {
    // Falls back to def for a null or non-numeric string, and for values outside the int range.
    int v = def;
    if( s != null )
      try {
        v = Integer.parseInt(s);
      } catch( NumberFormatException e ) {}
    return v;
  }

  /**
   * Returns true if the specified string designates a "no" value.
   */
  private static boolean isNo(String s)
  {
    // "0" must match exactly, while the words ignore case. Null is neither yes nor no.
    return "off".equalsIgnoreCase(s) || "no".equalsIgnoreCase(s) ||
           "false".equalsIgnoreCase(s) || "0".equals(s);
  }

  /**
   * Returns true if the specified string designates a "yes" value.
   */
  private static boolean isYes(String s)
  {
    return "on".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) ||
           "true".equalsIgnoreCase(s) || "1".equals(s);
  }

  /**
   * Switches the debug mode.
   * @param ci converts to: "sdebug [on|off]"
   */
  public void _sdebug(CommandInterpreter ci) throws Exception
  {
    // A missing or unrecognised argument leaves debug unchanged; the current state is printed
    // either way.
    String mode = ci.nextArgument();
    if( isYes(mode) )
      State.setDebug(true);
    else if( isNo(mode) )
      State.setDebug(false);
    ci.println("Debug is: " + State.isDebug());
  }

  /**
   * Tests a regular expression against an input string, by matching and splitting.
   * @param ci converts to: "sregex <re> <input-string>"
   */
  public void _sregex(CommandInterpreter ci) throws Exception
  {
    String regex = ci.nextArgument();
    String input = ci.nextArgument();
    if( regex == null || input == null ) {
      ci.println("usage: sregex <regex> <input string>");
      return;
    }

    ci.print(String.format("regex: \"%s\"%n", regex));
    ci.print(String.format("input: \"%s\"%n", input));

    // An invalid regex throws PatternSyntaxException out to the command interpreter.
    Pattern pattern = Pattern.compile(regex);
    Matcher matcher = pattern.matcher(input);
    boolean found = false;
    while( matcher.find() ) {
      ci.print(String.format("I found the text \"%s\" starting at index %d and ending at index %d.%n",
                             matcher.group(), matcher.start(), matcher.end()));
      found = true;
    }
    if( !found )
      ci.print(String.format("No match found.%n"));

    // split() drops trailing empty strings. For example, "aaa".split("a") yields length 0.
    String[] ar = input.split(regex);
    if( ar == null || ar.length == 0 )
      ci.println("No split!");
    else for( String s : ar )
      ci.print(String.format("Splitting found \"%s\"%n", s));
  }

  /**
   * Prints sample MessageFormat and ChoiceFormat output.
   */
  public void _sfoo(CommandInterpreter ci) throws Exception
  {
    Schedule schedule = new RepeatedDateSchedule("15|2|*|*|tue");
    Object[] arguments = {new Integer(7),new Date(System.currentTimeMillis()), "a disturbance in the Force", schedule};
    // Argument 0 is 7 formatted as a percent, which prints "700%".
    String result = MessageFormat.format("At {1,time,short} on {1,date}, there was {2} on planet {0,number,percent}. At {3}",
      arguments);
    ci.println(result);
    double[] limits = {1,2,3,4};
    String[] suitNames = {"Clubs","Spades","Hearts","Diamonds"};
    // format(x) takes the name of the largest limit not above x, so 1 gives Clubs and 4 gives
    // Diamonds. Values below 1 also give Clubs.
    ChoiceFormat choiceform = new ChoiceFormat(limits, suitNames);
    ci.println(choiceform.format(1));
    ci.println(choiceform.format(2));
    ci.println(choiceform.format(3));
    ci.println(choiceform.format(4));
    MessageFormat messageform = new MessageFormat("The disk \"{1}\" contains {0}.");
    double[] filelimits = {0,1,2};
    String[] filepart = {"no files","one file","{0,number} files"};
    // 0 gives "no files" and 1 gives "one file". For 2 and up, the chosen text is formatted again
    // with the argument, so 12345 gives "12,345 files" with locale grouping.
    ChoiceFormat fileform = new ChoiceFormat(filelimits, filepart);
    messageform.setFormatByArgumentIndex(0, fileform);
    Object[] testArgs = {new Long(0), "MyDisk"};
    ci.println(messageform.format(testArgs));
    testArgs = new Object[]{new Long(1), "MyDisk"};
    ci.println(messageform.format(testArgs));
    testArgs = new Object[]{new Long(12345), "MyDisk"};
    ci.println(messageform.format(testArgs));
  }

  /**
   * Converts an inventory name to its i18n label key, e.g. "disk_drive" to "${i18n.labelInventorySummaryDiskDrive}".
   */
  private static String fixName(String name)
  {
    // The first character is upper-cased, and each '_' is removed with the next character
    // upper-cased. "disk_drive" becomes "DiskDrive", and a trailing '_' is kept. A null name
    // throws NullPointerException.
    StringBuffer s = new StringBuffer();
    int sz = name.length();
    for( int i = 0; i < sz; i++ ) {
      char c = name.charAt(i);
      if( i == 0 )
        s.append(String.valueOf(c).toUpperCase());
      else if( c == '_' ) {
        if( (i + 1) < sz ) {
          // Pre-incrementing i consumes the letter after '_' so it is not appended a second time.
          char l = name.charAt(++i);
          s.append(String.valueOf(l).toUpperCase());
        } else
          s.append(c);
      } else
        s.append(c);
    }
    return "${i18n.labelInventorySummary" + s.toString() + "}";
  }

  /**
   * Prints the i18n label keys of all inventory groups and types.
   */
  public void _si18ninv(CommandInterpreter ci) throws Exception
  {
    // The model, its group list and its type lists are used without null checks.
    InventoryObjectsModel all = InventoryObjectsModel.load();

    List<InventoryGroup> groups = all.getGroups();
    for( InventoryGroup group : groups ) {
      ci.println(fixName(group.getName()) + " = " + group.getLabel());
      List<InventoryType> types = group.getTypes();
      for( InventoryType type : types )
        ci.println(fixName(type.getName()) + " = " + type.getLabel());
    }
  }

  /**
   * Activates the service.
   * @param ctx the context.
   */
  protected void activate(ComponentContext ctx)
  {
    // Set first so checkAlive() passes from activation on. The properties are only logged.
    alive = true;

    // Configuration.
    Dictionary<?, ?> props = ctx.getProperties();

    // Logging.
    if( logger.isDebugEnabled() ) {
      logger.debug(NLS.bind(Messages.service_activate,
                            new Object[] { this, props }));
    }
  }

  /**
   * Adds a caption to the help text.
   * @param s the string buffer.
   * @param header the header string.
   */
  private void addCaption(StringBuffer s, String header)
  {
    s.append("---");
    s.append(header);
    s.append("---");
    s.append(NL);
  }

  /**
   * Adds a command to the help text.
   * @param s the string buffer.
   * @param command the command string.
   * @param description the description string.
   */
  private void addCommand(StringBuffer s, String command, String description)
  {
    s.append("\t");
    s.append(command);
    s.append(" - ");
    s.append(description);
    s.append(NL);
  }

  /**
   * Adds a command to the help text.
   * @param s the string buffer.
   * @param command the command string.
   * @param parameters the parameters string.
   * @param description the description string.
   */
  private void addCommand(StringBuffer s, String command, String parameters,
                          String description)
  {
    s.append("\t");
    s.append(command);
    s.append(" ");
    s.append(parameters);
    s.append(" - ");
    s.append(description);
    s.append(NL);
  }

  /**
   * Checks if this service is alive.
   * @exception IllegalStateException if this service is not alive.
   */
  protected final void checkAlive()
  {
    if( alive ) return;
    throw new IllegalStateException(NLS.bind(Messages.no_service,
        this.getClass().getSimpleName()));
  }

  /**
   * Deactivates the service.
   * @param ctx the context.
   */
  protected void deactivate(ComponentContext ctx)
  {
    // Logging.
    if( logger.isDebugEnabled() ) {
      logger.debug(NLS.bind(Messages.service_deactivate,
                            new Object[] { this }));
    }
    // Cleared after logging, so calls after this point fail checkAlive().
    alive = false;
  }

  /* (non-Javadoc)
   * @see org.eclipse.osgi.framework.console.CommandProvider#getHelp()
   */
  @Override
  public String getHelp()
  {
    StringBuffer s = new StringBuffer(1024);

    s.append(NL);

    addCaption(s, "Service Station Web UI");
    // Only these two commands are listed; _sfoo and _si18ninv are callable but not shown in help.
    addCommand(s, "sdebug", "[on|off]", "set debug mode");
    addCommand(s, "sregex", "<regex> <input string>", "check regular expression");

    return s.toString();
  }

  /**
   * Returns the object selected by the user from a list of objects.
   * @param ci the command interpreter supplying the index.
   * @param ar the list to choose from.
   * @return null if invalid choice.
   */
  private Object getSelection(CommandInterpreter ci, List<?> ar)
  {
    if( ar == null ) {
      ci.println("No objects to choose from!");
      return null;
    }

    // Integer.MIN_VALUE marks a missing or non-numeric argument, which returns null without a
    // message. A literal "-2147483648" is treated the same way.
    int inx = getInt(ci.nextArgument(), Integer.MIN_VALUE);
    if( inx != Integer.MIN_VALUE ) {
      try {
        return ar.get(inx);
      } catch( IndexOutOfBoundsException e ) {
        // Negative indexes also land here. The bound printed is the size, and valid indexes run to
        // size - 1.
        ci.println("Index out of bounds! [0.." + ar.size() + "]");
      }
    }

    return null;
  }

  /**
   * Returns the object selected by the user from an array of objects.
   * @param ci the command interpreter supplying the index.
   * @param ar the array to choose from.
   * @return null if invalid choice.
   */
  private Object getSelection(CommandInterpreter ci, Object[] ar)
  {
    if( ar == null ) {
      ci.println("No objects to choose from!");
      return null;
    }

    int inx = getInt(ci.nextArgument(), Integer.MIN_VALUE);
    if( inx != Integer.MIN_VALUE ) {
      try {
        // ArrayIndexOutOfBoundsException extends IndexOutOfBoundsException, so the catch below
        // covers arrays.
        return ar[inx];
      } catch( IndexOutOfBoundsException e ) {
        ci.println("Index out of bounds! [0.." + ar.length + "]");
      }
    }

    return null;
  }
}
