/*
 * A single form input: it holds a type, a raw value, an Options set of choices with their selected
 * values, a required flag, a prefix, size and length attributes, and a list of validators.
 * setValue keeps the raw value and copies it into the options as selected strings, or takes an
 * Options value as the options outright. update takes a new value from a property table keyed by
 * the field's name. validate runs that value, one string at a time for a multi-valued one, through
 * CheckRequired and the validators, and stores the first message as a Reason. Coerce converts the
 * value for getValue, getList and getEnumSet.
 */
package com.ibm.servicestation.web.ui.forms;

import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.validation.CheckRequired;
import com.ibm.servicestation.web.ui.validation.ComparePasswords;
import com.ibm.servicestation.web.ui.validation.IFormValidator;
import com.ibm.servicestation.web.ui.validation.InputValidator;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class Field extends FormObject {
    static final String COPYRIGHT =
        "Northwind Confidential\n" +
        "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
        "(C) Copyright Northwind Ltd. 2011, 2022"; //$NON-NLS-1$

    public static final String BUTTON_TYPE = "button";
    public static final String CANCEL_TYPE = "cancel";
    public static final String FILE_TYPE = "file";
    public static final String HIDDEN_TYPE = "hidden";
    public static final String PASSWORD_TYPE = "password";
    public static final String SUBMIT_TYPE = "submit";
    public static final String TEXT_TYPE = "text";

    private static final int DEFAULT_MAX_LENGTH = 250;

    /**
     * Holds the choices and their selected values; setValue replaces this object outright when
     * given an Options value, so a reference taken earlier may no longer be this field's options.
     */
    private Options options = new Options();
    private String prefix;
    private Reason reason;
    private boolean required;
    private String type = TEXT_TYPE;


    /**
     * Created by the first addValidator call and left null when there are none, which the private
     * validate checks; validators run in the order they were added.
     */
    private List<InputValidator> validators;
    private Object value;
    /**
     * Defaults for the size and maxlength attributes; setSize and setMaxLength replace them
     * without any range check.
     */
    private int size = 50;
    private int maxLength = DEFAULT_MAX_LENGTH;

    public void addOption(Option opt)
    {
        options.addOption(opt);
    }

    public void addOptions(Options opts)
    {
        options.addAllOptions(opts);
    }

    public void addValidator(InputValidator validator)
    {
        if (validators == null)
        {
            validators = new ArrayList<InputValidator>();
        }
        validators.add(validator);
    }

    @Override
    protected void buildToString(StringBuilder builder)
    {
        builder.append(", prefix="); //$NON-NLS-1$
        builder.append(prefix);
        builder.append(", type="); //$NON-NLS-1$
        builder.append(type);
        builder.append(", value="); //$NON-NLS-1$
        builder.append(value);
        builder.append(", required="); //$NON-NLS-1$
        builder.append(required);
        builder.append(", orderBy="); //$NON-NLS-1$
        builder.append(options.getOrderBy());
        builder.append(", isEnumeration()="); //$NON-NLS-1$
        builder.append(isEnumeration());
    }

    public Option createOption()
    {
        return new Option();
    }

    public Options createOptions()
    {
        return new Options();
    }

    /* Return the maximum length of this input field. */
    public int getMaxLength()
    {
        return maxLength;
    }

    public List<Option> getOptions()
    {
        return options.getOptions();
    }

    public String getOrderBy()
    {
        return options.getOrderBy();
    }

    public String getPrefix()
    {
        return prefix;
    }

    public Reason getReason()
    {
        return reason;
    }

    /* Return the size attribute for this field. */
    public int getSize()
    {
        return size;
    }

    public String getType()
    {
        return type;
    }

    /* Return the raw value of this field. */
    public final Object getValue()
    {
        return value;
    }

    /* Return true if this is a button field. */
    public boolean isButton()
    {
        return false;
    }

    /* Return true if this field represents a cancel button. */
    public boolean isCancel()
    {
        return CANCEL_TYPE.equals(getType());
    }

    /* Return true if this is a check list group. */
    public boolean isCheckGroup()
    {
        return false;
    }

    public boolean isEnumeration()
    {
        return !options.isEmpty();
    }

    public boolean isFile()
    {
        return FILE_TYPE.equals(getType());
    }

    /* Return true if this is a hidden field. */
    public boolean isHidden()
    {
        return false;
    }

    public boolean isPassword()
    {
        return PASSWORD_TYPE.equals(type);
    }

    /* Return true if this is a radio list group. */
    public boolean isRadioGroup()
    {
        return false;
    }

    public boolean isRequired()
    {
        return required;
    }

    /* Return true if this field represents a submit button. */
    public boolean isSubmit()
    {
        return SUBMIT_TYPE.equals(getType());
    }

    public boolean isText()
    {
        return TEXT_TYPE.equals(type) || isPassword();
    }

    @Override
    protected void printOn(PrintWriter pw, int indent)
    {
        // Prints this field's toString at the given indent, then its options one level deeper.
        indent(pw, indent);
        pw.println(this);
        options.printOn(pw, indent + 1);
    }

    public void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }

    public void setOrderBy(String orderBy)
    {
        options.setOrderBy(orderBy);
    }

    @Override
    public void setParent(FormObject parent)
    {
        // Besides linking the parent, this points the options back at this field and applies the
        // current value again, so the options' selections match the value once the field is
        // attached.
        super.setParent(parent);
        options.setParent(this);
        setValue(value);
    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    public void setReason(Reason reason)
    {
        this.reason = reason;
    }

    public void setRequired(boolean required)
    {
        this.required = required;
    }

    public void setSize(int size)
    {
        this.size = size;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public final void setValue(Object value)
    {
        // An Options value becomes this field's options; anything else is turned into strings by
        // Coerce.toList, e.g. an array, Iterable or Iterator gives one string per element, an
        // Integer 5 gives ["5"] and an enum constant gives its name, while null passes a null
        // list.
        this.value = value;
        if (value instanceof Options)
        {
            this.options = (Options)value;
        }
        else
        {
            options.setSelectedValues(Coerce.toList(value, String.class));
        }
    }


    /* Coerce the value of this field into the given class type or the specified default value if
     * the given class does not match the value. */
    public <T> T getValue(Class<T> clazz, T def)
    {
        // Uses Coerce.toObject: null gives null rather than def, an instance of clazz is returned
        // as is, otherwise String.valueOf or a one-argument constructor of clazz (or of its
        // wrapper for a primitive) is tried, e.g. "42" to Integer.class gives 42; def comes back
        // only when none works.
        return Coerce.toObject(value, clazz, def);
    }

    public <T> List<T> getList(Class<T> clazz)
    {
        // For an Options value, the selected values are converted rather than the Options object
        // itself; elements that cannot be converted are left out after Coerce prints their stack
        // trace, and a null value gives null.
        if (value instanceof Options)
        {
            return Coerce.toList(options.getSelectedValues(), clazz);
        }
        else
        {
            return Coerce.toList(value, clazz);
        }
    }

    /* Return the values of this field that name constants of the given enum class; other values
     * are skipped. The set is empty if the field has no such values. */
    public <T extends Enum<T>> EnumSet<T> getEnumSet(Class<T> clazz)
    {
        EnumSet<T> set = EnumSet.noneOf(clazz);
        List<String> strs = getList(String.class);
        if (strs != null)
        {
            for (String value : strs)
            {
                try {
                    // Names must match constant names exactly, e.g. ["READ", "read"] for an enum
                    // with READ gives {READ}; the unmatched name makes Enum.valueOf throw, and
                    // that is caught here.
                    set.add(Enum.valueOf(clazz, value));
                } catch (Exception exc) {}
            }
        }
        return set;
    }

    @Override
    protected final void update(Hashtable<String, Object> props)
    {
        setReason(null); // always reset reason...
        super.update(props);
        String name = getName();
        if (name != null)
        {
            // The value is replaced only when the table holds this name; a missing key keeps the
            // previous value instead of clearing it.
            if (props.containsKey(name))
            {
                setValue(props.get(name));
            }
        }
    }

    /**
     * A null value or an empty byte array is checked once as null, and so is an empty string list.
     * A non-empty byte array goes through no check at all and yields no message. Any other value
     * is checked one string at a time from getList, stopping at the first message. The outcome is
     * stored as this field's reason (null when valid) and returned.
     */
    public final Reason validate(Form form, IWebContext ctx)
    {
        String msg = null;;
        if (value == null)
        {
            msg = validate(form, null, ctx);
        }
        else if (value instanceof byte[])
        {
            byte[] ar = (byte[])value;
            if (ar.length == 0)
            {
                msg = validate(form, null, ctx);
            }
        }
        else
        {
            List<String> strs = getList(String.class);
            if (strs == null || strs.isEmpty())
            {
                msg = validate(form, null, ctx);
            }
            else
            {
                for (String str : strs)
                {
                    msg = validate(form, str, ctx);
                    if (msg != null) break;
                }
            }
        }

        Reason reason = null;
        if (msg != null)
        {
            reason = new Reason(getName(), msg);
        }
        setReason(reason);
        return reason;
    }
    private String validate(Form form, String value, IWebContext ctx)
    {
        Locale locale = form.getLocale();
        // CheckRequired runs on every call; only when it gives no message and a value is present
        // do the validators run, in order, until one returns a message. IFormValidators also
        // receive the whole form, so they can look at other fields.
        String msg = CheckRequired.instance().validate(value, ctx);
        if (msg == null && value != null)
        {
            if (validators != null)
            {
                for (InputValidator validator : validators)
                {
                    if (validator instanceof IFormValidator)
                    {
                        IFormValidator fv = (IFormValidator)validator;
                        // Qualify the compared field name with this field's prefix when the form has
                        // a field of that name, so a later validation does not qualify it again.
                        if (validator instanceof ComparePasswords && prefix != null)
                        {
                            ComparePasswords comparePasswords = (ComparePasswords)validator;
                            String qualified = prefix + "_" + comparePasswords.getCompareTo();
                            if (form.getField(qualified) != null)
                            {
                                comparePasswords.setCompareTo(qualified);
                            }
                        }
                        msg = fv.validate(form, value, locale, ctx);
                    }
                    else
                    {
                        msg = validator.validate(value, locale, ctx);
                    }
                    if (msg != null) break;
                }
            }
        }
        else if (!required)
        {
            msg = null;
        }
        return msg;
    }
}
