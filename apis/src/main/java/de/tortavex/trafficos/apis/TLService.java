/*
 * Defines an OSGi service contract for saving TLModule objects, singly or several at once, and
 * looking them up by id.
 */
package de.tortavex.trafficos.apis;

import de.jena.udp.model.trafficos.trafficlight.TLModule;

import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface TLService {

    public TLModule saveTLModule(TLModule tlModule);

    public List<TLModule> saveTLModules(TLModule... tlModules);

    public List<TLModule> getTLModulesById(String... ids);
}
