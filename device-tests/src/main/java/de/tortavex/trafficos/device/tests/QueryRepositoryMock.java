package de.tortavex.trafficos.device.tests;

import org.callera.emf.repository.EMFRepository;
import org.callera.emf.repository.query.QueryRepository;

/**
 * A merge interface to support a repository mock, which has also search implementations.
 * 
 */
public interface QueryRepositoryMock extends EMFRepository, QueryRepository {

}
