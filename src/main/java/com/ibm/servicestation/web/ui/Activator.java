/*
 * Manages the plug-in's start and stop, publishing the running instance and its bundle context
 * through static fields. start stores both after the base class has started, and stop clears both
 * before the base class stops, so getDefault, instantiate and getResourceUrl(String) work only
 * between those two calls. Debug messages before and after each phase are formatted from the
 * Messages bundle.
 */
package com.ibm.servicestation.web.ui;

import com.ibm.servicestation.logging.Log;

import java.lang.invoke.MethodHandles;
import java.net.URL;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * <code>Activator</code> controls lifecycle of the Eclipse plug-in.
 */
public class Activator extends Plugin
{
  static final String COPYRIGHT = "Examplesoft Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Examplesoft Ltd. 2011, 2022";

  private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

  public static BundleContext context;

  // The shared instance
  private static Activator plugin_;

  public static final String PLUGIN_ID = "com.ibm.servicestation.web.ui";

  /**
   * Returns the shared instance.
   */
  public static Activator getDefault()
  {
    return plugin_;
  }

  /**
   * Returns null when either argument is null, and also when getEntry fails, since any exception
   * it throws is swallowed.
   */
  public static URL getResourceUrl(Bundle bundle, String path)
  {
    if(path == null || bundle == null)
      return null;
    URL ret = null;
    try {
      ret = bundle.getEntry(path);
    } catch(Exception e) {}
    return ret;
  }

  public static Object instantiate(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException 
  {
    // Reads the static context, which is null before start and after stop; a call at those times
    // throws NullPointerException.
    Class<?> cls = context.getBundle().loadClass(className);
    // Requires the loaded class to have an accessible no-argument constructor.
    return cls.newInstance();
  }

  public static URL getResourceUrl(String path)
  {
    return getResourceUrl(context.getBundle(), path);
  }

  /* (non-Javadoc)
   * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
   */
  @Override
  public void start(BundleContext context) throws Exception {
    super.start(context);
    // Set after super.start so the static helpers see a context only once base startup has
    // succeeded.
    Activator.context = context;
    plugin_ = this;

    if (logger.isDebugEnabled()) {
      final String bundleSymbolicName = context.getBundle().getSymbolicName();
      logger.debug(NLS.bind(Messages.plugin_starting, bundleSymbolicName));
    }


    if (logger.isDebugEnabled()) {
      final String bundleSymbolicName = context.getBundle().getSymbolicName();
      logger.debug(NLS.bind(Messages.plugin_started, bundleSymbolicName));
    }
  }

  /* (non-Javadoc)
   * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
   */
  @Override
  public void stop(BundleContext context) throws Exception 
  {
    if (logger.isDebugEnabled()) {
      final String bundleSymbolicName = context.getBundle().getSymbolicName();
      logger.debug(NLS.bind(Messages.plugin_stopping, bundleSymbolicName));
    }

    Activator.context = null;
    plugin_ = null;

    super.stop(context);

    if (logger.isDebugEnabled()) {
      // Uses the method parameter rather than the static field, which was set to null above.
      final String bundleSymbolicName = context.getBundle().getSymbolicName();
      logger.debug(NLS.bind(Messages.plugin_stopped, bundleSymbolicName));
    }
  }
}
