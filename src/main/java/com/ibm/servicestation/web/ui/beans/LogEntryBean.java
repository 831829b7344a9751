/*
 * Presents one audit log entry to the UI by delegating to a wrapped entry. It adds text forms of
 * the creation time, the severity and any attached throwable. The wrapped entry can be swapped
 * through setWrapped, which lets LogEntryIterator reuse a single bean as a cursor. Child entries
 * are exposed as such an iterator.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.audit.IAuditLogConstants;
import com.ibm.servicestation.audit.IAuditLogEntry;
import com.ibm.servicestation.utils.DateTimeFormat;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.osgi.util.NLS;

public class LogEntryBean implements IAuditLogConstants
{

    static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022"; //$NON-NLS-1$

    private IAuditLogEntry wrapped;

    /**
     * Leaves wrapped null. setWrapped must be called before any getter except toString.
     */
    public LogEntryBean()
    {

    }

    public LogEntryBean( IAuditLogEntry wrapped )
    {
        this.wrapped = wrapped;
    }

    /**
     * Returns null, not an empty iterator, when the entry has no children.
     */
    public LogEntryIterator getChildren()
    {
        IAuditLogEntry[] kids = wrapped.getChildren();
        if ( kids != null )
        {
            return new LogEntryIterator( kids );
        }
        return null;
    }

    public CommentsBean getComments()
    {
        return new CommentsBean();
    }

    public String getCreated()
    {
        return DateTimeFormat.Compact.format( wrapped.getCreated() );
    }

    public String getId()
    {
        return wrapped.getId();
    }

    public String getMessage()
    {
        return wrapped.getMessage();
    }

    public String getLabel()
    {
        return wrapped.getLabel();
    }

    public Object[] getBidings()
    {
        return wrapped.getBindings();
    }

    public int getSeverity()
    {
        return wrapped.getSeverity();
    }

    /**
     * Maps the severity codes 0, 1, 2, 4 and 8 to labels. NLS.bind puts the number into "{0}", so
     * severity 3 gives "Unknown (3)"; the fixed labels contain no placeholder and pass through
     * unchanged.
     */
    public String getSeverityText()
    {
        String msg = null;
        int state = getSeverity();
        switch (state)
        {
            case 0:
                msg = "OK";
                break;
            case 1:
                msg = "Info";
                break;
            case 2:
                msg = "Warning";
                break;
            case 4:
                msg = "Error";
                break;
            case 8:
                msg = "Canceled";
                break;
            default:
                msg = "Unknown ({0})";
                break;
        }
        return NLS.bind( msg, Integer.valueOf( state ) );
    }

    public Throwable getThrowable()
    {
        return wrapped.getThrowable();
    }

    /**
     * Prints the full trace into an in-memory buffer and returns it as one string, or null when no
     * throwable is attached.
     */
    public String getStackTrace()
    {
        Throwable t = getThrowable();
        if ( t != null )
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter( sw, true );
            t.printStackTrace( pw );
            pw.close();
            return sw.toString();
        }
        return null;
    }

    public void setWrapped( IAuditLogEntry wrapped )
    {
        this.wrapped = wrapped;
    }

    @Override
    public String toString()
    {
        if ( wrapped != null )
        {
            return wrapped.toString();
        }
        return super.toString();
    }
}
