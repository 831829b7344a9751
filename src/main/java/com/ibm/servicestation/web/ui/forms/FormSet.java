/*
 * Groups several named forms on one web page while itself acting as a Form. getForms returns the
 * nested forms instead of the set itself.
 */
package com.ibm.servicestation.web.ui.forms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a set of forms on a Web page
 */
public class FormSet extends Form {
    static final String COPYRIGHT =
        "Example Vendor Confidential\n" +
        "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
        "(C) Copyright Example Vendor Ltd. 2011, 2022";

    private List<Form> forms = new ArrayList<Form>();

    public Form createForm() {
        // Nested forms start with cancel and submit turned off, unlike a plain Form. The form is
        // not added to the set; pass it to addForm.
        Form form = new Form();

        // Override the defaults
        form.setAllowCancel( false );
        form.setAllowSubmit( false );

        return form;
    }

    public void addForm( Form form ) {
        // An unnamed form gets f plus the current count (f0, f1, ...). A name already used by a
        // nested form is rejected.
        String name = form.getName();
        if ( name == null ) {
            name = "f" + forms.size();
            form.setName( name );
        }

        if ( getForm(name) != null ) {
            throw new IllegalArgumentException("Duplicate form: " + name);
        }

        forms.add(form);
    }

    @Override
    public List<Form> getForms() {
        if ( forms.isEmpty() ) {
            return null;
        }

        return Collections.unmodifiableList( forms );
    }

    public Form getForm( String name ) {
        for ( Form form : forms ) {
            if ( name.equals( form.getName() ) ) {
                return form;
            }
        }

        return null;
    }
}
