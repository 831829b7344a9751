/*
 * Holds a web form's field sets, named groups and hidden fields, binds an incoming request to
 * them, reads typed values back and validates them. bind(IWebContext) flattens multipart parts and
 * request parameters into one table with toBindings. Each field set and field then updates itself
 * from that table, and any name that no field claims is kept as one or more Hidden entries.
 * Lookups by name search the field sets in order and then the hidden list, so the first match
 * wins. The no-argument validate() needs a prior bind because it reuses that bound context, and it
 * makes the first failing field the focus.
 */
package com.ibm.servicestation.web.ui.forms;

import com.ibm.servicestation.utils.BeanBuilder;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.web.IFormPart;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Activator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Represents a Form.
 */
public class Form extends FormObject {
    static final String COPYRIGHT =
        "Example Vendor Confidential\n" +
        "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
        "(C) Copyright Example Vendor Ltd. 2011, 2022";

    /**
     * Options read when the page is rendered. Cancel and submit default to on; FormSet.createForm
     * turns both off for forms nested in a set.
     */
    private boolean allowAdvancedFilters = false;
    private boolean allowCancel = true;
    private boolean allowSubmit = true;
    private String  action;
    private String  enctype;
    private String  entityId;
    /**
     * Groups are kept twice: the list keeps the order they were added for printing, and the map
     * gives lookup by name. addGroup updates both together, so they hold the same groups.
     */
    private List<FieldGroup>         fgList  = new ArrayList<>();
    private Map<String, FieldGroup>  fgMap   = new HashMap<>();
    /**
     * Field that gets input focus. bind clears it, validate sets it to the first failing field,
     * and getFocus falls back to the first field.
     */
    private Field                    focus;
    /**
     * Field sets are kept as an ordered list for binding, validation and printing, and as a map
     * keyed by name. addFieldset fills both.
     */
    private List<FieldSet>           fsList  = new ArrayList<>();
    private Map<String, FieldSet>    fsMap   = new HashMap<>();
    private String                   helpPage;
    /**
     * Hidden fields in insertion order. Several may share one name, which is how setHiddenValue
     * carries multi-valued data.
     */
    private List<Hidden>             hiddens = new ArrayList<>();
    private Locale                   locale;
    /**
     * Null means the POST default returned by getMethod.
     */
    private String                   method;
    private String                   note;
    /**
     * Accumulated script text; setScript appends rather than replaces.
     */
    private String                   script;
    private boolean                  smallhelp = true;
    private String                   target;
    private boolean                  warnOnUnsavedChanges;
    /** The context of the last bind(IWebContext); validate() uses it for the messages. */
    private transient IWebContext    boundContext;

    /**
     * Builds the form from a definition file resolved against this plug-in's bundle. The built
     * bean is cast, so a file whose root object isn't a Form fails with ClassCastException.
     */
    public static Form load(String file) throws IOException, SAXException {
        BeanBuilder bb = new BeanBuilder( Activator.getDefault().getBundle(), file );
        bb.buildBean( null );
        return (Form)bb.getBean();
    }

    /**
     * Registers a field set under its name and generates fs plus the current count when it has
     * none; with two sets present, an unnamed one becomes fs2. A generated name can still clash
     * with an explicit one and is then rejected like any duplicate. The parent link is set only
     * after the set is accepted.
     */
    public void addFieldset(FieldSet set) {
        String name = set.getName();
        if (name == null) {
            name = "fs" + this.fsList.size();
            set.setName(name);
        }

        if (this.fsMap.containsKey(name)) {
            throw new IllegalArgumentException("Duplicate field set: " + set);
        }

        this.fsList.add(set);
        this.fsMap.put(name, set);
        set.setParent(this);
    }

    /**
     * Unlike field sets, groups must carry a name. A missing or repeated name throws
     * IllegalArgumentException and leaves the form unchanged.
     */
    public void addGroup(FieldGroup group) {
        String name = group.getName();
        if (name == null) {
            throw new IllegalArgumentException("Missing group name: " + group);
        }

        if (this.fgMap.containsKey(name)) {
            throw new IllegalArgumentException("Duplicate group: " + group);
        }

        this.fgList.add(group);
        this.fgMap.put(name, group);
        group.setParent(this);
    }

    public void addHidden(Hidden hidden) {
        this.hiddens.add(hidden);
    }

    /**
     * Coerces the value to text and adds nothing when that gives null, so a null value creates no
     * hidden field.
     */
    private void addHidden(String name, Object value) {
        String s = Coerce.toObject(value, String.class, null);
        if (s != null) {
            addHidden(new Hidden(name, s));
        }
    }

