/*
 * Part of the stand-in for the maker's EMF JSON support (org.callera.emf.osgi.json): a resource factory whose
 * resources hand on to org.emfjson:emfjson-jackson. The type field and the date format are set per factory; the
 * save option "OPTION_SERIALIZE_DEFAULT_VALUE" (Boolean.TRUE) also writes attributes holding their default value.
 * A payload that does not load (not JSON, wrong shape, unknown type) fails with an IOException, as EMF's XMI does.
 */
package org.callera.emf.osgi.json.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;
import org.emfjson.jackson.annotations.EcoreTypeInfo;
import org.emfjson.jackson.databind.EMFContext;
import org.emfjson.jackson.module.EMFModule;
import org.emfjson.jackson.resource.JsonResource;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.util.JsonParserDelegate;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.ReferenceType;
import com.fasterxml.jackson.databind.type.TypeBindings;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.LRUMap;

public class EMFJsonResourceFactory extends ResourceFactoryImpl {

	public static final String OPTION_SERIALIZE_DEFAULT_VALUE = "OPTION_SERIALIZE_DEFAULT_VALUE";
	private static final Map<String, ObjectMapper> MAPPERS = new ConcurrentHashMap<>();
	private final String typeField;
	private final String dateFormat;

	public EMFJsonResourceFactory(String typeField, String dateFormat) {
		this.typeField = typeField;
		this.dateFormat = dateFormat;
	}

	private ObjectMapper mapper(boolean defaultValues) {
		return MAPPERS.computeIfAbsent(typeField + "|" + dateFormat + "|" + defaultValues, k -> {
			EMFModule module = new EMFModule();
			module.setTypeInfo(new EcoreTypeInfo(typeField));
			module.configure(EMFModule.Feature.OPTION_SERIALIZE_DEFAULT_VALUE, defaultValues);
			ObjectMapper mapper = new ObjectMapper();
			mapper.setDateFormat(new SimpleDateFormat(dateFormat));
			mapper.setTimeZone(TimeZone.getDefault());
			mapper.setTypeFactory(new TypeFactory(new LRUMap<>(16, 200)) {

				private static final long serialVersionUID = 1L;

				// emfjson-jackson 1.3.0 asks for reference types of non-generic classes, which Jackson 2.10+ refuses
				@Override
				public JavaType constructReferenceType(Class<?> rawType, JavaType referredType) {
					return ReferenceType.construct(rawType, TypeBindings.emptyBindings(), null, null, referredType);
				}
			});
			return mapper.registerModule(module);
		});
	}

	@Override
	public Resource createResource(URI uri) {
		return new JsonResource(uri, mapper(false)) {

			@Override
			protected void doLoad(InputStream inputStream, Map<?, ?> options) throws IOException {
				ObjectMapper mapper = mapper(false);
				// emfjson-jackson 1.3.0 reads past the end for ever where a payload has no object it expects (e.g. [1])
				JsonParser parser = new JsonParserDelegate(mapper.createParser(inputStream)) {

					@Override
					public JsonToken nextToken() throws IOException {
						JsonToken token = super.nextToken();
						if (token == null) {
							throw new IOException("Unexpected end of the JSON payload");
						}
						return token;
					}
				};
				try {
					mapper.reader().with(EMFContext.from(options == null ? Collections.emptyMap() : options)
							.withPerCallAttribute(EMFContext.Attributes.RESOURCE_SET, getResourceSet())
							.withPerCallAttribute(EMFContext.Attributes.RESOURCE, this))
							.forType(Resource.class).withValueToUpdate(this).readValue(parser);
				} catch (RuntimeException e) {
					throw new IOException(e);
				}
			}

			@Override
			protected void doSave(OutputStream outputStream, Map<?, ?> options) throws IOException {
				setObjectMapper(mapper(options != null && Boolean.TRUE.equals(options.get(OPTION_SERIALIZE_DEFAULT_VALUE))));
				super.doSave(outputStream, options);
			}
		};
	}
}
