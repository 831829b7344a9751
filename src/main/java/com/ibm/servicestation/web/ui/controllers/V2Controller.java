package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.CacheCSRFToken;
import com.ibm.servicestation.utils.DateTimeFormat;
import com.ibm.servicestation.utils.Duration;
import com.ibm.servicestation.utils.Locations;
import com.ibm.servicestation.web.Flash;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.Redirect;
import com.ibm.servicestation.web.Render;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.FileResponse;
import com.ibm.servicestation.web.ui.beans.ExtendedFlashBean;
import com.ibm.servicestation.web.ui.controllers.v2.AbstractHandler;
import com.ibm.servicestation.web.ui.controllers.v2.I18nHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.osgi.util.NLS;

/**
 * Default controller for UI version 2.
 */
public class V2Controller extends AbstractController {

	public static final String COPYRIGHT = "IBM Confidential" + "\n" //$NON-NLS-1$ //$NON-NLS-2$
			+ "Technical Support Appliance Version 2 Release 11 Modification 0" + "\n" //$NON-NLS-1$ //$NON-NLS-2$
			+ "(C) Copyright IBM Corp. 2011, 2022"; //$NON-NLS-1$

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/** Presence of this file enables the dev menu. */
	private static final File devMenuFlagFile = new File(Locations.getWorkspace(), ".dev"); //$NON-NLS-1$

	/** Marker replaced by the response attributes in the page output. */
	private static final Pattern htmlAttrPattern = Pattern.compile("ATTR_MARKER"); //$NON-NLS-1$

	/** Markers replaced by the generated CSP nonces in the page output. */
	private static final Pattern[] noncePatternArray = { Pattern.compile("HASH_NONCE_1"), Pattern.compile("HASH_NONCE_2"),
			Pattern.compile("HASH_NONCE_3") }; //$NON-NLS-1$

	/** Response attributes. */
	private JSONObject responseAttributes = new JSONObject();

	/**
	 * Set on each _default call and returned by getWebContext.
	 */
	private IWebContext webContext = null;

	////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean _prepare(IWebContext ctx) {
		// clear an expired login block or expose the remaining block duration
		Calendar now = Calendar.getInstance();
		Calendar loginBlockedUntil = (Calendar) ctx.getSession().getAttribute("allowAt"); //$NON-NLS-1$
		if (loginBlockedUntil != null) {
			// The block is lifted only once the current time is strictly after the stored instant;
			// until then the remaining time is exposed as "duration".
			if (now.after(loginBlockedUntil)) {
				ctx.getSession().removeAttribute("allowAt"); //$NON-NLS-1$
				ctx.getSession().removeAttribute("failedAttempts"); //$NON-NLS-1$
			} else {
				// add waiting duration attribute
				ctx.setAttribute("duration", DateTimeFormat.Compact.format(new Duration(loginBlockedUntil, now))); //$NON-NLS-1$
			}
		}

		// verify if dev menu should be enabled
		if (devMenuFlagFile.exists()) {
			// The flag file is checked on every request, so creating or deleting it takes effect
			// on the next one.
			ctx.setAttribute("enableDevMenu", Boolean.TRUE); //$NON-NLS-1$
		}

