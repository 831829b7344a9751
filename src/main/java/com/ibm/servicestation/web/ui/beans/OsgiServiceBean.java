package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.web.ui.Activator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * The {@link OsgiServiceBean} is a wrapper for an OSGi
 * {@link ServiceReference} object. Like {@link PropertyBean}, this class
 * serves as a bridge to the JSP UI. To support the facilities of the UI,
 * convenience methods are defined in this class. These are not found on the
 * {@link ServiceReference} itself, such as:
 * <ul>
 * <li>{@link #getServicePid()} to provide the {@link Constants#SERVICE_PID}
 * value, which may not be defined for a service.
 * <li>{@link #getServiceId()} to provide the {@link Constants#SERVICE_ID}
 * value. This also serves as the primary identifier for the JSP UI.
 * <li>{@link #getProperties()} to provide the list of properties defined for
 * the service. Note that
 * {@link ServiceReference#getPropertyKeys()} will always return
 * at least one property, the {@code objectClass}.
 * <li>{@link #getHasAnyProperties()} allows the UI to determine if it should
 * display the dynamic properties section at all.
 * </ul>
 */
public class OsgiServiceBean {
	
	static final String COPYRIGHT=
		    "Northwind Confidential\n" +
		    "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
		    
		    "(C) Copyright Northwind Ltd. 2011, 2022";

    /**
     * Internal static comparator to allow sorting lists of OSGi services by
     * their service id.
     */
    static class ByServiceId implements Comparator<OsgiServiceBean> {
        @Override
        public int compare(OsgiServiceBean s1, OsgiServiceBean s2) {
            // Orders by ascending service id. A bean with no id property sorts as -1.
            long d = s1.getServiceId() - s2.getServiceId();
            return (int)d;
        }
    }

    
    
    /**
     * Return a list of {@link OsgiServiceBean} objects for an array of 
     * {@link ServiceReference} objects returned by the service registry
     * or other queries, sorted by service id. Returns null for a null or
     * empty array.
     */
    private static List<OsgiServiceBean> asList(ServiceReference<?>[] references) {
    	// The list stays null, not empty, when there are no references, so callers must check for
    	// null before iterating.
    	List<OsgiServiceBean> list = null;
    	if ( references != null && references.length != 0 ) {
    		list = new ArrayList<OsgiServiceBean>();
    		for ( ServiceReference<?> ref: references ) {
    			list.add( new OsgiServiceBean(ref) );
    		}
    		// Sorting here gives every public list method the same service id order, whatever
    		// order the registry returned.
    		Collections.sort(list, new OsgiServiceBean.ByServiceId() );
    	}
    	return list;	
    }
      
    /**
     * Returns a sorted array of {@link String} values containing the class
     * names of all currently registered services. Convenience method for
     * {@code JSP}.
     */
    public static String[] getAllClasses() {
    	// A set, because several services can share a class name; each name appears once in the
    	// result.
    	Set<String> cset = new HashSet<String>();
    	List<OsgiServiceBean> beans = OsgiServiceBean.getServices();
    	if ( beans != null ) {
    		for ( OsgiServiceBean b : beans ) {
    			String[] classes = b.getClasses();
    			if ( classes == null ) continue;
    			cset.addAll( Arrays.asList( classes ) );
    		}
    	}
    	// With no services this yields an empty array, not null.
    	String[] names = cset.toArray( new String[cset.size()] );
    	Arrays.sort( names );
    	return names;
    }
    
    /**
     * Returns a list of {@link OsgiServiceBean} objects for all services
     * registered by the given {@link Bundle}.
     * 
     * @throws NullPointerException if called with a null parameter.
     */
    public static List<OsgiServiceBean> getRegisteredServices(Bundle bundle) {
    	// Returns null rather than an empty list when the bundle registered nothing.
    	return asList( bundle.getRegisteredServices() );
    }
    
    /**
     * Returns a single {@link OsgiServiceBean} for a given service id.
     * Note this is intended only for the servicestation UI. Service ids are
     * unique for any given {@link BundleContext}, not just a {@link Bundle}.
     * This method is really only for convenience in the UI.
     */
    public static OsgiServiceBean getServiceById(String id) {
    	BundleContext context = Activator.context;
    	StringBuilder b = new StringBuilder();
    	// The id goes into the filter unchanged, e.g. "42" gives "(service.id=42)". Text that
    	// breaks the filter syntax makes this method return null instead of throwing.
    	b.append("(").append(Constants.SERVICE_ID).append("=").append(id).append(")");
    	String filter = b.toString();
    	try {
        	ServiceReference<?>[] refs = context.getServiceReferences((String)null,filter);
        	// Only the first match is used, since a service id matches at most one service.
        	if ( refs != null && refs.length > 0 ) {
        		return new OsgiServiceBean(refs[0]);
        	}
		} catch (InvalidSyntaxException e) {
		}
    	return null;
    }
    
    /**
     * Returns a {@link List} of {@link OsgiServiceBean} objects for all services
     * currently registered in the OSGi local {@link BundleContext}.
     */
    public static List<OsgiServiceBean> getServices() {
    	BundleContext context = Activator.context;
    	ServiceReference<?>[] refs = null;
    	try {
        	// A null class and a null filter select every registered service.
        	refs = context.getServiceReferences((String)null,(String)null);
		} catch (InvalidSyntaxException e) {
		}
    	return asList( refs );

    }
    
    /**
     * Returns a {@link List} of {@link OsgiServiceBean} objects for all services
     * currently registered in the OSGi local {@link BundleContext} under
     * the given class name.
     */
    public static List<OsgiServiceBean> getServices(String className) {
    	BundleContext context = Activator.context;
    	ServiceReference<?>[] refs = null;
    	try {
        	// An unknown class name yields null, not an empty list.
        	refs = context.getServiceReferences(className, (String)null);
		} catch (InvalidSyntaxException e) {
		}
    	return asList( refs );
    }

    /**
     * Returns a {@link List} of {@link OsgiServiceBean} objects for all
     * services in use by the given {@link Bundle}.
     * 
     * @throws NullPointerException if called with a null parameter.
     */
    public static List<OsgiServiceBean> getServicesInUse(Bundle bundle) {
    	return asList( bundle.getServicesInUse() );
    }
    
    /**
     * Treats null and "" alike; whitespace counts as content.
     */
    public static boolean isEmpty(String s) {
    	return s == null || "".equals(s);
    }

    private final ServiceReference<?> ref;
    
    /**
     * Creates a locator bean for a {@link ServiceReference}.
     */
    public OsgiServiceBean(ServiceReference<?> ref) {
        this.ref = ref;
    }
    
	/**
	 * Never returns an empty array for a missing key: a missing property gives null and a single
	 * value gives a one-element array.
	 */
	public Object[] getArray(String key) {
		Object o = getProperty(key);
		if ( o == null ) {
			return null;
		}
		// Primitive arrays such as int[] are not Object[], so they come back wrapped as one
		// element.
		if ( o instanceof Object[] ) {
			return (Object[])o;
		}
		return new Object[] { o } ;
	}

	/**
	 * Only a real Boolean counts; a String "true" returns the default.
	 */
	public boolean getBoolean(String prop, boolean def) {
		if ( ref != null ) {
			Object o = ref.getProperty(prop);
			if ( o instanceof Boolean ) {
				return ((Boolean)o).booleanValue();
			}
		}
		return def;
	}

	/**
	 * Returns the bundle id of registering bundle  or -1.
	 */
	public long getBundleId() {
		if ( ref == null ) {
			return -1;
		} else {
			// The framework returns no bundle once the service is unregistered, so -1 also covers
			// a stale reference.
			Bundle bundle = ref.getBundle();
			return bundle == null ? -1 : bundle.getBundleId();
		}
	}
	
	public Calendar getCalendar(String prop, Calendar def) {
		if ( ref != null ) {
			Object o = ref.getProperty( prop );
			if ( o instanceof Calendar ) {
				return (Calendar)o;
			}
		}
		return def;
	}

	/**
	 * Return service classes provided.
	 */
	public String[] getClasses() {
		// The framework stores objectClass as a String[]. Without a reference this returns null.
		return (String[])getProperty(Constants.OBJECTCLASS);
	}
	
	/**
	 * Returns true if the {@link ServiceReference} has properties.
	 * All references will have at least one property, the 
     * {@code objectClass}. The result is not cached.
     * Returns false if there is no reference or it has no property keys.
	 */
	public synchronized boolean getHasAnyProperties() {
		// Asks the reference on every call, so the answer follows registry changes.
		String[] keys = null;
		if ( ref != null ) {
			keys = ref.getPropertyKeys();
		}
		return keys != null && keys.length != 0;
	}
	
	/**
	 * Returns the implementation class name if the service reference is valid.
	 */
	public String getImplementationClassName() {
		String cn = null;
		if ( ref != null ) {
			// Obtains the service object itself. The result is null when the service cannot be
			// provided.
			Object service = Activator.context.getService(ref);
			if ( service != null ) {
				cn = service.getClass().getName();
				Activator.context.ungetService(ref);
			}
		}
		return cn;
	}

	/**
	 * Only an Integer matches; a Long or String value returns the default.
	 */
	public int getInt(String prop, int def) {
		if ( ref != null ) {
			Object o = ref.getProperty( prop );
			if ( o instanceof Integer ) {
				return ((Integer)o).intValue();
			}
		}
		return def;
	}

	/**
	 * Only a Long matches, so an id stored as an Integer would give the default.
	 */
	public long getLong(String prop, long def) {
		if ( ref != null ) {
			Object o = ref.getProperty( prop );
			if ( o instanceof Long ) {
				return ((Long)o).longValue();
			}
		}
		return def;
	}

	/**
	 * Returns a list of {@link PropertyBean} objects for all properties of
	 * this {@link ServiceReference}.
	 * All references will have at least one property, the
     * {@code objectClass}. This will attempt to get them directly from the
     * underlying {@link ServiceReference}.
	 */
	public List<PropertyBean> getProperties() {
		return PropertyBean.getProperties(ref);
	}
	
	/**
	 * Return a property value or null if not registered.
	 */
	public Object getProperty(String key) {
		if ( ref == null ) {
			return null;
		} else {
			return ref.getProperty(key);
		}
	}
	
	/**
	 * Return a property value or the default if not registered.
	 *  
	 * @param def A default value if not found.
	 */
	public Object getProperty(String key, Object def) {
		if ( ref == null ) {
			return def;
		} else {
			Object o = ref.getProperty(key);
			return o == null ? def : o;
		}
	}
	
	/**
	 * Returns a sorted list of property keys.
	 */
	public String[] getPropertyKeys() {
		// Without a reference an empty array is returned, so callers need no null check.
		if ( ref == null ) {
			return new String[0];
		}
		String[] keys = ref.getPropertyKeys();
		// Sorts in place the array returned by the reference.
		Arrays.sort(keys);
		return keys;
	}

	/**
	 * Returns the {@link Bundle} that registered this service.
	 */
	public OsgiBundleBean getRegisteredBy() {
		if ( ref != null ) {
			return new OsgiBundleBean(ref.getBundle());
		} else {
			return null;
		}
	}
	
	/**
	 * Return the value of {@link Constants#SERVICE_DESCRIPTION} or {@code null}.
	 */
	public String getServiceDescription() {
		return getString(Constants.SERVICE_DESCRIPTION);
	}


	/**
	 * Return the service id. Defaults to -1 if not found.
	 * Assumption: no service will have -1 as identifier.
	 */
	public long getServiceId() {
		// Sorting and lookups depend on this value; -1 marks a bean with no id.
		return getLong(Constants.SERVICE_ID, -1);
	}

	/**
	 * Return the service pid, or null if not found.
	 */
	public String getServicePid() {
		return getString(Constants.SERVICE_PID);
	}

	/**
	 * Returns the value of {@link Constants#SERVICE_RANKING} or {@code null}.
	 */
	public String getServiceRanking() {
		Object o = getProperty(Constants.SERVICE_RANKING);
		return o == null ? null : o.toString();
	}
	
	/**
	 * Returns the value of {@link Constants#SERVICE_VENDOR} or {@code null}.
	 */
	public String getServiceVendor() {
		return getString(Constants.SERVICE_VENDOR);
	}

	public String getString(String prop) {
		return getString(prop, null);
	}
	
	public String getString(String prop, String def) {
		if ( ref != null ) {
			Object o = ref.getProperty( prop );
			if ( o instanceof String ) {
				return (String)o;
			} else if ( o instanceof String[] ){
				String[] ar = (String[])o;
				if ( ar.length > 0 ) {
					return ar[0];
				}
			}
		}
		return def;
	}
	
	/**
	 * Returns a list of {@link OsgiBundleBean} objects for all bundles
	 * that are using this service.
	 */
	public List<OsgiBundleBean> getUsingBundles() {
		return OsgiBundleBean.getUsingBundles(ref);
	}

	/**
	 * True also for a String[] property, since that is an Object[]; primitive arrays give false.
	 */
	public boolean isArray(String key) {
		return getProperty(key) instanceof Object[];
	}
	
	@Override
	public String toString() {
		// Falls back to the identity string when no reference is wrapped.
		if ( ref == null ) {
			return super.toString();
		} else {
			return ref.toString();
		}
	}
}
