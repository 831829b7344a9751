/*
 * Named, ordered group of fields with an alias and a ref. A FieldSet lists such groups by alias
 * and ref. When the FieldSet is attached to a Form, it looks the ref up with Form.getGroup and
 * adds clones of this group's fields to itself, so the fields kept here act as a shared template.
 */
package com.ibm.servicestation.web.ui.forms;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FieldGroup extends FormObject 
{
    static final String COPYRIGHT = 
        "Northwind Confidential\n" +
        "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
        "(C) Copyright Northwind Ltd. 2011, 2022"; 

    private String alias;
    private String ref;
    private List<Field> fields = new ArrayList<Field>();

    public void addField(Field prop)
    {
        fields.add(prop);
    }

    @Override
    protected void buildToString(StringBuilder builder)
    {
        builder.append(", alias="); //$NON-NLS-1$
        builder.append(alias);
        builder.append(", ref="); //$NON-NLS-1$
        builder.append(ref);
    }

    public Field createField()
    {
        return new Field();
    }
    
    public String getAlias()
    {
        return alias;
    }

    public List<Field> getFields()
    {
        // Returns null rather than an empty list when there are no fields, so callers such as
        // FieldSet.setParent check for null; a non-empty result is a read-only view that reflects
        // later addField or removeField calls.
        if (fields.isEmpty()) return null;
        return Collections.unmodifiableList(fields);
    }

    public String getRef() 
    {
        return ref;
    }

    @Override
    protected void printOn(PrintWriter pw, int indent)
    {
        indent(pw, indent);
        pw.println(this);

        for (Field field : fields)
        {
            field.printOn(pw, indent + 1);
        }
    }

    public boolean removeField(Field fld) 
    {
        return fields.remove(fld);
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }
    
    public void setRef(String ref) 
    {
        this.ref = ref;
    }
}
