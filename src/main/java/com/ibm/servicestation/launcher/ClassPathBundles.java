package com.ibm.servicestation.launcher;

import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Tells <code>FrameworkUtil.getBundle(Class)</code> which bundle a class belongs to when it was
 * loaded from the class path (boot delegation): the bundle installed from the class's jar.
 */
public class ClassPathBundles implements FrameworkUtilHelper {

	/**
	 * Volatile: set by the launcher thread, read by any thread that asks FrameworkUtil.
	 */
	private static volatile BundleContext context;

	/**
	 * @param systemContext the framework's context, or null once it stops
	 */
	static void setContext(BundleContext systemContext) {
		context = systemContext;
	}

	@Override
	public Optional<Bundle> getBundle(Class<?> classFromBundle) {
		BundleContext ctx = context;
		CodeSource source = classFromBundle.getProtectionDomain().getCodeSource();
		// Before start, after stop, or for a class without a code location, no bundle is known.
		if (ctx == null || source == null || source.getLocation() == null) {
			return Optional.empty();
		}
		try {
			// The URI string matches the location Main gives when it installs class-path jars, new
			// File(entry).toURI().toString().
			String location = source.getLocation().toURI().toString();
			return Optional.ofNullable(ctx.getBundle(location));
		} catch (URISyntaxException | IllegalStateException e) {
			return Optional.empty();
		}
	}
}
