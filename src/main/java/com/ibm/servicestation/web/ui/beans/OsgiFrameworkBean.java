/*
 * Builds, on first request, a list of PropertyBean key/value pairs for the fixed set of OSGi
 * framework property names, reading each value from the JVM system properties. The list is cached
 * in the instance, so later calls return the same entries.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.web.ui.Copyright;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class OsgiFrameworkBean {
    private static final String COPYRIGHT = Copyright.IBM_COPYRIGHT_SHORT;

    private List<PropertyBean> properties;

    private static final String[] PropertyBeanKeys = {
        "org.osgi.framework.bootdelegation",
        "org.osgi.framework.executionenvironment",
        "org.osgi.framework.language",
        "org.osgi.framework.os.name",
        "org.osgi.framework.os.version",
        "org.osgi.framework.processor",
        "org.osgi.framework.system.packages",
        "org.osgi.framework.vendor",
        "org.osgi.framework.version",
    };

    static final long serialVersionUID = 10000L;

    public List<PropertyBean> getProperties()
    {
        // Filled once per bean, so a system property changed after the first call is not
        // reflected.
        if (properties == null)
        {
            properties = new ArrayList<PropertyBean>();
            Properties sysprops = System.getProperties();
            for (int i = 0; i < PropertyBeanKeys.length; ++i)
            {
                String key = PropertyBeanKeys[i];
                // Unset keys get an empty string, so every key in the array yields exactly one
                // entry.
                String val = sysprops.getProperty(key, "");
                properties.add(new PropertyBean(key, val));
            }
        }

        // With nine keys the list always has nine entries here, so the null branch is reached only
        // if the key array is empty.
        if (properties.isEmpty())
            return null;

        return properties;
    }

}
