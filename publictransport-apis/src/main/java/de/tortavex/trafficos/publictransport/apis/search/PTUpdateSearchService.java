/*
 * Search-side counterpart that returns the model-level PTUpdate, not the API Update, for the same
 * module id and value-type pair; also an OSGi provider type.
 */
package de.tortavex.trafficos.publictransport.apis.search;

import de.jena.udp.model.trafficos.publictransport.PTUpdate;
import de.jena.udp.model.trafficos.publictransport.PTUpdateValueType;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Interface to search for updates
 */
@ProviderType
public interface PTUpdateSearchService {

    PTUpdate getLatestUpdateByType(String moduleId, PTUpdateValueType type);

}
