package com.ibm.servicestation.web;

/**
 * Constants shared by the web framework and its controllers. Kept minimal, since controllers also
 * implement other constant interfaces and a shared name would make unqualified uses ambiguous.
 */
public interface IWebConstants {

	/**
	 * Layout name that renders a view without the surrounding page layout.
	 */
	String NO_LAYOUT = "NO_LAYOUT"; //$NON-NLS-1$
}
