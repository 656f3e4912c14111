/*
 * Registers the rsa model with EMF registries as an OSGi component that is offered both as a
 * package configurator and as a resource factory configurator. The configure methods add entries
 * under the "xml" extension, the "rsa#1.0" content type and the namespace URI, and each
 * unconfigure method removes the same keys.
 */
package org.callera.rsa.model.rsa.configuration;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.callera.emf.osgi.EPackageConfigurator;
import org.callera.emf.osgi.ResourceFactoryConfigurator;
import org.callera.emf.osgi.annotation.EMFModel;
import org.callera.emf.osgi.annotation.provide.ProvideEMFModel;
import org.callera.emf.osgi.annotation.provide.ProvideEMFResourceConfigurator;
import org.callera.emf.osgi.annotation.require.RequireEMF;
import org.callera.rsa.model.rsa.RSAPackage;
import org.callera.rsa.model.rsa.util.RSAResourceFactoryImpl;
import org.osgi.service.component.annotations.Component;

@Component(name="RSAConfigurator", service= { EPackageConfigurator.class, ResourceFactoryConfigurator.class})
@EMFModel(
	emf_model_name="rsa", emf_model_nsURI="http://www.osgi.org/xmlns/rsa/v1.0.0", emf_model_version="1.0"
	)
@RequireEMF
@ProvideEMFModel(
	name="rsa", nsURI="http://www.osgi.org/xmlns/rsa/v1.0.0", version="1.0"
	)
@ProvideEMFResourceConfigurator(name="rsa", contentType="rsa#1.0", fileExtension="xml", version="1.0")
public class RSAConfigurationComponent implements EPackageConfigurator, ResourceFactoryConfigurator {
	
	@Override
	public void configureResourceFactory(Resource.Factory.Registry result) {
		// Map.put replaces any factory already held for "xml" in this registry, and each key gets
		// its own new factory instance.
		result.getExtensionToFactoryMap().put("xml", new RSAResourceFactoryImpl());
		result.getContentTypeToFactoryMap().put("rsa#1.0", new RSAResourceFactoryImpl());
	}
	
	@Override
	public void unconfigureResourceFactory(Resource.Factory.Registry result) {
		// Removal is by key, so whatever factory is then mapped to "xml" is dropped, even if
		// another configurator put it there.
		result.getExtensionToFactoryMap().remove("xml");
		result.getContentTypeToFactoryMap().remove("rsa#1.0");
	}
	
	@Override
	public void configureEPackage(org.eclipse.emf.ecore.EPackage.Registry result) {
		// This key must match the URI removed in unconfigureEPackage, or unregistering leaves the
		// package behind.
		result.put("http://www.osgi.org/xmlns/rsa/v1.0.0", RSAPackage.eINSTANCE);
	}

	@Override
	public void unconfigureEPackage(org.eclipse.emf.ecore.EPackage.Registry registry) {
		registry.remove("http://www.osgi.org/xmlns/rsa/v1.0.0");
	}

}
