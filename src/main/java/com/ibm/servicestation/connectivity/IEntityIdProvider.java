package com.ibm.servicestation.connectivity;

/**
 * Service that manages the entity id under which the appliance is registered with the remote
 * support connection.
 */
public interface IEntityIdProvider {

	/**
	 * Obtains an entity id.
	 *
	 * @param force true to request a new id even if one is already known
	 * @return the entity id, or null if none could be obtained
	 */
	String createEntityId(boolean force);

	/**
	 * Forgets the entity id of the appliance.
	 *
	 * @return true if the id was deleted
	 */
	boolean deleteEntityId();
}
