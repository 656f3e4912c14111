/*
 * Stand-in for the maker's MongoDB EMF repository (org.callera.emf.repository.EMFRepository, QueryRepository):
 * every saved object is one XMI file <data.folder>/<EClass name>/<id>.xmi, so the data survives a restart.
 * References between saved objects are stored as links to the other object's file and resolve on access.
 * Setting "data.folder": component property, else framework property, else data/repository under the working
 * directory. One prototype-scope service carries every repo_id the program targets.
 */
package org.callera.emf.repository.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.callera.emf.repository.EMFRepository;
import org.callera.emf.repository.query.IQuery;
import org.callera.emf.repository.query.IQueryBuilder;
import org.callera.emf.repository.query.QueryRepository;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLParserPoolImpl;
import org.callera.stubs.Settings;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component(name = "EMFRepository", scope = ServiceScope.PROTOTYPE, service = { EMFRepository.class, QueryRepository.class },
		property = { "repo_id=tos.trafficos", "repo_id=timRSA" })
public class FileEMFRepository implements QueryRepository {

	private static final Logger logger = Logger.getLogger(FileEMFRepository.class.getName());
	private static final Map<Object, Object> LOAD_OPTIONS = Map.of(XMLResource.OPTION_USE_PARSER_POOL, new XMLParserPoolImpl(),
			XMLResource.OPTION_DEFER_IDREF_RESOLUTION, Boolean.TRUE);
	private static final Map<Object, Object> SAVE_OPTIONS = Map.of(XMLResource.OPTION_ENCODING, "UTF-8",
			XMLResource.OPTION_PROCESS_DANGLING_HREF, XMLResource.OPTION_PROCESS_DANGLING_HREF_RECORD);
	private Path folder;

	@Activate
	void activate(BundleContext context, Map<String, Object> properties) {
		folder = Paths.get(Settings.get(context, properties, "data.folder", "data/repository")).toAbsolutePath();
		logger.fine(String.format("[%s] EMF repository in %s", properties.get("component.id"), folder));
	}

	@Override
	public void save(EObject object) {
		EClass eClass = object.eClass();
		String id = getId(object);
		if (id == null) {
			id = UUID.randomUUID().toString();
			EAttribute idAttribute = idAttribute(eClass);
			if (idAttribute != null && idAttribute.getEAttributeType().getInstanceClass() == String.class) {
				object.eSet(idAttribute, id);
			}
		}
		URI uri = uri(eClass, id);
		Resource resource = object.eResource();
		if (object.eContainer() != null || resource != null && !uri.equals(resource.getURI())) {
			// contained in another object or in someone else's resource: store a copy
			resource = createResourceSet().createResource(uri);
			resource.getContents().add(EcoreUtil.copy(object));
		} else if (resource == null) {
			// the object now lives in its file's resource, so objects saved later can refer to it
			resource = createResourceSet().createResource(uri);
			resource.getContents().add(object);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			resource.save(out, SAVE_OPTIONS);
			Path file = file(eClass, id);
			Files.createDirectories(file.getParent());
			Path tmp = Files.createTempFile(file.getParent(), "save", ".tmp");
			Files.write(tmp, out.toByteArray());
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new IllegalStateException(String.format("[%s] Cannot save %s", id, eClass.getName()), e);
		}
	}

	@Override
	public EObject getEObject(EClass eClass, String id) {
		Path file = file(eClass, id);
		return Files.exists(file) ? load(createResourceSet(), file) : null;
	}

	@Override
	public <T extends EObject> List<T> getAllEObjects(EClass eClass) {
		return getEObjectsByQuery(eClass, null, null);
	}

	@Override
	public void delete(EObject object) {
		String id = getId(object);
		try {
			if (id != null) {
				Files.deleteIfExists(file(object.eClass(), id));
			}
		} catch (IOException e) {
			throw new IllegalStateException(String.format("[%s] Cannot delete %s", id, object.eClass().getName()), e);
		}
	}

	@Override
	public IQueryBuilder createQueryBuilder() {
		return new Query();
	}

