package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.web.ui.forms.Form;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;

/**
 * The base class for Configuration Admin managed pages.
 */
@SuppressWarnings("boxing")
public class ConfigAdminDesignateBean {

    /** Copyright notice. */
    static final String COPYRIGHT = "Contoso Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Contoso Corp. 2011, 2022"; //$NON-NLS-1$

    /** A placeholder value to display in password form fields. */
    public static final String OBSCURED_PASSWORD = "********"; //$NON-NLS-1$

    /** The Configuration PID to manage. */
    private String pid;

    /** The loaded properties from the configuration admin. */
    private Map<String, Object> props = new HashMap<String, Object>();

    /**
     * NLS.bind fills {0} with the PID to build an LDAP filter.
     */
    private static final String SERVICE_PID_FILTER = "(service.pid={0})";

    /**
     * Instantiates a new bean class.
     *
     * @param pid the PID to use to read and write values.
     */
    public ConfigAdminDesignateBean(String pid) {
        this.pid = pid;
    }

    /**
     * Retrieve the property value for the given key.
     *
     * @param key the name of the property value retrieve
     * @return the property value, or <code>null</code> if not found
     */
    public Object get(String key) {
        // Reads only values loaded or put locally; nothing is fetched here.
        return props.get(key);
    }

    /**
     * Retrieve the property value for the given key, with given default.
     *
     * @param key the name of the property value retrieve
     * @param def the value to return if the property is not an Integer
     * @return the property value, or <code>def</code> if not an Integer
     */
    public Integer get(String key, Integer def) {
      Object v = props.get(key);
      // A value of another type, e.g. the string "5", yields def rather than being converted.
      return ( v instanceof Integer ) ? (Integer) v : def;
    }

    /**
     * Retrieve the property value for the given key, with given default.
     *
     * @param key the name of the property value retrieve
     * @param def the value the property if not found
     * @return the property value, or <code>def</code> if not found
     */
    public Object get(String key, Object def) {
        // Picked for Boolean and other defaults that are neither Integer nor String; a present
        // value is returned whatever its type.
        Object v = props.get(key);
        return ( v == null ) ? def : v;
    }
    
    /**
     * Retrieve the property value for the given key as a string, with given default.
     *
     * @param key the name of the property value retrieve
     * @param def the value to return if the property is not found or is an array
     * @return the property value, or <code>def</code> if not found or an array
     */
    public String get(String key, String def) {
        Object v = props.get(key);
        // Non-string scalars are converted, e.g. Integer 5 becomes "5"; arrays and missing values
        // give def.
        return ( v instanceof String ) ? (String)v : ( v instanceof Object[] || v == null ) ? def : v.toString();
    }
    
    
    /**
     * Loads the properties of the managed configuration, if it exists.
     *
     * @throws IOException if unable to load the configuration
     */
    public void load() throws IOException {
        load(false);
    }

    /**
     * Loads the properties of the managed configuration.
     *
     * @param create <code>true</code> to create the configuration if it does not exist
     * @throws IOException if unable to load the configuration
     */
    @SuppressWarnings("rawtypes")
    public void load(boolean create) throws IOException {
        // Earlier values, including ones set by put, are discarded even if no configuration is
        // then found.
        props.clear();

        ConfigAdminHelper cm = new ConfigAdminHelper();
        cm.open();
        try {
            Configuration config = null;
            if (create) {
                // getConfiguration creates the configuration if it does not exist.
                config = cm.getConfiguration(pid);
            } else {
                try {
                    Configuration[] configs = cm.listConfigurations(NLS.bind(SERVICE_PID_FILTER, pid));
                    // A null result means no configuration with this PID exists, and props stays
                    // empty.
                    if (null != configs) {
                        config = configs[0];
                    }
                } catch (InvalidSyntaxException e) { /* do nothing */
                }
            }

            if (null != config) {
                Dictionary d = config.getProperties();
                if (null != d) {
                    @SuppressWarnings("unchecked")
                    Enumeration<String> e = d.keys();
                    while (e.hasMoreElements()) {
                        String key = e.nextElement();
                        props.put(key, d.get(key));
                    }
                }
            }
        } finally {
            cm.close();
        }
    }

    /**
     * Populate the specified form with values from the loaded properties.
     *
     * @param form the form
     * @see #update(Form)
     */
    @SuppressWarnings("static-method")
    public void populate(Form form) {
        /* sub-classes should override this method as needed */
    }

    /**
     * Store the specified key, value pair in the properties. Use this method to populate values that should not be in the form.
     *
     * @param key   The property key.
     * @param value Its value.
     */
    public void put(String key, Object value) {
        // A null value marks the key for removal by save.
        props.put(key, value);
    }

    /**
     * Save the current property value(s), if any, and push to configuration admin.
     *
     * @throws IOException if unable to save properties
     * @return <code>true</code> if the configuration admin was updated
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public boolean save() throws IOException {
        boolean dirty = false;
        ConfigAdminHelper cm = new ConfigAdminHelper();
        cm.open();
        try {
            // Always writes to the configuration for this PID, creating it if absent.
            Configuration config = cm.getConfiguration(pid);
            Dictionary d = config.getProperties();
            if (d == null) {
                d = new Hashtable();
            }
            // Stored keys that were never loaded or put are kept as they are.
            for ( Map.Entry<String,Object> entry : props.entrySet() ) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if ( value == null ) {
                    // Removing a key that was not present does not count as a change.
                    if ( d.remove(key) != null ) {
                        dirty |= true;
                    }
                } else {
                    Object old = d.put(key, value);
                    // A value equal to the stored one does not count as a change.
                    if ( ! value.equals(old) ) {
                        dirty |= true;
                    }
                }
            }
            if (dirty) {
                // The configuration is updated only when some key actually changed.
                config.update(d);
            }
        } finally {
            cm.close();
        }

        return dirty;
    }

    /**
     * Update the properties with values from the specified form. Callers invoke this before save().
     *
     * @param form the form to read values from
     */
    @SuppressWarnings("static-method")
    public void update(Form form) {
        /* sub-classes should override this method as needed */
    }
}
