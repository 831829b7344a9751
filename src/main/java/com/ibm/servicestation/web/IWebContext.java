package com.ibm.servicestation.web;

import java.io.IOException;
import java.security.Principal;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The context of one request, handed to every controller action.
 */
public interface IWebContext {

	/**
	 * @return what this request renders; the same object for the whole request
	 */
	Render render();

	/**
	 * @return the pending redirect, created on the first call
	 */
	Redirect redirect();

	/**
	 * @return the pending redirect, or null if none
	 */
	Redirect getRedirect();

	/**
	 * Drops the pending redirect.
	 */
	void clearRedirect();

	/**
	 * @return the flash message of this request (its message is null when nothing was flashed)
	 */
	Flash flash();

	/**
	 * Looks a text up by key in the request's locale and binds <code>{0}</code>-style arguments.
	 * A key with no text is taken as the text itself.
	 */
	String bind(String key, Object... args);

	/**
	 * Looks a text up by key in the given locale and binds its arguments.
	 */
	String bind(Locale locale, String key, Object... args);

	/**
	 * @return the controller name of the URL
	 */
	String getControllerName();

	/**
	 * @return the action name of the URL, or null when absent
	 */
	String getActionName();

	/**
	 * @return the entity id of the URL (third path segment), or null
	 */
	String getEntityId();

	/**
	 * This changes only the id that getEntityId returns. It does not change the URL of the current
	 * request.
	 */
	void setEntityId(String entityId);

	Object getAttribute(String name);

	/**
	 * Sets a request attribute; a null value is kept as null.
	 */
	void setAttribute(String name, Object value);

	/**
	 * The dispatcher copies every one of these attributes into the objects of the rendered view.
	 */
	Iterable<String> getAttributeNames();

	/**
	 * Returns null when there is no session, and this never creates one.
	 */
	Object getSessionAttribute(String name);

	/**
	 * Sets a session attribute; null removes it.
	 */
	void setSessionAttribute(String name, Object value);

	/**
	 * @return the session, created when needed
	 */
	HttpSession getSession();

	HttpServletRequest getRequest();

	String getRequestURI();

	String getHeader(String name);

	/**
	 * This is the locale that bind(String, Object...) uses for its lookup.
	 */
	Locale getLocale();

	/**
	 * @return the principal stored in the session attribute "userPrincipal", or null
	 */
	Principal getUserPrincipal();

	String getParameter(String name);

	/**
	 * @return all values of a parameter, or null when absent
	 */
	String[] getParameters(String name);

	String[] getParameterNames();

	/**
	 * True when the request's Content-Type starts with "multipart/", in any letter case.
	 */
	boolean isMultipartContent();

	/**
	 * @return the names of the parts of a multipart request (empty otherwise)
	 */
	String[] getPartNames();

	/**
	 * @return the named part of a multipart request, or null
	 */
	IFormPart getPart(String name) throws IOException;

	/**
	 * Adds a listener called after the response has been written.
	 */
	void addListener(WebContextListener listener);
}
