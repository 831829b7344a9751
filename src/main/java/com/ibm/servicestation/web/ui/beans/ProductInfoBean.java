/*
 * Reads product and system details once from an IProductInfo OSGi service and holds them for
 * display. getProductData locates the service, and the constructor copies every value into fields
 * and releases the service straight away, so the bean never holds a service reference. The
 * constructor then builds a fixed, ordered list of labelled Property entries from those fields.
 * toJSON emits both the flat fields and that list, plus a mode string taken from the linked
 * SourceBean, which is looked up on each call rather than stored. When no service is found, every
 * value is null but the property list still has all its entries.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.product.IProductInfo;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.Messages;

import java.util.ArrayList;
import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Presentation wrapper for {@link IProductInfo}.
 */
public class ProductInfoBean implements IProductInfo, IModelApiConstants
{
    static final String COPYRIGHT = 
            "IBM Confidential\n" +
            "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
            "(C) Copyright IBM Corp. 2011, 2022"; 

    /**
     * Keys used as Property names, which toJSON writes as each entry's "name"; they differ from
     * the flat JSON keys such as "productVersion".
     */
    private static final String ID = "id";

    private static final String NAME = "name";

    private static final String TSA_VERSION = "tsa_version";

    private static final String SENSOR_VERSION = "sensor_version";

    private static final String SMCLI_VERSION = "smcli_version";
    
    private static final String XCLI_VERSION = "xcli_version";

    private static final String DSCLI_VERSION = "dscli_version";

    private static final String MCP_UPDATE_VERSION = "mcp_update_version";

    private static final String DB2_VERSION = "db2_version";

    private static final String WEBSPHERE_LIBERTY_VERSION = "websphere_version";

    private static final String DISCMGR_VERSION = "discmgr_version";

    private static final String EFIX_VERSION = "efix_version";

    private static final String PATCH_LEVEL = "patch_level";

    /**
     * Product info bean property
     */
    public static class Property
    {
        /**
         * Holds a "${i18n.key}" placeholder; toJSON strips the wrapper and sends only the key.
         */
        private final String label_;

        private final String name_;

        private final Object value_;

        /**
         * Passed through to JSON as "isDebugOnly"; the constructor sets it for the product, tool
         * and platform version entries only.
         */
        private final boolean debugOnly_;

        /**
         * Private, so only the enclosing bean creates properties, and they cannot change after
         * creation.
         */
        private Property(String name, String label, Object value, boolean debugOnly)
        {
            this.name_ = name;
            this.label_ = label;
            this.value_ = value;
            this.debugOnly_ = debugOnly;
        }

        public String getLabel()
        {
            return this.label_;
        }

        public String getName()
        {
            return this.name_;
        }

        public Object getValue()
        {
            return this.value_;
        }

        public boolean isDebugOnly()
        {
            return this.debugOnly_;
        }
    }

    /**
     * Gets product information from the first registered {@link IProductInfo} service, or an empty bean if none is found.
     */
    public static ProductInfoBean getProductData()
    {
        try
        {
            // A null filter matches every service registered under the interface name; OSGi
            // returns null rather than an empty array when there are none. Activator.context must
            // already be set, which depends on the bundle having started.
            final ServiceReference<?>[] refs = Activator.context.getServiceReferences(IProductInfo.class.getName(), null);
            // When several services are registered, only the reference at index 0 is used.
            if (refs != null)
                return new ProductInfoBean(refs[0]);
        } catch (InvalidSyntaxException e)
        {
            // The error is only printed, and control falls through to the empty bean below.
            e.printStackTrace();
        }
        // A null reference skips the service read entirely, leaving every field null.
        return new ProductInfoBean(null);
    }

    private String tsaVersion_;

    private String sensorVersion_;

    private String smcliVersion_;

    private String dscliVersion_;

    private String xcliVersion_;

    private String mcpUpdateVersion_;

    private String db2Version_;

