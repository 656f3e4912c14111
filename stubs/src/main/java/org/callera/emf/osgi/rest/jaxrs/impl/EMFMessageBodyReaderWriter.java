/*
 * Stand-in for the maker's EMF JAX-RS message body reader/writer (org.callera.emf.osgi.rest.jaxrs): a JAX-RS
 * whiteboard extension (default application) reading and writing EObjects as JSON (emfjson-jackson) or XML (XMI).
 * @EMFJSONConfig on the resource method (response) or parameter (request body) sets the JSON type field and date
 * format. A request body without a type field is read as the EClass whose instance class is the parameter type.
 */
package org.callera.emf.osgi.rest.jaxrs.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

import org.callera.emf.osgi.json.impl.EMFJsonResourceFactory;
import org.callera.emf.osgi.json.impl.EMFJsonResourceSet;
import org.callera.emf.osgi.rest.jaxrs.annotation.json.EMFJSONConfig;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.emfjson.jackson.annotations.EcoreTypeInfo;
import org.emfjson.jackson.databind.EMFContext;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.jaxrs.whiteboard.propertytypes.JaxrsExtension;
import org.osgi.service.jaxrs.whiteboard.propertytypes.JaxrsMediaType;
import org.osgi.service.jaxrs.whiteboard.propertytypes.JaxrsName;

@Component(service = { MessageBodyReader.class, MessageBodyWriter.class })
@JaxrsExtension
@JaxrsName("EMFMessageBodyReaderWriter")
@JaxrsMediaType({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_XML })
@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_XML })
@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_XML })
public class EMFMessageBodyReaderWriter implements MessageBodyReader<EObject>, MessageBodyWriter<EObject> {

	private static final Map<Object, Object> SAVE_OPTIONS = Map.of(XMLResource.OPTION_ENCODING, "UTF-8",
			XMLResource.OPTION_PROCESS_DANGLING_HREF, XMLResource.OPTION_PROCESS_DANGLING_HREF_DISCARD);

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return EObject.class.isAssignableFrom(type);
	}

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return EObject.class.isAssignableFrom(type);
	}

	@Override
	public EObject readFrom(Class<EObject> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
		ResourceSet resourceSet = new EMFJsonResourceSet();
		Resource resource = createResource(resourceSet, annotations, mediaType);
		EClass eClass = findEClass(resourceSet, type);
		resource.load(entityStream, eClass == null ? null : Map.of(EMFContext.Attributes.ROOT_ELEMENT, eClass));
		if (resource.getContents().isEmpty()) {
			return null;
		}
		EObject result = resource.getContents().get(0);
		// hand out an object that belongs to no resource, like one created by the caller
		resource.getContents().clear();
		return result;
	}

	@Override
	public void writeTo(EObject object, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
		Resource resource = createResource(new EMFJsonResourceSet(), annotations, mediaType);
		// a copy, so that the entity keeps its own resource and container
		resource.getContents().add(EcoreUtil.copy(object));
		resource.save(entityStream, SAVE_OPTIONS);
	}

	private Resource createResource(ResourceSet resourceSet, Annotation[] annotations, MediaType mediaType) {
		if (mediaType != null && mediaType.getSubtype().contains("xml")) {
			return resourceSet.createResource(URI.createURI("entity.xmi"));
		}
		String typeField = EcoreTypeInfo.PROPERTY;
		String dateFormat = EMFJsonResourceSet.DATE_FORMAT;
		for (Annotation annotation : annotations == null ? new Annotation[0] : annotations) {
			if (annotation instanceof EMFJSONConfig config) {
				typeField = config.typeFieldName();
				dateFormat = config.dateFormat();
			}
		}
		Resource resource = new EMFJsonResourceFactory(typeField, dateFormat).createResource(URI.createURI("entity.json"));
		resourceSet.getResources().add(resource);
		return resource;
	}

	private EClass findEClass(ResourceSet resourceSet, Class<?> type) {
		List<Object> packages = new ArrayList<>(resourceSet.getPackageRegistry().values());
		packages.addAll(new ArrayList<>(EPackage.Registry.INSTANCE.values()));
		for (Object ePackage : packages) {
			if (ePackage instanceof EPackage p) {
				for (EClassifier classifier : p.getEClassifiers()) {
					if (classifier instanceof EClass eClass && eClass.getInstanceClass() == type) {
						return eClass;
					}
				}
			}
		}
		return null;
	}
}
