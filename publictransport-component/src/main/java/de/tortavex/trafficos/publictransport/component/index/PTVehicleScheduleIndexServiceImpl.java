/*
 * Maintains a Lucene index of vehicle schedules. On activation, a background task clears the index
 * and rebuilds it by streaming every stored schedule from the repository and adding each one.
 * Single index, update and remove calls map a schedule to an index context with the matching
 * action type and hand it to the index. One executor backs the promise factory and is shut down
 * when the component is deactivated.
 */
package de.tortavex.trafficos.publictransport.component.index;

import de.tortavex.trafficos.publictransport.apis.index.PTVehicleScheduleIndexService;
import de.tortavex.trafficos.publictransport.component.helper.PTHelper;
import de.tortavex.trafficos.publictransport.component.index.helper.PTScheduleIndexHelper;
import de.jena.udp.model.trafficos.publictransport.PTVehicleSchedule;
import de.jena.udp.model.trafficos.publictransport.TOSPublicTransportPackage;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.eclipse.emf.ecore.EObject;
import org.callera.emf.repository.EMFRepository;
import org.callera.emf.search.document.EObjectDocumentIndexObjectContext;
import org.callera.search.IndexActionType;
import org.callera.search.document.LuceneIndexService;
import org.osgi.service.component.ComponentServiceObjects;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ServiceScope;
import org.osgi.util.promise.Promise;
import org.osgi.util.promise.PromiseFactory;
import org.osgi.util.pushstream.PushStream;

@Component(immediate = true, name = "PTVehicleScheduleIndexService", service = PTVehicleScheduleIndexService.class, scope = ServiceScope.SINGLETON)
public class PTVehicleScheduleIndexServiceImpl implements PTVehicleScheduleIndexService {

    @Reference(target = "(id=ptschedule)")
    private LuceneIndexService<EObjectDocumentIndexObjectContext> publicTransportIndex;

    @Reference(target = "(repo_id=trafficos.trafficos)", cardinality = ReferenceCardinality.MANDATORY)
    private ComponentServiceObjects<EMFRepository> repositoryServiceObjects;

    @Reference
    private TOSPublicTransportPackage publicTransportPackage;

    /**
     * This pool of four threads runs the promise factory's tasks, including the startup
     * re-indexing task.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(4);

    private PromiseFactory factory = new PromiseFactory(executor);

    private static final Logger LOGGER = Logger.getLogger(PTVehicleScheduleIndexServiceImpl.class.getName());

    @Activate
    public void activate() {
        // The rebuild runs on the factory's executor and not on the activation thread. The latch
        // is never counted down, so await simply waits 100 ms before indexing starts.
        factory.submit(() -> {
            CountDownLatch latch = new CountDownLatch(1);
            latch.await(100, TimeUnit.MILLISECONDS);
            initializeIndex();
            return true;
        }).onSuccess(result -> LOGGER.info("Finished indexing PTVehicleSchedule objects!"))
                .onFailure(failure -> failure.printStackTrace());
    }

    @Deactivate
    public void deactivate() {
        // shutdown() stops new tasks from being accepted but lets a running re-index finish.
        executor.shutdown();
    }

    private Promise<Void> initializeIndex() {
        LOGGER.info("Starting indexing PTVehicleSchedule objects...");
        // Emptying the index first lets every streamed schedule be indexed as ADD without leaving
        // stale documents behind.
        resetIndex();
        // A service obtained from ComponentServiceObjects has to be released with ungetService,
        // which each path below does.
        EMFRepository repository = repositoryServiceObjects.getService();

        PushStream<EObject> pushStream = PTHelper.createPushStream(publicTransportPackage.getPTVehicleSchedule(),
                repository);
        // When no stream is available, there is nothing to index, so the repository is released at
        // once.
        if (pushStream == null) {
            repositoryServiceObjects.ungetService(repository);
            return null;
        }

        // The forEach promise resolves when the stream closes. Each schedule is indexed as a first
        // save because the index was just cleared.
        Promise<Void> resultPromise = pushStream.map(eo -> (PTVehicleSchedule) eo) //
                .forEach(schedule -> indexPTVehicleSchedule(schedule, true));

        // On failure the repository is released in onFailure. On success it is released in the
        // last thenAccept, after the log line.
        return resultPromise.onFailure(failure -> repositoryServiceObjects.ungetService(repository)) //
                .thenAccept(result -> LOGGER.info("Finished indexing PTVehicleSchedule object(s)!")) //
                .thenAccept(result -> repositoryServiceObjects.ungetService(repository));
    }

    @Override
    public void indexPTVehicleSchedule(PTVehicleSchedule schedule, boolean isFirstSave) {
        // The flag picks the action. For example, true maps to ADD and false maps to MODIFY, so an
        // existing document is updated instead of duplicated.
        EObjectDocumentIndexObjectContext context = PTScheduleIndexHelper.mapPTVehicleSchedule(schedule,
                isFirstSave ? IndexActionType.ADD : IndexActionType.MODIFY);
        publicTransportIndex.handleContextSync(context);
    }

    @Override
    public void deletePTVehicleSchedule(PTVehicleSchedule schedule) {
        // The same mapping as indexing is used here, but with REMOVE, so the context identifies
        // the document to delete.
        EObjectDocumentIndexObjectContext context = PTScheduleIndexHelper.mapPTVehicleSchedule(schedule,
                IndexActionType.REMOVE);
        publicTransportIndex.handleContextSync(context);
    }

    public void resetIndex() {
        try {
            // The index is cleared only while its writer is open. The commit makes the deleteAll
            // take effect in the stored index.
            if (publicTransportIndex.getIndexWriter().isOpen()) {
                publicTransportIndex.getIndexWriter().deleteAll();
                publicTransportIndex.commit();
        }
        } catch (IOException e) {
            // The error is logged and not rethrown, so initializeIndex goes on indexing on top of
            // whatever the index still holds.
            LOGGER.severe(new StringBuilder("Could not delete PTVehicleSchedule index ").append(e).toString());
        }
    }

}
