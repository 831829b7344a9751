/*
 * Recursive-descent walker over LDAP-style filter strings such as (&(cn=a*)(age>=5)). parse hands
 * the text to filter, which strips one outer pair of parentheses. filtercomp then either finds an
 * &, | or ! operator, reports it through startFilter, walks the sub-filters with filterlist and
 * closes with endFilter, or passes a leaf to simple. simple reports the attribute, comparison type
 * and value through addItem. The three protected hooks only print when DEBUG is set, so a subclass
 * overrides them to build a result.
 */
package com.ibm.servicestation.web.ui.forms;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilterParser {
    static final String COPYRIGHT =
        "Northwind Confidential\n" +
        "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
        "(C) Copyright Northwind Ltd. 2011, 2022"; //$NON-NLS-1$


    /**
     * "=" gives present for a lone *, like when a * appears anywhere else in the value, and eq
     * otherwise; ">=" gives ge and "<=" gives le. Any other comparison text, including an empty
     * one, is returned unchanged, e.g. ">" stays ">".
     */
    private static final String toFilterType(String s, String value) {
        if ("=".equals(s))
            if ("*".equals(value))
                return "present";
            else if (value.contains("*"))
                return "like";
            else
                return "eq";
        else if (">=".equals(s))
            return "ge";
        else if ("<=".equals(s))
            return "le";

        return s;
    }
    private static final String toOperation(String s) {
        if ("&".equals(s))
            return "and";
        if ("|".equals(s))
            return "or";
        if ("!".equals(s))
            return "not";
        return s;
    }

    private static boolean DEBUG = false;


    private final String filterString;
    private Pattern filterPattern;
    private Pattern filtercompPattern;
    private Pattern simplePattern;

    public FilterParser(String filter) {
        filterString = filter;
        // Anchored and greedy, so it removes exactly the outermost pair: (&(a=1)(b=2)) yields
        // &(a=1)(b=2).
        filterPattern = Pattern.compile("^\\((.*)\\)$");
        filtercompPattern = Pattern.compile("^([&|!])(.*)");
        // Every group may be empty, so this matches any text; for cn=a* the attribute is cn, the
        // comparison = and the value a*.
        simplePattern = Pattern.compile("(\\w*)([=><]*)(.*)");
    }

    protected void addItem(String type, String attr, String value, int inx) {
        if (DEBUG) {
            System.out.format("*** ADD ITEM %d ***%n", inx);
            System.out.println("\ttype : " + type);
            System.out.println("\tattr : " + attr);
            System.out.println("\tvalue: " + value);
        }
    }

    private void debug(int level, String fmt, Object ... args) {
        for (int i = 0; i < level; i++)
            System.out.print("  ");
        System.out.format(fmt, args);
    }

    protected void endFilter(Object handle) {
        if (DEBUG) {
            System.out.println("*** END FILTER *** ");
            System.out.println("\thandle : " + handle);
        }
    }

    private void filter(String text, int level, int inx) {
        if (DEBUG)
            debug(level, "filter: >%s<%n", text);

        Matcher m = filterPattern.matcher(text.trim());
        // Text that is not wrapped in parentheses after trimming is skipped without any callback.
        if (m.find()) {
            filtercomp(m.group(1), level + 1, inx);
        }
    }

    private void filtercomp(String text, int level, int inx) {
        if (DEBUG)
            debug(level, "filter comp: >%s<%n", text);

        Matcher m = filtercompPattern.matcher(text);
        if (m.find()) {
            if (DEBUG) {
                debug(level, "oper: >%s<%n", m.group(1));
                debug(level, "list: >%s<%n", m.group(2));
            }

            // The handle that startFilter returns is not kept; endFilter receives the operation
            // name instead.
            String op = toOperation(m.group(1));
            startFilter(op, inx);

            filterlist(m.group(2), level + 1, 0);

            endFilter(op);
        } else
            simple(text, level + 1, inx);
    }

    private void filterlist(String text, int level, int inx) {
        if (DEBUG)
            debug(level, "filter list: >%s<%n", text);

        for (String filter : splitFilterList(text)) {
            if (DEBUG)
                debug(level + 1, "filter part: >%s<%n", filter);
            // Sibling sub-filters are numbered from 0 in order, and that number reaches addItem or
            // startFilter as inx.
            filter(filter, level + 1, inx++);
        }
    }

    public void parse() {
        filter(filterString, 0, 0);
    }

    private void simple(String text, int level, int inx) {
        if (DEBUG)
            debug(level, "simple: >%s<%n", text);

        Matcher m = simplePattern.matcher(text);
        if (m.find()) {
            if (DEBUG) {
                debug(level, "type: >%s<%n", m.group(2));
                debug(level, "attr: >%s<%n", m.group(1));
                debug(level, "value: >%s<%n", m.group(3));
            }

            String value = m.group(3);
            addItem(toFilterType(m.group(2), value), m.group(1), value, inx);
        }
        else
            throw new IllegalStateException("Expected simple production");
    }

    /**
     * Split a string of at least one filter item into a list.
     * Filter expressions can be nested and we want to handle the
     * nesting correctly when returning each sub-expression.
     * 
     * @return All sub-filter expressions, each with their parenthesis.
     */
    private List<String> splitFilterList(String text) {
        List<String>list = new ArrayList<String>();

        // cnt is the nesting depth and p the start of the current top-level sub-filter. Text
        // outside any parentheses is skipped, and an unclosed trailing part is dropped; e.g.
        // (a=1)(|(b=2)(c=3)) gives (a=1) and (|(b=2)(c=3)).
        int p = -1, cnt = 0;
        for (int i = 0, sz = text.length(); i < sz; i++) {
            char c = text.charAt(i);
            if (cnt == 0) {
                if (c == '(') {
                    p = i;
                    cnt = 1;
                }
            } else {
                if (c == '(')
                    cnt++;
                else if  (c == ')')
                    cnt--;

                if (cnt == 0)
                    list.add(text.substring(p, i + 1));
            }
        }

        return list;
    }

    protected Object startFilter(String op, int inx) {
        if (DEBUG) {
            System.out.println("*** START FILTER *** ");
            System.out.println("\top : " + op);
        }
        return null;
    }
}
