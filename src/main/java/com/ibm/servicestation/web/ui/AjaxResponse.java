package com.ibm.servicestation.web.ui;

import com.ibm.servicestation.logging.Log;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * POJO bean implementation to format a AJAX response for function calls 
 * triggered by the front-end.
 * This class is used to deliver consistent AJAX response functionality.
 */
public class AjaxResponse
{
  /**
   * Copyright string that is compiled into the class files.
   */
  public static final String COPYRIGHT = "Examplesoft Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Examplesoft Ltd. 2011, 2022";

  /**
   * Also used by SystemMessage.asJSON(), which is static nested and has no instance of its own.
   */
  private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

  /**
   * Inner POJO bean concept to simplify the creation of full-flaged
   * JSON data way down the source code line.
   */
  public static class SystemMessage
  {
    public enum Level
    {
      INFO,
      WARNING,
      ERROR;
    }

    private final Level level;

    private final String message;

    public SystemMessage(Level level, String message)
    {
      this.level = level;
      this.message = message;
    }

    public Level getLevel()
    {
      return level;
    }

    public String getMessage()
    {
      return message;
    }

    /**
     * Converts the message to a JSON object.
     * 
     * @return JSONObject Resulting object with minimum information;
     *         possibly incomplete if anything goes wrong.
     */
    public JSONObject asJSON()
    {
      JSONObject json = new JSONObject();

      try
      {
        // The level is expected to be a string literal
        json.put("level", this.level.name());
        // The message is expected to be a string
        json.put("message", String.valueOf(message));
      }
      catch (JSONException e)
      {
        // The partially filled object is still returned below; callers get no error signal.
        logger.error("Severe failure when building System Message for Ajax Response (" + this.level.name() + ": " + String.valueOf(message) + ").");
      }

      return json;
    }
  }

  /**
   * Overall success indicator, default value is false.
   * If success is checked later on, it MUST have been explicitly set to true. 
   */
  private boolean success = false;

  /**
   * System messages and named payload objects of the response.
   */
  private List<SystemMessage> sysMessages = new ArrayList<SystemMessage>();
  /**
   * A HashMap keeps no insertion order, so payload keys reach the client in no fixed order.
   */
  private Map<String, Object> payloadMap =  new HashMap<String, Object>();

  /**
   * Actual exception that might have occurred, added to the JSON response.
   */
  private Throwable exception = null;

  /**
   * CSRF token sent back to the client, if set.
   */
  private String csrfToken = null;

  /**
   * Default constructor.
   */
  public AjaxResponse()
  {
  }

  /**
   * Sets the overall success flag.
   * 
   * @param success Success flag, should be set to FALSE only
   *                if NO payload is returned as part of the JSON.
   *                Calling this function is optional.
   */
  public void setSuccess(boolean success)
  {
    this.success = success;
  }

  /**
   * Convenience method to add a system message with INFO level.
   * 
   * @param msg Message to use as system message
   */
  public void info(String msg)
  {
    this.addSysMsg(SystemMessage.Level.INFO, msg);
  }

  /**
   * Convenience method to add a system message with WARNING level.
   * 
   * @param msg Message to use as system message
   */
  public void warn(String msg)
  {
    this.addSysMsg(SystemMessage.Level.WARNING, msg);
  }

  /**
   * Convenience method to add a system message with ERROR level.
   * 
   * @param msg Message to use as system message
   */
  public void error(String msg)
  {
    this.addSysMsg(SystemMessage.Level.ERROR, msg);
  }

  /**
   * Helper method which adds a system message to the list.
   */
  private void addSysMsg(SystemMessage.Level lvl, String msg)
  {
    // null messages become the string "null"
    this.sysMessages.add(new SystemMessage(lvl, String.valueOf(msg)));
  }

  /**
   * Adds a payload map entry to the list.
   * 
   * The payload objects should be of types accepted by JSONObject.put(key, value),
   * e.g. Boolean, Double, Integer, JSONArray, JSONObject, Long, or String.
   * 
   * An entry with the same name replaces the previous one.
   * 
   * @param name    Name for object to majorly help async communication partner to distinguish
   *                between a bunch of here unknown result objects.
   * @param payload Whatever payload object to send back to the caller. Payload of null is supported,
   *                e.g. to send back to the caller that his method call was processed correctly.
   *                If the payload itself is a throwable, it is converted to JSON
   *                including its causes and stack traces.
   */
  public void addPayload(String name, Object payload)
  {
    // The name is trimmed before it becomes the key, so " a " and "a" replace each other. A null
    // or blank name is logged, and the payload is dropped.
    if (name == null || (name = name.trim()).length() <= 0)
    {
      logger.error("Empty payload name!");
    }
    else
    {
      // Payloads of null are supported.
      // Convert payload itself to JSON object, that is where stacktrace is appended
      if (payload != null && payload instanceof Throwable)
      {
        // The throwable is converted now, so later changes to it do not show in the response.
        payload = throwableAsJSON((Throwable) payload);
      }

      this.payloadMap.put(name, payload);
    }
  }

  public void setException(Throwable exception)
  {
    this.exception = exception;
  }

  public boolean getSuccess()
  {
    return success;
  }

  public List<SystemMessage> getSystemMessages()
  {
    // This is the live list, so callers can add or remove messages behind the helper methods.
    return sysMessages;
  }

  public Map<String, Object> getPayloadMap()
  {
    // This is the live map, so entries put here bypass the name trimming and throwable conversion
    // in addPayload().
    return payloadMap;
  }