    /**
     * Applies the bound properties in two passes. First every field set, then each of its fields,
     * updates itself from the table; in FormObject this re-evaluates the visible and enable
     * filters. Then every property whose name matches no field and no existing hidden becomes new
     * hidden entries, so values the form does not define are still carried back to the page.
     */
    private void bind(Hashtable<String, Object> props) throws IOException {
        // Cleared so that validate picks the first invalid field afresh for this request.
        this.focus = null;

        for (FieldSet set : this.fsList) {
            set.update(props);

            List<Field> fields = set.getFields();
            if (fields == null) {
                continue;
            }

            for (Field field : fields) {
                field.update(props);
            }
        }

        for (Map.Entry<String, ? extends Object> entry : props.entrySet()) {
            String name = entry.getKey();
            Field  fld  = getField(name);
            if (fld == null) {
                setHiddenValue(name, entry.getValue());
            }
        }
    }

    public void bind(IWebContext ctx) throws IOException {
        // Remembered so that the no-argument validate() can use this request's context.
        this.boundContext = ctx;
        bind(toBindings(ctx));
    }

	public FieldSet createFieldset() {
		return new FieldSet();
	}

	public FieldGroup createGroup() {
		return new FieldGroup();
	}

	public Hidden createHidden() {
		return new Hidden();
	}

	public String getAction() {
		return action;
	}

	public List<Field> getAllFields() {
		return getAllFields(null);
	}

	/**
	 * Collects the fields of all field sets in set order, then the hidden fields. A non-null
	 * prefix keeps only objects whose getPrefix equals it. Returns null rather than an empty list
	 * when nothing matches, so callers must check for null.
	 */
	public List<Field> getAllFields(String prefix) {
        List<Field> list = new ArrayList<>();

        for ( FieldSet set : this.fsList ) {
            List<Field> fields = set.getFields();
            if (fields != null) {
                for ( Field field : fields ) {
                    if (prefix != null && !prefix.equals(field.getPrefix())) {
                        continue;
                    }

                    list.add(field);
                }
            }
        }

        for ( Hidden hidden : this.hiddens ) {
            if (prefix != null && !prefix.equals(hidden.getPrefix())) {
                continue;
            }

            list.add(hidden);
        }

        if (list.isEmpty()) {
            return null;
        }

        return list;
	}

	/**
	 * Returns each field set followed directly by its own fields, in order. Hidden fields are left
	 * out, and null is returned when the result is empty.
	 */
	public List <FormObject> getAllFieldsAndFieldsets() {
	    List<FormObject> list = new ArrayList<>();
	    for ( FieldSet set : this.fsList ) {
	        list.add(set);
            List<Field> fields = set.getFields();
            if (fields != null) {
                list.addAll(fields);
            }
        }

        if (list.isEmpty()) {
            return null;
        }

        return list;
    }

	public Boolean getBoolean(String name) {
		return getBoolean(name, null);
	}

	/**
	 * Gives def whenever the lookup yields null, whether because no field has that name or because
	 * Field.getValue returned null.
	 */
	public Boolean getBoolean(String name, Boolean def) {
        Boolean value = getValue(name, Boolean.class);
        return value == null ? def : value;
    }

	public String getEnctype() {
		return enctype;
	}

	public String getEntityId() {
        return entityId;
    }

	/**
	 * Searches the field sets in the order they were added, then the hidden list. The first match
	 * wins, so a field in a set shadows a hidden field of the same name. Returns null when nothing
	 * matches.
	 */
	public Field getField(String name) {
	    for ( FieldSet set : this.fsList ) {
	        Field field = set.getField(name);
	        if (field != null) {
	            return field;
	        }
	    }

	    for ( Hidden hidden : this.hiddens ) {
	        if (name.equals(hidden.getName())) {
	            return hidden;
	        }
	    }

	    return null;
    }

	public FieldSet getFieldset(String name) {
		return this.fsMap.get(name);
	}

	/**
	 * Null when empty; otherwise a read-only view that still reflects later additions.
	 */
	public List<FieldSet> getFieldsets() {
	    if (this.fsList.isEmpty()) {
	        return null;
	    }

		return Collections.unmodifiableList(this.fsList);
	}

	/**
	 * Falls back lazily to the first field when nothing has set a focus. With no fields,
	 * getAllFields returns null, the resulting exception is swallowed and null is returned.
	 */
	public Field getFocus() {
        if (this.focus == null) {
            try {
                this.focus = getAllFields().get(0);
            } catch (Exception e) {
                // Ignore
            }
        }

        return this.focus;
	}

