/*
 * OSGi provider-type contract that returns an API-model Update chosen by module id and
 * PTUpdateValueType; consumers call it, providers implement it.
 */
package de.tortavex.trafficos.publictransport.apis;

import de.jena.udp.model.trafficos.publictransport.PTUpdateValueType;
import de.jena.udp.model.trafficos.publictransport_api.Update;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Interface to get updates from the API
 */
@ProviderType
public interface PTApiUpdateService {

    Update getLatestUpdateByType(String moduleId, PTUpdateValueType type);

}
