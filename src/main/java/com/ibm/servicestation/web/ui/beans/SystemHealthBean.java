/*
 * Builds a one-time snapshot of system health for the web UI. getInstance looks up the
 * ISystemHealth OSGi service, and the constructor fetches its overall Health. It then wraps each
 * child in a ServiceHealth, keeps the non-hidden ones sorted by a display ordinal, and releases
 * the service. Each ServiceHealth takes its label, ordinal, hidden flag and link target from a
 * static table keyed by the child's type; that table is built on first lookup and shared by every
 * instance. The overall accessors treat a missing overall result as severe, and toJSON serialises
 * the sorted entries, each with its own children, for the client.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.IHealthConstants;
import com.ibm.servicestation.health.ISystemHealth;
import com.ibm.servicestation.web.ui.Activator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.osgi.framework.ServiceReference;

/**
 * A bean for interacting with the system health interface.
 */
public class SystemHealthBean implements IHealthConstants {
    static final String COPYRIGHT = "Acme Confidential\n" + //
            "Technical Support Appliance Version 2 Release 11 Modification 0\n" + //
            "(C) Copyright Acme Systems 2011, 2022";

    /**
     * One child of the overall health, merged with the display settings found for its type. Its
     * children, severity and messages come straight from the Health it was built from.
     */
    public static class ServiceHealth {
        private List<Health> children;
        private boolean hidden;
        private String label;
        private String labelOverall;
        private String[] labelOverallArgs;
        private String message;
        private int ordinal;
        private int severity;
        private String type;
        private String linkController;

        /**
         * When the type has no entry in the table, label stays null and getLabel falls back to the
         * type. In that case ordinal is 0, so the entry sorts after every known type; hidden is
         * false, so it is still shown; and linkController is null, so isLink is false.
         */
        private ServiceHealth(Health h) {
            this.type = h.getType();
            ServiceHealthDef def = getDef(this.type);
            if (def != null) {
                this.label = def.getLabel();
                this.ordinal = def.getOrdinal();
                this.hidden = def.isHidden();
                this.linkController = def.getLinkController();
            }
            this.children = h.getChildren();
            this.severity = h.getSeverity();
            this.message = h.getMessage();
            this.labelOverall = h.getLabel();
            this.labelOverallArgs = h.getLabelArgs();
        }

        public List<Health> getChildren() {
            return this.children;
        }

        /**
         * Returns the table label in its raw "${i18n.…}" form. Only toJSON strips that wrapper.
         */
        public String getLabel() {
            if (this.label == null)
                return this.type;
            return this.label;
        }

        public String getMessage() {
            return this.message;
        }

        public String getType() {
            return this.type;
        }

        public String getLinkController() {
            return this.linkController;
        }

        public boolean isLink() {
            return getLinkController() != null;
        }

        public boolean isHidden() {
            return this.hidden;
        }

        public boolean isMinor() {
            return this.severity == Health.MINOR;
        }

        /**
         * INFO counts as OK here, so an informational entry is neither minor nor severe.
         */
        public boolean isOk() {
            return this.severity == Health.OK || this.severity == Health.INFO;
        }

        public boolean isSevere() {
            return this.severity == Health.SEVERE;
        }