    /**
     * A plain form is its own only form; FormSet overrides this to return its nested forms.
     */
    public List<Form> getForms() {
	    List<Form> list = new ArrayList<Form>();
	    list.add(this);
        return list;
	}

    public FieldGroup getGroup(String name) {
        return this.fgMap.get(name);
    }

    public String getHelpPage() {
		return helpPage;
	}

    public List<Hidden> getHiddens() {
        if (this.hiddens.isEmpty()) {
            return null;
        }

        return Collections.unmodifiableList(this.hiddens);
    }

    public Integer getInteger(String name) {
		return getInteger(name, null);
	}

    public Integer getInteger(String name, Integer def) {
        Integer value = getValue(name, Integer.class);
        return value == null ? def : value;
    }

    public Locale getLocale() {
		return locale;
	}

	public String getMethod() {
	    if (this.method == null) {
	        return "POST";
	    }

	    return this.method;
	}

	@Override
    public String getName() {
        // On the first call, generates form plus the current time in milliseconds and stores it.
        // Later calls, and getId, therefore see the same name.
        String name = super.getName();
        if (name == null) {
            // Generate a name from the current time
            setName("form" + System.currentTimeMillis());
        }

        return super.getName();
    }

    public String getNonEmptyString(String name) {
		return getNonEmptyString(name, null);
	}

    /**
     * Whitespace-only values count as empty: three spaces are trimmed by getString to an empty
     * string, and def is returned instead.
     */
    public String getNonEmptyString(String name, String def) {
        String s = getString(name, def);
        if ("".equals(s)) {
            return def;
        }

        return s;
	}

	public String getNote() {
		return note;
	}

	public String getScript() {
		return script;
	}

	public String getString(String name) {
		return getString(name, null);
	}

	/**
	 * The value is trimmed. def applies only when no text is found, so blank text comes back as an
	 * empty string.
	 */
	public String getString(String name, String def) {
	    String s = getValue(name, String.class);

	    if (s != null) {
	    	s = s.trim();
        }

        return s == null ? def : s;
	}

    /**
     * Delegates to the named field or hidden field; returns null when no object has that name.
     */
    public <T extends Enum<T>> EnumSet<T> getEnumSet( String name, Class<T> clazz ) {
        Field f = getField(name);
        if (f != null) {
        	return f.getEnumSet(clazz);
        }

        return null;
    }

	public <T> List<T> getList(String name, Class<T> clazz) {
        Field f = getField(name);
        if (f != null) {
            return f.getList(clazz);
        }

        return null;
	}

    /**
     * Same as getList with String.class.
     */
    public List<String> getStrings(String name) {
        Field f = getField(name);
        if (f != null) {
            return f.getList(String.class);
        }

        return null;
	}

	public String getTarget() {
		return target;
	}

	public Object getValue(String name) {
        Field f = getField(name);
        if (f != null) {
            return f.getValue();
        }

        return null;
    }

	/**
	 * Asks the field for the value in the requested type with a null default, so a missing field
	 * and a null value both come back as null.
	 */
	public <T> T getValue(String name, Class<T> clazz) {
		Field f = getField(name);
		if (f != null) {
			return f.getValue(clazz, null);
		}

		return null;
	}

	public boolean isAllowAdvancedFilters() {
        return allowAdvancedFilters;
    }

	public boolean isAllowCancel() {
		return allowCancel;
	}

	public boolean isAllowSubmit() {
		return allowSubmit;
	}

	/**
	 * Derived from script rather than stored, so it becomes true on the first non-null setScript.
	 */
	public boolean isHasScript() {
        return this.script != null;
    }

	public boolean isSmallhelp() {
		return smallhelp;
	}

	public boolean isWarnOnUnsavedChanges() {
		return warnOnUnsavedChanges;
	}

	@Override
	protected void printOn(PrintWriter pw, int indent) {
	    // Prints the groups and then the field sets one level deeper than the form, writing none
	    // for an empty section.
	    pw.println("Groups:");
	    if (this.fgList.isEmpty()) {
            indent(pw, indent + 1);
	        pw.println("none");
	    } else {
    	    for ( FieldGroup group : this.fgList ) {
                group.printOn(pw, indent + 1);
    	    }
	    }

	    pw.println("Field Sets:");
        if (this.fsList.isEmpty()) {
            indent(pw, indent + 1);
            pw.println("none");
        } else {
            for ( FieldSet set : this.fsList ) {
                set.printOn(pw, indent + 1);
            }
        }
	}

