/*
 * A Field that always reports itself as hidden; Form uses it to carry values that match no
 * displayed field.
 */
package com.ibm.servicestation.web.ui.forms;

/**
 * Represents a hidden field
 */
public class Hidden extends Field {
    static final String COPYRIGHT =
        "Example Vendor Confidential\n" +
        "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
        "(C) Copyright Example Vendor Ltd. 2011, 2022";

    public Hidden() {
        setType( "hidden" );
    }

    /**
     * Form builds these for values that have no matching field, passing name and value through
     * Field's setters.
     */
    public Hidden( String name, String value ) {
        setName( name );
        setValue( value );
    }

    @Override
    public boolean isHidden() {
        return true;
    }
}
