package com.ibm.servicestation.security;

import java.security.AccessControlException;
import java.security.Permission;
import java.util.Locale;

/**
 * Security state bound to the current thread (one request): the {@link IAuthorization} of the logged-in user
 * and the locale of the client. The web layer binds both at the start of each request.
 */
public final class UserContext {

	/**
	 * A value stays bound to the thread until it is cleared, even when the thread later runs other
	 * work. Callers should clear both values with null when the request ends.
	 */
	private static final ThreadLocal<IAuthorization> AUTHORIZATION = new ThreadLocal<>();

	private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<>();

	private UserContext() {
	}

	/**
	 * Binds the authorization to the current thread.
	 *
	 * @param authorization token of the logged-in user, or null to clear it
	 */
	public static void setAuthorization(IAuthorization authorization) {
		if (authorization == null) {
			// remove() rather than set(null), so the thread keeps no entry.
			AUTHORIZATION.remove();
		} else {
			AUTHORIZATION.set(authorization);
		}
	}

	/**
	 * @return the authorization bound to the current thread, or null
	 */
	public static IAuthorization getAuthorization() {
		return AUTHORIZATION.get();
	}

	/**
	 * Binds the client locale to the current thread.
	 *
	 * @param locale the locale, or null to clear it
	 */
	public static void setLocale(Locale locale) {
		if (locale == null) {
			LOCALE.remove();
		} else {
			LOCALE.set(locale);
		}
	}

	/**
	 * @return the locale bound to the current thread, or the JVM default locale when none is bound
	 */
	public static Locale getLocale() {
		Locale locale = LOCALE.get();
		// Never returns null.
		return (locale != null) ? locale : Locale.getDefault();
	}

	/**
	 * Checks that the user of the current thread holds the permission.
	 *
	 * @param permission the permission asked for, e.g. a {@link UserPermission}
	 * @throws AccessControlException when no authorization is bound or it does not imply the permission
	 */
	@SuppressWarnings("removal")
	public static void authorize(Permission permission) throws AccessControlException {
		IAuthorization authorization = AUTHORIZATION.get();
		// With nothing bound, access is denied rather than allowed.
		if (authorization == null) {
			throw new AccessControlException("Access denied, not logged in: " + permission, permission); //$NON-NLS-1$
		}
		if (!authorization.implies(permission)) {
			throw new AccessControlException("Access denied for " + authorization.getUserName() + ": " //$NON-NLS-1$ //$NON-NLS-2$
					+ permission, permission);
		}
	}
}