	/**
	 * Removes the first object with this name, looking in the field sets first and then the hidden
	 * list. Only one hidden entry is removed, so other hidden values that share the name remain.
	 * Returning straight out of the loop after removal means the loop never continues over the
	 * list it has just changed.
	 */
	public boolean removeField(String name) {
        for ( FieldSet set : this.fsList ) {
            Field field = set.getField(name);
            if (field != null) {
                return set.removeField(field);
            }
        }

        for ( Hidden hidden : this.hiddens ) {
            if (name.equals(hidden.getName())) {
                return this.hiddens.remove(hidden);
            }
        }

        return false;
	}

	public boolean removeHidden(Hidden hidden) {
		return this.hiddens.remove(hidden);
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setAllowAdvancedFilters(boolean allowAdvancedFilters) {
        this.allowAdvancedFilters = allowAdvancedFilters;
    }

	public void setAllowCancel(boolean allowCancel) {
		this.allowCancel = allowCancel;
	}

	public void setAllowSubmit(boolean allowSubmit) {
		this.allowSubmit = allowSubmit;
	}

	public void setDisplayed(String name, boolean display) {
	    Field f = getField(name);
        if (f != null) {
            f.setDisplayed(display);
        }
	}

	public void setEnabled(String name, boolean enable) {
	    Field f = getField(name);
        if (f != null) {
            f.setEnabled(enable);
        }
	}

	public void setEnctype(String enctype) {
		this.enctype = enctype;
	}

	public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

	public void setHelpPage(String helpPage) {
		this.helpPage = helpPage;
	}

	/**
	 * Turns a value into one or more hidden fields of the same name. The String[] test must come
	 * before Object[] because a String[] is also an Object[]. String[] elements go in as they are,
	 * while Object[] and Iterable elements pass through coercion, which drops any that become
	 * null. For Options, one hidden field is added per entry of getSelectedValues.
	 */
	private void setHiddenValue(String name, Object value) {

        // Break multi-valued objects into separate hidden fields

        if (value instanceof Options) {
            Options opts = (Options)value;

            for ( String str : opts.getSelectedValues() ) {
                addHidden(new Hidden(name, str));
            }
        } else if (value instanceof String[]) {
            String[] strs = (String[])value;

            for ( String str : strs ) {
                addHidden(new Hidden(name, str));
            }
        } else if (value instanceof Object[]) {
            Object[] objs = (Object[])value;

            for ( Object obj : objs ) {
                addHidden(name, obj);
            }
        } else if (value instanceof Iterable) {
            Iterable<?> objs = (Iterable<?>)value;

            for ( Object obj : objs ) {
                addHidden(name, obj);
            }
        } else {
            addHidden(name, value);
        }
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setNote(String note) {
		this.note = note;
	}

    public void setReadonly(String name, boolean readonly) {
        Field f = getField(name);
        if (f != null) {
            f.setReadonly(readonly);
        }
    }

    public void setRequired(String name, boolean required) {
        Field f = getField(name);
        if (f != null) {
            f.setRequired(required);
        }
    }

    /**
     * Appends rather than replaces: calls with a(); and then b(); leave a();b(). Null is ignored.
     */
    public void setScript(String text) {
	    if (text != null) {
	    	if (this.script == null) {
				this.script = text;
			} else {
	    		this.script += text;
			}
		}
	}

    public void setSmallhelp(boolean smallhelp) {
		this.smallhelp = smallhelp;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	/**
	 * Sets the named field, or creates hidden fields when the name is unknown. A later call with
	 * the same name then finds that hidden field through getField and sets it instead of adding
	 * more.
	 */
	public void setValue(String name, Object value) {
        Field f = getField(name);
        if (f == null) {
            setHiddenValue(name, value);
        } else {
            f.setValue(value);
        }
	}

	public void setVisible(String name, String visible) {
	    Field f = getField(name);
        if (f != null) {
            f.setVisible(visible);
        }
	}

    public void setWarnOnUnsavedChanges(boolean warnOnUnsavedChanges) {
		this.warnOnUnsavedChanges = warnOnUnsavedChanges;
	}

    /*
     * Converts the request parameters to properties.
     */
    private Hashtable<String, Object> toBindings(IWebContext ctx)
            throws IOException {
        // Multipart parts are read first and request parameters are put afterwards, so a parameter
        // overwrites a part of the same name.
        Hashtable<String, Object> props = new Hashtable<>();

        // If multipart content, extract the form parts
        if (ctx.isMultipartContent()) {
            for ( String name : ctx.getPartNames() ) {

                IFormPart part = ctx.getPart(name);

                switch (part.getPartType()) {
                // An uploaded file is read completely into memory and bound as a byte array.
                case FILE:
                    ByteArrayOutputStream os = null;
                    BufferedInputStream   is = null;

                    try {
                        os = new ByteArrayOutputStream();
                        is = new BufferedInputStream(part.getInputStream());

                        FileHelper.copy(os, is);

                        byte[] ar = os.toByteArray();
                        props.put(name, ar);
                    } finally {
                        // Both streams are closed quietly in finally, so a failed copy still
                        // closes the part stream and its original exception is not replaced by a
                        // close failure.
                        if (os != null) {
                            try {os.close();} catch (Exception e) {}
                        }

                        if (is != null) {
                            try {is.close();} catch (Exception e) {}
                        }
                    }

                    break;
                case PARAM:
                    props.put(name, part.getValue());
                    break;
                default:
                    break;
                }
            }
        }

        // Loop through the request parameters

        for ( String name : ctx.getParameterNames() ) {
            String[] vals = ctx.getParameters(name);
            // Parameters with no values are skipped. A single value is bound as a String and
            // several as the whole array; a=1&a=2 binds String[]{"1","2"}, which for a name with
            // no field setHiddenValue splits into two hidden fields.
            if (vals.length == 0) {
                continue;
            }

            if (vals.length == 1) {
                props.put(name, vals[0]);
            } else {
                props.put(name, vals);
            }
        }

        return props;
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Lists only the form-level settings; printOn prints the groups and field sets.
        final StringBuilder builder = new StringBuilder();
        builder.append("Form [action=");
        builder.append(action);
        builder.append(", allowCancel=");
        builder.append(allowCancel);
        builder.append(", allowSubmit=");
        builder.append(allowSubmit);
        builder.append(", enctype=");
        builder.append(enctype);
        builder.append(", focus=");
        builder.append(focus);
        builder.append(", helpPage=");
        builder.append(helpPage);
        builder.append(", locale=");
        builder.append(locale);
        builder.append(", method=");
        builder.append(method);
        builder.append(", note=");
        builder.append(note);
        builder.append(", script=");
        builder.append(script);
        builder.append(", smallhelp=");
        builder.append(smallhelp);
        builder.append(", target=");
        builder.append(target);
        builder.append("]");
        return builder.toString();
    }

	/**
	 * Same as validate(IWebContext) with the context of the last bind(IWebContext), which supplies
	 * the locale-specific messages. Call it after binding the request.
	 */
	public List<Reason> validate() {
		// Fails with IllegalStateException before any bind, because there is no context to supply
		// the messages.
		if (this.boundContext == null) {
			throw new IllegalStateException("Form not bound: " + getName()); //$NON-NLS-1$
		}
		return validate(this.boundContext);
	}

	/**
	 * Validates each field that is enabled, displayed and writable, inside a set that is also
	 * enabled, displayed and writable. A disabled, hidden or read-only set skips all its fields.
	 * Collects one Reason per failing field and returns null, not an empty list, when all pass.
	 */
	public List<Reason> validate(IWebContext ctx) {
        List<Reason> reasons = null;

        for ( FieldSet set : this.fsList ) {
            if ( !set.isEnabled() || !set.isDisplayed() || set.isReadonly() ) {
                continue;
            }

            List<Field> fields = set.getFields();
            if (fields == null) {
                continue;
            }

            for ( Field field : fields ) {
                if ( !field.isEnabled() || !field.isDisplayed() || field.isReadonly() ) {
                    continue;
                }

                Reason reason = field.validate(this, ctx);

                if (reason == null) {
                    continue;
                }

                if (reasons == null) {
                    reasons = new ArrayList<>();
                }

                reasons.add(reason);

                // Only the first failure takes focus, and only when none is set yet. bind clears
                // focus, but a getFocus call between bind and validate will already have set it to
                // the first field.
                if (this.focus == null) {
                    this.focus = field;
                }
            }
        }

        return reasons;
    }
	
	/**
	 * Blanks the value of every field in the field sets whose type is password; hidden fields are
	 * not touched.
	 */
	public void resetPasswordFields() {
        for ( FieldSet set : this.fsList ) {
            List<Field> fields = set.getFields();
            if (fields == null) {
                continue;
            }
            for ( Field field : fields ) {
                if (field != null && field.getType() != null && field.getType().equals("password"))
                	field.setValue("");
            }
        }		
	}
    
}