    private String websphereVersion_;

    private String discmgrVersion_;

    private String efixVersion_;

    private String patchLevel_;

    private String systemName_;

    private String systemSerial_;

    private String systemManufacturer_;

    private String entityId_;

    /**
     * Filled once by the constructor, in a fixed order of thirteen entries, and never rebuilt.
     */
    private List<Property> properties_ = new ArrayList<Property>();

    public ProductInfoBean(ServiceReference<?> ref)
    {
        if (ref != null)
        {
            // Values are copied into fields below so the bean stays usable after the service is
            // released.
            final IProductInfo pi = (IProductInfo) Activator.context.getService(ref);
            try
            {
                this.systemName_ = pi.getSystemName();
                this.systemSerial_ = pi.getSystemSerial();
                this.systemManufacturer_ = pi.getSystemManufacturer();
                this.tsaVersion_ = pi.getProductVersion();
                this.sensorVersion_ = pi.getSensorVersion();
                this.smcliVersion_ = pi.getSmcliVersion();
                this.xcliVersion_ = pi.getXcliVersion();
                this.dscliVersion_ = pi.getDscliVersion();
                this.mcpUpdateVersion_ = pi.getMcpUpdateVersion();
                this.db2Version_ = pi.getDB2Version();
                this.websphereVersion_ = pi.getWebsphereLibertyVersion();
                this.discmgrVersion_ = pi.getDiscmgrVersion();
                this.efixVersion_ = pi.getEfixVersion();
                this.patchLevel_ = pi.getPatchLevel();
                this.entityId_ = pi.getEntityId();
            } finally
            {
                // In finally so the service use count is released even if one of the getters
                // throws.
                Activator.context.ungetService(ref);
            }
        }

        // Dress up properties for presentation
        this.properties_.add(new Property(NAME, "${i18n.labelProductName}", getSystemName(), false));
        // Name, patch level and product ID are not debug-only; the eleven entries from here
        // through efix version are.
        this.properties_.add(new Property(TSA_VERSION, "${i18n.labelProductVersion}", getProductVersion(), true));
        this.properties_.add(new Property(SENSOR_VERSION, "${i18n.labelSensorVersion}", getSensorVersion(), true));
        this.properties_.add(new Property(SMCLI_VERSION, "${i18n.labelSmcliVersion}", getSmcliVersion(), true));
        this.properties_.add(new Property(XCLI_VERSION, "${i18n.labelXcliVersion}", getXcliVersion(), true));
        this.properties_.add(new Property(DSCLI_VERSION, "${i18n.labelDscliVersion}", getDscliVersion(), true));
        this.properties_.add(new Property(MCP_UPDATE_VERSION, "${i18n.labelMcpUpdateVersion}", getMcpUpdateVersion(), true));
        this.properties_.add(new Property(DB2_VERSION, "${i18n.labelDB2Version}", getDB2Version(), true));
        this.properties_
                .add(new Property(WEBSPHERE_LIBERTY_VERSION, "${i18n.labelWebsphereLibertyVersion}", getWebsphereLibertyVersion(), true));
        this.properties_.add(new Property(DISCMGR_VERSION, "${i18n.labelDiscmgrVersion}", getDiscmgrVersion(), true));
        this.properties_.add(new Property(EFIX_VERSION, "${i18n.labelEfixVersion}", getEfixVersion(), true));
        this.properties_.add(new Property(PATCH_LEVEL, "${i18n.labelPatchLevel}", getPatchLevel(), false));
        // System serial and manufacturer have no Property entry; they appear only in the flat JSON
        // fields and in toString.
        this.properties_.add(new Property(ID, "${i18n.labelProductID}", getEntityId(), false));
    }

    @Override
    public String getProductVersion()
    {
        return this.tsaVersion_;
    }

    @Override
    public String getSensorVersion()
    {
        return this.sensorVersion_;
    }

