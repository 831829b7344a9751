/*
 * Serves small demo pages and the endpoints that feed them. Each page action stores a relative
 * "contentUrl" naming its companion action and renders without a layout. Each companion action
 * builds its reply in memory and returns it as plain text or CSV. The explore page instead gets
 * two absolute content URLs built from the controller path, and the form endpoint escapes every
 * posted value before echoing it back inside a paragraph.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.utils.DateTimeFormat;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.Render;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Controller for Dojo.
 */
public class DojoController extends AbstractController {

    // Copyright
    private static final String COPYRIGHT = "Licensed Materials - Property of IBM\n\n" + //$NON-NLS-1$
            "(C) Copyright IBM Corp. 2011. All Rights Reserved.\n\n" + //$NON-NLS-1$
            "US Government Users Restricted Rights - Use, duplication or\n" + //$NON-NLS-1$
            "disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

    /**
     * Sent to the username page as "taken"; it equals the one name that _check_username reports as
     * unavailable.
     */
    private static final String TAKEN = "dojo";

    // Display index page.
    public void _index(IWebContext ctx) {
    }

    // Display explore page with its content URLs.
    public void _explore(IWebContext ctx) {
        // Both URLs are the controller path plus a fixed action and pn value, e.g. "/ui/dojo"
        // gives "/ui/dojo/class_names_content?pn=test".
        String cp = (String) ctx.getAttribute("controllerPath");
        String name = "test";
        ctx.setAttribute("classNamesUrl", cp + "/class_names_content?pn=" + name);
        ctx.setAttribute("relationshipNamesUrl", cp + "/relationship_names_content?pn=" + name);
    }

    // Display page with markup to test usernames
    public void _username(IWebContext ctx) {
        ctx.setAttribute("contentUrl", "check_username");
        ctx.setAttribute("taken", TAKEN);
        // Only the page markup is rendered, without a surrounding layout, as in the other test
        // pages.
        ctx.render().layout(Render.NO_LAYOUT);
    }

    // Client asks if a username is available.
    public void _check_username(IWebContext ctx) {
        String uname = ctx.getParameter("username");
        String result;
        result = "available";
        // Only an exact, case-sensitive "dojo" is unavailable; "Dojo" or a missing parameter
        // (null) is reported as available.
        if ("dojo".equals(uname)) {
            result = "unavailable";
        }
        // The reply body is just the single word, with no markup.
        ctx.render().layout(Render.NO_LAYOUT).text(result);
    }

    // Display simple page.
    public void _simple(IWebContext ctx) {
        ctx.setAttribute("contentUrl", "get_content");
        ctx.render().layout(Render.NO_LAYOUT);
    }

    // Client requesting content.
    public void _get_content(IWebContext ctx) {
        long now = System.currentTimeMillis();
        // The time is taken on every request, so each fetch of this content shows a fresh value.
        String text = DateTimeFormat.Compact.format(now);
        ctx.render().layout(Render.NO_LAYOUT).text("Current time is: " + text);
    }

    // Displays simple form page.
    public void _form(IWebContext ctx) {
        ctx.setAttribute("contentUrl", "send_form");
        ctx.render().layout(Render.NO_LAYOUT);
    }

    // Client posting form
    public void _send_form(IWebContext ctx) {
        String name = ctx.getParameter("name");
        String color = ctx.getParameter("favoriteColor");
        String bio = ctx.getParameter("bio");
        String dojo = ctx.getParameter("dojoUser");
        // Multi-valued parameter; Arrays.toString renders the values as "[Mon, Tue]", or as "null"
        // when the parameter is absent.
        String[] days = ctx.getParameters("favoriteDays[]");
        StringBuffer s = new StringBuffer();
        s.append("<p>");
        // Each value is escaped so that posted markup is shown as text; escape returns null for an
        // absent value, and concatenation then prints "null".
        s.append("name is: " + escape(name));
        s.append("\ncolor is: " + escape(color));
        s.append("\nbio is: " + escape(bio));
        s.append("\ndojo user: " + escape(dojo));
        s.append("\nfav days: " + escape(Arrays.toString(days)));
        s.append("</p>");
        ctx.render().layout(Render.NO_LAYOUT).text(s.toString());
    }

    // Escapes HTML special characters in user supplied text.
    private static String escape(String value) {
        // Null passes through unchanged so that callers can concatenate it without a check.
        if (value == null) {
            return null;
        }
        // Ampersand must be replaced first; otherwise the "&" in each later entity would be
        // escaped again, e.g. "<" would become "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    // Displays DataGrid page
    public void _datagrid(IWebContext ctx) {
        ctx.setAttribute("contentUrl", "datagrid_content");
        ctx.render().layout(Render.NO_LAYOUT);
    }

    // Client requesting datagrid content.
    public void _datagrid_content(IWebContext ctx) {
        // The rows are deliberately irregular: an empty year, a year padded with spaces, embedded
        // quotes, and one row with four comma-separated fields.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        pw.println("Title, Year, Producer");
        pw.println("City of God, 2002, Katia Lund");
        pw.println("Rain,, Christine Jeffs");
        pw.println("2001: A Space Odyssey, , Stanley Kubrick");
        pw.println("This is a \"fake\" movie title, 1957, Sidney Lumet");
        pw.println("Alien, 1979   , Ridley Scott");
        pw.println("The Sequel to \"Dances With Wolves.\", 1982, Ridley Scott");
        pw.println("Caine Mutiny, The, 1954, Dymtryk \"the King\" Edward");
        // The CSV is served with a text/csv content type instead of the default.
        ctx.render().layout(Render.NO_LAYOUT).contentType("text/csv").text(sw.toString());
    }

    // Displays Force Directed Graph page
    public void _forcedirected(IWebContext ctx) {
        ctx.setAttribute("contentUrl", "forcedirected_content");
        ctx.render().layout(Render.NO_LAYOUT);
    }

    // Client requesting forcedirected content.
    public void _forcedirected_content(IWebContext ctx) {
        StringWriter sw = new StringWriter();
        ctx.render().layout(Render.NO_LAYOUT).contentType("text/csv").text(sw.toString());
    }

    // Displays SpaceTree page
    public void _spacetree(IWebContext ctx) {
        ctx.setAttribute("contentUrl", "spacetree_content");
        ctx.render().layout(Render.NO_LAYOUT);
    }

    // Client requesting spacetree content.
    public void _spacetree_content(IWebContext ctx) {
        StringWriter sw = new StringWriter();
        ctx.render().layout(Render.NO_LAYOUT).contentType("text/csv").text(sw.toString());
    }
}
