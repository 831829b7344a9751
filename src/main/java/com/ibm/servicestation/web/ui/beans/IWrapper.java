/*
 * Declares a generic contract for beans that hold one model object of type T, which is stored
 * through a setter and read back through a getter.
 */
package com.ibm.servicestation.web.ui.beans;

/**
 * Bean wrapping interface.
 */
public interface IWrapper<T> {

	public static final String COPYRIGHT = 
		"Acme Example Confidential\n" +
		"Technical Support Appliance Version 2 Release 11 Modification 0\n" +
		"(C) Copyright Acme Example 2011, 2022";

	
	public void setWrapped(final T wrapped);
	
	public T getWrapped();

}
