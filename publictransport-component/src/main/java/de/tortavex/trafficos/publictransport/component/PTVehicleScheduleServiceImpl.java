/*
 * Stores vehicle schedules in a repository and keeps the schedule search index in step with them.
 * For each schedule saved, it first checks whether this is a first save, then writes the schedule,
 * then passes it to the index service as an add or a modify. Lookup by id reads from the same
 * repository using the schedule type from the package.
 */
package de.tortavex.trafficos.publictransport.component;

import de.tortavex.trafficos.publictransport.apis.PTVehicleScheduleService;
import de.tortavex.trafficos.publictransport.apis.index.PTVehicleScheduleIndexService;
import de.tortavex.trafficos.publictransport.component.helper.PTHelper;
import de.jena.udp.model.trafficos.publictransport.PTVehicleSchedule;
import de.jena.udp.model.trafficos.publictransport.TOSPublicTransportPackage;

import java.util.Objects;

import org.callera.emf.repository.query.QueryRepository;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceScope;
import org.osgi.service.component.annotations.ServiceScope;

@Component(name = "PTVehicleScheduleService", service = PTVehicleScheduleService.class, scope = ServiceScope.PROTOTYPE)
public class PTVehicleScheduleServiceImpl implements PTVehicleScheduleService {

    /**
     * Prototype-required scope gives each instance of this prototype service its own repository
     * object for the given repo_id.
     */
    @Reference(target = "(repo_id=trafficos.trafficos)", scope = ReferenceScope.PROTOTYPE_REQUIRED)
    QueryRepository repo;

    @Reference
    TOSPublicTransportPackage publicTransportPackage;

    @Reference
    PTVehicleScheduleIndexService indexService;

    @Override
    public void savePTVehicleSchedule(PTVehicleSchedule... schedules) {
        // A null element throws partway through, and schedules earlier in the array stay saved and
        // indexed.
        for (PTVehicleSchedule schedule : schedules) {
            Objects.requireNonNull(schedule, "Cannot save null PTVehicleSchedule");

            // This is checked before repo.save so that it reflects the state before this write,
            // which is what decides between an ADD and a MODIFY index action.
            boolean isFirstSave = PTHelper.isFirstSave(schedule, publicTransportPackage.getPTVehicleSchedule(), repo);
            repo.save(schedule);
            indexService.indexPTVehicleSchedule(schedule, isFirstSave);
        }
    }

    @Override
    public PTVehicleSchedule getPTVehicleSchedule(String scheduleId) {
        Objects.requireNonNull(scheduleId, "Cannot retrieve PTVehicleSchedule with null id");

        // The repository returns a generic EObject, which is cast to the schedule type requested
        // by the class argument.
        return (PTVehicleSchedule) repo.getEObject(publicTransportPackage.getPTVehicleSchedule(), scheduleId);
    }

}
