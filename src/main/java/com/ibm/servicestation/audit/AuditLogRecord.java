package com.ibm.servicestation.audit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * A record to write to the {@link AuditLog}: severity, message label, bindings, optional exception and nested
 * records.
 */
public class AuditLogRecord {

	private final int severity;
	private final String label;
	private final Object[] bindings;
	private final Throwable throwable;
	/**
	 * The list grows only through addChild or the status constructor. getChildren returns a
	 * read-only view that also shows later additions.
	 */
	private final List<AuditLogRecord> children = new ArrayList<>();

	/**
	 * Turns a status into a record: the status message is the label, its exception the throwable and its
	 * children (of a multi-status) nested records.
	 *
	 * @param status the status, not null
	 */
	public AuditLogRecord(IStatus status) {
		this.severity = status.getSeverity();
		this.label = status.getMessage();
		// A status has no bindings, and its message is used as the label as is.
		this.bindings = new Object[0];
		this.throwable = status.getException();
		IStatus[] kids = status.getChildren();
		// getChildren may return null, and null children are skipped.
		if (kids != null) {
			for (IStatus kid : kids) {
				if (kid != null) {
					children.add(new AuditLogRecord(kid));
				}
			}
		}
	}

	/**
	 * @param severity an IStatus severity
	 * @param label message label
	 * @param bindings values for the placeholders of the message, may be null
	 */
	public AuditLogRecord(int severity, String label, Object[] bindings) {
		this.severity = severity;
		this.label = label;
		// The array is copied, so later changes to the caller's array don't reach the record. The
		// elements themselves are shared.
		this.bindings = (bindings == null) ? new Object[0] : bindings.clone();
		this.throwable = null;
	}

	/**
	 * @param child record to nest below this one
	 */
	public void addChild(AuditLogRecord child) {
		if (child != null) {
			children.add(child);
		}
	}

	public int getSeverity() {
		return severity;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * @return a copy of the bindings, never null
	 */
	public Object[] getBindings() {
		return bindings.clone();
	}

	public Throwable getThrowable() {
		return throwable;
	}

	/**
	 * @return the nested records (read-only)
	 */
	public List<AuditLogRecord> getChildren() {
		return Collections.unmodifiableList(children);
	}
}
