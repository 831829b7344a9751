/*
 * Named container of fields inside a form, with an optional prefix that qualifies its own name
 * and, once it is attached, the names of its fields. Groups added with addGroup are only
 * references: setParent resolves each ref against the parent Form and appends clones of that
 * group's fields. setParent then hands the prefix down, attaches each field and renames it, so
 * after attachment getField needs the prefixed name.
 */
package com.ibm.servicestation.web.ui.forms;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FieldSet extends FormObject {
    static final String COPYRIGHT =
        "Northwind Confidential\n" +
        "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
        "(C) Copyright Northwind Ltd. 2011, 2022"; //$NON-NLS-1$

    private List<Field> fields = new ArrayList<Field>();
    private List<FieldGroup> groups = new ArrayList<FieldGroup>();
    private String prefix;

    public void addField(Field fld)
    {
        fields.add(fld);
    }
	
    public void addGroup(FieldGroup grp)
    {
        // Both alias and ref are required up front because setParent resolves groups by ref; a
        // group missing either is refused with an IllegalArgumentException that names this
        // fieldset.
        String alias = grp.getAlias();
        if (alias == null)
        {
            throw new IllegalArgumentException("Missing group alias in fieldset: " + getName());
        }

        String ref = grp.getRef();
        if (ref == null)
        {
            throw new IllegalArgumentException("Missing group ref in fieldset: " + getName());
        }

        groups.add(grp);
    }

    @Override
    public Object clone()
    {
        FieldSet fs = (FieldSet)super.clone();
        // The clone gets its own list holding clones of the fields, so adding or removing fields
        // on either copy leaves the other's list unchanged.
        fs.fields = new ArrayList<Field>();
        for (Field field : fields)
        {
            fs.fields.add((Field)field.clone());
        }
        return fs;
    }

    public Field createField()
    {
        return new Field();
    }

    private FieldGroup createGroup()
    {
        return new FieldGroup();
    }

    /* Return the field with the given name if it exists or null. */
    public Field getField(String name)
    {
        // Linear scan in list order that returns the first match; name must not be null because
        // equals is called on it.
        for (Field field : fields)
        {
            if (name.equals(field.getName()))
            {
                return field;
            }
        }
        return null;
    }

    public List<Field> getFields()
    {
        if (fields.isEmpty()) return null;
        return Collections.unmodifiableList(fields);
    }

    @Override
    public String getName() 
    {
        if (prefix != null)
        {
            // e.g. prefix "admin" and name "pw" give "admin_pw".
            return prefix + "_" + super.getName();
        }
        return super.getName();
    }

    public String getPrefix()
    {
        return prefix;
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

    public boolean removeGroup(FieldGroup grp) 
    {
        return groups.remove(grp);
    }

    @Override
    public void setParent(FormObject parent)
    {
        super.setParent(parent);
		
        if (parent instanceof Form)
        {
            Form form = (Form)parent;
            // Each ref is looked up in the form, and the matching fields are cloned so that
            // renaming them below leaves the form's group untouched; an unknown ref is only
            // reported on standard output and adds nothing.
            for (FieldGroup group : groups)
            {
                String ref = group.getRef();
                FieldGroup real = form.getGroup(ref);
                if (real != null)
                {
                    List<Field> fields = real.getFields();
                    if (fields != null)
                    {
                        for (Field field : fields)
                        {
                            addField((Field)field.clone());
                        }
                    }
                }
                else
                {
                    System.out.println("Real is null: " + ref);
                }
            }
        }

        // Hand the prefix down to the fields and attach them to this fieldset.
        for (Field field : fields)
        {
            // A field that already has its own prefix keeps it; the field's setParent runs before
            // the renaming below, so at that point the field still has its unprefixed name.
            if (field.getPrefix() == null)
            {
                field.setPrefix(prefix);
            }
            field.setParent(this);
        }

        // Every field is renamed with this fieldset's prefix, including fields that kept a prefix
        // of their own, e.g. "pw" under prefix "new" becomes "new_pw"; Field's ComparePasswords
        // handling builds qualified names in the same prefix_name form.
        if (prefix != null)
        {
            for (Field field : fields)
            {
                field.setName(prefix + "_" + field.getName());
            }
        }
    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

}
