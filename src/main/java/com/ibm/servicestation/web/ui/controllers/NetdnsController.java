package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.network.NameServiceType;
import com.ibm.servicestation.network.NetworkDns;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.NetworkDnsBean;
import com.ibm.servicestation.web.ui.forms.Form;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller for the name service settings: shows the DNS configuration in a form and saves it
 * back through the shared network DNS bean.
 */
public class NetdnsController extends FormController {

    private static final String COPYRIGHT =
        "Example Confidential\n" +
        "Service Station Version 1 Release 1\n" +
        "(C) Copyright Example Ltd. 2011";

    /** The path of the form descriptor. */
    private static final String FORM_FILENAME = "/data/NetdnsForm.xml";

    /** The standard logger. */
    private static Log logger = Log.getLog(NetdnsController.class);

    /** The name of the name service type attribute. */
    private static final String DNS = "dns";
    /** The name of the DHCP interface name attribute.  */
    private static final String DHCP_IFNAME = "dhcpIfName";
    /** The names of the DNS servers attributes. */
    private static final String[] SERVERS = { "server1", "server2", "server3" };
    /** The names of the DNS domains attributes. */
    private static final String[] DOMAINS = { "domain1", "domain2", "domain3" };

    /** The i18n message selector for a property that could not be acquired. */
    private static final String I18N_NOT_ACQUIRED = "labelNetdnsNotAcquired";
    /** The i18n message selector for a successful property update. */
    private static final String I18N_UPDATED = "labelNetdnsUpdated";
    /** The i18n message selector for an unsuccessful property update. */
    private static final String I18N_NOT_UPDATED = "laberNetdnsNotUpdated";

    /** Add the server/domain items to the form. */
    private static void populate(Form form, String[] names, List<String> values) {
        // Fills at most three fields; a shorter value list leaves the remaining fields untouched,
        // and extra values beyond three are never shown.
        for (int i = 0; i < names.length; i++) {
            try {
                String value = values.get(i);
                form.setValue(names[i], value);
            }
            catch (IndexOutOfBoundsException e) {
                // Running out of values ends the loop, so fields after the first missing index
                // keep whatever the form already held.
                break;
            }
        }
    }

    /** Add the server/domain items to the list. */
    private static List<String> update(Form form, String[] names) {
        // Fields whose value is null are skipped, so the list is compacted: a blank second field
        // with a filled third yields a two-entry list.
        List<String> values = new ArrayList<String>();
        for (String name : names) {
            String value = form.getString(name);
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    /* Whether a service restart is required. */
    private boolean restart;

    @Override
    protected void doEdit(IWebContext ctx, Form form) {
        try {
            NetworkDnsBean dnsBean = NetworkDnsBean.getInstance();
            NetworkDns dns = dnsBean.getWrapped();
            // The enum is stored as its string form so that doUpdate can map it back with valueOf.
            form.setValue(DNS, dns.getNameServiceType() + "");
            form.setValue(DHCP_IFNAME, dns.getDhcpIfName());
            populate(form, SERVERS, dns.getSearchServers());
            populate(form, DOMAINS, dns.getSearchDomains());
        }
        catch (Throwable t) {
            logger.error(Messages.netdns_error, t);
            handle(ctx, I18N_NOT_ACQUIRED, t);
        }
    }

    @Override
    protected void doIndex(IWebContext ctx, Form form) {
        ctx.render().action("index");
        super.doIndex(ctx, form);
    }

    @Override
    protected void doInit(IWebContext ctx, Form form, Method method) {
        ctx.render().action("index");
    }

    @Override
    protected boolean doUpdate(IWebContext ctx, Form form) {
        try {
            NetworkDnsBean dnsBean = NetworkDnsBean.getInstance();
            NetworkDns dns = dnsBean.getWrapped();
            String dnsType = form.getString(DNS);
            // valueOf throws on null or on text that is not a constant name; the catch below turns
            // that into the not-updated message.
            dns.setNameServiceType(NameServiceType.valueOf(dnsType));
            dns.setDhcpIfName(form.getString(DHCP_IFNAME));
            dns.setSearchServers(update(form, SERVERS));
            dns.setSearchDomains(update(form, DOMAINS));
            // Records the save result; isRestartRequired ignores this field and always answers
            // true.
            restart = dnsBean.save();
            // The audit entry is written only after save returns without throwing.
            AuditLog.instance().log(0, "netdns_updated", getUserName(ctx));
            ctx.flash().info(ctx.bind(I18N_UPDATED));
            ctx.redirect().action("index");
            return true;
        }
        catch (Throwable t) {
            logger.error(Messages.netdns_error, t);
            handle(ctx, I18N_NOT_UPDATED, t);
            return false;
        }
    }

    @Override
    protected String getFormFilename() {
        return FORM_FILENAME;
    }

    @Override
    protected boolean isRestartRequired(Form form) {
        return true;
    }
}
