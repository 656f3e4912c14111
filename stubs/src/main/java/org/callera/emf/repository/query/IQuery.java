/*
 * Stand-in for the maker's org.callera.emf.repository.query.IQuery: a query built by an IQueryBuilder.
 */
package org.callera.emf.repository.query;

public interface IQuery {
}
