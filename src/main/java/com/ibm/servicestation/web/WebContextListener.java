package com.ibm.servicestation.web;

/**
 * Listener called once the response of a request has been written, also on redirect and error
 * paths, e.g. to delete temporary download files.
 */
public interface WebContextListener {

	/**
	 * Called after the response has been written.
	 * 
	 * @param ctx the context of the finished request
	 */
	void contextCleanup(IWebContext ctx);
}
