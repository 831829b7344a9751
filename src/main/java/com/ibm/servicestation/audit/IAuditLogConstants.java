package com.ibm.servicestation.audit;

/**
 * Constants of the audit log; currently an empty marker implemented by the UI controllers.
 */
public interface IAuditLogConstants {
	// no constants
}