        /**
         * Produces one object per entry. It holds a "children" array of the non-null child
         * healths, a severity string, the table label reduced to a bare key, and the overall label
         * and its arguments taken unchanged from the Health.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject jsonObject = new JSONObject();

            JSONArray jsonHealthArray = new JSONArray();

            String jsonLabel = getLabel();
            // Maps OK to "OK", INFO to "INFO" and MINOR to "WARN"; any other severity value,
            // including SEVERE, becomes "ERROR".
            String jsonSeverityStr = this.severity == Health.OK ? "OK"
                : this.severity == Health.INFO ? "INFO" : this.severity == Health.MINOR ? "WARN" : "ERROR";

            if (this.children != null) {
                for (Health childHealth : this.children) {
                    if (childHealth != null) {
                        JSONObject child = new JSONObject();
                        // The child predicates are tested in order OK, INFO, MINOR, so a child
                        // matching none of them is reported as "ERROR".
                        String childSeveritySt = childHealth.isOk() ? "OK"
                            : childHealth.isInfo() ? "INFO" : childHealth.isMinor() ? "WARN" : "ERROR";
                        child.put("code", childHealth.getCode());
                        child.put("severity", childSeveritySt);
                        // A child message is emitted only when present and free of a fixed product
                        // substring; otherwise the key is set to JSON null.
                        child.put("message", childHealth.getMessage() != null && !childHealth.getMessage().contains("TADDM") ? childHealth.getMessage() : JSONObject.NULL);
                        child.put("label", childHealth.getLabel());
                        // Always adds an array, which stays empty when the child has no label
                        // arguments.
                        JSONArray args = new JSONArray();
                        if (childHealth.getLabelArgs() != null) {
                            for (String arg : childHealth.getLabelArgs()) {
                                args.add(arg);
                            }
                        }
                        child.put("labelArgs", args);
                        jsonHealthArray.put(child);
                    }
                }
            }

            // Strip the "${i18n." prefix and "}" suffix to leave the bare message key
            if (jsonLabel != null && jsonLabel.startsWith("${i18n.") && jsonLabel.endsWith("}")) {
                // The prefix is 7 characters long, so "${i18n.labelSummaryNetwork}" becomes
                // "labelSummaryNetwork". A label without both markers, such as a bare type used as
                // a fallback, passes through unchanged.
                jsonLabel = jsonLabel.substring(7, jsonLabel.length() - 1);
            }

            jsonObject.put("isHidden", isHidden());
            jsonObject.put("isLink", isLink());
            jsonObject.put("children", jsonHealthArray);
            jsonObject.put("severity", jsonSeverityStr);
            jsonObject.put("link", getLinkController() != null ? getLinkController() : JSONObject.NULL);
            jsonObject.put("label", jsonLabel != null ? jsonLabel : JSONObject.NULL);
            jsonObject.put("labelOverall", labelOverall);
            jsonObject.put("labelOverallArgs", labelOverallArgs);
            jsonObject.put("message", getMessage() != null ? getMessage() : JSONObject.NULL);
            jsonObject.put("type", getType() != null ? getType() : JSONObject.NULL);

            return jsonObject;
        }
    }

    /**
     * Immutable display settings for one health type. The three-argument constructor makes an
     * entry visible.
     */
    private static class ServiceHealthDef {
        private final boolean hidden;
        private final String label;
        private final String linkController;
        private final int ordinal;

        public ServiceHealthDef(String label, String link, int ordinal) {
            this(label, link, ordinal, false);
        }

        public ServiceHealthDef(String label, String link, int ordinal, boolean hidden) {
            this.label = label;
            this.ordinal = ordinal;
            this.hidden = hidden;
            this.linkController = link;
        }

        public String getLabel() {
            return this.label;
        }

        public int getOrdinal() {
            return this.ordinal;
        }

        public boolean isHidden() {
            return this.hidden;
        }

