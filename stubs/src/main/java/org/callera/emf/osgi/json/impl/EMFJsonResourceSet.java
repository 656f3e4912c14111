/*
 * Stand-in for the maker's ResourceSet service of the EMF OSGi support (org.callera.emf.osgi) configured with the
 * EMFJson resource configurator: a prototype-scope ResourceSet knowing the device and tim models, whose *.json
 * resources hand on to emfjson-jackson (EMFJsonResourceFactory) and whose other resources are XMI.
 */
package org.callera.emf.osgi.json.impl;

import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.emfjson.jackson.annotations.EcoreTypeInfo;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

import de.tortavex.trafficos.model.device.TOSDevicePackage;
import de.tortavex.traffics.tim.rest.model.tim.TimRestPackage;

@Component(service = ResourceSet.class, scope = ServiceScope.PROTOTYPE,
		property = { "emf.model.name=device", "emf.resource.configurator.name=EMFJson" })
public class EMFJsonResourceSet extends ResourceSetImpl {

	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	public EMFJsonResourceSet() {
		getPackageRegistry().put(TOSDevicePackage.eNS_URI, TOSDevicePackage.eINSTANCE);
		getPackageRegistry().put(TimRestPackage.eNS_URI, TimRestPackage.eINSTANCE);
		getResourceFactoryRegistry().getExtensionToFactoryMap().put("json", new EMFJsonResourceFactory(EcoreTypeInfo.PROPERTY, DATE_FORMAT));
		getResourceFactoryRegistry().getExtensionToFactoryMap().put("xmi", new XMIResourceFactoryImpl());
		getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
	}
}
