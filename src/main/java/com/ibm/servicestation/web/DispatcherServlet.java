package com.ibm.servicestation.web;

import com.ibm.servicestation.logging.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Maps <code>/&lt;controller&gt;/&lt;action&gt;/&lt;entityId&gt;</code> to a new
 * <code>&lt;Controller&gt;Controller</code> of the view bundle's controller package per request:
 * <code>_prepare</code>, then <code>_default</code> where the controller has one, else
 * <code>_&lt;action&gt;</code> (or the action's view alone), then
 * follows the redirect or renders the payload or the Velocity view.
 */
public class DispatcherServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private static final Pattern NAME = Pattern.compile("[A-Za-z0-9]+"); //$NON-NLS-1$

	private static final String DEFAULT_CONTROLLER = "main"; //$NON-NLS-1$

	private static final String DEFAULT_ACTION = "index"; //$NON-NLS-1$

	private static final String DEFAULT_LAYOUT = "default"; //$NON-NLS-1$

	/**
	 * A label placeholder in a text, e.g. <code>${i18n.labelErrorDuplicateScope}</code> or
	 * <code>${i18n.inventory.os}</code>.
	 */
	private static final Pattern LABEL_PLACEHOLDER = Pattern.compile("\\$\\{i18n\\.([^}]+)\\}"); //$NON-NLS-1$

	private final Bundle viewBundle;

	private final String controllerPackage;

	private final BundleTemplates templates;

	/**
	 * @param viewBundle the bundle holding the controllers and the templates
	 */
	public DispatcherServlet(Bundle viewBundle) {
		this.viewBundle = viewBundle;
		this.controllerPackage = viewBundle.getSymbolicName() + ".controllers."; //$NON-NLS-1$
		this.templates = new BundleTemplates(viewBundle);
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String path = req.getPathInfo() == null ? "" : req.getPathInfo(); //$NON-NLS-1$
		// The -1 limit keeps empty segments, and an empty path still yields one segment. For
		// example, "/" gives [""], which uses the main controller, and "/appliance/edit/42" gives
		// ["appliance", "edit", "42"].
		String[] segments = path.startsWith("/") ? path.substring(1).split("/", -1) : path.split("/", -1); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String controllerName = segments[0].isEmpty() ? DEFAULT_CONTROLLER : segments[0];
		String actionName = segments.length > 1 && !segments[1].isEmpty() ? segments[1] : null;
		String entityId = segments.length > 2 && !segments[2].isEmpty() ? segments[2] : null;

		Object controller = newController(controllerName);
		if (controller == null) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		WebContext ctx = new WebContext(req, controllerName, actionName, entityId);
		// Request attributes are copied into the template objects, so these two also appear in
		// views as $res and $controllerPath.
		req.setAttribute("res", res); //$NON-NLS-1$
		req.setAttribute("controllerPath", req.getContextPath() + "/" + controllerName); //$NON-NLS-1$ //$NON-NLS-2$

		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		// Code that loads classes through the thread's context class loader then finds the view
		// bundle's classes. The finally block restores the previous loader even if the action
		// fails.
		thread.setContextClassLoader(viewBundle.adapt(BundleWiring.class).getClassLoader());
		try {
			dispatch(controller, ctx, res);
		} catch (Exception e) {
			logger.error("Request failed: " + path, e); //$NON-NLS-1$
			// Once the response is committed, an error status can no longer be sent, so a
			// half-written response is left as it is.
			if (!res.isCommitted()) {
				res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} finally {
			thread.setContextClassLoader(previous);
			ctx.cleanup();
		}
	}

	/**
	 * @return a new controller for the name, or null when there is none
	 */
	private Object newController(String name) {
		// Only letters and digits pass, so the name can't add a dot or a path and the class always
		// stays under controllerPackage.
		if (!NAME.matcher(name).matches()) {
			return null;
		}
		// For example, "appliance" becomes "<symbolicName>.controllers.ApplianceController".
		String className = controllerPackage + Character.toUpperCase(name.charAt(0)) + name.substring(1) + "Controller"; //$NON-NLS-1$
		try {
			return viewBundle.loadClass(className).getConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			return null;
		} catch (ReflectiveOperationException | LinkageError e) {
			logger.error("Controller not created: " + className, e); //$NON-NLS-1$
			return null;
		}
	}

	private void dispatch(Object controller, WebContext ctx, HttpServletResponse res) throws Exception {
		String action = ctx.getActionName() == null ? DEFAULT_ACTION : ctx.getActionName();
		// an extension names the format, e.g. download.csv reaches _download
		int dot = action.indexOf('.');
		String methodName = "_" + (dot > 0 ? action.substring(0, dot) : action); //$NON-NLS-1$

		Method prepare = find(controller, "_prepare"); //$NON-NLS-1$
		// The action is skipped only when _prepare returns Boolean.TRUE. A void method, null or
		// false all carry on. A redirect or render still happens afterwards.
		boolean stop = prepare != null && Boolean.TRUE.equals(invoke(prepare, controller, ctx));
		if (!stop) {
			// a controller with _default handles every request in it
			Method method = find(controller, "_default"); //$NON-NLS-1$
			// The URL action "prepare" must not run _prepare a second time as the action.
			if (method == null && !"_prepare".equals(methodName)) { //$NON-NLS-1$
				method = find(controller, methodName);
			}
			if (method != null) {
				invoke(method, controller, ctx);
			} else if (!templates.exists(viewPath(ctx))) {
				res.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
		}
		// An action that wrote or committed the response itself ends the request here.
		if (res.isCommitted()) {
			return;
		}
		Render render = ctx.render();
		Redirect redirect = ctx.getRedirect();
		// A pending redirect wins unless the controller called setResponseRequired(true). In that
		// case the payload or the view is written instead.
		if (redirect != null && !render.isResponseRequired()) {
			sendRedirect(ctx, redirect, res);
		} else if (render.hasPayload()) {
			writePayload(render, res);
		} else {
			writeView(controller, ctx, res);
		}
	}

	private static Method find(Object controller, String name) {
		try {
			// getMethod finds public methods only, including inherited ones, and the single
			// parameter must be declared exactly as IWebContext.
			return controller.getClass().getMethod(name, IWebContext.class);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	private static Object invoke(Method method, Object controller, IWebContext ctx) throws Exception {
		try {
			return method.invoke(controller, ctx);
		} catch (InvocationTargetException e) {
			// The action's own exception is rethrown so service() logs it. An Error cause is
			// wrapped so that the Exception catch there still handles it.
			Throwable cause = e.getCause();
			throw cause instanceof Exception ? (Exception) cause : new Exception(cause);
		}
	}

	private static void sendRedirect(WebContext ctx, Redirect redirect, HttpServletResponse res) throws IOException {
		HttpServletRequest req = ctx.getRequest();
		String location;
		// With back(), the Referer header becomes the location unchanged, and the controller,
		// action and entity id are ignored.
		if (redirect.isBack() && req.getHeader("Referer") != null) { //$NON-NLS-1$
			location = req.getHeader("Referer"); //$NON-NLS-1$
		} else if (redirect.isBack()) {
			location = req.getContextPath() + "/" + DEFAULT_CONTROLLER; //$NON-NLS-1$
		} else {
			String controller = redirect.getControllerName() != null ? redirect.getControllerName() : ctx.getControllerName();
			String action = redirect.getActionName() != null ? redirect.getActionName() : DEFAULT_ACTION;
			// For example, controller "appliance", no action and entity "7" give
			// "<contextPath>/appliance/index/7".
			location = req.getContextPath() + "/" + controller + "/" + action //$NON-NLS-1$ //$NON-NLS-2$
					+ (redirect.getEntityId() != null ? "/" + redirect.getEntityId() : ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The flash must be in the session before the redirect goes out, so the next request can
		// still show it.
		ctx.keepFlash();
		res.sendRedirect(location);
	}

	private static void writePayload(Render render, HttpServletResponse res) throws IOException {
		File file = render.getFile();
		// Only a file payload whose file is missing gives 404. Text or bytes, when set, are
		// written in its place.
		if (render.getText() == null && render.getBytes() == null && file != null && !file.isFile()) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// A status of 0 means unset, so the container's default status is kept.
		if (render.getStatus() > 0) {
			res.setStatus(render.getStatus());
		}
		res.setContentType(render.getContentType() != null ? render.getContentType() : "text/plain; charset=UTF-8"); //$NON-NLS-1$
		// Text takes precedence over bytes. When both are null, the file is copied below. With no
		// payload at all, only the content type is sent with an empty body.
		byte[] content = render.getText() != null ? render.getText().getBytes(StandardCharsets.UTF_8) : render.getBytes();
		if (render.getText() != null && res.getCharacterEncoding() == null) {
			res.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
		}
		// Closing the output stream here completes the response body.
		try (OutputStream out = res.getOutputStream()) {
			if (content != null) {
				out.write(content);
			} else if (file != null) {
				// The length is set only for files. Text and bytes are sent without an explicit
				// Content-Length.
				res.setContentLengthLong(file.length());
				Files.copy(file.toPath(), out);
			}
		}
	}

	/**
	 * @return the template of the view: the explicit one, or the action's view of the controller
	 */
	private static String viewPath(WebContext ctx) {
		Render render = ctx.render();
		if (render.getTemplate() != null) {
			return render.getTemplate();
		}
		// The order is Render.action, then the URL action, then "index". For example, "/appliance"
		// gives "appliance/index.vtl". The URL action keeps any extension, so "download.csv" looks
		// for "appliance/download.csv.vtl".
		String action = render.getAction() != null ? render.getAction()
				: ctx.getActionName() != null ? ctx.getActionName() : DEFAULT_ACTION;
		return ctx.getControllerName() + "/" + action + ".vtl"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void writeView(Object controller, WebContext ctx, HttpServletResponse res) throws IOException {
		String view = viewPath(ctx);
		if (!templates.exists(view)) {
			logger.warn("No view " + view); //$NON-NLS-1$
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// Request attributes go in first, so the fixed names below replace any attribute with the
		// same name.
		Map<String, Object> objects = new HashMap<String, Object>();
		for (String name : ctx.getAttributeNames()) {
			objects.put(name, ctx.getAttribute(name));
		}
		objects.put("ctx", ctx); //$NON-NLS-1$
		objects.put("controller", controller); //$NON-NLS-1$
		objects.put("flash", ctx.flash()); //$NON-NLS-1$
		objects.put("contextPath", ctx.getRequest().getContextPath()); //$NON-NLS-1$
		objects.put("i18n", new Labels(ctx)); //$NON-NLS-1$
		objects.put("esc", new Escape()); //$NON-NLS-1$
		String html = templates.render(view, objects);
		Render render = ctx.render();
		// The layout is rendered with the same objects plus the view's HTML as screen_content. For
		// example, no layout set gives "layout/default.vtl".
		if (!Render.NO_LAYOUT.equals(render.getLayout())) {
			objects.put("screen_content", html); //$NON-NLS-1$
			html = templates.render("layout/" + (render.getLayout() != null ? render.getLayout() : DEFAULT_LAYOUT) + ".vtl", objects); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (render.getStatus() > 0) {
			res.setStatus(render.getStatus());
		}
		res.setContentType(render.getContentType() != null ? render.getContentType() : "text/html; charset=UTF-8"); //$NON-NLS-1$
		// The encoding only takes effect before getWriter(), so this call must stay above the
		// write.
		res.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
		res.getWriter().write(html);
	}

	/**
	 * Gives templates <code>${i18n.key}</code>: the key's text in the request's locale.
	 */
	public static class Labels {

		private final IWebContext ctx;

		public Labels(IWebContext ctx) {
			this.ctx = ctx;
		}

		/**
		 * @return the text of the key
		 */
		public String get(String key) {
			return ctx.bind(key);
		}

		/**
		 * @return the text with each <code>${i18n.key}</code> in it replaced by the key's text; null for null
		 */
		public String resolve(String message) {
			if (message == null) {
				return null;
			}
			Matcher m = LABEL_PLACEHOLDER.matcher(message);
			StringBuilder out = new StringBuilder();
			while (m.find()) {
				// quoteReplacement stops a '$' or '\' in a label text from being read as a group
				// reference. For example, "${i18n.inventory.os}" looks up the key "inventory.os",
				// and an unknown key is replaced by the key itself.
				m.appendReplacement(out, Matcher.quoteReplacement(ctx.bind(m.group(1))));
			}
			return m.appendTail(out).toString();
		}
	}

	/**
	 * Gives templates <code>$esc.html(value)</code>: the value's text with HTML markup escaped.
	 */
	public static class Escape {

		/**
		 * @return the text of the value with &amp;, &lt;, &gt; and quotes escaped; "" for null
		 */
		public String html(Object value) {
			if (value == null) {
				return ""; //$NON-NLS-1$
			}
			StringBuilder out = new StringBuilder();
			// The quotes are escaped as well, so the result can also go inside a quoted HTML
			// attribute value.
			for (char c : value.toString().toCharArray()) {
				switch (c) {
				case '&': out.append("&amp;"); break; //$NON-NLS-1$
				case '<': out.append("&lt;"); break; //$NON-NLS-1$
				case '>': out.append("&gt;"); break; //$NON-NLS-1$
				case '"': out.append("&quot;"); break; //$NON-NLS-1$
				case '\'': out.append("&#39;"); break; //$NON-NLS-1$
				default: out.append(c);
				}
			}
			return out.toString();
		}
	}
}
