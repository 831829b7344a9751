package com.ibm.servicestation.utils;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.text.ITextDocument;
import com.ibm.servicestation.text.TextDocumentException;
import com.ibm.servicestation.web.ui.Activator;

import java.io.IOException;
import java.io.StringReader;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Reads properties from the text of a registered {@link ITextDocument} service, e.g. the
 * document with the service property {@code content=collection}. When several services match,
 * the highest ranked one is read.
 */
public class PropertiesDocumentHelper {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private final ServiceReference<?> reference;

	/**
	 * Finds the document service.
	 *
	 * @param serviceClass the service interface name, normally {@code ITextDocument.class.getName()}
	 * @param filter a service property filter, with or without the enclosing parentheses, e.g.
	 *        "content=collection"; null for any
	 * @throws InvalidSyntaxException if the filter is not valid
	 */
	public PropertiesDocumentHelper(String serviceClass, String filter) throws InvalidSyntaxException {
		String f = filter;
		// "content=collection" becomes "(content=collection)"; a filter already starting with "("
		// is passed as it is.
		if (f != null && !f.trim().startsWith("(")) { //$NON-NLS-1$
			f = "(" + f.trim() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		BundleContext context = Activator.context;
		// With no bundle context the helper behaves as if no service matched.
		ServiceReference<?>[] refs = context == null ? null : context.getServiceReferences(serviceClass, f);
		if (refs != null && refs.length > 0) {
			// After sorting, refs[0] is the service the framework would pick.
			Arrays.sort(refs, OsgiUtils.OrderByRank);
			// The reference is fixed here, so a service registered later is not seen by this
			// helper.
			reference = refs[0];
		} else {
			reference = null;
			logger.warn("No " + serviceClass + " service matches " + f); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @param key the property name
	 * @return the value, or null when the document does not define it or no document was found
	 * @throws IllegalStateException if the document cannot be read
	 */
	public String getValue(String key) {
		if (reference == null) {
			return null;
		}
		BundleContext context = Activator.context;
		Object service = context.getService(reference);
		// A service that is gone or of another type reads as undefined.
		if (!(service instanceof ITextDocument)) {
			return null;
		}
		try {
			Properties props = new Properties();
			props.load(new StringReader(((ITextDocument) service).getText()));
			return props.getProperty(key);
		} catch (TextDocumentException | IOException | IllegalArgumentException e) {
			throw new IllegalStateException("Cannot read the document: " + e, e); //$NON-NLS-1$
		} finally {
			// Releases the service taken by getService, even when reading fails.
			context.ungetService(reference);
		}
	}
}
