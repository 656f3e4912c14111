/*
 * OSGi component that, once its references are satisfied, builds the sample configuration and
 * saves it through the repository. It then hands the configuration to the DeviceService, saves the
 * service's device and starts it. Deactivation stops the device again.
 */
package de.tortavex.trafficos.device.impl;

import de.tortavex.trafficos.device.api.DeviceException;
import de.tortavex.trafficos.device.api.DeviceService;
import de.tortavex.trafficos.tim.runtime.annotation.RequireRuntime;
import de.tortavex.trafficos.model.device.Device;
import de.tortavex.trafficos.model.device.DeviceConfiguration;

import org.eclipse.emf.ecore.resource.ResourceSet;
import org.callera.emf.repository.EMFRepository;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceScope;

@RequireRuntime
@Component(immediate = true)
public class ExampleImpl {

	@Reference(target = "(emf.model.name=device)")
	private ResourceSet resourceSet;
	@Reference(scope = ReferenceScope.PROTOTYPE_REQUIRED)
	private EMFRepository repository;
	@Reference
	private DeviceService deviceService;
	
	@Activate
	public void activate() {
		Device device = deviceService.getDevice();
		DeviceConfiguration config = DeviceDataHelper.createSampleConfiguration();
		repository.save(config);
		deviceService.updateDeviceConfiguration(config);
		repository.save(device);
		// A start failure is only printed, so activation still completes and the component stays
		// active without a running device.
		try {
			deviceService.startDevice();
		} catch (DeviceException e) {
			e.printStackTrace();
		}
	}
	
	@Deactivate
	public void deactivate() {
		// Failures from stopDevice are printed and otherwise ignored.
		try {
			deviceService.stopDevice();
		} catch (DeviceException e) {
			e.printStackTrace();
		}
	}
}
