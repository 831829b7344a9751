package com.ibm.servicestation.web;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;
import org.apache.velocity.util.ExtProperties;
import org.osgi.framework.Bundle;

/**
 * Velocity templates (<code>.vtl</code>) read from the <code>/templates/</code> entries of the
 * bundle that holds the views.
 */
public class BundleTemplates {

	private static final String ROOT = "/templates/"; //$NON-NLS-1$

	private final Bundle bundle;

	/**
	 * Each BundleTemplates has its own engine, so its loader settings never mix with another
	 * engine's.
	 */
	private final VelocityEngine engine = new VelocityEngine();

	/**
	 * @param bundle the bundle holding the templates
	 */
	public BundleTemplates(Bundle bundle) {
		this.bundle = bundle;
		// "bundle" is the only loader, so every template name is looked up under ROOT in this
		// bundle and nowhere else.
		engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "bundle"); //$NON-NLS-1$
		engine.setProperty("resource.loader.bundle.instance", new Loader()); //$NON-NLS-1$
		engine.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8"); //$NON-NLS-1$
		// Properties take effect only if they are set before init(), so every setProperty call
		// must stay above this line.
		engine.init();
	}

	/**
	 * @return true when the bundle holds the template
	 */
	public boolean exists(String path) {
		// This builds the entry path the same way as the loader does, so a true result means
		// render() can find the template.
		return bundle.getEntry(ROOT + path) != null;
	}

	/**
	 * Renders a template with the given objects.
	 */
	public String render(String path, Map<String, Object> objects) {
		Template template = engine.getTemplate(path);
		VelocityContext context = new VelocityContext(objects);
		StringWriter out = new StringWriter();
		template.merge(context, out);
		return out.toString();
	}

	/**
	 * Reads templates from the bundle's entries.
	 */
	private class Loader extends ResourceLoader {

		@Override
		public void init(ExtProperties configuration) {
			// nothing to configure
		}

		@Override
		public Reader getResourceReader(String source, String encoding) throws ResourceNotFoundException {
			// The encoding argument is ignored, and entries are always read as UTF-8 to match
			// INPUT_ENCODING.
			URL url = bundle.getEntry(ROOT + source);
			if (url == null) {
				throw new ResourceNotFoundException("No template " + source); //$NON-NLS-1$
			}
			try {
				return new InputStreamReader(url.openStream(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new ResourceNotFoundException("Template not read: " + source, e, null); //$NON-NLS-1$
			}
		}

		/**
		 * Bundle entries are treated as never changing, so no modification check will ever reload
		 * a template.
		 */
		@Override
		public boolean isSourceModified(Resource resource) {
			return false;
		}

		@Override
		public long getLastModified(Resource resource) {
			return 0;
		}
	}
}
