/*
 * Stand-in for the maker's org.callera.emf.repository.EMFRepository (a MongoDB backed EObject repository).
 * Implemented by org.callera.emf.repository.impl.FileEMFRepository: one XMI file per saved object.
 */
package org.callera.emf.repository;

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

public interface EMFRepository {

	/** Stores the object; an object without an id gets a generated one. */
	void save(EObject object);

	/** Loads the object of the given class and id, or null. */
	EObject getEObject(EClass eClass, String id);

	/** Loads all stored objects of the given class. */
	<T extends EObject> List<T> getAllEObjects(EClass eClass);

	void delete(EObject object);

	void dispose();
}
