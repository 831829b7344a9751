package com.ibm.servicestation.model;

/**
 * Marker interface under which each configured model source (a discovery server the appliance
 * can be linked to) is registered as a service. It has no methods: the source is described by
 * the service properties <code>service.pid</code>, <code>source.name</code>,
 * <code>source.host</code>, <code>source.port</code> (Integer), <code>source.userid</code>,
 * <code>source.password</code>, <code>source.enabled</code> (Boolean), <code>source.mode</code>
 * and <code>source.type</code>.
 */
public interface IModelApiProvider {
}
