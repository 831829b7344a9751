/*
 * Holds the state of one request for controller actions. The dispatcher creates it per request and
 * hands it to each action; afterwards it reads the same Render, the optional Redirect and the
 * Flash to build the response. Before sending a redirect it calls keepFlash, and in its finally
 * block it calls cleanup. Label texts are loaded once per locale into a static cache shared by all
 * requests.
 */
package com.ibm.servicestation.web;

import com.ibm.servicestation.logging.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.eclipse.osgi.util.NLS;

/**
 * The {@link IWebContext} of one servlet request.
 */
public class WebContext implements IWebContext {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/** Session key of a flash message kept across a redirect. */
	static final String FLASH_SESSION_ATTR = "web.flash"; //$NON-NLS-1$

	/** Label resources looked up by {@link #bind(Locale, String, Object...)}, per locale. */
	private static final String[] LABEL_RESOURCES = { "/app/i18n/ui/messages", "/app/i18n/help/messages" }; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Static cache shared across threads, hence the concurrent map; entries are never removed, so
	 * each locale's files are read at most once per class loader.
	 */
	private static final Map<Locale, Properties> labels = new ConcurrentHashMap<Locale, Properties>();

	private final HttpServletRequest request;

	private final String controllerName;

	private final String actionName;

	private String entityId;

	/**
	 * Final and created with the context, so render() always returns the one object the dispatcher
	 * inspects after the action.
	 */
	private final Render render = new Render();

	/**
	 * Stays null unless an action calls redirect(); the dispatcher treats a non-null value as a
	 * redirect unless the render marks its payload as the response.
	 */
	private Redirect redirect;

	private Flash flash;

	private final List<WebContextListener> listeners = new ArrayList<WebContextListener>();

	/**
	 * @param request the servlet request
	 * @param controllerName the controller segment of the URL
	 * @param actionName the action segment, or null
	 * @param entityId the entity id segment, or null
	 */
	public WebContext(HttpServletRequest request, String controllerName, String actionName, String entityId) {
		this.request = request;
		this.controllerName = controllerName;
		this.actionName = actionName;
		this.entityId = entityId;
	}

	@Override
	public Render render() {
		return render;
	}

	@Override
	public Redirect redirect() {
		if (redirect == null) {
			redirect = new Redirect();
		}
		return redirect;
	}

	@Override
	public Redirect getRedirect() {
		return redirect;
	}

	@Override
	public void clearRedirect() {
		redirect = null;
	}

	@Override
	public Flash flash() {
		// Only the first call consults the session; later calls return the same object, so a
		// message set now and one carried over are the same instance.
		if (flash == null) {
			// a message flashed before a redirect is shown now
			HttpSession session = request.getSession(false);
			Object kept = null;
			if (session != null) {
				try {
					kept = session.getAttribute(FLASH_SESSION_ATTR);
					// Removing the attribute makes a carried-over message appear on one page only;
					// getSession(false) avoids creating a session just to look.
					session.removeAttribute(FLASH_SESSION_ATTR);
				} catch (IllegalStateException e) {
					// session invalidated
				}
			}
			// A missing value or a value of another type yields an empty Flash whose message is
			// null.
			flash = kept instanceof Flash ? (Flash) kept : new Flash();
		}
		return flash;
	}

	/**
	 * Keeps a flashed message in the session for the page after a redirect.
	 */
	void keepFlash() {
		// An empty Flash is not stored, so a redirect without a message leaves the session
		// untouched; a message does create a session if none exists.
		if (flash != null && flash.getMessage() != null) {
			try {
				request.getSession(true).setAttribute(FLASH_SESSION_ATTR, flash);
			} catch (IllegalStateException e) {
				logger.debug("Flash not kept, session invalidated: " + e); //$NON-NLS-1$
			}
		}
	}

	@Override
	public String bind(String key, Object... args) {
		return bind(getLocale(), key, args);
	}

	@Override
	public String bind(Locale locale, String key, Object... args) {
		if (key == null) {
			return null;
		}
		// A null locale falls back to Locale.US, and a missing key returns the key itself, e.g. an
		// unknown "labelFoo" comes back as "labelFoo".
		String text = getLabels(locale == null ? Locale.US : locale).getProperty(key, key);
		// Without arguments the text is returned as loaded and never passes through NLS.bind.
		if (args == null || args.length == 0) {
			return text;
		}
		return NLS.bind(text, args);
	}