		// Redirect details are handled and cleared only when the base preparation succeeds.
		if (super._prepare(ctx)) {
			if (ctx.getRedirect() != null && ctx.getRedirect().getControllerName() != null) {
				Redirect red = ctx.getRedirect();

				// preprocess redirection details
				String rController = red.getControllerName();
				String rEntityId = red.getEntityId();
				String rAction = (red.getActionName() != null) ? red.getActionName() : "index"; //$NON-NLS-1$

				// check the current request details
				String handler = (ctx.getActionName() != null) ? ctx.getActionName() : "main"; //$NON-NLS-1$
				// The current request's action and entity id are compared with the redirect's
				// controller and action, using the same defaults as _default.
				String command = (ctx.getEntityId() != null) ? ctx.getEntityId() : "index"; //$NON-NLS-1$

				// check if this request is not requesting the redirection target already
				boolean same = (rController.equals(handler) && rAction.equals(command));

				logger.debug("Processing redirection details:\n" //$NON-NLS-1$
						+ "rController : " + rController + "\n" //$NON-NLS-1$ //$NON-NLS-2$
						+ "rAction     : " + rAction + "\n" //$NON-NLS-1$ //$NON-NLS-2$
						+ "rEntityId   : " + rEntityId + "\n" //$NON-NLS-1$ //$NON-NLS-2$
						+ "handler     : " + handler + "\n" //$NON-NLS-1$ //$NON-NLS-2$
						+ "command     : " + command + "\n" //$NON-NLS-1$ //$NON-NLS-2$
						+ "same        : " + same); //$NON-NLS-1$

				// perform the redirection only if it is not the same target already
				if (!same) {
					// Published as controller/action[/entity], e.g. "main/index/5"; nothing is
					// published when the request already targets it.
					ctx.setAttribute("redirect", //$NON-NLS-1$
							rController + "/" + rAction + ((rEntityId != null) ? ("/" + rEntityId) : "")); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			// delete redirection details after processing it
			ctx.clearRedirect();
		}

		// return false to handle everything in _default method...
		return false;
	}

	public void _default(IWebContext ctx) {
		// prepare scope variables
		Locale locale = ctx.getLocale();
		final String I18N_INVALID_ACTION = I18nHandler.getI18nLabel("labelV2InvalidAction", locale); //$NON-NLS-1$
		final String I18N_ACTION_EXECUTION_FAILED = I18nHandler.getI18nLabel("labelV2ActionExecutionFailed", locale); //$NON-NLS-1$
		final String I18N_MISSING_MIME_TYPE = I18nHandler.getI18nLabel("labelV2MissingMimeType", locale); //$NON-NLS-1$
		final String I18N_MISSING_DATA = I18nHandler.getI18nLabel("labelV2MissingData", locale); //$NON-NLS-1$
		final String I18N_NOT_AUTHORIZED = I18nHandler.getI18nLabel("labelV2NotAuthorized", locale); //$NON-NLS-1$
		final String I18N_AUTHORIZATION_ERROR = I18nHandler.getI18nLabel("labelV2AuthorizationError", locale); //$NON-NLS-1$

		// define controller and command
		String handlerName = (ctx.getActionName() != null) ? ctx.getActionName() : "main"; //$NON-NLS-1$
		String commandName = (ctx.getEntityId() != null) ? ctx.getEntityId() : "index"; //$NON-NLS-1$
		String path = ctx.getRequest().getPathInfo();

		// With a limit of 5 the last chunk keeps any further slashes, and chunk 0 is empty because
		// the path info starts with "/". For "/a/b/c/d/e" the chunks are "", "a", "b", "c" and
		// "d/e".
		String[] pathChunks = path != null ? path.split("/", 5) : new String[0]; //$NON-NLS-1$
		String fullActionName = null;

		// prepare HTTP parameters
		JSONObject httpParameters = new JSONObject();

		// prepare command handler, method and parameters to execute
		Class<?> handlerClass = null;
		AbstractHandler handler = null;
		Method handlerMethod = null;
		AjaxResponse ajaxResponse = null;
		FileResponse fileResponse = null;

		// package scope
		String packageName = getClass().getPackage().getName();

		// prepare class and method name
		String fullClassName = null;

		// by default, commands are successful
		boolean success = true;
		String errorMessage = null;
		Throwable errorCause = null;

		// prepare render instance
		Render render = null;

		// prepare flags to determine response type
		boolean isFileDownload = commandName.startsWith("download"); //$NON-NLS-1$
		// The response type is chosen by name prefix only, so "getStatus" and "postForm" are AJAX
		// commands and "downloadLog" is a file download.
		boolean isAjax = commandName.startsWith("ajax") || //$NON-NLS-1$
				commandName.startsWith("post") || commandName.startsWith("put") || commandName.startsWith("get") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				|| commandName.startsWith("delete"); //$NON-NLS-1$

		HttpServletResponse res = (HttpServletResponse) ctx.getAttribute("res"); //$NON-NLS-1$

		CacheCSRFToken cacheTokens = (CacheCSRFToken) ctx.getSessionAttribute("CSRFToken"); //$NON-NLS-1$

		// prepare required names
		fullClassName = packageName //
				+ ".v2." //$NON-NLS-1$
				+ ((handlerName.length() > 0) ? (handlerName.substring(0, 1).toUpperCase() + handlerName.substring(1)) : "") //$NON-NLS-1$
				+ "Handler"; //$NON-NLS-1$

		// store the context for future usage
		webContext = ctx;

		// process all parameters of the current request
		for (String paramName : ctx.getParameterNames()) {
			// get all values for a parameter
			String[] paramValues = ctx.getParameters(paramName);

			if (paramValues != null) {
				// prepare object to store parameter
				Object jsonValue = null;

				if (paramValues.length == 1) {
					// only one value, strip markup (XSS)
					if (paramValues[0] != null) {
						// The pattern removes everything from the first "<" that has a later ">"
						// up to the end of that line. "ab<i>c" becomes "ab", while "a<b" stays
						// unchanged.
						jsonValue = paramValues[0].replaceAll("<.*>.*", ""); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} else {
					// more values
					JSONArray jsonArray = new JSONArray();
					jsonValue = jsonArray;

					for (String paramValue : paramValues) {
						if (paramValue != null) {
							try {
								// strip markup (XSS)
								jsonArray.put(paramValue.replaceAll("<.*>.*", "")); //$NON-NLS-1$ //$NON-NLS-2$
							} catch (Exception e) {
								logger.error(e.getMessage(), e);
							}
						}
					}
				}

				// copy the parameter and his values into HTTP parameters
				try {
					httpParameters.put(paramName, jsonValue);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}

		// the entityId is taken from the fifth path chunk
		if (pathChunks.length > 4) {
			// The command was taken from the entity id before this override, so from here on the
			// entity id and the command can differ.
			webContext.setEntityId(pathChunks[4]);
			webContext.setAttribute("entityId", pathChunks[4]); //$NON-NLS-1$
		} else {
			webContext.setEntityId(null);
			webContext.setAttribute("entityId", null); //$NON-NLS-1$
		}

		// an 'ajax' parameter turns the request into an AJAX request
		if (httpParameters.containsKey("ajax")) { //$NON-NLS-1$
			isAjax = true;
			// The command is prefixed and capitalised, so "status" becomes "ajaxStatus" and an
			// empty command becomes just "ajax". isFileDownload keeps the value computed from the
			// unprefixed name.
			commandName = "ajax" + ((commandName.length() > 0) ? (commandName.substring(0, 1).toUpperCase() + commandName.substring(1)) : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}

		// prepare full action name - action and it's command (if specified)
		fullActionName = handlerName + "/" + commandName; //$NON-NLS-1$

		// add generic details to the response data
		addResponseAttribute("action", handlerName); //$NON-NLS-1$
		addResponseAttribute("command", commandName); //$NON-NLS-1$
		addResponseAttribute("parameters", httpParameters); //$NON-NLS-1$

		// only in ajax/file download calls
		if (isAjax || isFileDownload) {
			// prepare AJAX/File download response
			ajaxResponse = isAjax ? new AjaxResponse() : null;
			fileResponse = isFileDownload ? new FileResponse() : null;

			// reset AJAX refresh delay options
			if (isAjax) {
				// Cleared so the response carries refresh delays only if this handler sets them
				// again.
				webContext.setAttribute("refreshDelay", null); //$NON-NLS-1$
				webContext.setAttribute("refreshDelayOverride", null); //$NON-NLS-1$
			}

			// prepare response rendering
			render = ctx.render();
			render.setResponseRequired(true);

			// prepare class to execute
			try {
				// prepare classes for the method signature
				Class<?>[] handlerMethodArgsClasses = { isAjax ? AjaxResponse.class : FileResponse.class };

				// prepare class and method to call
				handlerClass = Thread.currentThread().getContextClassLoader().loadClass(fullClassName);
				// The handler class is this package plus ".v2." plus the capitalised handler name
				// plus "Handler", so "main" gives v2.MainHandler. The method must be public, named
				// "_" plus the command, and take one AjaxResponse or FileResponse, e.g.
				// "_ajaxStatus(AjaxResponse)".
				handlerMethod = handlerClass.getMethod("_" + commandName, handlerMethodArgsClasses); //$NON-NLS-1$

				// The handler needs a constructor whose single parameter type is exactly this
				// controller's runtime class.
				handler = (AbstractHandler) handlerClass.getDeclaredConstructor(getClass()).newInstance(this);
			} catch (NoSuchMethodException e) {
				// A missing method is answered with 404 instead of the invalid-action message used
				// for the other lookup failures below.
				logger.trace("V2Controller._default() - no such method", e); //$NON-NLS-1$
				success = false;

				try {
					res.sendError(HttpServletResponse.SC_NOT_FOUND);
				} catch (IOException ioe) {
					logger.warn("Not able to send error:" + ioe.getStackTrace()); //$NON-NLS-1$
				}
			} catch (Throwable t) {
				success = false;
				errorMessage = NLS.bind(I18N_INVALID_ACTION, fullActionName);
				errorCause = t;
			}

			// execute the handler only if a class/method exists
			if (success) {
				// check if the user is authorized to use the command
				try {
					String errorAuthMessage = ""; //$NON-NLS-1$
					// The checks run in order and each only if the previous one passed, so
					// errorAuthMessage names only the first failure.
					success = handler.authorizeCommand(commandName);

					// check that the HTTP method is allowed
					if (success) {
						String httpMethod = ctx.getRequest().getMethod();
						if (!handler.getHttpAuthorizedMethods().contains(httpMethod)) {
							success = false;
							errorAuthMessage = " Http method \"" + httpMethod + "\" not allowed."; //$NON-NLS-1$ //$NON-NLS-2$
						}
					}

					// check the CSRF token if the handler requires it
					if (success && handler.isCsrfTokenRequired()) {
						String CSRFtoken = handler.getHttpParameter("CSRFToken"); //$NON-NLS-1$
						if (cacheTokens == null) {
							// generate initial store for CSRF tokens
							cacheTokens = new CacheCSRFToken();
							ctx.setSessionAttribute("CSRFToken", cacheTokens); //$NON-NLS-1$
						}
						// The token is only looked up here. It is removed only after a successful
						// AJAX response, so a failed call leaves it usable.
						success = cacheTokens.get(CSRFtoken);
						if (!success) {
							errorAuthMessage = " The form has expired. Please refresh and try again."; //$NON-NLS-1$
						}
					}

					if (!success) {
						success = false;
						// you are not authorized to perform ...
						errorMessage = NLS.bind(I18N_NOT_AUTHORIZED, fullActionName) + errorAuthMessage;
					}
				} catch (Exception e) {
					success = false;
					// Authorization failed for ...
					errorMessage = NLS.bind(I18N_AUTHORIZATION_ERROR, fullActionName);
					errorCause = e;
				}
			}

			if (success) {
				Object[] handlerMethodArgs = { isAjax ? ajaxResponse : fileResponse };

				try {
					// invoke the method
					handlerMethod.invoke(handler, handlerMethodArgs);

					// only for ajax calls
					if (isAjax) {
						Object attrExtendedFlash = ctx.getAttribute("extendedFlash"); //$NON-NLS-1$
						if (ctx.flash().getMessage() != null) {
							// add primary flash message
							addFlashToAjaxResponse(ctx.flash(), ajaxResponse);

							logger.debug("Flash message set (" + ctx.flash().getSeverity() + "): \n" + ctx.flash().getMessage() + "."); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
						}
						if (attrExtendedFlash != null && attrExtendedFlash instanceof ExtendedFlashBean) {
							// add any extended flash messages
							ExtendedFlashBean extendedFlashBean = (ExtendedFlashBean) attrExtendedFlash;
							List<Flash> extendedFlashes = extendedFlashBean.getExtra();

							for (Flash flash : extendedFlashes) {
								if (flash != null) {
									addFlashToAjaxResponse(flash, ajaxResponse);

									logger.debug("Extended flash message set (" + flash.getSeverity() + "): \n" + flash.getMessage() + "."); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
								}
							}
						}

						// add all context attributes to the response
						for (String attrName : ctx.getAttributeNames()) {
							// Attributes are copied after the handler ran, so attributes it set
							// are part of the payload.
							addResponseAttribute(attrName, ctx.getAttribute(attrName));
						}

						// prepare attributes object
						ajaxResponse.addPayload("attributes", responseAttributes); //$NON-NLS-1$
					}
				} catch (Throwable t) {
					success = false;
					// Execution of action ... failed!
					errorMessage = NLS.bind(I18N_ACTION_EXECUTION_FAILED, fullActionName);
					errorCause = t;

					logger.error("Exception occurred in handler", t); //$NON-NLS-1$
				}
			}

			// The flag read here is the one the handler left on the response; local failures are
			// copied onto it only at the response step below.
			if (ajaxResponse != null && ajaxResponse.getSuccess()) {
				if (cacheTokens == null) {
					// generate initial store for CSRF tokens
					cacheTokens = new CacheCSRFToken();
					ctx.setSessionAttribute("CSRFToken", cacheTokens); //$NON-NLS-1$
				}
				// Response was success so Ajax token is consumed
				if (handler != null && handler.isCsrfTokenRequired()) {
					String CSRFtoken = handler.getHttpParameter("CSRFToken"); //$NON-NLS-1$
					cacheTokens.remove(CSRFtoken);
				}
				// remove expired CSRF tokens
				cacheTokens.removeExpired();
			}

			// issue a new CSRF token when requested
			if (success && ajaxResponse != null && ctx.getParameter("CSRFTokenRequired") != null) { //$NON-NLS-1$
				if (cacheTokens == null) {
					// generate initial store for CSRF tokens
					cacheTokens = new CacheCSRFToken();
					ctx.setSessionAttribute("CSRFToken", cacheTokens); //$NON-NLS-1$
				}
				// add new CSRF token in to session
				String newCSRFToken = CacheCSRFToken.generateRandomCSRFToken();
				ajaxResponse.setCsrfToken(newCSRFToken);
				cacheTokens.put(newCSRFToken);
			}
		}

		// only in file download calls
		if (success && isFileDownload) {
			// A download needs a MIME type and then either a file or bytes; the file wins when
			// both are set.
			if (fileResponse.getMimeType() != null) {
				render.contentType(fileResponse.getMimeType());

				if (fileResponse.getFile() != null) {
					render.setFile(fileResponse.getFile());
				} else if (fileResponse.getFileContent() != null) {
					render.setBytes(fileResponse.getFileContent());
				} else {
					success = false;
					// Failed to provide file data!
					errorMessage = I18N_MISSING_DATA;
				}
			} else {
				success = false;
				// Failed to provide mime type of file!
				errorMessage = I18N_MISSING_MIME_TYPE;
			}
		}

		// ////////////////////////////////////////////////////////////
		// --- response handling ---
		// ////////////////////////////////////////////////////////////

		if (isAjax) {
			if (!success) {
				// The error text and cause go into the JSON instead of an HTTP error status.
				ajaxResponse.error(errorMessage);
				ajaxResponse.setException(errorCause);
				ajaxResponse.setSuccess(false);
			}

			// AJAX calls are always answered as JSON, failures included.
			render.contentType("application/json").text(ajaxResponse.toString()); //$NON-NLS-1$
		} else if (isFileDownload) {
			if (!success) {
				// A failed download flashes the message and answers 403; an IOException from
				// sendError is ignored.
				ctx.flash().error(errorMessage);
				try {
					res.sendError(HttpServletResponse.SC_FORBIDDEN);
				} catch (IOException e) {
				}
			}
		} else {
			if (!success) {
				ctx.flash().error(errorMessage);
				try {
					res.sendError(HttpServletResponse.SC_FORBIDDEN);
				} catch (IOException e) {
				}
			}

			// security admin pages get a new CSRF token in the response header
			if (path != null && path.contains("admin/security")) { //$NON-NLS-1$
				String csrfTokenRequired = ctx.getRequest().getHeader("CSRFTokenRequired"); //$NON-NLS-1$
				if (csrfTokenRequired == null) {
					try {
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
					} catch (IOException e) {
					}
				} else {
					if (cacheTokens == null) {
						// generate initial store for CSRF tokens
						cacheTokens = new CacheCSRFToken();
						ctx.setSessionAttribute("CSRFToken", cacheTokens); //$NON-NLS-1$
					}
					// add new CSRF token in to session
					String newCSRFToken = CacheCSRFToken.generateRandomCSRFToken();
					cacheTokens.put(newCSRFToken);
					res.addHeader("CSRFToken", newCSRFToken); //$NON-NLS-1$
					ctx.render().contentType("text/html").setResponseRequired(true).text("<html><body>TSA</body></html>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			} else {
				// prepare page output
				_index(ctx);
			}

			// Content-Security-Policy
			if (res != null) {
				// _index stores three nonces in the session just before this, so the header allows
				// exactly the scripts carrying them. The admin/security branch does not call
				// _index, so only nonces still left in the session are listed there.
				StringBuffer params = new StringBuffer();
				String[] arrayNonce = (String[]) ctx.getSessionAttribute("tokensNonceCSP"); //$NON-NLS-1$
				if (arrayNonce != null) {
					for (String nonce : arrayNonce) {
						params.append(" 'nonce-" + nonce + "'"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}

				res.addHeader("Content-Security-Policy", "script-src 'self'" + params.toString()); //$NON-NLS-1$ //$NON-NLS-2$

				// Removing them gives each page load its own nonces.
				if (arrayNonce != null) {
					// reset the generated nonce(s) from the session, need to create another one,
					// when the page is un-loaded and RELOADED again
					ctx.getSession().removeAttribute("tokensNonceCSP"); //$NON-NLS-1$
				}
			}
		}

		// This check runs after the response has already been prepared. A failing sendError, for
		// instance on a committed response, is swallowed.
		try {
			// reject requests for hidden, test and backup pages
			String pi = ctx.getRequest().getPathInfo();
			if (pi != null && pi.contains("/")) { //$NON-NLS-1$
				// Only the last path segment, trimmed, is checked.
				String action = pi.substring(pi.lastIndexOf("/") + 1).trim(); //$NON-NLS-1$
				// matches() needs the whole segment to fit, so the segment must end in one of the
				// extensions or in "old", in any case. "page.HTML" and "bold" match; "page.html2"
				// does not.
				String regex = "(?i).*((\\.(html|htm|trc|log|txt|dbf|php|php3|asp|aspx|pl|cgi|cfm|shtml|jsp|bak|js))" + "|(old))"; //$NON-NLS-1$ //$NON-NLS-2$
				if (action.toUpperCase().startsWith("OLD") || action == "test" || action.endsWith("test") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						|| "test".equalsIgnoreCase(ctx.getActionName()) //$NON-NLS-1$
						|| action.matches(regex)) {
					res.sendError(HttpServletResponse.SC_FORBIDDEN);
				}
			}
		} catch (Exception e) {
			// failed to validate
		}
	}

	public IWebContext getWebContext() {
		return webContext;
	}

	/**
	 * A Map value becomes a nested object. The field is swapped to a fresh object so the recursive
	 * calls fill it, then the fresh object is stored under the name and the outer object is put
	 * back. The method is synchronized because of that swap. Blank names are ignored and names are
	 * trimmed. Null becomes JSON null, and types not listed are stored as their toString(). For
	 * {"a": {"b": 1}} the result is "a": {"b": 1}.
	 */
	public synchronized void addResponseAttribute(String name, Object data) {
		if (name == null || (name = name.trim()).length() <= 0)
			return;

		JSONObject json = responseAttributes;

		try {
			if (data != null) {
				if (data instanceof Map) {
					Map<?, ?> map = (Map<?, ?>) data;

					responseAttributes = new JSONObject();

					for (Object key : map.keySet())
						addResponseAttribute(String.valueOf(key), map.get(key));

					json.put(name, responseAttributes);
					responseAttributes = json;
				} else if (data instanceof Boolean) {
					json.put(name, ((Boolean) data).booleanValue());
				} else if (data instanceof Short) {
					json.put(name, ((Short) data).shortValue());
				} else if (data instanceof Integer) {
					json.put(name, ((Integer) data).intValue());
				} else if (data instanceof Long) {
					json.put(name, ((Long) data).longValue());
				} else if (data instanceof Double) {
					json.put(name, ((Double) data).doubleValue());
				} else if (data instanceof String) {
					// strip markup (XSS)
					json.put(name, ((String) data).replaceAll("<.*>.*", "")); //$NON-NLS-1$ //$NON-NLS-2$
				} else if (data instanceof JSONObject) {
					json.put(name, (JSONObject) data);
				} else if (data instanceof JSONArray) {
					json.put(name, (JSONArray) data);
				} else {
					// put the data.toString() to a JSONObject as a String
					json.put(name, data.toString());
				}
			} else {
				json.put(name, JSONObject.NULL);
			}
		} catch (Exception e) {
			logger.error("Attribute couldn't be set (" + name + ").", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public static InputStream getResourceAsStream(String resName) {
		return Thread.currentThread().getContextClassLoader().getResourceAsStream(resName);
	}

	/**
	 * Reads the whole resource as UTF-8 in 64 KiB steps. A missing resource gives a null stream,
	 * which fails in the reader constructor and is rethrown as a RuntimeException naming the
	 * resource.
	 */
	public static String getResourceAsString(String resName) {
		StringBuffer result = new StringBuffer();

		try {
			try (InputStream inputStream = getResourceAsStream(resName);) {
				Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);

				char[] buffer = new char[65536];
				int read = 0;

				do {
					read = reader.read(buffer, 0, buffer.length);
					if (read > 0) {
						result.append(buffer, 0, read);
					}
				} while (read != -1);
			}
		} catch (Exception e) {
			String message = "Resource could not be retrieved (" + resName + ")."; //$NON-NLS-1$ //$NON-NLS-2$
			logger.error(message, e);

			throw new RuntimeException(message, e);
		}

		return result.toString();
	}

	public void _index(IWebContext ctx) {
		String text = "<html><body>TSA</body></html>"; //$NON-NLS-1$

		String[] tokensNonceCspArray = new String[3];

		try {
			// add all context attributes to be available in response
			for (String attrName : ctx.getAttributeNames()) {
				addResponseAttribute(attrName, ctx.getAttribute(attrName));
			}

			// strip markup from the entityId (XSS)
			try {
				// Removes "<", ">", "%3C", "%3E" and "alert(" case-sensitively; "a<b>%3Calert(1)"
				// becomes "ab1)".
				Object entityIdObj = responseAttributes.get("entityId"); //$NON-NLS-1$
				if (entityIdObj != null) {
					entityIdObj = entityIdObj.toString().replaceAll("(\\<|\\>|%3C|%3E|alert\\()", ""); //$NON-NLS-1$ //$NON-NLS-2$
					responseAttributes.put("entityId", entityIdObj); //$NON-NLS-1$
				}
				responseAttributes.remove("com.ibm.websphere.servlet.uri_non_decoded"); //$NON-NLS-1$
			} catch (Exception e) {
				// ignore
			}

			// Each marker is replaced at most once; a second occurrence stays as it is.
			text = htmlAttrPattern.matcher(text).replaceFirst(responseAttributes.toString(2));

			// replace generated nonce(s) with generated value
			for (int i = 0; i < 3; i++) {
				// One fresh nonce per marker. The same three values go to the session for the
				// Content-Security-Policy header built in _default.
				String randomToken = CacheCSRFToken.generateRandomCSRFToken();
				text = noncePatternArray[i].matcher(text).replaceFirst(randomToken);
				tokensNonceCspArray[i] = randomToken;
			}

			// store the nonce(s) in the session
			ctx.setSessionAttribute("tokensNonceCSP", tokensNonceCspArray); //$NON-NLS-1$

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		ctx.render().contentType("text/html").setResponseRequired(true).text(text); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Appends the cause message in parentheses unless it is empty or already part of the message,
	 * so "Save failed" with cause "disk full" gives "Save failed (disk full)". msg must be
	 * non-null whenever the cause has a message. Severities other than INFO, WARNING and ERROR are
	 * dropped.
	 */
	private static void addFlashToAjaxResponse(Flash flash, AjaxResponse ajaxResponse) {
		Throwable cause = flash.getCause();
		String msg = flash.getMessage();
		String addInfo = ""; //$NON-NLS-1$

		if (cause != null && cause.getMessage() != null && cause.getMessage().length() > 0 && msg.indexOf(cause.getMessage()) == -1) {
			addInfo = " (" + cause.getMessage() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}

		switch (flash.getSeverity()) {
		case INFO:
			ajaxResponse.info(msg + addInfo);
			break;
		case WARNING:
			ajaxResponse.warn(msg + addInfo);
			break;
		case ERROR:
			ajaxResponse.error(msg + addInfo);
			break;
		default:
			break;
		}
	}
}
