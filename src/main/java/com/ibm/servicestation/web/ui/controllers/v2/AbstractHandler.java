package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.AuthorityLevel;
import com.ibm.servicestation.security.IUserAdmin;
import com.ibm.servicestation.security.UserAccount;
import com.ibm.servicestation.security.UserGroup;
import com.ibm.servicestation.web.IFormPart;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.controllers.AbstractController;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.osgi.util.tracker.ServiceTracker;

/**
 * Base of the v2 handlers: <code>/v2/&lt;handler&gt;/&lt;command&gt;</code> reaches the
 * handler's <code>_&lt;command&gt;(AjaxResponse)</code> once {@link #authorizeCommand(String)}
 * allows it, the HTTP method is allowed and, where required, the CSRF token is valid.
 */
public abstract class AbstractHandler {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private final V2Controller controller;

	private Collection<String> httpAuthorizedMethods = Arrays.asList("GET", "POST"); //$NON-NLS-1$ //$NON-NLS-2$

	private boolean csrfTokenRequired = true;

	/**
	 * @param controller the controller of the request
	 */
	public AbstractHandler(V2Controller controller) {
		this.controller = controller;
	}

	/**
	 * @return true when the current user may run the command
	 */
	public abstract boolean authorizeCommand(String command);

	/**
	 * @return the HTTP methods the command accepts (GET and POST unless set)
	 */
	public Collection<String> getHttpAuthorizedMethods() {
		return httpAuthorizedMethods;
	}

	/**
	 * Accepts only the given HTTP method.
	 */
	public void setHttpAuthorizedMethods(String method) {
		this.httpAuthorizedMethods = new ArrayList<String>(Arrays.asList(method));
	}

	public boolean isCsrfTokenRequired() {
		return csrfTokenRequired;
	}

	public void setCsrfTokenRequired(boolean required) {
		this.csrfTokenRequired = required;
	}

	public IWebContext getWebContext() {
		return controller.getWebContext();
	}

	/**
	 * @return the request parameter, or the multipart field of that name; null when absent
	 */
	public String getHttpParameter(String name) {
		IWebContext ctx = getWebContext();
		String value = ctx.getParameter(name);
		if (value == null && ctx.isMultipartContent()) {
			try {
				IFormPart part = ctx.getPart(name);
				if (part != null && part.getPartType() == IFormPart.Type.PARAM) {
					value = part.getValue();
				}
			} catch (IOException e) {
				logger.warn("Part not read: " + name, e); //$NON-NLS-1$
			}
		}
		return value;
	}

	public boolean isUserLoggedIn() {
		return getWebContext().getUserPrincipal() != null;
	}

	/**
	 * @return the name of the logged-in user, or null
	 */
	public String getUserName() {
		return AbstractController.getUserName(getWebContext());
	}

	/**
	 * @return the account of the logged-in user, or null
	 */
	public UserAccount getUserAccount() {
		String name = getUserName();
		if (name == null) {
			return null;
		}
		ServiceTracker<IUserAdmin, IUserAdmin> tracker = new ServiceTracker<IUserAdmin, IUserAdmin>(Activator.context, IUserAdmin.class, null);
		tracker.open();
		try {
			IUserAdmin admin = tracker.getService();
			return admin == null ? null : admin.getUserByName(name);
		} finally {
			tracker.close();
		}
	}

	/**
	 * @return true when a group of the logged-in user has the administrator authority
	 */
	public boolean isUserAdministrator() {
		UserAccount account = getUserAccount();
		if (account == null) {
			return false;
		}
		ServiceTracker<IUserAdmin, IUserAdmin> tracker = new ServiceTracker<IUserAdmin, IUserAdmin>(Activator.context, IUserAdmin.class, null);
		tracker.open();
		try {
			IUserAdmin admin = tracker.getService();
			for (String pid : account.getGroupPids()) {
				UserGroup group = admin == null ? null : admin.getGroupByPid(pid);
				if (group != null && group.getAuthorityLevels().contains(AuthorityLevel.ADMINISTRATOR)) {
					return true;
				}
			}
			return false;
		} finally {
			tracker.close();
		}
	}

	/**
	 * @return the content of the named file part of a multipart request, or null when absent
	 */
	public InputStream getFileInputStreamFromMultipartRequest(String partName) throws IOException {
		IFormPart part = getWebContext().getPart(partName);
		return part == null ? null : part.getInputStream();
	}

	/**
	 * Reads a stream to its end.
	 */
	public static byte[] inputStreamToByteArray(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	/**
	 * The entries of a page of a list, from firstIndex to lastIndex, both included; lastIndex is at
	 * most the list's last index. A page past the end, or before the first, is empty.
	 */
	protected static <T> List<T> pageEntries(List<T> list, int firstIndex, int lastIndex) {
		return list.subList(Math.max(0, Math.min(firstIndex, list.size())), Math.max(0, lastIndex + 1));
	}
}
