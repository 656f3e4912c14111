/*
 * Persists and looks up public transport lines and data entries through an EMF query repository
 * injected by OSGi Declarative Services. The save methods check their input, hand the object to
 * the repository and return the same instance. The lookups pass the line's EClass from the
 * injected package so that the repository knows which type to load. The service is
 * prototype-scoped, so each consumer gets its own component instance.
 */
package de.tortavex.trafficos.publictransport.component;

import de.tortavex.trafficos.apis.PublicTransportService;
import de.jena.udp.model.trafficos.common.TOSCommonPackage;
import de.jena.udp.model.trafficos.publictransport.PublicTransportDataEntry;
import de.jena.udp.model.trafficos.publictransport.PublicTransportLine;
import de.jena.udp.model.trafficos.publictransport.TOSPublicTransportPackage;

import java.util.Objects;

import org.callera.emf.repository.query.QueryRepository;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceScope;
import org.osgi.service.component.annotations.ServiceScope;

@Component(name="PublicTransportService", scope=ServiceScope.PROTOTYPE)
public class PublicTransportServiceImpl implements PublicTransportService {

    /**
     * Only a repository registered with repo_id test.test satisfies this reference;
     * PROTOTYPE_REQUIRED means that service must itself be prototype-scoped, giving this component
     * its own repository instance.
     */
    @Reference(target="(repo_id=test.test)", scope=ReferenceScope.PROTOTYPE_REQUIRED)
    QueryRepository repo;
    @Reference
    TOSPublicTransportPackage publicTransportPackage;
    @Reference
    TOSCommonPackage commonPackage;
    
	@Override
	public PublicTransportLine savePublicTransportLine(PublicTransportLine publicTransportLine) {
		Objects.requireNonNull(publicTransportLine, "Canno save null PublicTransportLine!");
		// Lines must carry an id before saving, since getPublicTransportLineById finds them by
		// that id.
		Objects.requireNonNull(publicTransportLine.getId(), "Cannot save PublicTransportLine with null id!");
		repo.save(publicTransportLine);
		return publicTransportLine;
	}

	@Override
	public PublicTransportLine getPublicTransportLineById(String publicTransportLineId) {
		Objects.requireNonNull(publicTransportLineId, "Cannot retrieve PublicTransportLine by null id!");
    	return (PublicTransportLine) repo.getEObject(publicTransportPackage.getPublicTransportLine(), publicTransportLineId);
	}

	@Override
	public PublicTransportLine getPublicTransportLineByName(String publicTransportLineName) {
		Objects.requireNonNull(publicTransportLineName, "Cannot retrieve PublicTransportLine by null name!");
    	// Queries the common name attribute against the given name and casts the result to a
    	// single line; the repository decides which match is returned when several lines share a
    	// name.
    	return (PublicTransportLine) repo.getEObjectByQuery(publicTransportPackage.getPublicTransportLine(), repo.createQueryBuilder().column(commonPackage.getIdNameElement_Name()).simpleValue(publicTransportLineName).build(), null);
	}

	@Override
	public PublicTransportDataEntry saveDataEntry(PublicTransportDataEntry dataEntry) {
		Objects.requireNonNull(dataEntry, "Canno save null PublicTransportDataEntry!");
		// Unlike lines, data entries are saved without an id check.
		repo.save(dataEntry);
		return dataEntry;
	}

}
