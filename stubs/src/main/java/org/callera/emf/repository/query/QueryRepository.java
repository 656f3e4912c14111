/*
 * Stand-in for the maker's org.callera.emf.repository.query.QueryRepository (queries on the MongoDB repository).
 * Implemented by org.callera.emf.repository.impl.FileEMFRepository, which scans the stored objects.
 */
package org.callera.emf.repository.query;

import java.util.List;
import java.util.Map;

import org.callera.emf.repository.EMFRepository;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

public interface QueryRepository extends EMFRepository {

	IQueryBuilder createQueryBuilder();

	/** All stored objects of the class matching the query (all of them for a null query). */
	<T extends EObject> List<T> getEObjectsByQuery(EClass eClass, IQuery query, Map<?, ?> options);

	/** The first stored object of the class matching the query, or null. */
	EObject getEObjectByQuery(EClass eClass, IQuery query, Map<?, ?> options);
}