  public Throwable getException()
  {
    return exception;
  }

  /**
   * Helper method which converts a throwable and its causes to JSON.
   * The JSON format is like: { "name": "MyException", "message": "Error message", "stackTrace": [ "Class1.method:11" ], "cause": { ... } }
   * 
   * @param throwable Throwable object to convert, may be null.
   * @return JSONObject with cause events or NULL
   */
  public static JSONObject throwableAsJSON(Throwable throwable)
  {
    JSONObject jsonException = null;

    if (throwable != null)
    {
      // Avoid modifying parameter throwable, be starting with a copy
      Throwable cause = throwable;
      JSONObject jsonCause = null;
      JSONObject jsonCausePrev = null;
      JSONArray jsonStackTrace = null;

      // The first object is always built, and each further cause needs causeCounter++ < maxCauses.
      // That gives at most 17 objects, the throwable plus 16 causes. The same bound also ends a
      // cause chain that loops back on itself.
      int maxCauses = 16;
      int causeCounter = 0;

      // Run through a maximum number of causes
      do
      {
        try
        {
          jsonCausePrev = jsonCause;
          jsonCause = new JSONObject();
          jsonStackTrace = new JSONArray();

          // Convert the stacktrace to flat string
          for (StackTraceElement stackTraceElement : cause.getStackTrace())
          {
            if (stackTraceElement != null)
            {
              String className = String.valueOf(stackTraceElement.getClassName());
              String methodName = String.valueOf(stackTraceElement.getMethodName());
              int lineNumber = stackTraceElement.getLineNumber();

              // The line number can be negative when unknown or native, giving entries like
              // "Foo.bar:-2".
              jsonStackTrace.put(className + "." + methodName + ":" + lineNumber);
            }
          }

          jsonCause.put("name", cause.getClass().getName());
          // A null message becomes "", so "message" is always a string.
          jsonCause.put("message", (cause.getMessage() != null ? cause.getMessage() : ""));
          jsonCause.put("stackTrace", jsonStackTrace);

          //
          // The FIRST JSONObject contains ALL exception details,
          // and subsequent "cause" entries are interlinked within.
          //

          // Reference the current JSONObject as "cause" of the previous one (previous is null for the first)
          if (jsonCausePrev != null)
          {
            // Each cause is nested inside its predecessor, so a chain A→B→C becomes A.cause.cause.
            jsonCausePrev.put("cause", jsonCause);
          }

          // Remember only the FIRST JSONObject, all "cause" are accessable from there as well
          if (jsonException == null)
          {
            jsonException = jsonCause;
          }
        }
        catch (JSONException e)
        {
          logger.warn("Throwable instance could not be converted to JSON (" + cause.getClass().getName() + ": " + cause.toString() + ").");
        }

        // Note: classes without cause inherit the method from Throwable and the return value is null !
      }
      while (((cause = cause.getCause()) != null) && (causeCounter++ < maxCauses));
    }

    return jsonException;
  }

  /**
   * Converts the response to a JSON object.
   * 
   * @return JSONObject Resulting object with minimum information;
   *         possibly incomplete if anything goes wrong.
   */
  public JSONObject asJSON()
  {
    JSONObject json = new JSONObject();
    JSONArray jsonSysMsgs = new JSONArray();
    JSONObject jsonPayload = new JSONObject();
    JSONObject jsonException = null;

    for (SystemMessage sysMsg : this.getSystemMessages())
    {
      // add() comes from JSONArray being a List; a message that failed to convert is still added
      // partly filled.
      jsonSysMsgs.add(sysMsg.asJSON());
    }

    for (Map.Entry<String, Object> entry : this.getPayloadMap().entrySet())
    {
      try
      {
        // Payload entries with null values are sent as JSON null
        if (entry.getValue() == null)
        {
          // JSONObject.NULL keeps the key present with a JSON null value instead of dropping it.
          jsonPayload.put(entry.getKey(), JSONObject.NULL);
        }
        else
        {
          // A value type JSONObject rejects only loses this entry; the remaining entries are still
          // written.
          jsonPayload.put(entry.getKey(), entry.getValue());
        }
      }
      catch (JSONException e)
      {
        logger.warn("Payload entry could not be added to AJAX response (" + entry.getKey() + ").");
      }
    }

    // Convert the exception, if any
    if (exception != null)
    {
      jsonException = throwableAsJSON(exception);
    }

    try
    {
      json.put("success", this.getSuccess());
      json.put("systemMessages", jsonSysMsgs);
      json.put("payload", jsonPayload);
      // "exception" is always present, as JSON null when there is none.
      json.put("exception", (jsonException != null ? jsonException : JSONObject.NULL));

      // The token is only sent if set, whether we have success or not
      if (this.csrfToken != null)
      {
        json.put("csrfToken", this.csrfToken);
      }
    }
    catch (JSONException e)
    {
      // A failure here can leave later keys, such as csrfToken, missing from the returned object.
      logger.error("Severe failure when building AJAX response.", e);
    }

    return json;
  }

  public String getCsrfToken()
  {
    return this.csrfToken;
  }

  public void setCsrfToken(String csrfToken)
  {
    this.csrfToken = csrfToken;
  }

  /**
   * The classical toString() method in order to return the JSON object.
   */
  @Override
  public String toString()
  {
    // A new JSON object is built on every call, reflecting the current state.
    return this.asJSON().toString();
  }
}