        public String getLinkController() {
            return this.linkController;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("ServiceHealthDef [hidden=");
            builder.append(this.hidden);
            builder.append(", label=");
            builder.append(this.label);
            builder.append(", ordinal=");
            builder.append(this.ordinal);
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Sorts by descending ordinal, because a higher ordinal in h0 gives a negative result. For
     * example, "enable" (500) precedes "network" (10), and unknown types (0) come last.
     * Collections.sort is stable, so entries with equal ordinals keep the service's order.
     */
    private static Comparator<ServiceHealth> OrderByOrdinal = new Comparator<ServiceHealth>() {
        @Override
        public int compare(ServiceHealth h0, ServiceHealth h1) {
            return h1.ordinal - h0.ordinal;
        }
    };

    /**
     * Type-to-settings table, created by the first getDef call and never rebuilt. A null value
     * means it has not been filled yet.
     */
    private static Map<String, ServiceHealthDef> smap;

    /**
     * Synchronized so that concurrent first calls cannot build the map twice or read it
     * half-filled. Every later call is just a lookup, and an unknown or null type yields null.
     */
    private static synchronized ServiceHealthDef getDef(String type) {
        if (smap == null) {
            smap = new HashMap<String, ServiceHealthDef>();
            smap.put("schedrestart", new ServiceHealthDef("${i18n.labelSummaryScheduledRestart}", "schedrestart", 3));
            smap.put("inventory", new ServiceHealthDef("${i18n.labelSummaryInventoryCleanup}", "inventorysettings", 5));
            smap.put("network", new ServiceHealthDef("${i18n.labelSummaryNetwork}", "network", 10));
            smap.put("clock", new ServiceHealthDef("${i18n.labelSummaryClock}", "clock", 20));
            smap.put("connectivity", new ServiceHealthDef("${i18n.labelSummaryIbmConn}", "connectivity", 30));
            // "control" is the only hidden entry, so the constructor never adds it to the issues
            // list.
            smap.put("control", new ServiceHealthDef("${i18n.labelSummaryControl}", null, 40, true));
            smap.put("registration", new ServiceHealthDef("${i18n.labelSummaryRegistration}", "registration", 50));
            smap.put("monitor", new ServiceHealthDef("${i18n.labelSummaryMonitor}", "monitor", 60));
            smap.put("backup", new ServiceHealthDef("${i18n.labelSummaryBackup}", "backup", 70));
            smap.put("update", new ServiceHealthDef("${i18n.labelSummaryUpdate}", "update", 80));
            smap.put("notification", new ServiceHealthDef("${i18n.labelSummaryNotificationService}", "notifications", 85));
            smap.put("discovery", new ServiceHealthDef("${i18n.labelSummaryDiscoService}", "discovery", 90));
            smap.put("transmission", new ServiceHealthDef("${i18n.labelSummaryTransmission}", "transmission", 100));
            smap.put("source", new ServiceHealthDef("${i18n.labelSummaryDiscoManager}", null, 110));
            smap.put("enable", new ServiceHealthDef("${i18n.labelSummaryEnable}", null, 500));
        }
        return smap.get(type);
    }

    /**
     * Each call takes a fresh snapshot; nothing is cached between calls.
     */
    public static SystemHealthBean getInstance() {
        ServiceReference<?> ref = Activator.context.getServiceReference(ISystemHealth.class.getName());
        return new SystemHealthBean(ref);
    }

    /**
     * The visible entries in display order. The list is never null but may be empty.
     */
    private List<ServiceHealth> issues;
    /**
     * Stays null if fetching the overall health throws, and every overall accessor below checks
     * for that.
     */
    private Health overall;

    private SystemHealthBean(ServiceReference<?> ref) {
        this.issues = new ArrayList<ServiceHealth>();
        ISystemHealth ish = (ISystemHealth) Activator.context.getService(ref);
        try {
            this.overall = ish.getOverall();
            List<Health> kids = this.overall.getChildren();
            if (kids != null) {
                for (Health h : kids) {
                    ServiceHealth sh = new ServiceHealth(h);
                    // Hidden entries are dropped before sorting, so they never appear in getIssues
                    // or toJSON.
                    if (!sh.isHidden())
                        this.issues.add(sh);
                }
                Collections.sort(this.issues, OrderByOrdinal);
            }
        } catch (Exception e) {
            // A failure is only logged, so the bean still gets built. Either overall is null, or
            // issues holds whatever was added before the failure.
            e.printStackTrace();
        } finally {
            // Runs on every path and pairs with the getService call above, so the bean keeps no
            // service use after construction.
            Activator.context.ungetService(ref);
        }
    }

    /**
     * Callers get null rather than an empty list when there are no visible entries. A non-empty
     * result is read-only.
     */
    public List<ServiceHealth> getIssues() {
        if (this.issues.isEmpty())
            return null;
        return Collections.unmodifiableList(this.issues);
    }

    /**
     * With no overall result this reports SEVERE, which matches isSevere below.
     */
    public int getOverallSeverity() {
        if (this.overall == null)
            return Health.SEVERE;
        return this.overall.getSeverity();
    }

    public String getOverallLabel() {
        if (this.overall == null)
            return null;
        return this.overall.getLabel();
    }
    
    public String[] getOverallLabelArgs() {
        if (this.overall == null)
            return null;
        return this.overall.getLabelArgs();
    }

    /**
     * Falls back to a fixed English text when the service gave no result.
     */
    public String getOverallText() {
        if (this.overall == null)
            return "Status service unavailable";
        return this.overall.getMessage();
    }

    public boolean isMinor() {
        return this.overall != null && this.overall.isMinor();
    }

    public boolean isOk() {
        return this.overall != null && this.overall.isOk();
    }

    public boolean isSevere() {
        // Unlike isMinor and isOk, this returns true when overall is null, so a missing result
        // always reads as severe.
        return this.overall == null || this.overall.isSevere();
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonHealth = new JSONArray();
        if (this.issues != null) {
            for (ServiceHealth h : this.issues) {
                if (h != null)
                    jsonHealth.put(h.toJSON());
            }
        }
        // Writes the literal 1 when there is no overall result, rather than the SEVERE constant
        // used by getOverallSeverity.
        jsonObject.put("overallSeverity", this.overall != null ? this.overall.getSeverity() : 1);
        jsonObject.put("issues", jsonHealth);
        return jsonObject;
    }
}