	/** The options (e.g. COLLECTION_PARTITION_EXTENSION of the database) have no meaning for files. */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends EObject> List<T> getEObjectsByQuery(EClass eClass, IQuery query, Map<?, ?> options) {
		List<T> result = new ArrayList<>();
		Path dir = folder.resolve(eClass.getName());
		if (!Files.isDirectory(dir)) {
			return result;
		}
		// one resource set for all, so objects they refer to are loaded once
		ResourceSet resourceSet = createResourceSet();
		try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.xmi")) {
			for (Path file : files) {
				EObject object = load(resourceSet, file);
				if (object != null && (query == null || ((Query) query).matches(object))) {
					result.add((T) object);
				} else if (object != null) {
					resourceSet.getResources().remove(object.eResource());
				}
			}
		} catch (IOException e) {
			logger.warning(String.format("[%s] Cannot list %s: %s", eClass.getName(), dir, e));
		}
		return result;
	}

	@Override
	public EObject getEObjectByQuery(EClass eClass, IQuery query, Map<?, ?> options) {
		List<EObject> result = getEObjectsByQuery(eClass, query, options);
		return result.isEmpty() ? null : result.get(0);
	}

	@Override
	public void dispose() {
		// nothing is held between calls
	}

	private EObject load(ResourceSet resourceSet, Path file) {
		Resource resource = resourceSet.createResource(URI.createFileURI(file.toString()));
		try {
			resource.load(LOAD_OPTIONS);
			return resource.getContents().isEmpty() ? null : resource.getContents().get(0);
		} catch (IOException e) {
			logger.warning(String.format("[%s] Cannot load: %s", file, e.getMessage()));
			resourceSet.getResources().remove(resource);
			return null;
		}
	}

	private ResourceSet createResourceSet() {
		ResourceSetImpl resourceSet = new ResourceSetImpl();
		resourceSet.setURIResourceMap(new HashMap<>());
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
		return resourceSet;
	}

	private String getId(EObject object) {
		EAttribute idAttribute = idAttribute(object.eClass());
		Object value = idAttribute == null ? null : object.eGet(idAttribute);
		if (value != null && !value.toString().isEmpty()) {
			return value.toString();
		}
		// without an id attribute, an object loaded from or saved to its file keeps that file
		Resource resource = object.eResource();
		if (idAttribute == null && resource != null && object.eContainer() == null) {
			String name = resource.getURI().trimFileExtension().lastSegment();
			return resource.getURI().equals(uri(object.eClass(), name)) ? name : null;
		}
		return null;
	}

	private static EAttribute idAttribute(EClass eClass) {
		if (eClass.getEIDAttribute() != null) {
			return eClass.getEIDAttribute();
		}
		return eClass.getEStructuralFeature("id") instanceof EAttribute id && !id.isMany() ? id : null;
	}

	private Path file(EClass eClass, String id) {
		return folder.resolve(eClass.getName()).resolve(id + ".xmi");
	}

	private URI uri(EClass eClass, String id) {
		return URI.createFileURI(file(eClass, id).toString());
	}

	/** A query on one column with a simple value (equality) or a range; also its builder. */
	static class Query implements IQueryBuilder, IQuery {

		private EStructuralFeature column;
		private Object value;
		private boolean range;
		private Object start;
		private Object end;
		private boolean startInclusive;
		private boolean endInclusive;

		@Override
		public IQueryBuilder column(EStructuralFeature column) {
			this.column = column;
			return this;
		}

		@Override
		public IQueryBuilder simpleValue(Object value) {
			this.value = value;
			return this;
		}

		@Override
		public IQueryBuilder rangeQuery() {
			range = true;
			return this;
		}

		@Override
		public IQueryBuilder startValue(Object value, boolean inclusive) {
			range = true;
			start = value;
			startInclusive = inclusive;
			return this;
		}

		@Override
		public IQueryBuilder endValue(Object value, boolean inclusive) {
			range = true;
			end = value;
			endInclusive = inclusive;
			return this;
		}

		@Override
		public IQuery build() {
			return this;
		}

		boolean matches(EObject object) {
			if (column == null) {
				return true;
			}
			if (!object.eClass().getEAllStructuralFeatures().contains(column)) {
				return false;
			}
			Object v = object.eGet(column);
			Collection<?> values = v instanceof Collection<?> c ? c : Collections.singleton(v);
			return values.stream().anyMatch(x -> range ? inRange(x) : compare(x, value) == 0);
		}

		private boolean inRange(Object x) {
			if (x == null) {
				return false;
			}
			int s = start == null ? 1 : compare(x, start);
			int e = end == null ? -1 : compare(x, end);
			return (s > 0 || s == 0 && startInclusive) && (e < 0 || e == 0 && endInclusive);
		}

		@SuppressWarnings("unchecked")
		private static int compare(Object a, Object b) {
			if (a == null || b == null) {
				return a == b ? 0 : a == null ? -1 : 1;
			}
			a = a instanceof Date d ? Long.valueOf(d.getTime()) : a;
			b = b instanceof Date d ? Long.valueOf(d.getTime()) : b;
			if (a instanceof Number n && b instanceof Number m) {
				return Double.compare(n.doubleValue(), m.doubleValue());
			}
			if (a instanceof Comparable && a.getClass() == b.getClass()) {
				return ((Comparable<Object>) a).compareTo(b);
			}
			return a.toString().compareTo(b.toString());
		}
	}
}
