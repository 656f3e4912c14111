/*
 * On activation, rewrites each stored data entry so that its values refer to the output or
 * parameter held by the device configuration the entry names, then saves all configurations and
 * entries back to the repository. Elements are matched by id through DeviceDataHelper against
 * configurations loaded once up front. For the first entry only, output groups with ids sg01, sg02
 * or sg03 also set a fixed position as the location of the matching output. All of this work runs
 * once, inside activate.
 */
package de.tortavex.trafficos.device.impl;

import de.tortavex.trafficos.device.api.DeviceService;
import de.tortavex.trafficos.tim.runtime.annotation.RequireRuntime;
import de.tortavex.trafficos.model.device.DataEntry;
import de.tortavex.trafficos.model.device.DataValue;
import de.tortavex.trafficos.model.device.DeviceConfiguration;
import de.tortavex.trafficos.model.device.Output;
import de.tortavex.trafficos.model.device.OutputGroup;
import de.tortavex.trafficos.model.device.Parameter;
import de.tortavex.trafficos.model.device.Position;
import de.tortavex.trafficos.model.device.TOSDeviceFactory;
import de.tortavex.trafficos.model.device.TOSDevicePackage;

import java.util.List;
import java.util.logging.Logger;

import org.eclipse.emf.ecore.resource.ResourceSet;
import org.callera.emf.repository.EMFRepository;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceScope;

@RequireRuntime
@Component(immediate = true)
public class RefactorDataService {

	
	@Reference(target = "(emf.model.name=device)")
	private ResourceSet resourceSet;	

	/**
	 * Prototype scope gives this component its own repository instance rather than a shared one.
	 */
	@Reference(scope = ReferenceScope.PROTOTYPE_REQUIRED, target = "(repo_id=tos.trafficos)")
	private EMFRepository repository;
	
	@Reference
	private DeviceService deviceService;

	private Logger logger = Logger.getLogger(RefactorDataService.class.getName());
	
	/**
	 * Counts the data entries visited so far; the value is 1 only while the first entry is
	 * handled, and only then are output locations rewritten.
	 */
	private int index = 0;
	
	@Activate
	public void activate() {
	
		logger.info("Activated Refacoring Service");
		
		List<DeviceConfiguration> configs = repository.getAllEObjects(TOSDevicePackage.Literals.DEVICE_CONFIGURATION);
		List<DataEntry> entries =  repository.getAllEObjects(TOSDevicePackage.Literals.DATA_ENTRY);
		
		
		for (DataEntry entry : entries) {
			index++;
			
			String configId = entry.getConfiguration();
			
			// An entry whose configuration id matches no loaded configuration keeps its values
			// unchanged.
			for (DeviceConfiguration config : configs) {

				
				
				if (configId.equals(config.getId())) {
					
					for (DataValue value : entry.getValue()) {
						if (value.getElement() instanceof OutputGroup) {
							OutputGroup og = (OutputGroup) value.getElement();

							
							Output output = DeviceDataHelper.getSignalGroup(og.getId(), config);
							
							Position position = TOSDeviceFactory.eINSTANCE.createPosition();
							
							// A new position is created for each output group value; with any id
							// other than these three, it gets no id, so the check below skips it.
							if (og.getId().equals("sg01")) {
								position.setId("pos_sg01");
								position.setLatitude(50.865205);
								position.setLongitude(12.131940);
							}
							
							if (og.getId().equals("sg02")) {
								position.setId("pos_sg02");
								position.setLatitude(50.8653137);
								position.setLongitude(12.1318810);
							}
							
							if (og.getId().equals("sg03")) {
								position.setId("pos_sg03");
								position.setLatitude(50.8653270);
								position.setLongitude(12.1318270);
							}
							
							// Clearing first replaces the output's location list instead of
							// appending, so only this position remains.
							if (index == 1 && position.getId() != null) {
								output.getLocation().clear();
								output.getLocation().add(position);
								
							}
							
							
							// Points the value at the configuration's own output in place of the
							// group object it held.
							value.setElementRef(output);
						}
						
						
						if (value.getElement() instanceof Parameter) {
							Parameter p = (Parameter) value.getElement();
							
							Parameter param = DeviceDataHelper.getParameter(p.getId(), config);
							
							value.setElementRef(param);
									
						}
						
						
							
					}
					
					
					
					
					
					
				}
				
			}
			
		
		}
		
		// Configurations are saved because location changes land on their outputs; entries are
		// saved afterwards for their new element references.
		for (DeviceConfiguration config : configs) {

			repository.save(config);
		
		}

		for (DataEntry entry : entries) {

			repository.save(entry);
		
		}
		
		
		


		logger.info("Saved");
		
		
		
	}

}
