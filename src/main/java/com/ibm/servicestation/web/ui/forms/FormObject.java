/*
 * Base for every form element: it holds the name, label, descriptions, read-only flag, parent
 * link, and two filter strings that decide whether the element is shown and enabled. update()
 * evaluates those filters as OSGi LDAP-style filters against the bound properties. isDisplayed and
 * isEnabled fall back to the raw filter text when nothing was bound or set. The nested parser
 * subclass renders the same filters as JavaScript constructor calls. The parent chain yields ids
 * and the owning Form.
 */
package com.ibm.servicestation.web.ui.forms;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * Represents an object
 */
public abstract class FormObject implements Cloneable {
    static final String COPYRIGHT =
        "Example Vendor Confidential\n" +
        "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
        "(C) Copyright Example Vendor Ltd. 2011, 2022";

    /*
     * An implementation of FilterParser that prints out the filters
     * as Javascript constructor calls.
     */
    private static class JSFilterParser extends FilterParser {
        /**
         * Collects the JavaScript text as the base parser reports filters and items.
         */
        private StringBuffer out = new StringBuffer();

        public JSFilterParser( String filter ) {
            super( filter );
        }

        @Override
        protected void addItem( String type, String attr, String value, int inx ) {
            // Each simple item becomes new simple('type','attr','value'), preceded by a comma for
            // every item except the first (inx 0) in its list.
            super.addItem( type, attr, value, inx );
            if ( inx > 0 ) {
                out.append(',');
            }
            out.append( String.format( "new simple('%s','%s','%s')", type, attr, value ) );
        }

        @Override
        protected void endFilter( Object handle ) {
            super.endFilter( handle );
            out.append( "))" );
        }

        public String getOutput() {
            return out.toString();
        }

        @Override
        protected Object startFilter( String op, int inx ) {
            // Opens new filter( 'op', new Array( which endFilter closes with two parentheses. A
            // filter holding two items therefore renders as new filter( 'op', new Array( new
            // simple(...),new simple(...))). The returned handle is null.
            super.startFilter( op, inx );
            if ( inx > 0 ) {
                out.append(',');
            }
            out.append( String.format( "new filter( '%s', new Array( ", op ) );
            return null;
        }
    }

    /**
     * Order by label
     */
    public static final Comparator<FormObject> OrderByLabel = new Comparator<FormObject>() {
        public int compare( FormObject o1, FormObject o2 ) {
            // Sorts by label with null labels last. Two nulls compare equal, a null first label
            // gives 1, a null second label gives -1, and otherwise String.compareTo decides.
            int c = 1;
            String l1 = o1.getLabel();
            String l2 = o2.getLabel();

            if ( l1 == null ) {
                if ( l2 == null ) {
                    c = 0;
                }
            } else if ( l2 == null ) {
                c = -1;
            } else {
                c = l1.compareTo( l2 );
            }

            return c;
        }
    };

    protected static void indent(PrintWriter pw, int level) {
        // Two spaces per level.
        for ( int i = 0; i < level; i++ ) {
            pw.print("  ");
        }
    }

    private List<String> descriptions = new ArrayList<>();
    private String enable;
    /**
     * Null until bound or set explicitly. Once non-null, the stored Boolean overrides the filter
     * string in isEnabled and isDisplayed.
     */
    private Boolean isEnabled;
    private Boolean isDisplayed;
    protected String label;   
    private String name;
    private boolean readonly;
    /**
     * Transient, and cleared by clone, so a copy stays detached until setParent is called.
     */
    private transient FormObject parent;
    private String visible;

    protected void buildToString(StringBuilder builder){
    }
    
    private boolean checkBoolean(Boolean boundValue, String filter) {
        // A bound or explicit value wins. Without one, the element counts as true only when there
        // is no filter or the filter is the literal true.
        if ( boundValue == null ) {
            if ( filter == null || "true".equals( filter ) ) {
                return true;
            }
            else {
                return false;
            }
        }

        return boundValue;
    }

    public Object clone() {
        try {
            // Copies via Object.clone and detaches the copy from its parent.
            FormObject mo = (FormObject)super.clone();
            mo.parent = null;
            return mo;
        } catch ( CloneNotSupportedException e ) {
            throw new Error();
        }
    }

    public String getDescription() {
        // The first description added, or null.
        if ( !this.descriptions.isEmpty() ) {
            return this.descriptions.get(0);
        }

        return null;
    }

	public List<String> getDescriptions() {
        if ( this.descriptions.isEmpty() ) {
            return null;
        }

        return this.descriptions;
	}

	public String getEnable() {
        return enable;
	}

