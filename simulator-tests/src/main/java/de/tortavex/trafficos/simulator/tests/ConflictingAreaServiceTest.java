/*
 * Checks that one ConflictingAreaService is registered in the OSGi framework while a mock
 * EMFRepository is present, and that it computes no conflicting areas for an empty intersection
 * but 8 once three outputs are added.
 */
package de.tortavex.trafficos.simulator.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.tortavex.trafficos.model.device.Intersection;
import de.tortavex.trafficos.model.device.Output;
import de.tortavex.trafficos.model.device.Position;
import de.tortavex.trafficos.model.device.TOSDeviceFactory;
import de.tortavex.trafficos.simulator.api.ConflictingAreaService;

import java.util.Hashtable;

import org.callera.core.tests.AbstractOSGiTest;
import org.callera.core.tests.ServiceChecker;
import org.callera.emf.repository.EMFRepository;
import org.junit.Test;
import org.mockito.Mockito;
import org.osgi.framework.FrameworkUtil;

public class ConflictingAreaServiceTest extends AbstractOSGiTest {

	public ConflictingAreaServiceTest() {
		super(FrameworkUtil.getBundle(ConflictingAreaServiceTest.class).getBundleContext());
	}

	@Override
	public void doBefore() {
		// The mock answers every call with Mockito's defaults, such as null or an empty list, and
		// is registered with no properties.
		registerServiceForCleanup(EMFRepository.class, Mockito.mock(EMFRepository.class), new Hashtable<>());
	}

	@Override
	public void doAfter() {
	}

	@Test
	public void testAreas() {
		ServiceChecker<ConflictingAreaService> checker = createCheckerTrackedForCleanUp(ConflictingAreaService.class);
		checker.start();
		assertEquals(1, checker.getCurrentCreateCount(true));
		ConflictingAreaService service = getService(ConflictingAreaService.class);
		Intersection intersection = TOSDeviceFactory.eINSTANCE.createIntersection();
		assertTrue(service.computeConflictingAreas(intersection).isEmpty());
		for (int i = 0; i < 3; i++) {
			Output output = TOSDeviceFactory.eINSTANCE.createOutput();
			output.setId("SG-" + i);
			// SG-0 stays without a location, while SG-1 and SG-2 each get one position at the same
			// coordinates.
			if (i > 0) {
				Position position = TOSDeviceFactory.eINSTANCE.createPosition();
				position.setLatitude(50.92);
				position.setLongitude(11.58);
				output.getLocation().add(position);
			}
			intersection.getOutput().add(output);
		}
		// The same intersection object is passed again, now holding the three outputs.
		assertEquals(8, service.computeConflictingAreas(intersection).size());
	}
}
