package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.NetworkInterfaceBean;
import com.ibm.servicestation.web.ui.beans.NetworkToolsHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.eclipse.osgi.util.NLS;

/**
 * Controller for the network tools page: each tab runs a helper command and puts its output in the
 * results attribute.
 */
public class NettoolsController extends AbstractController {

    private static final String COPYRIGHT =
        "Example Confidential\n" +
        "Service Station Version 1 Release 1\n" +
        "(C) Copyright Example Ltd. 2011";

    /** Controller attribute: tab. */
    private static final String TAB_ATTR = "tab";

    /** Controller attribute: results. */
    private static final String RESULTS_ATTR = "results";

    /** Controller attribute: template. */
    private static final String TEMPLATE_ATTR = "template";

    /** Tab name: ping. */
    private static final String PING_TAB = "ping";

    /** Tab name: traceroute. */
    private static final String TRACEROUTE_TAB = "traceroute";

    /** Tab name: testssh. */
    private static final String TESTSSH_TAB = "testssh";

    /** Tab name: ethernet. */
    private static final String ETHERNET_TAB = "ethernet";

    /** Input name. */
    private static final String ADDR = "addr";

    /** Template: ping. */
    private static final String PING_TEMPLATE = "ping.vtl";

    /** Template: traceroute. */
    private static final String TRACEROUTE_TEMPLATE = "traceroute.vtl";

    /** Template: testssh. */
    private static final String TESTSSH_TEMPLATE = "testssh.vtl";

    /** Standard logger. */
    private static Log logger = Log.getLog(NettoolsController.class);

    /** I18N message selector: operation not supported. */
    private static final String I18N_OP_NOT_SUPPORTED = "labelNettoolsOpNotSupported";

    /** I18N message selector: cannot execute operation. */
    private static final String I18N_OP_ERROR = "labelNettoolsOpError";

    /** I18N message selector: commmand failed. */
    private static final String I18N_COMMAND_FAILED = "labelNettoolsCommandFailed";

    /**
     * Resolve host names and addresses to a numeric address.
     *
     * @param nameOrAddress the optional host name or address
     * @return If the name or address is null, return it.
     *          Otherwise return the resolved numeric address.
     * @throws UnknownHostException if the address cannot be resolved
     */
    private static String resolveHost(String nameOrAddress) throws UnknownHostException {
        if (nameOrAddress != null) {
            // A host name becomes a numeric address before it is handed to the command; failing
            // resolution throws UnknownHostException.
            return InetAddress.getByName(nameOrAddress).getHostAddress();
        }
        // Null is returned unchanged, so a request without an address still reaches the helper.
        return nameOrAddress;
    }

    /**
     * Prepare the page for the selected tab, ping by default.
     */
    public void _index(IWebContext ctx) {
        String tab = ctx.getEntityId();
        try {
            // Authorization runs inside the try, so a refusal is logged and handled like any other
            // tool error.
            UserContext.authorize(new UserPermission("/tools/nettools", Action.READ));
            if (tab == null) {
                tab = PING_TAB;
            }
            ctx.setAttribute(TAB_ATTR, tab);
            NetworkToolsHelper helper = NetworkToolsHelper.findHelper(tab);
            // A tab with no helper gets only a warning, and no template is set.
            if (helper == null) {
                ctx.flash().warning(ctx.bind(I18N_OP_NOT_SUPPORTED));
            }
            else if (PING_TAB.equals(tab)) {
                // Ping, traceroute and ssh test only pick their input template here; the command
                // runs later from their own action with an address.
                ctx.setAttribute(TEMPLATE_ATTR, PING_TEMPLATE);
            }
            else if (TRACEROUTE_TAB.equals(tab)) {
                ctx.setAttribute(TEMPLATE_ATTR, TRACEROUTE_TEMPLATE);
            }
            else if (TESTSSH_TAB.equals(tab)) {
                ctx.setAttribute(TEMPLATE_ATTR, TESTSSH_TEMPLATE);
            }
            else if (ETHERNET_TAB.equals(tab)) {
                // The ethernet tab runs at once, with every known interface name as its arguments.
                run(ctx, helper, NetworkInterfaceBean.getInterfaceNames().toArray());
            }
            else {
                // Any other tab that has a helper runs at once with no arguments.
                run(ctx, helper);
            }
        }
        catch (Throwable t) {
            logger.error(NLS.bind(Messages.nettools_error, tab), t);
            handle(ctx, I18N_OP_ERROR, t);
        }
    }

    public void _ping(IWebContext ctx) {
        String tab = PING_TAB;
        // The template is set before the try so the input form still renders when resolution or
        // the command fails.
        ctx.setAttribute(TEMPLATE_ATTR, PING_TEMPLATE);
        try {
            run(ctx, tab, resolveHost(ctx.getParameter(ADDR)));
        }
        catch (Throwable t) {
            logger.error(NLS.bind(Messages.nettools_error, tab), t);
            handle(ctx, I18N_OP_ERROR, t);
        }
    }

    @Override
    public boolean _prepare(IWebContext ctx) {
        // Every action of this controller renders the wide index view, because _prepare sets it
        // before the action runs.
        ctx.setAttribute("wideContent", true);
        ctx.render().action("index");
        return super._prepare(ctx);
    }

    public void _testssh(IWebContext ctx) {
        String tab = TESTSSH_TAB;
        ctx.setAttribute(TEMPLATE_ATTR, TESTSSH_TEMPLATE);
        try {
            run(ctx, tab, resolveHost(ctx.getParameter(ADDR)));
        }
        catch (Throwable t) {
            logger.error(NLS.bind(Messages.nettools_error, tab), t);
            handle(ctx, I18N_OP_ERROR, t);
        }
    }

    public void _traceroute(IWebContext ctx) {
        String tab = TRACEROUTE_TAB;
        ctx.setAttribute(TEMPLATE_ATTR, TRACEROUTE_TEMPLATE);
        try {
            run(ctx, tab, resolveHost(ctx.getParameter(ADDR)));
        }
        catch (Throwable t) {
            logger.error(NLS.bind(Messages.nettools_error, tab), t);
            handle(ctx, I18N_OP_ERROR, t);
        }
    }

    /**
     * Run a Network command.
     *
     * @param ctx the webcontext
     * @param helper the tools helper
     * @param bindings the command arguments
     */
    private void run(
        IWebContext ctx, NetworkToolsHelper helper, Object... bindings
    ) {
        NetworkToolsHelper.Result result = helper.run(bindings);
        // A failed command shows a warning with its return code, but its output is still shown.
        if (!result.isOK()) {
            ctx.flash().warning(ctx.bind(I18N_COMMAND_FAILED, result.getRetCode()));
        }
        ctx.setAttribute(RESULTS_ATTR, result.getOutput());
    }

    /**
     * Run a Network command.
     *
     * @param ctx the webcontext
     * @param tab the tools tab
     * @param bindings the command arguments
     */
    private void run(IWebContext ctx, String tab, Object... bindings) throws Exception {
        // The tab is set before the helper lookup so the page marks the right tab even when no
        // helper exists.
        ctx.setAttribute(TAB_ATTR, tab);
        NetworkToolsHelper helper = NetworkToolsHelper.findHelper(tab);
        if (helper == null) {
            ctx.flash().warning(ctx.bind(I18N_OP_NOT_SUPPORTED));
        }
        else {
            run(ctx, helper, bindings);
        }
    }
}
