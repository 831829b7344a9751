package com.ibm.servicestation.web.ui;

/**
 * This class holds various copyright texts used throughout the application.
 */
public class Copyright {
    /**
     * Full notice text. Each bean keeps a private constant pointing at it, and a constant string
     * like this is compiled into every class that refers to it.
     */
    public static final String IBM_COPYRIGHT =
        "Licensed Materials - Property of Acme\n" +
        "\n" +
        "(C) Copyright Acme Inc. 2011. All Rights Reserved.\n" +
        "\n" +
        "US Government Users Restricted Rights - Use, duplication or\n" +
        "disclosure restricted by GSA ADP Schedule Contract with Acme Inc.";

    /**
     * Shorter notice, referenced by OsgiFrameworkBean.
     */
    public static final String IBM_COPYRIGHT_SHORT =
        "Acme Confidential\n" +
        "Service Station Version 1 Release 1\n" +
        "(C) Copyright Acme Inc. 2011";

}
