package com.ibm.servicestation.model;

/**
 * Administration of the link between the appliance and one of the model sources registered as
 * {@link IModelApiProvider} services. Sources are identified by their service PID.
 */
public interface IModelApiAdmin {

	/**
	 * @return the PID of the source that is currently linked, or null when none is linked
	 */
	String getLinkedProviderPID();

	/**
	 * Links the source with the given PID, replacing the current link.
	 *
	 * @param pid the PID of the source to link
	 * @return the PID of the source that was linked before, or null when none was
	 */
	String setLinkedProviderPID(String pid);

	/**
	 * Removes the link to the source with the given PID; nothing happens when that source is
	 * not the linked one.
	 *
	 * @param pid the PID of the source to unlink
	 */
	void setUnlinkedProviderPID(String pid);
}
