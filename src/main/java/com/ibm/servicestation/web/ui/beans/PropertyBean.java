package com.ibm.servicestation.web.ui.beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.osgi.framework.ServiceReference;

/**
 * Provides an abstraction for configuration and OSGi service properties. This is useful for providing a layer of isolation between the raw 
 * properties and the UI displaying them.
 */
public class PropertyBean
{
   static final String COPYRIGHT =
   "IBM Confidential\n" +
   "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
   "(C) Copyright IBM Corp. 2011, 2022"; 
    
	/**
	* Comparison function for suitable for Collections.sort to sort list of properties
	* by name in ascending order.
	*/
	public static final Comparator<PropertyBean> OrderByName = new Comparator<PropertyBean>()
	{
		@Override
		public int compare(PropertyBean b0, PropertyBean b1)
		{
			// String.compareTo is case-sensitive, so uppercase names sort before lowercase ones. A
			// null name throws NullPointerException during the sort.
			return b0.getName().compareTo(b1.getName());
		}
	};

	/**
	 * Factory method to convert configuration property dictionary, as accessed by
	 * ConfigurationAdmin and friends, into a list of sorted properties. If the dictionary
	 * is null or empty, then null is returned.
	 * @param props dictionary of properties, possibly null
	 * @return list of properties as {@link PropertyBean}, possible null
	 */
	public static List<PropertyBean> getProperties(Dictionary<?,?> props)
	{
		// Returns null rather than an empty list for a null or empty dictionary, so callers must
		// check for null.
		List<PropertyBean> list = null;
		if (props != null)
		{
			Enumeration<?> e = props.keys();
			if (e.hasMoreElements())
			{
				list = new ArrayList<PropertyBean>();
				while (e.hasMoreElements())
				{
					Object key = e.nextElement();
					// Keys are turned into names with toString; values are stored as they are.
					list.add(new PropertyBean(key.toString(),props.get(key)));
				}
				Collections.sort(list,OrderByName);
			}
		}
		return list;
	}
	
	/**
	 * Factory method to convert a property map into a list of sorted properties.
	 * If the map is null or empty, then null is returned.
	 * @param props map of properties, possibly null
	 * @return list of properties as {@link PropertyBean}, possible null
	 */
	public static List<PropertyBean> getProperties(Map<?,?> props)
	{
		List<PropertyBean> list = null;
		if ((props != null) && !props.isEmpty())
		{
			list = new ArrayList<PropertyBean>();
			for (Map.Entry<?,?> entry : props.entrySet())
			{
				// A null map key throws NullPointerException at toString; null values are kept.
				list.add(new PropertyBean(entry.getKey().toString(), entry.getValue()));
			}
			Collections.sort(list,OrderByName);
		}
		return list;
	}

	/**
	 * Factory method to convert OSGi service registration properties, as accessed by
	 * ServiceTracker and friends, into a list of sorted properties. If the reference
	 * is null or has no properties, then null is returned.
	 * @param ref reference to the service, possibly null
	 * @return list of properties as {@link PropertyBean}, possible null
	 */
	public static List<PropertyBean> getProperties(ServiceReference<?> ref)
	{
		List<PropertyBean> list = null;
		if (ref != null)
		{
			// OSGi gives every registered service at least objectClass and service.id, so a
			// registered reference yields a non-empty list.
			final String[] keys = ref.getPropertyKeys();
			if ((keys != null) && (keys.length > 0))
			{
				list = new ArrayList<PropertyBean>();
				for (String key : keys)
				{
					list.add(new PropertyBean(key.toString(),ref.getProperty(key)));
				}
				Collections.sort(list,OrderByName);
			}
		}
		return list;
	}

	/**
	 * Both fields are mutable and may be null; OrderByName does not tolerate a null name.
	 */
	private String name_;
	private Object value_;
	
	/**
	 * Constructs a property with no values
	 */
	public PropertyBean()
	{}
	
	/**
	 * Constructs a property with name set to <code>name</code> and no value. It can be set using ({@link #setValue(Object)}.
	 * @param name
	 */
	public PropertyBean(String name)
	{
		name_ = name;
	}
	
	/**
	 * Constructs a property with name and value set as given.
	 * @param name property name
	 * @param value property value
	 */
	public PropertyBean(String name, Object value)
	{
		name_ = name;
		value_ = value;
	}

	/**
	 * Gets the name component of this property
	 */
	public String getName()
	{
		return name_;
	}
	
	/**
	 * Gets the value component of this property
	 */
	public Object getValue()
	{
		return value_;
	}

	/**
	 * Sets the name component of this property
	 * @param name new property name
	 */
	public void setName(String name)
	{
		name_ = name;
	}
	
	/**
	 * Sets the value component of this property
	 * @param value new property value
	 */
	public void setValue(Object value)
	{
		value_ = value;
	}


}