    @Override
    public String getSmcliVersion()
    {
        return this.smcliVersion_;
    }

    @Override
    public String getDscliVersion()
    {
        return this.dscliVersion_;
    }

    @Override
    public String getXcliVersion()
    {
        return this.xcliVersion_;
    }

    @Override
    public String getMcpUpdateVersion()
    {
        return this.mcpUpdateVersion_;
    }

    @Override
    public String getDB2Version()
    {
        return this.db2Version_;
    }

    @Override
    public String getWebsphereLibertyVersion()
    {
        return this.websphereVersion_;
    }

    @Override
    public String getDiscmgrVersion()
    {
        return this.discmgrVersion_;
    }

    @Override
    public String getEfixVersion()
    {
        return this.efixVersion_;
    }

    @Override
    public String getPatchLevel()
    {
        return this.patchLevel_;
    }

    /**
     * Returns the bean's own list rather than a copy, so a caller that changes it also changes
     * later toJSON output.
     */
    public List<Property> getProperties()
    {
        return this.properties_;
    }

    @Override
    public String getSystemName()
    {
        return this.systemName_;
    }

    @Override
    public String getSystemSerial()
    {
        return this.systemSerial_;
    }

    @Override
    public String getEntityId()
    {
        return this.entityId_;
    }

    /**
     * Reports false when no linked source exists, rather than failing.
     */
    public boolean isEmbeddedMode()
    {
        final SourceBean source = SourceBean.getLinkedSource();
        if (source == null) return false;
        return source.isEmbedded();
    }

    /**
     * Returns linked or embedded mode as a localized string. Result is suitable to be displayed to the user.
     */
    private String getMode()
    {
        // Three outcomes: embedded names the source, linked names its host and port, and with no
        // linked source the unknown-mode message is used.
        final SourceBean source = SourceBean.getLinkedSource();
        if (source != null)
        {
            if (source.isEmbedded()) return NLS.bind(Messages.prodinfo_mode_embedded, source.getName());
            // Falls back to the source name when the host and port are null, so the message always
            // receives an argument.
            return NLS.bind(Messages.prodinfo_mode_linked, safe(source.getHostAndPort(), source.getName()));
        }
        return Messages.prodinfo_mode_unknown;
    }

    /**
     * Returns def only for null; an empty string is passed through unchanged.
     */
    private static String safe(String s, String def)
    {
        if (s == null) return def;
        return s;
    }