	public String getEnableJS() {
        // Renders the enable filter as JavaScript constructor calls. With no filter it returns the
        // text null for direct use in generated script.
        if ( this.enable != null ) {
            JSFilterParser fp = new JSFilterParser(this.enable);
            fp.parse();
            return fp.getOutput();
        }

        return "null";
	}

    /**
     * Gets an Id for this element based on the names of the parents.
     *
     * @return The id
     */
    public final String getId() {
        // Joins ancestor names with underscores, stopping below the Form: an element named port
        // whose parent net sits directly in a Form gets net_port.
        if ( this.parent == null ) {
            return this.name;
        }

        if ( this.parent instanceof Form ) {
            return this.name;
        }

        System.out.println( "Parent is: " + this.parent.getClass().getSimpleName() );

        return this.parent.getId() + '_' + this.name;
    }

	public String getLabel() {
		return label;
	}

	public String getName() {
        return name;
	}

    public FormObject getParent() {
        return parent;
    }

    protected Form getSchema() {
        // Walks up the parent chain to the nearest Form; null when the chain ends without one.
        Form s = null;

        if ( this.parent instanceof Form ) {
            s = (Form)this.parent;
        } else if ( this.parent != null ) {
            s = this.parent.getSchema();
        }

        return s;
    }

	public String getVisible() {
	    return this.visible;
	}

	public String getVisibleJS() {
        if ( this.visible != null ) {
            JSFilterParser fp = new JSFilterParser(this.visible);
            fp.parse();
            return fp.getOutput();
        }

        return "null";
	}

    public boolean isDisplayed() {
        return checkBoolean(this.isDisplayed, this.visible);
    }

	public boolean isEnabled() {
	    return checkBoolean(this.isEnabled, this.enable);
	}

	public boolean isHasDescription() {
	    return !this.descriptions.isEmpty();
	}

	public boolean isHaslabel() {
        return this.label != null;
    }

	public boolean isReadonly() {
	    return this.readonly;
	}

    protected Boolean match( Dictionary<String, Object> props, String filter ) {
	    // The literals true and false short-circuit; anything else is parsed as an OSGi LDAP-style
	    // filter and matched against the properties. Null comes back when there is no filter or
	    // its syntax is invalid, and in the invalid case the message goes to standard error.
	    Boolean b = null;

	    if ( filter != null ) {
            if ( "true".equals( filter ) ) {
	            b = Boolean.TRUE;
	        }
	        else if ( "false".equals( filter ) ) {
	            b = Boolean.FALSE;
	        }
	        else {
	            try {
	                b = FrameworkUtil.createFilter( filter ).match( props );
                }
                catch ( InvalidSyntaxException e ) {
                    System.err.println( e.getMessage() );
                }
	        }
	    }

	    return b;
	}

	public final void printOn( PrintStream ps ) {
		printOn( new PrintWriter( ps, true ) );
	}

    public final void printOn(PrintWriter pw) {
		printOn( pw, 0 );
	}

	protected void printOn(PrintWriter pw, int indent) {
		// Default printing is one indented toString line; Form overrides this to print its
		// children.
		indent(pw, indent);
		pw.println(toString());
	}

	public void setDescription(String text) {
	    // Each non-null call adds another description rather than replacing the last; null is
	    // ignored.
	    if ( text != null ) {
	        this.descriptions.add(text);
	    }
	}

	public void setDisplayed(boolean isDisplayed) {
        this.isDisplayed = isDisplayed;
    }

	public void setEnable(String enable) {
	    this.enable = enable;
	}

	public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void setLabel(String label) {
		this.label = label;
	}

	public void setName( String name ) {
		this.name = name;
	}

	public void setParent( FormObject parent ) {
        this.parent = parent;
    }

	public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

	public void setVisible( String visible ) {
        this.visible = visible;
	}

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName());
        builder.append(" [name=");
        builder.append(this.name);
        builder.append(", label=");
        builder.append(this.label);
        builder.append(", descriptions=");
        builder.append(this.descriptions);
        builder.append(", readonly=");
        builder.append(this.readonly);
        builder.append(", enabled=");
        builder.append(this.isEnabled);
        builder.append(", displayed=");
        builder.append(this.isDisplayed);
        // Subclasses append their own attributes here, before the closing bracket.
        buildToString(builder);
        builder.append("]");
        return builder.toString();
    }

	protected void update( Hashtable<String,Object> props ) {
	    // Replaces any explicit setting with the filter result. A null result, from no filter or
	    // bad syntax, makes isDisplayed and isEnabled fall back to the filter text, so a bad
	    // filter ends up false. For example, visible set to (mode=advanced) with mode bound to
	    // advanced displays the element.
	    this.isDisplayed = match( props, this.visible );
	    this.isEnabled = match( props, this.enable );
    }
}