	/**
	 * The labels of a locale: the English texts overlaid by the locale's language and country.
	 */
	private static Properties getLabels(Locale locale) {
		return labels.computeIfAbsent(locale, l -> {
			Properties props = new Properties();
			// Later loads overwrite earlier keys, so for German in Germany the order _en_US, _de,
			// _de_DE lets the most specific file win; within one suffix the help file overrides
			// the ui file.
			String[] suffixes = { "_en_US", "_" + l.getLanguage(), "_" + l }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			for (String suffix : suffixes) {
				for (String base : LABEL_RESOURCES) {
					try (InputStream in = WebContext.class.getResourceAsStream(base + suffix + ".properties")) { //$NON-NLS-1$
						if (in != null) {
							// A resource that does not exist is skipped silently; a read failure
							// is logged and the remaining files still load.
							props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
						}
					} catch (IOException e) {
						logger.warn("Labels not read: " + base + suffix, e); //$NON-NLS-1$
					}
				}
			}
			return props;
		});
	}

	@Override
	public String getControllerName() {
		return controllerName;
	}

	@Override
	public String getActionName() {
		return actionName;
	}

	@Override
	public String getEntityId() {
		return entityId;
	}

	@Override
	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	@Override
	public Object getAttribute(String name) {
		return request.getAttribute(name);
	}

	@Override
	public void setAttribute(String name, Object value) {
		// a null value removes the attribute (servlet semantics)
		request.setAttribute(name, value);
	}

	@Override
	public Iterable<String> getAttributeNames() {
		return Collections.list(request.getAttributeNames());
	}

	@Override
	public Object getSessionAttribute(String name) {
		HttpSession session = request.getSession(false);
		// An invalidated session throws IllegalStateException, which is reported as a missing
		// attribute.
		try {
			return session == null ? null : session.getAttribute(name);
		} catch (IllegalStateException e) {
			return null;
		}
	}

	@Override
	public void setSessionAttribute(String name, Object value) {
		// Removing never creates a session, while storing a value creates one when needed.
		if (value == null) {
			HttpSession session = request.getSession(false);
			if (session != null) {
				session.removeAttribute(name);
			}
		} else {
			request.getSession(true).setAttribute(name, value);
		}
	}

	@Override
	public HttpSession getSession() {
		return request.getSession(true);
	}

	@Override
	public HttpServletRequest getRequest() {
		return request;
	}

	@Override
	public String getRequestURI() {
		return request.getRequestURI();
	}

	@Override
	public String getHeader(String name) {
		return request.getHeader(name);
	}

	@Override
	public Locale getLocale() {
		return request.getLocale();
	}

	@Override
	public Principal getUserPrincipal() {
		// The principal comes from the session attribute, not from the servlet request's own
		// principal; any other stored type gives null.
		Object p = getSessionAttribute("userPrincipal"); //$NON-NLS-1$
		return p instanceof Principal ? (Principal) p : null;
	}

	@Override
	public String getParameter(String name) {
		return request.getParameter(name);
	}

	@Override
	public String[] getParameters(String name) {
		return request.getParameterValues(name);
	}

	@Override
	public String[] getParameterNames() {
		return Collections.list(request.getParameterNames()).toArray(new String[0]);
	}

	@Override
	public boolean isMultipartContent() {
		String type = request.getContentType();
		// Locale.ROOT lowercases independently of the default locale, so "Multipart/form-data"
		// also counts.
		return type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/"); //$NON-NLS-1$
	}

	@Override
	public String[] getPartNames() {
		List<String> names = new ArrayList<String>();
		if (isMultipartContent()) {
			try {
				for (Part part : request.getParts()) {
					names.add(part.getName());
				}
			} catch (IOException | ServletException e) {
				// On failure the names collected so far are returned, possibly none.
				logger.warn("Parts not read: " + e, e); //$NON-NLS-1$
			}
		}
		return names.toArray(new String[0]);
	}

	@Override
	public IFormPart getPart(String name) throws IOException {
		if (!isMultipartContent()) {
			return null;
		}
		final Part part;
		try {
			part = request.getPart(name);
		} catch (ServletException e) {
			// Wrapped so callers only have to handle IOException.
			throw new IOException(e);
		}
		if (part == null) {
			return null;
		}
		return new IFormPart() {
			@Override
			public Type getPartType() {
				return part.getSubmittedFileName() != null ? Type.FILE : Type.PARAM;
			}

			@Override
			public String getValue() throws IOException {
				// Reads the whole part into memory and closes the stream, while getInputStream
				// leaves closing to the caller.
				try (InputStream in = part.getInputStream()) {
					return new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}

			@Override
			public InputStream getInputStream() throws IOException {
				return part.getInputStream();
			}
		};
	}

	@Override
	public void addListener(WebContextListener listener) {
		listeners.add(listener);
	}

	/**
	 * Calls every listener's cleanup; a failing listener doesn't stop the others.
	 */
	void cleanup() {
		// Listeners run in the order added; only RuntimeException is caught, so an Error still
		// ends the loop.
		for (WebContextListener l : listeners) {
			try {
				l.contextCleanup(this);
			} catch (RuntimeException e) {
				logger.error("Context cleanup failed", e); //$NON-NLS-1$
			}
		}
	}
}