    /**
     * Answers item as a JSONObject
     * 
     * @return JSONObject
     * @throws JSONException
     */
    @SuppressWarnings({ "unqualified-field-access", "boxing" })
    public JSONObject toJSON() throws JSONException
    {
        final JSONObject json = new JSONObject();

        final JSONArray jsonProperties = new JSONArray();

        // Null entries are skipped, so the JSON array can be shorter than the list.
        for (Property property : this.properties_)
        {
            if (property != null)
            {
                final JSONObject jsonProperty = new JSONObject();
                String label = property.getLabel();
                // Both checks are needed so that a label without the wrapper is sent unchanged.
                if ((label != null) && label.startsWith("${i18n.") && label.endsWith("}"))
                {
                    // Removes the seven-character prefix "${i18n." and the closing brace; for
                    // example "${i18n.labelPatchLevel}" becomes "labelPatchLevel".
                    label = label.substring(7, label.length() - 1);
                }
                // JSONObject.NULL stands in for a missing value so the key is written with a JSON
                // null.
                jsonProperty.put("name", property.getName() != null ? property.getName() : JSONObject.NULL);
                jsonProperty.put("value", property.getValue() != null ? property.getValue() : JSONObject.NULL);
                jsonProperty.put("label", label != null ? label : JSONObject.NULL);
                // The boolean is boxed here, which is why "boxing" warnings are suppressed above.
                jsonProperty.put("isDebugOnly", property.isDebugOnly());
                jsonProperties.put(jsonProperty);
            }
        }

        json.put("entityId", getEntityId() != null ? getEntityId() : JSONObject.NULL);
        // getMode runs twice here, and each run does its own linked-source lookup.
        json.put("mode", getMode() != null ? getMode() : JSONObject.NULL);
        // The flat fields read the backing fields directly, so they match the property list
        // because both come from the same values.
        json.put("productVersion", tsaVersion_ != null ? tsaVersion_ : JSONObject.NULL);
        json.put("systemName", systemName_ != null ? systemName_ : JSONObject.NULL);
        json.put("systemSerial", systemSerial_ != null ? systemSerial_ : JSONObject.NULL);
        json.put("systemManufacturer", systemManufacturer_ != null ? systemManufacturer_ : JSONObject.NULL);
        json.put("sensorVersion", sensorVersion_ != null ? sensorVersion_ : JSONObject.NULL);
        json.put("smcliVersion", smcliVersion_ != null ? smcliVersion_ : JSONObject.NULL);
        json.put("dscliVersion", dscliVersion_ != null ? dscliVersion_ : JSONObject.NULL);
        json.put("xcliVersion", xcliVersion_ != null ? xcliVersion_ : JSONObject.NULL);
        json.put("mcpUpdateVersion", mcpUpdateVersion_ != null ? mcpUpdateVersion_ : JSONObject.NULL);
        json.put("db2Version", db2Version_ != null ? db2Version_ : JSONObject.NULL);
        json.put("websphereLibertyVersion", websphereVersion_ != null ? websphereVersion_ : JSONObject.NULL);
        json.put("discmgrVersion", discmgrVersion_ != null ? discmgrVersion_ : JSONObject.NULL);
        json.put("efixVersion", efixVersion_ != null ? efixVersion_ : JSONObject.NULL);
        json.put("patchLevel", patchLevel_ != null ? patchLevel_ : JSONObject.NULL);

        // The same values again, as a labelled property list
        json.put("properties", jsonProperties);

        // Keys: entityId, mode, thirteen flat value keys, and the "properties" array.
        return json;
    }

    @SuppressWarnings("nls")
    @Override
    public String toString()
    {
        // Lists the same values as toJSON, plus the live mode string.
        StringBuilder builder = new StringBuilder();
        builder.append("ProductInfoBean [getEntityId()=");
        builder.append(getEntityId());
        builder.append(", getMode()=");
        builder.append(getMode());
        builder.append(", getProductVersion()=");
        builder.append(getProductVersion());
        builder.append(", getProperties()=");
        // Property does not override toString, so each entry prints as its class name and hash
        // code, not its values.
        builder.append(getProperties());
        builder.append(", getSystemName()=");
        builder.append(getSystemName());
        builder.append(", getSystemSerial()=");
        builder.append(getSystemSerial());
        builder.append(", getSystemManufacturer()=");
        builder.append(getSystemManufacturer());
        builder.append(", getSensorVersion()=");
        builder.append(getSensorVersion());
        builder.append(", getSmcliVersion()=");
        builder.append(getSmcliVersion());
        builder.append(", getDscliVersion()=");
        builder.append(getDscliVersion());
        builder.append(", getXcliVersion()=");
        builder.append(getXcliVersion());
        builder.append(", getMcpUpdateVersion()=");
        builder.append(getMcpUpdateVersion());
        builder.append(", getDB2Version()=");
        builder.append(getDB2Version());
        builder.append(", getWebsphereLibertyVersion()=");
        builder.append(getWebsphereLibertyVersion());
        builder.append(", getDiscmgrVersion()=");
        builder.append(getDiscmgrVersion());
        builder.append(", getEfixVersion()=");
        builder.append(getEfixVersion());
        builder.append(", getPatchLevel()=");
        builder.append(getPatchLevel());
        builder.append("]");
        return builder.toString();
    }

    @Override
    public String getSystemManufacturer()
    {
        return this.systemManufacturer_;
    }
}
